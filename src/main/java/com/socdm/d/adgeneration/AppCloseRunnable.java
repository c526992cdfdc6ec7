/*
 * Dismisses whichever window windowInstance currently holds; the bridge argument is ignored.
 */
package com.socdm.d.adgeneration;

class AppCloseRunnable implements Runnable{
	
    AppCloseRunnable(ADGInterstitialWindow.AndroidBridge inbridge) {
	}
    
	@Override
	public void run() {
		ADGInterstitialWindow.windowInstance.dismiss();
	}
}
