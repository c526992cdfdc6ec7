/*
 * Robolectric tests of the banner. NativeSide shadows ADGNICocos2dx, so each receiveAdMessage is
 * recorded as "message locationId". start creates and starts a banner through the bridge, adgOf
 * finds the ADG view that the bridge added to the activity, and callPage plays the ad page's
 * JavaScript calls. The tests then check layout, the request URL, messages, rotation, error
 * retries, link handling, MRAID commands and cookie storage.
 */
package com.socdm.d.adgeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.socdm.d.adgeneration.plugin.cocos2dx.adgni.ADGNICocos2dx;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppActivityTest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The banner, driven through ADGNICocos2dx as the game's native side drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ADGTest.NativeSide.class)
public class ADGTest {

    /** Stands for the game's native side: records what the bridge sends it. */
    @Implements(ADGNICocos2dx.class)
    public static class NativeSide {
        /**
         * One list per shadowed bridge object, read back through Shadow.extract in messages.
         */
        final List<String> messages = new ArrayList<String>();

        @Implementation
        protected void receiveAdMessage(String message, String locationId) {
            messages.add(message + " " + locationId);
        }
    }

    /**
     * Cookies, saved entries and the failing URL given to onReceivedError use the http form; the
     * requests the banner loads are expected to start with the https form.
     */
    private static final String AD_SERVER = "http://ad-server.example/adsv/v1";
    private static final String AD_REQUEST = "https://ad-server.example/adsv/v1";

    private AppActivity activity;

    @Before
    public void launch() {
        activity = AppActivityTest.launch().get();
    }

    /**
     * Every test uses the same location id; width and height matter only for the FREE frame. idle
     * runs what startADG left queued on the main looper before the view is looked up.
     */
    private ADGNICocos2dx start(String frameSize, int width, int height) {
        ADGNICocos2dx bridge = ADGNICocos2dx.initADG("48547", frameSize, "CENTER", "BOTTOM", width, height);
        bridge.startADG();
        idle();
        return bridge;
    }

