/*
 * Runs a guided three-set pelvic-muscle exercise screen in which each set repeats timed tense and
 * relax phases and then a rest, while it talks to a Bluetooth device through mAirbeeBT. The play
 * button calls startExercise, which sends a start request; the device's reply comes back through
 * onAirbeeDataInd into onExerciseStarted, which enters the phase chain in goToNextAction. Each
 * phase starts ExerciseTimerRunnable, whose ticks call doKegelExercise: during tense it polls
 * pressure every 250 ms, and on expiry it picks the next entry point into goToNextAction. State is
 * shared through mExerciseStatus, mPlayAction and mIsWaitingForResponse, and
 * setExerciseNavigatorListener must be called before the end of the last set for the result bundle
 * to be delivered.
 */
package com.zenrarex.android.airbee.kegel;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrarex.android.airbee.AirbeeEventListener;
import com.zenrarex.android.airbee.AirbeeInfoActivity;
import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.AirbeeTabActivity;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.bt.AirbeeBT;
import com.zenrarex.android.airbee.bt.AirbeeBTService;
import com.zenrarex.android.airbee.util.SoundManager;
import com.zenrarex.android.airbee.util.Utils;

/**
 * Play is enabled only while the activity's AirbeeBT reports a connection; KegelCircleView button
 * callbacks and device events both arrive here.
 */
public class KegelExerciseFragment extends Fragment implements KegelCircleView.OnKegelButtonClickListener, AirbeeEventListener {
	/**
	 * Status values for mExerciseStatus. UNKNOWN exists so that initExercise, which does nothing
	 * when already INIT, can be forced to reset; RESUME marks the time after a pause until
	 * calcPlayTime turns it back into PLAY.
	 */
	private final int EXERCISE_STATE_UNKNOWN = -1;
	private final int EXERCISE_STATE_INIT		= 0;
	private final int EXERCISE_STATE_IDLE		= 1;
	private final int EXERCISE_STATE_PLAY		= 2;
	private final int EXERCISE_STATE_PAUSE	= 3;
	private final int EXERCISE_STATE_RESUME	= 4;
	private final int EXERCISE_STATE_STOP		= 5;
	
	/**
	 * Action codes for mPlayAction, grouped so that goToNextAction's case labels fall through in
	 * this order; entering at a later code of a group skips the earlier steps, for example
	 * entering at TENSE_VIB skips the tense sound and the reset of the remaining time.
	 */
	private final int KEGEL_ACTION_IDLE					= 0;
	private final int KEGEL_ACTION_START					= 1;
	private final int KEGEL_ACTION_STEP_BEGIN			= 2;
	private final int KEGEL_ACTION_TENSE				= 3;	
	private final int KEGEL_ACTION_TENSE_BEGIN		= 4;	
	private final int KEGEL_ACTION_TENSE_AUDIO		= 5;	
	private final int KEGEL_ACTION_TENSE_VIB			= 6;	
	private final int KEGEL_ACTION_TENSE_TIMER		= 7;	
	private final int KEGEL_ACTION_TENSE_END			= 8;
	private final int KEGEL_ACTION_RELAX				= 9;	
	private final int KEGEL_ACTION_RELAX_BEGIN		= 10;	
	private final int KEGEL_ACTION_RELAX_AUDIO		= 11;	
	private final int KEGEL_ACTION_RELAX_VIB			= 12;	
	private final int KEGEL_ACTION_RELAX_TIMER		= 13;	
	private final int KEGEL_ACTION_RELAX_END			= 14;
	private final int KEGEL_ACTION_REST				= 15;	
	private final int KEGEL_ACTION_REST_BEGIN		= 16;	
	private final int KEGEL_ACTION_REST_AUDIO			= 17;	
	private final int KEGEL_ACTION_REST_TIMER		= 18;	
	private final int KEGEL_ACTION_REST_END			= 19;
	private final int KEGEL_ACTION_STEP_END			= 20;
	private final int KEGEL_ACTION_FINISH				= 21;
	
	private AirbeeBT mAirbeeBT;
	private KegelExerciseNavigator mNavigator;
	private KegelCircleView mCircleView;
	private KegelPlayButton mPlayButton;
	private KegelMeasureData mKegelData;

	private TextView mKegelWelcomeText;
	private TextView mTextAction;
	private TextView mTextLevel;
	private TextView mTextSetDescription;
	private TextView mKegelNoticeText;
	private View mKegelNoticeContainer;

