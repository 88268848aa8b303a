/*
 * Serves as the base for fragments that each run one programming step and report the outcome
 * through a jdeferred promise. In onCreate it registers three error handlers: API errors are shown
 * as an alert, BaseException errors are turned into a localized message with their code, then
 * shown and logged, and any other Throwable is only logged. A caller gets a promise from run(),
 * and the subclass later settles it with resolve, reject or abort. Because run replaces the
 * deferred, it must be called before the step can settle.
 */
package com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DefaultLevel
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.logging.Logger
import com.videogo.exception.BaseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.apache.commons.lang3.text.StrSubstitutor
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

abstract class ProgrammingFragment : Fragment(), ErrorHandler {
    override var errorLevel: ErrorLevel = DefaultLevel()

    override var localScope: CoroutineScope? = MainScope()

    val TAG = "HikDoorbellProgramming"
    /**
     * Starts with a ready DeferredObject, so settling a step before run() is ever called does not
     * fail. That promise, though, has no listener.
     */
    private var deferred: Deferred<Bundle, Void, Void> = DeferredObject()

    companion object {
        var ssidPrefix = "HAP_"
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handle(APIError::class.java) {
            DialogHelper.alert(context, it.message)
            true
        }

        handle(BaseException::class.java) {
            // StrSubstitutor replaces the ${error_code} placeholder in this string resource with
            // the exception's numeric code.
            val format = this.getString(R.string.an_error_occurred_code)
            val values: MutableMap<String, String> = HashMap()
            values["error_code"] = it.errorCode.toString()
            val sub = StrSubstitutor(values)
            val result: String = sub.replace(format)

            DialogHelper.alert(context, result)
            Logger.log(Logger.Level.ERROR, "HikDoorbell", "${it.errorCode}: ${it.message}", it)
            true
        }

        handle(Throwable::class.java) {
            Logger.log(Logger.Level.ERROR, TAG, it.message, it)
            true
        }
    }

    fun run(): Promise<Bundle, Void, Void> {
        // A new deferred is made on each call. A promise returned by an earlier call that is still
        // pending is never settled afterwards.
        deferred = DeferredObject()
        return deferred.promise()
    }

    fun resolve() {
        // The outcome travels in the fragment's arguments Bundle. If there are no arguments, the
        // promise resolves with null.
        arguments?.putBoolean("passed", true)
        deferred.resolve(arguments)
    }

    fun reject() {
        // a failed step still resolves; the outcome is carried in the "passed" flag
        arguments?.putBoolean("passed", false)
        deferred.resolve(arguments)
    }

    /**
     * This is the only path that rejects the promise, and its reject value is null.
     */
    fun abort() {
        deferred.reject(null)
    }

    /**
     * Subclasses return true to ask for a back control. The default is false.
     */
    open fun showBack(): Boolean {
        return false
    }
}
