package com.jalririx.github.hexcolor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.jalririx.github.hexcolor";
  public static final String BUILD_TYPE = "profile";
}
