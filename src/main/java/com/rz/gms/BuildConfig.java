package com.rz.gms;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.rz.gms";
  @Deprecated
  public static final String APPLICATION_ID = "com.rz.gms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gmsandroid";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "1.0";
  public static final String BUILD_TIME = "20210615114842";
  public static final String GIT_COMMITID = "ddc929229af194102960b587a12e9984ccd4f124";
  public static final Boolean showConfigureLog = false;
}
