/*
 * Subclasses supply getLayoutId and may override initViews. The base inflates that layout and
 * calls initViews once the view exists, so views can be looked up there. onAttach keeps the host
 * activity and context that the dialogs need. One field holds the loading dialog, so at most one
 * is tracked. Tips are separate dialogs, each dismissed after 1.5 seconds.
 */
package com.quamedex.vzadgbtmfkp.ousyx.ad;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

/**
 * Base of the tab fragments: inflates the layout, calls initViews and shows QMUI tips.
 * Stand-in for the ad service, which is not rebuilt: no banner or interstitial is shown, and
 * dispatchPendingAction goes straight on to onAdClosed.
 */
public abstract class AdFragment extends Fragment {
    protected FragmentActivity mActivity;
    protected Context mContext;
    private QMUITipDialog loadingDialog;

    protected abstract int getLayoutId();

    protected void initViews() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This runs after super.onAttach, so a host exists and mActivity is set from here on.
        mActivity = requireActivity();
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * No banner is loaded, so its slot stays hidden.
     */
    protected void showBannerAd(FrameLayout container) {
        container.setVisibility(View.GONE);
    }

    /**
     * The interstitial before an action: none is shown, so the action goes on at once.
     */
    protected void dispatchPendingAction() {
        // onAdClosed runs synchronously, so a subclass's action happens within the same call.
        onAdClosed();
    }

    protected void onAdClosed() {
    }

    protected void showLoading(String tip) {
        // Any earlier loading dialog is dismissed first, so only the newest one is tracked and
        // later closed by hideLoading.
        hideLoading();
        // create(false) builds a dialog the user cannot cancel, so it stays up until hideLoading.
        loadingDialog = new QMUITipDialog.Builder(mActivity).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).setTipWord(tip).create(false);
        loadingDialog.show();
    }

    protected void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field makes further hideLoading calls do nothing.
            loadingDialog = null;
        }
    }

    protected void showErrorTip(View view, String tip) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_FAIL, tip);
    }

    protected void showSuccessTip(View view, String tip) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_SUCCESS, tip);
    }

    private void showTip(View view, int iconType, String tip) {
        QMUITipDialog dialog = new QMUITipDialog.Builder(mActivity).setIconType(iconType).setTipWord(tip).create();
        dialog.show();
        // The dismiss is posted to the given view's queue, so the view serves only as a timing
        // source.
        view.postDelayed(dialog::dismiss, 1500);
    }
}
