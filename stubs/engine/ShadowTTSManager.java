/* Stand-in for the native engine's speech queue (com.ellaza.mapdal.TTSManager's natives): texts from NaviCoreUtil.speak go through TTSManager's main-thread handler to its InternalEventHandler; force stop; the role list. */
package engine;

import com.ellaza.mapdal.TTSManager;
import com.ellaza.mapdal.TTSRoleDescription;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(value = TTSManager.class, isInAndroidSdk = false)
public class ShadowTTSManager {
    static final String HANDLER = "com.ellaza.mapdal.TTSManager$InternalEventHandler";
    /** The voices this engine offers; the first, with no file, is the default. */
    static final TTSRoleDescription[] ROLES = {
        new TTSRoleDescription(1, "默认", null, 0),
        new TTSRoleDescription(2, "女声", "female.res", 1),
        new TTSRoleDescription(3, "男声", "male.res", 2),
    };

    static Object handler;
    static final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    static volatile boolean forceStop;
    /** File name of the role in use; null for the default. */
    public static volatile String roleFileName;

    /** A new text clears a force stop and waits for TTSManager's main-thread callback. */
    static void speak(String text) {
        forceStop = false;
        queue.add(text);
        ReflectionHelpers.callStaticMethod(TTSManager.class, "sendMessageToMainThread");
    }

    static void stop() {
        forceStop = true;
        queue.clear();
        if (handler != null) ReflectionHelpers.callInstanceMethod(handler, "onForceStop");
    }

    @Implementation
    protected static void nativeInit(@ClassName(HANDLER) Object internalEventHandler) {
        handler = internalEventHandler;
        queue.clear();
        forceStop = false;
        roleFileName = null;
    }

    @Implementation
    protected static void nativeSetInternalListener(@ClassName(HANDLER) Object internalEventHandler) {
        handler = internalEventHandler;
    }

    @Implementation
    protected static void nativeCleanup() {
        handler = null;
        queue.clear();
    }

    /** Runs on the main thread: plays the next queued text. */
    @Implementation
    protected static void nativeCallback() {
        String text = queue.poll();
        if (text != null && handler != null) {
            ReflectionHelpers.callInstanceMethod(handler, "onPlayTTSText", ClassParameter.from(String.class, text));
        }
    }

    @Implementation
    protected static TTSRoleDescription[] nativeEnumTTSRoles() {
        return ROLES.clone();
    }

    /** Unknown file names are ignored; null returns to the default role. */
    @Implementation
    protected static void nativeSetTTSRoleByFileName(String filePathName) {
        for (TTSRoleDescription r : ROLES) {
            if (filePathName == null ? r.getFileName() == null : filePathName.equals(r.getFileName())) {
                roleFileName = filePathName;
            }
        }
    }

    @Implementation
    protected static boolean nativeIsForceStop() {
        return forceStop;
    }
}
