package org.lanveNex.calmero.classification;

import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import org.mobAIle.calmero.R;

/**
 * The settings screen: each setting is shown from, and written back to, the static that the
 * capture screen reads.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckBox tips = new CheckBox(this);
        tips.setText(R.string.tips_disabled);
        tips.setChecked(CameraActivity.alwaysShowTips);
        tips.setOnCheckedChangeListener((view, checked) -> CameraActivity.alwaysShowTips = checked);
        setContentView(tips);
    }
}
