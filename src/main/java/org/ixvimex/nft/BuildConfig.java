package org.ixvimex.nft;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.ixvimex.nft";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 200045;
  public static final String VERSION_NAME = "2.2.9";
  public static final String CHANNEL = "gp";
  public static final String COMMIT_ID = "6ac2f5f8";
  public static final String FLAVOR = "gp";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
