/*
 * Module-side wrappers for host message data. UserJid keeps the raw jid string and classifies it
 * purely by suffix or exact match, with no parsing of the user part.
 */
package com.ralmefen.watranschat.xposed.core.components;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 宿主消息相关对象的模块侧表示。
 */
public final class FMessageWpp {

    private FMessageWpp() {
    }

    /**
     * 一个聊天对象的 jid（原始字符串，如 491711234567@s.whatsapp.net、120363...@g.us）。
     */
    public static class UserJid {
        private final String raw;

        public UserJid(@NonNull String raw) {
            this.raw = raw;
        }

        /**
         * These tests are case-sensitive. A raw jid can match at most one of the group, newsletter
         * and phone suffixes.
         */
        public boolean isGroup() {
            return raw.endsWith("@g.us");
        }

        public boolean isNewsletter() {
            return raw.endsWith("@newsletter");
        }

        public boolean isStatus() {
            return raw.equals("status@broadcast");
        }

        @NonNull
        public String getUserRawString() {
            return raw;
        }

        // Only one-to-one phone jids carry a number; groups, channels and lid jids don't.
        @Nullable
        public String getPhoneRawString() {
            return raw.endsWith("@s.whatsapp.net") ? raw : null;
        }
    }
}
