package de.cyverix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.acme.skirace";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "skirace";
  public static final int VERSION_CODE = 1782;
  public static final String VERSION_NAME = "skirace-A-1-7e1d50bb-1782";
}
