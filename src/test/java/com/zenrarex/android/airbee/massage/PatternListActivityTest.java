/*
 * Checks PatternListActivity with two saved favourites, Wave and Calm, written through
 * MassagePattern before each test. rows reads the text of the list's child views, marking section
 * headers with brackets, so the asserts follow the rendered rows and not the adapter data. Edit
 * mode, entered by the title's edit button, enables renaming and deleting; the same button then
 * confirms a rename and finally leaves edit mode. The second test calls the adapter's getView
 * directly with a reused row to check how a recycled row is reset.
 */
package com.zenrarex.android.airbee.massage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.stubs.AirbeeDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Job 9: the pattern list, and renaming and deleting favourites (picking: MassageTabFragmentTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PatternListActivityTest {
    private File dir;
    private PatternListActivity activity;
    private ListView list;

    @Before
    public void twoSavedPatterns() {
        AirbeeDevice.install();  // Bluetooth on, AirbeeBTService bindable, no trainer in range
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), "Airbee/pattern");
        // Both favourites get the same single step; only their names differ.
        for (String name : new String[] {"Wave", "Calm"}) {
            MassagePattern p = new MassagePattern();
            p.add(4, 6, 300);
            p.setName(name);
            assertTrue(p.save());
        }
        activity = Robolectric.buildActivity(PatternListActivity.class).setup().get();
        idle();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    private static void idle() {
        // Runs only tasks already due and does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ArrayList<String> rows() {
        ArrayList<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Pattern rows have a first text view; any child without one is read as a section
            // header and wrapped in brackets.
            TextView t = (TextView) v.findViewById(R.id.massage_pattern_list_context_1st_text);
            texts.add(t != null ? t.getText().toString()
                    : "[" + ((TextView) v.findViewById(R.id.list_header_title)).getText() + "]");
        }
        return texts;
    }

    private View row(String name) {
        // Returns null when no row shows that name, which lets the tests assert that a row is
        // gone.
        int i = rows().indexOf(name);
        return i < 0 ? null : list.getChildAt(i);
    }

    /** A tap, then a moment at a user's pace (the rename screen shows its keyboard after 0.1 s). */
    private void click(View v) {
        // Every tap waits 300 ms of clock, so the rename screen's keyboard, posted after 0.1 s, is
        // shown before the next step.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void listsPatternsAndInEditModeRenamesRefusesAUsedNameAndDeletes() {
        ArrayList<String> texts = rows();
        // Twelve rows: one header, eight built-in patterns, another header and the two favourites.
        assertEquals(12, texts.size());
        assertEquals("[" + activity.getString(R.string.massage_pattern_list_basic_text) + "]", texts.get(0));
        for (int i = 0; i < 8; i++) {
            // Relies on the eight built-in name strings having consecutive resource ids.
            assertEquals(activity.getString(R.string.massage_predefined_pattern1 + i), texts.get(1 + i));
        }
        assertEquals("[" + activity.getString(R.string.massage_pattern_list_favorite_text) + "]", texts.get(9));
        // Favourites are checked as a set because their order isn't fixed by the list.
        assertTrue(texts.subList(10, 12).containsAll(Arrays.asList("Wave", "Calm")));

        // edit mode: built-in rows are greyed, Back hides, Edit reads OK
        Button edit = (Button) activity.findViewById(R.id.title_edit_button);
        click(edit);
        assertEquals(activity.getString(R.string.ok_button_text), edit.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.title_prev_button).getVisibility());
        assertFalse(row(activity.getString(R.string.massage_predefined_pattern1))
                .findViewById(R.id.massage_pattern_list_context_1st_text).isEnabled());

        // a tap on a favourite's name opens rename; a name already used (any case) is refused
        click(row("Calm").findViewById(R.id.massage_pattern_list_context_1st_text));
        assertEquals(activity.getString(R.string.massage_pattern_rename_text), title());
        EditText name = (EditText) activity.findViewById(R.id.pattern_rename_edit);
        assertEquals("Calm", name.getText().toString());
        // Calm is renamed to WAVE, which matches Wave in a different case and is refused. The
        // rename screen closes, the title returns to the list's, and both files stay in place.
        name.setText("WAVE");
        click(edit);
        assertEquals(activity.getString(R.string.airbee_file_same_name_exist_text), ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.pattern_rename_edit));
        assertEquals(activity.getString(R.string.massage_pattern_list_title_text), title());
        assertTrue(new File(dir, "Calm.xml").exists() && new File(dir, "Wave.xml").exists());

        click(row("Calm").findViewById(R.id.pattern_list_context_rename_image));
        ((EditText) activity.findViewById(R.id.pattern_rename_edit)).setText(" Sea ");
        click(edit);
        assertTrue(new File(dir, "Sea.xml").exists());
        assertFalse(new File(dir, "Calm.xml").exists());
        assertNotNull(row("Sea"));

        // the bar opens the row's delete button, which deletes the file and the row
        View sea = row("Sea");
        // The delete button opens only after the bar image is tapped; the delete removes both the
        // file and the row, leaving eleven rows.
        click(sea.findViewById(R.id.pattern_list_context_bar_image));
        View delete = sea.findViewById(R.id.pattern_list_context_delete_image);
        assertEquals(View.VISIBLE, delete.getVisibility());
        click(delete);
        assertFalse(new File(dir, "Sea.xml").exists());
        assertNull(row("Sea"));
        assertEquals(11, rows().size());

        // The second edit click, outside a rename, leaves edit mode and brings the Back button
        // back.
        click(edit);
        assertEquals(activity.getString(R.string.edit_button_text), edit.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_prev_button).getVisibility());
    }

    @Test
    public void aRowRecycledForAnotherFavouriteClosesItsDeleteButton() {
        click(activity.findViewById(R.id.title_edit_button));
        View wave = row("Wave");
        click(wave.findViewById(R.id.pattern_list_context_bar_image));
        View delete = wave.findViewById(R.id.pattern_list_context_delete_image);
        assertEquals(View.VISIBLE, delete.getVisibility());

        // scrolled away, Wave's row is reused for Calm: Calm's delete is not open
        PatternListAdapter adapter = (PatternListAdapter) list.getAdapter();
        // The adapter hands back the same view it was given for Calm's position, and that binding
        // closes the delete button left open for Wave, so the adapter no longer counts a tap on it
        // as a delete.
        assertEquals(wave, adapter.getView(rows().indexOf("Calm"), wave, list));
        assertEquals(View.GONE, delete.getVisibility());
        assertFalse(adapter.isClickOnDeleteButton(delete));
    }
}
