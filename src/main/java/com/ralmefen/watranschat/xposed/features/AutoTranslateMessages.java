/*
 * Hooks every TextView.setText call in the host process and, when the view's id matches the
 * message body, caption or quoted-text resource id, sends the trimmed text to a translation engine
 * off the main thread. When the result arrives, it re-sets the view to "original\ntranslation"
 * with the translated line recoloured and shrunk. Per-view state lives in Xposed additional
 * instance fields: the source text, the last rendered display, a manual engine override and a
 * re-entry flag. These let the hook ignore its own setText calls and drop results that arrive
 * after a recycled view has moved to another message. Tapping a translated message body cycles to
 * the next allowed engine. TranslationClient owns the HTTP client, the executor, a result cache
 * used only on the fallback path, and a reusable Bing token.
 */
package com.ralmefen.watranschat.xposed.features;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralmefen.watranschat.membership.TranslationMembership;
import com.ralmefen.watranschat.membership.ui.GlobalTranslationPrefs;
import com.ralmefen.watranschat.xposed.core.Feature;
import com.ralmefen.watranschat.xposed.core.WppCore;
import com.ralmefen.watranschat.xposed.utils.ThirdPartyTranslators;
import com.ralmefen.watranschat.xposed.utils.TranslationEngine;
import com.ralmefen.watranschat.xposed.utils.TranslationGlobalEngineBridge;
import com.ralmefen.watranschat.xposed.utils.TranslationLanguageHelper;
import com.ralmefen.watranschat.xposed.utils.Utils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoTranslateMessages extends Feature {

    /**
     * Re-entry flag. It is set to true just before this feature calls setText itself; the hook
     * sees it, resets it to false and returns, so a translated display is never sent for
     * translation again.
     */
    private static final String KEY_SETTING_TEXT = "wae_translation_setting_text";
    /**
     * Browser-style user agent sent with both the Bing token request and the Bing translate
     * request.
     */
    private static final String EDGE_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 Edg/120.0.0.0";
    /**
     * Body type for the JSON payloads posted to Bing and VolcEngine; the Google Web request uses
     * its own media type.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /** 翻译源文本上限（字符） */
    private static final int MAX_TEXT_LENGTH = 1000;

    /**
     * Last constructed instance, read by the static entry points. While it is null,
     * translateIncomingText returns a completed null future and the colour lookup falls back to
     * the global hex setting.
     */
    private static volatile AutoTranslateMessages sInstance;
    /**
     * Resource id caches: -1 means not looked up yet. Whatever Utils.getID returns is stored and
     * not looked up again unless it is -1 itself.
     */
    private static volatile int cachedMessageTextId = -1;
    private static volatile int cachedCaptionId = -1;
    private static volatile int cachedQuotedTextId = -1;
    private final TranslationClient translationClient = new TranslationClient();

    /**
     * 供外部复用聊天 TextView 同款的 OkHttp 链路与引擎优先级逻辑翻译来信文本。
     */
    public static CompletableFuture<String> translateIncomingText(String sourceText) {
        // Reads the volatile field once into a local, so the null check and the later use see the
        // same instance.
        AutoTranslateMessages instance = sInstance;
        if (instance == null || TextUtils.isEmpty(sourceText)) {
            return CompletableFuture.completedFuture(null);
        }
        if (!TranslationMembership.isTranslationAllowed()) {
            return CompletableFuture.completedFuture(null);
        }
        // A failing preference read is swallowed and treated as enabled, so translation continues.
        try {
            if (!instance.prefs.getBoolean("auto_translate_messages", true)) {
                return CompletableFuture.completedFuture(null);
            }
        } catch (Throwable ignored) {
            // ignore
        }
        // Unlike the setText hook, which skips texts over MAX_TEXT_LENGTH, this path truncates
        // them. A 1500-character message sends only characters 0 to 999.
        String trimmed = sourceText.trim();
        if (trimmed.length() > MAX_TEXT_LENGTH) {
            trimmed = trimmed.substring(0, MAX_TEXT_LENGTH);
        }
        // The global engine becomes an index. translate(String, int) uses that engine directly
        // when it is selectable and otherwise falls back through every allowed engine.
        int engineIndex = resolveGlobalIncomingEngineIndex();
        // Collapses both a null result and an empty translation to null, so callers only need a
        // null check; otherwise the text is trimmed once more.
        return instance.translationClient.translate(trimmed, engineIndex)
                .thenApply(r -> r != null && !TextUtils.isEmpty(r.text()) ? r.text().trim() : null);
    }

    /**
     * 获取设置里的“翻译结果字体颜色”；没有 AutoTranslateMessages 实例时读取全局设置。
     */
    public static int resolveIncomingTranslationColor() {
        // With a live instance, the colour comes from getTranslationTextColor, whose default is
        // grey. Without one, the global hex setting is used, with a leading "#" added when
        // missing: "FF0000" becomes "#FF0000". An empty or unparsable value falls back to #0A84FF.
        AutoTranslateMessages instance = sInstance;
        if (instance != null) {
            return instance.getTranslationTextColor();
        }
        try {
            String hex = GlobalTranslationPrefs.getTranslationTextColorHex();
            if (!TextUtils.isEmpty(hex)) {
                return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
            }
        } catch (Throwable ignored) {
        }
        return Color.parseColor("#0A84FF");
    }

    /**
     * 延迟获取消息文本视图的资源ID
     */
    private int getMessageTextId() {
        // Resolved lazily on the first setText call rather than in doHook; the id is logged only
        // when it is positive.
        if (cachedMessageTextId == -1) {
            cachedMessageTextId = Utils.getID("message_text", "id");
            if (cachedMessageTextId > 0) {
                log("Found message_text resource ID: " + cachedMessageTextId + " (0x" + String.format("%08X", cachedMessageTextId) + ")");
            }
        }
        return cachedMessageTextId;
    }

    /**
     * 延迟获取媒体消息标题视图的资源ID
     */
    private int getCaptionId() {
        if (cachedCaptionId == -1) {
            cachedCaptionId = Utils.getID("caption", "id");
        }
        return cachedCaptionId;
    }

    /**
     * 延迟获取引用消息文本视图的资源ID
     */
    private int getQuotedTextId() {
        if (cachedQuotedTextId == -1) {
            cachedQuotedTextId = Utils.getID("quoted_message_text", "id");
        }
        return cachedQuotedTextId;
    }

    /**
     * Each construction replaces sInstance, so the static helpers always use the most recently
     * built feature.
     */
    public AutoTranslateMessages(ClassLoader loader, XSharedPreferences preferences) {
        super(loader, preferences);
        sInstance = this;
    }

    @Override
    public void doHook() {
        log("AutoTranslateMessages.doHook() called");
        
        // The preference is read once here. When it is off, no hook is installed by this call,
        // while translateIncomingText still re-checks the preference on every call.
        if (!prefs.getBoolean("auto_translate_messages", true)) {
            log("Auto translate messages is disabled");
            return;
        }
        
        // 资源ID在首次使用时于运行时查找
        log("Will hook TextView.setText to intercept messages (resource IDs will be looked up on first use)");
        
        log("Hooking TextView.setText for auto translation");
        
        // hookAllMethods covers every setText overload. Work is done after the original call, so
        // getText already returns the new value. Every TextView in the process passes through
        // here, which is why the id filter runs before anything else.
        XposedBridge.hookAllMethods(TextView.class, "setText", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    TextView textView = (TextView) param.thisObject;
                    if (textView == null) return;
                    
                    // 延迟获取资源ID
                    int messageTextId = getMessageTextId();
                    int captionId = getCaptionId();
                    int quotedTextId = getQuotedTextId();
                    
                    // 检查TextView ID（用于调试）
                    int textViewId = textView.getId();
                    String idStr = textViewId > 0 ? String.format("0x%08X", textViewId) : "NO_ID";
                    // Debug output only; the text is cut to at most 50 characters before logging.
                    logDebug("TextView.setText called - ID: " + idStr + ", Text: " + (textView.getText() != null ? textView.getText().toString().substring(0, Math.min(50, textView.getText().length())) : "null"));
                    
                    // 检查是否应该处理此 TextView（按资源ID过滤）
                    boolean shouldProcess = shouldHandle(textView, messageTextId, captionId, quotedTextId);
                    
                    if (!shouldProcess) {
                        logDebug("TextView skipped - ID: " + idStr + ", messageTextId: " + messageTextId);
                        return;
                    }
                    
                    log("Processing TextView for translation - ID: " + idStr);
                    
                    // Consumes the flag set by setMessageTextWithoutTranslate. The hook runs
                    // synchronously inside that setText call, so the flag is reset before any
                    // other setText on the same view arrives.
                    if (Boolean.TRUE.equals(XposedHelpers.getAdditionalInstanceField(textView, KEY_SETTING_TEXT))) {
                        XposedHelpers.setAdditionalInstanceField(textView, KEY_SETTING_TEXT, false);
                        return;
                    }
                    
                    CharSequence textSeq = textView.getText();
                    if (TextUtils.isEmpty(textSeq)) return;
                    
                    // Trimming happens before the length check and is the form stored as
                    // wae_source_text, so source comparisons later in this file work on trimmed
                    // text.
                    String text = textSeq.toString().trim();
                    if (text.isEmpty()) return;

                    // 检查文本长度：过长文本不进行翻译
                    if (text.length() > MAX_TEXT_LENGTH) {
                        return;
                    }
                    // The membership check is evaluated on every setText, so a change in
                    // membership takes effect on the next bound message.
                    if (!TranslationMembership.isTranslationAllowed()) {
                        return;
                    }
                    // Filters texts that already show this feature's two-line output or a loading
                    // or failure line, so no request is made for them.
                    if (shouldSkipIncomingTranslationText(textView, text)) {
                        return;
                    }
                    // If the view already shows exactly the display this feature rendered, nothing
                    // is done. If it shows something else, the view has been rebound, so the stale
                    // marker is cleared.
                    String lastTranslated = (String) XposedHelpers.getAdditionalInstanceField(textView, "wae_translated_display");
                    if (lastTranslated != null && lastTranslated.equals(text)) return;
                    if (lastTranslated != null && !lastTranslated.equals(text)) {
                        XposedHelpers.setAdditionalInstanceField(textView, "wae_translated_display", null);
                    }
                    
                    // Recorded before the request starts. The callback compares it with the text
                    // it translated and drops the result if the view has since been bound to
                    // another message.
                    XposedHelpers.setAdditionalInstanceField(textView, "wae_source_text", text);
                    
                    // 检查是否有手动设置的引擎索引（重试翻译时使用）
                    int engineIndex = resolveGlobalIncomingEngineIndex();
                    Boolean isEngineManual = (Boolean) XposedHelpers.getAdditionalInstanceField(textView, "wae_engine_manual");
                    if (isEngineManual != null && isEngineManual) {
                        // 如果手动设置了引擎，使用手动设置的引擎
                        Integer manualEngineIndex = (Integer) XposedHelpers.getAdditionalInstanceField(textView, "wae_engine_index");
                        if (manualEngineIndex != null) {
                            engineIndex = manualEngineIndex;
                        }
                    }
                    
                    log("Starting translation for text: " + text.substring(0, Math.min(30, text.length())));
                    
                    // 使用轻量级 OkHttp 翻译客户端
                    translationClient.translate(text, engineIndex)
                            .thenAccept(result -> {
                                if (result != null && !TextUtils.isEmpty(result.text())) {
                                    log("Translation successful: " + result.text().substring(0, Math.min(30, result.text().length())));
                                    textView.post(() -> {
                                        // Checked on the UI thread right before writing. If
                                        // another message was bound while the request was in
                                        // flight, its source text differs and this result is
                                        // discarded.
                                        Object currentSource = XposedHelpers.getAdditionalInstanceField(textView, "wae_source_text");
                                        if (!java.util.Objects.equals(currentSource, text)) {
                                            log("Source text changed, skipping translation display");
                                            return;
                                        }
                                        // The display string is stored before setText. If the host
                                        // later sets this same string again, the check near the
                                        // top of the hook skips it.
                                        CharSequence display = formatDisplay(text, result);
                                        // 记录已翻译的显示内容，避免重复翻译
                                        XposedHelpers.setAdditionalInstanceField(textView, "wae_translated_display", display.toString());
                                        XposedHelpers.setAdditionalInstanceField(textView, "wae_translation_result", result);
                                        setMessageTextWithoutTranslate(textView, display);
                                        log("Translation displayed successfully");
                                        
                                        // 设置点击事件监听器（用于重试翻译）
                                        setupTranslationClickListener(textView, text);
                                    });
                                } else {
                                    log("Translation failed or empty result");
                                }
                            })
                    .exceptionally(throwable -> {
                                log("Translation exception: " + throwable.getMessage());
                                throwable.printStackTrace();
                                return null;
                    });
                } catch (Exception e) {
                    logDebug("Error in setText hook: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ids of 0 or below are skipped as unresolved, and views without an id are rejected. For ids
     * (-1, 5, 0), a view with id 5 matches, while a view with id 0 never matches.
     */
    private boolean shouldHandle(TextView textView, int... ids) {
        if (textView == null || textView.getId() == 0) return false;
        int targetId = textView.getId();
        for (int id : ids) {
            if (id > 0 && targetId == id) return true;
        }
        return false;
    }

    /**
     * The flag must be set before setText. The hook fires inside that call, sees the flag and
     * returns instead of translating the translated display.
     */
    private static void setMessageTextWithoutTranslate(TextView textView, CharSequence display) {
        XposedHelpers.setAdditionalInstanceField(textView, KEY_SETTING_TEXT, true);
        textView.setText(display);
    }

    /**
     * 避免重复翻译：若当前已是译文双行样式或翻译状态行，不再重复请求。
     */
    private static boolean shouldSkipIncomingTranslationText(TextView textView, String text) {
        // Single-line text is never skipped here. Only the part after the first newline is treated
        // as a possible translation or status line.
        int newlineIndex = text.indexOf('\n');
        if (newlineIndex < 0) {
            return false;
        }
        String orig = text.substring(0, newlineIndex);
        String rest = text.substring(newlineIndex + 1);
        // For example "Hello\n翻译失败，请重试" is a failure line written by handleRetranslate, so it is
        // skipped.
        if (isTranslationStatusLine(rest)) {
            return true;
        }
        // For example "Hello\nBonjour", when the stored source is "Hello", is this feature's own
        // output and is skipped.
        Object src = XposedHelpers.getAdditionalInstanceField(textView, "wae_source_text");
        if (src instanceof String && orig.equals(src)) {
            return true;
        }
        Object rendered = XposedHelpers.getAdditionalInstanceField(textView, "wae_translated_display");
        return rendered instanceof String && rendered.equals(text);
    }

    /**
     * Everything after the first newline is trimmed and tested, so a multi-line remainder only
     * matches if its end is the loading suffix or it is exactly the failure message.
     */
    private static boolean isTranslationStatusLine(String line) {
        String t = line.trim();
        if (t.isEmpty()) {
            return false;
        }
        // These two strings must match what handleRetranslate writes; changing one without the
        // other makes loading and failure lines get translated.
        if ("翻译失败，请重试".equals(t)) {
            return true;
        }
        return t.endsWith("翻译中...");
    }

    /**
     * Builds "original\ntranslated" and styles only the part after the newline. For original "Hi"
     * and translation "Salut", full is "Hi\nSalut" (length 8) and the spans cover 3 to 8. An empty
     * translation would leave no styled range, which the callers already exclude.
     */
    private CharSequence formatDisplay(String original, TranslationResult result) {
        String translated = result.text();
        String full = original + "\n" + translated;
        int translationColor = getTranslationTextColor();
        // The translated line is drawn at 85 percent of the view's text size.
        float translationSizeRatio = 0.85f;
        android.text.SpannableString spannable = new android.text.SpannableString(full);
        
        // 从翻译文本开始到结束应用颜色和大小
        int translationStart = original.length() + 1; // +1 是换行符后的位置
        int translationEnd = full.length();
        
        if (translationStart < translationEnd) {
            // 设置字体颜色
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(translationColor);
            spannable.setSpan(colorSpan, translationStart, translationEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            // 设置字体大小（RelativeSizeSpan 使用相对大小，1.0f 表示原始大小）
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(translationSizeRatio);
            spannable.setSpan(sizeSpan, translationStart, translationEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        return spannable;
    }

    /**
     * 获取翻译后文本的颜色
     * 优先从 WhatsApp 的隐藏偏好文件读取，然后尝试从 Application Context 读取，最后从 XSharedPreferences 读取
     */
    private int getTranslationTextColor() {
        // Tries three sources in order and returns the first that is present: a "color" key in the
        // private JSON preference, then the module package's "prefs" file, then the hooked
        // XSharedPreferences. In the second source -1 marks a missing value, so a stored -1
        // (opaque white) is skipped and the next source is tried.
        int defaultColor = 0xFF888888; // 默认灰色
        
        // 方法1: 尝试从 WhatsApp 的隐藏偏好文件读取
        try {
            org.json.JSONObject colorPref = WppCore.getPrivJSON("translation_text_color_pref", new org.json.JSONObject());
            if (colorPref.has("color")) {
                return colorPref.getInt("color");
            }
        } catch (Exception e) {
            // 隐藏偏好文件读取失败，继续尝试其他方法
        }
        
        // 方法2: 尝试从 Application Context 读取
        try {
            android.app.Application application = com.ralmefen.watranschat.xposed.utils.Utils.getApplication();
            if (application != null) {
                android.content.Context context = null;
                try {
                    // CONTEXT_IGNORE_SECURITY lets the host process open the module package's
                    // context. If that fails, context stays null and the third source is used.
                    context = application.createPackageContext("com.ralmefen.watranschat", android.content.Context.CONTEXT_IGNORE_SECURITY);
                } catch (Exception e) {
                    // 无法创建包上下文
                }
                
                if (context != null) {
                    android.content.SharedPreferences prefs = context.getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE);
                    int color = prefs.getInt("translation_text_color", -1);
                    if (color != -1) {
                        return color;
                    }
                }
            }
        } catch (Exception e) {
            // 如果从 Context 读取失败，继续尝试 XSharedPreferences
        }
        
        // 方法3: 从 XSharedPreferences 读取
        try {
            // Reloads first so a colour saved in the module's settings after the preferences were
            // loaded is picked up.
            prefs.reload();
            return prefs.getInt("translation_text_color", defaultColor);
        } catch (Exception e) {
            return defaultColor; // 读取失败，返回默认值
        }
    }

    /**
     * 为翻译文本设置点击事件监听器，用于重试翻译（切换到下一个引擎）
     */
    private void setupTranslationClickListener(TextView textView, String originalText) {
        // The marker is per view object, so a recycled view keeps the listener installed on its
        // first successful render.
        Boolean hasListener = (Boolean) XposedHelpers.getAdditionalInstanceField(textView, "wae_has_translation_click_listener");
        if (hasListener != null && hasListener) {
            return; // 已经设置过监听器
        }

        // If the message body id is unresolved (0 or below), any handled view gets the listener.
        // Otherwise only the message body does, so captions and quoted text are not tappable.
        int messageTextId = getMessageTextId();
        boolean isMainMessageText = messageTextId <= 0 || textView.getId() == messageTextId;
        if (!isMainMessageText) {
            return;
        }

        // 设置点击事件：整段气泡文本均可点击重试翻译
        textView.setOnClickListener(v -> {
            TextView tv = (TextView) v;
            CharSequence text = tv.getText();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            
            // Taps only act when the text contains a newline, which is this feature's two-line,
            // loading or failure format. Plain single-line text is ignored.
            String displayText = text.toString();
            int newlineIndex = displayText.indexOf('\n');
            if (newlineIndex < 0) {
                return; // 没有找到换行符，可能不是我们设置的格式
            }
            
            // 获取原文
            String originalTextFromTag = (String) XposedHelpers.getAdditionalInstanceField(tv, "wae_source_text");
            if (originalTextFromTag == null) {
                originalTextFromTag = displayText.substring(0, newlineIndex);
            }
            
            // 重试翻译（切换到下一个引擎）
            handleRetranslate(tv, originalTextFromTag, null);
        });
        
        // 标记已设置监听器
        XposedHelpers.setAdditionalInstanceField(textView, "wae_has_translation_click_listener", true);
    }
    
    /**
     * 处理重试翻译（切换到下一个引擎）
     */
    private void handleRetranslate(TextView textView, String originalText, View retryButton) {
        // Picks the engine after the current one in the allowed list, wrapping around. With
        // allowed [GOOGLE_WEB, GOOGLE, BING, VOLC, YANDEX] and current BING (index 2), the next is
        // VOLC; from YANDEX (index 4), (4 + 1) % 5 = 0 gives GOOGLE_WEB. The list always holds at
        // least GOOGLE_WEB, so the modulo never divides by zero.
        List<Engine> allowedEngines = buildAllowedIncomingEngines();

        Boolean isManual = (Boolean) XposedHelpers.getAdditionalInstanceField(textView, "wae_engine_manual");
        Integer manualIndex = (Integer) XposedHelpers.getAdditionalInstanceField(textView, "wae_engine_index");
        
        Engine currentEngine;
        // A stored manual index is honoured only while it is in range and that engine is still
        // allowed. Otherwise the global preferred engine is treated as current.
        if (isManual != null && isManual && manualIndex != null && manualIndex >= 0 && manualIndex < Engine.values().length) {
            Engine manual = Engine.values()[manualIndex];
            currentEngine = allowedEngines.contains(manual) ? manual : resolvePreferredIncomingEngine(allowedEngines);
        } else {
            currentEngine = resolvePreferredIncomingEngine(allowedEngines);
        }

        // An index of -1 is treated as 0, so cycling then continues from the second allowed
        // engine.
        int currentIndex = allowedEngines.indexOf(currentEngine);
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        int nextIndex = (currentIndex + 1) % allowedEngines.size();
        Engine nextEngine = allowedEngines.get(nextIndex);
        
        // 设置为手动模式
        XposedHelpers.setAdditionalInstanceField(textView, "wae_engine_manual", true);
        XposedHelpers.setAdditionalInstanceField(textView, "wae_engine_index", nextEngine.ordinal());
        
        // 更新重试按钮状态
            if (retryButton instanceof ImageButton) {
            retryButton.setEnabled(false);
            retryButton.setAlpha(0.6f);
        }
        
        // 显示加载中状态
        String loadingText = nextEngine.loadingLabelZh + "翻译中...";
        String loadingDisplay = originalText + "\n" + loadingText;
        setMessageTextWithoutTranslate(textView, loadingDisplay);
        
        // 执行新的翻译
        translationClient.translate(originalText, nextEngine)
            .thenAccept(result -> {
                if (result != null && !TextUtils.isEmpty(result.text())) {
                    textView.post(() -> {
                        // A recycled view that shows another message by now keeps it.
                        if (!loadingDisplay.contentEquals(textView.getText())) return;
                        CharSequence display = formatDisplay(originalText, result);
                        // wae_source_text is not rewritten because originalText was read from it,
                        // so the source comparison in the setText hook stays valid.
                        XposedHelpers.setAdditionalInstanceField(textView, "wae_translated_display", display.toString());
                        XposedHelpers.setAdditionalInstanceField(textView, "wae_translation_result", result);
                        setMessageTextWithoutTranslate(textView, display);
                        
                        // 恢复重试按钮状态
                        if (retryButton instanceof ImageButton) {
                            retryButton.setEnabled(true);
                            retryButton.setAlpha(0.8f);
                        }
                    });
                } else {
                    // Failure path. translate(String, Engine) catches request errors and returns
                    // null, so network failures also end up here.
                    textView.post(() -> {
                        // 恢复重试按钮状态
                        if (retryButton instanceof ImageButton) {
                            retryButton.setEnabled(true);
                            retryButton.setAlpha(0.8f);
                        }
                        // The button is re-enabled first, even if the view has moved on. The
                        // failure line is written only while the view still shows this request's
                        // loading text.
                        if (!loadingDisplay.contentEquals(textView.getText())) return;
                        // 翻译失败，显示原文和失败提示
                        setMessageTextWithoutTranslate(textView, originalText + "\n翻译失败，请重试");
                    });
                }
            });
    }
    @Override
    public String getPluginName() {
        return "Auto Translate";
    }

    /**
     * Immutable result pair. engine holds the engine's displayName, and only TranslationClient
     * creates instances through the private constructor.
     */
    public static final class TranslationResult {
        private final String text;
        private final String engine;

        private TranslationResult(String text, String engine) {
            this.text = text;
            this.engine = engine;
        }

        public String text() {
            return text;
        }

        public String engine() {
            return engine;
        }
    }

    /**
     * Inner class that uses the outer feature's logging. All requests run synchronously on its
     * executor threads, and the Bing token fields are reused across calls.
     */
    public final class TranslationClient {
        private final OkHttpClient httpClient;
        private final ExecutorService executor;
        private final LruCache<String, TranslationResult> cache;
        private String bingToken;
        private long bingTokenTimestamp;

        private TranslationClient() {
            // Each request is bounded: 12 seconds to connect and 15 seconds each for reading and
            // writing.
            this.httpClient = new OkHttpClient.Builder()
                    .connectTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            this.executor = Utils.getExecutorCachedService();
            // Holds up to 300 results keyed by source text alone. Only translateWithFallback reads
            // or writes it.
            this.cache = new LruCache<>(300);
        }

        /**
         * 使用默认引擎翻译（谷歌网页翻译）
         */
        public CompletableFuture<TranslationResult> translate(String text) {
            // Index 0 is GOOGLE_WEB, which isIncomingEngineSelectable always accepts, so this
            // overload always goes straight to Google Web.
            return translate(text, 0);
        }

        /**
         * The target language is resolved on the calling thread before scheduling. An unselectable
         * engine yields a completed null without a request, and any exception is logged and turned
         * into null.
         */
        public CompletableFuture<TranslationResult> translate(String text, Engine engine) {
            final String targetLang = TranslationLanguageHelper.resolveIncomingTargetLanguage();
            if (!isIncomingEngineSelectable(engine)) {
                return CompletableFuture.completedFuture(null);
            }
            return CompletableFuture.supplyAsync(() -> {
                try {
                    String translated = translateWithEngine(engine, text, targetLang);
                    if (!TextUtils.isEmpty(translated)) {
                        return new TranslationResult(translated.trim(), engine.displayName);
                    }
                } catch (Exception e) {
                    logDebug(engine.displayName + " translation failed", e);
                }
                return null;
            }, executor);
        }

        /**
         * An out-of-range or unselectable index falls back. For a non-pro user, index 6 (DEEPSEEK)
         * is rejected, so every allowed engine is tried in declaration order instead.
         */
        public CompletableFuture<TranslationResult> translate(String text, int engineIndex) {
            if (engineIndex >= 0 && engineIndex < Engine.values().length) {
                Engine engine = Engine.values()[engineIndex];
                if (isIncomingEngineSelectable(engine)) {
                    return translate(text, engine);
                }
            }
            return translateWithFallback(text);
        }

        private CompletableFuture<TranslationResult> translateWithFallback(String text) {
            // A cache hit returns an already-completed future without touching the executor.
            TranslationResult cached = cache.get(text);
            if (cached != null) {
                return CompletableFuture.completedFuture(cached);
            }

            final String targetLang = TranslationLanguageHelper.resolveIncomingTargetLanguage();

            return CompletableFuture.supplyAsync(() -> {
                // Engines are tried in declaration order, and the first non-empty translation wins
                // and is cached. If all fail, null is returned and nothing is cached, so the next
                // call tries again.
                for (Engine engine : buildAllowedIncomingEngines()) {
                    try {
                        String translated = translateWithEngine(engine, text, targetLang);
                        if (!TextUtils.isEmpty(translated)) {
                            TranslationResult result = new TranslationResult(translated.trim(), engine.displayName);
                            cache.put(text, result);
                            return result;
                        }
                    } catch (Exception e) {
                        logDebug(engine.displayName + " translation failed", e);
                    }
                }
                return null;
            }, executor);
        }

        private String translateWithEngine(Engine engine, String text, String targetLang)
                throws IOException, UnsupportedEncodingException, JSONException {
            // Checked again at run time because membership or the DeepL key may change between
            // scheduling and execution.
            if (!isIncomingEngineSelectable(engine)) {
                return null;
            }
            // Dispatch goes through the ordinal mapping, so this switch depends on Engine's
            // declaration order matching ordinalToTranslationEngine.
            TranslationEngine te = ordinalToTranslationEngine(engine.ordinal());
            switch (te) {
                case GOOGLE_WEB:
                    return translateWithGoogleWeb(text, targetLang);
                case GOOGLE:
                    return translateWithGoogle(text, targetLang);
                case BING:
                    return translateWithBing(text, targetLang);
                case VOLC:
                    return translateWithVolc(text, targetLang);
                case YANDEX:
                    // The third-party engines receive "auto" as the source language, leaving
                    // detection to the service.
                    return ThirdPartyTranslators.translateYandex(httpClient, text, "auto", targetLang);
                case DEEPL:
                    return ThirdPartyTranslators.translateDeepL(
                            httpClient,
                            text,
                            "auto",
                            targetLang,
                            GlobalTranslationPrefs.getDeepLApiKey());
                case DEEPSEEK:
                    return ThirdPartyTranslators.translateDeepseek(
                            httpClient,
                            text,
                            "auto",
                            targetLang,
                            GlobalTranslationPrefs.getDeepseekApiKey());
                case VOLC_DEEPSEEK:
                    return ThirdPartyTranslators.translateVolcDeepseek(
                            httpClient,
                            text,
                            "auto",
                            targetLang,
                            GlobalTranslationPrefs.getVolcDeepseekApiKey());
                case AUTO:
                default:
                    return translateWithGoogleWeb(text, targetLang);
            }
        }

        // 1. OkHttp 内置谷歌翻译 API
        private String translateWithGoogle(String text, String targetLang)
                throws IOException, UnsupportedEncodingException, JSONException {
            // The query parameters are URL-encoded. The reply's first element is an array of
            // segments whose first entries are the translated pieces; a two-sentence message
            // returns two segments, which are joined with no separator.
            String encodedTarget = URLEncoder.encode(targetLang, StandardCharsets.UTF_8.name());
            String encodedText = URLEncoder.encode(text, StandardCharsets.UTF_8.name());
            String url = String.format(Locale.US,
                    "https://translate.googleapis.com/translate_a/single?client=gtx&dt=t&sl=auto&tl=%s&q=%s",
                    encodedTarget,
                    encodedText);

            Request request = new Request.Builder().url(url).build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                String body = response.body().string();
                JSONArray root = new JSONArray(body);
                JSONArray translations = root.getJSONArray(0);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < translations.length(); i++) {
                    JSONArray part = translations.getJSONArray(i);
                    builder.append(part.getString(0));
                }
                return builder.toString();
            }
        }

        // 2. Google Web 翻译 API（OkHttp）
        private String translateWithGoogleWeb(String text, String targetLang) throws IOException, JSONException {
            // 提前转义 HTML & 处理换行符 \n -> <br>
            String content = text != null ? text : "";
            // HTML 转义，防止特殊字符破坏结构
            content = htmlEscape(content);
            // Escaping runs before "<br>" is inserted, so the tag's angle brackets are not
            // escaped; newlines survive the HTML endpoint this way.
            content = content.replace("\n", "<br>");

            // 构造请求体
            JSONArray body = new JSONArray();

            // The body has the shape [[[content], "auto", target], "wt_lib"], a single-text batch.
            JSONArray sourceList = new JSONArray();
            String sourceLang = "auto";

            JSONArray textList = new JSONArray();
            textList.put(content);
            sourceList.put(textList);
            sourceList.put(sourceLang);
            sourceList.put(targetLang);

            body.put(sourceList);
            body.put("wt_lib");

            RequestBody requestBody = RequestBody.create(body.toString(),
                    MediaType.parse("application/json+protobuf"));
            Request request = new Request.Builder()
                    .url("https://translate-pa.googleapis.com/v1/translateHtml")
                    .addHeader("Accept", "*/*")
                    .addHeader("X-Goog-API-Key", "YOUR_GOOGLE_API_KEY")
                    .addHeader("Content-Type", "application/json+protobuf")
                    .post(requestBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                String bodyStr = response.body().string();
                JSONArray root = new JSONArray(bodyStr);
                // 解析结果，递归提取所有字符串
                Object dataObj = root.opt(0);
                // The first element of the reply is flattened into one string by concatenating
                // every string nested in it.
                String result = extractTextFromData(dataObj);
                // HTML 反转义： <br> -> \n，并还原转义字符
                result = htmlUnescape(result != null ? result : "");
                // Entities are decoded before "<br>" is turned back into newlines, reversing the
                // request-side steps in the opposite order.
                result = result.replace("<br>", "\n");
                return result;
            }
        }

        // HTML 转义：& < > " '
        private String htmlEscape(String input) {
            // "&" is replaced first, so the "&" in entities added by later replacements is not
            // escaped twice. "a<b" becomes "a&lt;b".
            if (input == null) return "";
            return input
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;");
        }

        // HTML 反转义
        private String htmlUnescape(String input) {
            if (input == null) return "";
            // "&amp;" is decoded last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
            return input
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                    .replace("&#39;", "'")
                    .replace("&amp;", "&");
        }

        // 递归提取所有字符串
        private String extractTextFromData(Object obj) {
            // Depth-first concatenation: ["Hola", [" mundo"]] gives "Hola mundo". Numbers, nulls
            // and objects contribute nothing, and an element that fails to read is skipped.
            if (obj instanceof String) {
                return (String) obj;
            } else if (obj instanceof JSONArray) {
                JSONArray arr = (JSONArray) obj;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        Object element = arr.get(i);
                        sb.append(extractTextFromData(element));
                    } catch (Exception e) {
                        // 忽略
                    }
                }
                return sb.toString();
            }
            return "";
        }

        // 3. OkHttp 内置必应翻译 API
        private String translateWithBing(String text, String targetLang)
                throws IOException, JSONException {
            // A missing or empty token ends the Bing attempt with null before any translate
            // request is sent.
            String token = acquireBingToken();
            if (TextUtils.isEmpty(token)) {
                return null;
            }

            JSONArray payload = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("Text", text);
            payload.put(item);

            // Only "zh-CN" is rewritten, case-insensitively, to the "zh-Hans" code; other codes
            // are placed in the URL as given.
            String normalizedTarget = "zh-CN".equalsIgnoreCase(targetLang) ? "zh-Hans" : targetLang;

            RequestBody body = RequestBody.create(payload.toString(), JSON_MEDIA_TYPE);
            Request request = new Request.Builder()
                    .url("https://api-edge.cognitive.microsofttranslator.com/translate?to="
                            + normalizedTarget + "&api-version=3.0&includeSentenceLength=true")
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", EDGE_USER_AGENT)
                    .post(body)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                String resp = response.body().string();
                JSONArray root = new JSONArray(resp);
                if (root.length() == 0) {
                    return null;
                }
                // Reads root[0].translations[0].text. Any missing level returns null, so the
                // caller moves on or reports failure.
                JSONArray translations = root.getJSONObject(0).optJSONArray("translations");
                if (translations == null || translations.length() == 0) {
                    return null;
                }
                JSONObject first = translations.getJSONObject(0);
                return first.optString("text", null);
            }
        }

        // 4. OkHttp 内置火山翻译 API
        private String translateWithVolc(String text, String targetLang)
                throws IOException, JSONException {
            // The target language is normalised by ThirdPartyTranslators before it goes into the
            // payload.
            JSONObject payload = new JSONObject();
            payload.put("target_language", ThirdPartyTranslators.normalizeVolcTargetLanguage(targetLang));
            payload.put("text", text);

            RequestBody body = RequestBody.create(payload.toString(), JSON_MEDIA_TYPE);
            Request request = new Request.Builder()
                    .url("https://translate.volcengine.com/crx/translate/v1/")
                    .addHeader("Content-Type", "application/json")
                    .post(body)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                String resp = response.body().string();
                JSONObject root = new JSONObject(resp);
                // The reply keys are tried in this order: translation, target_text,
                // data.translation, data.target_text, and then data itself when it is a plain
                // string.
                if (root.has("translation")) {
                    return root.optString("translation", null);
                }
                if (root.has("target_text")) {
                    return root.optString("target_text", null);
                }
                if (root.has("data")) {
                    Object data = root.get("data");
                    if (data instanceof JSONObject) {
                        JSONObject dataObj = (JSONObject) data;
                        if (dataObj.has("translation")) {
                            return dataObj.optString("translation", null);
                        }
                        if (dataObj.has("target_text")) {
                            return dataObj.optString("target_text", null);
                        }
                    } else if (data instanceof String) {
                        return (String) data;
                    }
                }
                return null;
            }
        }

        /**
         * A token is reused for under 9 minutes, measured with elapsedRealtime, which is
         * unaffected by wall-clock changes. The timestamp is taken before the request. A failed or
         * empty response is not stored and is returned as null or empty.
         */
        private String acquireBingToken() throws IOException {
            long now = SystemClock.elapsedRealtime();
            if (!TextUtils.isEmpty(bingToken) && (now - bingTokenTimestamp) < TimeUnit.MINUTES.toMillis(9)) {
                return bingToken;
            }
            Request request = new Request.Builder()
                    .url("https://edge.microsoft.com/translate/auth")
                    .addHeader("User-Agent", EDGE_USER_AGENT)
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                String token = response.body().string();
                if (!TextUtils.isEmpty(token)) {
                    bingToken = token;
                    bingTokenTimestamp = now;
                }
                return token;
            }
        }
    }

    /** 来信翻译引擎，声明顺序即引擎索引。 */
    public enum Engine {
        /**
         * The declaration order defines the engine indexes stored on views and passed to
         * translate(String, int). Reordering these constants changes which engine a saved index
         * selects.
         */
        GOOGLE_WEB("Google Web", "谷歌网页"),
        GOOGLE("Google", "谷歌"),
        BING("Bing", "必应"),
        VOLC("VolcEngine", "火山引擎"),
        YANDEX("Yandex", "Yandex"),
        DEEPL("DeepL", "DeepL"),
        DEEPSEEK("Deepseek", "Deepseek"),
        VOLC_DEEPSEEK("火山Deepseek", "火山Deepseek");

        /**
         * Used for the TranslationResult engine name and in log messages.
         */
        private final String displayName;
        /**
         * Prefixed to "翻译中..." to build the loading line shown during a retry.
         */
        private final String loadingLabelZh;

        Engine(String displayName, String loadingLabelZh) {
            this.displayName = displayName;
            this.loadingLabelZh = loadingLabelZh;
        }
    }

    /**
     * Must stay in step with Engine's order and with incomingOrdinalFromTranslationEngine. Any
     * ordinal outside 1 to 7 maps to GOOGLE_WEB.
     */
    private static TranslationEngine ordinalToTranslationEngine(int ordinal) {
        switch (ordinal) {
            case 1:
                return TranslationEngine.GOOGLE;
            case 2:
                return TranslationEngine.BING;
            case 3:
                return TranslationEngine.VOLC;
            case 4:
                return TranslationEngine.YANDEX;
            case 5:
                return TranslationEngine.DEEPL;
            case 6:
                return TranslationEngine.DEEPSEEK;
            case 7:
                return TranslationEngine.VOLC_DEEPSEEK;
            case 0:
            default:
                return TranslationEngine.GOOGLE_WEB;
        }
    }

    /**
     * The two Deepseek engines require pro membership, and DeepL requires a non-empty API key;
     * every other engine, including GOOGLE_WEB, is always selectable.
     */
    private static boolean isIncomingEngineSelectable(Engine engine) {
        TranslationEngine te = ordinalToTranslationEngine(engine.ordinal());
        if (!GlobalTranslationPrefs.isProMemberByKey()
                && (te == TranslationEngine.DEEPSEEK || te == TranslationEngine.VOLC_DEEPSEEK)) {
            return false;
        }
        if (te == TranslationEngine.DEEPL
                && TextUtils.isEmpty(GlobalTranslationPrefs.getDeepLApiKey())) {
            return false;
        }
        return true;
    }

    /**
     * Built fresh on each call in declaration order, so membership or key changes apply
     * immediately. GOOGLE_WEB always passes, so it is first and the list is never empty. The
     * returned list is read-only.
     */
    private static List<Engine> buildAllowedIncomingEngines() {
        List<Engine> out = new ArrayList<>();
        for (Engine e : Engine.values()) {
            if (!isIncomingEngineSelectable(e)) {
                continue;
            }
            out.add(e);
        }
        if (out.isEmpty()) {
            out.add(Engine.GOOGLE_WEB);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Returns the global engine when it is allowed, otherwise the first allowed entry, which is
     * GOOGLE_WEB.
     */
    private static Engine resolvePreferredIncomingEngine(List<Engine> allowedEngines) {
        int globalIdx = resolveGlobalIncomingEngineIndex();
        if (globalIdx >= 0 && globalIdx < Engine.values().length) {
            Engine global = Engine.values()[globalIdx];
            if (allowedEngines.contains(global)) {
                return global;
            }
        }
        return allowedEngines.get(0);
    }

    /**
     * Any failure reading the global engine, including a missing application, gives 0, which is
     * GOOGLE_WEB.
     */
    private static int resolveGlobalIncomingEngineIndex() {
        try {
            return incomingOrdinalFromTranslationEngine(
                    TranslationGlobalEngineBridge.getGlobalEngine(Utils.getApplication()));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Inverse of ordinalToTranslationEngine for the real engines: BING gives 2, which maps back to
     * BING. A null engine, AUTO and GOOGLE_WEB all give 0.
     */
    private static int incomingOrdinalFromTranslationEngine(TranslationEngine te) {
        if (te == null) {
            return 0;
        }
        switch (te) {
            case BING:
                return 2;
            case VOLC:
                return 3;
            case YANDEX:
                return 4;
            case DEEPL:
                return 5;
            case DEEPSEEK:
                return 6;
            case VOLC_DEEPSEEK:
                return 7;
            case GOOGLE:
                return 1;
            case GOOGLE_WEB:
            case AUTO:
            default:
                return 0;
        }
    }
}
