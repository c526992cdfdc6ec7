/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is a host program and is not
 * rebuilt here). getContext() returns the running instance, and a plain solid-colour view
 * stands for the game's GL surface.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;

        View glSurfaceView = new View(this);
        glSurfaceView.setBackgroundColor(Color.rgb(32, 96, 64));
        setContentView(glSurfaceView);
    }
}
