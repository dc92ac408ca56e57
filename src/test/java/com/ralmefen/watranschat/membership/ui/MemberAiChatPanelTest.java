/*
 * Drives the member center's AI chat bot panel against a running StandInBotServer, in one ordered
 * scenario where each step starts from the state the previous step left. With no server address
 * the panel is in preview mode and cannot enable the bot. Saving the address connects the panel
 * and unlocks the enable and pause buttons, and linking WhatsApp hides the login area. The test
 * then saves a schedule, products with media, a prompt and a delay, and checks that they reload
 * from the server. Finally it checks that polling stops off the tab and that a stopped server
 * gives a connection error.
 */
package com.ralmefen.watranschat.membership.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import standin.StandInBotServer;
import standin.StandInDocuments;
import standin.WhatsAppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class MemberAiChatPanelTest {

    @Test
    public void memberCenterTabDrivesTheBotServer() throws Throwable {
        StandInBotServer bot = StandInBotServer.start();
        WhatsAppHost host = WhatsAppHost.start();
        host.openHome();
        // waitFor returns whether the condition held within the given milliseconds, so each
        // assertTrue fails the test on a timeout rather than hanging.
        assertTrue(host.waitFor(() -> host.find("会员中心") != null, 5000));
        host.tap(host.find("会员中心"));
        host.tap(host.find("AI 聊天机器人"));
        assertNotNull(host.find("尚未设置机器人服务器地址，当前为预览模式。"));
        assertFalse(host.find("启用机器人").isEnabled());

        host.tap(host.find("例如 http://192.168.1.10:3000"));
        // The address is typed without its scheme and with a trailing slash, so saving must accept
        // a bare host:port in that form.
        host.type(bot.url().substring("http://".length()) + "/");
        host.tap(host.find("保存服务器地址"));
        assertTrue(host.waitFor(() -> host.find("机器人已暂停。") != null, 5000));
        assertNotNull(host.find("连接中"));
        // Once connected, the "no QR code" placeholder is gone while the state is still
        // "connecting".
        assertNull(host.find("暂无二维码"));
        assertTrue(host.find("启用机器人").isEnabled());
        assertFalse(host.find("暂停机器人").isEnabled());

        host.tap(host.find("启用机器人"));
        assertTrue(host.waitFor(() -> host.find("机器人已启用，但 WhatsApp 未连接。") != null, 5000));
        assertFalse(host.find("启用机器人").isEnabled());
        assertTrue(host.find("暂停机器人").isEnabled());
        bot.setWhatsAppLinked(true);
        // The longer 8000 ms wait leaves room for the panel's next poll to see the linked state
        // that setWhatsAppLinked reported.
        assertTrue(host.waitFor(() -> host.find("WhatsApp 登录") == null, 8000));
        assertNotNull(host.find("机器人运行中，正在自动回复。"));

        host.tap(host.find("按计划自动启停"));
        host.tap(host.find("HH:mm"));
        host.type("08:30");
        host.tap(host.find("保存计划"));
        // The leading space matches how the saved time appears inside the schedule summary text.
        assertTrue(host.waitFor(() -> host.find(" 08:30") != null, 5000));

        host.tap(host.find("新产品名称"));
        host.type("茶叶");
        host.tap(host.find("新建产品"));
        // The number in brackets is the product's media count, which starts at 0.
        assertTrue(host.waitFor(() -> host.find("茶叶 (0)") != null, 5000));
        host.tap(host.find("上传素材"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG is made so that its decoded tile can later be checked for width 40.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        host.pickFiles(Arrays.asList(StandInDocuments.add("tea.png", "image/png", png.toByteArray()),
                StandInDocuments.add("tea.mp4", "video/mp4", new byte[5000])));
        assertTrue(host.waitFor(() -> host.find("茶叶 (2)") != null, 5000));
        // The delete button's parent is one tile container, and that container's parent is the
        // strip holding every tile.
        ViewGroup strip = (ViewGroup) host.find("删除素材").getParent().getParent();
        assertEquals(2, strip.getChildCount());
        assertTrue(host.waitFor(() -> tile(strip, 0).getDrawable() != null, 5000));
        assertEquals(40, tile(strip, 0).getDrawable().getIntrinsicWidth());
        // The video tile shows the platform's play icon instead of a decoded frame.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(tile(strip, 1).getDrawable()).getCreatedFromResId());
        host.tap(host.find("删除素材"));
        assertTrue(host.waitFor(() -> host.find("茶叶 (1)") != null, 5000));
        host.tap(host.find("删除产品"));
        host.tap(host.find("确定"));
        // After the product is deleted, its label is gone and the empty-media text takes its
        // place.
        assertTrue(host.waitFor(() -> host.find("茶叶 (1)") == null && host.find("暂无素材") != null, 5000));

        EditText prompt = (EditText) host.find("你是【店铺名称】");
        prompt.setText("只回答茶叶的问题");
        host.tap(host.find("保存提示词"));
        // The delay field is found as the first sibling in the row that holds the save-delay
        // button.
        EditText delay = (EditText) ((ViewGroup) host.find("保存延迟").getParent()).getChildAt(0);
        delay.setText("15");
        host.tap(host.find("保存延迟"));
        // Both fields are cleared locally, so the values that come back at the reload can only
        // come from the server.
        prompt.setText("");
        delay.setText("");

        // Leaving the tab stops polling; coming back reloads what the server saved.
        host.tap(host.find("会员"));
        // The first 10000 ms let any request already in flight finish before the baseline count is
        // taken.
        host.pass(10000);
        int requests = bot.requestCount();
        host.pass(7000);
        // No new requests in the next 7000 ms shows that leaving the tab stopped the polling.
        assertEquals(requests, bot.requestCount());
        host.tap(host.find("AI 聊天机器人"));
        assertTrue(host.waitFor(() -> "只回答茶叶的问题".equals(prompt.getText().toString())
                && "15".equals(delay.getText().toString()), 5000));
        host.tap(host.find("关闭"));
        // Closing the dialog must stop polling just as leaving the tab does, which the same count
        // comparison checks.
        host.pass(3000);
        requests = bot.requestCount();
        host.pass(7000);
        assertEquals(requests, bot.requestCount());

        host.tap(host.find("会员中心"));
        host.tap(host.find("AI 聊天机器人"));
        assertTrue(host.waitFor(() -> host.find("机器人运行中，正在自动回复。") != null, 5000));
        bot.stop();
        // Saving again after the server stopped makes a request that fails; the 30000 ms allows
        // for the connection attempt to give up.
        host.tap(host.find("保存服务器地址"));
        assertTrue(host.waitFor(() -> host.find("无法连接机器人服务器") != null, 30000));
        assertTrue(host.lastToast().startsWith("无法连接机器人服务器 ("));
        // The status section stays on screen after the failure.
        assertNotNull(host.find("机器人状态"));
    }

    /**
     * Returns the first child of the strip's i-th tile container, which is the tile's image.
     */
    private static ImageView tile(ViewGroup strip, int i) {
        return (ImageView) ((ViewGroup) strip.getChildAt(i)).getChildAt(0);
    }
}