    /**
     * Relies on the banner's RelativeLayout being the last child of the content view and the ADG
     * being that layout's first child.
     */
    private ADG adgOf(ADGNICocos2dx bridge) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        RelativeLayout layout = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        return (ADG) layout.getChildAt(0);
    }

    private static List<String> messages(ADGNICocos2dx bridge) {
        return ((NativeSide) Shadow.extract(bridge)).messages;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the bridge object that the ad page reaches as "medibaappsdk", then runs what it posted. */
    static void callPage(WebView webView, String name, Object... args) throws Exception {
        Object page = shadowOf(webView).getJavascriptInterface("medibaappsdk");
        // Every declared method with the given name is invoked with the same arguments, so all
        // overloads of that name must accept them.
        for (Method method : page.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(page, args);
            }
        }
        // Only the main thread runs the looper here; a call from another thread leaves the posted
        // work queued, which pageCallsOnTheBridgeThreadRunOnTheUiThread checks.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            idle();
        }
    }

    @Test
    public void bannerRequestsTheAdAndReportsItToTheNativeSide() throws Exception {
        ADGNICocos2dx bridge = start("SP", 0, 0);
        ADG adg = adgOf(bridge);

        // The horizontal "CENTER" and vertical "BOTTOM" become the layout's gravity, and the
        // layout spans the parent's width.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((RelativeLayout) adg.getParent()).getGravity());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((View) adg.getParent()).getLayoutParams().width);
        String url = adg.getCurrentWebView().getUrl();
        assertTrue(url, url.startsWith(AD_REQUEST + "?posall=SSPLOC&id=48547&sdktype=1&sdkver=1.5.1&appname="));
        assertTrue(url, url.contains("&appbundle=jp.ixratra.escape.nanaandmysteriousdoll&appver=1.0&lang="));
        assertTrue(url, url.contains("&locale=") && url.contains("&tz="));

        // adLoaded sets adLoadState to 1 and sends ADGReceiveAd with the location id to the native
        // side.
        callPage(adg.getCurrentWebView(), "adLoaded");
        assertEquals(1, adg.adLoadState);
        assertEquals("[ADGReceiveAd 48547]", messages(bridge).toString());
    }

    @Test
    public void pageCallsOnTheBridgeThreadRunOnTheUiThread() throws Exception {
        ADGNICocos2dx bridge = start("SP", 0, 0);
        final WebView webView = adgOf(bridge).getCurrentWebView();
        final Exception[] failure = new Exception[1];
        // The page call comes from a second thread. Nothing reaches the native side until the main
        // looper runs, so the bridge is shown to hand its work to the UI thread.
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callPage(webView, "adLoaded");
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        page.start();
        page.join();
        assertNull(failure[0]);
        assertTrue(messages(bridge).isEmpty());
        idle();
        assertEquals("[ADGReceiveAd 48547]", messages(bridge).toString());
    }

    @Test
    public void frameNamesSizeTheWebViews() {
        // Parallel arrays: the frame name, the expected size in dp, and the width passed to start
        // (every height is 120). FREE with width 200 takes 200 x 120; FREE with width 0 and an
        // unknown name both fall back to 320 x 50.
        String[] names = {"SP", "LARGE", "RECT", "TABLET", "FREE", "FREE", "unknown"};
        int[][] sizes = {{320, 50}, {320, 100}, {300, 250}, {728, 90}, {200, 120}, {320, 50}, {320, 50}};
        int[] freeWidths = {0, 0, 0, 0, 200, 0, 0};
        for (int i = 0; i < names.length; i++) {
            ADG adg = adgOf(start(names[i], freeWidths[i], 120));
            // Both web views of each banner, the shown one and the one kept for rotation, get the
            // same size.
            for (WebView webView : adg.webViews) {
                assertEquals(names[i], adg.dpToPx(sizes[i][0]), webView.getLayoutParams().width);
                assertEquals(names[i], adg.dpToPx(sizes[i][1]), webView.getLayoutParams().height);
            }
        }
    }

    @Test
    public void loadErrorRetriesTwiceThenReportsTheFailure() {
        ADGNICocos2dx bridge = start("SP", 0, 0);
        ADG adg = adgOf(bridge);
        WebView webView = adg.getCurrentWebView();

        // Each round blanks the view, then reports a host lookup failure. Rounds 1 and 2 reload
        // the ad request without telling the native side; round 3 leaves about:blank, sends
        // ADGFailedToReceiveAd and hides the banner.
        for (int error = 1; error <= 3; error++) {
            webView.loadUrl("about:blank");
            shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", AD_SERVER);
            if (error < 3) {
                assertTrue(webView.getUrl().startsWith(AD_REQUEST));
                assertTrue(messages(bridge).isEmpty());
            }
        }
        assertEquals("about:blank", webView.getUrl());
        assertEquals("[ADGFailedToReceiveAd 48547]", messages(bridge).toString());
        assertEquals(View.GONE, adg.getVisibility());
    }

    @Test
    public void controlsHideShowPauseResumeMoveAndFinishTheBanner() throws Exception {
        ADGNICocos2dx bridge = start("SP", 0, 0);
        ADG adg = adgOf(bridge);
        RelativeLayout layout = (RelativeLayout) adg.getParent();

        // Hide and show take effect through the looper, so each is followed by idle.
        bridge.hideADG();
        idle();
        assertEquals(View.GONE, adg.getVisibility());
        bridge.showADG();
        idle();
        assertEquals(View.VISIBLE, adg.getVisibility());

        // The interval set by the page survives pause and resume; rotationEnabled reads true after
        // pause and false after resume.
        callPage(adg.getCurrentWebView(), "enableRotation", 20000);
        assertFalse(adg.rotationEnabled);
        bridge.pauseADG();
        idle();
        assertTrue(adg.rotationEnabled);
        bridge.resumeADG();
        idle();
        assertFalse(adg.rotationEnabled);
        assertEquals(20000, adg.rotationInterval);

        // Arguments are horizontal then vertical, giving TOP | RIGHT; margins go left, top, right,
        // bottom.
        bridge.changeLocationADG("RIGHT", "TOP");
        bridge.changeMarginADG(1, 2, 3, 4);
        idle();
        assertEquals(Gravity.TOP | Gravity.RIGHT, layout.getGravity());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adg.getLayoutParams();
        assertEquals(1, params.leftMargin);
        assertEquals(2, params.topMargin);
        assertEquals(3, params.rightMargin);
        assertEquals(4, params.bottomMargin);

        // finishADG detaches the layout and the banner and clears both web views; later calls on
        // the finished bridge must not throw and leave the banner gone.
        bridge.finishADG();
        idle();
        assertNull(layout.getParent());
        assertNull(adg.getParent());
        assertNull(adg.webViews[0]);
        assertNull(adg.webViews[1]);
        bridge.showADG();
        bridge.resumeADG();
        bridge.changeMarginADG(5, 5, 5, 5);
        bridge.changeLocationADG("LEFT", "TOP");
        idle();
        assertEquals(View.GONE, adg.getVisibility());
    }

    @Test
    public void rotationIsHeldBetweenFifteenAndSixtySeconds() throws Exception {
        ADG adg = adgOf(start("SP", 0, 0));
        // Pairs of requested and held intervals in milliseconds: 5000 is raised to 15000, 30000 is
        // kept, and 90000 is lowered to 60000.
        int[][] asked = {{5000, 15000}, {30000, 30000}, {90000, 60000}};
        for (int[] interval : asked) {
            adg.stop();
            callPage(adg.getCurrentWebView(), "enableRotation", interval[0]);
            assertEquals(interval[1], adg.rotationInterval);
        }
        adg.stop();
    }

    /**
     * Sleeps in real time because the rotation tasks run from a timer rather than the looper; the
     * timeout bounds the 15.5 s of sleeping.
     */
    @Test(timeout = 30000)
    public void rotationPreloadsTheHiddenWebViewAndSwapsWhenItHoldsAnAd() throws Exception {
        ADG adg = adgOf(start("SP", 0, 0));
        // The first view holds an ad, while the hidden second view has loaded nothing yet.
        callPage(adg.webViews[0], "adLoaded");
        WebView hidden = adg.webViews[1];
        assertNull(hidden.getUrl());

        callPage(adg.webViews[0], "enableRotation", 15000);
        // Halfway through the 15000 ms interval, the hidden view has started loading the next
        // request while the first stays active.
        Thread.sleep(7500);
        idle();
        assertTrue(hidden.getUrl().startsWith(AD_REQUEST + "?posall=SSPLOC"));
        assertEquals(0, adg.activeIndex);
        callPage(hidden, "adLoaded");

        // After 15500 ms in all, the hidden view that holds an ad becomes active and visible, and
        // the old view is hidden and blanked.
        Thread.sleep(8000);
        idle();
        assertEquals(1, adg.activeIndex);
        assertEquals(View.VISIBLE, hidden.getVisibility());
        assertEquals(View.GONE, adg.webViews[0].getVisibility());
        assertEquals("about:blank", adg.webViews[0].getUrl());
        adg.stop();
    }

    @Test
    public void privacyPageOpensTheInternalBrowserAndOtherLinksTheViewer() {
        ADGNICocos2dx bridge = start("SP", 0, 0);
        ADG adg = adgOf(bridge);
        WebView webView = adg.getCurrentWebView();

        // A privacy page link starts ADGClickWebView with the link in its url extra and sends
        // ADGBrowserShow; that activity then loads the link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://partner-ads.example/sp/privacy/index.html");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ADGClickWebView.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://partner-ads.example/sp/privacy/index.html", browser.getStringExtra("url"));
        assertEquals("[ADGBrowserShow 48547]", messages(bridge).toString());
        ADGClickWebView page = Robolectric.buildActivity(ADGClickWebView.class, browser).setup().get();
        WebView pageView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://partner-ads.example/sp/privacy/index.html", pageView.getUrl());

        // Taking the game activity's window from false to true through showWindow sends
        // ADGBrowserClose.
        AppActivityTest.showWindow(activity, false);
        AppActivityTest.showWindow(activity, true);
        assertEquals("[ADGBrowserShow 48547, ADGBrowserClose 48547]", messages(bridge).toString());

        // Any other link starts an ACTION_VIEW intent for itself and sends no message, so the
        // count stays 2.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://shop.example/item");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://shop.example/item", viewer.getDataString());
        assertEquals(2, messages(bridge).size());
    }

    @Test
    public void mraidCommandsOpenTheUrlAndCloseTheBanner() throws Exception {
        ADG adg = adgOf(start("SP", 0, 0));

        // The url parameter arrives percent-encoded and is opened decoded, with its own query
        // intact.
        callPage(adg.getCurrentWebView(), "processMadMraidCommand", "mraid://open?url=http%3A%2F%2Fshop.example%2Fa%3Fb%3Dc");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://shop.example/a?b=c", viewer.getDataString());

        // resize is not supported, so the banner stays visible; close hides it without starting
        // any activity.
        callPage(adg.getCurrentWebView(), "processMadMraidCommand", "mraid://resize?width=10");
        assertEquals(View.VISIBLE, adg.getVisibility());
        callPage(adg.getCurrentWebView(), "processMadMraidCommand", "mraid://close");
        assertEquals(View.GONE, adg.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void parseParametersDecodesEachPair() {
        // "+" and "%20" both decode to a space, and the encoded '&' inside url stays within its
        // value. "flag" has no '=' and is dropped, which leaves two entries.
        HashMap<String, String> parameters = ADGMraid.parseParameters("url=http%3A%2F%2Fa.example%2F%3Fx%3D1%26y%3D2&text=a+b%20c&flag");
        assertEquals("http://a.example/?x=1&y=2", parameters.get("url"));
        assertEquals("a b c", parameters.get("text"));
        assertEquals(2, parameters.size());
    }

    @Test
    public void adServerCookiesAreSavedAndWrittenBackUntilTheyExpire() throws Exception {
        ADG adg = adgOf(start("SP", 0, 0));
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(AD_SERVER, "uid=abc123");
        // adLoaded saves the ad server's cookie into the adgsostorage preferences.
        callPage(adg.getCurrentWebView(), "adLoaded");

        // Clearing the WebView cookies and starting again shows sync putting the cookie back from
        // preferences.
        cookies.removeAllCookies(null);
        adg.start();
        assertEquals("uid=abc123", cookies.getCookie(AD_SERVER));

        android.content.SharedPreferences prefs = activity.getSharedPreferences("adgsostorage", Context.MODE_PRIVATE);
        JSONObject stored = new JSONObject(prefs.getString(AD_SERVER, null));
        // The saved expiry lies ahead; moving it to a day ago makes the next start delete the
        // entry and set no cookie.
        assertFalse(ADGUtils.Dates.isPast(stored.getString("expires")));
        stored.put("expires", ADGUtils.Dates.formatDate(ADGUtils.Dates.addDates(-1)));
        prefs.edit().putString(AD_SERVER, stored.toString()).commit();

        cookies.removeAllCookies(null);
        adg.start();
        assertNull(cookies.getCookie(AD_SERVER));
        assertFalse(prefs.contains(AD_SERVER));
    }
}
