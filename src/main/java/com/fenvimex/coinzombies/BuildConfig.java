package com.fenvimex.coinzombies;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
