package com.galterex.io.survivor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galterex.io.survivor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 577;
  public static final String VERSION_NAME = "1.0.0";
}
