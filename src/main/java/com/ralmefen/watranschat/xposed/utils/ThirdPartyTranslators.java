/*
 * Each public translate method builds one request for its service and sends it on the caller's
 * OkHttpClient through executeJson. It then pulls the text out of that service's reply shape, with
 * nonEmpty turning blank results into null. The two chat-completion engines share translateByChat
 * and differ only in URL, model and log name. The private helpers normalise language codes per
 * service and accept both "-" and "_" separators. Calls block; failures are logged and returned as
 * null rather than thrown.
 */
package com.ralmefen.watranschat.xposed.utils;

import android.text.TextUtils;

import de.robv.android.xposed.XposedBridge;

import java.io.IOException;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Yandex、DeepL、Deepseek 和火山方舟 Deepseek 的翻译调用：每个引擎一次 HTTPS 请求，
 * 返回译文；请求失败、缺少密钥或回答为空时返回 null，由调用方换下一个引擎。
 * 源语言 "auto"（或空）表示由服务自动识别。
 */
public final class ThirdPartyTranslators {

    /**
     * The host names are public, while the full request URLs are private and built from them.
     */
    public static final String YANDEX_HOST = "translate.yandex.net";
    public static final String DEEPL_FREE_HOST = "api-free.deepl.com";
    public static final String DEEPL_PRO_HOST = "api.deepl.com";
    public static final String DEEPSEEK_HOST = "api.deepseek.com";
    public static final String VOLC_ARK_HOST = "ark.cn-beijing.volces.com";

    private static final String YANDEX_URL = "https://" + YANDEX_HOST + "/api/v1/tr.json/translate?srv=tr-text";
    private static final String DEEPL_PATH = "/v2/translate";
    private static final String DEEPSEEK_URL = "https://" + DEEPSEEK_HOST + "/chat/completions";
    private static final String VOLC_ARK_URL = "https://" + VOLC_ARK_HOST + "/api/v3/chat/completions";

    private static final String DEEPSEEK_MODEL = "deepseek-chat";
    /** 方舟上的 Deepseek V3 模型 ID。 */
    private static final String VOLC_DEEPSEEK_MODEL = "deepseek-v3-250324";

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private ThirdPartyTranslators() {
    }

