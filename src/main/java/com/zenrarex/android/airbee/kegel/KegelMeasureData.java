package com.zenrarex.android.airbee.kegel;

/**
 * Collects pressure samples for one exercise and derives an average, a count of samples above it
 * and a score. Times are kept in milliseconds and reported in whole seconds.
 */
public class KegelMeasureData {
	private final int MAX_PRESSURE_DATA_SIZE = 800;
	
	private boolean mIsTense = false;
	private int mTensePressureDataCount;
	private int mRelaxPressureDataCount;
	private final int[] mTensePressureData = new int[MAX_PRESSURE_DATA_SIZE];
	private final int[] mRelaxPressureData = new int[MAX_PRESSURE_DATA_SIZE];
	private int mTenseAvgPressure;
	private int mTenseMaxPressure;
	private int mExerciseSuccessCount;
	private int mExerciseScore;
	
	private long mTenseStartTime;
	private long mTenseDuration;
	private long mExerciseStartTime;
	private long mExerciseDuration;
	
	private boolean mIsPaused;
	
	public KegelMeasureData(){
	}
	
	public void reset(){
		mTensePressureDataCount = 0;
		mRelaxPressureDataCount = 0;
		mTenseMaxPressure = 0;
		mTenseAvgPressure = 0;
		mExerciseSuccessCount = 0;
		mExerciseScore = 0;
	}
	
	private void analyzeMeasureData(){
        // With no samples the division below is skipped, so the derived values keep what reset()
        // set.
        if (mTensePressureDataCount > 0) {
            int sum = 0;
            for( int i = 0; i < mTensePressureDataCount; i++) sum += mTensePressureData[i];
            // Integer division truncates: samples 3, 4, 4 sum to 11 and give an average of 3.
            mTenseAvgPressure = sum / mTensePressureDataCount;
            int count = 0;
            for( int i = 0; i < mTensePressureDataCount; i++) {
                // Counts samples strictly above the truncated average; for 3, 4, 4 with average 3
                // the count is 2.
                if(mTensePressureData[i] > mTenseAvgPressure) count++;
            }
            mExerciseSuccessCount = count;

            int score = 0;
            for ( int i = 0; i < mTensePressureDataCount; i++ ) {
            	if ( mTensePressureData[i] >= 2 ) score++;
            }
            // Percentage of samples at 2 or more. For example, 3 of 4 samples gives 75.
            mExerciseScore = score*100/mTensePressureDataCount;
        }
	}
	
	public int getTenseElapsedTime()	
	{
		// Adds the span running since the last phase start or resume, unless paused, and 200 ms
		// before truncating, so 1800 ms reports 2 s and 1700 ms reports 1 s.
		return (int)((mTenseDuration + (mIsPaused ? 0 : System.currentTimeMillis() - mTenseStartTime) + 200)/1000);
	}
	
	public int getTenseMeasurement()	
	{
		return mTenseAvgPressure;
	}
	
	public int getExerciseTime()
	{
		return (int)(mExerciseDuration/1000);
	}
	
	public int	getTenseSuccessCount()
	{
		return mExerciseSuccessCount;
	}
	
	public int getTensePressureCount()
	{
		return mTensePressureDataCount;
	}
		
	public int getExerciseScore()
	{
		return mExerciseScore;
	}
	
	public void onExerciseReset(){
		reset();
		mExerciseDuration = 0;
		mExerciseStartTime = 0;
		// Marking paused lets the next onExerciseResumed restart both clocks.
		mIsPaused = true;
	}
	
	public void onExerciseStarted(){
		mExerciseStartTime = System.currentTimeMillis();
	}
	
	public void onExerciseEnded(){
		long now = System.currentTimeMillis();
		// Adds the span since the last start or resume, unless a pause already added it, then
		// derives the results from the samples gathered so far.
		if (!mIsPaused) {
			mExerciseDuration += now - mExerciseStartTime;
		}
		// Ended counts as paused, so a pause during the last set's closing sound adds nothing.
		mIsPaused = true;
		analyzeMeasureData();
	}
	
	public void onExercisePaused(){
		// Stops a repeated pause from adding the same span twice.
		if (!mIsPaused) {
			long now = System.currentTimeMillis();
			mExerciseDuration += now - mExerciseStartTime;
			mTenseDuration += now - mTenseStartTime;
			mIsPaused = true;
		}
	}
	
	public void onExerciseResumed(){
		if (mIsPaused) {
			mExerciseStartTime = System.currentTimeMillis();
			// Both clocks restart from the same instant, so the next pause measures them alike.
			mTenseStartTime = mExerciseStartTime;
			mIsPaused = false;
		}
	}
	public void onTenseStarted(){
		mIsTense = true;
		mTenseDuration = 0;
		mTenseStartTime = System.currentTimeMillis();
	}
	
	public void onRelaxStarted() {
		mIsTense = false;
		mTenseDuration = 0;
		mTenseStartTime = System.currentTimeMillis();
	}
	
	public void onRestStarted() {
		mIsTense = false;
		mTenseDuration = 0;
		mTenseStartTime = System.currentTimeMillis();
	}
	
	public void add(int data) {
		// Samples past 800 are dropped without notice, and the maximum only sees accepted samples.
		if (mTensePressureDataCount < MAX_PRESSURE_DATA_SIZE) {
			mTensePressureData[mTensePressureDataCount] = data;
			mTensePressureDataCount++;

			if (data > mTenseMaxPressure) {
				mTenseMaxPressure = data;
			}
		}
	}
}
