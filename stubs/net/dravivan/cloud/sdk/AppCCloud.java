/*
 * Stand-in for the AppC Cloud ad SDK, which can't be had. Starting reports success when the
 * device has a connected network and failure otherwise. It has no cut-in ad to ready and holds
 * nothing to end.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppCCloud {

    public interface OnAppCCloudStartedListener {
        void onAppCCloudStarted(boolean success);
    }

    private final Activity activity;

    public AppCCloud(Activity activity) {
        this.activity = activity;
    }

    public AppCCloud start(OnAppCCloudStartedListener listener) {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        listener.onAppCCloudStarted(network != null && network.isConnected());
        return this;
    }

    public void initCutin() {
    }

    public void finish() {
    }
}
