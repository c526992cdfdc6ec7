/*
 * Ignores its bridge argument and dismisses the window held in windowInstance.
 */
package com.socdm.d.adgeneration;

class CancelRunnable implements Runnable{
	
    CancelRunnable(ADGInterstitialWindow.AndroidBridge inbridge) {
	}

	@Override
	public void run() {
		ADGInterstitialWindow.windowInstance.dismiss();
	}
}
