/*
 * Gives the BrateRa TurboModule the name the React context registers and finds it by, and leaves
 * installRustCrate and cleanupRustCrate to a subclass. Each reports success as a boolean, and
 * NativeCratesTest expects both to return true.
 */
package com.bratera;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** The TurboModule base that React Native's codegen makes from the BrateRa JS spec. */
public abstract class NativeBrateRaSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "BrateRa";

  public NativeBrateRaSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public abstract boolean installRustCrate();

  public abstract boolean cleanupRustCrate();
}
