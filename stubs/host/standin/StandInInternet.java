/*
 * Test code calls start once, then shapes the servers through the static setters. Every answer is
 * computed on MockWebServer's threads from the shared concurrent maps and sets, so a key granted
 * or a host failed takes effect on the next request. A tunnelled request is counted first. It is
 * then answered by a failing host's 500, else by a set reply, else by the per-path handler, whose
 * JSON, IO or runtime errors become a 400.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the internet the module reaches over HTTPS: the translation services (Google,
 * Google web, Bing with its Edge token, Volcengine, Yandex, DeepL, Deepseek, Volcengine Ark) and
 * the membership server api.service.example (sign-in, membership, audio transcription).
 *
 * One MockWebServer on 127.0.0.1 is the HTTPS proxy of this JVM (https.proxyHost/Port): it answers
 * CONNECT for the served hosts (403 for any other), ends TLS with a certificate from a throwaway CA
 * that names every served host, and routes the tunnelled requests on Host / :authority. The CA
 * goes into a PKCS12 trust store under target/ named by the javax.net.ssl.trustStore properties.
 * The module's URLs stay as they are.
 *
 * No served package translates or recognises speech, so answers are computed from the request:
 * a translation is the source text marked with the target language ("[zh-CN] Good morning"),
 * a transcription names the uploaded file and its size.
 */
public final class StandInInternet {

    private static final String MEMBERSHIP_HOST = "api.service.example";
    private static final List<String> HOSTS = Arrays.asList(
            "translate-pa.googleapis.com", "translate.googleapis.com", "edge.microsoft.com",
            "api-edge.cognitive.microsofttranslator.com", "translate.volcengine.com",
            "translate.yandex.net", "api.deepl.com", "api-free.deepl.com", "api.deepseek.com",
            "ark.cn-beijing.volces.com", MEMBERSHIP_HOST);
    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
    private static final String TRUST_STORE_PASSWORD = "standin";
    private static final SecureRandom RANDOM = new SecureRandom();
    // "... into Chinese (China) (zh-CN). ..." in the chat system prompt: the language asked for
    private static final Pattern CHAT_TARGET = Pattern.compile("into (.+?)\\.(?:\\s|$)");
    private static final Pattern DISPOSITION_FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private static MockWebServer server;
    private static final Set<String> failingHosts = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> replies = new ConcurrentHashMap<>();
    private static final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private static final Set<String> deepLKeys = ConcurrentHashMap.newKeySet();
    private static final Set<String> edgeTokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> loginTokens = new ConcurrentHashMap<>(); // token -> email

    private static final class Account {
        String password;
        String plan;
        long expiresAt;
        String audioKey;
        String deepseekKey;
        String volcDeepseekKey;

        boolean paid() {
            return expiresAt > System.currentTimeMillis();
        }
    }

    private StandInInternet() {
    }

    /** Starts the proxy and points this JVM at it; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HeldCertificate ca = new HeldCertificate.Builder()
                    .certificateAuthority(0)
                    .commonName("Stand-in Internet CA")
                    .build();
            HeldCertificate.Builder leaf = new HeldCertificate.Builder()
                    .commonName("stand-in internet")
                    .signedBy(ca);
            for (String host : HOSTS) {
                leaf.addSubjectAlternativeName(host);
            }
            HandshakeCertificates serverCerts = new HandshakeCertificates.Builder()
                    .heldCertificate(leaf.build(), ca.certificate())
                    .build();
            // Builds the JDK TLS server's state now, before Robolectric puts Conscrypt first
            // among the providers (after that the JDK engine can't be set up).
            serverCerts.sslContext().createSSLEngine();

            MockWebServer proxy = new MockWebServer();
            proxy.useHttps(serverCerts.sslSocketFactory(), true);
            proxy.setDispatcher(new Router());
            proxy.start(InetAddress.getByName("127.0.0.1"), 0);

            File trustStore = new File("target", "standin-internet-ca.p12").getAbsoluteFile();
            trustStore.getParentFile().mkdirs();
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            ks.load(null, null);
            ks.setCertificateEntry("standin-ca", ca.certificate());
            try (OutputStream out = new FileOutputStream(trustStore)) {
                ks.store(out, TRUST_STORE_PASSWORD.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
            server = proxy;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in internet did not start", e);
        }
    }

    /** DeepL accepts this key from now on (":fx" keys on api-free.deepl.com, others on api.deepl.com). */
    public static void acceptDeepLKey(String key) {
        deepLKeys.add(key);
    }

