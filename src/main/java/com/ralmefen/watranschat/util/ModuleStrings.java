/*
 * Gives hook code running inside the host app access to the module package's own string resources
 * and assets by building a Context for the module package, and chooses the label language from the
 * host's locale. get and engineLabel resolve strings through moduleContext, which the asset
 * loaders in this package also call.
 */
package com.ralmefen.watranschat.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ralmefen.watranschat.BuildConfig;
import com.ralmefen.watranschat.R;
import com.ralmefen.watranschat.xposed.utils.TranslationEngine;

import java.util.Locale;

/**
 * 模块自己的字符串与资源：代码跑在宿主进程里，宿主的 Context 只带宿主的资源，
 * 所以要经由模块包的 Context 去取。
 */
public final class ModuleStrings {

    private ModuleStrings() {
    }

    /** 模块的字符串资源，语言跟随宿主 Context 的配置。 */
    public static String get(Context context, int resId) {
        return moduleContext(context).getString(resId);
    }

    /** 宿主界面不是中文时用英文标签（国家、语言名）。 */
    public static boolean useEnglishLabels(Context context) {
        // Only the first locale in the host's list counts; any Chinese variant such as zh-TW has
        // language "zh" and keeps Chinese labels.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return !"zh".equals(locale.getLanguage());
    }

    /** 翻译引擎在界面上的名称；AUTO 表示跟随全局引擎。 */
    public static String engineLabel(Context context, TranslationEngine engine) {
        // engine must not be null, since switching on a null enum throws NullPointerException;
        // every constant not listed here falls to the default text.
        switch (engine) {
            case GOOGLE_WEB:
                return get(context, R.string.engine_google_html);
            case GOOGLE:
                return get(context, R.string.engine_google);
            case BING:
                return get(context, R.string.engine_bing);
            case VOLC:
                return get(context, R.string.engine_volc);
            case YANDEX:
                return get(context, R.string.engine_yandex);
            case DEEPL:
                return get(context, R.string.engine_deepl);
            case DEEPSEEK:
                return get(context, R.string.engine_deepseek);
            case VOLC_DEEPSEEK:
                return get(context, R.string.engine_volc_deepseek);
            default:
                return "跟随全局引擎";
        }
    }

    /** 模块包的 Context（资源和 assets 都在这里），同包内的加载器共用。 */
    static Context moduleContext(Context context) {
        try {
            // A new package Context is created on every call, and CONTEXT_IGNORE_SECURITY lets it
            // load from inside the host's process regardless of security restrictions.
            return context.createPackageContext(BuildConfig.APPLICATION_ID, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            // 模块未安装时宿主里根本不会加载到这里
            throw new IllegalStateException("module package not found: " + BuildConfig.APPLICATION_ID, e);
        }
    }
}
