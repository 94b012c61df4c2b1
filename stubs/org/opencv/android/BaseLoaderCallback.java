package org.opencv.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for OpenCV's Android BaseLoaderCallback: on any status but SUCCESS it tells the user
 * that OpenCV could not be loaded and closes the activity.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            new AlertDialog.Builder(mAppContext)
                    .setMessage("OpenCV could not be loaded (status " + status + ").")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> ((Activity) mAppContext).finish())
                    .show();
        }
    }
}
