/*
 * Maps touches on a ten-by-ten grid to a vibration speed (rows, higher toward the top) and
 * intensity (columns), draws a marker with a pulsing spiral at that spot over a pressure-tinted
 * background, and records or replays these settings through MassagePattern. While a finger is
 * down, a 250 ms runnable forwards the latest pair to onPatternChanged, which records, vibrates
 * and notifies the listener only when the pair has changed. Custom playback steps a posted
 * runnable through stored speed, intensity and duration triples. An mCircleX of -1 hides the
 * marker. Cell sizes come from onSizeChanged, so layout must happen before touches are mapped.
 */
package com.zenrarex.android.airbee.massage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.R;

import java.util.ArrayList;

public class MassagePatternView extends View {
    //////////////////////////////////////////////////////////////////////////
    // CONST VALUE
    //
    // MIN_VIB_SPEED (1)
    // MAX_VIB_SPEED (10)
    // MIN_VIB_INTENSITY (1)
    // MAX_VIB_INTENSITY (10)
    // TIME_THRESHOLD (ms)
    //
    // MIN_OPA (alpha blending)
    // MAX_OPA (alpha blending)

    // pattern mode
    public static final int PATTERN_RECORD		= 0;
    /**
     * RECORD and DEFAULT_PLAY let onTouchEvent drive the grid, while CUSTOM_PLAY and MUSIC_PLAY
     * hand touches to the default View handling.
     */
    public static final int PATTERN_DEFAULT_PLAY= 1;
    public static final int PATTERN_CUSTOM_PLAY	= 2;
    public static final int PATTERN_MUSIC_PLAY	= 3;


    //////////////////////////////////////////////////////////////////////////
    // VARIABLE
    //
    private final Context mContext;

    private Vibrator mVibrator;             // 진동모듈
    private boolean  mVibActive;            // 진동모듈 사용유무

    /**
     * Starts in record mode, where every changed touch value is written into mPattern whatever
     * mSaveDefaultPattern holds.
     */
    private int mPatternMode = PATTERN_RECORD;

    // 좌표관련
    private int mCircleX = -1, mCircleY = -1;

    // View Size
    private int mViewWidth, mViewHeight;

    // paddings
    private int mPaddingTop;
    private int mPaddingLeft;
    private int mPaddingBottom;

    /**
     * Pixel size of one grid cell, set by remeasure.
     */
    private int mCellWidth, mCellHeight;
    private int mVibStep;	            //  세로 스케일 계산용
    /**
     * Set to 1 by remeasure, so the divisions and multiplications by it in the position formulas
     * leave values unchanged.
     */
    private int mVibStepDelta;

    // 모션 판단
    private int mTouchMode;
    /**
     * mVibSpeed and mVibIntensity hold the current grid value, from 1 to 10 after touch clamping;
     * the mLast pair is what the update runnable sends, and it is -1 before any touch.
     */
    private int	mVibSpeed, mVibIntensity, mLastVibSpeed = -1, mLastVibIntensity = -1;
    /**
     * Last pair passed on by onPatternChanged; starting at -1 makes the first real pair count as a
     * change.
     */
    private int	mReqVibSpeed = -1, mReqVibIntensity = -1;
    /**
     * Value handed to GradientPicker for the background; it is reset to 0 by clear and pause.
     */
    private int mPressureData;

    // 개인 패턴
    public boolean 	mSaveDefaultPattern = true;
    private MassagePattern	mPattern = new MassagePattern();

    // 레이어 드로잉용
    private int mOpaValue = 50;
    /**
     * Shared by drawCircle and drawSpiral, which both set it to the same square, so onDraw
     * allocates no Rect.
     */
    private Rect mRect = new Rect();
    public int	mPressureLevel;
    private float mScale;	// Pixel Density

    // Touch state
    private final int TOUCH_MODE_INITIAL_STATE = 0;
    private final int TOUCH_MODE_DOWN = 1;

