// Stand-in for the way WhatsApp's own calls reach a module's hooks: on a device the Xposed
// framework intercepts these calls wherever the app makes them; here the stand-in app makes each
// call of a method the module hooks through XposedBridge.invokeHooked, so the hooks run as they
// would. The module's own calls of these methods stay plain (see the README).
package com.whatsapp;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;

public final class Hooked {
    private static final Method SET_TEXT = method(TextView.class, "setText", CharSequence.class);
    private static final Method SET_ON_CLICK = method(View.class, "setOnClickListener", View.OnClickListener.class);
    private static final Method SET_ON_EDITOR_ACTION = method(TextView.class, "setOnEditorActionListener",
            TextView.OnEditorActionListener.class);
    private static final Method PERFORM_CLICK = method(View.class, "performClick");
    private static final Method ON_ATTACHED = method(View.class, "onAttachedToWindow");
    private static final Method ADD_VIEW = method(ViewGroup.class, "addView", View.class, ViewGroup.LayoutParams.class);
    private static final Method SET_SUBTITLE = method(Toolbar.class, "setSubtitle", CharSequence.class);
    private static final Method ON_CREATE_MENU = method(Activity.class, "onCreateOptionsMenu", Menu.class);
    private static final Method ON_PREPARE_MENU = method(Activity.class, "onPrepareOptionsMenu", Menu.class);
    private static final Method ON_ACTIVITY_RESULT = method(Activity.class, "onActivityResult",
            int.class, int.class, Intent.class);

    private Hooked() {
    }

    private static Method method(Class<?> c, String name, Class<?>... types) {
        try {
            return c.getDeclaredMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(c.getName() + "#" + name);
        }
    }

    private static Object call(Method m, Object target, Object... args) {
        try {
            return XposedBridge.invokeHooked(m, target, args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public static void setText(TextView view, CharSequence text) {
        call(SET_TEXT, view, text);
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        call(SET_ON_CLICK, view, listener);
    }

    public static void setOnEditorActionListener(TextView view, TextView.OnEditorActionListener listener) {
        call(SET_ON_EDITOR_ACTION, view, listener);
    }

    public static boolean performClick(View view) {
        return (Boolean) call(PERFORM_CLICK, view);
    }

    public static void addView(ViewGroup parent, View child, ViewGroup.LayoutParams params) {
        call(ADD_VIEW, parent, child, params);
    }

    public static void setSubtitle(Toolbar toolbar, CharSequence subtitle) {
        call(SET_SUBTITLE, toolbar, subtitle);
    }

    /** The framework calls onAttachedToWindow on each view of a subtree once it is attached. */
    public static void attached(View view) {
        call(ON_ATTACHED, view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // A snapshot, since a hook may add views (e.g. a button) while this runs.
            View[] children = new View[group.getChildCount()];
            for (int i = 0; i < children.length; i++) children[i] = group.getChildAt(i);
            for (View child : children) attached(child);
        }
    }

    public static void createAndPrepareOptionsMenu(Activity activity, Menu menu) {
        call(ON_CREATE_MENU, activity, menu);
        call(ON_PREPARE_MENU, activity, menu);
    }

    public static void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        call(ON_ACTIVITY_RESULT, activity, requestCode, resultCode, data);
    }
}
