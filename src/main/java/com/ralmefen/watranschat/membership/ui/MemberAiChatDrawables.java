package com.ralmefen.watranschat.membership.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * AI 聊天面板与会员中心共用的背景：卡片、输入框、提示条等，全部用 GradientDrawable 画出，
 * 色板与 MemberAiChatPanel 一致（浅灰底、白卡片、蓝色主色、红色警示）。
 */
public final class MemberAiChatDrawables {

    static final int CARD_RADIUS_DP = 12;

    private MemberAiChatDrawables() {}

    /** 未配置服务器时的黄色提示条；文字颜色由调用方设置 */
    public static Drawable alertWarn(Activity activity) {
        return rounded(activity, 0xFFFFF9DB, 8, 0xFFFFE066, false);
    }

    public static Drawable editText(Activity activity) {
        return rounded(activity, 0xFFFFFFFF, 8, 0xFFCED4DA, false);
    }

    /** 显示内置模板时用浅底和虚线框，与已保存的提示词区分 */
    public static Drawable editTextSample(Activity activity) {
        return rounded(activity, 0xFFF8F9FA, 8, 0xFFADB5BD, true);
    }

    /** 面板底部横幅：成功为浅绿，失败为浅红 */
    public static Drawable toast(boolean isError, Activity activity) {
        return isError
                ? rounded(activity, 0xFFFFF5F5, 8, 0xFFFFC9C9, false)
                : rounded(activity, 0xFFEBFBEE, 8, 0xFFB2F2BB, false);
    }

    public static Drawable kvRow(Activity activity) {
        return rounded(activity, 0xFFF8F9FA, 6, 0, false);
    }

    public static Drawable codeTag(Activity activity) {
        return rounded(activity, 0xFFE7F5FF, 4, 0, false);
    }

    public static Drawable spinner(Activity activity) {
        return rounded(activity, 0xFFFFFFFF, 8, 0xFFCED4DA, false);
    }

    public static Drawable qrWrap(Activity activity) {
        return rounded(activity, 0xFFF8F9FA, 8, 0xFFDEE2E6, true);
    }

    public static Drawable delayBar(Activity activity) {
        return rounded(activity, 0xFFF8F9FA, 8, 0xFFE9ECEF, false);
    }

    /** 卡片底栏：只有下方两个圆角，与卡片外框的圆角贴合 */
    public static Drawable cardFooter(Activity activity) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFFFAFBFC);
        float r = dp(activity, CARD_RADIUS_DP - 1);
        d.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
        return d;
    }

    /** 底栏左右下各缩进 1dp，让卡片 1dp 的描边不被底栏背景盖住 */
    public static LinearLayout.LayoutParams cardFooterLayoutParams(Activity activity) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int one = dp(activity, 1);
        lp.setMargins(one, 0, one, one);
        return lp;
    }

    /** 白色圆角卡片外壳，并设置卡片之间的下边距 */
    public static void applyCardShell(LinearLayout card, Activity activity, int bottomMarginDp) {
        card.setBackground(rounded(activity, 0xFFFFFFFF, CARD_RADIUS_DP, 0xFFE9ECEF, false));
        ViewGroup.LayoutParams raw = card.getLayoutParams();
        ViewGroup.MarginLayoutParams lp = raw instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) raw
                : new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(activity, bottomMarginDp);
        card.setLayoutParams(lp);
    }

    private static GradientDrawable rounded(Activity activity, int color, int radiusDp,
            int strokeColor, boolean dashed) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(activity, radiusDp));
        if (strokeColor != 0) {
            if (dashed) {
                d.setStroke(dp(activity, 1), strokeColor, dp(activity, 4), dp(activity, 3));
            } else {
                d.setStroke(dp(activity, 1), strokeColor);
            }
        }
        return d;
    }

    private static int dp(Activity activity, int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