    private Drawable mSpiral;
    /**
     * Holds the drawables of mArrayCircle in the same order, so one index selects from both.
     */
    private final ArrayList<Drawable> mCircleList = new ArrayList<Drawable>(20);

    // 진동에 따라 원이 변경됨 (1 to 10)
    private final static int mArrayCircle[] = { R.drawable.massage_touch_color01, R.drawable.massage_touch_color03,
            R.drawable.massage_touch_color05, R.drawable.massage_touch_color07,
            R.drawable.massage_touch_color09, R.drawable.massage_touch_color11,
            R.drawable.massage_touch_color13, R.drawable.massage_touch_color15,
            R.drawable.massage_touch_color17, R.drawable.massage_touch_color20
    };

    // background drawer
    private Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Starts in density-independent units and is scaled once to pixels in initialize; at density
     * 2.0 it becomes 80.
     */
    private int CIRCLE_RADIUS = 40;

    final private int MIN_VIB_SPEED = 1;
    final private int MAX_VIB_SPEED = 10;
    final private int MIN_VIB_INTENSITY = 1;
    final private int MAX_VIB_INTENSITY = 10;
    final private int TIME_THRESHOLD = 500;
    /**
     * Spiral alpha range. With ten frames the step is (250-50)/10 = 20, and the top frame 9 gives
     * 230, so 250 itself is never drawn.
     */
    final private int MIN_OPA = 50;
    final private int MAX_OPA = 250;

    private SpiralAnimation mSpiralAnimation = new SpiralAnimation();
    /**
     * True while a spiral loop is posted; drawSpiral starts a loop only when this is false.
     */
    private boolean mSpiralAnimated = false;

    // 리스너
    private OnPatternChangeListener mListener;
    private UpdatePatternRunnable mUpdatePatternRunnable = new UpdatePatternRunnable();
    /**
     * Created on the first custom playback and reused after that.
     */
    private PatternPlayRunnable mPatternPlayRunnable = null;

    //////////////////////////////////////////////////////////////////////////
    // INTERFACE
    //
    public interface OnPatternChangeListener 
    {
        public abstract void onPatternRecordStarted();
        public abstract void onPatternChanged(int speed, int intensity);
        /**
         * cached is false for predefined patterns and true for user patterns, as playPatern passes
         * it.
         */
        public abstract void onPatternModeSelected(int patternId, boolean cached);
    }


    //////////////////////////////////////////////////////////////////////////
    // INNER CLASS
    //
    // Running Vibration Pattern
    //
    private class PatternPlayRunnable implements Runnable {
        /**
         * Flat array of speed, intensity and duration triples; mmPatternLength counts triples, not
         * ints, because entry i starts at i*3.
         */
        int[] mmPatterns;
        int mmPatternLength;
        private int mmIndex;
        private int mmSpeed;
        private int mmIntensity;
        private int mmDuration;

        /**
         * Rewinds to the first triple but does not post itself; playPatern does that.
         */
        public void init(int[] patterns, int patternLength) {
            mmIndex = 0;
            mmPatterns = patterns;
            mmPatternLength = patternLength;
        }

        /**
         * Plays one triple per call, wrapping to the start after the last one, and reposts itself
         * after that triple's duration in milliseconds.
         */
        @Override
        public void run() {
            // 정해진 패턴을 전부 플레이한후
            // 다시 처음부터 재생을 반복한다
            if (mmIndex >= mmPatternLength) {
                mmIndex = 0;
            }

            // Index 2, for example, reads elements 6, 7 and 8 as speed, intensity and duration.
            mmSpeed = mmPatterns[mmIndex * 3];
            mmIntensity = mmPatterns[mmIndex * 3 + 1];
            mmDuration = mmPatterns[mmIndex * 3 + 2];
            mmIndex++;

            // 패턴의 스피드와 세기를 벗어나는 값일때 조정한다
            if (mmSpeed > MAX_VIB_SPEED) mmSpeed = MAX_VIB_SPEED;
            // Only the upper bound is clamped; a zero speed or intensity reaches
            // calcCirclePosition, which hides the marker for that step.
            if (mmIntensity > MAX_VIB_INTENSITY) mmIntensity = MAX_VIB_INTENSITY;

            // Vibration data
            calcCirclePosition(mmIntensity, mmSpeed);
            // play=true skips recording and the haptic buzz but still updates the last-sent pair
            // and notifies the listener.
            onPatternChanged(mmSpeed, mmIntensity, true /* play */);

            // A duration of zero or less does not repost, which ends the loop on that step.
            if (mmDuration > 0) {
                postDelayed(this, mmDuration);
                invalidate();
            }
        }
    }


