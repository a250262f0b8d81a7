/*
 * Declares another activity that only inherits PlainActivity, with no members of its own.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

public class Zd2Activity extends PlainActivity {
}
