/*
 * Activity that starts the Bluetooth bootstrap monitor when created and closes itself on the first
 * touch.
 */
package com.ellaza.android.activity.recognition;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;

import com.ellaza.util.DebugManager;

/** The main activity starting the recognition service. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothBootstrapMonitor.start(this, null);
        
        DebugManager.println(S[2], S[3]);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items but returns true.
        return true;
    }

    /** Terminate if user taps */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the initial press finishes the activity; move and up events of the same gesture
        // fall through without action.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            DebugManager.println(S[0], S[1]);
            finish();
        }
    
        // Returning true consumes every touch event, including any that arrive after finish() was
        // requested.
        return true;
    }
    
    private static final String S[] = new String[] {
            "",
            "",
            "",
            "",
    };
    
}
