package com.oblalio.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean UAT = false;
  public static final boolean APPDEBUG = false;
  public static final String APPLICATION_ID = "com.citywalk.cw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "citywalk";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.7";
  // Field from build type: release
  public static final String QbsLbsSdkAppId = "YOUR_QBS_LBS_SDK_APP_ID";
  public static final String QbsLbsSdkAppSecret = "YOUR_QBS_LBS_SDK_APP_SECRET";
  public static final String QbsLbsSdkServer = "https://qtrackerv2.qbssystem.com";
  public static final boolean SHOW_ERROR = false;
  public static final boolean SHOW_LOG = false;
}
