package se.obvonia.android.mobitime;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.obvonia.android.mobitime.r.jlt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jlt";
  public static final int VERSION_CODE = 251;
  public static final String VERSION_NAME = "4.2.35";
}
