/*
 * Intercepts the chat composer's send button and text field so that typed outgoing text is
 * translated before it leaves, using a chain of HTTP translation services. doHook installs Xposed
 * hooks. The View.setOnClickListener hook wraps the listener of any view judged to be the send
 * button, by the entry name "conversation_entry_action_button", a RelativeLayout rule or the IDs
 * in sendButtonIds. The TextView.setOnEditorActionListener hook wraps the listener of the EditText
 * identified as the entry field. With auto-send on, a click goes through handleSendClick, which
 * finds the field via findEntry, translates asynchronously through TranslationClient, writes the
 * result back on the UI thread and then calls the wrapped listener to send; with auto-send off, an
 * editor send action only replaces the text in place. State is shared through the static
 * manualToggleEnabled flag and a per-button extra field named by KEY_TRANSLATING, while the
 * performClick and addView hooks only log.
 */
package com.ralmefen.watranschat.xposed.features;

import android.content.res.Resources;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmefen.watranschat.membership.TranslationMembership;
import com.ralmefen.watranschat.membership.ui.GlobalTranslationPrefs;
import com.ralmefen.watranschat.xposed.core.Feature;
import com.ralmefen.watranschat.xposed.core.WppCore;
import com.ralmefen.watranschat.xposed.core.components.FMessageWpp;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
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

public class AutoTranslateOutgoingMessages extends Feature {

    /**
     * Name of the extra field XposedHelpers attaches to a send-button view object. handleSendClick
     * sets it to true while a translation is in flight and back to null in the callback, and a
     * click that finds it true is dropped without calling the wrapped listener.
     */
    private static final String KEY_TRANSLATING = "wae_outgoing_translation";
    /**
     * Content type for the JSON bodies posted to the Bing and Volc endpoints; the Google web call
     * builds its own media type instead.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * User-Agent header sent with both the Bing token request and the Bing translate request.
     */
    private static final String EDGE_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 Edg/120.0.0.0";

    /**
     * Order in which TranslationClient.translate tries engines after the preferred one returns
     * nothing. The preferred engine is skipped when met here, so for a preferred BING the sequence
     * is GOOGLE_WEB, GOOGLE, VOLC, YANDEX, DEEPL, DEEPSEEK, VOLC_DEEPSEEK, stopping at the first
     * non-empty result.
     */
    private static final List<TranslationEngine> DEFAULT_ENGINE_ORDER = Arrays.asList(
            TranslationEngine.GOOGLE_WEB,
            TranslationEngine.GOOGLE,
            TranslationEngine.BING,
            TranslationEngine.VOLC,
            TranslationEngine.YANDEX,
            TranslationEngine.DEEPL,
            TranslationEngine.DEEPSEEK,
            TranslationEngine.VOLC_DEEPSEEK
    );

    // Fallback IDs (if Utils.getID fails)
    private static final int FALLBACK_SEND_BUTTON_ID = 2131430091; // 0x7f0b0acb - 普通模式
    private static final int FALLBACK_SEND_BUTTON_ID_BUSINESS = 2131430837; // 0x7f0b0db5 - 商务模式（可能）
    private static final int FALLBACK_ENTRY_ID = 2131431243; // 0x7f0b0f4b - 普通模式
    private static final int FALLBACK_ENTRY_ID_BUSINESS = 2131432221; // 0x7f0b131d - 商务模式
    
    /**
     * Candidate IDs for the send button. The ID resolved by resource name comes first when that
     * lookup succeeds, followed by the two fixed values, with duplicates removed. findViewByIds
     * tries them in this order, and isSendButtonId ignores non-positive IDs.
     */
    private final int[] sendButtonIds;
    /**
     * Candidate IDs for the text entry field, built the same way. isEntryView uses them, and so
     * does the ID-based step of findEntry.
     */
    private final int[] entryIds;
    /**
     * One client per feature instance, shared by the click path and the editor-action path, so its
     * cached Bing token serves both.
     */
    private final TranslationClient translationClient = new TranslationClient();
    /**
     * Process-wide switch read by both the click wrapper and the editor-action wrapper. It is
     * volatile so that a change made on one thread is seen by the UI thread on the next click. It
     * starts enabled.
     */
    private static volatile boolean manualToggleEnabled = true;

    /**
     * Asks the bridge for the globally chosen engine. Any Throwable, including one raised by
     * Utils.getApplication, yields GOOGLE_WEB instead, so callers never get an exception from
     * here.
     */
    private static TranslationEngine resolveGlobalPreferredEngine() {
        try {
            return TranslationGlobalEngineBridge.getGlobalEngine(Utils.getApplication());
        } catch (Throwable ignored) {
            return TranslationEngine.GOOGLE_WEB;
        }
    }

    /**
     * Resolves the send-button and entry IDs once, at construction, so the later hook checks work
     * from fixed arrays instead of repeating resource lookups on every call.
     */
    public AutoTranslateOutgoingMessages(ClassLoader loader, XSharedPreferences preferences) {
        super(loader, preferences);
        XposedBridge.log("[AutoTranslateOutgoingMessages] ===== Constructor called =====");

        // A LinkedHashSet keeps insertion order and drops a resolved ID that equals a fixed one.
        // For example, if the lookup returns the same value as FALLBACK_SEND_BUTTON_ID, the array
        // has two entries instead of three.
        LinkedHashSet<Integer> sendIdSet = new LinkedHashSet<>();
        // Only a positive result is treated as found; otherwise only the fixed IDs are used.
        int resolvedSendId = Utils.getID("conversation_entry_action_button", "id");
        if (resolvedSendId > 0) {
            sendIdSet.add(resolvedSendId);
        } else {
            XposedBridge.log("[AutoTranslateOutgoingMessages] WARNING: sendButtonId lookup failed, resorting to fallbacks");
        }
        sendIdSet.add(FALLBACK_SEND_BUTTON_ID);
        sendIdSet.add(FALLBACK_SEND_BUTTON_ID_BUSINESS);
        sendButtonIds = sendIdSet.stream().mapToInt(Integer::intValue).toArray();

        LinkedHashSet<Integer> entryIdSet = new LinkedHashSet<>();
        // Same scheme for the entry field: the resolved "entry" ID first, then the two fixed IDs.
        int resolvedEntryId = Utils.getID("entry", "id");
        if (resolvedEntryId > 0) {
            entryIdSet.add(resolvedEntryId);
        } else {
            XposedBridge.log("[AutoTranslateOutgoingMessages] WARNING: entryId lookup failed, resorting to fallbacks");
        }
        entryIdSet.add(FALLBACK_ENTRY_ID);
        entryIdSet.add(FALLBACK_ENTRY_ID_BUSINESS);
        entryIds = entryIdSet.stream().mapToInt(Integer::intValue).toArray();
        
        XposedBridge.log("[AutoTranslateOutgoingMessages] Initialized - sendButtonIds=" + Arrays.toString(sendButtonIds) 
            + ", entryIds=" + Arrays.toString(entryIds));
    }

