/*
 * Appends a country name to chat-list rows whose title is a phone number. The constructor resolves
 * the row title's view id into a static field. doHook rewrites the text argument of every
 * TextView.setText call on views with that id, and refreshAfterMembershipChange walks the current
 * window to redo rows already on screen. Every path goes through decorate, which strips any
 * earlier suffix before adding one, so repeated passes over the same text never stack suffixes.
 */
package com.ralmefen.watranschat.xposed.features;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralmefen.watranschat.membership.TranslationMembership;
import com.ralmefen.watranschat.util.ModuleStrings;
import com.ralmefen.watranschat.xposed.core.Feature;
import com.ralmefen.watranschat.xposed.utils.Utils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;

/**
 * 聊天列表里以电话号码命名的会话（未保存的联系人）在名字后加 " · 国家"。
 * 会话标题里 ContactLocaleInfo.stripInlineCountrySuffix 正好去掉这个后缀。
 */
public class ConversationListLocaleInfo extends Feature {

    private static final String SUFFIX_SEPARATOR = " · ";
    /**
     * 只有这些字符组成、以 "+" 开头的名字才算电话号码，例如 "+49 171 1234567"。宿主会给号码
     * 包上方向控制符（U+202A…U+202C 等），所以也允许它们。
     */
    private static final String PHONE_PATTERN =
            "[\\u200e\\u200f\\u202a-\\u202e]*\\+[0-9 ()\\-\\u00a0\\u2011\\u200e\\u200f\\u202a-\\u202e]+";

    /**
     * Static and volatile because the hook and the static refresh read it outside any instance.
     * Zero means the id was not found, and every path then does nothing.
     */
    private static volatile int rowNameId;

    public ConversationListLocaleInfo(@NonNull ClassLoader classLoader, @NonNull XSharedPreferences preferences) {
        super(classLoader, preferences);
        rowNameId = Utils.getID("conversations_row_contact_name", "id");
        XposedBridge.log("[ConversationListLocaleInfo] conversations_row_contact_name id=" + rowNameId);
    }

    @Override
    public void doHook() {
        // 列表行由宿主反复复用和 setText，在写入前改参数，行内容总与宿主的名字一致
        XposedBridge.hookAllMethods(TextView.class, "setText", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    // The cheap checks run first because every setText in the process passes
                    // through this hook. Only a CharSequence first argument is rewritten, so
                    // setText with a resource id is left alone.
                    if (rowNameId == 0 || param.args.length == 0 || !(param.args[0] instanceof CharSequence)) return;
                    TextView view = (TextView) param.thisObject;
                    if (view.getId() != rowNameId) return;
                    // When the membership check fails, the host's text goes through unchanged.
                    if (!TranslationMembership.isPluginFeatureAllowed()) return;
                    String text = param.args[0].toString();
                    String decorated = decorate(view, text);
                    // The argument is replaced only when decorate changed something, so non-phone
                    // rows keep the host's original CharSequence object.
                    if (!decorated.equals(text)) {
                        param.args[0] = decorated;
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[ConversationListLocaleInfo] setText hook error: " + t.getMessage());
                }
            }
        });
        log("setText hook registered");
    }

    @Override
    public String getPluginName() {
        return "ConversationListLocaleInfo";
    }

    /** 会员状态变化后，把当前屏幕上的列表行按新状态重新写一遍。 */
    public static void refreshAfterMembershipChange(Activity activity) {
        if (rowNameId == 0 || activity.getWindow() == null) return;
        if (!TranslationMembership.isPluginFeatureAllowed()) return;
        refreshRows(activity.getWindow().getDecorView());
    }

    private static void refreshRows(View view) {
        if (view instanceof TextView && view.getId() == rowNameId) {
            TextView row = (TextView) view;
            CharSequence current = row.getText();
            if (current != null) {
                String decorated = decorate(row, current.toString());
                // Compares content rather than identity, so a row already showing the right suffix
                // is not set again. This setText also passes through the hook, where decorate
                // returns the same string.
                if (!decorated.contentEquals(current)) row.setText(decorated);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshRows(group.getChildAt(i));
            }
        }
    }

    /**
     * 电话号码名字 -> "号码 · 国家"；已带后缀的先去掉再按当前界面语言重加（界面语言可能变过）；
     * 不是号码或查不到国家时原样返回。
     */
    private static String decorate(TextView view, String text) {
        String name = text;
        // lastIndexOf picks the last separator, and sep > 0 requires text before it. For example,
        // "+1 555 0100 · X" splits at the separator; the head matches the pattern and becomes the
        // name, and its country is then looked up again.
        int sep = name.lastIndexOf(SUFFIX_SEPARATOR);
        if (sep > 0 && name.substring(0, sep).trim().matches(PHONE_PATTERN)) {
            name = name.substring(0, sep).trim();
        }
        if (!name.trim().matches(PHONE_PATTERN)) return text;
        String country = ContactLocaleInfo.resolveCountryNameByPhone(name.trim(),
                ModuleStrings.useEnglishLabels(view.getContext()));
        // When no country is found, the stripped number is returned, so an outdated suffix is
        // removed rather than kept.
        return TextUtils.isEmpty(country) ? name : name + SUFFIX_SEPARATOR + country;
    }
}
