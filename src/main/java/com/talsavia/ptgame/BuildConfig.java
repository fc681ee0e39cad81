package com.talsavia.ptgame;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
