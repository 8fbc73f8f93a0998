/*
 * Plays a list of MediaStore audio ids inside a bound Android service, keeping the list position,
 * one MediaPlayer and an ongoing status-bar notification in step. Clients bind through
 * LocalBinder, give ids to setMusicItems, and then call play, pause, prev, next and seek. A
 * Handler passed to setCallbackHandler receives TRACK_ENDED, TRACK_CHANGED and FOCUSCHANGE
 * messages. A track opens through openCurrent, then open, then setDataSource, which prepares the
 * player synchronously and sets mIsInitialized. Track completion moves on through next, and phone
 * call states pause and resume playback.
 */
package com.zenrarex.android.airbee.player;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.zenrarex.android.airbee.R;

import java.io.IOException;
import java.util.List;

public class MusicPlaybackService extends Service {
	private boolean mIsSupposedToBePlaying;

	/**
	 * Set true only after setDataSource prepares without an exception; stop(), the server-died
	 * handler and failed prepares clear it, and play, seek and duration check it.
	 */
	private boolean mIsInitialized = false;

	/**
	 * The first three are the `what` codes sent to the callback handler; TRACK_ENDED and
	 * TRACK_CHANGED share the values 1 and 2 with the register codes below.
	 */
	public static final int FOCUSCHANGE = 4;
	public static final int TRACK_ENDED = 1;
	public static final int TRACK_CHANGED = 2;
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_MUSIC_PLAY = 5;
	public static final int MSG_MUSIC_PAUSE = 6;
	public static final int MSG_MUSIC_BACKWARD = 7;
	public static final int MSG_MUSIC_FORWARD = 8;

	private int mServiceStartId = -1;
	private boolean mServiceInUse = false;

	/**
	 * Holds MediaStore audio ids; mPlayListLen mirrors its length (0 for null) and mPlayPos
	 * indexes it.
	 */
	private long[] mPlayList = null;
	private int mPlayListLen = 0;
	private Handler mCallbackHandler;
	private int mPlayPos = -1;

	private String mTrackName;

	public static final int ID_NOTIFICATION_PLAYBACK = 102;
	private static final String NOTIFICATION_VIEWER_ACTION = "com.zenrarex.android.airbee.PLAYBACK_VIEWER";

	/**
	 * Counts open attempts in open(); it is reset to 0 on success or after the failure toast.
	 */
	private int mOpenFailedCounter = 0;
	/**
	 * Column 1, the title, is what setTrackName reads.
	 */
	private String[] mCursorCols = new String[] { "audio._id AS _id", "title"
	};
	private String mFileToPlay;

	/**
	 * Set only when a ringing call paused music that was playing, so that only this case resumes
	 * when the phone goes idle.
	 */
	private boolean mPausedByTransientLossOfFocus = false;

