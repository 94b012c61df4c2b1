/*
 * Checks that the classifier gives two label scores per picture, that the scores change between a
 * light and a dark flat colour, and that classifying fails once the classifier is closed.
 */
package org.lanveNex.calmero.classification.classifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClassifierTest {
    @Test
    public void picturesGetLabelScoresAndAClosedClassifierRunsNoMore() throws Exception {
        // get() returns the activity without running its lifecycle; it is used only as the
        // argument to create.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Classifier classifier = Classifier.create(activity, Classifier.Model.CALMERO, Classifier.ComputeDevice.CPU, 2);
        Bitmap light = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        light.eraseColor(Color.rgb(220, 220, 200));
        Bitmap dark = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.rgb(40, 60, 30));
        Map<String, Float> lightScores = classifier.classify(light);
        float darkScore = classifier.classify(dark).get("positive");
        assertEquals(2, lightScores.size());
        assertTrue(lightScores.containsKey("negative"));
        float lightScore = lightScores.get("positive");
        // With a delta of 0.01, this fails unless the two positive scores are more than 0.01
        // apart, so the score has to depend on the picture's colours.
        assertNotEquals(lightScore, darkScore, 0.01);
        assertTrue(lightScore > 0 && lightScore < 1 && darkScore > 0 && darkScore < 1);
        classifier.close();
        // The stub Interpreter's run throws this exception once it has been closed.
        assertThrows(IllegalStateException.class, () -> classifier.classify(light));
    }
}
