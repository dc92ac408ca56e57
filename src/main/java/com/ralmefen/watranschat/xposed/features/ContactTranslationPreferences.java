/*
 * Adds an entry point in the host app's conversation screen that opens a per-contact dialog for
 * the contact's language and whether translation is skipped. doHook installs after-hooks on
 * Activity's options-menu callbacks, and each callback passes the menu to injectMenuItem. That
 * method adds an item only for the activity that WppCore reports as the current conversation, and
 * tapping the item leads to showPreferenceDialog. A second path places a tagged text button beside
 * the chat's call button: attachButton waits, tryAttachWithRetry repeats attachButtonInternal with
 * growing delays, and that method finds the call button with two tree searches before inserting a
 * button styled after it; removeButton finds the same parent and removes the button by its tag.
 * showPreferenceDialog resolves the chat's jid, a display name and the stored preference, then
 * hands them to ContactLegacyPreferenceDialog, while the static menuHookInitialized flag keeps the
 * menu hooks to a single installation.
 */
package com.ralmefen.watranschat.xposed.features;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.ralmefen.watranschat.membership.TranslationMembership;
import com.ralmefen.watranschat.xposed.core.Feature;
import com.ralmefen.watranschat.xposed.core.WppCore;
import com.ralmefen.watranschat.xposed.core.components.FMessageWpp;
import com.ralmefen.watranschat.xposed.utils.TranslationPreferenceStore;
import com.ralmefen.watranschat.xposed.utils.Utils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;

/**
 * 在 WhatsApp 会话界面提供入口，显示对话框让用户配置联系人语言和是否跳过翻译。
 */
public class ContactTranslationPreferences extends Feature {

    /**
     * Tag set on the injected button; attachButtonInternal looks it up to reuse an earlier button
     * instead of adding a second one, and removeButton finds the view to remove through it.
     */
    private static final String BUTTON_TAG = "wae_translation_preferences";
    /**
     * Fixed item id; injectMenuItem calls menu.findItem with it so that repeated menu callbacks on
     * the same Menu reuse the item rather than adding duplicates.
     */
    private static final int MENU_ITEM_ID_PREFERENCE = 1784771121;
    /**
     * Static, so it is shared by every instance of this class; once it is set, later
     * hookOverflowMenu calls return before hooking, and the Activity menu methods receive this
     * hook only once.
     */
    private static boolean menuHookInitialized = false;

    private final int contactNameId;

    /**
     * Passes the class loader and Xposed preferences to Feature and resolves
     * conversation_contact_name as an id resource once, at construction; within this class that id
     * is only written to the log.
     */
    public ContactTranslationPreferences(@NonNull ClassLoader classLoader, @NonNull XSharedPreferences preferences) {
        super(classLoader, preferences);
        contactNameId = Utils.getID("conversation_contact_name", "id");
    }

    /**
     * The only working step of doHook is hookOverflowMenu; the other statements are log lines.
     */
    @Override
    public void doHook() {
        XposedBridge.log("[ContactTranslationPreferences] doHook() called, contactNameId=" + contactNameId);
        
        XposedBridge.log("[ContactTranslationPreferences] Button attachment disabled - preference dialog will be triggered by clicking locale info");
        
        XposedBridge.log("[ContactTranslationPreferences] doHook() completed");

        // Add an overflow menu entry in the conversation screen as entry point
        hookOverflowMenu();
    }

    /**
     * Entry for the button path: it checks the activity, then waits 500 ms on the decor view's
     * message queue before the first attempt, so the conversation layout has time to be inflated,
     * and it allows eight attempts in total.
     */
    private void attachButton(Activity activity) {
        XposedBridge.log("[ContactTranslationPreferences] attachButton() called for activity: " + activity.getClass().getName());
        
        // Only the activity that WppCore reports as the current conversation gets a button; any
        // other activity is left untouched.
        if (!isConversationActivity(activity)) {
            XposedBridge.log("[ContactTranslationPreferences] Not a conversation activity, skipping");
            log("Not a conversation activity");
            return;
        }
        
        XposedBridge.log("[ContactTranslationPreferences] Is conversation activity, attempting to attach button");
        log("Attempting to attach translation preferences button");

        final View rootView = activity.getWindow().getDecorView();
        if (rootView == null) {
            XposedBridge.log("[ContactTranslationPreferences] ERROR: rootView is null");
            return;
        }
        
        // 初始延迟，确保视图已经完全加载
        XposedBridge.log("[ContactTranslationPreferences] Scheduling button attach with 500ms delay");
        // postDelayed runs the lambda on the main thread that owns the decor view, so the
        // view-tree work in tryAttachWithRetry happens on the UI thread.
        rootView.postDelayed(() -> {
            XposedBridge.log("[ContactTranslationPreferences] Starting tryAttachWithRetry");
            // 使用重试机制，确保按钮能够正确添加
            tryAttachWithRetry(activity, 0, 8);
        }, 500);
    }
    
