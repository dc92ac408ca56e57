/*
 * Robolectric tests for MemberAiChatPanel.Controller that reach its private fields and methods by
 * reflection. They check how server replies and user input shape the panel's UI. A MockWebServer
 * answers {} to every request, so tests can read back exactly what was sent. build saves the
 * server address before calling MemberAiChatPanel.build, and tearDown destroys the controller
 * before shutting the server down.
 */
package com.ralmefen.watranschat.membership.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmefen.watranschat.membership.SharedPreferencesHelper;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MemberAiChatPanelRulesTest {
    /**
     * Base64 image body, sent as a data URI to applyQrBlock so that ivQr gets a drawable.
     */
    private static final String QR_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private final MockWebServer server = new MockWebServer();
    private Activity activity;
    private MemberAiChatPanel.Controller panel;

    @Before
    public void setUp() throws Exception {
        // Every path gets {}, so requests never fail and tests can inspect the recorded requests.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        if (panel != null) panel.destroy();
        server.shutdown();
    }

    private void build(String address) {
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(activity);
        prefs.setAiChatServer(address);
        panel = MemberAiChatPanel.build(activity, prefs).controller;
    }

    @Test
    public void previewWithoutServerOnlyImportsTheTemplate() throws Exception {
        // A blank address counts as no server. The notice shows, every server action is disabled,
        // and only the template import still works.
        build("  ");
        assertEquals(View.VISIBLE, this.<TextView>field("tvNoServer").getVisibility());
        assertEquals("未设置服务器", this.<TextView>field("tvKvServerValue").getText().toString());
        for (String b : new String[]{"btnActivate", "btnPause", "btnRefresh", "btnRelogin", "btnSaveSchedule",
                "btnCreateProduct", "btnUpload", "btnDeleteProduct", "btnSavePrompt", "btnSaveDelay"}) {
            assertFalse(b, this.<View>field(b).isEnabled());
        }
        EditText prompt = field("etPrompt");
        String template = prompt.getText().toString();
        assertTrue(template.startsWith("你是【店铺名称】"));
        prompt.setText("");
        assertTrue(this.<View>field("btnImportTemplate").performClick());
        assertEquals(template, prompt.getText().toString());
        // Showing the panel with no server sends no request.
        panel.onPanelShown();
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void statusMessagesAreLocalised() throws Exception {
        build(null);
        // Active plus connected maps to the running message, in either order and regardless of
        // case or spacing. An unrecognised message passes through unchanged.
        assertEquals("机器人运行中，正在自动回复。", call("localizeStatusMessage", "机器人已激活，WhatsApp连接正常"));
        assertEquals("机器人运行中，正在自动回复。", call("localizeStatusMessage", "WhatsApp 已连接, 机器人 已激活"));
        assertEquals("机器人已暂停。", call("localizeStatusMessage", "机器人已停用"));
        assertEquals("机器人已启用，但 WhatsApp 未连接。", call("localizeStatusMessage", "机器人已激活，WHATSAPP断开"));
        assertEquals("Bot is warming up", call("localizeStatusMessage", "Bot is warming up"));
        // A blank message hides the status line.
        call("applyStatusBlock", new JSONObject("{\"message\":\" \"}"), new JSONObject(), true);
        assertEquals(View.GONE, this.<TextView>field("tvStatusMessage").getVisibility());
    }

    @Test
    public void whatsAppStateDecidesChipQrCardAndButtons() throws Exception {
        build(null);
        TextView chip = field("tvKvWaChip");
        View qrCard = field("cardQr");
        // The state in /status wins over /whatsapp-status, in any case.
        call("applyStatusBlock", new JSONObject("{\"isActive\":true,\"whatsappStatus\":{\"status\":\"CONNECTED\"}}"),
                new JSONObject("{\"whatsappStatus\":{\"status\":\"disconnected\"}}"), true);
        assertEquals("已连接", chip.getText().toString());
        assertEquals(View.GONE, qrCard.getVisibility());
        // A connected, active bot disables activate and enables pause.
        assertFalse(this.<View>field("btnActivate").isEnabled());
        assertTrue(this.<View>field("btnPause").isEnabled());
        // A blank state counts as absent; the nested data.whatsappStatus is read next.
        call("applyStatusBlock", new JSONObject("{\"whatsappStatus\":{\"status\":\" \"},\"schedule\":{\"nextActivation\":\" \"}}"),
                new JSONObject("{\"data\":{\"whatsappStatus\":{\"status\":\"auth_failed\"}}}"), true);
        // auth_failed shows the failure chip and the QR card. The blank nextActivation shows as
        // unset, and the bot shows as paused because isActive is absent.
        assertEquals("认证失败", chip.getText().toString());
        assertEquals(View.VISIBLE, qrCard.getVisibility());
        assertEquals("未设置", this.<TextView>field("tvKvNextValue").getText().toString());
        assertEquals("已暂停", this.<TextView>field("tvKvBotValue").getText().toString());
        assertTrue(this.<View>field("btnActivate").isEnabled());
        // An unrecognised state such as qr_pending shows as unknown but still reveals the QR card.
        call("applyStatusBlock", new JSONObject("{\"whatsappStatus\":{\"status\":\"qr_pending\"}}"), new JSONObject(), true);
        assertEquals("未知", chip.getText().toString());
        assertEquals(View.VISIBLE, qrCard.getVisibility());

        // needsRelogin true inside whatsappStatus wins over the top-level false and switches to
        // the expired hint. The data-URI image is decoded into ivQr, and the empty placeholder is
        // hidden.
        call("applyQrBlock", new JSONObject().put("qrImage", "data:image/png;base64," + QR_PNG),
                new JSONObject("{\"needsRelogin\":false,\"whatsappStatus\":{\"needsRelogin\":true}}"));
        assertEquals("二维码已失效，请重新登录。", this.<TextView>field("tvQrHintTop").getText().toString());
        assertNotNull(this.<ImageView>field("ivQr").getDrawable());
        assertEquals(View.GONE, this.<View>field("tvQrEmpty").getVisibility());
        // With no image and no relogin flag, the default hint returns, the drawable is cleared and
        // the placeholder shows.
        call("applyQrBlock", new JSONObject(), new JSONObject());
        assertEquals("二维码有效，请尽快扫描。", this.<TextView>field("tvQrHintTop").getText().toString());
        assertNull(this.<ImageView>field("ivQr").getDrawable());
        assertEquals(View.VISIBLE, this.<View>field("tvQrEmpty").getVisibility());
    }

    @Test
    public void productsMapToSpinnerPositions() throws Exception {
        build(server.url("/").toString());
        Spinner spinner = field("spinnerProducts");
        // Items with a blank or missing id, and non-object items, are dropped, leaving two
        // products after the placeholder. The label count prefers the assets array length (3) over
        // assetsCount (0) when both are present.
        JSONObject list = new JSONObject("{\"products\":[{\"id\":\"p1\",\"name\":\"茶叶\",\"assetsCount\":2},"
                + "{\"id\":\" \",\"name\":\"无编号\"},{\"name\":\"无编号\"},\"x\","
                + "{\"id\":\"p2\",\"name\":\"咖啡\",\"assetsCount\":0,\"assets\":[{},{},{}]}]}");
        call("applyProductsAndAssets", list, null);
        assertEquals(3, spinner.getCount());
        assertEquals("选择产品", spinner.getItemAtPosition(0));
        assertEquals("茶叶 (2)", spinner.getItemAtPosition(1));
        assertEquals("咖啡 (3)", spinner.getItemAtPosition(2));
        assertEquals(0, spinner.getSelectedItemPosition());

        // Position 2 selects p2. A later reload keeps that selection and fills llAssets from the
        // product passed as the second argument.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        assertEquals("p2", field("selectedProductId"));
        call("applyProductsAndAssets", list, new JSONObject("{\"product\":{\"assets\":[{\"id\":\"a1\",\"mime\":\"video/mp4\"}]}}"));
        assertEquals(2, spinner.getSelectedItemPosition());
        assertEquals(1, this.<LinearLayout>field("llAssets").getChildCount());
        assertTrue(this.<View>field("btnDeleteProduct").isEnabled());
        // Position 7 is past the end, so it clears the selection, empties the asset list and
        // disables upload.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 7, 7);
        assertNull(field("selectedProductId"));
        assertEquals(0, this.<LinearLayout>field("llAssets").getChildCount());
        assertFalse(this.<View>field("btnUpload").isEnabled());
        // A selected product no longer listed falls back to the placeholder.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        call("applyProductsAndAssets", new JSONObject("{\"products\":[]}"), null);
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test
    public void delayIsSavedAsAWholeNumberAndEmptyProductNamesAreIgnored() throws Exception {
        build(server.url("/").toString());
        EditText delay = field("etDelay");
        // Negative, non-numeric and overflowing input are all sent as 0; 99999999999 is beyond int
        // range. Surrounding spaces are trimmed before parsing.
        String[][] cases = {{"-5", "0"}, {"abc", "0"}, {"99999999999", "0"}, {" 15 ", "15"}};
        for (String[] c : cases) {
            delay.setText(c[0]);
            this.<View>field("btnSaveDelay").performClick();
            // The first request after the click must be the PUT. Any further requests are drained
            // while idling the looper, until 300 ms pass with none, so the next case starts clean.
            RecordedRequest put = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("PUT /api/settings", put.getMethod() + " " + put.getPath());
            assertEquals("{\"aiReplyDelaySeconds\":" + c[1] + "}", put.getBody().readUtf8());
            do {
                shadowOf(Looper.getMainLooper()).idle();
            } while (server.takeRequest(300, TimeUnit.MILLISECONDS) != null);
        }
        // A name of only spaces sends nothing within 500 ms.
        this.<EditText>field("etNewProduct").setText("   ");
        this.<View>field("btnCreateProduct").performClick();
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field f = MemberAiChatPanel.Controller.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(panel);
    }

    /**
     * Invokes the first declared method that matches by name and argument count. Overloads with
     * the same arity are not told apart, and thrown exceptions come wrapped in
     * InvocationTargetException.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : MemberAiChatPanel.Controller.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(panel, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
