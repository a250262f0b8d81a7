/*
 * A PlainActivity screen for media. Companion.start opens it with an int "type" extra, and the
 * screen then prints that extra.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

import android.content.Context;
import android.content.Intent;

public class AllMediaActivity extends PlainActivity {
    public static final class Companion {
        /**
         * Both tabs pass type 4, as the tab tests expect.
         */
        public static void start(Context context, int type) {
            context.startActivity(new Intent(context, AllMediaActivity.class).putExtra("type", type));
        }
    }
}
