/*
 * A Cocos2d-x activity that forwards its lifecycle events to AppCCloudPlugin and reports SDK
 * startup to native code. It registers itself with the plugin on creation, restarts the cut-in and
 * match-app refresh on every resume, hands match-app banner bitmaps to the plugin, and passes the
 * startup result across JNI through setAppCInitialized.
 */
package net.dravivan.cloud.plugin.c2dx;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import net.dravivan.cloud.sdk.AppCCloud;
import net.dravivan.cloud.sdk.AppCMatchApp;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppCCloudActivity extends Cocos2dxActivity implements AppCMatchApp.OnAppCMatchAppListener,AppCCloud.OnAppCCloudStartedListener {

	 static final String TAG = "AppActivity";
	 
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Registration follows super.onCreate, so the plugin gets the activity only after the base
        // class has created it.
        super.onCreate(savedInstanceState);
        
        //Set Activity
        AppCCloudPlugin.setActivity( this );
    }
    
    /**
     * Configuration変更時に呼び出されるメソッド
     */
    public void onConfigurationChanged( Configuration newConfig ) {
    	super.onConfigurationChanged(newConfig);
    	
    	AppCCloudPlugin.configurationChanged();
    }
    
    /**
     * Activityのfinish時に呼ばれるメソッド
     */
    @Override
    public void finish() {
    	super.finish();
    	
    	AppCCloudPlugin.finish();
    }

    @Override
    protected void onResume(){
    	super.onResume();
    	
    	//Init
    	AppCCloudPlugin.initCutin();
		// onResume also runs after the first onCreate, so both calls repeat each time the activity
		// comes back to the foreground.
		AppCCloudPlugin.refreshMatchApp();
    }
    
	//MatchApp event
    public void onMatchAppCreateLayout(String bannerId, String title, String description, Bitmap iconImage, Bitmap bannerImage) {
    	// Only the banner bitmap is passed on; the id, title, description and icon are ignored.
    	AppCCloudPlugin.setMatchAppBannerView(bannerImage);
    }
    
    
  //AppCCloudStartedListener
    @Override
	public void onAppCCloudStarted(boolean success) {
		if (success) {
			Log.d("AppCCloudActivity::onAppCCloudStarted","AppCの初期化成功");
		} else {
			Log.d("AppCCloudActivity::onAppCCloudStarted","AppCの初期化失敗です・・");
		}
		
		// The flag reaches native code on both success and failure; the two log calls above differ
		// only in their message.
		setAppCInitialized(success);
    }
    
    /**
     * Implemented in native code through JNI; Java only declares it.
     */
    private static native void setAppCInitialized(boolean initialized);
}
