/*
 * Binds the two-section pattern array to the list. It inflates header rows and one row layout per
 * section, and in edit mode it wires each user row with an edit handle, a bar image and rename and
 * delete buttons. At most one user row is open at a time, held in mLastSelectedView: tapping its
 * handle or bar rotates the bar and slides in the delete button in place of rename. Taps on row
 * children become list item clicks through performItemClick, using the position stored in the
 * ViewHolder. The fragment then calls isClickOnDeleteButton to choose between delete and rename.
 * Each child view carries its row view as its tag, and the row view carries its ViewHolder.
 */
package com.zenrarex.android.airbee.massage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.android.airbee.R;

public class PatternListAdapter extends BaseAdapter {
	private final int BAR_ANIMATION_DURATION = 500; // millisecond
	private final int DELETE_ANIMATION_DURATION = 200; // millisecond
	
	private final LayoutInflater mInflater;
	private final PatternArray mPattern;
	private final ListView mListView;
	
	/**
	 * The row currently open with its delete button showing, or null. It is cleared whenever rows
	 * are rebound out of edit mode.
	 */
	private View mLastSelectedView = null;
	private boolean mIsEditing = false;
	/**
	 * Set after a delete so the next rebind closes every open row. It is cleared by the next
	 * toggle.
	 */
	private boolean mRefresh = false;
	
