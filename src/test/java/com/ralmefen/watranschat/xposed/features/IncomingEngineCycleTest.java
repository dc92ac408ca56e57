/*
 * Verifies that tapping a received message steps through the translation engines in a fixed order,
 * and that the order depends on the plan and a saved DeepL key. cycle records, for each tap, the
 * loading label and the result, so a single string compares the whole sequence. The test first
 * runs with a pro plan and an accepted key. It then downgrades to basic, clears the key and
 * refreshes, and expects the DeepL and Deepseek engines to drop out.
 */
package com.ralmefen.watranschat.xposed.features;

import static com.ralmefen.watranschat.xposed.features.IncomingTranslationTest.JID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.whatsapp.Hooked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInInternet;
import standin.WhatsAppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class IncomingEngineCycleTest {

    /** Taps the message n times; each line: the loading label, then what the engine gave. */
    private static String cycle(WhatsAppHost host, TextView message, int taps) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < taps; i++) {
            // The loading label is read right after the click, before any answer arrives, so it
            // names the engine being tried.
            Hooked.performClick(message);
            String loading = message.getText().toString();
            // Waits up to five seconds for the loading suffix to disappear, then reads the final
            // text.
            assertTrue(host.waitFor(() -> !message.getText().toString().endsWith("翻译中..."), 5000));
            String shown = message.getText().toString();
            // Only the part after the first newline is kept, which drops the original text; for
            // example "Good night\n谷歌翻译中..." gives "谷歌翻译中...".
            out.append(loading.substring(loading.indexOf('\n') + 1)).append(" → ")
                    .append(shown.substring(shown.indexOf('\n') + 1)).append('\n');
        }
        return out.toString();
    }

    /**
     * The key field is found by its shown text: the hint while the field is empty, or the current
     * key once one is saved. That is why the second call passes the old key to find the field.
     */
    private static void saveDeepLKey(WhatsAppHost host, String shown, String key) throws InterruptedException {
        MemberSignIn.openMemberCenter(host);
        ((EditText) host.find(shown)).setText(key);
        host.tap(host.find("保存 DeepL 密钥"));
    }

    @Test
    public void tapsCycleThroughTheAllowedEnginesOnly() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        StandInInternet.grantMembership("ada@example.org", "pro", 30);
        StandInInternet.acceptDeepLKey("dk-7:fx");
        MemberSignIn.signIn(host, "ada@example.org");
        saveDeepLKey(host, "输入 DeepL API 密钥", "dk-7:fx");
        host.tap(host.find("关闭"));
        host.openChat(JID);
        TextView message = host.receiveText("Good night");
        // The first translation appears automatically, before any tap.
        assertTrue(IncomingTranslationTest.shows(host, message, "Good night\n[zh-CN] Good night"));
        // Eight taps cover every engine available under pro with a key. Each engine tags its
        // output with its own code for Chinese, for example zh-Hans for Bing and ZH-HANS for
        // DeepL.
        assertEquals("谷歌翻译中... → [zh-CN] Good night\n"
                + "必应翻译中... → [zh-Hans] Good night\n"
                + "火山引擎翻译中... → [zh] Good night\n"
                + "Yandex翻译中... → [zh] Good night\n"
                + "DeepL翻译中... → [ZH-HANS] Good night\n"
                + "Deepseek翻译中... → [zh-CN] Good night\n"
                + "火山Deepseek翻译中... → [zh-CN] Good night\n"
                + "谷歌网页翻译中... → [zh-CN] Good night\n", cycle(host, message, 8));

        // The plan drops to basic (the member center's refresh) and the DeepL key is cleared.
        StandInInternet.grantMembership("ada@example.org", "basic", 30);
        saveDeepLKey(host, "dk-7:fx", "");
        host.tap(host.find("刷新会员状态"));
        assertTrue(host.waitFor(() -> "会员状态已刷新".equals(host.lastToast()), 5000));
        host.tap(host.find("关闭"));
        host.openChat(JID);
        // After reopening the chat, the message view is looked up again by id instead of reusing
        // the old reference.
        TextView again = host.byId("message_text");
        assertTrue(IncomingTranslationTest.shows(host, again, "Good night\n[zh-CN] Good night"));
        // Only the five engines that need neither a key nor a pro plan remain, in the same
        // relative order.
        assertEquals("谷歌翻译中... → [zh-CN] Good night\n"
                + "必应翻译中... → [zh-Hans] Good night\n"
                + "火山引擎翻译中... → [zh] Good night\n"
                + "Yandex翻译中... → [zh] Good night\n"
                + "谷歌网页翻译中... → [zh-CN] Good night\n", cycle(host, again, 5));
    }
}
