/*
 * Hosts the kegel tab's two child screens in R.id.kegel_view_container: an exercise view and a
 * result view. Calls through KegelExerciseNavigator swap between them with flip animations. Airbee
 * events and activity results are forwarded to the exercise fragment only while no result view is
 * shown. When the activity is recreated, this tab either removes itself or reattaches to the
 * exercise fragment that the fragment manager restored.
 */
package com.zenrarex.android.airbee.kegel;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrarex.android.airbee.AirbeeEventListener;
import com.zenrarex.android.airbee.AirbeeNavigator;
import com.zenrarex.android.airbee.AirbeeTabActivity;
import com.zenrarex.android.airbee.R;

public class KegelTabFragment extends Fragment implements 
        AirbeeNavigator, AirbeeEventListener, KegelExerciseNavigator {
    
    /**
     * Target for forwarded Airbee callbacks; set to the exercise fragment whenever one is attached
     * or created, and null before that.
     */
    AirbeeEventListener mEventListener;
    KegelExerciseFragment mFragment;
    KegelExerciseResultFragment mResultFragment;
    
    private final String KEGEL_FRAGMENT_TAG = "kegel_exercise";
    private final String KEGEL_RESULT_FRAGMENT_TAG = "kegel_exercise_result";
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stays true unless a restored exercise fragment is found under its tag, so a fresh one is
        // built only when none survived.
        boolean createFragment = true;
        if (savedInstanceState != null) {
            AirbeeTabActivity parentActivity =
                    (AirbeeTabActivity) this.getActivity();
            // After recreation this tab keeps itself only when the parent activity's current index
            // is 0; otherwise it removes itself and skips all child setup.
            if (parentActivity.getCurrentIndex() != 0) {
                this.getFragmentManager().beginTransaction().remove(this)
                        .commit();
                return;
            }
            
            // Reuses the child the fragment manager restored, registering this fragment again as
            // its navigator and routing events to it.
            Fragment fragment =
                    this.getFragmentManager().findFragmentByTag(KEGEL_FRAGMENT_TAG);
            if (fragment != null) {
                createFragment = false;
                mFragment = (KegelExerciseFragment) fragment;
                mFragment.setExerciseNavigatorListener(this);
                mEventListener = mFragment;
            }
            // Hands this instance back to the activity's tab helper as tab 0.
            parentActivity.mTabHelper.restoreFragment(0, this);
        }
        if (createFragment) {
            mFragment = new KegelExerciseFragment();
            mFragment.setExerciseNavigatorListener(this);
            mEventListener = mFragment;
            // The tag lets a later recreation find this child through findFragmentByTag.
            getFragmentManager().beginTransaction()
                    .replace(R.id.kegel_view_container,
                            mFragment, KEGEL_FRAGMENT_TAG)
                    .commit();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kegel_fragment, container, false);
    }

    @Override
    public boolean onBackKeyPressed() {
        // Returns true when the key was consumed: from the result view it flips back to the
        // exercise view with animation; otherwise false lets the caller handle it.
        boolean ret = true;
        if (mResultFragment != null) {
            goToExerciseView(true);
        } else {
            ret = false;
        }

        return ret;
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        
        // Hides or shows only the child currently on screen: the result fragment while one exists,
        // otherwise the exercise fragment.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (hidden) {
            ft.hide(mResultFragment != null ? mResultFragment : mFragment);
        } else {
            ft.show(mResultFragment != null ? mResultFragment : mFragment);
        }
        ft.commit();
    }
    
    @Override
    public void onAirbeeConnected() {
        // While results are shown, or before any exercise fragment exists, the event is dropped.
        if (mResultFragment == null && mEventListener != null) {
            mEventListener.onAirbeeConnected();
        }
    }
    
    @Override
    public void onAirbeeDisconnected() {
        if (mResultFragment == null && mEventListener != null) {
            mEventListener.onAirbeeDisconnected();
        }
    }
    
    @Override
    public void onAirbeeDataInd(int msgId, int responseCode,
            int data) {
        if (mResultFragment == null && mEventListener != null) {
            mEventListener.onAirbeeDataInd(msgId, responseCode, data);
        }
    }
    
    @Override
    public void onAirbeeActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (mResultFragment == null && mEventListener != null) {
            mEventListener.onAirbeeActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void goToExerciseResultView(Bundle bundle) {
        // A new result fragment is built on each call, takes the bundle as its arguments and
        // replaces the exercise view with a right flip; only goToExerciseView clears it again.
        mResultFragment = new KegelExerciseResultFragment();
        mResultFragment.setExerciseNavigatorListener(this);
        mResultFragment.setArguments(bundle);
        
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.flip_right_in,
                R.animator.flip_right_out);
        ft.replace(R.id.kegel_view_container,
                mResultFragment, KEGEL_RESULT_FRAGMENT_TAG)
                .commit();
    }

    @Override
    public void goToExerciseView(boolean animate) {
        // Clearing the result reference first re-enables event forwarding and lets back presses
        // fall through again.
        mResultFragment = null;
        
        // The existing exercise fragment is reused, so its state carries over; a new one is made
        // only if none was ever set.
        if (mFragment == null) {
            mFragment = new KegelExerciseFragment();
            mFragment.setExerciseNavigatorListener(this);
            mEventListener = mFragment;
        }
        
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Back presses pass true and get the left flip, the mirror of the right flip used to reach
        // the results.
        if (animate) {
            ft.setCustomAnimations(R.animator.flip_left_in,
                    R.animator.flip_left_out);
        }
        ft.replace(R.id.kegel_view_container,
                mFragment, KEGEL_FRAGMENT_TAG).commit();
    }
}
