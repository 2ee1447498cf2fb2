package com.evsavex.cardsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evsavex.cardsdk";

  public static final String BUILD_TYPE = "release";
}
