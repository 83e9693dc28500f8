/*
 * Static front end for text-to-speech and sound playback. Volume, pause and audio-focus calls pass
 * through to TTSPlayer. Native code drives playback by calling the InternalEventHandler that
 * init() registers. For text, that handler waits the configured delays, checks the native
 * force-stop flag and notifies the text-change listener. It then gives the text to the app's
 * TTSPlayerListener, or to TTSPlayer when none is set. init() must come first: most methods only
 * log and return a default while mInited is false. init() also creates the Handler through which a
 * pending listener swap and nativeCallback() run.
 */
package com.ellaza.mapdal;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

/**
 * TTSManager是TTS的管理类，提供的功能有： <br>
 * 设置TTS音量，获取TTS音量；<br>
 * 设置TTS流的音量，获取TTS流的音量。<br>
 * 播放TTS文件，播放TTS文本。<br>
 */
public final class TTSManager {
    /**
     * none (0) is also what onPlaySoundInBackground reports when a force stop skips playback.
     */
    public class ErrorType {
        // 无错误
        public static final int none = 0; 
        // 音频文件错误
        public static final int fileError = 1;
        // 已经有音频文件在播放
        public static final int isPlaying = 2;
        // 未初始化
        public static final int initError = 3;
        // 其它错误
        public static final int otherError = 4;
    }
    
	private static final int TTS_SUCCESS = 0;
	private static final String TAG = "[TTSManger]";
	/**
	 * 外部监听回调接口
	 * 
	 */
	public static interface TTSPlayerListener {
		/**
		 * When set, this listener speaks the text instead of TTSPlayer, and notifyAudioThread then
		 * leaves TTSPlayer alone.
		 */
		void onPlayTTSText( String TTSTextUTF8 );
	}
	
	public static interface TTSTextChangeListener {
	    /**
	     * Called before each utterance is handed to a player, whichever player speaks it.
	     */
	    void onTTSTextChange( String TTSTextUTF8 );
	}

	/**
	 * 内部Handler,用于转发事件
	 * 
	 */
	private static interface InternalEventHandler {
	    /**
	     * Given to native code by nativeInit. Its methods run on whatever thread native code calls
	     * them from, so the sleeps in onPlayTTSText block that thread.
	     */
	    void onPlayTTSText( String TTSTextUTF8 );
	    void onPlaySound(String soundpath);
	    int onPlaySoundInBackground(String soundpath);
	    void onForceStop();
	}

