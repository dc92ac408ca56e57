package com.ralmefen.watranschat.membership;

import android.app.Application;

import com.ralmefen.watranschat.xposed.utils.Utils;

/**
 * 会员门槛：翻译、联系人地区信息、语音识别等功能是否可用。
 * 读取的状态只由会员服务器的应答写入（见 MemberCenterDialog），这里不做任何本地放行。
 */
public final class TranslationMembership {

    private TranslationMembership() {}

    /** 已登录且会员未过期 */
    public static boolean isTranslationAllowed() {
        SharedPreferencesHelper helper = helper();
        return helper != null && isActive(helper);
    }

    /** 插件附加功能（地区信息、客户语言设置）与翻译同一门槛 */
    public static boolean isPluginFeatureAllowed() {
        return isTranslationAllowed();
    }

    /** 有效会员且套餐为 pro */
    public static boolean isProMember() {
        SharedPreferencesHelper helper = helper();
        return helper != null && isActive(helper) && "pro".equalsIgnoreCase(helper.getPlan());
    }

    private static boolean isActive(SharedPreferencesHelper helper) {
        return helper.isLoggedIn() && helper.getExpiresAt() > System.currentTimeMillis();
    }

    /** 宿主 Application 创建之前没有可读的文件，此时按未登录处理 */
    private static SharedPreferencesHelper helper() {
        Application app = Utils.getApplication();
        return app == null ? null : new SharedPreferencesHelper(app);
    }
}
