/*
 * A PlainActivity screen that the all-file shortcut on either tab opens.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

public class AllFileActivity extends PlainActivity {
}
