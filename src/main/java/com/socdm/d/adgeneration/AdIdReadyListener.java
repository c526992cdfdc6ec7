/*
 * Called when the advertising-ID lookup finishes; it continues loading by asking the window to
 * request its payload.
 */
package com.socdm.d.adgeneration;

class AdIdReadyListener implements ADGUtils.AdID.ProcessListener{

	private ADGInterstitialWindow window;
	
	AdIdReadyListener(ADGInterstitialWindow inWindow){
		window = inWindow;
	}
	
	
	@Override
	public void finishProcess() {
		window.requestPayload();
	}

}
