/*
 * A PlainActivity screen for one picked video. Companion.start passes the MediaModel under
 * "media", which the tests read back as a serializable extra.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

import android.content.Context;
import android.content.Intent;

import com.quexin.pickmedialib.MediaModel;

public class CompressVidActivity extends PlainActivity {
    public static final class Companion {
        public static void start(Context context, MediaModel media) {
            context.startActivity(new Intent(context, CompressVidActivity.class).putExtra("media", media));
        }
    }
}
