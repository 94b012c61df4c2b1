/*
 * Lifecycle drives the camera. onResume waits for the texture through whenAvailable, then
 * openCamera picks the size, makes the ImageReader and opens the device. The device callback
 * starts a session, and the session callback starts the repeating request, each step setting the
 * field the next one reads. setFlash and repeatRequest reuse one request builder, so a flash
 * change only reaches the camera once a session exists. onPause and the device's disconnect and
 * error callbacks all go through closeCamera, which nulls each field it closes.
 */
package org.lanveNex.calmero.classification;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.calmero.classification.log.TaggedLogger;
import org.mobAIle.calmero.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * camera2 preview. Opens the camera by id once the texture view is available, reports the chosen
 * preview size, and runs a repeating request into the texture and a YUV_420_888 ImageReader whose
 * images go to the listener. Camera callbacks run on the main looper, through mainHandler.
 */
public class CameraFragment extends Fragment {
    private static final TaggedLogger logger = new TaggedLogger();
    // Preview sizes are chosen closest in area to this one.
    private static final Size DESIRED_SIZE = new Size(640, 480);

    /**
     * Receives the chosen preview size and the sensor orientation in degrees, or 0 when the camera
     * reports none, before the reader is made.
     */
    public interface SizeCallback {
        void onSizeSelected(Size size, int rotation);
    }

    private SizeCallback sizeCallback;
    private ImageReader.OnImageAvailableListener imageListener;
    /**
     * The layout is inflated in onCreateView and must hold the view with id texture, which every
     * later step uses.
     */
    private int layout;
    private String cameraId;
    /**
     * Kept apart from the request, so a flash set before the session exists still applies when
     * repeatRequest first runs.
     */
    private boolean flashOn = false;
    private TextureView textureView;
    /**
     * Set by the callbacks of openCamera and startSession and cleared by closeCamera; null means
     * not yet open or already closed.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private ImageReader imageReader;
    /**
     * Camera, session and image callbacks all post here, so they run on the same main thread as
     * the lifecycle methods.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * All four values must be set before the fragment is attached, since onCreateView uses layout
     * and openCamera uses cameraId and both callbacks.
     */
    public static CameraFragment newInstance(SizeCallback sizeCallback, ImageReader.OnImageAvailableListener imageListener,
                                             int layout, String cameraId) {
        CameraFragment fragment = new CameraFragment();
        fragment.sizeCallback = sizeCallback;
        fragment.imageListener = imageListener;
        fragment.layout = layout;
        fragment.cameraId = cameraId;
        return fragment;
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
        // After a pause, closeCamera has already released everything, so each resume opens again
        // from null fields.
        whenAvailable(textureView, () -> openCamera(textureView.getWidth(), textureView.getHeight()));
    }

    /**
     * Runs open now if the texture view is available, or else once it becomes available.
     */
    static void whenAvailable(TextureView textureView, Runnable open) {
        if (textureView.isAvailable()) {
            open.run();
            return;
        }
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                open.run();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    @Override
    public void onPause() {
        // Releases the session, device and reader so the camera is free while the screen is not in
        // front.
        closeCamera();
        super.onPause();
    }

    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * Takes effect at the next openCamera; a camera already open keeps running.
     */
    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * The view's size is not used: the preview size comes from the camera's output sizes.
     */
    @SuppressLint("MissingPermission")
    public void openCamera(int width, int height) {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            List<Size> sizes = Arrays.asList(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.YUV_420_888));
            // For example, with output sizes 320x240 (area 76800) and 640x480 (area 307200), the
            // distances to 307200 are 230400 and 0, so 640x480 wins; on a tie the first listed
            // size is kept.
            Size size = Collections.min(sizes, (a, b) -> Integer.compare(areaDistance(a), areaDistance(b)));
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sizeCallback.onSizeSelected(size, orientation == null ? 0 : orientation);
            // The reader holds at most two images, so the listener must close each image it takes
            // or no further images arrive.
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(imageListener, mainHandler);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // The device must be stored before startSession, which builds the request from
                    // it.
                    cameraDevice = camera;
                    startSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    closeCamera();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    logger.debug("Camera " + cameraId + " error " + error);
                    closeCamera();
                }
            }, mainHandler);
        } catch (CameraAccessException e) {
            logger.error(e, "Cannot open camera " + cameraId);
        }
    }

    /**
     * Absolute difference of pixel counts, so sizes above and below 640x480 compete equally.
     */
    private static int areaDistance(Size size) {
        return Math.abs(size.getWidth() * size.getHeight() - DESIRED_SIZE.getWidth() * DESIRED_SIZE.getHeight());
    }

    private void startSession() {
        try {
            List<Surface> surfaces = new ArrayList<>();
            // The reader surface is always an output; the texture surface is added only while the
            // view still has its texture, with its buffer sized to the reader so both receive the
            // same frame size.
            surfaces.add(imageReader.getSurface());
            if (textureView.isAvailable()) {
                SurfaceTexture texture = textureView.getSurfaceTexture();
                texture.setDefaultBufferSize(imageReader.getWidth(), imageReader.getHeight());
                surfaces.add(new Surface(texture));
            }
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Every target of the request is also an output of the session, as camera2 requires.
            for (Surface surface : surfaces) {
                requestBuilder.addTarget(surface);
            }
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Stored before repeatRequest, which needs the session.
                    captureSession = session;
                    repeatRequest();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    logger.debug("Capture session failed for camera " + cameraId);
                }
            }, mainHandler);
        } catch (CameraAccessException e) {
            logger.error(e, "Cannot start the preview");
        }
    }

    private void repeatRequest() {
        // A new repeating request replaces the previous one, so each call swaps in the current
        // flash mode with the same targets.
        requestBuilder.set(CaptureRequest.FLASH_MODE,
                flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), null, mainHandler);
        } catch (CameraAccessException e) {
            logger.error(e, "Cannot repeat the preview request");
        }
    }

    public void setFlash(boolean on) {
        flashOn = on;
        // Before the session exists, only the flag is stored; onConfigured's call to repeatRequest
        // applies it.
        if (captureSession != null) {
            repeatRequest();
        }
    }

    public void closeCamera() {
        // The session closes before the device and the reader last, so no running request still
        // writes into a closed surface; a second call finds every field null and does nothing.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }
}
