package org.opencv.android;

import android.content.Context;

/**
 * Stand-in for OpenCV's Android loader. The natives are those that org.openpnp:opencv ships for
 * this machine; there is no OpenCV Manager app to bind to, so initAsync loads them in place and
 * tells the callback how that went.
 */
public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
