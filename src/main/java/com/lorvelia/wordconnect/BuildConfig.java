package com.lorvelia.wordconnect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvelia.wordconnect";
  public static final String BUILD_TYPE = "release";
  public static final String CRASHLYTICS_BUILD_ID = "1775809046351";
  public static final int VERSION_CODE = 10020;
  public static final String VERSION_NAME = "1.2.0";
}
