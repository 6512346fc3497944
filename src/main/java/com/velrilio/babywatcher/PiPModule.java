/*
 * React Native bridge module that decides how the app enters picture-in-picture and feeds the live
 * WebRTC video into it. JS sets shared static state: isPiPAllowed through setAllowed,
 * standaloneLegacyPiPActivityEnabled through setStandaloneLegacyPiPAndroid, and the held track in
 * PiPVideoTrackHolder through setStreamURL. enterPiP and maybeEnterLegacyPiPIfWatching then choose
 * a path by API level. On 31+ the current activity enters PiP with auto-enter params. On 26–30 it
 * is either MainActivity's own window or a launched PiPVideoActivity, with a fallback to
 * MainActivity when no track is held. Below 26 nothing happens.
 */
package com.velrilio.babywatcher;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.Rational;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.oney.WebRTCModule.WebRTCModule;

import java.lang.reflect.Method;

import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

public class PiPModule extends ReactContextBaseJavaModule {

    private static final String TAG = "PiPModule";
    /**
     * Second log tag, so path-selection diagnostics can be filtered apart from TAG.
     */
    private static final String TAG_DIAG = "BabyWatcherPiP";

    /**
     * {@code true}: API 26–30 lanzan {@link PiPVideoActivity}. {@code false}: {@link MainActivity#enterPictureInPictureMode}.
     */
    public static volatile boolean standaloneLegacyPiPActivityEnabled = false;

    /**
     * Most recently constructed module; invalidate sets it back to null.
     */
    private static PiPModule instance;
    /**
     * Gate read by each entry helper below and written from JS through setAllowed; static, so it
     * is shared by all module instances and the static helpers.
     */
    public static boolean isPiPAllowed = false;

