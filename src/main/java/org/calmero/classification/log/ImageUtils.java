package org.calmero.classification.log;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ImageUtils{
    private static final TaggedLogger logger = new TaggedLogger();


    /**
     * Fixed-point conversion with coefficients scaled by 1024 (1192/1024 ≈ 1.164). Y values below
     * 16 clamp to 0. For example, y=235 and u=v=128 give 219*1192=261048, and 261048>>10 = 254 for
     * each of R, G and B.
     */
    private static int yuvToArgb(int y, int u, int v) {
        int r, g, b;

        y = Math.max((y - 16), 0) * 1192;
        u -= 128;
        v -= 128;

        r = y + (v * 1634);
        g = y - (v * 833) - (u * 400);
        b = y + (u * 2066);

        // Each channel is clamped to 18 bits (8 integer bits plus 10 fraction bits), so the masked
        // shifts below give 0..255 and never spill into a neighbouring channel.
        r = r > 262143 ? 262143 : (r < 0 ? 0 : r);
        g = g > 262143 ? 262143 : (g < 0 ? 0 : g);
        b = b > 262143 ? 262143 : (b < 0 ? 0 : b);

        // The shifts move bits 10..17 of r, g and b into bytes 2, 1 and 0. Alpha is always opaque.
        return 0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
    }

    /**
     * Registers a file that already exists at filePath. The MIME type is always JPEG, whatever the
     * file holds, and the inserted Uri is not used.
     */
    public static void addImageToGallery(final String filePath, final Context context, final String name) {

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The input is treated as RGB and scaled in HSV_FULL space, where 8-bit hue spans 0..255. A
     * factor of 0 leaves its channel unchanged rather than zeroing it. With 8-bit channels,
     * convertTo saturates at 255.
     */
    public static Mat adjustChannels(Mat mat, float g1, float g2, float g3) {
        Mat frameHSV = copyConverted(mat);
        List<Mat> hsvChannels = new ArrayList<>();
        Core.split(frameHSV, hsvChannels);

        if(g1!=0){
            Mat g1Result = new Mat();
            hsvChannels.get(0).convertTo(g1Result, hsvChannels.get(1).depth(), g1);
            hsvChannels.set(0, g1Result);
        }
        if(g2!=0){
            Mat g2Result = new Mat();
            hsvChannels.get(1).convertTo(g2Result, hsvChannels.get(1).depth(), g2);
            hsvChannels.set(1, g2Result);
        }
        if(g3!=0){
            Mat g3Result = new Mat();
            hsvChannels.get(2).convertTo(g3Result, hsvChannels.get(2).depth(), g3);
            hsvChannels.set(2, g3Result);
        }

        Mat merged = new Mat();
        Mat result = new Mat();

        Core.merge(hsvChannels, merged);
        // This must be the FULL variant to mirror copyConverted; the non-FULL pair uses a 0..180
        // hue range.
        Imgproc.cvtColor(merged, result, Imgproc.COLOR_HSV2RGB_FULL);

        return result;
    }


    /**
     * The converted pixels are written back into btm, and that same object is returned.
     */
    public static Bitmap convertBitmap(Bitmap btm, boolean toGray){
        Mat frameMat = new Mat();

        Utils.bitmapToMat(btm, frameMat, false);
        if (toGray) {
            Imgproc.cvtColor(frameMat, frameMat, Imgproc.COLOR_RGBA2GRAY);
        } else {
            Imgproc.cvtColor(frameMat, frameMat, Imgproc.COLOR_BGR2RGB);
        }

        Utils.matToBitmap(frameMat, btm);
        frameMat.release();
        return btm;
    }

    /**
     * Expects BGR channel order and returns a single-channel Mat.
     */
    public static Mat toGray(Mat frameMat){
        Mat grayScale = new Mat();
        Imgproc.cvtColor(frameMat, grayScale, Imgproc.COLOR_BGR2GRAY);

        return grayScale;
    }

    /**
     * Converts YUV420 semi-planar data to ARGB 8888 data using the supplied width
     * and height. The input and output must already be allocated and non-null.
     * For efficiency, no error checking is performed.
     *
     * @param input  The array of YUV 4:2:0 input data.
     * @param width  The width of the input image.
     * @param height The height of the input image.
     * @param output A pre-allocated array for the ARGB 8:8:8:8 output data.
     */
    public static void yuv420ToArgb(final byte[] input,
                                              final int width,
                                              final int height,
                                              final int[] output) {
        // Layout is a full Y plane followed by interleaved V,U bytes. For a 4x2 frame, Y occupies
        // 0..7 and V,U,V,U occupies 8..11.
        final int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            // One chroma row of width bytes is shared by two luma rows (j>>1).
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = 0xFF & input[yp];
                // A new V,U pair is read on even columns only; odd columns reuse it because chroma
                // is halved horizontally. V is read before U.
                if ((i & 1) == 0) {
                    v = 0xFF & input[uvp++];
                    u = 0xFF & input[uvp++];
                }

                output[yp] = yuvToArgb(y, u, v);
            }
        }
    }

    /**
     * Converts YUV420 planar data to ARGB 8888 data using the supplied width
     * and height. The input and output must already be allocated and non-null.
     * Pixels whose indices fall outside the input or output arrays are skipped.
     *
     * @param y  The array of Y data.
     * @param u  The array of U data.
     * @param v The array of V data.
     * @param width  The width of the input image.
     * @param height The height of the input image.
     * @param yRowStride Stride of the Y channel
     * @param uvRowStride Stride of the UV channels
     * @param uvPixelStride Stride between each U or V in their channels,
     *                      used for calculating interleaved UV channel formats
     * @param output A pre-allocated array for the ARGB 8:8:8:8 output data.
     */
    public static void yuvPlanesToArgb(final byte[] y,
                                       final byte[] u,
                                       final byte[] v,
                                       final int width,
                                       final int height,
                                       final int yRowStride,
                                       final int uvRowStride,
                                       final int uvPixelStride,
                                       final int[] output
    ) {
        // Output is packed width by height with no row stride. outIndex advances only for written
        // pixels, so a skipped pixel shifts all later pixels one slot earlier.
        int outIndex = 0;
        for(int j=0; j<height; j++) {

            int yIndex = yRowStride * j;
            int uvIndex = uvRowStride * (j >> 1);

            for(int i=0; i<width; i++) {

                // With uvPixelStride 2 (interleaved planes), i=5 on chroma row 0 reads offset 4.
                int uvOffset = (i >> 1) * uvPixelStride + uvIndex;
                if(yIndex + i >= y.length || uvOffset >= u.length || uvOffset >= v.length || outIndex >= output.length) {
                    continue;
                }

                // Data conversion
                output[outIndex++] = yuvToArgb(y[yIndex + i] & 255, u[uvOffset] & 255, v[uvOffset] & 255);
            }
        }
    }

    /**
     * HSV_FULL maps 8-bit hue to 0..255 instead of 0..180.
     */
    public static Mat copyConverted(Mat mat){
        Mat out = new Mat();
        Imgproc.cvtColor(mat, out, Imgproc.COLOR_RGB2HSV_FULL);

        return out;
    }

    public static float[] meanColor(Mat mat){
        // Only the first three values of the scalar are kept; any fourth is dropped.
        Scalar s = Core.mean(mat);
        float[] arr = new float[3];

        for(int i=0; i<arr.length; i++){
            arr[i] = (float)s.val[i];
        }

        return arr;
    }

    public static int yuvBufferSize(int width, int height){
        // Y plane plus two quarter-size chroma planes, rounded up for odd sizes. For 641x481:
        // 308321 + 2*(321*241) = 463043.
        return (width * height) + (2 * ( (width+1)/2 * ((height+1)/2) ));
    }

    public static void saveBitmap(Bitmap finalBitmap, String fileName, Context context) {
        // API 29 and later write through MediaStore. Older releases write a file under the public
        // Pictures directory and then register it.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
            try {
                saveBitmapToMediaStore(context, finalBitmap, Bitmap.CompressFormat.JPEG, "image/jpeg", fileName);
            } catch (IOException e) {
                // Failures are only logged; the caller is not told.
                logger.debug("ERROR saving bitmap for API 29");
            }
        } else {
            String root = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath();

            File myDir = new File(root + File.separator + "IMquality");
            if (!myDir.exists()) myDir.mkdir();

            File file = new File( myDir, fileName);
            // An existing file with the same name is replaced.
            if ( file.exists() ) file.delete();
            try {

                try (FileOutputStream out = new FileOutputStream(file)) {
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.flush();
                }

                // With a null context the file is still written, but it is not registered in the
                // gallery.
                if(context!=null){
                    addImageToGallery(file.getAbsolutePath(), context, fileName);
                }

            } catch (Exception e) {
                logger.error(e, "Exception while saving bitmap!");
            }
        }
    }

    /**
     * RELATIVE_PATH is used, so this is only reached on API 29 and later. Any failure throws
     * IOException after the partial record is removed.
     */
    private static void saveBitmapToMediaStore(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String mimeType, String displayName) throws IOException {
        String relativeLocation = Environment.DIRECTORY_PICTURES;

        final ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,displayName );
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

        final ContentResolver resolver = context.getContentResolver();

        OutputStream stream = null;
        Uri uri = null;

        try {
            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = resolver.insert(contentUri, contentValues);

            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            stream = resolver.openOutputStream(uri);

            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }

            if (!bitmap.compress(format, 95, stream)) {
                throw new IOException("Failed to save bitmap.");
            }
        }
        catch (IOException e) {
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }

            // Rethrown after cleanup so the caller still sees the failure.
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
