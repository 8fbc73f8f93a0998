/*
 * Pull-parses XML from the stream, keeps the root's vibration mode in this object and copies each
 * item's three attributes into consecutive slots of the caller's array. Values are converted by
 * PatternItem's setters. parse() must run before getVibMode(), which returns 0 until a pattern
 * element has been read.
 */
package com.zenrarex.android.airbee.parser;

import android.util.Xml;

import com.zenrarex.android.airbee.massage.PatternItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;

/**
 * Reads a pattern written by AirbeeXMLWriter back into (speed, intensity, duration) triples and
 * its vibration mode. Malformed XML or numbers throw.
 */
public class MassagePatternParser {
    private final InputStream mInputStream;
    private int mVibMode;

    public MassagePatternParser(InputStream is) {
        mInputStream = is;
    }

    /**
     * Fills pattern with the steps and returns their number. A file without steps throws, so a
     * caller never plays what an earlier pattern left in the array.
     */
    public int parse(int[] pattern) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(mInputStream, null);

        int count = 0;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // Tags are matched by name only, at any depth, so a second pattern element
                // overwrites the vibration mode.
                if (AirbeeXMLWriter.TAG_PATTERN.equals(tag)) {
                    PatternItem header = new PatternItem();
                    header.setVibMode(parser.getAttributeValue(null, AirbeeXMLWriter.ATTR_VIB_MODE));
                    mVibMode = header.mVibMode;
                } else if (AirbeeXMLWriter.TAG_ITEM.equals(tag)) {
                    PatternItem item = new PatternItem();
                    item.setSpeed(parser.getAttributeValue(null, AirbeeXMLWriter.ATTR_SPEED));
                    item.setIntensity(parser.getAttributeValue(null, AirbeeXMLWriter.ATTR_INTENSITY));
                    item.setDuration(parser.getAttributeValue(null, AirbeeXMLWriter.ATTR_DURATION));
                    // The array must hold three slots per item, so a file with 10 items needs 30
                    // entries; otherwise ArrayIndexOutOfBoundsException ends the parse.
                    pattern[count * 3] = item.mSpeed;
                    pattern[count * 3 + 1] = item.mIntensity;
                    pattern[count * 3 + 2] = item.mDuration;
                    count++;
                }
            }
            eventType = parser.next();
        }

        if (count == 0) {
            throw new XmlPullParserException("no pattern steps");
        }
        return count;
    }

    public int getVibMode() {
        return mVibMode;
    }
}
