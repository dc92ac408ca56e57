/*
 * Checks the member center's two entry points on the home screen, a button beside the toolbar logo
 * and a menu item, and that both open the sign-in form. The button shares a vertical column with
 * the logo, and that column sits inside a horizontal parent. Neither entry point appears on the
 * chat screen. The home button is hidden while home is paused and shown again on return, without
 * being added a second time.
 */
package com.ralmefen.watranschat.xposed.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.WhatsAppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class MembershipCenterButtonTest {
    private static final String MENU_ITEM = "⭐️会员中心⭐️";

    @Test
    public void homeGetsButtonUnderLogoAndMenuItemBothOpeningMemberCenter() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        host.addContact("4915112345678@s.whatsapp.net", null);
        host.openHome();
        assertTrue(host.waitFor(() -> host.find("会员中心") != null, 5000));
        View button = host.find("会员中心");
        // An alpha of 0xFF means the text colour is fully opaque.
        assertEquals(0xFF, Color.alpha(((TextView) button).getCurrentTextColor()));
        View logo = host.byId("toolbar_logo");
        // The logo's parent is the vertical column; the button must share it, and the column
        // itself must sit in a horizontal layout.
        LinearLayout column = (LinearLayout) logo.getParent();
        assertEquals(LinearLayout.VERTICAL, column.getOrientation());
        assertEquals(column, button.getParent());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) column.getParent()).getOrientation());

        // The chat screen (no toolbar_logo) gets neither; home hides the button while paused.
        host.openChat("4915112345678@s.whatsapp.net");
        host.pass(2500);
        assertNull(host.find("会员中心"));
        assertFalse(host.openMenu().contains(MENU_ITEM));
        // The same button reference is now GONE: it is hidden while home is not shown, not
        // removed.
        assertEquals(View.GONE, button.getVisibility());

        host.openHome();
        assertTrue(host.waitFor(() -> button.getVisibility() == View.VISIBLE, 5000));
        // The column still has two children, the logo and the button, so returning home reuses the
        // button instead of adding another.
        assertEquals(2, column.getChildCount());
        assertEquals(1, Collections.frequency(host.openMenu(), MENU_ITEM));

        host.pickMenuItem(MENU_ITEM);
        assertNotNull(host.find("请输入邮箱"));
        host.tap(host.find("关闭"));
        assertNull(host.find("请输入邮箱"));
        host.tap(button);
        assertNotNull(host.find("请输入邮箱"));
        // The form opened by the button also lists an AI chatbot entry.
        assertNotNull(host.find("AI 聊天机器人"));
    }
}
