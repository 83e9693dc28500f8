/*
 * Plays TTS audio on Android through three outputs: an AudioTrack for 16 kHz mono 16-bit PCM, a
 * foreground MediaPlayer whose playSound() blocks the caller until the clip ends, and a background
 * MediaPlayer that prepares asynchronously and returns at once. All state is static and shared,
 * and init() must run before the playback methods do anything; cleanup() stops and releases the
 * players. Each playback path requests audio focus and counts the grants in mAudioFocusCounter, so
 * the system focus is abandoned only when the count drops back to zero. The foreground wait runs
 * on mSynObject with mNotifyThread, and onCompletion, onError, forceStop() and
 * notifyAudioThread(false) each wake it. Clips come from an absolute file path or from assets,
 * with a .png or .ogg suffix.
 */
package com.ellaza.mapdal;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 此类负责播放二进制TTS
 * 
 */
@Internal
public final class TTSPlayer {
	/**
	 * getAssetFile tries this suffix first for bare names, then falls back to SUFFIX_OGG.
	 */
	private static final String SUFFIX_PNG = ".png";
	private static final String SUFFIX_OGG = ".ogg";

	/**
	 * Sample rate in Hz, shared by the AudioTrack built in init() and the WAV header built in
	 * writeFile().
	 */
	private static final int FREQUENCE = 16000;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
	private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * In stream mode, PCM is written after play(), chunk by chunk, instead of being loaded once.
	 */
	private static final int AUDIO_MODE = AudioTrack.MODE_STREAM;

	/**
	 * Monitor for the playSound() wait and for every notifyAll() that ends it.
	 */
	private static final Object mSynObject = new Object();

	/**
	 * Set last in init() and cleared first in cleanup(); most entry points return early while it
	 * is false.
	 */
	private static boolean mInited = false;
	private static AudioTrack mAudioTrack = null;
	private static MediaPlayer mMediaPlayer = null;
	private static MediaPlayer mBackgroundMediaPlayer = null;
	private static OnAudioFocusChangeListener mOnAudioFocusListener = null;
	private static AudioManager mAudioManager = null;
	/**
	 * Minimum size from getMinBufferSize; the track itself is built with the larger of three times
	 * this and 8000 bytes.
	 */
	private static int mBufferSize = 0;
	private static int mStreamType = AudioManager.STREAM_MUSIC;
	/**
	 * True while a background clip is between prepareAsync() and onPrepared or onError.
	 */
	private static boolean mBackgroundSoundPrepared = false;
	/**
	 * Set by pausePlay() for each player it paused; resumePlay() starts only those.
	 */
	private static boolean mMediaPlayerPaused = false;
	private static boolean mBackgroundMediaPlayerPaused = false;

	/**
	 * Cleared by notifyAudioThread(false); while false, playSound() returns at once and skips its
	 * wait.
	 */
	private static volatile boolean mNeedPlaySound = true;
	/**
	 * false from the start of a playSound() clip until its end, a stop or an error wakes the
	 * waiting thread.
	 */
	private static volatile boolean mNotifyThread = true;
	/**
	 * False only while playSound() is blocked waiting; every path that ends the wait sets it back
	 * to true.
	 */
	private static volatile boolean mIsTTSPlayingCompleted = true;

	private static OnCompletionListener mOnCompletionListener = null;
	private static OnErrorListener mOnErrorListener = null;

	/**
	 * When false, requestAudioFocus() reports a grant without asking the system or counting it, so
	 * the matching abandonAudioFocus() calls find the counter at 0 and do nothing.
	 */
	private static boolean mEnableRequestAudioFocus = true;
	/**
	 * Number of granted focus requests not yet given back.
	 */
	private static int mAudioFocusCounter = 0;

	/**
	 * Kept within 0 to 1 by setPlayerVolume, returned by getPlayerVolume and applied to the new
	 * foreground player in init().
	 */
	private static float mLeftVolume = 1.0F;
	private static float mRightVolume = 1.0F;

	/**
	 * Passed to every focus request as the duration hint; setDurationHint() changes it for later
	 * requests.
	 */
	private static int mDurationHint = AudioManager.AUDIOFOCUS_GAIN;

