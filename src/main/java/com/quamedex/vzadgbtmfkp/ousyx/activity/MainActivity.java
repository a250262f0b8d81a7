/*
 * Hosts the two tab fragments in R.id.fl_content, with one clickable tab view per fragment.
 * showTab is the only code that adds, shows or hides those fragments.
 */
package com.quamedex.vzadgbtmfkp.ousyx.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quamedex.vzadgbtmfkp.ousyx.R;
import com.quamedex.vzadgbtmfkp.ousyx.fragment.LargeFileCleanupFragment;
import com.quamedex.vzadgbtmfkp.ousyx.fragment.Tab2Fragment;

/**
 * The start: two tabs, tab 1 the large-file cleanup and tab 2 the tools. A tab's fragment is added
 * when the tab is first shown and then stays, hidden while the other tab shows.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Fragment tags, matched by index to the tabs array. The tests look fragments up by these same
     * strings.
     */
    private static final String[] TAGS = {"tab1", "tab2"};
    private View[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabs = new View[]{findViewById(R.id.tab_1), findViewById(R.id.tab_2)};
        for (int i = 0; i < tabs.length; i++) {
            // A copy made per iteration, because the lambda needs an effectively final index.
            int index = i;
            tabs[i].setOnClickListener(v -> showTab(index));
        }
        // The cleanup tab shows first. A fragment already held under a tag is reused rather than
        // added again.
        showTab(0);
    }

    private void showTab(int index) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
            Fragment fragment = manager.findFragmentByTag(TAGS[i]);
            // A tab shown for the first time gets its fragment added, a tab shown again is shown,
            // and every other existing fragment is hidden. A tab that was never created is left
            // alone.
            if (fragment == null && i == index) {
                transaction.add(R.id.fl_content, i == 0 ? new LargeFileCleanupFragment() : new Tab2Fragment(), TAGS[i]);
            } else if (fragment != null && i == index) {
                transaction.show(fragment);
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        // commitNow finishes the transaction before returning, so a caller can find the fragment
        // by tag at once, as AppDriver.openTab does after a tap.
        transaction.commitNow();
    }
}