	private int mExerciseStatus;
	private int mPlayLevel;
	private int mPlaySet;
	private int mPlayTimeTense;
	private int mPlayTimeRelax;
	private int mPlayTimeRest;
	/**
	 * Seconds for the current phase as handed to the timer; on resume calcPlayTime reduces it by
	 * the elapsed tense time.
	 */
	private int mPlayTimeRemain;
	private int mPlayAction;
	private int mPlayRepeat;
	/**
	 * Count of tense/relax cycles finished in the current set, compared against mPlayRepeat in
	 * doKegelExercise.
	 */
	private int mRepeat;
	private int mCurrentAction;
	/**
	 * Set on each connect and cleared by the first showExerciseReadyPopup, so the welcome text
	 * appears once per connection.
	 */
	private boolean mShowWelcomeText;	
	private boolean mAirbeeVib = false;
	private boolean mPlaySound = false;
	private boolean mShowNotice = false;
	private ExerciseTimerRunnable mExerciseTimerRunnable = null;
	private KegelNoticeRunnable mNoticeRunnable;
	/**
	 * True from sending a start request or a pause's stop request until the device's start or end
	 * reply arrives; pauseExercise and resumeExercise do nothing while it is set, so taps during a
	 * pending request are dropped.
	 */
	private boolean mIsWaitingForResponse = false;
	
	/**
	 * Only the fragment of tab 0 stays; otherwise it removes itself and skips setup. mAirbeeBT
	 * must be fetched before initialize, because initialize asks it for the connection state.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AirbeeTabActivity parentActivity = (AirbeeTabActivity) getActivity(); 
		if(parentActivity.getCurrentIndex() != 0){
			getFragmentManager().beginTransaction().remove(this).commit();
			return;
		}
		mAirbeeBT = ((AirbeeTabActivity) getActivity()).getAirbeeBT();
		mNoticeRunnable = new KegelNoticeRunnable();
		initialize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; initialize reads this view back through getView, which is
		// why setup runs in onActivityCreated rather than here.
		return inflater.inflate(R.layout.kegel_exercise_view, container, false);
	}

	/**
	 * Stacks three children in the circle container: the background, the circle view, and the
	 * centered play button on top, since FrameLayout draws later children above earlier ones.
	 */
	private void initialize() {
		mKegelData = new KegelMeasureData();
		mExerciseTimerRunnable = new ExerciseTimerRunnable();

		View fragmentView = getView();

		FrameLayout circleContainer = (FrameLayout) fragmentView.findViewById(R.id.kegel_circle_container);

		KegelCircleBackgroundView backgroundView = new KegelCircleBackgroundView(getActivity());
		FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		circleContainer.addView(backgroundView, backgroundParams);

		Rect bounds = backgroundView.getIntrinsicBounds();

		// The circle view takes the background's intrinsic bounds so that both draw over the same
		// area.
		mCircleView = new KegelCircleView(getActivity(), bounds);
		mCircleView.setOnKegelButtonClickListener(this);
		FrameLayout.LayoutParams circleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		circleContainer.addView(mCircleView, circleParams);

		mPlayButton = new KegelPlayButton(getActivity());
		mPlayButton.setOnClickListener(mOnClickPlayButton);
		// The button stays disabled until updateUI sees a connected device.
		mPlayButton.setEnabled(false);
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER;
		circleContainer.addView(mPlayButton, buttonParams);

		mTextAction = (TextView) fragmentView.findViewById(R.id.kegel_exercise_order_text);
		mTextLevel = (TextView) fragmentView.findViewById(R.id.kegel_exercise_level);
		mTextSetDescription = (TextView) fragmentView.findViewById(R.id.kegel_exercise_description);

		mKegelWelcomeText = (TextView) fragmentView.findViewById(R.id.kegel_welcome_text);
		mKegelNoticeContainer = fragmentView.findViewById(R.id.kegel_notice_container);
		mKegelNoticeText = (TextView) fragmentView.findViewById(R.id.kegel_notice_text);

		fragmentView.findViewById(R.id.title_info_button).setOnClickListener(mOnClickListener);

		updateUI(mAirbeeBT.isConnected());
		mPlayLevel = AirbeePreference.getKegelLevel();
		// Forces the guard in initExercise to pass so the labels and the start button are set up.
		mExerciseStatus = EXERCISE_STATE_UNKNOWN;
		initExercise();
	}
	
	/**
	 * Without a navigator, goToKegelResult builds nothing and the finished exercise shows no
	 * result.
	 */
	public void setExerciseNavigatorListener(KegelExerciseNavigator listener) {
		mNavigator = listener;
	}

	/**
	 * Connection state gates both circle input and the play button; on connect it also tries the
	 * one-shot welcome text.
	 */
	private void updateUI(boolean airbeeConnected) {
		if (airbeeConnected) {
			mCircleView.setAllowUserInput(true);
			mPlayButton.setEnabled(true);
			showExerciseReadyPopup();
		} else {
			mCircleView.setAllowUserInput(false);
			mPlayButton.setEnabled(false);
		}
	}

