/*
 * Last step of loading: once the payload is ready, it builds the request URL and loads it into the
 * window's WebView. If getGooglePSSet is false and middleware is none, it only logs a warning and
 * loads nothing.
 */
package com.socdm.d.adgeneration;

class PayloadReadyListener implements ADGAdTruthManager.ProcessListener{

	private ADGInterstitialWindow window;
	
	PayloadReadyListener(ADGInterstitialWindow inWindow){
		window = inWindow;
	}
	
	
	@Override
	public void finishProcess() {
		try{
			if(!ADGUtils.AdID.getGooglePSSet() && (window.middleware == ADGConsts.ADGMiddleware.none)) {
				ADGLogger.w("ADG", "Please get the Google Play Services SDK to show ads");
			}
			else {
				ADGInterstitialWindow.loadedUrl = "https://d.socdm.com/adsv/v1" + window.buildRequestUrl(window.context);
				// Loading about:blank first clears the previous page before the ad URL loads.
				window.webView.loadUrl("about:blank");
				window.webView.loadUrl(ADGInterstitialWindow.loadedUrl);
			}
		}
		catch(NullPointerException e){
			
		}
	}
	
	
}
