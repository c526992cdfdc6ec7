/*
 * Launches AppActivity under Robolectric as a device would and checks what it shows. The launch
 * grants permissions, drives the activity through setup and then makes its window visible. The
 * test prints the content view tree, then checks three things: the game view and banner are in
 * place, the cloud start was logged, and the on-demand aid dialog opens without finishing the
 * activity. PluginsTest reuses launch and showWindow.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a device would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /** Grants the install-time permissions, as the system does on a device, and launches the app. */
    public static ActivityController<AppActivity> launch() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start, postCreate, resume and visible. The
        // window's app visibility is still unset at that point, so showWindow has to run
        // afterwards.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        showWindow(controller.get(), true);
        return controller;
    }

    /** The window manager's part: Robolectric leaves the window's visibility at GONE until told. */
    public static void showWindow(Activity activity, boolean shown) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(shown);
        // Running the main looper until idle executes every task posted so far, so callbacks
        // posted during launch have run before launch returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheGameViewWithTheMatchAppBannerAndSetsThePluginsGoing() {
        AppActivity activity = launch().get();

        // android.R.id.content is the frame that setContentView and addContentView fill, so its
        // children are exactly the views the activity added.
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("AppActivity shows:");
        print(content, "  ");

        // The first child must be the game view with a colour background and the second the banner
        // image; a third view would fail the count.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(0).getBackground() instanceof ColorDrawable);
        ImageView banner = (ImageView) content.getChildAt(1);
        assertTrue(banner.getDrawable() instanceof BitmapDrawable);
        // get(0) throws IndexOutOfBoundsException when nothing was logged under that tag, which
        // fails the test as surely as a wrong message.
        assertTrue(ShadowLog.getLogsForTag("AppCCloudActivity::onAppCCloudStarted").get(0).msg.contains("成功"));

        AidPlugin.showDialogOnDemand();
        // The dialog may be shown from a posted task, so the looper is run before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Only the exit dialog's quit button finishes the activity (see PluginsTest); opening the
        // on-demand dialog must not.
        assertFalse(activity.isFinishing());
    }

    /**
     * Prints depth-first, one line per view, with each level indented two more spaces. %08X pads
     * to eight upper-case hex digits including alpha, so opaque red prints as #FFFF0000.
     */
    private static void print(View view, String indent) {
        String what = view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
        if (view.getBackground() instanceof ColorDrawable) {
            what += String.format(" colour #%08X", ((ColorDrawable) view.getBackground()).getColor());
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable image = (BitmapDrawable) ((ImageView) view).getDrawable();
            what += " image " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight();
        }
        System.out.println(indent + what);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
