/*
 * Declares an activity that adds nothing of its own to PlainActivity.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

public class TransmissionActivity extends PlainActivity {
}
