package com.renravel.goodhousekeeping;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
