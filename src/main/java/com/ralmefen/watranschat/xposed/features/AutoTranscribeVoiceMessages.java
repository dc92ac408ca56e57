/*
 * Adds speech-to-text for incoming voice notes in the host chat app. It hooks TextView.setText,
 * View.onAttachedToWindow and View.performClick/callOnClick to find each voice bubble's waveform,
 * description and play button, and it inserts a "recognize" button beside the waveform. Pressing
 * the button resolves the note's audio file, transcribes it on a background executor through
 * AudioTranscriptionService, shows the text under the bubble and then asks AutoTranslateMessages
 * for a translation. Static ConcurrentHashMaps cache paths, transcripts and translations, and the
 * text caches are backed by one SharedPreferences file. Because list rows are recycled, every
 * view-to-message link is kept in Xposed additional instance fields and checked again before
 * anything is painted.
 */
package com.ralmefen.watranschat.xposed.features;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralmefen.watranschat.R;
import com.ralmefen.watranschat.membership.SharedPreferencesHelper;
import com.ralmefen.watranschat.membership.TranslationMembership;
import com.ralmefen.watranschat.util.ModuleStrings;
import com.ralmefen.watranschat.xposed.core.Feature;
import com.ralmefen.watranschat.xposed.core.FeatureLoader;
import com.ralmefen.watranschat.xposed.core.WppCore;
import com.ralmefen.watranschat.xposed.core.components.FMessageWpp;
import com.ralmefen.watranschat.xposed.utils.AudioTranscriptionService;
import com.ralmefen.watranschat.xposed.utils.Utils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 语音气泡转写：点击/播放条触发；转写后绑定语音路径并在下方显示结果。 */
public class AutoTranscribeVoiceMessages extends Feature {

    /**
     * Used in two ways: as the View tag of every inserted button, and as an additional-field name
     * on the parent that caches that button for findBtn.
     */
    private static final String TAG_BTN = "watranschat_voice_stt_btn";
    /**
     * Additional field holding the absolute path of the bound voice file. It is set on the anchor,
     * bubble, waveform and button, and it is cleared by clearPathIfStale or when messageToken sees
     * the row's token change. readPath treats an empty value as absent.
     */
    private static final String TAG_PATH = "watranschat_voice_opus_path";
    /**
     * Tag of the TextView that fallback() appends when a row has no native transcription view, so
     * it can be found again instead of being added twice.
     */
    private static final String TAG_FB = "watranschat_stt_fallback";
    /** 行上缓存的消息 token（FMessage key id / key.toString / 时间戳）。 */
    private static final String TAG_MSG = "watranschat_voice_msg_token";
    /**
     * File key of the transcript currently painted on a scope, or a "msg:<token>" pseudo-key.
     * paintCached compares it to skip repainting, and clearStaleBind resets it.
     */
    private static final String TAG_SHOWN = "watranschat_stt_shown_for";
    /** 已贴好转写/识别态的消息 token。 */
    private static final String TAG_SHOWN_MSG = "watranschat_stt_shown_msg";

    /**
     * All persisted keys live in this one preferences file as prefix plus key; for example KEY_STT
     * with "a.opus" is stored as "stt_a.opus".
     */
    private static final String PREFS = "wat_voice_stt";
    /** 文件名 → 识别文本。 */
    private static final String KEY_STT = "stt_";
    /** 文件名 → 翻译。 */
    private static final String KEY_STT_TR = "stt_tr_";
    /** 消息 token → 识别文本。 */
    private static final String KEY_MSG_STT = "mstt_";
    /** 消息 token → 翻译。 */
    private static final String KEY_MSG_TR = "mtr_";
    /** 消息指纹 → 语音文件名（磁盘）。 */
    private static final String KEY_FP = "fp_";

    /**
     * STT_COLOR colours plain transcripts and the first line of showTr output; ERR_COLOR is used
     * only for plain-text errors, because show() leaves Spanned text with its own colours.
     */
    private static final int STT_COLOR = Color.parseColor("#1B5E20");
    private static final int ERR_COLOR = Color.parseColor("#C62828");
    /**
     * In-memory mirrors of the preferences: load() fills them on a disk hit and save() writes
     * both. Being static, they are shared by every instance for the life of the process.
     */
    private static final ConcurrentHashMap<String, String> sttMem = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> trMem = new ConcurrentHashMap<>();
    /** 消息指纹 → 音频缓存 key（内存）。 */
    private static final ConcurrentHashMap<String, String> fpMem = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> msgSttMem = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> msgTrMem = new ConcurrentHashMap<>();
    /**
     * File name to absolute path. An empty string records a disk search that found nothing
     * (findVoice), and refreshBubble removes that entry when it is forced to search again.
     */
    private static final ConcurrentHashMap<String, String> voicePathMem = new ConcurrentHashMap<>();
    /**
     * busy is keyed by absolute audio path so one file is transcribed only once at a time;
     * translating is keyed by file name or by "m:" plus the message token.
     */
    private static final ConcurrentHashMap<String, Boolean> busy = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Boolean> translating = new ConcurrentHashMap<>();

    /**
     * Per row class, the field that last held the message object. fmsgFieldMiss marks classes
     * whose reflective scan found nothing, and that mark is never removed, so later calls skip the
     * scan.
     */
    private static final ConcurrentHashMap<Class<?>, Field> fmsgFieldByRow = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Boolean> fmsgFieldMiss = new ConcurrentHashMap<>();

    /**
     * Resource ids of host views, resolved lazily. Any value of 0 or below counts as unresolved
     * and is looked up again on the next ensureIds call; some ids are also learned from resource
     * entry names.
     */
    private int idWave = -1;
    private int idDesc = -1;
    private int idBubble = -1;
    private int idTr = -1;
    private int idStub = -1;
    private int idPlayer = -1;
    private int idDate = -1;
    private int idMain = -1;
    private int idStatus = -1;
    private int idControl = -1;

    public AutoTranscribeVoiceMessages(@NonNull ClassLoader loader, @NonNull XSharedPreferences preferences) {
        super(loader, preferences);
    }

    @Override
    public String getPluginName() { return "AutoTranscribeVoiceMessages"; }