    /**
     * Pulses the spiral opacity by stepping a frame index from 0 up to 9 and back down every 100
     * ms while the marker is visible.
     */
    private class SpiralAnimation implements Runnable {
        int mFrameIndex;
        private final static int MAX_FRAME_COUNT = 10;
        private final static int ANI_DIR_NORMAL = 0;
        private final static int ANI_DIR_REVERSE = 1;
        int mAniDir;
        boolean mStop;

        /**
         * Called by drawSpiral just before posting; it restarts from the faintest frame, counting
         * up.
         */
        public void init() {
            mFrameIndex = 0;
            mAniDir = ANI_DIR_NORMAL;
            mStop = false;
        }

        /**
         * Clearing mSpiralAnimated lets the next drawSpiral restart the loop.
         */
        public void stop() {
            mStop = true;
            mSpiralAnimated = false;
            // A frame still queued would run alongside the loop a reshown circle starts.
            removeCallbacks(this);
        }

        @Override
        public void run() {
            // Returns at once after stop, without reposting.
            if (mStop) return;

            // 정방향으로 증가 -> 감소 -> 증가 -> .....
            // 프레임이 최대치에 이르면 역방향으로 감소하는 애니메이션을 구현한다

            if (mAniDir == ANI_DIR_NORMAL) {
                mFrameIndex++;
                // Reverses at frame 9, so the sequence runs 0, 1 … 9, 8 … 0, 1 …
                if (mFrameIndex == (MAX_FRAME_COUNT - 1)) {
                    mAniDir = ANI_DIR_REVERSE;
                }
            }
            else {
                mFrameIndex--;
                if (mFrameIndex == 0) {
                    mAniDir = ANI_DIR_NORMAL;
                }
            }

            // Integer arithmetic: 200/10 = 20 per frame, so frame 4 gives 50 + 80 = 130.
            mOpaValue = MIN_OPA + (mFrameIndex * ((MAX_OPA-MIN_OPA)/MAX_FRAME_COUNT));

            // 애니메이션중간에 종료되었을때는 그리거나 루프를 돌지 않는다
            if (!mStop) {
                postDelayed(this, 100);
                invalidate();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    //
    public MassagePatternView(Context context) {
        super(context);

        mContext = context;
        initialize();
    }

    public MassagePatternView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        initialize();
    }


    //////////////////////////////////////////////////////////////////////////
    // MEMBER METHODS
    //
    // 생성시 멤버변수 초기화
    private void initialize() {
        // scale circle radius by pixel density
        if (mScale == 0) {
            // Runs once per instance because mScale starts at 0; density 3.0 turns the radius of
            // 40 into 120 pixels.
            DisplayMetrics dp = mContext.getResources().getDisplayMetrics();
            mScale = dp.density;
            if(mScale != 1.0f){
                CIRCLE_RADIUS = (int)(CIRCLE_RADIUS * mScale); //set resize radius
            }
        }

        // Raw pixels, not density-scaled; remeasure removes this strip from the grid height, and
        // touches inside it are ignored.
        mPaddingBottom = 40;
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Read once here, defaulting to true; later preference changes do not reach this view.
        mVibActive = AirbeePreference.getSharedPreference(AirbeePreference.KEY_PREF_VIBRATION, true);

        // Spiral overlay
        mSpiral = getResources().getDrawable(R.drawable.massage_touch_spiral96);

        // Touch circle
        int size = mArrayCircle.length;
        for (int i = 0; i < size; i++) {
            mCircleList.add(getResources().getDrawable(mArrayCircle[i]));
        }
    }


    /**
     * Returns the loaded pattern's name, or null when load reports failure; mPattern is the same
     * object that recording and playback use.
     */
    public String loadPattern(int predefinedPatternId) {
        boolean loaded = mPattern.load(mContext, predefinedPatternId);
        return (loaded) ? mPattern.getName() : null;
    }
    public String loadPattern(String userDefinedPatternName) {
        boolean loaded = mPattern.load(mContext, userDefinedPatternName);
        return (loaded) ? mPattern.getName() : null;
    }
    public int getPatternId() {
        return mPattern.getPatternId();
    }



    /**
     * Predefined patterns only switch the mode and notify the listener; user patterns also start
     * the local playback loop.
     */
    public void playPatern(boolean predefined) {
        if (predefined) {
            mPatternMode = PATTERN_DEFAULT_PLAY;

            if (mListener != null)
                mListener.onPatternModeSelected(mPattern.getPatternId(), false /* by predefined */);
        }
        else {
            if (mPatternPlayRunnable == null) {
                mPatternPlayRunnable = new PatternPlayRunnable();
            }

            mPatternMode = PATTERN_CUSTOM_PLAY;

            if (mListener != null)
                mListener.onPatternModeSelected(mPattern.getPatternId(), true /* by user*/);

            // Restarts from the first triple of the pattern currently loaded.
            mPatternPlayRunnable.init(mPattern.get(), mPattern.size());
            // A playback still running is taken off the queue, so only one loop steps the pattern.
            removeCallbacks(mPatternPlayRunnable);
            // The first step runs 200 ms later on this view's message queue.
            postDelayed(mPatternPlayRunnable, 200);
        }
    }

    /**
     * Hides the marker and stops the spiral without invalidating, so the change shows on the next
     * redraw; the playback loop is removed only in custom mode.
     */
    public void stopPatternPlay() {
        mCircleX = -1;
        mSpiralAnimation.stop();
        if (mPatternMode == PATTERN_CUSTOM_PLAY) {
            removeCallbacks(mPatternPlayRunnable);
        }
    }

    /**
     * Only stores the mode; it starts and stops no runnable.
     */
    public void setMode(int mode) {
        mPatternMode = mode;
    }

    public int getMode() {
        return mPatternMode;
    }

    /**
     * Discards the recorded data, whereas pauseUserPattern keeps it.
     */
    public void clearUserPattern() {
        mPattern.clear();
        mSpiralAnimation.stop();
        mCircleX = -1;
        mPressureData = 0;
        invalidate();
    }

    /**
     * Closes the open segment with mPattern.end but keeps the data, then hides the marker and
     * resets the background.
     */
    public void pauseUserPattern() {
        mPattern.end();
        mSpiralAnimation.stop();
        mCircleX = -1;
        mPressureData = 0;
        invalidate();
    }

    /**
     * Redraws only when the value differs from the one already shown.
     */
    public void updatePressureVisualizer(int data) {
        if (mPressureData != data) {
            mPressureData = data;
            invalidate();
        }
    }

    public boolean isUserPatternRecorded() {
        // check whether any user pattern data exists or not
        return (mPattern.size() > 0);
    }

    /**
     * The name is set before saving; the result is whatever MassagePattern.save reports.
     */
    public boolean saveUserPattern(String name) {
        mPattern.setName(name);
        return mPattern.save();
    }

    // 리스너 등록/해제 메소드
    public void setOnPatternChangeListener(OnPatternChangeListener listener) { mListener = listener; }

    //////////////////////////////////////////////////////////////////////////
    // CALLBACK METHODS
    //
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // refresh view size
        if ((w > 0) && (h > 0)) {
            // Zero-sized layouts are skipped, keeping the previous cell sizes.
            remeasure(w,h);
        }
    }

