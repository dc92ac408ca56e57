/*
 * Checks how AiChatClient normalises server addresses and resolves asset URLs. Also checks how its
 * HTTP calls turn error statuses and bad bodies into IOException messages, using responses queued
 * on a MockWebServer.
 */
package com.ralmefen.watranschat.membership.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AiChatClientTest {

    @Test
    public void serverAddressIsNormalisedAndAssetUrlsResolved() {
        assertEquals("", AiChatClient.normalizeBaseUrl(null));
        assertEquals("", AiChatClient.normalizeBaseUrl("   "));
        assertEquals("http://192.168.1.5:3000", AiChatClient.normalizeBaseUrl(" 192.168.1.5:3000// "));
        assertEquals("https://bot.example", AiChatClient.normalizeBaseUrl("https://bot.example/"));

        AiChatClient client = new AiChatClient("http://127.0.0.1:3000");
        // An absolute URL is only trimmed and keeps its case. Relative paths, with or without a
        // leading slash, are joined to the base with exactly one slash.
        assertEquals("HTTPS://cdn.example/a.png", client.resolveAssetUrl(" HTTPS://cdn.example/a.png"));
        assertEquals("http://127.0.0.1:3000/files/a1", client.resolveAssetUrl("/files/a1"));
        assertEquals("http://127.0.0.1:3000/files/a1", client.resolveAssetUrl("files/a1"));
    }

    @Test
    public void errorsNameTheStatusAndTheServersMessage() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer serves these in enqueue order, and each call below uses up one
            // response. Errors name the status plus the JSON "message" or "error" field, or the
            // raw body when it is not JSON.
            server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"message\":\"产品不存在\"}"));
            server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"error\":\"boom\"}"));
            server.enqueue(new MockResponse().setResponseCode(502).setBody("Bad gateway page"));
            server.enqueue(new MockResponse().setResponseCode(204));
            server.enqueue(new MockResponse().setBody("<html>"));
            server.start();
            AiChatClient client = new AiChatClient(AiChatClient.normalizeBaseUrl(server.url("/").toString()));
            assertFails("HTTP 404: 产品不存在", () -> client.get("/api/products/x"));
            assertFails("HTTP 500: boom", () -> client.post("/activate"));
            assertFails("HTTP 502: Bad gateway page", () -> client.delete("/api/products/x"));
            // A 204 with no body gives an empty result instead of an error.
            assertEquals(0, client.post("/pause").length());
            // A 200 with a non-JSON body fails and names the path, so the relative "status" is
            // reported as /status.
            assertFails("Invalid JSON from /status", () -> client.get("status"));
        }
    }

    /**
     * Passes only when the call throws IOException with exactly this message; other exceptions
     * propagate and fail the test.
     */
    private static void assertFails(String message, AiChatPanelCall call) {
        try {
            call.run();
            fail("expected " + message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Lets the lambdas above throw the checked IOException, which Runnable would not allow.
     */
    private interface AiChatPanelCall {
        void run() throws IOException;
    }
}
