/*
 * Shows one app-wide alert that explains why an update package cannot be stored, and reports
 * whether there is room for it. checkMemory reads free external and internal space from
 * MemoryCheckUtils and compares each value with the package size from Info. When the context is a
 * live Activity, it shows the matching message through showAlertDialog. The last dialog created is
 * kept in a static field so that dismissDialog can close it later.
 */
package com.velvevo.updater.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.velvevo.updater.R;
import com.velvevo.updater.downloader.Info;
import com.velvevo.updater.service.MemoryCheckUtils;

public final class UpdateDialogs {

    /**
     * Holds only the most recently created dialog, along with the Context it was built with, until
     * dismissDialog clears it.
     */
    private static Dialog dialog;

    private static int getAppIcon(Context context) {
        int ret = R.drawable.icon;
        try {
            // Prefers the host app's ic_launcher drawable, found by name; getIdentifier returns 0
            // when there is none, which keeps the library's own icon.
            final int icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
            if (icon != 0) {
                ret = icon;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                // cancel() fires the OnCancelListener given at creation, so the caller's cancel
                // handling also runs when the dialog is dismissed this way.
                dialog.cancel();
            }
            dialog = null;
        }
    }

    private static void showAlertDialog(Context context, int titleId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        String text = context.getString(titleId);
        // A message that resolves to empty text shows nothing and leaves the dialog field
        // unchanged.
        if (TextUtils.isEmpty(text)) {
            new StringBuilder("showAlertDialog ").append(titleId).append(" id don't exist!");
            return;
        }
        dialog = new AlertDialog.Builder(context).setIcon(getAppIcon(context)).setTitle(R.string.app_name).setMessage(text).setPositiveButton(R.string.ok_btn, onClickListener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * 检测是否有足够的内存和外存用于保存安装包
     * 
     * @return true: 内存足够 false: 内存不足
     */
    public static boolean checkMemory(final Context context, final DialogInterface.OnCancelListener cancelListener, Info info) {
        final long externalMemory = MemoryCheckUtils.getFreeExternalMemory();
        final long internalMemory = MemoryCheckUtils.getFreeInternalMemory();
        // A dialog needs an Activity window, so alerts are shown only from an Activity that is not
        // finishing; any other context gets the false result silently.
        final boolean isMainActivity = context instanceof Activity && context.getMainLooper() != null && !((Activity) context).isFinishing();
        // A negative external value means there is no usable external storage.
        if (externalMemory < 0) { // no sd
            if (isMainActivity) {
                showAlertDialog(context, R.string.no_sd, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK is routed to the cancel listener, so the caller handles both paths in
                        // one place; cancelListener must therefore be non-null whenever a dialog
                        // can show.
                        cancelListener.onCancel(dialog);
                    }
                }, cancelListener);
            }
            return false;
        }
        // The checks run in this order: no storage, external space, then internal space, so only
        // the first shortfall is reported. For example, with 10 MB external and 2 MB internal
        // space and a 5 MB package, the internal-space message is shown.
        if (externalMemory < info.getSize()) {
            if (isMainActivity) {
                showAlertDialog(context, R.string.not_enough_mem_sd, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelListener.onCancel(dialog);
                    }
                }, cancelListener);
            }
            return false;
        }
        if (internalMemory < info.getSize()) {
            if (isMainActivity) {
                showAlertDialog(context, R.string.not_enough_mem_internal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When internal space is low, OK opens the app management settings so the
                        // user can free space, instead of cancelling.
                        context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                    }
                }, cancelListener);
            }
            return false;
        }
        return true;
    }
}
