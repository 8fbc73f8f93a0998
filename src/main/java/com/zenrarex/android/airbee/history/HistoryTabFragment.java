/*
 * Runs the history tab: it inflates a layout holding a HistoryView graph, two mode buttons, a page
 * indicator and a summary panel, and registers itself as the graph's listener. Each time the tab
 * resumes or is shown, reloadHistory compares today's Julian day with the cached one and asks the
 * parent activity whether content changed, and reloads the graph when either holds. The graph
 * reports back through the listener callbacks, which update the title date range, the page
 * indicator and the summary numbers. The mode buttons switch the graph between the today and days
 * views and swap which of summary panel and page indicator is visible.
 */
package com.zenrarex.android.airbee.history;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenrarex.android.airbee.AirbeeEventListener;
import com.zenrarex.android.airbee.AirbeeNavigator;
import com.zenrarex.android.airbee.AirbeeTabActivity;
import com.zenrarex.android.airbee.AirbeeTabHelper;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.util.CirclePageIndicator;

public class HistoryTabFragment extends Fragment implements
        HistoryView.OnHistoryViewListener, AirbeeEventListener, AirbeeNavigator {

    /**
     * Julian day seen by the last reload; since a real Julian day is never 0, the first
     * reloadHistory always counts as a day change and pushes today into the graph.
     */
    private int mTodayJulianDay = 0;
    /**
     * Scratch Time shared by reloadHistory and onHistoryPageDateChanged; each overwrites it, so it
     * carries no value from one call to the next.
     */
    private Time mTime = new Time();
    private boolean mIsFocused;

    private TextView titleTextView;
    private TextView dateRangeTextView;
    private Button mButtonToday;
    private Button mButtonDays;
    private CirclePageIndicator mPageIndicator;
    private View mSummaryView;
    HistoryView mHistoryView;
    private AirbeeTabActivity mParentActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host activity to be an AirbeeTabActivity, otherwise it throws
        // ClassCastException.
        mParentActivity = (AirbeeTabActivity) getActivity();
        // On recreation the framework restores this fragment by itself; if the restored tab is not
        // history, the fragment removes itself and returns before initialize, so none of its views
        // are bound.
        if (savedInstanceState != null) {
            // history tab index is 1
            if (mParentActivity.getCurrentIndex() != AirbeeTabHelper.TAB_ID_HISTORY) {
                // delete this fragment
                getFragmentManager().beginTransaction().remove(this).commit();
                return;
            }

            mParentActivity.mTabHelper.restoreFragment(AirbeeTabHelper.TAB_ID_HISTORY, this);
        }

        mIsFocused = false;

        // Runs here because getView() is only available once onCreateView has returned, which
        // happens before onActivityCreated.
        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.history_fragment, container, false);
    }

    private void initialize() {

        View fragmentView = getView();

        mHistoryView = (HistoryView) fragmentView.findViewById(R.id.history_graph);
        mHistoryView.setHistoryViewListener(this);

        titleTextView = (TextView) fragmentView.findViewById(R.id.title_text);
        dateRangeTextView = (TextView) fragmentView.findViewById(R.id.title_date_range_text);

        mPageIndicator = (CirclePageIndicator) fragmentView.findViewById(R.id.history_page_indicator);
        // One page with index 0 selected until the graph reports its real count through
        // onHistoryPageTotalNumChanged.
        mPageIndicator.setPageCount(1);
        mPageIndicator.onPageSelected(0);

        mSummaryView = fragmentView.findViewById(R.id.report_summary);

        mButtonToday = (Button)fragmentView.findViewById(R.id.history_today_button);
        mButtonToday.setOnClickListener(mOnClickListener);
        mButtonDays = (Button)fragmentView.findViewById(R.id.history_days_button);
        mButtonDays.setOnClickListener(mOnClickListener);
        // Today mode is the starting selection; the click handlers only change these states when
        // the graph's mode differs.
        mButtonToday.setSelected(true);
        mButtonDays.setSelected(false);
	}

    @Override
    public boolean onBackKeyPressed() {
        return false;
    }

	@Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again triggers a reload so a new day or newly recorded data is picked
        // up.
        if (!hidden) {
            reloadHistory();
        }
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
        // A hidden tab skips the reload; onHiddenChanged performs it once the tab is shown.
        if (!isHidden()) {
            reloadHistory();
        }
	}


	@Override
	public void onAirbeeConnected() {
	}

	@Override
	public void onAirbeeDisconnected() {
	}

	@Override
	public void onAirbeeDataInd(int msgId, int responseCode, int data) {
	}

	@Override
	public void onAirbeeActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void updateTitleDate(String dateRange) {
		dateRangeTextView.setText(dateRange);
	}

    /**
     * Dispatches by view id; clicks from any other view match no case and do nothing.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.history_today_button:
                    onClickTodayHistory();
                    break;
                case R.id.history_days_button:
                    onClickDaysHistory();
                    break;
            }
        }
    };

    private void reloadHistory() {

    	// reset date
    	mTime.setToNow();
    	// Uses the local offset gmtoff so the day boundary follows the device time zone, not UTC.
    	int julianDay = Time.getJulianDay(mTime.toMillis(true), mTime.gmtoff);
    	// ensure that today is alive
    	boolean dayChanged = false;
    	if (mTodayJulianDay != julianDay) {
    		mTodayJulianDay = julianDay;
            mHistoryView.setToday(mTodayJulianDay);
    		dayChanged = true;
    	}

        boolean isContentChanged = mParentActivity.isContentChanged();

    	// reload history when some new kegel record created
        if (isContentChanged || dayChanged) {
            mHistoryView.reloadHistory();
        }

        // mode 0 is today history
        if (dayChanged && mHistoryView.getMode() == HistoryView.HISTORY_TODAY_VIEW) {
            // Passing the same day as first and last with isToday true formats one single date.
            onHistoryPageDateChanged(mTodayJulianDay, mTodayJulianDay, true);
        }
    }

    private void onClickTodayHistory() {
        // The mode check makes tapping the already active button a no-op.
        if (mHistoryView.getMode() != HistoryView.HISTORY_TODAY_VIEW) {
            mButtonToday.setSelected(true);
            mButtonDays.setSelected(false);

            mHistoryView.switchHistoryMode(HistoryView.HISTORY_TODAY_VIEW);
            // Today mode shows the summary panel and hides the page indicator; onClickDaysHistory
            // does the reverse.
            mSummaryView.setVisibility(View.VISIBLE);
            mPageIndicator.setVisibility(View.GONE);
        }
    }

    private void onClickDaysHistory() {

        // mode 1 is days history
        if (mHistoryView.getMode() != HistoryView.HISTORY_DAYS_VIEW) {
            mButtonToday.setSelected(false);
            mButtonDays.setSelected(true);

            mHistoryView.switchHistoryMode(HistoryView.HISTORY_DAYS_VIEW);
            mSummaryView.setVisibility(View.GONE);
            mPageIndicator.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onHistoryPageChanged(int currentPage) {
		mPageIndicator.onPageSelected(currentPage);
	}

	@Override
	public void onHistoryPageDateChanged(int firstJulianDay, int lastJulianDay, boolean isToday) {

        // updates title date text
        if (isToday) {
            mTime.setJulianDay(firstJulianDay);
            long atMillis = mTime.normalize(true);
            String titleDate = DateUtils.formatDateRange(getActivity(), atMillis, atMillis,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            updateTitleDate(titleDate);
        } else {
            // firstJulianDay 0 means no range, so the title is set to a single space instead of a
            // date.
            if (firstJulianDay == 0) {
                updateTitleDate(" ");
            } else {
                mTime.setJulianDay(firstJulianDay);
                long beginMillis = mTime.normalize(true);
                // The end is midnight at the start of the day after lastJulianDay, so the whole
                // last day lies inside the formatted range.
                mTime.setJulianDay(lastJulianDay + 1);
                long endMillis = mTime.normalize(true);
                String titleDate = DateUtils.formatDateRange(getActivity(), beginMillis, endMillis,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_ABBREV_MONTH);
                updateTitleDate(titleDate);
            }
        }
	}

	@Override
	public void onHistoryPageTotalNumChanged(int totalNum) {
		mPageIndicator.setPageCount(totalNum);
	}

    @Override
    public void onHistoryPageTodayReport(ReportItem reportItem) {

        View fragmentView = getView();

        TextView tv = (TextView) fragmentView.findViewById(R.id.report_summary_level_text);
        // Level is stored zero based and shown one based, so level 0 displays as "1".
        tv.setText(String.valueOf(reportItem.level + 1));

        // Rounds totalTime to whole minutes with an exact half rounding down and a floor of 1: 95
        // gives 1 plus remainder 35 over 30, so 2; 90 has remainder 30, so 1; 20 gives 0, raised
        // to 1.
        int min = reportItem.totalTime / 60;
        if ((reportItem.totalTime % 60) > 30) {
            min ++;
        }
        if (min == 0) {
            min = 1;
        }
        tv = (TextView) fragmentView.findViewById(R.id.report_summary_time_text);
        tv.setText(String.valueOf(min));

        tv = (TextView) fragmentView.findViewById(R.id.report_summary_pressure_text);
        tv.setText(String.valueOf(reportItem.tensePressure));
    }

}
