package com.fenvitra.iris.adventure;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenvitra.iris.adventure";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "abb";
  public static final int VERSION_CODE = 140;
  public static final String VERSION_NAME = "1.3.3";
}
