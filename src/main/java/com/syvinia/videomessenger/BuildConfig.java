package com.syvinia.videomessenger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
