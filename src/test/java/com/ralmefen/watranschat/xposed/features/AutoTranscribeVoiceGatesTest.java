/*
 * Walks through each check a voice transcription passes, in the order the feature meets them. Only
 * received rows get a button, and sign-in is needed before any request. A basic plan is refused
 * and its key erased, while a pro plan restores the key. The note's file must be on the device,
 * and a key the server no longer accepts is refused. Each refusal is checked by its toast or by
 * the text under the bubble.
 */
package com.ralmefen.watranschat.xposed.features;

import static com.ralmefen.watranschat.xposed.features.MemberSignIn.openMemberCenter;
import static com.ralmefen.watranschat.xposed.features.MemberSignIn.signIn;
import static com.ralmefen.watranschat.xposed.features.VoiceRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralmefen.watranschat.membership.SharedPreferencesHelper;
import com.whatsapp.Conversation;
import com.whatsapp.WaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInInternet;
import standin.WhatsAppHost;

/** The checks before a transcription: sent rows, sign-in, pro plan and key, the note's file, a refused key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class AutoTranscribeVoiceGatesTest {
    private static final String EMAIL = "gates@example.com";
    private static final String NOTE = "PTT-20261215-WA0001.opus";

    @Test
    public void checksGiveTheirMessages() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(host.app());
        Conversation chat = host.openChat(JID);
        View received = host.receiveVoiceNote(NOTE, new byte[3000]);
        // The second argument marks the message as sent, which is why its row gets no transcribe
        // button.
        View sent = chat.showMessage(WaStore.addMessage(JID, true, null, "PTT-20261215-WA0002.opus", 3000));
        host.pass(300);
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences; "a识别语音b" gives 2 parts, meaning one button.
        assertEquals(1, host.screenText().split("识别语音", -1).length - 1);
        assertNotNull(button(received));
        assertNull(button(sent));

        host.tap(button(received));
        assertEquals("请先登录", host.lastToast());

        // Paid but not pro: refused, and the key the server issued is erased.
        StandInInternet.grantMembership(EMAIL, "basic", 30);
        signIn(host, EMAIL);
        // Signing in on a basic plan still stores the transcription key the server issued.
        assertNotNull(prefs.getAudioTranscriptionApiKey());
        host.openChat(JID);
        host.tap(button(row(host, NOTE)));
        assertEquals("语音识别仅限专业版", host.lastToast());
        // The refusal for a non-pro plan erases that key.
        assertNull(prefs.getAudioTranscriptionApiKey());

        StandInInternet.grantMembership(EMAIL, "pro", 30);
        openMemberCenter(host);
        host.tap(host.find("刷新会员状态"));
        // Refreshing membership after the upgrade fetches a key again.
        assertTrue(host.waitFor(() -> prefs.getAudioTranscriptionApiKey() != null, 5000));
        host.tap(host.find("关闭"));
        chat = host.openChat(JID);

        // A note not downloaded yet; once it is there, the tap finds it.
        String later = "PTT-20261215-WA0003.opus";
        View notThere = chat.showMessage(WaStore.addMessage(JID, false, null, later, 2000));
        host.pass(300);
        host.tap(button(notThere));
        // A message with no saved file asks the user to play it first, and no request is sent.
        assertEquals("请先播放该语音，再点识别", host.lastToast());
        WaStore.saveVoiceNote(later, new byte[2000]);
        host.tap(button(notThere));
        // The same row works on the next tap once the file exists, with no reopen in between.
        assertTrue(host.waitFor(() -> transcribed(later, 2000).equals(transcript(host, notThere)), 8000));

        // A note whose file went away after it was shown.
        String gone = "PTT-20261215-WA0004.opus";
        View goneRow = host.receiveVoiceNote(gone, new byte[1000]);
        host.pass(300);
        deleteVoiceFile(gone);
        host.tap(button(goneRow));
        // A file deleted after the row was shown is caught at tap time.
        assertEquals("找不到语音文件", host.lastToast());

        // The server issued a new key, so the stored one is refused: its message under the bubble and as a toast.
        StandInInternet.grantMembership(EMAIL, "pro", 30);
        View note = row(host, NOTE);
        host.tap(button(note));
        String refused = "语音识别失败：语音识别密钥无效或会员已过期";
        assertTrue(host.waitFor(() -> refused.equals(transcript(host, note)), 8000));
        // The same refusal text appears both under the bubble and as the last toast.
        assertEquals(refused, host.lastToast());
    }
}
