package com.ixvivio.wings.android.hello;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixvivio.wings.android.hello_free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "free";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.6";
  public static final boolean ENABLE_AD = true;
}
