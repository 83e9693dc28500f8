/* Stand-in for the native engine's part of com.ellaza.mapdal.WGet: nativeCallback records what was delivered and accepts a received 200 with a body. */
package engine;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ellaza.mapdal.WGet", isInAndroidSdk = false)
public class ShadowWGet {
    /** One callback the engine received. */
    public static class Delivery {
        public final int result;
        public final int state;
        public final long task;
        public final String url;
        public final byte[] data;
        public final boolean accepted;

        Delivery(int result, int state, long task, String url, byte[] data, boolean accepted) {
            this.result = result;
            this.state = state;
            this.task = task;
            this.url = url;
            this.data = data;
            this.accepted = accepted;
        }
    }

    /** Everything delivered since the last reset, in order. */
    public static final List<Delivery> deliveries = new ArrayList<>();

    public static void reset() {
        synchronized (deliveries) {
            deliveries.clear();
        }
    }

    @Implementation
    protected static boolean nativeCallback(int result, int state, long pTask, String url, byte[] data,
            long callback, long callbackEx) {
        // result 0 = responseReceived; the engine takes a 200 with a non-empty body, nothing else
        boolean accepted = result == 0 && state == 200 && data != null && data.length > 0;
        synchronized (deliveries) {
            deliveries.add(new Delivery(result, state, pTask, url, data, accepted));
            deliveries.notifyAll();
        }
        return accepted;
    }
}
