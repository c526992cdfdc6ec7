/*
 * Stand-in for the Metaps reward offer-wall SDK, which can't be had. runInstallReport hands
 * each pending reward to the Receiver; a reward is pending only when a test adds one with
 * addPendingReward. launchOfferWall shows a plain placeholder dialog.
 */
package net.metaps.sdk;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Factory {

    private static Receiver receiver = null;
    private static final List<Integer> pendingRewards = new LinkedList<Integer>();

    public static void initialize(Activity activity, Receiver rewardReceiver, String applicationId, int mode) throws Exception {
        if (activity == null || rewardReceiver == null) {
            throw new Exception("Metaps: no activity or receiver to initialize with");
        }
        receiver = rewardReceiver;
    }

    public static void runInstallReport() throws Exception {
        if (receiver == null) {
            throw new Exception("Metaps: not initialized");
        }
        for (Iterator<Integer> rewards = pendingRewards.iterator(); rewards.hasNext(); ) {
            if (receiver.retrieve(rewards.next())) {
                rewards.remove();
            }
        }
    }

    public static void launchOfferWall(Activity activity, String endUserId, String scenario) throws Exception {
        if (activity == null || receiver == null) {
            throw new Exception("Metaps: not initialized");
        }
        new AlertDialog.Builder(activity)
                .setTitle("Offer wall")
                .setMessage("No offers available")
                .setPositiveButton("Close", null)
                .show();
    }

    public static void addPendingReward(int points) {
        pendingRewards.add(points);
    }
}
