package uk.vallevan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
