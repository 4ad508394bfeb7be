/*
 * Shows a confirm dialog in the given theme; only the positive button runs the callback, and the
 * negative button or a dismissal leaves the account in place.
 */
package cn.drabeto.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks before a saved account is removed from the account list.
 */
public class DeleteUserDialog {
    private final Activity activity;
    private final int theme;
    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onDelete();
    }

    public DeleteUserDialog(Activity activity, int theme, DeleteCallback callback) {
        this.activity = activity;
        this.theme = theme;
        this.callback = callback;
    }

    public void show() {
        // A new dialog is built and shown on each call, so every show() opens a separate one.
        new AlertDialog.Builder(activity, theme).setMessage("确定删除该账号记录？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDelete();
                    }
                }).setNegativeButton("取消", null).show();
    }
}
