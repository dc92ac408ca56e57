/*
 * Follows a pro member through transcribing a received voice note. A tap shows a pending
 * placeholder and then the transcript. A row recycled for another note drops the old text and
 * keeps a single button. A cached transcript comes back on replay while the server is down.
 */
package com.ralmefen.watranschat.xposed.features;

import static com.ralmefen.watranschat.xposed.features.MemberSignIn.signIn;
import static com.ralmefen.watranschat.xposed.features.VoiceRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.whatsapp.ConversationRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInInternet;
import standin.WhatsAppHost;

/** Job 5: a pro member taps 识别语音 on a received voice note and sees its transcript and translation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class AutoTranscribeVoiceJobTest {
    private static final String NOTE = "PTT-20261215-WA0001.opus";

    @Test
    public void proMemberTranscribesVoiceNote() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        StandInInternet.grantMembership("pro@example.com", "pro", 30);
        signIn(host, "pro@example.com");
        host.openChat(JID);
        View row = host.receiveVoiceNote(NOTE, new byte[4800]);
        // Lets the row attach its button before the tap.
        host.pass(300);

        host.tap(button(row));
        // The placeholder appears at once, before the request completes.
        assertEquals("识别中…", transcript(host, row));
        // transcribed gives the expected text for a note name and byte size, so each note has its
        // own expected result.
        String expected = transcribed(NOTE, 4800);
        assertTrue(host.waitFor(() -> expected.equals(transcript(host, row)), 8000));

        // The row is recycled for another note: one button, none of the old transcript, a tap transcribes the new note.
        String next = "PTT-20261215-WA0002.opus";
        host.recycleVoiceRow((ConversationRow) row, next, new byte[2400]);
        host.pass(300);
        // Recycling must not add a second button, counted as in the split-with-limit -1 idiom.
        assertEquals(1, host.screenText().split("识别语音", -1).length - 1);
        // No text of NOTE's name followed by a comma is left on screen after the row switches
        // notes.
        assertFalse(host.screenText().contains(NOTE + ","));
        host.tap(button(row));
        assertTrue(host.waitFor(() -> transcribed(next, 2400).equals(transcript(host, row)), 8000));

        // Cached: with the server down, reopening the chat and playing the note show it again.
        StandInInternet.failHost("api.service.example");
        host.openChat(JID);
        View again = row(host, NOTE);
        // Playing the reopened row is what brings the cached transcript back.
        host.tap(play(host, again));
        assertTrue(host.waitFor(() -> expected.equals(transcript(host, again)), 3000));
    }
}
