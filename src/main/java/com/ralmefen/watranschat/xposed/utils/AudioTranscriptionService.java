/*
 * Sends one audio file to the transcription endpoint under BuildConfig.API_BASE_URL as a multipart
 * form with a bearer key, and turns the reply into a Result. Every failure comes back as a Result
 * carrying a user-facing message instead of an exception: a missing key, an HTTP error, a network
 * error or an unparsable body. Success needs a non-blank "text" field in the reply.
 */
package com.ralmefen.watranschat.xposed.utils;

import android.text.TextUtils;

import com.ralmefen.watranschat.BuildConfig;

import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把语音文件上传到会员服务器的 audio/transcriptions 接口转成文字。
 * 同步调用，调用方放在后台线程执行。
 */
public final class AudioTranscriptionService {

    /**
     * The base URL is concatenated as is, so it has to end with a slash for this path to form
     * correctly.
     */
    private static final String TRANSCRIPTIONS_URL = BuildConfig.API_BASE_URL + "audio/transcriptions";

    // 上传和识别比翻译慢，读写超时放宽
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build();

    private AudioTranscriptionService() {
    }

    /** 识别结果：ok 时 text 为识别出的文字；否则 error 为可直接展示的说明。 */
    public static final class Result {
        public final boolean ok;
        public final String text;
        public final String error;

        private Result(boolean ok, String text, String error) {
            this.ok = ok;
            this.text = text;
            this.error = error;
        }

        static Result success(String text) {
            return new Result(true, text, null);
        }

        static Result failure(String error) {
            return new Result(false, null, error);
        }
    }

    public static Result transcribeFile(File file, String apiKey) {
        // A null or empty key fails before any network use. A key of only spaces passes this check
        // and is sent trimmed.
        if (TextUtils.isEmpty(apiKey)) {
            return Result.failure("缺少语音识别密钥，请在会员中心登录");
        }
        // The file is sent as the "file" part under its own name, with a content type picked from
        // its extension by mediaTypeFor.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, mediaTypeFor(file)))
                .build();
        Request request = new Request.Builder()
                .url(TRANSCRIPTIONS_URL)
                .addHeader("Authorization", "Bearer " + apiKey.trim())
                .post(body)
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            // The body is read once into a string before the status check, so error replies can be
            // both logged in full and searched for a message.
            String raw = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                String message = serverMessage(raw);
                XposedBridge.log("[AudioTranscriptionService] HTTP " + response.code() + ": " + raw);
                return Result.failure(TextUtils.isEmpty(message)
                        ? "语音识别失败（HTTP " + response.code() + "）"
                        : "语音识别失败：" + message);
            }
            // A 2xx reply must be JSON with a non-blank "text" field; whitespace-only text counts
            // as nothing recognised.
            String text = new JSONObject(raw).optString("text", "").trim();
            if (text.isEmpty()) {
                return Result.failure("未识别到语音内容");
            }
            return Result.success(text);
        } catch (IOException e) {
            // This covers timeouts from the limits above and failures reading the file while the
            // body is written. The exception message is shown to the user.
            XposedBridge.log("[AudioTranscriptionService] Network error: " + e.getMessage());
            return Result.failure("网络错误：" + e.getMessage());
        } catch (JSONException e) {
            XposedBridge.log("[AudioTranscriptionService] Bad reply: " + e.getMessage());
            return Result.failure("语音识别服务返回了无法解析的结果");
        }
    }

    /** 错误回复可能是 {"message": ...}、{"error": "..."} 或 {"error": {"message": ...}}。 */
    private static String serverMessage(String raw) {
        // Tried in order: a top-level "message", then "message" inside an "error" object, then
        // "error" as a string. A non-JSON body gives an empty string, so the caller falls back to
        // reporting the HTTP status.
        try {
            JSONObject obj = new JSONObject(raw);
            String message = obj.optString("message", "");
            if (!message.isEmpty()) {
                return message;
            }
            JSONObject error = obj.optJSONObject("error");
            if (error != null) {
                return error.optString("message", "");
            }
            return obj.optString("error", "");
        } catch (JSONException e) {
            return "";
        }
    }

    private static MediaType mediaTypeFor(File file) {
        // The name is lowercased first, so "VOICE.OPUS" maps to audio/ogg. Unknown extensions fall
        // back to application/octet-stream.
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".opus") || name.endsWith(".ogg")) {
            return MediaType.parse("audio/ogg");
        }
        if (name.endsWith(".m4a") || name.endsWith(".mp4") || name.endsWith(".aac")) {
            return MediaType.parse("audio/mp4");
        }
        if (name.endsWith(".mp3")) {
            return MediaType.parse("audio/mpeg");
        }
        if (name.endsWith(".wav")) {
            return MediaType.parse("audio/wav");
        }
        return MediaType.parse("application/octet-stream");
    }
}
