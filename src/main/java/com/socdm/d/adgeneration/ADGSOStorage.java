/*
 * Keeps cookies per URL in a SharedPreferences file, as a JSON string that holds the cookie map
 * and an expiry 30 days ahead. save reads the current cookies for the URL and overwrites the
 * stored entry, which renews its expiry. sync reads the entry back, deletes it once expired, and
 * otherwise sets each cookie with that same expiry. Subclasses choose the file name through the
 * protected constructor.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Keeps an ad server's cookies in SharedPreferences, so that they outlive a reset of the WebView
 * cookie store. save copies them after an ad has loaded; sync writes them back before a request.
 */
class ADGSOStorage {

	private static final int VALID_DAYS = 30;
	private static final String COOKIES_KEY = "cookies";
	private static final String EXPIRES_KEY = "expires";

	private final SharedPreferences preferences;

	ADGSOStorage(final Context context) {
		this(context, "adgsostorage");
	}

	protected ADGSOStorage(final Context context, final String preferencesName) {
		this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	void save(final String url) {
		final JSONObject cookies = ADGUtils.Jsons.cookie2json(url);
		// When there are no cookies the earlier entry is left in place, so an empty cookie jar
		// never erases what was kept.
		if (cookies == null || cookies.length() == 0) {
			return;
		}
		final JSONObject stored = new JSONObject();
		ADGUtils.Jsons.put(stored, COOKIES_KEY, ADGUtils.Jsons.json2str(cookies));
		ADGUtils.Jsons.put(stored, EXPIRES_KEY, ADGUtils.Dates.formatDate(ADGUtils.Dates.addDates(VALID_DAYS)));
		this.preferences.edit().putString(url, ADGUtils.Jsons.json2str(stored)).commit();
	}

	void sync(final String url) {
		final JSONObject stored = ADGUtils.Jsons.str2json(this.preferences.getString(url, null));
		if (stored == null) {
			return;
		}
		final String expires = stored.optString(EXPIRES_KEY);
		// An expired entry is removed, so later syncs return at the first check.
		if (ADGUtils.Dates.isPast(expires)) {
			this.preferences.edit().remove(url).commit();
			return;
		}
		final JSONObject cookies = ADGUtils.Jsons.str2json(stored.optString(COOKIES_KEY));
		if (cookies == null) {
			return;
		}
		final Iterator<String> names = cookies.keys();
		while (names.hasNext()) {
			final String name = names.next();
			// The stored expiry string becomes each cookie's expiry.
			ADGUtils.Cookies.setCookie(url, name, cookies.optString(name), expires);
		}
	}
}
