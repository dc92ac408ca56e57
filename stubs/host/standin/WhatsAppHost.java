// Stand-in for a phone running WhatsApp with the module installed: it loads the module into the
// stand-in WhatsApp (com.whatsapp.*) as the Xposed framework would, and offers the small calls
// that tests, the example and a person trying it use (open screens, receive messages, type, tap,
// menus, the file picker, what the screen shows, PNGs). Needs Robolectric's test runner.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmefen.watranschat.xposed.ModuleEntry;
import com.whatsapp.Conversation;
import com.whatsapp.ConversationRow;
import com.whatsapp.FMessage;
import com.whatsapp.HomeActivity;
import com.whatsapp.Hooked;
import com.whatsapp.WaStore;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class WhatsAppHost {
    private final Application app;
    private ActivityController<HomeActivity> home;
    private ActivityController<Conversation> chat;
    private Activity current;
    private RoboMenu menu;
    private boolean inBackground;
    private static boolean started;

    private WhatsAppHost(Application app) {
        this.app = app;
    }

    /** Starts WhatsApp's process: the stand-in internet, then the module, then the app's onCreate. */
    public static WhatsAppHost start() throws Throwable {
        // The module keeps process-wide state, so one process starts WhatsApp once: the build
        // gives each test class a JVM of its own.
        if (started) throw new IllegalStateException("WhatsApp already started in this process");
        started = true;
        StandInInternet.start();
        Application app = RuntimeEnvironment.getApplication();
        WaStore.reset();
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = "com.whatsapp";
        lpparam.classLoader = app.getClassLoader();
        new ModuleEntry().handleLoadPackage(lpparam);
        XposedBridge.invokeHooked(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class),
                ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation(), app);
        WhatsAppHost host = new WhatsAppHost(app);
        host.idle();
        return host;
    }

    public Application app() {
        return app;
    }

    /** The activity on screen. */
    public Activity current() {
        return current;
    }

    /** Adds (or renames) a contact in WhatsApp's wa.db; a null name shows the phone number. */
    public void addContact(String jid, String name) {
        WaStore.addContact(app, jid, name);
        if (current instanceof HomeActivity) ((HomeActivity) current).refreshChats();
        idle();
    }

    /** Opens the home screen (back to it when it is already open underneath). */
    public HomeActivity openHome() {
        if (home != null && current == home.get() && !inBackground) return home.get();
        leave();
        if (home == null) {
            home = Robolectric.buildActivity(HomeActivity.class).setup();
        } else {
            home.restart().resume();
        }
        current = home.get();
        idle();
        return home.get();
    }

    /** Opens the chat with this jid (e.g. 4915112345678@s.whatsapp.net). */
    public Conversation openChat(String jid) {
        leave();
        chat = Robolectric.buildActivity(Conversation.class,
                new Intent(app, Conversation.class).putExtra("jid", jid)).setup();
        current = chat.get();
        idle();
        return chat.get();
    }

    /** The phone's Home key: WhatsApp goes to the background, its screen paused and stopped but not closed. */
    public void pressPhoneHome() {
        if (chat != null && current == chat.get()) chat.pause().stop();
        else home.pause().stop();
        inBackground = true;
        idle();
    }

    /** The screen goes to the background; a chat is closed, as Back would. */
    private void leave() {
        menu = null;
        if (current == null) return;
        if (chat != null && current == chat.get()) {
            if (!inBackground) chat.pause().stop();
            chat.destroy();
            chat = null;
        } else if (home != null && current == home.get() && !inBackground) {
            home.pause().stop();
        }
        inBackground = false;
        current = null;
        idle();
    }

    private Conversation requireChat() {
        if (chat == null) throw new IllegalStateException("没有打开的聊天");
        return chat.get();
    }

    /** A text arrives in the open chat; returns its message_text view. */
    public TextView receiveText(String text) {
        return receiveText(text, null);
    }

    /** A reply quoting this text (null: none) arrives in the open chat; returns its message_text view. */
    public TextView receiveText(String text, String quoted) {
        return receive(text, quoted, false, "message_text");
    }

    /** An image with this caption arrives in the open chat; returns its caption view. */
    public TextView receiveImage(String caption) {
        return receive(caption, null, true, "caption");
    }

    private TextView receive(String text, String quoted, boolean image, String viewId) {
        Conversation c = requireChat();
        FMessage message = WaStore.addMessage(c.jid(), false, text, null, 0);
        message.quoted = quoted;
        message.image = image;
        ConversationRow row = c.showMessage(message);
        idle();
        return row.findViewById(id(viewId));
    }

    /**
     * A voice note arrives in the open chat: its file is saved under WhatsApp's voice-note folder
     * and a voice row is shown. Returns the row.
     */
    public ConversationRow receiveVoiceNote(String fileName, byte[] audio) throws IOException {
        Conversation c = requireChat();
        WaStore.saveVoiceNote(fileName, audio);
        // Its length as a 16 kbit/s Opus note would have it.
        int durationMs = Math.max(1000, audio.length / 2);
        FMessage message = WaStore.addMessage(c.jid(), false, null, fileName, durationMs);
        ConversationRow row = c.showMessage(message);
        idle();
        return row;
    }

    /**
     * A voice note arrives in the open chat and is shown in this received voice row, recycled as
     * WhatsApp's list does once the row has left the screen. Returns the row.
     */
    public ConversationRow recycleVoiceRow(ConversationRow row, String fileName, byte[] audio) throws IOException {
        Conversation c = requireChat();
        WaStore.saveVoiceNote(fileName, audio);
        FMessage message = WaStore.addMessage(c.jid(), false, null, fileName, Math.max(1000, audio.length / 2));
        c.recycle(row, message);
        idle();
        return row;
    }

    /** Types, as the keyboard would, into the focused field (tap one first), else the chat's entry. */
    public void type(String text) {
        EditText field = null;
        for (View root : roots(true)) {
            View focused = root.findFocus();
            if (focused instanceof EditText) {
                field = (EditText) focused;
                break;
            }
        }
        if (field == null) {
            field = requireChat().entry();
            field.requestFocus();
        }
        // append always adds at the end of the text, whatever the cursor or selection, and the
        // text arrives whole; a keyboard inserts at the cursor through an input connection, key by
        // key.
        field.append(text);
        idle();
    }

    /** The keyboard's send/Enter key in the chat's entry. */
    public void pressEnter() {
        requireChat().entry().onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
    }

    public boolean pressSend() {
        return tap(requireChat().sendButton());
    }

    /** Taps a view; a screen it opens comes up, as the system would bring it. */
    public boolean tap(View view) {
        // A touch on a text field focuses it.
        if (view instanceof EditText) view.requestFocus();
        boolean handled = Hooked.performClick(view);
        idle();
        followStartedActivity();
        return handled;
    }

    private void followStartedActivity() {
        Intent next;
        // Every started activity is taken off the queue, but only the chat and home screens are
        // opened; an intent for any other screen is dropped, where a device would start it.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            String target = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (target.equals(Conversation.class.getName())) openChat(next.getStringExtra("jid"));
            else if (target.equals(HomeActivity.class.getName())) openHome();
        }
    }

    /** Opens the options menu of the screen; returns its item titles in menu order. */
    public List<String> openMenu() {
        menu = new RoboMenu(current);
        Hooked.createAndPrepareOptionsMenu(current, menu);
        idle();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
        }
        items.sort(Comparator.comparingInt(MenuItem::getOrder));
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items) titles.add(String.valueOf(item.getTitle()));
        return titles;
    }

    /** Picks an item of the options menu (opening it first if needed). */
    public void pickMenuItem(String title) {
        List<String> titles = menu == null ? openMenu() : null;
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                org.robolectric.fakes.RoboMenuItem item = (org.robolectric.fakes.RoboMenuItem) menu.getItem(i);
                menu = null;
                item.click();
                idle();
                followStartedActivity();
                return;
            }
        }
        throw new IllegalArgumentException("菜单里没有 " + title + (titles != null ? "：" + titles : ""));
    }

    /** The file picker the module opened returns these files (delivered to onActivityResult). */
    public void pickFiles(List<Uri> uris) {
        ShadowActivity.IntentForResult request = shadowOf(current).getNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_GET_CONTENT.equals(request.intent.getAction())) {
            throw new IllegalStateException("没有打开的文件选择器");
        }
        Intent data = new Intent();
        if (uris.size() == 1) {
            data.setData(uris.get(0));
        } else {
            ClipData clip = ClipData.newRawUri("", uris.get(0));
            for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
            data.setClipData(clip);
        }
        Hooked.activityResult(current, request.requestCode, Activity.RESULT_OK, data);
        idle();
    }

    /**
     * The view showing this text (exactly, else containing it; an empty field by its hint),
     * dialogs first; null if none.
     */
    public View find(String text) {
        for (boolean exact : new boolean[]{true, false}) {
            for (View root : roots(true)) {
                View found = findText(root, text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findText(View view, String text, boolean exact) {
        if (!view.isShown()) return null;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String shown = String.valueOf(textView.getText().length() > 0 ? textView.getText() : textView.getHint());
            if (exact ? shown.equals(text) : shown.contains(text)) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view with this WhatsApp id name (e.g. "entry"), dialogs first; null if none. */
    public <T extends View> T byId(String name) {
        for (View root : roots(true)) {
            T found = root.findViewById(id(name));
            if (found != null) return found;
        }
        return null;
    }

    /** Every visible text: the screen, then each open dialog. */
    public String screenText() {
        idle();
        StringBuilder out = new StringBuilder();
        for (View root : roots(false)) {
            if (root != current.getWindow().getDecorView()) out.append("[对话框]\n");
            collectText(root, out);
        }
        return out.toString().trim();
    }

    private static void collectText(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }

    /** The latest toast's text, null if none. */
    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Draws the screen (and an open dialog over it) into target/<name>.png. */
    public File savePng(String name) throws IOException {
        idle();
        View decor = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View dialog : roots(false)) {
            if (dialog == decor || dialog.getWidth() == 0) continue;
            // Each shown dialog is drawn centred over a dim layer, whatever its window's gravity,
            // offsets or own dim setting, rather than placed as the window manager would place it.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The screen's decor view and those of its open dialogs, topmost first when asked. */
    private List<View> roots(boolean topmostFirst) {
        List<View> roots = new ArrayList<>();
        if (current != null) roots.add(current.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        if (topmostFirst) java.util.Collections.reverse(roots);
        return roots;
    }

    /** Runs what the main thread has due now. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much app time pass, with background work running meanwhile. */
    public void pass(long millis) throws InterruptedException {
        for (long left = millis; left > 0; left -= 100) {
            // Each step moves the main looper's clock 100 ms but sleeps only 10 ms of wall time,
            // so other threads get about a tenth of the real time they would have on a device for
            // the same app time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            Thread.sleep(10);
        }
        idle();
    }

    /** Waits (app time passing, background work running) until the condition holds; false on timeout. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock time while each round advances app time by 100 ms after about
        // 20 ms of sleep, so a timeout lets several times more app time pass than timeoutMillis.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
