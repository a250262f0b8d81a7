/*
 * A PlainActivity screen that tab 2's new-device button opens when no send is in progress.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

public class NewActivity extends PlainActivity {
}
