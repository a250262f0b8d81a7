/*
 * Builds its whole view in code: one TextView with the subclass's simple name, then one line per
 * intent extra.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A plain screen that shows its name and what it was opened with. The features of the screens
 * built on it (browsing, compressing, transferring) are not part of this code.
 */
public class PlainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder(getClass().getSimpleName());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Bundle.get returns an extra of any type, so ints, strings and the media model
                // all print through string concatenation. With no extras, only the name shows.
                text.append('\n').append(key).append(": ").append(extras.get(key));
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
