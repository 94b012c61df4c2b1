package org.calmero.classification.log;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.tensorflow.lite.support.common.Operator;
import org.tensorflow.lite.support.image.TensorImage;

/**
 * Fits each frame into a fixed width x height. A narrower or shorter frame is placed in the
 * middle, and a larger one is cropped. One output bitmap is reused for all frames, so each call
 * overwrites the bitmap earlier frames were given.
 */
public class ImageCropper implements Operator<TensorImage> {
    private final int height;
    private final int width;

    private Bitmap outputBitmap;

    /**
     * Initialize output dimensions
     *
     * @param height Height of the output images
     * @param width Width of the output images
     */
    public ImageCropper(int height, int width) {
        this.height = height;
        this.width = width;
        this.outputBitmap = null;
    }

    @Override
    public TensorImage apply(TensorImage frame) {
        this.crop(frame);
        return frame;
    }

    public TensorImage crop(TensorImage inputFrame) {
        Bitmap inputBitmap = inputFrame.getBitmap();
        final int orgWidth = inputBitmap.getWidth();
        final int orgHeight = inputBitmap.getHeight();

        int inputX, inputY;
        int outputX, outputY;
        int inputX1, inputY1;
        int outputX1, outputY1;

        // Frame narrower than the output is centered, wider one is cropped around its center
        if(width > orgWidth) {
            inputX = 0;
            inputX1 = orgWidth;
            outputX = (width - orgWidth) / 2;
            outputX1 = outputX + orgWidth;
        } else {
            // For example, orgWidth 640 and width 224 give inputX 208, which keeps columns
            // 208..431.
            inputX = (orgWidth - width) / 2;
            inputX1 = inputX + width;
            outputX = 0;
            outputX1 = width;
        }

        // Frame lower than the output is centered, taller one is cropped near its top
        if(height > orgHeight) {
            inputY = 0;
            inputY1 = orgHeight;
            outputY = (height - orgHeight) / 2;
            outputY1 = outputY + orgHeight;
        } else {
            // The offset is a tenth of the excess, not half. For example, orgHeight 480 and height
            // 224 give inputY 25, which keeps rows 25..248.
            inputY = (orgHeight - height) / 10;
            inputY1 = inputY + height;
            outputY = 0;
            outputY1 = height;
        }

        Rect srcRect = new Rect(inputX, inputY, inputX1, inputY1);
        Rect dstRect = new Rect(outputX, outputY, outputX1, outputY1);

        // Allocated on first use only. The canvas is not cleared, so pixels outside dstRect keep
        // whatever earlier calls drew.
        if(outputBitmap == null) {
            outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(inputBitmap, srcRect, dstRect, null);

        inputFrame.load(outputBitmap);
        return inputFrame;
    }
}
