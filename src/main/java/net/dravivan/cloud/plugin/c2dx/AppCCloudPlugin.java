/*
 * Keeps one activity and its AppC Cloud objects in static fields for plugin calls. setActivity
 * must come first: it starts the SDK and clears the match-app state. refreshMatchApp creates the
 * match-app object once and requests it on every call. setMatchAppBannerView adds an image view at
 * the top centre on first use and afterwards only swaps its bitmap. finish releases all of these.
 */
package net.dravivan.cloud.plugin.c2dx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.dravivan.cloud.sdk.AppCCloud;
import net.dravivan.cloud.sdk.AppCMatchApp;

/**
 * Joins the game's activity to the AppC Cloud SDK: starts it, readies its cut-in ad and shows its
 * match-app banner over the game view.
 */
public class AppCCloudPlugin {

	private static Activity activity = null;
	private static AppCCloud appCCloud = null;
	private static AppCMatchApp matchApp = null;
	private static ImageView matchAppBannerView = null;

	/**
	 * The activity must implement OnAppCCloudStartedListener and OnAppCMatchAppListener, as
	 * AppCCloudActivity does.
	 */
	public static void setActivity(Activity act) {
		activity = act;
		matchApp = null;
		matchAppBannerView = null;
		// The casts here and in refreshMatchApp throw ClassCastException unless the activity
		// implements both listener interfaces.
		appCCloud = new AppCCloud(act).start((AppCCloud.OnAppCCloudStartedListener) act);
	}

	public static void configurationChanged() {
		// A configuration change only requests the match app again, reusing the existing object.
		refreshMatchApp();
	}

	public static void finish() {
		if (appCCloud != null) {
			appCCloud.finish();
		}
		if (matchAppBannerView != null) {
			((ViewGroup) matchAppBannerView.getParent()).removeView(matchAppBannerView);
		}
		matchAppBannerView = null;
		matchApp = null;
		appCCloud = null;
		activity = null;
	}

	public static void initCutin() {
		appCCloud.initCutin();
	}

	public static void refreshMatchApp() {
		if (matchApp == null) {
			matchApp = new AppCMatchApp(activity, (AppCMatchApp.OnAppCMatchAppListener) activity);
		}
		matchApp.request();
	}

	public static void setMatchAppBannerView(Bitmap bannerImage) {
		if (matchAppBannerView == null) {
			matchAppBannerView = new ImageView(activity);
			// Added over the content at its natural size, horizontally centred at the top.
			activity.addContentView(matchAppBannerView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		}
		matchAppBannerView.setImageBitmap(bannerImage);
	}
}
