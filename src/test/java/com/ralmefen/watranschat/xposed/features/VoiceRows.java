package com.ralmefen.watranschat.xposed.features;

import android.view.View;
import android.widget.TextView;

import com.whatsapp.ConversationRow;

import java.io.File;

import standin.WhatsAppHost;

/** What the voice-note tests look up on the stand-in WhatsApp: a note's row and its views. */
final class VoiceRows {
    static final String JID = "4915112345678@s.whatsapp.net";

    private VoiceRows() {
    }

    /** The row of the shown voice note whose description names this file. */
    static ConversationRow row(WhatsAppHost host, String fileName) {
        View v = host.find(fileName);
        while (!(v instanceof ConversationRow)) v = (View) v.getParent();
        return (ConversationRow) v;
    }

    static View button(View row) {
        return row.findViewWithTag("watranschat_voice_stt_btn");
    }

    static View play(WhatsAppHost host, View row) {
        return row.findViewById(id(host, "control_btn"));
    }

    /** The text under the bubble, "" while hidden. */
    static String transcript(WhatsAppHost host, View row) {
        TextView tv = row.findViewById(id(host, "audio_transcription_view"));
        return tv.isShown() ? tv.getText().toString() : "";
    }

    /** The stand-in's transcript of a file, then its translation into zh-CN on a second line. */
    static String transcribed(String fileName, int size) {
        String stt = "[transcript] " + fileName + ", " + size + " bytes";
        return stt + "\n[zh-CN] " + stt;
    }

    static void deleteVoiceFile(String fileName) {
        for (File week : new File(com.whatsapp.WaStore.VOICE_NOTES_DIR).listFiles()) new File(week, fileName).delete();
    }

    private static int id(WhatsAppHost host, String name) {
        return host.app().getResources().getIdentifier(name, "id", host.app().getPackageName());
    }
}
