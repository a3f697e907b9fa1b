package com.calnorel.katalogcepat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calnorel.katalogcepat";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "1.8.21";
  public static final String API_BASE_URL = System.getProperty("katalog.apiBaseUrl", "https://app.vendor.example/api/native/v1/");
  public static final String UPDATE_FEED_URL = System.getProperty("katalog.updateFeedUrl", "https://app.vendor.example/updates/android/katalog-cepat.json");
}