    /**
     * Splits the area above the bottom strip into mVibStep cells per axis after reserving one
     * radius at each edge, then centres the grid. Example: w=1080, h=1240 and radius 120 give
     * height 1200, cells of 84 by 96, and both paddings 120.
     */
    private void remeasure(int w, int h) {
        // Ten cells per axis, one for each level from 1 to 10.
        mVibStep = (MAX_VIB_SPEED - MIN_VIB_SPEED) +1;
        mVibStepDelta = 1;

        mViewWidth  = w;
        mViewHeight = h - mPaddingBottom;

        mCellWidth = (mViewWidth  - (CIRCLE_RADIUS * 2)) / mVibStep;
        mCellHeight= (mViewHeight - (CIRCLE_RADIUS * 2)) / mVibStep;
        // The remainder is split evenly, so the padding holds the circle radius plus any rounding
        // left over from the cell division.
        mPaddingLeft = (mViewWidth  - (mCellWidth  * mVibStep)) /2;	// NOTE: include "CIRUCLE_RADIUS"
        mPaddingTop	 = (mViewHeight - (mCellHeight * mVibStep)) /2;	// NOTE: include "CIRUCLE_RADIUS"

        // View size changed such as ROTATION, re-calculate "CIRCLE POSITION" to NEED
        redrawCirclePositionIfNeed();
    }

