// Stand-in for the Xposed framework's XSharedPreferences: reads the module's default preferences
// file (<package>_preferences) through the running app, with the caller's defaults when absent.
package de.robv.android.xposed;

import android.content.Context;
import android.content.SharedPreferences;

public class XSharedPreferences {
    private final String fileName;

    public XSharedPreferences(String packageName) {
        this.fileName = packageName + "_preferences";
    }

    private SharedPreferences file() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : app.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        SharedPreferences p = file();
        return p == null ? defValue : p.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        SharedPreferences p = file();
        return p == null ? defValue : p.getInt(key, defValue);
    }

    public void reload() {
        // Each read goes to the running app's file, so there is nothing cached to reload.
    }
}
