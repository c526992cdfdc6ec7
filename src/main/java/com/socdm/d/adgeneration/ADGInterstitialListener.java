package com.socdm.d.adgeneration;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;

/**
 * Callbacks for interstitial requests. Only the two abstract methods must be implemented. By
 * default the overloads with more arguments pass their event on to them, and onInterstitialClose
 * does nothing.
 */
public abstract class ADGInterstitialListener {

    /**
     * インタースティシャルの入手に失敗した際の処理。
	 * 
	 * @param locationId
	 *            ロケーションID
	 * @param currentAdNetworkId
	 *            リクエストに失敗したADNW
	 */
    public abstract void onFailedToReceiveInterstitialAd(String locationId,
            ADGInterstitialADNWID currentAdNetworkId);
    
    /**
     * インタースティシャルの入手に失敗した際の処理。
	 * 
	 * @param locationId
	 *            ロケーションID
	 * @param currentAdNetworkId
	 *            リクエストに失敗したADNW
	 * @param keyName
	 *            リクエストロケーションID名
	 */
	public void onFailedToReceiveInterstitialAd(String locationId,
                                                ADGInterstitialADNWID currentAdNetworkId,
                                                String keyName) {
		onFailedToReceiveInterstitialAd(locationId, currentAdNetworkId);
	};

    /**
     * インタースティシャルが閉じた際の処理。
     *
     */
    public void onInterstitialClose(boolean closeBeforeWebView){
    }

    /**
     * インタースティシャルの入手に成功した際の処理。
	 * 
	 */
    public void onReceiveInterstitialAd(ADGInterstitialADNWID currentAdNetworkId,
                                        String locationId) {
		onReceiveInterstitialAd();
	}
    
    /**
     * インタースティシャルの入手に成功した際の処理。
     *
     */
    public abstract void onReceiveInterstitialAd();


}