    @Override
    public void doHook() {
        // hookAllMethods covers every setText overload. Only calls whose first argument is a
        // CharSequence reach the checks below.
        XposedBridge.hookAllMethods(TextView.class, "setText", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                try {
                    Object[] a = param.args;
                    if (a == null || a.length == 0 || !(a[0] instanceof CharSequence)) return;
                    TextView textView = (TextView) param.thisObject;
                    if (!isDescView(textView)) return;
                    // The trimmed text must look like a voice file name; its base name then
                    // becomes the key used for binding and for the fingerprint map.
                    final String opusName = a[0].toString().trim();
                    if (!isOpus(opusName)) return;
                    final String key = baseName(opusName);
                    View wave = findWave(textView);
                    // Without a waveform the description view itself anchors the lookups that
                    // follow.
                    View owner = wave != null ? wave : textView;
                    // Outgoing notes get no button: any button already in the row, bubble or
                    // waveform subtree is removed.
                    if (isOutgoingVoice(owner)) {
                        if (wave != null) removeBtns(or(findRow(wave), findBubble(wave), wave));
                        return;
                    }
                    if (wave != null) {
                        String old = readPath(wave);
                        // If the waveform is still bound to another file, path tags that don't
                        // match the new key are dropped. A shown transcript is cleared only if its
                        // marker names a different key.
                        if (old != null && !key.equals(baseName(old))) clearStaleBind(wave, key);
                        // The path is read again after the clearing, so the button receives a path
                        // only if it still matches this note.
                        ensureBtn(wave, readPath(wave));
                    }

                    // The fingerprint-to-name mapping is stored before the disk search, so it is
                    // kept even if the file is not on disk yet.
                    rememberFp(owner, key);
                    // findVoice can walk several directories up to four levels deep, so it runs
                    // off the UI thread.
                    Utils.getExecutor().execute(() -> {
                        File file = findVoice(opusName);
                        if (file == null) return;
                        final String path = file.getAbsolutePath();
                        // Back on the UI thread the row may have been recycled. Binding goes ahead
                        // only if the view is attached and its description shows no voice name or
                        // still shows this key.
                        owner.post(() -> {
                            if (!owner.isAttachedToWindow()) return;
                            String cur = peekFreshKeyLight(owner);
                            if (cur != null && !key.equals(cur)) return;
                            bind(owner, path);
                            View w = findWave(owner);
                            if (w != null && w.isAttachedToWindow()) ensureBtn(w, path);
                        });
                    });
                } catch (Throwable t) { logDebug("desc", t); }
            }
        });
        // Runs for every View that attaches, but continues only for waveform views. The work is
        // posted so it runs once the hierarchy has finished attaching.
        XC_MethodHook wireOnly = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                try {
                    View v = (View) param.thisObject;
                    if (!isWaveView(v)) return;
                    v.post(() -> {
                        if (v.isAttachedToWindow()) wireBubbleOnly(v);
                    });
                } catch (Throwable ignored) { }
            }
        };
        XposedHelpers.findAndHookMethod(View.class, "onAttachedToWindow", wireOnly);

        // performClick and callOnClick return false when no click listener handled the click; such
        // clicks are ignored, and a non-Boolean result passes through.
        XC_MethodHook onPlay = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                try {
                    Object ret = param.getResult();
                    if (ret instanceof Boolean && !((Boolean) ret)) return;
                    View v = (View) param.thisObject;
                    if (!isPlayControlBtn(v)) return;
                    onUserPlayedVoice(v);
                } catch (Throwable ignored) { }
            }
        };
        XposedHelpers.findAndHookMethod(View.class, "performClick", onPlay);
        // The callOnClick hook is optional; if hooking it fails, the performClick hook still
        // covers normal taps.
        try {
            XposedHelpers.findAndHookMethod(View.class, "callOnClick", onPlay);
        } catch (Throwable ignored) { }

        log("AutoTranscribeVoiceMessages ready (click/play only)");
    }

    /** 仅绑定，不读音频。 */
    private void wireBubbleOnly(View wave) {
        try {
            if (!wave.isAttachedToWindow()) return;
            // An outgoing note keeps no button and, if a transcript was marked on it, loses every
            // path tag and the shown text.
            if (isOutgoingVoice(wave)) {
                removeBtns(or(findRow(wave), findBubble(wave), wave));
                View outShown = or(findMessageScope(wave), findBubble(wave), wave);
                if (XposedHelpers.getAdditionalInstanceField(outShown, TAG_SHOWN) != null) {
                    clearStaleBind(wave, null);
                }
                return;
            }
            View scope = findMessageScope(wave);
            View mark = or(scope, findBubble(wave), wave);
            View row = findRow(wave);
            // The token comes from the row when there is one, otherwise from the message scope.
            String entMsg = messageToken(row != null ? row : scope);
            if (entMsg != null) {
                String cached = load(PREFS, KEY_MSG_STT, entMsg, msgSttMem);
                if (cached != null) {
                    // The file key for painting is chosen in order: fingerprint map, then the
                    // description's voice name, else the "msg:" pseudo-key that paintCached
                    // handles by message token.
                    String hintFile = lookupFp(wave);
                    String peek = peekFreshKeyLight(wave);
                    String file = hintFile != null ? hintFile : (peek != null ? peek : "msg:" + entMsg);
                    paintCached(wave, file, cached, entMsg);
                    ensureBtn(wave, readPath(wave));
                    return;
                }
                Object shownMsg = XposedHelpers.getAdditionalInstanceField(mark, TAG_SHOWN_MSG);
                CharSequence entShown = currentTranscript(mark);
                boolean sameMsg = entMsg.equals(shownMsg);
                // No cache for this message: the shown text is cleared if visible transcript text
                // belongs to another message, or if the scope is marked with a different token.
                // With no token nothing is cleared.
                if (!sameMsg && entShown != null && entShown.length() > 0) {
                    clearStaleBind(wave, null);
                } else if (shownMsg instanceof String && !sameMsg) {
                    clearStaleBind(wave, null);
                }
            }
            ensureBtn(wave, readPath(wave));
        } catch (Throwable t) {
            logDebug("wire", t);
        }
    }

    /**
     * Runs after a play tap: it finds the note's key without reading audio and shows any cached
     * transcript.
     */
    private void onUserPlayedVoice(View controlBtn) {
        try {
            View scope = findMessageScope(controlBtn);
            if (scope == null || isOutgoingVoice(scope)) return;
            View w = findWaveIn(scope);
            View anchor = w != null ? w : scope;
            // Key order: description name, then the path bound on the waveform or scope, then the
            // deep resolveBubbleKey that may use reflection.
            String fp = peekFreshKeyLight(anchor);
            if (fp == null) {
                String p = readPath(anchor);
                if (p == null) p = readPath(scope);
                if (p != null) fp = baseName(p);
            }
            if (fp == null) fp = resolveBubbleKey(anchor, true);
            showCachedIfAny(anchor, fp);
        } catch (Throwable t) {
            logDebug("play", t);
        }
    }

    /**
     * Matches the play button by cached id or, failing that, by the resource entry name
     * "control_btn"; a match learned by name is cached for later calls.
     */
    private boolean isPlayControlBtn(View v) {
        ensureIds();
        if (idControl > 0 && v.getId() == idControl) return true;
        try {
            int id = v.getId();
            if (id == View.NO_ID) return false;
            if ("control_btn".equals(v.getResources().getResourceEntryName(id))) {
                idControl = id;
                return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Each id is looked up only while it is unresolved, so an id the host lacks is looked up again
     * on every call.
     */
    private void ensureIds() {
        if (idWave <= 0) idWave = Utils.getID("audio_visualizer", "id");
        if (idDesc <= 0) idDesc = Utils.getID("description", "id");
        if (idBubble <= 0) idBubble = Utils.getID("audio_bubble_container", "id");
        if (idTr <= 0) idTr = Utils.getID("audio_transcription_view", "id");
        if (idStub <= 0) idStub = Utils.getID("transcript_view_stub", "id");
        if (idPlayer <= 0) idPlayer = Utils.getID("conversation_row_audio_player_view", "id");
        if (idDate <= 0) idDate = Utils.getID("date", "id");
        if (idMain <= 0) idMain = Utils.getID("main_layout", "id");
        if (idStatus <= 0) idStatus = Utils.getID("status", "id");
        if (idControl <= 0) idControl = Utils.getID("control_btn", "id");
    }

    /**
     * Once idWave is known the check is a strict id comparison; before that the entry name is
     * tried and, on a match, stored.
     */
    private boolean isWaveView(View v) {
        ensureIds();
        if (idWave > 0) return v.getId() == idWave;
        try {
            int id = v.getId();
            if (id == View.NO_ID) return false;
            if ("audio_visualizer".equals(v.getResources().getResourceEntryName(id))) {
                idWave = id;
                return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Same resolution scheme as isWaveView, applied to the description text view.
     */
    private boolean isDescView(TextView tv) {
        ensureIds();
        if (idDesc > 0) return tv.getId() == idDesc;
        try {
            int id = tv.getId();
            if (id == View.NO_ID) return false;
            if ("description".equals(tv.getResources().getResourceEntryName(id))) {
                idDesc = id;
                return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    private boolean hasRecognizeBtn(View wave) {
        ViewParent p = wave.getParent();
        if (p instanceof ViewGroup && findBtn((ViewGroup) p) != null) return true;
        View row = findRow(wave);
        return row instanceof ViewGroup && findTaggedButtonInRow((ViewGroup) row);
    }

    private static boolean findTaggedButtonInRow(ViewGroup g) {
        if (findBtn(g) != null) return true;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (TAG_BTN.equals(c.getTag())) return true;
            if (c instanceof ViewGroup && findTaggedButtonInRow((ViewGroup) c)) return true;
        }
        return false;
    }

    /**
     * Reconciles a bubble with its voice file. forceDisk (used by recognize) allows a fresh disk
     * search; otherwise only the memory path or an existing tag with the same file name is
     * accepted.
     */
    private void refreshBubble(View wave, boolean forceDisk) {
        try {
            if (!wave.isAttachedToWindow()) return;
            if (isOutgoingVoice(wave)) {
                removeBtns(or(findRow(wave), findBubble(wave), wave));
                View shown = or(findBubble(wave), wave);
                if (XposedHelpers.getAdditionalInstanceField(shown, TAG_SHOWN) != null) {
                    clearStaleBind(wave, null);
                }
                return;
            }
            View row = findRow(wave);
            View shown = or(findBubble(wave), wave);
            String entMsg = messageToken(row);
            Object shownMsg = XposedHelpers.getAdditionalInstanceField(shown, TAG_SHOWN_MSG);
            // A transcript marked for another message, or any marked transcript when this row has
            // no token, is cleared before the key is resolved.
            if (shownMsg instanceof String && (entMsg == null || !entMsg.equals(shownMsg))) {
                clearStaleBind(wave, null);
            }
            String fp = resolveBubbleKey(wave, forceDisk);
            String path = null;
            if (fp != null) {
                String cached = voicePathMem.get(fp);
                // A cached path is used only while the file still exists; a stale or empty entry
                // falls through to the disk search.
                if (cached != null && new File(cached).isFile()) {
                    path = cached;
                    bind(wave, path);
                } else if (forceDisk) {
                    // An earlier failed search is forgotten, so the note's file is looked for again.
                    voicePathMem.remove(fp, "");
                    File f = findVoice(fp);
                    if (f != null) {
                        path = f.getAbsolutePath();
                        bind(wave, path);
                    }
                } else {
                    // Without forceDisk nothing new is bound: a path already tagged on the
                    // waveform or bubble is reused only when its file name equals the resolved
                    // key.
                    String tagged = readPath(wave);
                    if (tagged == null) tagged = readPath(findBubble(wave));
                    if (tagged != null && fp.equals(baseName(tagged))) path = tagged;
                }
                rememberFp(wave, fp);
            }
            ensureBtn(wave, path);
        } catch (Throwable t) {
            logDebug("refresh", t);
        }
    }

    /**
     * Chooses the bubble's file key in this order: description name, then (when deep) reflection
     * over the row, then the fingerprint map, then (when deep) the bound path's name. Path tags
     * that disagree with the choice are removed; for example, a waveform bound to ".../a.opus"
     * whose description now shows "b.opus" loses its tags and "b.opus" is returned.
     */
    private String resolveBubbleKey(View wave, boolean deep) {
        String light = peekFreshKeyLight(wave);
        if (light == null && deep) light = peekFreshKey(wave);
        String mapped = lookupFp(wave);
        String bindPath = readPath(wave);
        if (bindPath == null) bindPath = readPath(findBubble(wave));
        String bound = bindPath != null ? baseName(bindPath) : null;

        String fp = null;
        if (light != null) fp = light;
        else if (mapped != null) fp = mapped;
        else if (deep && bound != null) fp = bound;

        if (fp != null && bound != null && !fp.equals(bound)) {
            clearPathIfStale(wave, fp);
            clearPathIfStale(findBubble(wave), fp);
            clearPathIfStale(findWave(wave), fp);
        } else if (fp == null && bound != null) {

        // No key was found yet a path is bound, so every path tag is dropped, because it cannot be
        // confirmed for this row.
        clearPathIfStale(wave, null);
        clearPathIfStale(findBubble(wave), null);
        clearPathIfStale(findWave(wave), null);
    }
    return fp;
}

/**
 * Drops path tags that don't match keepFp (all of them when keepFp is null) on the waveform,
 * bubble, scope waveform and scope. Shown markers and text are cleared when keepFp is null or the
 * shown marker is a different key; with keepFp set and no marker, the text is kept.
 */
private void clearStaleBind(View wave, String keepFp) {
View scope = findMessageScope(wave);
View bubble = findBubble(wave);
View watWave = findWave(wave);
clearPathIfStale(wave, keepFp);
clearPathIfStale(bubble, keepFp);
clearPathIfStale(watWave, keepFp);
clearPathIfStale(scope, keepFp);
View shown = or(scope, bubble, wave);
Object marked = XposedHelpers.getAdditionalInstanceField(shown, TAG_SHOWN);
// A marker that isn't a String (nothing shown yet) is left alone when a key is kept.
if (keepFp == null || (marked instanceof String && !keepFp.equals(marked))) {
XposedHelpers.setAdditionalInstanceField(shown, TAG_SHOWN, null);
XposedHelpers.setAdditionalInstanceField(shown, TAG_SHOWN_MSG, null);
// The scope carries its own copy of the markers when it differs from the view marked first, so
// both are reset.
if (scope != null && scope != shown) {
XposedHelpers.setAdditionalInstanceField(scope, TAG_SHOWN, null);
XposedHelpers.setAdditionalInstanceField(scope, TAG_SHOWN_MSG, null);
}
clearTranscript(shown);
if (scope != null) clearTranscript(scope);
}
}

/**
 * Null-safe helper. The tag is removed when keepFp is null or the bound file's base name differs
 * from it.
 */
private static void clearPathIfStale(View v, String keepFp) {
if (v == null) return;
String p = readPath(v);
if (p == null) return;
if (keepFp == null || !keepFp.equals(baseName(p))) {
XposedHelpers.setAdditionalInstanceField(v, TAG_PATH, null);
}
}

/**
 * Empties and hides both the native transcription view and the fallback view so that no text from
 * a recycled row remains.
 */
private void clearTranscript(View scope) {
try {
int tid = rid("audio_transcription_view", idTr);
idTr = tid;
if (tid > 0) {
View v = scope.findViewById(tid);
if (v instanceof TextView) {
((TextView) v).setText("");
v.setVisibility(View.GONE);
}
}
if (scope instanceof ViewGroup) {
TextView fb = findTag((ViewGroup) scope, TAG_FB);
if (fb != null) {
fb.setText("");
fb.setVisibility(View.GONE);
}
}
} catch (Throwable ignored) { }
}

/** Insert STT button right after the wave's container, in the same horizontal row. */
private void ensureBtn(View wave, String path) {
// Needs idPlayer, which the parent search below compares against.
ensureIds();
ViewGroup parent = null;
View after = wave;

    // 1. 向上寻找合适的父布局 (通常是 LinearLayout 横向布局或 Player 容器)
    View probe = wave;
    ViewParent vp = wave.getParent();
    // Climbs at most eight ancestors. A horizontal LinearLayout or the player container becomes
    // the candidate parent, with after set to the child that holds the waveform. The search stops
    // at the player or at a horizontal layout with two or more children; a one-child horizontal
    // layout is kept only until a higher match replaces it.
    for (int i = 0; i < 8 && vp instanceof ViewGroup; i++) {
        ViewGroup pg = (ViewGroup) vp;
        boolean horiz = pg instanceof LinearLayout && ((LinearLayout) pg).getOrientation() == LinearLayout.HORIZONTAL;
        boolean isPlayer = idPlayer > 0 && pg.getId() == idPlayer;
        if (horiz || isPlayer) {
            parent = pg;
            after = probe;
            if ((horiz && pg.getChildCount() >= 2) || isPlayer) break;
        }
        probe = pg;
        vp = pg.getParent();
    }
    // Without any match the button goes straight after the waveform in its direct parent.
    if (parent == null && wave.getParent() instanceof ViewGroup) {
        parent = (ViewGroup) wave.getParent();
        after = wave;
    }
    if (parent == null) return;

    // 2. 自己发出的语音：移除按钮
    View rowHint = or(findRow(wave), findBubble(wave), parent);
    // Outgoing notes get no button, and any button left in the row is removed.
    if (isOutgoingVoice(wave)) { removeBtns(rowHint); return; }

    // 3. 检查排位。严格要求按钮是 after 的紧邻下一个同级 View
    TextView exist = findBtn(parent);
    // An existing button is reused only when it sits directly after after in the same parent; it
    // is rewired so its path reflects the current note.
    if (exist != null && exist.getParent() == parent && parent.indexOfChild(exist) == parent.indexOfChild(after) + 1) {
        wire(exist, wave, path);
        return;
    }
    
    // 不在或位置不对：清理本行所有同类按钮
    removeBtns(rowHint);

    // 4. 构造新按钮
    Context ctx = parent.getContext();
    float d = dens(ctx);
    TextView btn = new TextView(ctx);
    btn.setTag(TAG_BTN);
    // str() falls back to the given literal when the module string can't be loaded.
    btn.setText(str(ctx, R.string.recognize_voice, "识别语音"));
    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    btn.setTypeface(Typeface.DEFAULT_BOLD);
    btn.setTextColor(Color.WHITE);
    btn.setMaxLines(1);
    // Padding and corner radius are given in dp and scaled by the display density; at density 2.0,
    // 10 dp becomes 20 px.
    btn.setPadding((int)(10 * d), (int)(4 * d), (int)(10 * d), (int)(4 * d));
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
    bg.setColor(Color.parseColor("#075E54"));
    bg.setCornerRadius(14 * d);
    btn.setBackground(bg);
    btn.setClickable(true);

    wire(btn, wave, path);

    // Must run before insertion so the waveform side shrinks and leaves room for the wrap-content
    // button.
    flex(after, wave, parent);
    
    // Layout params must match the parent type: vertically centred margins in a LinearLayout,
    // end-aligned in a FrameLayout, and plain wrap-content otherwise.
    ViewGroup.LayoutParams lp;
    if (parent instanceof LinearLayout) {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        llp.setMargins((int)(6 * d), 0, (int)(6 * d), 0);
        lp = llp;
    } else if (parent instanceof FrameLayout) {
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END);
        flp.setMargins((int)(6 * d), 0, (int)(8 * d), 0);
        lp = flp;
    } else {
        lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    try {
        // 插在 after 之后；找不到 after 时追加到末尾
        int insertIdx = parent.indexOfChild(after);
        if (insertIdx >= 0) parent.addView(btn, insertIdx + 1, lp);
        else parent.addView(btn, lp);
        // The button is also cached on the parent, letting findBtn return it without scanning the
        // children.
        XposedHelpers.setAdditionalInstanceField(parent, TAG_BTN, btn);
    } catch (Throwable t) {
        logDebug("btn", t);
    }
}

/**
 * Stores the initial path on both the button and the waveform. At tap time the button's path, then
 * the bubble's path, are copied onto the waveform before recognize runs, so the latest binding
 * wins.
 */
private void wire(final TextView btn, final View wave, final String initialPath) {
    if (initialPath != null) {
        setPath(btn, initialPath);
        setPath(wave, initialPath);
    }
Context ctx = btn.getContext();
btn.setOnClickListener(v -> {
try {
Object tagged = XposedHelpers.getAdditionalInstanceField(v, TAG_PATH);
if (tagged instanceof String) setPath(wave, (String) tagged);
String path = readPath(findBubble(wave));
if (path != null) { setPath(wave, path); setPath(v, path); }
recognize(wave);
} catch (Throwable t) {
// Any failure in the click path is shown as a toast with the exception message or class name.
toast(ctx, null, "识别出错: " + err(t));
}
});
}

// ── recognize: wave-first strict binding ────────────────────────────

private void recognize(final View entry) {
// Gates run in order: outgoing note, login, pro membership, API key. A non-pro user also has the
// stored transcription key cleared before the toast.
try {
if (isOutgoingVoice(entry)) return;
final Context ctx = entry.getContext();
final Activity act = conversation(ctx);
if (!TranslationMembership.isTranslationAllowed()) {
toast(ctx, act, str(ctx, R.string.voice_to_text_login_required, "请先登录"));
return;
}
if (!TranslationMembership.isProMember()) {
clearStaleAudioKey(ctx);
toast(ctx, act, str(ctx, R.string.voice_to_text_pro_only, "语音识别仅限专业版"));
return;
}
final String apiKey = apiKey(ctx);
if (apiKey == null || apiKey.isEmpty()) {
toast(ctx, act, str(ctx, R.string.voice_to_text_pro_only, "语音识别仅限专业版"));
return;
}

// 以语音气泡为主锚点，避免打到上方文本
View wave = isWaveId(entry) ? entry : findWave(entry);
final View anchor = wave != null ? wave : entry;

// 点击时重新解析并绑定当前气泡的语音文件
refreshBubble(anchor, true);
String path = resolve(anchor);

// 解析文件名；有文件名但无路径时按名查找
String fp = path != null ? baseName(path) : resolveBubbleKey(anchor, true);
if (path == null && fp != null) {
    File f = findVoice(fp);
    if (f != null) { path = f.getAbsolutePath(); bind(anchor, path); }
}
final String msg = messageToken(findRow(anchor));
// Cached results are tried before any audio is needed: first by message token, then by file name.
// A file-name hit is copied under the token so the next lookup succeeds by message.
if (msg != null) {
    String byMsg = load(PREFS, KEY_MSG_STT, msg, msgSttMem);
    if (byMsg != null) {
        String hint = lookupFp(anchor);
        String file = fp != null ? fp : (hint != null ? hint : "msg:" + msg);
        paintCached(anchor, file, byMsg, msg);
        return;
    }
}
if (fp != null) {
String disk = load(PREFS, KEY_STT, fp, sttMem);
if (disk != null) {
rememberFp(anchor, fp);
if (msg != null) save(PREFS, KEY_MSG_STT, msg, disk, msgSttMem);
paintCached(anchor, fp, disk, msg);
return;
}
}

// 没有解析到文件：提示先播放
if (path == null) {
toast(ctx, act, str(ctx, R.string.voice_play_first, "请先播放该语音，再点识别"));
return;
}

final String audioPath = path;
final File file = new File(audioPath);
if (!file.exists()) {
toast(ctx, act, str(ctx, R.string.voice_file_missing, "找不到语音文件"));
return;
}
// putIfAbsent makes the busy check and its set a single step; a second tap on the same file only
// shows a toast.
if (busy.putIfAbsent(audioPath, true) != null) {
toast(ctx, act, "正在识别中…");
return;
}

final String fileKey = file.getName();
final String msgAtStart = msg;
final View target = anchor;
// Binding and a "recognizing" placeholder are applied before the background call, so the bubble
// shows progress and stillBoundTo can later confirm the row.
bind(target, audioPath);
show(target, str(ctx, R.string.voice_recognizing, "识别中…"), false);
rememberFp(target, fileKey);
final long started = SystemClock.elapsedRealtime();
Utils.getExecutor().execute(() -> {
AudioTranscriptionService.Result result = AudioTranscriptionService.transcribeFile(file, apiKey);
log("STT " + (SystemClock.elapsedRealtime() - started) + "ms ok=" + result.ok);
// On the UI thread busy is cleared first. A successful result is cached by file and by message
// even if the row has since been recycled, so scrolling back finds it.
Runnable uiTask = () -> {
busy.remove(audioPath);
if (result.ok && result.text != null) {
    save(PREFS, KEY_STT, fileKey, result.text, sttMem);
    String entMsg = messageToken(findRow(target));
    if (entMsg == null) entMsg = msgAtStart;
    if (entMsg != null) save(PREFS, KEY_MSG_STT, entMsg, result.text, msgSttMem);
    rememberFp(target, fileKey);
}
// The result is painted only if the view is still bound to this file or still shows the same
// message; otherwise it stays in the caches.
if (!stillBoundTo(target, fileKey) && !sameMessage(target, msgAtStart)) return;
if (result.ok && result.text != null) {
    String entMsg = messageToken(findRow(target));
    if (entMsg == null) entMsg = msgAtStart;
    paintCached(target, fileKey, result.text, entMsg);
} else {
String error = result.error != null ? result.error
: str(ctx, R.string.voice_transcription_failed, "语音识别失败");
show(target, error, true);
toast(ctx, act, error);
}
};
// The conversation activity is preferred for the UI hop; without one the task is posted to the
// view.
if (act != null) act.runOnUiThread(uiTask);
else target.post(uiTask);
});
} catch (Throwable t) {
toast(entry.getContext(), null, "识别出错: " + err(t));
}
}

/** 异步识别期间行身份不变（防 RecyclerView 复用写错气泡）。 */
private static boolean sameMessage(View target, String msgAtStart) {
// A null or empty start token can't confirm identity, so it yields false.
if (msgAtStart == null || msgAtStart.isEmpty()) return false;
String now = messageToken(findRow(target));
return msgAtStart.equals(now);
}

/**
 * 点播放时：按消息 token 或行内可见文件名展示已缓存的识别结果。
 */
private void showCachedIfAny(View anchor, String preFp) {
// Shows a cached transcript after a play tap. A message-token hit is painted at once. A file-name
// hit is painted only when the description shows a voice name that agrees with preFp, and it is
// then copied under the token.
if (isOutgoingVoice(anchor)) return;
View scope = findMessageScope(anchor);
if (scope == null) return;

String entFp = peekFreshKeyLight(anchor);
String msg = messageToken(findRow(anchor));
String hintFp = lookupFp(anchor);

if (msg != null) {
    String byMsg = load(PREFS, KEY_MSG_STT, msg, msgSttMem);
    if (byMsg != null) {
        // The key for painting falls back through preFp, the fingerprint map and the description
        // name to the "msg:" pseudo-key.
        String file = preFp != null ? preFp
                : (hintFp != null ? hintFp : (entFp != null ? entFp : "msg:" + msg));
        paintCached(anchor, file, byMsg, msg);
        return;
    }
}

String verified = entFp != null ? entFp : (hintFp != null ? hintFp : preFp);
if (verified == null || verified.isEmpty()) return;
// Without a visible description name the file key can't be confirmed for this row, so only the
// mapping is recorded and nothing is painted.
if (entFp == null) {
if (preFp != null) rememberFp(anchor, preFp);
return;
}
// A preFp that disagrees with the description name means the row changed, so nothing is shown.
if (preFp != null && !preFp.equals(verified)) return;
String stt = load(PREFS, KEY_STT, verified, sttMem);
if (stt == null) {
if (preFp != null) rememberFp(anchor, preFp);
return;
}
if (msg != null) save(PREFS, KEY_MSG_STT, msg, stt, msgSttMem);
paintCached(anchor, verified, stt, msg);
}

/**
 * Paints a transcript once per key. The first check skips a repaint when the same message is
 * already marked and visible, and the second does the same for the same file key, adding the
 * message marker. Otherwise both markers are set, a cached translation is used if present, and a
 * new translation is requested.
 */
private void paintCached(View anchor, String fp, String stt, String msgHint) {
View scope = findMessageScope(anchor);
View shown = or(scope, findBubble(anchor), anchor);
if (msgHint != null && msgHint.equals(XposedHelpers.getAdditionalInstanceField(shown, TAG_SHOWN_MSG))
        && visible(shown, stt)) return;
if (fp.equals(XposedHelpers.getAdditionalInstanceField(shown, TAG_SHOWN))
        && visible(shown, stt)) {
if (msgHint != null) XposedHelpers.setAdditionalInstanceField(shown, TAG_SHOWN_MSG, msgHint);
return;
}
// "msg:" pseudo-keys are not file names, so they are kept out of the fingerprint map.
if (!fp.startsWith("msg:")) rememberFp(anchor, fp);
XposedHelpers.setAdditionalInstanceField(shown, TAG_SHOWN, fp);
if (msgHint != null) {
XposedHelpers.setAdditionalInstanceField(shown, TAG_SHOWN_MSG, msgHint);
if (scope != null && scope != shown) {
XposedHelpers.setAdditionalInstanceField(scope, TAG_SHOWN, fp);
XposedHelpers.setAdditionalInstanceField(scope, TAG_SHOWN_MSG, msgHint);
}
}
String tr = null;
// Translation lookup goes by message token first, then by file name when the key is a real file.
if (msgHint != null) tr = load(PREFS, KEY_MSG_TR, msgHint, msgTrMem);
if (tr == null && !fp.startsWith("msg:")) tr = load(PREFS, KEY_STT_TR, fp, trMem);
if (tr != null && !tr.isEmpty()) { showTr(anchor, stt, tr); return; }
show(anchor, stt, false);
if (!fp.startsWith("msg:")) translate(anchor, fp, stt);
else if (msgHint != null) translateByMsg(anchor, msgHint, stt);
else translateByMsg(anchor, fp.substring(4), stt);
}

/**
 * Translation keyed by message token. It skips empty text and the fixed placeholder, failure and
 * play-first texts. If the fingerprint map knows the file, the file-keyed translate() takes over
 * so both caches are filled.
 */
private void translateByMsg(View anchor, String msg, String stt) {
String t = stt.trim();
if (t.isEmpty() || t.equals("识别中…") || t.startsWith("语音识别失败") || t.equals("请先播放该语音，再点识别")) return;
String tr = load(PREFS, KEY_MSG_TR, msg, msgTrMem);
if (tr != null) { showTr(anchor, stt, tr); return; }
String fp = lookupFp(anchor);
if (fp != null) { translate(anchor, fp, stt); return; }
// The "m:" prefix keeps message-keyed guards apart from the file-keyed guards in the same map.
if (Boolean.TRUE.equals(translating.putIfAbsent("m:" + msg, true))) return;
final View target = anchor;
AutoTranslateMessages.translateIncomingText(stt).whenComplete((res, err) -> {
translating.remove("m:" + msg);
// An error, a blank result, or a result equal to the source ignoring case (nothing was translated)
// is dropped without caching.
if (err != null || res == null || res.trim().isEmpty()
|| stt.equalsIgnoreCase(res.trim())) return;
String translation = res.trim();
save(PREFS, KEY_MSG_TR, msg, translation, msgTrMem);
Runnable ui = () -> {
String cur = messageToken(findRow(target));
// The translation is cached regardless, but painted only if the row still shows the same message.
if (cur == null || !msg.equals(cur)) return;
showTr(target, stt, translation);
};
Activity act = WppCore.getCurrentConversation();
if (act != null) act.runOnUiThread(ui);
else target.post(ui);
});
}

/**
 * Confirms that a view still belongs to file fp. A detached view fails; a matching path tag on the
 * anchor, bubble or waveform passes. Otherwise the first source that answers decides: description
 * name, then fingerprint map, then the deep resolver.
 */
private boolean stillBoundTo(View anchor, String fp) {
if (!anchor.isAttachedToWindow()) return false;
String p = readPath(anchor);
if (p == null) p = readPath(findBubble(anchor));
if (p == null) {
View w = isWaveId(anchor) ? anchor : findWave(anchor);
if (w != null) p = readPath(w);
}
if (p != null && fp.equals(baseName(p))) return true;
String peek = peekFreshKeyLight(anchor);
if (peek != null) return fp.equals(peek);
String mapped = lookupFp(anchor);
if (mapped != null) return fp.equals(mapped);
String cur = resolveBubbleKey(anchor, true);
return cur != null && fp.equals(cur);
}

/**
 * Maps this message's fingerprint to a file name. Pseudo-keys and rows without a token are
 * ignored. An unchanged mapping causes no write, and a mapping already on disk only refreshes
 * memory.
 */
private void rememberFp(View anchor, String fp) {
if (fp == null || fp.isEmpty() || fp.startsWith("msg:")) return;
String fingerprint = fingerprint(anchor);
if (fingerprint == null || fingerprint.isEmpty()) return;
String key = baseName(fp);
String existing = fpMem.get(fingerprint);
// Same name already in memory, so no disk write is needed.
if (key.equals(existing)) return;
String disk = load(PREFS, KEY_FP, fingerprint, fpMem);
if (key.equals(disk)) {
fpMem.put(fingerprint, key);
return;
}
save(PREFS, KEY_FP, fingerprint, key, fpMem);
}

/**
 * Returns the file name previously mapped to this message's fingerprint, or null when the row has
 * no token.
 */
private String lookupFp(View anchor) {
String fingerprint = fingerprint(anchor);
if (fingerprint == null || fingerprint.isEmpty()) return null;
return load(PREFS, KEY_FP, fingerprint, fpMem);
}

/**
 * 语音气泡身份：会话 key + 消息 token；拿不到 token 时返回 null。
 */
@Nullable
private String fingerprint(View anchor) {
String msg = messageToken(findRow(anchor));
if (msg != null && !msg.isEmpty()) {
// For example, chat key "u1" and token "k9" give "u1|m|k9"; when no chat can be read, every
// message shares the "chat" prefix.
return chatKey() + "|m|" + msg;
}
return null;
}

/**
 * 取消息稳定 id：FMessage.getKey().id，其次 key.toString()，再次时间戳；
 * token 变化时清掉行上绑定的路径。
 */
@Nullable
private static String messageToken(@Nullable View row) {
// Without a message object the token last cached on the row is reused; an empty cached token
// counts as none.
if (row == null) return null;
Object fm = findFMessageOnRow(row);
if (fm == null) {
Object cached = XposedHelpers.getAdditionalInstanceField(row, TAG_MSG);
return cached instanceof String && !((String) cached).isEmpty() ? (String) cached : null;
}
String token = null;
try {
Object key = XposedHelpers.callMethod(fm, "getKey");
if (key != null) {
try {
Object id = XposedHelpers.getObjectField(key, "id");
if (id != null) {
String s = id.toString().trim();
if (!s.isEmpty()) token = s;
}
} catch (Throwable ignored) { }
if (token == null) {
String s = key.toString();
// A key whose toString is the default "ClassName@hash" form is rejected because it differs per
// instance.
if (s != null && !s.isEmpty() && !s.startsWith(key.getClass().getName() + "@")) {
token = s;
}
}
}
} catch (Throwable ignored) { }
if (token == null) {
try {
Object ts = XposedHelpers.callMethod(fm, "getTimestamp");
// Only positive timestamps count; for example 1700 becomes "ts:1700", keeping it apart from
// key-based tokens.
if (ts instanceof Long && (Long) ts > 0L) token = "ts:" + ts;
else if (ts instanceof Integer && (Integer) ts > 0) token = "ts:" + ts;
} catch (Throwable ignored) { }
}
if (token == null || token.isEmpty()) return null;
Object oldTok = XposedHelpers.getAdditionalInstanceField(row, TAG_MSG);
// A different token means the row now shows another message, so its bound path is dropped.
if (oldTok instanceof String && !token.equals(oldTok)) {
XposedHelpers.setAdditionalInstanceField(row, TAG_PATH, null);
}
XposedHelpers.setAdditionalInstanceField(row, TAG_MSG, token);
return token;
}

/**
 * 行内取 FMessage（类名含 FMessage、非 UserJid）：先试 getter，再按类缓存的字段反射。
 */
@Nullable
private static Object findFMessageOnRow(@Nullable View row) {
// Accepts only objects whose class name contains "FMessage" and not "UserJid". It tries the
// getters, then the field cached for this row class, then a full reflective scan.
if (row == null) return null;
for (String m : new String[]{"getFMessage", "getMessage"}) {
try {
Object fm = XposedHelpers.callMethod(row, m);
if (fm != null) {
String n = fm.getClass().getName();
if (n.contains("FMessage") && !n.contains("UserJid")) return fm;
}
} catch (Throwable ignored) { }
}
Class<?> rc = row.getClass();
Field cached = fmsgFieldByRow.get(rc);
if (cached != null) {
try {
Object fm = cached.get(row);
if (fm != null) {
String n = fm.getClass().getName();
if (n.contains("FMessage") && !n.contains("UserJid")) return fm;
}
} catch (Throwable ignored) { }
}
// Classes already scanned without success are not scanned again.
if (Boolean.TRUE.equals(fmsgFieldMiss.get(rc))) return null;
try {
for (Class<?> c = rc; c != null && c != Object.class; c = c.getSuperclass()) {
for (Field f : c.getDeclaredFields()) {
Class<?> ft = f.getType();
// Skips primitives, arrays, views, contexts and platform or library packages, so only host-defined
// field types are read.
if (ft.isPrimitive() || ft.isArray() || View.class.isAssignableFrom(ft)
|| Context.class.isAssignableFrom(ft)) continue;
String tn = ft.getName();
if (tn.startsWith("java.") || tn.startsWith("android.") || tn.startsWith("dalvik.")
|| tn.startsWith("kotlin.") || tn.startsWith("androidx.")) continue;
try {
f.setAccessible(true);
Object v = f.get(row);
if (v == null) continue;
String n = v.getClass().getName();
if (n.contains("FMessage") && !n.contains("UserJid")) {
// The hit field is cached per class so later rows of that class read one field.
fmsgFieldByRow.put(rc, f);
return v;
}
} catch (Throwable ignored) { }
}
}
} catch (Throwable ignored) { }
fmsgFieldMiss.put(rc, Boolean.TRUE);
return null;
}

@Nullable
private static Object findFMessage(@Nullable Object obj, int depth, int maxDepth) {
if (obj instanceof View) return findFMessageOnRow((View) obj);
if (obj == null || depth > maxDepth) return null;
if (obj instanceof Context || obj.getClass().isArray() || obj instanceof Collection
|| obj instanceof Map) return null;
String cn = obj.getClass().getName();
if (cn.contains("FMessage") && !cn.contains("UserJid")) return obj;
if (cn.startsWith("java.") || cn.startsWith("android.") || cn.startsWith("dalvik.")
|| cn.startsWith("kotlin.") || cn.startsWith("androidx.")) return null;
try {
for (String m : new String[]{"getFMessage", "getMessage"}) {
try {
Object fm = XposedHelpers.callMethod(obj, m);
if (fm != null) {
String n = fm.getClass().getName();
if (n.contains("FMessage")) return fm;
}
} catch (Throwable ignored) { }
}
if (depth >= maxDepth) return null;
for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
for (Field f : c.getDeclaredFields()) {
try {
f.setAccessible(true);
Object v = f.get(obj);
if (v == null || v == obj) continue;
String n = v.getClass().getName();
if (n.contains("FMessage") && !n.contains("UserJid")) return v;
} catch (Throwable ignored) { }
}
}
} catch (Throwable ignored) { }
return null;
}

/** 收集行内形如 H:MM 的时间文本（最多 4 个）。 */
private static void collectClockTextsLight(@NonNull View root, @NonNull List<String> out, int depth, int maxDepth) {
if (depth > maxDepth || out.size() >= 4) return;
if (root instanceof TextView) {
CharSequence t = ((TextView) root).getText();
if (t != null) {
String s = t.toString().trim();
if (s.matches("^\\d{1,2}:\\d{2}$")) out.add(s);
}
return;
}
if (root instanceof ViewGroup) {
ViewGroup g = (ViewGroup) root;
int n = Math.min(g.getChildCount(), 12);
for (int i = 0; i < n && out.size() < 4; i++) collectClockTextsLight(g.getChildAt(i), out, depth + 1, maxDepth);
}
}

private static boolean looksLikeDuration(@NonNull String s) {
try {
int c = s.indexOf(':');
int m = Integer.parseInt(s.substring(0, c));
int sec = Integer.parseInt(s.substring(c + 1));
return m <= 59 && sec <= 59 && (m == 0 || m < 10);
} catch (Throwable ignored) {
return false;
}
}

private static boolean looksLikeClock(@NonNull String s) {
try {
int c = s.indexOf(':');
int h = Integer.parseInt(s.substring(0, c));
int m = Integer.parseInt(s.substring(c + 1));
return h <= 23 && m <= 59;
} catch (Throwable ignored) {
return false;
}
}

/** 波形 View 的总时长（m:ss），取不到返回 null。 */
@Nullable
private static String durationFromWave(@Nullable View wave) {
if (wave == null) return null;
try {
if (wave instanceof android.widget.ProgressBar) {
int max = ((android.widget.ProgressBar) wave).getMax();
if (max > 1000 && max <= 3_600_000) return formatDurMs(max);
if (max > 0 && max <= 3600) return formatDurMs(max * 1000);
}
Object maxObj = XposedHelpers.callMethod(wave, "getMax");
if (maxObj instanceof Integer) {
int max = (Integer) maxObj;
if (max > 1000 && max <= 3_600_000) return formatDurMs(max);
if (max > 0 && max <= 3600) return formatDurMs(max * 1000);
}
} catch (Throwable ignored) { }
return null;
}

private static String formatDurMs(int ms) {
int sec = Math.max(0, (ms + 500) / 1000);
return (sec / 60) + ":" + String.format(Locale.US, "%02d", sec % 60);
}

/** 自己发出的语音：右侧(绿气泡)，无识别按钮。 */
private boolean isOutgoingVoice(@NonNull View probe) {
// Decision order: the message key's fromMe flag, a visible status view in the main layout, the
// main layout's content description, and finally the horizontal screen position.
Boolean fromMe = readFromMe(probe);
if (fromMe != null) return fromMe;
ensureIds();
View main = findMainLayout(probe);
View row = main != null ? main : or(findBubble(probe), probe);
if (idStatus > 0 && row != null) {
        try {
            View st = row.findViewById(idStatus);
            if (st != null && st.getVisibility() != View.GONE) return true;
        } catch (Throwable ignored) { }
    }
    if (main != null) {
        CharSequence cd = main.getContentDescription();
        if (cd != null) {
            String s = cd.toString().trim();
            // A description that starts with one of the self prefixes counts as outgoing, while a
            // voice-message description without them counts as incoming.
            if (s.startsWith("你") || s.startsWith("You,") || s.startsWith("You ")) return true;
            if ((s.contains("语音消息") || s.contains("voice message") || s.contains("Voice message"))
                    && !s.startsWith("你") && !s.startsWith("You")) return false;
        }
    }
    // Position is judged on the main layout when found, otherwise on the waveform, otherwise on
    // the probe itself.
    View hint = main != null ? main : (isWaveId(probe) ? probe : findWave(probe));
    if (hint == null) hint = probe;
    return isOutgoingByPosition(hint);
}

@Nullable
private View findMainLayout(@NonNull View start) {
// Climbs at most 14 ancestors looking for "main_layout" by cached id or entry name, learning the
// id on a name match; otherwise it searches inside the row.
ensureIds();
View cur = start;
for (int i = 0; i < 14 && cur != null; i++, cur = cur.getParent() instanceof View
? (View) cur.getParent() : null) {
if (idMain > 0 && cur.getId() == idMain) return cur;
try {
if (cur.getId() != View.NO_ID
&& "main_layout".equals(cur.getResources().getResourceEntryName(cur.getId()))) {
idMain = cur.getId();
return cur;
}
} catch (Throwable ignored) { }
}
View row = findRow(start);
if (row != null && idMain > 0) return row.findViewById(idMain);
return null;
}

@Nullable
private static Boolean readFromMe(@NonNull View probe) {
try {
Object fm = findFMessageOnRow(findRow(probe));
if (fm == null) return null;
Object fMsgKey = null;
try { fMsgKey = XposedHelpers.callMethod(fm, "getKey"); } catch (Throwable ignored) { }
if (fMsgKey == null) {
try { fMsgKey = XposedHelpers.getObjectField(fm, "key"); } catch (Throwable ignored) { }
}
if (fMsgKey == null) return null;
try {
Object v = XposedHelpers.getObjectField(fMsgKey, "fromMe");
if (v instanceof Boolean) return (Boolean) v;
} catch (Throwable ignored) { }
try {
Object v = XposedHelpers.callMethod(fMsgKey, "isFromMe");
if (v instanceof Boolean) return (Boolean) v;
} catch (Throwable ignored) { }

// Last resort: a boolean field whose lower-cased name contains "fromme" or equals "from_me" wins.
// If the class has exactly one non-null boolean, that value is used; a key with two unnamed
// booleans gives null.
Boolean only = null;
int bools = 0;
for (Class<?> c = fMsgKey.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
for (Field f : c.getDeclaredFields()) {
if (f.getType() != boolean.class && f.getType() != Boolean.class) continue;
f.setAccessible(true);
Object v = f.get(fMsgKey);
if (v instanceof Boolean) { bools++; only = (Boolean) v; }
if (v instanceof Boolean) {
String n = f.getName().toLowerCase(Locale.US);
if (n.contains("fromme") || n.equals("from_me")) return (Boolean) v;
}
}
}
if (bools == 1) return only;
} catch (Throwable ignored) { }
return null;
}

/**
 * A view with zero width is not laid out yet and counts as incoming. Otherwise, on a 1080 px
 * screen the threshold is 594, so a view at x=700 with width 200 (centre 800) counts as outgoing.
 */
private static boolean isOutgoingByPosition(@NonNull View probe) {
try {
if (probe.getWidth() <= 0) return false;
int[] loc = new int[2];
probe.getLocationOnScreen(loc);
int screenW = probe.getResources().getDisplayMetrics().widthPixels;
float centered = loc[0] + probe.getWidth() / 2f;
return centered > screenW * 0.55f;
} catch (Throwable ignored) {
return false;
}
}

/** 按位置判“我/对方”。 */
private static boolean isOutgoing(@NonNull View probe) {
return isOutgoingByPosition(probe);
}

@NonNull
private static String chatKey() {
// Uses the user raw string, then the phone raw string; if both are missing or reading fails,
// "chat" is used.
try {
FMessageWpp.UserJid jid = WppCore.getCurrentUserJid();
if (jid != null) {
String raw = jid.getUserRawString();
if (raw == null || raw.isEmpty()) raw = jid.getPhoneRawString();
if (raw != null && !raw.isEmpty()) return raw;
}
} catch (Throwable ignored) { }
return "chat";
}

/** 当前气泡的缓存 key：绑定 path 的文件名优先，否则 peekFreshKey。 */
private String peekCacheKey(View anchor) {
String path = readPath(anchor);
if (path == null) path = readPath(findBubble(anchor));
if (path != null && !path.isEmpty()) return baseName(path);
return peekFreshKey(anchor);
}

/** 当前行内的语音文件名：先读 description，再反射行对象。 */
private String peekFreshKey(View anchor) {
// Tries the cheap description read first and only then reflects over the row object, two levels
// deep.
String peekLight = peekFreshKeyLight(anchor);
if (peekLight != null) return peekLight;
return findOpusReflect(findRow(anchor), 0, 2);
}

/** 轻路径：只读气泡/行内 description 的 opus 文件名。 */
private String peekFreshKeyLight(View anchor) {
// Uses idDesc only after ensureIds has resolved it; before that it returns null.
View scope = or(findBubble(anchor), findRow(anchor));
if (scope == null) return null;
if (idDesc > 0) {
View d = scope.findViewById(idDesc);
if (d instanceof TextView) {
CharSequence t = ((TextView) d).getText();
if (t != null && isOpus(t.toString().trim())) return baseName(t.toString().trim());
}
}
return null;
}

/**
 * Requires an .opus or .ogg ending and one of the listed name markers; for example "ptt-1.opus"
 * passes and "song.ogg" does not.
 */
private static boolean isOpus(@NonNull String s) {
String l = s.toLowerCase(Locale.US);
return (l.endsWith(".opus") || l.endsWith(".ogg"))
&& (l.contains("ptt") || l.startsWith("aud") || l.contains("whatsapp") || l.contains("voice"));
}

@NonNull
private static String baseName(@NonNull String nameOrPath) {
// Splits on the last forward or back slash: "/a/b/c.opus" gives "c.opus". A trailing separator, as
// in "dir/", returns the input unchanged.
int sep = Math.max(nameOrPath.lastIndexOf('/'), nameOrPath.lastIndexOf('\\'));
if (sep >= 0 && sep < nameOrPath.length() - 1) return nameOrPath.substring(sep + 1);
return nameOrPath;
}

/**
 * File-keyed translation. A cached translation by file, then by message, is shown unless the
 * visible transcript already has a second line. Otherwise one request per key runs, and its result
 * is cached under both keys.
 */
private void translate(View anchor, String cacheKey, String stt) {
String t = stt.trim();
if (t.isEmpty() || t.equals("识别中…") || t.startsWith("语音识别失败") || t.equals("请先播放该语音，再点识别")) return;
View shown = or(findBubble(anchor), anchor);
String tr = load(PREFS, KEY_STT_TR, cacheKey, trMem);
if (tr == null) {
String msg = messageToken(findRow(anchor));
if (msg != null) tr = load(PREFS, KEY_MSG_TR, msg, msgTrMem);
}
if (tr != null) {

if (visible(shown, stt)) {
CharSequence shownText = currentTranscript(shown);
// A newline in the visible text means a translation is already attached, so it is not repainted.
if (shownText != null && shownText.toString().contains("\n")) return;
}
showTr(anchor, stt, tr);
return;
}
if (Boolean.TRUE.equals(translating.putIfAbsent(cacheKey, true))) return;
AutoTranslateMessages.translateIncomingText(stt).whenComplete((result, err) -> {
translating.remove(cacheKey);
if (err != null || result == null || result.trim().isEmpty()
|| stt.equalsIgnoreCase(result.trim())) return;
String translation = result.trim();
save(PREFS, KEY_STT_TR, cacheKey, translation, trMem);
String msg = messageToken(findRow(anchor));
if (msg != null) save(PREFS, KEY_MSG_TR, msg, translation, msgTrMem);
Runnable ui = () -> {
// The row may have been recycled while translating, so the result is painted only if the anchor is
// still bound to this file.
if (!stillBoundTo(anchor, cacheKey)) return;
showTr(anchor, stt, translation);
};
Activity act = WppCore.getCurrentConversation();
if (act != null) act.runOnUiThread(ui);
else anchor.post(ui);
});
}

@Nullable
private CharSequence currentTranscript(@NonNull View anchor) {
View scope = findMessageScope(anchor);
if (scope == null) return null;
TextView tv = findTranscriptIn(scope);
if (tv != null && tv.getVisibility() == View.VISIBLE) return tv.getText();
if (scope instanceof ViewGroup) {
TextView fb = findTag((ViewGroup) scope, TAG_FB);
if (fb != null && fb.getVisibility() == View.VISIBLE) return fb.getText();
}
return null;
}

private void showTr(View anchor, String stt, String tr) {
int color = AutoTranslateMessages.resolveIncomingTranslationColor();
// For example stt "hi" and tr "hola" give "hi\nhola". Characters 0–2 get the transcript colour,
// and 3–7 get the translation colour at 0.85 size.
String full = stt + "\n" + tr;
SpannableString sp = new SpannableString(full);
sp.setSpan(new ForegroundColorSpan(STT_COLOR), 0, stt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
int st = stt.length() + 1;
if (st < full.length()) {
sp.setSpan(new ForegroundColorSpan(color), st, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
sp.setSpan(new RelativeSizeSpan(0.85f), st, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
}
show(anchor, sp, false);
}

private void show(View anchor, CharSequence text, boolean error) {
// Writes into the scope's transcript view, creating a fallback view when none exists. Text lands
// only in a view that is a descendant of the message scope.
View scope = findMessageScope(anchor);
if (scope == null) return;
TextView tv = findTranscriptIn(scope);
if (tv == null) tv = fallback((ViewGroup) scope);
if (tv == null || !isDescendant(scope, tv)) return;

Object scopeMark = XposedHelpers.getAdditionalInstanceField(scope, TAG_SHOWN_MSG);
// The scope's message marker is copied onto the text view, tying the painted text to its message.
if (scopeMark instanceof String) {
XposedHelpers.setAdditionalInstanceField(tv, TAG_SHOWN_MSG, scopeMark);
}

tv.setSingleLine(false);
tv.setMaxLines(30);
tv.setEllipsize(null);
// Plain text is coloured for transcript or error; Spanned text keeps its spans.
if (!(text instanceof Spanned)) tv.setTextColor(error ? ERR_COLOR : STT_COLOR);
tv.setText(text);

View p = tv;
// The native transcript view may sit inside hidden containers, so it and each ancestor up to the
// scope are made visible.
while (p != null && p != scope) {
p.setVisibility(View.VISIBLE);
p = p.getParent() instanceof View ? (View) p.getParent() : null;
}
scope.requestLayout();
}

/**
 * Scope-only transcript lookup: transcription view, then the inflated stub, then our fallback view.
 */
@Nullable
private TextView findTranscriptIn(@NonNull View scope) {
// Order: native transcription view (or its first TextView), then the stub, then the fallback.
// Inflating the stub replaces it, so later calls find the inflated view by id instead.
idTr = rid("audio_transcription_view", idTr);
idStub = rid("transcript_view_stub", idStub);
if (idTr > 0) {
View v = scope.findViewById(idTr);
if (v instanceof TextView) return (TextView) v;
if (v instanceof ViewGroup) { TextView n = firstTv((ViewGroup) v); if (n != null) return n; }
}
if (idStub > 0) {
View stub = scope.findViewById(idStub);
if (stub instanceof ViewStub) {
try {
View inf = ((ViewStub) stub).inflate();
if (inf instanceof TextView) return (TextView) inf;
if (inf instanceof ViewGroup) return firstTv((ViewGroup) inf);
} catch (Throwable ignored) { }
}
}
if (scope instanceof ViewGroup) {
TextView fb = findTag((ViewGroup) scope, TAG_FB);
if (fb != null) return fb;
}
return null;
}

/** Transcript lookup that falls back to the anchor itself when no message scope is found. */
@Nullable
private TextView findTranscript(@NonNull View anchor, View row) {
View scope = findMessageScope(anchor);
if (scope == null && row != null) scope = findMessageScope(row);
if (scope == null) {
if (isListLike(anchor)) return null;
scope = anchor;
}
return findTranscriptIn(scope);
}

@Nullable
private TextView fallback(@NonNull ViewGroup row) {
// An existing fallback is reused; a new one is appended at the end of the row at full width. If
// the view can't be added, null is returned.
TextView e = findTag(row, TAG_FB); if (e != null) return e;
float d = dens(row.getContext());
TextView tv = new TextView(row.getContext());
tv.setTag(TAG_FB);
tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
tv.setPadding((int)(8 * d), (int)(6 * d), (int)(8 * d), (int)(6 * d));
try { row.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return tv; }
catch (Throwable ignored) { return null; }
}

/**
 * True when the native or fallback view is visible and shows stt, alone or as its first line.
 */
private boolean visible(View anchor, String stt) {
idTr = rid("audio_transcription_view", idTr);
if (idTr > 0) {
View v = anchor.findViewById(idTr);
if (v instanceof TextView && v.getVisibility() == View.VISIBLE
&& matchText(((TextView) v).getText(), stt)) return true;
}
if (anchor instanceof ViewGroup) {
TextView fb = findTag((ViewGroup) anchor, TAG_FB);
return fb != null && fb.getVisibility() == View.VISIBLE && matchText(fb.getText(), stt);
}
return false;
}

/**
 * Exact match, or match of the first line only; for example "hi\nhola" matches "hi", while a
 * leading newline does not count.
 */
private static boolean matchText(@Nullable CharSequence shown, @NonNull String stt) {
if (shown == null) return false;
String s = shown.toString();

if (stt.contentEquals(s)) return true;
int nl = s.indexOf('\n');
return nl > 0 && stt.contentEquals(s.substring(0, nl));
}

/** Write the bound opus path onto the anchor, bubble and wave, and remember it. */
private void bind(@NonNull View anchor, @NonNull String path) {
// The path is also cached by file name and the fingerprint mapped, so other lookups can recover
// the binding.
setPath(anchor, path);
voicePathMem.put(baseName(path), path);
View bubble = findBubble(anchor);
if (bubble != null) setPath(bubble, path);
View wave = findWave(anchor);
if (wave != null) setPath(wave, path);
rememberFp(anchor, baseName(path));
}

/**
 * 解析当前气泡的语音文件路径；有确认的文件名时，所有候选都必须与之一致。
 */
@Nullable
private String resolve(View anchor) {
// 1) 确认的文件名：内存路径或磁盘查找
String conf = resolveBubbleKey(anchor, true);
// Stage 1: a confirmed key uses the memory path while that file exists, otherwise a disk search.
// Every later stage accepts a candidate only if its name equals this key, or when there is no key.
if (conf != null) {
String cached = voicePathMem.get(conf);
if (cached != null && new File(cached).isFile()) { bind(anchor, cached); return cached; }
File f = findVoice(conf);
if (f != null) { bind(anchor, f.getAbsolutePath()); return f.getAbsolutePath(); }
}

// 2) 自己身上的 opus 绑定，以及祖先链（按 key 对齐；宁可当前无路径也不绑错气泡）
for (View cur = anchor; cur != null; cur = cur.getParent() instanceof View ? (View) cur.getParent() : null) {
String p = readPath(cur);
if (p != null && (conf == null || conf.equals(baseName(p)))) return p;
if (cur instanceof ViewGroup) {
TextView b = findBtn((ViewGroup) cur);
p = readPath(b);
if (p != null && (conf == null || conf.equals(baseName(p)))) return p;
}
}
// 3) 气泡/行：绑定路径、opus 文本子节点、description
View search = or(findBubble(anchor), findRow(anchor));
if (search == null) return null;
String p = readPath(search);
if (p != null && (conf == null || conf.equals(baseName(p)))) return p;
String name = findOpusIn(search);
if (name != null && (conf == null || conf.equals(baseName(name)))) {
File f = findVoice(name);
if (f != null) { bind(search, f.getAbsolutePath()); return f.getAbsolutePath(); }
}
idDesc = rid("description", idDesc);
if (idDesc > 0) {
View d = search.findViewById(idDesc);
if (d instanceof TextView) {
CharSequence t = ((TextView) d).getText();
if (t != null && isOpus(t.toString().trim())) {
String n = t.toString().trim();
if (conf == null || conf.equals(baseName(n))) {
File f = findVoice(n);
if (f != null) { bind(search, f.getAbsolutePath()); return f.getAbsolutePath(); }
}
}
}
}
// 4) 反射行对象字段找文件名
String reflect = findOpusReflect(findRow(anchor), 0, 2);
if (reflect != null && (conf == null || conf.equals(baseName(reflect)))) {
File f = findVoice(reflect);
if (f != null) { bind(search, f.getAbsolutePath()); return f.getAbsolutePath(); }
}
return null;
}

@Nullable
private View findBubble(@NonNull View start) {
ensureIds();
// The bubble is found by id inside the message scope first, then among at most 14 ancestors
// stopping at a list container; otherwise the scope itself is used.
View scope = findMessageScope(start);
if (idBubble > 0 && scope != null) {
View b = scope.findViewById(idBubble);
if (b != null) return b;
}
int i = 0;
for (View cur = start; i < 14 && cur != null; cur = cur.getParent() instanceof View
? (View) cur.getParent() : null, i++) {
if (idBubble > 0 && cur.getId() == idBubble) return cur;

if (isListLike(cur)) break;
}
return scope;
}

private View findMessageScope(@NonNull View start) {
ensureIds();
View cur = start;
View rowHint = null;
// Climbs at most 16 ancestors and stops at a list container. "main_layout" is returned at once.
// Row-like classes are remembered, so the outermost one found wins; its main layout is used if
// present, otherwise the row itself.
for (int i = 0; i < 16 && cur != null; i++) {
if (isListLike(cur)) break;
        if (idMain > 0 && cur.getId() == idMain) return cur;
        try {
            int id = cur.getId();
            if (id != View.NO_ID
&& "main_layout".equals(cur.getResources().getResourceEntryName(id))) {
idMain = id;
return cur;
}
} catch (Throwable ignored) { }
String s = cur.getClass().getSimpleName();
if (s.contains("ConversationRow") || s.contains("VoiceNote") || s.contains("RowVoice")) {
rowHint = cur;
}
cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
}
if (rowHint != null && idMain > 0) {
View m = rowHint.findViewById(idMain);
if (m != null) return m;
}
return rowHint;
}

@Nullable
private static View findRow(@NonNull View start) {
// Returns the first ancestor whose class looks like a row. A "main_layout" view is returned unless
// its parent is row-like, in which case the parent is returned. Reaching a list container yields
// null.
View cur = start;
for (int i = 0; i < 16 && cur != null; i++, cur = cur.getParent() instanceof View
? (View) cur.getParent() : null) {
if (isListLike(cur)) return null;
String s = cur.getClass().getSimpleName();
if (s.contains("ConversationRow") || s.contains("VoiceNote") || s.contains("RowVoice")) return cur;
try {
if (cur.getId() != View.NO_ID
&& "main_layout".equals(cur.getResources().getResourceEntryName(cur.getId()))) {
ViewParent p = cur.getParent();
if (p instanceof View) {
String ps = ((View) p).getClass().getSimpleName();
if (ps.contains("ConversationRow") || ps.contains("VoiceNote") || ps.contains("RowVoice"))
return (View) p;
}
return cur;
}
} catch (Throwable ignored) { }
}
return null;
}

/**
 * List containers bound every upward search, so a lookup never leaves its own row.
 */
private static boolean isListLike(@Nullable View v) {
if (v == null) return false;
if (v instanceof android.widget.AbsListView) return true;
if (v.getClass().getName().contains("RecyclerView")) return true;
try { return v.getId() == android.R.id.list; } catch (Throwable ignored) { }
return false;
}

private static boolean isDescendant(@NonNull View ancestor, @NonNull View child) {
View cur = child;
// Limited to 24 steps, so deeper nesting counts as not a descendant.
for (int i = 0; i < 24 && cur != null; i++, cur = cur.getParent() instanceof View
? (View) cur.getParent() : null) {
if (cur == ancestor) return true;
}
return false;
}

private boolean isWaveId(@NonNull View v) {
ensureIds();
return idWave > 0 && v.getId() == idWave;
}

@Nullable
private View findWave(@NonNull View start) {
ensureIds();
// The start view itself, or the waveform found by id inside its message scope.
if (isWaveId(start)) return start;
View scope = findMessageScope(start);
if (scope != null) {
    View w = findWaveIn(scope);
    if (w != null) return w;
}
return null;
}

@Nullable
private View findWaveIn(@Nullable View root) {
if (root == null) return null;
if (idWave > 0 && root.getId() == idWave) return root;
if (root instanceof ViewGroup && idWave > 0) {
    return root.findViewById(idWave);
}
return null;
}

/** 让波形所在的子 View 占满剩余宽度（宽 0 + 权重 ≥1），给按钮留位置。 */
private static void flex(@NonNull View after, @NonNull View wave, @NonNull ViewGroup parent) {
    // Only LinearLayout supports weights. The target is after, or else the waveform, or else the
    // direct child that contains the waveform. For example width 120 with weight 0 becomes width 0
    // with weight 1, while width 0 with weight 2 is left unchanged.
    if (!(parent instanceof LinearLayout)) return;
    View target = after.getLayoutParams() instanceof LinearLayout.LayoutParams ? after : wave;
    ViewGroup.LayoutParams raw = target.getLayoutParams();
    if (!(raw instanceof LinearLayout.LayoutParams)) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (c == wave || (c instanceof ViewGroup && contains((ViewGroup) c, wave))) {
                raw = c.getLayoutParams();
                target = c;
                break;
            }
        }
    }
    if (raw instanceof LinearLayout.LayoutParams) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) raw;
        if (lp.width != 0 || lp.weight <= 0) {
            lp.width = 0;
            lp.weight = Math.max(lp.weight, 1f);
            target.setLayoutParams(lp);
        }
    }
}

/** 移除 root 及其子树里所有识别按钮。 */
private static void removeBtns(@Nullable View root) {
// Removes every tagged button in the subtree. Children are walked in reverse order so a removal
// doesn't shift indices still to be visited.
if (root == null) return;
if (TAG_BTN.equals(root.getTag()) && root.getParent() instanceof ViewGroup) {
try { ((ViewGroup) root.getParent()).removeView(root); } catch (Throwable ignored) { }
return;
}
if (root instanceof ViewGroup) {
ViewGroup g = (ViewGroup) root;
for (int i = g.getChildCount() - 1; i >= 0; i--) removeBtns(g.getChildAt(i));
}
}

/** 取已插入的识别按钮（只查直接子 View）。 */
@Nullable
private static TextView findBtn(@Nullable ViewGroup p) {
if (p == null) return null;
// The cached button is returned while it has any parent; otherwise only direct children are
// scanned.
Object cached = XposedHelpers.getAdditionalInstanceField(p, TAG_BTN);
if (cached instanceof TextView && ((TextView) cached).getParent() != null) {
return (TextView) cached;
}
for (int i = 0; i < p.getChildCount(); i++) {
View c = p.getChildAt(i);
if (TAG_BTN.equals(c.getTag()) && c instanceof TextView) return (TextView) c;
}
return null;
}

@Nullable
private static TextView findTag(@NonNull ViewGroup g, @NonNull String tag) {
// Depth-first search of the whole subtree; the first tagged TextView found wins.
for (int i = 0; i < g.getChildCount(); i++) {
View c = g.getChildAt(i);
if (tag.equals(c.getTag()) && c instanceof TextView) return (TextView) c;
if (c instanceof ViewGroup) { TextView n = findTag((ViewGroup) c, tag); if (n != null) return n; }
}
return null;
}

@Nullable
private static TextView firstTv(@NonNull ViewGroup g) {
// Depth-first; returns the first TextView met.
for (int i = 0; i < g.getChildCount(); i++) {
View c = g.getChildAt(i);
if (c instanceof TextView) return (TextView) c;
if (c instanceof ViewGroup) { TextView n = firstTv((ViewGroup) c); if (n != null) return n; }
}
return null;
}

private static boolean contains(@NonNull ViewGroup root, @NonNull View t) {
for (int i = 0; i < root.getChildCount(); i++) {
View c = root.getChildAt(i);
if (c == t || (c instanceof ViewGroup && contains((ViewGroup) c, t))) return true;
}
return false;
}

@Nullable
private static String findOpusIn(@Nullable View root) {
// Returns the first trimmed text in the subtree that passes isOpus, searching depth-first.
if (root instanceof TextView) {
CharSequence t = ((TextView) root).getText();
if (t != null && isOpus(t.toString().trim())) return t.toString().trim();
}
if (root instanceof ViewGroup) {
ViewGroup g = (ViewGroup) root;
for (int i = 0; i < g.getChildCount(); i++) {
String n = findOpusIn(g.getChildAt(i));
if (n != null) return n;
}
}
return null;
}

/**
 * 反射遍历非 View 对象的字段（限深度），找 opus/ogg 文件名或路径。
 */
@Nullable
private static String findOpusReflect(@Nullable Object obj, int depth, int maxDepth) {
// Looser than isOpus: a string containing .opus or .ogg, or a field file ending in one, counts.
// Views, contexts, arrays, collections, maps and platform packages are skipped, and other objects
// are followed until maxDepth.
if (obj == null || depth > maxDepth) return null;
if (obj instanceof File) {
String n = ((File) obj).getName();
return isOpus(n) ? n : null;
}
if (obj instanceof CharSequence) {
String s = obj.toString().trim();
String l = s.toLowerCase(Locale.US);
if ((l.endsWith(".opus") || l.endsWith(".ogg") || l.contains(".opus") || l.contains(".ogg"))) {
return baseName(s);
}
return null;
}
if (obj instanceof View) return null;
if (obj instanceof android.content.Context || obj.getClass().isArray()
|| obj instanceof Collection || obj instanceof Map) return null;
Class<?> rc = obj.getClass();
String cn = rc.getName();
if (cn.startsWith("java.") || cn.startsWith("android.") || cn.startsWith("dalvik.")
|| cn.startsWith("kotlin.") || cn.startsWith("androidx.")) return null;
try {
for (Class<?> c = rc; c != null && c != Object.class; c = c.getSuperclass()) {
for (Field f : c.getDeclaredFields()) {
try {
f.setAccessible(true);
Object v = f.get(obj);
if (v == null || v == obj) continue;
if (v instanceof File) {
String n = ((File) v).getName();
if (isOpus(n) || n.toLowerCase(Locale.US).endsWith(".opus") || n.toLowerCase(Locale.US).endsWith(".ogg"))
return n;
} else if (v instanceof CharSequence) {
String s = v.toString().trim();
String l = s.toLowerCase(Locale.US);
if ((l.endsWith(".opus") || l.endsWith(".ogg") || l.contains("/ptt") || l.contains("ptt-"))
&& (l.contains(".opus") || l.contains(".ogg"))) {
return baseName(s);
}
} else {
if (depth < maxDepth) {
String nm = findOpusReflect(v, depth + 1, maxDepth);
if (nm != null) return nm;
}
}
} catch (Throwable ignored) { }
}
}
} catch (Throwable ignored) { }
return null;
}

@Nullable
private static File findVoice(@NonNull String name) {
// Memory first: "" means a recorded miss, and a path whose file is gone is forgotten and searched
// again.
name = baseName(name);
String cached = voicePathMem.get(name);
if (cached != null) {
if (cached.isEmpty()) return null;
File f = new File(cached);
if (f.isFile()) return f;
voicePathMem.remove(name);
}
// Voice-note folders searched in order, each up to four levels deep; the first hit is cached.
String[] roots = {
"/storage/emulated/0/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Voice Notes",
"/storage/emulated/0/Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes",
"/storage/emulated/0/WhatsApp Business/Media/WhatsApp Business Voice Notes",
"/storage/emulated/0/WhatsApp/Media/WhatsApp Voice Notes"
};
for (String root : roots) {
File f = findNamed(new File(root), name, 0, 4);
if (f != null) { voicePathMem.put(name, f.getAbsolutePath()); return f; }
}
// A miss is cached as "". Later calls for this name return null until something binds a real path
// or a tap searches the disk again.
voicePathMem.put(name, "");
return null;
}

@Nullable
private static File findNamed(@NonNull File dir, @NonNull String name, int depth, int maxDepth) {
// A file directly inside the directory is checked before listing it; a listing that fails (null)
// ends this branch.
if (depth > maxDepth || !dir.isDirectory()) return null;
File direct = new File(dir, name);
if (direct.isFile()) return direct;
File[] kids = dir.listFiles();
if (kids == null) return null;
for (File k : kids) {
if (k.isFile() && name.equals(k.getName())) return k;
if (k.isDirectory()) { File n = findNamed(k, name, depth + 1, maxDepth); if (n != null) return n; }
}
return null;
}

private int rid(String name, int cache) {
// A positive cached id is returned as is; anything else is looked up again.
return cache > 0 ? cache : Utils.getID(name, "id");
}

private static boolean matchId(View v, String name, int id) {
return (id > 0 && v.getId() == id) || name.equals(resName(v));
}

@Nullable
private static String resName(View v) {
if (v == null) return null;
try { int id = v.getId(); return id != View.NO_ID ? v.getResources().getResourceEntryName(id) : null; }
catch (Throwable e) { return null; }
}

private static void setPath(View v, String path) { XposedHelpers.setAdditionalInstanceField(v, TAG_PATH, path); }

@Nullable
private static String readPath(View v) {
// An empty stored string reads as no binding, the same as null.
if (v == null) return null;
Object o = XposedHelpers.getAdditionalInstanceField(v, TAG_PATH);
return (o instanceof String && !((String) o).isEmpty()) ? (String) o : null;
}

@Nullable
private static String load(String file, String prefix, String key, ConcurrentHashMap<String, String> mem) {
String m = mem.get(key);
if (m != null && !m.isEmpty()) return m;
try {
Context app = FeatureLoader.mApp;
if (app == null) return null;
String v = app.getSharedPreferences(file, Context.MODE_PRIVATE).getString(prefix + key, null);
if (v != null && !v.isEmpty()) { mem.put(key, v); return v; }
} catch (Throwable ignored) { }
return null;
}

/**
 * Memory is updated even when there is no application context; apply() writes to disk
 * asynchronously.
 */
private static void save(String file, String prefix, String key, String value, ConcurrentHashMap<String, String> mem) {
mem.put(key, value);
try {
Context app = FeatureLoader.mApp;
if (app != null) app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(prefix + key, value).apply();
} catch (Throwable ignored) { }
}

@Nullable
private static String apiKey(@NonNull Context ctx) {
try {
Context app = FeatureLoader.mApp != null ? FeatureLoader.mApp : ctx.getApplicationContext();
return new SharedPreferencesHelper(app).getAudioTranscriptionApiKey();
} catch (Throwable ignored) { return null; }
}

private static void clearStaleAudioKey(@NonNull Context ctx) {
try {
Context app = FeatureLoader.mApp != null ? FeatureLoader.mApp : ctx.getApplicationContext();
new SharedPreferencesHelper(app).setAudioTranscriptionApiKey(null);
} catch (Throwable ignored) { }
}

@Nullable
private static Activity conversation(Context ctx) {
Activity a = WppCore.getCurrentConversation();
return a != null ? a : (ctx instanceof Activity ? (Activity) ctx : null);
}

/**
 * Falls back to the literal when the module string lookup throws.
 */
private static String str(Context ctx, int id, String fb) {
try { return ModuleStrings.get(ctx, id); } catch (Throwable ignored) { return fb; }
}

/**
 * With an activity the toast is posted to its UI thread; without one it runs on the calling
 * thread, which must then have a Looper.
 */
private static void toast(Context ctx, @Nullable Activity act, String msg) {
Runnable r = () -> Toast.makeText(act != null ? act : ctx, msg, Toast.LENGTH_LONG).show();
if (act != null) act.runOnUiThread(r); else r.run();
}

private static float dens(Context ctx) { return ctx.getResources().getDisplayMetrics().density; }

/**
 * Uses the exception message, or the simple class name when the message is null.
 */
private static String err(Throwable t) {
return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
}

@SafeVarargs
private static <T> T or(T... vals) {
for (T v : vals) if (v != null) return v;
return null;
}
}
