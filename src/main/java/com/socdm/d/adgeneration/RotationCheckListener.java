/*
 * Acts on the result of checking the hidden view. isAd hides the shown view, flips activeIndex,
 * shows the other view and blanks the one now hidden. noAd does the same swap only when the last
 * load is not marked loaded; otherwise it stops rotation.
 */
package com.socdm.d.adgeneration;

import android.view.View;

class RotationCheckListener implements ADG.AdCheckListener {

	private ADG adg;

	RotationCheckListener(ADG adg) {
		this.adg = adg;
	}

	@Override
	public void isAd() {
		if (this.adg.webViews[0] != null && this.adg.webViews[1] != null) {
			this.adg.webViews[this.adg.activeIndex].setVisibility(View.GONE);
			this.adg.activeIndex = (this.adg.activeIndex == 0) ? 1 : 0;
			this.adg.webViews[this.adg.activeIndex].setVisibility(View.VISIBLE);
			this.adg.webViews[(this.adg.activeIndex == 0) ? 1 : 0].stopLoading();
			this.adg.webViews[(this.adg.activeIndex == 0) ? 1 : 0].loadUrl("about:blank");
		}
	}

	@Override
	public void noAd() {
		if (this.adg.adLoadState != 1) {
			if (this.adg.webViews[0] != null && this.adg.webViews[1] != null) {
				this.adg.webViews[this.adg.activeIndex].setVisibility(View.GONE);
				this.adg.activeIndex = (this.adg.activeIndex == 0) ? 1 : 0;
				this.adg.webViews[this.adg.activeIndex].setVisibility(View.VISIBLE);
				this.adg.webViews[(this.adg.activeIndex == 0) ? 1 : 0].stopLoading();
				this.adg.webViews[(this.adg.activeIndex == 0) ? 1 : 0].loadUrl("about:blank");
			}
		} else {
			this.adg.adRotateStop();
			if (this.adg.rotationInterval > 0) {
				// With rotationMargin (8000) as the interval, the preload margin is 0, so the
				// preload starts at once and the next rotation comes 8000 ms later.
				this.adg.scheduleTimers(this.adg.rotationMargin);
			}
		}
	}

}
