package org.lanveNex.calmero.classification;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.calmero.classification.log.FrameBuffer;
import org.calmero.classification.log.FrameViewModel;
import org.calmero.classification.log.ImageUtils;
import org.calmero.classification.log.TaggedLogger;
import org.lanveNex.calmero.classification.classifier.Classifier;
import org.mobAIle.calmero.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the capture screen. While the shutter is held each frame is stored with its
 * timestamp and scored for the score bar. When the capture ends the stored frames go to
 * ImageProcessingService, and when it has finished the best photos are offered in the preview
 * pager. The statics are shared with CameraActivity, the service and FrameViewModel.
 */
public class PredictiorActivity extends CameraActivity {
    private static final TaggedLogger logger = new TaggedLogger();
    // The frame store keeps at most this many photos, best first.
    public static final int maxBitmaps = 5;
    // A photo that beats no kept one is still kept while fewer than this are kept.
    public static final int maxResults = 4;
    // Photos taken closer together than this, in nanoseconds, count as one.
    public static final long minFrameInterval = 250_000_000L;
    // Keys of the service's progress messages: the wheel's angle and the percent analysed.
    public static final String progressKey = "progress";
    public static final String percentKey = "percent";
    // Keys of a progress of so many frames out of a total; onStop sends 0 of 0.
    public static final String KEY_PROGRESS = "frames";
    public static final String KEY_TOTAL = "total";

    public static FrameViewModel frameStore;
    public static Classifier classifier;
    public static ScoreMeter scoreMeter;
    public static final List<Bitmap> previewBitmaps = new ArrayList<>();
    public static final List<Float> previewScores = new ArrayList<>();
    public static ViewPager previewPager;
    public static Handler progressHandler;
    public static Handler removePreviewHandler;
    public static Runnable progressLabelUpdater;
    public static String progressLabel = "";

    public static volatile boolean isCapturing = false;
    // A press shorter than the tap threshold: capturing goes on until the threshold has passed.
    public static volatile boolean quickTapCaptured = false;
    public static volatile boolean analysing = false;
    public static volatile boolean analysisFinished = false;
    public static volatile boolean stopRequested = false;
    public static volatile boolean clearRequested = false;
    // Set by the X button; processFrame hands them to the service as stop and clear requests.
    public static volatile boolean terminateRequested = false;
    public static volatile boolean cancelRequested = false;
    public static volatile boolean controlsLocked = false;
    // While set, the service shows nothing.
    public static volatile boolean backgroundMode = false;
    public static volatile boolean cameraStopped = false;
    // Set when free memory would not hold ten more frames; removing a timestamp clears it.
    public static volatile boolean timestampsFull = false;

    public static int capturedFrameCount = 0;
    public static int savedImageCount = 0;
    public static float lastScore = 0.0f;

    // Set while a frame is scored for the score bar; frames meanwhile are stored unscored.
    private volatile boolean scoring = false;

