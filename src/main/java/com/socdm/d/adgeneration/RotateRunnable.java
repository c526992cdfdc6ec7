/*
 * Runs when the rotate timer fires: it re-enables rotation and reschedules with the last interval,
 * then checks the hidden view and lets RotationCheckListener decide the swap.
 */
package com.socdm.d.adgeneration;

class RotateRunnable implements Runnable {

    private RotationTask owner;

    RotateRunnable(final RotationTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
		this.owner.adg.rotationEnabled = true;
		this.owner.adg.resumeRotation();
		if (this.owner.adg.webViews[0] != null && this.owner.adg.webViews[1] != null) {
			this.owner.adg.checkAd(this.owner.adg.webViews[(this.owner.adg.activeIndex != 0) ? 0 : 1], new RotationCheckListener(this.owner.adg));
		}
    }

}
