/*
 * On each timer tick, posts a RotateRunnable for the banner to its handler.
 */
package com.socdm.d.adgeneration;

import java.util.TimerTask;

class RotationTask extends TimerTask {

	final ADG adg;

	RotationTask(final ADG adg) {
		this.adg = adg;
	}

	@Override
	public void run() {
		this.adg.handler.post(new RotateRunnable(this));
	}
}