    /**
     * Turns the frame upright by rotation degrees and crops its centre square.
     */
    public static Bitmap cropBitmap(Bitmap frame, Integer rotation) {
        int size = Math.min(frame.getWidth(), frame.getHeight());
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation == null ? 0 : rotation);
        return Bitmap.createBitmap(frame, (frame.getWidth() - size) / 2, (frame.getHeight() - size) / 2,
                size, size, matrix, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameStore = new ViewModelProvider(this).get(FrameViewModel.class);
        // The store makes its collections with LiveData.setValue, which only the main thread may
        // call, and the service uses them from its worker thread.
        frameStore.getFrames(); frameStore.getTimestamps(); frameStore.getBitmaps();
        scoreMeter = new ScoreMeter(this);
        previewPager = findViewById(R.id.previewPager);
        previewPager.setAdapter(new PreviewAdapter());
        progressLabelUpdater = () -> {
            controlsLocked = true;
            processingLayout.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.VISIBLE);
            terminateButton.setVisibility(View.VISIBLE);
            progressWheel.setPercentage(0);
            progressWheel.setStepCountText("0" + progressLabel);
        };
        progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (data.containsKey(KEY_TOTAL)) {
                    // onStop's 0 of 0: out of sight, the service shows nothing until frames come again.
                    backgroundMode = cameraStopped;
                    int total = data.getInt(KEY_TOTAL);
                    progressWheel.setPercentage(total > 0 ? 360 * data.getInt(KEY_PROGRESS) / total : 0);
                } else {
                    progressWheel.setPercentage(data.getInt(progressKey));
                    progressWheel.setStepCountText(data.getInt(percentKey) + progressLabel);
                }
            }
        };
        removePreviewHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int index = previewPager.getCurrentItem();
                if (index < previewBitmaps.size()) {
                    previewBitmaps.remove(index);
                    previewScores.remove(index);
                }
                previewPager.getAdapter().notifyDataSetChanged();
                // The count is shown once the photo is gone: a save in the background reads the
                // list before this message has run.
                updatePreviewImage(false);
                // With the last photo gone the screen returns to capturing.
                if (previewBitmaps.isEmpty()) {
                    resetPredictions();
                }
            }
        };
    }

    @Override
    protected int getCameraLayout() {
        return R.layout.camera_fragment;
    }

    @Override
    protected void onPreviewSizeChosen(Size size) {
        createClassifier();
    }

    @Override
    protected void processFrame(FrameBuffer source) {
        // Frames come only while the activity is in sight.
        backgroundMode = cameraStopped;
        // The X button: terminate stops a running analysis, then cancel clears what it left.
        if (terminateRequested) {
            terminateRequested = false;
            stopRequested = analysing;
        }
        if (cancelRequested && !stopRequested) {
            cancelRequested = false;
            clearRequested = frameStore.getFrameCount() > 0;
            frameStore.clearTimestamps();
            frameStore.clearBitmaps();
            frameStore.setBestScore(0.0f);
            runOnUiThread(this::hideAnalysis);
            resetPredictions();
        }
        if (quickTapCaptured) {
            isCapturing = System.nanoTime() - lastTapTime < tapThresholdNanos;
            quickTapCaptured = isCapturing;
        }
        if (isCapturing && !timestampsFull && (source.data != null || source.planar)) {
            storeFrame(source);
        } else if (!isCapturing && !processing && frameStore.getFrameCount() > 0) {
            // The capture has ended: the stored frames go to the service.
            processing = true;
            createClassifier();
            startImageService(this);
        }
        if (analysisFinished) {
            analysisFinished = false;
            runOnUiThread(this::showResults);
        }
        runPendingCallback();
    }

    private void storeFrame(final FrameBuffer frame) {
        frameStore.addFrame(frame);
        frameStore.addTimestamp(System.nanoTime());
        capturedFrameCount += 1;
        Runtime runtime = Runtime.getRuntime();
        timestampsFull = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()
                < 10L * 4 * previewWidth * previewHeight;
        final int count = capturedFrameCount;
        runOnUiThread(() -> counterText.setText(String.valueOf(count)));
        final Classifier scorer = classifier;
        if (!scoring && scorer != null) {
            scoring = true;
            postToBackground(() -> {
                scoreMeter.setScore(scorer.classify(frameBitmap(frame)).get("positive"));
                scoring = false;
            });
        }
    }

    /**
     * The frame as the service scores it: converted to ARGB, turned, cropped and made grey.
     */
    private Bitmap frameBitmap(FrameBuffer frame) {
        int[] argb = new int[previewWidth * previewHeight];
        if (frame.planar) {
            ImageUtils.yuvPlanesToArgb(frame.planes[0], frame.planes[1], frame.planes[2], previewWidth, previewHeight,
                    frame.yRowStride, frame.uvRowStride, frame.uvPixelStride, argb);
        } else {
            ImageUtils.yuv420ToArgb(frame.data, previewWidth, previewHeight, argb);
        }
        Bitmap bitmap = cropBitmap(Bitmap.createBitmap(argb, previewWidth, previewHeight, Bitmap.Config.ARGB_8888),
                sensorRotation);
        return ImageUtils.convertBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true), true);
    }

    /**
     * Only when there is none: the service's stop closes the classifier and drops it.
     */
    private void createClassifier() {
        if (classifier != null) {
            return;
        }
        try {
            classifier = Classifier.create(this, model, getComputeDevice(), computeThreadCount());
        } catch (IOException e) {
            logger.error(e, "Cannot load the classifier");
        }
    }

    private void hideAnalysis() {
        controlsLocked = false;
        processingLayout.setVisibility(View.GONE);
        progressWheel.setVisibility(View.GONE);
        terminateButton.setVisibility(View.GONE);
    }

    /**
     * The frame store's photos, best first, move to the preview pager with their scores.
     */
    private void showResults() {
        hideAnalysis();
        previewBitmaps.clear();
        previewScores.clear();
        previewBitmaps.addAll(frameStore.getBitmaps().values());
        previewScores.addAll(frameStore.getBitmaps().keySet());
        frameStore.clearBitmaps();
        frameStore.setBestScore(0.0f);
        previewPager.getAdapter().notifyDataSetChanged();
        if (previewBitmaps.isEmpty()) {
            resetPredictions();
            return;
        }
        previewPager.setCurrentItem(0);
        previewPager.setVisibility(View.VISIBLE);
        previewCloseView.setVisibility(View.VISIBLE);
        saveImageView.setVisibility(View.VISIBLE);
        updatePreviewImage(false);
    }

    private static class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return previewBitmaps.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            view.setImageBitmap(previewBitmaps.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // Every page is made again after a change, so a removed photo leaves no page behind.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
