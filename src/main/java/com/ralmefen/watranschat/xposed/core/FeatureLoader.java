/*
 * Defers feature loading until the host has a Context. start stores the settings for Utils and
 * hooks Instrumentation.callApplicationOnCreate. After the first Application's onCreate returns,
 * the hook records that Application in mApp, starts WppCore's activity tracking, and then builds
 * and hooks each feature in a fixed order. WppCore and the features read mApp, so nothing that
 * uses it may run before that hook fires.
 */
package com.ralmefen.watranschat.xposed.core;

import android.app.Application;
import android.app.Instrumentation;

import androidx.annotation.NonNull;

import com.ralmefen.watranschat.xposed.features.AutoTranscribeVoiceMessages;
import com.ralmefen.watranschat.xposed.features.AutoTranslateMessages;
import com.ralmefen.watranschat.xposed.features.AutoTranslateOutgoingMessages;
import com.ralmefen.watranschat.xposed.features.ContactLocaleInfo;
import com.ralmefen.watranschat.xposed.features.ContactTranslationPreferences;
import com.ralmefen.watranschat.xposed.features.ConversationListLocaleInfo;
import com.ralmefen.watranschat.xposed.features.MembershipCenterButton;
import com.ralmefen.watranschat.xposed.utils.Utils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

/**
 * 等宿主 Application 创建后再加载各功能：功能需要 Context（资源 id、数据库、SharedPreferences）。
 */
public final class FeatureLoader {

    /** 宿主的 Application，onCreate 之后才有值。 */
    public static Application mApp;

    /**
     * Matches the features' two-argument constructors, so the array below can list them as
     * constructor references.
     */
    private interface FeatureFactory {
        Feature create(ClassLoader loader, XSharedPreferences prefs);
    }

    private FeatureLoader() {
    }

    public static void start(@NonNull ClassLoader loader, @NonNull XSharedPreferences prefs) {
        // Set before the hook is installed, so Utils already holds the settings when any feature
        // is constructed.
        Utils.xprefs = prefs;
        XposedHelpers.findAndHookMethod(Instrumentation.class, "callApplicationOnCreate", Application.class,
                new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        // Only the first Application counts; the features hook once per process.
                        if (mApp != null) return;
                        mApp = (Application) param.args[0];
                        XposedBridge.log("[FeatureLoader] Application created: " + mApp.getPackageName());
                        // WppCore is initialised before any feature loads, so a feature
                        // constructor or doHook can already call its methods and register
                        // listeners.
                        WppCore.initialize(mApp);
                        loadFeatures(loader, prefs);
                    }
                });
    }

    private static void loadFeatures(ClassLoader loader, XSharedPreferences prefs) {
        // Features are built and hooked in the order listed here. A constructor that throws is
        // caught and logged just like a failing doHook.
        FeatureFactory[] factories = {
                AutoTranslateMessages::new,
                AutoTranslateOutgoingMessages::new,
                ContactLocaleInfo::new,
                ConversationListLocaleInfo::new,
                ContactTranslationPreferences::new,
                AutoTranscribeVoiceMessages::new,
                MembershipCenterButton::new,
        };
        // One failing feature (changed host, missing view) must not keep the others from loading.
        for (FeatureFactory factory : factories) {
            try {
                Feature feature = factory.create(loader, prefs);
                feature.doHook();
                XposedBridge.log("[FeatureLoader] Loaded " + feature.getPluginName());
            } catch (Throwable t) {
                XposedBridge.log("[FeatureLoader] Feature failed to load: " + t);
                XposedBridge.log(t);
            }
        }
    }
}
