/*
 * Records massage patterns and persists them as a flat list of (speed, intensity, duration) steps.
 * start and end time one step in milliseconds and append it through add. save writes all steps as
 * XML under Airbee/pattern on external storage. load either parses such a file back or, for a
 * built-in pattern, sets only its id and resource name. The storage root is a static field shared
 * by all instances and set by initSdPath; save and loadList call it, but load from file, delete
 * and rename depend on it having run already.
 */
package com.zenrarex.android.airbee.massage;

import android.content.Context;
import android.os.Environment;

import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.parser.AirbeeXMLWriter;
import com.zenrarex.android.airbee.parser.MassagePatternParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MassagePattern {
    private static final String AIRBEE_DIR = "Airbee";
    private static final String PATTERN_DIR = "pattern";
    public static final int MAX_PATTERN_NUM = 500;
    /**
     * Names of the eight built-in patterns; an entry's position plus one becomes its pattern id.
     */
    private static final int[] mPredefinedPattern = {
        R.string.massage_predefined_pattern1,
        R.string.massage_predefined_pattern2,
        R.string.massage_predefined_pattern3,
        R.string.massage_predefined_pattern4,
        R.string.massage_predefined_pattern5,
        R.string.massage_predefined_pattern6,
        R.string.massage_predefined_pattern7,
        R.string.massage_predefined_pattern8
    };

    public void setName(String name) {
        // Leading and trailing spaces are dropped; a null name throws NullPointerException.
        mName = name.trim();
    }

    public String getName() {
        return mName;
    }

    /**
     * Resets the count, id and recording flag, but leaves the array contents and the name
     * unchanged.
     */
    public void clear() {
        mLastMillis = 0;
        mPatternId = 0;
        mPatternNum = 0;
        mPatternRecorded = false;
    }

    public void add(int speed, int intensity, int duration) {
        // At most MAX_PATTERN_NUM - 1 steps, 499, are kept, and later calls are ignored. Step n
        // takes slots 3n to 3n+2, so the third step (n = 2) fills slots 6, 7 and 8.
        if (mPatternNum < (MAX_PATTERN_NUM - 1)) {
            int index = mPatternNum * 3;
            mPattern[index + 0] = speed;
            mPattern[index + 1] = intensity;
            mPattern[index + 2] = duration;
            mPatternNum++;
        }
    }

    /**
     * Returns the backing array itself; only the first size() * 3 slots belong to the current
     * pattern.
     */
    public int[] get() {
        return mPattern;
    }

    public int getPatternId() {
        return mPatternId;
    }

    public void setPatternId(int mode) {
        mPatternId = mode;
    }

    public int size() {
        return mPatternNum;
    }

    private String mName;
    private int mPatternNum;

    /**
     * Remembers a step's settings and start time; end must follow for the step to be recorded.
     */
    public void start(int speed, int intensity) {
        mPatternSpeed = speed;
        mPatternIntensity = intensity;
        mLastMillis = System.currentTimeMillis();
        mPatternRecorded = true;
    }

    public void end() {
        // Without a preceding start, or on a repeated call, nothing is added. Elapsed milliseconds
        // are narrowed to int: a step started at 1000 and ended at 3500 is stored as 2500.
        if (mPatternRecorded) {
            mPatternRecorded = false;
            long milli = System.currentTimeMillis();
            mPatternDuration = (int) (milli - mLastMillis);
            add(mPatternSpeed, mPatternIntensity, mPatternDuration);
            mLastMillis = 0;
        }
    }

    public boolean save() {
        boolean result = false;

        // Nothing is written when the name is empty or no step has been recorded.
        if (mName.length() == 0)
            return result;

        if (mPatternNum == 0)
            return result;

        initSdPath();

        // make Airbee directory
        File airbeeDir = new File(mSdPath + File.separator + AIRBEE_DIR);
        // The mkdir result is ignored, so an existing directory is simply reused.
        airbeeDir.mkdir();

        // make pattern directory under Airbee directory
        String patternDirStr = mSdPath + File.separator + AIRBEE_DIR
                + File.separator + PATTERN_DIR;
        File patternDir = new File(patternDirStr);
        patternDir.mkdir();

        // create xml
        String xml = AirbeeXMLWriter.write(mPattern, mPatternNum,
                mPatternId);
        File patternFile = new File(patternDir + File.separator
                + mName + ".xml");

        // find next available file name
        int seqNo = 0;
        // Existing files are never overwritten: with walk.xml and walk(1).xml present, the new
        // file becomes walk(2).xml.
        while (patternFile.exists()) {
            seqNo++;
            patternFile = new File(patternDir + File.separator
                    + mName + "(" + seqNo + ").xml");
        }

        // The stream is closed even when the write fails.
        try (FileOutputStream fos = new FileOutputStream(patternFile)) {
            // Uses the platform default charset; result turns true only after the write finishes.
            fos.write(xml.getBytes());
            fos.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds its path from the stored root, so initSdPath must have run first; returns false if
     * the file is absent or cannot be deleted.
     */
    public static boolean delete(String name) {
        String patternDir = mSdPath + File.separator + AIRBEE_DIR
                + File.separator + PATTERN_DIR;
        File patternFile = new File(patternDir + File.separator + name
                + ".xml");
        return patternFile.delete();
    }

    public static boolean rename(String oldname, String newname) {
        String patternDir = mSdPath + File.separator + AIRBEE_DIR
                + File.separator + PATTERN_DIR;
        File patternFile = new File(patternDir + File.separator + oldname
                + ".xml");
        File newPatternFile = new File(patternDir + File.separator + newname
                + ".xml");
        // Gives File.renameTo's outcome, which is false when the move fails, for example when the
        // source does not exist.
        return patternFile.renameTo(newPatternFile);
    }

    public static void initSdPath() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            mSdPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        } else {
            // With no mounted storage the root becomes the relative path "unmounted", and later
            // file operations look under that name.
            mSdPath = "unmounted";
        }
    }

    public static void loadList(Context context, ArrayList<String> pattern,
            boolean isPredefined) {

        // Built-in names come from string resources, and the file system is not touched.
        if (isPredefined) {
            for (int i = 0; i < mPredefinedPattern.length; i++) {
                pattern.add(context.getResources().getString(mPredefinedPattern[i]));
            }
            return;
        }

        initSdPath();
        String patternDir = mSdPath + File.separator + AIRBEE_DIR
                + File.separator + PATTERN_DIR;
        File root = new File(patternDir);
        File[] children = root.listFiles();
        // listFiles returns null when the directory is missing or unreadable; the list is then
        // left unchanged.
        if (children == null) {
            // there is no pattern file.
        } else {
            for (File file : children) {
                if (file.isFile() && file.toString().endsWith("xml")) {
                    String fileName = file.getName();
                    // Drops the last four characters, the .xml extension, so walk(1).xml gives
                    // walk(1).
                    String name = fileName.substring(0, fileName.length() - 4);
                    pattern.add(name);
                }
            }
        }
    }

    public boolean load(Context context, String fileName) {
        boolean result = false;
        // Cleared first, so a failed load leaves an empty pattern rather than the previous one.
        clear();
        String patternDir = mSdPath + File.separator + AIRBEE_DIR
                + File.separator + PATTERN_DIR;
        String patternFile = patternDir + File.separator + fileName + ".xml";
        InputStream is = null;

        try {
            is = new FileInputStream(patternFile);

            if (is != null) {
                MassagePatternParser parser = new MassagePatternParser(is);
                // The parser fills mPattern in place and returns the step count.
                mPatternNum = parser.parse(mPattern);
                mPatternId = parser.getVibMode();
                setName(fileName);
            }
            // Reached only when opening and parsing threw nothing; any exception is swallowed and
            // leaves result false.
            result = true;
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    public boolean load(Context context, int index) {
        clear();
        // Built-in patterns get ids 1 to 8 for indexes 0 to 7 and carry no steps, since size()
        // stays 0 after clear.
        mPatternId = index + 1;
        mName = context.getResources().getString(mPredefinedPattern[index]);
        return true;
    }

    private static String mSdPath;
    /**
     * Fixed room for 500 steps of speed, intensity and duration.
     */
    private final int[] mPattern = new int[MAX_PATTERN_NUM * 3];
    private boolean mPatternRecorded;
    private int mPatternSpeed;
    private int mPatternIntensity;
    private int mPatternDuration;
    private long mLastMillis;
    private int mPatternId;

}