	private static final String TAG = "[TTSPlayer]";

	/**
	 * Runs in native code; playTTSText() only logs around the call.
	 */
	private static native void nativePlayTTSText(String text);

	/**
	 * Returns null instead of throwing, so getAssetFile can test the first suffix and fall back to
	 * the second.
	 */
	private static AssetFileDescriptor openAssetFile(AssetManager assetManager, String fileName) {
		try {
			return assetManager.openFd(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据文件名，比如"N001"，直接从assets中打开资源文件。
	 * 
	 */
	private static AssetFileDescriptor getAssetFile(String fileName) {
		AssetManager assetManager = NativeEnv.getContext().getAssets();

		try {
			// Example: "N001" first tries "navicore/N001.png" and then "navicore/N001.ogg"; a name
			// that already ends in .png or .ogg, such as "a.ogg", is opened as given, without the
			// navicore prefix.
			if (!fileName.endsWith(SUFFIX_PNG) && !fileName.endsWith(SUFFIX_OGG)) {
				StringBuilder fullName = new StringBuilder();
				fullName.append("navicore").append('/').append(fileName).append(SUFFIX_PNG);
				AssetFileDescriptor retFd = openAssetFile(assetManager, fullName.toString());

				if (null == retFd) {
					// Cuts the four-character ".png" so the same builder can hold the .ogg name.
					fullName.setLength(fullName.length() - SUFFIX_PNG.length());
					fullName.append(SUFFIX_OGG);
					return openAssetFile(assetManager, fullName.toString());
				} else {
					return retFd;
				}
			} else {
				// An IOException here is caught below, and the method returns null.
				return assetManager.openFd(fileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 把pcm数据发送到AudioTrack
	 * 
	 */
	private static void play(byte[] pcmData) {
		// Returns silently when the track is missing or was not built properly, for example when
		// the constructor in init() failed.
		if (!mInited) {
			Logger.e(TAG, "[play] -> Uninitialized!");
			return;
		}

		if (null == mAudioTrack) {
			return;
		} else if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			return;
		}

		// Focus is requested after the track checks, and only a granted request reaches the
		// finally block that gives it back.
		int requestAudioFocusResult = requestAudioFocus();
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != requestAudioFocusResult) {
			return;
		}

		try {
			mAudioTrack.play();
			// The data is written only after play(), as stream mode requires.
			mAudioTrack.write(pcmData, 0, pcmData.length);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			abandonAudioFocus();
		}

		return;
	}

	/**
	 * 把pcm数据写入到文件
	 * 
	 */
	private static void writeFile(byte[] pcmData) {
		// Builds the standard 44-byte RIFF/WAVE header for mono 16-bit PCM at FREQUENCE and writes
		// it before the samples.
		short channels = 1;
		short bitsPerSample = 16;

		byte[] header = new byte[44];

		// The RIFF size is the data length plus the 36 header bytes that follow the size field;
		// for 32000 bytes of PCM, one second at 16000 Hz, it is 32036.
		int totalDataLen = pcmData.length + 8 + 16 + 12;
		int frequence = FREQUENCE;
		// 16000 * 1 * 16 / 8 = 32000 bytes per second.
		int byteRate = frequence * channels * bitsPerSample / 8;

		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		// Multi-byte fields are little-endian: the lowest byte is stored first.
		header[4] = (byte) (totalDataLen & 0xFF);
		header[5] = (byte) ((totalDataLen >> 8) & 0xFF);
		header[6] = (byte) ((totalDataLen >> 16) & 0xFF);
		header[7] = (byte) ((totalDataLen >> 24) & 0xFF);
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		// The fmt chunk is 16 bytes long, and the format code 1 at offset 20 marks uncompressed
		// PCM.
		header[16] = 16;
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1;
		header[21] = 0;
		header[22] = (byte) channels;
		header[23] = (byte) (channels >> 8);
		header[24] = (byte) (frequence & 0xFF);
		header[25] = (byte) ((frequence >> 8) & 0xFF);
		header[26] = (byte) ((frequence >> 16) & 0xFF);
		header[27] = (byte) ((frequence >> 24) & 0xFF);
		header[28] = (byte) (byteRate & 0xFF);
		header[29] = (byte) ((byteRate >> 8) & 0xFF);
		header[30] = (byte) ((byteRate >> 16) & 0xFF);
		header[31] = (byte) ((byteRate >> 24) & 0xFF);
		// Block align is channels times bytes per sample, which gives 2.
		header[32] = (byte) (channels * bitsPerSample / 8);
		header[33] = 0;
		header[34] = (byte) bitsPerSample;
		header[35] = (byte) (bitsPerSample >> 8);
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		// The data chunk size is the raw PCM length.
		header[40] = (byte) (pcmData.length & 0xFF);
		header[41] = (byte) ((pcmData.length >> 8) & 0xFF);
		header[42] = (byte) ((pcmData.length >> 16) & 0xFF);
		header[43] = (byte) ((pcmData.length >> 24) & 0xFF);

		// The same file name is used on every call, so each call overwrites the previous file.
		String fileName = NativeEnv.getRootDirectory() + '/' + "welcome.wav";

		File file = new File(fileName);

		// The stream is closed in finally even if a write fails; errors are only printed.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(header);
			fos.write(pcmData);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 在后台播放音频片段
	 * 
	 */
	protected static int playSoundInBackground(String fileName) {
		// Returns a TTSManager.ErrorType code; none means preparation started, not that the clip
		// has played.
		if (!mInited) {
			Logger.e(TAG, "[playSoundInBackground] -> Uninitialized");
			return TTSManager.ErrorType.initError;
		}

		// mBackgroundSoundPrepared stays true from prepareAsync() until onPrepared runs or onError
		// runs, so a second call in that window is rejected as busy, without asking for focus.
		if (mBackgroundMediaPlayer.isPlaying() || mBackgroundSoundPrepared) {
			return TTSManager.ErrorType.isPlaying;
		}
		// A granted request is given back on every return below that starts no clip.
		int requestAudioFocusResult = requestAudioFocus();
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != requestAudioFocusResult) {
			return TTSManager.ErrorType.isPlaying;
		}

		try {
			// The reused player must go back to Idle before it accepts a new data source.
			mBackgroundMediaPlayer.reset();

			// A leading slash means a file system path; any other name is resolved in assets by
			// getAssetFile.
			if (fileName.startsWith("/")) {
				// The stream is closed as soon as setDataSource returns, so no file handle stays
				// open per clip.
				FileInputStream fis = new FileInputStream(fileName);
				try {
					mBackgroundMediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			} else {
				AssetFileDescriptor afd = getAssetFile(fileName);

				if (afd != null) {
					try {
						mBackgroundMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} finally {
						afd.close();
					}
				} else {
					// A missing asset is reported through the same catch as a missing file, which
					// returns fileError.
					throw new FileNotFoundException(fileName);
				}
			}

			// 只有声音提示被调用，mBackgroundMediaPlayer没有释放，所以需要判断一下是否要强制停止
			if (TTSManager.isForceStop()) {
				Logger.d(1, "[playSoundInBackground] force stop");
				abandonAudioFocus();
				return TTSManager.ErrorType.none;
			}
			// Returns at once; onPrepared starts the clip later, and onError gives the grant back.
			mBackgroundMediaPlayer.prepareAsync();
			mBackgroundSoundPrepared = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			abandonAudioFocus();
			return TTSManager.ErrorType.fileError;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			abandonAudioFocus();
			return TTSManager.ErrorType.fileError;
		} catch (IOException e) {
			e.printStackTrace();
			abandonAudioFocus();
			return TTSManager.ErrorType.otherError;
		}

		return TTSManager.ErrorType.none;
	}

	/**
	 * 查询TTSPlayer的播放状况
	 * 
	 */
	protected static boolean isTTSPlayingCompeleted() {
		// True except while playSound() is blocked waiting for its clip to end.
		Logger.d(1, TAG, "[isTTSPlayingCompeleted] " + mIsTTSPlayingCompleted);
		return mIsTTSPlayingCompleted;
	}

	/**
	 * 播放声音片段，此方法会同步等待，直到播放结束
	 * 
	 */
	protected static void playSound(String fileName) {
		if (!mInited) {
			Logger.e(TAG, "[playSound] -> Uninitialized!");
			// An uninitialized player reports completion, so callers that poll do not wait
			// forever.
			mIsTTSPlayingCompleted = true;
			return;
		}

		Logger.d(TAG, "[playSound] before" + fileName);

		// The completion flag is left as it is here.
		if (null == mMediaPlayer || !mNeedPlaySound) {
			Logger.d(TAG, "[playSound] -> mediaPlayer is null");
			return;
		}
		// A granted request is given back by onCompletion or onError, or on a return below that
		// starts no clip.
		int requestAudioFocusResult = requestAudioFocus();
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != requestAudioFocusResult) {
			return;
		}

		try {
			Logger.d(1, TAG, "[playSound] -> before prepare");
			// 复用同一个mediaplayer前先调用reset，才能再次setDataSource
			mMediaPlayer.reset();
			// The stream type is set again after reset(), before the data source is set.
			mMediaPlayer.setAudioStreamType(mStreamType);

			// Both listeners are attached on every call; they end the wait below and give the
			// grant back.
			mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
			mMediaPlayer.setOnErrorListener(mOnErrorListener);

			if (fileName.startsWith("/")) {
				FileInputStream fis = new FileInputStream(fileName);
				try {
					mMediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			} else {
				AssetFileDescriptor afd = getAssetFile(fileName);
				if (afd != null) {
					try {
						mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} finally {
						afd.close();
					}
				} else {
					throw new FileNotFoundException(fileName);
				}
			}

			// Stop is checked twice, before the blocking prepare() and after it, because prepare()
			// can take a while.
			if (TTSManager.isForceStop()) {
				Logger.d(1, TAG, "[playSound] -> force stop prepare");
				abandonAudioFocus();
				return;
			}
			// This prepare is synchronous, so the calling thread blocks until the clip is ready.
			mMediaPlayer.prepare();
			if (TTSManager.isForceStop()) {
				Logger.d(1, TAG, "[playSound] -> force stop start");
				abandonAudioFocus();
				return;
			}
			// Cleared before start(), so a clip that ends before the wait below still finds
			// something to wake in onCompletion and ends the wait.
			mNotifyThread = false;
			mMediaPlayer.start();
			Logger.d(1, TAG, "[playSound] -> after prepare");

			// 同步等待声效播放结束后才返回
			try {
				synchronized (mSynObject) {
					Logger.d(TAG, "[playSound] -> enter " + mNeedPlaySound);

					// 调用notifyAudioThread(false)会将mNeedPlaySound设为false，
					// 此时不再等待。
					if (mNeedPlaySound) {
						// Set to false only when the caller will actually wait.
						mIsTTSPlayingCompleted = false;
						Logger.d(TAG, "[playSound] -> before wait");
						/*
						 * mediaplayer完全播放完毕时，会自动调用mOnCompletionListener中的
						 * onCompletion函数，该函数会使mNotifyThread设为true，
						 * 接着调用notifyAll()，使本函数的wait()终止
						 */
						while (!mNotifyThread) {
							// 使当前线程等待，直到其他线程调用此对象的 notify() 方法或 notifyAll()
							// 方法。
							mSynObject.wait();
						}
						Logger.d(TAG, "[playSound] -> After wait");
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
			abandonAudioFocus();
		}
		Logger.d(TAG, "[playSound] after");

		// Reached after the wait or after an IOException; the force-stop returns above leave the
		// flag unchanged.
		mIsTTSPlayingCompleted = true;
		
		return;
	}

	/**
	 * 播放动态TTS语音
	 * 
	 */
	protected static void playTTSText(String ttsText) {
		Logger.d(1, TAG, "[playTTSText] -> before " + ttsText);
		nativePlayTTSText(ttsText);
		Logger.d(1, TAG, "[playTTSText] -> after");
	}

	/**
	 * 设置音量
	 * <p>
	 * 通过adjustStreamVolume每次调整一级。
	 * 
	 */
	protected static void setStreamVolume(int volume) {
		// Moves the volume one step per call toward the target. Example: at current 5 with target
		// 8, one ADJUST_RAISE takes it to 6, so the caller must call again to reach 8.
		int curVol = TTSPlayer.getStreamVolume();
		if (volume != curVol && null != mAudioManager) {

			int direciton;

			if (curVol > volume) {
				direciton = AudioManager.ADJUST_LOWER;
			} else if (curVol < volume) {
				direciton = AudioManager.ADJUST_RAISE;
			} else {
				direciton = AudioManager.ADJUST_SAME;
			}

			mAudioManager.adjustStreamVolume(mStreamType, direciton, AudioManager.FLAG_SHOW_UI);
		}
	}

	/**
	 * 获取音量
	 * 
	 */
	protected static int getStreamVolume() {
		// -1 means init() has not supplied an AudioManager.
		if (null != mAudioManager) {
			return mAudioManager.getStreamVolume(mStreamType);
		}
		return -1;
	}

	/**
	 * 设置MediaPlayer音量
	 * 
	 * @param leftVolume
	 * @param rightVolume
	 */
	protected static void setPlayerVolume(float leftVolume, float rightVolume) {
		// Values are clamped to the range 0 to 1 before use; for example, (1.5, -0.2) becomes
		// (1.0, 0.0).
		if (null == mMediaPlayer)
			return;

		Logger.d(TAG, "[setVolume] leftVolume = " + leftVolume + ", rightVolume = " + rightVolume);
		//由于mMediaPlayer并没有提供getVolume，因此自己保存一份，用于以后调用getVolume时能返回正确的结果
		leftVolume = (leftVolume > 0) ? leftVolume : 0;
		rightVolume = (rightVolume > 0) ? rightVolume : 0;
		mLeftVolume = (leftVolume <= 1) ? leftVolume : 1;
		mRightVolume = (rightVolume <= 1) ? rightVolume : 1;
		
		mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
	}

	/**
	 * 获取MediaPlayer音量
	 * 
	 * @param volume
	 */
	protected static void getPlayerVolume(float[] volume) {
		// The array must hold at least two elements; it receives the last stored values, which
		// start at 1.0.
		volume[0] = mLeftVolume;
		volume[1] = mRightVolume;
	}

	/**
	 * 强制停止
	 * 
	 */
	protected static void forceStop() {
		Logger.d(TAG, "[forceStop] -> before");
		// flush() drops PCM that is still queued, so stop() does not play out the rest.
		if (null != mAudioTrack && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			try {
				mAudioTrack.flush();
				mAudioTrack.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		if (null != mMediaPlayer) {
			try {
				if (mMediaPlayer.isPlaying()) {
					Logger.d(TAG, "[forceStop] before stop mediaplayer");
					mMediaPlayer.stop();
					Logger.d(TAG, "[forceStop] after stop mediaplay");
				}
			} catch (Exception e) {
				Logger.e(TAG, "Error on operating the MediaPlayer!");
				e.printStackTrace();
			}
			// Wakes a thread blocked in playSound(), even one whose clip was stopped and so will
			// never complete.
			synchronized (mSynObject) {
				// forceStop()可以在playSound()阻塞等待时唤醒它，使它能停下来。
				if (!mNotifyThread) {
					// mNotifyThread会由mOnCompletionListener中的onCompletion()修改，以便
					// 退出playSound()中的阻塞。
					Logger.d(TAG, "[forceStop] notify before");
					// Setting the flag after notifyAll() is fine, because the woken thread cannot
					// recheck it until this block releases the lock.
					mSynObject.notifyAll();
					mNotifyThread = true;
					Logger.d(TAG, "[forceStop] notify after");
				}
				mIsTTSPlayingCompleted = true;
			}
		}
		// A background clip that is still preparing is caught by the force-stop check in
		// onPrepared instead.
		if (null != mBackgroundMediaPlayer) {
			try {
				if (mBackgroundMediaPlayer.isPlaying()) {
					mBackgroundMediaPlayer.stop();
				}
			} catch (Exception e) {
				Logger.e(TAG, "Error on operating the background MediaPlayer!");
				e.printStackTrace();
			}
		}
		// 无论获得多少次焦点，都需要完全放弃
		abandonAllAudioFocus();
		Logger.d(TAG, "[forceStop] -> after");
	}

	/**
	 * 同步线程顺序
	 * 
	 */
	protected static void notifyAudioThread(boolean needPlaySound) {
		// With true, it only re-enables playSound(); with false, it also stops the current clip
		// and wakes any waiter.
		if (!mInited) {
			Logger.e(TAG, "[notifyAudioThread] -> Uninitialized!");
			return;
		}

		Logger.d(TAG, "[notifyAudioThread] -> before " + needPlaySound);
		mNeedPlaySound = needPlaySound;
		if (!mNeedPlaySound) {
			synchronized (mSynObject) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					// A stopped clip never completes, so its grant is given back here.
					abandonAudioFocus();
				}
				if (!mNotifyThread) {
					Logger.d(TAG, "[notifyAudioThread] notify before");
					mSynObject.notifyAll();
					mNotifyThread = true;
					Logger.d(TAG, "[notifyAudioThread] notify after");
				}
				mIsTTSPlayingCompleted = true;
			}
		}
		Logger.d(TAG, "[notifyAudioThread] -> after " + needPlaySound);
	}


	/**
	 * 申请音频焦点
	 * 
	 * @return 申请结果
	 */
	private static synchronized int requestAudioFocus() {
		// Synchronized on the class rather than on mSynObject, so counter updates from callers and
		// from player callbacks are serialized with each other.
		if (!mEnableRequestAudioFocus) {
			// 不需要申请焦点时，每次都真实播放
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		// Relies on init() having set mAudioManager.
		int ret = mAudioManager.requestAudioFocus(mOnAudioFocusListener, mStreamType, mDurationHint);

		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == ret) {
			// Only grants are counted. Example: playSound and playSoundInBackground both granted
			// makes the counter 2; the first completion brings it to 1 and keeps the focus, and
			// the second brings it to 0 and abandons it.
			++mAudioFocusCounter;
		}

		Logger.d(1, TAG, "[requestAudioFocus] AudioFocusCounter is " + mAudioFocusCounter + ", request "
				+ ret);

		return ret;
	}

	/**
	 * 放弃一次焦点
	 * 
	 */
	private static synchronized void abandonAudioFocus() {
		Logger.d(1, TAG, "[abandonAudioFocus] AudioFocusCounter is " + mAudioFocusCounter);

		// At 0 this is a no-op, as after abandonAllAudioFocus() or while focus requests are
		// disabled.
		if (mAudioFocusCounter > 0) {
			--mAudioFocusCounter;
			if (0 == mAudioFocusCounter) {
				mAudioManager.abandonAudioFocus(mOnAudioFocusListener);
			}
		}
	}

	/**
	 * 放弃所有焦点
	 * 
	 */
	private static synchronized void abandonAllAudioFocus() {
		// Gives up the focus with a single system call, however many grants were counted.
		if (mAudioFocusCounter > 0) {
			mAudioFocusCounter = 0;
			mAudioManager.abandonAudioFocus(mOnAudioFocusListener);
		}
	}

	/**
	 * 初始化
	 * 
	 */
	protected static void init(AudioManager audioManager, int streamType) {
		// A second init is ignored; cleanup() clears mInited, so init() can run again afterwards.
		if (mInited) {
			Logger.e(TAG, "TTS has been initialized somewhere!");
			return;
		}

		Logger.d(TAG, "Before initializing");

		mAudioManager = audioManager;
		mStreamType = streamType;

		// If the minimum is small, for example 1280 giving 3840 after tripling, the 8000 floor is
		// used instead.
		mBufferSize = AudioTrack.getMinBufferSize(FREQUENCE, CHANNEL_CONFIG, AUDIO_ENCODING);
		try {
			// 以缓冲区的3倍大小，用于流播放
			mAudioTrack = new AudioTrack(mStreamType, FREQUENCE, CHANNEL_CONFIG, AUDIO_ENCODING,
					Math.max(mBufferSize * 3, 8000), AUDIO_MODE);
		} catch (Exception e) {
			Logger.e(TAG, "Exception on initializing the TTS!");
			e.printStackTrace();
		}

		// 焦点改变监听器
		mOnAudioFocusListener = new OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					Logger.d(1, TAG, "[onAudioFocusChange] -> AUDIOFOCUS_GAIN");
					break;
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
					// AUDIOFOCUS_GAIN_TRANSIENT表示短暂的获得Audio Focus
					Logger.d(1, TAG, "[onAudioFocusChange] -> AUDIOFOCUS_GAIN_TRANSIENT");
					break;
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
					Logger.d(1, TAG, "[onAudioFocusChange] -> AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// AUDIOFOCUS_LOSS_TRANSIENT表示暂时失去Audio Focus，但是过一会就会重新获得
					// 此种情况不做处理
					Logger.d(1, TAG, "[onAudioFocusChange] -> AUDIOFOCUS_LOSS_TRANSIENT");
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					Logger.d(1, TAG, "[onAudioFocusChange] -> AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					// AUDIOFOCUS_LOSS表示失去Audio Focus，并且会持续很长的时间
					Logger.d(1, TAG, "[onAudioFocusChange] -> AUDIOFOCUS_LOSS");
					// A long loss stops all output and gives up every counted grant.
					forceStop();
					break;
				default:
					break;
				}
			}
		};

		// Created once here and reused by playSound() through reset().
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(mStreamType);
		mMediaPlayer.setVolume(mLeftVolume, mRightVolume);

		// 完成音频片段播放的监听器
		mOnCompletionListener = new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Logger.d(TAG, "[onCompletion] -> before");

				// Wakes the waiter only if a playSound() wait is pending, but gives back one grant
				// on each call.
				synchronized (mSynObject) {
					if (!mNotifyThread) {
						Logger.d(TAG, "[onCompletion] -> before notify");
						mSynObject.notifyAll();
						mNotifyThread = true;
						mIsTTSPlayingCompleted = true;
						Logger.d(TAG, "[onCompletion] -> after notify");
					}
				}

				abandonAudioFocus();

				Logger.d(TAG, "[onCompletion] -> after");
			}
		};

		// 播放过程中出现的异常监听器
		mOnErrorListener = new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.e(TAG, "[onError] -> before what = " + what + ", extra = " + extra);

				// 出错时同样唤醒playSound()中的等待
				synchronized (mSynObject) {
					if (!mNotifyThread) {
						Logger.d(TAG, "[onError] -> before notify");
						mSynObject.notifyAll();
						mNotifyThread = true;
						mIsTTSPlayingCompleted = true;
						Logger.d(TAG, "[onError] -> after notify");
					}
				}

				abandonAudioFocus();

				/* return true:表示错误已处理，不会再回调onCompletion */
				Logger.e(TAG, "[onError] -> after");
				return true;
			}
		};

		// 播放背景音乐的MediaPlayer
		mBackgroundMediaPlayer = new MediaPlayer();
		mBackgroundMediaPlayer.setAudioStreamType(mStreamType);
		mBackgroundMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 只有声音提示被调用，mBackgroundMediaPlayer没有释放，所以需要判断一下是否要强制停止
				if (TTSManager.isForceStop()) {
					Logger.d(1, "[onPrepared] background force stop");
					mBackgroundSoundPrepared = false;
					return;
				}
				// Starts the background clip once the asynchronous prepare finishes.
				mp.start();
				// Cleared after start(); on a force stop the clip is not started.
				mBackgroundSoundPrepared = false;
			}
		});
		mBackgroundMediaPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Gives back the grant taken in playSoundInBackground and clears the busy flag so
				// new requests are accepted.
				abandonAudioFocus();
				mBackgroundSoundPrepared = false;
				Logger.e(TAG, "[playSoundInBackground] -> prepareAsync error, what = " + what + ", extra = " + extra);
				// true: handled, so onCompletion does not give the grant back a second time
				return true;
			}
		});
		mBackgroundMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Gives back the grant taken when this background clip was requested.
				abandonAudioFocus();
				Logger.d(TAG, "[onCompletion] -> background complete");
			}
		});

		// Resets the flags so that a notifyAudioThread(false) from before cleanup does not carry
		// over; mInited is set last.
		mNeedPlaySound = true;
		mNotifyThread = true;
		mInited = true;

		Logger.d(TAG, "After initializing");
	}

	/**
	 * 清理
	 * <p>
	 * 停止播放并释放AudioTrack与MediaPlayer
	 * 
	 */
	protected static void cleanup() {
		if (!mInited) {
			Logger.e(TAG, "[cleanup] -> Uninitialized!");
			return;
		}

		Logger.d(TAG, "Before cleanup");
		// Cleared before forceStop(), so the entry points that check mInited start nothing new
		// during teardown.
		mInited = false;
		forceStop();

		/* 释放是必要的 */
		if (null != mAudioTrack) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		if (null != mMediaPlayer) {
			try {
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
				Logger.e(TAG, "Error on operating the MediaPlayer!");
				e.printStackTrace();
			}
		}
		if (null != mBackgroundMediaPlayer) {
			try {
				mBackgroundMediaPlayer.release();
				mBackgroundMediaPlayer = null;
			} catch (Exception e) {
				Logger.e(TAG, "Error on operating the background MediaPlayer!");
				e.printStackTrace();
			}
		}
		Logger.d(TAG, "After cleanup");
	}

	/**
	 * MediaPlayer是否正常播放
	 * 
	 * @return true 正在播放；false 没有播放
	 */
	protected static boolean isMediaPlaying() {
		// Checks both MediaPlayers but not the AudioTrack; an IllegalStateException from either
		// call leaves the remaining flags false.
		boolean isPlay = false;
		boolean isPlayB = false;
		try {
			if (mMediaPlayer != null)
				isPlay = mMediaPlayer.isPlaying();
			if (mBackgroundMediaPlayer != null)
				isPlayB = mBackgroundMediaPlayer.isPlaying();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return isPlay || isPlayB;
	}

	/**
	 * 暂停播放
	 * 
	 */
	protected static void pausePlay() {
		// 因为可能遇到非法状态异常，因此捕获之
		try {
			if (null != mMediaPlayer) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					// Marks that this pause came from here, so resumePlay() can tell it apart from
					// a clip that ended on its own.
					mMediaPlayerPaused = true;
				}
			}
			if (null != mBackgroundMediaPlayer) {
				if (mBackgroundMediaPlayer.isPlaying()) {
					mBackgroundMediaPlayer.pause();
					mBackgroundMediaPlayerPaused = true;
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 恢复播放
	 * 
	 */
	protected static void resumePlay() {
		try {
			// Only players paused by pausePlay() are started again, so a finished clip does not
			// play a second time. An IllegalStateException skips any remaining player.
			if (null != mMediaPlayer && mMediaPlayerPaused) {
				mMediaPlayerPaused = false;
				mMediaPlayer.start();
			}
			if (null != mBackgroundMediaPlayer && mBackgroundMediaPlayerPaused) {
				mBackgroundMediaPlayerPaused = false;
				mBackgroundMediaPlayer.start();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否需要申请焦点
	 * 
	 * @param enable
	 */
	public static void enableRequestAudioFocus(boolean enable) {
		if (!mInited) {
			Logger.e(TAG, "[enableRequestAudioFocus] -> Uninitialized");
			return;
		}

		// Turning requests off does not clear grants already counted; the abandon calls still
		// decrement them.
		mEnableRequestAudioFocus = enable;
	}

	/**
	 * 设置音频焦点监听器
	 * 
	 * @param listener
	 */
	public static void setOnAudioFocusListener(OnAudioFocusChangeListener listener) {
		if (!mInited) {
			Logger.e(TAG, "[setOnAudioFocusListener] -> Uninitialized");
			return;
		}

		// The new listener is used by the next request and by every later abandon, including the
		// final system abandon.
		mOnAudioFocusListener = listener;
	}

	/**
	 * 持续焦点时间
	 * 
	 * @param durationHint
	 */
	public static void setDurationHint(int durationHint) {
		if (!mInited) {
			Logger.e(TAG, "[setDurationHint] -> Uninitialized");
			return;
		}

		// Applies from the next requestAudioFocus() call on.
		mDurationHint = durationHint;
	}
}
