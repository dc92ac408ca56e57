package com.ralmefen.watranschat.membership;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 会员中心的持久化数据：登录状态、会员信息、服务器下发的密钥与全局翻译设置。
 * 保存在宿主应用自己的 SharedPreferences 文件里，因为模块运行在宿主进程内。
 */
public class SharedPreferencesHelper {

    private static final String FILE = "watranschat_membership";

    private static final String KEY_TOKEN = "login_token";
    private static final String KEY_EMAIL = "login_email";
    private static final String KEY_PLAN = "plan";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_AUDIO_KEY = "audio_transcription_api_key";
    private static final String KEY_DEEPSEEK_KEY = "deepseek_api_key";
    private static final String KEY_VOLC_DEEPSEEK_KEY = "volc_deepseek_api_key";
    private static final String KEY_GLOBAL_ENGINE = "global_engine";
    private static final String KEY_OWN_LANGUAGE = "own_language";
    private static final String KEY_AUTO_SEND = "auto_send_translation";
    private static final String KEY_DEEPL_KEY = "deepl_api_key";
    private static final String KEY_AI_CHAT_SERVER = "ai_chat_server";

    private final SharedPreferences sp;

    public SharedPreferencesHelper(Context context) {
        sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // --- 登录与会员（只由会员服务器的应答写入）

    public String getLoginToken() {
        return getString(KEY_TOKEN);
    }

    public String getLoginEmail() {
        return getString(KEY_EMAIL);
    }

    public String getPlan() {
        return getString(KEY_PLAN);
    }

    /** 到期时间（epoch 毫秒），0 表示没有订阅 */
    public long getExpiresAt() {
        return sp.getLong(KEY_EXPIRES_AT, 0L);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getLoginToken());
    }

    public void saveLogin(String token, String email) {
        sp.edit().putString(KEY_TOKEN, token).putString(KEY_EMAIL, email).apply();
    }

    /** 一次写入服务器返回的会员状态和密钥；服务器没给的密钥被清除 */
    public void saveMembership(String plan, long expiresAt, String audioKey, String deepseekKey,
            String volcDeepseekKey) {
        SharedPreferences.Editor e = sp.edit();
        put(e, KEY_PLAN, plan);
        e.putLong(KEY_EXPIRES_AT, expiresAt);
        put(e, KEY_AUDIO_KEY, audioKey);
        put(e, KEY_DEEPSEEK_KEY, deepseekKey);
        put(e, KEY_VOLC_DEEPSEEK_KEY, volcDeepseekKey);
        e.apply();
    }

    /** 退出登录：令牌、会员信息和服务器密钥全部清除，邮箱留作下次登录的预填 */
    public void clearLogin() {
        sp.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_PLAN)
                .remove(KEY_EXPIRES_AT)
                .remove(KEY_AUDIO_KEY)
                .remove(KEY_DEEPSEEK_KEY)
                .remove(KEY_VOLC_DEEPSEEK_KEY)
                .apply();
    }

    public String getDeepseekApiKey() {
        return getString(KEY_DEEPSEEK_KEY);
    }

    public String getVolcDeepseekApiKey() {
        return getString(KEY_VOLC_DEEPSEEK_KEY);
    }

    public String getAudioTranscriptionApiKey() {
        return getString(KEY_AUDIO_KEY);
    }

    public void setAudioTranscriptionApiKey(String key) {
        putAndApply(KEY_AUDIO_KEY, key);
    }

    // --- 全局翻译设置

    /** TranslationEngine 的名字，未设置时为 null */
    public String getGlobalEngine() {
        return getString(KEY_GLOBAL_ENGINE);
    }

    public void setGlobalEngine(String engineName) {
        putAndApply(KEY_GLOBAL_ENGINE, engineName);
    }

    /** 自己的语言代码（如 zh-CN），未设置时为 null */
    public String getOwnLanguage() {
        return getString(KEY_OWN_LANGUAGE);
    }

    public void setOwnLanguage(String code) {
        putAndApply(KEY_OWN_LANGUAGE, code);
    }

    public boolean isAutoSendTranslation() {
        return sp.getBoolean(KEY_AUTO_SEND, false);
    }

    public void setAutoSendTranslation(boolean enabled) {
        sp.edit().putBoolean(KEY_AUTO_SEND, enabled).apply();
    }

    public String getDeepLApiKey() {
        return getString(KEY_DEEPL_KEY);
    }

    public void setDeepLApiKey(String key) {
        putAndApply(KEY_DEEPL_KEY, key);
    }

    // --- AI 聊天机器人

    public String getAiChatServer() {
        return getString(KEY_AI_CHAT_SERVER);
    }

    public void setAiChatServer(String server) {
        putAndApply(KEY_AI_CHAT_SERVER, server);
    }

    // --- helpers

    /** 空串与缺省一样读作 null，调用方只需判断一种情况 */
    private String getString(String key) {
        String v = sp.getString(key, null);
        return TextUtils.isEmpty(v) ? null : v;
    }

    private void putAndApply(String key, String value) {
        SharedPreferences.Editor e = sp.edit();
        put(e, key, value);
        e.apply();
    }

    /** null 或空串即删除该键 */
    private static void put(SharedPreferences.Editor e, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            e.remove(key);
        } else {
            e.putString(key, value);
        }
    }
}
