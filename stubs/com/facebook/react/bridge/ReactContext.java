// Stand-in for React Native's com.facebook.react.bridge.ReactContext: the running instance's
// context, with its current activity, the JS runtime's holders and the native modules by name.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.ReactPackage;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<ActivityEventListener> mActivityEventListeners =
      new CopyOnWriteArraySet<>();
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private List<ReactPackage> mPackages = Collections.emptyList();
  private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
  private JavaScriptContextHolder mJavaScriptContextHolder;
  private CallInvokerHolder mCallInvokerHolder;

  public ReactContext(Context base) {
    super(base);
  }

  /** Sets up the JS runtime's holders and makes the eager modules of each package. */
  public void initialize(
      List<ReactPackage> packages, JavaScriptContextHolder jsContext, CallInvokerHolder callInvoker) {
    mPackages = packages;
    mJavaScriptContextHolder = jsContext;
    mCallInvokerHolder = callInvoker;
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules((ReactApplicationContext) this)) {
        synchronized (mNativeModules) {
          mNativeModules.put(module.getName(), module);
        }
      }
    }
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity.get();
  }

  public JavaScriptContextHolder getJavaScriptContextHolder() {
    return mJavaScriptContextHolder;
  }

  public CallInvokerHolder getJSCallInvokerHolder() {
    return mCallInvokerHolder;
  }

  /** The module of that name, made by the first package that knows it; null if none does. */
  public NativeModule getNativeModule(String name) {
    synchronized (mNativeModules) {
      NativeModule module = mNativeModules.get(name);
      for (int i = 0; module == null && i < mPackages.size(); i++) {
        module = mPackages.get(i).getModule(name, (ReactApplicationContext) this);
      }
      if (module != null) mNativeModules.put(name, module);
      return module;
    }
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  /**
   * Only the activity is kept here, whereas React Native's context also tells its lifecycle
   * listeners of the resume; this stub has no such listeners.
   */
  public void onHostResume(Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
  }

  /**
   * Does nothing in this stub, whereas React Native's context notifies its lifecycle listeners of
   * the pause.
   */
  public void onHostPause() {}

  public void onHostDestroy() {
    mCurrentActivity = new WeakReference<>(null);
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onNewIntent(intent);
    }
  }

  /** Ends the instance: every module is invalidated and the JS runtime's handle cleared. */
  public void destroy() {
    onHostDestroy();
    synchronized (mNativeModules) {
      for (NativeModule module : mNativeModules.values()) module.invalidate();
      mNativeModules.clear();
    }
    if (mJavaScriptContextHolder != null) mJavaScriptContextHolder.clear();
  }
}