    /**
     * The only way an account becomes paid: plan until now + days (days <= 0 gives an expired
     * account). Issues an audio key, and the Deepseek and Ark keys for plan "pro". Creates the
     * account if that email never signed in; its first sign-in then sets the password.
     */
    public static void grantMembership(String email, String plan, int days) {
        Account a = accounts.computeIfAbsent(email, e -> new Account());
        a.plan = plan;
        a.expiresAt = System.currentTimeMillis() + days * DAY_MS;
        a.audioKey = "aud-" + randomHex();
        boolean pro = "pro".equals(plan);
        a.deepseekKey = pro ? "sk-" + randomHex() : null;
        a.volcDeepseekKey = pro ? "ark-" + randomHex() : null;
    }

    /** Every request to this host answers 500 until reset(). */
    public static void failHost(String host) {
        failingHosts.add(host);
    }

    /** Every request to this host answers 200 with this JSON until reset(): other reply shapes. */
    public static void replyWith(String host, String json) {
        replies.put(host, json);
    }

    /** How many requests have reached this host (tunnels not counted) since the start. */
    public static int requestCount(String host) {
        return requests.getOrDefault(host, 0);
    }

    /**
     * Forgets accounts, sign-ins, DeepL keys, failing hosts and set replies; the proxy keeps running. Edge
     * tokens stay valid, since the module keeps its token for 9 minutes.
     */
    public static void reset() {
        failingHosts.clear();
        replies.clear();
        deepLKeys.clear();
        accounts.clear();
        loginTokens.clear();
    }

    private static final class Router extends Dispatcher {
        // Without this MockWebServer answers CONNECT but never switches the tunnel to TLS.
        @Override
        public MockResponse peek() {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if ("CONNECT".equals(request.getMethod())) {
                // request line "CONNECT host:443 HTTP/1.1"
                String target = request.getRequestLine().split(" ")[1];
                return HOSTS.contains(stripPort(target))
                        ? new MockResponse()
                        : new MockResponse().setResponseCode(403);
            }
            String authority = request.getHeader(":authority");
            String host = stripPort(authority != null ? authority : request.getHeader("Host"));
            requests.merge(host, 1, Integer::sum);
            if (failingHosts.contains(host)) {
                return new MockResponse().setResponseCode(500).setBody("stand-in failure of " + host);
            }
            if (replies.containsKey(host)) {
                return json(200, replies.get(host));
            }
            try {
                return route(host, request);
            } catch (JSONException | IOException | RuntimeException e) {
                return json(400, message("bad request: " + e.getMessage()));
            }
        }
    }

