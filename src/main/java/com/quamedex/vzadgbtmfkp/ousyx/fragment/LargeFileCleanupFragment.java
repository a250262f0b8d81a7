/*
 * Finds files of 20MB or more on external storage, lists them for checking and deletion, and
 * launches the app's media and file tools. initViews checks all-files access, then runs a
 * recursive scan on a worker thread and hands the collected models to the adapter on the UI
 * thread. Tool buttons and the delete button record a code in pendingAction or pendingDelete and
 * call dispatchPendingAction; onAdClosed posts PendingActionRunnable, which reads those fields,
 * starts the matching screen, picker or confirm dialog, and resets both to -1. Picker results
 * return through pickLauncher, registered in onAttach. Confirmed deletes run on a worker thread,
 * removing each row on the UI thread before a final refresh.
 */
package com.quamedex.vzadgbtmfkp.ousyx.fragment;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.permission.util.PermissionHelper;

import com.quamedex.vzadgbtmfkp.ousyx.R;
import com.quamedex.vzadgbtmfkp.ousyx.activity.AllFileActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.AllMediaActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.CloneActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.CompressVidActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.PicCompressActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.Zd2Activity;
import com.quamedex.vzadgbtmfkp.ousyx.ad.AdFragment;
import com.quamedex.vzadgbtmfkp.ousyx.adapter.LargeFileAdapter;
import com.quamedex.vzadgbtmfkp.ousyx.util.FileUtils;
import com.quamedex.vzadgbtmfkp.ousyx.entity.LargeFileModel;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.quexin.pickmedialib.MediaModel;
import com.quexin.pickmedialib.PickerMediaContract;
import com.quexin.pickmedialib.PickerMediaParameter;
import com.quexin.pickmedialib.util.PermissionUtils;

import kotlin.Pair;

import org.jetbrains.anko.internals.AnkoInternals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 大文件清理
 */
public final class LargeFileCleanupFragment extends AdFragment {

    /**
     * Created in initViews; holds the shown rows and the checked models that the delete path reads
     * and clears.
     */
    private LargeFileAdapter adapter;
    /**
     * Filled by the scan thread and passed to the adapter only after the walk ends; cleared at the
     * start of each scan so a rescan does not double the rows.
     */
    private final ArrayList<LargeFileModel> largeFiles = new ArrayList<>();

