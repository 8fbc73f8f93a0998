/*
 * Checks that MassagePatternParser reads back what AirbeeXMLWriter writes and rejects input it
 * cannot use. Each step fills three consecutive slots of the caller's int array. parse returns the
 * step count and leaves every slot after the last step untouched. getVibMode reports the mode
 * parsed from the same input, so it is read only after parse.
 */
package com.zenrarex.android.airbee.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MassagePatternParserTest {

    /**
     * Makes a new parser for each input, because each parser reads from its own stream.
     */
    private static MassagePatternParser parser(String xml) {
        return new MassagePatternParser(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    public void writtenStepsAndModeReadBackIntoTheSameSlots() throws Exception {
        // 499 steps, the most MassagePattern keeps, with values beyond 1..10 kept as they are
        int[] steps = new int[1500];
        // Fills slots 0 to 1496 with values from -2 to 20; for example, i=3 gives 21 % 23 - 2 =
        // 19, so negative values and values above 10 both go through the round trip.
        for (int i = 0; i < 499 * 3; i++) steps[i] = (i * 7) % 23 - 2;
        steps[1497] = 99;   // past count: not written
        String xml = AirbeeXMLWriter.write(steps, 499, 6);

        int[] read = new int[1500];
        // Sets every slot to -9 beforehand, so a slot the parser never writes is easy to spot.
        Arrays.fill(read, -9);
        MassagePatternParser p = parser(xml);
        assertEquals(499, p.parse(read));
        assertEquals(6, p.getVibMode());
        assertArrayEquals(Arrays.copyOf(steps, 1497), Arrays.copyOf(read, 1497));
        // With 499 steps the data ends at index 1496, so slot 1497 keeps its -9 and the 99 stored
        // there in steps never reaches the XML.
        assertEquals(-9, read[1497]);

        // a pattern recorded from scratch has mode 0
        p = parser(AirbeeXMLWriter.write(new int[] {3, 4, 250}, 1, 0));
        // Reuses the array from the first case, so only the first three slots are compared; the
        // slots after them still hold the earlier data.
        assertEquals(1, p.parse(read));
        assertEquals(0, p.getVibMode());
        assertArrayEquals(new int[] {3, 4, 250}, Arrays.copyOf(read, 3));
    }

    @Test
    public void unreadableOrEmptyPatternsThrow() {
        // Each entry must make parse throw: no steps, a speed that is not a number, an item with
        // no duration, and empty text.
        String[] bad = {
            // no steps: parse must not report 0 steps, the player would replay stale slots
            AirbeeXMLWriter.write(new int[3], 0, 2),
            "<pattern vibMode=\"0\"><item speed=\"x\" intensity=\"1\" duration=\"5\"/></pattern>",
            "<pattern vibMode=\"0\"><item speed=\"1\" intensity=\"1\"/></pattern>",
            "",
        };
        for (String xml : bad) {
            try {
                parser(xml).parse(new int[1500]);
                fail("parsed: " + xml);
            } catch (Exception expected) {
            }
        }
    }
}
