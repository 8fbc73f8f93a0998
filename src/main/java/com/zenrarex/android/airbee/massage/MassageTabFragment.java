/*
 * Runs the massage tab, which drives the device over the Airbee Bluetooth link in three ways: live
 * pattern recording, playback of stored patterns, and vibration that follows music or microphone
 * levels. Buttons launch picker activities for a result; onAirbeeActivityResult only records a
 * pending mAction, and onResume carries it out. Toggling the menu starts a title and bottom-bar
 * animation, and AfterAnimationRunnable finishes the toggle by starting pattern play or showing
 * the music panel. Device replies arrive through onAirbeeDataInd and set mIsMassageStarted or
 * mIsMusicStarted, which decide whether later stop and vibration messages are sent. Two Handler
 * loops poll pressure every 250 ms and push audio levels every 25 ms.
 */
package com.zenrarex.android.airbee.massage;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarex.android.airbee.AirbeeConstants;
import com.zenrarex.android.airbee.AirbeeEventListener;
import com.zenrarex.android.airbee.AirbeeNavigator;
import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.AirbeeTabActivity;
import com.zenrarex.android.airbee.AirbeeTabHelper;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.bt.AirbeeBT;
import com.zenrarex.android.airbee.bt.AirbeeBTService;
import com.zenrarex.android.airbee.kegel.KegelPressureData;
import com.zenrarex.android.airbee.player.AudioPlayer;
import com.zenrarex.android.airbee.player.AudioRecorder;
import com.zenrarex.android.airbee.player.picker.MusicPickerActivity;
import com.zenrarex.android.airbee.util.ExpandCollapseAnimation;
import com.zenrarex.android.airbee.util.PopupDialog;
import com.zenrarex.android.airbee.util.Utils;

import java.lang.ref.WeakReference;

