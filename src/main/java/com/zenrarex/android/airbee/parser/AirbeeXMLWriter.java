/*
 * Serializes a flat array of step triples into an XML string with XmlSerializer: one root element
 * carries the vibration mode, and one empty child element holds each step, with every value
 * written as decimal text. The tag and attribute names are package-visible so that
 * MassagePatternParser matches exactly these names.
 */
package com.zenrarex.android.airbee.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes a massage pattern as XML: a pattern element holding the vibration mode, with one item
 * element (speed, intensity, duration in ms) per step. MassagePatternParser reads it back.
 */
public class AirbeeXMLWriter {
    static final String TAG_PATTERN = "pattern";
    static final String TAG_ITEM = "item";
    static final String ATTR_VIB_MODE = "vibMode";
    static final String ATTR_SPEED = "speed";
    static final String ATTR_INTENSITY = "intensity";
    static final String ATTR_DURATION = "duration";

    /**
     * pattern holds count (speed, intensity, duration) triples; patternId is the vibration mode.
     */
    public static String write(int[] pattern, int count, int patternId) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Declares UTF-8 and standalone in the header; the StringWriter holds characters, so
            // the encoding only matters once the string is stored as bytes.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_PATTERN);
            serializer.attribute(null, ATTR_VIB_MODE, String.valueOf(patternId));
            // Step i sits at indexes 3i, 3i+1 and 3i+2, so a count of 2 needs at least 6 entries.
            // A count of 0 writes a pattern with no items, which the parser then rejects.
            for (int i = 0; i < count; i++) {
                serializer.startTag(null, TAG_ITEM);
                serializer.attribute(null, ATTR_SPEED, String.valueOf(pattern[i * 3]));
                serializer.attribute(null, ATTR_INTENSITY, String.valueOf(pattern[i * 3 + 1]));
                serializer.attribute(null, ATTR_DURATION, String.valueOf(pattern[i * 3 + 2]));
                serializer.endTag(null, TAG_ITEM);
            }
            serializer.endTag(null, TAG_PATTERN);
            serializer.endDocument();
        } catch (IOException e) {
            // A StringWriter does not fail.
            throw new RuntimeException(e);
        }
        return writer.toString();
    }
}
