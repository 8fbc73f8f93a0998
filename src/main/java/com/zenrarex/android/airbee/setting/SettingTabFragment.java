/*
 * Runs the settings tab by swapping one inflated layout at a time into a container, with
 * mContentLayout recording which layout is showing. A single click listener handles every view:
 * menu items open their views, the title back button returns to the menu, the lock toggle starts
 * the password screen, and every other toggle triggers one combined save into AirbeePreference.
 * Toggle views are kept in fields once their view is built, so the listener and onResume can read
 * them later. Back handling walks the same layers in reverse, and the device callbacks are left
 * empty.
 */
package com.zenrarex.android.airbee.setting;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.zenrarex.android.airbee.AirbeeConstants;
import com.zenrarex.android.airbee.AirbeeEventListener;
import com.zenrarex.android.airbee.AirbeeNavigator;
import com.zenrarex.android.airbee.AirbeePasswordActivity;
import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.AirbeeTabActivity;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.util.Utils;

/**
 * Settings tab, index 3 in AirbeeTabActivity. R.id.settings_content_container shows the settings
 * menu or one of its views: exercise toggles, app lock, user guide list. A user guide text is a
 * UserGuideDetailFragment on the back stack, on top of the list.
 */
public class SettingTabFragment extends Fragment implements AirbeeEventListener, AirbeeNavigator {

    /**
     * Holds at most one settings view at a time; user guide detail fragments are added on top of
     * it.
     */
    private ViewGroup mContentContainer;
    /**
     * The layout id last passed to showContent, which onBackKeyPressed uses to tell the menu from
     * a sub-view. It is not saved, so a restore always starts at the menu.
     */
    private int mContentLayout;

    /**
     * These are set only once the exercise view has been built, and they keep pointing at those
     * views afterwards. The default branch of the click listener reads all five.
     */
    private CompoundButton mSoundToggle;
    private CompoundButton mTextToggle;
    private CompoundButton mVibToggle;
    private CompoundButton mAirbeeVibToggle;
    private CompoundButton mPressureVisualizerToggle;
    /**
     * Null until the password view has been shown, which is why onResume checks it first.
     */
    private CompoundButton mLockAppToggle;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On restore the framework recreates this fragment even when another tab is current. In
        // that case it removes itself; otherwise it is passed to mTabHelper as tab 3.
        if (savedInstanceState != null) {
            AirbeeTabActivity parentActivity = (AirbeeTabActivity) getActivity();
            if (parentActivity.getCurrentIndex() != 3) {
                getFragmentManager().beginTransaction().remove(this).commit();
                return;
            }

            parentActivity.mTabHelper.restoreFragment(3, this);
        }

        // getView() returns the settings_fragment layout from onCreateView, so it is non-null
        // here.
        mContentContainer = (ViewGroup) getView().findViewById(R.id.settings_content_container);
        showContent(R.layout.settings_main_view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The password screen's results (108, 109) are not routed to the tabs, so the lock
        // state is read again whenever the tab screen comes back.
        if (mLockAppToggle != null) {
            mLockAppToggle.setChecked(AirbeePreference.getPassword() != null);
        }
    }

