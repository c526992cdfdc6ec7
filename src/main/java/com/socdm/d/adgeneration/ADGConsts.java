/*
 * Enumerations for the middleware, the interstitial ad network and the interstitial display mode.
 */
package com.socdm.d.adgeneration;

public class ADGConsts {

	public enum ADGMiddleware {
		none,
		cocos2dx
	}

	public enum ADGInterstitialADNWID {
		adg,
		millennial
	}

	public enum ADGInterstitialMode {
		interstitial,
		offerwall
	}
}
