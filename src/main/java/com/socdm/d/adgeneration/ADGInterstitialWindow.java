/*
 * Shows an interstitial ad in a popup window whose content is a WebView inside a ScrollView. The
 * constructor builds the views and calls start, which checks connectivity and calls startLoading.
 * startLoading syncs two storage helpers and waits for the advertising ID, then for a payload;
 * PayloadReadyListener then loads the URL that buildRequestUrl produces. A five-second timer task
 * and the WebView error callbacks both lead to handleLoadError, which retries at most twice before
 * reporting failure. Page script reports a loaded ad or a close through AndroidBridge, and the
 * close runnables dismiss whatever window the static windowInstance holds.
 */
package com.socdm.d.adgeneration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

public class ADGInterstitialWindow extends PopupWindow {
	private ScrollView scrollView;
	/**
	 * Package-private so PayloadReadyListener can load the ad URL into it; startLoading and
	 * handleLoadError skip their WebView work when it is null.
	 */
	WebView webView;
	
	/**
	 * Bound to the looper of the thread that constructs the window; bridge calls and the timer
	 * task post through it to get back onto that thread.
	 */
	protected Handler handler = new Handler();
	
	/**
	 * Static, so it holds the request URL most recently built by any window; PayloadReadyListener
	 * sets it just before loading.
	 */
	static String loadedUrl = null;
	/**
	 * Every constructor overwrites this, so the close runnables always dismiss the most recently
	 * constructed window.
	 */
	protected static PopupWindow windowInstance = null;
	private Timer timer = null;
	Context context = null;
	/**
	 * Counts the retries handleLoadError has started; once it reaches 2, the next error is
	 * reported as a failure instead.
	 */
	private int retryCount;
	/**
	 * 1 once the page has called adLoaded, otherwise 0 (start and onReceivedError reset it); the
	 * timed check and handleLoadError retry only while it is not 1.
	 */
	int adStatus;
	private String spaceId;
	private ADGAdTruthManager adTruthManager = null;
	protected ADGInterstitialListener listener;
	/**
	 * Static, so the mode of the last constructed window decides, for every window, whether
	 * adLoaded notifies the listener.
	 */
	protected static ADGConsts.ADGInterstitialMode interstitialMode;
	ADGConsts.ADGMiddleware middleware = ADGConsts.ADGMiddleware.none;
	
	/**
	 * Replaced by each setupWebView call and shared by all windows; adLoaded saves through them
	 * and startLoading syncs them.
	 */
	protected static ADGSOStorage soStorage = null;
	protected static ADGMedibaStorage medibaStorage = null;
		
	/**
	 * Fields are set before setupWebView and start because start calls startLoading at once, which
	 * needs context, adTruthManager and the storage helpers made in setupWebView; initAdIdThread
	 * begins the advertising-ID lookup that startLoading later checks.
	 */
	public ADGInterstitialWindow(Context context, String spaceId, ADGInterstitialListener inListener, ADGConsts.ADGInterstitialMode inInterstitialMode, ADGConsts.ADGMiddleware inMiddleware) {
		super(context);
		this.context = context;
		windowInstance = this;
		this.spaceId = spaceId;
		listener = inListener;
		interstitialMode = inInterstitialMode;
		middleware = inMiddleware;
		adTruthManager = new ADGAdTruthManager();
		ADGUtils.AdID.initAdIdThread(this.context);
		setupWebView();
		start();
	}
	
	
	/**
	 * Class which is injected into webview as a JavaScript Interface. 
	 *
	 */
	class AndroidBridge{
		private ADGInterstitialWindow window;
		private AndroidBridge() {
			this.window = ADGInterstitialWindow.this;
		}
		
