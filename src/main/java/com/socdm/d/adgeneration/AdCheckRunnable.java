/*
 * Runs on the window's handler thread when the five-second check fires, and treats an ad not yet
 * loaded as a load error.
 */
package com.socdm.d.adgeneration;

import android.util.Log;

class AdCheckRunnable implements Runnable{
	AdCheckTimerTask task;
	AdCheckRunnable(AdCheckTimerTask inTask){
		task = inTask;
	}
	
	
	@Override
	public void run() {
		Log.d("ADG", "adCheckTask");
		if(task.window.adStatus != 1){
			Log.i("ADG", "adStatus!=1");
			task.window.handleLoadError();
		}
	}
}
