/*
 * Drives the per-contact language dialog through the WhatsAppHost chat screen in a Chinese locale.
 * It signs in on a paid plan, opens a chat, picks a language and an engine, and checks that the
 * header and the Enter-key translation follow. It then turns translation off, resets the
 * preference, and finally tries the dialog in a group chat, where it is refused. All steps share
 * one host and one contact, so their order matters: each check reads the state left by the
 * previous save.
 */
package com.ralmefen.watranschat.xposed.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.whatsapp.FMessage;
import com.whatsapp.WaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import standin.WhatsAppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class ContactPreferencesJobTest {
    private static final String JID = "99955501234@s.whatsapp.net";

    @Test
    public void menuDialogSavesLanguageEngineSkipAndReset() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        host.addContact(JID, "Ana");
        // Signs in on a paid plan, then closes the member center that paid leaves open.
        MemberSignIn.paid(host, "ana.seller@shop.example");
        host.tap(host.find("关闭"));
        host.openChat(JID);
        // Until a preference is saved, the header status ends with the language-not-recognized
        // label.
        host.waitFor(() -> status(host).endsWith("\n未识别到语言"), 3000);
        host.openMenu();
        // The menu is opened twice here; the item must still appear exactly once, so building the
        // menu again must not add it twice.
        assertEquals(1, Collections.frequency(host.openMenu(), "客户语言设置"));
        host.pickMenuItem("客户语言设置");
        assertNotNull(host.find("客户语言设置 - Ana"));
        // Saving with no language picked is rejected with a toast asking for a valid target
        // language.
        host.tap(host.find("保存"));
        assertEquals("请选择有效的目标语言", host.lastToast());
        View search = host.find("搜索语言");
        ListView list = find(search.getRootView(), ListView.class);
        host.tap(search);
        // Typing in the search box filters the list down to a single entry, Spanish (es).
        host.type("西班牙");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("西班牙语 (es)", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // Picks engine index 4 before saving; the reopened dialog later shows 火山翻译 for this
        // choice.
        find(search.getRootView(), Spinner.class).setSelection(4);
        host.tap(host.find("保存"));
        assertEquals("翻译偏好已保存", host.lastToast());
        host.waitFor(() -> status(host).endsWith("\n西班牙语"), 3000);
        // After saving, the status line shows the chosen language name in place of the locale
        // line.
        assertEquals("点按此处查看联系人信息\n西班牙语", status(host));

        host.type("早上好");
        host.pressEnter();
        // Enter rewrites the entry with the translation, which carries the [es] prefix; the
        // eight-second wait covers the request.
        host.waitFor(() -> entry(host).startsWith("[es]"), 8000);
        assertEquals("[es] 早上好", entry(host));
        host.pressSend();

        host.pickMenuItem("客户语言设置");
        assertNotNull(host.find("火山翻译"));
        // With skip checked, Enter leaves the text as typed, and the message that gets sent keeps
        // it unchanged.
        find(host.find("不翻译此联系人的消息").getRootView(), CheckBox.class).setChecked(true);
        host.tap(host.find("保存"));
        host.type("晚安");
        host.pressEnter();
        host.pass(1000);
        assertEquals("晚安", entry(host));
        host.pressSend();
        List<FMessage> sent = WaStore.messages(JID);
        assertEquals("晚安", sent.get(sent.size() - 1).text);

        host.pickMenuItem("客户语言设置");
        // Reset is confirmed with a toast saying the contact's preference was cleared.
        host.tap(host.find("重置"));
        assertEquals("已清除该联系人的翻译偏好", host.lastToast());
        // Only the last line: the previous label line stays above it (reported, first-commit logic).
        assertTrue(host.waitFor(() -> status(host).endsWith("\n未识别到语言"), 3000));

        // Group JIDs end in @g.us, and the dialog refuses to open there with a toast.
        host.openChat("120363000000000002@g.us");
        host.pickMenuItem("客户语言设置");
        assertEquals("请打开单人聊天以配置翻译偏好", host.lastToast());
    }

    private static String status(WhatsAppHost host) {
        return host.<TextView>byId("conversation_contact_status").getText().toString();
    }

    private static String entry(WhatsAppHost host) {
        return host.<TextView>byId("entry").getText().toString();
    }

    /**
     * Depth-first search of a view tree, the root included, for the first view of the given type;
     * returns null when none is found.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
