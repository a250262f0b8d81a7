/*
 * Runs every test once per tab through the parameterized runner. Each run gets the tab index and
 * the ids of the media and video shortcuts, which differ between the two layouts. Files are
 * created under the shadow external storage by setting their length, so no content is written.
 * Each test starts a fresh AppDriver, opens its tab and waits for the scan. It then acts through
 * taps, dialog actions or direct onBtnClick calls and checks views, started intents and files on
 * disk.
 */
package com.quamedex.vzadgbtmfkp.ousyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.quamedex.vzadgbtmfkp.ousyx.activity.AllFileActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.AllMediaActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.CompressVidActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.PicCompressActivity;
import com.quamedex.vzadgbtmfkp.ousyx.fragment.LargeFileCleanupFragment;
import com.quamedex.vzadgbtmfkp.ousyx.fragment.Tab2Fragment;
import com.quexin.pickmedialib.MediaModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The jobs that both tabs offer, each run through MainActivity in tab 1 and in tab 2. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TabJobsTest {
    /**
     * 20971520 is 20 * 1024 * 1024, the smallest size the tests expect to be listed. It formats as
     * 20.00MB.
     */
    private static final long BIG = 20971520;
    private final int tab;
    private final int mediaId;
    private final int videoId;
    private AppDriver app;
    private View root;

    /**
     * name only labels the run through {0} and is not stored.
     */
    public TabJobsTest(String name, int tab, int mediaId, int videoId) {
        this.tab = tab;
        this.mediaId = mediaId;
        this.videoId = videoId;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> tabs() {
        // Each row holds a label, the tab index, the media shortcut id and the video shortcut id.
        // The all-file and picture shortcuts use the same id in both layouts.
        return Arrays.asList(new Object[]{"tab1", 0, R.id.iv_all_media, R.id.iv_video_compress},
                new Object[]{"tab2", 1, R.id.iv_media, R.id.iv_vid_compress});
    }

    private static File file(String path, long size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // mkdirs creates nested paths such as movies/deep.mp4. Its result is ignored because the
        // directory may already exist.
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its exact byte count without writing any content.
            out.setLength(size);
        }
        return file;
    }

    private void start() {
        app = new AppDriver();
        root = app.openTab(tab);
        // Waiting for the scan means each test begins with rows or the no-files state in place.
        AppDriver.awaitScan(root);
    }

    private List<String> sortedRows() {
        List<String> rows = AppDriver.rows(root);
        // The rows are sorted because the tests do not assert the scan's order.
        Collections.sort(rows);
        return rows;
    }

    private void tapRow(String name) {
        RecyclerView list = root.findViewById(R.id.recycler_large_file);
        // Called only for its measure and layout, so the list has child rows to search.
        AppDriver.rows(root);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText())) {
                // Every row with that name is tapped, not only the first.
                AppDriver.click(list.getChildAt(i));
            }
        }
    }

    private static int color(Drawable drawable) {
        // Samples one pixel of the bitmap. The checked and unchecked icons are told apart by this
        // color, since the drawable carries no resource id.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(24, 24);
    }

    /** Whether the header is selected and shows the checked icon, and how many rows are checked. */
    private void assertHeader(boolean selected, int checkedRows) {
        TextView header = root.findViewById(R.id.qtv_all_check);
        assertEquals(selected, header.isSelected());
        // The checked icon's color, used as the reference when counting checked rows.
        int checkedColor = color(app.activity.getDrawable(R.mipmap.ic_all_check_t));
        int icon = selected ? R.mipmap.ic_all_check_t : R.mipmap.ic_all_check_f;
        // Index 1 of getCompoundDrawables is the top drawable, the header's icon above its text.
        assertEquals(color(app.activity.getDrawable(icon)), color(header.getCompoundDrawables()[1]));
        RecyclerView list = root.findViewById(R.id.recycler_large_file);
        int checked = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable mark = ((ImageView) list.getChildAt(i).findViewById(R.id.iv_check)).getDrawable();
            // Only laid-out child rows are counted, which covers every row in these small lists.
            checked += color(mark) == checkedColor ? 1 : 0;
        }
        assertEquals(checkedRows, checked);
    }

    private void onBtnClick(View view) {
        // Calls the fragment's click handler directly instead of going through the view's
        // listener, so both entry points are covered.
        Object fragment = app.activity.getSupportFragmentManager().findFragmentByTag("tab" + (tab + 1));
        if (fragment instanceof Tab2Fragment) {
            ((Tab2Fragment) fragment).onBtnClick(view);
        } else {
            ((LargeFileCleanupFragment) fragment).onBtnClick(view);
        }
        // Drains the main looper as a tap would.
        AppDriver.idle();
    }

    private Intent nextStarted() {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void scanListsVisibleFilesOfTwentyMebibytesOrMore() throws IOException {
        // Files at, above and just below BIG, plus a dotfile and a file inside a dot-directory.
        // Only the two visible files at or above BIG are expected in the list.
        file("big.bin", BIG);
        file("movies/deep.mp4", BIG + 1);
        file("small.bin", BIG - 1);
        file(".hidden.bin", BIG);
        file(".cache/inner.bin", BIG);
        start();
        // BIG + 1 still prints 20.00MB because the size is rounded to two decimals.
        assertEquals(Arrays.asList("big.bin 20.00MB", "deep.mp4 20.00MB"), sortedRows());
        assertNull(AppDriver.emptyText(root));
        assertTrue(root.findViewById(R.id.qtv_all_check).isEnabled());
        assertTrue(root.findViewById(R.id.qib_delete).isEnabled());
    }

    @Test
    public void scanWithoutLargeFilesShowsEmptyAndDisablesActions() throws IOException {
        file("small.bin", BIG - 1);
        start();
        assertEquals(AppDriver.NO_FILES, AppDriver.emptyText(root));
        assertFalse(root.findViewById(R.id.qtv_all_check).isEnabled());
        // With nothing listed, select-all and delete are disabled.
        assertFalse(root.findViewById(R.id.qib_delete).isEnabled());
    }

    @Test
    public void withoutAccessTheButtonAsksAndTheScanRunsOnceGranted() throws IOException {
        file("big.bin", BIG);
        // The fresh-install mode is set before the activity is built, so the very first check
        // already finds no access.
        AppDriver.setAllFilesAccess(false);
        app = new AppDriver();
        root = app.openTab(tab);
        assertEquals("未授予储存权限，无法获取本地文件，资源用于文件管理功能", AppDriver.emptyText(root));
        View button = ((QMUIEmptyView) root.findViewById(R.id.empty_view)).findViewById(com.qmuiteam.qmui.R.id.empty_view_button);
        assertEquals("点击申请权限", ((TextView) button).getText().toString());

        AppDriver.click(button);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The intent targets this app through a package: URI.
        assertEquals("package:" + app.activity.getPackageName(), settings.getDataString());
        // A cancelled result without access leaves the prompt and an empty list, so no scan ran.
        shadowOf(app.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        assertTrue(AppDriver.rows(root).isEmpty());
        assertEquals("未授予储存权限，无法获取本地文件，资源用于文件管理功能", AppDriver.emptyText(root));

        AppDriver.click(button);
        settings = nextStarted();
        // Access is granted before the result is delivered, so returning starts the scan.
        AppDriver.setAllFilesAccess(true);
        shadowOf(app.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppDriver.awaitScan(root);
        assertEquals(Collections.singletonList("big.bin 20.00MB"), AppDriver.rows(root));
    }

    @Test
    public void selectAllAndRowChecksKeepTheHeaderInStep() throws IOException {
        file("a.bin", BIG);
        file("b.bin", BIG);
        start();
        View header = root.findViewById(R.id.qtv_all_check);
        // Header taps toggle every row: two checked, then none.
        AppDriver.click(header);
        assertHeader(true, 2);
        AppDriver.click(header);
        assertHeader(false, 0);

        tapRow("a.bin");
        assertHeader(false, 1);
        tapRow("b.bin");
        // Checking the last unchecked row selects the header through onCheckChanged(true).
        assertHeader(true, 2);
        tapRow("a.bin");
        assertHeader(false, 1);

        // Calling onBtnClick with the header acts like a tap. Starting from one checked row, it
        // checks all rows.
        onBtnClick(header);
        assertHeader(true, 2);
        onBtnClick(header);
        assertHeader(false, 0);
    }

    @Test
    public void deleteAsksThenDeletesExactlyTheCheckedFiles() throws IOException {
        File a = file("a.bin", BIG);
        File b = file("b.bin", BIG);
        File c = file("c.bin", BIG);
        start();
        View delete = root.findViewById(R.id.qib_delete);
        // Delete with nothing checked shows the no-selection dialog and deletes nothing.
        AppDriver.click(delete);
        assertTrue(AppDriver.dialogTexts().contains("未选择文件！"));
        onBtnClick(delete);
        assertTrue(AppDriver.dialogTexts().contains("未选择文件！"));

        tapRow("a.bin");
        tapRow("c.bin");
        AppDriver.click(delete);
        // The confirmation text carries the checked count, here 2 for a.bin and c.bin.
        assertTrue(AppDriver.dialogTexts().contains("确定删除这2个文件吗？"));
        AppDriver.clickDialogAction("取消");
        // The cancel action leaves all three files in place.
        assertTrue(a.exists() && b.exists() && c.exists());

        onBtnClick(delete);
        assertTrue(AppDriver.dialogTexts().contains("确定删除这2个文件吗？"));
        AppDriver.clickDialogAction("确定");
        // Deletion finishes off the main thread, so the test polls until the success tip appears.
        AppDriver.idleUntil(() -> AppDriver.dialogTexts().contains("删除成功~"));
        assertFalse(a.exists() || c.exists());
        assertTrue(b.exists());
        // Only b.bin remains listed, because the deleted rows have left the adapter.
        assertEquals(Collections.singletonList("b.bin 20.00MB"), AppDriver.rows(root));
    }

    @Test
    public void mediaAndFileShortcutsOpenTheirScreens() {
        start();
        AppDriver.click(root.findViewById(mediaId));
        Intent media = nextStarted();
        assertEquals(AllMediaActivity.class.getName(), media.getComponent().getClassName());
        // Both tabs pass type 4 for the media screen.
        assertEquals(4, media.getIntExtra("type", 0));
        AppDriver.click(root.findViewById(R.id.iv_all_file));
        assertEquals(AllFileActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void compressionPicksAMediaFileAndOpensItsScreen() throws IOException {
        // The file is only 10 bytes because the picker path does not depend on size.
        File picture = file("DCIM/a.jpg", 10);
        start();
        AppDriver.click(root.findViewById(R.id.iv_pic_compress));
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Pictures are picked from MediaStore images. The returned file URI must reach the next
        // screen as a plain path extra.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppDriver.idle();
        Intent opened = nextStarted();
        assertEquals(PicCompressActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(picture.getPath(), opened.getStringExtra("path"));

        AppDriver.click(root.findViewById(R.id.iv_pic_compress));
        // A cancelled pick opens nothing.
        shadowOf(app.activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        assertNull(nextStarted());

        File video = file("DCIM/b.mp4", 10);
        AppDriver.click(root.findViewById(videoId));
        pick = nextStarted();
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        AppDriver.idle();
        opened = nextStarted();
        assertEquals(CompressVidActivity.class.getName(), opened.getComponent().getClassName());
        // The video travels as a MediaModel whose path matches the picked file.
        assertEquals(video.getPath(), ((MediaModel) opened.getSerializableExtra("media")).getPath());
    }

    /** Holds each scan, which asks for the storage off the main thread, until the test lets it go. */
    @Implements(Environment.class)
    public static class HeldStorage extends ShadowEnvironment {
        /**
         * The scan threads that have reached getExternalStorageDirectory. The list is
         * copy-on-write because those threads add to it while the test thread reads.
         */
        static final List<Thread> scans = new CopyOnWriteArrayList<>();
        /**
         * Set fresh by the test before any scan starts. Every held thread waits on it.
         */
        static CountDownLatch release;

        @Implementation
        protected static File getExternalStorageDirectory() {
            // Only calls made off the main thread are held, so the main thread's own storage calls
            // go straight through.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                scans.add(Thread.currentThread());
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // Once released, the call delegates to ShadowEnvironment, so the configured directory
            // still applies.
            return ShadowEnvironment.getExternalStorageDirectory();
        }
    }

    @Test
    @Config(shadows = HeldStorage.class)
    public void leavingDuringTheScanEndsItQuietly() throws Exception {
        file("big.bin", BIG);
        HeldStorage.scans.clear();
        HeldStorage.release = new CountDownLatch(1);
        app = new AppDriver();
        app.openTab(tab);
        // Opening tab 2 happens with tab 1 already shown and scanning, so tab + 1 scans are
        // expected.
        AppDriver.idleUntil(() -> HeldStorage.scans.size() == tab + 1);
        // The activity is torn down while every scan is still blocked.
        app.controller.pause().stop().destroy();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        for (Thread scan : HeldStorage.scans) {
            // The handlers are installed before release, so an exception thrown after teardown is
            // recorded.
            scan.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        }
        HeldStorage.release.countDown();
        for (Thread scan : HeldStorage.scans) {
            // join makes sure each scan has finished before the final check.
            scan.join();
        }
        // Anything the scans posted runs now, against the destroyed activity.
        AppDriver.idle();
        // An empty list means no scan thread threw after the activity was gone.
        assertEquals(Collections.emptyList(), crashes);
    }
}
