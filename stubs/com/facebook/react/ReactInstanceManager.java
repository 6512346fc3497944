// Stand-in for React Native's ReactInstanceManager: builds one React context from the packages and
// tells it which activity is in front. No JavaScript engine runs; the context's event inbox plays
// the JavaScript side.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final Context context;
  private final List<ReactPackage> packages;
  private volatile ReactApplicationContext currentReactContext;

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public synchronized void createReactContextInBackground() {
    if (currentReactContext != null) {
      return;
    }
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : packages) {
      reactContext.registerNativeModules(reactPackage.createNativeModules(reactContext));
    }
    currentReactContext = reactContext;
  }

  public void onHostResume(Activity activity) {
    if (currentReactContext != null) {
      currentReactContext.onHostResume(activity);
    }
  }

  /** As in React Native, a pause (PiP included) keeps the activity current; destroy clears it. */
  public void onHostDestroy(Activity activity) {
    if (currentReactContext != null && currentReactContext.getCurrentActivity() == activity) {
      currentReactContext.onHostDestroy();
    }
  }
}
