/*
 * Abstract base for every hook feature. FeatureLoader builds each subclass with the host class
 * loader and the module settings, then calls doHook once. Subclasses tag all of their log output
 * with getPluginName.
 */
package com.ralmefen.watranschat.xposed.core;

import androidx.annotation.NonNull;

import com.ralmefen.watranschat.BuildConfig;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;

/**
 * 所有功能的基类：持有宿主的 ClassLoader 和模块设置，由 FeatureLoader 构造后调用 doHook()。
 */
public abstract class Feature {

    protected final ClassLoader classLoader;
    protected final XSharedPreferences prefs;

    public Feature(@NonNull ClassLoader classLoader, @NonNull XSharedPreferences prefs) {
        this.classLoader = classLoader;
        this.prefs = prefs;
    }

    /**
     * Installs the feature's hooks. Any Throwable thrown here is caught and logged by
     * FeatureLoader, which then moves on to the next feature.
     */
    public abstract void doHook() throws Throwable;

    @NonNull
    public abstract String getPluginName();

    public void log(String message) {
        XposedBridge.log("[" + getPluginName() + "] " + message);
    }

    // Debug output stays out of release builds, where these calls sit on hot paths like setText.
    public void logDebug(String message) {
        if (BuildConfig.DEBUG) log(message);
    }

    public void logDebug(String message, Throwable t) {
        if (!BuildConfig.DEBUG) return;
        log(message + ": " + t);
        XposedBridge.log(t);
    }
}
