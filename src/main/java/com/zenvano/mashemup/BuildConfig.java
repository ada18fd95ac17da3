package com.zenvano.mashemup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