    /** Legacy activity path (kept for optional rollback; not used by default). */
    public static void enterPiPLegacy(Activity activity) {
        // Does nothing unless PiP is allowed, the activity exists and the API is 26+, where
        // PictureInPictureParams is available.
        if (!isPiPAllowed || activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Without a held track, PiPVideoActivity would finish at once in onCreate, so
        // MainActivity's own PiP window is used instead.
        if (PiPVideoTrackHolder.getTrack() == null) {
            Log.w(TAG, "PiP standalone: no video track — trying MainActivity PiP");
            Log.i(TAG_DIAG, "standalone path skipped missing track api=" + Build.VERSION.SDK_INT);
            enterPictureInPictureOnMainActivityPreS(activity);
            return;
        }
        Log.i(TAG_DIAG, "PiP path: PiPVideoActivity (standalone legacy rollback)");
        try {
            Intent i = new Intent(activity, PiPVideoActivity.class);
            // NO_ANIMATION, together with overridePendingTransition(0, 0) right after the start,
            // zeroes the transition into the PiP activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(i);
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            // Launch failures are only logged; the caller gets no result.
            Log.e(TAG, "enterPiPLegacy failed", e);
        }
    }

    /**
     * Path for API 31+ only, since enterPiP calls it only there: auto-enter and seamless resize
     * are set on the params along with a fixed 16:9 ratio. The return value is ignored and
     * failures are only logged.
     */
    private void enterPiPOnMainActivity(final Activity activity) {
        if (!isPiPAllowed) {
            Log.w(TAG_DIAG, "skip enterPiPOnMainActivity: not allowed");
            return;
        }
        try {
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9))
                .setAutoEnterEnabled(true)
                .setSeamlessResizeEnabled(true)
                .build();
            activity.enterPictureInPictureMode(params);
        } catch (Exception e) {
            Log.e(TAG, "enterPiPOnMainActivity failed", e);
        }
    }

    /**
     * API 26–30: entra en PiP con la propia ventana de {@link MainActivity} (sin Activity hija).
     */
    static boolean enterPictureInPictureOnMainActivityPreS(Activity activity) {
        // Returns true only if the system accepted the request. It returns false outside API
        // 26–30, when PiP is not allowed, when the device does not advertise the PiP feature, or
        // on any exception.
        if (activity == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return false;
        if (!isPiPAllowed) {
            Log.w(TAG_DIAG, "skip enterPiP: not allowed");
            return false;
        }
        // Devices that do not advertise picture-in-picture get a logged false without any PiP
        // call.
        if (!activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            Log.w(TAG_DIAG, "PIP feature not advertised");
            return false;
        }
        try {
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9))
                .build();
            // The params are stored on the activity as well as passed in, so later system-driven
            // PiP of this activity uses the same 16:9 ratio.
            activity.setPictureInPictureParams(params);
            boolean ok = activity.enterPictureInPictureMode(params);
            Log.i(TAG_DIAG, "MainActivity.enterPictureInPictureMode returned " + ok
                + " activity=" + activity.getClass().getSimpleName());
            return ok;
        } catch (Exception e) {
            Log.e(TAG_DIAG, "enterPictureInPictureOnMainActivityPreS failed", e);
            return false;
        }
    }

    /**
     * Acts only on API 26–30 with PiP allowed. Example: on API 29 with the flag false, it goes
     * straight to enterPictureInPictureOnMainActivityPreS; with the flag true and a track held, it
     * goes to enterPiPLegacy.
     */
    public static void maybeEnterLegacyPiPIfWatching(MainActivity activity) {
        if (!isPiPAllowed || activity == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (standaloneLegacyPiPActivityEnabled) {
            // The same null-track fallback that enterPiPLegacy performs, checked here so the cause
            // is logged.
            if (PiPVideoTrackHolder.getTrack() == null) {
                Log.i(TAG_DIAG, "onUserLeaveHint: standalonePiP=true but track=null — MainActivityPiP fallback");
                enterPictureInPictureOnMainActivityPreS(activity);
                return;
            }
            Log.i(TAG_DIAG, "onUserLeaveHint standalone PiPVideoActivity");
            enterPiPLegacy(activity);
        } else {
            Log.i(TAG_DIAG, "onUserLeaveHint MainActivity PiP sdk=" + Build.VERSION.SDK_INT);
            enterPictureInPictureOnMainActivityPreS(activity);
        }
    }

    public PiPModule(ReactApplicationContext reactContext) {
        // The context is kept for getNativeModule and getApplicationContext in setStreamURL.
        super(reactContext);
        this.reactContext = reactContext;
        instance = this;
    }

    @Override
    public String getName() {
        return "PiPModule";
    }

    @Override
    public void invalidate() {
        instance = null;
        super.invalidate();
    }

    @ReactMethod
    public void isPiPSupported(Promise promise) {
        // Support is judged by API level alone.
        promise.resolve(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * Indica si la Activity actual está en PiP (útil al volver al foreground).
     */
    @ReactMethod
    public void isPictureInPictureActive(Promise promise) {
        try {
            // isInPictureInPictureMode exists from API 24. So older devices, a missing activity or
            // any exception resolve false rather than rejecting.
            Activity activity = getCurrentActivity();
            boolean inPiP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && activity != null
                && activity.isInPictureInPictureMode();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && inPiP && activity != null) {
                Log.d(TAG_DIAG, "isPictureInPictureActive true activity=" + activity.getClass().getSimpleName());
            }
            promise.resolve(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? inPiP : false);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /**
     * Sets the first video track of the given WebRTC stream as PiP live video source.
     */
    @ReactMethod
    public void setStreamURL(String streamURL) {
        try {
            // Turns the JS stream tag into a MediaStream through WebRTCModule's
            // getStreamForReactTag, looked up by reflection and made accessible. The first video
            // track is then published to PiPVideoTrackHolder, which also pre-warms a renderer on
            // the application context.
            WebRTCModule webRTCModule = reactContext.getNativeModule(WebRTCModule.class);
            Method getStreamForReactTag = WebRTCModule.class.getDeclaredMethod("getStreamForReactTag", String.class);
            getStreamForReactTag.setAccessible(true);
            MediaStream stream = (MediaStream) getStreamForReactTag.invoke(webRTCModule, streamURL);
            // A null stream, an empty track list or any exception clears the holder, so a track
            // from an earlier stream is not left behind.
            if (stream == null || stream.videoTracks.isEmpty()) {
                Log.w(TAG, "setStreamURL: no video tracks found for " + streamURL);
                PiPVideoTrackHolder.clear();
                return;
            }
            // Only the first video track is used; any others are ignored.
            VideoTrack videoTrack = stream.videoTracks.get(0);
            PiPVideoTrackHolder.set(videoTrack, reactContext.getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, "setStreamURL failed", e);
            PiPVideoTrackHolder.clear();
        }
    }

    @ReactMethod
    public void clearStreamURL() {
        // Drops the held track and releases any pre-warmed renderer.
        PiPVideoTrackHolder.clear();
    }

    @ReactMethod
    public void setAllowed(final boolean allowed) {
        // The flag is stored first, so entry paths see the new value even when the current
        // activity is not MainActivity and nothing else is reconfigured.
        isPiPAllowed = allowed;
        Activity act = getCurrentActivity();
        if (act instanceof MainActivity) {
            ((MainActivity) act).configurePictureInPictureForWatcher(allowed);
        }
    }

    /**
     * Entra en PiP: API 31+ con {@link MainActivity}; API 26–30 con {@link MainActivity} o con
     * {@link PiPVideoActivity} según {@link #standaloneLegacyPiPActivityEnabled}.
     */
    @ReactMethod
    public void enterPiP() {
        Activity activity = getCurrentActivity();
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Example: API 33 goes to enterPiPOnMainActivity. API 28 with the flag false uses
        // MainActivity's window. API 28 with the flag true goes to enterPiPLegacy, which still
        // falls back when no track is held. API 25 or no current activity does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            enterPiPOnMainActivity(activity);
            return;
        }
        if (!standaloneLegacyPiPActivityEnabled) {
            Log.i(TAG_DIAG, "enterPiP: MainActivity PictureInPicture (api " + Build.VERSION.SDK_INT + ")");
            enterPictureInPictureOnMainActivityPreS(activity);
            return;
        }
        enterPiPLegacy(activity);
    }

    /**
     * Alterna modelo “Activity standalone PiP” vs “MainActivity.enterPictureInPictureMode”.
     */
    @ReactMethod
    public void setStandaloneLegacyPiPAndroid(boolean standalone) {
        // Volatile write, visible to the next enterPiP or maybeEnterLegacyPiPIfWatching call on
        // any thread.
        standaloneLegacyPiPActivityEnabled = standalone;
        Log.i(TAG_DIAG, "standaloneLegacyPiPActivityEnabled=" + standalone);
    }

    @ReactMethod
    public void exitPiP() {
        Activity activity = getCurrentActivity();
        if (activity == null) return;
        // On API 31+ the current activity's task is moved to the back. Below that, MainActivity is
        // started with REORDER_TO_FRONT, which brings an existing instance forward instead of
        // stacking a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.moveTaskToBack(false);
            return;
        }
        Intent restore = new Intent(activity, MainActivity.class);
        restore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(restore);
    }

    /**
     * The same context given to super, used by setStreamURL for the WebRTC module lookup and the
     * application context.
     */
    private final ReactApplicationContext reactContext;
}
