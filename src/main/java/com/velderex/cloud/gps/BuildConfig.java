package com.velderex.cloud.gps;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
