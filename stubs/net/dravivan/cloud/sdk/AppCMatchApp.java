/*
 * Stand-in for the AppC Cloud ad SDK's match-app banner, which can't be had. A request answers
 * on the main looper with an id, a title, a description and plain solid-colour placeholder
 * icon and banner bitmaps.
 */
package net.dravivan.cloud.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

public class AppCMatchApp {

    public interface OnAppCMatchAppListener {
        void onMatchAppCreateLayout(String bannerId, String title, String description, Bitmap iconImage, Bitmap bannerImage);
    }

    private final Context context;
    private final OnAppCMatchAppListener listener;
    private int requests = 0;

    public AppCMatchApp(Context context, OnAppCMatchAppListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void request() {
        final int bannerId = ++requests;
        final float density = context.getResources().getDisplayMetrics().density;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onMatchAppCreateLayout(String.valueOf(bannerId), "Match app", "A recommended app",
                        solid(Math.round(48 * density), Math.round(48 * density), Color.rgb(230, 140, 30)),
                        solid(Math.round(320 * density), Math.round(50 * density), Color.rgb(40, 90, 200)));
            }
        });
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
