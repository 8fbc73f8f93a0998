package com.zenrarex.android.airbee;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
