/*
 * Finds the native WebRTC peer connection for a React Native peer-connection id. It reads the
 * WebRTC module's private observer map through reflection and then invokes the matching observer's
 * private getPeerConnection method. A missing context or module, a negative id, an unknown id, a
 * field of an unexpected type or any reflection failure all give null instead of an exception.
 */
package com.velrilio.babywatcher;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactContext;
import com.oney.WebRTCModule.WebRTCModule;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.webrtc.PeerConnection;

/**
 * Acceso a la {@link PeerConnection} interna del módulo RN-WebRTC leyendo campos y métodos privados
 * vía reflexión.
 */
public final class WebRtcPeerConnectionAccess {
    private static final String TAG = "WebRtcPCAccess";

    private WebRtcPeerConnectionAccess() {
    }

    @Nullable
    public static PeerConnection getPeerConnection(@Nullable ReactContext reactContext, int reactTag) {
        if (reactContext == null || reactTag < 0) {
            return null;
        }
        try {
            WebRTCModule module = reactContext.getNativeModule(WebRTCModule.class);
            if (module == null) {
                return null;
            }
            // Depends on the library's private field name and type; if either changes, the result
            // is an exception or a failed type check below, and both end in null.
            Field f = WebRTCModule.class.getDeclaredField("mPeerConnectionObservers");
            f.setAccessible(true);
            Object o = f.get(module);
            if (!(o instanceof SparseArray)) {
                Log.w(TAG, "mPeerConnectionObservers not SparseArray: " + (o != null ? o.getClass().getSimpleName() : "null"));
                return null;
            }
            SparseArray<?> map = (SparseArray<?>) o;
            return invokeGetPeerConnection(map.get(reactTag));
        } catch (Throwable e) {
            Log.e(TAG, "getPeerConnection failed", e);
            return null;
        }
    }

    @Nullable
    private static PeerConnection invokeGetPeerConnection(@Nullable Object observer)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (observer == null) {
            return null;
        }
        // getDeclaredMethod searches only the observer's own class, so a method inherited from a
        // superclass raises NoSuchMethodException, which the caller logs.
        Method m = observer.getClass().getDeclaredMethod("getPeerConnection");
        m.setAccessible(true);
        Object pc = m.invoke(observer);
        if (pc instanceof PeerConnection) {
            return (PeerConnection) pc;
        }
        return null;
    }
}
