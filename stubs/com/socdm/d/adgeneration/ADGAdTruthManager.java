/*
 * Stand-in for the AdTruth device-recognition client, an outside ad service whose script and
 * server can't be had. It makes no payload, so ad requests go out without the optional payload
 * parameter.
 */
package com.socdm.d.adgeneration;

import android.content.Context;

import java.util.EventListener;

class ADGAdTruthManager {

	interface ProcessListener extends EventListener {
		void finishProcess();
	}

	String getPayLoad() {
		return "";
	}

	void loadAdTruthJS() {
	}

	void makePayLoad(final Context context, final ProcessListener listener) {
		listener.finishProcess();
	}
}
