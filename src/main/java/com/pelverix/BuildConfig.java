package com.pelverix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelverix.sxyj";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sxyj_AIReader_collection";
  public static final int VERSION_CODE = 447;
  public static final String VERSION_NAME = "4.47";
}
