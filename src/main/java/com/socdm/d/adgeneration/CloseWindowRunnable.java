/*
 * Dismisses the window held in the static windowInstance; the bridge passed in is unused.
 */
package com.socdm.d.adgeneration;

class CloseWindowRunnable implements Runnable{
	
    CloseWindowRunnable(ADGInterstitialWindow.AndroidBridge inbridge) {
	}

	@Override
	public void run() {
		ADGInterstitialWindow.windowInstance.dismiss();
	}
}
