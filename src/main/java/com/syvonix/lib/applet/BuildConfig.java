package com.syvonix.lib.applet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.syvonix.lib.applet";
  @Deprecated
  public static final String APPLICATION_ID = "com.syvonix.lib.applet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 829;
  public static final String VERSION_NAME = "2.36.3";
}
