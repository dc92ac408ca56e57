/*
 * Stores one JSON object per contact, holding a language, an engine name and a skip flag, and
 * reads it back as an immutable Preference. getPreference never throws on bad stored data. A
 * missing key or malformed JSON gives defaults, and an unknown engine name gives AUTO. Every
 * method goes through prefs(), which needs the host Application, and key(), which needs a non-null
 * userJid.
 */
package com.ralmefen.watranschat.xposed.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralmefen.watranschat.xposed.core.components.FMessageWpp;

import de.robv.android.xposed.XposedBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个联系人的翻译偏好（目标语言、引擎、是否不翻译），保存在宿主应用的
 * SharedPreferences "watranschat_contact_prefs" 中，键为联系人的原始 jid，值为 JSON。
 */
public final class TranslationPreferenceStore {

    private static final String PREFS_NAME = "watranschat_contact_prefs";
    private static final String FIELD_LANGUAGE = "language";
    private static final String FIELD_ENGINE = "engine";
    private static final String FIELD_SKIP = "skip";

    private TranslationPreferenceStore() {
    }

    /** 联系人的翻译偏好；language() 为空串表示未指定语言，engine() 从不为 null。 */
    public static final class Preference {
        private final String language;
        private final TranslationEngine engine;
        private final boolean skipTranslation;

        public Preference(String language, TranslationEngine engine, boolean skipTranslation) {
            // Nulls are normalised here, so readers of a Preference never need null checks.
            this.language = language == null ? "" : language;
            this.engine = engine == null ? TranslationEngine.AUTO : engine;
            this.skipTranslation = skipTranslation;
        }

        /** 无语言、跟随全局引擎、不跳过翻译。 */
        public static Preference defaults() {
            return new Preference("", TranslationEngine.AUTO, false);
        }

        public String language() {
            return language;
        }

        public TranslationEngine engine() {
            return engine;
        }

        public boolean skipTranslation() {
            return skipTranslation;
        }
    }

    public static Preference getPreference(FMessageWpp.UserJid userJid) {
        // A null default lets an absent key skip JSON parsing entirely.
        String json = prefs().getString(key(userJid), null);
        if (json == null) {
            return Preference.defaults();
        }
        try {
            JSONObject obj = new JSONObject(json);
            TranslationEngine engine;
            try {
                // optString supplies "AUTO" when the field is missing. A present but unknown name
                // throws from valueOf and is caught here, so one bad engine still keeps the saved
                // language and skip flag.
                engine = TranslationEngine.valueOf(obj.optString(FIELD_ENGINE, TranslationEngine.AUTO.name()));
            } catch (IllegalArgumentException e) {
                engine = TranslationEngine.AUTO;
            }
            // Each missing field falls back on its own, so a record holding only {"skip":true}
            // still gives a skipping preference.
            return new Preference(obj.optString(FIELD_LANGUAGE, ""), engine, obj.optBoolean(FIELD_SKIP, false));
        } catch (JSONException e) {
            // Malformed JSON discards the whole record in favour of defaults, but the bad value
            // stays stored.
            XposedBridge.log("[TranslationPreferenceStore] Bad saved preference for " + key(userJid) + ": " + e.getMessage());
            return Preference.defaults();
        }
    }

    public static boolean hasSavedPreference(FMessageWpp.UserJid userJid) {
        // Checks only for the key, so this is true even when the stored JSON is malformed.
        return prefs().contains(key(userJid));
    }

    public static void save(FMessageWpp.UserJid userJid, Preference preference) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(FIELD_LANGUAGE, preference.language());
            obj.put(FIELD_ENGINE, preference.engine().name());
            obj.put(FIELD_SKIP, preference.skipTranslation());
        } catch (JSONException e) {
            // 只放字符串和布尔值，不会发生
            throw new IllegalStateException(e);
        }
        // apply() writes to disk asynchronously. The in-memory SharedPreferences is updated at
        // once, so a following getPreference sees the new value.
        prefs().edit().putString(key(userJid), obj.toString()).apply();
        XposedBridge.log("[TranslationPreferenceStore] Saved " + key(userJid) + " -> " + obj);
    }

    public static void clear(FMessageWpp.UserJid userJid) {
        prefs().edit().remove(key(userJid)).apply();
        XposedBridge.log("[TranslationPreferenceStore] Cleared " + key(userJid));
    }

    private static String key(FMessageWpp.UserJid userJid) {
        String raw = userJid.getUserRawString();
        // A null or empty raw string maps to the key "", so all such contacts share one entry.
        return TextUtils.isEmpty(raw) ? "" : raw;
    }

    private static SharedPreferences prefs() {
        Application app = Utils.getApplication();
        // Unlike TranslationGlobalEngineBridge, this does not check for a null Application, so
        // callers must run after it is set.
        return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
