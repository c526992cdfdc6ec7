/*
 * Wraps the ad controller so that native game code can trigger dialogs through static methods,
 * keeping one static instance per creative style. A POPUP_IMAGE instance goes to _instance and
 * gets a dialog blocker, and any other style goes to _instance2. The static show methods post
 * their work to the main looper, so they can be called from any thread. Each one dereferences its
 * slot, so the matching instance must be constructed first.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import jp.live_aid.aid.AdController;

public class AidPlugin extends AdController {
    
	/**
	 * Holds the most recently built POPUP_IMAGE controller; a later construction replaces it.
	 */
	private static AidPlugin _instance = null;
	/**
	 * Holds the most recently built controller of any other style, and only showDialogOnDemandText
	 * reads it.
	 */
	private static AidPlugin _instance2 = null;
    
	public AidPlugin(String mediaCode, Activity activ, CreativeStyle creativeStyle) {
        super(mediaCode,activ);
        if (CreativeStyle.POPUP_IMAGE == creativeStyle) {
        	_instance = this;
            _instance.setCreativeStyle( creativeStyle );
            // The blocker is installed only on the popup-image controller; the other style keeps
            // the base class behaviour.
            setDialogBlocker(new AidPluginDialogBlocker());
        } else {
        	_instance2 = this;
        	_instance2.setCreativeStyle( creativeStyle );
        }
    }
    
    @Override
    protected void dialogCloseButtonWasClicked(Dialog dialog, View closeButton) {
        super.dialogCloseButtonWasClicked(dialog, closeButton);
    }
    
    @Override
    protected void dialogDidCreated(Dialog dialog) {
        super.dialogDidCreated(dialog);
        
        // The dialog cannot be cancelled with the back key, so the user must close it with its own
        // buttons.
        dialog.setCancelable(false);
    }
    
    @Override
    protected void dialogDidShow(Dialog dialog) {
        super.dialogDidShow(dialog);
    }
    
    @Override
    protected void dialogQuitButtonWasClicked(Dialog dialog, View quitButton) {
        super.dialogQuitButtonWasClicked(dialog, quitButton);
    }
    
    public static void showDialogOnExit() {
        // A new main-thread handler is made on each call, and the Runnable runs later on the UI
        // thread, so the caller returns before the dialog appears.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            	_instance.showDialog(DialogType.ON_EXIT);
            }
        });
    }
    
    public static void showDialogOnDemand() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            	_instance.showDialog(DialogType.ON_DEMAND);
            }
        });
    }
    
    public static void showDialogOnDemandText() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            	// Uses the second slot with the ON_DEMAND type, so the text creative is shown
            	// without the popup blocker.
            	_instance2.showDialog(DialogType.ON_DEMAND);
            }
        });
    }
    
    private static class AidPluginDialogBlocker implements DialogBlocker {
        
        public boolean shouldBlock(AdController controller, DialogType dialogType) {
            // Exit dialogs are never blocked.
            if (dialogType == DialogType.ON_EXIT) {
                return false;
            }
            
            if (controller.getCreativeStyle() == CreativeStyle.PLAIN_TEXT) {
                return false;
            }
            
            int attempts = controller.countAttemptsToShowDialogOfType(dialogType);
            
            // x % 1 is 0 for every integer, so with 1, 2 or 7 attempts this branch returns false.
            if (attempts % 1 == 0) {
                return false;
            }
            
            return true;
        }
    }
}
