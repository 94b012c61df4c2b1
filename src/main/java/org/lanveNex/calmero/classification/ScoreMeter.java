package org.lanveNex.calmero.classification;

/**
 * The score bar shown while capturing: barFill rises in barFrame to the current score, and the
 * topScore line marks the best score since the last reset. Scores run from 0 to 1.
 */
public class ScoreMeter {
    private final CameraActivity activity;
    private float topScore = 0f;

    public ScoreMeter(CameraActivity activity) {
        this.activity = activity;
    }

    public void reset() {
        topScore = 0f;
    }

    public void setScore(float score) {
        topScore = Math.max(topScore, score);
        final int fill = (int) (activity.barFrame.getLayoutParams().height * Math.min(score, 1f));
        final int top = (int) (activity.barFrame.getLayoutParams().height * Math.min(topScore, 1f));
        activity.runOnUiThread(() -> {
            activity.bottomParams.height = fill;
            activity.barFill.setLayoutParams(activity.bottomParams);
            activity.topParams.bottomMargin = activity.bottomParams.bottomMargin + top;
            activity.topScoreView.setLayoutParams(activity.topParams);
        });
    }
}
