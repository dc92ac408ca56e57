/*
 * Calls AutoTranscribeVoiceMessages.isOpus through reflection on sample file names and checks
 * which ones it treats as WhatsApp voice notes.
 */
package com.ralmefen.watranschat.xposed.features;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Which file names the feature takes for WhatsApp voice notes. */
@RunWith(RobolectricTestRunner.class)
public class AutoTranscribeVoiceNamesTest {

    @Test
    public void voiceNoteNames() throws Exception {
        // isOpus is private and static, so it is opened with setAccessible and invoked with a null
        // receiver.
        Method isOpus = AutoTranscribeVoiceMessages.class.getDeclaredMethod("isOpus", String.class);
        isOpus.setAccessible(true);
        // Accepted names vary the PTT or AUD prefix, letter case, and the .opus or .ogg extension.
        String[] voice = {"PTT-20261215-WA0001.opus", "ptt-20261215-wa0001.OPUS", "AUD-20261215-WA0002.ogg",
                "WhatsApp Ptt 2026-12-15.ogg", "voice_note.opus"};
        // Rejected names include other media prefixes, other extensions, an extra suffix, and
        // names lacking the voice-note markers.
        String[] notVoice = {"song.ogg", "recording.opus", "PTT-20261215-WA0001.m4a", "PTT-20261215-WA0001.opus.txt",
                "IMG-20261215-WA0001.jpg", ""};
        for (String name : voice) assertEquals(name, true, isOpus.invoke(null, name));
        for (String name : notVoice) assertEquals(name, false, isOpus.invoke(null, name));
    }
}
