package network;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "network";
  public static final String BUILD_TYPE = "releaseExampleBrand";
}
