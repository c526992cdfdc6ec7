/*
 * Decides after a load whether the web view holds an ad. Any URL other than null or about:blank
 * counts as an ad; otherwise the banner's failureCount rises before noAd is called. A null
 * listener only skips the callback.
 */
package com.socdm.d.adgeneration;

import android.webkit.WebView;

class CheckAdRunnable implements Runnable {

	private final ADG adg;
	private final WebView webView;
	private final ADG.AdCheckListener listener;

	CheckAdRunnable(final ADG adg, final WebView webView, final ADG.AdCheckListener listener) {
		this.adg = adg;
		this.webView = webView;
		this.listener = listener;
	}

	@Override
	public void run() {
		final String url = this.webView.getUrl();
		if (url != null && !url.equals("about:blank")) {
			if (this.listener != null) {
				this.listener.isAd();
			}
		} else {
			++this.adg.failureCount;
			if (this.listener != null) {
				this.listener.noAd();
			}
		}
	}
}
