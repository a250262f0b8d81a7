/*
 * Provides one shared, stateless dialog-action listener that only dismisses the dialog it is
 * clicked in, so any number of dialogs can reuse it.
 */
package com.quamedex.vzadgbtmfkp.ousyx.fragment;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

final class DismissListener implements QMUIDialogAction.ActionListener {
    @Override
    public final void onClick(QMUIDialog dialog, int index) {
        dialog.dismiss();
    }


    public static final DismissListener INSTANCE = new DismissListener();
}