	/**
	 * Hiding stops any running exercise, which sends the device a stop request, and returns to set
	 * 0; showing again refreshes the connection-dependent controls.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		if (hidden) {
			stopExercise();
			initExercise();
		} else {
			boolean airbeeConnected = mAirbeeBT.isConnected();
			updateUI(airbeeConnected);
		}
	}
	
	/**
	 * Hidden fragments were already reset in onHiddenChanged, so only the visible one is stopped
	 * here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (!isHidden()) {
			stopExercise();
			initExercise();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden()) {
			
		}
	}
	
	/**
	 * Shows the welcome text for 2000 ms only if a connect has armed it, and clears the flag first
	 * so later updateUI calls leave it hidden.
	 */
	private void showExerciseReadyPopup() {
		if (mShowWelcomeText) {
			mShowWelcomeText = false;
			mKegelWelcomeText.setVisibility(View.VISIBLE);
			mKegelWelcomeText.postDelayed(new Runnable() {
				@Override
				public void run() {
					mKegelWelcomeText.setVisibility(View.GONE);
				}
			}, 2000);
		}
	}

	private void hideExerciseReadyPopup() {
		if (mKegelWelcomeText.isShown()) {
			mKegelWelcomeText.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps an action to a label and a bar background. A phase and its TIMER code share one look;
	 * every other action, IDLE and STEP_END included, shows the standby text on the idle bar. Rest
	 * keeps the idle bar with its own text.
	 */
	private void setPlayAction(int action) {
		int textID = 0;
		int colorID = 0;
		
		switch (action) {
		default:
			textID = R.string.kegel_exercise_order_standby_text;
			colorID = R.drawable.order_bar_idle;
			break;
			
		case KEGEL_ACTION_TENSE:
		case KEGEL_ACTION_TENSE_TIMER:
			textID = R.string.kegel_exercise_order_tense_text;
			colorID = R.drawable.order_bar_tense;
			break;
			
		case KEGEL_ACTION_RELAX:
		case KEGEL_ACTION_RELAX_TIMER:
			textID = R.string.kegel_exercise_order_relax_text;
			colorID = R.drawable.order_bar_relax;
			break;
			
		case KEGEL_ACTION_REST:
		case KEGEL_ACTION_REST_TIMER:
			textID = R.string.kegel_exercise_order_rest_text;
			colorID = R.drawable.order_bar_idle;
			break;
		}
		
		mTextAction.setBackgroundResource(colorID);
		mTextAction.setText(textID);
	}

	/**
	 * Shows level and set 1-based: level 0 and set 2 display as level 1 and set 3, followed by
	 * that set's tense seconds, relax seconds and repeat count.
	 */
	private void setPlayDescription(int level, int set) {
		int tTense, tRelax;
		int numRepeat;		

		tTense = KegelTimeData.getTenseTime(level, set);
		tRelax = KegelTimeData.getRelaxTime(level, set);
		numRepeat = KegelTimeData.getRepeat(level, set);
		
		String strLevel = String.format(getResources().getString(R.string.kegel_exercise_level_text), level + 1);
		mTextLevel.setText(strLevel);

		String strSetDescription = String.format(getResources().getString(R.string.kegel_exercise_description_text), set + 1, tTense, tRelax, numRepeat);
		mTextSetDescription.setText(strSetDescription);
	}
	
	/**
	 * Updates the button's countdown only during a tense, relax or rest phase; for announcement or
	 * idle actions it returns and leaves the button as it was.
	 */
	private void setTimeStamp(long timeRemain) {
		int buttonState;

		switch (mPlayAction) {
		case KEGEL_ACTION_TENSE: case KEGEL_ACTION_TENSE_TIMER: buttonState = KegelPlayButton.PLAY_BUTTON_STATE_TENSE; break;
		case KEGEL_ACTION_RELAX: case KEGEL_ACTION_RELAX_TIMER: buttonState = KegelPlayButton.PLAY_BUTTON_STATE_RELAX; break;
		case KEGEL_ACTION_REST: case KEGEL_ACTION_REST_TIMER: buttonState = KegelPlayButton.PLAY_BUTTON_STATE_REST; break;
		default:
			return;
		}

		mPlayButton.setButtonText((int) timeRemain, buttonState);
	}
	
	/**
	 * The info button opens the info screen with a slide-up transition.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_info_button:
				Utils.startActivity(getActivity(), AirbeeInfoActivity.class.getName());
				getActivity().overridePendingTransition(R.anim.slide_bottom_to_top, android.R.anim.fade_out);
				break;
			}
		}
	};
	

	/**
	 * mShowNotice is read from preferences in startExercise, so before the first start both show
	 * and hide are no-ops.
	 */
	private void showKegelNotice(boolean bShow) {
		if (mShowNotice) {
			if (bShow) {
				mNoticeRunnable.show();
			} else {
				mNoticeRunnable.hide();
			}
		}
	}

	/**
	 * Tense, relax and repeat depend on level and set, while the rest time is the same for every
	 * set.
	 */
	private void loadTimeData(int level, int set) {
		mPlayTimeTense = KegelTimeData.getTenseTime(level, set);
		mPlayTimeRelax = KegelTimeData.getRelaxTime(level, set);
		mPlayTimeRest = KegelTimeData.getRestTime();
		mPlayRepeat = KegelTimeData.getRepeat(level, set);
	}

	/**
	 * Touches only counters and UI: back to set 0, idle label, start button, no notice. The timer
	 * and the device are stopped separately by stopExercise, which is why the lifecycle and error
	 * paths call that first.
	 */
	private void initExercise() {
		if (mExerciseStatus != EXERCISE_STATE_INIT) {
			mExerciseStatus = EXERCISE_STATE_INIT;
			mPlaySet = 0;
			mPlayAction = KEGEL_ACTION_IDLE;

			setPlayAction(KEGEL_ACTION_IDLE);
			setPlayDescription(mPlayLevel, mPlaySet);

			mPlayButton.setStartButton();
			showKegelNotice(false);
		}
	}

	/**
	 * Accepted only from INIT or IDLE. Preferences are reread on each start.
	 * goToNextAction(KEGEL_ACTION_START) matches no case and only records the action; the first
	 * set begins when the device's start reply reaches onExerciseStarted.
	 */
	private void startExercise() {
		hideExerciseReadyPopup();

		if (mExerciseStatus == EXERCISE_STATE_IDLE || mExerciseStatus == EXERCISE_STATE_INIT) {
			mExerciseStatus = EXERCISE_STATE_PLAY;

			mShowNotice = AirbeePreference.getNoticeText();
			mPlaySound = AirbeePreference.getPhoneSound();
			mAirbeeVib = AirbeePreference.getAirbeeVib();

			mCircleView.startExercise();
			mPlayButton.setPauseButton();
			mKegelData.onExerciseReset();
			
			Utils.playSoundEffect(SoundManager.SOUND_EXERCISE_START);
			mIsWaitingForResponse = true;
			sendExerciseStartReq();
			goToNextAction(KEGEL_ACTION_START);
			
			Utils.keepScreenOn(true);	// Screen On
		}
	}

	/**
	 * Runs from any active status, including PAUSE and UNKNOWN. It sends the end request without
	 * setting mIsWaitingForResponse; the END reply clears that flag anyway.
	 */
	private void stopExercise() {
		if (mExerciseStatus != EXERCISE_STATE_IDLE && mExerciseStatus != EXERCISE_STATE_INIT	) {
			mExerciseStatus = EXERCISE_STATE_IDLE;

			mCircleView.stopExercise();
			mPlayButton.setPlayButton();
			mExerciseTimerRunnable.stop();
			sendExerciseStopReq();
			Utils.stopSoundEffect();
			
			Utils.keepScreenOn(false);	// Enable sleep
		}
	}

	/**
	 * The timer's remaining count is dropped on stop; resume rebuilds it from mPlayTimeRemain and
	 * the measured tense time.
	 */
	private void pauseExercise() {
		if (!mIsWaitingForResponse && (mExerciseStatus == EXERCISE_STATE_PLAY || mExerciseStatus == EXERCISE_STATE_RESUME)) {
			mExerciseStatus = EXERCISE_STATE_PAUSE;
			mKegelData.onExercisePaused();
			mExerciseTimerRunnable.stop();
			mCircleView.pauseExercise();
			mPlayButton.setPlayButton();

			mIsWaitingForResponse = true;
			sendExerciseStopReq();
			
			// In these two actions the set advances when an announcement sound completes, not on a
			// timer, so stopping that sound is what halts it; mKegelAudioRunnable also ignores
			// completions while paused.
			if (mPlayAction == KEGEL_ACTION_STEP_BEGIN || mPlayAction == KEGEL_ACTION_STEP_END) {
				Utils.stopSoundEffect();			
			}
			
			Utils.playSoundEffect(SoundManager.SOUND_EXERCISE_STOP);
			Utils.keepScreenOn(false);	// Enable sleep
			showKegelNotice(false);
		}
	}

	/**
	 * Only flags RESUME and asks the device to start; the phase actually continues when the reply
	 * reaches onExerciseStarted, which branches on the paused mPlayAction.
	 */
	private void resumeExercise() {
		if (!mIsWaitingForResponse && mExerciseStatus == EXERCISE_STATE_PAUSE) {
			mExerciseStatus = EXERCISE_STATE_RESUME;
			mIsWaitingForResponse = true;
			mCircleView.startExercise();
			mPlayButton.setPauseButton();			
			sendExerciseStartReq();
			Utils.playSoundEffect(SoundManager.SOUND_EXERCISE_START);
			Utils.keepScreenOn(true);	// Screen On
		}
	}

	/**
	 * PLAY gives the full phase time; RESUME subtracts mKegelData.getTenseElapsedTime() for
	 * whichever phase is resuming and switches back to PLAY. For example a 5 s phase with 2 s
	 * elapsed restarts the timer at 3. Any other status yields 0, which ends the timer on its
	 * first tick.
	 */
	private int calcPlayTime() {
		int tPlayTime = 0;
		if (mExerciseStatus == EXERCISE_STATE_PLAY) {
			tPlayTime = mPlayTimeRemain;
		} else if (mExerciseStatus == EXERCISE_STATE_RESUME) {
			tPlayTime = mPlayTimeRemain - mKegelData.getTenseElapsedTime();
			mExerciseStatus = EXERCISE_STATE_PLAY;
		}

		return tPlayTime;
	}

	/**
	 * Reused two-entry sequence for the set-1 tense sound.
	 */
	private int[] mSoundIds = new int[2];
	
	/**
	 * Completion callback of the step announcements: STEP_BEGIN goes on to tense and STEP_END to
	 * the finish. When paused it does nothing, and the resume reply in onExerciseStarted handles
	 * these two actions instead.
	 */
	Runnable mKegelAudioRunnable = new Runnable() {
		@Override
		public void run() {
			if (mExerciseStatus == EXERCISE_STATE_PLAY || mExerciseStatus == EXERCISE_STATE_RESUME) {
				switch (mPlayAction) {
				case KEGEL_ACTION_STEP_BEGIN:
					goToNextAction(KEGEL_ACTION_TENSE);
					break;
				case KEGEL_ACTION_STEP_END:
					goToNextAction(KEGEL_ACTION_FINISH);
					break;
				}
			}
		}
	};
	
	/**
	 * Core phase chain, built on deliberate fall-through: each group sets its label and time,
	 * plays its sound, optionally asks for vibration, and ends by starting the timer, whose expiry
	 * in doKegelExercise calls back here with the next group's entry code. The timer's start
	 * ignores calls while it runs; this is safe because it marks itself finished before calling
	 * doKegelExercise on expiry, and pauseExercise stops it.
	 */
	private void goToNextAction(int nextAction) {
		mPlayAction = nextAction;
		
		switch (nextAction) {
		// Start of a set: clears the repeat counter, loads that set's times and draws one dot per
		// repeat.
		case KEGEL_ACTION_STEP_BEGIN:
			mRepeat = 0;
			loadTimeData(mPlayLevel, mPlaySet);
			setPlayDescription(mPlayLevel, mPlaySet);
			int numRepeat = KegelTimeData.getRepeat(mPlayLevel, mPlaySet);
			mCircleView.initRepeatDot(numRepeat);
			mPlayButton.setPauseButton();

			// With sound on, the set waits for its announcement to finish (mKegelAudioRunnable
			// then enters tense); without sound it falls straight into tense.
			if (mPlaySound) {
				Utils.stopSoundEffect();
				
				int soundID = 0;
				switch (mPlaySet) {
				case 0: 		soundID = SoundManager.SOUND_FIRST_STEP_1; break;
				case 1: 		soundID = SoundManager.SOUND_SECOND_STEP_2; break;
				case 2: 	soundID = SoundManager.SOUND_LAST_STEP_3; break;
				}
				Utils.playSoundEffect(soundID, mKegelAudioRunnable);
				break;
			}
			/* Fall through */
		case KEGEL_ACTION_TENSE:
		case KEGEL_ACTION_TENSE_BEGIN:
			// Fresh tense entry resets the remaining time to the full tense time; resume enters
			// below at TENSE_VIB and keeps the old value for calcPlayTime to shorten.
			mPlayAction = KEGEL_ACTION_TENSE;
			mPlayTimeRemain = mPlayTimeTense;
			mKegelData.onExerciseResumed();
			
			setPlayAction(KEGEL_ACTION_TENSE);
			// goto next case!
			/* Fall through */
		case KEGEL_ACTION_TENSE_AUDIO:
			if (mPlaySound) {
				// Set 1 plays two clips in sequence; the other sets play one.
				if (mPlaySet == 1) {
					mSoundIds[0] = SoundManager.SOUND_TENSE_4;
					mSoundIds[1] = SoundManager.SOUND_TENSE;
					Utils.playSoundEffect(mSoundIds, null);
				} else {
					Utils.playSoundEffect(SoundManager.SOUND_TENSE_4);
				}
			}

			// goto next case!
			/* Fall through */
		case KEGEL_ACTION_TENSE_VIB:
			if (mAirbeeVib) {
				// The vibration request carries the phase length in seconds.
				sendKegelVibRequest(mPlayTimeRemain);
			}

			// goto next case!
			/* Fall through */
		case KEGEL_ACTION_TENSE_TIMER:
			mPlayAction = KEGEL_ACTION_TENSE_TIMER;
			mPlayTimeRemain = calcPlayTime();
			mKegelData.onTenseStarted();
			mExerciseTimerRunnable.start(mPlayTimeRemain);
			break;
			
		case KEGEL_ACTION_TENSE_END:
		// Both the end of tense and a direct relax entry start relax with its full time; the relax
		// path sends no vibration.
		case KEGEL_ACTION_RELAX:
			mPlayAction = KEGEL_ACTION_RELAX;
			mPlayTimeRemain = mPlayTimeRelax;
			setPlayAction(KEGEL_ACTION_RELAX);
			// goto next case!
			/* Fall through */
		case KEGEL_ACTION_RELAX_BEGIN:
		case KEGEL_ACTION_RELAX_AUDIO:
			if (mPlaySound) {
				Utils.playSoundEffect(SoundManager.SOUND_RELAX_5);
			}

			// goto next case!
			/* Fall through */
		case KEGEL_ACTION_RELAX_VIB:
		case KEGEL_ACTION_RELAX_TIMER:
			mPlayAction = KEGEL_ACTION_RELAX_TIMER;
			mPlayTimeRemain = calcPlayTime();
			mKegelData.onRelaxStarted();
			mExerciseTimerRunnable.start(mPlayTimeRemain);
			break;
		case KEGEL_ACTION_RELAX_END:
		case KEGEL_ACTION_REST:
			// Rest also shows a rotating notice if notices are enabled.
			mPlayAction = KEGEL_ACTION_REST;
			mPlayTimeRemain = mPlayTimeRest;
			setPlayAction(KEGEL_ACTION_REST);
			showKegelNotice(true);
			// goto next case!
			/* Fall through */
		case KEGEL_ACTION_REST_BEGIN:
		case KEGEL_ACTION_REST_AUDIO:
			if (mPlaySound) {
				Utils.playSoundEffect(SoundManager.SOUND_REST_FOR_6);
			}

			// goto next case!
			/* Fall through */
		case KEGEL_ACTION_REST_TIMER:
			mPlayAction = KEGEL_ACTION_REST_TIMER;
			mPlayTimeRemain = calcPlayTime();
			mKegelData.onRestStarted();
			mExerciseTimerRunnable.start(mPlayTimeRemain);
			break;
		case KEGEL_ACTION_REST_END:
			mKegelData.onExercisePaused();
			/* Fall through */
		case KEGEL_ACTION_STEP_END:
			// With sound on, the set waits for a closing announcement, whose completion enters
			// FINISH; without sound it falls straight through.
			if (mPlaySound) {
				mPlayAction = KEGEL_ACTION_STEP_END;
				mPlayButton.setPauseButton();
				setPlayAction(KEGEL_ACTION_IDLE);
				
				int soundID = 0;
				switch (mPlaySet) {
				case 0: 		soundID = SoundManager.SOUND_GOOD_JOB_8; break;
				case 1: 		soundID = SoundManager.SOUND_GOOD_7; break;
				case 2: 	soundID = SoundManager.SOUND_WELL_DONE_9; break;
				}
				Utils.playSoundEffect(soundID, mKegelAudioRunnable);
				break;
			}
			/* Fall through */
		case KEGEL_ACTION_FINISH:
			// Sets 0 and 1 move to the next set by recursing into STEP_BEGIN; after set 2 the
			// exercise stops, plays the finish sound and hands off the results. For example
			// mPlaySet 1 becomes 2 and set 2's times are loaded.
			mPlayAction = KEGEL_ACTION_FINISH;
			if (mPlaySet < 2) {
				mPlaySet++;
				goToNextAction(KEGEL_ACTION_STEP_BEGIN);
			} else {
				stopExercise();
				Utils.playSoundEffect(SoundManager.SOUND_EXERCISE_FINISHED);	// Finish Sound.
				goToKegelResult();
			}
			break;
		}
	}

	/**
	 * Called by the timer every 250 ms with false and once with true on expiry. Only tense ticks
	 * request pressure data, so pressure replies arrive only while tensing.
	 */
	private void doKegelExercise(boolean bTimeFinished) {
		switch (mPlayAction) {
		case KEGEL_ACTION_TENSE_TIMER:
			if (bTimeFinished) {
				// Stops SOUND_TENSE, which set 1 queues after the countdown clip, before relax
				// starts.
				Utils.stopSoundEffect(SoundManager.SOUND_TENSE);				
				goToNextAction(KEGEL_ACTION_TENSE_END);
			} else {
				sendPressureDataReq();
			}
			break;
		case KEGEL_ACTION_RELAX_TIMER:
			if (bTimeFinished) {
				mCircleView.incRepeatDot();

				// With 10 repeats, the tenth relax expiry makes mRepeat 10 and moves to rest;
				// earlier expiries start the next tense.
				if (++mRepeat < mPlayRepeat) {
					goToNextAction(KEGEL_ACTION_TENSE_BEGIN);
				} else {
					goToNextAction(KEGEL_ACTION_REST);
				}
			}
			break;
		case KEGEL_ACTION_REST_TIMER:
			if (bTimeFinished) {
				// The measurement is closed only after the last set's rest, before the finish path
				// reads the score.
				if (mPlaySet >= 2) {
					mKegelData.onExerciseEnded();
				}
				
				goToNextAction(KEGEL_ACTION_STEP_END);
			}
			break;
		}
	}
	
	/**
	 * Packs the level and the measured totals under fixed keys for the result view.
	 */
	private void goToKegelResult() {
		if (mNavigator != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("level", mPlayLevel);
			bundle.putInt("score", mKegelData.getExerciseScore());
			bundle.putInt("success_count", mKegelData.getTenseSuccessCount());
			bundle.putInt("pressure_count", mKegelData.getTensePressureCount());
			bundle.putInt("time", mKegelData.getExerciseTime());
			bundle.putInt("tense_measurement", mKegelData.getTenseMeasurement());
			mNavigator.goToExerciseResultView(bundle);
		}
	}

	@Override
	public void onClickGoFirstButton() {
		initExercise();
	}

	/**
	 * The current level is preselected. Picking a different one saves it and forces a reset to set
	 * 0 through UNKNOWN; picking the same one only closes the dialog.
	 */
	@Override
	public void onClickLevelButton() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
		builder.setTitle(R.string.kegel_choose_level_text);

		builder.setSingleChoiceItems(R.array.levels, mPlayLevel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (mPlayLevel != item) {
					mPlayLevel = item;
					AirbeePreference.setLevel(getActivity(), mPlayLevel);
					mExerciseStatus = EXERCISE_STATE_UNKNOWN;
					initExercise();
				}
				dialog.dismiss();
			}

		}).setNegativeButton(R.string.cancel_button_text, null);

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Counts down whole seconds while polling every 250 ms: a second is taken off once more than
	 * 1000 ms has passed since the last decrement. For start(3) the label shows 3, then 2 at about
	 * 1.25 s and 1 at about 2.5 s; the count reaches 0 at about 3.75 s without being shown, and
	 * the next tick at about 4 s reports expiry.
	 */
	private class ExerciseTimerRunnable implements Runnable {
		private final int DATA_REQ_INTERVAL = 250;	// 250ms,
		private long	mBeginTime;
		private int 	mTimeout;
		private boolean bFinished = true;
		private Handler handler = new Handler();
		
