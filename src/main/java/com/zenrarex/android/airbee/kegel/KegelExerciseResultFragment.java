/*
 * Shows the result of one kegel session passed in the fragment arguments, together with today's
 * stored totals, and lets the user save, retry, or move to the next level. onActivityCreated first
 * loads today's report row, if any, then fills the views, so the displayed time already includes
 * earlier sessions of the day. Saving merges the session into that row, updating it when it exists
 * and inserting it otherwise. Next and retry both ask the navigator to show the exercise view,
 * next after storing the following level.
 */
package com.zenrarex.android.airbee.kegel;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.history.ReportItem;
import com.zenrarex.android.airbee.provider.Airbee;
import com.zenrarex.android.airbee.util.Utils;

public class KegelExerciseResultFragment extends Fragment {
    /**
     * Argument keys; a missing key reads as 0 through Bundle.getInt.
     */
    public static final String KEGEL_DATA_LEVEL = "level";
	public static final String KEGEL_DATA_SCORE = "score";
    public static final String KEGEL_DATA_SUCCESS_COUNT = "success_count";
    public static final String KEGEL_DATA_PRESSURE_COUNT = "pressure_count";
    public static final String KEGEL_DATA_TIME = "time";
    public static final String KEGEL_DATA_TENSE_MEASUREMENT = "tense_measurement";

	private Time mTime = new Time();
	private ReportItem mReportItem;
    /**
     * Row URI of today's report; null until a row is found or inserted, and it decides between
     * update and insert when saving.
     */
    private Uri mUri;
    private KegelExerciseNavigator mNavigator;

