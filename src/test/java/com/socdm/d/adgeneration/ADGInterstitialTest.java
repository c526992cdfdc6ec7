/*
 * Robolectric tests of the interstitial. Each test launches a fresh game activity and a fresh
 * Recorder, then drives ADGInterstitial through ADGTest.callPage and the main looper. They check
 * the popup window's state, the order of listener events, the show counts stored in preferences,
 * and the location handed to MMRequest.
 */
package com.socdm.d.adgeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.millennialmedia.android.MMRequest;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppActivityTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Interstitials from the adg window and from Millennial, as the app's code calls ADGInterstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class ADGInterstitialTest {

    /**
     * Records each callback as a word, in order, with the failing network's enum name, so a test
     * can compare the whole sequence as one string such as "[closed, failed adg]".
     */
    static class Recorder extends ADGInterstitialListener {
        final List<String> events = new ArrayList<String>();

        @Override
        public void onReceiveInterstitialAd() {
            events.add("received");
        }

        @Override
        public void onFailedToReceiveInterstitialAd(String locationId, ADGConsts.ADGInterstitialADNWID currentAdNetworkId) {
            events.add("failed " + currentAdNetworkId);
        }

        @Override
        public void onInterstitialClose(boolean closeBeforeWebView) {
            events.add("closed");
        }
    }

    private AppActivity activity;
    private Recorder listener;

    @Before
    public void launch() {
        activity = AppActivityTest.launch().get();
        listener = new Recorder();
    }

    /**
     * Every interstitial made here shares the test's single Recorder, so events from all of them
     * land in one list.
     */
    private ADGInterstitial interstitial(String key, String value) {
        ADGInterstitial interstitial = new ADGInterstitial(activity);
        interstitial.setListener(listener);
        interstitial.addSetting(key, value);
        return interstitial;
    }

    /**
     * Runs the tasks already due on the main looper, where the window's and the listener's work
     * completes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adgInterstitialLoadsShowsAndCloses() throws Exception {
        ADGInterstitial interstitial = interstitial("adginterstitiallocationid", "10723");
        // The same interstitial is loaded again for each of four ways to close it: three page
        // calls and the public closePopUpWindow.
        String[] closes = {"adClose", "appClose", "adgInterstitalCancel", "closePopUpWindow"};
        for (String close : closes) {
            // Cleared so that each round's events are checked on their own.
            listener.events.clear();
            interstitial.loadInterstitialRequest();
            ADGInterstitialWindow window = interstitial.popUpWindow;
            // Once loaded, the window is showing but not focusable; showADGInterstitial(true)
            // after adLoaded makes it focusable and as wide as the client area.
            assertTrue(window.isShowing());
            assertFalse(window.isFocusable());
            assertTrue(window.webView.getUrl(), window.webView.getUrl().startsWith("https://d.socdm.com/adsv/v1?posall=SSPLOC&id=10723&sdktype=1"));

            ADGTest.callPage(window.webView, "adLoaded");
            assertEquals("[received]", listener.events.toString());
            assertTrue(interstitial.showADGInterstitial(true));
            assertTrue(window.isFocusable());
            assertEquals(ADGUtils.Displays.getClientSize(activity).x, window.getWidth());

            if (close.equals("closePopUpWindow")) {
                interstitial.closePopUpWindow();
            } else {
                ADGTest.callPage(window.webView, close);
            }
            // Closing completes on the main looper, so the looper is run before the window is
            // checked.
            idle();
            assertFalse(close, window.isShowing());
            assertTrue(close, listener.events.contains("closed"));
        }

        // With only the Millennial id set, loadInterstitialRequest creates no window; adding the
        // adg location id is enough for the next call to show one.
        ADGInterstitial unset = interstitial("millennialapid", "203888");
        unset.loadInterstitialRequest();
        assertNull(unset.popUpWindow);
        unset.addSetting("adginterstitiallocationid", "10723");
        unset.loadInterstitialRequest();
        assertTrue(unset.popUpWindow.isShowing());
    }

    @Test
    public void deferredShowWaitsForTheAdAndEndsWhenTheWindowCloses() throws Exception {
        ADGInterstitial interstitial = interstitial("adginterstitiallocationid", "10723");
        interstitial.loadInterstitialRequest();
        ADGInterstitialWindow window = interstitial.popUpWindow;
        // Showing with false before adLoaded still returns true, but the window is expected to
        // stay unfocusable until the page reports the ad and a second of looper time passes.
        assertTrue(interstitial.showADGInterstitial(false));
        // Five milliseconds of looper time without an ad leave the window unfocusable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertFalse(window.isFocusable());
        ADGTest.callPage(window.webView, "adLoaded");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(window.isFocusable());

        // A second deferred show is still ended by closePopUpWindow once the looper runs.
        assertTrue(interstitial.showADGInterstitial(false));
        interstitial.closePopUpWindow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(window.isShowing());
    }

    @Test
    public void loadErrorsRetryTwiceAndOnlyTheLastIsReported() {
        ADGInterstitial interstitial = interstitial("adginterstitiallocationid", "10723");
        interstitial.loadInterstitialRequest();
        ADGInterstitialWindow window = interstitial.popUpWindow;
        // The first two errors leave no event and the window showing; the third closes it and
        // reports "closed" before "failed adg".
        for (int error = 1; error <= 3; error++) {
            assertTrue(listener.events.toString(), listener.events.isEmpty());
            assertTrue(window.isShowing());
            shadowOf(window.webView).getWebViewClient().onReceivedError(window.webView, -2, "host lookup", window.webView.getUrl());
        }
        assertEquals("[closed, failed adg]", listener.events.toString());
        assertFalse(window.isShowing());
    }

    @Test
    public void windowTellsAListenerOfOnlyTheRequiredMethodsOfTheAd() throws Exception {
        // A window built directly, without ADGInterstitial, still passes adLoaded on to the
        // listener's onReceiveInterstitialAd.
        ADGInterstitialWindow window = new ADGInterstitialWindow(activity, "10723", listener,
                ADGConsts.ADGInterstitialMode.interstitial, ADGConsts.ADGMiddleware.none);
        ADGTest.callPage(window.webView, "adLoaded");
        assertEquals("[received]", listener.events.toString());
    }

    /**
     * Calls loadInterstitialRequest with interval 3, requests times, writing S when the call put a
     * new window in popUpWindow and - otherwise. "---S" therefore means three skipped calls and
     * then one shown.
     */
    private static String shows(ADGInterstitial interstitial, String key, int requests, boolean save) {
        StringBuilder shows = new StringBuilder();
        for (int i = 0; i < requests; i++) {
            ADGInterstitialWindow before = interstitial.popUpWindow;
            interstitial.loadInterstitialRequest(key, 3, save);
            shows.append(interstitial.popUpWindow != before ? 'S' : '-');
        }
        return shows.toString();
    }

    @Test
    public void intervalShowsOneRequestInFourAndKeepsTheCount() {
        // With interval 3, every fourth call shows, so eight calls give ---S---S.
        assertEquals("---S---S", shows(interstitial("adginterstitiallocationid", "10723"), "stage", 8, true));

        SharedPreferences prefs = activity.getSharedPreferences("adginterstitialprefkey", Context.MODE_PRIVATE);
        // Two calls on the key title store "2,3", the count and then the interval. A new
        // interstitial reads that count, so its first call is the third and its second call, the
        // fourth, shows.
        assertEquals("--", shows(interstitial("adginterstitiallocationid", "10723"), "title", 2, true));
        assertEquals("2,3", prefs.getString("title", null));
        assertEquals("-S", shows(interstitial("adginterstitiallocationid", "10723"), "title", 2, true));

        ADGInterstitial memoryOnly = interstitial("adginterstitiallocationid", "10723");
        // With save false nothing is written to preferences. The same object keeps its count in
        // memory and shows on the fourth call, while a new object starts again from zero.
        assertEquals("--", shows(memoryOnly, "once", 2, false));
        assertFalse(prefs.contains("once"));
        assertEquals("-S", shows(memoryOnly, "once", 2, false));
        assertEquals("--", shows(interstitial("adginterstitiallocationid", "10723"), "once", 2, false));
    }

    @Test
    public void millennialRequestReachesTheWrapperAndShowsTheAd() {
        ADGInterstitial interstitial = interstitial("millennialapid", "203888");
        // The Millennial result arrives only after the looper runs; it reports received and shows
        // an alert dialog.
        interstitial.loadMillennialRequest();
        assertTrue(listener.events.isEmpty());
        idle();
        assertEquals("[received]", listener.events.toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void millennialFailureWithoutNetworkStepsTheSkipCountBack() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ADGInterstitial interstitial = interstitial("millennialapid", "203888");
        // Three calls with interval 3 are all skipped and raise the stored count for level to 3.
        for (int i = 0; i < 3; i++) {
            interstitial.loadMillennialRequest("level", 3);
        }
        // With no active network the fourth call fails. The stored count is stepped back from 4 to
        // 3, giving "3,3", so the next call, with the network restored, is again the fourth and is
        // received.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        interstitial.loadMillennialRequest("level", 3);
        idle();
        assertEquals("[failed millennial]", listener.events.toString());
        SharedPreferences prefs = activity.getSharedPreferences("adginterstitialprefkey", Context.MODE_PRIVATE);
        assertEquals("3,3", prefs.getString("level", null));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        interstitial.loadMillennialRequest("level", 3);
        idle();
        assertEquals("[failed millennial, received]", listener.events.toString());
    }

    /**
     * Builds a location from the given provider, time, accuracy and latitude; the longitude is the
     * same for all, so the assertions tell them apart by latitude.
     */
    private static Location fix(String provider, long time, float accuracy, double latitude) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        location.setLongitude(139.7);
        return location;
    }

    @Test
    public void locationFollowsBetterFixesUntilPausedAndAfterResumed() {
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        long now = System.currentTimeMillis();
        // GPS is enabled with a last known location one minute old and 50 accurate, so starting
        // hands its latitude 35.1 to MMRequest at once.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, now - 60000, 50, 35.1));
        ADGInterstitial interstitial = interstitial("millennialapid", "203888");

        interstitial.startGettingLocation();
        assertEquals(35.1, MMRequest.getUserLocation().getLatitude(), 0);
        // Newer and more accurate, this location replaces the best one.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, now, 10, 35.2));
        idle();
        assertEquals(35.2, MMRequest.getUserLocation().getLatitude(), 0);

        // While paused, a better location does not reach MMRequest; after resume, the next one
        // does.
        interstitial.pauseLocation();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, now + 1000, 5, 35.3));
        idle();
        assertEquals(35.2, MMRequest.getUserLocation().getLatitude(), 0);

        interstitial.resumeLocation();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, now + 2000, 5, 35.4));
        idle();
        assertEquals(35.4, MMRequest.getUserLocation().getLatitude(), 0);
    }

    @Test
    public void onlyABetterFixReplacesTheBest() {
        final List<Double> found = new ArrayList<Double>();
        ADGMillennialWrapperLocation valet = new ADGMillennialWrapperLocation(activity,
                new ADGMillennialWrapperLocation.ILocationValetListener() {
                    @Override
                    public void onBetterLocationFound(Location userLocation) {
                        found.add(userLocation.getLatitude());
                    }
                });
        // t is ten minutes in milliseconds. Traced through isBetterLocation: 1 wins as the first;
        // 2 is 180000 ms older, past the 120000 limit; 3 is 50 more accurate; 4 is newer and
        // equally accurate; 5 is 50 worse from the same provider; 6 is 50 worse from another
        // provider, so it loses; 7 is 300 worse, over 200; 8 is 280000 ms newer.
        long t = 10 * 60000;
        valet.onLocationChanged(fix("gps", t, 100, 1));
        valet.onLocationChanged(fix("gps", t - 3 * 60000, 10, 2));     // far older, though more accurate
        valet.onLocationChanged(fix("gps", t - 60000, 50, 3));         // a little older, more accurate
        valet.onLocationChanged(fix("gps", t + 10000, 50, 4));         // newer, as accurate
        valet.onLocationChanged(fix("gps", t + 20000, 100, 5));        // newer, a little less accurate, same provider
        valet.onLocationChanged(fix("network", t + 30000, 150, 6));    // the same from another provider
        valet.onLocationChanged(fix("gps", t + 40000, 400, 7));        // newer, far less accurate
        valet.onLocationChanged(fix("network", t + 5 * 60000, 900, 8)); // far newer
        assertEquals("[1.0, 3.0, 4.0, 5.0, 8.0]", found.toString());
    }
}
