/*
 * Runs as queued background work that drains the camera frames held in
 * PredictiorActivity.frameStore, always taking the last entry. Each frame is turned into a bitmap
 * and gets a sharpness value from the spread of its Laplacian, plus the classifier's "positive"
 * score when a classifier is present. Scored frames compete for places in frameStore's score-keyed
 * bitmap map, which the thumbnails show. Static flags shared with PredictiorActivity and
 * CameraActivity control the loop: clearRequested and stopRequested end it early, analysing and
 * analysisFinished report its state, and progress goes to progressHandler. UI work is posted to a
 * handler created with the service.
 */
package org.lanveNex.calmero.classification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.calmero.classification.log.FrameBuffer;
import org.calmero.classification.log.ImageUtils;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.imgproc.Imgproc;

public class ImageProcessingService extends JobIntentService {
    /**
     * Dereferenced without a null check by the runnables from showBitmap and updateThumbnails,
     * which are posted only outside background mode.
     */
    public static PredictiorActivity activity;
    final Handler handler = new Handler();
    /**
     * Set when progress starts and cleared by the first showBitmap runnable.
     */
    private boolean pendingUpdate = false;
    public static void start(Context context, Intent i) {
        // Every request goes to this service class under the same job id.
        enqueueWork(context, ImageProcessingService.class, 1001, i);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Frames cannot be converted until the preview size is known, so without it the run only
        // shows a toast.
        if (CameraActivity.previewWidth > 0 && CameraActivity.previewHeight > 0) {
            // A single bitmap is reused for every frame of this run.
            Bitmap rgbFrameBitmap = Bitmap.createBitmap(CameraActivity.previewWidth, CameraActivity.previewHeight, Bitmap.Config.ARGB_8888);
            // bestRawScore is the raw classifier score of the frame filed under the best weighted
            // key; lastKeptScore and lastKeptTimestamp describe the last frame added through the
            // non-best branch.
            float bestRawScore = 0, lastKeptScore = 0;
            long lastKeptTimestamp = 0;
            long frameTimestamp = 0;
            int totalCount = 0;
            long totalTime = 0, t = 0;
            boolean progressStarted = false;
            int totalImages = 0, lastIndex;
            float delta = 0f, curProc = 0;
            int images = 0;
            List<Integer> updateSchedule = new ArrayList<>();
            while (PredictiorActivity.frameStore.getFrameCount() > 0 && !PredictiorActivity.analysisFinished) {
                // A clear empties the store and ends the run without marking it finished.
                if (PredictiorActivity.clearRequested){
                    PredictiorActivity.clearRequested = false;
                    PredictiorActivity.frameStore.clearFrames();
                    PredictiorActivity.analysing = false;
                    break;
                }
                PredictiorActivity.analysing = true;
                // A stop resets both scores and closes and drops the classifier, so later frames
                // are not classified until a new classifier is set.
                if (PredictiorActivity.stopRequested) {
                    PredictiorActivity.analysing = false;
                    PredictiorActivity.analysisFinished = false;
                    PredictiorActivity.stopRequested = false;
                    PredictiorActivity.frameStore.setBestScore(0.0f);
                    PredictiorActivity.lastScore = 0.0f;
                    if (PredictiorActivity.classifier != null) {
                        PredictiorActivity.classifier.close();
                    }
                    PredictiorActivity.classifier = null;
                    break;
                }

                // Runs once per run, on the first pass made outside background mode.
                if (!progressStarted && !PredictiorActivity.backgroundMode) {
                    pendingUpdate = true;
                    progressStarted = true;
                    images = PredictiorActivity.frameStore.getFrameCount();
                    totalImages = images;
                    // number of progress updates follows from the measured time per frame
                    float tpf = totalCount != 0 ?  (float) totalTime / (float) totalCount : 1e9f;
                    int updateCount = (int) (images * tpf / 1e9f);
                    curProc = 100f / updateCount * 3.6f;

                    float step = images / (float) updateCount;
                    int i = 0;
                    while (i < updateCount) {
                        updateSchedule.add((int) (step * i));
                        i++;
                    }
                    PredictiorActivity.progressLabel = "% images analysed";
                    PredictiorActivity.progressHandler.post(PredictiorActivity.progressLabelUpdater);
                    updateThumbnails(true);
                    delta = curProc;
                } else {
                    CameraActivity.processing = true;
                }
                // Only the first five timed frames start a clock; their average sets the progress
                // schedule.
                if (totalCount < 5) {
                    t = System.nanoTime();
                }
                lastIndex = PredictiorActivity.frameStore.getFrameCount() - 1;
                FrameBuffer buffer = PredictiorActivity.frameStore.getFrame(lastIndex);
                // The frame is not removed here, so the same last entry is tried again on the next
                // pass.
                if (CameraActivity.rgbBytes == null) {
                    continue;
                }
                // The frame leaves the store before it is read, so one that can't be read is
                // dropped and not picked again.
                PredictiorActivity.frameStore.removeFrame(lastIndex);
                // The timestamp is read and removed at the same index, which keeps the timestamps
                // in step with the frames.
                frameTimestamp = PredictiorActivity.frameStore.getTimestamp(lastIndex);
                PredictiorActivity.frameStore.removeTimestamp(lastIndex);
                // A planar frame needs all three planes; a frame with a missing plane, or with no
                // data, is skipped after it has already left the store.
                if(buffer.planar){
                    if(buffer.planes[0]==null || buffer.planes[1] == null || buffer.planes[2]==null) continue;
                    ImageUtils.yuvPlanesToArgb(buffer.planes[0], buffer.planes[1], buffer.planes[2],
                            CameraActivity.previewWidth, CameraActivity.previewHeight, buffer.yRowStride, buffer.uvRowStride,
                            buffer.uvPixelStride, CameraActivity.rgbBytes);
                } else {
                    if(buffer.data == null) continue;
                    ImageUtils.yuv420ToArgb(buffer.data,
                            CameraActivity.previewWidth, CameraActivity.previewHeight,
                            CameraActivity.rgbBytes);
                }
                rgbFrameBitmap.setPixels(CameraActivity.rgbBytes, 0, CameraActivity.previewWidth, 0, 0, CameraActivity.previewWidth, CameraActivity.previewHeight);
                // The frame is cropped according to the sensor rotation before it is scored or
                // shown.
                Bitmap croppedBitmap = PredictiorActivity.cropBitmap(rgbFrameBitmap, CameraActivity.sensorRotation);
                // grayBitmap is a mutable copy converted in place, so croppedBitmap stays
                // unconverted for display and storage.
                Bitmap grayBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
                ImageUtils.convertBitmap(grayBitmap, true);
                Mat lap = new Mat();
                Mat rgbaMat = new Mat();
                Utils.bitmapToMat(grayBitmap, rgbaMat);
                Mat gray = ImageUtils.toGray(rgbaMat);
                // Sharpness is the standard deviation of the Laplacian plus one. For example, a
                // deviation of 4.0 gives 5.0, so a raw score of 0.8 weights to 4.0. The added one
                // keeps a flat frame at weight 1 instead of 0.
                Imgproc.Laplacian(gray, lap, 3);
                MatOfDouble mMean = new MatOfDouble();
                MatOfDouble mStd = new MatOfDouble();
                Core.meanStdDev(lap, mMean, mStd);
                float sharpness = (float) Math.abs(mStd.get(0, 0)[0]) + 1.0f;
                // The matrices' native memory is freed here, not left for the collector.
                rgbaMat.release();
                gray.release();
                lap.release();
                mMean.release();
                mStd.release();
                if (!PredictiorActivity.backgroundMode) {
                    showBitmap(croppedBitmap);
                }

                if (PredictiorActivity.classifier != null) {
                    PredictiorActivity.lastScore = PredictiorActivity.classifier.classify(grayBitmap).get("positive");
                    // Scores of exactly 0 or 1, and NaN, are ignored: such frames are neither
                    // stored nor timed.
                    if (PredictiorActivity.lastScore != 0 && PredictiorActivity.lastScore != 1 && !Float.isNaN(PredictiorActivity.lastScore)) {
                        if (PredictiorActivity.lastScore > CameraActivity.topScore) {
                            CameraActivity.topScore = PredictiorActivity.lastScore;
                        }
                        // frameStore's best score is the best weighted score so far, which is
                        // also the key of the best bitmap.
                        float weightedScore = PredictiorActivity.lastScore * sharpness;
                        if (weightedScore > PredictiorActivity.frameStore.getBestScore()) {
                            // The previous best bitmap is refiled under its raw score before its
                            // weighted key is removed. For example, a best at 4.0 with raw 0.8,
                            // beaten by 4.5, moves to key 0.8, and the new frame takes 4.5. On the
                            // first best, bestRawScore is 0, so there is nothing to refile.
                            if (bestRawScore != 0) {
                                PredictiorActivity.frameStore.putBitmap(bestRawScore,
                                        PredictiorActivity.frameStore.getBitmaps().get(PredictiorActivity.frameStore.getBestScore()));
                            }
                            PredictiorActivity.frameStore.getBitmaps().remove(PredictiorActivity.frameStore.getBestScore());
                            // The store gets its own mutable copy, apart from the bitmap handed to
                            // showBitmap.
                            PredictiorActivity.frameStore.putBitmap(weightedScore, croppedBitmap.copy(croppedBitmap.getConfig(), true));
                            PredictiorActivity.frameStore.setBestScore(weightedScore);
                            updateThumbnails(false);
                            bestRawScore = PredictiorActivity.lastScore;
                        } else {
                            // A frame that is not the new best is still kept if the store is
                            // non-empty and either its raw score exceeds the greatest key or the
                            // store holds fewer than maxResults bitmaps.
                            if (PredictiorActivity.frameStore.getBitmapCount() > 0 &&
                                    (PredictiorActivity.lastScore > PredictiorActivity.frameStore.getBitmaps().lastEntry().getKey() || PredictiorActivity.frameStore.getBitmapCount() < PredictiorActivity.maxResults)) {
                                // Within minFrameInterval of the last kept frame, a higher score
                                // replaces that frame instead of adding another.
                                if (lastKeptTimestamp - frameTimestamp <= PredictiorActivity.minFrameInterval && lastKeptScore < PredictiorActivity.lastScore) {
                                    PredictiorActivity.frameStore.getBitmaps().remove(lastKeptScore);
                                }
                                // Example, in timestamp units: last kept at 1000, this frame at
                                // 900 and a minimum interval of 200 give a gap of 100, so the
                                // frame is added only if its score is higher, after the older one
                                // was removed above.
                                if (lastKeptTimestamp - frameTimestamp > PredictiorActivity.minFrameInterval || lastKeptScore < PredictiorActivity.lastScore) {
                                    lastKeptScore = PredictiorActivity.lastScore;
                                    PredictiorActivity.frameStore.putBitmap(PredictiorActivity.lastScore, croppedBitmap.copy(croppedBitmap.getConfig(), true));
                                    updateThumbnails(false);
                                    lastKeptTimestamp = frameTimestamp;
                                }
                            }
                        }
                        // Timing counts only frames whose score passed the check above, up to five
                        // of them.
                        if (totalCount < 5) {
                            totalTime += System.nanoTime() - t;
                            totalCount += 1;
                        }
                        // A progress message goes out when the remaining frame count hits a
                        // scheduled point, or when delta exceeds 300.
                        if (!PredictiorActivity.backgroundMode && lastIndex > 0 && totalImages > 0 && (updateSchedule.contains(PredictiorActivity.frameStore.getFrameCount())||delta>300)) {
                            Message msg = Message.obtain();

                            Bundle data = new Bundle();
                            float pos = PredictiorActivity.frameStore.getFrameCount();
                            float totP = totalImages;
                            curProc += delta;

                            data.putInt(PredictiorActivity.progressKey, (int) curProc);
                            // The percentage is the share of frames taken so far: with 50 images
                            // and 40 left, it is 100*(50-40)/50 = 20.
                            data.putInt(PredictiorActivity.percentKey, (int) (100f * (totP - pos) / totP));
                            msg.setData(data);
                            PredictiorActivity.progressHandler.sendMessage(msg);
                        }
                    }
                }
            }
            // The run counts as finished only when the loop drained the store; a clear or stop has
            // already set analysing to false, so neither marks it.
            if (PredictiorActivity.analysing && PredictiorActivity.frameStore.getFrameCount() == 0) {
                PredictiorActivity.analysisFinished = true;
            }
            CameraActivity.processing = false;
            PredictiorActivity.analysing = false;
        } else {
            showToast("Camera error. Please try again.");
        }
    }

