package com.tordazo.lifelinebase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tordazo.lifelineuniversenewgoog";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodGoogle";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "1.2.1";
  // Fields from product flavor: prod
  public static final String FLAVOR_env = "prod";
  // Fields from product flavor: google
  public static final String FLAVOR_platform = "google";
}
