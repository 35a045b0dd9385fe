/*
 * Fixed build constants for the SDK package: a release build type with debug switched off.
 */
package com.drataro.opensdk;

public final class SdkConfig {
  public static final String applicationId = "com.drataro.opensdk";
  public static final String buildType = "release";
  public static final boolean debug = false;
}
