/*
 * Gives the ProverNative TurboModule the name the React context finds it by, and leaves
 * installRustCrate and cleanupRustCrate to a subclass. NativeCratesTest fetches the module under
 * this name and expects both calls to return true.
 */
package com.ixvobex;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** The TurboModule base that React Native's codegen makes from the ProverNative JS spec. */
public abstract class NativeProverNativeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ProverNative";

  public NativeProverNativeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public abstract boolean installRustCrate();

  public abstract boolean cleanupRustCrate();
}