    ////////////////////////////////////
    // rendering methods
    @Override
    protected void onDraw(Canvas canvas) {
        // The background is drawn first so the marker and spiral sit on top of it.
        drawBackground(canvas);
        // With -1 neither the circle nor the spiral is drawn, so no new spiral loop starts either.
        if (mCircleX >= 0) {
            drawCircle(canvas);
            drawSpiral(canvas);
        }
    }

    private void drawBackground(Canvas canvas) {
        Paint paint = mBackgroundPaint;
        Shader shader = GradientPicker.getShader(mPressureData, getHeight());
        // Without a shader nothing is painted; the paint keeps whichever shader was set last.
        if (shader != null) {
            paint.setShader(shader);
            canvas.drawPaint(paint);
        }
    }

    /**
     * After a resize, snaps a visible marker to the centre of its stored cell, so a marker placed
     * by the finger also moves to its cell centre.
     */
    private void redrawCirclePositionIfNeed() {
        if (mCircleX >= 0) {	// view size changed whilst "play circle"
            setCirclePositionFromVibValue(mVibIntensity, mVibSpeed); // reset position
            invalidate();
        }
    }

    // 링은 현재 좌표대로 출력한다
    private void drawCircle(Canvas canvas) {
        Drawable circle;

        // Picks the ring by speed clamped to 0–9: speed 5 uses index 5, and speed 10 clamps to
        // index 9, the same as speed 9.
        int pos = (mVibSpeed < 0) ? 0 : ((mVibSpeed >= mArrayCircle.length) ? (mArrayCircle.length-1) : mVibSpeed);
        circle = mCircleList.get(pos);

        Rect r = mRect;
        r.left   = mCircleX - CIRCLE_RADIUS;
        r.top    = mCircleY - CIRCLE_RADIUS;
        r.right  = mCircleX + CIRCLE_RADIUS;
        r.bottom = mCircleY + CIRCLE_RADIUS;

        circle.setBounds(r);
        circle.draw(canvas);
    }

    /**
     * Uses the same square as the circle and the alpha that SpiralAnimation sets.
     */
    private void drawSpiral(Canvas canvas) {
        Rect r = mRect;
        r.left   = mCircleX - CIRCLE_RADIUS;
        r.top    = mCircleY - CIRCLE_RADIUS;
        r.right  = mCircleX + CIRCLE_RADIUS;
        r.bottom = mCircleY + CIRCLE_RADIUS;
        mSpiral.setBounds(r);
        mSpiral.setAlpha(mOpaValue);
        mSpiral.draw(canvas);

        // The first draw after a stop starts the pulse loop; later draws only repaint with the
        // current alpha.
        if (mSpiralAnimated == false) {
            mSpiralAnimated = true;
            mSpiralAnimation.init();
            post(mSpiralAnimation);
        }
    }


