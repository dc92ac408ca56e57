/*
 * Parses a JSON asset of language codes with Chinese and English names into a static LinkedHashMap
 * cache that both public lookups read. labels fills the cache on the first successful parse.
 * labelForCode looks up a code and falls back to its base language. languageCodes lists the codes
 * in file order.
 */
package com.ralmefen.watranschat.util;

import android.content.Context;

import de.robv.android.xposed.XposedBridge;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 翻译语言代码的中英文名称，来自模块 assets 的 language_labels.json（代码 -> {"zh","en"}），
 * 也是联系人语言设置和会员中心里可选语言的清单（按文件顺序，常用语言在前）。
 */
public final class LanguageLabelsLoader {

    private static final String ASSET_NAME = "language_labels.json";

    /** 代码 -> {中文名, 英文名}。会话标题每次 setText 都会查标签，所以只解析一次。 */
    private static volatile Map<String, String[]> labels;

    private LanguageLabelsLoader() {
    }

    /** 如 "de" -> 德语 / German；"pt-BR" 这类带地区的代码按主语言查；未知时为 null。 */
    public static String labelForCode(Context context, String code, boolean english) {
        if (code == null) return null;
        Map<String, String[]> map = labels(context);
        // An exact match is tried first, so a regional code present in the file keeps its own
        // name; on a miss, "pt-BR" has its dash at index 2 and "pt" is looked up, and dash > 0
        // skips a code that starts with a dash.
        String[] pair = map.get(code);
        if (pair == null) {
            int dash = code.indexOf('-');
            if (dash > 0) pair = map.get(code.substring(0, dash));
        }
        return pair == null ? null : pair[english ? 1 : 0];
    }

    /** 可选的语言代码，顺序同文件；读取失败时为空。 */
    public static List<String> languageCodes(Context context) {
        // A fresh copy, so callers can change the list without touching the cached map.
        return new ArrayList<>(labels(context).keySet());
    }

    private static Map<String, String[]> labels(Context context) {
        // The volatile field is read once; concurrent first calls may each parse the asset, and
        // the map written last is the one kept.
        Map<String, String[]> map = labels;
        if (map != null) return map;
        map = new LinkedHashMap<>();
        try {
            JSONObject root = new JSONObject(AreaCodeCountryLoader.readAsset(context, ASSET_NAME));
            // Android 的 JSONObject 按插入顺序保存键，清单因此保持文件里的顺序
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String code = keys.next();
                JSONObject o = root.getJSONObject(code);
                map.put(code, new String[]{o.optString("zh"), o.optString("en")});
            }
        } catch (Exception e) {
            // 失败时不缓存，下次再试
            XposedBridge.log("[LanguageLabelsLoader] " + ASSET_NAME + " failed: " + e);
            return Collections.emptyMap();
        }
        labels = map;
        return map;
    }
}
