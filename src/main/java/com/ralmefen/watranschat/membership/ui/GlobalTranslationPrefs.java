package com.ralmefen.watranschat.membership.ui;

import android.app.Application;
import android.text.TextUtils;

import com.ralmefen.watranschat.membership.SharedPreferencesHelper;
import com.ralmefen.watranschat.xposed.core.WppCore;
import com.ralmefen.watranschat.xposed.utils.TranslationEngine;
import com.ralmefen.watranschat.xposed.utils.TranslationGlobalEngineBridge;
import com.ralmefen.watranschat.xposed.utils.Utils;

import org.json.JSONObject;

import de.robv.android.xposed.XposedBridge;

/**
 * 会员中心里的全局翻译设置，供各翻译功能静态读取（宿主应用的 SharedPreferencesHelper）。
 * 字体颜色单独存在 WppCore 的私有 JSON 里，AutoTranslateMessages 直接读那里。
 */
public final class GlobalTranslationPrefs {

    private static final String COLOR_PREF_KEY = "translation_text_color_pref";

    private GlobalTranslationPrefs() {}

    /** 已保存的翻译字体颜色 "#RRGGBB"，未设置时为 "" */
    public static String getTranslationTextColorHex() {
        try {
            JSONObject pref = WppCore.getPrivJSON(COLOR_PREF_KEY, new JSONObject());
            if (pref.has("color")) {
                return String.format("#%06X", pref.getInt("color") & 0xFFFFFF);
            }
        } catch (Exception e) {
            XposedBridge.log("[GlobalTranslationPrefs] read color failed: " + e.getMessage());
        }
        return "";
    }

    public static void setTranslationTextColor(int argb) {
        try {
            WppCore.setPrivJSON(COLOR_PREF_KEY, new JSONObject().put("color", argb));
        } catch (Exception e) {
            XposedBridge.log("[GlobalTranslationPrefs] save color failed: " + e.getMessage());
        }
    }

    /** 用户自己填写的 DeepL 密钥 */
    public static String getDeepLApiKey() {
        SharedPreferencesHelper h = helper();
        return h == null ? null : h.getDeepLApiKey();
    }

    /** 会员服务器为专业版下发的 Deepseek 密钥 */
    public static String getDeepseekApiKey() {
        SharedPreferencesHelper h = helper();
        return h == null ? null : h.getDeepseekApiKey();
    }

    public static String getVolcDeepseekApiKey() {
        SharedPreferencesHelper h = helper();
        return h == null ? null : h.getVolcDeepseekApiKey();
    }

    /** 本地存有任一专业版密钥（密钥只来自会员服务器的应答） */
    public static boolean isProMemberByKey() {
        return !TextUtils.isEmpty(getDeepseekApiKey()) || !TextUtils.isEmpty(getVolcDeepseekApiKey());
    }

    public static boolean isAutoSendTranslationEnabled() {
        SharedPreferencesHelper h = helper();
        return h != null && h.isAutoSendTranslation();
    }

    /**
     * 把偏好引擎换成当前能用的引擎：AUTO 取全局引擎（都没设置时用 GOOGLE_WEB）；
     * Deepseek 系列需要专业版密钥，DeepL 需要用户密钥，不满足时退回 GOOGLE_WEB。
     */
    public static TranslationEngine resolveAllowedEngine(TranslationEngine engine) {
        if (engine == null || engine == TranslationEngine.AUTO) {
            engine = TranslationGlobalEngineBridge.getGlobalEngine(Utils.getApplication());
        }
        if (engine == TranslationEngine.AUTO) {
            return TranslationEngine.GOOGLE_WEB;
        }
        if ((engine == TranslationEngine.DEEPSEEK || engine == TranslationEngine.VOLC_DEEPSEEK)
                && !isProMemberByKey()) {
            return TranslationEngine.GOOGLE_WEB;
        }
        if (engine == TranslationEngine.DEEPL && TextUtils.isEmpty(getDeepLApiKey())) {
            return TranslationEngine.GOOGLE_WEB;
        }
        return engine;
    }

    private static SharedPreferencesHelper helper() {
        Application app = Utils.getApplication();
        return app == null ? null : new SharedPreferencesHelper(app);
    }
}
