/*
 * Tests the outgoing translation client and the reply parsers directly against StandInInternet,
 * which is started and reset before each test. TranslationClient has a non-public no-argument
 * constructor, so it is built by reflection. onlyAnswer makes every engine host fail but one and
 * scripts that host's reply, so the result shows how that service's reply is parsed, or null when
 * it cannot be. The fallback test relies on a fixed order: the preferred or global engine first,
 * then the default sequence, and failing hosts one by one exposes each next engine.
 */
package com.ralmefen.watranschat.xposed.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralmefen.watranschat.membership.SharedPreferencesHelper;
import com.ralmefen.watranschat.xposed.core.FeatureLoader;
import com.ralmefen.watranschat.xposed.utils.ThirdPartyTranslators;
import com.ralmefen.watranschat.xposed.utils.TranslationEngine;
import com.ralmefen.watranschat.xposed.utils.TranslationLanguageHelper;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInInternet;

@RunWith(RobolectricTestRunner.class)
public class TranslationRulesTest {
    private static final String[] ENGINE_HOSTS = {"translate-pa.googleapis.com", "translate.googleapis.com",
            "api-edge.cognitive.microsofttranslator.com", "translate.volcengine.com", "translate.yandex.net"};
    private AutoTranslateOutgoingMessages.TranslationClient client;
    private SharedPreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        StandInInternet.start();
        // start followed by reset, so scripted replies and failures from an earlier test do not
        // carry over.
        StandInInternet.reset();
        FeatureLoader.mApp = RuntimeEnvironment.getApplication();
        prefs = new SharedPreferencesHelper(FeatureLoader.mApp);
        // Reflection, because the constructor is not public.
        Constructor<AutoTranslateOutgoingMessages.TranslationClient> c =
                AutoTranslateOutgoingMessages.TranslationClient.class.getDeclaredConstructor();
        c.setAccessible(true);
        client = c.newInstance();
    }

    private String outgoing(String text, String target, TranslationEngine engine) throws Exception {
        // The source language is always en, and the future is given at most 20 seconds.
        return client.translate(text, "en", target, engine).get(20, TimeUnit.SECONDS);
    }

    /** Every engine host fails but this one, which answers json. */
    private String onlyAnswer(String host, String json, TranslationEngine engine) throws Exception {
        StandInInternet.reset();
        // All other hosts fail, so the answer can only come from the named host.
        for (String h : ENGINE_HOSTS) if (!h.equals(host)) StandInInternet.failHost(h);
        StandInInternet.replyWith(host, json);
        return outgoing("x", "de", engine);
    }

    @Test
    public void outgoingTriesThePreferredEngineThenTheDefaultOrder() throws Exception {
        prefs.setGlobalEngine("BING");
        // The global engine BING answers first and codes zh-TW as zh-Hant.
        assertEquals("[zh-Hant] Hi", outgoing("Hi", "zh-TW", null));
        StandInInternet.failHost("api-edge.cognitive.microsofttranslator.com");
        StandInInternet.failHost("translate-pa.googleapis.com");
        // With Bing and Google web failing, the answer keeps zh-TW exactly as given.
        assertEquals("[zh-TW] Hi", outgoing("Hi", "zh-TW", null));
        StandInInternet.failHost("translate.googleapis.com");
        // Each newly failed host moves the answer on to the next engine, which shows in how the
        // target is coded: zh-Hant here, then zh.
        assertEquals("[zh-Hant] Hi", outgoing("Hi", "zh-TW", null));
        StandInInternet.failHost("translate.volcengine.com");
        assertEquals("[zh] Hi", outgoing("Hi", "zh-TW", null));
        StandInInternet.failHost("translate.yandex.net");
        // DeepL only with a key; the Deepseek engines without a pro key fall back to Google web.
        assertNull(outgoing("Hi", "zh-TW", TranslationEngine.DEEPSEEK));
        StandInInternet.acceptDeepLKey("dk-1:fx");
        prefs.setDeepLApiKey("dk-1:fx");
        // Once a DeepL key is both saved and accepted, DeepL answers and codes the target as
        // ZH-HANT.
        assertEquals("[ZH-HANT] Hi", outgoing("Hi", "zh-TW", null));
    }

    @Test
    public void replyParsersAcceptTheServicesShapes() throws Exception {
        String volc = "translate.volcengine.com";
        // Volc replies are read from translation, target_text, data.target_text or a plain data
        // string; a result field alone gives null.
        assertEquals("a", onlyAnswer(volc, "{\"translation\":\"a\"}", TranslationEngine.VOLC));
        assertEquals("b", onlyAnswer(volc, "{\"target_text\":\"b\"}", TranslationEngine.VOLC));
        assertEquals("c", onlyAnswer(volc, "{\"data\":{\"target_text\":\"c\"}}", TranslationEngine.VOLC));
        assertEquals("d", onlyAnswer(volc, "{\"data\":\"d\"}", TranslationEngine.VOLC));
        assertNull(onlyAnswer(volc, "{\"result\":\"e\"}", TranslationEngine.VOLC));
        // The first element of each Google segment is joined: "Hola " and "mundo" give "Hola
        // mundo".
        assertEquals("Hola mundo", onlyAnswer("translate.googleapis.com",
                "[[[\"Hola \",\"Hello \"],[\"mundo\",\"world\"]],null,\"en\"]", TranslationEngine.GOOGLE));
        // Google web unescapes entities, so "&amp;" becomes "&" and "&lt;br&gt;" becomes a
        // newline, then appends the nested segment " d".
        assertEquals("a & b\nc d", onlyAnswer("translate-pa.googleapis.com",
                "[[\"a &amp; b&lt;br&gt;c\",[\" d\"],3],\"x\"]", TranslationEngine.GOOGLE_WEB));
        // An empty Bing array gives null.
        assertNull(onlyAnswer("api-edge.cognitive.microsofttranslator.com", "[]", TranslationEngine.BING));
        // Yandex joins the text array with no separator, so "a" and "b" give "ab".
        assertEquals("ab", onlyAnswer("translate.yandex.net", "{\"text\":[\"a\",\"b\"]}", TranslationEngine.YANDEX));

        OkHttpClient http = new OkHttpClient();
        StandInInternet.replyWith("api.deepl.com", "{\"translations\":[{\"text\":\" Hallo \"}]}");
        // DeepL's text is trimmed: " Hallo " gives "Hallo".
        assertEquals("Hallo", ThirdPartyTranslators.translateDeepL(http, "Hi", "auto", "de", "k"));
        StandInInternet.replyWith("api.deepseek.com", "{\"choices\":[{\"message\":{\"content\":\"Hallo\"}}]}");
        assertEquals("Hallo", ThirdPartyTranslators.translateDeepseek(http, "Hi", "en", "de", "k"));
        StandInInternet.replyWith("api.deepseek.com", "{\"choices\":[]}");
        // A Deepseek reply with no choices gives null.
        assertNull(ThirdPartyTranslators.translateDeepseek(http, "Hi", "en", "de", "k"));
    }

    @Test
    public void languageFamilyIsThePrimarySubtag() {
        // Only the primary subtag is compared, ignoring case and accepting either _ or - as the
        // separator. An empty second argument counts as the same family, but a null first argument
        // does not.
        assertTrue(TranslationLanguageHelper.isSameLanguageFamily("zh-CN", "zh-TW"));
        assertTrue(TranslationLanguageHelper.isSameLanguageFamily("zh_CN", "ZH"));
        assertTrue(TranslationLanguageHelper.isSameLanguageFamily("de", ""));
        assertFalse(TranslationLanguageHelper.isSameLanguageFamily("zh-CN", "de"));
        assertFalse(TranslationLanguageHelper.isSameLanguageFamily(null, "de"));
    }
}
