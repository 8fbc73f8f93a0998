/*
 * Shows the pattern picker: a list fragment loads the built-in and the user patterns into two
 * sections, and a tap on a pattern returns it to the caller as an activity result. The title's
 * edit button switches the fragment into edit mode. In that mode a user row can be deleted, or
 * opened in a rename fragment that is pushed on the back stack. While the rename fragment is
 * showing, the same button confirms the new name instead. The rename fragment reports the name to
 * this activity through PatternActionListener, and the activity passes it on to the list fragment.
 * When the rename screen is popped, the back stack listener puts the list title back.
 */
package com.zenrarex.android.airbee.massage;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarex.android.airbee.AirbeeBaseActivity;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.util.Utils;

import java.util.ArrayList;

public class PatternListActivity extends AirbeeBaseActivity 
								implements PatternActionListener,
										   FragmentManager.OnBackStackChangedListener {
	static private final String LIST_FRAGMENT_TAG = "ListFragment";
	static private final String RENAME_FRAGMENT_TAG = "RenameFragment";
	
	private Button mPrevButton;
	private Button mEditButton;
	private TextView mTitleText;
	private PatternListFragment mListFragment;
	/**
	 * Copies the list fragment's edit state after each toggle.
	 */
	private boolean mIsPatternEditing;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.pattern_list_activity);

		mPrevButton = (Button)findViewById(R.id.title_prev_button);
		mPrevButton.setOnClickListener(mOnClickListener);

		mEditButton = (Button)findViewById(R.id.title_edit_button);
		mEditButton.setOnClickListener(mOnClickListener);
		
		mTitleText = (TextView)findViewById(R.id.title_text);
		
		// replace removes any fragment already in the container, so the list shown is the instance
		// held in mListFragment.
		mListFragment = new PatternListFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.pattern_content_container, mListFragment, LIST_FRAGMENT_TAG);
		ft.commit();
		
		getFragmentManager().addOnBackStackChangedListener(this);
	}
    
    @Override
    public void onBackPressed() {
    	// A non-empty back stack means the rename fragment is up, so Back pops it. Otherwise Back
    	// first leaves edit mode, and it finishes the activity with the slide-down animation only
    	// when the list is not being edited.
    	if(getFragmentManager().getBackStackEntryCount() > 0) {
    		super.onBackPressed();
    	}
    	else {
    		if(mListFragment.isEditing()) {
    			toggleListViewState();
    		}
    		else {
    			super.onBackPressed();
    			overridePendingTransition(android.R.anim.fade_in,
						  R.anim.slide_top_to_bottom);
    		}
    	}
    }
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.title_prev_button:
					onBackPressed();
					break;
				
				case R.id.title_edit_button:
					onTitleRightButtonClicked();
					break;
			}
		}
	};
	
	private void onTitleRightButtonClicked() {
		// When the rename fragment is found by its tag, the edit button confirms the name rather
		// than toggling the list.
		Fragment currentFragment = getFragmentManager().findFragmentByTag(RENAME_FRAGMENT_TAG);
		if(currentFragment != null) {
			PatternRenameFragment renameFragment = (PatternRenameFragment)currentFragment;
			renameFragment.onTitleRightButtonClicked();
		}
		else {
			toggleListViewState();
		}
	}
	
	/**
	 * The fragment flips its state first, and the title bar then reads the new state back. In edit
	 * mode the back button is hidden and the edit button reads OK, so Back can only go through
	 * onBackPressed, which leaves edit mode.
	 */
	private void toggleListViewState() {
		mListFragment.onTitleRightButtonClicked();
		
		if(mListFragment.isEditing()) {
			mPrevButton.setEnabled(false);
			mPrevButton.setVisibility(View.GONE);
			mEditButton.setText(R.string.ok_button_text);
			mIsPatternEditing = true;
		}
		else {
			mPrevButton.setEnabled(true);
			mPrevButton.setVisibility(View.VISIBLE);
			mEditButton.setText(R.string.edit_button_text);
			mIsPatternEditing = false;
		}
	}

	@Override
	public void onBackStackChanged() {
		FragmentManager manager = getFragmentManager();
		if(manager != null) {
			int stackCount = manager.getBackStackEntryCount();
			// Only an empty stack resets the title; the rename screen sets its own title when it
			// is pushed.
			if(stackCount == 0) {
				titleChanged(R.string.massage_pattern_list_title_text);
			}
		}
	}
	
	public void titleChanged(int textId) {
		mTitleText.setText(textId);
	}

	@Override
	public void onPatternNameChanged(int position, String name) {
		mListFragment.onPatternNameChanged(position, name);
	}

	public static class PatternListFragment extends ListFragment
										implements PatternActionListener {
		private PatternArray mPattern;
		private PatternListAdapter mAdapter;
		private boolean mIsEdit;
		private UpdateMassagePattern mUpdatePattern = new UpdateMassagePattern();
		private PatternListActivity mParentActivity;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			getView().setBackgroundResource(R.drawable.bg_800);
			
			mPattern = new PatternArray(getActivity());

			// Section 0 holds the predefined patterns and section 1 the user's own; each gets its
			// own row layout. A header row reports type -1.
			mPattern.addSection(0, R.string.massage_pattern_list_basic_text, R.layout.pattern_list_item);
			mPattern.addSection(1, R.string.massage_pattern_list_favorite_text, R.layout.pattern_list_item2);
			
			mAdapter = new PatternListAdapter(getActivity(), getListView(), mPattern);
			setListAdapter(mAdapter);
			
			// The load runs later, from the view's message queue, so the list is still empty when
			// this method returns.
			refreshPattern();
            mIsEdit = false;
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			
			try {
				// The fragment needs PatternListActivity as its host for titleChanged. Any other
				// host throws a ClassCastException carrying the activity's string.
				mParentActivity = (PatternListActivity)activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString());
			}
		}
		
		public boolean isEditing() {
			return mIsEdit;
		}
		
		public void onTitleRightButtonClicked() {
			mIsEdit = !mIsEdit;
			if (mIsEdit) {
				// A transparent selector stops rows from highlighting on tap while editing.
				getListView().setSelector(R.drawable.transparent);
			} else {
				getListView().setSelector(
						android.R.drawable.list_selector_background);
			}
			
			mAdapter.setEdit(mIsEdit);
		}
		
		@Override
		public void onPatternNameChanged(int position, String name) {
			String item = (String) mAdapter.getItem(position);
			// The comparison ignores case, so changing only the case (Abc to ABC) does nothing. A
			// name already in the array shows a toast.
			if(!item.equalsIgnoreCase(name)) {
				if(mPattern.isExist(name)) {
					Utils.showToast(getActivity(), R.string.airbee_file_same_name_exist_text, Toast.LENGTH_SHORT);					
				}
				else {
					// The stored pattern is renamed first; the in-memory row changes only if that
					// succeeds.
					boolean bRes = MassagePattern.rename(item, name);
					if(bRes) {
						mPattern.rename(position, name);
						mAdapter.notifyDataSetChanged();
					}
					else {
						Utils.showToast(getActivity(), R.string.airbee_file_rename_failed_text, Toast.LENGTH_SHORT);
					}
				}
			}
		}
		
		public void refreshPattern() {
			getView().post(mUpdatePattern);
		}
		
		public void deletePattern(int position) {
			// The stored pattern is deleted first. On success the row is removed and the adapter
			// closes any open row. On failure the whole list is reloaded from storage.
			boolean bRes = MassagePattern.delete((String) mAdapter.getItem(position));
			if(bRes) {
				mPattern.remove(position);
				mAdapter.setItemDeleted();
			}
			else {
				Utils.showToast(getActivity(), R.string.airbee_file_delete_failed_text, Toast.LENGTH_SHORT);
				refreshPattern();
			}
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			String item = (String) mAdapter.getItem(position);
			int section = mPattern.getType(position);
			// section headers are not clickable
			if(section == -1) {
				return;
			}
			// In edit mode only user rows (section 1) respond. The adapter tells the delete button
			// apart from a rename tap by checking whether the tapped row is the open one.
			if(mAdapter.isEditing()) {
				if(section == 1) {
					if(mAdapter.isClickOnDeleteButton(v)) {
						deletePattern(position);
					}
					else {
						PatternRenameFragment renameFragment = new PatternRenameFragment();
						
						Bundle data = new Bundle();
						data.putInt(PatternRenameFragment.PATTERN_POSITION_KEY, position);
						data.putString(PatternRenameFragment.PATTERN_NAME_KEY, item);
						renameFragment.setArguments(data);
						
						FragmentTransaction renameTransaction = getFragmentManager().beginTransaction();
						// add rather than replace keeps the list under the rename view. The back
						// stack entry lets Back pop it, which then fires onBackStackChanged to
						// restore the title.
						renameTransaction.add(R.id.pattern_content_container, renameFragment, RENAME_FRAGMENT_TAG);
						renameTransaction.addToBackStack(null);
						renameTransaction.commit();
						mParentActivity.titleChanged(R.string.massage_pattern_rename_text);
					}
				}
			}
			else {
	        	// Outside edit mode the tap picks the pattern. The predefined flag is true for
	        	// section 0, the index counts within the row's section, and the activity closes
	        	// with RESULT_OK.
	        	Intent intent = new Intent();
	        	intent.putExtra(INTENT_PREDEFINED, section == 0);
	        	intent.putExtra(INTENT_PATTERN_INDEX, mPattern.getSectionIndex(position));
	        	intent.putExtra(INTENT_PATTERN_NAME, item);
				getActivity().setResult(RESULT_OK, intent);
				getActivity().finish();
				getActivity().overridePendingTransition(android.R.anim.fade_in,
						R.anim.slide_top_to_bottom);
			}
		}
		
		/**
		 * Loads the predefined list (flag true) into section 0 and the user list (flag false) into
		 * section 1, then redraws the rows.
		 */
		private class UpdateMassagePattern implements Runnable {
			@Override
			public void run() {
				ArrayList<String> list = new ArrayList<String>(8);
				MassagePattern.loadList(getActivity(), list, true);
				mPattern.set(0, list);
				list = new ArrayList<String>();
				MassagePattern.loadList(getActivity(), list, false);
				mPattern.set(1, list);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
