// Stand-in for React Native's ReactActivityDelegate: starts the React context with the activity and
// reports its resume and destroy to the instance manager.
package com.facebook.react;

public class ReactActivityDelegate {
  private final ReactActivity activity;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
  }

  public ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) activity.getApplication())
        .getReactNativeHost()
        .getReactInstanceManager();
  }

  protected void onCreate() {
    getReactInstanceManager().createReactContextInBackground();
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy(activity);
  }
}
