/*
 * Writes log records to a set of rotating files through a java.util.logging FileHandler opened
 * once in the constructor. The constructor creates the base directory, opens the handler and
 * installs a one-line formatter. If opening fails, the handler stays null and every later log call
 * is dropped. Bundle entries are flattened into the message text the same way as in the console
 * logger.
 */
package com.ralrevio.virtualkeypad.logging

import android.os.Bundle
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.SimpleFormatter

class FileLogger(base: String) : Logger.Sub {
    internal var fh: FileHandler? = null

    init {
        File(base).mkdirs()

        // The handler replaces %g with the generation number. With a 1 MiB limit and a count of 5,
        // output rotates over base0.log through base4.log.
        val pattern = base + "%g.log"
        try {
            // The last argument makes the handler append to existing files instead of truncating
            // them.
            fh = FileHandler(pattern, 1024 * 1024, 5, true)
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%1\$tc] %4\$s: %5\$s %6\$s%n")
            fh?.formatter = SimpleFormatter()
            fh?.formatter = object : Formatter() {
                override fun format(r: LogRecord): String {
                    // The thrown slot is added only when the record has an exception, so plain
                    // records stay on one line.
                    val format = "[%1\$tc] %2\$s: %3\$s%n" + if (r.thrown != null) "%4\$s%n" else ""
                    // The timestamp comes from Date() at formatting time, not from the record's
                    // own time.
                    return java.lang.String.format(format, Date(), r.level, r.message, r.thrown)
                }
            }

        } catch (e: IOException) {
            // The failure is reported through Logger, which reaches whichever subscribers are
            // already registered.
            Logger.log(Logger.Level.ERROR, "FileLogger", "Unable to open handler", e)
        }
    }

    override fun log(level: Logger.Level, tag: String, message: String?, throwable: Throwable?, bundle: Bundle?) {
        if(fh == null)
            return
        // VERBOSE, DEBUG, INFO and ANALYTICS all collapse to INFO.
        val level = when(level) {
            Logger.Level.WARN -> Level.WARNING
            Logger.Level.ERROR -> Level.SEVERE
            Logger.Level.ASSERT -> Level.SEVERE
            else -> Level.INFO
        }
        val msg = "$message " + (bundle?.let{bundle -> ": ${bundle.keySet()?.joinToString(transform = {key -> "$key : ${bundle.get(key)}"})}"} ?: "")
        // The tag and message are separated by a tab in the written line.
        val record = LogRecord(level, "$tag\t$msg")
        record.thrown = throwable
        fh?.publish(record)
    }

}
