/*
 * Adds a locale line to the header of one-to-one chats in the host app: the contact's country,
 * language, currency and live local time, taken from the contact's phone number. When the host
 * sets the contact name, any locale text is stripped from it. The contact is then resolved on a
 * worker thread through a phone-prefix table, cached under the current jid, and written as an
 * extra line under the host's own status text. A per-activity ticker rewrites that line every
 * second so the clock advances, and lifecycle events stop the ticker and drop the cache. Static
 * entry points expose the resolved language code and an unrecognized-language check that can block
 * sending.
 */
package com.ralmefen.watranschat.xposed.features;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ralmefen.watranschat.R;
import com.ralmefen.watranschat.membership.TranslationMembership;
import com.ralmefen.watranschat.util.AreaCodeCountryLoader;
import com.ralmefen.watranschat.util.LanguageLabelsLoader;
import com.ralmefen.watranschat.util.ModuleStrings;
import com.ralmefen.watranschat.xposed.core.Feature;
import com.ralmefen.watranschat.xposed.core.WppCore;
import com.ralmefen.watranschat.xposed.core.components.FMessageWpp;
import com.ralmefen.watranschat.xposed.utils.JidPhoneResolver;
import com.ralmefen.watranschat.xposed.utils.TranslationPreferenceStore;
import com.ralmefen.watranschat.xposed.utils.Utils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Feature whose single live instance is published in localeInfoHolder so that static callers can
 * reach the instance's view lookups and ticker.
 */
public class ContactLocaleInfo extends Feature {
    /**
     * Keys for extra fields that XposedHelpers attaches to host objects: the contact name view,
     * the status view, or the activity itself.
     */
    private static final String KEY_LOCALE_RUNNABLE = "wae_locale_append_runnable";
    private static final String KEY_INFO_APPENDED = "wae_locale_info_appended";
    private static final String KEY_CACHED_INFO_LINE = "wae_cached_info_line";
    /**
     * Set to true on the name view only while this class calls setText on it itself, so the name
     * hooks skip that call instead of reprocessing their own output.
     */
    private static final String KEY_SETTING_TEXT = "wae_locale_setting_text";
    /**
     * Counterpart of KEY_SETTING_TEXT for the status view, checked by the status hook to ignore
     * the text this class writes.
     */
    private static final String KEY_STATUS_SETTING_TEXT = "wae_locale_status_setting_text";
    /**
     * Per-activity country and Runnable for the time ticker; startLocaleTimeTicker and
     * stopLocaleTimeTicker always set or clear them together.
     */
    private static final String KEY_ACTIVITY_COUNTRY_INFO = "wae_locale_activity_country_info";
    private static final String KEY_ACTIVITY_TICKER = "wae_locale_activity_ticker";
    /**
     * Host-provided status text with the locale line removed, kept on the status view so each
     * rewrite can place the locale line under it rather than stacking copies.
     */
    private static final String KEY_ORIGINAL_STATUS = "wae_locale_original_status";
    /**
     * Fallback texts used when the module string resource cannot be loaded;
     * isUnrecognizedLocaleLine also matches both of them, so they get stripped from the header.
     */
    private static final String UNRECOGNIZED_LINE_EN = "Language not recognized";
    private static final String UNRECOGNIZED_LINE_ZH = "未识别到语言";
    /** Updates only the time segment on conversation pages. */
    private static final long LOCALE_TIME_TICK_MS = 1000L;
    private static volatile ContactLocaleInfo localeInfoHolder;
    /**
     * Produces 24-hour HH:mm:ss times, which match the time pattern in isLocaleInfoLine, so lines
     * this class generates are later recognized and stripped.
     */
    private static final DateTimeFormatter TIME_FORMATTER =
            DateTimeFormatter.ofPattern("HH:mm:ss", Locale.getDefault());

    /**
     * Prefix table keyed by strings that include the leading '+' and come from the loaded
     * area-code file. It starts empty and is filled once by ensureAreaCodesLoaded.
     */
    private static final Map<String, CountryInfo> AREA_CODE_MAP = new HashMap<>();
    /**
     * Maps the three digits after "+1" to a country. Only Canadian codes are registered; any other
     * +1 number falls back to USA_INFO.
     */
    private static final Map<String, CountryInfo> NANP_AREA_MAP = new HashMap<>();
    /**
     * Volatile so the unsynchronized first check in ensureAreaCodesLoaded sees a completed load
     * done by another thread.
     */
    private static volatile boolean areaCodesLoaded;
    private static final CountryInfo USA_INFO = countryEntry("美国", "United States", "英语", "English", "USD", "America/New_York", "en");
    private static final CountryInfo CANADA_INFO = countryEntry("加拿大", "Canada", "英语", "English", "CAD", "America/Toronto", "en");
    private static final CountryInfo KAZAKH_INFO = countryEntry("哈萨克斯坦", "Kazakhstan", "哈萨克语俄语", "Kazakh/Russian", "KZT", "Asia/Almaty", "kk");

    static {
        // Static initializers run in textual order, so this block runs after CANADA_INFO is
        // assigned; moving it above that field would fill the map with nulls.
        registerCanadaAreaCodes();
    }
    private static final String RESOURCE_NAME = "conversation_contact_name";
    private static final String RESOURCE_TYPE = "id";
    private static final String STATUS_RESOURCE_NAME = "conversation_contact_status";
    /**
     * Zero means not yet resolved. Both ids are re-resolved lazily and overwritten from hook
     * callbacks and view lookups.
     */
    private volatile int conversationContactNameId = 0;
    private volatile int conversationContactStatusId = 0;

    /**
     * Last country and normalized phone resolved successfully. getCurrentLanguageCode reuses this
     * pair only when the current contact's phone equals cachedPhoneNumber.
     */
    private static volatile CountryInfo cachedCountryInfo = null;
    private static volatile String cachedPhoneNumber = null;
    /**
     * Last header result and the jid string it belongs to; peekCachedHeaderLocale returns it only
     * for the same jid. A conversation activity ending clears both.
     */
    private static volatile String cachedHeaderJidKey = null;
    private static volatile HeaderLocaleResult cachedHeaderLocale = null;

