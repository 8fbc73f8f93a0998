/*
 * Plays the app's sound clips one at a time through one shared MediaPlayer, chosen by the SOUND_
 * constants, which index mSoundResId. A play call stores a list of indices and starts its first
 * entry. The completion listener releases the player, advances the index and posts the next entry,
 * or posts the completion callback after the last one. All state is static, so a new play call or
 * stop replaces any sequence already running.
 */
package com.zenrarex.android.airbee.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.zenrarex.android.airbee.R;

public class SoundManager {
	public static final int SOUND_CONNECTION_SUCCESS = 0;
	public static final int SOUND_CONNECTION_FAIL = 1;

	public static final int SOUND_EXERCISE_START = 2;
	public static final int SOUND_EXERCISE_STOP = 3;
	public static final int SOUND_EXERCISE_FINISHED = 4;

	public static final int SOUND_TENSE = 5;
	public static final int SOUND_FIRST_STEP_1 = 6;
	public static final int SOUND_SECOND_STEP_2 = 7;
	public static final int SOUND_LAST_STEP_3 = 8;
	public static final int SOUND_TENSE_4 = 9;
	public static final int SOUND_RELAX_5 = 10;
	public static final int SOUND_REST_FOR_6 = 11;
	public static final int SOUND_GOOD_7 = 12;
	public static final int SOUND_GOOD_JOB_8 = 13;
	public static final int SOUND_WELL_DONE_9 = 14;

	/**
	 * Highest valid index; stop(int) acts only on indices up to this value.
	 */
	public static final int SOUND_ID_MAX = SOUND_WELL_DONE_9;
	
	private static Context mContext;
	private static MediaPlayer mMediaPlayer;

	private static Runnable mCompleteCallback;
	static private Handler mHandler;

	/**
	 * Resource id of the clip now loaded, or -1 when no player is held; play(int) uses it to
	 * detect a repeat of the current clip.
	 */
	private static int mLastId = -1;
	private static int[] mPlayList;
	private static int mPlayListLen;
	private static int mPlayIndex;
	/**
	 * The single-index play overloads reuse this array: slot 0 holds the index and the length
	 * passed is 1.
	 */
	private static int[] mPlayDefaltList = new int[2];
	
	private static Runnable mNextRunnable = new Runnable() {
		@Override
		public void run() {
			int resIndex = mPlayList[mPlayIndex];
			// A false result means this clip is already the current one, so the sequence ends here
			// and the completion callback is posted.
			if (play(resIndex) == false && mCompleteCallback != null) {
				if (mHandler == null)
					mHandler = new Handler();

				mHandler.post(mCompleteCallback);
			}
		}
	};

	static MediaPlayer.OnCompletionListener mCompletionListener = 
			new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			mLastId = -1;
			
			mPlayIndex++;
			if (mHandler == null)
				mHandler = new Handler();

			// For the list {2, 4}: after exercise_start completes, the index becomes 1 and
			// exercise_finish is posted; after that completes, the index is 2, equal to the
			// length, so the callback is posted.
			if (mPlayIndex < mPlayListLen) {				
				mHandler.post(mNextRunnable);
			} else {
				if (mCompleteCallback != null) {
					mHandler.post(mCompleteCallback);
				}
			}
		}
	};

	private static final int[] mSoundResId = {
		R.raw.connection_success,
		R.raw.connection_fail,

		R.raw.exercise_start,
		R.raw.exercise_stop,
		R.raw.exercise_finish,

		R.raw.tense,
		R.raw.first_step_1,
		R.raw.second_step_2,
		R.raw.last_step_3,
		R.raw.tense_4,
		R.raw.relax_5,
		R.raw.rest_for_6,
		R.raw.good_7,
		R.raw.good_job_8,
		R.raw.well_done_9
	};

	static public void play(Context context, int index) {
		play(context, index, null);
	}

	static public void play(Context context, int index, Runnable completeCallback) {
		mPlayDefaltList[0] = index;
		play(context, mPlayDefaltList, 1, completeCallback);
	}

	static public void play(Context context, int[] playList, Runnable completeCallback) {
		play(context, playList, playList.length, completeCallback);
	}

	static public void play(Context context, int[] playList, int playListLen, Runnable completeCallback) {
		mContext = context;
		mPlayList = playList;
		mPlayListLen = playListLen;
		mPlayIndex = 0;
		
		int resIndex = mPlayList[mPlayIndex];
		play(resIndex);

		// Only the completion listener and mNextRunnable read the callback, and both run later
		// from the player's completion.
		mCompleteCallback = completeCallback;
	}

	/*
	 * 같은 음원이 이미 재생 중이면 false를 돌려준다.
	 */
	private static boolean play(int resIndex) {
		boolean ret = false;

		int soundId = mSoundResId[resIndex];
		if (soundId != mLastId) {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
			mLastId = soundId;
			
			mMediaPlayer = MediaPlayer.create(mContext, soundId);

			mMediaPlayer.setOnCompletionListener(mCompletionListener);

			switch (resIndex) {
			// The tense clip loops, so it keeps repeating until it is stopped or replaced.
			case SOUND_TENSE:
				mMediaPlayer.setLooping(true);
				break;
			default:
				mMediaPlayer.setLooping(false);
				break;
			}
			
			mMediaPlayer.start();
			
			ret = true;
		}
		return ret;
	}
	
	static public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();

			mMediaPlayer = null;
			mLastId = -1;
		}
	}

	/**
	 * Stops playback only when the clip for the given index is the one loaded; stop(SOUND_TENSE)
	 * does nothing while a different clip plays.
	 */
	static public void stop(int index) {
		if (index <= SOUND_ID_MAX) {
			int soundId = mSoundResId[index];
			if (soundId == mLastId)
				stop();
		}
	}
}
