/*
 * Builds one temporary text file that holds the app's .log files. It creates the file in the given
 * cache directory and appends each log in reverse name order. A null result means no file could be
 * made.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.logging.Logger

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

object LogManager {

    fun makeLogFile(cacheDir: File?) : File? {
        if (cacheDir == null) {
            return null
        }
        var tempFile: File? = null
        try {
            val logFile = File.createTempFile("log", ".txt", cacheDir)
            tempFile = logFile

            // Get log path
            val path = VirtualKeypadApplication.logPath ?: run { logFile.delete(); return null }
            val logDir = File(path)

            // Get list of logs and sort them in reverse name order.
            val logs = logDir
                    .list { _, name -> name.endsWith(".log") }
            logs?.sortWith(Comparator { first, second -> second.compareTo(first) })

            logs
                    ?.map { File(logDir, it) }
                    ?.map { FileUtils.readFileToString(it) }
                    ?.forEach { FileUtils.write(logFile, it, true) }

            // Return the temp file
            return logFile

        } catch (exception : IOException) {
            // A partly written file is removed before null is returned.
            tempFile?.delete()
            Logger.log(Logger.Level.ERROR, "LogSender", "CollectLogTask.doInBackground failed", exception)
            return null
        }
    }
}