    ///////////////////////////////
    // Touch control
    //
    public void setCirclePosition(int x, int y) {
        // Sets raw pixel coordinates only; speed and intensity stay as they are, and nothing is
        // redrawn.
        mCircleX = x;
        mCircleY = y;
    }

    /**
     * Centre of an intensity column: with cells of 84 and a left padding of 120, intensity 1 gives
     * 120+84-42 = 162 and intensity 10 gives 918.
     */
    private int computeCirclePositionX(int intensity) {
        return mPaddingLeft + (intensity/mVibStepDelta)*mCellWidth - (mCellWidth/2); // 셀 중앙에 맞춘다
    }

    /**
     * Rows are flipped so higher speed sits higher: with cells of 96 and a top padding of 120,
     * speed 10 gives 168 and speed 1 gives 1032.
     */
    private int computeCirclePositionY(int speed) {
        return (mPaddingTop + (mVibStep - (speed/mVibStepDelta))*mCellHeight + (mCellHeight/2)); // 셀 중앙에 맞춘다
    }

    /**
     * Zero in either value hides the marker and stops the spiral; otherwise the values become
     * current and the marker moves, with no invalidate here.
     */
    private void calcCirclePosition(int intensity, int speed)
    {
        // Intensity(열:세기) 와 Speed(행:진동속도) 값을 받아
        // 위치(행열)을 계산한다
        if (speed == 0 || intensity == 0) {
            mCircleX = -1;
            mSpiralAnimation.stop();
            invalidate();
        } else {
            mVibSpeed = speed;
            mVibIntensity = intensity;
            setCirclePositionFromVibValue(mVibIntensity, mVibSpeed);
        }
    }

    private void setCirclePositionFromVibValue(int intensity, int speed)
    {
        // Same arithmetic as computeCirclePositionX and computeCirclePositionY, written straight
        // into the marker coordinates.
        int x = mPaddingLeft + (intensity/mVibStepDelta)*mCellWidth - (mCellWidth/2); // 셀 중앙에 맞춘다
        int y = mPaddingTop + (mVibStep - (speed/mVibStepDelta))*mCellHeight + (mCellHeight/2);	// 셀 중앙에 맞춘다

        mCircleX = x;
        mCircleY = y;
    }

    // set Play Value when touch moved
    private void setVibValueFromPosition(int x, int y) {
        // Inverts the centring by integer division: x=162 gives 42/84+1 = 1, and the right clamp
        // x=960 gives 11, which is cut to 10. x is never below mPaddingLeft, so the result is at
        // least 1.
        mVibIntensity = ((x - mPaddingLeft)/mCellWidth)*mVibStepDelta + 1;
        if (mVibIntensity > MAX_VIB_INTENSITY) mVibIntensity = MAX_VIB_INTENSITY;

        // y=168 gives 10-48/96 = 10, and the bottom clamp y=1080 gives 10-10 = 0, which is raised
        // to 1.
        mVibSpeed = ((mVibStep - ((y - mPaddingTop)/mCellHeight))*mVibStepDelta);
        if (mVibSpeed < MIN_VIB_SPEED) mVibSpeed = MIN_VIB_SPEED;
    }

