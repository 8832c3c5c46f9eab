package com.melveto.calleridannouncer.callernamespeaker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
