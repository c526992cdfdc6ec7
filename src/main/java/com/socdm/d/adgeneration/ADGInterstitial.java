/*
 * Requests interstitial ads for a location ID and rations how often they appear, keeping
 * per-location show counters in memory and in SharedPreferences as "remaining,interval" strings.
 * requestAd decides from those counters whether a call may show an ad. For the adg network it
 * opens an ADGInterstitialWindow; for millennial it loads ADGMillennialWrapper by reflection.
 * Network callbacks go through an internal listener that clears the busy flag, updates the
 * counters and forwards events to the caller's listener. Settings must be non-empty before a load
 * call does anything, and a load call must run before showADGInterstitial can find a window.
 */
package com.socdm.d.adgeneration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;
import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialMode;
import com.socdm.d.adgeneration.ADGConsts.ADGMiddleware;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ADGInterstitial {
	Context context;
	private ADGInterstitialListener internalListener;
	protected ADGInterstitialListener listener;
	/**
	 * Frequency state for one location ID: remaining counts load calls since the last shown ad,
	 * interval is how many calls are skipped between shows, and persistent decides whether
	 * saveState writes the entry.
	 */
	private class ADGAdShowCounts{
		private int remaining = 0;
		private int interval = 0;
		private boolean persistent;
		public ADGAdShowCounts(int remaining, int interval, boolean persistent){
			this.remaining = remaining;
			this.interval = interval;
			this.persistent = persistent;
		}
		public ADGAdShowCounts(int interval, boolean persistent){
			this.remaining = 0;
			this.interval = interval;
			this.persistent = persistent;
		}
	}
	
	//Mediator Wrapper
	Object wrapper = null;
	/**
	 * Keyed by location ID string, holding ADGAdShowCounts values; loadState replaces it with the
	 * stored entries.
	 */
	HashMap showCounts = null;
	ADGInterstitialWindow popUpWindow;
	private HashMap settings = null;
	private ADGConsts.ADGInterstitialADNWID adNetworkId;
	private ADGConsts.ADGInterstitialMode mode;
	/**
	 * Passed as an argument to the wrapper's loadRequest; set by startGettingLocation and cleared
	 * by finishGettingLocation.
	 */
	private Boolean gettingLocation = false;
	/**
	 * Set only by the internal listener's two-argument receive callback and cleared when a new adg
	 * request starts; showADGInterstitial reads it to decide whether the window may be presented.
	 */
	boolean adReceived = false;
	int retryCount = 0;
	/**
	 * Delay in milliseconds for the Handler in showADGInterstitial: 5 for the first check, 1000
	 * for each retry.
	 */
	int retryDelay = 5;
	
	/**
	 * Busy flag: while it is true, requestAd changes nothing, not even the show counters.
	 */
	boolean requesting = false;
	private Timer timer = null;
	
	private ADGConsts.ADGMiddleware middleware = ADGConsts.ADGMiddleware.none;

    /**
     * コンストラクタ。
     * 
     * @param context
     *            コンテキスト
     */
	public ADGInterstitial(Context context) {
		this.context = context;
		this.settings  = new HashMap();
		this.showCounts = new HashMap();
		loadState();
	}
	
	/**
     * 前回アプリが終了するまでの間に何回表示されたか、頻度の設定内容を回復する。
     * 
     */
	private void loadState() {
		SharedPreferences myPrefs;
		myPrefs = this.context.getSharedPreferences("adginterstitialprefkey",
				Context.MODE_PRIVATE);
		// Each stored value is what saveState wrote, for example "2,3", which restores remaining 2
		// and interval 3; entries loaded here are marked persistent.
		HashMap map = (HashMap)myPrefs.getAll();
		showCounts = new HashMap();
		for(Object key : map.keySet()){
			String str =(String) map.get(key);
			String[] ary = str.split(",");
			if (!showCounts.containsKey(key)){
				ADGAdShowCounts adgSC = new ADGAdShowCounts(Integer.valueOf(ary[0]),Integer.valueOf(ary[1]), true);
				showCounts.put(key, adgSC);
			}
		}
	}
	
	/**
     * Interstitial リクエストの終了処理を行う。
     * 内部処理としてリクエストに伴う設定や状態の初期化を行う。
     * 
     * @param currentADNWID
     *            リクエストを終了する対象Adnetwork
     */
	private void onRequestFinished(ADGConsts.ADGInterstitialADNWID currentADNWID) {
		// Only the millennial path starts the 15 second timer, so only that network needs it
		// cancelled.
		requesting = false;
		if(currentADNWID == ADGInterstitialADNWID.millennial){
			cancelTimer();
		}
	}

    /**
     * Wrapper例外の処理を行う。
     * 
     * @param e
     *            例外
     */
	private void handleWrapperError(Exception e) {
		// Dropping the wrapper makes the next initWrapper load a fresh instance, and finishing the
		// request clears the busy flag so later loads are not blocked.
		Log.d("ADG", "Wrapper access Error:" + e.getMessage());
		wrapper = null;
		onRequestFinished(ADGInterstitialADNWID.millennial);
	}

    /**
     * Interstitial リクエストを行う。
     * 内部処理としてViewの生成、そのViewでのリクエスト呼出しを行う。
     * 
     * @param locationID
     *            ロケーションID
     * @param showInterval
     *            広告の表示頻度
     */
	private void requestAd(String locationID, int showInterval, boolean persistent) {
		// With no settings the call returns without touching counters or starting a request.
		if (this.settings.size() > 0) {
			ADGAdShowCounts counts;
			// A known location ID keeps its stored interval and persistence, so the showInterval
			// and persistent arguments only take effect the first time an ID is seen.
			if (this.showCounts.containsKey(locationID)) {
				counts = (ADGAdShowCounts) this.showCounts.get(locationID);
			} else {
				counts = new ADGAdShowCounts(showInterval, persistent);
				this.showCounts.put(locationID, counts);
				
			}

			// Interval 0 shows on every call. With interval 3 and remaining 0 the calls go 0→1,
			// 1→2, 2→3 without showing; the fourth sees 3 % 3 == 0, shows and resets to 0, so one
			// call in four requests an ad.
			boolean show = (counts.interval == 0);
			if (!show) {
				show = (counts.remaining != 0 && counts.remaining % counts.interval == 0);
			}
			if (!requesting) {
				if (show) {
					// A new listener is built for each request; it wraps the caller's listener,
					// which may be null.
					this.internalListener = new ADGInterstitialListener() {
						@Override
						public void onReceiveInterstitialAd() {
							onRequestFinished(ADGInterstitialADNWID.millennial);
						}

						@Override
						public void onFailedToReceiveInterstitialAd(String locationId,
                                ADGInterstitialADNWID currentAdNetworkId) {
							if (popUpWindow != null) {
								popUpWindow.dismiss();
								popUpWindow = null;
							}
							if(listener != null){
								listener.onFailedToReceiveInterstitialAd(locationId, currentAdNetworkId);
							}
							onRequestFinished(currentAdNetworkId);
						}

						// Rolls back the skip counter when a failure reports the key. For example,
						// with interval 3 a shown call sets remaining to 0, the decrement gives
						// -1, and wrapping to 3 lets the next call show again.
						@Override
						public void onFailedToReceiveInterstitialAd(String locationId,
                                ADGInterstitialADNWID currentAdNetworkId,
                                String keyName) {
							if (showCounts.containsKey(keyName)){
								ADGAdShowCounts counts = (ADGAdShowCounts)showCounts.get(keyName);
								boolean show = (counts.interval == 0);
								if (!show){
									counts.remaining--;
									if(counts.remaining < 0){
										counts.remaining = counts.interval;
									}
									showCounts.put(keyName, counts);
									saveState();
								}
							}
							if (popUpWindow != null) {
								popUpWindow.dismiss();
								popUpWindow = null;
							}
							if(listener != null){
								listener.onFailedToReceiveInterstitialAd(locationId, currentAdNetworkId);
							}
							onRequestFinished(currentAdNetworkId);
						}

						@Override
						public void onReceiveInterstitialAd(ADGInterstitialADNWID currentAdNetworkId, String locationId) {
							adReceived = true;
							if(listener != null){
								listener.onReceiveInterstitialAd();
							}
							onRequestFinished(currentAdNetworkId);
						}
						
						@Override
						public void onInterstitialClose(boolean closeBeforeWebView){
							if(listener != null){
								listener.onInterstitialClose(closeBeforeWebView);
							}
							popUpWindow = null;
						}
					};
					// Set before dispatch so a load made while this request is pending is ignored.
					requesting = true;
					
					// adNetworkId is set by the public load method that called this one.
					switch (this.adNetworkId) {
					case adg:
						// Cleared so a show call waits for this request's ad rather than an
						// earlier one.
						this.adReceived = false;
						
						if (this.popUpWindow != null) {
							this.popUpWindow.dismiss();
							this.popUpWindow = null;
						}
						
						String locationId = null;
						
						// The mode picks which settings key holds the adg location ID; without a
						// non-empty ID no window is made.
						if (this.mode == ADGInterstitialMode.interstitial) {
							locationId = (String) this.settings.get("adginterstitiallocationid");
						} else if (this.mode == ADGInterstitialMode.offerwall) {
							locationId = (String) this.settings.get("adgofferwalllocationid");
						}
						
						if (locationId != null && locationId.length() > 0) {
							
							this.popUpWindow = new ADGInterstitialWindow(
									this.context, locationId,
									this.internalListener, this.mode, this.middleware);
							
							// The window is created with clipping disabled and no focus;
							// showADGInterstitial later turns on focus and moves it.
							this.popUpWindow.setWindowLayoutMode(0, 0);
							this.popUpWindow.setClippingEnabled(false);
							this.popUpWindow.setFocusable(false);
							this.popUpWindow.setBackgroundDrawable(this.popUpWindow.getBackground());
							
							int size_x = ADGUtils.Displays.getClientSize(this.context).x;
							int size_y = ADGUtils.Displays.getClientSize(this.context).y;
							
							// Size and position are offset by the full client size, which places
							// the window away from the visible client area until
							// showADGInterstitial updates it to the client origin. The context
							// must be an Activity for the cast in the next line.
							this.popUpWindow.update(size_x, size_y, size_x, size_y);
							this.popUpWindow.showAtLocation(((Activity) this.context).getWindow().getDecorView(), Gravity.CENTER, size_x, size_y);
						}
						// For adg the busy flag clears as soon as the window is shown, before
						// the ad has loaded, or at once when the mode has no location ID.
						this.onRequestFinished(ADGConsts.ADGInterstitialADNWID.adg);
						break;
						
					case millennial:
						try {
							cancelTimer();
							this.timer = new Timer();
	
							// リクエストが15秒以内に終わらない場合は状態を初期化する
							this.timer.schedule(new TimerTask() {
								@Override
								public void run() {
									wrapper = null;
									onRequestFinished(ADGInterstitialADNWID.millennial);
								}
							}, 15000);
							
							String millennialapid = (String) this.settings
									.get("millennialapid");
							
							Method loadRequestMethod;
							// Without an app ID the request ends at once, which also cancels the
							// timer just scheduled.
							if (millennialapid != null && millennialapid.length() > 0) {
								// If initWrapper fails it has already called handleWrapperError,
								// so the busy flag is cleared.
								if (this.initWrapper()) {
									// The parameter types must match the wrapper's loadRequest
									// exactly; any reflection failure goes to handleWrapperError.
									loadRequestMethod = this.wrapper.getClass().getMethod("loadRequest",
											new Class[] { String.class,
													Context.class,
													ADGInterstitialListener.class,
													Boolean.class,
													ADGInterstitialADNWID.class, String.class });
									
									loadRequestMethod.invoke(this.wrapper, new Object[] {
											millennialapid, this.context, this.internalListener,
											this.gettingLocation, ADGInterstitialADNWID.millennial, locationID });
								}
							} else {
								this.onRequestFinished(ADGInterstitialADNWID.millennial);
							}
						} catch (NoSuchMethodException e) {
							this.handleWrapperError(e);
						} catch (IllegalArgumentException e) {
							this.handleWrapperError(e);
						} catch (IllegalAccessException e) {
							this.handleWrapperError(e);
						} catch (InvocationTargetException e) {
							this.handleWrapperError(e);
						}
						break;
					}
					// Reached on every shown call, whatever the request's outcome, so the next
					// interval starts counting from zero.
					counts.remaining = 0;
				} else {
					counts.remaining++;
				}
				this.showCounts.put(locationID, counts);
				// Written after every call that was not blocked by the busy flag.
				saveState();
			}
		}
	}

    /**
     * Wrapperの初期化を行う。
     *
     * @return 初期化に成功した場合、true
     */
	private boolean initWrapper() {
		// The wrapper is loaded by class name once and reused until an error clears it.
		if (this.wrapper == null) {
			try {
				this.wrapper = Class.forName(
						"com.socdm.d.adgeneration.ADGMillennialWrapper").newInstance();
				return true;
			} catch (InstantiationException e) {
				handleWrapperError(e);
			} catch (ClassNotFoundException e) {
				handleWrapperError(e);

			} catch (IllegalAccessException e) {
				handleWrapperError(e);
			}
			return false;
		} else {
			return true;
		}
	}

    /**
     * タイマーをキャンセルする。
     *
     */
	private void cancelTimer() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

    /**
     * 個々のアドネットワークに必要な設定を追加する。
     *
     * @param key　パラメータ名
     * @param value　パラメータ値
     */
	public void addSetting(String key, String value) {
		// Existing keys are not overwritten; call deleteSetting first to change a value.
		if (!this.settings.containsKey(key)) {
			this.settings.put(key, value);
		}
	}
	
	/**
     * adg インタースティシャル用の WebView を Close する。
     * 
     */
	public void closePopUpWindow() {
		if (this.popUpWindow != null) {
			if (this.popUpWindow.isShowing()) {
				this.popUpWindow.dismiss();
			}
			// The reference is dropped even when the window was not showing.
			this.popUpWindow = null;
		}
	}

    /**
     * 個々のアドネットワークに必要な設定を削除する.
     *
     * @param key
     *            　パラメータ名
     */
	public void deleteSetting(String key) {
		if (this.settings.containsKey(key)) {
			this.settings.remove(key);
		}
	}

    /**
     * 設定された位置情報取得モードを解除する。
     * 
     */
	public void finishGettingLocation() {
		this.gettingLocation = false;
	}

    /**
     * 個々のアドネットワークの設定を取得する
     * 
     * @return 個々のアドネットワークの設定
     */
	public HashMap getSettings() {
		// Returns the live map, so changes to it affect later requests.
		return this.settings;
	}
	
	
	/**
     * Interstitial リクエストを行う。
     * 内部処理としてViewの生成、そのViewでのリクエスト呼出しを行う。
     * 
     */
	public void loadInterstitialRequest(){
		// Interval 0 means every call to this overload may request an ad.
		loadInterstitialRequest("defautInterstital",0);
	}
	
	/**
     * Interstitial リクエストを行う。
     * 内部処理としてViewの生成、そのViewでのリクエスト呼出しを行う。
     * 
     * @param locationID
     *            ロケーションID
     * @param showInterval
     *            広告の表示頻度
     */
	public void loadInterstitialRequest(String locationID, int showInterval){
		loadInterstitialRequest(locationID, showInterval, true);
	}
	
	/**
     * Interstitial リクエストを行う。
     * 内部処理としてViewの生成、そのViewでのリクエスト呼出しを行う。
     * 
     * @param locationID
     *            ロケーションID
     * @param showInterval
     *            広告の表示頻度
     * @param save
     *            広告の表示頻度を端末へ保存するか否か
     */
	public void loadInterstitialRequest(String locationID, int showInterval, boolean save){
		// The mode is forced to interstitial, so the adg location ID comes from
		// "adginterstitiallocationid".
		this.adNetworkId = ADGInterstitialADNWID.adg;
		this.mode = ADGInterstitialMode.interstitial;
		this.requestAd(locationID, showInterval, save);
	}

    /**
     * Millennial リクエストを行う。
     * 内部処理として個々のアドネットワークSDKをロードし、そのWrapperに対するリクエスト呼出しを行う。
     * 
     */
	public void loadMillennialRequest(){
		loadMillennialRequest("defautInterstital",0);
	}
	
	/**
     * Millennial リクエストを行う。
     * 内部処理として個々のアドネットワークSDKをロードし、そのWrapperに対するリクエスト呼出しを行う。
     * 
     * @param locationID
     *            ロケーションID
     * @param showInterval
     *            広告の表示頻度
     */
	public void loadMillennialRequest(String locationID, int showInterval){
		loadMillennialRequest(locationID, showInterval, true);
	}
	
	/**
     * Millennial リクエストを行う。
     * 内部処理として個々のアドネットワークSDKをロードし、そのWrapperに対するリクエスト呼出しを行う。
     * 
     * @param locationID
     *            ロケーションID
     * @param showInterval
     *            広告の表示頻度
     * @param save
     *            広告の表示頻度を端末へ保存するか否か		
     */
	public void loadMillennialRequest(String locationID, int showInterval, boolean save){
		// The mode is left as set by an earlier adg call.
		this.adNetworkId = ADGInterstitialADNWID.millennial;
		this.requestAd(locationID, showInterval, save);
	}
	
    /**
     * Millennial 位置情報のリクエストをサスペンドする。
     * 内部処理としてWrapperに対するstopLocation呼出しを行う。
     * 
     */
	public void pauseLocation() {
		// Runs only after startGettingLocation and before finishGettingLocation.
		if (this.gettingLocation) {
			// The switch is on a constant, so the millennial case always runs.
			switch (ADGInterstitialADNWID.millennial) {
				case millennial:
					try {
						if (this.initWrapper()) {
							Method stopLocationMethod = this.wrapper.getClass().getMethod("stopLocation");
							stopLocationMethod.invoke(this.wrapper);
						}
					} catch (NoSuchMethodException e) {
						handleWrapperError(e);
					} catch (IllegalArgumentException e) {
						handleWrapperError(e);
					} catch (IllegalAccessException e) {
						handleWrapperError(e);
					} catch (InvocationTargetException e) {
						handleWrapperError(e);
					}
					break;
			}
		}
	}

    /**
     * Millennial 位置情報のリクエストを再開する。
     * 内部処理としてWrapperに対するresumeLocation呼出しを行う。
     * 
     */
	public void resumeLocation() {
		if (this.gettingLocation) {
			// The switch is on a constant, so the millennial case always runs.
			switch (ADGInterstitialADNWID.millennial) {
				case millennial:
					try {
						if (this.initWrapper()) {
							Method resumeLocationMethod = this.wrapper.getClass().getMethod("resumeLocation");
							resumeLocationMethod.invoke(this.wrapper);
						}
					} catch (NoSuchMethodException e) {
						handleWrapperError(e);
					} catch (IllegalArgumentException e) {
						handleWrapperError(e);
					} catch (IllegalAccessException e) {
						handleWrapperError(e);
					} catch (InvocationTargetException e) {
						handleWrapperError(e);
					}
					break;
			}
		}
	}

    /**
     * 何回表示されたのか、広告頻度の設定状況を保存する。
     * 
     */
	public void saveState() {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		// The local shadows the settings field; it names the same preferences file that loadState
		// reads.
		settings = this.context.getSharedPreferences("adginterstitialprefkey",
				Context.MODE_PRIVATE);
		editor = settings.edit();
		ADGAdShowCounts adgSC;
		for(Object key : this.showCounts.keySet()){
			adgSC = (ADGAdShowCounts)this.showCounts.get(key);
			// Non-persistent entries stay in memory only and are lost when the object is
			// recreated.
			if (adgSC.persistent){
				editor.putString((String)key,   adgSC.remaining + "," +adgSC.interval );
			}
		}
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

    /**
     * インタースティシャルのイベントを取得するリスナーをセットする。
     * 
     * @param listener
     *            インタースティシャルのイベントを取得するリスナー
     */
	public void setListener(ADGInterstitialListener listener) {
		// A null argument is ignored, so a listener once set cannot be cleared here.
		if (listener != null) {
			this.listener = listener;
		}
	}
	
    /**
     * ミドルウェアの設定
     * 
     */
	public void setMiddleWare(ADGMiddleware middleware) {
		// Only windows created after this call receive the new middleware.
		this.middleware  = middleware ;
	}

    /**
     * 個々のアドネットワークの設定をセットする
     * 
     * @param settings
     *            個々のアドネットワークの設定
     */
	public void setSettings(HashMap settings) {
		// Replaces the map wholesale; requestAd does nothing while it is empty.
		this.settings = settings;
	}

    /**
     * adg インタースティシャルの表示処理を行う。
     * 内部処理としてadg インタースティシャルの WebView を開きロードされているweb信号の表示処理を実行する。
     * 
     * @param delayNeeded
     *            true の場合は受信済みの広告を即時表示し、false の場合は遅延させて表示を試みる
     */
	public boolean showADGInterstitial(boolean delayNeeded) {
		
		// A count of zero means a fresh call rather than a retry, so the first check waits only 5
		// ms.
		if (this.retryCount == 0) {
			this.retryDelay = 5;
		}
		
		// Five retries is the cap, and a window must exist from an earlier adg request.
		boolean canShow = (this.popUpWindow != null);
		
		if (canShow) {
			canShow = (this.retryCount < 5);
		}
		
		if (canShow) {
			String locationId = null;
			
			if (this.mode == ADGInterstitialMode.interstitial) {
				locationId = (String) this.settings.get("adginterstitiallocationid");
				
			} else if (this.mode == ADGInterstitialMode.offerwall) {
				locationId = (String) this.settings.get("adgofferwalllocationid");
			}
			
			canShow = (locationId != null) && (locationId.length() > 0);

			if (canShow) {
				
				// With delayNeeded the result says whether the ad was shown now; otherwise it only
				// says that polling started, since the check runs later.
				if (delayNeeded) {
					canShow = this.adReceived;
					if (canShow) {
						Point clientSize = ADGUtils.Displays.getClientSize(ADGInterstitial.this.context);
						Point clientOrigin = ADGUtils.Displays.getClientOrigin(ADGInterstitial.this.context);
						
						ADGInterstitial.this.popUpWindow.setFocusable(true);
						ADGInterstitial.this.popUpWindow.update(clientOrigin.x, clientOrigin.y, clientSize.x, clientSize.y);
					}
					
				} else {
					// Handler with no argument binds to the calling thread's Looper, so this must
					// run on a thread that has one, such as the main thread.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (ADGInterstitial.this.adReceived && ADGInterstitial.this.popUpWindow != null) {
								ADGInterstitial.this.retryCount = 0;
								Point clientSize = ADGUtils.Displays.getClientSize(ADGInterstitial.this.context);
								Point clientOrigin = ADGUtils.Displays.getClientOrigin(ADGInterstitial.this.context);
								
								ADGInterstitial.this.popUpWindow.setFocusable(true);
								// This path widens the window by 20 pixels beyond the client
								// width; the immediate path above uses the exact width.
								ADGInterstitial.this.popUpWindow.update(clientOrigin.x, clientOrigin.y, clientSize.x + 20, clientSize.y);
								
							} else if (ADGInterstitial.this.retryCount < 5) {
								ADGInterstitial.this.retryCount ++;
								ADGInterstitial.this.retryDelay = 1000;
								
								ADGInterstitial.this.showADGInterstitial(false);
							}
						}
					}, this.retryDelay);
				}
			}
			
		} else {
			// Resetting here makes the next call start again with the 5 ms delay.
			this.retryCount = 0;
		}
		
		return canShow;
	}

    /**
     * 位置情報取得モードを設定する。
     * 
     */
	public void startGettingLocation() {
		// The flag is set before the wrapper call and stays true even when that call fails.
		this.gettingLocation = true;
		switch (ADGInterstitialADNWID.millennial) {
			case millennial:
				try {
					if (this.initWrapper()) {
						Method startGettingLocationMethod = this.wrapper.getClass().getMethod("startGettingLocation", Context.class);
						startGettingLocationMethod.invoke(this.wrapper, this.context);
					}
				} catch (NoSuchMethodException e) {
					handleWrapperError(e);
				} catch (IllegalArgumentException e) {
					handleWrapperError(e);
				} catch (IllegalAccessException e) {
					handleWrapperError(e);
				} catch (InvocationTargetException e) {
					handleWrapperError(e);
				}
				break;
		}
	}
}
