/*
 * A static bridge to the Metaps SDK. initMetaps takes the activity from AppActivity, starts the
 * SDK and runs the install report, and after that goMetapsOfferWall can open the offer wall. Each
 * SDK call is wrapped so that an exception is printed and shown to the user as a long Toast
 * instead of being thrown.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import net.metaps.sdk.Factory;

public class Metaps {
    
	private static final String TAG = "Metaps";
	
	private static final int SDK_MODE = 0;

	// ユーザ情報
	private static String endUserId = null;
	private static String scenario = null;
	/**
	 * Set by initMetaps; the offer wall launch and every error Toast use it, so initMetaps must
	 * run first.
	 */
	private static Activity activity = null;
	
	private static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String APPLICATION_KEY = "YOUR_APPLICATION_KEY";

	public static void initMetaps() {
		Log.d(TAG, "initMetaps");
		
		// Activityセット
		activity = (Activity) AppActivity.getContext();
		
        try {
            // SDKの起動
            Factory.initialize(activity, new MetapsReceiver(), APPLICATION_ID, SDK_MODE);
            
            Log.d(TAG, "initialize");
            
        } catch(Exception e) {
        	// A failure is logged with the same text as a success, so only the stack trace and the
        	// Toast tell them apart; the install report below still runs.
        	Log.d(TAG, "initialize");
            e.printStackTrace();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        
        // インストールレポートの完了処理
        runInstallReport();
        
	}

    /**
     * This is an instance method, yet it uses only static state set by initMetaps. It completes
     * the install report again before opening the offer wall, and endUserId and scenario start as
     * null.
     */
    public void goMetapsOfferWall() {
   
    	Log.d(TAG, "goMetapsOfferWall");
    	
        // インストールレポートの完了処理
        runInstallReport();
        
		try {
            // 実行
            Factory.launchOfferWall(activity, endUserId, scenario);
            
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void runInstallReport() {
    	Log.d(TAG, "runInstallReport");

        try {
            // 実行
            Factory.runInstallReport();
            
            Log.d(TAG, "Factory.runINstallReport");
            
        } catch(Exception e) {
        	Log.d(TAG, "Factory.runINstallReport");
        	
            e.printStackTrace();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

	//ポイント
	public static final String POINTS_PARAM = "metapsPoints";
	public static final String PREFS_NAME = "EscapeNanafushiAppPref";
	
}
