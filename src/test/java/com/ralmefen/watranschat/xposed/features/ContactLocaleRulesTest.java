/*
 * Checks ContactLocaleInfo's text and phone rules without any UI. Phone numbers are normalised and
 * mapped to a country name by their calling prefix. Header text is split into a display line, a
 * locale line and a WhatsApp status. The private helpers are reached by reflection through call.
 * The @Before method fills FeatureLoader.mApp before every test.
 */
package com.ralmefen.watranschat.xposed.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralmefen.watranschat.xposed.core.FeatureLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ContactLocaleRulesTest {
    @Before
    public void app() {
        // Runs before each test, so the static field holds the Robolectric application whichever
        // test runs first.
        FeatureLoader.mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void phoneNormalisedAndLookedUpByPrefix() {
        // Spaces, brackets and dashes are ignored. +1 416 gives Canada but +1 212 gives the United
        // States, so the lookup reads past the country code into the area code.
        assertEquals("加拿大", country("+1 (416) 555-0100"));
        assertEquals("美国", country("+1 212 555 0100"));
        // +7 followed by 7xx or 6xx maps to Kazakhstan and other +7 numbers map to Russia; in the
        // same way +358 18 maps to Åland and other +358 numbers map to Finland.
        assertEquals("哈萨克斯坦", country("+7 701 123 4567"));
        assertEquals("哈萨克斯坦", country("+7 600 123 4567"));
        assertEquals("俄罗斯", country("+7 495 123 45 67"));
        assertEquals("奥兰群岛", country("+358 18 123456"));
        assertEquals("芬兰", country("+358 40 1234567"));
        // A number with no leading plus is still matched by its prefix, here 49.
        assertEquals("德国", country("4915112345678"));
        // Passing true as the second argument returns the English country name instead of the
        // Chinese one.
        assertEquals("United Kingdom", ContactLocaleInfo.resolveCountryNameByPhone("+44 7911 123456", true));
        // Too few digits after the code, or a prefix with no entry, gives null rather than a
        // guess.
        assertNull(country("+49 15"));
        assertNull(country("+999 1234567"));
    }

    @Test
    public void localeLinesRecognisedAndStripped() throws Exception {
        // A line counts as locale info when its parts look like country · language · currency ·
        // time, or when it is the English not-recognized label with surrounding spaces. Two plain
        // names joined by the separator, or text that only starts with a time, do not count.
        assertTrue(call("isLocaleInfoLine", "德国 · 德语 · EUR · 09:30:15", Boolean.class));
        assertTrue(call("isLocaleInfoLine", "United States · English · USD", Boolean.class));
        assertTrue(call("isLocaleInfoLine", " Language not recognized ", Boolean.class));
        assertFalse(call("isLocaleInfoLine", "Alice · Bob", Boolean.class));
        assertFalse(call("isLocaleInfoLine", "09:30 meeting", Boolean.class));

        // The first line is kept and a following locale line is dropped. A single line ending in "
        // · country" keeps only the part before the separator, while a suffix that is no country
        // is left in place.
        assertEquals("Alice", call("extractHeaderDisplayLine", "Alice\n加拿大 · 英语 · CAD · 14:05:09", String.class));
        assertEquals("Bob", call("extractHeaderDisplayLine", "Bob\n未识别到语言", String.class));
        assertEquals("+49 151 12345678", call("extractHeaderDisplayLine", "+49 151 12345678 · 德国", String.class));
        assertEquals("Alice · Work", call("extractHeaderDisplayLine", "Alice · Work", String.class));
        // When the whole text is a locale line, the display line is empty rather than the input.
        assertEquals("", call("extractHeaderDisplayLine", "英国 · 英语 · GBP · 22:14:41", String.class));

        // extractWaStatusFromDisplay takes the shown text and the current locale line. The status
        // is the part above the locale line, found even when the clock seconds differ (14:05:09
        // against 14:05:10).
        Method status = ContactLocaleInfo.class.getDeclaredMethod("extractWaStatusFromDisplay", String.class, String.class);
        status.setAccessible(true);
        assertEquals("online", status.invoke(null, "online\n加拿大 · 英语 · CAD · 14:05:09", "加拿大 · 英语 · CAD · 14:05:10"));
        // If the shown text is only the not-recognized label, the status is empty.
        assertEquals("", status.invoke(null, "未识别到语言", "未识别到语言"));
    }

    private static String country(String phone) {
        return ContactLocaleInfo.resolveCountryNameByPhone(phone, false);
    }

    /**
     * Works only for static methods taking one String, because invoke is given null as the
     * receiver. The result is cast to type, so a mismatched type throws ClassCastException.
     */
    private static <T> T call(String name, String arg, Class<T> type) throws Exception {
        Method m = ContactLocaleInfo.class.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        return type.cast(m.invoke(null, arg));
    }
}
