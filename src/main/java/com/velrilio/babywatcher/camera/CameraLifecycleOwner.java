/*
 * Supplies one process-wide lifecycle owner that camera use cases are bound to, independent of any
 * activity. The constructor passes STARTED and then RESUMED to its registry exactly once, and
 * nothing afterwards changes that state.
 */
package com.velrilio.babywatcher.camera;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Shared, always-resumed lifecycle owner for CameraX use case binding.
 */
public final class CameraLifecycleOwner implements LifecycleOwner {
    private static CameraLifecycleOwner instance;

    private final LifecycleRegistry registry;

    private CameraLifecycleOwner() {
        registry = new LifecycleRegistry(this);
        registry.setCurrentState(Lifecycle.State.STARTED);
        registry.setCurrentState(Lifecycle.State.RESUMED);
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
    public Lifecycle getLifecycle() {
        return registry;
    }
}
