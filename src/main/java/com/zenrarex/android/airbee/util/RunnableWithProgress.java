/*
 * Base for a task that reports to a ProgressDialog. A subclass implements run and can call the
 * setters from any thread, because each setter posts its dialog update to the activity's UI thread
 * with runOnUiThread.
 */
package com.zenrarex.android.airbee.util;

import android.app.Activity;
import android.app.ProgressDialog;

public abstract class RunnableWithProgress {
    
    private Activity activity;
    /**
     * Posted updates read this field only when they run, so setProgressDialog must be called
     * before any setter's update reaches the UI thread.
     */
    private ProgressDialog dialog;
   
    public RunnableWithProgress( Activity activity ) {
        this.activity = activity;
    }
    
    public abstract void run(ProgressDialog dialog);

    public Activity getActivity(){
        return activity;
    }
    
    public void setProgressMessage(final String message){
    	activity.runOnUiThread(new Runnable(){
    		public void run(){
     			dialog.setMessage(message);
    		}
    	});
    }
    
    public void setProgressDialog( ProgressDialog dialog ) {
        this.dialog = dialog;
    }

    public int getProgress() {
    	// Returns -1 unless a subclass overrides it.
    	return -1;
    }

    public void setProgressTitle(final int titleResource){
    	activity.runOnUiThread(new Runnable(){
    		public void run(){
    			dialog.setTitle(activity.getString(titleResource));
    		}
    	});
    }
    public void setProgressTitle(final String title){
    	activity.runOnUiThread(new Runnable(){
    		public void run(){
    			dialog.setTitle(title);
    		}
    	});
    }
    public void setProgressMessage(final int resource){
    	activity.runOnUiThread(new Runnable(){
    		public void run(){
     			dialog.setMessage(activity.getString(resource));
    		}
    	});
    }
    public void setProgress(final int num) {
        activity.runOnUiThread( new Runnable() {
            public void run() {
                dialog.setProgress( num );
            }
        });
    }
    /**
     * Adds to the current progress instead of replacing it: at 40, incrementProgress(5) shows 45.
     */
    public void incrementProgress(final int num) {
        activity.runOnUiThread( new Runnable() {
            public void run() {
                dialog.incrementProgressBy( num );
            }
        });
    }
}
