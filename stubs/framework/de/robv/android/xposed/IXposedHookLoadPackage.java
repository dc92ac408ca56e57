// Stand-in for the Xposed framework's IXposedHookLoadPackage (API 82): the framework calls
// handleLoadPackage for each app it loads the module into.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