		// The page calls this on the WebView's bridge thread; its work runs on the UI thread.
		@JavascriptInterface
		public void adLoaded(){
			window.handler.post(new Runnable() {
				@Override
				public void run() {
					// Setting 1 here is what stops AdCheckRunnable and handleLoadError from
					// treating this load as failed.
					window.adStatus = 1;
					
					if(interstitialMode == ADGConsts.ADGInterstitialMode.interstitial && listener != null){
						listener.onReceiveInterstitialAd(ADGConsts.ADGInterstitialADNWID.adg, "");
					}
					
					// Cancelling the pending five-second check keeps a loaded ad from being
					// reloaded by it.
					if(window.timer != null){
						window.timer.cancel();
						window.timer = null;
					}
					
					soStorage.save("http://d.socdm.com/adsv/v1");
					medibaStorage.save("http://adc.medibaad.com");
				}
			});
		}
		
		@JavascriptInterface
		public void appClose() {
			// Only the dismiss is posted to the handler; the listener call runs right away on the
			// bridge thread, so it comes before the window closes. This is the only bridge close
			// that passes true.
			window.handler.post(new AppCloseRunnable(this));
			if(listener != null){
				listener.onInterstitialClose(true);
			}
		}
		
		@JavascriptInterface
		public void adgInterstitalCancel(){
			// Same flow as appClose, but reports false to the listener.
			window.handler.post(new CancelRunnable(this));
			if(listener != null){
				listener.onInterstitialClose(false);
			}
		}
		
		@JavascriptInterface
		public void adClose() {
			// Same flow as adgInterstitalCancel: queues the dismiss and reports false.
			window.handler.post(new CloseWindowRunnable(this));
			if(listener != null){
				listener.onInterstitialClose(false);
			}
		}
		
	}
	

