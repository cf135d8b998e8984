package com.peldavo.touchclass;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.peldavo.touchclass.kb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kb";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0.15";
}
