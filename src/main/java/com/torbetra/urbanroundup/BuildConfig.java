package com.torbetra.urbanroundup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