    /**
     * ADG setting parameter
     * @param context
     * @return String
     */
    final String buildRequestUrl(Context context) {
        // Stays null if any step below throws, for example an unknown package name or a null
        // versionName passed to URLEncoder.encode.
        String url = null;
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            // Only these three values are URL-encoded as UTF-8; the other values are appended as
            // they are.
            final String appname = URLEncoder.encode(packageManager.getApplicationLabel(context.getApplicationInfo()).toString(), "utf-8");
            final String appbundle = URLEncoder.encode(context.getPackageName(), "utf-8");
            final String appver = URLEncoder.encode(packageInfo.versionName, "utf-8");

            final StringBuilder builder = new StringBuilder();
            // appendParam puts ? before the first pair and & before the rest, giving a query
            // string such as ?posall=SSPLOC&id=<spaceId>&sdktype=1&sdkver=1.5.1&... that is added
            // to the base URL.
            appendParam(builder, "posall", "SSPLOC");
            appendParam(builder, "id", spaceId);
            appendParam(builder, "sdktype", "1");
            appendParam(builder, "sdkver", "1.5.1");
            appendParam(builder, "appname", appname);
            appendParam(builder, "appbundle", appbundle);
            appendParam(builder, "appver", appver);

            // The advertising ID is sent only when the user has not opted out and the ID is
            // non-empty.
            if (!ADGUtils.AdID.getAdOptOut()) {
                final String adid = ADGUtils.AdID.getAdID();
                if(adid.length() > 0){
                    appendParam(builder, "advertising_id", adid);
                }
            }

            // For a Japanese default locale this gives lang=ja and locale=ja_JP; tz is a zone ID
            // such as Asia/Tokyo.
            String lang = Locale.getDefault().getLanguage();
            String locale = Locale.getDefault().toString();
            String tz = TimeZone.getDefault().getID();
            appendParam(builder, "lang", lang);
            appendParam(builder, "locale", locale);
            appendParam(builder, "tz", tz);
            // The payload comes from makePayLoad, which has completed by this point because
            // PayloadReadyListener calls this method; an empty payload is left out.
            final String payload = adTruthManager.getPayLoad();

            if (payload.length() > 0) {
                appendParam(builder, "payload", payload);
            }
            url = builder.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
    
    private static void appendParam(StringBuilder builder, String key, String value) {
        // A null or empty value drops the whole pair, key included.
        if (value == null || value.length() <= 0) {
            return;
        }
        try {
            final String param;
            // The separator depends only on the builder's length, so the first pair actually
            // appended gets the ? even if earlier keys were skipped.
            if (builder.length() == 0) {
                param = "?";
            } else {
                param = "&";
            }
            builder.append(param).append(key).append("=").append(value);
        } catch (Exception e) {
            Log.e("ADG", "exception caught in ADG appendParam." + e.getMessage());
        }
    }
    
	private void startLoading(){
		// Loading order: sync storages, load the helper script, then request the payload now if
		// the advertising-ID lookup has finished, or later through AdIdReadyListener.
		if(webView != null){
			soStorage.sync("http://d.socdm.com/adsv/v1");
			medibaStorage.sync("http://adc.medibaad.com");
			adTruthManager.loadAdTruthJS();
			if (ADGUtils.AdID.isFinished()) {
				requestPayload();
			} else {
				ADGUtils.AdID.checkProcess(context, new AdIdReadyListener(this));
			}
	
			// Cancelling the earlier timer first keeps a single pending check, so each retry
			// restarts the five-second window rather than adding a second check.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			// checks after 5 seconds whether the ad has been loaded
			timer = new Timer();
			timer.schedule(new AdCheckTimerTask(this), 1000*5);
		}
	}
	

	/**
	 * Reached from startLoading or AdIdReadyListener; PayloadReadyListener continues the flow by
	 * building and loading the URL.
	 */
	final void requestPayload() {
		adTruthManager.makePayLoad(context, new PayloadReadyListener(this));
	}
	
	
	/**
	 * Nests the WebView in a ScrollView inside a RelativeLayout, all sized to the client area, and
	 * creates the cookie setup and both storage helpers that startLoading relies on.
	 */
	@SuppressLint("JavascriptInterface")
	private void setupWebView(){
		RelativeLayout layout = new RelativeLayout(context);
		setContentView(layout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ADGUtils.Displays.getClientSize(context).x, ADGUtils.Displays.getClientSize(context).y);
		layout.setLayoutParams(params);
		
		scrollView = new ScrollView(context);
		scrollView.setLayoutParams(params);
		
		webView = new WebView(context);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(ADGUtils.Displays.getClientSize(context).x, ADGUtils.Displays.getClientSize(context).y));
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.clearCache(true);
		// With multiple-window support on, pages that open new windows go through
		// ADGWebChromeClient.onCreateWindow.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ADGWebViewClient());
		webView.setWebChromeClient(new ADGWebChromeClient());
		// Page script reaches the AndroidBridge methods through the JavaScript name given here.
		webView.addJavascriptInterface(new AndroidBridge(), "medibaappsdk");
		webView.setVisibility(View.VISIBLE);
		
		int alpha = 0;
        // Above API 15 the background is fully transparent; on API 15 and below it is black at
        // alpha 126 of 255, a little under half opacity.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            alpha = 0;
        }
        else{
            alpha = 126;
        }
		
        webView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
		scrollView.addView(webView);
		layout.addView(scrollView);
		// Stretches the WebView to at least the viewport height when the page is shorter.
		scrollView.setFillViewport(true);
		ADGUtils.Cookies.init(context);
		// Recreated on each call and stored statically, so the newest window's helpers replace any
		// earlier ones.
		soStorage = new ADGSOStorage(context);
		medibaStorage = new ADGMedibaStorage(context);
		layout.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Class which allow us to receive the event of a webview. 
	 *
	 */
	private class ADGWebViewClient extends WebViewClient {
        private ADGInterstitialWindow window;
        private ADGWebViewClient() {
            this.window = ADGInterstitialWindow.this;
        }
        
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
	        // Every navigation is blocked by returning true; a valid URL is opened outside this
	        // WebView, with the two listed pages going to ADGClickWebView and any other URL to an
	        // ACTION_VIEW intent.
	        if (URLUtil.isValidUrl(url)) {
	        	if(url.equals("http://medibaad.com/sp/privacy/index.html") || url.equals("http://www.scaleout.jp/optout/")){
	        		Intent i = new Intent(context, ADGClickWebView.class);
	                i.putExtra("url", url);
	        		context.startActivity(i);
	                webView.stopLoading();
	        	}
	        	else{
	                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                context.startActivity(i);
	                webView.stopLoading();
	        	}
	            
	            // A WebView made by onCreateWindow exists only to catch this first URL and is then
	            // destroyed; the ad's own WebView is kept.
	            if(!webView.equals(window.webView)){
	            	webView.destroy();
	            }
	        	
	        }
	        
