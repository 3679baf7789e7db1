/*
 * Records coroutine exceptions that nothing else caught, sending the message and stack trace to
 * Android's log and to NativeLog under KEQDIS.
 */
package com.talvodor.talvodor

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The caller supplies the key, which sets the context slot this element fills.
 */
internal class KeqdisVpnServiceExceptionHandler(key : CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context : CoroutineContext, exception : Throwable) {
        val msg = "Uncaught coroutine: ${exception.message}"
        Log.e("KEQDIS", msg, exception)
        NativeLog.append("ERROR", "KEQDIS", msg, exception)
    }
}
