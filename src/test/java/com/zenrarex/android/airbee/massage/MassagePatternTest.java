/*
 * Checks MassagePattern's file storage under Airbee/pattern on external storage, which each test
 * mounts first. A pattern is a list of three-int steps plus a name and a pattern id; save writes
 * it as XML named after the trimmed name, and loadList, load, rename and delete work on those
 * files by name. Built-in patterns come from string resources and are addressed by index, not by
 * file.
 */
package com.zenrarex.android.airbee.massage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.parser.AirbeeXMLWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** Save, list, load, rename and delete of patterns under external storage. */
@RunWith(RobolectricTestRunner.class)
public class MassagePatternTest {
    private Context context;
    private File dir;

    @Before
    public void mountStorage() {
        // External storage is mounted before every test; dir is the folder the tests expect saves
        // to land in, and it is not created here.
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), "Airbee/pattern");
    }

    private ArrayList<String> favourites() {
        ArrayList<String> names = new ArrayList<String>();
        // The false flag selects the saved favourites; the built-in test passes true and gets the
        // eight resource names instead.
        MassagePattern.loadList(context, names, false);
        return names;
    }

    @Test
    public void saveWritesNamedXmlNeverOverwritesAndLoadsBack() throws Exception {
        MassagePattern p = new MassagePattern();
        p.setName(" Wave ");
        // A named pattern with no steps is refused.
        assertFalse("no steps", p.save());
        p.add(5, 3, 400);
        p.add(10, 2, 1200);
        p.setPatternId(4);
        p.setName("   ");
        assertFalse("blank name", p.save());
        // Neither refused save created the folder.
        assertFalse(dir.exists());

        p.setName(" Wave ");
        assertTrue(p.save());
        assertTrue(new File(dir, "Wave.xml").isFile());
        p.add(1, 1, 50);
        // Saving under a name already on disk writes Wave(1).xml beside the first file, so
        // Wave.xml is not overwritten.
        assertTrue(p.save());
        assertTrue(new File(dir, "Wave(1).xml").isFile());
        // A non-XML file in the folder must not show up in the list.
        new FileOutputStream(new File(dir, "notes.txt")).close();
        assertEquals(new HashSet<String>(Arrays.asList("Wave", "Wave(1)")), new HashSet<String>(favourites()));

        MassagePattern q = new MassagePattern();
        assertTrue(q.load(context, "Wave"));
        assertEquals("Wave", q.getName());
        assertEquals(4, q.getPatternId());
        assertEquals(2, q.size());
        // Only the first six ints are compared because get may return a longer array. Each step is
        // three ints, and add's arguments appear in the same order.
        assertArrayEquals(new int[] {5, 3, 400, 10, 2, 1200}, Arrays.copyOf(q.get(), 6));
        assertTrue(q.load(context, "Wave(1)"));
        assertEquals(3, q.size());

        // a missing file and a file without steps do not load
        assertFalse(q.load(context, "Sea"));
        FileOutputStream os = new FileOutputStream(new File(dir, "Empty.xml"));
        os.write(AirbeeXMLWriter.write(new int[3], 0, 0).getBytes());
        os.close();
        assertFalse(q.load(context, "Empty"));
        // A failed load leaves the pattern with no steps.
        assertEquals(0, q.size());
    }

    @Test
    public void builtInPatternsAreTheEightNamesWithIdsOneToEight() {
        ArrayList<String> names = new ArrayList<String>();
        MassagePattern.loadList(context, names, true);
        assertEquals(8, names.size());
        assertEquals(context.getString(R.string.massage_predefined_pattern1), names.get(0));
        assertEquals(context.getString(R.string.massage_predefined_pattern8), names.get(7));

        MassagePattern p = new MassagePattern();
        // Loading by index 7 gives pattern id 8, so ids run one above the index; built-in patterns
        // carry no steps here.
        assertTrue(p.load(context, 7));
        assertEquals(8, p.getPatternId());
        assertEquals(names.get(7), p.getName());
        assertEquals(0, p.size());
    }

    @Test
    public void renameAndDeleteActOnTheFile() {
        MassagePattern p = new MassagePattern();
        p.add(2, 2, 100);
        p.setName("Wave");
        assertTrue(p.save());

        assertTrue(MassagePattern.rename("Wave", "Calm"));
        assertFalse(new File(dir, "Wave.xml").exists());
        assertEquals(Arrays.asList("Calm"), favourites());
        // Renaming a file that no longer exists returns false.
        assertFalse(MassagePattern.rename("Wave", "Sea"));

        assertTrue(MassagePattern.delete("Calm"));
        assertTrue(favourites().isEmpty());
        // A second delete of the same name returns false.
        assertFalse(MassagePattern.delete("Calm"));
    }
}
