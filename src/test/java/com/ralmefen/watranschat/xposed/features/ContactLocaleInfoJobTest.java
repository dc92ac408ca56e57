/*
 * Checks the extra line the module adds under a chat header's status for paid members. The line
 * gives the contact's country, language, currency and a live local clock. The clock ticks while
 * the chat is shown and stops when the phone's Home key pauses it. Group chats and unpaid users
 * keep only the host's status. An unknown number says no language was found, and tapping the
 * status opens that contact's language preferences.
 */
package com.ralmefen.watranschat.xposed.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.WhatsAppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class ContactLocaleInfoJobTest {
    /**
     * The host's own status text, which always stays as the first line.
     */
    private static final String HOST_STATUS = "点按此处查看联系人信息";

    @Test
    public void headerShowsContactLocaleTicksAndOpensPreferences() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        // Before payment the status is left untouched.
        assertEquals(HOST_STATUS, status(host, "14165550100@s.whatsapp.net"));

        MemberSignIn.paid(host, "mei@shop.example");
        host.tap(host.find("关闭"));
        String canada = status(host, "14165550100@s.whatsapp.net");
        assertEquals("+14165550100", host.<TextView>byId("conversation_contact_name").getText().toString());
        String[] lines = canada.split("\n");
        assertEquals(HOST_STATUS, lines[0]);
        // The second line ends with the contact's local time to the second.
        assertTrue(lines[1], lines[1].matches("加拿大 · 英语 · CAD · \\d{2}:\\d{2}:\\d{2}"));
        // Real time must pass for the clock's seconds to change, and pass then lets the view
        // update.
        Thread.sleep(1100);
        host.pass(1000);
        TextView statusView = host.byId("conversation_contact_status");
        assertNotEquals(canada, statusView.getText().toString());
        // The phone's Home key only pauses the chat: the clock must stop with it.
        host.pressPhoneHome();
        String paused = statusView.getText().toString();
        Thread.sleep(1100);
        host.pass(1000);
        // After Home the text stays the same over the same interval, so the clock no longer
        // updates.
        assertEquals(paused, statusView.getText().toString());

        // Kazakhstan's line lists two languages joined together.
        assertTrue(status(host, "77011234567@s.whatsapp.net").contains("\n哈萨克斯坦 · 哈萨克语俄语 · KZT · "));
        assertEquals(HOST_STATUS, status(host, "120363000000000001@g.us"));
        // An unrecognized country code still gets a second line, saying no language was found.
        assertEquals(HOST_STATUS + "\n未识别到语言", status(host, "99912345678@s.whatsapp.net"));
        host.tap(host.byId("conversation_contact_status"));
        // The preferences dialog's title names the exact chat JID.
        assertNotNull(host.find("客户语言设置 - 99912345678@s.whatsapp.net"));
    }

    /**
     * Opens a chat and returns its status text after up to 3000 ms; the wait's result is ignored
     * so single-line statuses are returned too.
     */
    private static String status(WhatsAppHost host, String jid) throws InterruptedException {
        host.openChat(jid);
        // The lookup runs on the module's executor; unpaid and group chats never get a second line.
        host.waitFor(() -> host.<TextView>byId("conversation_contact_status").getText().toString().contains("\n"), 3000);
        return host.<TextView>byId("conversation_contact_status").getText().toString();
    }
}