    //待执行的功能：1-全部媒体 2-全部文件 3-压缩图片 4-压缩视频 5-克隆 6-Zd2，-1表示无
    private int pendingAction = -1;
    /**
     * 0 while a delete waits for its confirm dialog, -1 otherwise; PendingActionRunnable reads it
     * only when pendingAction is -1, so a recorded tool code wins if both are set.
     */
    private int pendingDelete = -1;
    /**
     * Registered in onAttach, as registerForActivityResult must be called before the fragment is
     * started; the request code set at launch carries 3 or 4 back to the result callback.
     */
    private ActivityResultLauncher<PickerMediaParameter> pickLauncher;
    /**
     * Lazily created map from view id to found view, emptied in onDestroyView so widgets of a
     * destroyed layout are not handed out again.
     */
    private HashMap<Integer, View> viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_large_file_cleanup;
    }

    /**
     * setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set to
     * its minimum size here; null comes back when the resource cannot be loaded.
     */
    private Drawable createBoundedDrawable(int resId) {
        Drawable drawable = ContextCompat.getDrawable(mActivity, resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        return drawable;
    }

    /**
     * Shows the empty view when the adapter has no rows and enables select-all and delete only
     * when at least one row exists; used after a scan and after a delete.
     */
    private void refreshSelection() {
        boolean hasData;
        if (adapter.getItemCount() > 0) {
            ((QMUIEmptyView) findCachedView(R.id.empty_view)).hide();
            hasData = true;
        } else {
            ((QMUIEmptyView) findCachedView(R.id.empty_view)).show(false, "暂无可清理的大文件", null, null, null);
            hasData = false;
        }

        ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setEnabled(hasData);
        ((QMUIAlphaImageButton) findCachedView(R.id.qib_delete)).setEnabled(hasData);
    }

    private void scanLargeFiles() {
        largeFiles.clear();

        // The recursive walk may touch many files, so it runs off the main thread; only the
        // adapter and views are touched, back on the UI thread.
        new Thread(() -> {
            scanDirectory(Environment.getExternalStorageDirectory());
            mActivity.runOnUiThread(() -> {
                // The user may have left during the scan: a gone view takes no rows.
                if (getView() == null) {
                    return;
                }
                adapter.setList(largeFiles);
                refreshSelection();
            });
        }).start();
    }

    /**
     * Depth-first walk: skips hidden entries and names starting with a dot, recurses into folders,
     * and records each other entry whose length reaches the threshold.
     */
    private void scanDirectory(File directory) {
        String[] fileNames = directory.list();

        // list() gives null when the path is not a readable directory; either that or an empty
        // folder ends this branch of the walk.
        if (fileNames == null || fileNames.length == 0) {
            return;
        }

        for (String fileName : fileNames) {
            File file = new File(directory.getAbsolutePath(), fileName);
            // Testing the leading dot as well as isHidden skips dot-folders before they are
            // entered, which also leaves out everything beneath them.
            if (file.isHidden() || fileName.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scanDirectory(file);
            } else {
                // length() yields 0 for a file it cannot read, so such a file stays under the
                // threshold.
                long fileSize = file.length();
                // 20MB及以上视为大文件
                if (fileSize >= 20971520) {
                    LargeFileModel fileModel = new LargeFileModel();
                    fileModel.setName(fileName);
                    fileModel.setPath(file.getAbsolutePath());
                    // Only the formatted size string is stored on the model, not the byte count.
                    fileModel.setSize(FileUtils.formatFileSize(fileSize));
                    largeFiles.add(fileModel);
                }
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        showBannerAd((FrameLayout) findCachedView(R.id.banner_view));

        // With all-files access the scan starts at once; otherwise the empty view offers a button
        // whose permission callback starts the same scan, so the list stays empty until access is
        // granted.
        if (PermissionHelper.isGranted(mActivity, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            // Calling this before the adapter is built below works because scan results reach the
            // adapter only through a UI-thread post, which runs after initViews returns.
            scanLargeFiles();
        } else {
            ((QMUIEmptyView) findCachedView(R.id.empty_view)).show(false, "未授予储存权限，无法获取本地文件，资源用于文件管理功能", "", "点击申请权限", v -> PermissionUtils.requestPermissions(mActivity, "文件清理", () -> {
                scanLargeFiles();
            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE));
        }

        ((ImageView) findCachedView(R.id.iv_all_media)).setOnClickListener(v -> {
            // Each tool button records its code in pendingAction and calls dispatchPendingAction;
            // PendingActionRunnable acts on the code once onAdClosed posts it.
            pendingAction = 1;
            dispatchPendingAction();
        });

        ((ImageView) findCachedView(R.id.iv_all_file)).setOnClickListener(v -> {
            pendingAction = 2;
            dispatchPendingAction();
        });

        ((ImageView) findCachedView(R.id.iv_pic_compress)).setOnClickListener(v -> {
            pendingAction = 3;
            dispatchPendingAction();
        });

        ((ImageView) findCachedView(R.id.iv_video_compress)).setOnClickListener(v -> {
            pendingAction = 4;
            dispatchPendingAction();
        });

        ((QMUIAlphaImageButton) findCachedView(R.id.qib_delete)).setOnClickListener(v -> {
            // Delete takes the same deferred path as the tools, with pendingDelete set to 0
            // instead of a tool code; with nothing checked only an error tip appears.
            if (!adapter.getCheckModels().isEmpty()) {
                pendingDelete = 0;
                dispatchPendingAction();
            } else {
                showErrorTip(findCachedView(R.id.iv_all_media), "未选择文件！");
            }
        });

        ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setOnClickListener(v -> {
            ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setSelected(!((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).isSelected());
            if (((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).isSelected()) {
                adapter.checkAll(true);
                ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setCompoundDrawables(null, createBoundedDrawable(R.mipmap.ic_all_check_t), null, null);
            } else {
                adapter.checkAll(false);
                ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setCompoundDrawables(null, createBoundedDrawable(R.mipmap.ic_all_check_f), null, null);
            }
        });

        // Starts empty; rows arrive through setList when a scan finishes.
        adapter = new LargeFileAdapter(new ArrayList<>());
        // Mirrors the checked flag the adapter reports onto the select-all control and its icon.
        adapter.setOnCheckChangedListener(checked -> {
            ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setSelected(checked);
            if (((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).isSelected()) {
                ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setCompoundDrawables(null, createBoundedDrawable(R.mipmap.ic_all_check_t), null, null);
            } else {
                ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setCompoundDrawables(null, createBoundedDrawable(R.mipmap.ic_all_check_f), null, null);
            }
        });
        ((RecyclerView) findCachedView(R.id.recycler_large_file)).setLayoutManager(new LinearLayoutManager(mActivity));
        ((RecyclerView) findCachedView(R.id.recycler_large_file)).setAdapter(adapter);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Both branches take the first picked item; request code 3 sends the picture path to the
        // picture compressor and 4 passes the whole video model to the video compressor.
        // pendingAction is reset whether or not the pick succeeded.
        pickLauncher = registerForActivityResult(new PickerMediaContract(), result -> {
            if (result.isSuccess()) {
                int picker = result.getRequestCode();
                if (picker == 3) {
                    PicCompressActivity.Companion.start(mContext, ((MediaModel) result.getResultData().get(0)).getPath());
                } else if (picker == 4) {
                    CompressVidActivity.Companion.start(mContext, (MediaModel) result.getResultData().get(0));
                }
            }
            pendingAction = -1;
        });
    }

    /**
     * Same select-all and delete handling as the listeners set in initViews, for clicks routed by
     * view; any other view is ignored.
     */
    public final void onBtnClick(@NonNull View v) {
        if (v.equals(findCachedView(R.id.qtv_all_check))) {
            ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setSelected(!((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).isSelected());
            if (((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).isSelected()) {
                adapter.checkAll(true);
                ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setCompoundDrawables(null, createBoundedDrawable(R.mipmap.ic_all_check_t), null, null);
            } else {
                adapter.checkAll(false);
                ((QMUIAlphaTextView) findCachedView(R.id.qtv_all_check)).setCompoundDrawables(null, createBoundedDrawable(R.mipmap.ic_all_check_f), null, null);
            }
        } else if (v.equals(findCachedView(R.id.qib_delete))) {
            if (!adapter.getCheckModels().isEmpty()) {
                pendingDelete = 0;
                dispatchPendingAction();
            } else {
                showErrorTip(findCachedView(R.id.iv_all_media), "未选择文件！");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the layout just destroyed, so the cache is emptied before a
        // new view can be created.
        clearViewCache();
    }

    @Override
    protected void onAdClosed() {
        // Posting through a view queues the deferred request on the main thread to run after the
        // current pass.
        super.onAdClosed();
        ((ImageView) findCachedView(R.id.iv_all_media)).post(new PendingActionRunnable(this));
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Returns the cached view for the id, looking it up under the fragment's root on a miss. With
     * no root it returns null without caching, so a later call tries again.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Runs the deferred request: a tool code in pendingAction starts its screen or picker,
     * otherwise a set pendingDelete opens the confirm dialog. Both fields go back to -1
     * afterwards, so one ad close acts on a request at most once.
     */
    private static final class PendingActionRunnable implements Runnable {
        private final LargeFileCleanupFragment fragment;

        PendingActionRunnable(LargeFileCleanupFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void run() {
            if (fragment.pendingAction != -1) {
                switch (fragment.pendingAction) {
                    case 1: {
                        AllMediaActivity.Companion.start(fragment.mActivity, 4);
                        break;
                    }
                    case 2: {
                        AnkoInternals.internalStartActivity(fragment.requireActivity(), AllFileActivity.class, new Pair[]{});
                        break;
                    }
                    case 3: {
                        PickerMediaParameter pickerParams = new PickerMediaParameter();
                        pickerParams.picture();
                        // The request code returns in the picker result and selects the picture
                        // branch of the onAttach callback.
                        pickerParams.requestCode(fragment.pendingAction);
                        fragment.pickLauncher.launch(pickerParams);
                        break;
                    }
                    case 4: {
                        PickerMediaParameter pickerParams = new PickerMediaParameter();
                        pickerParams.video();
                        // Request code 4 selects the video branch of the onAttach callback.
                        pickerParams.requestCode(fragment.pendingAction);
                        fragment.pickLauncher.launch(pickerParams);
                        break;
                    }
                    case 5: {
                        AnkoInternals.internalStartActivity(fragment.requireActivity(), CloneActivity.class, new Pair[]{});
                        break;
                    }
                    case 6: {
                        AnkoInternals.internalStartActivity(fragment.requireActivity(), Zd2Activity.class, new Pair[]{});
                        break;
                    }
                    default:
                        break;
                }
            } else if (fragment.pendingDelete != -1) {
                QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(fragment.mActivity);
                // The count is read when the dialog opens; three checked rows give a message
                // asking about 3 files.
                builder.setMessage("确定删除这" + fragment.adapter.getCheckModels().size() + "个文件吗？");
                builder.addAction("取消", DismissDialogListener.INSTANCE);
                // The listener keeps this runnable so it and its inner tasks can reach the
                // fragment through it.
                builder.addAction("确定", new ConfirmDeleteListener(this));
                builder.show();
            }
            // Reset even when nothing was pending, so a later ad close does nothing until a new
            // request is recorded.
            fragment.pendingAction = -1;
            fragment.pendingDelete = -1;
        }

        private static final class DismissDialogListener implements QMUIDialogAction.ActionListener {
            /**
             * Holds no state, so one shared instance serves every dialog.
             */
            public static final DismissDialogListener INSTANCE = new DismissDialogListener();

            @Override
            public final void onClick(@NonNull QMUIDialog dialog, int index) {
                dialog.dismiss();
            }
        }

        private static final class ConfirmDeleteListener implements QMUIDialogAction.ActionListener {
            private final PendingActionRunnable pendingRunnable;

            ConfirmDeleteListener(PendingActionRunnable pendingRunnable) {
                this.pendingRunnable = pendingRunnable;
            }

            @Override
            public final void onClick(@NonNull QMUIDialog dialog, int index) {
                dialog.dismiss();
                // The loading tip stays up until DeleteDoneRunnable hides it after the last file.
                pendingRunnable.fragment.showLoading("正在删除...");

                // Deleting files runs off the main thread; UI changes come back through
                // runOnUiThread.
                new Thread(new DeleteFilesRunnable(this)).start();
            }

            private static final class DeleteFilesRunnable implements Runnable {
                private final ConfirmDeleteListener confirmListener;

                DeleteFilesRunnable(ConfirmDeleteListener confirmListener) {
                    this.confirmListener = confirmListener;
                }

                @Override
                public final void run() {
                    // Each file is deleted on this worker thread and its row removal queued on the
                    // UI thread right after, so rows disappear in the order of the checked list.
                    for (LargeFileModel item : confirmListener.pendingRunnable.fragment.adapter.getCheckModels()) {
                        FileUtils.deleteFile(item.getPath());

                        confirmListener.pendingRunnable.fragment.mActivity.runOnUiThread(new RemoveModelRunnable(item, this));
                    }
                    // Emptying the checked list means a later delete click without a new selection
                    // only shows the error tip.
                    confirmListener.pendingRunnable.fragment.adapter.getCheckModels().clear();

                    // runOnUiThread from a worker thread queues in order, so this runs after every
                    // row-removal task queued above.
                    confirmListener.pendingRunnable.fragment.mActivity.runOnUiThread(new DeleteDoneRunnable(this));
                }

                /**
                 * Removes one deleted model's row from the adapter on the UI thread.
                 */
                private static final class RemoveModelRunnable implements Runnable {
                    private final LargeFileModel model;
                    private final DeleteFilesRunnable deleteFilesRunnable;

                    public RemoveModelRunnable(LargeFileModel model, DeleteFilesRunnable deleteFilesRunnable) {
                        this.model = model;
                        this.deleteFilesRunnable = deleteFilesRunnable;
                    }

                    @Override
                    public final void run() {
                        deleteFilesRunnable.confirmListener.pendingRunnable.fragment.adapter.remove(model);
                    }
                }

                /**
                 * Last UI step of a delete: hides the loading tip, shows the success tip, resets
                 * the select-all icon to unchecked and refreshes the list state.
                 */
                private static final class DeleteDoneRunnable implements Runnable {
                    private final DeleteFilesRunnable deleteFilesRunnable;

                    public DeleteDoneRunnable(DeleteFilesRunnable deleteFilesRunnable) {
                        this.deleteFilesRunnable = deleteFilesRunnable;
                    }

                    @Override
                    public final void run() {
                        // The loading tip and the view are gone with a screen that was left.
                        if (deleteFilesRunnable.confirmListener.pendingRunnable.fragment.getView() == null) {
                            return;
                        }
                        deleteFilesRunnable.confirmListener.pendingRunnable.fragment.hideLoading();

                        deleteFilesRunnable.confirmListener.pendingRunnable.fragment.showSuccessTip(deleteFilesRunnable.confirmListener.pendingRunnable.fragment.findCachedView(R.id.iv_all_media), "删除成功~");
                        ((QMUIAlphaTextView) deleteFilesRunnable.confirmListener.pendingRunnable.fragment.findCachedView(R.id.qtv_all_check)).setCompoundDrawables(null, deleteFilesRunnable.confirmListener.pendingRunnable.fragment.createBoundedDrawable(R.mipmap.ic_all_check_f), null, null);

                        // Re-checks the row count: if the delete emptied the list, the empty view
                        // returns and select-all and delete are disabled.
                        deleteFilesRunnable.confirmListener.pendingRunnable.fragment.refreshSelection();
                    }
                }
            }
        }
    }
}
