/*
 * Renders the kegel exercise screen: a circle image with concentric rings whose count is animated
 * from a pressure value, progress dots, and two state buttons. Rings and dots are drawn into an
 * offscreen bitmap of the intrinsic size, which onDraw scales into a centered square, while the
 * buttons are drawn straight onto the view each frame. Only the two-argument constructor stores
 * the bounds and builds the paints, bitmap and buttons that drawing uses. Callers drive it through
 * the exercise, repeat-dot and animation methods and get clicks through
 * OnKegelButtonClickListener.
 */
package com.zenrarex.android.airbee.kegel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.util.StateButton;

public class KegelCircleView extends View {
    /**
     * Peak frame count of the ring animation, indexed by the kpa passed to startAnimation after
     * clamping to 10; an entry of 0 starts nothing. Example: kpa 3 gives 10, so the ring count
     * climbs to 9 and falls back to 0.
     */
    static private final int[] mCircleCount = {0, 0, 1, 10, 12, 14, 16, 17, 18, 19, 20};

    // Metrics
    private final int CIRCLE_RADIUS = 153; // skin circle radius is 153 pixel
    /**
     * Offsets that center a square of side min(width, height) in the view; e.g. a 720x1000 view
     * gets mPaddingTop 140 and a 720x720 square.
     */
    private int mPaddingLeft, mPaddingTop;
    private Rect mIntrinsicBounds;

