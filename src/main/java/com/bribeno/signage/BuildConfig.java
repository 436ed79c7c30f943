package com.bribeno.signage;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bribeno.signage";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "1.25.2";
  /**
   * Base URL of the server the app talks to (scheme + host). The "signage.serverUrl" system
   * property, when set, points a run or test at another server.
   */
  public static final String SERVER_URL = System.getProperty("signage.serverUrl", "https://signage-server.example");
}
