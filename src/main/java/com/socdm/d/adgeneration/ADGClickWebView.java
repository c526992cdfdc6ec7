package com.socdm.d.adgeneration;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the privacy and opt-out pages that an ad links to, inside the app.
 */
public class ADGClickWebView extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WebView webView = new WebView(this);
		// With its own WebViewClient the WebView loads links itself instead of handing them to an
		// outside browser, so the page stays in this activity.
		webView.setWebViewClient(new WebViewClient());
		this.setContentView(webView);
		// The page comes from the "url" extra of the intent that started this activity.
		webView.loadUrl(this.getIntent().getStringExtra("url"));
	}
}