    /**
     * Moves the marker to the clamped finger position, without snapping to a cell, and derives the
     * grid values; the update runnable, not this method, sends them.
     */
    private void onTouchPositionChanged(int x, int y){
        int cx, cy;

        // The right limit mirrors the left padding, for example 1080-120 = 960.
        if (x < mPaddingLeft) cx = mPaddingLeft;
        else if (x > mViewWidth - mPaddingLeft) cx = mViewWidth - mPaddingLeft;
        else cx = x;

        if(y < mPaddingTop) cy = mPaddingTop;
        else if (y > mViewHeight - mPaddingTop) cy = mViewHeight - mPaddingTop;
        else cy = y;

        // Calculate vibration value from circle position
        mCircleX = cx;
        mCircleY = cy;
        setVibValueFromPosition(cx, cy);

        // 변경된 값은 UpdatePatternRunnable 이 주기적으로 전달한다
        if (mVibSpeed != mLastVibSpeed || mVibIntensity != mLastVibIntensity) {
            // The update runnable reads this pair, so it always holds the latest touch value.
            mLastVibSpeed = mVibSpeed;
            mLastVibIntensity = mVibIntensity;
        }
    }

    /**
     * Returns true in touch-driven modes so that move and up events keep arriving after down.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = true;

        if (mPatternMode == PATTERN_CUSTOM_PLAY || mPatternMode == PATTERN_MUSIC_PLAY) {
            handled = super.onTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Posts rather than runs the updater, so by the time it runs, the fall-through
                    // below has set TOUCH_MODE_DOWN and the first position.
                    updatePattern();	// NOTE: before TOUCH_MODE_DOWN

                // DOWN has no break and falls into MOVE, so the touch-down point is mapped too.
                case MotionEvent.ACTION_MOVE:
                    mTouchMode = TOUCH_MODE_DOWN;
                    int posX = (int) ev.getX();
                    int posY = (int) ev.getY();

                    // Touches above the view or in the bottom strip are ignored and leave the last
                    // values in place.
                    if (posY > 0 && posY < mViewHeight) {
                        onTouchPositionChanged(posX, posY);
                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                default:
                    // Leaving down mode lets the update runnable send one last pair and then stop
                    // reposting.
                    mTouchMode = TOUCH_MODE_INITIAL_STATE;
                    break;
            }
        }

        return handled;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Send vibration data
    private void onPatternChanged(int speed, int intensity, boolean play) {
        // A repeat of the last-sent pair is dropped, so a finger held still produces no repeated
        // records, buzzes or callbacks.
        if (speed != mReqVibSpeed || intensity != mReqVibIntensity) {
            if (!play) {
                // end closes the previous segment before start opens one for the new pair.
                if (mPatternMode == PATTERN_RECORD || mSaveDefaultPattern) {
                    mPattern.end();
                    mPattern.start(speed, intensity);
                }

                if (mVibActive) {
                    // A 50 ms buzz for each new touch value, given only when the preference was on
                    // at construction.
                    mVibrator.vibrate(50);
                }
            }

            mReqVibSpeed = speed;
            mReqVibIntensity = intensity;

            if (mListener != null) {
                mListener.onPatternChanged(speed, intensity);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    // periodic sending vibration data
    private void updatePattern() {
        mUpdatePatternRunnable.start();
    }
    
    private void cancelUpdatePattern() {
        mUpdatePatternRunnable.stop();
    }
    
    /**
     * Sends the latest touch pair every 250 ms while a finger is down; bRun stops a second DOWN
     * from posting a duplicate loop.
     */
    private class UpdatePatternRunnable implements Runnable {
        private final int UPDATE_PERIOD = 250;
        boolean bRun = false;
        
        public void start() {
            if (!bRun) {
                post(mUpdatePatternRunnable);
                bRun = true;
            }
        }
        
        public void stop() {
            if (bRun) {
                removeCallbacks(mUpdatePatternRunnable);
                bRun = false;
            }
        }
        
        @Override
        public void run() {
            onPatternChanged(mLastVibSpeed, mLastVibIntensity, false /* not automatic changes */);
            
            // repeat point
            if (mTouchMode == TOUCH_MODE_DOWN) {
                // Keeps polling while the finger is down; onPatternChanged drops the pair when it
                // has not changed.
                postDelayed(this, UPDATE_PERIOD);
            } else {
                // Cleared here so that the next ACTION_DOWN can start a fresh loop.
                bRun = false;
            }
          }
    }
}
