/*
 * A View that draws a grey ring, then a green arc from the top spanning percentage degrees, with
 * the text centred inside.
 */
package com.app.progresviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for com.app.progresviews.ProgressWheel, which no registry serves: a ring whose arc
 * shows the progress (setPercentage takes 0 to 360 degrees), with a line of text in its middle.
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int percentage = 0;
    private String stepCountText = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
        invalidate();
    }

    public void setStepCountText(String text) {
        stepCountText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 10f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(stroke, stroke, getWidth() - stroke, getHeight() - stroke, 0, 360, false, paint);
        paint.setColor(Color.GREEN);
        canvas.drawArc(stroke, stroke, getWidth() - stroke, getHeight() - stroke, -90, percentage, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() / 8f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(stepCountText, getWidth() / 2f, getHeight() / 2f, paint);
    }
}
