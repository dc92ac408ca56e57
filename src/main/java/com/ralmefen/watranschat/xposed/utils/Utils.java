/*
 * Static helpers shared by the module: the host Application, resource lookup, toasts, background
 * executors and dp conversion. Most of them read the Application from FeatureLoader.mApp through
 * getApplication. That field must be set before those methods are called, and the executors and
 * main Handler are created once, when the class loads.
 */
package com.ralmefen.watranschat.xposed.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ralmefen.watranschat.xposed.core.FeatureLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.robv.android.xposed.XSharedPreferences;

/**
 * 模块共用的小工具：宿主 Application、资源 id、Toast、后台线程池、dp 换算。
 */
public final class Utils {

    public static XSharedPreferences xprefs;

    // Small fixed pool for short background jobs (lookups, transcription uploads); network
    // translations use the cached pool so many rows on screen don't queue behind each other.
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static final ExecutorService cachedExecutor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Utils() {
    }

    public static Application getApplication() {
        return FeatureLoader.mApp;
    }

    /** 按名称查宿主的资源 id（宿主的 id 随版本变化，不能写死），找不到时为 0。 */
    public static int getID(@NonNull String name, @NonNull String type) {
        Application app = getApplication();
        // getIdentifier looks up by name in the host package at runtime and returns 0 when no such
        // resource exists.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    public static void showToast(String message, int length) {
        Application app = getApplication();
        // The Application is read on the calling thread, and the Toast is built and shown on the
        // main looper, so this may be called from any thread, including executor tasks.
        mainHandler.post(() -> Toast.makeText(app, message, length).show());
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static ExecutorService getExecutorCachedService() {
        return cachedExecutor;
    }

    public static int dipToPixels(int dip) {
        // applyDimension multiplies by the display density and the cast truncates: 10 dp at
        // density 2.625 gives 26.25, returned as 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getApplication().getResources().getDisplayMetrics());
    }
}
