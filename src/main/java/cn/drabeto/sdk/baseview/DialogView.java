/*
 * Dismisses a dialog only when it exists and is showing, so callers need no checks of their own.
 */
package cn.drabeto.sdk.baseview;

import android.app.Dialog;

public class DialogView {

    public static void cancelDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