		/**
		 * Ignored while already running, so a phase can only start once the previous timer has
		 * expired or been stopped.
		 */
		public void start(int timeout) {
			if (bFinished) {
				bFinished = false;
				mTimeout = timeout;
				mBeginTime = System.currentTimeMillis();

				setTimeStamp(mTimeout);
				handler.postDelayed(this, DATA_REQ_INTERVAL);
			}
		}

		public void stop() {
			if (!bFinished) {
				bFinished = true;
				handler.removeCallbacks(this);
			}
		}

		@Override
		public void run() {
			// A start of 0 also lands here, ending on the first tick.
			if (mTimeout == 0) {
				bFinished = true;
				doKegelExercise(true);
			} else  {
				// Every running tick reaches doKegelExercise before the second check, including
				// the tick that brings the count to 0.
				doKegelExercise(false);

				long now = System.currentTimeMillis();
				if (now - mBeginTime > 1000) {
					mTimeout--;
					mBeginTime = now;

					if (mTimeout > 0) {
						setTimeStamp(mTimeout);
					}
				}

				handler.postDelayed(this, DATA_REQ_INTERVAL);
			}
		}
	}
	
	/**
	 * Shows the next notice for 3000 ms; show is ignored while a notice is visible, and hide
	 * cancels the pending dismissal.
	 */
	private class KegelNoticeRunnable implements Runnable {
		private final int DISMISS_INTERVAL = 3000;
		private boolean bHide = true;
		private Handler handler = new Handler();

