/*
 * A PlainActivity screen for compressing one picture. Companion.start passes the file path as the
 * "path" string extra.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

import android.content.Context;
import android.content.Intent;

public class PicCompressActivity extends PlainActivity {
    public static final class Companion {
        public static void start(Context context, String path) {
            context.startActivity(new Intent(context, PicCompressActivity.class).putExtra("path", path));
        }
    }
}
