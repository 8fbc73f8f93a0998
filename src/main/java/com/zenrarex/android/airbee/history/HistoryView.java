/*
 * Draws a two-bar chart of exercise reports, with time on the left and pressure on the right,
 * either for today alone or for up to ten days per page that the user scrolls horizontally.
 * reloadHistory starts an asynchronous provider query, and QueryHandler hands the loaded list to
 * updateHistory, which sets the record indices and tells the listener. The bars are painted into
 * an offscreen bitmap only when mRedrawScreen is set, while the grid, axis labels and arrows are
 * drawn over it on every frame. Touch gestures, arrow taps and the ContinueScroll runnable all
 * move the shared pixel position mViewStartX, and updateDateRange turns it back into visible
 * indices and listener calls. init must run, from onFinishInflate, before onSizeChanged or touches
 * arrive, and remeasure relies on the text metrics that onSizeChanged computes.
 */
package com.zenrarex.android.airbee.history;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.provider.Airbee;
import com.zenrarex.android.airbee.util.StateButton;
import com.zenrarex.android.airbee.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class HistoryView extends View {
	public static final int HISTORY_TODAY_VIEW = 0;	
	public static final int HISTORY_DAYS_VIEW = 1;	
	private int mHistoryMode;					// history view mode
	
	private final int LEFT_ARROW = 1;
	private final int RIGHT_ARROW = 2;
	
	private final int MAX_EXERCISE_TIME = 10;	// (minutes)
	private final int MAX_KEGEL_PRESSURE = 10;
	private final int TOUCH_MODE_INIT = 0;		//
	private final int TOUCH_MODE_DOWN = 1;		// to detect "onDown" event
	/**
	 * Only this mode is tested as a bit mask in doScroll; TOUCH_MODE_DOWN is compared for
	 * equality.
	 */
	private final int TOUCH_MODE_HSCROLL = 0x40;	// horizontal scroll
	
	private float mScale = 0;					// scalar of display density
	
	// These are all for screen density (hdpi = 1.5 ; mdpi = 1.0 ; ldpi = 0.75)
    private int HORIZONTAL_SCROLL_THRESHOLD = 45;
	
	/**
	 * Pixel sizes at density 1.0; the constructor scales them once.
	 */
	private int AXIS_LABEL_TEXT_SIZE = 12;
	private int BAR_LABEL_TEXT_SIZE = 14;
	private int BAR_LABEL_MONTH_TEXT_SIZE = 10;

	private final int mGridBackgroundColor = 0x40000000;
	private final int mGridThinLineColor = 0x202D2D2D;
	private final int mGridThickLineColor = 0x40000000;
	private final int mAxisTimeLabelColor = Color.rgb(180, 219, 63);
	private final int mAxiskPaLabelColor = Color.rgb(0, 201, 189);
	private final int mBarLabelColor = Color.rgb(255, 255, 255);
	
	private final int mNumRows = 10;			// the number of rows of chart
	private final int mMaxVisibleRecord = 10;	// the number of records to be shown at a time
	private final int mMaxPressure = 10;
	private final int mMaxRecordLimit = ReportItem.MAX_RECORD_LIMIT;		// maximum number of records kept
	
	private int mTodayJulianDay;				// today's julian day
	private ReportItem mTodayReport;			// today's report item
	
	
	private int mMaxTime = MAX_EXERCISE_TIME;	// maximum exercise time (in minutes)
	private int mTotalPage = 0;					// total number of pages in history view

	private int mViewWidth;
	private int mViewHeight;
	
	private int mTopMargin;
	private int mBottomMargin;
	private int mLeftMargin;
	private int mRightMargin;
	
	private int mGridAreaWidth;
	private int mGridAreaHeight;
	private int mCellWidth;
	private int mCellHeight;
	private int mGraphAreaWidth;
	private int mGraphAreaHeight;
	private int mBarSpace;
	private int mBarWidth;	
	private int mBitmapWidth;
	private int mBitmapHeight;


	private int mAxisTextHeight;
	private int mBarTextHeight;
	private int mBarTextAscent;	
	private int mTextMargin = 5;

	private int mNumVisibleRecord;				// number of records visible to user, 
												// today : 1
												// days : 10
	private int mNumRecords;					// number of records
	private int mViewFirstIndex = 0;			// the index of the first visible record
	/**
	 * Distance from mViewStartX up to the next cell boundary, from 0 to mCellWidth - 1, set by
	 * updateDateRange; 0 means the cells are aligned.
	 */
	private int mViewFirstIndexOffset;			// drawing offset
	private int mViewLastIndex = -1;			// the index of the last visible record	
	/**
	 * Last first index reported, so updateDateRange notifies the listener only when it changes; -1
	 * makes the first computation report.
	 */
	private int mViewOldFirstIndex = -1;
	/**
	 * Record i starts at pixel i * mCellWidth along one strip, so 0 shows the oldest records and
	 * mMaxViewStartX the newest page.
	 */
	private int mViewStartX;					// Starting X of the current view in history mode
	private int mMaxViewStartX;					// maximum value of 'mViewStartX'

	private int mScrollStartX;					// used to keep initial 'mViewStartX' value
	private int mTouchMode;
	
	private ArrayList<ReportItem> mReportItem = null;
	
	private boolean mScrolling = false;	
	private boolean mRemeasure = false;			// set when view mode is changed, to invoke 'remeasure'
	private boolean mRedrawScreen = true;		// whether to draw graph or use the old bitmap
	
	/**
	 * Set by doFling so that ACTION_UP leaves the fling running instead of starting an alignment;
	 * cleared on the next down or when scrolling ends.
	 */
	private boolean mOnFlingCalled = false;
	private final ContinueScroll mContinueScroll = new ContinueScroll();
	
	private Bitmap mBitmap;
	private Canvas mCanvas = null;
	private GestureDetector mGestureDetector;
	
	private StateButton mLeftArrowButton;
	private StateButton mRightArrowButton;
	
	private Drawable mTimeDrawable;
	private Drawable mHgDrawable;
	
	private Rect mRect = new Rect();
	private Rect mSrcRect = new Rect();
	private Rect mDestRect = new Rect();
	private Paint mPaint = new Paint();
	private Time mTime = new Time();
	
	private QueryHandler mQueryHandler;
	
	private OnHistoryViewListener mListener = null;

	
	public HistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Field initialisers run first, so mScale is still 0 here and the block runs on every
		// construction; compound assignment truncates, so 45 * 1.5 stores 67.
		if(mScale==0) {
			mScale = getContext().getResources().getDisplayMetrics().density;
			
			if (mScale != 1.0f) {
				HORIZONTAL_SCROLL_THRESHOLD *= mScale;
				
				AXIS_LABEL_TEXT_SIZE *= mScale;
				BAR_LABEL_TEXT_SIZE *= mScale;
				BAR_LABEL_MONTH_TEXT_SIZE *= mScale;
			}
		}
	}
	
	@Override
    protected void onFinishInflate() {	
		super.onFinishInflate();
		// remeasure, onDraw and onTouchEvent use the drawables, buttons and detector that init
		// creates.
		init(getContext());
	}
	
	private void init(Context context) {
		mTimeDrawable = getResources().getDrawable(R.drawable.momentum_graph_time);
		mHgDrawable = getResources().getDrawable(R.drawable.momentum_graph_mmhg);
				
		// button states 0, 1 and 2 all use the same image
		mLeftArrowButton = new StateButton(getContext(), false);
        mLeftArrowButton.addState(0, R.drawable.momentum_scrollicon_left);
        mLeftArrowButton.addState(1, R.drawable.momentum_scrollicon_left);
        mLeftArrowButton.addState(2, R.drawable.momentum_scrollicon_left);
       
		mRightArrowButton = new StateButton(getContext(), false);
        mRightArrowButton.addState(0, R.drawable.momentum_scrollicon_right);
        mRightArrowButton.addState(1, R.drawable.momentum_scrollicon_right);
        mRightArrowButton.addState(2, R.drawable.momentum_scrollicon_right);
       
        // The view starts in today mode with a single cell; switchHistoryMode changes both values
        // together.
        mHistoryMode = HISTORY_TODAY_VIEW;
        mNumVisibleRecord = 1;
        
        // Each callback forwards to a do* method and returns true, so the detector keeps tracking
        // the gesture through to fling or tap.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        	/**
        	 * Called when a fling is triggered.
        	 */
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, 
						float velocityX, float velocityY) {

				doFling(e1, e2, velocityX, velocityY);
				return true;
			}
			
			/**
			 * The user is scrolling (dragging) across the screen.
			 */
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, 
						float distanceX, float distanceY) {
				
				doScroll(e1, e2, distanceX, distanceY);
				return true;
			}

			/**
			 * Notified of a tap on the screen.
			 */
			@Override
            public boolean onSingleTapUp(MotionEvent e) {
				
				doSingleTapUp(e);
                return true;
            }
			
			/**
			 * The user has first touched the screen with an ACTION_DOWN event
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				doDown(e);
				return true;				
			}
		});
	}
	
	/**
	 * Page numbers are 0-based, and the highest is the newest page; dates are Julian days.
	 */
	public interface OnHistoryViewListener {
		void onHistoryPageTotalNumChanged(int totalPage);
		void onHistoryPageChanged(int pageNum);
		void onHistoryPageDateChanged(int beginJulianDay, int endJulianDay, boolean daysCurrent);
		void onHistoryPageTodayReport(ReportItem reportItem);		
	}
	
	public void setHistoryViewListener(OnHistoryViewListener listener) {
		mListener = listener;
	}

	/**
	 * updateHistory and switchHistoryMode compare records against this day, so it should be set
	 * before reloadHistory delivers data.
	 */
	public void setToday(int julianDay) {
		mTodayJulianDay = julianDay;
	}
		
	/**
	 * An empty or null list changes nothing. Otherwise it stores the list, reports today's entry
	 * and page count, jumps to the newest page and requests a full redraw.
	 */
	private void updateHistory(ArrayList<ReportItem> reportItem) {
		if (reportItem != null) {
			mReportItem = reportItem;
			mNumRecords = mReportItem.size();
			if (mNumRecords != 0) {
		        // The same instance is reused and cleared on each update, so a previous day's
		        // values do not stay when today has no record.
		        if (mTodayReport == null) {
		        	mTodayReport = ReportItem.newInstance();
		        } else {
		        	mTodayReport.clear();
		        }
		        
				// find a report item for today
				ReportItem rp = mReportItem.get(mNumRecords - 1);
				if (rp.date == mTodayJulianDay) {
					rp.copyTo(mTodayReport);
					if (mListener != null) {
						mListener.onHistoryPageTodayReport(mTodayReport);
					}					
				}
				// For example, 25 records give 25 / 10 + 1 = 3 pages.
				mTotalPage = mNumRecords / mMaxVisibleRecord + 1;
				// At the record limit the count is set to 9 instead of coming from the formula.
				if (mNumRecords == mMaxRecordLimit) {
					mTotalPage = 9;
				}
				if (mListener != null) {
					mListener.onHistoryPageTotalNumChanged(mTotalPage);
				}
				adjustHistoryView();
				// Days view titles the newest page it now shows.
				if (mHistoryMode == HISTORY_DAYS_VIEW) {
					updateDateRange();
				}
				mRedrawScreen = true;
				invalidate();
			}
		}
	}
	
	/**
	 * Shows the newest page: with 25 records the last index is 24, the first is 15, and
	 * mViewStartX is 15 * mCellWidth, which also becomes the scroll maximum. With 7 records both
	 * the first index and the start X are 0.
	 */
	private void adjustHistoryView() {
		if (mNumRecords > 0) {
			if (mListener != null) {
				mListener.onHistoryPageChanged(mTotalPage - 1);
			}
			mViewLastIndex = mNumRecords - 1;
			mViewFirstIndex = (mViewLastIndex >= mMaxVisibleRecord 
										? mViewLastIndex - mMaxVisibleRecord + 1 : 0);
			mViewFirstIndexOffset = 0;
			// The start X and its maximum follow, so the graph shows that page and scrolls up to it.
			mViewStartX = mViewFirstIndex * mCellWidth;
			mMaxViewStartX = mViewStartX;
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again at the same size, the view gets no onSizeChanged: the bitmap that
		// onDetachedFromWindow freed is made again here, with its canvas, and redrawn.
		if (mBitmap == null && mCanvas != null) {
			// A non-null canvas shows that remeasure has already run, so the stored bitmap size is
			// valid.
			mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mRedrawScreen = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mBitmap != null) {
			// Recycling frees the pixel memory; a null mBitmap makes onDraw skip drawing until
			// onAttachedToWindow rebuilds it.
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float ascent;
		float textWidth;
		
		mViewWidth = w;
		mViewHeight = h;
		
		Paint paint = mPaint;
		
		// The ascent and height are rounded up so labels get whole pixels of room.
		paint.setTextSize(BAR_LABEL_TEXT_SIZE);
		ascent = -paint.ascent();
		mBarTextAscent = (int) Math.ceil(ascent);
		mBarTextHeight = (int) Math.ceil(ascent + paint.descent());
		
		paint.setTextSize(AXIS_LABEL_TEXT_SIZE);		
		ascent = -paint.ascent();
		int axisTextAscent = (int) Math.ceil(ascent);
		mAxisTextHeight = (int) Math.ceil(ascent + paint.descent());		
		// The width of "100" reserves room for three-digit axis labels. These margins are
		// provisional; remeasure replaces them after sizing the cells.
		textWidth = paint.measureText("100");
		
		mTopMargin = axisTextAscent + 5;
		mLeftMargin = (int)textWidth + mTextMargin;
		mRightMargin = mLeftMargin;
		
		remeasure(w, h);		
	}
	
	private void remeasure(int w, int h) {
		// Days mode needs two label lines under each bar, month and day, while today mode needs
		// one.
		if (mHistoryMode == HISTORY_TODAY_VIEW) {
			mBottomMargin = mBarTextHeight + 5;	
		} else {
			mBottomMargin = mBarTextHeight * 2 + 5;
		}

		// One cell spans the whole chart in today mode; days mode splits the same width into ten
		// cells.
		mCellWidth = (mViewWidth - mLeftMargin - mRightMargin) / mNumVisibleRecord;
		mCellHeight = (mViewHeight - mTopMargin - mBottomMargin) / mNumRows;
		
		mGridAreaWidth = w;		
		mGridAreaHeight = mCellHeight * mNumRows;
		
		mGraphAreaWidth = mCellWidth * mNumVisibleRecord;
		mGraphAreaHeight = mGridAreaHeight;
		
		// The leftover after whole rows is split one quarter above and the rest below. For
		// example, a height of 400 with 355 px for rows gives cells of 35, a grid of 350, a top of
		// 12 and a bottom of 38.
		mTopMargin = (mViewHeight - mGridAreaHeight) / 4;
		mBottomMargin = mViewHeight - mTopMargin - mGridAreaHeight;
		// The integer division remainder in the width is spent on equal side margins, which
		// centres the cells.
		mLeftMargin = (mViewWidth - mGraphAreaWidth) / 2;
		mRightMargin = mLeftMargin;
		
		// In today mode the two bars and their gap each take a sixth of the chart width.
		if (mHistoryMode == HISTORY_TODAY_VIEW) {
			mBarWidth = mGraphAreaWidth / 6;
			mBarSpace = mBarWidth;
		} else {
			mBarWidth = mCellWidth / 4;
			mBarSpace = 2;
		}

		// The bitmap covers only the cell columns but the full view height, so the bar labels
		// below the grid fit in it.
		mBitmapWidth = mGraphAreaWidth;
		mBitmapHeight = h;
		
		// The bitmap is replaced only when it is missing, recycled or a different size, so the
		// cached graph survives other remeasures.
		if (mBitmap == null || mBitmap.isRecycled() || 
				(mBitmap.getWidth() != mBitmapWidth) || (mBitmap.getHeight() != mBitmapHeight)) {
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);

			mCanvas = new Canvas(mBitmap);
		}
		
		// The arrow buttons lay out within this strip, inset 5 px from each side and spanning the
		// grid height.
		mRect.left = 5;
		mRect.top = mTopMargin;
		mRect.right = mViewWidth - mRect.left;
		mRect.bottom = mRect.top + mGridAreaHeight;
		
		mLeftArrowButton.setBounds(mRect, LEFT_ARROW);
		mRightArrowButton.setBounds(mRect, RIGHT_ARROW);		
		
		// The start X and its maximum come from mViewFirstIndex as it stands on entry. With
		// records, the call below moves the indices, the start X and its maximum to the newest
		// page.
		mViewStartX = mViewFirstIndex * mCellWidth;
		mMaxViewStartX = mViewStartX;
		adjustHistoryView();
	}
    
	@Override
    protected void onDraw(Canvas canvas) {
		// drawGraph is costly, so it runs only after a data, mode or scroll change; otherwise the
		// cached bitmap is reused.
		if (mRedrawScreen) {
			// switchHistoryMode defers remeasuring to here so that the margins and cell sizes for
			// the new mode are in place before the bars are drawn.
			if (mRemeasure) {
				remeasure(mViewWidth, mViewHeight);
				mRemeasure = false;
			}
			
			if (mCanvas != null) {
	    		drawGraph(mCanvas);
	    		mRedrawScreen = false;
			}
		}
		if (mBitmap != null) {
			drawBackground(canvas);
			drawCanvas(canvas);
			drawArrowButton(canvas);
		}
		
    }
	
	private void drawCanvas(Canvas canvas) {
		final Rect src = mSrcRect;
		final Rect dst = mDestRect;
		
		src.left = 0;
		src.top = 0;
		src.right = mBitmapWidth;
		src.bottom = mBitmapHeight;
				
		// The destination spans the space between the margins and the full height, so the bitmap
		// maps close to 1:1. Clipping keeps it within the columns.
		dst.left = mLeftMargin;
		dst.top = 0;
		dst.right = mViewWidth - mRightMargin;
		dst.bottom = mViewHeight;
		
		canvas.save();
		canvas.clipRect(dst);
		canvas.drawBitmap(mBitmap, src, dst, null);
		canvas.restore();
	}
		
	private void clearBackground(Canvas canvas) {
		Rect r = mRect;
		Paint p = mPaint;
    	p.setColor(mGridBackgroundColor);
		
		// The background band spans the full view width, behind the axis labels as well as the
		// chart.
		r.left = 0;
		r.top = mTopMargin;
		r.right = r.left + mGridAreaWidth;
		r.bottom = r.top + mGridAreaHeight;
		canvas.drawRect(r, p);		
	}
	
	private void drawBackground(Canvas canvas) {
		float startX = 0;
		float stopX = mGridAreaWidth;
		float y = mTopMargin;
		float deltaY = mCellHeight;

		clearBackground(canvas);
		
		Paint p = mPaint;
		p.setStyle(Paint.Style.STROKE);			
		p.setStrokeWidth(1);
		p.setAntiAlias(false);
			 			
		// The loop draws 11 lines for 10 rows, using the thick colour on even indices.
		for (int i=0; i<=mNumRows; i++) {
			// odd rows use the thin line color
			if ((i % 2) != 0) {
				p.setColor(mGridThinLineColor);
			}
			else {
				p.setColor(mGridThickLineColor);
			}
			canvas.drawLine(startX, y, stopX, y, p);
			y += deltaY;
		}
		drawAxisLabel(canvas);
	}
	
	private void drawArrowButton(Canvas canvas) {
    	if (mHistoryMode == HISTORY_DAYS_VIEW) {
    		// The left arrow shows when older records lie before the page and the right one when
    		// newer records lie after it.
    		if (mViewFirstIndex > 0) {
    			mLeftArrowButton.setVisible(true);
    		} else {
    			mLeftArrowButton.setVisible(false);
    		}

    		if (mViewLastIndex < (mNumRecords - 1)) {
    			mRightArrowButton.setVisible(true);
    		} else {
    			mRightArrowButton.setVisible(false);
    		}
			mLeftArrowButton.draw(canvas);
			mRightArrowButton.draw(canvas);
    	} else {
			mLeftArrowButton.setVisible(false);
			mRightArrowButton.setVisible(false);    		
    	}		
	}
	
	private void drawAxisLabel(Canvas canvas) {
		int x;
		int y;
		int deltaY;
		float textWidth;
		int offsetX = mTextMargin;	
	
		Paint p = mPaint;
    	p.setStyle(Paint.Style.STROKE);
    	p.setAntiAlias(true);
    	
    	p.setStyle(Paint.Style.FILL);
    	p.setTextSize(AXIS_LABEL_TEXT_SIZE);
    	    				
    	// time labels->
    	x = offsetX; 
    	p.setColor(mAxisTimeLabelColor);
		// The baseline is shifted by about half a text height so each label sits near its grid
		// line.
		y = mTopMargin + (mAxisTextHeight / 2) - 4;
		deltaY = mCellHeight * 2;
		int t = mMaxTime;
		int dt = t / 5;
		for (int i=0; i<=mNumRows; i++) {
			if ((i % 2) == 0) {
				canvas.drawText(String.valueOf(t), x, y, p);
				t -= dt;
				y += deltaY;
			}
		}
		
    	// Kpa->
    	x = mGridAreaWidth - offsetX; 
    	p.setColor(mAxiskPaLabelColor);
		y = mTopMargin + (mAxisTextHeight / 2) - 4;
		deltaY = mCellHeight * 2;
		int pa = mMaxPressure;
		int dp = 2;
		int drawX = 0;
		
		for (int i=0; i<=mNumRows; i++) {
			if ((i % 2) == 0) {
				String label = String.valueOf(pa); 
				textWidth = p.measureText(label);
				// Each pressure label is right-aligned to the view edge by subtracting its
				// measured width.
				drawX = mGridAreaWidth - offsetX - (int)textWidth;
				canvas.drawText(label, drawX, y, p);		
				pa -= dp;
				y += deltaY;
			}
		}
	}
	
	/**
	 * Draw graph.
	 */
	private void drawGraph(Canvas canvas) {
		int offsetX = 0;	
		int deltaX = mCellWidth;			
		
	   	// Clearing to transparent removes the old bars before the new ones are painted, since the
	   	// bitmap is reused.
	   	mBitmap.eraseColor(Color.TRANSPARENT);
		
		if (mHistoryMode == HISTORY_TODAY_VIEW) {
			// draw today's exercise report
			if (mTodayReport != null && mTodayReport.totalTime > 0){
				drawBar(canvas, offsetX, mTodayReport.totalTime, mTodayReport.tensePressure);				
			}
			drawBarLabel(canvas, offsetX, 0);
		} else {
			if (mReportItem != null) {
				// This is the first partly visible record and its cell's left edge. With a start X
				// of 130 and a cell of 50, the index is 2 and the offset is -130 + 100 = -30.
				int index = mViewStartX / mCellWidth;
				offsetX -= mViewStartX;
				offsetX += (index * mCellWidth);
				
				for (int i=index; i<mNumRecords; i++) {
					// Only cells that overlap the bitmap's width are drawn; the loop still
					// advances the offset through every later record.
					if (offsetX + deltaX > 0 && offsetX < mGraphAreaWidth) {
						ReportItem rp = mReportItem.get(i);
						drawBar(canvas, offsetX, rp.totalTime, rp.tensePressure);
						drawBarLabel(canvas, offsetX, rp.date);
					}
					offsetX += deltaX;
				}
			}
		}
	}
	
	/**
	 * Draw bar chart.
	 * 
	 * @param x		horizontal offset.
	 * @param time		exercise time in seconds.
	 * @param pressure	tense pressure.
	 */
	private void drawBar(Canvas canvas, int x, int time, int pressure) {
		int timeMinutes;	// convert totalTime to minutes
		int second;
		Rect r = mRect;
		
		// Minutes round up only when more than 30 seconds remain: 150 s gives 2 and 151 s gives 3.
		timeMinutes = time / 60;	// in minutes
		second = time % 60;
		if (second > 30) {
			timeMinutes++;	// round up the minute when more than 30 seconds remain
		}
		
		// Since the duration is too short (ie. 1 minute and so on), the bar will be too small.
		// So, we will make at least a minimum length of the bar.
		if (timeMinutes == 0) {	
			timeMinutes = 1;
		} else if (timeMinutes > MAX_EXERCISE_TIME) {
			// Capping keeps the bar within the grid, so the value lies from 1 to 10 minutes.
			timeMinutes = MAX_EXERCISE_TIME;
		}

		// exercise time bar
		// from top-right corner of the exercise time graph
		r.left = mCellWidth / 2 + x - mBarSpace - mBarWidth;
		// The height is proportional to minutes over mMaxTime: 5 of 10 minutes on a 350 px graph
		// gives a 175 px bar rising from the grid bottom.
		r.top = mTopMargin + mGraphAreaHeight - (int)(mGraphAreaHeight * (timeMinutes/(float)mMaxTime));
		r.right = r.left + mBarWidth;
		r.bottom = mTopMargin + mGraphAreaHeight;
		
		mTimeDrawable.setBounds(r);
		mTimeDrawable.draw(canvas);

		// tense (kegel) pressure bar
		// from top-left corner of the pressure graph
		r.left = mCellWidth / 2 + x + mBarSpace;
		// The pressure height is scaled against MAX_KEGEL_PRESSURE; a value of 5 fills half the
		// graph height.
		r.top = mTopMargin + mGraphAreaHeight - (int)(mGraphAreaHeight * (pressure/(float)MAX_KEGEL_PRESSURE));
		r.right = r.left + mBarWidth;
		r.bottom = mTopMargin + mGraphAreaHeight;
		
		mHgDrawable.setBounds(r);
		mHgDrawable.draw(canvas);
	}
	
	private void drawBarLabel(Canvas canvas, int x, int julianDay) {
		float textWidth;
		int y;
		int strX;
		
		String monthDay;
		String label;
		Resources res = getResources();
    	Paint p = mPaint;
    	
    	p.setStyle(Paint.Style.STROKE);
    	p.setAntiAlias(true);
    	p.setStyle(Paint.Style.FILL);    	
    	p.setColor(mBarLabelColor);
    	
    	if (mHistoryMode == HISTORY_TODAY_VIEW) {
    		p.setTextSize(BAR_LABEL_TEXT_SIZE);	    		
    		p.setTypeface(Typeface.DEFAULT_BOLD);

    		// Each label is centred under its bar's centre: half a bar width outside the gap,
    		// minus half the text width.
    		label = res.getString(R.string.history_graph_time);
    		textWidth = p.measureText(label);    
    		strX = mCellWidth / 2 + x - mBarSpace - (mBarWidth / 2) - ((int)textWidth / 2);
    		y = mTopMargin + mGraphAreaHeight + mBarTextAscent + 10;
    		canvas.drawText(label, strX, y, p);
    		
    		label = res.getString(R.string.history_graph_pressure);
    		textWidth = p.measureText(label);    		
    		strX = mCellWidth / 2 + x + mBarSpace + (mBarWidth / 2) - ((int)textWidth / 2);
    		canvas.drawText(label, strX, y, p);
    	} else {
			// The Julian day is turned into a calendar date, whose month is 0-based and so shown
			// plus one.
			mTime.setJulianDay(julianDay);
			p.setTextSize(BAR_LABEL_MONTH_TEXT_SIZE);
			p.setTypeface(null);
			monthDay = String.format(Locale.US, "%02d/", mTime.month + 1);
			textWidth = (int)p.measureText(monthDay);
			// Both lines are centred in the cell; the smaller month line goes first and the bold
			// day goes one text height lower.
			strX = x + (mCellWidth - (int)textWidth) / 2;
			y = mTopMargin + mGraphAreaHeight + mBarTextAscent + 10;	    			
			canvas.drawText(monthDay, strX, y, p);
			
			p.setTextSize(BAR_LABEL_TEXT_SIZE);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			monthDay = String.format(Locale.US, "%02d", mTime.monthDay);
			textWidth = (int)p.measureText(monthDay);
			strX = x + (mCellWidth - (int)textWidth) / 2;
			y += mBarTextHeight;
			canvas.drawText(monthDay, strX, y, p);
        }
	}
	
	public void switchHistoryMode(int mode) {
		// Asking for the current mode does nothing.
		if (mHistoryMode != mode) {
			if (mode == HISTORY_TODAY_VIEW) {
				mHistoryMode = HISTORY_TODAY_VIEW;
				mNumVisibleRecord = 1;
				if (mListener != null) {
					mListener.onHistoryPageDateChanged(mTodayJulianDay, mTodayJulianDay, true);
				}

    		} else {
    			// go to days chart
    			mHistoryMode = HISTORY_DAYS_VIEW;
    			mNumVisibleRecord = mMaxVisibleRecord; 
    			if (mListener != null) {
    				if (mNumRecords == 0) {
    					mListener.onHistoryPageDateChanged(0, 0, false);    					
    				} else {
    					// The indices come from the last adjustHistoryView or updateDateRange and
    					// index the stored list, which exists whenever mNumRecords is non-zero.
    					int beginDate = mReportItem.get(mViewFirstIndex).date;
    					int endDate = mReportItem.get(mViewLastIndex).date;
    					mListener.onHistoryPageDateChanged(beginDate, endDate, false);
    				}
    			}
    		}			
			// remeasure runs at the next draw and calls adjustHistoryView, so every switch starts
			// on the newest page.
			mRedrawScreen = true;
			mRemeasure = true;
			invalidate();
		}
	}
	
	public int getMode() {
		return mHistoryMode;
	}

	private void updateDateRange() {
		int beginDate;
		int endDate;
		
		if (mReportItem != null) {
			// This rounds up to the first fully visible cell and its distance from the start X.
			// With a start X of 130 and a cell of 50, the index is (130 + 49) / 50 = 3 and the
			// offset is 150 - 130 = 20.
			mViewFirstIndex = (mViewStartX + mCellWidth - 1) / mCellWidth;
			mViewFirstIndexOffset = (mViewFirstIndex * mCellWidth) - mViewStartX;
			if (mViewFirstIndex != mViewOldFirstIndex) {
				mViewOldFirstIndex = mViewFirstIndex;
				mViewLastIndex = mViewFirstIndex + mMaxVisibleRecord - 1;		
				// The page end is clamped to the newest record, so a page can hold fewer than ten
				// records.
				if (mViewLastIndex >= mNumRecords - 1) {
					mViewLastIndex = mNumRecords - 1;
				}			

				beginDate = mReportItem.get(mViewFirstIndex).date;
				endDate = mReportItem.get(mViewLastIndex).date;		
				if (mListener != null) {
					mListener.onHistoryPageDateChanged(beginDate, endDate, false);	
					if (mViewLastIndex == mNumRecords - 1) {
						mListener.onHistoryPageChanged(mTotalPage - 1);
					} else {
						// With 25 records over 3 pages, each page holds 8, so a first index of 8
						// reports page 1.
						int recordPerPage = mNumRecords / mTotalPage;
						mListener.onHistoryPageChanged(mViewFirstIndex / recordPerPage);
					}
				}
			}
		}
	}
	
	private void goToPreviousDate() {
		// Paging needs days mode and more records than fit on one page, and the view must not
		// already be at the oldest position.
		if ((mHistoryMode == HISTORY_DAYS_VIEW) && (mNumRecords > mMaxVisibleRecord)
											&& (mViewStartX != 0)) {
			// The view moves back a whole page, ten cells, and stops at 0 rather than going past
			// it.
			mViewStartX -= (mCellWidth * mMaxVisibleRecord);
			if (mViewStartX < 0) {
				mViewStartX = 0;
			}
			updateDateRange();
			mRedrawScreen = true;
			invalidate();
		}
	}	
	
	private void goToNextDate() {
		if ((mHistoryMode == HISTORY_DAYS_VIEW) && (mNumRecords > mMaxVisibleRecord)
				 							&& (mViewStartX != mMaxViewStartX) ) {
			mViewStartX += (mCellWidth * mMaxVisibleRecord);
			if (mViewStartX > mMaxViewStartX) {
				mViewStartX = mMaxViewStartX;
			}
			updateDateRange();
			mRedrawScreen = true;
			invalidate();
		}			
	}
				
	void doDown(MotionEvent ev) {
		mTouchMode = TOUCH_MODE_DOWN;
		mOnFlingCalled = false;
		mScrolling = false;
		// Removing the pending runnable stops a running fling or alignment as soon as the user
		// touches the view again.
		this.getHandler().removeCallbacks(mContinueScroll);		
		
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		
		// The pressed button is remembered so that doSingleTapUp can match the release to it.
		isButtonPressed(x, y);
	}

	void doSingleTapUp(MotionEvent ev) {
		// Only a tap that did not turn into a horizontal scroll can trigger an arrow.
		if (mTouchMode == TOUCH_MODE_DOWN) {
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			final int arrow = isButtonReleased(x, y);
			if (arrow == LEFT_ARROW) {
				goToPreviousDate();
			} else if (arrow == RIGHT_ARROW) {
				goToNextDate();
			}
		}
		
		mTouchMode = TOUCH_MODE_INIT;
	}
	
    void doScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	if ((mHistoryMode == HISTORY_DAYS_VIEW) && (mNumRecords > mMaxVisibleRecord)) {
    		// The delta is the total displacement from the down point, not the per-event
    		// distanceX. Dragging left makes it positive and moves toward newer records.
    		int deltaX = (int)e1.getX() - (int)e2.getX();
    		int deltaY = (int)e1.getY() - (int)e2.getY();
    		
    		// scroll horizontally when the motion is horizontally drawn
    		if (mTouchMode == TOUCH_MODE_DOWN) {
    			int absDeltaX = Math.abs(deltaX);
    			int absDeltaY = Math.abs(deltaY);    	
    			
    			mScrollStartX = mViewStartX;
				
				// For example, 60 px across and 25 px down counts as horizontal, since 60 >= 50.
				if (absDeltaX >= absDeltaY * 2) {
					mTouchMode = TOUCH_MODE_HSCROLL;
				}
			} 
    		else if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) {
				// Pressing at x = 300 and moving to 220 adds 80 px to the saved start X, clamped
				// to 0 through mMaxViewStartX.
				mViewStartX = mScrollStartX + deltaX;
				if (mViewStartX > mMaxViewStartX) {
					mViewStartX = mMaxViewStartX;
				} else if (mViewStartX < 0) {
					mViewStartX = 0;
				}
				
				mScrolling = true;
				updateDateRange();
				mRedrawScreen = true;					
				invalidate();
			}  	
		}
	}

	void doFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if ((mHistoryMode == HISTORY_DAYS_VIEW) && (mNumRecords > mMaxVisibleRecord)) {
			// Calculate the distance of a scrolling motion with onTouch()'s MotionEvent data
			int deltaX = (int)e2.getX() - (int)e1.getX();
			int absDeltaX = Math.abs(deltaX);
			int deltaY = (int)e2.getY() - (int)e1.getY();
			int absDeltaY = Math.abs(deltaY);
			
        	// A fling counts only when it travels at least the scaled threshold horizontally and
        	// more horizontally than vertically.
        	if (absDeltaX >= HORIZONTAL_SCROLL_THRESHOLD && (absDeltaX > absDeltaY) ) {
        		mOnFlingCalled = true;
				// Velocity over 40 gives the step per tick: 2000 px/s gives 50, and init caps it
				// at 60. A positive velocity, a finger moving right, scrolls toward older records.
				mContinueScroll.init((int)velocityX / 40, false);
				post(mContinueScroll);
			}			
		} 
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent ev) {
		if (mHistoryMode == HISTORY_DAYS_VIEW) {
			final int action = ev.getAction();
			
			boolean handled = true;

			// Down and move events go only to the detector, and its result is returned.
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE: {
					return mGestureDetector.onTouchEvent(ev);					
				}
				case MotionEvent.ACTION_UP: {
					// The detector sees the up event first, so onFling or onSingleTapUp has run
					// before the flag is checked.
					mGestureDetector.onTouchEvent(ev);
					
					if (!mOnFlingCalled) {
						mTouchMode = TOUCH_MODE_INIT;
						// perform left/right "scrolling" until the view is aligned on the Cell boundary
						if (mViewFirstIndexOffset > 0) {
							// An offset above half a cell means the previous boundary is nearer. A
							// positive step lowers the start X toward it; a negative step raises
							// it to the next boundary.
							int delta = (mViewFirstIndexOffset > mCellWidth / 2) ? 4 : -4;
							
							mContinueScroll.init(delta, true);
							post(mContinueScroll);
						}
						break;
					}
					else {
						// After a fling the event is consumed here without going to the
						// superclass.
						return handled;
					}
				}
			}
			// Up events without a fling, and any other action, reach the superclass handler.
			handled = super.onTouchEvent(ev);
			return handled;
		} else {
			return super.onTouchEvent(ev);
		}
	}
	
	/**
	 * At most one button is marked pressed; the left button is checked first.
	 */
	private int isButtonPressed(int x, int y) {
		int whichButton = 0; 
		
		if (mLeftArrowButton.contains(x, y)) {
			mLeftArrowButton.setPressed(true);
			whichButton = LEFT_ARROW;
		}else if (mRightArrowButton.contains(x, y)) {
			mRightArrowButton.setPressed(true);
			whichButton = RIGHT_ARROW;
		}
		
		return whichButton;
	}
	
	/**
	 * Both pressed states are cleared, and an arrow is returned only when the finger lifts inside
	 * the button it pressed; otherwise 0 is returned.
	 */
	private int isButtonReleased(int x, int y) {
		int whichButton = 0;
		
		if (mLeftArrowButton.isPressed()) {
			if (mLeftArrowButton.contains(x, y)) {
				whichButton = LEFT_ARROW;
			}
			mLeftArrowButton.setPressed(false);
		}
		
		if (mRightArrowButton.isPressed()) {
			if (mRightArrowButton.contains(x, y)) {
				whichButton = RIGHT_ARROW;
			}
			mRightArrowButton.setPressed(false);
		}
		return whichButton;
	}
	
	/**
	 * Animates mViewStartX by reposting itself every 30 ms. A fling runs at constant speed, then
	 * slows, then aligns; an alignment steps toward the nearest cell boundary and snaps onto it.
	 */
	private class ContinueScroll implements Runnable {
		private static final long FREE_SPIN_MILLIS = 180;
		private static final float FRICTION_COEF = 0.7f; 
		
		private static final int MAX_DELTA = 60;
		private static final int SCROLL_REPEAT_INTERVAL = 30;
		
		int mSignDeltaX;
		int mAbsDeltaX;
		float mFloatDeltaX;
		long mFreeSpinTime;
		boolean mDoAlign;		
		int mTargetOffsetX;		// original 'mViewFirstIndexOffset' when scrolling stops

		/**
		 * Splits the step into a sign and a magnitude capped at MAX_DELTA, starts the 180 ms
		 * constant-speed window and records the offset used to detect a boundary crossing.
		 */
		public void init(int deltaX, boolean doAlign) {
			mSignDeltaX = 0;
			if (deltaX > 0) {
				mSignDeltaX = 1;
			} else if (deltaX < 0) {
				mSignDeltaX = -1;
			}
			mAbsDeltaX = Math.abs(deltaX);
			if (mAbsDeltaX > MAX_DELTA) {
				mAbsDeltaX = MAX_DELTA;
			}
			mFloatDeltaX = mAbsDeltaX;
			
			mFreeSpinTime = System.currentTimeMillis() + FREE_SPIN_MILLIS;			
			
			mDoAlign = doAlign;
			mTargetOffsetX = mViewFirstIndexOffset;
		}
		
		@Override
		public void run() {
			long time = System.currentTimeMillis();
						
			// Before mFreeSpinTime passes, the step keeps its initial size.
			if (time > mFreeSpinTime) {
				// Scrolling with a zero-acceleration (constant speed); next 
				// continue scrolling with a negative acceleration.
				if (mDoAlign) {
					// An alignment speeds up by 2 px on each tick.
					mAbsDeltaX += 2;
				} 
				else {
					// slow down
					if (mAbsDeltaX <= 10) {
						// Above 10 px the float step is multiplied by 0.7, and from 10 down it
						// drops by 2. A step of 50 goes 35, 24, 17, 12, 8, 6, 4, 2, 0.
						mAbsDeltaX -= 2;
					} else {
						mFloatDeltaX *= FRICTION_COEF;
						mAbsDeltaX = (int)mFloatDeltaX;				
					}

					// When the fling stops, an alignment of 4 px per tick begins toward the nearer
					// boundary, chosen by the same rule as in onTouchEvent.
					if (mAbsDeltaX <= 0) {
						// last ticks of scrolling; stop scrolling, adjust the ending position
						mAbsDeltaX = 0;
						if (mViewFirstIndexOffset > mCellWidth / 2) {
							mSignDeltaX = 1;
						} else {
							mSignDeltaX = -1;
						} 
						mDoAlign = true;
						mTargetOffsetX = mViewFirstIndexOffset;
						mAbsDeltaX = 4;
					}
				}
			}
				
			// A sign of 1 lowers the start X toward older records; any other sign raises it.
			// Reaching either end clamps the start X and ends the animation.
			if (mSignDeltaX == 1) {
				mViewStartX -= mAbsDeltaX;
				if (mViewStartX <= 0) {
					mViewStartX = 0;
					mAbsDeltaX = 0;
				}
			} else {
				mViewStartX += mAbsDeltaX;
				if (mViewStartX >= mMaxViewStartX) {
					mViewStartX = mMaxViewStartX;
					mAbsDeltaX = 0;
				}
			}
			
			// The offset is recomputed after each step; the boundary check below relies on it.
			updateDateRange();
			
			if (mDoAlign) {
				// Moving down, the offset grows until a boundary is crossed, then drops. With a
				// cell of 50, a start X of 101 has an offset of 49; the next 4 px step to 97 has
				// an offset of 3, below the target of 45, so the start X snaps back to 100.
				if ((mSignDeltaX == 1) && (mTargetOffsetX > mViewFirstIndexOffset)) {
					mAbsDeltaX = 0;
					mViewStartX += mViewFirstIndexOffset;
				} else if ((mSignDeltaX == -1) && (mTargetOffsetX < mViewFirstIndexOffset)) {
					// Moving up, the offset shrinks and then jumps after a crossing. From a target
					// of 40, reaching 154 gives an offset of 46, so the start X drops by 50 - 46
					// to 150.
					mAbsDeltaX = 0;
					mViewStartX -= (mCellWidth - mViewFirstIndexOffset);
				}
			}
			
			// The runnable keeps reposting while the step is positive; a zero step ends the
			// animation.
			if (mAbsDeltaX > 0) {
				HistoryView.this.postDelayed(this, SCROLL_REPEAT_INTERVAL);
			} else {
				// After a snap the indices and offset are recomputed, so a final aligned position
				// has an offset of 0.
				updateDateRange();
				mScrolling = false;
				mOnFlingCalled = false;
			}

			// Every tick repaints, so the moved start X shows at once.
			mRedrawScreen = true;
			invalidate();
		}
	}
	
	/**
	 * Receives the report query on the main thread, trims records beyond the limit and passes the
	 * list to updateHistory.
	 */
	private class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor != null) {
				// Results are dropped, with the cursor closed, when the object Utils.getContext()
				// returns is finishing or the query found no rows.
				if (Utils.getContext().isFinishing()) {
					cursor.close();
					return;
				} else {
					if (cursor.getCount() == 0) {
						cursor.close();
						return;						
					}
				}
				
				ArrayList<ReportItem> reportItem = new ArrayList<ReportItem>();
				
				ReportItem.load(cursor, reportItem);

				cursor.close();
				
				// Only lists longer than the limit are trimmed, both in the provider and in
				// memory, before they are shown.
				if (reportItem.size() > mMaxRecordLimit) {
					deletePastRecords(reportItem);
				}
				updateHistory(reportItem);
			}
		}

		private void deletePastRecords(ArrayList<ReportItem> reportItems) {
			// The first entries are treated as the oldest. With three records over the limit, the
			// third entry's date bounds the delete.
			int deleteNum = reportItems.size() - mMaxRecordLimit;
			ReportItem lastPastRecord = reportItems.get(deleteNum - 1);
			
			// Rows dated on or before that record's date are deleted from the provider.
			String where = "date<=" + lastPastRecord.date;
			
			Airbee.ReportItems.delete(Utils.getContext().getContentResolver(), where, null);
						
			// The list drops the same number of entries from its front, so its length equals the
			// limit.
			for (int i=0; i<deleteNum; i++) {
				reportItems.remove(0);
			}
		}		
	}

	/**
	 * Reuses one handler across reloads. The result arrives later in onQueryComplete, sorted by
	 * the provider's default order.
	 */
	public void reloadHistory() {	
	    if (mQueryHandler == null) {
	        mQueryHandler = new QueryHandler(Utils.getContext().getContentResolver());
	    }
		mQueryHandler.startQuery(0, null, Airbee.ReportItems.CONTENT_URI, ReportItem.PROJECTION, null, null,
				Airbee.ReportItems.DEFAULT_SORT_ORDER);
	}
}