    /**
     * 尝试添加按钮，如果失败则重试
     * @param activity Activity
     * @param attempt 当前尝试次数（从0开始）
     * @param maxAttempts 最大尝试次数
     */
    private void tryAttachWithRetry(Activity activity, int attempt, int maxAttempts) {
        XposedBridge.log("[ContactTranslationPreferences] tryAttachWithRetry attempt " + (attempt + 1) + "/" + maxAttempts);
        
        // Each attempt either succeeds and stops, or, after a false result or a caught exception,
        // falls through to schedule the next one; exceptions do not escape to the Looper that ran
        // the posted lambda.
        try {
            if (attachButtonInternal(activity)) {
                XposedBridge.log("[ContactTranslationPreferences] SUCCESS: Button attached on attempt " + (attempt + 1));
                log("Translation preferences button attached successfully on attempt " + (attempt + 1));
                return;
            } else {
                XposedBridge.log("[ContactTranslationPreferences] attachButtonInternal returned false on attempt " + (attempt + 1));
            }
        } catch (Exception e) {
            XposedBridge.log("[ContactTranslationPreferences] EXCEPTION on attempt " + (attempt + 1) + ": " + e.getMessage());
            XposedBridge.log(e);
            log("Failed to attach translation preferences button (attempt " + (attempt + 1) + "): " + e.getMessage());
        }
        
        // 如果失败，尝试重试
        if (attempt < maxAttempts - 1) {
            // With maxAttempts 8, attempts 0 to 6 schedule a retry and attempt 7 is the last one.
            // The delays 200, 400 … 1400 ms add up to 5600 ms, so with attachButton's initial 500
            // ms the final attempt starts about 6.1 s after attachButton.
            final View rootView = activity.getWindow().getDecorView();
            // 延迟时间递增：200ms, 400ms, 600ms, 800ms, 1000ms, 1200ms, 1400ms
            int delay = 200 * (attempt + 1);
            XposedBridge.log("[ContactTranslationPreferences] Retrying in " + delay + "ms (attempt " + (attempt + 1) + "/" + maxAttempts + ")");
            log("Retrying in " + delay + "ms (attempt " + (attempt + 1) + "/" + maxAttempts + ")");
            // The lambda can capture attempt because the method never reassigns it, which makes it
            // effectively final; the next call receives attempt + 1.
            rootView.postDelayed(() -> {
                tryAttachWithRetry(activity, attempt + 1, maxAttempts);
            }, delay);
        } else {
            // After the last attempt nothing else is scheduled, and the failure is only logged.
            XposedBridge.log("[ContactTranslationPreferences] FAILED: Could not attach button after " + maxAttempts + " attempts");
            XposedBridge.log("[ContactTranslationPreferences] This might indicate that the call button is not available or the view hierarchy has changed");
            log("Failed to attach translation preferences button after " + maxAttempts + " attempts");
            log("This might indicate that the call button is not available or the view hierarchy has changed");
        }
    }

