package com.socdm.d.adgeneration;

import android.content.Context;

/**
 * The cookie storage of the partner ad server; only its preferences differ from ADGSOStorage.
 */
class ADGMedibaStorage extends ADGSOStorage {

	ADGMedibaStorage(final Context context) {
		// Its own preferences name keeps these cookies apart from ADGSOStorage's.
		super(context, "adgmedibastorage");
	}
}