	private int mLevel;
	private int mScore;
	private int mPressureCount;
	private int mSuccessCount;
	private int mExerciseTime;
	private int mTenseMeasurement;
	/**
	 * Today's Julian day, used as the report row's date key.
	 */
	private int mTodayJulianDay;
    private Button mSaveButton;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // drop this fragment when it is restored from a saved state
            getFragmentManager().beginTransaction().remove(this).commit();
        } else {
            loadTodayKegelData();
            initialize();
        }
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kegel_result_view, container, false);
    }

	private void initialize() {
		View fragmentView = getView();

		Bundle args = getArguments();
        // getArguments() must be set, as it is read without a null check.
        mLevel = args.getInt(KEGEL_DATA_LEVEL);
		mScore = args.getInt(KEGEL_DATA_SCORE);
		mSuccessCount = args.getInt(KEGEL_DATA_SUCCESS_COUNT);
		mPressureCount = args.getInt(KEGEL_DATA_PRESSURE_COUNT);
		mExerciseTime = args.getInt(KEGEL_DATA_TIME);
		mTenseMeasurement = args.getInt(KEGEL_DATA_TENSE_MEASUREMENT);
        
        // save button (exercise report view)
        mSaveButton = (Button) fragmentView.findViewById(R.id.kegel_result_save_button);
        mSaveButton.setOnClickListener(mItemClick);
		
        // next button
        Button kegelResultNextButton = (Button) fragmentView.findViewById(R.id.kegel_result_next_button);
        // Levels are zero-based (the summary shows mLevel + 1), so index 9 is the last one and has
        // no next level.
        if (mLevel < 9) {
            kegelResultNextButton.setOnClickListener(mItemClick);
        } else {
            kegelResultNextButton.setEnabled(false);
            kegelResultNextButton.setTextColor(0xFF808080);
        }

        // retry button
        Button kegelResultRetryButton = (Button) fragmentView.findViewById(R.id.kegel_result_retry_button);
        kegelResultRetryButton.setOnClickListener(mItemClick);

        // show score
        KegelScoreView scoreView = (KegelScoreView)fragmentView.findViewById(R.id.kegel_result_score);
        scoreView.setScore(mScore);

        // show comment with font color
        String strText = String.format(getResources().getString(R.string.kegel_result_comment_text),
                mPressureCount, mSuccessCount);
        String strContent = tokenToTag(strText);
		TextView textResultComment = (TextView)fragmentView.findViewById(R.id.kegel_result_comment);
		textResultComment.setText(Html.fromHtml(strContent));
		
		// Show popup Comment
		TextView textPopupComment = (TextView)fragmentView.findViewById(R.id.kegel_result_popup_comment);
		// Score bands: below 50, 50 to 69, 70 to 89, and 90 or more, each with its own message.
		if (mScore < 50)
			textPopupComment.setText(R.string.kegel_result_comment4_text);
		else if (mScore >= 50 && mScore < 70)
			textPopupComment.setText(R.string.kegel_result_comment3_text);
		else if (mScore >= 70 && mScore < 90)
			textPopupComment.setText(R.string.kegel_result_comment2_text);
		else
			textPopupComment.setText(R.string.kegel_result_comment1_text);
		      
        // show today report summary
        TextView textLevel = (TextView)fragmentView.findViewById(R.id.report_summary_level_text);
        textLevel.setText(String.valueOf(mLevel + 1));

        int totalSec = mExerciseTime;
        if (mReportItem != null) {
        	totalSec += mReportItem.totalTime;
        }

        // Rounds to whole minutes, a remainder over 30 seconds rounding up, with a floor of 1: 90
        // s shows 1, 91 s shows 2, 0 s shows 1.
        int min = totalSec / 60;
        if (totalSec % 60 > 30) {
            min++;
        }
        if (min == 0) {
            min = 1;
        }

        TextView textTime = (TextView)fragmentView.findViewById(R.id.report_summary_time_text);
        textTime.setText(String.valueOf(min));

        TextView textPressure = (TextView)fragmentView.findViewById(R.id.report_summary_pressure_text);
        textPressure.setText(String.valueOf(mTenseMeasurement));

        // show notice
        if (mTenseMeasurement > 0) {
            TextView noticeTextView = (TextView)fragmentView.findViewById(R.id.kegel_notice_text);

            // The measurement picks the weight text and unit put into the notice: 1 to 2 gives 400
            // gram, 3 to 4 gives 600, 5 to 6 gives 800, 7 to 8 gives 1 kilogram, 9 and above gives
            // 1.2 kilogram. Zero or less hides the notice container instead.
            String strWeight = null, strUnit = "gram";
            if (mTenseMeasurement >= 1 && mTenseMeasurement <= 2) {
            	strWeight = String.valueOf(400);
            } else if (mTenseMeasurement >= 3 && mTenseMeasurement <= 4) {
            	strWeight = String.valueOf(600);
            } else if (mTenseMeasurement >= 5 && mTenseMeasurement <= 6) {
            	strWeight = String.valueOf(800);
            } else if (mTenseMeasurement >= 7 && mTenseMeasurement <= 8) {
            	strWeight = String.valueOf(1);
            	strUnit = "kilogram";
            } else if (mTenseMeasurement >= 9) {
            	strWeight = String.valueOf(1.2);
            	strUnit = "kilogram";
            }

            String strNotice = String.format(getResources().getString(R.string.kegel_result_notice_text),
                    strWeight, strUnit);
            String strContents = tokenToTag(strNotice);
            
            noticeTextView.setText(Html.fromHtml(strContents));
        } else {
            View container = fragmentView.findViewById(R.id.kegel_notice_container);
            container.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Turns the inline tokens of the resource strings into HTML tags for Html.fromHtml; the tokens
	 * hold no regex metacharacters, so replaceAll matches them literally, and tokens for other
	 * colors are left as they are.
	 */
	private String tokenToTag(String s) { //change like this => !font-open-59ffe6라는 token을 삽입: <font color="#59ffe6">
		String result = s;
		result = result.replaceAll("!enter-br", "<br>");
		result = result.replaceAll("!font-close", "</font>");
		result = result.replaceAll("!font-open-59ffe6", "<font color=\"#59ffe6\">");
		result = result.replaceAll("!font-open-ffce21", "<font color=\"#ffce21\">");
		result = result.replaceAll("!font-open-ffffff", "<font color=\"#ffffff\">");
		result = result.replaceAll("!font-open-ff0000", "<font color=\"#ff0000\">");
		return result;
	}
	
    public void setExerciseNavigatorListener(KegelExerciseNavigator l) {
        mNavigator = l;
    }

    /**
     * Next stores the following level in preferences and then falls through to retry's navigation;
     * with no navigator set, neither button changes the screen, though next still stores the
     * level.
     */
    View.OnClickListener mItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.kegel_result_save_button:
                onSaveButtonClicked();
                break;

            case R.id.kegel_result_next_button:
                AirbeePreference.setLevel(getActivity(), mLevel + 1);
                // fall-through

            case R.id.kegel_result_retry_button:
                if (mNavigator != null) {
                    mNavigator.goToExerciseView(true);
                }
                break;
                
            default:
                break;
            }
        }
    };

    /**
     * Merges this session into today's record: total time adds up and tense pressure keeps the
     * larger value, e.g. a stored 300 s and 5 with a session of 120 s and 3 becomes 420 s and 5.
     * The save button is disabled first, so the screen allows one save per result. The URI
     * returned by insert is kept so a later call updates that row.
     */
    public void onSaveButtonClicked() {
        mSaveButton.setEnabled(false);
        mSaveButton.setTextColor(0xFF808080);

        mReportItem.date = mTodayJulianDay;
        mReportItem.level = mLevel;
        mReportItem.totalTime += mExerciseTime;
        if (mReportItem.tensePressure < mTenseMeasurement) {
            mReportItem.tensePressure = mTenseMeasurement;
        }

        ContentValues values = new ContentValues();
        values.put(Airbee.ReportItems.DATE, mReportItem.date);
        values.put(Airbee.ReportItems.LEVEL, mReportItem.level);
        values.put(Airbee.ReportItems.TOTAL_TIME, mReportItem.totalTime);
        values.put(Airbee.ReportItems.TENSE_PRESSURE, mReportItem.tensePressure);
        if (mUri == null) {
            mUri = getActivity().getContentResolver().insert(Airbee.ReportItems.CONTENT_URI, values);
        } else {
            try {
                getActivity().getContentResolver().update(mUri, values, null, null);
            } catch(NullPointerException e) {
                // The row was not updated, so the session is not reported as saved.
                return;
            }
        }

        // Reached after an insert or a successful update.
        Utils.showToast(getActivity(), R.string.kegel_popup_text_saved, Toast.LENGTH_SHORT);
    }

    /**
     * Reuses or creates the ReportItem, then reads only the first row whose date equals today's
     * Julian day; mUri is set only when such a row exists, so otherwise a save inserts.
     */
    private void loadTodayKegelData() {
        if (mReportItem == null) {
            mReportItem = ReportItem.newInstance();
        } else {
            mReportItem.clear();
        }
        
        mTime.setToNow();
        // Passing gmtoff computes the day from local time, so the date key changes at local
        // midnight.
        mTodayJulianDay = Time.getJulianDay(mTime.toMillis(true), mTime.gmtoff);
        String selection = Airbee.ReportItems.DATE + "==" + mTodayJulianDay;
        
        Cursor cursor = Airbee.ReportItems.query(Utils.getContext().getContentResolver(), selection, ReportItem.PROJECTION);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // columns in ReportItem.PROJECTION order: id, date, level, total time, tense pressure
                mReportItem.id = cursor.getLong(ReportItem.PROJECTION_ID_INDEX);
                mReportItem.date = cursor.getInt(ReportItem.PROJECTION_DATE_INDEX);
                mReportItem.level = cursor.getInt(ReportItem.PROJECTION_LEVEL_INDEX);
                mReportItem.totalTime = cursor.getInt(ReportItem.PROJECTION_TOTAL_TIME_INDEX);
                mReportItem.tensePressure = cursor.getInt(ReportItem.PROJECTION_TENSE_PRESSURE_INDEX);
                mUri = ContentUris.withAppendedId(Airbee.ReportItems.CONTENT_URI, mReportItem.id);
            }
            cursor.close();
        }
    }
}
