/*
 * Checks that ModuleEntry installs its hooks only in WhatsApp's process. For another package, it
 * hooks neither Application startup nor any of the feature methods. Once WhatsAppHost starts the
 * app, FeatureLoader holds that Application and every feature method is hooked.
 */
package com.ralmefen.watranschat.xposed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ralmefen.watranschat.xposed.core.FeatureLoader;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import standin.WhatsAppHost;

@RunWith(RobolectricTestRunner.class)
public class ModuleEntryTest {

    @Test
    public void hooksEveryFeatureOnlyIntoWhatsApp() throws Throwable {
        // Application startup is where the module would attach the features, so this method must
        // stay unhooked for other packages.
        Method onCreate = Instrumentation.class.getMethod("callApplicationOnCreate", Application.class);
        // One framework method per feature hook, looked up by its exact declaring class and
        // parameters.
        Method[] featureHooks = {
                TextView.class.getDeclaredMethod("setText", CharSequence.class),
                View.class.getDeclaredMethod("setOnClickListener", View.OnClickListener.class),
                TextView.class.getDeclaredMethod("setOnEditorActionListener", TextView.OnEditorActionListener.class),
                View.class.getDeclaredMethod("onAttachedToWindow"),
                Toolbar.class.getDeclaredMethod("setSubtitle", CharSequence.class),
                Activity.class.getDeclaredMethod("onCreateOptionsMenu", Menu.class)};
        Application app = RuntimeEnvironment.getApplication();

        // Chrome's process: the framework calls the module, then the app starts; nothing is hooked.
        XC_LoadPackage.LoadPackageParam chrome = new XC_LoadPackage.LoadPackageParam();
        chrome.packageName = "com.android.chrome";
        chrome.classLoader = app.getClassLoader();
        new ModuleEntry().handleLoadPackage(chrome);
        // invokeHooked runs onCreate through any installed hooks, so for Chrome it behaves like a
        // plain call.
        XposedBridge.invokeHooked(onCreate, ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation(), app);
        assertFalse(XposedBridge.isHooked(onCreate));
        for (Method m : featureHooks) assertFalse(m.toString(), XposedBridge.isHooked(m));

        WhatsAppHost host = WhatsAppHost.start();
        // The same Application object that WhatsAppHost started must be the one FeatureLoader
        // kept.
        assertSame(host.app(), FeatureLoader.mApp);
        for (Method m : featureHooks) assertTrue(m.toString(), XposedBridge.isHooked(m));
    }
}
