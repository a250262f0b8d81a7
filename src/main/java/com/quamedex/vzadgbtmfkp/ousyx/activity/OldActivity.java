/*
 * A PlainActivity screen that tab 2's old-device button opens when idle.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

public class OldActivity extends PlainActivity {
}
