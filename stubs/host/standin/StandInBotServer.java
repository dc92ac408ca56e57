package standin;

import static standin.StandInInternet.json;
import static standin.StandInInternet.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the AI chat-bot server (the service that drives a WhatsApp account for the bot),
 * serving exactly what MemberAiChatPanel calls, over plain HTTP on 127.0.0.1 with in-memory
 * state: bot state, WhatsApp link state with its QR code, settings, products and their assets.
 * No WhatsApp account is driven: a test marks the link with setWhatsAppLinked, and the QR image
 * is a QR-like PNG drawn from the pending session id, not a scannable code.
 */
public final class StandInBotServer {

    private static final Pattern PRODUCT = Pattern.compile("/api/products/([^/]+)");
    private static final Pattern PRODUCT_ASSETS = Pattern.compile("/api/products/([^/]+)/assets");
    private static final Pattern PRODUCT_ASSET = Pattern.compile("/api/products/([^/]+)/assets/([^/]+)");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)");
    private static final Pattern DISPOSITION_FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final MockWebServer server = new MockWebServer();
    private boolean active;
    private boolean linked;
    private boolean lostLink; // linked once, then dropped: WhatsApp needs a new scan
    private String session = UUID.randomUUID().toString();
    private final JSONObject settings = new JSONObject();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private int nextId = 1;

    private static final class Product {
        final String id;
        final String name;
        final Map<String, Asset> assets = new LinkedHashMap<>();

        Product(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final class Asset {
        final String id;
        final String name;
        final String mime;
        final byte[] bytes;

        Asset(String id, String name, String mime, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    private StandInBotServer() throws JSONException {
        settings.put("schedule", new JSONObject()
                .put("enabled", false).put("activateTime", "").put("deactivateTime", ""));
        settings.put("customPrompt", "");
        settings.put("aiReplyDelaySeconds", 0);
    }

    /** A new server with a paused bot and WhatsApp not linked (a QR waiting to be scanned). */
    public static StandInBotServer start() {
        try {
            StandInBotServer bot = new StandInBotServer();
            bot.server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    synchronized (bot) {
                        try {
                            return bot.route(request);
                        } catch (JSONException | IOException | RuntimeException e) {
                            return json(400, message("请求无效：" + e.getMessage()));
                        }
                    }
                }
            });
            bot.server.start(InetAddress.getByName("127.0.0.1"), 0);
            return bot;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in bot server did not start", e);
        }
    }

    /** The address to enter as the member center's bot server, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Marks the bot's WhatsApp account as linked (QR scanned) or as having lost its link. */
    public synchronized void setWhatsAppLinked(boolean linked) {
        if (this.linked && !linked) {
            lostLink = true;
            session = UUID.randomUUID().toString();
        }
        if (linked) {
            lostLink = false;
        }
        this.linked = linked;
    }

    /** How many requests the panel has made so far (polling shows as a growing count). */
    public int requestCount() {
        return server.getRequestCount();
    }

    /** Stops answering: connections are refused from now on. */
    public void stop() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private MockResponse route(RecordedRequest r) throws JSONException, IOException {
        String path = r.getRequestUrl().encodedPath();
        String method = r.getMethod();
        Matcher m;
        if (path.equals("/status") && method.equals("GET")) {
            return json(200, status().toString());
        }
        if (path.equals("/whatsapp-status") && method.equals("GET")) {
            return json(200, new JSONObject().put("whatsappStatus", whatsAppStatus()).toString());
        }
        if (path.equals("/api/qr") && method.equals("GET")) {
            JSONObject qr = new JSONObject();
            if (!linked) qr.put("qrImage", "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng()));
            return json(200, qr.toString());
        }
        if (path.equals("/api/settings") && method.equals("GET")) {
            return json(200, settings.toString());
        }
        if (path.equals("/api/settings") && method.equals("PUT")) {
            // merges the keys sent; the others keep their values
            JSONObject body = new JSONObject(r.getBody().readUtf8());
            for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                String key = it.next();
                settings.put(key, body.get(key));
            }
            return json(200, new JSONObject().put("success", true).put("settings", settings).toString());
        }
        if (path.equals("/activate") && method.equals("POST")) {
            active = true;
            return json(200, new JSONObject().put("success", true).put("isActive", true).toString());
        }
        if (path.equals("/pause") && method.equals("POST")) {
            active = false;
            return json(200, new JSONObject().put("success", true).put("isActive", false).toString());
        }
        if (path.equals("/relogin") && method.equals("POST")) {
            // drops the WhatsApp session and offers a fresh QR code
            linked = false;
            lostLink = false;
            session = UUID.randomUUID().toString();
            return json(200, new JSONObject().put("success", true).toString());
        }
        if (path.equals("/api/products") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Product p : products.values()) {
                list.put(new JSONObject().put("id", p.id).put("name", p.name).put("assetsCount", p.assets.size()));
            }
            return json(200, new JSONObject().put("products", list).toString());
        }
        if (path.equals("/api/products") && method.equals("POST")) {
            String name = new JSONObject(r.getBody().readUtf8()).optString("name", "").trim();
            if (name.isEmpty()) {
                return json(400, message("产品名称不能为空"));
            }
            Product p = new Product("p" + nextId++, name);
            products.put(p.id, p);
            return json(201, new JSONObject().put("product", productJson(p)).toString());
        }
        if ((m = PRODUCT.matcher(path)).matches()) {
            Product p = products.get(m.group(1));
            if (p == null) return json(404, message("产品不存在"));
            if (method.equals("GET")) {
                return json(200, new JSONObject().put("product", productJson(p)).toString());
            }
            if (method.equals("DELETE")) {
                products.remove(p.id);
                return json(200, new JSONObject().put("success", true).toString());
            }
        }
        if ((m = PRODUCT_ASSETS.matcher(path)).matches() && method.equals("POST")) {
            Product p = products.get(m.group(1));
            if (p == null) return json(404, message("产品不存在"));
            return json(201, new JSONObject().put("assets", upload(p, r)).toString());
        }
        if ((m = PRODUCT_ASSET.matcher(path)).matches() && method.equals("DELETE")) {
            Product p = products.get(m.group(1));
            if (p == null || p.assets.remove(m.group(2)) == null) return json(404, message("素材不存在"));
            return json(200, new JSONObject().put("success", true).toString());
        }
        if ((m = FILE.matcher(path)).matches() && method.equals("GET")) {
            for (Product p : products.values()) {
                Asset a = p.assets.get(m.group(1));
                if (a != null) {
                    return new MockResponse().setHeader("Content-Type", a.mime).setBody(new Buffer().write(a.bytes));
                }
            }
            return json(404, message("文件不存在"));
        }
        return json(404, message("没有这个接口：" + method + " " + path));
    }

    private JSONObject status() throws JSONException {
        JSONObject schedule = settings.getJSONObject("schedule");
        JSONObject s = new JSONObject()
                .put("isActive", active)
                .put("whatsappStatus", whatsAppStatus())
                .put("schedule", new JSONObject().put("enabled", schedule.optBoolean("enabled"))
                        .put("nextActivation", nextActivation(schedule)));
        String wa = linked ? "WhatsApp连接正常" : "WhatsApp未连接";
        s.put("message", active ? "机器人已激活，" + wa : "机器人已暂停");
        return s;
    }

    private JSONObject whatsAppStatus() throws JSONException {
        return new JSONObject()
                .put("status", linked ? "connected" : lostLink ? "disconnected" : "connecting")
                .put("needsRelogin", lostLink);
    }

    /** The next time the schedule switches the bot on, "yyyy-MM-dd HH:mm"; "" when there is none. */
    private String nextActivation(JSONObject schedule) {
        String at = schedule.optString("activateTime", "");
        if (!schedule.optBoolean("enabled") || !at.matches("\\d{1,2}:\\d{2}")) {
            return "";
        }
        String[] hm = at.split(":");
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = now.toLocalDate().atTime(LocalTime.of(Integer.parseInt(hm[0]), Integer.parseInt(hm[1])));
        if (!next.isAfter(now)) next = next.plusDays(1);
        return next.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private JSONObject productJson(Product p) throws JSONException {
        JSONArray assets = new JSONArray();
        for (Asset a : p.assets.values()) {
            assets.put(assetJson(a));
        }
        return new JSONObject().put("id", p.id).put("name", p.name)
                .put("assetsCount", p.assets.size()).put("assets", assets);
    }

    private static JSONObject assetJson(Asset a) throws JSONException {
        return new JSONObject().put("id", a.id).put("name", a.name).put("mime", a.mime)
                .put("size", a.bytes.length).put("url", "/files/" + a.id);
    }

    /** Stores every "files" part of the multipart body as an asset of the product. */
    private JSONArray upload(Product p, RecordedRequest r) throws IOException, JSONException {
        JSONArray added = new JSONArray();
        String boundary = MediaType.parse(r.getHeader("Content-Type")).parameter("boundary");
        try (MultipartReader reader = new MultipartReader(r.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                Matcher name = DISPOSITION_NAME.matcher(disposition);
                if (!name.find() || !name.group(1).equals("files")) continue;
                Matcher file = DISPOSITION_FILENAME.matcher(disposition);
                String type = part.headers().get("Content-Type");
                Asset a = new Asset("a" + nextId++, file.find() ? file.group(1) : "",
                        type != null ? type : "application/octet-stream", part.body().readByteArray());
                p.assets.put(a.id, a);
                added.put(assetJson(a));
            }
        }
        return added;
    }

    /**
     * A 25x25-module QR-like picture: the three finder squares, and the rest drawn from the
     * SHA-256 of the pending session id, so each new session shows a different code.
     */
    private byte[] qrPng() throws IOException {
        int n = 25, scale = 8, quiet = 4, size = (n + 2 * quiet) * scale;
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(session.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        boolean[][] dark = new boolean[n][n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                int bit = y * n + x;
                dark[y][x] = ((hash[(bit / 8) % hash.length] >> (bit % 8)) & 1) == 1;
            }
        }
        int[][] corners = {{0, 0}, {n - 7, 0}, {0, n - 7}};
        for (int[] c : corners) {
            for (int y = -1; y <= 7; y++) {
                for (int x = -1; x <= 7; x++) {
                    int px = c[0] + x, py = c[1] + y;
                    if (px < 0 || py < 0 || px >= n || py >= n) continue;
                    boolean ring = x == 0 || x == 6 || y == 0 || y == 6;
                    boolean core = x >= 2 && x <= 4 && y >= 2 && y <= 4;
                    dark[py][px] = x >= 0 && x <= 6 && y >= 0 && y <= 6 && (ring || core);
                }
            }
        }
        // 8-bit greyscale rows, each led by filter byte 0
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int py = 0; py < size; py++) {
            raw.write(0);
            for (int px = 0; px < size; px++) {
                int mx = px / scale - quiet, my = py / scale - quiet;
                boolean on = mx >= 0 && my >= 0 && mx < n && my < n && dark[my][mx];
                raw.write(on ? 0 : 255);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        }
        Buffer png = new Buffer().write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new Buffer().writeInt(size).writeInt(size).writeByte(8).writeByte(0)
                .writeByte(0).writeByte(0).writeByte(0).readByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.readByteArray();
    }

    private static void chunk(Buffer png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.writeInt(data.length).writeUtf8(type).write(data).writeInt((int) crc.getValue());
    }
}
