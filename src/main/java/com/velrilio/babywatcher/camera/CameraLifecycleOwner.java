/*
 * Supplies one process-wide lifecycle owner that camera use cases are bound to, independent of any
 * activity. The constructor passes STARTED and then RESUMED to its registry exactly once, and
 * nothing afterwards changes that state.
 */
package com.velrilio.babywatcher.camera;

import androidx.lifecycle.i_2;
import androidx.lifecycle.n_2;
import androidx.lifecycle.o_2;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Shared, always-resumed lifecycle owner for CameraX use case binding.
 */
public final class CameraLifecycleOwner implements n_2 {
    private static CameraLifecycleOwner instance;

    private final o_2 registry;

    private CameraLifecycleOwner() {
        registry = new o_2(this);
        registry.m(i_2.b_2.STARTED);
        registry.m(i_2.b_2.RESUMED);
    }

    /**
     * Lazy singleton. Synchronization ensures concurrent first calls still create only one owner.
     */
    public static synchronized CameraLifecycleOwner get(ReactApplicationContext context) {
        if (instance == null) {
            instance = new CameraLifecycleOwner();
        }
        return instance;
    }

    @Override
    public i_2 getLifecycle() {
        return registry;
    }
}
