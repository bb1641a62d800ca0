package com.alvonix.tenantphone.app

import android.util.Log
import com.alvonix.tenantphone.core.Logger
import com.alvonix.tenantphone.core.Redactor

/** Writes to the Android log, every line through [Redactor]. */
class RedactingLogger(private val tag: String = "TenantPhone") : Logger {
  override fun d(msg: String) { Log.d(tag, Redactor.redact(msg)) }
  override fun i(msg: String) { Log.i(tag, Redactor.redact(msg)) }
  override fun w(msg: String) { Log.w(tag, Redactor.redact(msg)) }
  override fun e(msg: String, t: Throwable?) {
    Log.e(tag, Redactor.redact(msg + (t?.let { "\n" + Log.getStackTraceString(it) } ?: "")))
  }
}