	private MediaPlayer mMediaPlayer;
	private Handler mHandler;
	private AudioManager mAudioManager;
	private NotificationManager mNotificationManager;
	private float mCurrentVolume = 1.0f;

	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			// notify activities
			if (mCallbackHandler != null) {
				// The service takes no action on focus changes itself; the focusChange value
				// reaches the client as arg1.
				mCallbackHandler.obtainMessage(FOCUSCHANGE, focusChange, 0)
						.sendToTarget();
			}
		}
	};

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (MusicPlaybackService.this.isPlaying()) {
					mPausedByTransientLossOfFocus = true;
					pause();
				}
				break;
			// Answering clears the flag set while ringing, so hanging up afterwards leaves the
			// music paused.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				mPausedByTransientLossOfFocus = false;
				if (MusicPlaybackService.this.isPlaying()) {
					pause();
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// A call that rang and was not answered resumes the music it paused.
				if (mPausedByTransientLossOfFocus) {
					mPausedByTransientLossOfFocus = false;
					play();
				}
				break;
			default:
				break;
			}
		}
	};

	private MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			// advance to the next track, or report that playback has ended
			if (!next(false)) {
				// At the end of the list next has already cancelled the notification and left the
				// position on the last track.
				if (mCallbackHandler != null) {
					mCallbackHandler.sendEmptyMessage(TRACK_ENDED);
				}
			}
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			switch (what) {
			// Returning true marks this error as handled; returning false for other errors makes
			// MediaPlayer call the completion listener, which moves on through next.
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				mIsInitialized = false;
				mMediaPlayer.release();
				// A released player cannot be used again, so later calls get a new one.
				mMediaPlayer = new MediaPlayer();
				return true;
			default:
				Log.d("MultiPlayer", "Error: " + what + "," + extra);
				break;
			}
			return false;
		}
	};

	private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(NOTIFICATION_VIEWER_ACTION)) {
				// bring music to the front if we click on the notification

				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// Tapping the notification sends this broadcast; if another app's task is on top,
				// every task of this package among the ten most recent is moved to the front.
				List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(10);
				if (!rt.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
					int taskssize = rt.size();
					for (int i = 1; i < taskssize; i++) {
						ActivityManager.RunningTaskInfo taskinfo = rt.get(i);
						if (taskinfo.topActivity.getPackageName().equals(context.getPackageName())) {
							am.moveTaskToFront(taskinfo.id, 0);
						}
					}
					return;
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// The system recreates the service after it is killed; the start intent is ignored.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mMediaPlayer = new MediaPlayer();
		// The receiver matches the notification's broadcast and is unregistered in onDestroy.
		registerReceiver(mNotificationReceiver, new IntentFilter(NOTIFICATION_VIEWER_ACTION));
	}

	@Override
	public void onDestroy() {
		// Cleared first so teardown sends nothing to a client that may be gone.
		mCallbackHandler = null;
		stop();
		mMediaPlayer.release();
		mMediaPlayer = null;
		mAudioManager.abandonAudioFocus(mAudioFocusListener);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Stops the call-state listening that play registers.
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mNotificationManager.cancelAll();

		unregisterReceiver(mNotificationReceiver);
		super.onDestroy();
	}

	public void setCallbackHandler(Handler handler) {
		mCallbackHandler = handler;
	}

	/**
	 * Replaces the list and reads the first title so getTrackName works before playback; e.g. {5,
	 * 9} gives length 2, position 0 and the title of id 5. The player is not opened here; play
	 * opens it because stop() cleared mIsInitialized.
	 */
	public void setMusicItems(long[] playList) {
		synchronized (this) {
			stop();
			mPlayList = playList;
			mPlayListLen = playList != null ? playList.length : 0;
			mPlayPos = 0;
			if (mPlayListLen > 0) {
				setTrackName(playList[0]);
			}
		}
	}

	public String getTrackName() {
		return mTrackName;
	}

	/**
	 * Returns the audio session ID.
	 */
	public int getAudioSessionId() {
		synchronized (this) {
			return mMediaPlayer.getAudioSessionId();
		}
	}

	private void gotoIdleState() {
		mNotificationManager.cancel(ID_NOTIFICATION_PLAYBACK);
	}

	/**
	 * Returns true and stores the title only if a media row has this id; otherwise mTrackName
	 * keeps its previous value.
	 */
	private boolean setTrackName(long id) {
		Cursor c = getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						mCursorCols, "_id=" + String.valueOf(id), null, null);
		boolean ret = false;
		if (c != null) {
			if (c.moveToFirst()) {
				mTrackName = c.getString(1);
				ret = true;
			}
			c.close();
		}
		return ret;
	}

	/**
	 * Opens the current playlist track and readies it for playback.
	 */
	private boolean openCurrent() {
		boolean ret = false;
		synchronized (this) {
			if (mPlayListLen == 0) {
				return false;
			}
			stop(false);

			// For id 42 the path is EXTERNAL_CONTENT_URI + "/42". The result depends only on the
			// title lookup, not on whether open managed to prepare the track.
			if (setTrackName(mPlayList[mPlayPos])) {
				String id = String.valueOf(mPlayList[mPlayPos]);
				open(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
				ret = true;
			}
		}
		return ret;
	}

	public void open(String path) {
		synchronized (this) {
			if (path == null) {
				return;
			}

			mFileToPlay = path;
			setDataSource(mFileToPlay);

			if (mIsInitialized) {
				mOpenFailedCounter = 0;
				return;
			} else {

				stop(true);
				// The post-increment compares the old count. With one track, the count goes from 0
				// to 1 and there is no skip, so the toast below shows and the count resets. With
				// several tracks, next opens the following track and can nest back into open.
				if (mOpenFailedCounter++ < 10 && mPlayListLen > 1) {
					next(false);
				}
			}
			if (!mIsInitialized && mOpenFailedCounter != 0) {
				mOpenFailedCounter = 0;
				Toast.makeText(this, R.string.playback_failed, Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	public void setDataSource(String path) {
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setOnPreparedListener(null);
			if (path.startsWith("content://")) {
				mMediaPlayer.setDataSource(this, Uri.parse(path));
			} else {
				mMediaPlayer.setDataSource(path);
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepare();
		} catch (IOException ex) {
			mIsInitialized = false;
			return;
		} catch (IllegalArgumentException ex) {
			mIsInitialized = false;
			return;
		}
		// Listeners are attached only after a successful prepare.
		mMediaPlayer.setOnCompletionListener(listener);
		mMediaPlayer.setOnErrorListener(errorListener);
		mIsInitialized = true;
	}

	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	public void play() {
		if (mPlayListLen == 0) {

			return;
		}

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// While a call is active nothing happens. Otherwise audio focus and call-state listening
		// are requested on each call.
		if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
			mAudioManager.requestAudioFocus(mAudioFocusListener,
					AudioManager.STREAM_MUSIC,	AudioManager.AUDIOFOCUS_GAIN);
			telephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
			if (!mIsInitialized) {
				openCurrent();
			}
			if (mIsInitialized) {
				mMediaPlayer.start();
				// The ongoing notification's tap goes to mNotificationReceiver through this
				// broadcast.
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(
						NOTIFICATION_VIEWER_ACTION), 0);
				CharSequence contentTitle = getTrackName();
				CharSequence contentText = getResources().getString(
						R.string.app_name);

				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(this);
				mBuilder.setOngoing(true);
				mBuilder.setSmallIcon(R.drawable.ic_stat_playback);
				mBuilder.setContentIntent(pi);
				mBuilder.setContentTitle(contentTitle);
				mBuilder.setContentText(contentText);

				mNotificationManager.notify(ID_NOTIFICATION_PLAYBACK,
						mBuilder.build());
			}
		}
	}

	public void pause() {
		synchronized (this) {
			mMediaPlayer.pause();
			mIsSupposedToBePlaying = false;
			mNotificationManager.cancel(ID_NOTIFICATION_PLAYBACK);
		}
	}

	/**
	 * Stops playback.
	 */
	public void stop() {
		// After reset the player is idle and the flag is false, so stop(true) skips
		// MediaPlayer.stop and the next play reopens the track from its start.
		mMediaPlayer.reset();
		mIsInitialized = false;
		stop(true);
	}

	/**
	 * Stops playback.
	 * 
	 * @param remove_status_icon
	 *          True if the status bar notification should be removed.
	 */
	private void stop(boolean remove_status_icon) {
		// Both branches cancel the playback notification; only true also clears
		// mIsSupposedToBePlaying.
		if (mIsInitialized) {
			mMediaPlayer.stop();
		}
		mFileToPlay = null;
		if (remove_status_icon) {
			gotoIdleState();
			mIsSupposedToBePlaying = false;
		} else {
			mNotificationManager.cancel(ID_NOTIFICATION_PLAYBACK);
		}
	}

	/**
	 * Skips to the previous track.
	 */
	public void prev() {
		synchronized (this) {
			// At position 0 nothing happens and no message is sent.
			if (mPlayPos > 0) {
				mPlayPos--;
				stop(false);
				openCurrent();
				play();
				if( mCallbackHandler != null) {
					mCallbackHandler.sendEmptyMessage(TRACK_CHANGED);
				}
			}
		}
	}

	/**
	 * Skips to the next track.
	 */
	public boolean next(boolean force) {
		boolean ret = false;
		synchronized (this) {
			if (mPlayListLen <= 0) {
				return false;
			}

			// Here the position stays on the last track and the method returns false.
			if (mPlayPos >= (mPlayListLen - 1)) {
				// we're at the end of the list
				mIsSupposedToBePlaying = false;
				gotoIdleState();

			} else {
				mPlayPos++;

				stop(false);
				if(openCurrent()) {
					play();
					if( mCallbackHandler != null) {
						mCallbackHandler.sendEmptyMessage(TRACK_CHANGED);
					}
					ret = true;
				} else {
					// No media row for this id: skip to the track after it.
					ret = next(force);
				}
			}
		}

		return ret;
	}

	public class LocalBinder extends Binder {
		/**
		 * Gives in-process clients the service object itself, so they call its methods directly.
		 */
		public MusicPlaybackService getService() {
			return MusicPlaybackService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Seeks to the position in milliseconds.
	 * 
	 * @param whereto
	 *          The millisecond position to seek to.
	 */
	public long seek(long whereto) {
		long ret = 0;
		if (mIsInitialized) {
			// Clamps to [0, duration]: with a duration of 180000, seek(200000) seeks to and
			// returns 180000. It returns 0 when no track is prepared.
			if (whereto < 0) {
				whereto = 0;
			}
			if (whereto > mMediaPlayer.getDuration()) {
				whereto = mMediaPlayer.getDuration();
			}
			mMediaPlayer.seekTo((int) whereto);
			ret = whereto;
		}
		return ret;
	}

	/**
	 * Returns the current playback position in milliseconds.
	 */
	public long position() {
		return mMediaPlayer.getCurrentPosition();
	}

	/**
	 * Returns the duration of the current track in milliseconds.
	 */
	public long duration() {
		if (mIsInitialized) {
			return mMediaPlayer.getDuration();
		}
		// -1 means that no track is prepared.
		return -1;
	}
}
