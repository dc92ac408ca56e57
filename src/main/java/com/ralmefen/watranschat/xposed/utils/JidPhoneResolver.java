/*
 * Turns a UserJid into the bare digits of its phone number, or null, using only string handling on
 * the raw jid.
 */
package com.ralmefen.watranschat.xposed.utils;

import com.ralmefen.watranschat.xposed.core.components.FMessageWpp;

/**
 * 从一对一聊天的 jid 中取出电话号码数字（491711234567@s.whatsapp.net -> 491711234567）。
 */
public final class JidPhoneResolver {

    private JidPhoneResolver() {
    }

    /** 群组、频道、状态或非电话 jid 没有号码，返回 null。 */
    public static String resolvePhoneNumber(FMessageWpp.UserJid userJid) {
        // A null jid is accepted and gives null.
        if (userJid == null || userJid.isGroup() || userJid.isNewsletter() || userJid.isStatus()) {
            return null;
        }
        String raw = userJid.getPhoneRawString();
        if (raw == null) {
            return null;
        }
        // 用户部分在 '@' 之前；多设备 jid 还带 ":设备号"，不属于号码
        int at = raw.indexOf('@');
        String user = at >= 0 ? raw.substring(0, at) : raw;
        int colon = user.indexOf(':');
        if (colon >= 0) {
            user = user.substring(0, colon);
        }
        StringBuilder digits = new StringBuilder(user.length());
        for (int i = 0; i < user.length(); i++) {
            char c = user.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.length() == 0 ? null : digits.toString();
    }
}
