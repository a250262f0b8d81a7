/*
 * Prints each tab's final state to standard output instead of asserting. For each tab it opens the
 * tab. If the empty view shows anything but the no-files title, it prints that text, taps the
 * view's button and, if an activity started, grants access and delivers a result. It then waits
 * for the scan and prints the rows or the empty text.
 */
package com.quamedex.vzadgbtmfkp.ousyx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/**
 * Starts the app under Robolectric as a fresh install and prints what each tab shows. -Dstorage=DIR
 * stands for the device's storage. Where the app asks for all-files access, this plays the
 * settings screen's part: it grants the access and returns. Not a test: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        String storage = System.getProperty("storage");
        if (storage != null) {
            // This must happen before AppDriver builds the activity, so the scans see this
            // directory.
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
        }
        // The run starts without access, so the permission path is exercised.
        AppDriver.setAllFilesAccess(false);
        AppDriver app = new AppDriver();
        for (int tab = 0; tab < 2; tab++) {
            View root = app.openTab(tab);
            System.out.println("== tab " + (tab + 1));
            String empty = AppDriver.emptyText(root);
            // Any visible title other than the no-files one is taken as the permission prompt.
            if (empty != null && !empty.equals(AppDriver.NO_FILES)) {
                System.out.println(empty);
                AppDriver.click(root.findViewById(com.qmuiteam.qmui.R.id.empty_view_button));
                Intent settings = shadowOf(app.activity).getNextStartedActivity();
                if (settings != null) {
                    System.out.println("-> " + settings.getAction() + ": access granted");
                    AppDriver.setAllFilesAccess(true);
                    // The result is RESULT_CANCELED, as TabJobsTest shows the tab scans on return
                    // once access is set whatever the result code.
                    shadowOf(app.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
                }
            }
            AppDriver.awaitScan(root);
            String text = AppDriver.emptyText(root);
            System.out.println(text != null ? text : String.join("\n", AppDriver.rows(root)));
        }
    }
}
