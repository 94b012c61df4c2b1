package org.lanveNex.calmero.classification;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.core.app.JobIntentService;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Puts the app's shared statics back between tests, and makes test pictures.
 */
final class Harness {
    static void reset() {
        CameraActivity.tipStep = 0;
        CameraActivity.previewWidth = CameraActivity.previewHeight = 0;
        CameraActivity.rgbBytes = null;
        CameraActivity.cameraFacing = 0;
        CameraActivity.flashOn = CameraActivity.processing = CameraActivity.alwaysShowTips = false;
        PredictiorActivity.isCapturing = PredictiorActivity.quickTapCaptured = PredictiorActivity.analysing = false;
        PredictiorActivity.analysisFinished = PredictiorActivity.stopRequested = PredictiorActivity.clearRequested = false;
        PredictiorActivity.terminateRequested = PredictiorActivity.cancelRequested = PredictiorActivity.controlsLocked = false;
        PredictiorActivity.timestampsFull = false;
        PredictiorActivity.savedImageCount = PredictiorActivity.capturedFrameCount = 0;
        PredictiorActivity.classifier = null;
        PredictiorActivity.previewBitmaps.clear();
        PredictiorActivity.previewScores.clear();
        // JobIntentService keeps each service's enqueuer, and with it the first test's JobScheduler.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    /**
     * A 4-pixel checkerboard of two greys: brightness sets the classifier stand-in's score, and
     * the squares give the sharpness measure something to find.
     */
    static Bitmap picture(int light, int dark) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(light, light, light));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(dark, dark, dark));
        for (int y = 0; y < 240; y += 4) {
            for (int x = (y / 4 % 2) * 4; x < 320; x += 8) {
                canvas.drawRect(x, y, x + 4, y + 4, paint);
            }
        }
        return bitmap;
    }
}
