/*
 * Covers automatic translation of received texts in a chat. Nothing is translated before a paid
 * sign-in; after it, each new text gets a second line with the translation, styled smaller and
 * grey. A tap moves to the next engine, a failing engine shows an error line, and a row reused for
 * another message ignores a late reply. Captions and quoted reply text are translated too, and
 * setting the same text again sends no request. JID and shows are shared with other tests in this
 * package.
 */
package com.ralmefen.watranschat.xposed.features;

import static com.ralmefen.watranschat.xposed.features.MemberSignIn.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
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
public class IncomingTranslationTest {
    static final String JID = "4915112345678@s.whatsapp.net";

    /**
     * Polls for up to five seconds until the view shows exactly the given text.
     */
    static boolean shows(WhatsAppHost host, TextView view, String text) throws InterruptedException {
        return host.waitFor(() -> text.equals(view.getText().toString()), 5000);
    }

    @Test
    public void translatesReceivedTextsOnceAndRetranslatesOnTap() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        host.addContact(JID, "Lena");
        host.openChat(JID);
        TextView unpaid = host.receiveText("Hello there");
        host.pass(1000);
        // Without a membership the text is still untranslated a second later.
        assertEquals("Hello there", unpaid.getText().toString());

        StandInInternet.grantMembership("lena@example.org", "basic", 30);
        signIn(host, "lena@example.org");
        host.openChat(JID);
        TextView message = host.receiveText("Good morning");
        assertTrue(shows(host, message, "Good morning\n[zh-CN] Good morning"));
        Spanned shown = (Spanned) message.getText();
        // The translated line starts at 13 because "Good morning" is 12 characters plus the
        // newline; the range 13 to 26 lies inside that line.
        ForegroundColorSpan[] colour = shown.getSpans(13, 26, ForegroundColorSpan.class);
        RelativeSizeSpan[] size = shown.getSpans(13, 26, RelativeSizeSpan.class);
        // Grey 0xFF888888 text at 0.85 of the normal size marks the translation.
        assertEquals(0xFF888888, colour[0].getForegroundColor());
        assertEquals(13, shown.getSpanStart(colour[0]));
        assertEquals(0.85f, size[0].getSizeChange(), 0f);

        // A tap: the next engine (Google) answers; the one after (Bing) fails.
        Hooked.performClick(message);
        assertEquals("Good morning\n谷歌翻译中...", message.getText().toString());
        assertTrue(shows(host, message, "Good morning\n[zh-CN] Good morning"));
        // Once Bing's host fails, its tap ends in the failure text instead of keeping the earlier
        // translation.
        StandInInternet.failHost("api-edge.cognitive.microsofttranslator.com");
        Hooked.performClick(message);
        assertEquals("Good morning\n必应翻译中...", message.getText().toString());
        assertTrue(shows(host, message, "Good morning\n翻译失败，请重试"));
        // A tap, then the row is reused for another (overlong, so untranslated) message before Volc answers.
        int volc = StandInInternet.requestCount("translate.volcengine.com");
        Hooked.performClick(message);
        String other = "Minutes of the meeting. ".repeat(50);
        // The row gets new text while Volc is still pending, and the late answer must not
        // overwrite it. The new text is 24 characters times 50, which is 1200 characters.
        Hooked.setText(message, other);
        assertTrue(host.waitFor(() -> StandInInternet.requestCount("translate.volcengine.com") > volc, 5000));
        host.pass(1000);
        assertEquals(other, message.getText().toString());

        // A caption and a reply's quoted text are translated too.
        TextView caption = host.receiveImage("Sunset at the lake");
        // Passing a second argument to receiveText makes a reply that quotes that text.
        TextView reply = host.receiveText("Yes, at ten", "See you tomorrow?");
        assertTrue(shows(host, caption, "Sunset at the lake\n[zh-CN] Sunset at the lake"));
        assertTrue(shows(host, host.byId("quoted_message_text"), "See you tomorrow?\n[zh-CN] See you tomorrow?"));
        assertTrue(shows(host, reply, "Yes, at ten\n[zh-CN] Yes, at ten"));
        // The shown text set again sends nothing (twice: the first only clears the module's own-write flag).
        int sent = StandInInternet.requestCount("translate-pa.googleapis.com");
        for (int i = 0; i < 2; i++) Hooked.setText(reply, reply.getText());
        host.pass(1000);
        assertEquals(sent, StandInInternet.requestCount("translate-pa.googleapis.com"));
        assertEquals("Yes, at ten\n[zh-CN] Yes, at ten", reply.getText().toString());
    }
}
