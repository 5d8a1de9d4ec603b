package com.valtevo.lostoncampus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valtevo.sydneytafemap";
  public static final String BUILD_TYPE = "sydneytafe";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 13600;
  public static final String VERSION_NAME = "1.3.6";
}
