/*
 * Checks which cached transcript a voice row shows. The message's own cache entry comes first, so
 * a transcript survives a failing server and a deleted file. Another message with the same file
 * name gets that file's transcript only once played. A note with a different name gets nothing
 * cached and its request fails.
 */
package com.ralmefen.watranschat.xposed.features;

import static com.ralmefen.watranschat.xposed.features.MemberSignIn.signIn;
import static com.ralmefen.watranschat.xposed.features.VoiceRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInInternet;
import standin.WhatsAppHost;

/** Which cached transcript a voice row shows: its message's first, then its file name's, never another's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class AutoTranscribeVoiceCacheTest {
    private static final String NOTE = "PTT-20261215-WA0001.opus";
    /**
     * Differs from NOTE only in its sequence number, so any lookup that matches loosely would
     * wrongly lend NOTE's transcript.
     */
    private static final String OTHER = "PTT-20261215-WA0002.opus";

    @Test
    public void cacheByMessageThenFileName() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        StandInInternet.grantMembership("cache@example.com", "pro", 30);
        signIn(host, "cache@example.com");
        host.openChat(JID);
        View first = host.receiveVoiceNote(NOTE, new byte[5000]);
        // Lets the row finish attaching its transcribe button before it is tapped.
        host.pass(300);
        host.tap(button(first));
        String cached = transcribed(NOTE, 5000);
        assertTrue(host.waitFor(() -> cached.equals(transcript(host, first)), 8000));

        // From here on any transcription request fails, and the note's file is gone.
        StandInInternet.failHost("api.service.example");
        // From here the transcript can only come from the cache, since neither the file nor the
        // server is available.
        deleteVoiceFile(NOTE);
        host.openChat(JID);
        View reopened = row(host, NOTE);
        assertTrue(host.waitFor(() -> cached.equals(transcript(host, reopened)), 3000));
        host.tap(button(reopened));
        // A tap on a cached row keeps the cached text instead of checking the missing file, which
        // the toast check confirms.
        assertEquals(cached, transcript(host, reopened));
        assertNotEquals("找不到语音文件", host.lastToast());

        // Another message with the same file name gets that file's transcript when played, not before.
        View sameName = host.receiveVoiceNote(NOTE, new byte[8000]);
        View other = host.receiveVoiceNote(OTHER, new byte[8000]);
        host.pass(300);
        // Before playback the same-named row shows nothing, so the file-name cache is used only
        // once the note is played.
        assertEquals("", transcript(host, sameName));
        host.tap(play(host, sameName));
        assertTrue(host.waitFor(() -> cached.equals(transcript(host, sameName)), 3000));

        // A note of its own name is asked for and fails; no cached transcript is lent to it.
        host.tap(play(host, other));
        host.tap(button(other));
        // The request for OTHER fails, and the failure text shows instead of NOTE's transcript.
        assertTrue(host.waitFor(() -> transcript(host, other).startsWith("语音识别失败"), 8000));
    }
}
