// Stand-in for React Native's ReactContext. It keeps the registered native modules, the current
// activity and, in place of a JavaScript engine, the JavaScript side's inbox: every event emitted
// to JavaScript, in order.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> modulesByName = new LinkedHashMap<>();
  private final BlockingQueue<Pair<String, Object>> jsEvents = new LinkedBlockingQueue<>();
  private final RCTDeviceEventEmitter emitter =
      (eventName, data) -> jsEvents.add(Pair.create(eventName, data));
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** Registers each module under its name; two modules of one name are an error. */
  public synchronized void registerNativeModules(Collection<NativeModule> modules) {
    for (NativeModule module : modules) {
      if (modulesByName.containsKey(module.getName())) {
        throw new IllegalStateException("Native module " + module.getName() + " registered twice");
      }
      modulesByName.put(module.getName(), module);
    }
  }

  public synchronized NativeModule getNativeModule(String moduleName) {
    return modulesByName.get(moduleName);
  }

  public synchronized <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    for (NativeModule module : modulesByName.values()) {
      if (moduleInterface.isInstance(module)) {
        return moduleInterface.cast(module);
      }
    }
    return null;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(emitter);
  }

  /** The JavaScript side: each emitted event as (name, data), in order. */
  public BlockingQueue<Pair<String, Object>> getJSEvents() {
    return jsEvents;
  }

  public boolean hasActiveCatalystInstance() {
    return true;
  }

  public void runOnUiQueueThread(Runnable runnable) {
    uiHandler.post(runnable);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy() {
    currentActivity = null;
  }
}
