/*
 * Tracks host state for the features. initialize registers lifecycle callbacks that keep a weak
 * reference to the last resumed activity and pass RESUMED, PAUSED and ENDED events to the
 * listeners. getCurrentConversation and getCurrentUserJid read that tracked activity, and
 * getContactName queries the host's contact database. The private JSON helpers store module data
 * in the host's own SharedPreferences. Everything except adding listeners needs
 * FeatureLoader.mApp, so it may only be used after the Application has been created.
 */
package com.ralmefen.watranschat.xposed.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralmefen.watranschat.xposed.core.components.FMessageWpp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.robv.android.xposed.XposedBridge;

/**
 * 宿主状态的统一入口：当前 Activity、当前聊天的 jid、联系人名称、模块的私有 JSON 设置。
 */
public final class WppCore {

    private static final String CONVERSATION_CLASS = "com.whatsapp.Conversation";
    private static final String PRIV_PREFS = "watranschat_priv";

    /**
     * Copy-on-write, so a listener can be added while events are being dispatched; each dispatch
     * loop iterates over a snapshot.
     */
    private static final List<ActivityChangeState> listeners = new CopyOnWriteArrayList<>();
    // Weak so a finished activity the host drops is never kept alive by the module.
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public interface ActivityChangeState {
        void onChange(Activity activity, ChangeType type);

        enum ChangeType {
            RESUMED, PAUSED, ENDED
        }
    }

    private WppCore() {
    }

    /**
     * Listeners are never removed, and adding the same one twice makes it fire twice per event.
     */
    public static void addListenerActivity(@NonNull ActivityChangeState listener) {
        listeners.add(listener);
    }

    public static void initialize(@NonNull Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                currentActivity = new WeakReference<>(activity);
                notifyListeners(activity, ActivityChangeState.ChangeType.RESUMED);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // The paused activity stays "current" until another resumes or it is destroyed,
                // so a dialog or picker on top of a chat still sees that chat.
                notifyListeners(activity, ActivityChangeState.ChangeType.PAUSED);
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Cleared only when the destroyed activity is the tracked one; destroying some
                // other activity leaves the current one in place.
                if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
                notifyListeners(activity, ActivityChangeState.ChangeType.ENDED);
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }
        });
    }

    private static void notifyListeners(Activity activity, ActivityChangeState.ChangeType type) {
        // A failing listener must not break the host's lifecycle dispatch or the other listeners.
        for (ActivityChangeState listener : listeners) {
            try {
                listener.onChange(activity, type);
            } catch (Throwable t) {
                XposedBridge.log("[WppCore] Activity listener failed: " + t);
                XposedBridge.log(t);
            }
        }
    }

    @Nullable
    public static Activity getCurrentConversation() {
        Activity activity = currentActivity.get();
        if (activity == null || activity.isDestroyed()) return null;
        // Matching is by exact class name, so any other screen, including a subclass of the chat
        // activity, yields null.
        return CONVERSATION_CLASS.equals(activity.getClass().getName()) ? activity : null;
    }

    @Nullable
    public static FMessageWpp.UserJid getCurrentUserJid() {
        Activity conversation = getCurrentConversation();
        if (conversation == null || conversation.getIntent() == null) return null;
        // The chat's jid is read from the activity's launch intent extra. A missing or empty extra
        // yields null rather than a UserJid wrapping an empty string.
        String raw = conversation.getIntent().getStringExtra("jid");
        return raw == null || raw.isEmpty() ? null : new FMessageWpp.UserJid(raw);
    }

    @Nullable
    public static String getContactName(@NonNull FMessageWpp.UserJid userJid) {
        // Returns null when the database file does not exist or no row matches. SQLite errors are
        // not caught here and reach the caller.
        File dbFile = FeatureLoader.mApp.getDatabasePath("wa.db");
        if (!dbFile.exists()) return null;
        // Read-only: the host owns this database and writes it concurrently.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT display_name FROM wa_contacts WHERE jid = ? LIMIT 1",
                     new String[]{userJid.getUserRawString()})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @NonNull
    public static JSONObject getPrivJSON(@NonNull String key, @NonNull JSONObject defaultValue) {
        // A missing key and unparseable stored text both return the caller's own defaultValue
        // object, not a copy.
        String json = privPrefs().getString(key, null);
        if (json == null) return defaultValue;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            XposedBridge.log("[WppCore] Bad JSON for " + key + ": " + e.getMessage());
            return defaultValue;
        }
    }

    public static void setPrivJSON(@NonNull String key, @NonNull JSONObject value) {
        // The object is stored as its toString text and read back by getPrivJSON under the same
        // key; apply writes to disk asynchronously.
        privPrefs().edit().putString(key, value.toString()).apply();
    }

    private static SharedPreferences privPrefs() {
        return FeatureLoader.mApp.getSharedPreferences(PRIV_PREFS, Context.MODE_PRIVATE);
    }
}
