/*
 * Picks the best device location for the Millennial request. The constructor registers this
 * listener with every enabled provider and offers the newest last known location. startAquire
 * repeats that registration, optionally without the last known offer, and stopAquire removes it.
 * Every location, from a provider or from that offer, goes through onLocationChanged, where
 * isBetterLocation compares it with bestLocation, the one piece of shared state. Only an accepted
 * location replaces bestLocation and reaches the listener.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.TextUtils;

/**
 * Follows the device's location for the Millennial request and hands each better fix to its
 * listener.
 */
class ADGMillennialWrapperLocation implements LocationListener {

	interface ILocationValetListener {
		void onBetterLocationFound(Location userLocation);
	}

	/**
	 * Asks each provider for updates at most once a minute, with no minimum distance.
	 */
	private static final long UPDATE_INTERVAL = 60 * 1000;
	/**
	 * Locations more than two minutes apart, in either direction, are judged by time alone.
	 */
	private static final long SIGNIFICANTLY_NEWER = 2 * 60 * 1000;
	private static final float SIGNIFICANTLY_LESS_ACCURATE = 200;

	private final LocationManager locationManager;
	private final ILocationValetListener listener;
	private Location bestLocation = null;

	ADGMillennialWrapperLocation(final Context context, final ILocationValetListener listener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.listener = listener;
		startAquire(true);
	}

	/**
	 * Registers for updates from each enabled provider; with useLastKnown the newest last known
	 * fix is offered first.
	 */
	void startAquire(final boolean useLastKnown) {
		Location newest = null;
		for (final String provider : this.locationManager.getProviders(true)) {
			final Location last = useLastKnown ? this.locationManager.getLastKnownLocation(provider) : null;
			if (last != null && (newest == null || last.getTime() > newest.getTime())) {
				newest = last;
			}
			this.locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this);
		}
		// The newest last known location is offered only after every provider has been registered.
		if (newest != null) {
			onLocationChanged(newest);
		}
	}

	void stopAquire() {
		this.locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(final Location location) {
		if (isBetterLocation(location)) {
			this.bestLocation = location;
			this.listener.onBetterLocationFound(location);
		}
	}

	private boolean isBetterLocation(final Location location) {
		if (this.bestLocation == null) {
			return true;
		}
		final long timeDelta = location.getTime() - this.bestLocation.getTime();
		if (timeDelta > SIGNIFICANTLY_NEWER) {
			return true;
		}
		if (timeDelta < -SIGNIFICANTLY_NEWER) {
			return false;
		}
		final float accuracyDelta = location.getAccuracy() - this.bestLocation.getAccuracy();
		if (accuracyDelta < 0) {
			return true;
		}
		final boolean newer = timeDelta > 0;
		// Reached only when the new location is no more accurate. It wins only if it is newer and
		// either equally accurate or at most 200 worse from the same provider, so a location 50
		// worse from another provider loses.
		return newer && (accuracyDelta == 0
				|| (accuracyDelta <= SIGNIFICANTLY_LESS_ACCURATE && TextUtils.equals(location.getProvider(), this.bestLocation.getProvider())));
	}
}
