package utils;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "utils";
  public static final String BUILD_TYPE = "releaseExampleBrand";
}
