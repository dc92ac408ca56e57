/*
 * Picks the languages and engine for each direction of translation. The incoming target and the
 * outgoing source both come from resolveOwnLanguage. The outgoing target and engine first check
 * the contact's TranslationPreferenceStore entry. If that gives nothing, they fall back to
 * ContactLocaleInfo's current code or the global engine. isSameLanguageFamily lets callers skip
 * translation when the two sides share a primary subtag.
 */
package com.ralmefen.watranschat.xposed.utils;

import android.app.Application;
import android.text.TextUtils;

import com.ralmefen.watranschat.membership.SharedPreferencesHelper;
import com.ralmefen.watranschat.xposed.core.components.FMessageWpp;
import com.ralmefen.watranschat.xposed.features.ContactLocaleInfo;

import java.util.Locale;

/**
 * 决定翻译的源语言、目标语言和引擎：自己的语言来自会员中心（默认设备语言），
 * 对方的语言来自联系人偏好，否则按号码推断的国家语言。
 */
public final class TranslationLanguageHelper {

    private TranslationLanguageHelper() {
    }

    /** 来信翻译成自己的语言。 */
    public static String resolveIncomingTargetLanguage() {
        return resolveOwnLanguage();
    }

    /** 发出的消息按自己的语言书写。 */
    public static String resolveOutgoingSourceLanguage() {
        return resolveOwnLanguage();
    }

    /** 联系人设了“不翻译”时返回 ""，调用方据此原样发送。 */
    public static String resolveOutgoingTargetLanguage(FMessageWpp.UserJid userJid) {
        // A null jid skips the per-contact lookup, and the result then rests only on
        // ContactLocaleInfo.
        if (userJid != null) {
            TranslationPreferenceStore.Preference pref = TranslationPreferenceStore.getPreference(userJid);
            if (pref.skipTranslation()) {
                return "";
            }
            if (!TextUtils.isEmpty(pref.language())) {
                return pref.language();
            }
        }
        String code = ContactLocaleInfo.getCurrentLanguageCode();
        return TextUtils.isEmpty(code) ? "" : code;
    }

    /**
     * A contact's own engine wins unless it is AUTO. Otherwise the global engine is returned, and
     * that may itself be AUTO, so callers still need a final fallback.
     */
    public static TranslationEngine resolveOutgoingEngine(FMessageWpp.UserJid userJid) {
        if (userJid != null) {
            TranslationEngine engine = TranslationPreferenceStore.getPreference(userJid).engine();
            if (engine != TranslationEngine.AUTO) {
                return engine;
            }
        }
        return TranslationGlobalEngineBridge.getGlobalEngine(Utils.getApplication());
    }

    /**
     * 主语言子标签相同（忽略大小写，如 zh-CN / zh-TW）即视为同一语言；
     * b 为空表示没有可译的目标，也当作相同。
     */
    public static boolean isSameLanguageFamily(String a, String b) {
        // b is checked first, so (null, null) counts as the same language, while ("", "en") does
        // not.
        if (TextUtils.isEmpty(b)) {
            return true;
        }
        if (TextUtils.isEmpty(a)) {
            return false;
        }
        return primarySubtag(a).equalsIgnoreCase(primarySubtag(b));
    }

    /** 主语言子标签："zh-CN"、"zh_TW" -> "zh"。 */
    static String primarySubtag(String code) {
        // Callers must pass a non-null code; isSameLanguageFamily guarantees this.
        String c = code.trim();
        int cut = c.length();
        int dash = c.indexOf('-');
        int underscore = c.indexOf('_');
        if (dash >= 0) cut = dash;
        // The earlier of '-' and '_' ends the subtag. For "zh_Hant-TW", dash is 7 and underscore
        // is 2, so cut becomes 2 and the result is "zh". With neither separator, the whole trimmed
        // code is kept.
        if (underscore >= 0 && underscore < cut) cut = underscore;
        return c.substring(0, cut);
    }

    private static String resolveOwnLanguage() {
        Application app = Utils.getApplication();
        if (app != null) {
            String own = new SharedPreferencesHelper(app).getOwnLanguage();
            if (!TextUtils.isEmpty(own)) {
                return own;
            }
        }
        // toLanguageTag gives a hyphenated tag such as "zh-CN", which primarySubtag can split.
        return Locale.getDefault().toLanguageTag();
    }
}
