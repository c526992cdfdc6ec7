package org.cocos2dx.cpp;

import android.content.Context;
import android.content.SharedPreferences;

import net.metaps.sdk.Receiver;

/**
 * Credits the points of each Metaps reward to the game's preferences.
 */
public class MetapsReceiver implements Receiver {

	@Override
	public boolean retrieve(int points) {
		SharedPreferences prefs = AppActivity.getContext().getSharedPreferences(Metaps.PREFS_NAME, Context.MODE_PRIVATE);
		// Adds the reward to the stored total, which starts from 0. Returns whether commit
		// succeeded.
		return prefs.edit().putInt(Metaps.POINTS_PARAM, prefs.getInt(Metaps.POINTS_PARAM, 0) + points).commit();
	}
}
