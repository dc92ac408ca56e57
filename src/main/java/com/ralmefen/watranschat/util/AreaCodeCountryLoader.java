/*
 * Reads a module asset of dialling-code keys, each holding country, language, currency, time-zone
 * and translation-language fields, into a HashMap of AreaEntry values. load drives it: readAsset
 * fetches the text through the module Context from ModuleStrings, each top-level key becomes a map
 * key, and zoneOrNull turns the timezone text into a ZoneId or null. Nothing is cached, so each
 * load call reads and parses the asset again.
 */
package com.ralmefen.watranschat.util;

import android.content.Context;

import de.robv.android.xposed.XposedBridge;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 读取模块 assets 里的 area_code_to_country.json：国际区号（带 "+"，如 "+44"、"+35818"）
 * 到国家、主要语言、货币、时区和翻译语言代码。+1 不在表里，由 ContactLocaleInfo 自己判断美加。
 */
public final class AreaCodeCountryLoader {

    private static final String ASSET_NAME = "area_code_to_country.json";

    private AreaCodeCountryLoader() {
    }

    /** 区号 -> 条目；读取或解析失败时为空表。 */
    public static Map<String, AreaEntry> load(Context context) {
        Map<String, AreaEntry> map = new HashMap<>();
        try {
            JSONObject root = new JSONObject(readAsset(context, ASSET_NAME));
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String code = keys.next();
                // getJSONObject throws when a key's value is not an object, which aborts the whole
                // load, while optString turns a missing field into an empty string rather than
                // null.
                JSONObject o = root.getJSONObject(code);
                map.put(code, new AreaEntry(
                        o.optString("country_zh"),
                        o.optString("country_en"),
                        o.optString("language_zh"),
                        o.optString("language_en"),
                        o.optString("currency"),
                        zoneOrNull(o.optString("timezone")),
                        o.optString("language_id")));
            }
        } catch (Exception e) {
            XposedBridge.log("[AreaCodeCountryLoader] " + ASSET_NAME + " failed: " + e);
            // Clearing drops entries parsed before the failure, so callers get either the complete
            // table or an empty one, never a partial one.
            map.clear();
        }
        return map;
    }

    /** 模块 assets 中的文本文件（UTF-8），语言标签表也从这里读。 */
    static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = ModuleStrings.moduleContext(context).getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Bytes are gathered before decoding so a multi-byte UTF-8 character split across two
            // 8192-byte reads still decodes correctly.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    // 旧设备的时区库可能没有较新的时区名，这时只是不显示当地时间。
    private static ZoneId zoneOrNull(String id) {
        // A missing timezone field arrives as an empty string from optString, so it yields null
        // without calling ZoneId.of.
        if (id.isEmpty()) return null;
        try {
            return ZoneId.of(id);
        } catch (DateTimeException e) {
            return null;
        }
    }

    /**
     * Immutable entry for one dialling code; the names are reached only through the display
     * getters, and zoneId may be null.
     */
    public static final class AreaEntry {
        private final String countryZh;
        private final String countryEn;
        private final String languageZh;
        private final String languageEn;
        public final String currency;
        public final ZoneId zoneId;
        /** 翻译用的目标语言代码，如 "de"、"zh-TW"。 */
        public final String languageId;

        public AreaEntry(String countryZh, String countryEn, String languageZh, String languageEn,
                         String currency, ZoneId zoneId, String languageId) {
            this.countryZh = countryZh;
            this.countryEn = countryEn;
            this.languageZh = languageZh;
            this.languageEn = languageEn;
            this.currency = currency;
            this.zoneId = zoneId;
            this.languageId = languageId;
        }

        public String getCountryDisplay(boolean english) {
            return english ? countryEn : countryZh;
        }

        public String getLanguageDisplay(boolean english) {
            return english ? languageEn : languageZh;
        }
    }
}
