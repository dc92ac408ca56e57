/*
 * Covers three cases where an outgoing message is sent exactly as typed. In the first, every
 * engine fails. In the second, the contact is set to skip translation. In the third, a +886 number
 * is in the same language family as the zh-CN user. Auto-send is switched on in the member center
 * first, so pressing send goes through translation.
 */
package com.ralmefen.watranschat.xposed.features;

import static com.ralmefen.watranschat.xposed.features.IncomingTranslationTest.JID;
import static com.ralmefen.watranschat.xposed.features.OutgoingTranslationTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import standin.StandInInternet;
import standin.WhatsAppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class OutgoingSendRulesTest {

    /**
     * Types and presses send with no Enter first, so any translation has to happen on send.
     */
    private static void send(WhatsAppHost host, String text) {
        host.type(text);
        host.pressSend();
    }

    @Test
    public void failureSkipAndSameFamilySendTheOriginal() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        StandInInternet.grantMembership("kim@example.org", "basic", 30);
        MemberSignIn.signIn(host, "kim@example.org");
        MemberSignIn.openMemberCenter(host);
        host.tap(host.find("自动发送译文"));
        host.tap(host.find("关闭"));
        // Every engine host is made to fail, so no engine can answer and the send falls back to
        // the original with a toast.
        for (String h : new String[]{"translate-pa.googleapis.com", "translate.googleapis.com",
                "api-edge.cognitive.microsofttranslator.com", "translate.volcengine.com", "translate.yandex.net"}) {
            StandInInternet.failHost(h);
        }

        host.openChat(JID);
        send(host, "Wie geht's?");
        // The long wait leaves room for each failing engine to be tried before the original is
        // sent.
        assertTrue(host.waitFor(() -> sent(JID).size() == 1, 20000));
        assertEquals("翻译失败，已发送原文", host.lastToast());
        assertEquals("Wie geht's?", sent(JID).get(0));

        // A contact set to skip translation, and a zh-TW number for a zh-CN user: no request, no toast.
        host.pickMenuItem("客户语言设置");
        host.tap(host.find("不翻译此联系人的消息"));
        host.tap(host.find("保存"));
        assertEquals("翻译偏好已保存", host.lastToast());
        // Toast count before the two sends; it must be unchanged afterwards, so neither case shows
        // a toast.
        int toasts = ShadowToast.shownToastCount();
        send(host, "Bis bald");
        // Sending here must go out untranslated and must show no toast.
        String taiwan = "886912345678@s.whatsapp.net";
        host.openChat(taiwan);
        send(host, "明天見");
        host.pass(500);
        assertEquals(Arrays.asList("Wie geht's?", "Bis bald"), sent(JID));
        assertEquals(Collections.singletonList("明天見"), sent(taiwan));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