	View.OnClickListener mOnItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each view given this listener is tagged with its row view, and that row is tagged
			// with its holder.
			View convertView = (View)v.getTag();
			ViewHolder holder = (ViewHolder)convertView.getTag();
			switch(v.getId()) {
				case R.id.pattern_list_context_edit_image:
				case R.id.pattern_list_context_bar_image:
					toggleListMode(v);
					break;
				
				case R.id.pattern_list_context_rename_image:
				case R.id.massage_pattern_list_context_1st_text:
					// A name or rename tap on any row other than the open one sends an item click,
					// which the fragment treats as rename because the row is not open. It then
					// closes the open row without animation. A name tap on the open row is
					// ignored.
					if(!convertView.equals(mLastSelectedView)) {
						mListView.performItemClick(v, holder.position, 0);
						
						if(mLastSelectedView != null) {
							holder = (ViewHolder)mLastSelectedView.getTag();
							holder.imageBar.clearAnimation();
							holder.deleteButton.clearAnimation();
							holder.renameButton.setVisibility(View.VISIBLE);
							holder.deleteButton.setVisibility(View.GONE);
							
							mLastSelectedView = null;
						}
					}
					break;
					
				case R.id.pattern_list_context_delete_image:
					// The delete button shows only on the open row, so isClickOnDeleteButton
					// returns true for this click.
					mListView.performItemClick(v, holder.position, 0);
					break;
			}
		}
	};

	public PatternListAdapter(Context context, ListView listView, PatternArray data) {
		mListView = listView;
		mInflater = LayoutInflater.from(context);
		mPattern = data;
	}

	@Override
	public int getCount() {
		return mPattern.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mPattern.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are never enabled, and predefined rows are disabled in edit mode, so the list
		// delivers no clicks for them.
		int section = mPattern.getType(position);
		if (section == -1) {
			return false;
		}
		if(mIsEditing) {
			if(section == 0) {
				return false;
			}
		}

		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean createView = false;
		
		int section = mPattern.getType(position);
		int layout = mPattern.getLayout(position);
		
		if (section == -1) {
			// Headers are always inflated fresh and carry no ViewHolder. A header recycled into an
			// item slot therefore has a null holder and is re-inflated below.
			convertView = mInflater.inflate(layout, parent, false);
			TextView title = (TextView) convertView.findViewById(R.id.list_header_title);
			title.setText(mPattern.get(position));
		} else {
			if(convertView == null) {
				createView = true;
			}
			else {
				ViewHolder holder = (ViewHolder)convertView.getTag();
				// A view is reused only if it was inflated from the same layout; the two sections
				// use different layouts.
				if(holder == null || holder.layout != layout) {
					createView = true;
				}
			}
			ViewHolder holder;
			if(createView) {
				convertView = mInflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.layout = layout;
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// A new holder starts at position 0. Reusing a view that was bound at position 3 for
			// position 7 counts as moved.
			boolean moved = holder.position != position;
			holder.position = position;
			holder.name = (TextView) convertView.findViewById(R.id.massage_pattern_list_context_1st_text);
			holder.name.setText(mPattern.get(position));
			holder.name.setTag(convertView);
			if(section == 0) {
				// Predefined names are greyed out while editing.
				if(mIsEditing) {
					holder.name.setEnabled(false);
				}
				else {
					holder.name.setEnabled(true);
				}
			}
			if(section == 1) {
				// The children are looked up on every bind, and each is tagged with its row for
				// mOnItemClick.
				holder.name.setEnabled(true);
				holder.imageEdit = (ImageView) convertView.findViewById(R.id.pattern_list_context_edit_image);
				holder.imageBar = (ImageView) convertView.findViewById(R.id.pattern_list_context_bar_image);
				holder.renameButton = (ImageButton) convertView.findViewById(R.id.pattern_list_context_rename_image);
				holder.deleteButton = (Button) convertView.findViewById(R.id.pattern_list_context_delete_image);
				holder.imageCheck = (ImageView) convertView.findViewById(R.id.pattern_list_context_check_image);
				
				holder.imageEdit.setTag(convertView);
				holder.imageBar.setTag(convertView);
				holder.renameButton.setTag(convertView);
				holder.deleteButton.setTag(convertView);
				if(mIsEditing) {
					holder.imageEdit.setVisibility(View.VISIBLE);
					holder.imageBar.setVisibility(View.VISIBLE);
					holder.renameButton.setVisibility(View.VISIBLE);
					// mRefresh is set after a delete. Positions have shifted, so every open row is
					// closed and the selection is dropped. So is the open row when it is recycled
					// for another position.
					if(mRefresh || (moved && convertView.equals(mLastSelectedView))) {
						holder.imageBar.clearAnimation();
						holder.deleteButton.clearAnimation();
						holder.deleteButton.setVisibility(View.GONE);
						
						mLastSelectedView = null;
					}
					
					holder.name.setOnClickListener(mOnItemClick);
					holder.imageBar.setOnClickListener(mOnItemClick);
					holder.imageEdit.setOnClickListener(mOnItemClick);
					holder.renameButton.setOnClickListener(mOnItemClick);
					holder.deleteButton.setOnClickListener(mOnItemClick);
				}
				else {
					// Leaving edit mode hides all editing controls, stops their animations and
					// drops the open row.
					holder.imageEdit.setVisibility(View.GONE);
					
					holder.imageBar.clearAnimation();
					holder.imageBar.setVisibility(View.GONE);
					
					holder.renameButton.setVisibility(View.GONE);
					
					holder.deleteButton.clearAnimation();
					holder.deleteButton.setVisibility(View.GONE);
					
					mLastSelectedView = null;
				}
			}
		}
		
		return convertView;
	}
	
	private void toggleListMode(View v) {
		// collapse the previously opened row, then open the tapped one unless it was the same row
		View convertView = (View)v.getTag();
		ViewHolder holder = (ViewHolder)convertView.getTag();
		// Cleared so that later rebinds do not close the row about to be opened.
		mRefresh = false;
		if(mLastSelectedView != null) {
			ViewHolder viewHolder = (ViewHolder)mLastSelectedView.getTag();

			// Closing rotates the bar from -90 back to 0 degrees over 500 ms. It shrinks the
			// delete button's width from 1 to 0 toward its right edge over 200 ms.
			Animation ani1 = new RotateAnimation(-90,0, Animation.RELATIVE_TO_SELF, 0.5f,  
					Animation.RELATIVE_TO_SELF, 0.5f);  
			ani1.setDuration(BAR_ANIMATION_DURATION);  
			ani1.setFillAfter(true);
			
			Animation ani2 = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 1, 
					Animation.RELATIVE_TO_SELF, 1);  
			ani2.setDuration(DELETE_ANIMATION_DURATION);
			viewHolder.renameButton.setVisibility(View.VISIBLE);
			viewHolder.deleteButton.setVisibility(View.GONE);
			viewHolder.imageBar.startAnimation(ani1);
			viewHolder.deleteButton.startAnimation(ani2);
		}
		// Tapping the open row's handle again only closes it.
		if(convertView.equals(mLastSelectedView)) {
			mLastSelectedView = null;
		}
		else {
			// Opening does the reverse. fillAfter keeps the bar at -90 degrees after the animation
			// ends.
			Animation ani1 = new RotateAnimation(0,-90,Animation.RELATIVE_TO_SELF, 0.5f,  
					Animation.RELATIVE_TO_SELF, 0.5f);  
			ani1.setDuration(BAR_ANIMATION_DURATION);  
			ani1.setFillAfter(true);
	
			Animation ani2 = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1, 
					Animation.RELATIVE_TO_SELF, 1);  
			ani2.setDuration(DELETE_ANIMATION_DURATION);
			holder.renameButton.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.imageBar.startAnimation(ani1);
			holder.deleteButton.startAnimation(ani2);
			
			mLastSelectedView = convertView;
		}
	}
	
	public void setEdit(boolean bEdit) {
		mIsEditing = bEdit;
		// Rebinds every visible row so the editing controls appear or disappear.
		notifyDataSetChanged();
	}
	
	public void setItemDeleted() {
		mRefresh = true;
		notifyDataSetChanged();
	}
	
	public boolean isEditing() {
		return mIsEditing;
	}
	
	public boolean isClickOnDeleteButton(View v) {
		// v must be a child tagged with its row view. The result is true when that row is the open
		// one.
		View convertView = (View)v.getTag();
		return convertView.equals(mLastSelectedView);
	}
	
	/**
	 * layout and position let getView detect reuse by a different layout or a moved row. The other
	 * fields are the row's widgets.
	 */
	static class ViewHolder {
		int layout;
		int position;
		ImageView imageEdit;
		ImageView imageBar;
		TextView name;
		ImageButton renameButton;
		Button deleteButton;
		ImageView imageCheck;
	}
}
