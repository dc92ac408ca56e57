/*
 * Checks that the home conversation list appends the country to a row whose name is a phone
 * number, but only after a paid sign-in. Rows with ordinary names are left alone.
 */
package com.ralmefen.watranschat.xposed.features;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.WhatsAppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h720dp-xhdpi")
public class ConversationListJobTest {
    @Test
    public void phoneNamedRowGetsCountryOnceSignedIn() throws Throwable {
        WhatsAppHost host = WhatsAppHost.start();
        host.addContact("4915112345678@s.whatsapp.net", "+49 151 12345678");
        host.addContact("14155550123@s.whatsapp.net", "Alice");
        host.openHome();
        assertNotNull(host.find("+49 151 12345678"));
        // Before sign-in, the row shows the bare number with no country suffix.
        assertNull(host.find("+49 151 12345678 · 德国"));

        MemberSignIn.paid(host, "jonas@shop.example");
        assertNotNull(host.find("+49 151 12345678 · 德国"));
        assertNotNull(host.find("Alice"));
        // A named contact gets no separator at all.
        assertNull(host.find("Alice · "));
    }
}
