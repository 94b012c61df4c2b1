/*
 * Keeps captured frames, their timestamps, a running best score and a capped, score-ranked set of
 * bitmaps in a ViewModel. Each collection sits in a MutableLiveData that its getter creates on
 * first access. The other methods go through those getters and change the held collection in
 * place. Frames and timestamps are separate lists, and nothing keeps their lengths equal.
 */
package org.calmero.classification.log;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.lanveNex.calmero.classification.PredictiorActivity;

public class FrameViewModel extends ViewModel {

    private Float bestScore = 0.0f;
    private MutableLiveData<List<FrameBuffer>> frames = null;
    private MutableLiveData<List<Long>> timestamps = null;
    private MutableLiveData<NavigableMap<Float, Bitmap>> bitmaps = null;

    /**
     * Keys sort in descending order, so lastEntry is the smallest score, and that entry is
     * evicted once the map exceeds maxBitmaps. Reusing an existing key replaces its bitmap without
     * growing the map.
     */
    public void putBitmap(float score, Bitmap frame) {
        // Example, if maxBitmaps were 3 and the keys were 0.9, 0.7 and 0.5: putting 0.6 makes four
        // entries, so 0.5 is removed and 0.9, 0.7 and 0.6 remain.
        getBitmaps().put(score, frame);
        if (getBitmaps().size() > PredictiorActivity.maxBitmaps) {
            getBitmaps().remove(getBitmaps().lastEntry().getKey());
        }
    }

    public void addFrame(FrameBuffer frame) {
        getFrames().add(frame);
    }

    public void addTimestamp(Long timestamp) {
        getTimestamps().add(timestamp);
    }

    public void clearBitmaps() {
        getBitmaps().clear();
    }

    public void clearFrames() {
        getFrames().clear();
    }

    public void clearTimestamps() {
        getTimestamps().clear();
    }

    public int getBitmapCount() {
        return getBitmaps().size();
    }

    /**
     * Callers get the live TreeMap itself, so their edits change the stored map directly and do
     * not notify LiveData observers.
     */
    public NavigableMap<Float, Bitmap> getBitmaps() {
        if (bitmaps == null) {
            // setValue must run on the main thread, so the first call to this getter has to happen
            // there.
            bitmaps = new MutableLiveData<NavigableMap<Float, Bitmap>>();
            // reverseOrder makes the largest score the first key.
            bitmaps.setValue(new TreeMap<Float, Bitmap>(Collections.reverseOrder()));
        }

        return this.bitmaps.getValue();
    }

    public FrameBuffer getFrame(int frameNumber) {
        // An index outside 0 to getFrameCount()-1 throws IndexOutOfBoundsException.
        return getFrames().get(frameNumber);
    }

    public int getFrameCount() {
        return getFrames().size();
    }

    public List<FrameBuffer> getFrames() {
        if (frames == null) {
            frames = new MutableLiveData<List<FrameBuffer>>();
            frames.setValue(new ArrayList<FrameBuffer>());
        }

        return frames.getValue();
    }

    public Long getTimestamp(int location) {
        return getTimestamps().get(location);
    }

    // Getters and setters
    public List<Long> getTimestamps() {
        if (timestamps == null) {
            timestamps = new MutableLiveData<List<Long>>();
            timestamps.setValue(new ArrayList<Long>());
        }

        return this.timestamps.getValue();
    }

    public float getBestScore() {
        return this.bestScore;
    }

    public void removeFrame(int location) {
        getFrames().remove(location);
    }

    public void removeTimestamp(int location) {
        // Clears the activity's full flag before removing, because one slot is freed.
        PredictiorActivity.timestampsFull = false;
        // Reads the field directly, so an earlier getTimestamps or addTimestamp call must already
        // have created it.
        this.timestamps.getValue().remove(location);
    }

    public void setBestScore(float bestScore) {
        this.bestScore = bestScore;
    }
}
