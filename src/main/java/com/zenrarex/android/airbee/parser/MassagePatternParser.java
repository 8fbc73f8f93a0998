package com.zenrarex.android.airbee.parser;

import java.io.InputStream;

// SKELETON: to be filled
public class MassagePatternParser {
    public MassagePatternParser(InputStream is) {}
    public int parse(int[] pattern) throws Exception { return 0; }
    public int getVibMode() { return 0; }
}
