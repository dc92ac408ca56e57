/*
 * Runs TranslationPreferenceStore and TranslationLanguageHelper against the app's real
 * SharedPreferences. Per-contact preferences are saved, read, replaced, corrupted and cleared, and
 * the outgoing language and engine are resolved from them. Everything runs in one test, in order,
 * because each assertion depends on what earlier saves left in storage.
 */
package com.ralmefen.watranschat.xposed.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralmefen.watranschat.membership.SharedPreferencesHelper;
import com.ralmefen.watranschat.xposed.core.FeatureLoader;
import com.ralmefen.watranschat.xposed.core.components.FMessageWpp;
import com.ralmefen.watranschat.xposed.utils.TranslationEngine;
import com.ralmefen.watranschat.xposed.utils.TranslationLanguageHelper;
import com.ralmefen.watranschat.xposed.utils.TranslationPreferenceStore;
import com.ralmefen.watranschat.xposed.utils.TranslationPreferenceStore.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactPreferenceRulesTest {
    @Test
    public void storeDefaultsSkipAndOutgoingChoice() {
        // Set first; the direct SharedPreferences write further down also goes through this
        // application.
        FeatureLoader.mApp = RuntimeEnvironment.getApplication();
        FMessageWpp.UserJid ana = new FMessageWpp.UserJid("34600111222@s.whatsapp.net");
        FMessageWpp.UserJid bo = new FMessageWpp.UserJid("34600333444@s.whatsapp.net");

        // A contact with nothing saved yields defaults: empty language, AUTO engine and no skip.
        // hasSavedPreference stays false for it.
        Preference none = TranslationPreferenceStore.getPreference(ana);
        assertFalse(TranslationPreferenceStore.hasSavedPreference(ana));
        assertEquals("", none.language());
        assertEquals(TranslationEngine.AUTO, none.engine());
        assertFalse(none.skipTranslation());

        // A skip preference counts as saved even with an empty language, and the outgoing target
        // language then resolves to an empty string.
        TranslationPreferenceStore.save(ana, new Preference("", TranslationEngine.AUTO, true));
        assertTrue(TranslationPreferenceStore.hasSavedPreference(ana));
        assertEquals("", TranslationLanguageHelper.resolveOutgoingTargetLanguage(ana));

        // A later save replaces the earlier one for the same contact and does not affect the
        // second contact.
        TranslationPreferenceStore.save(ana, new Preference("es", TranslationEngine.VOLC, false));
        assertEquals("es", TranslationLanguageHelper.resolveOutgoingTargetLanguage(ana));
        assertEquals(TranslationEngine.VOLC, TranslationLanguageHelper.resolveOutgoingEngine(ana));
        assertFalse(TranslationPreferenceStore.hasSavedPreference(bo));

        // With the contact's engine left at AUTO, the outgoing engine falls back to the global
        // engine, here BING.
        new SharedPreferencesHelper(FeatureLoader.mApp).setGlobalEngine(TranslationEngine.BING.name());
        TranslationPreferenceStore.save(bo, new Preference("fr", TranslationEngine.AUTO, false));
        assertEquals(TranslationEngine.BING, TranslationLanguageHelper.resolveOutgoingEngine(bo));

        // Writes raw JSON under the contact's raw JID string in watranschat_contact_prefs. The
        // store reads from there, so an unknown engine name comes back as AUTO while the language
        // is kept.
        FeatureLoader.mApp.getSharedPreferences("watranschat_contact_prefs", Context.MODE_PRIVATE).edit()
                .putString(bo.getUserRawString(), "{\"language\":\"fr\",\"engine\":\"NOPE\"}").commit();
        assertEquals(TranslationEngine.AUTO, TranslationPreferenceStore.getPreference(bo).engine());
        assertEquals("fr", TranslationPreferenceStore.getPreference(bo).language());

        // clear removes the entry, so the contact is back to the defaults.
        TranslationPreferenceStore.clear(ana);
        assertFalse(TranslationPreferenceStore.hasSavedPreference(ana));
        assertEquals("", TranslationPreferenceStore.getPreference(ana).language());
    }
}
