/*
 * Maps the engine name saved by the member center to a TranslationEngine. A null Application, a
 * missing name and an unrecognised name all become AUTO, so callers handle one fallback case.
 */
package com.ralmefen.watranschat.xposed.utils;

import android.app.Application;
import android.text.TextUtils;

import com.ralmefen.watranschat.membership.SharedPreferencesHelper;

import de.robv.android.xposed.XposedBridge;

/**
 * 读取会员中心保存的全局翻译引擎（按枚举名保存）。
 */
public final class TranslationGlobalEngineBridge {

    private TranslationGlobalEngineBridge() {
    }

    /** 未保存、名称未知或宿主应用尚未创建时返回 AUTO，由调用方决定回退引擎。 */
    public static TranslationEngine getGlobalEngine(Application app) {
        if (app == null) {
            return TranslationEngine.AUTO;
        }
        String name = new SharedPreferencesHelper(app).getGlobalEngine();
        if (TextUtils.isEmpty(name)) {
            return TranslationEngine.AUTO;
        }
        try {
            // valueOf needs an exact, case-sensitive constant name, so a lowercase name lands in
            // the catch below and is logged.
            return TranslationEngine.valueOf(name);
        } catch (IllegalArgumentException e) {
            XposedBridge.log("[TranslationGlobalEngineBridge] Unknown engine name: " + name);
            return TranslationEngine.AUTO;
        }
    }
}
