package com.alvonix.tenantphone.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvonix.tenantphone";
  public static final String BUILD_TYPE = "release";

  public static final String API_BASE_URL = "https://service.example";

  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "0.7.3";
}
