/*
 * onResume waits for the texture through CameraFragment.whenAvailable, then startCamera opens the
 * camera whose id is cameraId read as an int, sets the preview size closest in area to 640x480 and
 * starts the preview. onPause removes the callback, stops the preview and releases the camera, in
 * that order. The camera field is null before startCamera and after release, and setFlash,
 * stopPreview and releaseCamera check for that.
 */
package org.lanveNex.calmero.classification;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.calmero.classification.log.ImageUtils;
import org.calmero.classification.log.TaggedLogger;
import org.mobAIle.calmero.R;

import java.io.IOException;
import java.util.Collections;

/**
 * Legacy Camera preview onto the texture view. Frames go to the preview callback through one
 * callback buffer of the preview size's YUV length, which the callback hands back.
 */
public class CameraFragment2 extends Fragment {
    private static final TaggedLogger logger = new TaggedLogger();
    // Preview sizes are chosen closest in area to 640x480.
    private static final int DESIRED_AREA = 640 * 480;
    private final Camera.PreviewCallback previewCallback;
    private final int layout;
    private String cameraId;
    private Camera camera;
    private TextureView textureView;

    public CameraFragment2(Camera.PreviewCallback previewCallback, int layout, String cameraId) {
        this.previewCallback = previewCallback;
        this.layout = layout;
        this.cameraId = cameraId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);
        textureView = view.findViewById(R.id.texture);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        CameraFragment.whenAvailable(textureView, this::startCamera);
    }

    @Override
    public void onPause() {
        stopPreview();
        releaseCamera();
        super.onPause();
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public void startCamera() {
        // cameraId must be a decimal number; anything else throws NumberFormatException.
        camera = Camera.open(Integer.parseInt(cameraId));
        Camera.Parameters parameters = camera.getParameters();
        // The same rule as CameraFragment: the smallest absolute area difference wins, and on a
        // tie the first listed size is kept.
        Camera.Size size = Collections.min(parameters.getSupportedPreviewSizes(),
                (a, b) -> Integer.compare(Math.abs(a.width * a.height - DESIRED_AREA), Math.abs(b.width * b.height - DESIRED_AREA)));
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
        // Turns only the on-screen preview; the bytes handed to the callback keep the sensor's
        // orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallbackWithBuffer(previewCallback);
        // With one buffer queued, the camera skips frames until the callback returns it through
        // addCallbackBuffer.
        camera.addCallbackBuffer(new byte[ImageUtils.yuvBufferSize(size.width, size.height)]);
        try {
            camera.setPreviewTexture(textureView.getSurfaceTexture());
        } catch (IOException e) {
            logger.error(e, "Cannot preview onto the texture");
        }
        camera.startPreview();
    }

    /**
     * Nothing is kept while the camera is closed, so a flash set then is not applied at the next
     * start.
     */
    public void setFlash(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    public void stopPreview() {
        if (camera != null) {
            // The callback is cleared before the preview stops; camera stays set so releaseCamera
            // can still release it.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
