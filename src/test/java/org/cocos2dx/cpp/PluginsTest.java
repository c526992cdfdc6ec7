/*
 * Calls the game's plug-ins the way the engine's native side does, each test on a freshly launched
 * AppActivity. One test checks that the AppC banner count survives a rotation and drops at finish.
 * Another drives the Aid dialogs through their buttons. A third checks that Metaps credits pending
 * rewards into the points kept in SharedPreferences.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.metaps.sdk.Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's plug-ins, called as the engine's native side calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts only the ImageView children of the content frame; the game view and any other view
     * types are skipped, and an empty frame gives 0.
     */
    private static int banners(AppActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int banners = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            banners += content.getChildAt(i) instanceof ImageView ? 1 : 0;
        }
        return banners;
    }

    @Test
    public void appCShowsOneMatchAppBannerUntilTheActivityFinishes() {
        ActivityController<AppActivity> controller = AppActivityTest.launch();
        AppActivity activity = controller.get();
        assertEquals(1, banners(activity));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric calls onConfigurationChanged on the same instance when the activity declares
        // it handles the change, and recreates it otherwise. The next assertion requires the first
        // case.
        controller.configurationChange(landscape);
        idle();
        assertEquals(activity, controller.get());
        // The rotation must neither add a second banner nor lose the first.
        assertEquals(1, banners(activity));

        activity.finish();
        // No looper run or destroy step comes between, so the banner has to leave the content
        // frame during finish() itself.
        assertEquals(0, banners(activity));
    }

    /**
     * Dialog.onBackPressed cancels only a cancelable dialog, so a dialog still showing afterwards
     * proves the plug-in made it non-cancelable. The returned layout is the first child of the
     * dialog's content frame.
     */
    private static LinearLayout showAid(Runnable show) {
        show.run();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aidDialogsShowAndTheExitDialogQuitsTheGame() {
        AppActivity activity = AppActivityTest.launch().get();

        LinearLayout onDemand = showAid(AidPlugin::showDialogOnDemand);
        assertTrue(onDemand.getChildAt(0) instanceof ImageView);
        // Image then close button, with no quit button since this is not the exit dialog.
        assertEquals(2, onDemand.getChildCount());
        onDemand.getChildAt(1).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LinearLayout text = showAid(AidPlugin::showDialogOnDemandText);
        assertTrue(text.getChildAt(0) instanceof TextView);
        text.getChildAt(1).performClick();

        LinearLayout onExit = showAid(AidPlugin::showDialogOnExit);
        assertTrue(onExit.getChildAt(0) instanceof ImageView);
        // The exit dialog has a third child, the quit button, after the creative and the close
        // button.
        assertEquals("Quit", ((Button) onExit.getChildAt(2)).getText().toString());
        assertFalse(activity.isFinishing());
        onExit.getChildAt(2).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    private static int points(Context context) {
        // Reads the points the Metaps plug-in keeps; 0 when the key has never been written.
        return context.getSharedPreferences(Metaps.PREFS_NAME, Context.MODE_PRIVATE).getInt(Metaps.POINTS_PARAM, 0);
    }

    @Test
    public void metapsCreditsPendingRewardsAndOpensTheOfferWall() {
        AppActivity activity = AppActivityTest.launch().get();
        // commit() writes synchronously, so the seeded 120 is in place before initMetaps runs.
        activity.getSharedPreferences(Metaps.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(Metaps.POINTS_PARAM, 120).commit();
        Metaps.initMetaps();
        // Initialising must keep existing points rather than reset them.
        assertEquals(120, points(activity));

        Factory.addPendingReward(50);
        Metaps.runInstallReport();
        // The pending 50 is credited once, 120 + 50 = 170. The stub Factory drops a reward when
        // retrieve returns true, so the second report adds nothing.
        assertEquals(170, points(activity));
        Metaps.runInstallReport();
        assertEquals(170, points(activity));

        Factory.addPendingReward(30);
        new Metaps().goMetapsOfferWall();
        // Opening the offer wall also credits pending rewards, 170 + 30 = 200, and shows its
        // dialog without a looper run.
        assertEquals(200, points(activity));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
