package com.quexin.pickmedialib.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import com.permission.util.PermissionHelper;

/**
 * Stand-in for pickmedialib's PermissionUtils, which no registry serves. It asks for all-files
 * access: when it is already given the callback runs at once; else the reason is told, the
 * system's settings screen for this app opens, and on return the callback runs only if access has
 * been given.
 */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    public interface PermissionCallback {
        void onGranted();
    }

    public static void requestPermissions(FragmentActivity activity, String reason, PermissionCallback callback, String... permissions) {
        if (allGranted(activity, permissions)) {
            callback.onGranted();
            return;
        }
        Toast.makeText(activity, reason + "需要所有文件访问权限", Toast.LENGTH_LONG).show();
        // One key for every request: registering again replaces the earlier callback.
        activity.getActivityResultRegistry().register("all_files_access", new ActivityResultContracts.StartActivityForResult(), result -> {
            if (allGranted(activity, permissions)) {
                callback.onGranted();
            }
        }).launch(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
    }

    private static boolean allGranted(FragmentActivity activity, String[] permissions) {
        for (String permission : permissions) {
            if (!PermissionHelper.isGranted(activity, permission)) {
                return false;
            }
        }
        return true;
    }
}
