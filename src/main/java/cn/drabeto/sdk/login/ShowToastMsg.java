/*
 * Shows a short toast with the message; each call creates a new toast.
 */
package cn.drabeto.sdk.login;

import android.content.Context;
import android.widget.Toast;

public class ShowToastMsg {

    public void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
