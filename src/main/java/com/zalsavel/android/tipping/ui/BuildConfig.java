package com.zalsavel.android.tipping.ui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zalsavel.android.tipping.ui";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_PUBLIC_BUILD = true;
  public static final boolean IS_SNAPSHOT = false;
  public static final int VERSION_CODE = 12400;
  public static final String VERSION_NAME = "1.24.0";
}
