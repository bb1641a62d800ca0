/*
 * Implements Logger with empty bodies, so every call, errors included, has no effect.
 */
package com.alvonix.tenantphone.core

/** Drops every line. */
object NoopLogger : Logger {
    override fun d(msg: String) {}
    override fun i(msg: String) {}
    override fun w(msg: String) {}
    override fun e(msg: String, t: Throwable?) {}
}
