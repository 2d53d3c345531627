/*
 * Returns the React packages the host loads, in a fixed order that MainActivityTest checks: Expo
 * modules first, then BrateRa, then ProverNative.
 */
package com.facebook.react;

import com.bratera.BrateRaPackage;
import com.ixvobex.ProverNativePackage;
import expo.modules.ExpoModulesPackage;
import java.util.Arrays;
import java.util.List;

/** The React packages autolinking finds in the app's dependencies. */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public List<ReactPackage> getPackages() {
    return Arrays.asList(new ExpoModulesPackage(), new BrateRaPackage(), new ProverNativePackage());
  }
}