    private void showContent(int layout) {
        mContentLayout = layout;
        // Old views are removed first, so the container never holds two settings views. The old
        // toggle fields still reference their views, but those views are no longer on screen.
        mContentContainer.removeAllViews();
        View content = getActivity().getLayoutInflater().inflate(layout, mContentContainer, false);
        mContentContainer.addView(content);

        switch (layout) {
            case R.layout.settings_main_view:
                content.findViewById(R.id.setting_info_1st_text).setOnClickListener(mOnClickListener);
                content.findViewById(R.id.setting_info_2nd_text).setOnClickListener(mOnClickListener);
                content.findViewById(R.id.setting_info_3rd_text).setOnClickListener(mOnClickListener);
                // The menu returns here and skips the title_prev_button hookup that the other
                // three views get below.
                return;

            case R.layout.settings_exercise_view:
                mSoundToggle = initToggle(content, R.id.setting_sound_toggle, AirbeePreference.getPhoneSound());
                mTextToggle = initToggle(content, R.id.setting_text_toggle, AirbeePreference.getNoticeText());
                mVibToggle = initToggle(content, R.id.setting_vib_toggle, AirbeePreference.getPhoneVib());
                mAirbeeVibToggle = initToggle(content, R.id.setting_airbee_vib_toggle, AirbeePreference.getAirbeeVib());
                mPressureVisualizerToggle = initToggle(content, R.id.setting_pressure_visualizer_toggle,
                        AirbeePreference.getPressureVisualizer());
                break;

            case R.layout.settings_password_view:
                mLockAppToggle = initToggle(content, R.id.setting_password_lockapp_toggle,
                        AirbeePreference.getPassword() != null);
                break;

            case R.layout.settings_userguide_view:
                ListView list = (ListView) content.findViewById(R.id.list);
                // Each row shows one string of R.array.infos in userguide_content_text, and the
                // clicked position is passed on as the guide index.
                list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.userguide_list_item,
                        R.id.userguide_content_text, getResources().getStringArray(R.array.infos)));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        showUserGuide(position);
                    }
                });
                break;
        }
        content.findViewById(R.id.title_prev_button).setOnClickListener(mOnClickListener);
    }

    private CompoundButton initToggle(View content, int id, boolean checked) {
        CompoundButton toggle = (CompoundButton) content.findViewById(id);
        // Set before the listener, so only the user's clicks are saved.
        toggle.setChecked(checked);
        // A click listener rather than a checked-change one, so setChecked from onResume never
        // triggers a save or opens the password screen.
        toggle.setOnClickListener(mOnClickListener);
        // Returned so that showContent can keep it in a field for the click listener.
        return toggle;
    }

    private void showUserGuide(int index) {
        // Adds the text over the list instead of replacing it, so popping the back stack shows the
        // list again as it was left.
        Bundle bundle = new Bundle();
        bundle.putInt(UserGuideDetailFragment.USER_GUIDE_INDEX_KEY, index);
        Fragment fragment = new UserGuideDetailFragment();
        fragment.setArguments(bundle);

        // On the back stack, since the detail view pops itself with popBackStack().
        getFragmentManager().beginTransaction()
                .add(R.id.settings_content_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every clickable view in every settings view shares this listener, so the view id
            // decides the action.
            switch (v.getId()) {
                case R.id.setting_info_1st_text:
                    showContent(R.layout.settings_exercise_view);
                    break;

                case R.id.setting_info_2nd_text:
                    showContent(R.layout.settings_password_view);
                    break;

                case R.id.setting_info_3rd_text:
                    showContent(R.layout.settings_userguide_view);
                    break;

                case R.id.title_prev_button:
                    showContent(R.layout.settings_main_view);
                    break;

                case R.id.setting_password_lockapp_toggle:
                    // The toggle has already flipped: on asks for a new password, off for the
                    // current one, which removes it. onResume shows the outcome.
                    Utils.startActivityForResult(getActivity(), AirbeePasswordActivity.class.getName(),
                            mLockAppToggle.isChecked() ? AirbeeConstants.REQUEST_NEW_PASSWORD
                                    : AirbeeConstants.REQUEST_ENTER_PASSWORD);
                    break;

                // Arguments go in the order sound, phone vibration, Airbee vibration, text,
                // visualizer, which is not the order the toggles are built in.
                default:
                    // one of the exercise toggles: all five are saved together
                    AirbeePreference.setAirbeeSetting(getActivity(), mSoundToggle.isChecked(),
                            mVibToggle.isChecked(), mAirbeeVibToggle.isChecked(), mTextToggle.isChecked(),
                            mPressureVisualizerToggle.isChecked());
                    break;
            }
        }
    };

    @Override
    public boolean onBackKeyPressed() {
        // Back closes a user guide text first, then a settings view, and leaves the menu to the
        // tab screen.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return true;
        }
        if (mContentLayout != R.layout.settings_main_view) {
            showContent(R.layout.settings_main_view);
            return true;
        }
        return false;
    }

    /**
     * The settings tab ignores all device callbacks and forwarded results; these empty bodies
     * exist only to satisfy AirbeeEventListener.
     */
    @Override
    public void onAirbeeActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAirbeeConnected() {
    }

    @Override
    public void onAirbeeDisconnected() {
    }

    @Override
    public void onAirbeeDataInd(int what, int arg1, int arg2) {
    }
}
