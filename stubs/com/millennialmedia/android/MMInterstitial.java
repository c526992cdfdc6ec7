/*
 * Stand-in for the Millennial Media SDK (not served by the registries). fetch answers on the
 * main looper: completed when an apid is set and the device has a connected network, failed
 * otherwise. display shows a plain placeholder dialog.
 */
package com.millennialmedia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class MMInterstitial implements MMAd {

    private final Context context;
    private String apid;
    private RequestListener listener;

    public MMInterstitial(Context context) {
        this.context = context;
    }

    public void setMMRequest(MMRequest request) {
        // The request carries only the user's location, which MMRequest keeps statically.
    }

    public void setApid(String apid) {
        this.apid = apid;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void fetch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (apid == null || apid.length() == 0) {
                    listener.requestFailed(MMInterstitial.this, new MMException("no apid"));
                } else if (network == null || !network.isConnected()) {
                    listener.requestFailed(MMInterstitial.this, new MMException("no network"));
                } else {
                    listener.requestCompleted(MMInterstitial.this);
                }
            }
        });
    }

    public void display() {
        new AlertDialog.Builder(context)
                .setTitle("Millennial Media")
                .setMessage("Interstitial ad " + apid)
                .setPositiveButton("Close", null)
                .show();
    }
}
