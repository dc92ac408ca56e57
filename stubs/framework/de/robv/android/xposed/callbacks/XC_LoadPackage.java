// Stand-in for the Xposed framework's XC_LoadPackage: only the parameter object it hands to
// IXposedHookLoadPackage.handleLoadPackage.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
