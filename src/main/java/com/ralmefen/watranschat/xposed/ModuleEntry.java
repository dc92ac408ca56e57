/*
 * Xposed load-package entry point. It ignores every process except the two host packages. For
 * those it logs the package and hands the host class loader to FeatureLoader.start, together with
 * the module's settings read as XSharedPreferences under the module's own application id.
 */
package com.ralmefen.watranschat.xposed;

import com.ralmefen.watranschat.BuildConfig;
import com.ralmefen.watranschat.xposed.core.FeatureLoader;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * 模块入口（xposed_init 中登记）：只在 WhatsApp 及 WhatsApp Business 进程里加载功能。
 */
public class ModuleEntry implements IXposedHookLoadPackage {

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        if (!"com.whatsapp".equals(lpparam.packageName) && !"com.whatsapp.w4b".equals(lpparam.packageName)) {
            return;
        }
        XposedBridge.log("[ModuleEntry] Loading into " + lpparam.packageName);
        // Only the Application hook is installed here; the features themselves load later, once
        // the host Application exists.
        FeatureLoader.start(lpparam.classLoader, new XSharedPreferences(BuildConfig.APPLICATION_ID));
    }
}