    // resources
    private final Context mContext;
    /**
     * Scratch rectangles reused on each pass instead of allocating; every user fills them
     * completely before use.
     */
    private final Rect mRect = new Rect();
    private final Rect mSrcRect = new Rect();
    private final Rect mDstRect = new Rect();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);    
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mCircleBitmap;
    private StateButton mGoFirstButton, mLevelButton;
    private KegelProgressDotView mRepeatDot;
    private CircleAnimation mCircleAnimation;
	private int mNumOfCircles = 0;

	// graphics
	private Bitmap mBitmap;
	private Canvas mCanvas;

	// control
    private boolean mRedrawScreen = true;
    private boolean mRemeasure = true;
    private int mLastKpa;

    // application feature
    private boolean mAllowUserInput = true;

    public KegelCircleView(Context context) {
        super(context);
        mContext = context;
    }

    public KegelCircleView(Context context, Rect intrinsicBounds) {
        super(context);

        mContext = context;
        mIntrinsicBounds = intrinsicBounds;

        initialize();      
    }
    
    /**
     * The circle image is decoded with inScaled off, so its raw pixel size is what the centering
     * and button math use.
     */
    private void initialize() {
        mPaint.setColor(0x6000FF00);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(2.0f);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(0xFFFFFFFF);
        mCirclePaint.setDither(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(4.0f);
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setFilterBitmap(true);
        mBackgroundPaint.setDither(true);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        mCircleBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kegel_circle01, opts);
                
        mRepeatDot = new KegelProgressDotView(mContext);
        
        mCircleAnimation = new CircleAnimation();
        mCircleAnimation.init(20);
        
        mGoFirstButton = new StateButton(mContext, false);
        mGoFirstButton.addState(StateButton.STATE_NORMAL, R.drawable.kegel_btn_gofirst_normal);
        mGoFirstButton.addState(StateButton.STATE_PRESSED, R.drawable.kegel_btn_gofirst_touch);
        mGoFirstButton.addState(StateButton.STATE_DIMMED, R.drawable.kegel_btn_gofirst_dimmed);

        mLevelButton = new StateButton(mContext, false);
        mLevelButton.addState(StateButton.STATE_NORMAL, R.drawable.kegel_btn_level_normal);
        mLevelButton.addState(StateButton.STATE_PRESSED, R.drawable.kegel_btn_level_touch);
        mLevelButton.addState(StateButton.STATE_DIMMED, R.drawable.kegel_btn_level_dimmed);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loads the circle again for a view attached again after onDetachedFromWindow freed it.
        if (mCircleBitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            mCircleBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kegel_circle01, opts);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // drawCircle and adjustButtonPosition need the bitmap, so onAttachedToWindow loads it again.
        if (mCircleBitmap != null) {
            mCircleBitmap.recycle();
            mCircleBitmap = null;
        }
    }
    
    /**
     * May be null; a release then only clears the pressed state.
     */
    private OnKegelButtonClickListener mListener = null;
    public interface OnKegelButtonClickListener {
        void onClickGoFirstButton();
        void onClickLevelButton();
    }
    public void setOnKegelButtonClickListener(OnKegelButtonClickListener l) {
        mListener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	if (w < h) {
    		mPaddingLeft = 0;
    		mPaddingTop = (h - w) / 2;
    	} else {
    		mPaddingLeft = (w - h) / 2;
    		mPaddingTop = 0;
    	}    	
    	// The next draw places the buttons for the new size.
    	mRemeasure = true;
    }

    /**
     * The offscreen bitmap is created once at the intrinsic size, which does not depend on the
     * view size, so later size changes only move the buttons.
     */
    private void remeasure(int width, int height) {
    	if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(mIntrinsicBounds.width(), mIntrinsicBounds.height(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
    	}
    	
    	Rect r = mRect;
    	r.left = 0;
    	r.top = 0;
    	r.right = mIntrinsicBounds.width();
    	r.bottom = mIntrinsicBounds.height();
        mRepeatDot.setBounds(r);
        
    	adjustButtonPosition();
    }

    /**
     * Places each button so it ends at the margin between the circle image and the intrinsic edge
     * (cw, in intrinsic pixels), scaled to view pixels; needs mCircleBitmap, which is null while
     * detached. Example: intrinsic 480, circle 320, cw 80; in a 720x1000 view ch is 720 * 80 / 480
     * = 120, so a 60-pixel-tall level button gets r.top 140 + 120 - 60 = 200. Each rectangle is
     * mirrored about the view center.
     */
    private void adjustButtonPosition() {
        Rect r = mRect;
        final int w = getWidth();
        final int h = getHeight();

        final int cw = (mIntrinsicBounds.width() - mCircleBitmap.getWidth()) / 2;
        final int ch = (h - mPaddingTop * 2) * cw / mIntrinsicBounds.height();
        final int kh = mLevelButton.getHeight();
        r.left = mPaddingLeft;
        r.top = mPaddingTop + ch - kh;
        r.right = w - r.left;
        r.bottom = h - r.top;
        mLevelButton.setBounds(r, StateButton.ALIGN_BOTTOM);

        final int kw = (w - mPaddingLeft * 2) * cw / mIntrinsicBounds.width();
        final int bw = mGoFirstButton.getWidth();
        r.left = mPaddingLeft + kw - bw;
        r.top = mPaddingTop;
        r.right = w - r.left;
        r.bottom = h - r.top;
        mGoFirstButton.setBounds(r, StateButton.ALIGN_LEFT);    	
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// Runs on the first draw after each size change, when getWidth/getHeight are known.
    	if (mRemeasure) {
    		remeasure(getWidth(), getHeight());
    		mRemeasure = false;
    	}

    	// Dots are drawn after the circle so they sit above the rings.
    	if (mRedrawScreen && mCanvas != null) {
    		Canvas cv = mCanvas;
    		drawBackground(cv);
    		drawCircle(cv);
    		mRepeatDot.draw(mCanvas);
    		mRedrawScreen = false;
    	}
    	
    	// Buttons go straight onto the view canvas, so a pressed or enabled change needs only
    	// invalidate, not mRedrawScreen.
    	if (mBitmap != null) {
	        drawCanvas(canvas);
            drawButton(canvas);
        }
    }
    
    /**
     * Stretches the whole bitmap into the centered square; a 480 bitmap in a 720 square is scaled
     * by 1.5.
     */
    private void drawCanvas(Canvas canvas) {
    	final Rect src = mSrcRect;
    	final Rect dst = mDstRect;
    	
    	src.left = 0;
    	src.top = 0;
    	src.right = mIntrinsicBounds.width();
    	src.bottom = mIntrinsicBounds.height();
    	dst.left = mPaddingLeft;
    	dst.top = mPaddingTop;
    	dst.right = getWidth() - dst.left;
    	dst.bottom = getHeight() - dst.top;

        canvas.save();
        canvas.clipRect(dst);
        canvas.drawBitmap(mBitmap, src, dst, mBackgroundPaint);
        canvas.restore();
    }

    private void drawBackground(Canvas canvas) {
        // Color 0 is fully transparent, so uncovered areas show what lies behind the view.
        mBitmap.eraseColor(0);
    }

    /**
     * Draws mNumOfCircles white rings from radius 153, shrinking by 5, so 9 rings span 153 down to
     * 113; the clip hides ring parts outside the image. Integer halving makes the destination one
     * pixel narrower for an odd-sized image.
     */
    private void drawCircle(Canvas canvas) {
        final Rect src = mSrcRect;
        final Rect dst = mDstRect;
        final Paint p = mCirclePaint;
        
        src.left =0;
        src.top = 0;
        src.right = mCircleBitmap.getWidth();
        src.bottom = mCircleBitmap.getHeight();
        dst.left = mIntrinsicBounds.centerX() - mCircleBitmap.getWidth() / 2;
        dst.top = mIntrinsicBounds.centerY() - mCircleBitmap.getHeight() / 2;
        dst.right = mIntrinsicBounds.centerX() + mCircleBitmap.getWidth() / 2;
        dst.bottom = mIntrinsicBounds.centerY() + mCircleBitmap.getHeight() / 2;

        canvas.save();
        canvas.clipRect(dst);
        canvas.drawBitmap(mCircleBitmap, src, dst, mBackgroundPaint);

        if (mNumOfCircles > 0) {
            int r = CIRCLE_RADIUS;

        	for (int i = 0; i < mNumOfCircles; i++){  
                canvas.drawCircle(mIntrinsicBounds.centerX(), mIntrinsicBounds.centerY(), r, p);
        		r -= 5;
        	}
        }
        
        canvas.restore();
    }

    private void drawButton(Canvas canvas) {
        mGoFirstButton.draw(canvas);
        mLevelButton.draw(canvas);
    }

    public void setAllowUserInput(boolean allow) {
        mAllowUserInput = allow;
    }

    /**
     * Go-first is tested first, so it wins where both buttons contain the point; nothing is
     * pressed while setAllowUserInput(false).
     */
    private boolean isButtonPressed(int x, int y) {
    	boolean handled = false;
        if (mAllowUserInput) {
            if (mGoFirstButton.isEnabled() && mGoFirstButton.contains(x, y)) {
                mGoFirstButton.setPressed(true);
                handled = true;
            } else if (mLevelButton.isEnabled() && mLevelButton.contains(x, y)) {
                mLevelButton.setPressed(true);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Fires a click only if the finger is still inside the button pressed on down. This is not
     * gated by mAllowUserInput, so a press begun before input was disabled still completes.
     */
    private boolean isButtonReleased(int x, int y) {
    	boolean handled = false;
        if (mGoFirstButton.isPressed()) {
            if (mGoFirstButton.contains(x, y) && mListener != null) {
            	mListener.onClickGoFirstButton();
            }
            mGoFirstButton.setPressed(false);
            handled = true;
        }
        
        if (mLevelButton.isPressed()) {
            if (mLevelButton.contains(x, y) && mListener != null) {
            	mListener.onClickLevelButton();
                }
            mLevelButton.setPressed(false); 
            handled = true;
        }	
        return handled;
    }

    private void isButtonCanceled() {
    	mGoFirstButton.setPressed(false);
        mLevelButton.setPressed(false);
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int)event.getX(); 
        final int y = (int)event.getY();
        boolean handled = true;

        // unhandled events fall through to the next case and finally to the default handling
        switch (event.getAction()) { 
        // A down outside both buttons falls through isButtonReleased and isButtonCanceled to
        // View's default handling, whose result is returned.
        case MotionEvent.ACTION_DOWN: 
            if (isButtonPressed(x, y)) {
                invalidate();
                break;
            }

        case MotionEvent.ACTION_UP:
            if (isButtonReleased(x, y)) {
                invalidate(); 
                break;
            }

        case MotionEvent.ACTION_CANCEL:
            isButtonCanceled();

        // Moves are not tracked, so a pressed button stays pressed until up or cancel.
        case MotionEvent.ACTION_MOVE: 
        default:
            handled = super.onTouchEvent(event); 
            break;
        }

        return handled;
    }

    /**
     * Dots live in the offscreen bitmap, so this also sets mRedrawScreen.
     */
    public void initRepeatDot(int repeat) {
    	mRepeatDot.init(repeat);
    	mRedrawScreen = true;
    	invalidate();
    }
    
    public void incRepeatDot() {
    	mRepeatDot.repIncreased();
    	mRedrawScreen = true;
    	invalidate();
    }

    /**
     * Only the directly drawn buttons change, so no offscreen redraw is requested; pause and stop
     * enable them again.
     */
    public void startExercise() {
        mGoFirstButton.setEnabled(false);
        mLevelButton.setEnabled(false);
        invalidate();	
    }

    public void pauseExercise() {
        mGoFirstButton.setEnabled(true);
        mLevelButton.setEnabled(true);
        invalidate();
    }

    public void stopExercise() {
        mGoFirstButton.setEnabled(true);
        mLevelButton.setEnabled(true);
        invalidate();
    }

    /**
     * Does not cancel a running CircleAnimation; abortAnimation does that.
     */
    public void initAnimation() {
        mGoFirstButton.setEnabled(true);
        mLevelButton.setEnabled(true);
        mNumOfCircles = 0;
        mRepeatDot.init(0);
        mRedrawScreen = true;
        invalidate();
    }
    
	/**
	 * kpa must be at least 0, and values above 10 are clamped. A peak above the current target
	 * raises it and resumes growth from the current ring count, while a lower one is ignored.
	 */
	public void startAnimation(int kpa) {
        if (kpa > 10) {
        	kpa = 10;
        }
        int frame = mCircleCount[kpa];
        mLastKpa = kpa;
        if (frame > 0) {
        	mCircleAnimation.start(frame);
        }
	}
	
	/**
	 * Leaves mNumOfCircles and the drawn rings as they were.
	 */
	public void abortAnimation() {
		mCircleAnimation.cancel();
	}

    /**
     * Steps the ring count up by one every 10 ms to nFrame - 1, then down to 0. bFinished is true
     * whenever no step is posted, and start() posts only then, so one chain of callbacks runs at a
     * time.
     */
    private class CircleAnimation implements Runnable {
    	private final int ANIMATION_DELAY = 10; // ms
    	boolean bTense;
    	boolean bFinished;
    	int nFrame;
    	int nTotalFrame;
    	int nIndex;

    	public void init(int totalframe) {
    		nTotalFrame = totalframe;
    		bFinished = true;
    	}
    	
    	public void start(int frame) {
    		if (frame > nFrame) {
    			nFrame = frame;
    			bTense = true;
    		}

    		if (bFinished) {
            	KegelCircleView.this.post(this);
            	bFinished = false;
            }
    	}
    	
    	public void cancel() {
    		if (bFinished == false) {
    			KegelCircleView.this.removeCallbacks(this);
    			nIndex = 0;
    			nFrame = 0;
    			bFinished = true;
    		}
    	}

    	@Override
        public void run() {
            if (nFrame == 0)
            {
            	bFinished = true;
            	return;
            }
            
            if (bTense) {
        		nIndex++;
        		if (nIndex >= nFrame - 1) {
        			nIndex = nFrame -1;
        			bTense = false;
        		}
        	} else {
        		// While releasing, nFrame tracks the current count, so any higher peak passed to
        		// start() turns it back to growth.
        		nFrame = nIndex;
                nIndex--;
                if (nIndex <= 0) {
        			nIndex = 0;
        			bFinished = true;
        		}
            }  
            
            KegelCircleView.this.mNumOfCircles = nIndex;
            if (!bFinished) {
            	KegelCircleView.this.postDelayed(this, ANIMATION_DELAY);
            } else {
            	bFinished = true;
            }
            
            KegelCircleView.this.mRedrawScreen = true;
            KegelCircleView.this.invalidate();
    	}
    }
}
