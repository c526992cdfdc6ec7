/*
 * Holds the parameters of an MRAID command and carries the command out. parseParameters turns a
 * query into a map, setMraidParameters keeps that map (an empty one for null), and executeCommand
 * reads from the kept map. Parameters must therefore be set before the command runs, and they stay
 * until they are replaced.
 */
package com.socdm.d.adgeneration;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Carries out the MRAID commands that the ad page sends through the bridge's
 * processMadMraidCommand.
 */
class ADGMraid {

	private final ADG adg;
	private HashMap<String, String> parameters = new HashMap<String, String>();

	ADGMraid(final ADG adg) {
		this.adg = adg;
	}

	/**
	 * Splits "k=v&k2=v2" into its URL-decoded pairs.
	 */
	static HashMap<String, String> parseParameters(final String query) {
		final HashMap<String, String> result = new HashMap<String, String>();
		for (final String pair : query.split("&")) {
			final int eq = pair.indexOf('=');
			// eq > 0 drops pairs with no '=' and pairs with an empty name; a later duplicate name
			// overwrites the earlier value.
			if (eq > 0) {
				try {
					result.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
				} catch (final UnsupportedEncodingException e) {
					ADGLogger.w("ADGMraid", "parameter not decoded: " + pair);
				}
			}
		}
		return result;
	}

	void setMraidParameters(final HashMap<String, String> parameters) {
		this.parameters = (parameters != null) ? parameters : new HashMap<String, String>();
	}

	/**
	 * The webView argument is not read; only "open" and "close" act, and every other command is
	 * logged.
	 */
	void executeCommand(final String command, final WebView webView) {
		if (command.equals("open")) {
			final String url = this.parameters.get("url");
			if (url != null) {
				// Opens the decoded url with an ACTION_VIEW intent through the banner's context;
				// with no url, open does nothing.
				this.adg.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		} else if (command.equals("close")) {
			this.adg.adgViewGone();
		} else {
			ADGLogger.i("ADGMraid", "unsupported command: " + command);
		}
	}
}
