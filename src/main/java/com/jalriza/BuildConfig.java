package com.jalriza;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
