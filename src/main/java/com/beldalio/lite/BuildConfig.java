package com.beldalio.lite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
