/*
 * A PlainActivity screen that shows only its class name and any extras.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

public class CloneActivity extends PlainActivity {
}
