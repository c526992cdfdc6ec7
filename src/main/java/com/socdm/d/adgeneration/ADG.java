/*
 * Shows a banner ad in a frame that holds two WebViews: one is shown and the other is kept for the
 * next ad, and activeIndex picks between them. A load first builds a query string from app, locale
 * and ad-id data. It waits for the ad-id and payload steps, then loads the ad page into one view.
 * The page reports back through AndroidBridge, whose calls are posted to the handler thread. The
 * page can also ask for rotation, where a preload timer fills the hidden view before a rotate
 * timer fires a swap. Errors, pages with a 404 title and no-network cases go through
 * handleLoadFailure, and window visibility starts and stops loading.
 */
package com.socdm.d.adgeneration;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.util.TypedValue;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.net.URLEncoder;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ADG extends FrameLayout {
	
	/**
	 * Sizes are in dp and become pixels through dpToPx when used as layout params.
	 */
	public enum AdFrameSize {
		SP(320, 50),
		TABLET(728, 90),
		LARGE(320, 100),
		RECT(300, 250),
		FREE(0, 0);
		
		private int width;
		private int height;
		
		private AdFrameSize(final int width, final int height) {
			this.width  = width;
			this.height = height;
		}
		
		public final int getHeight() {
			return this.height;
		}
		public final int getWidth() {
			return this.width;
		}
		
		/**
		 * Only FREE takes a new size; other constants ignore the arguments and return themselves.
		 * Enum constants are shared, so resizing FREE changes it for every user in the process.
		 */
		public final AdFrameSize setSize(final int width, final int height) {
			if (this.name().equals("FREE")) {
				this.width  = width;
				this.height = height;
			}
			return this;
		}
	};
	
	protected Context context;
	protected WebView[] webViews;
	protected AdFrameSize adFrameSize = AdFrameSize.SP;
	/**
	 * Bound to the thread that constructs the view; bridge callbacks, which arrive on another
	 * thread, post through it.
	 */
	protected Handler handler = new Handler();
	/**
	 * Static, and reassigned on every initWebViews call, so all ADG instances share the most
	 * recently created storage objects.
	 */
	protected static ADGSOStorage soStorage;
	protected static ADGMedibaStorage medibaStorage;
	protected ADGListener adListener;

	private String locationId;
	private int backgroundColor = Color.TRANSPARENT;
	private ADGMraid mraid;
	private boolean hasInternetPermission;
	private boolean hasNetworkStatePermission;
	private int failCount;
	
	int rotationInterval;
	/**
	 * Milliseconds before a rotation at which the hidden view starts preloading.
	 */
	int rotationMargin = 8000;
	/**
	 * 1 means the page reported adLoaded; failure paths set it back to 0.
	 */
	int adLoadState;
	private Timer rotateTimer = null;
	private Timer preloadTimer = null;
	private Timer timeoutTimer = null;
	int activeIndex = 0;
	boolean rotationEnabled = true;
	private boolean internalBrowserOpened = false;
	/**
	 * Slot the current request targets, so failure handling stops and retries that view rather
	 * than whichever is shown.
	 */
	int loadingIndex = 0;
	int failureCount = 0;
	boolean initialLoad = true;
	ADGConsts.ADGMiddleware middleware = ADGConsts.ADGMiddleware.none;
	private ADGAdTruthManager adTruthManager = null;
	
	/**
	 * Slot 0 is built visible and slot 1 hidden. Slot 1 is then switched from GONE to INVISIBLE,
	 * so it keeps its layout space. The ad-truth manager is created only after both views exist,
	 * but it is first used in requestAd.
	 */
	public ADG(final Context ct) {
		super(ct);
		context = ct;
		this.webViews = new WebView[2];
		
		ADGUtils.AdID.initAdIdThread(context);
		this.initWebViews(true);
		this.initWebViews(false);
		if (this.webViews[1] != null) {
			this.webViews[1].setVisibility(View.INVISIBLE);
		}

		adTruthManager = new ADGAdTruthManager();
    }
    
    /**
     * Returns a query string that starts with "?", which loadWithPayload appends to the base URL.
     * For example, location id "123" gives "?posall=SSPLOC&id=123&sdktype=1&...". Only the app
     * name, bundle and version are URL-encoded here. Any exception, such as missing package info,
     * makes the method return null.
     */
    private String buildRequestUrl(final Context context) {
    	String url = null;
		try {
			final PackageManager pm = context.getPackageManager();
			final PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
			final String appname = URLEncoder.encode(pm.getApplicationLabel(context.getApplicationInfo()).toString(), "utf-8");
			final String appbundle = URLEncoder.encode(context.getPackageName(), "utf-8");
			final String appver = URLEncoder.encode(pkgInfo.versionName, "utf-8");
			final StringBuilder sb = new StringBuilder();
			final String adId;
			
			append_request_param(sb, "posall", "SSPLOC");
			append_request_param(sb, "id", this.getLocationId());
			append_request_param(sb, "sdktype", "1");
			append_request_param(sb, "sdkver", "1.5.1");
			append_request_param(sb, "appname", appname);
			append_request_param(sb, "appbundle", appbundle);
			append_request_param(sb, "appver", appver);
			
			// The advertising id is sent only when the user has not opted out and the id is
			// non-empty.
			if (!ADGUtils.AdID.getAdOptOut()) {
			    adId = ADGUtils.AdID.getAdID();
			    if (adId.length() > 0) {
			    	append_request_param(sb, "advertising_id", adId);
			    }
			}
			
			final String lang = Locale.getDefault().getLanguage();
			final String locale = Locale.getDefault().toString();
			final String timeZone = TimeZone.getDefault().getID();
			append_request_param(sb, "lang", lang);
			append_request_param(sb, "locale", locale);
			append_request_param(sb, "tz", timeZone);

			String payLoad = adTruthManager.getPayLoad();
			if (payLoad.length() > 0) {
				append_request_param(sb, "payload", payLoad);
			}

			url = sb.toString();
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}catch (final Exception e) {
			e.printStackTrace();
		}
		return url;
    }
    
    /**
     * A missing permission only logs and blocks the request. With no network, failure handling
     * runs only when the request targets the shown view, so a failed preload into the hidden view
     * leaves the retry counter alone. The actual loadUrl waits until the ad-id lookup has
     * finished.
     */
    private void requestAd(final WebView webView) {
    	boolean ready = true;
    	
    	if (!hasInternetPermission) {
    		ADGLogger.w("ADG", "INTERNET Permission missing in manifest");
    		ready = false;
    	}
    	if (!hasNetworkStatePermission) {
    		ADGLogger.w("ADG", "ACCESS_NETWORK_STATE Permission missing in manifest");
    		ready = false;
    	}
    	if (hasNetworkStatePermission && !ADGUtils.Networks.isNetworkConnected(context)){
        	ADGLogger.w("ADG","Need network connect");
    		adLoadState = 0;
        	if (this.loadingIndex == this.activeIndex) {
        		handleLoadFailure();
        	}
    		ready = false;
    	}

    	if (ready && webView != null) {
    		this.soStorage.sync("http://ad-server.example/adsv/v1");
    		this.medibaStorage.sync("http://adc.partner-ads.example");
    		this.adLoadState = 0;
    		this.adTruthManager.loadAdTruthJS();

			if (ADGUtils.AdID.isFinished()) {
				loadWithPayload(webView);
			} else {
				ADGUtils.AdID.checkProcess(context, new ADGUtils.AdID.ProcessListener() {
					@Override
					public void finishProcess() {
						loadWithPayload(webView);
					}
				});
			}

			// An earlier timeout is cancelled first, so at most one timeout task is pending, and a
			// new one is armed only for the shown view (10 s).
			if (timeoutTimer != null) {
              	timeoutTimer.cancel();
              	timeoutTimer = null;
            }
            if (webView == this.getCurrentWebView()) {
                try {
                	this.timeoutTimer = new Timer();
                	this.timeoutTimer.schedule(new CheckAdTimeoutTask(this), 10000);
                } catch (final IllegalStateException e) {}
            }
    	}
    }
    
    /**
     * Once failureCount reaches 5, the view is treated as having an ad without checking. Otherwise
     * CheckAdRunnable runs on the UI thread for an Activity context. Any other context gets noAd
     * at once.
     */
    final void checkAd(final WebView webView, final AdCheckListener listener) {
    	if(this.failureCount >= 5) {
    		if (listener != null) {
    			listener.isAd();
    		}
    	} else {
    		if (this.context instanceof Activity) {
    			((Activity)this.context).runOnUiThread(new CheckAdRunnable(this, webView, listener));
    		} else {
    			if (listener != null) {
    				listener.noAd();
    			}
    		}
    	}
    }

    /**
     * The first pair gets "?" and later pairs get "&". Null or empty values are dropped, and
     * values are appended as given, with no encoding here.
     */
    private static void append_request_param(final StringBuilder sb, final String key, final String value) {
    	if (value != null && value.length() > 0) {
    		try {
    			sb.append((sb.length()==0)?"?":"&").append(key).append("=").append(value);
    		} catch (final Exception e) {
    			Log.e("ADG", "exception caught in ADG append_request_param." + e.getMessage());
    		}
    	}
    }
    
    /**
     * Each call rechecks permissions, builds one WebView sized from the current adFrameSize and
     * exposes AndroidBridge to page script. It then stores the view in slot 0 (visible) or slot 1
     * (GONE). It also reinitialises cookies and recreates both static storage objects.
     */
    @SuppressLint("JavascriptInterface")
	private void initWebViews(final boolean visible) {
    	this.setBackgroundColor(this.backgroundColor);
    	this.hasInternetPermission = (this.context.checkCallingOrSelfPermission( Manifest.permission.INTERNET ) != PackageManager.PERMISSION_DENIED);
    	this.hasNetworkStatePermission = (this.context.checkCallingOrSelfPermission( Manifest.permission.ACCESS_NETWORK_STATE ) != PackageManager.PERMISSION_DENIED);
    	
        final WebView webView = new WebView(this.context);
        webView.setBackgroundColor(this.backgroundColor);
        webView.setLayoutParams(new LayoutParams(this.dpToPx(this.adFrameSize.getWidth()), this.dpToPx(this.adFrameSize.getHeight())));
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.clearCache(true);
        // Multiple windows must be enabled for pages that open new windows to reach onCreateWindow
        // in ADGWebChromeClient.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ADGWebViewClient());
        webView.setWebChromeClient(new ADGWebChromeClient());
        webView.addJavascriptInterface(new AndroidBridge(), "medibaappsdk");
        this.addView(webView);

        if(visible) {
        	webView.setVisibility(View.VISIBLE);
        } else {
        	webView.setVisibility(View.GONE);
        }
        this.webViews[visible?0:1] = webView;

		ADGUtils.Cookies.init(context);
        this.soStorage = new ADGSOStorage(this.context);
        this.medibaStorage = new ADGMedibaStorage(this.context);
    }

    /**
     * Page-script entry points; each only posts a Runnable, and all ADG state changes happen on
     * the handler's thread.
     */
    private class AndroidBridge {
    	private ADG adg = ADG.this;

    	// The page calls these on the WebView's bridge thread; each hands its work to the UI thread.
    	@JavascriptInterface
        public void adLoaded() {
        	adg.handler.post(new Runnable() {
        		@Override
        		public void run() {
		        	adg.adLoadState = 1;
		        	// A successful load resets the retry counter used by handleLoadFailure.
		        	adg.failCount = 0;
		            if (adg.adListener != null) {
		            	adg.adListener.onReceiveAd();
		            }
		          	// On the initial load the timeout is left running; afterwards a success
		          	// cancels it.
		          	if(!adg.initialLoad && adg.timeoutTimer != null) {
		           		adg.timeoutTimer.cancel();
		           		adg.timeoutTimer = null;
		           	}
		          	adg.soStorage.save("http://ad-server.example/adsv/v1");
		          	adg.medibaStorage.save("http://adc.partner-ads.example");
        		}
        	});
        }

    	@JavascriptInterface
        public void enableRotation(final int tmp_interval) {
        	adg.handler.post(new Runnable() {
        		@Override
        		public void run() {
		        	// Non-positive intervals are ignored, so the page can only start rotation with
		        	// a positive value.
		        	if(tmp_interval > 0) {
		        		adg.startRotation(tmp_interval);
		        	}
        		}
        	});
        }

    	@JavascriptInterface
        public void processMadMraidCommand(final String command) {
        	adg.handler.post(new Runnable() {
        		@Override
        		public void run() {
		        	// the command follows an 8 character prefix; parameters follow the "?"
		        	String cmd = command.substring(8);
		        	if (adg.mraid == null) {
		        		adg.mraid = new ADGMraid(adg);
		        	}

		            HashMap<String, String> parameters = null;
		    		if (cmd.indexOf("?") >= 0) {
		        		cmd = cmd.substring(0, cmd.indexOf("?"));
		    			// The offset 9 is the 8-character prefix plus the "?" itself. For example,
		    			// if the command name is 4 characters, the parameters start at index 8 + 4
		    			// + 1 = 13 of the original string.
		    			parameters = ADGMraid.parseParameters(command.substring(cmd.length() + 9));
		    		}

		    		adg.mraid.setMraidParameters(parameters);
		    		// The command always acts on the shown view, whichever view sent it.
		    		adg.mraid.executeCommand(cmd, adg.webViews[adg.activeIndex]);
        		}
        	});
    	}

    }
    
    /**
     * Clamps the interval: any positive value up to 15000 becomes 15000, and 60000 or more becomes
     * 60000. So 5000 becomes 15000, 30000 stays 30000, and 90000 becomes 60000. Timers are
     * scheduled only while rotationEnabled is true. The flag is then cleared, so repeated calls do
     * not restart timers until RotateRunnable or stop sets it again.
     */
    private void startRotation(final int tmp_interval) {
    	int interval = tmp_interval;
    	
    	if(interval > 0 && interval <= 15000) {
    		interval = 15000;
    	} else if(60000 <= interval) {
    		interval = 60000;
    	}
        this.rotationInterval = interval;
        
    	if( this.rotationEnabled ) {
    		this.rotationEnabled = false;
    		this.scheduleTimers(interval);
        }
    }

    /**
     * Nothing loads until the payload step calls back. Without Google Play services and with no
     * middleware set, it only logs and the view stays empty.
     */
    private void loadWithPayload(final WebView webView) {
		adTruthManager.makePayLoad(context, new ADGAdTruthManager.ProcessListener() {
			@Override
			public void finishProcess() {
				try {
					if (!ADGUtils.AdID.getGooglePSSet() && middleware == ADGConsts.ADGMiddleware.none) {
						ADGLogger.w("ADG", "Please get the Google Play services SDK to show ads");
					} else {
						webView.loadUrl("https://ad-server.example/adsv/v1" + buildRequestUrl(context));
					}
				} catch (NullPointerException e) {
					// Do nothing
				}
			}
		});
	}

    final void loadActiveWebView() {
    	// Set before requestAd so a failure during this load is handled against the shown slot.
    	loadingIndex = activeIndex;
		requestAd( webViews[activeIndex] );
	}

    /**
     * The preload fires interval minus rotationMargin ms later, clamped at 0, and loads an ad into
     * the slot that is not shown; the rotation fires at interval. For example, 15000 gives a
     * preload at 7000 ms and a rotation at 15000 ms. Any interval of 8000 or less preloads at
     * once.
     */
    final void scheduleTimers(final int interval) {

        if (this.preloadTimer != null) {
            this.preloadTimer.cancel();
            this.preloadTimer = null;
        }
        preloadTimer = new Timer();
        final int tmp_margin = interval - rotationMargin;
    	final int margin = tmp_margin<0 ? 0 : tmp_margin;
        this.preloadTimer.schedule(new TimerTask() {
        	@Override
			public void run() {
        		// Timer tasks run on a background thread, so the WebView work is posted back to
        		// the handler.
        		handler.post(new Runnable() {
        			@Override
					public void run() {
        				final int tmp_index = (activeIndex == 0) ? 1 : 0;
        				if (webViews[tmp_index] == null) {
        					initWebViews(false);
        				}
        				loadingIndex = tmp_index;
        				requestAd(webViews[tmp_index]);
                    }
                });
            }
        }, margin);

        if (this.rotateTimer != null) {
            this.rotateTimer.cancel();
            this.rotateTimer = null;
        }
        try {
            rotateTimer = new Timer();
            rotateTimer.schedule(new RotationTask(this), interval);
        } catch (final IllegalStateException e) {}
    }

    /**
     * failCount 0 becomes 1 and retries, 1 becomes 2 and retries, and at 2 it gives up. Giving up
     * cancels the timeout, stops rotation and calls onFailedToReceiveAd. Every retry also stops
     * rotation. A retry is skipped if an ad has already been reported loaded.
     */
    final void handleLoadFailure() {
    	if (webViews[loadingIndex] != null) {
    		webViews[loadingIndex].stopLoading();
    	}
        if (this.failCount >= 2) {
        	if (this.timeoutTimer != null) {
        		this.timeoutTimer.cancel();
        		this.timeoutTimer = null;
        	}
        	this.adRotateStop();
       		if (this.adListener != null) {
       			this.adListener.onFailedToReceiveAd();
            }
        } else {
            ++this.failCount;
            this.adRotateStop();
            if (this.adLoadState != 1) {
            	this.requestAd(webViews[loadingIndex]);
            }
        }
    }
    
    /**
     * A page whose title contains "404" is treated like a network error. Both hide the whole ADG
     * frame, but only the shown view triggers failure handling.
     */
    private class ADGWebViewClient extends WebViewClient {
    	private ADG adg = ADG.this;

    	@Override
    	public void onPageFinished(final WebView view, final String url) {
    		final String title = view.getTitle();
    		if (title != null && title.indexOf("404") != -1) {
    			adg.adLoadState = 0;
    			adg.adgViewGone();
    			if (view == adg.getCurrentWebView()) {
                    adg.handleLoadFailure();
                }
    		}
    	}

    	@Override
    	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
    		adg.adLoadState = 0;
            adg.adgViewGone();
            if (view == adg.getCurrentWebView()) {
                adg.handleLoadFailure();
            }
    	}

    	@Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

    	/**
    	 * Always returns true, so ad views never navigate themselves. Two fixed URLs open in
    	 * ADGClickWebView, with the URL passed as the "url" extra. Every other valid URL is handed
    	 * to the system through ACTION_VIEW, and invalid ones are ignored.
    	 */
    	@Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if(URLUtil.isValidUrl(url)) {
            	if(url.equals("http://partner-ads.example/sp/privacy/index.html") || url.equals("http://www.ad-vendor.example/optout/")) {
                	adg.internalBrowserOpened = true;
                	final Intent intent = new Intent(adg.context, ADGClickWebView.class);
                	intent.putExtra("url", url);
                	if (adg.adListener != null) {
                		adg.adListener.onInternalBrowserOpen();
                    }
                	adg.context.startActivity(intent);
                    view.stopLoading();
                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                adg.context.startActivity(intent);
	                view.stopLoading();
                }
            	// Windows made in onCreateWindow are not one of the two slots, so they are
            	// destroyed once their link is handed off.
            	if (!(view.equals(adg.webViews[0]) || view.equals(adg.webViews[1]))) {
            		view.destroy();
            	}
            }
            return true;
        }
    }
    
    private class ADGWebChromeClient extends WebChromeClient {
    	private ADG adg = ADG.this;

    	@SuppressLint("NewApi")
		@Override
    	public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
    		Log.d("ADG", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId() );
    		return true;
    	}
    	
    	/**
    	 * Gives the new window a bare WebView with the ad client, so its first navigation is
    	 * routed out by shouldOverrideUrlLoading. On KitKat true is returned whatever super
    	 * returns.
    	 */
    	@Override
        public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {
        	final WebView result = new WebView(view.getContext());
        	result.setWebViewClient(adg.new ADGWebViewClient());
        	((WebView.WebViewTransport)resultMsg.obj).setWebView(result);
        	resultMsg.sendToTarget();
        	final boolean rval = super.onCreateWindow(view, dialog, userGesture, resultMsg);
        	return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ? true : rval;
        }
    	
    }

    /**
     * For example, 320 dp at density 2.0 gives 640 px; the cast truncates any fraction.
     */
    protected final int dpToPx(final int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    protected final WebView getCurrentWebView() {
    	return this.webViews[this.activeIndex];
    }
    
    /**
     * Unlike stop, this leaves rotationEnabled false, so startRotation schedules nothing until the
     * flag is set again.
     */
    public void adRotateStop() {
        if (this.preloadTimer != null) {
            this.preloadTimer.cancel();
            this.preloadTimer = null;
        }
        if (this.rotateTimer != null) {
            this.rotateTimer.cancel();
            this.rotateTimer = null;
        }
        this.rotationEnabled = false;
    }

    public void adgViewGone() {
    	if (this.getVisibility() != View.GONE) {
    		this.setVisibility(View.GONE);
        }
    }
    
    public void adgViewVisible() {
    	if (this.getVisibility() != View.VISIBLE) {
            this.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reuses the last clamped interval and does nothing before any rotation has been requested.
     */
    public final void resumeRotation() {
		if (this.rotationInterval > 0) {
			startRotation(this.rotationInterval);
		}
    }
    
    public ADGListener getAdListener() {
		return this.adListener;
	}

    public String getLocationId() {
		return this.locationId;
	}

	/**
	 * Both the frame and its window must be visible. On the first load the shown slot is loaded.
	 * Later, if the shown view still has an ad, rotation restarts when an interval exists;
	 * otherwise the slot reloads. Any other visibility stops cookie sync and calls stop.
	 * failureCount is reset on every call.
	 */
	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		this.failureCount = 0;
		if (this.getVisibility() == View.VISIBLE && visibility == View.VISIBLE) {
			if (this.initialLoad) {
				loadActiveWebView();
			} else if (this.webViews[0] != null &&this.webViews[1] != null) {
				this.checkAd(this.webViews[this.activeIndex], new AdCheckListener() {
					@Override
					public void isAd() {
						if (rotationInterval > 0) {
							startRotation(rotationInterval);
						} else {
							loadActiveWebView();
						}
					}
					@Override
					public void noAd() {
						loadActiveWebView();
					}
				});
			}
			// The internal browser's close is reported the first time the window becomes visible
			// again after it was opened.
			if (internalBrowserOpened) {
            	if (this.adListener != null) {
            		this.adListener.onInternalBrowserClose();
                }
            	this.internalBrowserOpened = false;
            }
			ADGUtils.AdID.initAdIdThread(context);
		} else {
			ADGUtils.Cookies.stopSync();
			this.stop();
		}
		super.onWindowVisibilityChanged(visibility);
	}
    
    public void setAdBackGroundColor(final int tmp_backColor) {
        this.backgroundColor = tmp_backColor;
        this.setBackgroundColor(this.backgroundColor);
        if (this.webViews[0] != null) {
        	this.webViews[0].setBackgroundColor(this.backgroundColor);
        }
        if (this.webViews[1] != null) {
        	this.webViews[1].setBackgroundColor(this.backgroundColor);
        }
    }
    
    /**
     * Resizes existing views; views created later read adFrameSize in initWebViews.
     */
    public void setAdFrameSize(final AdFrameSize tmp_size) {
    	this.adFrameSize = tmp_size;
        if (this.webViews[0] != null) {
        	this.webViews[0].setLayoutParams(new LayoutParams(this.dpToPx(this.adFrameSize.getWidth()), this.dpToPx(this.adFrameSize.getHeight())));
        }
        if (this.webViews[1] != null) {
        	this.webViews[1].setLayoutParams(new LayoutParams(this.dpToPx(this.adFrameSize.getWidth()), this.dpToPx(this.adFrameSize.getHeight())));
        }
    }

    public void setAdListener(final ADGListener tmp_adlistener) {
    	this.adListener = tmp_adlistener;
    }
    
    /**
     * The path is applied only below KitKat; on later versions only database support is switched
     * on. Only views that exist now are affected.
     */
    public void setDatabasePath(final String databasePath) {

    	for (int i=0; i<2; i++) {
    		if (this.webViews[i] != null) {
    			this.webViews[i].getSettings().setDatabaseEnabled(true);
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    				this.webViews[i].getSettings().setDatabasePath(databasePath);
    			}
    		}
    	}

    }
    
    public void setLocationId(final String tmp_id) {
        this.locationId = tmp_id;
    }

    public void setMiddleware(final ADGConsts.ADGMiddleware tmp_middleware) {
        this.middleware = tmp_middleware;
    }
    
    /**
     * After finish both slots are null, so both views are rebuilt before loading.
     */
    public void start() {
    	this.adLoadState = 0;
    	if (webViews[0] == null || webViews[1] == null) {
    		this.initWebViews(true);
    		this.initWebViews(false);
    	}
		this.loadActiveWebView();
    }

    /**
     * Unlike adRotateStop, this sets rotationEnabled back to true, so a later startRotation
     * schedules timers again.
     */
    public void stop() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
        if (this.webViews[0] != null) {
        	this.webViews[0].stopLoading();
        }
        if (this.webViews[1] != null) {
        	this.webViews[1].stopLoading();
        }
        if (this.preloadTimer != null) {
            this.preloadTimer.cancel();
            this.preloadTimer = null;
        }
        if (this.rotateTimer != null) {
            this.rotateTimer.cancel();
            this.rotateTimer = null;
        }
        this.rotationEnabled = true;
    }

    /**
     * Leaves both slots null; start rebuilds them.
     */
    public void finish() {
        this.stop();
        for (int i = 0; i < 2; i++) {
            if (this.webViews[i] != null) {
                this.removeView(this.webViews[i]);
                this.webViews[i].destroy();
                this.webViews[i] = null;
            }
        }
    }

    /**
     * Result callbacks for checkAd.
     */
    public interface AdCheckListener extends EventListener {
        public abstract void isAd();
        public abstract void noAd();
    }

}
