/*
 * Each instance builds a MainActivity with tab 1 already showing, and static helpers then act on
 * its views and dialogs. Every tap is followed by draining the main looper, so posted work
 * finishes before the next check. Results from background threads are awaited with idleUntil,
 * which drains the looper between checks until a condition holds or ten seconds pass. Rows and
 * dialog texts are read from the live view tree.
 */
package com.quamedex.vzadgbtmfkp.ousyx;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.quamedex.vzadgbtmfkp.ousyx.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs MainActivity under Robolectric as a user would: taps views, waits for work posted from other
 * threads and reads what a tab shows. Used by the tests and by RunApp.
 */
final class AppDriver {
    /**
     * The empty-view title a tab shows when its scan found no large files. It is compared as a
     * whole string.
     */
    static final String NO_FILES = "暂无可清理的大文件";
    /**
     * setup runs through create, start, resume and visible, so onCreate's showTab(0) has already
     * run.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    /** The settings screen's part: all-files access given, or back as on a fresh install. */
    static void setAllFilesAccess(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the app op numbered 92 for this app's uid and package in the shadow AppOpsManager.
        // The app sees the new mode on its next check.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(92, app.getApplicationInfo().uid, app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** Taps tab 0 or 1 and returns the view of the fragment it shows. */
    View openTab(int index) {
        click(activity.findViewById(index == 0 ? R.id.tab_1 : R.id.tab_2));
        // The tags follow MainActivity's tab1/tab2 scheme. The fragment's view exists here because
        // showTab commits at once and click has drained the looper.
        return activity.getSupportFragmentManager().findFragmentByTag("tab" + (index + 1)).requireView();
    }

    static void click(View view) {
        view.performClick();
        // Draining the looper lets posted work from listeners run and started dialogs appear
        // before the caller checks.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier done) {
        // The deadline is ten seconds of wall-clock time. The 10 ms sleeps give background threads
        // time to post their results.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is drained before each check so results posted from other threads are
            // applied first.
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the tab's scan has listed files or said that there are none. */
    static void awaitScan(View root) {
        // The wait ends when at least one row is laid out or the no-files title shows. A
        // permission message does not count, so without access this wait ends in a timeout.
        idleUntil(() -> !rows(root).isEmpty() || NO_FILES.equals(emptyText(root)));
    }

    /** The empty view's title while it shows, else null. */
    static String emptyText(View root) {
        QMUIEmptyView empty = root.findViewById(R.id.empty_view);
        // Null while the empty view is hidden, so callers can tell a list from the empty state.
        // The title lives in QMUI's inner empty_view_title TextView.
        return empty.getVisibility() == View.VISIBLE
                ? ((TextView) empty.findViewById(com.qmuiteam.qmui.R.id.empty_view_title)).getText().toString() : null;
    }

    /** The listed rows, laid out, each as "name size". */
    static List<String> rows(View root) {
        RecyclerView list = root.findViewById(R.id.recycler_large_file);
        // Measures and lays the list out by hand at 480 by 4000 px, so child rows exist without a
        // drawn frame. The tall height fits every row of the small test lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row reads as its name, a space and its size, for example "big.bin 20.00MB".
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + " " + ((TextView) row.findViewById(R.id.tv_size)).getText());
        }
        return rows;
    }

    /** Every text in the latest dialog. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : dialogTextViews()) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    static void clickDialogAction(String text) {
        for (TextView view : dialogTextViews()) {
            // contentEquals compares the CharSequence without converting it, and the first match
            // wins.
            if (text.contentEquals(view.getText())) {
                click(view);
                return;
            }
        }
        // The test fails when no text matches, rather than carrying on silently.
        throw new AssertionError("no action " + text);
    }

    private static List<TextView> dialogTextViews() {
        List<TextView> views = new ArrayList<>();
        // Only the latest dialog Robolectric recorded is searched, so texts in earlier dialogs are
        // not seen.
        collectTextViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
        return views;
    }

    private static void collectTextViews(View view, List<TextView> views) {
        // The walk is depth-first. A TextView subclass such as a Button is taken as a leaf, so
        // action buttons are found by their text.
        if (view instanceof TextView) {
            views.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTextViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
