/*
 * Checks the speech path from NaviCoreUtil.speak through TTSManager and TTSPlayer to the audio
 * output, along with clip playback, volume and the WAV writer. An AudioTrack listener copies every
 * written byte into played, so its size shows what reached the speaker. Every MediaPlayer clip is
 * given a 100 ms length, so idling the main looper past that plays it out. setUp clears
 * TTSManager's static listener and adds the tap before NativeEnv.init; tearDown removes the tap.
 * Audio focus is followed through TTSPlayer's mAudioFocusCounter.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import engine.ShadowTTSPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 16: speech prompts, playback, volume and audio focus. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Appends each chunk written to any AudioTrack; JUnit builds a new test object, and so a new
     * buffer, for every test.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener tap = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            played.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() {
        // The listener is static, and a set listener takes the text away from the player, so it is
        // reset before every test.
        ReflectionHelpers.setStaticField(TTSManager.class, "mPlayerListener", null);
        ShadowAudioTrack.addAudioDataListener(tap);
        NativeEnv.init(RuntimeEnvironment.getApplication(), dir.getRoot().getPath());
        // Every clip plays for 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(tap);
        NativeEnv.cleanup();
    }

    /**
     * The count of focus requests TTSPlayer still holds; 0 means every request has been given
     * back.
     */
    private static int focusHeld() {
        return ReflectionHelpers.getStaticField(TTSPlayer.class, "mAudioFocusCounter");
    }

    /**
     * Advances the main looper's clock, which lets MediaPlayer finish any clip shorter than the
     * given time.
     */
    private static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void speakReachesTheAudioTrack() {
        NaviCoreUtil.speak("前方路口右转");
        // Idling runs the queued prompt: six characters give six times BYTES_PER_CHAR bytes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6 * ShadowTTSPlayer.BYTES_PER_CHAR, played.size());
        // A recorded abandoned-focus listener shows that focus was taken and then given back.
        assertNotNull(shadowOf(audio()).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void customListenerGetsTheTextInstead() {
        final List<String> texts = new ArrayList<>();
        TTSManager.setListener(new TTSManager.TTSPlayerListener() {
            @Override
            public void onPlayTTSText(String text) {
                texts.add(text);
            }
        });
        NaviCoreUtil.speak("abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, texts.size());
        assertEquals("abc", texts.get(0));
        // With a listener set, the text goes to it and nothing is written to the audio track.
        assertEquals(0, played.size());
    }

    @Test
    public void forceStopAndDeniedFocusPlayNothing() {
        NaviCoreUtil.speak("abc");
        // stopSpeak runs before the looper does and sets force stop, so the queued text never
        // plays.
        NaviCoreUtil.stopSpeak();
        assertTrue(TTSManager.isForceStop());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, played.size());

        // The next attempt is made with the focus request refused, and it writes nothing either.
        shadowOf(audio()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        NaviCoreUtil.speak("abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, played.size());
    }

    @Test
    public void playSoundReturnsWhenTheClipEndsBeforeItsWait() throws Exception {
        String clip = dir.newFile("clip.ogg").getPath();
        // Holding mSynObject while the player thread is blocked on it lets the clip finish before
        // playSound reaches its wait; playSound must still return.
        Object lock = ReflectionHelpers.getStaticField(TTSPlayer.class, "mSynObject");
        Thread player = new Thread(() -> TTSPlayer.playSound(clip));
        // Daemon so that a stuck player thread cannot keep the JVM alive; join(5000) bounds the
        // wait.
        player.setDaemon(true);
        synchronized (lock) {
            player.start();
            // Spins until the player is blocked on the lock inside playSound, and only then
            // advances time.
            while (player.getState() != Thread.State.BLOCKED
                    || !player.getStackTrace()[0].getMethodName().contains("playSound")) {
                Thread.sleep(10);
            }
            play(Duration.ofSeconds(1));
        }
        player.join(5000);
        assertFalse(player.isAlive());
        assertEquals(0, focusHeld());

        // Stopped before its start, a clip gives its focus back at once.
        NaviCoreUtil.stopSpeak();
        TTSPlayer.playSound(clip);
        assertEquals(0, focusHeld());
    }

    @Test
    public void backgroundSoundGivesItsFocusBackOnEveryPath() throws Exception {
        String clip = dir.newFile("clip.ogg").getPath();
        // A starting clip returns 0 and a second call during playback returns 2; that second call
        // takes no extra focus, so the counter stays at 1.
        assertEquals(0, TTSPlayer.playSoundInBackground(clip));
        assertEquals(2, TTSPlayer.playSoundInBackground(clip));
        assertEquals(1, focusHeld());
        play(Duration.ofSeconds(1));
        assertEquals(0, focusHeld());
        // A finished clip does not play again on resume.
        TTSManager.resumePlay();
        assertFalse(TTSManager.isMediaPlaying());

        // A missing file returns 1 and gives its focus back at once.
        assertEquals(1, TTSPlayer.playSoundInBackground(dir.getRoot() + "/missing.ogg"));
        assertEquals(0, focusHeld());

        // A stop while the clip is prepared leaves the player free for the next one.
        assertEquals(0, TTSPlayer.playSoundInBackground(clip));
        NaviCoreUtil.stopSpeak();
        play(Duration.ofSeconds(1));
        // Force stop is still set from stopSpeak, so this clip gives its focus back at once. After
        // the empty speak, the next clip is playing 50 ms into its 100 ms.
        assertEquals(0, TTSPlayer.playSoundInBackground(clip));
        assertEquals(0, focusHeld());
        NaviCoreUtil.speak("");
        assertEquals(0, TTSPlayer.playSoundInBackground(clip));
        play(Duration.ofMillis(50));
        assertTrue(TTSManager.isMediaPlaying());
        // Pausing and resuming inside the clip's length leaves it playing, unlike the finished
        // clip earlier.
        TTSManager.pausePlay();
        TTSManager.resumePlay();
        assertTrue(TTSManager.isMediaPlaying());
    }

    @Test
    public void volumeMovesOneStepTowardsTheTarget() {
        // setVolume moves the music stream one step toward the target: from 5 toward 10 gives 6,
        // then from 6 toward 0 gives 5.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        TTSManager.setVolume(10);
        assertEquals(6, TTSManager.getVolume());
        TTSManager.setVolume(0);
        assertEquals(5, TTSManager.getVolume());
    }

    @Test
    public void writeFileHeaderHasTheRightRates() throws Exception {
        // writeFile is private; it writes welcome.wav into the NativeEnv root, the temporary
        // folder here.
        ReflectionHelpers.callStaticMethod(TTSPlayer.class, "writeFile", ClassParameter.from(byte[].class, new byte[1000]));
        byte[] wav = Files.readAllBytes(new File(dir.getRoot(), "welcome.wav").toPath());
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The file is 1000 PCM bytes plus a 44-byte header, and the RIFF size at offset 4 is the
        // total minus 8, which is 1036. Offsets 24 and 28 hold the sample rate of 16000 and the
        // byte rate of 32000 (2 bytes per sample). Offset 32 holds the block align of 2, 34 holds
        // 16 bits per sample, and 40 holds the data size of 1000.
        assertEquals(1044, wav.length);
        assertEquals(1036, b.getInt(4));
        assertEquals(16000, b.getInt(24));
        assertEquals(32000, b.getInt(28));
        assertEquals(2, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals(1000, b.getInt(40));
    }
}
