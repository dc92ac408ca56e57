package com.ralmefen.watranschat.xposed.features;

import android.view.View;
import android.widget.TextView;

import com.whatsapp.ConversationRow;

import java.io.File;

import standin.WhatsAppHost;

/** What the voice-note tests do on the stand-in WhatsApp: sign in, find a note's row and its views. */
final class VoiceRows {
    static final String JID = "4915112345678@s.whatsapp.net";
    static final String PASSWORD = "geheim";

    private VoiceRows() {
    }

    /** Opens the member center from the home screen. */
    static void openMemberCenter(WhatsAppHost host) throws InterruptedException {
        host.openHome();
        host.waitFor(() -> host.find("会员中心") != null, 5000);
        host.tap(host.find("会员中心"));
    }

    /** The module's own sign-in in the member center, which stores what the server answers. */
    static boolean signIn(WhatsAppHost host, String email) throws InterruptedException {
        openMemberCenter(host);
        host.tap(host.find("请输入邮箱"));
        host.type(email);
        host.tap(host.find("请输入密码"));
        host.type(PASSWORD);
        host.tap(host.find("登录"));
        boolean ok = host.waitFor(() -> "登录成功".equals(host.lastToast()), 5000);
        host.tap(host.find("关闭"));
        return ok;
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
