package com.quavenix.robinmanage;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
