/*
 * Checks two pieces of app wiring. The FileProvider serves a file from the app's files directory
 * under a content Uri. When the capture screen's OpenCV loader callback gets a failed load, it
 * closes the screen once the user confirms a dialog. Each test starts from Harness.reset().
 */
package org.lanveNex.calmero.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppWiringTest {
    @Before
    public void reset() {
        Harness.reset();
    }

    @Test
    public void theAppsFilesAreServedByContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "photo.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("calmero".getBytes(StandardCharsets.UTF_8));
        }
        // getUriForFile resolves only for a file under a path that the provider is configured for,
        // and the content Uri is then read back through the app's own ContentResolver.
        Uri uri = FileProvider.getUriForFile(context, "org.mobAIle.calmero.fileprovider", file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals("calmero", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void openCvLoadsOnResumeAndAFailedLoadClosesTheScreen() {
        PredictiorActivity activity = AppStart.launch(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // Building a Mat calls into native code, so this succeeds only if OpenCV is loaded after
        // launch.
        assertEquals(2, new Mat(2, 1, org.opencv.core.CvType.CV_8UC1).rows());
        // The callback is a private field, read by reflection so the test can feed it results
        // directly.
        LoaderCallbackInterface callback = ReflectionHelpers.getField(activity, "openCvLoaderCallback");
        assertTrue(OpenCVLoader.initAsync("3.0.0", activity, callback));
        assertNull("success needs nothing", ShadowAlertDialog.getLatestAlertDialog());
        // INIT_FAILED brings up an alert. The screen keeps running until the positive button is
        // clicked and the main looper has run what the click posted.
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
