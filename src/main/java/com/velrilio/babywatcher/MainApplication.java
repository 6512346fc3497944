/*
 * Supplies the app's ReactNativeHost and loads native libraries at startup. The host combines the
 * autolinked packages with four app-specific packages, and uses "index" as the JS entry module. It
 * turns developer support off, keeps the new architecture disabled and enables Hermes. onCreate
 * initializes SoLoader so the native code React needs can be loaded.
 */
package com.velrilio.babywatcher;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // With developer support off, the bundled JS is used rather than a development server.
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // The app's own native packages are added after the autolinked ones from PackageList.
          packages.add(new EnvironmentSensorPackage());
          packages.add(new ForegroundServicePackage());
          packages.add(new PiPPackage());
          packages.add(new BabyWatcherExtrasPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return Boolean.TRUE;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, /* native exopackage */ false);
  }
}
