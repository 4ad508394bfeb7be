package cn.drabeto.sdk.baseview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A page of the login flow: it inflates its layout into itself and LoginViewActivity shows the
 * page on top of its stack.
 */
public abstract class BaseView extends FrameLayout implements View.OnClickListener {
    /** A page with a viewId ends the whole flow on back instead of returning to the page below. */
    public String viewId;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, int layoutId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutId, this, true);
    }

    /** Stops the page's running request, when the waiting dialog is cancelled. */
    public void stopSyncTask(boolean mayInterruptIfRunning) {
    }

    @Override
    public void onClick(View v) {
    }
}
