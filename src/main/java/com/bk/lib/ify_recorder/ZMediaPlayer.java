/*
 * Plays one audio file at a time through a lazily created shared instance, routing output to the
 * speakerphone while playing and reporting progress to a callback. init must be called first,
 * because the speaker switch reads the stored Activity. Each play first stops any current
 * playback, which ends the previous callback, then builds a MediaPlayer from the file's descriptor
 * and prepares it synchronously. Completion and player errors both go through stop, so the caller
 * sees start and then end, while a failed setup reports fail instead and no end.
 */
package com.bk.lib.ify_recorder;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;

public class ZMediaPlayer {
	private static Activity mActivity;
	private MediaRecorder mMediaRecord = null;
	private MediaPlayer mPlayer = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private String mCustomFile = null;
	private PlayCompleteCallback mPlayingListener;
	private static ZMediaPlayer mInstance = null;
	/**
	 * Status codes passed to PlayCompleteCallback.onCompletion: fail, start and end.
	 */
	private static final int kPlayFail = 0;
	private static final int kPlayStart = 1;
	private static final int kPlayEnd = 2;

	public interface PlayCompleteCallback {

		void onCompletion(int status, String path, String message);

	}

	public ZMediaPlayer() {

	}

	public void init(Context activity) {
		mActivity = (Activity)activity;
	}

	public static final ZMediaPlayer getInstance() {
		if (mInstance == null) {
			mInstance = new ZMediaPlayer();
		}
		return mInstance;
	}

	public final boolean play(File file, PlayCompleteCallback callback) {
		return play(file.getPath(), callback);
	}

	public final boolean play(String path, PlayCompleteCallback playCompleteCallback) {
		try {
			// Reports end to any earlier listener before that listener is replaced below.
			stop();
			mCustomFile = path;
			mPlayingListener = playCompleteCallback;
			File f = new File(path);
			if (!f.exists()) {
				throw new Exception("file not found");
			}
			mPlayer = new MediaPlayer();
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
					stop();
					return true;
				}
			});
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer p) {
					stop();
				}

			});
			setSpeakerPhone(true);
			// A descriptor passed to setDataSource may be closed as soon as the call returns, so
			// the stream is closed here.
			try (FileInputStream input = new FileInputStream(path)) {
				mPlayer.setDataSource(input.getFD());
			}
			mPlayer.setVolume(1f, 1f);
			mPlayer.prepare();
			mPlayer.start();
			if (mPlayingListener != null) {
				mPlayingListener.onCompletion(kPlayStart, mCustomFile, "play start");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (mPlayer != null) {
				mPlayer.release();
			}
			mPlayer = null;
			setSpeakerPhone(false);
			if (mPlayingListener != null) {
				mPlayingListener.onCompletion(kPlayFail, mCustomFile, "play error");
				// Cleared so the failed attempt does not also report end from a later stop.
				mPlayingListener = null;
			}
			return false;
		}
		return true;
	}

	public void setSpeakerPhone(boolean on) {
		AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(on);
	}

	public final void stop() {
		try {
			if (mPlayer != null) {
				if (mPlayer.isPlaying()){
					mPlayer.stop();
				}
				mPlayer.release();
				mPlayer = null;
			}
			setSpeakerPhone(false);
		} catch (Exception ex) {
			ex.printStackTrace();
			mPlayer = null;
		}
		if(mPlayingListener != null) {
			mPlayingListener.onCompletion(kPlayEnd, mCustomFile, "play end");
			// Cleared after notifying, so a repeated stop reports end only once per play.
			mPlayingListener = null;
		}
	}
}
