package com.zenrarex.android.airbee.parser;

// SKELETON: to be filled
public class AirbeeXMLWriter {
    public static String write(int[] pattern, int count, int patternId) { return null; }
}
