/*
 * Runs doInBackground on a new thread, then posts its result to onPostExecute on the owner
 * activity's UI thread. The result is not delivered if cancel(true) was called before the work
 * finished or if getOwnerActivity returns null. Cancelling does not stop work that is already
 * running.
 */
package cn.drabeto.sdk.common.utils;

import android.app.Activity;

public abstract class SdkAsyncTask<T> {

    private boolean isCancelled = false;
    private Thread thread = null;

    protected abstract T doInBackground();

    protected abstract void onPostExecute(T result);

    public void cancel(boolean flag){
        isCancelled = flag;
    }

    public void execute() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final T obj = doInBackground();

                if (isCancelled){
                    return;
                }

                if (getOwnerActivity() == null) {
                    return;
                }

                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(obj);
                    }
                });
            }
        });
        thread.start();
    }

    public abstract Activity getOwnerActivity();
}
