package com.alvonix.tenantphone.core

/**
 * Tiny logging seam so :core doesn't depend on android.util.Log.
 */
interface Logger {
    fun d(msg: String)
    fun i(msg: String)
    fun w(msg: String)
    /**
     * The throwable is optional, so errors can be logged without one.
     */
    fun e(msg: String, t: Throwable? = null)
}
