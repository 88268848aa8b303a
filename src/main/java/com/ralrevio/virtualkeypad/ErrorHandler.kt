/*
 * Launches suspend blocks in a coroutine scope and sends their failures through a chain of
 * handlers. The ui overloads use Dispatchers.Main and the bkg overloads default to Dispatchers.IO.
 * Every overload ends in the private tryTo. In tryTo, a failure goes first to an optional `catch`
 * lambda and then to `errorLevel`. clear() cancels the stored scope and detaches `errorLevel`.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

interface ErrorHandler {

    /**
     * The default scope for every launch. When it is null, the helpers launch nothing and return
     * null.
     */
    var localScope: CoroutineScope?

    var errorLevel: ErrorLevel

    fun clear() {
        // cancel() throws IllegalStateException when the scope has no Job. That case is ignored so
        // the error level is still cleared.
        try {
            localScope?.cancel()
        } catch (e: IllegalStateException) {
        }

        errorLevel.handlers.clear()
        errorLevel.parent = null
    }

    fun uiTryTo(coroutine: suspend () -> Unit) = uiTryTo(localScope, Dispatchers.Main, coroutine)

    /**
     * Passing `{false}` as the catch means every error goes on to the error level.
     */
    fun uiTryTo(coroutine: suspend () -> Unit, `final`: suspend () -> Unit) =
        tryTo(localScope, Dispatchers.Main, coroutine, {false}, `final`)

    fun uiTryTo(coroutine: suspend () -> Unit, `catch`: suspend (Throwable) -> Boolean, `final`: suspend () -> Unit) =
        tryTo(localScope, Dispatchers.Main, coroutine, `catch`, `final`)

    /**
     * The given dispatcher replaces Main despite the ui name.
     */
    fun uiTryTo(scope: CoroutineScope?, dispatcher: CoroutineDispatcher, coroutine: suspend () -> Unit) =
        uiTryTo(scope, dispatcher, coroutine) {}

    fun uiTryTo(scope: CoroutineScope?, dispatcher: CoroutineDispatcher, coroutine: suspend () -> Unit, `final`: suspend () -> Unit) =
        tryTo(scope, dispatcher, coroutine, {false}, `final`)

    // Runs the coroutine; a failure goes to `catch`, then to the error level, and is rethrown if neither handles it.
    private fun tryTo(scope: CoroutineScope?, dispatcher: CoroutineDispatcher, coroutine: suspend () -> Unit, `catch`: suspend (Throwable) -> Boolean, `final`: suspend () -> Unit) =
        scope?.launch(dispatcher) {

            try {
                coroutine()
            } catch (e: Throwable) {
                // Catching Throwable includes CancellationException, so a cancelled block also
                // reaches `catch` and the error level.
                if(!`catch`(e))
                    if(!errorLevel.onError(e))
                        // Rethrown inside launch, the error fails the job and is passed to the
                        // scope's parent or exception handler.
                        throw e
            } finally {
                // Runs after success, after a handled error and before a rethrow.
                `final`()
            }
        }


    fun bkgTryTo(coroutine: suspend () -> Unit) = bkgTryTo(localScope, Dispatchers.IO, coroutine)

    fun bkgTryTo(coroutine: suspend () -> Unit, `final`: suspend () -> Unit) =
        tryTo(localScope, Dispatchers.IO, coroutine, {false}, `final`)

    fun bkgTryTo(coroutine: suspend () -> Unit, `catch`: suspend (Throwable) -> Boolean, `final`: suspend () -> Unit) =
        tryTo(localScope, Dispatchers.IO, coroutine, `catch`, `final`)

    fun bkgTryTo(scope: CoroutineScope?, dispatcher: CoroutineDispatcher, coroutine: suspend () -> Unit) =
        tryTo(scope, dispatcher, coroutine, {false}) {}

    fun bkgTryTo(scope: CoroutineScope?, dispatcher: CoroutineDispatcher, coroutine: suspend () -> Unit, `final`: suspend () -> Unit) =
        tryTo(scope, dispatcher, coroutine, {false}, `final`)

    /**
     * The onError result is dropped, so an unhandled APIError is never rethrown here, unlike in
     * tryTo.
     */
    fun onError(error: APIError) {
        errorLevel.onError(error)
    }

    fun <T : Throwable> handle(c: Class<T>, handler: (T) -> Boolean) {
        // Registers on the same `errorLevel` that tryTo asks when `catch` returns false.
        errorLevel.handle(c, handler)
    }
}
