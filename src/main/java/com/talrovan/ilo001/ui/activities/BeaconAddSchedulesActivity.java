package com.talrovan.ilo001.ui.activities;

import android.app.Activity;

/**
 * Compile-only place holder: the schedule editor comes with the beacon schedules work.
 */
public class BeaconAddSchedulesActivity extends Activity {
}
