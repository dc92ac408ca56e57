package com.ralmefen.watranschat.membership.ai;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.robv.android.xposed.XposedBridge;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * AI 聊天机器人服务器的 JSON 客户端。所有方法都是同步阻塞的，调用方负责放到后台线程。
 */
public final class AiChatClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** 所有面板共用一个连接池；上传素材可能很大，写超时放宽 */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .build();

    private final String base;

    /** base 应为 {@link #normalizeBaseUrl(String)} 的结果 */
    public AiChatClient(String base) {
        this.base = base;
    }

    /**
     * 用户输入的服务器地址规范化："" 表示未配置；没有协议时补 http://；去掉结尾的斜杠。
     * 例："192.168.1.5:3000/" → "http://192.168.1.5:3000"。
     */
    public static String normalizeBaseUrl(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        if (!s.contains("://")) s = "http://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public JSONObject get(String path) throws IOException {
        return execute(new Request.Builder().url(url(path)).get().build());
    }

    public JSONObject post(String path) throws IOException {
        return post(path, new JSONObject());
    }

    public JSONObject post(String path, JSONObject body) throws IOException {
        return execute(new Request.Builder().url(url(path))
                .post(RequestBody.create(body.toString(), JSON)).build());
    }

    public JSONObject put(String path, JSONObject body) throws IOException {
        return execute(new Request.Builder().url(url(path))
                .put(RequestBody.create(body.toString(), JSON)).build());
    }

    public JSONObject delete(String path) throws IOException {
        return execute(new Request.Builder().url(url(path)).delete().build());
    }

    /** 服务器给的素材/二维码地址可能是相对路径，此时拼在服务器地址后面 */
    public String resolveAssetUrl(String pathOrUrl) {
        String s = pathOrUrl == null ? "" : pathOrUrl.trim();
        String lower = s.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) return s;
        return url(s);
    }

    /**
     * 一次 multipart POST 上传多个文件到 /api/products/<id>/assets，每个文件一个 files 部分，
     * 文件名与类型取自内容提供者。文件内容边读边发，不整块读进内存。
     */
    public JSONObject uploadProductAssets(Activity activity, String productId, List<Uri> uris)
            throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Uri uri : uris) {
            String type = resolver.getType(uri);
            if (TextUtils.isEmpty(type)) type = "application/octet-stream";
            mb.addFormDataPart("files", displayName(resolver, uri),
                    new UriRequestBody(resolver, uri, MediaType.get(type)));
        }
        XposedBridge.log("[AiChatClient] uploading " + uris.size() + " file(s) to product " + productId);
        return execute(new Request.Builder()
                .url(url("/api/products/" + productId + "/assets"))
                .post(mb.build())
                .build());
    }

    private String url(String path) {
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * 非 2xx 抛出带状态码和服务器消息的 IOException；空响应体按空对象处理。
     */
    private static JSONObject execute(Request request) throws IOException {
        try (Response resp = HTTP.newCall(request).execute()) {
            ResponseBody rb = resp.body();
            String text = rb != null ? rb.string() : "";
            if (!resp.isSuccessful()) {
                throw new IOException("HTTP " + resp.code() + ": " + serverMessage(text, resp.message()));
            }
            if (text.trim().isEmpty()) return new JSONObject();
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("Invalid JSON from " + request.url().encodedPath());
            }
        }
    }

    /** 服务器错误体通常是 {message} 或 {error}；不是 JSON 时用原文 */
    private static String serverMessage(String body, String fallback) {
        String trimmed = body.trim();
        if (trimmed.isEmpty()) return fallback;
        try {
            JSONObject o = new JSONObject(trimmed);
            String msg = o.optString("message", "");
            if (msg.isEmpty()) msg = o.optString("error", "");
            return msg.isEmpty() ? trimmed : msg;
        } catch (JSONException e) {
            return trimmed;
        }
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                if (!TextUtils.isEmpty(name)) return name;
            }
        } catch (Exception ignored) {
            // 有的提供者不支持查询，退回到路径的最后一段
        }
        String last = uri.getLastPathSegment();
        return TextUtils.isEmpty(last) ? "file" : last;
    }

    /** 发送时才打开输入流，把内容直接写进请求 */
    private static final class UriRequestBody extends RequestBody {
        private final ContentResolver resolver;
        private final Uri uri;
        private final MediaType type;

        UriRequestBody(ContentResolver resolver, Uri uri, MediaType type) {
            this.resolver = resolver;
            this.uri = uri;
            this.type = type;
        }

        @Override
        public MediaType contentType() {
            return type;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            InputStream in = resolver.openInputStream(uri);
            if (in == null) throw new IOException("Cannot open " + uri);
            try (Source source = Okio.source(in)) {
                sink.writeAll(source);
            }
        }
    }
}
