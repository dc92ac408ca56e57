/*
 * Signs a user in through the member center and checks the account's state before and after the
 * server grants a pro plan. Granting the plan shows the plan name and expiry, and refreshes the
 * chat list behind the dialog with country labels. It also checks that translation and bot-server
 * settings apply at once. A Bing-translated incoming message in the chat proves the translation
 * setting reached the open chat.
 */
package com.ralmefen.watranschat.membership.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralmefen.watranschat.membership.SharedPreferencesHelper;
import com.ralmefen.watranschat.membership.TranslationMembership;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import standin.StandInInternet;
import standin.WhatsAppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class MemberCenterDialogTest {
    /**
     * A German number, whose chat-list row is expected to read "+4915112345678 · 德国" once
     * membership allows locale labels.
     */
    private static final String JID = "4915112345678@s.whatsapp.net";

    @Test
    public void signInThenPaidByServerShowsPlanAndTurnsTranslationOn() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        host.addContact(JID, null);
        host.openHome();
        assertTrue(host.waitFor(() -> host.find("会员中心") != null, 5000));
        host.tap(host.find("会员中心"));

        host.tap(host.find("登录"));
        // Tapping sign-in with empty fields gives a toast asking for the account and sends no
        // request.
        assertEquals("请输入账号", host.lastToast());
        host.tap(host.find("请输入邮箱"));
        host.type("lin@example.com");
        host.tap(host.find("请输入密码"));
        host.type("secret1");
        host.tap(host.find("登录"));
        assertTrue(host.waitFor(() -> host.find("退出登录") != null, 5000));
        assertNotNull(host.find("lin@example.com"));
        assertNotNull(host.find("未订阅"));
        // A signed-in account with no subscription still does not allow translation.
        assertFalse(TranslationMembership.isTranslationAllowed());

        StandInInternet.grantMembership("lin@example.com", "pro", 30);
        host.tap(host.find("刷新会员状态"));
        assertTrue(host.waitFor(() -> host.find("专业版") != null, 5000));
        // The expiry is computed as 30 days from now in the device's yyyy-MM-dd form, matching the
        // 30 days granted above.
        String expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)));
        assertNotNull(host.find(expiry));
        // The chat list behind the dialog is refreshed once the membership changed.
        assertTrue(host.waitFor(() -> host.find("+4915112345678 · 德国") != null, 3000));

        // Settings take effect at once: Bing marks its answers with "zh-Hans".
        host.tap(host.find("必应翻译"));
        host.tap(host.find("AI 聊天机器人"));
        assertNotNull(host.find("预览模式"));
        host.tap(host.find("例如 http://192.168.1.10:3000"));
        // Whatever is typed is stored as is; the port is never contacted, because the dialog is
        // closed before any bot use.
        host.type("127.0.0.1:9");
        host.tap(host.find("保存服务器地址"));
        assertEquals("127.0.0.1:9", new SharedPreferencesHelper(host.app()).getAiChatServer());
        host.tap(host.find("关闭"));
        host.openChat(JID);
        TextView incoming = host.receiveText("Guten Morgen");
        // The incoming text gains a second line holding Bing's translation, tagged with the target
        // language code.
        assertTrue(host.waitFor(() -> incoming.getText().toString().equals("Guten Morgen\n[zh-Hans] Guten Morgen"), 5000));
    }
}
