package org.lanveNex.calmero.classification.classifier;

import android.app.Activity;
import android.graphics.Bitmap;

import org.calmero.classification.log.ImageCropper;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.InterpreterApi;
import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.TensorLabel;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Scores a picture with a TensorFlow Lite model from the app's assets: each label of labels.txt
 * gets the model's output for it. Pictures are cropped to the model's input by ImageCropper. The
 * capture screen and the service may classify at once, so calls take turns.
 */
public class Classifier {
    public enum Model { CALMERO }

    public enum ComputeDevice { CPU }

    private static final int IMAGE_SIZE = 224;
    private final Interpreter interpreter;
    private final List<String> labels;
    private final ImageCropper cropper = new ImageCropper(IMAGE_SIZE, IMAGE_SIZE);
    private final ImageProcessor normalizer = new ImageProcessor.Builder().add(new NormalizeOp(0f, 255f)).build();

    /**
     * The model's file is its name in lower case, such as calmero.tflite. Only the CPU runs it.
     */
    public static Classifier create(Activity activity, Model model, ComputeDevice device, int numThreads) throws IOException {
        return new Classifier(activity, model.name().toLowerCase() + ".tflite", numThreads);
    }

    private Classifier(Activity activity, String modelPath, int numThreads) throws IOException {
        interpreter = new Interpreter(FileUtil.loadMappedFile(activity, modelPath),
                new InterpreterApi.Options().setNumThreads(numThreads));
        labels = FileUtil.loadLabels(activity, "labels.txt");
    }

    public synchronized Map<String, Float> classify(Bitmap bitmap) {
        TensorImage image = new TensorImage(DataType.FLOAT32);
        image.load(bitmap);
        image = normalizer.process(cropper.apply(image));
        TensorBuffer output = TensorBuffer.createFixedSize(new int[]{1, labels.size()}, DataType.FLOAT32);
        interpreter.run(image.getBuffer(), output.getBuffer());
        return new TensorLabel(labels, output).getMapWithFloatValue();
    }

    public synchronized void close() {
        interpreter.close();
    }
}
