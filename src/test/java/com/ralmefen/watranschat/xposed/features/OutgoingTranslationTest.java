/*
 * Covers outgoing translation into the contact's language, German for the +49 JID. Enter replaces
 * the entry text with the translation but sends nothing. A group chat leaves the text alone. With
 * auto-send on, pressing send sends the translation and empties the entry. sent is shared with
 * OutgoingSendRulesTest.
 */
package com.ralmefen.watranschat.xposed.features;

import static com.ralmefen.watranschat.xposed.features.IncomingTranslationTest.JID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.whatsapp.FMessage;
import com.whatsapp.WaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInInternet;
import standin.WhatsAppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class OutgoingTranslationTest {

    /**
     * Collects the text of the JID's messages marked fromMe, in store order; received messages are
     * skipped.
     */
    static List<String> sent(String jid) {
        List<String> out = new ArrayList<>();
        for (FMessage m : WaStore.messages(jid)) if (m.getKey().fromMe) out.add(m.text);
        return out;
    }

    @Test
    public void enterTranslatesEntryAndSendTranslatesThenSends() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        host.addContact(JID, "Lena");
        StandInInternet.grantMembership("max@example.org", "basic", 30);
        MemberSignIn.signIn(host, "max@example.org");
        host.openChat(JID);
        TextView entry = host.byId("entry");

        host.type("Good evening");
        host.pressEnter();
        // Enter only rewrites the entry; nothing has been sent yet.
        assertTrue(host.waitFor(() -> "[de] Good evening".equals(entry.getText().toString()), 5000));
        assertEquals(0, sent(JID).size());
        // A group has no country of its own, so the last contact's language is not used there.
        host.openChat("120363000000000000@g.us");
        host.type("Good evening");
        host.pressEnter();
        host.pass(1000);
        // The entry is looked up again because the group chat is a different screen.
        assertEquals("Good evening", host.<TextView>byId("entry").getText().toString());

        MemberSignIn.openMemberCenter(host);
        host.tap(host.find("自动发送译文"));
        host.tap(host.find("关闭"));
        host.openChat(JID);
        host.type("See you tomorrow");
        host.pressSend();
        assertTrue(host.waitFor(() -> sent(JID).size() == 1, 5000));
        assertEquals("[de] See you tomorrow", sent(JID).get(0));
        // After sending, the entry box is empty.
        assertEquals("", host.<TextView>byId("entry").getText().toString());
    }
}
