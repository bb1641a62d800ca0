package com.alvonix.tenantphone.app

import android.content.Context
import java.io.File

/**
 * Last-crash marker: one line describing the most recent crash, truncated to
 * [MAX_LEN] characters and stored in the app's files directory.
 */
object CrashMarker {
  private const val FILE_NAME = "last_crash.txt"
  private const val MAX_LEN = 500

  fun write(context: Context, throwable: Throwable) {
    // Every failure is swallowed, so recording a crash never throws.
    runCatching {
      // The format is "<epoch millis>|<class name>: <message>", and each write overwrites the
      // previous marker.
      val line = "${System.currentTimeMillis()}|${throwable.javaClass.name}: ${throwable.message}"
      File(context.filesDir, FILE_NAME).writeText(line.take(MAX_LEN))
    }
  }

  fun read(context: Context): String? = runCatching {
    val file = File(context.filesDir, FILE_NAME)
    // A missing, blank or unreadable file yields null.
    if (!file.exists()) null else file.readText().takeIf { it.isNotBlank() }
  }.getOrNull()
}
