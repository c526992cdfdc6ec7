/*
 * Passes warning and info messages, with their tags, straight to Android's Log.
 */
package com.socdm.d.adgeneration;

import android.util.Log;

class ADGLogger {

	static void w(final String tag, final String msg) {
		Log.w(tag, msg);
	}

	static void i(final String tag, final String msg) {
		Log.i(tag, msg);
	}
}
