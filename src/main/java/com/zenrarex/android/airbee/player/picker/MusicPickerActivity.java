/*
 * Shows a multiple-choice list of MediaStore tracks flagged as music, sorted by title and backed
 * by a cursor that this activity closes on destroy. OK turns the checked rows into their audio ids
 * and stores them in a static field, because the result sent back carries no data. Every exit,
 * whether the Back key, title back or OK, goes through close() so it gets the same slide-down
 * animation.
 */
package com.zenrarex.android.airbee.player.picker;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zenrarex.android.airbee.AirbeeBaseActivity;
import com.zenrarex.android.airbee.R;

/**
 * Lists the phone's music tracks. The user checks the tracks to play and OK returns RESULT_OK;
 * the pick, in list order, is kept here for AudioPlayer.setMusicItem(), which gets no Intent.
 */
public class MusicPickerActivity extends AirbeeBaseActivity {
    /**
     * Static, so the pick outlives this activity, is shared by every instance and stays until the
     * next OK with something checked.
     */
    private static long[] sPickedItems;

    private ListView mTrackList;
    private Cursor mCursor;

    /**
     * Returns the MediaStore audio ids of the last pick, or null before the first one.
     */
    public static long[] getPickedItems() {
        return sPickedItems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_picker_activity);

        findViewById(R.id.title_prev_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.title_ok_button).setOnClickListener(mOnClickListener);

        // IS_MUSIC != 0 keeps only audio flagged as music. The _ID column is needed by
        // SimpleCursorAdapter and supplies the ids that getItemIdAtPosition returns.
        mCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE },
                MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE);
        mTrackList = (ListView) findViewById(R.id.track_list);
        mTrackList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mTrackList.setAdapter(new SimpleCursorAdapter(this, R.layout.track_list_item, mCursor,
                new String[] { MediaStore.Audio.Media.TITLE }, new int[] { R.id.track_name }, 0));
    }

    @Override
    protected void onDestroy() {
        if (mCursor != null) mCursor.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Skips super.onBackPressed so the close animation plays, and no result is set, which
        // leaves RESULT_CANCELED.
        close();
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.title_prev_button:
                close();
                break;
            case R.id.title_ok_button:
                onClickOK();
                break;
            }
        }
    };

    private void onClickOK() {
        // Nothing checked leaves the last pick and returns RESULT_CANCELED.
        final SparseBooleanArray checked = mTrackList.getCheckedItemPositions();
        // The SparseBooleanArray can also hold positions that were unchecked again, with value
        // false, which valueAt skips. Checking rows 0, 2 and 5 and then unchecking 2 gives keys 0,
        // 2 and 5 with a checked count of 2, so ids gets the rows 0 and 5.
        final long[] ids = new long[mTrackList.getCheckedItemCount()];
        int n = 0;
        // Keys come in ascending position order, so the ids follow the list order.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) ids[n++] = mTrackList.getItemIdAtPosition(checked.keyAt(i));
        }
        if (n > 0) {
            sPickedItems = ids;
            setResult(RESULT_OK);
        }
        close();
    }

    private void close() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_top_to_bottom);
    }
}
