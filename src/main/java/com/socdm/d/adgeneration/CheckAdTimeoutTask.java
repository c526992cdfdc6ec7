/*
 * Fires on the timer's thread and posts a check to the banner's handler, which reports failure
 * unless adLoadState is 1.
 */
package com.socdm.d.adgeneration;

import java.util.TimerTask;

class CheckAdTimeoutTask extends TimerTask {

	private final ADG adg;

	CheckAdTimeoutTask(final ADG adg) {
		this.adg = adg;
	}

	@Override
	public void run() {
		this.adg.handler.post(new Runnable() {
			@Override
			public void run() {
				if (adg.adLoadState != 1) {
					adg.handleLoadFailure();
				}
			}
		});
	}
}
