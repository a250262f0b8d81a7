/*
 * Lists files of at least 20 MiB found under external storage, lets the user check and delete
 * them, and offers shortcut buttons to media, file, compression and transfer screens. A worker
 * thread walks the storage tree into largeFiles and hands the list to the adapter on the UI
 * thread. Deletion also runs off the UI thread and posts each row removal back. onAdClosed resets
 * both pending codes on every run, and the picker callback resets pendingAction too. The picker
 * launcher is registered in onAttach, and every view lookup goes through a cache tied to the
 * current view hierarchy, which onDestroyView empties.
 */
package com.quamedex.vzadgbtmfkp.ousyx.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.permission.util.PermissionHelper;

import com.quamedex.vzadgbtmfkp.ousyx.R;
import com.quamedex.vzadgbtmfkp.ousyx.activity.AllFileActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.AllMediaActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.CompressVidActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.NewActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.OldActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.PicCompressActivity;
import com.quamedex.vzadgbtmfkp.ousyx.activity.TransmissionActivity;
import com.quamedex.vzadgbtmfkp.ousyx.ad.AdFragment;
import com.quamedex.vzadgbtmfkp.ousyx.adapter.LargeFileAdapter;
import com.quamedex.vzadgbtmfkp.ousyx.util.FileUtils;
import com.quamedex.vzadgbtmfkp.ousyx.util.ThisUtils;
import com.quamedex.vzadgbtmfkp.ousyx.entity.LargeFileModel;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.quexin.pickmedialib.MediaModel;
import com.quexin.pickmedialib.PickerMediaContract;
import com.quexin.pickmedialib.PickerMediaParameter;
import com.quexin.pickmedialib.PickerMediaResult;
import com.quexin.pickmedialib.util.PermissionUtils;

import kotlin.Pair;

import org.jetbrains.anko.internals.AnkoInternals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;


/**
 * Tab with a large-file cleaner list and shortcut buttons. Clicks only record a pending code in
 * pendingAction or pendingDelete. The posted runnable in onAdClosed then acts on it.
 */
