package com.elrono.print.service;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
