// Stand-in for the BuildConfig that react-native-screens' own Gradle build generates; this build
// compiles only its fragment/restoration folder, which reads LIBRARY_PACKAGE_NAME.
package com.swmansion.rnscreens;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.swmansion.rnscreens";
}
