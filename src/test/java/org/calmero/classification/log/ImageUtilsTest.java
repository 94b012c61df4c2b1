/*
 * Pins the pixel arithmetic of ImageUtils: NV21 and three-plane YUV frames turned into ARGB, the
 * buffer size for a frame, grey conversions, a three-factor channel adjustment and the mean colour
 * of a Mat. It also saves a Bitmap into the shared gallery on both storage paths. OpenCV is loaded
 * once for the class.
 */
package org.calmero.classification.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    /**
     * Full alpha with 0xFE in red rather than 0xFF, so the expected arrays hold the conversion's
     * exact rounding.
     */
    private static final int RED = 0xFFFE0000;

    @BeforeClass
    public static void loadOpenCV() {
        OpenCVLoader.initDebug();
    }

    @Test
    public void semiPlanarFramesShareOneVuPairPerTwoByTwoPixels() {
        // Y rows 81 81 / 235 235, then V 240 and U 90: red above, pink below.
        byte[] nv21 = {81, 81, (byte) 235, (byte) 235, (byte) 240, 90};
        int[] argb = new int[4];
        // One V and U pair serves all four pixels, and only the luma differs between the two rows.
        ImageUtils.yuv420ToArgb(nv21, 2, 2, argb);
        assertArrayEquals(new int[]{RED, RED, 0xFFFFB2B2, 0xFFFFB2B2}, argb);
    }

    @Test
    public void planarFramesFollowTheirRowAndPixelStridesAndSkipWhatLiesOutside() {
        // Y rows padded to 4 bytes; U and V interleaved (pixel stride 2).
        byte[] y = {81, 81, 0, 0, 16, 16, 0, 0};
        byte[] u = {90, 0, 0};
        byte[] v = {(byte) 240, 0, 0};
        int[] argb = new int[4];
        ImageUtils.yuvPlanesToArgb(y, u, v, 2, 2, 4, 2, 2, argb);
        assertArrayEquals(new int[]{RED, RED, 0xFFB20000, 0xFFB20000}, argb);
        int[] shorter = new int[4];
        // This Y array stops at 5 bytes, so pixel (1, 1) at offset 4 + 1 = 5 has no data and its
        // slot stays 0, while pixel (0, 1) at offset 4 still converts.
        ImageUtils.yuvPlanesToArgb(new byte[]{81, 81, 0, 0, 16}, u, v, 2, 2, 4, 2, 2, shorter);
        assertArrayEquals(new int[]{RED, RED, 0xFFB20000, 0}, shorter);
        // 641 × 481 = 308321 luma bytes, plus two chroma planes of 321 × 241 = 77361 bytes each
        // with the odd sides rounded up, gives 463043.
        assertEquals(463043, ImageUtils.yuvBufferSize(641, 481));
    }

    @Test
    public void colourConversions() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        bitmap.setPixel(1, 0, Color.GREEN);
        // convertBitmap greys the Bitmap in place and returns it; 76 and 150 are about 0.299 and
        // 0.587 of 255.
        assertTrue(ImageUtils.convertBitmap(bitmap, true) == bitmap);
        assertEquals(Color.rgb(76, 76, 76), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(150, 150, 150), bitmap.getPixel(1, 0));

        Mat bgr = new Mat(1, 1, CvType.CV_8UC3, new Scalar(255, 0, 0));
        // OpenCV keeps channels in BGR order, so Scalar(255, 0, 0) is pure blue, and its grey of
        // 29 is about 0.114 of 255.
        Mat gray = ImageUtils.toGray(bgr);
        assertEquals(1, gray.channels());
        assertEquals(29, gray.get(0, 0)[0], 1);

        Mat red = new Mat(1, 1, CvType.CV_8UC3, new Scalar(255, 0, 0));
        // With all factors zero the pixel is unchanged. A second factor of 0.5 lifts the other two
        // channels to 128, and a third factor of 0.5 halves the first channel.
        assertArrayEquals(new double[]{255, 0, 0}, ImageUtils.adjustChannels(red, 0, 0, 0).get(0, 0), 1);
        assertArrayEquals(new double[]{255, 128, 128}, ImageUtils.adjustChannels(red, 0, 0.5f, 0).get(0, 0), 1);
        assertArrayEquals(new double[]{128, 0, 0}, ImageUtils.adjustChannels(red, 0, 0, 0.5f).get(0, 0), 1);

        Mat two = new Mat(1, 2, CvType.CV_8UC4);
        two.put(0, 0, 10, 20, 30, 40, 30, 40, 50, 60);
        // (10 + 30) / 2 = 20, (20 + 40) / 2 = 30 and (30 + 50) / 2 = 40, and the fourth channel is
        // left out of the mean.
        assertArrayEquals(new float[]{20, 30, 40}, ImageUtils.meanColor(two), 0);
    }

    @Test
    public void saveBitmapStoresTheFileAndItsGalleryRowOnBothApiPaths() {
        // Saving inserts gallery rows, so a MediaStore provider has to be registered first.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ImageUtils.saveBitmap(photo, "new.jpg", RuntimeEnvironment.getApplication());
        // The second save takes the path for API level P and older, and the finally restores
        // SDK_INT so later tests run at VANILLA_ICE_CREAM again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            ImageUtils.saveBitmap(photo, "old.jpg", RuntimeEnvironment.getApplication());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        File old = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMquality/old.jpg");
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null,
                MediaStore.Images.ImageColumns._ID)) {
            // Ordered by _ID, the first row is the newer path's file under Pictures, and the
            // second is the older path's file under Pictures/IMquality.
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertTrue(rows.getString(0).endsWith("Pictures/new.jpg"));
            rows.moveToNext();
            assertEquals(old.getPath(), rows.getString(0));
            for (int i = 0; i < 2; i++) {
                rows.moveToPosition(i);
                Bitmap saved = BitmapFactory.decodeFile(rows.getString(0));
                assertEquals(8, saved.getWidth());
                // JPEG is lossy, so red is only checked to be above 240.
                assertTrue(Color.red(saved.getPixel(4, 3)) > 240);
            }
        }
    }
}
