// Stand-in for WhatsApp's FMessage, a message as the app keeps it: its key (chat, direction,
// id) and content. The module finds it on a message row and reads getKey().id / fromMe.
package com.whatsapp;

public class FMessage {
    public static final class Key {
        public final String remoteJid;
        public final boolean fromMe;
        public final String id;

        public Key(String remoteJid, boolean fromMe, String id) {
            this.remoteJid = remoteJid;
            this.fromMe = fromMe;
            this.id = id;
        }

        @Override
        public String toString() {
            return "Key[remoteJid=" + remoteJid + ", fromMe=" + fromMe + ", id=" + id + "]";
        }
    }

    private final Key key;
    private final long timestamp;
    /** Text of a text message, null for a voice note. */
    public final String text;
    /** File name of a voice note (under WhatsApp's voice-note folder), null for text. */
    public final String voiceFile;
    public final int durationMs;
    /** Text of the message this one replies to, shown quoted above it; null if none. */
    public String quoted;
    /** An image, whose text is its caption. */
    public boolean image;

    public FMessage(Key key, long timestamp, String text, String voiceFile, int durationMs) {
        this.key = key;
        this.timestamp = timestamp;
        this.text = text;
        this.voiceFile = voiceFile;
        this.durationMs = durationMs;
    }

    public Key getKey() {
        return key;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
