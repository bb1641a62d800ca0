package com.alvonix.tenantphone.app

import android.app.Application
import android.content.Context

/** The application: holds the [container] and records uncaught crashes with [CrashMarker]. */
class PhoneApp : Application() {
  @Volatile
  lateinit var container: Container
    private set

  override fun onCreate() {
    super.onCreate()
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      CrashMarker.write(this, error)
      previous?.uncaughtException(thread, error)
    }
    container = Container(this)
  }

  /** Saves the setup service base URL (null = the default) and rebuilds the container. */
  fun rebuildWithBaseUrl(url: String?) {
    getSharedPreferences(Container.PREFS, Context.MODE_PRIVATE).edit()
      .also { if (url == null) it.remove(Container.KEY_BASE_URL) else it.putString(Container.KEY_BASE_URL, url) }
      .commit()
    container = Container(this)
  }
}