		public void show() {
			if (bHide) {
				bHide = false;
				int noticeTextId = KegelNoticeData.getNextNotice();
				mKegelNoticeText.setText(noticeTextId);
				mKegelNoticeContainer.setVisibility(View.VISIBLE);
				handler.postDelayed(this, DISMISS_INTERVAL);
			}
		}

		public void hide() {
			if (!bHide) {
				bHide = true; 
				handler.removeCallbacks(this);
				mKegelNoticeContainer.setVisibility(View.GONE);
			}
		}

		@Override
		public void run() {
			bHide = true;
			mKegelNoticeContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Start request; its reply arrives as MSG_AIRBEE_KEGEL_START in onAirbeeDataInd.
	 */
	private void sendExerciseStartReq() {
		mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_KEGEL_START);
	}

	/**
	 * End request, used for both stop and pause; its reply only clears mIsWaitingForResponse.
	 */
	private void sendExerciseStopReq() {
		mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_KEGEL_END);
	}

	/**
	 * Vibration request with the phase length in seconds.
	 */
	private void sendKegelVibRequest(int playTime) {
		mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_KEGEL_VIB_REQ, playTime);
	}

	/**
	 * Pressure poll; the reading returns as MSG_AIRBEE_PRESSURE_DATA_IND.
	 */
	private void sendPressureDataReq() {
		mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_PRESSURE_DATA_REQ);
	}

	/**
	 * Result 0 means success. Status PLAY means a fresh start, so the first set begins. Otherwise
	 * it is a resume that continues the paused action: tense re-enters at TENSE_VIB (vibration
	 * resent if enabled), relax at RELAX_VIB (straight to its timer), rest restarts its timer, a
	 * pending announcement restarts the step, and a pending closing announcement goes to FINISH.
	 * Any non-zero result shows an error, stops and resets.
	 */
	private void onExerciseStarted(int result) {
		if (result == 0) {
			if (mExerciseStatus == EXERCISE_STATE_PLAY) {
				goToNextAction(KEGEL_ACTION_STEP_BEGIN);
			} else {
				switch (mPlayAction ) {
				case KEGEL_ACTION_TENSE_TIMER:
					mKegelData.onExerciseResumed();
					goToNextAction(KEGEL_ACTION_TENSE_VIB);
					break;
				case KEGEL_ACTION_RELAX_TIMER:
					mKegelData.onExerciseResumed();
					goToNextAction(KEGEL_ACTION_RELAX_VIB);
					break;
				case KEGEL_ACTION_REST_TIMER:
					mKegelData.onExerciseResumed();
					goToNextAction(KEGEL_ACTION_REST_TIMER);
					break;
				case KEGEL_ACTION_START:
				case KEGEL_ACTION_STEP_BEGIN:
					mExerciseStatus = EXERCISE_STATE_PLAY;
					goToNextAction(KEGEL_ACTION_STEP_BEGIN);
					break;
				case KEGEL_ACTION_STEP_END:
					mExerciseStatus = EXERCISE_STATE_PLAY;
					goToNextAction(KEGEL_ACTION_FINISH);
					break;
				}
			}
		} else {
			Utils.showErrorToast(getActivity(), R.string.bt_airbee_communication_error, result);
			stopExercise();
			initExercise();
		}
	}

	/**
	 * A failed vibration reply only shows an error; the exercise keeps running.
	 */
	private void onExerciseKegelVibStarted(int result) {
		if (result != 0) {
			Utils.showErrorToast(getActivity(), R.string.bt_airbee_communication_error, result);
		}
	}

	/**
	 * A good reading is converted to kPa, added to the measurement and animated on the circle; a
	 * failed reading stops and resets the exercise.
	 */
	private void onPressureDataInd(int result, int data) {
		if (result == 0) {
			int kPa = KegelPressureData.getKpa(data);
			mKegelData.add(kPa);
			mCircleView.startAnimation(kPa);
		} else {
			Utils.showErrorToast(getActivity(), R.string.bt_airbee_communication_error, result);
			stopExercise();
			initExercise();
		}
	}

	/**
	 * A protocol timeout stops and resets without showing an error.
	 */
	private void onProtocolTimeout() {
		stopExercise();
		initExercise();
	}

	/**
	 * One button cycles the status: start from INIT or IDLE, pause from PLAY or RESUME, resume
	 * from PAUSE; UNKNOWN and any other status fall to stop.
	 */
	View.OnClickListener mOnClickPlayButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (mExerciseStatus) {
			case EXERCISE_STATE_INIT:
			case EXERCISE_STATE_IDLE:
				startExercise();
				break;
			case EXERCISE_STATE_PLAY:
			case EXERCISE_STATE_RESUME:
				pauseExercise();
				break;
			case EXERCISE_STATE_PAUSE:
				resumeExercise();
				break;
			default:
				stopExercise();
				break;
			}
		}
	};

	@Override
	public void onAirbeeConnected() {
		mShowWelcomeText = true;
		if (!isHidden()) {
			updateUI(true);
		}
	}

	@Override
	public void onAirbeeDisconnected() {
		mShowWelcomeText = false;
		if (!isHidden() && !isDetached()) {
			updateUI(false);
		}
	}

	@Override
	public void onAirbeeDataInd(int msgId, int result, int data) {
		switch(msgId) {
		case AirbeeBTService.MSG_AIRBEE_KEGEL_START:	// exercise start response
			mIsWaitingForResponse = false;
			onExerciseStarted(result);
			break;
			
		case AirbeeBTService.MSG_AIRBEE_KEGEL_END:	// exercise stop response
			mIsWaitingForResponse = false;
			break;
			
		case AirbeeBTService.MSG_AIRBEE_KEGEL_VIB_REQ:	// kegel vibration response
			onExerciseKegelVibStarted(result);
			break;
			
		case AirbeeBTService.MSG_AIRBEE_PRESSURE_DATA_IND:	// pressure data
			onPressureDataInd(result, data);
			break;
			
		case AirbeeBTService.MSG_AIRBEE_TIMEOUT:	// protocol timeout
			onProtocolTimeout();
			break;
		}
		
	}

	@Override
	public void onAirbeeActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
}
