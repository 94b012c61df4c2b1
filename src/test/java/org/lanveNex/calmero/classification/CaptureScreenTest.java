/*
 * Walks the capture screen's whole flow on the legacy camera path. It covers permission requests,
 * holding and tapping the shutter, and the analysis that turns stored frames into scored photos.
 * It also covers saving, removing and dismissing those photos, the stop button, and the gallery
 * and settings buttons. Frames are built by AppStart from Harness pictures and fed in with set
 * gaps between them. Most checks read PredictiorActivity's statics, which outlive any one
 * activity, so each test starts from Harness.reset(). Queued work runs only when a test calls
 * AppStart.runQueuedWork(), and the tests deliver one more frame before reading what the screen
 * shows.
 */
package org.lanveNex.calmero.classification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mobAIle.calmero.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {
    private PredictiorActivity activity;
    /**
     * Each holds one frame's bytes, built once per test from two Harness pictures.
     */
    private byte[] bright, dark;
    // Eight frames of a dark picture, then eight of a bright one, 100 ms apart: a long press.
    private byte[][] frames = new byte[16][];

    @Before
    public void launch() {
        Harness.reset();
        activity = AppStart.launch(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        bright = AppStart.frame(activity, Harness.picture(250, 200));
        dark = AppStart.frame(activity, Harness.picture(90, 30));
        Arrays.fill(frames, 0, 8, dark);
        Arrays.fill(frames, 8, 16, bright);
    }

    @Test
    public void startAsksForCameraAndStorageAndSetsUpTheCameraOnceBothAreGranted() {
        // With CAMERA denied at start, launch asks for camera and storage together and sets up no
        // camera yet.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PredictiorActivity fresh = Robolectric.buildActivity(PredictiorActivity.class).setup().get();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(asked, shadowOf(fresh).getLastRequestedPermission().requestedPermissions);
        assertNull(fresh.cameraFragment);
        Object request = shadowOf(fresh).getLastRequestedPermission();
        // Whether a storage denial leads to a new request depends on
        // shouldShowRequestPermissionRationale. True gives a new request object, and false leaves
        // the last one standing.
        shadowOf(fresh.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(fresh, asked, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertNull(fresh.cameraFragment);
        assertNotSame("one denial asks again", request, shadowOf(fresh).getLastRequestedPermission());
        request = shadowOf(fresh).getLastRequestedPermission();
        shadowOf(fresh.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        answer(fresh, asked, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertSame("not once the user chose not to be asked again", request, shadowOf(fresh).getLastRequestedPermission());
        // Only when both are granted is the camera set up, here as CameraFragment2.
        answer(fresh, asked, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertTrue(fresh.cameraFragment instanceof CameraFragment2);
    }

    @Test
    public void holdingTheShutterStoresFramesWithTimestampsAndShowsCounterBarAndTip() throws InterruptedException {
        AppStart.hold(activity, Duration.ofMillis(10), bright, bright, bright);
        assertEquals(3, PredictiorActivity.frameStore.getFrameCount());
        assertEquals(3, PredictiorActivity.frameStore.getTimestamps().size());
        assertEquals("3", activity.counterText.getText().toString());
        assertEquals(View.VISIBLE, activity.barFill.getVisibility());
        // ScoreMeter sets barFill's height to the bar frame's height times the score capped at 1,
        // so a height above 0 needs a score above 0. For example, a 400 px frame and a score of
        // 0.3 give 120 px.
        assertTrue("the score bar shows the frame's score", activity.barFill.getLayoutParams().height > 0);
        assertEquals("the first press shows the first tip", 1, CameraActivity.tipStep);
        AppStart.touch(activity.catchButton, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, activity.counterText.getVisibility());
        assertEquals(View.GONE, activity.barFill.getVisibility());
        PredictiorActivity.savedImageCount = CameraActivity.maxPhotoCount;
        AppStart.touch(activity.catchButton, MotionEvent.ACTION_DOWN);
        assertEquals("no tips once enough photos are saved", 1, CameraActivity.tipStep);
    }

    @Test
    public void aQuickTapCapturesUntilTheThresholdAndEndsInAnalysedPhotos() throws InterruptedException {
        // A press with no gap before release counts as a quick tap. Capture then goes on by itself
        // over the following frames, 100 ms apart, until isCapturing drops.
        AppStart.hold(activity, Duration.ZERO, bright);
        AppStart.touch(activity.catchButton, MotionEvent.ACTION_UP);
        assertTrue(PredictiorActivity.quickTapCaptured);
        for (int i = 0; i < 16; i++) {
            AppStart.deliverFrame(activity, bright, Duration.ofMillis(100));
        }
        assertFalse(PredictiorActivity.isCapturing);
        // The analysis runs only when queued work is run, and the frame after it puts the photos
        // in the preview pager.
        AppStart.runQueuedWork();
        AppStart.deliverFrame(activity, bright, Duration.ZERO);
        assertFalse(PredictiorActivity.previewBitmaps.isEmpty());
        assertEquals(View.VISIBLE, PredictiorActivity.previewPager.getVisibility());
    }

    @Test
    public void analysisShowsProgressAndThumbnailsDrainsTheStoreAndOffersTheBestFirst() throws InterruptedException {
        // Eight dark frames and then eight bright ones; the checks below expect the top-scored
        // photo to be clearly brighter than the lowest.
        AppStart.hold(activity, Duration.ofMillis(100), frames);
        AppStart.touch(activity.catchButton, MotionEvent.ACTION_UP);
        // The first frame after release starts processing, but the analysis itself waits for
        // runQueuedWork.
        AppStart.deliverFrame(activity, bright, Duration.ZERO);
        assertTrue(CameraActivity.processing);
        AppStart.runQueuedWork();
        // The analysis takes every frame out of the store. While it runs it locks the controls,
        // hides the shutter and fills the first thumbnail and the view of the frame in work.
        assertEquals(0, PredictiorActivity.frameStore.getFrameCount());
        assertEquals(View.VISIBLE, activity.processingLayout.getVisibility());
        assertTrue(PredictiorActivity.controlsLocked);
        assertEquals(View.GONE, activity.catchButton.getVisibility());
        assertNotNull(activity.topViews[0].getDrawable());
        assertNotNull(activity.currentlyProcessedView.getDrawable());
        // One more frame ends the processing view. It offers three photos in falling score order,
        // the first at least 50 brighter than the last by the brightness helper.
        AppStart.deliverFrame(activity, bright, Duration.ZERO);
        assertEquals(View.GONE, activity.processingLayout.getVisibility());
        assertFalse(PredictiorActivity.controlsLocked);
        int last = PredictiorActivity.previewBitmaps.size() - 1;
        assertEquals(3, PredictiorActivity.previewBitmaps.size());
        assertTrue(PredictiorActivity.previewScores.get(0) > PredictiorActivity.previewScores.get(1));
        assertTrue(PredictiorActivity.previewScores.get(1) > PredictiorActivity.previewScores.get(last));
        assertTrue(brightness(PredictiorActivity.previewBitmaps.get(0)) > brightness(PredictiorActivity.previewBitmaps.get(last)) + 50);
        assertEquals(View.VISIBLE, activity.dismissButton.getVisibility());
    }

    @Test
    public void savingStoresTheShownPhotoByDateAndScoreAndShowsItOnTheGalleryButton() throws InterruptedException {
        AppStart.hold(activity, Duration.ofMillis(100), frames);
        AppStart.releaseAndAnalyse(activity, bright);
        int count = PredictiorActivity.previewBitmaps.size();
        Bitmap shown = PredictiorActivity.previewBitmaps.get(0);
        float score = PredictiorActivity.previewScores.get(0);
        Object before = activity.galleryButton.getDrawable();
        AppStart.saveShownPhoto(activity);
        String path = AppStart.galleryPhoto(activity);
        assertNotNull(path);
        String name = new File(path).getName();
        // The name is eight digits, a dash, six digits, a dash and the score to two decimals from
        // String.format; for example, a score of 0.876 ends the name in -0.88.jpg.
        assertTrue(name, name.matches("\\d{8}-\\d{6}-" + String.format("%.2f", score) + "\\.jpg"));
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(path);
        assertEquals(shown.getWidth(), saved.getWidth());
        // The decoded file keeps the width, and its brightness is only within 3 of the shown photo
        // because JPEG is lossy.
        assertEquals(brightness(shown), brightness(saved), 3);
        // Saving removes the photo from the offered list and counts it.
        assertEquals(count - 1, PredictiorActivity.previewBitmaps.size());
        assertEquals(1, PredictiorActivity.savedImageCount);
        assertTrue(activity.galleryButton.getDrawable() != before);
        // The button shows the newest photo cut to a circle (Robolectric decodes it only as a blank).
        Bitmap circle = activity.circleCrop(shown);
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(shown.getPixel(shown.getWidth() / 2, 5), circle.getPixel(shown.getWidth() / 2, 5));
    }

    @Test
    public void removeDropsTheShownPhotoAndDismissReturnsToCapture() throws InterruptedException {
        AppStart.hold(activity, Duration.ofMillis(100), frames);
        AppStart.releaseAndAnalyse(activity, bright);
        int count = PredictiorActivity.previewBitmaps.size();
        Bitmap second = PredictiorActivity.previewBitmaps.get(1);
        float secondScore = PredictiorActivity.previewScores.get(1);
        // Closing the shown photo moves the second one, the same Bitmap object, to the front
        // together with its score.
        activity.previewCloseView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count - 1, PredictiorActivity.previewBitmaps.size());
        assertTrue(PredictiorActivity.previewBitmaps.get(0) == second);
        assertEquals(secondScore, PredictiorActivity.previewScores.get(0), 0);
        activity.dismissButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PredictiorActivity.previewBitmaps.isEmpty());
        assertEquals(View.GONE, PredictiorActivity.previewPager.getVisibility());
        assertEquals(View.VISIBLE, activity.catchButton.getVisibility());
    }

    @Test
    public void theXButtonStopsARunningAnalysisThenClearsTheFramesItLeft() throws InterruptedException {
        AppStart.hold(activity, Duration.ofMillis(100), frames);
        AppStart.touch(activity.catchButton, MotionEvent.ACTION_UP);
        // analysing is set by hand so that the X button is pressed while an analysis seems to be
        // running.
        PredictiorActivity.analysing = true;
        activity.terminateButton.performClick();
        AppStart.deliverFrame(activity, bright, Duration.ZERO);
        assertTrue(PredictiorActivity.stopRequested);
        // Stop and clear are separate requests. The next frame sets the stop, and the clear waits
        // until the queued work has carried out the stop, which drops the classifier but keeps all
        // 16 frames.
        assertFalse("frames stay until the stop is done", PredictiorActivity.clearRequested);
        AppStart.runQueuedWork();
        assertNull(PredictiorActivity.classifier);
        assertEquals(16, PredictiorActivity.frameStore.getFrameCount());
        AppStart.deliverFrame(activity, bright, Duration.ZERO);
        assertTrue(PredictiorActivity.clearRequested);
        // The frame after the stop requests the clear and starts a new analysis, which gets its
        // own classifier.
        assertNotNull("a new analysis gets a new classifier", PredictiorActivity.classifier);
        // The clear lands while the service is in the middle of a frame.
        PredictiorActivity.analysing = true;
        // The clear empties the store and resets clearRequested, and the analysis is not marked
        // finished, so the next frame offers no photos.
        AppStart.runQueuedWork();
        assertEquals(0, PredictiorActivity.frameStore.getFrameCount());
        assertFalse(PredictiorActivity.clearRequested);
        assertFalse("a cleared analysis is not finished", PredictiorActivity.analysisFinished);
        AppStart.deliverFrame(activity, bright, Duration.ZERO);
        assertTrue(PredictiorActivity.previewBitmaps.isEmpty());
        assertFalse(PredictiorActivity.controlsLocked);
        assertEquals(View.VISIBLE, activity.catchButton.getVisibility());
        // A stop when the classifier could not be loaded.
        AppStart.hold(activity, Duration.ofMillis(100), frames);
        AppStart.touch(activity.catchButton, MotionEvent.ACTION_UP);
        AppStart.deliverFrame(activity, bright, Duration.ZERO);
        PredictiorActivity.classifier = null;
        PredictiorActivity.stopRequested = true;
        AppStart.runQueuedWork();
        assertEquals(16, PredictiorActivity.frameStore.getFrameCount());
    }

    @Test
    public void galleryAndSettingsOpenUnlessControlsAreLocked() {
        activity.galleryButton.performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        activity.findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // SettingsActivity's content is a single CheckBox, the first child of
        // android.R.id.content. The box starts from CameraActivity.alwaysShowTips, so a click that
        // reads true means the flag was false before.
        CheckBox tips = (CheckBox) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        tips.performClick();
        assertTrue(CameraActivity.alwaysShowTips);
        PredictiorActivity.controlsLocked = true;
        activity.galleryButton.performClick();
        activity.findViewById(R.id.settings).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The system's answer to the permission request.
     */
    private static void answer(PredictiorActivity activity, String[] asked, int... results) {
        // Builds the result Intent the system would send, with the asked names and their results
        // in the same order.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is not public, so it is called by reflection with
        // request code 1, as the system would deliver the result.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 1), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    private static double brightness(Bitmap bitmap) {
        long sum = 0;
        // Samples every second pixel in both directions and sums the low byte of each ARGB int,
        // which is the blue channel.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                sum += bitmap.getPixel(x, y) & 0xff;
            }
        }
        // For even sides w × h / 4 is the sample count, so this is the mean blue value; for
        // example, a 224 × 224 photo gives 12544 samples.
        return sum / (bitmap.getWidth() * bitmap.getHeight() / 4.0);
    }
}
