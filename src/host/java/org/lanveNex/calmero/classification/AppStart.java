package org.lanveNex.calmero.classification;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;


import com.android.providers.media.MediaProvider;

import org.calmero.classification.log.ImageUtils;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.mobAIle.calmero.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the app in Robolectric, its host here, as a user meets it: the camera permission
 * granted, the shutter held while the legacy camera stand-in delivers frames made from a picture,
 * released, the service's queued work run as the system would run it. It prints what the screen
 * then shows and writes screenshots of the capture and of the photos offered. The camera, the
 * gallery and the job scheduler are the host's parts; everything else is the app's own.
 * Run by the README's start command: the picture is the system property "picture".
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException, InterruptedException {
        Bitmap picture = BitmapFactory.decodeFile(System.getProperty("picture"));
        if (picture == null) {
            throw new IOException("No picture at " + System.getProperty("picture"));
        }
        PredictiorActivity activity = launch(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        byte[] frame = frame(activity, picture);
        byte[][] frames = new byte[30][];
        Arrays.fill(frames, frame);
        hold(activity, Duration.ofMillis(60), frames);
        screenshot(activity, "capture.png");
        System.out.println("While the shutter was held the counter showed " + activity.counterText.getText() + " frames captured");
        releaseAndAnalyse(activity, frame);
        System.out.println("Photos offered, best first, with their scores: " + PredictiorActivity.previewScores);
        screenshot(activity, "results.png");
        if (!PredictiorActivity.previewBitmaps.isEmpty()) {
            saveShownPhoto(activity);
            System.out.println("Saved the photo on show to the gallery: " + galleryPhoto(activity));
        }
    }

    /**
     * The shutter pressed and held while the frames come, spaced by the given time.
     */
    public static void hold(CameraActivity activity, Duration spacing, byte[]... frames) throws InterruptedException {
        touch(activity.catchButton, MotionEvent.ACTION_DOWN);
        for (byte[] frame : frames) {
            deliverFrame(activity, frame, spacing);
        }
    }

    /**
     * The shutter released; the next frame hands the capture to the service, the system runs the
     * queued work, and the frame after shows the outcome.
     */
    public static void releaseAndAnalyse(CameraActivity activity, byte[] frame) throws InterruptedException {
        touch(activity.catchButton, MotionEvent.ACTION_UP);
        deliverFrame(activity, frame, Duration.ZERO);
        runQueuedWork();
        deliverFrame(activity, frame, Duration.ZERO);
    }

    /**
     * The save button pressed, and its work in the background done.
     */
    public static void saveShownPhoto(CameraActivity activity) throws InterruptedException {
        activity.saveImageView.performClick();
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        saved.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The file of the first photo in the gallery, or null when it holds none.
     */
    public static String galleryPhoto(CameraActivity activity) {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Camera and storage granted, the two cameras of the given camera2 hardware level and the
     * gallery in place, the capture screen resumed and its texture view available.
     */
    public static PredictiorActivity launch(int hardwareLevel) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addCameras(hardwareLevel);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        PredictiorActivity activity = Robolectric.buildActivity(PredictiorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        textureAvailable(activity);
        return activity;
    }

    /**
     * A back camera "0" and a front camera "1", for camera2 at the given hardware level and for
     * the legacy Camera.
     */
    public static void addCameras(int hardwareLevel) {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING,
                    id == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(android.graphics.ImageFormat.YUV_420_888, new Size(320, 240))
                    .addOutputSize(android.graphics.ImageFormat.YUV_420_888, new Size(640, 480)).build());
            shadowOf(manager).addCamera(String.valueOf(id), characteristics);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /**
     * What the system does once the texture view is laid out: the camera fragment opens its camera.
     */
    public static void textureAvailable(CameraActivity activity) {
        TextureView view = activity.findViewById(R.id.texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The legacy camera delivers one frame into the app's callback buffer, the work it starts is
     * done, then time passes, for the app's own clock as for the main looper's.
     */
    public static void deliverFrame(CameraActivity activity, byte[] frame, Duration after) throws InterruptedException {
        shadowOf(camera(activity)).invokePreviewCallback(frame);
        Thread.sleep(after.toMillis());
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(after);
    }

    public static Camera camera(CameraActivity activity) {
        return ReflectionHelpers.getField(activity.cameraFragment, "camera");
    }

    public static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the system does with the work that ImageProcessingService.start queued: it takes the
     * pending job, runs the service's work on a worker thread, ends the job once the work is done,
     * and the main thread then runs what the service posted.
     */
    public static void runQueuedWork() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getAllPendingJobs().stream()
                .filter(info -> info.getService().getClassName().equals(ImageProcessingService.class.getName()))
                .findFirst().orElseThrow(() -> new IllegalStateException("No work queued for ImageProcessingService"));
        ImageProcessingService service = Robolectric.setupService(ImageProcessingService.class);
        CompletableFuture.runAsync(() -> service.onHandleWork(new Intent())).join();
        scheduler.cancel(job.getId());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The picture as a frame of the legacy camera's preview size.
     */
    public static byte[] frame(CameraActivity activity, Bitmap picture) {
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        return nv21(picture, size.width, size.height);
    }

    /**
     * The picture scaled to the preview size as an NV21 frame, the legacy camera's format.
     */
    public static byte[] nv21(Bitmap picture, int width, int height) {
        int[] argb = new int[width * height];
        Bitmap.createScaledBitmap(picture, width, height, true).getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[ImageUtils.yuvBufferSize(width, height)];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = argb[j * width + i], r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int uv = width * height + (j >> 1) * width + i;
                    yuv[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    static void screenshot(CameraActivity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String path = System.getProperty("screenshots") + "/" + name;
        try (FileOutputStream out = new FileOutputStream(path)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
