package ru.dalbefen.reidmobile;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
