package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader callback: only the members that the app calls.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
