/* Host stand-in: plays Android's part for the app, starting MainActivity in Robolectric, tapping it and printing what the app did. */
package launcher;

import android.view.MotionEvent;

import com.ellaza.android.activity.recognition.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("[host] started " + activity.getPackageName() + "/" + activity.getLocalClassName());
        // Only ACTION_DOWN is sent, unlike a real tap that ends with ACTION_UP, so click
        // listeners, which fire on the up, don't run.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
        System.out.println("[host] tapped; activity finishing: " + activity.isFinishing());
    }
}
