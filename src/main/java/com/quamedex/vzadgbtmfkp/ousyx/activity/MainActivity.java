package com.quamedex.vzadgbtmfkp.ousyx.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quamedex.vzadgbtmfkp.ousyx.R;
import com.quamedex.vzadgbtmfkp.ousyx.fragment.LargeFileCleanupFragment;
import com.quamedex.vzadgbtmfkp.ousyx.fragment.Tab2Fragment;

/**
 * The start: two tabs, tab 1 the large-file cleanup and tab 2 the tools. Both fragments stay
 * added, and a tap shows one and hides the other.
 */
public class MainActivity extends AppCompatActivity {
    private static final String[] TAGS = {"tab1", "tab2"};
    private View[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_content, new LargeFileCleanupFragment(), TAGS[0])
                    .add(R.id.fl_content, new Tab2Fragment(), TAGS[1])
                    .commitNow();
        }
        tabs = new View[]{findViewById(R.id.tab_1), findViewById(R.id.tab_2)};
        for (int i = 0; i < tabs.length; i++) {
            int index = i;
            tabs[i].setOnClickListener(v -> showTab(index));
        }
        showTab(0);
    }

    private void showTab(int index) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
            if (i == index) {
                transaction.show(manager.findFragmentByTag(TAGS[i]));
            } else {
                transaction.hide(manager.findFragmentByTag(TAGS[i]));
            }
        }
        transaction.commit();
    }
}
