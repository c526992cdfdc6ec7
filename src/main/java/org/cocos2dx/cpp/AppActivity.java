package org.cocos2dx.cpp;

import android.os.Bundle;

import jp.live_aid.aid.AdController.CreativeStyle;

import net.dravivan.cloud.plugin.c2dx.AppCCloudActivity;

/**
 * The game's launcher activity: the Cocos2d-x activity with the AppC plug-in, and the two Aid
 * controllers that AidPlugin's static show methods use.
 */
public class AppActivity extends AppCCloudActivity {

	private static final String AID_MEDIA_CODE = "YOUR_MEDIA_CODE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Made after super.onCreate, with this activity. There is one controller for each creative
		// style, and both use the same media code.
		new AidPlugin(AID_MEDIA_CODE, this, CreativeStyle.POPUP_IMAGE);
		new AidPlugin(AID_MEDIA_CODE, this, CreativeStyle.PLAIN_TEXT);
	}
}