    /**
     * With a source given, lang is the source's and the target's primary subtags joined by "-".
     * With "auto" or an empty source, it is the target's primary subtag alone.
     */
    public static String translateYandex(OkHttpClient client, String text, String source, String target) {
        // Yandex 只认主语言码；只给目标语言时由服务识别源语言
        String lang = isAuto(source)
                ? TranslationLanguageHelper.primarySubtag(target)
                : TranslationLanguageHelper.primarySubtag(source) + "-" + TranslationLanguageHelper.primarySubtag(target);
        RequestBody body = new FormBody.Builder()
                .add("text", text)
                .add("lang", lang)
                .build();
        Request request = new Request.Builder().url(YANDEX_URL).post(body).build();
        try {
            JSONObject reply = executeJson(client, request, "Yandex");
            if (reply == null) {
                return null;
            }
            JSONArray texts = reply.optJSONArray("text");
            if (texts == null || texts.length() == 0) {
                return null;
            }
            // The entries of the reply's text array are joined without separators, and entries
            // that are not present add nothing.
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < texts.length(); i++) {
                out.append(texts.optString(i, ""));
            }
            return nonEmpty(out.toString());
        } catch (IOException | JSONException e) {
            XposedBridge.log("[ThirdPartyTranslators] Yandex failed: " + e.getMessage());
            return null;
        }
    }

    public static String translateDeepL(OkHttpClient client, String text, String source, String target,
                                        String apiKey) {
        if (TextUtils.isEmpty(apiKey)) {
            return null;
        }
        // The trimmed key is used both to choose the host and in the Authorization header.
        String key = apiKey.trim();
        // DeepL 免费版密钥以 ":fx" 结尾，只能用 api-free 主机
        String host = key.endsWith(":fx") ? DEEPL_FREE_HOST : DEEPL_PRO_HOST;
        try {
            JSONObject payload = new JSONObject();
            // The text array carries a single element, and only the first translation is read
            // back.
            payload.put("text", new JSONArray().put(text));
            payload.put("target_lang", deepLTarget(target));
            // The source goes out as an upper-cased primary subtag only when it is known; without
            // it the service detects the language.
            if (!isAuto(source)) {
                payload.put("source_lang", TranslationLanguageHelper.primarySubtag(source).toUpperCase(Locale.ROOT));
            }
            Request request = new Request.Builder()
                    .url("https://" + host + DEEPL_PATH)
                    .addHeader("Authorization", "DeepL-Auth-Key " + key)
                    .post(RequestBody.create(payload.toString(), JSON_MEDIA_TYPE))
                    .build();
            JSONObject reply = executeJson(client, request, "DeepL");
            if (reply == null) {
                return null;
            }
            JSONArray translations = reply.optJSONArray("translations");
            if (translations == null || translations.length() == 0) {
                return null;
            }
            return nonEmpty(translations.getJSONObject(0).optString("text", ""));
        } catch (IOException | JSONException e) {
            XposedBridge.log("[ThirdPartyTranslators] DeepL failed: " + e.getMessage());
            return null;
        }
    }

    public static String translateDeepseek(OkHttpClient client, String text, String source, String target,
                                           String apiKey) {
        return translateByChat(client, "Deepseek", DEEPSEEK_URL, DEEPSEEK_MODEL, text, source, target, apiKey);
    }

    public static String translateVolcDeepseek(OkHttpClient client, String text, String source, String target,
                                               String apiKey) {
        return translateByChat(client, "VolcDeepseek", VOLC_ARK_URL, VOLC_DEEPSEEK_MODEL, text, source, target, apiKey);
    }

    /** 火山翻译的语言码：zh-CN -> zh，繁体 -> zh-Hant，其余取主语言子标签。 */
    public static String normalizeVolcTargetLanguage(String language) {
        // Null or empty input is returned unchanged, so null stays null.
        if (TextUtils.isEmpty(language)) {
            return language;
        }
        if (isTraditionalChinese(language)) {
            return "zh-Hant";
        }
        return TranslationLanguageHelper.primarySubtag(language);
    }

    /** 两个聊天补全接口（OpenAI 格式）共用：系统提示要求只回复译文。 */
    private static String translateByChat(OkHttpClient client, String name, String url, String model,
                                          String text, String source, String target, String apiKey) {
        // Only null or empty is rejected here; the key is trimmed when the header is built.
        if (TextUtils.isEmpty(apiKey)) {
            return null;
        }
        String from = isAuto(source)
                ? "Detect the source language automatically."
                : "The source language is " + describe(source) + ".";
        // The instructions go in the system message and the user's text alone in the user message,
        // so the text is never mixed into the instructions.
        String system = "You are a translation engine. Translate the user's message into "
                + describe(target) + ". " + from
                + " Reply with the translation only: no explanations, notes, quotes or the original text."
                + " Keep emoji, line breaks, names and links as they are.";
        try {
            JSONObject payload = new JSONObject();
            payload.put("model", model);
            payload.put("messages", new JSONArray()
                    .put(new JSONObject().put("role", "system").put("content", system))
                    .put(new JSONObject().put("role", "user").put("content", text)));
            payload.put("temperature", 0.2);
            // A single non-streamed JSON reply is requested, since the code reads only
            // choices[0].message.content from one body.
            payload.put("stream", false);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + apiKey.trim())
                    .post(RequestBody.create(payload.toString(), JSON_MEDIA_TYPE))
                    .build();
            JSONObject reply = executeJson(client, request, name);
            if (reply == null) {
                return null;
            }
            JSONArray choices = reply.optJSONArray("choices");
            if (choices == null || choices.length() == 0) {
                return null;
            }
            JSONObject message = choices.getJSONObject(0).optJSONObject("message");
            return message == null ? null : nonEmpty(message.optString("content", ""));
        } catch (IOException | JSONException e) {
            XposedBridge.log("[ThirdPartyTranslators] " + name + " failed: " + e.getMessage());
            return null;
        }
    }

    /** 非 2xx 记录状态码并返回 null。 */
    private static JSONObject executeJson(OkHttpClient client, Request request, String name)
            throws IOException, JSONException {
        // The response is closed after its body is read. An empty 2xx body gives null, while
        // non-JSON text throws JSONException, which the translate methods catch and log.
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                XposedBridge.log("[ThirdPartyTranslators] " + name + " HTTP " + response.code() + ": " + abbreviate(body));
                return null;
            }
            return TextUtils.isEmpty(body) ? null : new JSONObject(body);
        }
    }

    /** DeepL 目标语言：中文与英语、葡语需要区分变体。 */
    private static String deepLTarget(String target) {
        // p is the primary subtag used for the switch; full is the whole normalised tag, used for
        // exact variant matches. When p is "en", only a full tag of en-gb gives "EN-GB" and
        // everything else "EN-US"; "pt" gives "PT-BR" unless the tag is exactly pt-pt.
        String p = TranslationLanguageHelper.primarySubtag(target).toLowerCase(Locale.ROOT);
        String full = target.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        switch (p) {
            case "zh":
                return isTraditionalChinese(target) ? "ZH-HANT" : "ZH-HANS";
            case "en":
                return full.equals("en-gb") ? "EN-GB" : "EN-US";
            case "pt":
                return full.equals("pt-pt") ? "PT-PT" : "PT-BR";
            default:
                return p.toUpperCase(Locale.ROOT);
        }
    }

    /** 提示词里用英文语言名加代码，模型更不容易误解。 */
    private static String describe(String code) {
        // A tag that yields an empty display name falls back to the raw code alone. Otherwise "de"
        // becomes "German (de)".
        String name = Locale.forLanguageTag(code.trim().replace('_', '-')).getDisplayName(Locale.ENGLISH);
        return TextUtils.isEmpty(name) ? code : name + " (" + code + ")";
    }

    private static boolean isTraditionalChinese(String language) {
        String l = language.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        // The tw, hk and mo region tags and any zh-hant script tag count as Traditional; "zh-CN"
        // and bare "zh" do not.
        return l.equals("zh-tw") || l.equals("zh-hk") || l.equals("zh-mo") || l.startsWith("zh-hant");
    }

    private static boolean isAuto(String source) {
        // The match is case-insensitive, so "AUTO" also means detect.
        return TextUtils.isEmpty(source) || "auto".equalsIgnoreCase(source);
    }

    private static String nonEmpty(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    private static String abbreviate(String s) {
        // Caps logged error bodies at 200 characters plus an ellipsis.
        return s.length() > 200 ? s.substring(0, 200) + "…" : s;
    }
}
