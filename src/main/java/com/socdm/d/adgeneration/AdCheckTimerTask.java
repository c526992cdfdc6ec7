/*
 * Timer task whose only job, on the timer's background thread, is to post an AdCheckRunnable to
 * the window's handler.
 */
package com.socdm.d.adgeneration;

import java.util.TimerTask;

class AdCheckTimerTask extends TimerTask{

	final ADGInterstitialWindow window;
	
	AdCheckTimerTask(ADGInterstitialWindow inWindow){
		window = inWindow;
	}
	

	@Override
	public void run() {
		window.handler.post(new AdCheckRunnable(this));
	}
	
}