    private static MockResponse route(String host, RecordedRequest r) throws JSONException, IOException {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        String method = r.getMethod();
        switch (host + path) {
            case "translate.googleapis.com/translate_a/single": {
                // [[[translation, source, ...]], null, detected source]
                String tl = url.queryParameter("tl");
                String q = url.queryParameter("q");
                JSONArray segment = new JSONArray().put(mark(tl, q)).put(q);
                return json(200, new JSONArray().put(new JSONArray().put(segment))
                        .put(JSONObject.NULL).put(url.queryParameter("sl")).toString());
            }
            case "translate-pa.googleapis.com/v1/translateHtml": {
                // request [[[html...], source, target], "wt_lib"] -> [[translated html...]]
                JSONArray query = new JSONArray(r.getBody().readUtf8()).getJSONArray(0);
                JSONArray texts = query.getJSONArray(0);
                String target = query.getString(2);
                JSONArray out = new JSONArray();
                for (int i = 0; i < texts.length(); i++) {
                    out.put(mark(target, texts.getString(i)));
                }
                return json(200, new JSONArray().put(out).toString());
            }
            case "edge.microsoft.com/translate/auth": {
                // Tokens here are random strings that stay valid for the life of the process,
                // unlike the service's tokens, which expire after some minutes.
                String token = "edge-" + randomHex();
                edgeTokens.add(token);
                return new MockResponse().setHeader("Content-Type", "text/plain").setBody(token);
            }
            case "api-edge.cognitive.microsofttranslator.com/translate": {
                if (!edgeTokens.contains(bearer(r))) {
                    return json(401, new JSONObject().put("error", new JSONObject()
                            .put("code", 401000).put("message", "invalid token")).toString());
                }
                // The from and api-version parameters are ignored, and no detectedLanguage is
                // returned when from is absent, as the live service would return it.
                String to = url.queryParameter("to");
                JSONArray items = new JSONArray(r.getBody().readUtf8());
                JSONArray out = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    String text = items.getJSONObject(i).getString("Text");
                    out.put(new JSONObject().put("translations", new JSONArray()
                            .put(new JSONObject().put("text", mark(to, text)).put("to", to))));
                }
                return json(200, out.toString());
            }
            case "translate.volcengine.com/crx/translate/v1/": {
                JSONObject body = new JSONObject(r.getBody().readUtf8());
                return json(200, new JSONObject().put("translation",
                        mark(body.getString("target_language"), body.getString("text"))).toString());
            }
            case "translate.yandex.net/api/v1/tr.json/translate": {
                // form lang=target or source-target, text=...
                HttpUrl form = formOf(r);
                String lang = form.queryParameter("lang");
                String target = lang.substring(lang.lastIndexOf('-') + 1);
                return json(200, new JSONObject().put("code", 200).put("lang", lang)
                        .put("text", new JSONArray().put(mark(target, form.queryParameter("text"))))
                        .toString());
            }
            case "api.deepl.com/v2/translate":
            case "api-free.deepl.com/v2/translate":
                return deepL(host, r);
            case "api.deepseek.com/chat/completions":
                return chat(r, accountKeyHolder(bearer(r), true));
            case "ark.cn-beijing.volces.com/api/v3/chat/completions":
                return chat(r, accountKeyHolder(bearer(r), false));
            case MEMBERSHIP_HOST + "/api/auth/login":
                if ("POST".equals(method)) return login(r);
                break;
            case MEMBERSHIP_HOST + "/api/membership":
                if ("GET".equals(method)) return membership(r);
                break;
            case MEMBERSHIP_HOST + "/api/audio/transcriptions":
                if ("POST".equals(method)) return transcribe(r);
                break;
            default:
                break;
        }
        return json(404, message("no such path: " + method + " " + path));
    }

    private static MockResponse deepL(String host, RecordedRequest r) throws JSONException {
        String auth = r.getHeader("Authorization");
        String key = auth != null && auth.startsWith("DeepL-Auth-Key ") ? auth.substring(15).trim() : "";
        if (!deepLKeys.contains(key)) {
            return json(403, message("Authorization failed. Please supply a valid auth_key parameter."));
        }
        if (key.endsWith(":fx") != host.equals("api-free.deepl.com")) {
            return json(403, message("Wrong endpoint. Use " + (key.endsWith(":fx") ? "https://api-free.deepl.com" : "https://api.deepl.com")));
        }
        JSONObject body = new JSONObject(r.getBody().readUtf8());
        JSONArray texts = body.getJSONArray("text");
        String target = body.getString("target_lang");
        JSONArray out = new JSONArray();
        for (int i = 0; i < texts.length(); i++) {
            // The live API puts detected_source_language beside each text; it is left out here,
            // and source_lang and other body options are ignored.
            out.put(new JSONObject().put("text", mark(target, texts.getString(i))));
        }
        return json(200, new JSONObject().put("translations", out).toString());
    }

    /** OpenAI-style chat completion: the last user message translated into the language the system prompt names. */
    private static MockResponse chat(RecordedRequest r, Account holder) throws JSONException {
        if (holder == null) {
            return json(401, new JSONObject().put("error", new JSONObject()
                    .put("message", "Authentication Fails, your api key is invalid")
                    .put("type", "authentication_error")).toString());
        }
        JSONObject body = new JSONObject(r.getBody().readUtf8());
        JSONArray messages = body.getJSONArray("messages");
        String system = "";
        String text = "";
        // Only the last system and last user message count, earlier turns are dropped, and the
        // reply has no id, created time or usage counts, which OpenAI-style chat APIs return with
        // each completion.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("system".equals(m.optString("role"))) system = m.optString("content");
            if ("user".equals(m.optString("role"))) text = m.optString("content");
        }
        Matcher into = CHAT_TARGET.matcher(system);
        String target = into.find() ? languageCode(into.group(1)) : "?";
        JSONObject message = new JSONObject().put("role", "assistant").put("content", mark(target, text));
        return json(200, new JSONObject()
                .put("object", "chat.completion")
                .put("model", body.optString("model"))
                .put("choices", new JSONArray().put(new JSONObject()
                        .put("index", 0).put("message", message).put("finish_reason", "stop")))
                .toString());
    }

    /** "Chinese (China) (zh-CN)" -> "zh-CN": the last parenthesised part, else the whole name. */
    private static String languageCode(String described) {
        int open = described.lastIndexOf('(');
        int close = described.lastIndexOf(')');
        return open >= 0 && close > open ? described.substring(open + 1, close) : described.trim();
    }

    // --- membership server

    private static MockResponse login(RecordedRequest r) throws JSONException {
        JSONObject body = new JSONObject(r.getBody().readUtf8());
        String email = body.optString("email", "").trim();
        String password = body.optString("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            return json(401, message("请输入邮箱和密码"));
        }
        Account a = accounts.computeIfAbsent(email, e -> new Account());
        synchronized (a) {
            if (a.password == null) {
                a.password = password; // first sign-in registers the email
            } else if (!a.password.equals(password)) {
                return json(401, message("邮箱或密码错误"));
            }
        }
        String token = "tok-" + randomHex();
        loginTokens.put(token, email);
        JSONObject reply = membershipJson(a).put("token", token).put("email", email);
        return json(200, reply.toString());
    }

    private static MockResponse membership(RecordedRequest r) throws JSONException {
        String email = loginTokens.get(bearer(r));
        if (email == null) {
            return json(401, message("登录已失效，请重新登录"));
        }
        return json(200, membershipJson(accounts.get(email)).toString());
    }

    /** {membership: {plan, expiresAt}, keys: {...}}; unpaid: no plan, expiresAt 0, no keys. */
    private static JSONObject membershipJson(Account a) throws JSONException {
        JSONObject membership = new JSONObject();
        JSONObject keys = new JSONObject();
        if (a.plan != null) {
            membership.put("plan", a.plan);
            membership.put("expiresAt", a.expiresAt);
        } else {
            membership.put("expiresAt", 0L);
        }
        if (a.paid()) {
            keys.putOpt("audioTranscription", a.audioKey);
            keys.putOpt("deepseek", a.deepseekKey);
            keys.putOpt("volcDeepseek", a.volcDeepseekKey);
        }
        return new JSONObject().put("membership", membership).put("keys", keys);
    }

    private static MockResponse transcribe(RecordedRequest r) throws IOException, JSONException {
        String key = bearer(r);
        boolean issued = false;
        for (Account a : accounts.values()) {
            issued |= a.paid() && key.equals(a.audioKey);
        }
        if (!issued) {
            return json(401, message("语音识别密钥无效或会员已过期"));
        }
        String boundary = MediaType.parse(r.getHeader("Content-Type")).parameter("boundary");
        try (MultipartReader reader = new MultipartReader(r.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                Matcher name = DISPOSITION_NAME.matcher(disposition);
                if (name.find() && name.group(1).equals("file")) {
                    Matcher file = DISPOSITION_FILENAME.matcher(disposition);
                    String fileName = file.find() ? file.group(1) : "";
                    long size = part.body().readByteString().size();
                    return json(200, new JSONObject()
                            .put("text", "[transcript] " + fileName + ", " + size + " bytes").toString());
                }
            }
        }
        return json(400, message("缺少 file"));
    }

    // --- helpers

    /** A Deepseek (api.deepseek.com) or Ark key issued to a paid account, else null. */
    private static Account accountKeyHolder(String key, boolean deepseek) {
        for (Account a : accounts.values()) {
            String issued = deepseek ? a.deepseekKey : a.volcDeepseekKey;
            if (a.paid() && key.equals(issued)) {
                return a;
            }
        }
        return null;
    }

    private static String mark(String target, String text) {
        return "[" + target + "] " + text;
    }

    private static String bearer(RecordedRequest r) {
        String auth = r.getHeader("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    /** A form-urlencoded body read as a query, so its fields decode like query parameters. */
    private static HttpUrl formOf(RecordedRequest r) {
        return HttpUrl.get("http://form/?" + r.getBody().readUtf8());
    }

    private static String stripPort(String authority) {
        if (authority == null) return "";
        int colon = authority.lastIndexOf(':');
        return colon >= 0 ? authority.substring(0, colon) : authority;
    }

    /** {"message": text}, the error body both stand-in servers answer with. */
    static String message(String text) {
        try {
            return new JSONObject().put("message", text).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body);
    }

    private static String randomHex() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
