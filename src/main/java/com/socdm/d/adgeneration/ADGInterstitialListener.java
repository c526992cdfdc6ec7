package com.socdm.d.adgeneration;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;

/**
 * Callbacks for interstitial requests. Only the two abstract methods must be implemented. The
 * other overloads do nothing by default.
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
	}
    
    /**
     * インタースティシャルの入手に成功した際の処理。
     *
     */
    public abstract void onReceiveInterstitialAd();


}
