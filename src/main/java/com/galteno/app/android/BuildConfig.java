package com.galteno.app.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galteno.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "fcmDirect";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "0.11.1";
  public static final String FCM_API_KEY = "YOUR_FCM_API_KEY";
  public static final String FCM_APPLICATION_ID = "YOUR_FCM_APPLICATION_ID";
  public static final String FCM_PROJECT_ID = "YOUR_FCM_PROJECT_ID";
  public static final String FCM_SENDER_ID = "YOUR_FCM_SENDER_ID";
  public static final String FLAVOR_push = "fcm";
  public static final String FLAVOR_store = "direct";
}
