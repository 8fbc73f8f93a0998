/*
 * Shows one user-guide page chosen by an integer argument. The argument indexes both the help-text
 * string table and the title string array. The help text has its placeholder tokens turned into
 * HTML tags and is rendered with Html.fromHtml, and the header's back button pops the fragment
 * back stack. The layout is inflated in onCreateView and filled in onActivityCreated, which runs
 * afterwards, so getView already returns it.
 */
package com.zenrarex.android.airbee.setting;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.util.HtmlTag;

public class UserGuideDetailFragment extends Fragment {
	/**
	 * Callers must put an int that is valid for both mHelpText (0 to 5) and the infos title array;
	 * for example, 1 selects the Bluetooth pairing text and titles[1].
	 */
	public final static String USER_GUIDE_INDEX_KEY = "index";
	private static final int[] mHelpText = {
		R.string.setting_info_what_is_airbee_text,
		R.string.setting_info_bluetooth_pairing_text,
		R.string.setting_info_exercise_text,
		R.string.setting_info_result_text,
		R.string.setting_info_massage_text,
		R.string.setting_info_password_setting_text,
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    	int index = getArguments().getInt(USER_GUIDE_INDEX_KEY);
    	String strContent = tokenToTag( getResources().getString(mHelpText[index]) );

		View fragmentView = getView();
		TextView helpTextView = (TextView)fragmentView.findViewById(R.id.userguide_detail);
		helpTextView.setText( Html.fromHtml(strContent) );

		String[] titles  = getResources().getStringArray( R.array.infos);
		TextView title = (TextView) fragmentView.findViewById(R.id.title_text);
		title.setText(titles[index]);

		fragmentView.findViewById(R.id.title_prev_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_userguide_detail_view, container, false);
	}
	
	/**
	 * Each replaceAll treats its token as a regular expression, but the tokens hold only letters,
	 * digits, '!' and '-', so they match literally.
	 */
	private String tokenToTag(String str) {
		return str.replaceAll(HtmlTag.enter_br_token, HtmlTag.enter_br_tag)
		.	replaceAll(HtmlTag.font_close_token, HtmlTag.font_close_tag)
		.	replaceAll(HtmlTag.font_open_b4db3f_token, HtmlTag.font_open_b4db3f_tag)
		.	replaceAll(HtmlTag.font_open_ffb235_token, HtmlTag.font_open_ffb235_tag)
		.	replaceAll(HtmlTag.font_open_ffffff_token, HtmlTag.font_open_ffffff_tag);
	}
}
