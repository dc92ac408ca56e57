// Stand-in for WhatsApp's storage: contacts in wa.db (table wa_contacts), the messages of each
// chat (kept in memory here, where WhatsApp has msgstore.db), and voice notes as real files under
// WhatsApp's media folder, which this stand-in also removes again.
package com.whatsapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class WaStore {
    public static final String VOICE_NOTES_DIR =
            "/storage/emulated/0/Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes";

    private static final Map<String, List<FMessage>> MESSAGES = new LinkedHashMap<>();
    /** Files and folders this app created on disk, newest last, so they can be removed. */
    private static final List<File> CREATED = new ArrayList<>();
    private static int lastId;

    static {
        // The files live outside the test's sandbox, so they go when the JVM ends at the latest.
        Runtime.getRuntime().addShutdownHook(new Thread(WaStore::removeVoiceNotes));
    }

    private WaStore() {
    }

    /** A new process: no messages in memory, no voice notes left by an earlier one. */
    public static synchronized void reset() {
        MESSAGES.clear();
        removeVoiceNotes();
    }

    private static SQLiteDatabase open(Context context) {
        File file = context.getDatabasePath("wa.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS wa_contacts (jid TEXT, display_name TEXT)");
        return db;
    }

    public static void addContact(Context context, String jid, String displayName) {
        try (SQLiteDatabase db = open(context)) {
            db.delete("wa_contacts", "jid = ?", new String[]{jid});
            ContentValues values = new ContentValues();
            values.put("jid", jid);
            values.put("display_name", displayName);
            db.insert("wa_contacts", null, values);
        }
    }

    public static String contactName(Context context, String jid) {
        try (SQLiteDatabase db = open(context);
             Cursor c = db.rawQuery("SELECT display_name FROM wa_contacts WHERE jid = ?", new String[]{jid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The name WhatsApp shows for a chat: the contact's name, else the phone number. */
    public static String displayName(Context context, String jid) {
        String name = contactName(context, jid);
        if (name != null && !name.isEmpty()) return name;
        return jid.endsWith("@s.whatsapp.net") ? "+" + jid.substring(0, jid.indexOf('@')) : jid;
    }

    /** The chats of the home list: saved contacts, then anyone who has messages. */
    public static synchronized List<String> chats(Context context) {
        Set<String> jids = new LinkedHashSet<>();
        try (SQLiteDatabase db = open(context);
             Cursor c = db.rawQuery("SELECT jid FROM wa_contacts ORDER BY rowid", null)) {
            while (c.moveToNext()) jids.add(c.getString(0));
        }
        jids.addAll(MESSAGES.keySet());
        return new ArrayList<>(jids);
    }

    public static synchronized FMessage addMessage(String jid, boolean fromMe, String text, String voiceFile,
                                                   int durationMs) {
        String id = String.format(Locale.US, "3EB0%016X", ++lastId);
        FMessage message = new FMessage(new FMessage.Key(jid, fromMe, id), System.currentTimeMillis(),
                text, voiceFile, durationMs);
        MESSAGES.computeIfAbsent(jid, k -> new ArrayList<>()).add(message);
        return message;
    }

    public static synchronized List<FMessage> messages(String jid) {
        return new ArrayList<>(MESSAGES.getOrDefault(jid, new ArrayList<>()));
    }

    /** Saves a received voice note where WhatsApp keeps them: a folder per week (yyyyww). */
    public static synchronized File saveVoiceNote(String fileName, byte[] audio) throws IOException {
        File dir = new File(VOICE_NOTES_DIR, new SimpleDateFormat("yyyyww", Locale.US).format(new Date()));
        List<File> missing = new ArrayList<>();
        for (File f = dir; f != null && !f.exists(); f = f.getParentFile()) missing.add(0, f);
        if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("无法创建目录 " + dir);
        CREATED.addAll(missing);
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(audio);
        }
        CREATED.add(file);
        return file;
    }

    private static synchronized void removeVoiceNotes() {
        for (int i = CREATED.size() - 1; i >= 0; i--) CREATED.get(i).delete();
        CREATED.clear();
    }

    static String time(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
    }
}
