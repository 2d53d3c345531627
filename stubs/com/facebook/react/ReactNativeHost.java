// Stand-in for React Native's com.facebook.react.ReactNativeHost: the app's settings for its React
// instance (packages, JS entry, developer support).
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  /**
   * The application is ignored, whereas React Native's host keeps it for getApplication.
   */
  protected ReactNativeHost(Application application) {}

  public abstract List<ReactPackage> getPackages();

  public String getJSMainModuleName() {
    return "index.android";
  }

  public abstract boolean getUseDeveloperSupport();
}