public class MassageTabFragment extends Fragment implements AirbeeEventListener,
        AirbeeConstants,
        MassagePatternView.OnPatternChangeListener,
        AudioPlayer.OnAudioPlayerListener,
        AudioRecorder.OnAudioRecorderListener,
        AirbeeNavigator {

    /**
     * Set in onActivityCreated; supplies the Bluetooth link, the tab helper and the shared bottom
     * menu bar.
     */
    private AirbeeTabActivity mParentActivity;
    private View mFragmentView;
    /**
     * True from onPause to onResume while the tab is visible; the player callbacks read it to stop
     * the player outright when a track ends or is interrupted with no visible UI.
     */
    private boolean mIsBackground;
    /**
     * True while the title and bottom bar are shown and the pattern view is hidden; only
     * onMenuButtonClicked flips it, before its animation starts.
     */
    private boolean mIsMenuVisible;
    /**
     * Captured by ExpandView before the bar collapses so ShrinkView can grow it back to the same
     * height.
     */
    private int mBottomMenuBarHeight;
    /**
     * Re-read from preferences each time the menu hides; PressureDataReqRunnable.start does
     * nothing while it is false.
     */
    private boolean mVisualizerEnabled;
    /**
     * Pending work from a finished picker activity; onResume runs it once, then resets it to
     * ACTION_NONE.
     */
    private int mAction;
    /**
     * Pattern chosen in the list activity: predefined patterns load by mPatternIndex, others by
     * mPatternName.
     */
    private boolean mIsPredefined;
    private int mPatternIndex;
    /**
     * Also holds the name returned by the name activity, which savePattern uses.
     */
    private String mPatternName;
    /**
     * Used only to delay the menu toggle after a music pick.
     */
    private Handler mHandler = new Handler();

    // Components
    private AirbeeBT mAirbeeBT;
    /**
     * Calls back into this fragment for record start, value changes and mode selection.
     */
    private MassagePatternView mPatternView;
    /**
     * mPlayer, mRecorder and mAudioDataTransmit are created together on the first music pick and
     * stay null until then, so code checks mPlayer before using any of them.
     */
    private AudioPlayer mPlayer;
    private AudioRecorder mRecorder;
    /**
     * Created in initialize and used whether or not music exists; it holds the fragment only
     * weakly.
     */
    PressureDataReqRunnable mPressureDataReqRunnable;
    private AudioDataTransmitRunnable mAudioDataTransmit;

    // UI Elements
    private TextView mTitle;
    private RelativeLayout mContainer;
    private ImageButton mButtonHome;
    private ImageButton mButtonList;
    private ImageButton mButtonAdd;
    private ImageButton mButtonMusic;
    private Button mButtonTouchMe;
    private ImageButton mButtonToggle;
    private TextView mMusicTrackTitle;
    /**
     * Holds the track controls; shown and hidden together with the track title and mic button by
     * enableMusicPanel.
     */
    private View mMusicContollerPanel;
    private ImageButton mButtonPlay;
    private ImageButton mButtonMic;

    /**
     * Set only when the device reports a successful massage start; sendMassageStopReq sends
     * MASSAGE_END only while it is true, then clears it.
     */
    private boolean mIsMassageStarted = false;
    /**
     * Set only when the device acknowledges a music start; gates both MUSIC_END and every
     * MUSIC_VIB message.
     */
    private boolean mIsMusicStarted = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mParentActivity = (AirbeeTabActivity) getActivity();
        // The index of the tab that is currently selected decides whether a restored instance
        // stays alive.
        final int idx = mParentActivity.getCurrentIndex();

        // A non-null bundle means the system recreated this fragment, so it must be reattached to
        // the tab helper or discarded.
        if (savedInstanceState != null) {
            if (idx != AirbeeTabHelper.TAB_ID_MASSAGE) {
                // Drop the restored fragment when another tab is current
                getFragmentManager().beginTransaction().remove(this).commit();
                // Returning here skips initialize, so a discarded instance never wires views or
                // listeners.
                return;
            }

            // Restore layer before activation
            mParentActivity.mTabHelper.restoreFragment(idx, this);
        }

        // Must come before initialize, because updateUI reads mAirbeeBT.isConnected().
        mAirbeeBT = mParentActivity.getAirbeeBT();
        initialize();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; initialize later fetches it through getView(), which is
        // why it runs from onActivityCreated.
        return inflater.inflate(R.layout.massage_fragment, container, false);
    }

    /**
     * Looks up every view once and routes every button to the single mOnClickListener, which
     * dispatches by view id.
     */
    private void initialize() {
        mFragmentView = getView();

        // Title
        mTitle = (TextView) mFragmentView.findViewById(R.id.massage_title_text);

        // Container
        mContainer = (RelativeLayout) mFragmentView.findViewById(R.id.content_container);

        // Home button
        mButtonHome = (ImageButton) mFragmentView.findViewById(R.id.massage_home_button);
        mButtonHome.setOnClickListener(mOnClickListener);

        // List button
        mButtonList = (ImageButton) mFragmentView.findViewById(R.id.massage_list_button);
        mButtonList.setOnClickListener(mOnClickListener);

        // Add button
        mButtonAdd = (ImageButton) mFragmentView.findViewById(R.id.massage_add_button);
        mButtonAdd.setOnClickListener(mOnClickListener);

        // Music button
        mButtonMusic = (ImageButton) mFragmentView.findViewById(R.id.massage_music_button);
        mButtonMusic.setOnClickListener(mOnClickListener);

        // Touch Me button
        mButtonTouchMe = (Button) mFragmentView.findViewById(R.id.massage_touchme_button);
        mButtonTouchMe.setOnClickListener(mOnClickListener);

        // Toggle button
        mButtonToggle = (ImageButton) mFragmentView.findViewById(R.id.pattern_view_toggle_button);
        mButtonToggle.setOnClickListener(mOnClickListener);

        // Music panel
        mMusicTrackTitle = (TextView) mFragmentView.findViewById(R.id.music_title);
        mMusicContollerPanel = mFragmentView.findViewById(R.id.music_controller_panel);
        mButtonPlay = (ImageButton) mFragmentView.findViewById(R.id.music_ctrl_play);
        mButtonPlay.setOnClickListener(mOnClickListener);
        // The backward and forward buttons need no field because only their clicks matter.
        mFragmentView.findViewById(R.id.music_ctrl_backward).setOnClickListener(mOnClickListener);
        mFragmentView.findViewById(R.id.music_ctrl_forward).setOnClickListener(mOnClickListener);
        mButtonMic = (ImageButton) mFragmentView.findViewById(R.id.music_ctrl_mic);
        mButtonMic.setOnClickListener(mOnClickListener);

        // Pattern view
        mPatternView = (MassagePatternView) mFragmentView.findViewById(R.id.massage_pattern_view);
        mPatternView.setOnPatternChangeListener(this);
        // The menu starts as visible, so the first toggle always goes through ExpandView and
        // captures the bar height before ShrinkView can need it.
        mIsMenuVisible = true;

        // Pressure Visualizer
        mPressureDataReqRunnable = new PressureDataReqRunnable(this);

        // UI update
        updateUI(mAirbeeBT.isConnected());
    }

    /**
     * Connecting only enables controls and leaves titles and visibility alone; disconnecting
     * resets the screen to its idle state and, if the menu is hidden, shows it again.
     */
    private void updateUI(boolean bConnected) {
        if (bConnected) {
            // Touch Me button
            mButtonTouchMe.setEnabled(true);

            // Toggle button
            mButtonToggle.setEnabled(true);

            // List button
            mButtonList.setEnabled(true);

            // Music button
            mButtonMusic.setEnabled(true);
        } else {
            // Play info
            updatePlayInfo();
            // updatePlayInfo copies the track name onto the Touch Me button, so the
            // setTouchMeButtonText(null) below must come after it to leave the button in its
            // default look.
            enableMusicPanel(false);

            // Title
            mTitle.setText(R.string.massage_title_text);

            // Touch Me button
            mButtonTouchMe.setEnabled(false);
            setTouchMeButtonText(null);

            // Toggle button
            mButtonToggle.setEnabled(false);

            // Function buttons
            mButtonHome.setEnabled(false);
            mButtonList.setEnabled(false);
            mButtonMusic.setEnabled(false);
            mButtonMusic.setVisibility(View.VISIBLE);
            mButtonAdd.setVisibility(View.GONE);

            // Show menu
            if (!mIsMenuVisible) onMenuButtonClicked();
        }
    }

    /**
     * On disconnect, stops playback, discards any recorded pattern and returns to record mode.
     * Callers run this before updateUI, so a menu toggle that updateUI triggers takes the
     * PATTERN_RECORD branch.
     */
    private void updateState(boolean bConnected) {
        if (!bConnected) {
            mPatternView.stopPatternPlay();
            mPatternView.clearUserPattern();
            mPatternView.setMode(MassagePatternView.PATTERN_RECORD);
        }
    }

    /**
     * Back first brings the menu back when it is hidden; only a second Back falls through to the
     * default behavior.
     */
    @Override
    public boolean onBackKeyPressed() {
        // Consume event only when menu button is not visible.
        if (!mIsMenuVisible) {
            onMenuButtonClicked();
            return true;
        } else  {
            // Not consumed. Follow default BACK key behavior.
            return false;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // State is reset on both hide and show, but views are refreshed only when the tab becomes
        // visible.
        final boolean bConnected = mAirbeeBT.isConnected();
        updateState(bConnected);
        if (!isHidden()) updateUI(bConnected);
    }

    @Override
    public void onDestroy() {
        // The player and its level feed can outlive pause while music plays, so both are stopped
        // here.
        if (mPlayer != null) {
            // mAudioDataTransmit is created together with mPlayer, so it is non-null whenever
            // mPlayer is.
            mAudioDataTransmit.stop();
            mPlayer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            // Restart
            boolean bError = true;
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    bError = false;
                    // Restore pressure visualizer
                    mPressureDataReqRunnable.start();
                }
            }

            // Restore menu button
            if (bError) {
                if (!mIsMenuVisible) onMenuButtonClicked();
            }

            // Process previous Activity result
            switch (mAction) {
            case ACTION_PATTERN_PLAY:
                // Load and play pattern
                loadAndPlayPattern();
                break;
            case ACTION_PATTERN_PLAY_CANCEL:
                // List Activity cancel
                onHomeButtonClicked();
                break;
            case ACTION_PATTERN_SAVE:
                savePattern();
                break;
            case ACTION_PATTERN_SAVE_CANCEL:
                // A cancelled save keeps the recorded pattern while connected; after a disconnect
                // the tab is reset instead.
                if (!mAirbeeBT.isConnected()) onHomeButtonClicked();
                break;
            case ACTION_PATTERN_MUSIC:
                // On the first music pick, creates the player, the recorder and the transmit loop
                // that links them.
                if (mPlayer == null) {
                    mPlayer = new AudioPlayer(getActivity());
                    mPlayer.setOnAudioPlayerListener(this);
                    mRecorder = new AudioRecorder(this);
                    mAudioDataTransmit = new AudioDataTransmitRunnable(this, mPlayer, mRecorder);
                }
                // The mode is set before the delayed toggle so that AfterAnimationRunnable sees
                // PATTERN_MUSIC_PLAY and shows the music panel.
                mPatternView.setMode(MassagePatternView.PATTERN_MUSIC_PLAY);
                mPlayer.setMusicItem();
                // Toggles the menu 300 ms later; with the menu visible this hides it and starts
                // the expand animation.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onMenuButtonClicked();
                    }
                }, 300);
                break;
            }
            // Cleared so that the same result is not acted on again by a later resume.
            mAction = ACTION_NONE;

            // Back from background
            mIsBackground = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Stop pressure visualizer
        if (!isHidden()) {
            // Recording always stops when the tab leaves the foreground, even if music continues.
            micClose();
            mPressureDataReqRunnable.stop();

            // Release keep screen on
            Utils.keepScreenOn(false);

            // Stop pattern play
            boolean bStopMassage = true;
            if (mPlayer != null) {
                // Music keeps playing in the background, so its device session is left running;
                // without music, pattern play and the massage session both stop.
                if (mPlayer.isPlaying()) bStopMassage = false;
            }
            if (bStopMassage) {
                mPatternView.stopPatternPlay();
                sendMassageStopReq();
            }

            // Go to background
            mIsBackground = true;
        }
    }

    /**
     * Shows the menu by sliding the title and background down from one title height above into
     * place over 500 ms. At the same time it expands the bottom bar to the height that ExpandView
     * saved.
     */
    public void ShrinkView() {
        final View layTitle = mFragmentView.findViewById(R.id.title_container);
        final View imgBg = mFragmentView.findViewById(R.id.top_bg_image);
        layTitle.setVisibility(View.VISIBLE);
        // Animation for title bar
        final Animation upIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -layTitle.getHeight(),
                Animation.ABSOLUTE, 0.0f);
        upIn.setDuration(500);
        upIn.setFillAfter(true);
        // The shared listener posts AfterAnimationRunnable, which finishes the toggle once the
        // slide ends.
        upIn.setAnimationListener(mAnimationListener);
        layTitle.startAnimation(upIn);
        imgBg.startAnimation(upIn);

        // Animation for bottom menu
        final View bottomMenuBar = mParentActivity.mBottomMenuBar;
        bottomMenuBar.setVisibility(View.VISIBLE);
        // ShrinkView runs only after mIsMenuVisible has gone false, which requires an earlier
        // ExpandView, so this height has already been captured.
        final Animation downIn = new ExpandCollapseAnimation(bottomMenuBar, mBottomMenuBarHeight, true);
        bottomMenuBar.startAnimation(downIn);
    }

    /**
     * Hides the menu by sliding the title and background up by the title height over 500 ms and
     * collapsing the bottom bar. setFillAfter keeps them off-screen until AfterAnimationRunnable
     * sets them GONE.
     */
    public void ExpandView() {
        final View layTitle = mFragmentView.findViewById(R.id.title_container);
        final View imgBg = mFragmentView.findViewById(R.id.top_bg_image);
        // Animation for title bar
        final Animation downOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, -layTitle.getHeight());
        downOut.setDuration(500);
        downOut.setFillAfter(true);
        downOut.setAnimationListener(mAnimationListener);
        layTitle.startAnimation(downOut);
        imgBg.startAnimation(downOut);

        // Animation for bottom menu
        final View bottomMenuBar = mParentActivity.mBottomMenuBar;
        // Read before the collapse starts, while the bar still has its full height.
        mBottomMenuBarHeight = bottomMenuBar.getHeight();
        final Animation upOut = new ExpandCollapseAnimation(bottomMenuBar, mBottomMenuBarHeight, false);
        bottomMenuBar.startAnimation(upOut);
    }

    // Handle button click events
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.massage_home_button:
                onHomeButtonClicked();
                break;
            case R.id.massage_list_button:
                // The list activity's result comes back through onAirbeeActivityResult as
                // REQUEST_PATTERN.
                Utils.startActivityForResult(getActivity(), PatternListActivity.class.getName(), REQUEST_PATTERN);
                getActivity().overridePendingTransition(R.anim.slide_bottom_to_top, android.R.anim.fade_out);
                break;
            case R.id.massage_add_button:
                onPatternAddButtonClicked();
                break;
            case R.id.massage_music_button:
                onMusicButtonClicked();
                break;
            case R.id.pattern_view_toggle_button:
            case R.id.massage_touchme_button:
                onMenuButtonClicked();
                break;
            case R.id.music_ctrl_backward:
                onPrevButtonClicked();
                break;
            case R.id.music_ctrl_play:
                onPlayButtonClicked();
                break;
            case R.id.music_ctrl_forward:
                onNextButtonClicked();
                break;
            case R.id.music_ctrl_mic:
                onMicButtonClicked();
                break;
            }
        }
    };

    // Handle animation events
    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationRepeat(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Run in next loop in UI thread
            mContainer.post(new AfterAnimationRunnable());
        }
    };

    // Handle animation end event in UI thread
    private final class AfterAnimationRunnable implements Runnable {
        @Override
        public void run() {
            final View layTitle = mFragmentView.findViewById(R.id.title_container);
            final View imgBg = mFragmentView.findViewById(R.id.top_bg_image);
            if (mIsMenuVisible) {
                mButtonToggle.setBackgroundResource(R.drawable.btn_massage_menuhide);
                mButtonTouchMe.setVisibility(View.VISIBLE);
                // With the menu shown, the Touch Me button replaces the pattern view.
                mPatternView.setVisibility(View.GONE);
            } else {
                layTitle.setVisibility(View.GONE);
                mButtonToggle.setBackgroundResource(R.drawable.btn_massage_menushow);
                final View bottomMenuBar = mParentActivity.mBottomMenuBar;
                bottomMenuBar.setVisibility(View.GONE);
                mPatternView.setVisibility(View.VISIBLE);
                // Read on every hide, so a changed preference takes effect on the next toggle.
                mVisualizerEnabled = AirbeePreference.getPressureVisualizer();
                switch (mPatternView.getMode()) {
                // Playback of a loaded pattern starts only now, once the pattern view is visible;
                // record mode starts nothing and leaves the view open for input.
                case MassagePatternView.PATTERN_DEFAULT_PLAY: // Play pattern
                case MassagePatternView.PATTERN_CUSTOM_PLAY:
                    mPatternView.playPatern(mIsPredefined);
                    break;
                case MassagePatternView.PATTERN_MUSIC_PLAY:
                    enableMusicPanel(true);
                    break;
                }
            }
            // Clears the fill-after transforms so that plain visibility governs these views until
            // the next animation.
            layTitle.setAnimation(null);
            imgBg.setAnimation(null);
        }
    }

    // Handle click event of bottom menu button
    private void onMenuButtonClicked() {
        // Toggle menu visibility
        if (mIsMenuVisible) {
            mIsMenuVisible = false;
            mButtonTouchMe.setVisibility(View.GONE);
            ExpandView();
        } else {
            mIsMenuVisible = true;
            switch (mPatternView.getMode()) {
            case MassagePatternView.PATTERN_RECORD:
                // Stop pattern play
                sendMassageStopReq();
                // A recorded pattern is paused rather than discarded, and the Add button replaces
                // Music so it can be saved.
                if (mPatternView.isUserPatternRecorded()) {
                    mPatternView.pauseUserPattern();
                    mButtonHome.setEnabled(true);
                    mButtonAdd.setVisibility(View.VISIBLE);
                    mButtonMusic.setVisibility(View.GONE);
                }
                break;
            case MassagePatternView.PATTERN_DEFAULT_PLAY:
                // Stop pattern play
                sendMassageStopReq();
                // A default pattern with mSaveDefaultPattern set behaves like a recording that can
                // be saved; otherwise it is paused and hidden.
                if (mPatternView.mSaveDefaultPattern) {
                    if (mPatternView.isUserPatternRecorded()) {
                        mPatternView.pauseUserPattern();
                        mButtonHome.setEnabled(true);
                        mButtonAdd.setVisibility(View.VISIBLE);
                        mButtonMusic.setVisibility(View.GONE);
                    }
                } else {
                    mPatternView.pauseUserPattern();
                    mPatternView.setVisibility(View.GONE);
                }
                break;
            case MassagePatternView.PATTERN_CUSTOM_PLAY:
                // Stop pattern play
                sendMassageStopReq();
                mPatternView.stopPatternPlay();
                mPatternView.setVisibility(View.GONE);
                break;
            case MassagePatternView.PATTERN_MUSIC_PLAY:
                if (mPlayer != null) {
                    // Stop music play
                    micClose();
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                        musicStop();
                    }
                }
                mButtonHome.setEnabled(true);
                enableMusicPanel(false);
                mPatternView.setVisibility(View.GONE);
                break;
            }
            ShrinkView();
        }
    }

    // Handle Home button to go back to starting state
    private void onHomeButtonClicked() {
        mTitle.setText(R.string.massage_title_text);

        // Stop playback
        if (mPlayer != null) mPlayer.stop();
        mPatternView.stopPatternPlay();
        mPatternView.clearUserPattern();

        // Hide pattern view
        mPatternView.setMode(MassagePatternView.PATTERN_RECORD);
        mPatternView.setVisibility(View.GONE);
        mButtonHome.setEnabled(false);
        mButtonAdd.setVisibility(View.GONE);
        mButtonMusic.setVisibility(View.VISIBLE);
        setTouchMeButtonText(null);
        mButtonTouchMe.setVisibility(View.VISIBLE);
    }

    // Handle click event of "Add Pattern" button
    private void onPatternAddButtonClicked() {
        // The name activity's result comes back as REQUEST_NAME and leads to savePattern in
        // onResume.
        Utils.startActivityForResult(getActivity(), PatternNameActivity.class.getName(), REQUEST_NAME);
        getActivity().overridePendingTransition(R.anim.slide_bottom_to_top, android.R.anim.fade_out);
    }

    // Handle click event of "Music" button
    private void onMusicButtonClicked() {
        // A RESULT_OK from the music picker sets ACTION_PATTERN_MUSIC; a cancel leaves mAction
        // unchanged.
        Utils.startActivityForResult(getActivity(), MusicPickerActivity.class.getName(), REQUEST_MUSIC);
        getActivity().overridePendingTransition(R.anim.slide_bottom_to_top, android.R.anim.fade_out);
    }

    // Handle click event of music play toggle
    private void onPlayButtonClicked() {
        // Does nothing before the first music pick. If the mic is open, the device session already
        // exists, so musicStart runs at once; otherwise a start request is sent, and the device's
        // reply calls musicStart.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                musicStop();
            } else {
                mPlayer.play();
                if (mButtonMic.isSelected()) {
                    musicStart();
                } else {
                    sendMusicStartReq();
                }
            }
            updatePlayInfo();
        }
    }

    // Handle click event of "prev" button in music panel
    private void onPrevButtonClicked() {
        if (mPlayer != null) {
            // A track change is reported back through onPlayerDidPlayingItemChange, which
            // refreshes the panel.
            mPlayer.backward();
        }
    }

    // Handle click event of "next" button in music panel
    private void onNextButtonClicked() {
        if (mPlayer != null) {
            mPlayer.forward();
        }
    }

    // Handle click event of "mic" button in music panel
    private void onMicButtonClicked() {
        // The mic button's selected state is the only record of whether the mic is open.
        if (mButtonMic.isSelected()) {
            micClose();
        } else {
            micOpen();
        }
    }

    // AudioPlayer event listeners
    @Override
    public void onPlayerServiceConnected() {
        updatePlayInfo();
    }

    @Override
    public void onPlayerServiceDisconnected() {
        updatePlayInfo();
    }

    @Override
    public void onPlayerDidPlayingItemChange() {
        updatePlayInfo();
    }

    @Override
    public void onPlayerDidFinishPlaying() {
        // Ends the music feed; in the background the player is stopped outright because no screen
        // shows its state.
        musicStop();
        updatePlayInfo();
        if (mIsBackground) mPlayer.stop();
    }

    @Override
    public void onPlayerDidInterrupt() {
        // Same handling as a finished track, applied when playback is interrupted.
        musicStop();
        updatePlayInfo();
        if (mIsBackground) mPlayer.stop();
    }

    /**
     * Left empty: audio levels are polled by AudioDataTransmitRunnable rather than pushed through
     * these callbacks.
     */
    @Override
    public void onPlayerDidDateCapture() {
    }

    @Override
    public void onRecorderDidDateCapture() {
    }

    /**
     * Shows or hides the track title, controls and mic button as a group; showing also refreshes
     * them from the player.
     */
    private void enableMusicPanel(boolean bEnable) {
        if (bEnable) {
            mMusicTrackTitle.setVisibility(View.VISIBLE);
            mMusicContollerPanel.setVisibility(View.VISIBLE);
            mButtonMic.setVisibility(View.VISIBLE);
            updatePlayInfo();
        } else {
            mMusicTrackTitle.setVisibility(View.GONE);
            mMusicContollerPanel.setVisibility(View.GONE);
            mButtonMic.setVisibility(View.GONE);
        }
    }

    private void updatePlayInfo() {
        // Does nothing until the player exists, so the Touch Me button keeps its current text.
        if (mPlayer != null) {
            // Play button
            if (mPlayer.isPlaying()) {
                mButtonPlay.setBackgroundResource(R.drawable.btn_music_pause);
            } else {
                mButtonPlay.setBackgroundResource(R.drawable.btn_music_play);                
            }

            // Track title
            final String title = mPlayer.getTrackName();
            mMusicTrackTitle.setText(title);
            // The track name is mirrored on the Touch Me button; a null name restores that
            // button's default look.
            setTouchMeButtonText(title);
        }
    }

    private void setTouchMeButtonText(String title) {
        mButtonTouchMe.setText(title);
        // A null title gives the Touch Me background, and any other title gives the circle
        // background.
        if (title == null) {
            mButtonTouchMe.setBackgroundResource(R.drawable.btn_massage_touchme);
        } else {
            mButtonTouchMe.setBackgroundResource(R.drawable.btn_massage_circle);
        }
    }

    /**
     * Called when the device acknowledges a music start, when play is pressed with the mic open,
     * and when the mic opens during playback. Music data is linked only while the player actually
     * plays, and mic data only while the mic is selected.
     */
    private void musicStart() {
        mPressureDataReqRunnable.start();
        // Music transmission and send(MSG_MUSIC_SERVICE, 1) happen only while the player is actually playing.
        if (mPlayer.isPlaying()) {
            mAudioDataTransmit.setMusicEnable(true);
            mAirbeeBT.send(AirbeeBTService.MSG_MUSIC_SERVICE, 1);
        }
        if (mButtonMic.isSelected()) {
            mAudioDataTransmit.setMicEnable(true);
        }
    }

    private void musicStop() {
        // The player feed and the service flag always stop, but the device session and pressure
        // polling stay alive while the mic still needs them.
        mAudioDataTransmit.setMusicEnable(false);
        mAirbeeBT.send(AirbeeBTService.MSG_MUSIC_SERVICE, 0);
        if (!mButtonMic.isSelected()) {
            mPressureDataReqRunnable.stop();
            sendMusicStopReq();
        }
    }

    /**
     * Opening an already open mic does nothing. Without playback a start request goes to the
     * device, and its acknowledgement later calls musicStart.
     */
    private void micOpen() {
        if (!mButtonMic.isSelected()) {
            mButtonMic.setSelected(true);
            mAudioDataTransmit.setMicEnable(true);
            if (mPlayer.isPlaying()) {
                musicStart();
            } else {
                sendMusicStartReq();
            }
        }
    }

    private void micClose() {
        if (mButtonMic.isSelected()) {
            mButtonMic.setSelected(false);
            mAudioDataTransmit.setMicEnable(false);
            // While music still plays, the device session and polling stay up for it.
            if (!mPlayer.isPlaying()) {
                mPressureDataReqRunnable.stop();
                sendMusicStopReq();
            }
        }
    }

    /**
     * A null title from loadPattern signals failure, which leaves the current mode untouched and
     * shows a toast.
     */
    private void loadAndPlayPattern() {
        final String title;
        if (mIsPredefined) {
            title = mPatternView.loadPattern(mPatternIndex);
        } else {
            title = mPatternView.loadPattern(mPatternName);
        }

        if (title != null) {
            mTitle.setText(title);

            // Enable back button
            mButtonHome.setEnabled(true);
            mButtonAdd.setVisibility(View.GONE);
            mButtonMusic.setVisibility(View.VISIBLE);

            // Enable touch me button
            setTouchMeButtonText(title);
            mButtonTouchMe.setVisibility(View.VISIBLE);

            // Hide pattern view until expand animation ends
            mPatternView.setVisibility(View.GONE);
            // Only the mode is set here; playback starts in AfterAnimationRunnable once Touch Me
            // hides the menu.
            mPatternView.setMode(mIsPredefined ? MassagePatternView.PATTERN_DEFAULT_PLAY : MassagePatternView.PATTERN_CUSTOM_PLAY);
        } else {
            Utils.showToast(getActivity(), R.string.massage_pattern_open_error_text, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Saves the recorded pattern under the name from the name activity, then shows a confirmation.
     * Any dismissal, including a tap outside, resets the tab through onHomeButtonClicked.
     */
    private void savePattern() {
        mPatternView.saveUserPattern(mPatternName);
        PopupDialog dialog = new PopupDialog(getActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(R.string.save_button_text);
        dialog.setDescription(R.string.massage_pattern_saved_text);
        dialog.setImage(R.drawable.pattern_result_image);
        dialog.setDuration(2);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onHomeButtonClicked();
            }
        });
        dialog.show();
    }

    @Override
    public void onPatternRecordStarted() {
        // Show pattern buttons
        mButtonHome.setEnabled(true);
        mButtonAdd.setVisibility(View.VISIBLE);
        mButtonMusic.setVisibility(View.GONE);
    }

    @Override
    public void onPatternChanged(int speed, int intensity) {
        // A zero speed or intensity means stop; for example, speed 3 with intensity 0 sends
        // MASSAGE_END, and only if a massage was confirmed as started.
        if (speed == 0 || intensity == 0) {
            sendMassageStopReq();
        } else {
            sendMassagePatternReq(speed, intensity, 0);
        }
    }

    @Override
    public void onPatternModeSelected(int idx, boolean bCached) {
        // The cached flag is sent as 1 or 0 in the message's second argument.
        sendMassagePatternPlayReq(idx, bCached);        
    }

    // Pressure data request runnable
    private static class PressureDataReqRunnable implements Runnable {
        private final int DATA_REQ_INTERVAL = 250;
        private final Handler handler;
        private final WeakReference<MassageTabFragment> mFragment;
        private boolean bFinished;

        public PressureDataReqRunnable(MassageTabFragment f) {
            bFinished = true;
            handler = new Handler();
            mFragment = new WeakReference<MassageTabFragment>(f);
        }

        public void start() {
            final MassageTabFragment f = mFragment.get();
            // Starts only with the visualizer enabled and only when idle, so repeated calls never
            // queue a second tick.
            if (f.mVisualizerEnabled) { 
                if (bFinished) {
                    bFinished = false;
                    handler.postDelayed(this, DATA_REQ_INTERVAL);
                }
            }
        }

        public void stop() {
            // Acts only while running, and resets the visualizer to zero so no stale reading stays
            // on screen.
            if (!bFinished) {
                handler.removeCallbacks(this);
                bFinished = true;
                final MassageTabFragment f = mFragment.get();
                f.mPatternView.updatePressureVisualizer(0);
            }
        }

        public boolean isStop() {
            return bFinished;
        }

        @Override
        public void run() {
            // Each tick sends one request and schedules the next, until stop sets bFinished.
            if (!bFinished) {
                final MassageTabFragment f = mFragment.get();
                f.onPressureDataReq();
                handler.postDelayed(this, DATA_REQ_INTERVAL);
            }
        }
    }

    /**
     * One Handler loop shared by the music and mic sources. It starts when either source is
     * enabled and is cancelled only when both are off, so turning one off never cuts the other.
     */
    public static class AudioDataTransmitRunnable implements Runnable {
        private final WeakReference<MassageTabFragment> mFragment;
        private final AudioPlayer player;
        private final AudioRecorder recorder;
        private Handler handler;

        private boolean isMusicEnabled;
        private boolean isMicEnabled;
        private boolean isStarted;
        /**
         * Last level sent to the device; reset to 0 whenever the loop stops.
         */
        private int lastHepticValue;

        public AudioDataTransmitRunnable(MassageTabFragment f, AudioPlayer p, AudioRecorder r) {
            mFragment = new WeakReference<MassageTabFragment>(f);
            handler = new Handler();
            player = p;
            recorder = r;
        }

        public void setMusicEnable(boolean bEnable) {
            isMusicEnabled = bEnable;
            // Links or unlinks the player's audio data before the loop state is changed.
            player.linkAudioData(isMusicEnabled);
            if (isMusicEnabled) {
                if (!isStarted) {
                    isStarted = true;
                    // The first tick comes after 20 ms and later ticks every 25 ms.
                    handler.postDelayed(this, 20);
                }
            } else {
                if (!isMicEnabled) {
                    isStarted = false;
                    lastHepticValue = 0;
                    handler.removeCallbacks(this);
                }
            }
        }

        public void setMicEnable(boolean bEnable) {
            isMicEnabled = bEnable;
            if (isMicEnabled) {
                recorder.start();
                // The screen is kept on for as long as the mic records.
                Utils.keepScreenOn(true);
                if (!isStarted) {
                    isStarted = true;
                    handler.postDelayed(this, 20);
                }
            } else {
                recorder.stop();
                Utils.keepScreenOn(false);
                if (!isMusicEnabled) {
                    isStarted = false;
                    lastHepticValue = 0;
                    handler.removeCallbacks(this);
                }
            }
        }
 
        /**
         * Full teardown used by onDestroy: both sources off, recorder stopped, player unlinked and
         * pending ticks removed.
         */
        public void stop() {
            if (isStarted) {
                isMusicEnabled = false;
                isMicEnabled = false;
                recorder.stop();
                player.linkAudioData(false);
                handler.removeCallbacks(this);
                isStarted = false;
            }
        }

        @Override
        public void run() {
            if (isStarted) {
                boolean success = false;
                int hepticValue = 0;
                // Music takes priority when both sources are on. A negative RMS counts as no data
                // and sends nothing.
                if (isMusicEnabled) {
                    hepticValue = player.getAudioDataRMS();
                    if (hepticValue >= 0) success = true;
                } else if (isMicEnabled) {
                    hepticValue = recorder.getAudioDataRMS();
                    if (hepticValue >= 0) success = true;
                }
                if (success) {
                    // Only changes are sent: readings 40, 40, 55 send 40 and then 55. Because the
                    // value resets to 0, a first reading of 0 is not sent.
                    if (lastHepticValue != hepticValue) {
                        lastHepticValue = hepticValue;
                        final MassageTabFragment f = mFragment.get();
                        f.sendMusicVibReq(hepticValue);
                    }
                }
                handler.postDelayed(this, 25);
            }
        }
    };

    public void onPressureDataReq() {
        mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_PRESSURE_DATA_REQ);
    }

    /**
     * A status of 0 is a good reading, but it is dropped if polling has stopped so a late reply
     * cannot redraw the visualizer. Any other status is shown as an error and clears the
     * visualizer.
     */
    private void onPressureDataInd(int status, int avgPressure) {
        if (status == 0) {
            if (!mPressureDataReqRunnable.isStop()) {
                // Converts the device's average pressure reading to kPa before it is displayed.
                final int kPA = KegelPressureData.getKpa(avgPressure);
                mPatternView.updatePressureVisualizer(kPA);
            }
        } else {
            // Exception
            Utils.showErrorToast(getActivity(), R.string.bt_airbee_communication_error, status);
            mPatternView.updatePressureVisualizer(0);
        }
    }

    private void sendMassagePatternReq(int speed, int intensity, int mode) {
        // Only speed and intensity go to the device; the device's reply, with
        // MSG_AIRBEE_MASSAGE_START, reaches onAirbeeMassageStart.
        mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_MASSAGE_START, speed, intensity, null);
    }

    private void sendMassagePatternPlayReq(int patternID, boolean bCached) {
        mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_MASSAGE_PATTERN, patternID, bCached ? 1 : 0, null);
    }

    /**
     * Sends MASSAGE_END only after a confirmed start; it also stops pressure polling and releases
     * the screen-on flag.
     */
    private void sendMassageStopReq() {
        if (mIsMassageStarted) {
            mPressureDataReqRunnable.stop();
            mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_MASSAGE_END);
            Utils.keepScreenOn(false);
            mIsMassageStarted = false;
        }
    }

    private void sendMusicStartReq() {
        mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_MUSIC_START);
    }

    /**
     * Like sendMassageStopReq, this is a no-op unless the device confirmed a music start.
     */
    private void sendMusicStopReq() {
        if (mIsMusicStarted) {
            mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_MUSIC_END);
            Utils.keepScreenOn(false);
            mIsMusicStarted = false;
        }
    }

    /**
     * Levels are dropped until the device has acknowledged the music session.
     */
    private void sendMusicVibReq(final int avgRMS) {
        if (mIsMusicStarted)
            mAirbeeBT.send(AirbeeBTService.MSG_AIRBEE_MUSIC_VIB, avgRMS);
    }

    /**
     * Only the first successful acknowledgement starts the session; repeats and failures are
     * ignored.
     */
    private void onAirbeeMassageStart(int status) {
        if (status == 0) {
            if (!mIsMassageStarted) {
                mIsMassageStarted = true;
                Utils.keepScreenOn(true);
                mPressureDataReqRunnable.start();
            }
        }
    }

    /**
     * Only the first successful acknowledgement marks the session and begins the feeds through
     * musicStart.
     */
    private void onAirbeeMusicStart(int status) {
        if (status == 0) {
            if (!mIsMusicStarted) {
                mIsMusicStarted = true;
                musicStart();
            }
        }
    }

    private void onProtocolTimeout() {
        Utils.showErrorToast(getActivity(), R.string.bt_airbee_communication_error, 6);
    }

    @Override
    public void onAirbeeConnected() {
        // A hidden tab is refreshed later, in onHiddenChanged.
        if (!isHidden()) updateUI(true);
    }

    @Override
    public void onAirbeeDisconnected() {
        // Music and mic are shut down even when the tab is hidden; the massage session and the
        // views are reset only while it is visible.
        if (mPlayer != null) {
            micClose();
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                musicStop();
            }
        }

        if (!isHidden()) {
            sendMassageStopReq();
            updateState(false);
            updateUI(false);
        }
    }

    @Override
    public void onAirbeeDataInd(int btMsgId, int status, int value) {
        // Echoed pressure requests and pressure indications go to the same handler.
        switch (btMsgId) {
        case AirbeeBTService.MSG_AIRBEE_TIMEOUT:
            onProtocolTimeout();
            break;
        case AirbeeBTService.MSG_AIRBEE_MASSAGE_START:
            onAirbeeMassageStart(status);
            break;
        case AirbeeBTService.MSG_AIRBEE_PRESSURE_DATA_REQ:
        case AirbeeBTService.MSG_AIRBEE_PRESSURE_DATA_IND:
            onPressureDataInd(status, value);
            break;
        case AirbeeBTService.MSG_AIRBEE_MUSIC_START:
            onAirbeeMusicStart(status);
            break;
        }
    }

    @Override
    public void onAirbeeActivityResult(int reqCode, int resultCode, Intent data) {
        // Only records what to do; the action runs in onResume once this fragment is back in
        // front. Missing extras default to a predefined pattern at index 0.
        if (reqCode == REQUEST_PATTERN) {
            if (resultCode == Activity.RESULT_OK) {
                mIsPredefined = data.getBooleanExtra(INTENT_PREDEFINED, true);
                mPatternIndex = data.getIntExtra(INTENT_PATTERN_INDEX, 0);
                mPatternName = data.getStringExtra(INTENT_PATTERN_NAME);
                mAction = ACTION_PATTERN_PLAY;
            } else {
                mAction = ACTION_PATTERN_PLAY_CANCEL;
            }
        } else if (reqCode == REQUEST_NAME) {
            if (resultCode == Activity.RESULT_OK) {
                mPatternName = data.getStringExtra(INTENT_PATTERN_NAME);
                mAction = ACTION_PATTERN_SAVE;
            } else {
                mAction = ACTION_PATTERN_SAVE_CANCEL;
            }
        } else if (reqCode == REQUEST_MUSIC) {
            if (resultCode == Activity.RESULT_OK) {
                mAction = ACTION_PATTERN_MUSIC;
            }
        }
    }
}
