/*
 * React Native bridge module, registered as PowerManagement, that reports and requests the app's
 * exemption from Android battery optimization. The check and the direct request treat API below 23
 * as already exempt or as a no-op. Each call answers through its promise, with distinct reject
 * codes for the two settings screens.
 */
package com.velrilio.babywatcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/** Exención de optimización de batería (Doze). */
public class PowerManagementModule extends ReactContextBaseJavaModule {

    public PowerManagementModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "PowerManagement";
    }

    /** Indica si la app está exenta de la optimización de batería. */
    @ReactMethod
    public void isIgnoringBatteryOptimizations(@NonNull Promise promise) {
        // Doze exists from API 23, so older devices count as exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            promise.resolve(true);
            return;
        }
        Context ctx = getReactApplicationContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager resolves false instead of rejecting.
        boolean ok = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        promise.resolve(ok);
    }

    @ReactMethod
    public void openBatteryOptimizationSettings(@NonNull Promise promise) {
        try {
            // Opens the system screen listing optimization settings for all apps. NEW_TASK is
            // needed because the start comes from the application context, not an activity. It
            // resolves once launched, not when the user decides.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("E_BATTERY_SETTINGS", e);
        }
    }

    @ReactMethod
    public void requestIgnoreBatteryOptimizations(@NonNull Promise promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            promise.resolve(null);
            return;
        }
        try {
            Context ctx = getReactApplicationContext();
            // Asks about this package only, via the package: URI. It resolves right after launch,
            // so the user's answer is not reported here; isIgnoringBatteryOptimizations reads it.
            Intent intent =
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:" + ctx.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("E_BATTERY", e);
        }
    }
}
