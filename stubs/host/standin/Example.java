// The example (the start): starts the stand-ins, loads the module into the stand-in WhatsApp,
// opens the home screen and a chat with +49 151 12345678, shows each job once (the AI chat-bot
// panel first in preview, then against the stand-in bot server), prints which
// features hooked in and what the screens show, and saves a PNG of each screen under target/.
// Membership stays unpaid, so the gated jobs show their unpaid behaviour.
// Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class Example {
    private static final String JID = "4915112345678@s.whatsapp.net";

    @Test
    public void run() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        section("挂上的钩子（方法 → 挂它的功能）");
        hooked("Instrumentation.callApplicationOnCreate", "FeatureLoader",
                Instrumentation.class.getDeclaredMethod("callApplicationOnCreate", Application.class));
        hooked("TextView.setText", "AutoTranslateMessages, ContactLocaleInfo, ConversationListLocaleInfo, AutoTranscribeVoiceMessages",
                TextView.class.getDeclaredMethod("setText", CharSequence.class));
        hooked("View.setOnClickListener", "AutoTranslateOutgoingMessages",
                View.class.getDeclaredMethod("setOnClickListener", View.OnClickListener.class));
        hooked("TextView.setOnEditorActionListener", "AutoTranslateOutgoingMessages",
                TextView.class.getDeclaredMethod("setOnEditorActionListener", TextView.OnEditorActionListener.class));
        hooked("ViewGroup.addView", "AutoTranslateOutgoingMessages",
                ViewGroup.class.getDeclaredMethod("addView", View.class, ViewGroup.LayoutParams.class));
        hooked("View.performClick", "AutoTranslateOutgoingMessages, AutoTranscribeVoiceMessages",
                View.class.getDeclaredMethod("performClick"));
        hooked("Toolbar.setSubtitle", "ContactLocaleInfo",
                Toolbar.class.getDeclaredMethod("setSubtitle", CharSequence.class));
        hooked("View.onAttachedToWindow", "AutoTranscribeVoiceMessages",
                View.class.getDeclaredMethod("onAttachedToWindow"));
        hooked("Activity.onCreateOptionsMenu", "ContactTranslationPreferences, MembershipCenterButton",
                Activity.class.getDeclaredMethod("onCreateOptionsMenu", Menu.class));
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        hooked("Activity.onActivityResult", "MemberAiChatPanel（打开会员中心后）", onActivityResult);

        host.addContact(JID, null);
        host.openHome();
        host.waitFor(() -> host.find("会员中心") != null, 5000);
        section("主屏");
        System.out.println(host.screenText());
        System.out.println("菜单: " + host.openMenu());
        System.out.println("PNG: " + host.savePng("example-home"));

        host.openChat(JID);
        host.pass(1500);
        section("聊天");
        TextView name = host.byId("conversation_contact_name");
        TextView status = host.byId("conversation_contact_status");
        System.out.println("标题: " + name.getText() + " | 状态: " + status.getText());
        TextView incoming = host.receiveText("Guten Morgen! Wie geht es dir?");
        host.pass(1500);
        System.out.println("收到的消息: " + incoming.getText());
        host.type("早上好");
        host.pressEnter();
        System.out.println("回车后输入框: \"" + host.<TextView>byId("entry").getText() + "\"");
        host.receiveVoiceNote("PTT-20250101-WA0001.opus", new byte[24000]);
        host.pass(1000);
        View recognize = host.find("识别语音");
        System.out.println("语音行的识别按钮: " + (recognize != null ? "有" : "无"));
        if (recognize != null) {
            host.tap(recognize);
            System.out.println("点识别语音后的提示: " + host.lastToast());
        }
        System.out.println("菜单: " + host.openMenu());
        host.pickMenuItem("客户语言设置");
        System.out.println("屏幕:\n" + host.screenText());
        System.out.println("PNG: " + host.savePng("example-chat"));

        host.openHome();
        host.waitFor(() -> host.find("会员中心") != null, 5000);
        View button = host.find("会员中心");
        if (button != null) {
            host.tap(button);
            host.pass(1000);
            section("会员中心");
            System.out.println(host.screenText());
            System.out.println("PNG: " + host.savePng("example-member-center"));
            host.tap(host.find("AI 聊天机器人"));
            host.pass(1000);
            section("会员中心 · AI 聊天机器人（未设置服务器：预览）");
            System.out.println(host.screenText());
            System.out.println("PNG: " + host.savePng("example-ai-chat"));
            StandInBotServer bot = StandInBotServer.start();
            host.tap(host.find("例如 http://192.168.1.10:3000"));
            host.type(bot.url());
            host.tap(host.find("保存服务器地址"));
            host.waitFor(() -> host.find("机器人已暂停。") != null, 5000);
            section("会员中心 · AI 聊天机器人（连上替身机器人服务器 " + bot.url() + "）");
            System.out.println(host.screenText());
            System.out.println("PNG: " + host.savePng("example-ai-chat-bot"));
        }
        hooked("Activity.onActivityResult", "MemberAiChatPanel", onActivityResult);
    }

    private static void section(String title) {
        System.out.println("\n===== " + title + " =====");
    }

    private static void hooked(String method, String features, Method m) {
        System.out.println((XposedBridge.isHooked(m) ? "[已挂] " : "[未挂] ") + method + " — " + features);
    }
}