	        return true;
	    }
	    
		@Override
        public void onPageFinished(WebView view, String url) {
			String title = view.getTitle();
            
            // A page title that contains 404 counts as a load failure, but only for the ad's own
            // WebView, not for popup views.
            boolean is404Page = false;
            if(title != null && title.indexOf("404") != -1){
            	is404Page = true;
            }
            
            // handleLoadError retries, and reports the failure once the retries run out.
            if(is404Page && view.equals(window.webView)){
				handleLoadError();
            }
        }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// adStatus is cleared even when a popup WebView reports the error, but only the ad's
			// own WebView triggers handleLoadError.
			adStatus = 0;
			if(view.equals(window.webView)){
				handleLoadError();
			}
		}

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels that load; if the ad page never calls adLoaded, the
            // five-second check treats it as failed.
            handler.cancel();
        }
	}
	

	/**
	 * With retryCount starting at 0, the first error sets it to 1 and reloads, the second sets it
	 * to 2 and reloads, and the third cancels the timer and reports checkFailed. No reload happens
	 * if adStatus is already 1.
	 */
	final void handleLoadError(){
		if (webView != null) {
			webView.stopLoading();
		}
		
		if (retryCount >= 2) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			
			if(listener != null){
				listener.onFailedToReceiveInterstitialAd("checkFailed", ADGConsts.ADGInterstitialADNWID.adg);
			}
			
		} else {
			retryCount++;
			if (adStatus != 1) {
				startLoading();
			}
		}
	}
	
	
	@Override
	public void dismiss(){
		// Cancelling the timer after dismissal keeps a pending check from reloading a closed
		// window.
		super.dismiss();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if(listener != null){
			listener.onInterstitialClose(false);
		}
	}
	
	
	/**
	 * Resets adStatus and rebuilds the WebView only if it is null; with no network,
	 * handleLoadError counts this attempt as a failed try.
	 */
	public void start(){
		adStatus = 0;
		if(webView == null){
			setupWebView();
		}
		
		if(ADGUtils.Networks.isNetworkConnected(context)){
			startLoading();
		}
		else{
			handleLoadError();
		}
	}
	
	
    /**
     * WebChromeClient which logs console messages and opens new windows in a separate WebView.
     *
     */
    private class ADGWebChromeClient extends WebChromeClient {
        private ADGInterstitialWindow window;
        private ADGWebChromeClient() {
            this.window = ADGInterstitialWindow.this;
        }
        @Override
        @SuppressLint("NewApi")
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Console output from the page goes to the debug log; returning true marks the message
            // as handled.
            Log.d("ADG", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Each new window gets its own WebView with an ADGWebViewClient, so its first
            // navigation opens outside the app and the view is destroyed in
            // shouldOverrideUrlLoading.
            WebView newView = new WebView(view.getContext());
            newView.setWebViewClient(window.new ADGWebViewClient());
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newView);
            resultMsg.sendToTarget();
            boolean res = super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            // On API 19 true is always returned; on other versions the superclass result is
            // returned.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                return true;
            else
                return res;
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page exceeds its quota, it grants twice the estimated size; for example,
            // an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }    
}
