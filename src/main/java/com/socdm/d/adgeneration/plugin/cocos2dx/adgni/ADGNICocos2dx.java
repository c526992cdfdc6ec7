/*
 * Bridges a Cocos2d-x game to an ADG ad view. Native code creates an instance with initADG and
 * then calls startADG, which on the UI thread builds a full-screen RelativeLayout overlay, sets
 * the ad view's size and gravity and adds it. Ad events go back to native code through
 * receiveAdMessage as fixed message names paired with the location ID. startADG must run first
 * because it sets the activity field that the other instance methods post their UI-thread work
 * through. Those methods act only while the layout or ad view exists, so calls made after
 * finishADG has cleared them do nothing.
 */
package com.socdm.d.adgeneration.plugin.cocos2dx.adgni;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ADGNICocos2dx {

    /**
     * Null until startADG runs; every other instance method posts to this activity's UI thread.
     */
    Activity activity;
    ADG adg;
    /**
     * Full-screen overlay that holds the ad view. It is set in startADG's UI task together with
     * adg and cleared with it in finishADG, and most methods use it as their guard.
     */
    RelativeLayout layout;
    String locationId;
    String horizontalAlign;
    String verticalAlign;
    String frameSize;
    int width;
    int height;
    /**
     * Margins start at zero, are applied in startADG only when at least one is positive, and are
     * replaced by changeMarginADG.
     */
    int marginTop = 0;
    int marginLeft = 0;
    int marginRight = 0;
    int marginBottom = 0;

    /**
     * Kept so that changeMarginADG can change the same params object the ad view was added with.
     */
    RelativeLayout.LayoutParams layoutParams = null;

    public ADGNICocos2dx() {
    }

    // 渡されたActivityは保持しない（startADGでCocos2dxActivityから取得する）
    public ADGNICocos2dx(Activity activity) {
    }

    /**
     * Implemented in native code. If the native library is not linked, each callback catches
     * UnsatisfiedLinkError and logs it.
     */
    public native void receiveAdMessage(String message, String locationId);

    /**
     * Only stores the settings; no view is created until startADG.
     */
    public static ADGNICocos2dx initADG(String locationId, String frameSize, String horizontalAlign, String verticalAlign, int width, int height) {
		ADGNICocos2dx instance = new ADGNICocos2dx();
		instance.locationId = locationId;
        instance.horizontalAlign = horizontalAlign;
        instance.verticalAlign = verticalAlign;
        instance.frameSize = frameSize;
        instance.width = width;
        instance.height = height;
        return instance;
    }

    public void startADG() {

        if (this.activity == null) {
            this.activity = (Activity)Cocos2dxActivity.getContext();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 表示先のレイアウトを生成
                layout = new RelativeLayout(activity);

                // Any vertical value other than "BOTTOM" means top, and any horizontal value other
                // than "CENTER" or "RIGHT" means left; for example, "BOTTOM" with "CENTER" gives
                // BOTTOM | CENTER.
                int verticalGravity = Gravity.TOP;
                if (verticalAlign.equals("BOTTOM")) {
                    verticalGravity = Gravity.BOTTOM;
                }

                int horizontalGravity = Gravity.LEFT;
                if (horizontalAlign.equals("CENTER")) {
                    horizontalGravity = Gravity.CENTER;
                } else if (horizontalAlign.equals("RIGHT")) {
                    horizontalGravity = Gravity.RIGHT;
                }

                layout.setGravity(verticalGravity | horizontalGravity);

                // インスタンスを生成
                adg = new ADG(activity);

                adg.setMiddleware(ADGConsts.ADGMiddleware.cocos2dx);
                // HWアクセラレータをoffにする
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // setLayerType exists only from API 11, which is why the version check guards
                    // it.
                    adg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                // 広告枠と広告を表示するサイズを設定
                adg.setLocationId(locationId);

                // FREE uses the given width and height only when both are positive. Otherwise, and
                // for any unrecognised name, the size stays SP; for example, "FREE" with width 0
                // ends up as SP.
                if (frameSize.equals("FREE") && 0 < width && 0 < height) {

                    ADG.AdFrameSize adsize = ADG.AdFrameSize.FREE;
                    // setSize's return value is the size that gets used, so it is assigned back.
                    adsize = adsize.setSize(width, height);
                    adg.setAdFrameSize(adsize);

                } else {

                    ADG.AdFrameSize adsize = ADG.AdFrameSize.SP;
                    if (frameSize.equals("SP")) {
                        adsize = ADG.AdFrameSize.SP;
                    } else if (frameSize.equals("LARGE")) {
                        adsize = ADG.AdFrameSize.LARGE;
                    } else if (frameSize.equals("RECT")) {
                        adsize = ADG.AdFrameSize.RECT;
                    } else if (frameSize.equals("TABLET")) {
                        adsize = ADG.AdFrameSize.TABLET;
                    }

                    adg.setAdFrameSize(adsize);

                    adg.setVisibility(View.VISIBLE);

                }

                // Each callback sends one fixed message name, together with this slot's location
                // ID, to native code.
                adg.setAdListener(new ADGListener() {
                    public void onFailedToReceiveAd() {
                        try {
                            // Javaで広告が受信失敗したことを、Cpp側に伝える
                            receiveAdMessage("ADGFailedToReceiveAd", locationId);
                        } catch (UnsatisfiedLinkError e) {
                            Log.d("ADG", Log.getStackTraceString(e));
                        }

                    }

                    public void onReceiveAd() {
                        try {
                            // Javaで広告を受信したことを、Cpp側に伝える
                            receiveAdMessage("ADGReceiveAd", locationId);

                        } catch (UnsatisfiedLinkError e) {
                            Log.d("ADG", Log.getStackTraceString(e));
                        }

                    }

                    public void onInternalBrowserOpen() {
                        try {
                            // Javaで内部ブラウザを開いたことを、Cpp側に伝える
                            receiveAdMessage("ADGBrowserShow", locationId);

                        } catch (UnsatisfiedLinkError e) {
                            Log.d("ADG", Log.getStackTraceString(e));
                        }

                    }

                    public void onInternalBrowserClose() {
                        try {
                            // Javaで内部ブラウザを閉じて広告ビューに戻ったことを、Cpp側に伝える
                            receiveAdMessage("ADGBrowserClose", locationId);

                        } catch (UnsatisfiedLinkError e) {
                            Log.d("ADG", Log.getStackTraceString(e));
                        }

                    }
                    public void onVideoPlayerStart(){
                        try{
                            // Javaで動画が開始したことを、Cpp側に伝える
                            receiveAdMessage("ADGVideoShow", locationId);
                        }catch (UnsatisfiedLinkError e) {
                            Log.d("ADG", Log.getStackTraceString(e));
                        }
                    }
                    public void onVideoPlayerEnd(){
                        try{
                            // Javaで動画が終了したことを、Cpp側に伝える
                            receiveAdMessage("ADGVideoDisappear", locationId);
                        }catch (UnsatisfiedLinkError e) {
                            Log.d("ADG", Log.getStackTraceString(e));
                        }
                    }
                });

                // The overlay fills the content area, and its gravity places the wrap-content ad
                // view inside it.
                activity.addContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if( marginTop > 0 || marginLeft > 0 || marginRight > 0 || marginBottom > 0 ) {
                    layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                }
                layout.addView(adg, layoutParams);
            }
        });
    }

    public void resumeADG() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // layout is non-null exactly while adg is, because startADG's task sets both and
                // finishADG clears both on the same thread.
                if (layout != null) {
                    // 広告ビューを再表示させる
                    adg.resumeRotation();
                }
            }
        });

    }

    public void pauseADG() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layout != null) {
                    // 広告ビューを一時停止させる
                    adg.stop();
                }
            }
        });

    }

    public void finishADG() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tears down in order: hide the view, finish it, detach it from the overlay,
                // detach the overlay from its parent, then drop both references so that later
                // calls do nothing.
                if (layout != null) {

                    // 広告ビューを閉じる
                    adg.setVisibility(View.GONE);
                    adg.finish();
                    // レイアウトから広告ビュを取り除く
                    layout.removeView(adg);
                    // レイアウトを親ビューから取り除く
                    ViewParent parent = layout.getParent();
                    // The parent can be null if the overlay has already been detached.
                    if (parent != null) {
                        ((ViewGroup) parent).removeView(layout);
                    }

                    adg = null;
                    layout = null;
                }
            }
        });

    }

    public void hideADG() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layout != null) {

                    adg.setVisibility(View.GONE);

                }
            }
        });

    }

    public void showADG() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layout != null) {
                    adg.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    /**
     * The body is empty, so calling it has no effect.
     */
    public static void showAdView() {

    }

    public void changeLocationADG(final String horizontalAlign, final String verticalAlign) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Uses the same mapping as startADG: unknown vertical values mean top, and unknown
                // horizontal values mean left.
                int verticalGravity = Gravity.TOP;
                if (verticalAlign.equals("BOTTOM")) {
                    verticalGravity = Gravity.BOTTOM;
                }

                int horizontalGravity = Gravity.LEFT;
                if (horizontalAlign.equals("CENTER")) {
                    horizontalGravity = Gravity.CENTER;
                } else if (horizontalAlign.equals("RIGHT")) {
                    horizontalGravity = Gravity.RIGHT;
                }

                // Like the other methods, does nothing before startADG runs or after finishADG.
                if (layout != null) {
                    layout.setGravity(verticalGravity | horizontalGravity);
                }
            }
        });

    }

    public void changeMarginADG(final int left, final int top, final int right, final int bottom) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns before storing the margins when no ad view exists, so values passed
                // before startADG's task or after finishADG are dropped.
                if( adg == null ){
                    return;
                }
                marginTop = top;
                marginLeft = left;
                marginRight = right;
                marginBottom = bottom;

                // setMargins takes left, top, right, bottom in that order. Setting the params
                // object from startADG again makes the view lay out with the new margins.
                layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                adg.setLayoutParams(layoutParams);
            }
        });
    }

}
