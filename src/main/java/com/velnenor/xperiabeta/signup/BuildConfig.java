package com.velnenor.xperiabeta.signup;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnenor.xperiabeta.signup";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Prod";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1";
  // Fields from the variant
  public static final String BUCKET_NAME = "betastudy";
  public static final String FAILURE_BUCKET_NAME = "betastudy-failures";
  // Fields from build type
  public static final boolean LOGS_ENABLED = false;
  public static final boolean DEBUG_MODE = false;
}
