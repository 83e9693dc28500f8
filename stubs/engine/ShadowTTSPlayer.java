/* Stand-in for the native speech synthesis (com.ellaza.mapdal.TTSPlayer.nativePlayTTSText): a PCM16 tone whose length follows the text, handed to TTSPlayer.play. */
package engine;

import com.ellaza.mapdal.TTSPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = TTSPlayer.class, isInAndroidSdk = false)
public class ShadowTTSPlayer {
    /** 16 kHz mono PCM16: 100 ms per character. */
    public static final int BYTES_PER_CHAR = 3200;

    @Implementation
    protected static void nativePlayTTSText(String text) {
        if (text == null || text.isEmpty()) return;
        byte[] pcm = new byte[text.length() * BYTES_PER_CHAR];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        ReflectionHelpers.callStaticMethod(TTSPlayer.class, "play", ClassParameter.from(byte[].class, pcm));
    }
}
