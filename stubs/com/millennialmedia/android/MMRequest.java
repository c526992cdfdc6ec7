/*
 * Stand-in for the Millennial Media SDK (not served by the registries): the request settings,
 * with the user's location that is sent along.
 */
package com.millennialmedia.android;

import android.location.Location;

public class MMRequest {

    private static Location userLocation = null;

    public static void setUserLocation(Location location) {
        userLocation = location;
    }

    public static Location getUserLocation() {
        return userLocation;
    }
}
