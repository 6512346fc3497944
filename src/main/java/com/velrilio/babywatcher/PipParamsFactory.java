/*
 * Returns a new, unconfigured picture-in-picture parameters builder on every call, for the caller
 * to configure.
 */
package com.velrilio.babywatcher;

import android.app.PictureInPictureParams;

public abstract class PipParamsFactory {

    public static PictureInPictureParams.Builder createBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
