package com.talrovan.ilo001;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