    /**
     * Depth-first search that returns the first ImageButton, in child order, whose content
     * description contains 通话. maxDepth counts levels below root: with 12, the root's children are
     * level 1, a call with maxDepth 1 still scans its children, and a call with 0 returns null, so
     * views down to level 12 are examined.
     */
    @Nullable
    private ImageButton findCallButton(@NonNull ViewGroup root, int maxDepth) {
        if (maxDepth <= 0) {
            XposedBridge.log("[ContactTranslationPreferences] findCallButton: maxDepth reached");
            return null;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // ImageButton is not a ViewGroup, so the else branch never recurses into one; buttons
            // without a content description are skipped.
            if (child instanceof ImageButton) {
                ImageButton imageButton = (ImageButton) child;
                CharSequence desc = imageButton.getContentDescription();
                if (desc != null) {
                    String descStr = desc.toString();
                    XposedBridge.log("[ContactTranslationPreferences] findCallButton: Found ImageButton with desc: " + descStr);
                    // 匹配中文描述（可能是"语音通话"或"通话"）
                    if (descStr.contains("通话") || descStr.contains("语音通话")) {
                        XposedBridge.log("[ContactTranslationPreferences] findCallButton: MATCH FOUND with description: " + descStr);
                        log("Found call button with description: " + descStr);
                        return imageButton;
                    }
                }
            } else if (child instanceof ViewGroup) {
                ImageButton found = findCallButton((ViewGroup) child, maxDepth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    
    /**
     * 通过检查视图层级深度、className、packageName 和 contentDescription 来查找通话按钮。
     *
     * @param root    根视图组
     * @param currentDepth 当前深度
     * @param targetDepth 目标深度（用于匹配）
     * @return 通话按钮，如果未找到则返回 null
     */
    @Nullable
    private ImageButton findCallButtonByCriteria(@NonNull ViewGroup root, int currentDepth, int targetDepth) {
        // 检查深度是否在目标范围内（允许一定的误差）
        if (currentDepth > targetDepth + 2) {
            // currentDepth is the depth of root itself, and root's children are tested against it;
            // with targetDepth 10, a call that would start at depth 13 returns here at once.
            return null; // 深度超出范围，停止搜索
        }
        
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            
            // 检查是否为 ImageButton
            if (child instanceof ImageButton) {
                // Only ImageButtons whose parent is at depth 9, 10 or 11 (targetDepth ± 1) are
                // checked; depth 12 is still walked, but no button found there can match.
                ImageButton imageButton = (ImageButton) child;
                
                // 检查深度是否匹配（允许一定的误差）
                if (Math.abs(currentDepth - targetDepth) <= 1) {
                    // 检查 className
                    String className = child.getClass().getName();
                    // getClass().getName() gives the runtime class, so the equality test below
                    // rejects subclasses of ImageButton even though instanceof accepted them.
                    XposedBridge.log("[ContactTranslationPreferences] Found ImageButton at depth " + currentDepth + ", className: " + className);
                    
                    // 匹配 className："android.widget.ImageButton"
                    if ("android.widget.ImageButton".equals(className)) {
                        // 检查 contentDescription
                        CharSequence desc = imageButton.getContentDescription();
                        if (desc != null) {
                            String descStr = desc.toString();
                            XposedBridge.log("[ContactTranslationPreferences] ImageButton contentDescription: " + descStr);
                            
                            // 匹配中文描述（"通话"或"语音通话"）
                            if (descStr.contains("通话")) {
                                // 检查 packageName（通过 child.getContext().getPackageName()）
                                try {
                                    // Unlike the fallback search, a match here also needs the
                                    // view's Context to report the expected package name; an error
                                    // while reading it is logged and the search continues with
                                    // later children.
                                    Context context = child.getContext();
                                    String packageName = context != null ? context.getPackageName() : null;
                                    XposedBridge.log("[ContactTranslationPreferences] ImageButton packageName: " + packageName);
                                    
                                    // 匹配 packageName："com.whatsapp"
                                    if (context != null && "com.whatsapp".equals(packageName)) {
                                        XposedBridge.log("[ContactTranslationPreferences] MATCH FOUND: Call button at depth " + currentDepth + " (target: " + targetDepth + ") with description: " + descStr);
                                        log("Found call button at depth " + currentDepth + " (target: " + targetDepth + ") with description: " + descStr);
                                        return imageButton;
                                    }
                                } catch (Exception e) {
                                    XposedBridge.log("[ContactTranslationPreferences] Error checking package name: " + e.getMessage());
                                    log("Error checking package name: " + e.getMessage());
                                }
                            }
                        } else {
                            XposedBridge.log("[ContactTranslationPreferences] ImageButton has no contentDescription");
                        }
                    }
                }
            }
            
            // 递归搜索子 ViewGroup
            if (child instanceof ViewGroup) {
                // Every ViewGroup child is searched one level deeper, and the first non-null
                // result ends the search in all enclosing calls.
                ImageButton found = findCallButtonByCriteria((ViewGroup) child, currentDepth + 1, targetDepth);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 实际添加按钮的内部方法，返回是否成功
     */
    @SuppressLint("DiscouragedApi")
    private boolean attachButtonInternal(@NonNull Activity activity) {
        XposedBridge.log("[ContactTranslationPreferences] attachButtonInternal() called");
        
        final View rootView = activity.getWindow().getDecorView();
        if (rootView == null) {
            XposedBridge.log("[ContactTranslationPreferences] ERROR: rootView is null");
            return false;
        }

        XposedBridge.log("[ContactTranslationPreferences] rootView class: " + rootView.getClass().getName());

        // 通过层级深度和 packageName 查找通话按钮
        ImageButton callButton = null;
        if (rootView instanceof ViewGroup) {
            XposedBridge.log("[ContactTranslationPreferences] rootView is ViewGroup, starting search");
            
            // 首先尝试使用条件匹配方法（目标深度 10）
            XposedBridge.log("[ContactTranslationPreferences] Trying findCallButtonByCriteria with depth=10");
            // The criteria search runs first. findCallButton with depth 12 is used only when it
            // returns null, so a match on the description alone counts only when the checks on
            // depth, exact class and package all fail.
            callButton = findCallButtonByCriteria((ViewGroup) rootView, 0, 10);
            
            // 如果条件匹配方法失败，回退到原来的方法（通过 contentDescription）
            if (callButton == null) {
                XposedBridge.log("[ContactTranslationPreferences] Call button not found by criteria, trying fallback method");
                log("Call button not found by criteria, trying fallback method");
                callButton = findCallButton((ViewGroup) rootView, 12);
            }
        } else {
            // A decor view that is not a ViewGroup leaves callButton null, so this attempt returns
            // false below.
            XposedBridge.log("[ContactTranslationPreferences] ERROR: rootView is not a ViewGroup");
        }
        
        if (callButton == null) {
            XposedBridge.log("[ContactTranslationPreferences] ERROR: Call button not found in view hierarchy");
            log("Call button not found in view hierarchy");
            return false;
        }
        
        XposedBridge.log("[ContactTranslationPreferences] Call button found! Content description: " + callButton.getContentDescription());
        XposedBridge.log("[ContactTranslationPreferences] Call button class: " + callButton.getClass().getName());
        log("Call button found, content description: " + callButton.getContentDescription());

        // The button is inserted as a sibling of the call button, so the call button's parent is
        // the container that receives it and the one searched for an earlier copy.
        ViewGroup parent = (ViewGroup) callButton.getParent();
        if (parent == null) {
            XposedBridge.log("[ContactTranslationPreferences] ERROR: Call button has no parent");
            log("Call button has no parent");
            return false;
        }
        
        XposedBridge.log("[ContactTranslationPreferences] Call button parent: " + parent.getClass().getName());
        XposedBridge.log("[ContactTranslationPreferences] Parent child count: " + parent.getChildCount());
        log("Call button parent: " + parent.getClass().getSimpleName());

        // 检查按钮是否已经存在
        View existing = parent.findViewWithTag(BUTTON_TAG);
        // findViewWithTag searches parent and all its descendants; a tagged AppCompatTextView from
        // an earlier success is made visible and counted as success, so repeated calls do not add
        // a second button.
        if (existing instanceof AppCompatTextView) {
            XposedBridge.log("[ContactTranslationPreferences] Existing button found, making visible");
            existing.setVisibility(View.VISIBLE);
            return true;
        }

        XposedBridge.log("[ContactTranslationPreferences] No existing button found, creating new one");
        
        // 创建按钮
        AppCompatTextView button = new AppCompatTextView(activity);
        button.setTag(BUTTON_TAG);
        
        // 先设置文本，再设置其他属性
        try {
            // Text, size, black colour and 8/4 dp padding are a baseline: the tint step below may
            // replace the colour, and the padding is later replaced by the call button's own
            // padding. An exception here ends this attempt with false.
            button.setText("偏好");
            button.setTextSize(14);
            button.setTextColor(Color.BLACK);
            // 设置内边距，让按钮有点击区域
            button.setPadding(Utils.dipToPixels(8), Utils.dipToPixels(4), 
                            Utils.dipToPixels(8), Utils.dipToPixels(4));
            XposedBridge.log("[ContactTranslationPreferences] Button text set successfully");
        } catch (Exception e) {
            XposedBridge.log("[ContactTranslationPreferences] ERROR: Failed to set button text: " + e.getMessage());
            log("Failed to set button text: " + e.getMessage());
            return false;
        }
        
        // 确保按钮可以点击
        button.setClickable(true);
        button.setFocusable(true);
        XposedBridge.log("[ContactTranslationPreferences] Button properties set (clickable, focusable)");
        
        // 设置内容描述（用于辅助功能）
        try {
            // A failure to set the description or tooltip is only logged, and the button is still
            // added.
            button.setContentDescription("翻译偏好设置");
            ViewCompat.setTooltipText(button, "翻译偏好设置");
            XposedBridge.log("[ContactTranslationPreferences] Button content description set");
        } catch (Exception e) {
            // ViewCompat 可能不可用，忽略错误
            XposedBridge.log("[ContactTranslationPreferences] WARNING: Failed to set button description: " + e.getMessage());
            log("Failed to set button description: " + e.getMessage());
        }

        // 尝试获取调用按钮的图标颜色（如果有）
        try {
            // Uses the default colour of the call button's image tint so the label matches the
            // icon; with no tint list, or on an exception, the text stays black.
            ColorStateList tint = ImageViewCompat.getImageTintList(callButton);
            if (tint != null) {
                button.setTextColor(tint.getDefaultColor());
                XposedBridge.log("[ContactTranslationPreferences] Using tint color from call button");
            } else {
                button.setTextColor(Color.BLACK);
                XposedBridge.log("[ContactTranslationPreferences] Using default text color");
            }
        } catch (Exception e) {
            button.setTextColor(Color.BLACK);
            XposedBridge.log("[ContactTranslationPreferences] Could not get tint color, using default: " + e.getMessage());
        }

        // 复制调用按钮的 padding
        button.setPadding(
            callButton.getPaddingLeft(),
            callButton.getPaddingTop(),
            callButton.getPaddingRight(),
            callButton.getPaddingBottom()
        );

        // 复制背景
        Drawable background = callButton.getBackground();
        // A drawable made from its ConstantState and then mutated gives the button its own copy,
        // so pressed or other state changes on one view do not show on the other; without a
        // ConstantState the same drawable object is set on both views.
        if (background != null) {
            button.setBackground(background.getConstantState() != null ? 
                background.getConstantState().newDrawable().mutate() : background);
        }

        // 复制布局参数
        ViewGroup.LayoutParams params;
        ViewGroup.LayoutParams callButtonParams = callButton.getLayoutParams();
        // Only positive sizes are copied; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 all become
        // WRAP_CONTENT. For example, a 48×48 px call button gives a 48×48 label, while width 0
        // with weight 1 in a LinearLayout gives WRAP_CONTENT width with weight 1. Frame and linear
        // params also copy gravity and the four margins; other params types copy only the size,
        // and missing params become WRAP_CONTENT both ways.
        if (callButtonParams != null) {
            if (callButtonParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams callFrameParams = (FrameLayout.LayoutParams) callButtonParams;
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    callFrameParams.width > 0 ? callFrameParams.width : FrameLayout.LayoutParams.WRAP_CONTENT,
                    callFrameParams.height > 0 ? callFrameParams.height : FrameLayout.LayoutParams.WRAP_CONTENT
                );
                frameParams.gravity = callFrameParams.gravity;
                frameParams.leftMargin = callFrameParams.leftMargin;
                frameParams.topMargin = callFrameParams.topMargin;
                frameParams.rightMargin = callFrameParams.rightMargin;
                frameParams.bottomMargin = callFrameParams.bottomMargin;
                params = frameParams;
            } else if (callButtonParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams callLinearParams = (LinearLayout.LayoutParams) callButtonParams;
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    callLinearParams.width > 0 ? callLinearParams.width : LinearLayout.LayoutParams.WRAP_CONTENT,
                    callLinearParams.height > 0 ? callLinearParams.height : LinearLayout.LayoutParams.WRAP_CONTENT
                );
                linearParams.gravity = callLinearParams.gravity;
                linearParams.weight = callLinearParams.weight;
                linearParams.leftMargin = callLinearParams.leftMargin;
                linearParams.topMargin = callLinearParams.topMargin;
                linearParams.rightMargin = callLinearParams.rightMargin;
                linearParams.bottomMargin = callLinearParams.bottomMargin;
                params = linearParams;
            } else {
                // 默认参数
                params = new ViewGroup.LayoutParams(
                    callButtonParams.width > 0 ? callButtonParams.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    callButtonParams.height > 0 ? callButtonParams.height : ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
        } else {
            // 如果无法获取参数，使用默认参数
            params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        // 将按钮添加到通话按钮之前
        try {
            // Inserting at the call button's index shifts the call button one position right,
            // placing the label directly before it; if indexOfChild gives -1, the label goes first
            // in the parent instead.
            int callButtonIndex = parent.indexOfChild(callButton);
            XposedBridge.log("[ContactTranslationPreferences] Call button index in parent: " + callButtonIndex);
            XposedBridge.log("[ContactTranslationPreferences] Call button class: " + callButton.getClass().getName());
            XposedBridge.log("[ContactTranslationPreferences] Call button description: " + callButton.getContentDescription());
            XposedBridge.log("[ContactTranslationPreferences] Parent class: " + parent.getClass().getName());
            XposedBridge.log("[ContactTranslationPreferences] Parent child count: " + parent.getChildCount());
            
            log("Call button index in parent: " + callButtonIndex);
            log("Call button class: " + callButton.getClass().getName());
            log("Call button description: " + callButton.getContentDescription());
            log("Parent class: " + parent.getClass().getName());
            log("Parent child count: " + parent.getChildCount());
            
            if (callButtonIndex >= 0) {
                // 直接将按钮添加到通话按钮之前
                XposedBridge.log("[ContactTranslationPreferences] Adding button at index " + callButtonIndex + " (before call button)");
                parent.addView(button, callButtonIndex, params);
                XposedBridge.log("[ContactTranslationPreferences] Button added successfully at index " + callButtonIndex);
                log("Translation preferences button added before call button at index " + callButtonIndex);
            } else {
                // 如果找不到通话按钮的索引，添加到开头
                XposedBridge.log("[ContactTranslationPreferences] WARNING: Call button index not found, adding at index 0");
                parent.addView(button, 0, params);
                XposedBridge.log("[ContactTranslationPreferences] Button added at index 0");
                log("Button added to parent at index 0 (call button index not found)");
            }

            // 设置点击监听器
            button.setOnClickListener(v -> {
                XposedBridge.log("[ContactTranslationPreferences] Translation preferences button clicked!");
                log("Translation preferences button clicked");
                // 确保在 UI 线程中执行
                activity.runOnUiThread(() -> {
                    try {
                        showPreferenceDialog(activity);
                    } catch (Exception e) {
                        XposedBridge.log("[ContactTranslationPreferences] ERROR showing dialog: " + e.getMessage());
                        e.printStackTrace();
                        Utils.showToast("无法显示设置对话框: " + e.getMessage(), Toast.LENGTH_SHORT);
                    }
                });
            });
            
            button.setVisibility(View.VISIBLE);
            XposedBridge.log("[ContactTranslationPreferences] SUCCESS: Button attached and visible!");
            XposedBridge.log("[ContactTranslationPreferences] Final parent child count: " + parent.getChildCount());
            log("Translation preferences button successfully attached and visible");
            return true;
        } catch (Exception e) {
            XposedBridge.log("[ContactTranslationPreferences] EXCEPTION: Failed to add button to parent: " + e.getMessage());
            XposedBridge.log(e);
            log("Failed to add button to parent: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Installs one XC_MethodHook as an after-hook on the onCreateOptionsMenu and
     * onPrepareOptionsMenu methods declared by Activity. Both take the Menu as their first
     * argument, so one hook serves both. Each hooking failure is caught and logged on its own, so
     * one hook can still be installed when the other fails.
     */
    private void hookOverflowMenu() {
        if (menuHookInitialized) {
            return;
        }
        menuHookInitialized = true;

        XC_MethodHook menuHook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Throwables are caught here so that a failure in injectMenuItem never propagates
                // into the activity's menu callback.
                try {
                    Activity activity = (Activity) param.thisObject;
                    Menu menu = (Menu) param.args[0];
                    injectMenuItem(activity, menu);
                } catch (Throwable throwable) {
                    XposedBridge.log("[ContactTranslationPreferences] ERROR injecting menu item: " + throwable.getMessage());
                }
            }
        };

        try {
            XposedBridge.hookAllMethods(Activity.class, "onCreateOptionsMenu", menuHook);
        } catch (Throwable throwable) {
            XposedBridge.log("[ContactTranslationPreferences] Failed to hook onCreateOptionsMenu: " + throwable.getMessage());
        }

        try {
            XposedBridge.hookAllMethods(Activity.class, "onPrepareOptionsMenu", menuHook);
        } catch (Throwable throwable) {
            XposedBridge.log("[ContactTranslationPreferences] Failed to hook onPrepareOptionsMenu: " + throwable.getMessage());
        }
    }

    /**
     * Runs after each menu creation and preparation, so it may see the same Menu many times; the
     * lookup by fixed id keeps a single item, while the click listener is set again each time and
     * points at the current activity.
     */
    private void injectMenuItem(Activity activity, Menu menu) {
        if (activity == null || menu == null) {
            return;
        }
        if (!isConversationActivity(activity)) {
            return;
        }

        MenuItem item = menu.findItem(MENU_ITEM_ID_PREFERENCE);
        if (item == null) {
            // Group 0 with order 150 positions the item by Menu's ordering rules among the others;
            // SHOW_AS_ACTION_NEVER keeps it in the overflow list rather than the action bar.
            item = menu.add(0, MENU_ITEM_ID_PREFERENCE, 150, "客户语言设置");
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }

        if (item != null) {
            item.setOnMenuItemClickListener(menuItem -> {
                // Returning true marks the click as handled, so the activity's own
                // onOptionsItemSelected is not called for this item.
                activity.runOnUiThread(() -> showPreferenceDialog(activity));
                return true;
            });
        }
    }

    /**
     * 移除按钮（可选，用于清理）
     */
    private void removeButton(@NonNull Activity activity) {
        XposedBridge.log("[ContactTranslationPreferences] removeButton() called for activity: " + activity.getClass().getName());
        final View rootView = activity.getWindow().getDecorView();
        
        ImageButton callButton = null;
        if (rootView instanceof ViewGroup) {
            callButton = findCallButton((ViewGroup) rootView, 12);
        }
        if (callButton == null) {
            XposedBridge.log("[ContactTranslationPreferences] removeButton: Call button not found, cannot remove");
            return;
        }

        ViewGroup parent = (ViewGroup) callButton.getParent();
        if (parent == null) {
            XposedBridge.log("[ContactTranslationPreferences] removeButton: Call button has no parent");
            return;
        }
        View existing = parent.findViewWithTag(BUTTON_TAG);
        if (existing != null) {
            XposedBridge.log("[ContactTranslationPreferences] removeButton: Removing existing button");
            parent.removeView(existing);
        } else {
            XposedBridge.log("[ContactTranslationPreferences] removeButton: No existing button found to remove");
        }
    }

    /**
     * 显示偏好设置对话框
     */
    public static void showPreferenceDialog(@NonNull Activity activity) {
        XposedBridge.log("[ContactTranslationPreferences] showPreferenceDialog() called");

        if (!TranslationMembership.isPluginFeatureAllowed()) {
            return;
        }
        
        try {
            FMessageWpp.UserJid userJid;
            try {
                userJid = WppCore.getCurrentUserJid();
            } catch (Throwable e) {
                XposedBridge.log("[ContactTranslationPreferences] EXCEPTION in getCurrentUserJid(): " + e.getMessage());
                XposedBridge.log(e);
                Utils.showToast("无法获取联系人信息: " + e.getMessage(), Toast.LENGTH_SHORT);
                return;
            }
            
            // A null jid gets the same toast as a group chat, because no single contact is
            // available to configure.
            if (userJid == null) {
                Utils.showToast("请打开单人聊天以配置翻译偏好", Toast.LENGTH_SHORT);
                return;
            }
            
            // If the chat-type check itself throws, the error is logged and the method goes on, so
            // the dialog is still shown for that jid.
            try {
                if (userJid.isGroup() || userJid.isNewsletter() || userJid.isStatus()) {
                    Utils.showToast("请打开单人聊天以配置翻译偏好", Toast.LENGTH_SHORT);
                    return;
                }
            } catch (Throwable e) {
                XposedBridge.log("[ContactTranslationPreferences] ERROR checking userJid type: " + e.getMessage());
                XposedBridge.log(e);
                // 继续执行，不因为检查失败而阻止对话框显示
            }
            
            // The display name falls back in order: the contact name, the raw phone string, the
            // raw user string, then 未知联系人. Each lookup that throws or gives null or an empty
            // string passes to the next.
            String contactName = null;
            try {
                contactName = WppCore.getContactName(userJid);
            } catch (Throwable e) {
                XposedBridge.log("[ContactTranslationPreferences] ERROR getting contact name: " + e.getMessage());
                XposedBridge.log(e);
                // 继续执行，使用默认值
            }
            
            if (TextUtils.isEmpty(contactName)) {
                try {
                    contactName = userJid.getPhoneRawString();
                } catch (Throwable e) {
                    XposedBridge.log("[ContactTranslationPreferences] ERROR getting phone: " + e.getMessage());
                    // 继续执行
                }
            }
            if (TextUtils.isEmpty(contactName)) {
                try {
                    contactName = userJid.getUserRawString();
                } catch (Throwable e) {
                    XposedBridge.log("[ContactTranslationPreferences] ERROR getting user: " + e.getMessage());
                    // 继续执行
                }
            }
            if (TextUtils.isEmpty(contactName)) {
                contactName = "未知联系人";
            }

            // If reading the stored preference fails, the dialog is shown with
            // Preference.defaults() instead of the method stopping.
            TranslationPreferenceStore.Preference preference;
            try {
                preference = TranslationPreferenceStore.getPreference(userJid);
            } catch (Throwable e) {
                XposedBridge.log("[ContactTranslationPreferences] ERROR getting preference: " + e.getMessage());
                XposedBridge.log(e);
                // 使用默认偏好设置
                preference = TranslationPreferenceStore.Preference.defaults();
            }
            
            try {
                // The dialog receives the jid, the resolved name and the preference; an exception
                // it raises is logged and shown as a toast.
                ContactLegacyPreferenceDialog.show(activity, userJid, contactName, preference);
            } catch (Throwable e) {
                XposedBridge.log("[ContactTranslationPreferences] ERROR showing dialog: " + e.getMessage());
                XposedBridge.log(e);
                Utils.showToast("无法显示设置对话框: " + e.getMessage(), Toast.LENGTH_SHORT);
            }
        } catch (Throwable e) {
            // 顶层异常捕获，确保不会导致应用崩溃
            XposedBridge.log("[ContactTranslationPreferences] FATAL ERROR in showPreferenceDialog: " + e.getMessage());
            // This outer catch covers anything thrown outside the inner try blocks, such as in the
            // toast calls or the name fallbacks, and reports it as a generic error toast.
            XposedBridge.log(e);
            Utils.showToast("发生错误: " + e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 检查是否为会话界面
     */
    private boolean isConversationActivity(@NonNull Activity activity) {
        // Compares by reference with WppCore's current conversation, so the result is true only
        // for that exact Activity instance, not for another instance of the same class; a null
        // current conversation gives false.
        Activity current = WppCore.getCurrentConversation();
        boolean result = current != null && current == activity;
        XposedBridge.log("[ContactTranslationPreferences] isConversationActivity: " + result + 
            " (current=" + (current != null ? current.getClass().getName() : "null") + 
            ", activity=" + (activity != null ? activity.getClass().getName() : "null") + ")");
        return result;
    }

    @Override
    public String getPluginName() {
        return "ContactTranslationPreferences";
    }
}
