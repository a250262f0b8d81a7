/*
 * Drives MainActivity through AppDriver to check tab switching and how tab 2's transfer buttons
 * follow ThisUtils. With default storage both tabs scan to the no-files state. ThisUtils is
 * static, so the @After method resets it to keep one test's transfer state from reaching the next.
 */
package com.quamedex.vzadgbtmfkp.ousyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.quamedex.vzadgbtmfkp.ousyx.activity.NewActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.OldActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.TransmissionActivity;
import com.quamedex.vzadgbtmfkp.ousyx.util.ThisUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void resetTransfer() {
        ThisUtils.sendFiles.clear();
        ThisUtils.sendAddress = "";
        ThisUtils.receiveState = 0;
    }

    @Test
    public void bothTabsOpenWithTheirViews() {
        AppDriver app = new AppDriver();
        // onCreate already shows tab 1, so its fragment is read without a tap.
        View tab1 = app.activity.getSupportFragmentManager().findFragmentByTag("tab1").requireView();
        assertEquals(View.VISIBLE, tab1.getVisibility());
        assertTrue(app.activity.findViewById(R.id.tab_1).isSelected());
        AppDriver.awaitScan(tab1);
        assertEquals(AppDriver.NO_FILES, AppDriver.emptyText(tab1));

        View tab2 = app.openTab(1);
        assertEquals(View.VISIBLE, tab2.getVisibility());
        // Switching hides tab 1 instead of removing it, so its view stays present with GONE
        // visibility.
        assertEquals(View.GONE, tab1.getVisibility());
        assertTrue(app.activity.findViewById(R.id.tab_2).isSelected());
        AppDriver.awaitScan(tab2);
        assertEquals(AppDriver.NO_FILES, AppDriver.emptyText(tab2));
        // isShown also checks ancestors, so this proves tab 2's view is on screen.
        assertTrue(tab2.findViewById(R.id.qib_new).isShown());
    }

    @Test
    public void transferButtonsFollowTheTransferState() {
        AppDriver app = new AppDriver();
        View tab2 = app.openTab(1);
        AppDriver.click(tab2.findViewById(R.id.qib_new));
        // getNextStartedActivity consumes the intent, so each later check sees only the next
        // start.
        assertEquals(NewActivity.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
        AppDriver.click(tab2.findViewById(R.id.qib_old));
        assertEquals(OldActivity.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());

        // While receiveState is 1, the old-device button starts nothing and shows a toast.
        ThisUtils.receiveState = 1;
        AppDriver.click(tab2.findViewById(R.id.qib_old));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertEquals("正在接收中，请稍后...", ShadowToast.getTextOfLatestToast());

        // Files plus a non-empty address mean a send is in progress, so the new-device button is
        // blocked with a toast. With receiveState still 1, the old-device button now opens
        // TransmissionActivity, so the send check decides first for that button.
        ThisUtils.sendFiles.add("/sdcard/a.jpg");
        ThisUtils.sendAddress = "peer";
        AppDriver.click(tab2.findViewById(R.id.qib_new));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertEquals("正在发送中，请稍后...", ShadowToast.getTextOfLatestToast());
        AppDriver.click(tab2.findViewById(R.id.qib_old));
        assertEquals(TransmissionActivity.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());

        // a file list without an address is no send in progress
        ThisUtils.sendAddress = "";
        AppDriver.click(tab2.findViewById(R.id.qib_new));
        assertEquals(NewActivity.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
        // Two toasts in all, the receive one and the send one. The last tap raised none.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