    @Override
    public void doHook() {
        // Registers four hooks in turn: click listener, performClick, addView and editor action.
        // Each is registered inside its own try, so a failure to install one is logged and the
        // rest are still installed.
        XposedBridge.log("[AutoTranslateOutgoingMessages] ===== doHook() CALLED =====");
        log("AutoTranslateOutgoingMessages.doHook() called");
        
        // 检查 IDs 是否有效
        XposedBridge.log("[AutoTranslateOutgoingMessages] Checking IDs - sendButtonIds=" + Arrays.toString(sendButtonIds) 
            + ", entryIds=" + Arrays.toString(entryIds));
        
        if (sendButtonIds.length == 0 || entryIds.length == 0) {
            log("Init skipped: missing sendButtonIds or entryIds");
            XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR: sendButtonIds or entryIds empty, cannot continue");
            return;
        }
        
        log("Init OK: sendButtonIds=" + Arrays.toString(sendButtonIds) + ", entryIds=" + Arrays.toString(entryIds));
        XposedBridge.log("[AutoTranslateOutgoingMessages] Hook initialized with sendButtonIds=" + Arrays.toString(sendButtonIds) 
            + ", entryIds=" + Arrays.toString(entryIds));

        // Hook View.setOnClickListener to wrap the listener
        XposedBridge.log("[AutoTranslateOutgoingMessages] Registering hook for View.setOnClickListener...");
        try {
            // hookAllMethods covers every overload named setOnClickListener declared on View. The
            // hook runs before the real method, so replacing param.args[0] makes the view store
            // the wrapper instead of the listener it was given.
            XposedBridge.hookAllMethods(View.class, "setOnClickListener", new XC_MethodHook() {
                @Override
                public void beforeHookedMethod(MethodHookParam param) {
                    try {
                        // This runs for every setOnClickListener call in the app process, so all
                        // the checks below run on each listener assignment. They sit inside a
                        // catch-all so that an exception in them never reaches the code that set
                        // the listener.
                        View view = (View) param.thisObject;
                        if (view == null) {
                            XposedBridge.log("[AutoTranslateOutgoingMessages] setOnClickListener: view is null, skipping");
                            return;
                        }
                        
                        int viewId = view.getId();
                        String viewIdHex = "0x" + String.format("%08X", viewId);
                        String className = view.getClass().getName();
                        
                        // 尝试获取资源名称
                        String resourceName = "unknown";
                        // getResourceEntryName throws for IDs that have no resource entry, such as
                        // View.NO_ID. In that case the name stays "unknown".
                        try {
                            if (view.getResources() != null) {
                                resourceName = view.getResources().getResourceEntryName(viewId);
                            }
                        } catch (Exception ignored) {}
                        
                        XposedBridge.log("[AutoTranslateOutgoingMessages] setOnClickListener called - view=" + describeView(view) 
                            + ", className=" + className
                            + ", id=" + viewId + " (" + viewIdHex + ")"
                            + ", resourceName=" + resourceName);
                        
                        // Enhanced matching: check resource name, parent views, and className
                        boolean hasSendButtonResourceName = "conversation_entry_action_button".equals(resourceName);
                        
                        // Also check parent views for resource name
                        if (!hasSendButtonResourceName) {
                            // Climbs at most five ancestors (depths 0 to 4), looking for one whose
                            // entry name is the send-button name. Ancestors without a positive ID
                            // are not looked up but are still climbed through.
                            ViewParent parent = view.getParent();
                            int depth = 0;
                            while (parent instanceof View && depth < 5) {
                                View parentView = (View) parent;
                                int parentId = parentView.getId();
                                if (parentId > 0) {
                                    try {
                                        if (parentView.getResources() != null) {
                                            String parentResourceName = parentView.getResources().getResourceEntryName(parentId);
                                            if ("conversation_entry_action_button".equals(parentResourceName)) {
                                                hasSendButtonResourceName = true;
                                                XposedBridge.log("[AutoTranslateOutgoingMessages] Found conversation_entry_action_button in parent at depth " + depth
                                                    + ", parent=" + describeView(parentView)
                                                    + ", view=" + describeView(view));
                                                break;
                                            }
                                        }
                                    } catch (Exception ignored) {}
                                }
                                parent = parentView.getParent();
                                depth++;
                            }
                        }
                        
                        // A substring test on the fully qualified class name, so any class whose
                        // name contains either string counts. It only decides whether the
                        // container check below runs.
                        boolean isWaImageButton = className.contains("WaImageButton") 
                            || className.contains("WaAsyncImageButton");
                        
                        if (isWaImageButton) {
                            XposedBridge.log("[AutoTranslateOutgoingMessages] Detected WaImageButton/WaAsyncImageButton: " 
                                + describeView(view) + ", checking if it's part of send button...");
                        }
                        
                        // 使用统一的检测方法
                        boolean isSendButton = isSendButtonView(view);
                        boolean isChildOfSendButton = isChildOfSendButton(view);
                        // The container check uses the entry name only, for an ancestor of any
                        // class within five levels. It is applied only to the two image-button
                        // classes.
                        boolean isChildOfContainer = (isWaImageButton && isChildOfSendButtonContainer(view));
                        
                        XposedBridge.log("[AutoTranslateOutgoingMessages] Send button check - isSendButton=" + isSendButton 
                            + ", isChildOfSendButton=" + isChildOfSendButton 
                            + ", hasSendButtonResourceName=" + hasSendButtonResourceName
                            + ", isWaImageButton=" + isWaImageButton
                            + ", isChildOfContainer=" + isChildOfContainer);
                        
                        // 检查 ID 直接匹配
                        boolean matchesSendButtonId = isSendButtonId(viewId);
                        
                        // 找到使用 WaAsyncImageButton 的 send button 的情况
                        // 1. View 本身是 send button
                        // 2. View 是 send button 的子 View
                        // 3. View 有指定的 resource name
                        // 4. View 是 WaImageButton/WaAsyncImageButton 且其父 View 是 send button 容器
                        boolean shouldWrap = isSendButton 
                            || isChildOfSendButton 
                            || hasSendButtonResourceName
                            || isChildOfContainer;
                        
                        if (shouldWrap) {
                            try {
                                XposedBridge.log("[AutoTranslateOutgoingMessages] *** FOUND SEND BUTTON OR CHILD *** view=" + describeView(view) 
                                    + ", className=" + className
                                    + ", id=" + viewId + " (" + viewIdHex + ")"
                                    + ", name=" + resourceName
                                    + ", expectedIds=" + Arrays.toString(sendButtonIds) + ")"
                                    + ", isSendButton=" + isSendButton
                                    + ", isChildOfSendButton=" + isChildOfSendButton);
                                
                                Object[] args = param.args;
                                // A null listener, as passed when a listener is cleared, is not an
                                // OnClickListener, so clearing a listener goes through unwrapped.
                                if (args != null && args.length > 0 && args[0] instanceof View.OnClickListener) {
                                    View.OnClickListener original = (View.OnClickListener) args[0];
                                    XposedBridge.log("[AutoTranslateOutgoingMessages] Original OnClickListener found: " 
                                        + original.getClass().getName());
                                    log("Wrapping OnClickListener for view=" + describeView(view));
                                    
                                    // 如果 view 本身不是 send button，找到实际的 send button
                                    View actualSendButton = isSendButton ? view : findSendButtonParent(view);
                                    XposedBridge.log("[AutoTranslateOutgoingMessages] Send button view resolved: " 
                                        + (actualSendButton != null ? describeView(actualSendButton) : "null"));
                                    
                                    // The wrapper closes over the wrapped listener and the
                                    // resolved button. Every path ends either in handleSendClick
                                    // or in a direct call to the wrapped listener.
                                    View.OnClickListener wrapper = v -> {
                                        XposedBridge.log("[AutoTranslateOutgoingMessages] ========== WRAPPED ONCLICK CALLED ==========");
                                        XposedBridge.log("[AutoTranslateOutgoingMessages] Clicked view: " + describeView(v));
                                        XposedBridge.log("[AutoTranslateOutgoingMessages] Stored send button view: " 
                                            + (actualSendButton != null ? describeView(actualSendButton) : "null"));
                                        
                                        // 使用找到的实际 send button view
                                        View actualButton = (actualSendButton != null) ? actualSendButton : v;
                                        XposedBridge.log("[AutoTranslateOutgoingMessages] Target button for handleSendClick: " 
                                            + describeView(actualButton));
                                        
                                        // Check if button is in send mode (has text in entry)
                                        // If button is in voice mode, don't trigger translation
                                        EditText entry = findEntry(actualButton);
                                        boolean isSendMode = true;
                                        if (entry != null) {
                                            CharSequence entryText = entry.getText();
                                            isSendMode = !TextUtils.isEmpty(entryText) && entryText.length() > 0;
                                            XposedBridge.log("[AutoTranslateOutgoingMessages] Entry found, content length: " 
                                                + (entryText != null ? entryText.length() : 0) 
                                                + ", isSendMode: " + isSendMode);
                                        } else {
                                            XposedBridge.log("[AutoTranslateOutgoingMessages] Entry not found, assuming send mode");
                                        }
                                        
                                        // If button is in voice mode (no text), just call original onClick
                                        if (!isSendMode) {
                                            XposedBridge.log("[AutoTranslateOutgoingMessages] Button is in voice mode (no content), calling original onClick");
                                            original.onClick(v);
                                            return;
                                        }
                                        
                                        try {
                                            handleSendClick(actualButton, original);
                                        } catch (Throwable ex) {
                                            XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR in wrapper onClick: " + ex.getMessage());
                                            XposedBridge.log(ex);
                                            ex.printStackTrace();
                                            // Fallback: call original onClick to ensure normal functionality
                                            XposedBridge.log("[AutoTranslateOutgoingMessages] Calling original onClick as fallback");
                                            original.onClick(v);
                                        }
                                    };
                                    
                                    // Replace the OnClickListener
                                    param.args[0] = wrapper;
                                    XposedBridge.log("[AutoTranslateOutgoingMessages] ✓ Successfully wrapped OnClickListener for send button");
                                } else {
                                    XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR: No OnClickListener provided or not an OnClickListener, skipping. args=" 
                                        + (param.args != null ? Arrays.toString(param.args) : "null"));
                                }
                            } catch (Throwable ex) {
                                XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR in setOnClickListener hook: " + ex.getMessage());
                                XposedBridge.log(ex);
                                ex.printStackTrace();
                            }
                        } else {
                            // Also check if ID matches but isSendButton check failed
                            if (matchesSendButtonId) {
                                // Reached only when no wrap condition held. Nothing in this branch
                                // changes behaviour; it only logs views that look like the send
                                // button so that mismatches can be traced.
                                XposedBridge.log("[AutoTranslateOutgoingMessages] WARNING: ID matches sendButtonId but isSendButtonView returned false: " 
                                    + describeView(view));
                                return;
                            } else if (resourceName != null && (resourceName.contains("send") || resourceName.contains("action") || resourceName.contains("button"))) {
                                // 可能是发送按钮但名称不同，输出调试信息
                                XposedBridge.log("[AutoTranslateOutgoingMessages] DEBUG: View with similar name but not matched - resourceName=" 
                                    + resourceName + ", className=" + className);
                            }
                            
                            // 检查是否是 RelativeLayout
                            if ("android.widget.RelativeLayout".equals(className)) {
                                // For an unmatched RelativeLayout, logs the class, ID and entry
                                // name of up to five ancestors and flags any ancestor that carries
                                // the send-button name.
                                XposedBridge.log("[AutoTranslateOutgoingMessages] DEBUG: RelativeLayout detected - id=" + viewId 
                                    + " (" + viewIdHex + ")"
                                    + ", resourceName=" + resourceName
                                    + ", checking parent hierarchy...");
                                // 输出父 View 层级的调试信息
                                ViewParent parent = view.getParent();
                                int depth = 0;
                                while (parent instanceof View && depth < 5) {
                                    View parentView = (View) parent;
                                    int parentId = parentView.getId();
                                    String parentResourceName = "unknown";
                                    try {
                                        if (parentView.getResources() != null && parentId > 0) {
                                            try {
                                                parentResourceName = parentView.getResources().getResourceEntryName(parentId);
                                            } catch (Exception ignored) {}
                                        }
                                    } catch (Exception ignored) {}
                                    
                                    XposedBridge.log("[AutoTranslateOutgoingMessages] DEBUG: Parent[" + depth + "]=" 
                                        + parentView.getClass().getSimpleName()
                                        + ", id=" + parentId
                                        + ", resourceName=" + parentResourceName);
                                    
                                    if ("conversation_entry_action_button".equals(parentResourceName)) {
                                        XposedBridge.log("[AutoTranslateOutgoingMessages] DEBUG: Found conversation_entry_action_button in parent at depth " + depth);
                                    }
                                    parent = parentView.getParent();
                                    depth++;
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR in setOnClickListener hook: " + ex.getMessage());
                        XposedBridge.log(ex);
                        ex.printStackTrace();
                    }
                }
            });
            XposedBridge.log("[AutoTranslateOutgoingMessages] Successfully registered hook for View.setOnClickListener");
        } catch (Throwable ex) {
            XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR registering setOnClickListener hook: " + ex.getMessage());
            XposedBridge.log(ex);
            ex.printStackTrace();
        }
        
        // Hook View.performClick 以记录发送按钮的点击
        XposedBridge.log("[AutoTranslateOutgoingMessages] Registering hook for View.performClick...");
        try {
            // Observation only. For each performClick in the process it runs isSendButtonView,
            // which may climb ten ancestors and scan two levels of children, and logs a match. The
            // click itself is not changed, and errors are swallowed.
            XposedBridge.hookAllMethods(View.class, "performClick", new XC_MethodHook() {
                @Override
                public void beforeHookedMethod(MethodHookParam param) {
                    try {
                        View view = (View) param.thisObject;
                        if (view == null) return;
                        
                        if (isSendButtonView(view)) {
                            XposedBridge.log("[AutoTranslateOutgoingMessages] *** performClick called on send button *** view=" 
                                + describeView(view));
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            XposedBridge.log("[AutoTranslateOutgoingMessages] Successfully registered hook for View.performClick");
        } catch (Throwable ex) {
            XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR registering performClick hook: " + ex.getMessage());
            XposedBridge.log(ex);
        }
        
        // Hook ViewGroup.addView 以记录添加到 send button 的子 View
        XposedBridge.log("[AutoTranslateOutgoingMessages] Registering hook for ViewGroup.addView...");
        try {
            // Runs after the child is attached and logs children added directly to a view whose ID
            // is in sendButtonIds. Every ViewGroup.addView overload takes the child as its first
            // argument, which is why only args[0] is read.
            XposedBridge.hookAllMethods(ViewGroup.class, "addView", new XC_MethodHook() {
                @Override
                public void afterHookedMethod(MethodHookParam param) {
                    try {
                        ViewGroup parent = (ViewGroup) param.thisObject;
                        if (parent == null) return;
                        
                        if (isSendButtonId(parent.getId())) {
                            View child = null;
                            if (param.args.length > 0 && param.args[0] instanceof View) {
                                child = (View) param.args[0];
                            }
                            if (child != null) {
                                XposedBridge.log("[AutoTranslateOutgoingMessages] Child added to send button: " 
                                    + describeView(child) 
                                    + ", className=" + child.getClass().getName());
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            XposedBridge.log("[AutoTranslateOutgoingMessages] Successfully registered hook for ViewGroup.addView");
        } catch (Throwable ex) {
            XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR registering ViewGroup.addView hook: " + ex.getMessage());
            XposedBridge.log(ex);
        }

        // Hook Enter key in entry EditText (onEditorAction) without consuming other keys
        hookEntryEditorAction();

        XposedBridge.log("[AutoTranslateOutgoingMessages] ===== doHook() COMPLETED =====");
        XposedBridge.log("[AutoTranslateOutgoingMessages] All hooks registered. Waiting for send button clicks...");
    }

    /**
     * Wraps the editor-action listener of the chat entry field. In manual mode a send, done or
     * Enter action then translates the text in place instead of passing the action on. Like the
     * click hook, it works by replacing args[0] before the real method runs.
     */
    private void hookEntryEditorAction() {
        try {
            XposedBridge.hookAllMethods(TextView.class, "setOnEditorActionListener", new XC_MethodHook() {
                @Override
                public void beforeHookedMethod(MethodHookParam param) {
                    Object target = param.thisObject;
                    // Only EditText instances accepted by isEntryView are touched; every other
                    // TextView keeps the listener it was given.
                    if (!(target instanceof EditText)) {
                        return;
                    }
                    EditText entry = (EditText) target;
                    if (!isEntryView(entry)) {
                        return;
                    }
                    Object[] args = param.args;
                    // A null listener, or an argument of another type, is left as it is.
                    if (args == null || args.length == 0 || !(args[0] instanceof TextView.OnEditorActionListener)) {
                        return;
                    }
                    TextView.OnEditorActionListener original = (TextView.OnEditorActionListener) args[0];
                    // The wrapper checks its conditions in order and hands the action to the
                    // wrapped listener at the first condition that rules out translation. It reads
                    // the field captured here, not v.
                    args[0] = (TextView.OnEditorActionListener) (v, actionId, event) -> {
                        // In auto-send mode Enter is left to the original listener
                        if (GlobalTranslationPrefs.isAutoSendTranslationEnabled()) {
                            return original.onEditorAction(v, actionId, event);
                        }
                        // IME_ACTION_UNSPECIFIED is 0, the same value as EditorInfo.IME_NULL,
                        // which a hardware Enter key reports. So Enter on a physical keyboard
                        // counts as a send action too.
                        boolean isSendAction = actionId == EditorInfo.IME_ACTION_SEND
                                || actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_UNSPECIFIED;
                        if (!isSendAction) {
                            return original.onEditorAction(v, actionId, event);
                        }
                        // Membership and the manual toggle are checked on each action, so a change
                        // takes effect on the next press without reinstalling any hook.
                        if (!isManualToggleEnabled() || !TranslationMembership.isTranslationAllowed()) {
                            return original.onEditorAction(v, actionId, event);
                        }
                        // The text is read from the hooked field when the action happens, not when
                        // the listener was set.
                        CharSequence text = entry.getText();
                        if (TextUtils.isEmpty(text)) {
                            return original.onEditorAction(v, actionId, event);
                        }
                        // Returning true consumes the action, so the wrapped listener never sees
                        // it and nothing is sent. The action is consumed even when
                        // translateEntryOnly returns early for an empty or same-family target. The
                        // text is trimmed before translation.
                        translateEntryOnly(entry, text.toString().trim());
                        return true;
                    };
                }
            });
        } catch (Throwable ex) {
            XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR registering editor action hook: " + ex.getMessage());
        }
    }

    /**
     * Accepts a field whose resource entry name is "entry". If that lookup fails or gives another
     * name, it accepts a field whose ID is in entryIds. A non-positive ID matches in neither case.
     */
    private boolean isEntryView(EditText entry) {
        int id = entry.getId();
        if (id > 0) {
            try {
                if (entry.getResources() != null) {
                    String resourceName = entry.getResources().getResourceEntryName(id);
                    if ("entry".equals(resourceName)) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        for (int entryId : entryIds) {
            if (entryId > 0 && entryId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Manual-mode translation: replaces the field's text with the translation and leaves sending
     * to the user. It returns at once when no target language is set or when source and target are
     * in the same language family.
     */
    private void translateEntryOnly(EditText entry, String text) {
        FMessageWpp.UserJid userJid = WppCore.getCurrentUserJid();
        String sourceLang = TranslationLanguageHelper.resolveOutgoingSourceLanguage();
        // Target language and engine depend on the current chat's user JID. An empty source
        // language is turned into "auto" later, by translate.
        String targetLang = TranslationLanguageHelper.resolveOutgoingTargetLanguage(userJid);
        if (TextUtils.isEmpty(targetLang) || TranslationLanguageHelper.isSameLanguageFamily(sourceLang, targetLang)) {
            return;
        }
        TranslationEngine engine = TranslationLanguageHelper.resolveOutgoingEngine(userJid);
        // The field is disabled while the request runs, so the text being replaced is the text
        // that was sent for translation. It is re-enabled on the UI thread whatever the outcome.
        entry.setEnabled(false);
        translationClient.translate(text, sourceLang, targetLang, engine)
                .whenComplete((translated, throwable) -> entry.post(() -> {
                    entry.setEnabled(true);
                    // There are three outcomes. A non-empty result replaces the text and puts the
                    // cursor at its end. An exception shows a failure toast. A normal completion
                    // with null, which is what translate yields when every engine fails, changes
                    // nothing and shows no toast.
                    if (throwable == null && !TextUtils.isEmpty(translated)) {
                        entry.setText(translated);
                        entry.setSelection(translated.length());
                    } else if (throwable != null) {
                        Utils.showToast("翻译失败", Toast.LENGTH_SHORT);
                    }
                }));
    }

    /**
     * Tests, in order, the view itself, then up to ten ancestors (depths 0 to 9), and then, for a
     * ViewGroup, its direct children and grandchildren. At each step the RelativeLayout name rule
     * is applied before the ID list, and the first match returns true.
     */
    private boolean isSendButtonView(View view) {
        if (view == null) {
            return false;
        }
        
        int viewId = view.getId();
        
        // Enhanced matching: check resource name and className
        if (isSendButtonByResourceNameAndClass(view)) {
            XposedBridge.log("[AutoTranslateOutgoingMessages] Found send button by resource name and class: " + describeView(view));
            return true;
        }
        
        // 直接检查 ID
        if (isSendButtonId(viewId)) {
            XposedBridge.log("[AutoTranslateOutgoingMessages] Found send button view directly by ID: " + describeView(view));
            return true;
        }
        
        // 检查父 View（最多向上查找 10 层）
        ViewParent parent = view.getParent();
        int depth = 0;
        while (parent instanceof View && depth < 10) {
            View parentView = (View) parent;
            // Check parent by resource name and class first
            if (isSendButtonByResourceNameAndClass(parentView)) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] Found send button in parent by resource name and class (depth " + depth + "): " 
                    + describeView(parentView));
                return true;
            }
            int parentId = parentView.getId();
            if (isSendButtonId(parentId)) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] Found send button in parent by ID (depth " + depth + "): " 
                    + describeView(parentView));
                return true;
            }
            parent = parentView.getParent();
            depth++;
        }
        
        // 最后尝试：检查是否是 ViewGroup，然后检查其子 View
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Check this group itself
            if (isSendButtonByResourceNameAndClass(group)) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] Found send button ViewGroup by resource name and class: " + describeView(view));
                return true;
            }
            if (isSendButtonId(group.getId())) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] Found send button ViewGroup by ID: " + describeView(view));
                return true;
            }
            // Check children
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child != null) {
                    // Check child by resource name and class
                    if (isSendButtonByResourceNameAndClass(child)) {
                        XposedBridge.log("[AutoTranslateOutgoingMessages] Found send button in child by resource name and class: " + describeView(child));
                        return true;
                    }
                    if (isSendButtonId(child.getId())) {
                        XposedBridge.log("[AutoTranslateOutgoingMessages] Found send button in child by ID: " + describeView(child));
                        return true;
                    }
                    // Check grandchildren
                    if (child instanceof ViewGroup) {
                        ViewGroup childGroup = (ViewGroup) child;
                        for (int j = 0; j < childGroup.getChildCount(); j++) {
                            View grandchild = childGroup.getChildAt(j);
                            if (grandchild != null) {
                                if (isSendButtonByResourceNameAndClass(grandchild)) {
                                    XposedBridge.log("[AutoTranslateOutgoingMessages] Found send button in grandchild by resource name and class: " + describeView(grandchild));
                                    return true;
                                }
                                if (isSendButtonId(grandchild.getId())) {
                                    XposedBridge.log("[AutoTranslateOutgoingMessages] Found send button in grandchild by ID: " + describeView(grandchild));
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check if view matches send button by resource name and class name.
     * 
     * CRITICAL: For RelativeLayout, we require:
     * 1. RelativeLayout must have the exact resource name "conversation_entry_action_button"
     * 2. The resource name must match EXACTLY (not approximately) to avoid matching other RelativeLayouts
     * 3. This prevents false positives from other RelativeLayouts in the UI
     */
    private boolean isSendButtonByResourceNameAndClass(View view) {
        if (view == null) {
            return false;
        }
        
        try {
            int viewId = view.getId();
            // getClass().getName() gives the runtime class, so a subclass of RelativeLayout fails
            // the exact comparison below and is rejected.
            String className = view.getClass().getName();
            
            // For RelativeLayout, we need EXACT match of resource name
            // This prevents false positives from other RelativeLayouts
            if (!"android.widget.RelativeLayout".equals(className)) {
                // Views that are not RelativeLayout never match
                return false;
            }
            
            // Check if this RelativeLayout itself has the send button resource name
            if (viewId > 0) {
                Resources res = view.getResources();
                if (res != null) {
                    try {
                        String resourceName = res.getResourceEntryName(viewId);
                        // EXACT match required to avoid false positives
                        if ("conversation_entry_action_button".equals(resourceName)) {
                            XposedBridge.log("[AutoTranslateOutgoingMessages] Matched send button by resource name and class - resourceName=" + resourceName
                                + ", className=" + className
                                + ", id=" + viewId + " (0x" + String.format("%08X", viewId) + ")");
                            return true;
                        }
                    } catch (Exception ignored) {
                        // Resource name lookup failed, check parent instead
                    }
                }
            }
            
            // Check if this RelativeLayout's parent is the send button container
            ViewParent parent = view.getParent();
            // A RelativeLayout with a different name still matches when one of its first three
            // ancestors (depths 0 to 2) has the send-button name, whatever that ancestor's class
            // is.
            int depth = 0;
            while (parent instanceof View && depth < 3) {
                View parentView = (View) parent;
                int parentId = parentView.getId();
                if (parentId > 0) {
                    try {
                        Resources res = parentView.getResources();
                        if (res != null) {
                            String parentResourceName = res.getResourceEntryName(parentId);
                            // EXACT match required for parent as well
                            if ("conversation_entry_action_button".equals(parentResourceName)) {
                                XposedBridge.log("[AutoTranslateOutgoingMessages] Matched send button by parent resource name - parentResourceName=" + parentResourceName
                                    + ", view className=" + className
                                    + ", parent id=" + parentId);
                                return true;
                            }
                        }
                    } catch (Exception ignored) {
                        // Resource name lookup failed
                    }
                }
                parent = parentView.getParent();
                depth++;
            }
        } catch (Exception ignored) {
            // Resource name lookup failed
        }
        
        return false;
    }
    
    /**
     * 检查 View 是否是 send button 的子 View
     */
    private boolean isChildOfSendButton(View view) {
        if (view == null) {
            return false;
        }
        
        ViewParent parent = view.getParent();
        int depth = 0;
        // Check up to 10 levels up to find send button parent
        while (parent instanceof View && depth < 10) {
            View parentView = (View) parent;
            if (isSendButtonByResourceNameAndClass(parentView)) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] View is child of send button by resource name and class (depth " + depth + "): " 
                    + describeView(view));
                return true;
            }
            if (isSendButtonId(parentView.getId())) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] View is child of send button by ID (depth " + depth + "): " 
                    + describeView(view));
                return true;
            }
            parent = parentView.getParent();
            depth++;
        }
        
        return false;
    }
    
    /**
     * Check if view is a child of send button container by checking resource name.
     * For WaAsyncImageButton, we need to check its parent View's resource name.
     */
    private boolean isChildOfSendButtonContainer(View view) {
        if (view == null) {
            return false;
        }
        
        // Unlike isSendButtonByResourceNameAndClass, this ignores the ancestor's class and uses
        // only the entry name, over five levels (depths 0 to 4).
        ViewParent parent = view.getParent();
        int depth = 0;
        // Check up to 5 levels up to find send button container
        while (parent instanceof View && depth < 5) {
            View parentView = (View) parent;
            int parentId = parentView.getId();
            
            if (parentId > 0) {
                try {
                    if (parentView.getResources() != null) {
                        String parentResourceName = parentView.getResources().getResourceEntryName(parentId);
                        if ("conversation_entry_action_button".equals(parentResourceName)) {
                            XposedBridge.log("[AutoTranslateOutgoingMessages] View is child of send button container by resource name (depth " + depth + "): " 
                                + describeView(view) 
                                + ", parent=" + describeView(parentView));
                            return true;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            
            parent = parentView.getParent();
            depth++;
        }
        
        return false;
    }
    
    /**
     * 找到 clicked view 实际对应的 send button view
     */
    private View findSendButtonParent(View view) {
        if (view == null) {
            return null;
        }
        
        // 如果当前 view 就是 send button，直接返回
        if (isSendButtonByResourceNameAndClass(view)) {
            return view;
        }
        if (isSendButtonId(view.getId())) {
            return view;
        }
        
        // 向上查找父 View
        ViewParent parent = view.getParent();
        int depth = 0;
        while (parent instanceof View && depth < 10) {
            View parentView = (View) parent;
            if (isSendButtonByResourceNameAndClass(parentView)) {
                return parentView;
            }
            if (isSendButtonId(parentView.getId())) {
                return parentView;
            }
            parent = parentView.getParent();
            depth++;
        }
        
        // 如果找不到，返回 null
        return null;
    }
    
    /**
     * The identity hash tells apart separate instances that share an ID, for example when the same
     * layout is inflated more than once.
     */
    private String describeView(View view) {
        return view.getClass().getSimpleName() + "{id=" + view.getId() + ", hash=" + System.identityHashCode(view) + "}";
    }

    /**
     * View.NO_ID is -1, so views without an ID are rejected before the linear scan of the short ID
     * list.
     */
    private boolean isSendButtonId(int id) {
        if (id <= 0) {
            return false;
        }
        for (int candidate : sendButtonIds) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPluginName() {
        return "AutoTranslateOutgoing";
    }

    /**
     * Tries each positive ID in list order and returns the first view found. findViewById also
     * matches root itself, so a root that has one of the IDs returns itself.
     */
    private View findViewByIds(View root, int[] ids) {
        if (root == null || ids == null || ids.length == 0) {
            return null;
        }
        for (int id : ids) {
            if (id > 0) {
                try {
                    View view = root.findViewById(id);
                    if (view != null) {
                        return view;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Click path for the send button. Each guard in turn hands the click to the wrapped listener
     * unchanged: translation not allowed, manual toggle off, auto-send off, no entry field, empty
     * text, or source and target in the same language family. A click that arrives while a
     * translation is running is dropped. Only when every guard passes does it translate and then
     * send.
     */
    private void handleSendClick(View button, View.OnClickListener original) {
        XposedBridge.log("[AutoTranslateOutgoingMessages] ========== handleSendClick START ==========");
        XposedBridge.log("[AutoTranslateOutgoingMessages] handleSendClick invoked for button=" + describeView(button));
        log("handleSendClick invoked");
        
        // Membership is checked first, so without it every click is passed on before any view
        // lookup is done.
        if (!TranslationMembership.isTranslationAllowed()) {
            log("Skip send hook -> membership invalid");
            original.onClick(button);
            return;
        }

        boolean toggleEnabled = isManualToggleEnabled();
        XposedBridge.log("[AutoTranslateOutgoingMessages] Manual toggle enabled check: " + toggleEnabled);
        if (!toggleEnabled) {
            log("Skip send hook -> user disabled outgoing translation toggle");
            XposedBridge.log("[AutoTranslateOutgoingMessages] Manual toggle disabled, calling original onClick");
            original.onClick(button);
            XposedBridge.log("[AutoTranslateOutgoingMessages] ========== handleSendClick END (toggle disabled) ==========");
            return;
        }

        // With auto-send off the click path never translates. In that mode translation happens
        // only through the editor-action wrapper.
        if (!GlobalTranslationPrefs.isAutoSendTranslationEnabled()) {
            original.onClick(button);
            return;
        }

        // The flag lives on the button object itself, so each button has its own. The callback
        // clears it to null, which Boolean.TRUE.equals treats the same as not translating.
        Object pending = XposedHelpers.getAdditionalInstanceField(button, KEY_TRANSLATING);
        XposedBridge.log("[AutoTranslateOutgoingMessages] Already translating check: " + pending);
        if (Boolean.TRUE.equals(pending)) {
            log("Skip send hook -> already translating");
            XposedBridge.log("[AutoTranslateOutgoingMessages] Already translating, skipping");
            XposedBridge.log("[AutoTranslateOutgoingMessages] ========== handleSendClick END (already translating) ==========");
            return;
        }

        XposedBridge.log("[AutoTranslateOutgoingMessages] Starting to find entry view...");
        EditText entry = findEntry(button);
        if (entry == null) {
            log("Skip send hook -> entry view not found");
            XposedBridge.log("[AutoTranslateOutgoingMessages] Entry view not found, calling original onClick");
            original.onClick(button);
            XposedBridge.log("[AutoTranslateOutgoingMessages] ========== handleSendClick END (entry not found) ==========");
            return;
        }
        XposedBridge.log("[AutoTranslateOutgoingMessages] ✓ Found entry view: " + describeView(entry));

        // The text is read again here because the wrapper may have found no field and gone ahead
        // on the assumption that this is a send.
        CharSequence content = entry.getText();
        XposedBridge.log("[AutoTranslateOutgoingMessages] Entry content: '" + (content != null ? content.toString() : "null") + "'");
        if (TextUtils.isEmpty(content)) {
            log("Skip send hook -> entry empty");
            XposedBridge.log("[AutoTranslateOutgoingMessages] Entry is empty, calling original onClick");
            original.onClick(button);
            XposedBridge.log("[AutoTranslateOutgoingMessages] =========== handleSendClick END (entry empty) ==========");
            return;
        }

        // The trimmed text is what gets translated. On success it replaces the whole content of
        // the field, so leading and trailing whitespace is lost.
        String text = content.toString().trim();
        XposedBridge.log("[AutoTranslateOutgoingMessages] Source text (trimmed): '" + text + "'");
        FMessageWpp.UserJid userJid = WppCore.getCurrentUserJid();
        String sourceLang = TranslationLanguageHelper.resolveOutgoingSourceLanguage();
        String targetLang = TranslationLanguageHelper.resolveOutgoingTargetLanguage(userJid);
        // Source language, target language and engine are resolved for the current chat through
        // the user JID, so different chats can use different targets and engines.
        TranslationEngine engine = TranslationLanguageHelper.resolveOutgoingEngine(userJid);
        if (TranslationLanguageHelper.isSameLanguageFamily(sourceLang, targetLang)) {
            log("Skip send hook -> target same as user language");
            original.onClick(button);
            return;
        }

        // Captured for the callback, so the decision to send uses the preference as it was read
        // when the request started.
        boolean autoSend = GlobalTranslationPrefs.isAutoSendTranslationEnabled();
        XposedBridge.log("[AutoTranslateOutgoingMessages] ✓ All checks passed, starting translation...");
        XposedBridge.log("[AutoTranslateOutgoingMessages] Translation params - sourceText: '" + text + "', sourceLang: '" + sourceLang 
            + "', targetLang: '" + targetLang + "', engine: " + engine.name() + ", autoSend: " + autoSend);
        // The flag is set and the button disabled before the request starts, so no second
        // translation can begin for this button until the callback has undone both on the UI
        // thread.
        XposedHelpers.setAdditionalInstanceField(button, KEY_TRANSLATING, true);
        button.setEnabled(false);
        log("Translating outgoing " + sourceLang + " -> " + targetLang + " using " + engine.name());
        translationClient.translate(text, sourceLang, targetLang, engine)
                .whenComplete((translated, throwable) -> button.post(() -> {
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ========== Translation callback received ==========");
                    button.setEnabled(true);
                    XposedHelpers.setAdditionalInstanceField(button, KEY_TRANSLATING, null);
                    if (throwable != null) {
                        XposedBridge.log("[AutoTranslateOutgoingMessages] Translation failed with exception: " + throwable.getMessage());
                        throwable.printStackTrace();
                    }
                    // On success the translation is written and, with auto-send, the wrapped
                    // listener is called, which sends the field's new text; without auto-send a
                    // toast asks the user to check and send by hand. On failure, including a null
                    // result after every engine failed, a toast is shown, and with auto-send the
                    // untranslated text is still sent.
                    if (throwable == null && !TextUtils.isEmpty(translated)) {
                        log("Translation success -> " + translated);
                        entry.setText(translated);
                        entry.setSelection(translated.length());
                        if (autoSend) {
                            original.onClick(button);
                        } else {
                            Utils.showToast("已翻译，请检查后手动发送", Toast.LENGTH_SHORT);
                        }
                    } else {
                        log("Translation failed: " + (throwable != null ? throwable.getMessage() : "empty result"));
                        Utils.showToast(autoSend ? "翻译失败，已发送原文" : "翻译失败", Toast.LENGTH_SHORT);
                        if (autoSend) {
                            original.onClick(button);
                        }
                    }
                }));
        XposedBridge.log("[AutoTranslateOutgoingMessages] Translation request submitted, handleSendClick method returning (async)");
    }

    /**
     * Looks for the chat text field in two scopes, first the button's parent and then the window
     * root. In each scope it tries the name "entry" with the exact class android.widget.EditText,
     * then the name alone, then the IDs in entryIds. A last pass walks the root with no depth
     * limit. Returns null when nothing matches or when any step throws.
     */
    private EditText findEntry(View button) {
        XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry START ==========");
        XposedBridge.log("[AutoTranslateOutgoingMessages] findEntry called for button=" + describeView(button));
        try {
            // Strategy 1: Find entry view in button's parent
            ViewParent buttonParent = button.getParent();
            XposedBridge.log("[AutoTranslateOutgoingMessages] Button parent: " + (buttonParent != null ? buttonParent.getClass().getName() : "null"));
            
            if (buttonParent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) buttonParent;
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 1: Checking button's parent for entry view, parent: " 
                    + parentGroup.getClass().getName());
                
                // Strategy 1.1: Find EditText by resource name AND className (most precise)
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 1.1: Searching by resource name 'entry' and className 'android.widget.EditText' in parent...");
                // The exact class check means a custom EditText subclass fails here; it is found
                // by the name-only search that follows.
                EditText foundByResourceNameAndClass = findEditTextByResourceNameAndClass(parentGroup, "entry", "android.widget.EditText", 0, 20);
                if (foundByResourceNameAndClass != null) {
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ✓ Strategy 1.1 SUCCESS: Found entry view by resource name and class in button's parent: " 
                        + describeView(foundByResourceNameAndClass));
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry END (Strategy 1.1) ==========");
                    return foundByResourceNameAndClass;
                }
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 1.1 FAILED: No entry found by resource name and class in parent");
                
                // Strategy 1.2: Find EditText by resource name "entry" specifically
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 1.2: Searching by resource name 'entry' in parent...");
                EditText foundByResourceName = findEditTextByResourceName(parentGroup, "entry", 0, 20);
                if (foundByResourceName != null) {
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ✓ Strategy 1.2 SUCCESS: Found entry view by resource name in button's parent: " 
                        + describeView(foundByResourceName));
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry END (Strategy 1.2) ==========");
                    return foundByResourceName;
                }
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 1.2 FAILED: No entry found by resource name in parent");
                
                // Strategy 1.3: Find by ID (fallback)
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 1.3: Searching by ID in parent, entryIds=" + Arrays.toString(entryIds));
                // The ID lookup still requires an EditText; a view that has a listed ID but is of
                // another type is skipped.
                View entry = findViewByIds(parentGroup, entryIds);
                if (entry instanceof EditText) {
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ✓ Strategy 1.3 SUCCESS: Found entry view by ID in button's parent: " + describeView(entry));
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry END (Strategy 1.3) ==========");
                    return (EditText) entry;
                }
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 1.3 FAILED: No entry found by ID in parent");
            } else {
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 1 SKIPPED: Button parent is not a ViewGroup");
            }

            // Strategy 2: Find entry view from root view
            XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 2: Searching from root view...");
            View root = button.getRootView();
            if (root == null) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR: Root view is null");
                XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry END (root null) ==========");
                return null;
            }
            XposedBridge.log("[AutoTranslateOutgoingMessages] Root view: " + root.getClass().getName());
            
            // Strategy 2.1: Find EditText by resource name AND className in root
            if (root instanceof ViewGroup) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 2.1: Searching by resource name 'entry' and className 'android.widget.EditText' in root...");
                EditText foundByResourceNameAndClass = findEditTextByResourceNameAndClass((ViewGroup) root, "entry", "android.widget.EditText", 0, 20);
                if (foundByResourceNameAndClass != null) {
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ✓ Strategy 2.1 SUCCESS: Found entry view by resource name and class in root: " 
                        + describeView(foundByResourceNameAndClass));
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry END (Strategy 2.1) ==========");
                    return foundByResourceNameAndClass;
                }
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 2.1 FAILED: No entry found by resource name and class in root");
            } else {
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 2.1 SKIPPED: Root is not a ViewGroup");
            }
            
            // Strategy 2.2: Find EditText by resource name "entry" in root
            if (root instanceof ViewGroup) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 2.2: Searching by resource name 'entry' in root...");
                EditText foundByResourceName = findEditTextByResourceName((ViewGroup) root, "entry", 0, 20);
                if (foundByResourceName != null) {
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ✓ Strategy 2.2 SUCCESS: Found entry view by resource name in root: " 
                        + describeView(foundByResourceName));
                    XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry END (Strategy 2.2) ==========");
                    return foundByResourceName;
                }
                XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 2.2 FAILED: No entry found by resource name in root");
            }
            
            // Strategy 2.3: Find by ID (fallback)
            XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 2.3: Searching by ID in root, entryIds=" + Arrays.toString(entryIds));
            View entry = findViewByIds(root, entryIds);
            if (entry instanceof EditText) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] ✓ Strategy 2.3 SUCCESS: Found entry view by ID: " + describeView(entry));
                XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry END (Strategy 2.3) ==========");
                return (EditText) entry;
            }
            XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 2.3 FAILED: No entry found by ID in root");
            
            // Strategy 2.4: Last resort - find any EditText with resource name "entry"
            XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 2.4: Last resort - searching all EditText in hierarchy with resource name 'entry'...");
            // Unlike the bounded searches above, this walk has no depth limit and also tests the
            // root itself.
            entry = findEditTextInHierarchy(root, "entry");
            if (entry != null) {
                XposedBridge.log("[AutoTranslateOutgoingMessages] ✓ Strategy 2.4 SUCCESS: Found EditText in hierarchy with matching resource name: " + describeView(entry));
                XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry END (Strategy 2.4) ==========");
                return (EditText) entry;
            }
            XposedBridge.log("[AutoTranslateOutgoingMessages] Strategy 2.4 FAILED: No EditText found in hierarchy");
            
            XposedBridge.log("[AutoTranslateOutgoingMessages] ✗ Entry view not found by any method");
            XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry END (NOT FOUND) ==========");
        } catch (Throwable ex) {
            XposedBridge.log("[AutoTranslateOutgoingMessages] ERROR in findEntry: " + ex.getMessage());
            XposedBridge.log(ex);
            ex.printStackTrace();
            XposedBridge.log("[AutoTranslateOutgoingMessages] ========== findEntry END (ERROR) ==========");
        }
        return null;
    }
    
    /**
     * Find EditText by resource name AND className (most precise matching).
     * This ensures we find the correct EditText even if multiple EditText exist.
     */
    private EditText findEditTextByResourceNameAndClass(ViewGroup root, String resourceName, String className, int currentDepth, int maxDepth) {
        if (root == null || currentDepth > maxDepth) {
            return null;
        }
        
        for (int i = 0; i < root.getChildCount(); i++) {
            try {
                View child = root.getChildAt(i);
                if (child == null) {
                    continue;
                }
                
                // Check if this is an EditText with matching className
                if (child instanceof EditText) {
                    String childClassName = child.getClass().getName();
                    // Check className first
                    if (className == null || className.equals(childClassName)) {
                        int childId = child.getId();
                        if (childId > 0) {
                            try {
                                Resources res = child.getResources();
                                if (res != null) {
                                    String resourceEntryName = res.getResourceEntryName(childId);
                                    if (resourceName.equals(resourceEntryName)) {
                                        XposedBridge.log("[AutoTranslateOutgoingMessages] Found EditText with resource name '" + resourceName 
                                            + "' and className '" + className 
                                            + "' (ID: " + childId + " (0x" + String.format("%08X", childId) + ")) at depth " 
                                            + (currentDepth + 1) + ", className=" + childClassName);
                                        return (EditText) child;
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                
                // Recursively search child ViewGroups
                if (child instanceof ViewGroup) {
                    EditText found = findEditTextByResourceNameAndClass((ViewGroup) child, resourceName, className, currentDepth + 1, maxDepth);
                    if (found != null) {
                        return found;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }
    
    /**
     * Find EditText by resource name (recursive search)
     */
    private EditText findEditTextByResourceName(ViewGroup root, String resourceName, int currentDepth, int maxDepth) {
        if (root == null || currentDepth > maxDepth) {
            return null;
        }
        
        for (int i = 0; i < root.getChildCount(); i++) {
            try {
                View child = root.getChildAt(i);
                if (child == null) {
                    continue;
                }
                
                // Check if this is an EditText with the matching resource name
                if (child instanceof EditText) {
                    int childId = child.getId();
                    if (childId > 0) {
                try {
                    Resources res = child.getResources();
                    if (res != null) {
                        String resourceEntryName = res.getResourceEntryName(childId);
                        if (resourceName.equals(resourceEntryName)) {
                            XposedBridge.log("[AutoTranslateOutgoingMessages] Found EditText with resource name '" + resourceName + "' (ID: " + childId + " (0x" + String.format("%08X", childId) + ")) at depth " + (currentDepth + 1) + ", className=" + child.getClass().getName());
                            return (EditText) child;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        
        // Recursively search child ViewGroups
        if (child instanceof ViewGroup) {
            EditText found = findEditTextByResourceName((ViewGroup) child, resourceName, currentDepth + 1, maxDepth);
            if (found != null) {
                return found;
            }
        }
            } catch (Exception ignored) {
            }
        }
        return null;
    }
    
    /**
     * Recursively search for EditText in view hierarchy
     */
    private EditText findEditTextInHierarchy(View root, String expectedResourceName) {
        if (root == null) {
            return null;
        }
        
        if (root instanceof EditText) {
            EditText editText = (EditText) root;
            if (expectedResourceName != null) {
                int id = root.getId();
                if (id > 0) {
                    try {
                        Resources res = root.getResources();
                        if (res != null) {
                            String resourceName = res.getResourceEntryName(id);
                            if (expectedResourceName.equals(resourceName)) {
                                XposedBridge.log("[AutoTranslateOutgoingMessages] Found EditText in hierarchy with matching resource name: " + describeView(root) 
                                    + ", id=" + id + " (0x" + String.format("%08X", id) + "), resourceName=" + resourceName);
                                return editText;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // If no resource name specified, return first EditText found
                XposedBridge.log("[AutoTranslateOutgoingMessages] Found EditText in hierarchy: " + describeView(root) 
                    + ", id=" + root.getId() + " (0x" + String.format("%08X", root.getId()) + ")");
                return editText;
            }
        }
        
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                EditText found = findEditTextInHierarchy(child, expectedResourceName);
                if (found != null) {
                    return found;
                }
            }
        }
        
        return null;
    }

    public static boolean isManualToggleEnabled() {
        return manualToggleEnabled;
    }

    /**
     * Changes the switch for every instance in the process. It takes effect on the next click or
     * editor action, not on a translation that is already running.
     */
    public static void setManualToggleEnabled(boolean enabled) {
        manualToggleEnabled = enabled;
    }

    /**
     * Runs translations on a shared executor and returns a CompletableFuture. Engines are tried
     * one after another on the same thread, each with its own HTTP calls, until one returns
     * non-empty text. The Bing token and the time it was stored are kept in fields shared by all
     * calls on this client.
     */
    public static final class TranslationClient {

        private final OkHttpClient client;
        private final ExecutorService executor;
        /**
         * The last token from acquireBingToken, and the elapsedRealtime value at which it was
         * stored. Both are written from executor threads.
         */
        private String bingToken;
        private long bingTokenTimestamp;

        private TranslationClient() {
            // Each engine attempt can wait up to these limits. With roughly 12 seconds per failed
            // connection, a chain of eight engines that all fail to connect adds up to more than a
            // minute before the future completes.
            client = new OkHttpClient.Builder()
                    .connectTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            // Requests run on the executor from Utils, so neither the UI thread nor the hooks wait
            // on the network.
            executor = Utils.getExecutorCachedService();
        }

        public CompletableFuture<String> translate(String text, String sourceLanguage, String targetLanguage,
                                                   TranslationEngine enginePreference) {
            // An explicit engine other than AUTO is used as given; otherwise the global choice is
            // used. In both cases resolveAllowedEngine has the last word before the first attempt.
            final TranslationEngine preferred = GlobalTranslationPrefs.resolveAllowedEngine(
                    enginePreference != null && enginePreference != TranslationEngine.AUTO
                            ? enginePreference
                            : resolveGlobalPreferredEngine());
            // An empty source becomes "auto". The target is passed on unchanged: Bing and Volc map
            // an empty target to "en", and the Google web call maps a null target to "zh-CN".
            final String sl = TextUtils.isEmpty(sourceLanguage) ? "auto" : sourceLanguage;
            final String tl = targetLanguage;
            // supplyAsync runs the whole chain on the executor. The future completes once, with
            // the first non-empty result or with null.
            return CompletableFuture.supplyAsync(() -> {
                String result = attempt(text, sl, tl, preferred);
                if (!TextUtils.isEmpty(result)) {
                    return result;
                }
                // Fallback loop. Reaching its end completes the future normally with null, not
                // exceptionally, so callers have to test the result for empty text.
                for (TranslationEngine candidate : DEFAULT_ENGINE_ORDER) {
                    if (candidate == preferred) {
                        continue;
                    }
                    result = attempt(text, sl, tl, GlobalTranslationPrefs.resolveAllowedEngine(candidate));
                    if (!TextUtils.isEmpty(result)) {
                        return result;
                    }
                }
                return null;
            }, executor);
        }

        /**
         * Maps an engine to its call. AUTO is replaced by the global choice, and the result goes
         * through resolveAllowedEngine; if that still gives AUTO, the Google web call is used. Any
         * exception is logged and becomes null, including the NullPointerException a null engine
         * causes in the switch. An engine not listed in the switch also gives null.
         */
        private String attempt(String text, String sourceLanguage, String targetLanguage, TranslationEngine engine) {
            try {
                if (engine == TranslationEngine.AUTO) {
                    engine = resolveGlobalPreferredEngine();
                }
                engine = GlobalTranslationPrefs.resolveAllowedEngine(engine);
                switch (engine) {
                    case GOOGLE:
                        return translateWithGoogle(text, sourceLanguage, targetLanguage);
                    case GOOGLE_WEB:
                        return translateWithGoogleWeb(text, sourceLanguage, targetLanguage);
                    case BING:
                        return translateWithBing(text, sourceLanguage, targetLanguage);
                    case VOLC:
                        // Volc is sent only the target language; the source language is not
                        // passed.
                        return translateWithVolc(text, targetLanguage);
                    case YANDEX:
                        return ThirdPartyTranslators.translateYandex(client, text, sourceLanguage, targetLanguage);
                    case DEEPL:
                        return ThirdPartyTranslators.translateDeepL(client, text, sourceLanguage, targetLanguage,
                                GlobalTranslationPrefs.getDeepLApiKey());
                    case DEEPSEEK:
                        return ThirdPartyTranslators.translateDeepseek(client, text, sourceLanguage, targetLanguage,
                                GlobalTranslationPrefs.getDeepseekApiKey());
                    case VOLC_DEEPSEEK:
                        return ThirdPartyTranslators.translateVolcDeepseek(client, text, sourceLanguage, targetLanguage,
                                GlobalTranslationPrefs.getVolcDeepseekApiKey());
                    case AUTO:
                        return translateWithGoogleWeb(text, sourceLanguage, targetLanguage);
                }
            } catch (Exception ex) {
                XposedBridge.log(ex);
            }
            return null;
        }

        /**
         * GET request with all three parameters URL-encoded. The first element of the reply is
         * read as a list of segments, and the first item of each segment is taken as translated
         * text; the segments are joined, so a first element of [["Hola ",...],["mundo",...]] gives
         * "Hola mundo". A non-2xx reply gives null, and malformed JSON throws up to attempt.
         */
        private String translateWithGoogle(String text, String sourceLanguage, String targetLanguage)
                throws IOException, JSONException {
            String sl = TextUtils.isEmpty(sourceLanguage) ? "auto" : sourceLanguage;
            String url = String.format(Locale.US, "https://translate.googleapis.com/translate_a/single?client=gtx&dt=t&sl=%s&tl=%s&q=%s",
                    URLEncoder.encode(sl, StandardCharsets.UTF_8.name()),
                    URLEncoder.encode(targetLanguage, StandardCharsets.UTF_8.name()),
                    URLEncoder.encode(text, StandardCharsets.UTF_8.name()));
            Request request = new Request.Builder().url(url).build();
            // try-with-resources closes the response, and so releases its connection, on every
            // return path, including the early null.
            try (Response response = client.newCall(request).execute()) {
                // A non-2xx status gives null, which translate treats like any empty result before
                // moving on to the next engine.
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                // body().string() reads the whole body and can be called only once per response.
                String body = response.body().string();
                JSONArray array = new JSONArray(body).getJSONArray(0);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < array.length(); i++) {
                    JSONArray item = array.getJSONArray(i);
                    builder.append(item.getString(0));
                }
                return builder.toString();
            }
        }

        private String translateWithGoogleWeb(String text, String sourceLanguage, String targetLanguage) throws IOException, JSONException {
            String sentence = text != null ? text : "";
            // The newline becomes "<br>" after escaping, so it travels as a line-break tag. After
            // the reply is unescaped, every "<br>" becomes a newline again, including one the user
            // typed literally.
            sentence = htmlEscape(sentence);
            sentence = sentence.replace("\n", "<br>");
            // An empty source becomes "auto", matching what translate already does before calling
            // here.
            String sourceLang = TextUtils.isEmpty(sourceLanguage) ? "auto" : sourceLanguage;
            // A null target defaults to "zh-CN" here, whereas normalizeTarget uses "en"; an empty
            // string is passed through unchanged.
            String targetLang = targetLanguage != null ? targetLanguage : "zh-CN";

            // For "a<b", a newline and "c", with source "auto" and target "en", the escaped
            // sentence is "a&lt;b<br>c" and the body is [[["a&lt;b<br>c"],"auto","en"],"wt_lib"].
            JSONArray payload = new JSONArray();
            JSONArray sentences = new JSONArray();
            JSONArray sentenceArray = new JSONArray();
            sentenceArray.put(sentence);
            sentences.put(sentenceArray);
            sentences.put(sourceLang);
            sentences.put(targetLang);
            payload.put(sentences);
            payload.put("wt_lib");

            // The same type is given both to RequestBody.create and as an explicit Content-Type
            // header.
            RequestBody body = RequestBody.create(payload.toString(),
                    MediaType.parse("application/json+protobuf"));
            Request request = new Request.Builder()
                    .url("https://translate-pa.googleapis.com/v1/translateHtml")
                    .addHeader("Accept", "*/*")
                    .addHeader("X-Goog-API-Key", "YOUR_GOOGLE_API_KEY")
                    .addHeader("Content-Type", "application/json+protobuf")
                    .post(body)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                String respBody = response.body().string();
                // Only the first element of the reply is read, and every string nested inside it
                // is joined together. An empty result reaches callers as "" and counts as a
                // failure, because they test with TextUtils.isEmpty.
                JSONArray root = new JSONArray(respBody);
                Object first = root.opt(0);
                String translation = extractTextFromData(first);
                if (translation == null) {
                    translation = "";
                }
                translation = htmlUnescape(translation);
                translation = translation.replace("<br>", "\n");
                return translation;
            }
        }

        /**
         * "&" must be replaced first. Otherwise the "&" inside the entities produced by the later
         * replacements would be escaped a second time. For example, "<" would become "&amp;lt;".
         */
        private String htmlEscape(String input) {
            if (input == null) return "";
            return input
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;");
        }

        /**
         * "&amp;" is replaced last so that text which was "&lt;" before escaping (sent as
         * "&amp;lt;") comes back as "&lt;" and is not unescaped a second time into "<".
         */
        private String htmlUnescape(String input) {
            if (input == null) return "";
            return input
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                    .replace("&#39;", "'")
                    .replace("&amp;", "&");
        }

        /**
         * Flattens nested JSON arrays into one string, in order. Strings are kept, arrays are
         * recursed into, and anything else, such as numbers, objects or JSON null, adds nothing;
         * ["Hola", ["mundo"], 3] gives "Holamundo". It never returns null.
         */
        private String extractTextFromData(Object data) {
            if (data instanceof String) {
                return (String) data;
            }
            if (data instanceof JSONArray) {
                JSONArray arr = (JSONArray) data;
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        result.append(extractTextFromData(arr.get(i)));
                    } catch (Exception ignored) {
                    }
                }
                return result.toString();
            }
            return "";
        }

        /**
         * Needs a token from acquireBingToken and returns null without one. Posts [{"Text": text}]
         * and reads translations[0].text from the first entry of the reply.
         */
        private String translateWithBing(String text, String sourceLanguage, String targetLanguage) throws IOException, JSONException {
            String token = acquireBingToken();
            if (TextUtils.isEmpty(token)) {
                return null;
            }
            JSONArray body = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("Text", text);
            body.put(obj);
            RequestBody requestBody = RequestBody.create(body.toString(), JSON_MEDIA_TYPE);
            String target = normalizeTarget(TranslationEngine.BING, targetLanguage);
            // The from parameter is added only for a non-empty source. translate always passes
            // "auto" for an empty source, so calls from there always carry it. The source goes
            // through the same mapping as the target, which leaves "auto" as it is.
            String fromClause = TextUtils.isEmpty(sourceLanguage) ? "" : "&from=" + normalizeTarget(TranslationEngine.BING, sourceLanguage);
            Request request = new Request.Builder()
                    .url("https://api-edge.cognitive.microsofttranslator.com/translate?api-version=3.0&includeSentenceLength=true&to=" + target + fromClause)
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", EDGE_USER_AGENT)
                    .post(requestBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                String resp = response.body().string();
                JSONArray root = new JSONArray(resp);
                // An empty reply array, or a first entry with no translations array, gives null
                // rather than an exception.
                if (root.length() == 0) {
                    return null;
                }
                JSONObject first = root.getJSONObject(0);
                JSONArray translations = first.optJSONArray("translations");
                if (translations == null || translations.length() == 0) {
                    return null;
                }
                JSONObject translation = translations.getJSONObject(0);
                return translation.optString("text", null);
            }
        }

        /**
         * Reads the first of these that exists: translation, target_text, data.translation,
         * data.target_text, or data itself when it is a string. A reply with none of them gives
         * null.
         */
        private String translateWithVolc(String text, String targetLanguage) throws IOException, JSONException {
            JSONObject body = new JSONObject();
            body.put("target_language", normalizeTarget(TranslationEngine.VOLC, targetLanguage));
            body.put("text", text);
            RequestBody requestBody = RequestBody.create(body.toString(), JSON_MEDIA_TYPE);
            Request request = new Request.Builder()
                    .url("https://translate.volcengine.com/crx/translate/v1/")
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                String resp = response.body().string();
                JSONObject root = new JSONObject(resp);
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
         * Reuses a cached token for nine minutes, timed with SystemClock.elapsedRealtime, which
         * counts from boot and is unaffected by changes to the wall clock. A token fetched at
         * 1,000,000 ms is reused at 1,500,000 ms (500,000 < 540,000) and fetched again at
         * 1,541,000 ms.
         */
        private String acquireBingToken() throws IOException {
            long now = SystemClock.elapsedRealtime();
            if (!TextUtils.isEmpty(bingToken) && now - bingTokenTimestamp < TimeUnit.MINUTES.toMillis(9)) {
                return bingToken;
            }
            Request request = new Request.Builder()
                    .url("https://edge.microsoft.com/translate/auth")
                    .addHeader("User-Agent", EDGE_USER_AGENT)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                // A failed request returns null and leaves any earlier cached token and timestamp
                // as they were.
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                // The whole body is taken as the token and later sent as a Bearer value. An empty
                // body is returned as "" without being cached, and translateWithBing then gives
                // up.
                String token = response.body().string();
                if (!TextUtils.isEmpty(token)) {
                    bingToken = token;
                    bingTokenTimestamp = now;
                }
                return token;
            }
        }

        /**
         * Maps a language code to the form an engine expects. An empty code gives "en" for every
         * engine. For BING, zh-CN and zh-TW in any letter case become zh-Hans and zh-Hant. VOLC
         * delegates to ThirdPartyTranslators, and any other engine gets the code unchanged. Bing's
         * source code goes through here as well.
         */
        private String normalizeTarget(TranslationEngine engine, String targetLanguage) {
            if (TextUtils.isEmpty(targetLanguage)) {
                return "en";
            }
            switch (engine) {
                case BING:
                    if ("zh-CN".equalsIgnoreCase(targetLanguage)) {
                        return "zh-Hans";
                    }
                    if ("zh-TW".equalsIgnoreCase(targetLanguage)) {
                        return "zh-Hant";
                    }
                    return targetLanguage;
                case VOLC:
                    return ThirdPartyTranslators.normalizeVolcTargetLanguage(targetLanguage);
                default:
                    return targetLanguage;
            }
        }
    }
}