public final class Tab2Fragment extends AdFragment {
    /**
     * Written by scanDirectory on the worker thread and read on the UI thread only in the runnable
     * posted after the walk ends; scanFiles empties it first, so each scan starts from no rows.
     */
    private final ArrayList<LargeFileModel> largeFiles = new ArrayList<>();
    /**
     * -1 means nothing pending. Values 1 to 6 pick the screen opened in onAdClosed. Codes 3 and 4
     * are also sent as picker request codes and matched again in the result callback.
     */
    private int pendingAction = -1;
    /**
     * -1 means no delete pending. Any other value (only 0 is ever set) makes onAdClosed show the
     * delete confirmation. A pending action wins if both are set.
     */
    private int pendingDelete = -1;
    /**
     * Created in initViews; its checked models decide whether delete may be queued and how many
     * files the confirmation dialog names.
     */
    private LargeFileAdapter adapter;
    /**
     * Registered in onAttach; results come back through the callback there, keyed by the request
     * code set in onAdClosed.
     */
    private ActivityResultLauncher<PickerMediaParameter> mediaLauncher;
    /**
     * Maps a view id to the view found in the current view hierarchy; emptied in onDestroyView so
     * a new hierarchy is not served old views.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Bounds are set to the drawable's minimum size because setCompoundDrawables, unlike the
     * WithIntrinsicBounds variant, draws with the bounds as given; a null result is returned
     * unchanged.
     */
    private Drawable loadScaledDrawable(int resId) {
        Drawable drawable = ContextCompat.getDrawable(mActivity, resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        return drawable;
    }

    /**
     * With at least one row the empty view hides and select-all and delete are enabled; with zero
     * rows the empty message shows and both are disabled, so neither can act on an empty list.
     */
    private void updateSelectionState() {
        if (this.adapter.getItemCount() > 0) {
            ((QMUIEmptyView) findViewCached(R.id.empty_view)).hide();
            ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setEnabled(true);
            ((QMUIAlphaImageButton) findViewCached(R.id.qib_delete)).setEnabled(true);
        } else {
            ((QMUIEmptyView) findViewCached(R.id.empty_view)).show(false, "暂无可清理的大文件", null, null, null);
            ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setEnabled(false);
            ((QMUIAlphaImageButton) findViewCached(R.id.qib_delete)).setEnabled(false);
        }
    }

    private void scanFiles() {
        // Cleared on the calling thread before the worker starts, so rows from an earlier scan are
        // not kept.
        largeFiles.clear();
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Walks the whole external storage tree off the UI thread, since a file system
                // call on every entry can be slow.
                Tab2Fragment.this.scanDirectory(Environment.getExternalStorageDirectory());
                // Runs only after the walk has returned, so the adapter receives the finished
                // list; when scanFiles is called from initViews, the adapter is assigned later in
                // that method, and this runnable is posted from the worker thread, so it runs
                // after initViews returns and the adapter then exists.
                Tab2Fragment.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // The user may have left during the scan: a gone view takes no rows.
                        if (getView() == null) {
                            return;
                        }
                        Tab2Fragment.this.adapter.setList(Tab2Fragment.this.largeFiles);
                        Tab2Fragment.this.updateSelectionState();
                    }
                });
            }
        }).start();
    }

    private void scanDirectory(File dir) {
        // list() returns null when the path is not a readable directory; such a path adds nothing,
        // as an empty directory does.
        String[] list = dir.list();
        if (list != null && list.length != 0) {
            for (String filename : list) {
                File f = new File(dir.getAbsolutePath(), filename);
                // Hidden entries and names starting with a dot are skipped together with
                // everything beneath them.
                if (!f.isHidden() && !filename.startsWith(".")) {
                    if (f.isDirectory()) {
                        // Depth-first recursion: a subdirectory's large files are added before the
                        // remaining entries of this directory.
                        scanDirectory(f);
                    } else {
                        long size = f.length();
                        // 20971520 is 20 × 1024 × 1024 bytes and the test is inclusive: a file of
                        // exactly 20971520 bytes is listed, one of 20971519 bytes is not.
                        if (size >= 20971520) {   // 20 MB
                            LargeFileModel model = new LargeFileModel();
                            model.setName(filename);
                            model.setPath(f.getAbsolutePath());
                            // The size is passed already formatted for display; no raw byte count
                            // is set on the model here.
                            model.setSize(FileUtils.formatFileSize(size));
                            largeFiles.add(model);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab2;
    }

    @Override
    protected void initViews() {
        super.initViews();

        showBannerAd((FrameLayout) findViewCached(R.id.fl_ad));


        // Without the storage permission no scan runs; the empty view instead offers a button that
        // requests the permission and starts the scan from the grant callback.
        if (PermissionHelper.isGranted(mActivity, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            //零、本地大文件数据准备
            scanFiles();
        } else {
            ((QMUIEmptyView) findViewCached(R.id.empty_view)).show(false,
                    "未授予储存权限，无法获取本地文件，资源用于文件管理功能",
                    "", "点击申请权限", new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            PermissionUtils.requestPermissions(mActivity, "文件清理", new PermissionUtils.PermissionCallback() {
                                @Override
                                public final void onGranted() {
                                    scanFiles();
                                }
                            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                        }
                    });
        }


        ((ImageView) findViewCached(R.id.iv_media)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The click only records the code. The launch happens in the onAdClosed runnable.
                pendingAction = 1;
                dispatchPendingAction();
            }
        });

        ((ImageView) findViewCached(R.id.iv_all_file)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                pendingAction = 2;
                dispatchPendingAction();
            }
        });


        //三、照片压缩
        ((ImageView) findViewCached(R.id.iv_pic_compress)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                pendingAction = 3;
                dispatchPendingAction();
            }
        });


        //四、视频压缩
        ((ImageView) findViewCached(R.id.iv_vid_compress)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                pendingAction = 4;
                dispatchPendingAction();
            }
        });


        ((QMUIAlphaImageButton) findViewCached(R.id.qib_new)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                pendingAction = 5;
                dispatchPendingAction();
            }
        });


        ((QMUIAlphaImageButton) findViewCached(R.id.qib_old)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                pendingAction = 6;
                dispatchPendingAction();
            }
        });


        //批量删除
        ((QMUIAlphaImageButton) findViewCached(R.id.qib_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Deletion is queued only when at least one row is checked; otherwise an error tip
                // anchored on the media icon is shown and nothing is recorded.
                if (!adapter.getCheckModels().isEmpty()) {
                    pendingDelete = 0;
                    dispatchPendingAction();
                } else {
                    showErrorTip((ImageView) findViewCached(R.id.iv_media), "未选择文件！");
                }
            }

        });


        //批量选择
        ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // All three lookups return the same cached view, so this flips its selected state,
                // then applies the new state to every row and to the icon.
                QMUIAlphaTextView allCheck = (QMUIAlphaTextView) findViewCached(R.id.qtv_all_check);
                QMUIAlphaTextView allCheckState = (QMUIAlphaTextView) findViewCached(R.id.qtv_all_check);
                allCheck.setSelected(!allCheckState.isSelected());
                QMUIAlphaTextView allCheckSelected = (QMUIAlphaTextView) findViewCached(R.id.qtv_all_check);
                if (allCheckSelected.isSelected()) {
                    adapter.checkAll(true);
                    ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setCompoundDrawables(null, loadScaledDrawable(R.mipmap.ic_all_check_t), null, null);
                } else {
                    adapter.checkAll(false);
                    ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setCompoundDrawables(null, loadScaledDrawable(R.mipmap.ic_all_check_f), null, null);
                }
            }
        });

        // Starts empty; rows arrive only through setList in the scan's UI-thread runnable.
        adapter = new LargeFileAdapter(new ArrayList<>());
        // Keeps the select-all control in step when rows are checked one by one: its selected flag
        // and icon follow the adapter's all-checked report.
        adapter.setOnCheckChangedListener(new LargeFileAdapter.OnCheckChangedListener() {
            @Override
            public final void onCheckChanged(boolean isAllChecked) {
                ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setSelected(isAllChecked);
                QMUIAlphaTextView allCheck = (QMUIAlphaTextView) findViewCached(R.id.qtv_all_check);
                if (allCheck.isSelected()) {
                    ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setCompoundDrawables(null, loadScaledDrawable(R.mipmap.ic_all_check_t), null, null);
                } else {
                    ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setCompoundDrawables(null, loadScaledDrawable(R.mipmap.ic_all_check_f), null, null);
                }
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewCached(R.id.recycler_large_file);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration happens in onAttach because an activity-result launcher must be registered
        // before the fragment is created; registering once it has started throws.
        mediaLauncher = registerForActivityResult(new PickerMediaContract(), new ActivityResultCallback<PickerMediaResult>() {
            @Override
            public void onActivityResult(PickerMediaResult result) {
                if (result.isSuccess()) {
                    // The request code is the one onAdClosed set, so 3 comes from the picture
                    // picker and 4 from the video picker; only the first result item is passed on.
                    switch (result.getRequestCode()) {
                        case 3:// PicCompress
                            PicCompressActivity.Companion.start(mContext, ((MediaModel) result.getResultData().get(0)).getPath());
                            break;
                        case 4:// VideoCompress
                            CompressVidActivity.Companion.start(mContext, (MediaModel) result.getResultData().get(0));
                            break;
                        default:
                            break;
                    }
                }
                // Reset whether or not the pick succeeded, so a cancelled picker leaves nothing
                // pending.
                pendingAction = -1;
            }
        });
    }


    /**
     * Repeats the select-all and delete listeners set in initViews, choosing the branch by
     * comparing v with the cached views; any other view is ignored.
     */
    public final void onBtnClick(View v) {
        if (v.equals(findViewCached(R.id.qtv_all_check))) {
            QMUIAlphaTextView allCheck = (QMUIAlphaTextView) findViewCached(R.id.qtv_all_check);
            QMUIAlphaTextView allCheckState = (QMUIAlphaTextView) findViewCached(R.id.qtv_all_check);
            allCheck.setSelected(!allCheckState.isSelected());
            QMUIAlphaTextView allCheckSelected = (QMUIAlphaTextView) findViewCached(R.id.qtv_all_check);
            if (allCheckSelected.isSelected()) {
                adapter.checkAll(true);
                ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setCompoundDrawables(null, loadScaledDrawable(R.mipmap.ic_all_check_t), null, null);
            } else {
                adapter.checkAll(false);
                ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setCompoundDrawables(null, loadScaledDrawable(R.mipmap.ic_all_check_f), null, null);
            }
        } else if (v.equals(findViewCached(R.id.qib_delete))) {
            if (!adapter.getCheckModels().isEmpty()) {
                pendingDelete = 0;
                dispatchPendingAction();
            } else {
                showErrorTip((ImageView) findViewCached(R.id.iv_media), "未选择文件！");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the hierarchy just destroyed; clearing makes findViewCached
        // look them up again in the next view.
        clearViewCache();
    }


    @Override
    protected void onAdClosed() {
        super.onAdClosed();
        // 处理挂起的点击操作
        ((ImageView) findViewCached(R.id.iv_media)).post(new Runnable() {
            @Override
            public final void run() {
                // When both codes are set the delete dialog is not shown, and the reset at the end
                // clears it, so that delete is lost rather than deferred.
                if (pendingAction != -1) {
                    switch (pendingAction) {
                        case 1:
                            AllMediaActivity.Companion.start(mActivity, 4);
                            break;
                        case 2:
                            // An empty extras array, so AllFileActivity starts with no extras.
                            Pair[] pairs = new Pair[0];
                            FragmentActivity activity = requireActivity();
                            AnkoInternals.internalStartActivity(activity, AllFileActivity.class, pairs);
                            break;
                        case 3:
                            PickerMediaParameter pictureParam = new PickerMediaParameter();
                            pictureParam.picture();
                            // pendingAction is 3 here; the picker hands the code back, and the
                            // result callback matches it to open picture compression, as case 4
                            // does for video.
                            pictureParam.requestCode(pendingAction);
                            mediaLauncher.launch(pictureParam);
                            break;
                        case 4:
                            PickerMediaParameter videoParam = new PickerMediaParameter();
                            videoParam.video();
                            videoParam.requestCode(pendingAction);
                            mediaLauncher.launch(videoParam);
                            break;
                        case 5:
                            // NewActivity opens unless both a file list and an address are set,
                            // which marks a send in progress; in that case only a toast appears.
                            if (ThisUtils.sendFiles.isEmpty() || ThisUtils.sendAddress.length() == 0) {
                                startActivity(new Intent(mActivity, NewActivity.class));
                            } else {
                                Toast.makeText(mActivity, "正在发送中，请稍后...", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 6:
                            // The reverse test of case 5: with files and an address both set the
                            // transfer screen opens; otherwise a receive state of 1 shows a toast,
                            // and any other state opens OldActivity.
                            if (!ThisUtils.sendFiles.isEmpty() && ThisUtils.sendAddress.length() != 0) {
                                startActivity(new Intent(mActivity, TransmissionActivity.class));
                            } else if (ThisUtils.receiveState == 1) {
                                Toast.makeText(mActivity, "正在接收中，请稍后...", Toast.LENGTH_SHORT).show();
                            } else {
                                startActivity(new Intent(mActivity, OldActivity.class));
                            }
                            break;
                        default:
                            break;
                    }
                } else if (pendingDelete != -1) {
                    QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(mActivity);
                    // The count is read when the dialog is built, so it reflects the rows checked
                    // at that moment.
                    builder.setMessage("确定删除这" + adapter.getCheckModels().size() + "个文件吗？");
                    // Cancel uses the shared listener, which only closes the dialog and leaves the
                    // checked rows as they are.
                    builder.addAction("取消", DismissListener.INSTANCE);
                    builder.addAction("确定", new QMUIDialogAction.ActionListener() {
                        @Override
                        public final void onClick(QMUIDialog dialog, int index) {
                            // The dialog is closed and the loading tip shown before the worker
                            // starts, so file deletion does not block the UI thread.
                            dialog.dismiss();
                            showLoading("正在删除...");
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    // Each file is deleted on this worker thread, and its row
                                    // removal is posted separately to the UI thread, so the list
                                    // shrinks as files go.
                                    for (final LargeFileModel model : adapter.getCheckModels()) {
                                        FileUtils.deleteFile(model.getPath());
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                adapter.remove(model);
                                            }
                                        });
                                    }
                                    adapter.getCheckModels().clear();
                                    // Posted from the same thread after all per-file removals, so
                                    // it runs after them on the UI thread and updateSelectionState
                                    // sees the final row count.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // The loading tip and the view are gone with a screen
                                            // that was left.
                                            if (getView() == null) {
                                                return;
                                            }
                                            hideLoading();
                                            showSuccessTip((ImageView) findViewCached(R.id.iv_media), "删除成功~");
                                            ((QMUIAlphaTextView) findViewCached(R.id.qtv_all_check)).setCompoundDrawables(null, loadScaledDrawable(R.mipmap.ic_all_check_f), null, null);
                                            updateSelectionState();
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                    builder.show();
                }
                // Both codes are cleared after every run, whichever branch was taken, so a later
                // onAdClosed call does not repeat the same click.
                pendingAction = -1;
                pendingDelete = -1;
            }
        });
    }

    /**
     * Does nothing when no lookup has created the map yet.
     */
    public void clearViewCache() {
        HashMap<Integer, View> map = viewCache;
        if (map != null) {
            map.clear();
        }
    }

    /**
     * Creates the map on first use, then returns the cached view for id, or looks it up under the
     * current root view and caches it.
     */
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
            // Before the view exists or after it is destroyed there is no root; null is returned
            // and nothing is cached.
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            // An id absent from the layout stores null, which the check above treats as a miss, so
            // it is looked up again on each call.
            viewCache.put(id, view);
        }
        return view;
    }
}
