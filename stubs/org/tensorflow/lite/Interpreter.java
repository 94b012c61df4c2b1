package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Stand-in for the TensorFlow Lite interpreter, whose natives are built for Android only, and for
 * the CALMERO model, whose weights cannot be had. For a float input and a float output of n
 * values, value k is the mean of the k-th of n equal slices of the input, so that what comes out
 * follows the picture that goes in.
 */
public final class Interpreter {
    private ByteBuffer model;

    public Interpreter(ByteBuffer model, InterpreterApi.Options options) {
        this.model = model;
    }

    public void run(Object input, Object output) {
        if (model == null) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        FloatBuffer in = ((ByteBuffer) input).duplicate().order(ByteOrder.nativeOrder()).rewind().asFloatBuffer();
        FloatBuffer out = ((ByteBuffer) output).duplicate().order(ByteOrder.nativeOrder()).rewind().asFloatBuffer();
        int slice = in.capacity() / out.capacity();
        for (int k = 0; k < out.capacity(); k++) {
            double sum = 0;
            for (int i = k * slice; i < (k + 1) * slice; i++) {
                sum += in.get(i);
            }
            out.put(k, (float) (sum / slice));
        }
    }

    public void close() {
        model = null;
    }
}