	private static TTSPlayerListener mPlayerListener = null;
	/**
	 * Holds a listener set during playback until the Handler installs it.
	 */
	private static TTSPlayerListener mAttemptPlayerListener = null;
	private static TTSRoleDescription mTtsRoleDescription = null;
	private static boolean mInited = false;
	private static Handler mHandler = null;
	/**
	 * Milliseconds slept before and after each utterance. Zero or negative values skip the sleep.
	 */
	private static long mDelayedDurationBeforePlayTTS = 0;
	private static long mDelayedDurationAfterPlayTTS = 0;
	private static TTSTextChangeListener mTextChangeListener = null;
	/**
	 * 播放TTS语音
	 * 
	 *
	 */
	private static InternalEventHandler mInternalEventHandler = new InternalEventHandler() {
        @Override
        public void onPlayTTSText(String TTSTextUTF8) {
            if(mDelayedDurationBeforePlayTTS > 0){
                try {
                    Thread.sleep(mDelayedDurationBeforePlayTTS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Checked after the pre-delay, so a stop issued during the wait still cancels the
            // utterance.
            if(TTSManager.isForceStop()){
                Logger.d(1, "[onPlayTTSText] force stop");
                return;
            }
            if(mTextChangeListener != null){
                mTextChangeListener.onTTSTextChange(TTSTextUTF8);
            }
            // Either the app listener or TTSPlayer plays the text, never both.
            if(mPlayerListener != null){
                mPlayerListener.onPlayTTSText(TTSTextUTF8);
            }else{
                TTSPlayer.playTTSText(TTSTextUTF8);
            }

            if(mDelayedDurationAfterPlayTTS > 0){
                try {
                    Thread.sleep(mDelayedDurationAfterPlayTTS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onPlaySound(String soundpath) {
            if(TTSManager.isForceStop()){
                Logger.d(1, "[onPlaySound] force stop");
                return;
            }
            TTSPlayer.playSound(soundpath);
        }
        @Override
        public int onPlaySoundInBackground(String soundpath) {
            if(TTSManager.isForceStop()){
                Logger.d(1, "[onPlaySoundInBackground] force stop");
                // Reports none rather than an error when playback is skipped by a force stop.
                return ErrorType.none;
            }
            return TTSPlayer.playSoundInBackground(soundpath);
        }
        @Override
        public void onForceStop() {
               TTSPlayer.forceStop();
        }
   	};

   	/**
   	 * 设置TTS音量
   	 */
	public static void setVolume( int volume ){
		// Same as setStreamVolume: both set the stream volume through TTSPlayer.
		TTSPlayer.setStreamVolume( volume );
	}

	/**
	 * 获取TTS流的音量
	 */
	public static int getVolume()
	{
		return TTSPlayer.getStreamVolume();
	}

	public static void setStreamVolume( int volume )
	{
		TTSPlayer.setStreamVolume( volume );
	}

	public static int getStreamVolume()
	{
		return TTSPlayer.getStreamVolume();
	}

	public static void setPlayerVolume(float left, float right )
	{
		TTSPlayer.setPlayerVolume( left, right ); 
	}

	public static void getPlayerVolume( float[] volumes )
	{
		TTSPlayer.getPlayerVolume( volumes );
	}

	public static void setDurationHint(int durationHint){
		if(mInited){
			TTSPlayer.setDurationHint(durationHint);
		}else{
		    Logger.e(TAG, "[setDurationHint] -> Uninitialized");
		}
	}
	protected static void init( AudioManager audioManager, int audioStreamType)
	{
		// A second call only logs, and the first audioManager and stream type stay in effect.
		if ( !mInited )
		{
			TTSPlayer.init( audioManager, audioStreamType );

			// A Handler built without a Looper binds to the calling thread's looper. init() must
			// therefore run on a thread that has one, and messages are handled there.
			mHandler = new Handler() {
				@Override
				public void handleMessage( Message msg ) {
					// A pending listener is installed before nativeCallback(), so work started by
					// that callback already uses the new listener.
					if ( mAttemptPlayerListener != null )
					{
						mPlayerListener = mAttemptPlayerListener;
						mAttemptPlayerListener = null;
					}
					nativeCallback();
				}
			};
			// Default role. resetRole() restores an identical description.
			mTtsRoleDescription = new TTSRoleDescription( 1, "默认", null, 0 );
			// Registers the callback handler with native code. mInited is set only afterwards.
			nativeInit(mInternalEventHandler);
			mInited = true;
		}else{
		    Logger.e(TAG, "TTS has been initialized somewhere!");
		}
	}

	public static void setListener( TTSPlayerListener listener )
	{
		// Must be called on the main thread. While no playback runs the listener is swapped at
		// once. Otherwise it is held until the next handler message.
		NativeEnv.enforceMainThread();

		// While playback is still in progress, the listener is not swapped until the next Handler
		// message.
		if ( TTSPlayer.isTTSPlayingCompeleted() )
		{
			// 直接替换播放监听者
			mPlayerListener = listener;
		}
		else
		{
			// 暂存监听者，由主线程Handler收到消息时替换
			mAttemptPlayerListener = listener;
		}
	}
	public static void setTTSTextChangeListener( TTSTextChangeListener listener )
	{
    	if(mInited){
    		// Unlike setListener, this has no main-thread check and no deferred swap.
    		mTextChangeListener = listener;
    	}else{
    		Logger.d( TAG, "[setTTSTextChangeListener] -> Uninitialized");
    	}
	}

	/**
	 * 通知主线程执行native回调
	 */
	private static void sendMessageToMainThread()
	{
        if(mInited){
            if(mHandler != null){
                // The message content is ignored. It only makes handleMessage run on the Handler's
                // thread.
                mHandler.sendEmptyMessage( 0 );
            }
        }else{
            Logger.e(TAG, "[sendMessageToMainThread] -> Uninitialized!");
        }
	}

	private static void notifyAudioThread(boolean success)
	{
        if(mInited){
            // When an app listener plays the audio, TTSPlayer is not the active player, so it is
            // not notified.
            if ( mPlayerListener == null )
            {
                TTSPlayer.notifyAudioThread(  success );
            }else{
                Logger.w( TAG, "Don't use the default player!");
            }
        }else{
            Logger.e(TAG, "[notifyAudioThread] -> Uninitialized!");
        }
	}

	protected static void cleanup()
	{
        if(mInited){
            // The flag is cleared first, so guarded methods stop calling into native code during
            // teardown. init() can then run again.
            mInited = false;
            nativeCleanup();
            TTSPlayer.cleanup();
        }else{
            Logger.e(TAG, "[cleanup] -> Uninitialized!");
        }
	}

	/**
	 * 枚举TTS音色
	 */
	public static TTSRoleDescription[] enumTTSRoles(){
        if(mInited){
            return nativeEnumTTSRoles();
        }else{
            Logger.e(TAG, "[enumTTSRoles] -> Uninitialized!");
        }
        // An empty array rather than null when not initialized.
        return new TTSRoleDescription[0];
	}

	/**
	 * 获取当前音色
	 */
	public static TTSRoleDescription getRole(){
        if(mInited){
            return mTtsRoleDescription;
        }else{
            Logger.e(TAG, "[getRole] -> Uninitialized!");
        }
        return null;
	}

	/**
	 * 设置当前音色
	 */
	public static void setRole( TTSRoleDescription ttsRoleDescription)
	{
        if(mInited){
            // The native role is switched by file name first, then the Java-side description is
            // replaced.
            nativeSetTTSRoleByFileName(  ttsRoleDescription.getFileName());
            synchronized (mTtsRoleDescription) {
                    mTtsRoleDescription = ttsRoleDescription;
            }
        }else{
            Logger.e(TAG, "[setRole] -> Uninitialized");
        }
	}

	/**
	 * 重设当前音色
	 */
	public static void resetRole()
	{
	    if(mInited){
            // Passes null to native code and restores the same default description that init()
            // created.
            nativeSetTTSRoleByFileName(null);
            synchronized (mTtsRoleDescription) {
                    mTtsRoleDescription = new TTSRoleDescription( 1, "默认", null, 0 );
            }
        }else{
            Logger.e(TAG, "[resetRole] -> Uninitialized");
        }
	}

	public static boolean isForceStop(){
		if(mInited){
			// Asks native code every time, and the handler checks it before each playback. It is
			// false when not initialized.
			return nativeIsForceStop();
		}else{
		    Logger.e(TAG, "[isForceStop] -> Uninitialized");
		}
		return false;
	}
	public static void setDelayedDurationBeforePlayTTS(long ms){
		// Unlike most setters here, this is not guarded by mInited and can be set before init().
		mDelayedDurationBeforePlayTTS = ms;
	}
	public static void setDelayedDurationAfterPlayTTS(long ms){
		mDelayedDurationAfterPlayTTS = ms;
	}
	
    public static void enableRequestAudioFocus(boolean enable) {
    	if(mInited){
    		TTSPlayer.enableRequestAudioFocus(enable);
    	}else{
    		Logger.e(TAG, "[enableRequestAudioFocus] -> Uninitialized");
    	}
    }
    
    public static void setOnAudioFocusListener(AudioManager.OnAudioFocusChangeListener listener) {
        if (mInited) {
            TTSPlayer.setOnAudioFocusListener(listener);
        } else {
            Logger.e(TAG, "[setOnAudioFocusListener] -> Uninitialized");
        }
    }
    
    public static boolean isMediaPlaying(){
    	// The pause and resume calls below are also unguarded pass-throughs to TTSPlayer.
    	return TTSPlayer.isMediaPlaying();
    }
    
    public static void pausePlay(){
    	TTSPlayer.pausePlay();
    }
    
    public static void resumePlay(){
    	TTSPlayer.resumePlay();
    }
    
 	// ------------------------ native methods --------------------------
	private static native void nativeInit(InternalEventHandler internalEventHandler);
	private static native void nativeCleanup();
	private static native void nativeSetInternalListener(InternalEventHandler internalEventHandler);
	private static native TTSRoleDescription[] nativeEnumTTSRoles();
	private static native void nativeCallback();
	private static native void nativeSetTTSRoleByFileName( String filePathName );
	private static native void nativePlayTTSText(String TTSTextUTF8);
	private static native boolean nativeIsForceStop();
}
