/*
 * Drives the capture screen through the camera stack picked by the reported hardware level:
 * camera2 for FULL and LIMITED, the old Camera API for LEGACY. One test feeds camera2 Images with
 * real plane strides through to the offered photos. The others switch the camera and toggle the
 * torch on each path. Images and their planes are Mockito mocks wrapping plain byte arrays, and
 * each delivery idles the main looper so posted work has run before the checks.
 */
package org.lanveNex.calmero.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mobAIle.calmero.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraPathsTest {
    @Before
    public void reset() {
        Harness.reset();
    }

    @Test
    public void camera2ImagesWithTheirStridesBecomeThePhotosOffered() {
        PredictiorActivity activity = AppStart.launch(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // A FULL hardware level gives the camera2 fragment, with a preview 640 wide, the same
        // width that deliver uses.
        assertTrue(activity.cameraFragment instanceof CameraFragment);
        assertEquals(640, CameraActivity.previewWidth);
        AppStart.touch(activity.catchButton, MotionEvent.ACTION_DOWN);
        // With the shutter held, each delivered Image becomes one stored frame, marked planar
        // because it arrived as three planes.
        deliver(activity);
        deliver(activity);
        assertEquals(2, PredictiorActivity.frameStore.getFrameCount());
        assertTrue(PredictiorActivity.frameStore.getFrame(0).planar);
        activity.hideProcessingUi();
        deliver(activity);
        AppStart.runQueuedWork();
        deliver(activity);
        // Red above, blue below, turned a quarter clockwise: red on the right.
        Bitmap photo = PredictiorActivity.previewBitmaps.get(0);
        int right = photo.getPixel(photo.getWidth() * 3 / 4, photo.getHeight() / 2);
        int left = photo.getPixel(photo.getWidth() / 4, photo.getHeight() / 2);
        assertTrue(Color.red(right) > 200 && Color.blue(right) < 60);
        assertTrue(Color.blue(left) > 200 && Color.red(left) < 60);
    }

    @Test
    public void switchAndFlashOnTheLegacyPath() {
        PredictiorActivity activity = AppStart.launch(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // On the legacy path each switch opens the other camera id, 1 then 0, and records the
        // facing in CameraActivity.cameraFacing.
        activity.switchCameraButton.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, CameraActivity.cameraFacing);
        activity.switchCameraButton.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.flashButton.performClick();
        // Idling the main looper runs what the click posted before the torch mode and the icon are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, AppStart.camera(activity).getParameters().getFlashMode());
        assertEquals(activity.getDrawable(R.drawable.ic_flash_on_24px).getConstantState(),
                activity.flashButton.getDrawable().getConstantState());
        activity.flashButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, AppStart.camera(activity).getParameters().getFlashMode());
        assertEquals(activity.getDrawable(R.drawable.ic_flash_off_24px).getConstantState(),
                activity.flashButton.getDrawable().getConstantState());
    }

    @Test
    public void switchAndFlashOnTheCamera2Path() {
        PredictiorActivity activity = AppStart.launch(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        activity.switchCameraButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // cameraDevice and requestBuilder are private fields of the fragment, read by reflection.
        // After a switch the open device is camera "1", and a flash click sets FLASH_MODE_TORCH in
        // the builder.
        CameraDevice device = ReflectionHelpers.getField(activity.cameraFragment, "cameraDevice");
        assertEquals("1", device.getId());
        activity.flashButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CaptureRequest.Builder request = ReflectionHelpers.getField(activity.cameraFragment, "requestBuilder");
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
    }

    /**
     * One I420 image from the camera: full-size Y rows, half-size U and V rows, pixel stride 1.
     */
    private static void deliver(PredictiorActivity activity) {
        // Each plane's first half is the top of the picture. u holds 640 × 480 / 4 = 76800 bytes,
        // and its first 38400 bytes are 120 chroma rows of 320, covering image rows 0 to 239, so
        // all three planes split at picture row 240.
        int width = 640, height = 480;
        byte[] y = new byte[width * height], u = new byte[width * height / 4], v = new byte[width * height / 4];
        Arrays.fill(y, 0, y.length / 2, (byte) 82);
        Arrays.fill(u, 0, u.length / 2, (byte) 90);
        Arrays.fill(v, 0, v.length / 2, (byte) 240);
        Arrays.fill(y, y.length / 2, y.length, (byte) 41);
        Arrays.fill(u, u.length / 2, u.length, (byte) 240);
        Arrays.fill(v, v.length / 2, v.length, (byte) 110);
        Image image = mock(Image.class);
        // Y's row stride is the full 640 and the chroma row stride is 320, all with pixel stride
        // 1, so no row carries padding.
        Image.Plane[] planes = {plane(y, width), plane(u, width / 2), plane(v, width / 2)};
        when(image.getPlanes()).thenReturn(planes);
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(image);
        // The Image reaches the activity through a mocked ImageReader whose acquireLatestImage
        // returns it.
        activity.onImageAvailable(reader);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Image.Plane plane(byte[] data, int rowStride) {
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(data));
        when(plane.getRowStride()).thenReturn(rowStride);
        when(plane.getPixelStride()).thenReturn(1);
        return plane;
    }
}
