package com.socdm.d.adgeneration;

/**
 * Callbacks of the banner (ADG). Only onReceiveAd must be implemented; the others do nothing by
 * default.
 */
public abstract class ADGListener {

	public abstract void onReceiveAd();

	public void onFailedToReceiveAd() {
	}

	public void onInternalBrowserOpen() {
	}

	public void onInternalBrowserClose() {
	}
}