    public ContactLocaleInfo(ClassLoader classLoader, XSharedPreferences preferences) {
        super(classLoader, preferences);
        // Last constructed instance wins; static entry points do nothing while this is still null.
        localeInfoHolder = this;
        // Cache the resource ID at initialization for performance
        conversationContactNameId = Utils.getID(RESOURCE_NAME, RESOURCE_TYPE);
        if (conversationContactNameId > 0) {
            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] " + RESOURCE_NAME + " id=" + conversationContactNameId + " (0x" + String.format("%08X", conversationContactNameId) + ")");
        } else {
            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] Resource ID not found at initialization, will retry at runtime using resource name");
        }
    }

    /**
     * Get conversation_contact_name resource id. If Utils.getID failed at init,
     * we use resource identifier method for runtime.
     */
    private int getConversationContactNameId() {
        // Until a positive id is found, every call retries Utils.getID; a non-positive result is
        // returned as is and callers treat it as unknown.
        if (conversationContactNameId > 0) {
            return conversationContactNameId;
        }
        // Retry resolving the resource ID at runtime (by resource name)
        int id = Utils.getID(RESOURCE_NAME, RESOURCE_TYPE);
        if (id > 0) {
            conversationContactNameId = id;
            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] Successfully resolved " + RESOURCE_NAME + " id at runtime: " + id + " (0x" + String.format("%08X", id) + ")");
        }
        return id;
    }

    @Override
    public void doHook() {
        log(getPluginName() + ".doHook() called - runtime enabled: " + isFeatureEnabled());
        XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] doHook() called - runtime enabled: " + isFeatureEnabled());
        
        // Hook setSubtitle to strip locale lines from the toolbar subtitle
        hookToolbarSubtitle();
        
        // Hook TextView.setText on the contact name (strips locale lines, then shows locale info on the status line)
        hookConversationContactName();

        // Hook status TextView.setText to show locale info on status line
        hookConversationContactStatus();
        
        // Monitor resume events to check and add locale info if missing
        monitorLifecycle();
        
        XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] All hooks registered successfully");
    }

    @Override
    public String getPluginName() {
        return "ContactLocaleInfo";
    }

    private boolean isFeatureEnabled() {
        // A failed membership check disables every hook, ticker and refresh, whatever the
        // preference says. The check repeats on each call, so the feature can turn off while
        // running.
        if (!TranslationMembership.isPluginFeatureAllowed()) return false;
        // Utils.xprefs takes priority when present; the preferences passed to the constructor are
        // used only otherwise. In both cases a missing key counts as enabled.
        XSharedPreferences xprefs = Utils.xprefs;
        if (xprefs != null) {
            return xprefs.getBoolean("contact_locale_info", true);
        }
        return prefs.getBoolean("contact_locale_info", true);
    }

    /**
     * Rewrites the subtitle argument before Toolbar.setSubtitle runs in a conversation activity,
     * keeping only non-locale lines. For example, "online\nCanada · English · CAD · 21:04:05"
     * becomes "online". A null subtitle is passed on as an empty string.
     */
    private void hookToolbarSubtitle() {
        XposedBridge.hookAllMethods(Toolbar.class, "setSubtitle", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (!isFeatureEnabled()) return;
                Toolbar toolbar = (Toolbar) param.thisObject;
                Activity activity = extractActivity(toolbar.getContext());
                if (!isConversationActivity(activity)) return;

                CharSequence subtitle = (CharSequence) param.args[0];
                String currentText = subtitle == null ? "" : subtitle.toString();
                param.args[0] = extractHeaderDisplayLine(currentText);
            }
        });
    }

    /**
     * Registers the before and after hooks on every TextView.setText overload; both filter by the
     * contact-name id, so other TextViews pass through untouched.
     */
    private void hookConversationContactName() {
        // Hook TextView.setText globally and filter by resource ID for better compatibility
        XposedBridge.hookAllMethods(TextView.class, "setText", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    if (!isFeatureEnabled()) return;
                    
                    if (!(param.thisObject instanceof TextView)) return;
                    TextView textView = (TextView) param.thisObject;
                    if (!isConversationContactNameId(textView)) return;
                    
                    // setText(CharSequence) or setText(CharSequence, BufferType)
                    if (param.args.length == 0 || !(param.args[0] instanceof CharSequence)) return;
                    
                    // Reentrancy guard: skip if this is one of our own programmatic setText calls
                    if (Boolean.TRUE.equals(XposedHelpers.getAdditionalInstanceField(textView, KEY_SETTING_TEXT))) {
                        return;
                    }

                    // Example: "+1 416 555 0100 · Canada" is shortened to "+1 416 555 0100" by
                    // stripInlineCountrySuffix. The argument is replaced only when the stripped
                    // text is non-empty and differs, so text made only of locale lines passes
                    // through unchanged.
                    String currentText = param.args[0].toString();
                    String displayOnly = extractHeaderDisplayLine(currentText);
                    if (!TextUtils.isEmpty(displayOnly) && !displayOnly.equals(param.args[0].toString())) {
                        param.args[0] = displayOnly;
                    }
                } catch (Throwable t) {
                    // Silently ignore to avoid breaking the app
                }
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    if (!isFeatureEnabled()) return;
                    
                    if (!(param.thisObject instanceof TextView)) return;
                    TextView textView = (TextView) param.thisObject;
                    if (!isConversationContactNameId(textView)) return;
                    
                    // Reentrancy guard: skip our own programmatic setText calls
                    if (Boolean.TRUE.equals(XposedHelpers.getAdditionalInstanceField(textView, KEY_SETTING_TEXT))) {
                        return;
                    }
                    
                    Activity activity = extractActivity(textView.getContext());
                    if (!isConversationActivity(activity)) return;
                    
                    String currentText = textView.getText() != null ? textView.getText().toString() : "";
                    String displayOnly = extractHeaderDisplayLine(currentText);
                    if (TextUtils.isEmpty(displayOnly)) return;
                    
                    // Post to next frame to show cached locale or resolve on worker
                    textView.post(() -> resolveAndShowOnStatus(activity, textView, displayOnly));
                } catch (Throwable t) {
                    // Silently ignore to avoid breaking the app
                }
            }
        });
    }

    /**
     * Re-applies the locale line whenever the host sets the status text, for example when "online"
     * changes to "typing…". It uses only cached data and never starts a phone lookup.
     */
    private void hookConversationContactStatus() {
        XposedBridge.hookAllMethods(TextView.class, "setText", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    if (!isFeatureEnabled()) return;

                    if (!(param.thisObject instanceof TextView)) return;
                    TextView statusView = (TextView) param.thisObject;
                    if (!isConversationContactStatusId(statusView)) return;

                    if (Boolean.TRUE.equals(XposedHelpers.getAdditionalInstanceField(statusView, KEY_STATUS_SETTING_TEXT))) {
                        return;
                    }

                    Activity activity = extractActivity(statusView.getContext());
                    if (!isConversationActivity(activity)) return;

                    // Returns null when no resolution has happened yet, in which case the host's
                    // status text is left alone until showLocaleOnStatus runs.
                    String infoText = resolveCachedInfoText(statusView, activity);
                    if (TextUtils.isEmpty(infoText)) return;

                    String currentText = statusView.getText() != null ? statusView.getText().toString() : "";
                    // Records the host's new status without our line before the post, so
                    // applyStatusLocaleText puts the locale line under the fresh status. For
                    // example, "online" is stored and then shown as "online\n<info>".
                    XposedHelpers.setAdditionalInstanceField(statusView, KEY_ORIGINAL_STATUS, extractWaStatusFromDisplay(currentText, infoText));
                    statusView.post(() -> applyStatusLocaleText(statusView, infoText));
                } catch (Throwable t) {
                    // Silently ignore to avoid breaking the app
                }
            }
        });
    }

    /**
     * Looks for the info line in this order: the header cache for the current jid (rebuilt so the
     * time is current), then the line stored on the status view, then the line stored on the name
     * view. A cached result with null info still yields the unrecognized-language line.
     */
    private String resolveCachedInfoText(TextView statusView, Activity activity) {
        HeaderLocaleResult cached = peekCachedHeaderLocale();
        if (cached != null) {
            String text = buildDisplay(cached.info);
            if (!TextUtils.isEmpty(text)) return text;
        }
        String statusCached = (String) XposedHelpers.getAdditionalInstanceField(statusView, KEY_CACHED_INFO_LINE);
        if (!TextUtils.isEmpty(statusCached)) return statusCached;
        TextView nameView = findConversationContactNameView(activity);
        if (nameView != null) {
            return (String) XposedHelpers.getAdditionalInstanceField(nameView, KEY_CACHED_INFO_LINE);
        }
        return null;
    }

    /**
     * Uses the cache when it matches the current jid; otherwise resolves on the Utils executor and
     * posts back to the name view's UI thread. A null result, for a group, status or newsletter
     * chat, an empty display line or an error, leaves the header unchanged.
     */
    private void resolveAndShowOnStatus(Activity activity, TextView nameView, String displayName) {
        if (!isFeatureEnabled() || isActivityDestroyed(activity)) return;

        HeaderLocaleResult quick = peekCachedHeaderLocale();
        if (quick != null) {
            showLocaleOnStatus(activity, nameView, quick);
            return;
        }

        Utils.getExecutor().execute(() -> {
            HeaderLocaleResult result = resolveHeaderLocale(displayName);
            if (result == null) return;
            cacheHeaderLocale(result);
            nameView.post(() -> showLocaleOnStatus(activity, nameView, result));
        });
    }

    private void showLocaleOnStatus(Activity activity, TextView nameView, HeaderLocaleResult result) {
        // sanitizeHeaderDisplayLine also drops a trailing country name, so "+1 416 555 0100
        // Canada" becomes "+1 416 555 0100".
        String displayLine = sanitizeHeaderDisplayLine(result.displayLine, result.info);
        String infoText = buildDisplay(result.info);
        if (TextUtils.isEmpty(displayLine) || TextUtils.isEmpty(infoText)) return;

        // normalizedPhone is "" when no phone was found, so the language cache is only updated
        // when there is a phone to check it against later.
        if (result.info != null && !TextUtils.isEmpty(result.normalizedPhone)) {
            setCachedCountryInfo(result.info, result.normalizedPhone);
        }
        // Stored on the name view as the last fallback for resolveCachedInfoText.
        XposedHelpers.setAdditionalInstanceField(nameView, KEY_CACHED_INFO_LINE, infoText);

        CharSequence existing = nameView.getText();
        // Sets the guard flag before setText and clears it one frame later through post, so the
        // name hooks triggered by this call return early. The name is rewritten only when it
        // differs, which avoids needless setText calls.
        if (existing == null || !displayLine.equals(existing.toString())) {
            XposedHelpers.setAdditionalInstanceField(nameView, KEY_SETTING_TEXT, true);
            nameView.setText(displayLine);
            nameView.post(() -> XposedHelpers.setAdditionalInstanceField(nameView, KEY_SETTING_TEXT, false));
        }

        TextView statusView = findConversationContactStatusView(activity);
        if (statusView != null) {
            applyStatusLocaleText(statusView, infoText);
            // Installed after the first write of the locale line; the helper's flag keeps it from
            // being added twice.
            setupPreferenceClickListenerStatic(statusView);
        }

        // Unrecognized results have no country and so no time zone, so the ticker stops instead of
        // ticking with nothing to update.
        if (result.info != null) {
            startLocaleTimeTicker(activity, result.info);
        } else {
            stopLocaleTimeTicker(activity);
        }
    }

    /**
     * Resets every per-view key this class uses on the name view and cancels any pending runnable.
     * Afterwards the view behaves like a freshly bound one, with the guard flag cleared.
     */
    private static void clearLocaleViewState(TextView textView) {
        Runnable pending = (Runnable) XposedHelpers.getAdditionalInstanceField(textView, KEY_LOCALE_RUNNABLE);
        if (pending != null) {
            textView.removeCallbacks(pending);
        }
        XposedHelpers.setAdditionalInstanceField(textView, KEY_LOCALE_RUNNABLE, null);
        XposedHelpers.setAdditionalInstanceField(textView, KEY_INFO_APPENDED, false);
        XposedHelpers.setAdditionalInstanceField(textView, KEY_CACHED_INFO_LINE, null);
        XposedHelpers.setAdditionalInstanceField(textView, "wae_phone_source_text", null);
        XposedHelpers.setAdditionalInstanceField(textView, KEY_SETTING_TEXT, false);
    }

    /**
     * Pausing or ending any activity stops its ticker. Ending a conversation activity also drops
     * the header cache and the per-view state, so the next chat cannot show the previous contact's
     * line. Resuming a conversation refreshes the header 250 ms later, and that refresh restarts
     * the ticker.
     */
    private void monitorLifecycle() {
        WppCore.addListenerActivity((activity, state) -> {
            if (state == WppCore.ActivityChangeState.ChangeType.ENDED
                    || state == WppCore.ActivityChangeState.ChangeType.PAUSED) {
                stopLocaleTimeTicker(activity);
                if (state == WppCore.ActivityChangeState.ChangeType.ENDED && isConversationActivity(activity)) {
                    // Clearing the key together with the result makes peekCachedHeaderLocale
                    // return null until a new resolution runs.
                    cachedHeaderJidKey = null;
                    cachedHeaderLocale = null;
                    TextView nameView = findConversationContactNameView(activity);
                    if (nameView != null) {
                        clearLocaleViewState(nameView);
                    }
                    TextView statusView = findConversationContactStatusView(activity);
                    if (statusView != null) {
                        XposedHelpers.setAdditionalInstanceField(statusView, KEY_ORIGINAL_STATUS, null);
                        XposedHelpers.setAdditionalInstanceField(statusView, KEY_CACHED_INFO_LINE, null);
                        XposedHelpers.setAdditionalInstanceField(statusView, KEY_STATUS_SETTING_TEXT, false);
                    }
                }
                return;
            }
            if (state != WppCore.ActivityChangeState.ChangeType.RESUMED) {
                return;
            }
            
            // Only check if it's a conversation activity
            if (!isConversationActivity(activity)) {
                return;
            }
            
            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] Activity resumed, checking contact name TextView");
            
            // Delay slightly before refreshing the header
            activity.getWindow().getDecorView().postDelayed(() -> refreshConversationHeaderOnResume(activity), 250);

        });
    }

    /**
     * After membership/languages load: re-resolve the contact header so dynamic status refreshes without resume.
     */
    public static void refreshAfterMembershipChange(Activity activity) {
        ContactLocaleInfo holder = localeInfoHolder;
        if (holder == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!holder.isFeatureEnabled()) {
            return;
        }
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decor == null) {
            return;
        }
        Runnable refresh = () -> {
            if (holder.isConversationActivity(activity)) {
                holder.refreshConversationHeaderOnResume(activity);
            }
            ConversationListLocaleInfo.refreshAfterMembershipChange(activity);
        };
        decor.postDelayed(refresh, 300);
    }

    /**
     * Re-resolves locale info for the contact shown in the header and shows it on the status line.
     */
    private void refreshConversationHeaderOnResume(Activity activity) {
        if (!isFeatureEnabled() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            TextView textView = findConversationContactNameView(activity);
            if (textView == null) return;

            CharSequence existing = textView.getText();
            String currentText = existing != null ? existing.toString() : "";
            String displayOnly = extractHeaderDisplayLine(currentText);
            if (TextUtils.isEmpty(displayOnly)) return;

            resolveAndShowOnStatus(activity, textView, displayOnly);
        } catch (Exception e) {
            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] Error refreshing contact name: " + e.getMessage());
        }
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity. It stops on a null or
     * self-referencing base context, so the loop always ends; an application context yields null.
     */
    private Activity extractActivity(Context context) {
        if (context == null) return null;
        try {
            Context current = context;
            while (current instanceof ContextWrapper) {
                if (current instanceof Activity) {
                    return (Activity) current;
                }
                Context base = ((ContextWrapper) current).getBaseContext();
                if (base == null || base == current) break;
                current = base;
            }
        } catch (Exception e) {
            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] Error extracting activity: " + e.getMessage());
        }
        return null;
    }

    /**
     * Matches by class-name substring, so any activity whose class name contains "Conversation" or
     * "Chat" counts, and null counts as false.
     */
    private boolean isConversationActivity(Activity activity) {
        if (activity == null) return false;
        try {
            String className = activity.getClass().getName();
            return className.contains("Conversation") || className.contains("Chat");
        } catch (Exception e) {
            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] Error checking conversation activity: " + e.getMessage());
            return false;
        }
    }

    /**
     * Live-updates only the time segment in the contact status line,
     * using the time zone of the contact's resolved country.
     */
    private void startLocaleTimeTicker(Activity activity, CountryInfo info) {
        if (activity == null || !isFeatureEnabled() || !isConversationActivity(activity)) {
            return;
        }
        stopLocaleTimeTicker(activity);
        XposedHelpers.setAdditionalInstanceField(activity, KEY_ACTIVITY_COUNTRY_INFO, info);

        Runnable ticker = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isFeatureEnabled() || isActivityDestroyed(activity)) {
                        stopLocaleTimeTicker(activity);
                        return;
                    }
                    if (!isConversationActivity(activity)) {
                        stopLocaleTimeTicker(activity);
                        return;
                    }

                    // The country is read again on each tick, so stopLocaleTimeTicker clearing the
                    // field ends the loop on the next run even if removeCallbacks missed it. The
                    // header cache serves as a fallback.
                    CountryInfo info = (CountryInfo) XposedHelpers.getAdditionalInstanceField(activity, KEY_ACTIVITY_COUNTRY_INFO);
                    if (info == null) {
                        HeaderLocaleResult cached = peekCachedHeaderLocale();
                        info = cached != null ? cached.info : null;
                    }
                    if (info == null) {
                        stopLocaleTimeTicker(activity);
                        return;
                    }
                    refreshLocaleTimeDisplay(activity, info);

                    View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
                    if (decor != null) {
                        // Rescheduling happens only on this path, so any exception above, or a
                        // window without a decor view, ends the ticker chain.
                        decor.postDelayed(this, LOCALE_TIME_TICK_MS);
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[" + (ContactLocaleInfo.this.getClass().getSimpleName()) + "] time ticker error: " + t.getMessage());
                }
            }
        };
        XposedHelpers.setAdditionalInstanceField(activity, KEY_ACTIVITY_TICKER, ticker);
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decor != null) {
            decor.postDelayed(ticker, LOCALE_TIME_TICK_MS);
        }
    }

    /**
     * Cancels the pending tick when one exists, then always clears the stored country, so a tick
     * still in flight stops itself.
     */
    private void stopLocaleTimeTicker(Activity activity) {
        if (activity == null) return;
        Runnable ticker = (Runnable) XposedHelpers.getAdditionalInstanceField(activity, KEY_ACTIVITY_TICKER);
        if (ticker != null) {
            try {
                View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
                if (decor != null) {
                    decor.removeCallbacks(ticker);
                }
            } catch (Throwable ignored) {
            }
            XposedHelpers.setAdditionalInstanceField(activity, KEY_ACTIVITY_TICKER, null);
        }
        XposedHelpers.setAdditionalInstanceField(activity, KEY_ACTIVITY_COUNTRY_INFO, null);
    }

    private static boolean isActivityDestroyed(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Rebuilds the whole info line, since the time changes every second. applyStatusLocaleText
     * skips setText when the text is unchanged, and the copy stored on the name view is refreshed
     * for the status hook.
     */
    private void refreshLocaleTimeDisplay(Activity activity, CountryInfo info) {
        String infoText = buildDisplay(info);
        if (TextUtils.isEmpty(infoText)) return;

        TextView statusView = findConversationContactStatusView(activity);
        if (statusView != null) {
            applyStatusLocaleText(statusView, infoText);
        }

        TextView nameView = findConversationContactNameView(activity);
        if (nameView != null) {
            XposedHelpers.setAdditionalInstanceField(nameView, KEY_CACHED_INFO_LINE, infoText);
        }
    }

    /** Country → target message language (UI/translation mapping). */
    public static String getCurrentLanguageCode() {
        // The cached country is used only when its phone is the current contact's. Otherwise the
        // current contact is resolved, and resolveCurrentCountryInfo then fills the cache.
        CountryInfo info = null;
        if (cachedCountryInfo != null) {
            try {
                FMessageWpp.UserJid userJid = WppCore.getCurrentUserJid();
                if (userJid != null && !userJid.isGroup() && !userJid.isStatus() && !userJid.isNewsletter()) {
                    try {
                        String phoneNumber = JidPhoneResolver.resolvePhoneNumber(userJid);

                        if (phoneNumber != null) {
                            // Matches resolver output with or without a plus: "14165550100"
                            // normalizes to "+14165550100" and is compared with cachedPhoneNumber.
                            String normalized = normalizePhoneNumber(phoneNumber.startsWith("+") ? phoneNumber : "+" + phoneNumber);
                            if (normalized != null && normalized.equals(cachedPhoneNumber)) {
                                phoneNumber = normalized;
                            }
                        }

                        if (phoneNumber != null && (cachedPhoneNumber != null && (phoneNumber.equals(cachedPhoneNumber) || ("+" + phoneNumber).equals(cachedPhoneNumber)))) {
                            info = cachedCountryInfo;
                        }
                    } catch (Exception e) {
                        XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] ERROR getting phone number in getCurrentLanguageCode(): " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] ERROR getting UserJid in getCurrentLanguageCode(): " + e.getMessage());
            }
        }

        if (info == null) {
            // When the cache does not apply, resolveCurrentCountryInfo looks the contact up and,
            // on success, replaces the cached pair.
            info = resolveCurrentCountryInfo();
        }
        String languageCode = info != null ? info.getLanguageCode() : null;

        XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] getCurrentLanguageCode() called - CountryInfo: " +
                (info != null ? info.getCountryDisplay(false) : "null") +
                ", languageCode: " + languageCode +
                ", using cache: " + (info == cachedCountryInfo));
        return languageCode;
    }

    /**
     * Set cached CountryInfo and phone number.
     */
    private static void setCachedCountryInfo(CountryInfo info, String normalizedPhone) {
        if (info != null && normalizedPhone != null) {
            cachedCountryInfo = info;
            cachedPhoneNumber = normalizedPhone;
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Cached CountryInfo: " + info.getCountryDisplay(false) +
                    ", languageCode: " + info.getLanguageCode() + ", phone: " + normalizedPhone);
        }
    }

    /**
     * A line counts as locale info when it is an unrecognized-language text or the contact's
     * preferred language label, or when it contains "·" together with an hh:mm time or a
     * standalone word of three or four capitals. For example, "Canada · English · CAD · 21:04:05"
     * matches, "Tom · Work" does not, and "Bob · NYC" does because of "NYC".
     */
    private static boolean isLocaleInfoLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return false;
        }
        String trimmed = line.trim();
        if (isUnrecognizedLocaleLine(trimmed)) {
            return true;
        }
        // Looks up the current jid and its saved preference on every call, so this check can cost
        // more than a plain string match.
        String unrecognizedLine = resolveUnrecognizedLocaleLine();
        if (!TextUtils.isEmpty(unrecognizedLine) && unrecognizedLine.equals(trimmed)) {
            return true;
        }
        if (!trimmed.contains("·")) {
            return false;
        }
        boolean hasTime = trimmed.matches(".*\\d{2}:\\d{2}(:\\d{2})?.*");
        boolean hasCurrency = trimmed.matches(".*\\b[A-Z]{3,4}\\b.*");
        return hasTime || hasCurrency;
    }

    private static boolean hasLocaleInfoInText(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String[] lines = text.split("\n");
        for (String line : lines) {
            if (isLocaleInfoLine(line)) {
                return true;
            }
        }
        return false;
    }

    /** Strip locale / unrecognized lines when caching or updating the name header. */
    private static String extractHeaderDisplayLine(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder display = new StringBuilder();
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            trimmed = stripInlineCountrySuffix(trimmed);
            if (TextUtils.isEmpty(trimmed) || isLocaleInfoLine(trimmed)) {
                continue;
            }
            if (display.length() > 0) {
                display.append('\n');
            }
            display.append(trimmed);
        }
        return display.toString();
    }

    /**
     * Drops only the last " · " segment, and only when that segment is non-empty, has no "·" and
     * no hh:mm time, is at most 32 characters long, and the part before it contains a digit or
     * '+'. For example, "Anna · Canada" is kept because "Anna" has no digit.
     */
    private static String stripInlineCountrySuffix(String line) {
        if (TextUtils.isEmpty(line)) return "";
        String trimmed = line.trim();
        if (isLocaleInfoLine(trimmed)) return trimmed;
        int sep = trimmed.lastIndexOf(" · ");
        if (sep > 0) {
            String before = trimmed.substring(0, sep).trim();
            String after = trimmed.substring(sep + 3).trim();
            if (!TextUtils.isEmpty(before) && !TextUtils.isEmpty(after)
                    && !after.contains("·")
                    && !after.matches(".*\\d{2}:\\d{2}.*")
                    && after.length() <= 32) {
                if (extractPhoneFromText(before) != null) {
                    return before;
                }
            }
        }
        return trimmed;
    }

    private static String sanitizeHeaderDisplayLine(String displayLine, CountryInfo info) {
        String out = extractHeaderDisplayLine(displayLine);
        if (TextUtils.isEmpty(out) || info == null) {
            return out;
        }
        // Tries the Chinese country label first, then the English one. " · Country" is always
        // removed; a bare " Country" is removed only when the rest still contains a digit or '+'.
        for (boolean english : new boolean[]{false, true}) {
            String country = info.getCountryDisplay(english);
            if (TextUtils.isEmpty(country)) {
                continue;
            }
            String suffix = " · " + country;
            if (out.endsWith(suffix)) {
                out = out.substring(0, out.length() - suffix.length()).trim();
            } else {
                suffix = " " + country;
                if (out.endsWith(suffix)) {
                    String candidate = out.substring(0, out.length() - suffix.length()).trim();
                    if (extractPhoneFromText(candidate) != null) {
                        out = candidate;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Resolves the phone from the jid first and otherwise from digits in the header text, then
     * maps it to a country and falls back to a fresh resolution of the current contact. The result
     * is cached and returned even when the country is unknown; null is returned only for an empty
     * display line, a group, status or newsletter jid, or an error.
     */
    private static HeaderLocaleResult resolveHeaderLocale(String uiText) {
        try {
            String displayLine = extractHeaderDisplayLine(uiText);
            if (TextUtils.isEmpty(displayLine)) {
                return null;
            }

            FMessageWpp.UserJid userJid = WppCore.getCurrentUserJid();
            if (userJid != null && (userJid.isGroup() || userJid.isStatus() || userJid.isNewsletter())) {
                return null;
            }

            String rawDigits = JidPhoneResolver.resolvePhoneNumber(userJid);
            if (rawDigits == null) {
                // Example: the header "+44 20 7946 0000" gives "+442079460000", which is kept as
                // "442079460000" so that the code below can add the plus again.
                String fromText = extractPhoneFromText(uiText);
                if (fromText != null) {
                    String normalizedFromText = normalizePhoneNumber(fromText);
                    if (normalizedFromText != null) {
                        rawDigits = normalizedFromText.startsWith("+") ? normalizedFromText.substring(1) : normalizedFromText;
                    }
                }
            }

            String normalized = null;
            CountryInfo info = null;
            if (rawDigits != null) {
                normalized = normalizePhoneNumber(rawDigits.startsWith("+") ? rawDigits : "+" + rawDigits);
                if (normalized != null) {
                    info = resolveInfo(normalized);
                }
            }

            if (info == null) {
                info = resolveCurrentCountryInfo();
                // resolveCurrentCountryInfo has just stored its phone in cachedPhoneNumber on
                // success, so the result carries the phone that matches the info.
                if (info != null && !TextUtils.isEmpty(cachedPhoneNumber)) {
                    normalized = cachedPhoneNumber;
                }
            }

            // An empty phone tells showLocaleOnStatus not to update the language cache.
            if (normalized == null) {
                normalized = "";
            }

            HeaderLocaleResult result = new HeaderLocaleResult(info, normalized, displayLine);
            cacheHeaderLocale(result);
            return result;
        } catch (Throwable t) {
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveHeaderLocale error: " + t.getMessage());
            return null;
        }
    }

    /**
     * Keyed by the current jid's raw string, or by the display line when there is no jid or the
     * jid lookup throws. An empty key leaves the cache unchanged.
     */
    private static void cacheHeaderLocale(HeaderLocaleResult result) {
        try {
            FMessageWpp.UserJid userJid = WppCore.getCurrentUserJid();
            String jidKey = userJid != null ? userJid.getUserRawString() : result.displayLine;
            if (!TextUtils.isEmpty(jidKey)) {
                cachedHeaderJidKey = jidKey;
                cachedHeaderLocale = result;
            }
        } catch (Throwable ignored) {
            cachedHeaderJidKey = result.displayLine;
            cachedHeaderLocale = result;
        }
    }

    /** Cache only, without resolving the phone number; used on status setText and timer. */
    private static HeaderLocaleResult peekCachedHeaderLocale() {
        try {
            if (cachedHeaderLocale == null) return null;
            FMessageWpp.UserJid userJid = WppCore.getCurrentUserJid();
            if (userJid == null) {
                return cachedHeaderLocale;
            }
            String jidKey = userJid.getUserRawString();
            if (jidKey != null && jidKey.equals(cachedHeaderJidKey)) {
                return cachedHeaderLocale;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Resolves only one-to-one chats whose phone the resolver can return, normalizes it and looks
     * it up, then caches the country and phone on success. Every failure is logged and returns
     * null.
     */
    private static CountryInfo resolveCurrentCountryInfo() {
        try {
            FMessageWpp.UserJid userJid = WppCore.getCurrentUserJid();
            if (userJid == null) {
                XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] UserJid is null");
                return null;
            }
            
            // Skip group, status and newsletter chats
            if (userJid.isGroup() || userJid.isStatus() || userJid.isNewsletter()) {
                XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] UserJid is group/status/newsletter, skipping");
                return null;
            }
            
            String rawDigits = JidPhoneResolver.resolvePhoneNumber(userJid);
            
            if (rawDigits == null) {
                XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Phone number is null");
                return null;
            }
            
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Phone number: " + rawDigits);
            
            String normalized = normalizePhoneNumber(rawDigits.startsWith("+") ? rawDigits : "+" + rawDigits);
            if (normalized == null) {
                XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Normalized phone is null");
                return null;
            }
            
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Normalized phone: " + normalized);
            
            CountryInfo info = resolveInfo(normalized);
            if (info != null) {
                XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Resolved country: " + info.getCountryDisplay(false) +
                        ", languageCode: " + info.getLanguageCode());
                // Cache the successfully resolved CountryInfo
                setCachedCountryInfo(info, normalized);
            } else {
                XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Could not resolve country for: " + normalized);
            }
            
            return info;
        } catch (Exception e) {
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] ERROR in resolveCurrentCountryInfo: " + e.getMessage());
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Exception type: " + e.getClass().getName());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps every '+' and digit wherever they appear and prepends '+' when the result lacks one.
     * "Tel: 020-555" gives "+020555" and "Room 5" gives "+5"; only text without digits or '+'
     * gives null, which is how callers test for phone-like text.
     */
    public static String extractPhoneFromText(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        StringBuilder digitsOnly = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '+' || Character.isDigit(ch)) {
                digitsOnly.append(ch);
            }
        }
        String result = digitsOnly.toString();
        if (!result.startsWith("+") && result.length() > 0) {
            result = "+" + result;
        }
        return result.length() > 0 ? result : null;
    }

    /**
     * Public lookup from any phone text to a country label. Input with fewer than five digits or
     * an unknown prefix gives null.
     */
    public static String resolveCountryNameByPhone(String rawPhone, boolean englishLabels) {
        if (TextUtils.isEmpty(rawPhone)) {
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveCountryNameByPhone: rawPhone is empty");
            return null;
        }
        XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveCountryNameByPhone: input phone: " + rawPhone);
        String normalized = normalizePhoneNumber(rawPhone);
        if (normalized == null) {
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveCountryNameByPhone: normalized is null for: " + rawPhone);
            return null;
        }
        XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveCountryNameByPhone: normalized phone: " + normalized);
        CountryInfo info = resolveInfo(normalized);
        String country = info != null ? info.getCountryDisplay(englishLabels) : null;
        XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveCountryNameByPhone: resolved country: " + country);
        return country;
    }

    /**
     * Keeps only the digits. Fewer than five gives null; otherwise the result is '+' followed by
     * the digits, whether or not the input had a plus. "(416) 555-0100" gives "+4165550100", with
     * no country code added.
     */
    private static String normalizePhoneNumber(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        boolean hasPlus = raw.trim().startsWith("+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        if (sb.length() < 5) return null;
        if (!hasPlus && sb.length() < 5) return sb.toString();
        return "+" + sb.toString();
    }

    /**
     * Order of checks: +1 numbers go to the NANP map or default to USA_INFO; +76 and +77 go to
     * KAZAKH_INFO; everything else takes the longest matching prefix of at most six characters.
     * For example, "+442079460000" tries "+44207", "+4420", "+442" and then "+44".
     */
    private static CountryInfo resolveInfo(String normalized) {
        ensureAreaCodesLoaded();
        if (normalized == null || normalized.length() < 2) {
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveInfo: normalized is too short: " + normalized);
            return null;
        }
        
        XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveInfo: trying to resolve: " + normalized);
        
        // Checked before the table, so a "+1" entry in AREA_CODE_MAP could never be reached, and
        // registerAreaCodeEntries does not store one.
        if (normalized.startsWith("+1")) {
            String rest = normalized.substring(2);
            if (rest.length() >= 3) {
                CountryInfo area = NANP_AREA_MAP.get(rest.substring(0, 3));
                if (area != null) {
                    XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveInfo: found NANP area code match");
                    return area;
                }
            }
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveInfo: using USA_INFO for +1");
            return USA_INFO;
        }
        
        // +76 and +77 numbers map to KAZAKH_INFO, for example "+77011234567". Other +7 numbers
        // go on to the prefix table.
        if (normalized.startsWith("+7") && normalized.length() >= 4) {
            String rest = normalized.substring(1);
            if (rest.startsWith("76") || rest.startsWith("77")) {
                XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveInfo: found Kazakhstan match");
                return KAZAKH_INFO;
            }
        }
        
        // Prefixes include the '+', so the shortest one tried, of length two, is a single-digit
        // country code such as "+7".
        int maxPrefix = Math.min(normalized.length(), 6);
        for (int len = maxPrefix; len >= 2; len--) {
            String prefix = normalized.substring(0, len);
            CountryInfo info = AREA_CODE_MAP.get(prefix);
            if (info != null) {
                XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveInfo: found match for prefix: " + prefix + " -> " + info.getCountryDisplay(false) +
                        ", languageCode: " + info.getLanguageCode());
                return info;
            }
        }
        
        XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveInfo: no match found for: " + normalized + ", checked prefixes from length " + maxPrefix + " to 2");
        return null;
    }

    /** True when chat header / list shows unrecognized language (no valid country resolved). */
    public static boolean isShowingUnrecognizedLanguage() {
        try {
            FMessageWpp.UserJid userJid = WppCore.getCurrentUserJid();
            if (userJid == null || userJid.isGroup() || userJid.isStatus() || userJid.isNewsletter()) {
                return false;
            }
            if (resolveCurrentCountryInfo() != null) {
                return false;
            }
            return isUnrecognizedLocaleLine(resolveUnrecognizedLocaleLine());
        } catch (Throwable t) {
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] isShowingUnrecognizedLanguage error: " + t.getMessage());
            return false;
        }
    }

    /**
     * @return true if send/translate should be blocked (pops stylized customer language UI)
     */
    public static boolean blockSendAndPromptCustomerLanguage() {
        if (!isShowingUnrecognizedLanguage()) {
            return false;
        }
        try {
            Utils.showToast("请先为客户设置目标语言", Toast.LENGTH_SHORT);
            Activity activity = WppCore.getCurrentConversation();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    try {
                        ContactTranslationPreferences.showPreferenceDialog(activity);
                    } catch (Throwable t) {
                        XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] blockSend showPreferenceDialog error: " + t.getMessage());
                    }
                });
            }
        } catch (Throwable t) {
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] blockSendAndPromptCustomerLanguage error: " + t.getMessage());
        }
        return true;
    }

    /** Prefer stylized language name when preference exists; otherwise fallback. */
    private static String resolveUnrecognizedLocaleLine() {
        try {
            FMessageWpp.UserJid userJid = WppCore.getCurrentUserJid();
            if (userJid == null || userJid.isGroup() || userJid.isStatus() || userJid.isNewsletter()) {
                return getUnrecognizedLocaleLine();
            }
            if (!TranslationPreferenceStore.hasSavedPreference(userJid)) {
                return getUnrecognizedLocaleLine();
            }
            Application app = Utils.getApplication();
            if (app == null) {
                return getUnrecognizedLocaleLine();
            }
            TranslationPreferenceStore.Preference pref = TranslationPreferenceStore.getPreference(userJid);
            String code = pref.language();
            if (TextUtils.isEmpty(code)) {
                return getUnrecognizedLocaleLine();
            }
            String label = LanguageLabelsLoader.labelForCode(app, code, isEnglishUi());
            return TextUtils.isEmpty(label) ? getUnrecognizedLocaleLine() : label;
        } catch (Throwable t) {
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] resolveUnrecognizedLocaleLine error: " + t.getMessage());
            return getUnrecognizedLocaleLine();
        }
    }

    private static boolean isEnglishUi() {
        Application app = Utils.getApplication();
        return app != null && ModuleStrings.useEnglishLabels(app);
    }

    /**
     * The module's string resource is preferred; the hard-coded pair is used, chosen by UI
     * language, only when there is no Application or the resource lookup throws.
     */
    private static String getUnrecognizedLocaleLine() {
        Application app = Utils.getApplication();
        if (app != null) {
            try {
                return ModuleStrings.get(app, R.string.locale_unrecognized_line);
            } catch (Exception ignored) {
            }
        }
        return isEnglishUi() ? UNRECOGNIZED_LINE_EN : UNRECOGNIZED_LINE_ZH;
    }

    /**
     * The English fallback matches case-insensitively and the other texts exactly; all are
     * compared after trimming.
     */
    private static boolean isUnrecognizedLocaleLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return false;
        }
        String trimmed = line.trim();
        return UNRECOGNIZED_LINE_ZH.equals(trimmed)
                || UNRECOGNIZED_LINE_EN.equalsIgnoreCase(trimmed)
                || trimmed.equals(getUnrecognizedLocaleLine());
    }

    /** Invalidates cached locale lookup and re-resolves targetLanguage for the active chat. */
    public static void refreshHeaderLocaleDisplay(Activity activity) {
        try {
            ContactLocaleInfo holder = localeInfoHolder;
            if (holder == null || activity.isFinishing() || !holder.isConversationActivity(activity)) {
                return;
            }
            TextView nameView = holder.findConversationContactNameView(activity);
            if (nameView == null) return;
            String displayLine = extractHeaderDisplayLine(nameView.getText() != null
                    ? nameView.getText().toString() : "");
            if (TextUtils.isEmpty(displayLine)) return;
            clearLocaleViewState(nameView);
            cachedHeaderLocale = null;
            holder.resolveAndShowOnStatus(activity, nameView, displayLine);
        } catch (Throwable t) {
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] refreshHeaderLocaleDisplay error: " + t.getMessage());
        }
    }

    /**
     * Static route to the instance method; does nothing before an instance exists.
     */
    private static void stopLocaleTimeTickerOnActivity(Activity activity) {
        ContactLocaleInfo holder = localeInfoHolder;
        if (holder != null) {
            holder.stopLocaleTimeTicker(activity);
        }
    }

    /**
     * Forces the status view and its parent to be visible, then writes "status\ninfo". The stored
     * original status is adopted from the current text the first time. After that it is replaced
     * only when the host has put text without a locale line there, so each tick changes just the
     * time.
     */
    private static void applyStatusLocaleText(TextView statusView, String infoText) {
        try {
            statusView.setVisibility(View.VISIBLE);
            ViewParent parent = statusView.getParent();
            if (parent instanceof View) {
                ((View) parent).setVisibility(View.VISIBLE);
            }
            CharSequence existingText = statusView.getText();
            String currentText = existingText != null ? existingText.toString() : "";
            String originalStatus = (String) XposedHelpers.getAdditionalInstanceField(statusView, KEY_ORIGINAL_STATUS);
            if (originalStatus == null) {
                originalStatus = extractWaStatusFromDisplay(currentText, infoText);
                XposedHelpers.setAdditionalInstanceField(statusView, KEY_ORIGINAL_STATUS, originalStatus);
            } else if (!hasLocaleInfoInText(currentText) && !infoText.equals(currentText.trim())) {
                originalStatus = currentText.trim();
                XposedHelpers.setAdditionalInstanceField(statusView, KEY_ORIGINAL_STATUS, originalStatus);
            }

            ensureStatusMultiline(statusView);
            CharSequence desired = buildStatusWithLocale(originalStatus, infoText);
            // When the text already matches, the stored line is still refreshed but setText is
            // skipped, so a tick that only rebuilds the same text causes no redraw.
            if (desired.toString().equals(currentText)) {
                XposedHelpers.setAdditionalInstanceField(statusView, KEY_CACHED_INFO_LINE, infoText);
                return;
            }
            XposedHelpers.setAdditionalInstanceField(statusView, KEY_CACHED_INFO_LINE, infoText);
            // The guard is raised just around setText and lowered one frame later through post;
            // the catch also lowers it, so a failure cannot leave the status hook muted.
            XposedHelpers.setAdditionalInstanceField(statusView, KEY_STATUS_SETTING_TEXT, true);
            statusView.setText(desired);
            statusView.post(() -> {
                try {
                    XposedHelpers.setAdditionalInstanceField(statusView, KEY_STATUS_SETTING_TEXT, false);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable t) {
            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] applyStatusLocaleText error: " + t.getMessage());
            try {
                XposedHelpers.setAdditionalInstanceField(statusView, KEY_STATUS_SETTING_TEXT, false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Allows two lines, one for the host status and one for the locale line, without ellipsis. The
     * parent stops clipping so the taller second line is not cut off.
     */
    private static void ensureStatusMultiline(TextView statusView) {
        statusView.setSingleLine(false);
        statusView.setMaxLines(2);
        statusView.setEllipsize(null);
        statusView.setHorizontallyScrolling(false);
        statusView.setIncludeFontPadding(false);
        ViewParent parent = statusView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            group.setClipChildren(false);
            group.setClipToPadding(false);
        }
    }

    /**
     * Drops the host status when it is empty, is itself a locale line or equals the info line,
     * which leaves only the info. Otherwise the info goes on a second line.
     */
    private static CharSequence buildStatusWithLocale(String originalStatus, String infoText) {
        String status = originalStatus == null ? "" : originalStatus.trim();
        if (isLocaleInfoLine(status) || infoText.equals(status)) {
            status = "";
        }
        if (TextUtils.isEmpty(status)) {
            return infoText;
        }
        return status + "\n" + infoText;
    }

    /**
     * Recovers the host status from displayed text. It removes an exact info line, then a "\n" or
     * " · " info suffix, then any locale lines; for example, "online\nCanada · English · CAD ·
     * 21:04:05" gives "online".
     */
    private static String extractWaStatusFromDisplay(String currentText, String infoText) {
        if (TextUtils.isEmpty(currentText)) {
            return "";
        }
        String trimmed = currentText.trim();
        if (!TextUtils.isEmpty(infoText)) {
            if (trimmed.equals(infoText)) {
                return "";
            }
            String multiSuffix = "\n" + infoText;
            if (trimmed.endsWith(multiSuffix)) {
                return trimmed.substring(0, trimmed.length() - multiSuffix.length()).trim();
            }
            String inlineSuffix = " · " + infoText;
            if (trimmed.endsWith(inlineSuffix)) {
                return trimmed.substring(0, trimmed.length() - inlineSuffix.length()).trim();
            }
        }
        if (isLocaleInfoLine(trimmed)) {
            return "";
        }
        StringBuilder status = new StringBuilder();
        for (String line : trimmed.split("\n")) {
            String lineTrim = line.trim();
            if (TextUtils.isEmpty(lineTrim) || isLocaleInfoLine(lineTrim)) {
                continue;
            }
            if (status.length() > 0) {
                status.append('\n');
            }
            status.append(lineTrim);
        }
        return status.toString();
    }

    /**
     * Same ContextWrapper walk as extractActivity, without logging, for static callers.
     */
    private static Activity extractActivityStatic(Context context) {
        if (context == null) return null;
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == null || base == current) break;
            current = base;
        }
        return null;
    }

    /**
     * Sets the listener once per view, marked by an extra field. setOnClickListener replaces any
     * listener the host had set on this view, and a click opens the language preference dialog
     * only while the text contains a locale line.
     */
    private static void setupPreferenceClickListenerStatic(TextView infoLineView) {

        Boolean hasListener = (Boolean) XposedHelpers.getAdditionalInstanceField(infoLineView, "wae_preference_listener_set");
        if (Boolean.TRUE.equals(hasListener)) {
            return;
        }
        Activity activity = extractActivityStatic(infoLineView.getContext());
        if (activity == null) return;
        
        infoLineView.setOnClickListener(v -> {
            try {
                TextView tv = (TextView) v;
                CharSequence text = tv.getText();
                if (text == null || text.length() == 0) {
                    return;
                }
                String textStr = text.toString();
                if (hasLocaleInfoInText(textStr) || isLocaleInfoLine(textStr)) {
                    activity.runOnUiThread(() -> {
                        try {
                            ContactTranslationPreferences.showPreferenceDialog(activity);
                        } catch (Exception e) {
                            XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Error showing preference dialog: " + e.getMessage());
                        }
                    });
                }
            } catch (Exception e) {
                XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Error in preference click listener: " + e.getMessage());
            }
        });
        XposedHelpers.setAdditionalInstanceField(infoLineView, "wae_preference_listener_set", true);
    }

    /**
     * Uses English or Chinese labels according to the module's current UI setting.
     */
    private static String buildDisplay(CountryInfo info) {
        return buildDisplay(info, isEnglishUi());
    }

    /**
     * Joins country, language, currency and local time with " · ", leaving out empty parts. For
     * CANADA_INFO this is the country label, the language label, "CAD" and the Toronto time, such
     * as 21:04:05. A null country gives the unrecognized-language line.
     */
    private static String buildDisplay(CountryInfo info, boolean englishLabels) {
        if (info == null) return resolveUnrecognizedLocaleLine();
        StringBuilder builder = new StringBuilder();
        String country = info.getCountryDisplay(englishLabels);
        if (!TextUtils.isEmpty(country)) {
            builder.append(country);
        }
        String language = info.getLanguageDisplay(englishLabels);
        if (!TextUtils.isEmpty(language)) {
            if (builder.length() > 0) builder.append(" · ");
            builder.append(language);
        }
        if (!TextUtils.isEmpty(info.currency)) {
            if (builder.length() > 0) builder.append(" · ");
            builder.append(info.currency);
        }
        String time = info.getCurrentTime();
        if (!TextUtils.isEmpty(time)) {
            if (builder.length() > 0) builder.append(" · ");
            builder.append(time);
        }
        return builder.toString();
    }

    /** +1 NANP area codes for Canada (US covered by +1 default). */
    private static void registerCanadaAreaCodes() {
        String[] canadaAreaCodes = {
                "204", "236", "249", "250", "289", "306", "343", "365", "403", "416",
                "418", "431", "437", "438", "450", "506", "514", "519", "548", "579",
                "581", "587", "600", "604", "613", "639", "647", "705", "709", "742",
                "778", "780", "782", "807", "819", "825", "867", "873", "902", "905"
        };
        for (String code : canadaAreaCodes) {
            NANP_AREA_MAP.put(code, CANADA_INFO);
        }
    }

    /**
     * Double-checked loading under the class lock. The flag is set even when no Application exists
     * yet or the file yields an empty map, so loading is attempted only once per process.
     */
    private static void ensureAreaCodesLoaded() {
        if (areaCodesLoaded) {
            return;
        }
        synchronized (ContactLocaleInfo.class) {
            if (areaCodesLoaded) {
                return;
            }
            Application app = Utils.getApplication();
            if (app != null) {
                Map<String, AreaCodeCountryLoader.AreaEntry> map = AreaCodeCountryLoader.load(app);
                if (!map.isEmpty()) {
                    registerAreaCodeEntries(map);
                } else {
                    XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] area_code_to_country.json not loaded");
                }
            }
            areaCodesLoaded = true;
        }
    }

    /**
     * "+1" is skipped because resolveInfo handles +1 before it consults this map; every other code
     * replaces any earlier entry with the same key.
     */
    private static void registerAreaCodeEntries(Map<String, AreaCodeCountryLoader.AreaEntry> map) {
        for (Map.Entry<String, AreaCodeCountryLoader.AreaEntry> entry : map.entrySet()) {
            String code = entry.getKey();
            if ("+1".equals(code)) {
                continue;
            }
            AREA_CODE_MAP.put(code, new CountryInfo(entry.getValue()));
        }
        XposedBridge.log("[" + (ContactLocaleInfo.class.getSimpleName()) + "] Loaded " + AREA_CODE_MAP.size() + " area codes from area_code_to_country.json");
    }

    /**
     * An invalid or empty zone id leaves the zone null, so getCurrentTime returns "" and
     * buildDisplay leaves out the time segment.
     */
    private static CountryInfo countryEntry(String countryZh, String countryEn, String langZh, String langEn, String currency, String zoneId, String languageId) {
        java.time.ZoneId zone = null;
        if (!TextUtils.isEmpty(zoneId)) {
            try {
                zone = java.time.ZoneId.of(zoneId);
            } catch (java.time.DateTimeException ignored) {
            }
        }
        return new CountryInfo(new AreaCodeCountryLoader.AreaEntry(countryZh, countryEn, langZh, langEn, currency, zone, languageId));
    }

    /**
     * Thin wrapper over a loaded area entry; currency is copied into a field so buildDisplay can
     * read it directly.
     */
    public static final class CountryInfo {
        private final AreaCodeCountryLoader.AreaEntry entry;
        final String currency;

        public CountryInfo(AreaCodeCountryLoader.AreaEntry entry) {
            this.entry = entry;
            this.currency = entry.currency;
        }

        public String getCountryDisplay(boolean englishLabels) {
            return entry.getCountryDisplay(englishLabels);
        }

        public String getLanguageDisplay(boolean englishLabels) {
            return entry.getLanguageDisplay(englishLabels);
        }

        /**
         * Formats the current instant in the entry's zone on each call; returns "" when there is
         * no zone or formatting fails.
         */
        public String getCurrentTime() {
            if (entry.zoneId == null) {
                return "";
            }
            try {
                return TIME_FORMATTER.format(java.time.ZonedDateTime.now(entry.zoneId));
            } catch (Exception ignored) {
                return "";
            }
        }
        
        public String getLanguageCode() {
            return entry.languageId;
        }
    }

    /**
     * Output of one header resolution: info is null when the country is unrecognized,
     * normalizedPhone is "" when no phone was found, and displayLine is the header text with
     * locale lines removed.
     */
    public static final class HeaderLocaleResult {
        final CountryInfo info;
        final String normalizedPhone;
        final String displayLine;

        public HeaderLocaleResult(CountryInfo info, String normalizedPhone, String displayLine) {
            this.info = info;
            this.normalizedPhone = normalizedPhone;
            this.displayLine = displayLine;
        }
    }

    /**
     * Check if a TextView is the conversation contact name by comparing resource IDs.
     */
    private boolean isConversationContactNameId(TextView textView) {
        if (textView == null) return false;
        
        // First try with cached/known ID
        int viewId = textView.getId();
        int targetId = getConversationContactNameId();
        
        // Direct ID match if we have it
        if (targetId > 0 && viewId == targetId) {
            return true;
        }
        
        // Fallback: check by resource entry name
        try {
            android.content.res.Resources res = textView.getResources();
            if (res != null && viewId > 0) {
                String entryName = res.getResourceEntryName(viewId);
                if (RESOURCE_NAME.equals(entryName)) {
                    // Update cached ID if we found it this way
                    if (conversationContactNameId == 0) {
                            conversationContactNameId = viewId;
                        XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] Found " + RESOURCE_NAME + " by resource name: " + viewId + " (0x" + String.format("%08X", viewId) + ")");
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            // Ignore errors
        }
        
        return false;
    }

    /**
     * Mirrors getConversationContactNameId for the status view, retrying until a positive id is
     * found.
     */
    private int getConversationContactStatusId() {
        if (conversationContactStatusId > 0) {
            return conversationContactStatusId;
        }
        int id = Utils.getID(STATUS_RESOURCE_NAME, RESOURCE_TYPE);
        if (id > 0) {
            conversationContactStatusId = id;
            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] " + STATUS_RESOURCE_NAME + " id=" + id + " (0x" + String.format("%08X", id) + ")");
        }
        return id;
    }

    /**
     * Mirrors isConversationContactNameId for the status id, caching a found id only while none is
     * set.
     */
    private boolean isConversationContactStatusId(TextView textView) {
        if (textView == null) return false;

        int viewId = textView.getId();
        int targetId = getConversationContactStatusId();
        if (targetId > 0 && viewId == targetId) {
            return true;
        }

        try {
            android.content.res.Resources res = textView.getResources();
            if (res != null && viewId > 0) {
                String entryName = res.getResourceEntryName(viewId);
                if (STATUS_RESOURCE_NAME.equals(entryName)) {
                    if (conversationContactStatusId == 0) {
                        conversationContactStatusId = viewId;
                    }
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Tries the cached id first, then resolves the name in the activity's own package. A view
     * found that way overwrites the cached id; null means the activity has no such TextView.
     */
    private TextView findConversationContactStatusView(Activity activity) {
        int targetId = getConversationContactStatusId();
        if (targetId > 0) {
            try {
                View view = activity.findViewById(targetId);
                if (view instanceof TextView) {
                    return (TextView) view;
                }
            } catch (Exception ignored) {
            }
        }
        try {
            android.content.res.Resources res = activity.getResources();
            if (res != null) {
                int id = res.getIdentifier(STATUS_RESOURCE_NAME, RESOURCE_TYPE, activity.getPackageName());
                if (id > 0) {
                    View view = activity.findViewById(id);
                    if (view instanceof TextView) {
                        conversationContactStatusId = id;
                        return (TextView) view;
                    }
                }
            }
        } catch (Exception e) {
            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] Error finding status view: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same two-step lookup as for the status view, but the cached id is written only while it is
     * still unset.
     */
    private TextView findConversationContactNameView(Activity activity) {
        // First try using cached/resolved resource ID
        int targetId = getConversationContactNameId();
        if (targetId > 0) {
            try {
                View view = activity.findViewById(targetId);
                if (view instanceof TextView) {
                    return (TextView) view;
                }
            } catch (Exception e) {
                // Fall through to alternative method
            }
        }
        
        // Fallback: find by resource name directly
        try {
            android.content.res.Resources res = activity.getResources();
            if (res != null) {
                int id = res.getIdentifier(RESOURCE_NAME, RESOURCE_TYPE, activity.getPackageName());
                if (id > 0) {
                    View view = activity.findViewById(id);
                    if (view instanceof TextView) {
                        // Update cached ID for future use
                        if (conversationContactNameId == 0) {
                            conversationContactNameId = id;
                            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] Found " + RESOURCE_NAME + " by resource name in findView: " + id + " (0x" + String.format("%08X", id) + ")");
                        }
                        return (TextView) view;
                    }
                }
            }
        } catch (Exception e) {
            XposedBridge.log("[" + (this.getClass().getSimpleName()) + "] Error finding view by resource name: " + e.getMessage());
        }
        
        return null;
    }
}