    /**
     * Posting makes the Toast on the handler's thread rather than the worker thread.
     */
    void showToast(final CharSequence text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ImageProcessingService.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    void showBitmap(final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingUpdate) {
                    pendingUpdate = false;
                }
                // The view gets its own copy, separate from the bitmap the worker passed in.
                activity.currentlyProcessedView.setImageBitmap(bitmap.copy(bitmap.getConfig(), true));
            }
        });
    }

    void updateThumbnails(boolean hideButtons){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Background mode is checked again when the runnable runs, since it can change
                // after the post.
                if (!PredictiorActivity.backgroundMode) {
                    int i = 0;
                    // Up to three thumbnails are filled, in the bitmap map's iteration order; a
                    // missing view in topViews is skipped.
                    int thumbnailCount = Math.min(PredictiorActivity.frameStore.getBitmaps().size(), 3);
                    Iterator<Map.Entry<Float, Bitmap>> iter = PredictiorActivity.frameStore.getBitmaps().entrySet().iterator();
                    while (i < thumbnailCount) {
                        Map.Entry<Float, Bitmap> entry = iter.next();
                        if (entry != null) {
                            if (activity.topViews[i]!=null) {
                                activity.topViews[i].setImageBitmap(entry.getValue());
                            }
                        }
                        i++;
                    }
                    // Buttons are hidden only on the call made when progress starts.
                    if(hideButtons) {
                        activity.catchButton.setVisibility(View.GONE);
                        activity.galleryButton.setVisibility(View.GONE);
                        activity.switchCameraButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
}
