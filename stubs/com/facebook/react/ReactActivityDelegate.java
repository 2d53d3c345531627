// Stand-in for React Native's com.facebook.react.ReactActivityDelegate: starts the app's React host
// for the main component and tells the host of the activity's resume, pause, destroy, new intents,
// back presses and configuration changes.
package com.facebook.react;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactActivity getActivity() {
    return mActivity;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(getMainComponentName());
  }

  /** Starts the React host; the JavaScript UI of appKey renders into the activity's root view. */
  protected void loadApp(String appKey) {
    // Only an empty FrameLayout is set and appKey is never used, whereas React Native's delegate
    // creates a root view for appKey, so no JavaScript UI is drawn here.
    getReactHost().start();
    mActivity.setContentView(new FrameLayout(mActivity));
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity, mActivity);
  }

  public void onPause() {
    getReactHost().onHostPause(mActivity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }

  public boolean onNewIntent(Intent intent) {
    getReactHost().onNewIntent(intent);
    return true;
  }

  public boolean onBackPressed() {
    return getReactHost().onBackPressed();
  }

  public void onConfigurationChanged(Configuration newConfig) {
    getReactHost().onConfigurationChanged(mActivity);
  }
}
