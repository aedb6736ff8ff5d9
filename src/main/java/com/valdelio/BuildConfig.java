package com.valdelio;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
