/*
 * Checks the two ways ImageCropper fits a frame to a 224 by 224 input. apply cuts a window out of
 * a larger frame, and crop pads a smaller frame into the middle of the output.
 */
package org.calmero.classification.log;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.support.image.TensorImage;

@RunWith(RobolectricTestRunner.class)
public class ImageCropperTest {
    @Test
    public void aWideFrameIsCutAtItsCentreAndNearItsTop() {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        frame.setPixel(208, 25, Color.RED);
        frame.setPixel(431, 248, Color.GREEN);
        frame.setPixel(207, 25, Color.BLUE);
        // Red at (208, 25) lands at (0, 0) and green at (431, 248) at (223, 223), unscaled. So the
        // window spans x 208 to 431, centred because (640 - 224) / 2 = 208, but starts at y 25
        // rather than 128, and the blue pixel at x 207 falls outside it.
        Bitmap out = new ImageCropper(224, 224).apply(TensorImage.fromBitmap(frame)).getBitmap();
        assertEquals(224, out.getWidth());
        assertEquals(Color.RED, out.getPixel(0, 0));
        assertEquals(Color.GREEN, out.getPixel(223, 223));
    }

    @Test
    public void aSmallFrameIsCentredInTheOutput() {
        Bitmap frame = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        Bitmap out = new ImageCropper(224, 224).crop(TensorImage.fromBitmap(frame)).getBitmap();
        // (224 - 100) / 2 = 62 and (224 - 50) / 2 = 87, so the frame covers x 62 to 161 and y 87
        // to 136, and the pixels just beyond it stay 0.
        assertEquals(Color.BLUE, out.getPixel(62, 87));
        assertEquals(Color.BLUE, out.getPixel(161, 136));
        assertEquals(0, out.getPixel(61, 87));
        assertEquals(0, out.getPixel(162, 137));
    }
}
