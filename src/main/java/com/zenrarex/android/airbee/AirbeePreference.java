/*
 * Keeps the app's settings in one private SharedPreferences file and mirrors them in static
 * fields. loadPreferences reads every key into those fields, and the getters return the cached
 * values without touching storage. Each setter updates its field and then writes the value with a
 * synchronous commit. loadPreferences and getSharedPreference read through the activity given to
 * setContext, so setContext must be called first; setters take their own Context.
 */
package com.zenrarex.android.airbee;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AirbeePreference 
{
	public final static String KEY_PREF_AIRBEE_ADDR = "pref_airbee_addr";
	public final static String KEY_PREF_PASSWORD = "pref_password";
	public final static String KEY_PREF_LEVEL = "pref_level";
	public final static String KEY_PREF_SOUND = "pref_sound";
	public final static String KEY_PREF_VIBRATION = "pref_vibration";
	public final static String KEY_PREF_AIRBEE_VIB = "pref_airbee_vib";
	public final static String KEY_PREF_NOTICE_TEXT = "pref_notice_text";
	public final static String KEY_PREF_PRESSURE_VISUALIZER = "pref_pressure_visualizer";
	
	/**
	 * One file holds every key, and MODE_PRIVATE limits access to this app.
	 */
	private static final String SHARED_PREFS_NAME = "AirbeePreferences";
	
	private static final String BUILD_VERSION = "build_version";
	
	/**
	 * Static cache shared by every caller; it holds null, false and 0 until loadPreferences runs.
	 */
	private static String mAirbeeAddress;
	private static String mAirbeePassword;
	private static boolean mPhoneSound;
	private static boolean mPhoneVib;
	private static boolean mAirbeeVib;
	private static boolean mNoticeText;
	private static boolean mPressureVisualizer;
	private static int mKegelLevel;
	/**
	 * Used only as the Context for reads; it stays null until setContext is called.
	 */
	private static Activity mActivity = null;
	
	
	public static SharedPreferences getSharedPreferences(Context context) 
	{
		return context.getSharedPreferences(SHARED_PREFS_NAME,
				Activity.MODE_PRIVATE);
	}


	public static void setContext(Activity activity) 
	{
		mActivity = activity;
	}
	

	// read a string value 
	public static String getSharedPreference(String stringKey, String defaultString)
	{
		// sharedPreference - recall or created 
		SharedPreferences prefs = getSharedPreferences(mActivity);
		// Reads storage directly rather than the cache, so it sees committed writes even before
		// loadPreferences has run.
		String resultString = prefs.getString(stringKey, defaultString);
		return resultString;
	}
	
	
	/**
	 * Boolean overload, chosen by the type of the default argument.
	 */
	public static boolean getSharedPreference(String boolKey, boolean defaultBoolean)
	{
		// sharedPreference - recall or created 
		SharedPreferences prefs = getSharedPreferences(mActivity);
		boolean resultBoolean = prefs.getBoolean(boolKey, defaultBoolean);
		
		return resultBoolean;
		
	}
	

	public static void loadPreferences() 
	{
		SharedPreferences prefs = getSharedPreferences(mActivity);
		
		// When a key is absent, address and password default to null, the feature flags to true
		// and the level to 0.
		mAirbeeAddress 	= prefs.getString(KEY_PREF_AIRBEE_ADDR, null);
		mAirbeePassword = prefs.getString(KEY_PREF_PASSWORD, null);
		mPhoneSound 	= prefs.getBoolean(KEY_PREF_SOUND, true);
		mPhoneVib		= prefs.getBoolean(KEY_PREF_VIBRATION, true);
		mAirbeeVib 		= prefs.getBoolean(KEY_PREF_AIRBEE_VIB, true);
		mNoticeText		= prefs.getBoolean(KEY_PREF_NOTICE_TEXT, true);
		mPressureVisualizer = prefs.getBoolean(KEY_PREF_PRESSURE_VISUALIZER, true);
		mKegelLevel     = prefs.getInt(KEY_PREF_LEVEL, 0);
	}
	
	public static String getAirbeeAddress() 
	{
		return mAirbeeAddress;
	}
	

	/**
	 * Returns null when no password is stored or after setPassword with null.
	 */
	public static String getPassword() 
	{
		return mAirbeePassword;
	}
	
	
	public static boolean getPhoneSound() 
	{
		return mPhoneSound;
	}
	
	
	public static boolean getPhoneVib()
	{
		return mPhoneVib;
	}
	
	public static boolean getAirbeeVib()
	{
		return mAirbeeVib;
	}
	
	public static boolean getNoticeText()
	{
		return mNoticeText;
	}
	
	public static boolean getPressureVisualizer()
	{
		return mPressureVisualizer;
	}

	public static int getKegelLevel() 
	{
		return mKegelLevel;
	}
	
	
	public static void setAirbeeAddress(Context context, String airbeeAddress)
	{
		mAirbeeAddress = airbeeAddress;
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_PREF_AIRBEE_ADDR, mAirbeeAddress);
		// commit writes synchronously on the calling thread; its success result is ignored.
		editor.commit();
	}
	
	
	public static void setPassword(Context context, String password)
	{
		// Passing null clears both the cache and the stored value.
		mAirbeePassword = password;
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_PREF_PASSWORD, password);
		editor.commit();
	}
	
	
	public static void setAirbeeSetting(Context context, boolean phoneSound,
										boolean phoneVib, boolean airbeeVib, boolean noticeText, boolean pressureVisualizer)
	{
		mPhoneSound = phoneSound;
		mPhoneVib  = phoneVib;
		mAirbeeVib = airbeeVib;
		mNoticeText = noticeText;
		mPressureVisualizer = pressureVisualizer;
		
		// All five flags go through one editor and one commit, so they are saved together.
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean(KEY_PREF_SOUND, phoneSound);
		editor.putBoolean(KEY_PREF_VIBRATION, phoneVib);
		editor.putBoolean(KEY_PREF_AIRBEE_VIB, airbeeVib);
		editor.putBoolean(KEY_PREF_NOTICE_TEXT, noticeText);
		editor.putBoolean(KEY_PREF_PRESSURE_VISUALIZER, pressureVisualizer);
		editor.commit();
	}

	public static void setLevel(Context context, int level) 
	{
		// Kept in the cache and stored as an int under KEY_PREF_LEVEL, which loadPreferences reads
		// back with a default of 0.
		mKegelLevel = level;
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_PREF_LEVEL, level);
		editor.commit();
	}
	

}
