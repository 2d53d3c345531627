// Stand-in for React Native's com.facebook.react.bridge.JavaScriptContextHolder: the JS runtime's
// raw pointer as a long, zero once cleared.
package com.facebook.react.bridge;

public class JavaScriptContextHolder {
  private long mContext;

  public JavaScriptContextHolder(long context) {
    mContext = context;
  }

  public synchronized long get() {
    return mContext;
  }

  public synchronized void clear() {
    mContext = 0;
  }
}
