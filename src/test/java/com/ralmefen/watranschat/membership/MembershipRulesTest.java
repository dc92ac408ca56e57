/*
 * Robolectric tests that drive the member center dialog through its visible labels and check the
 * membership and global-translation getters it feeds. setUp starts StandInInternet, resets it,
 * sets FeatureLoader.mApp and opens MemberCenterDialog. The helpers then find views by exact text
 * or hint, type into them, click them and idle the main looper. Results of sign-in and refresh are
 * awaited with waitFor, because they show up only after real waiting, not from a looper idle
 * alone.
 */
package com.ralmefen.watranschat.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmefen.watranschat.membership.ui.GlobalTranslationPrefs;
import com.ralmefen.watranschat.membership.ui.MemberCenterDialog;
import com.ralmefen.watranschat.xposed.core.FeatureLoader;
import com.ralmefen.watranschat.xposed.utils.TranslationEngine;
import com.ralmefen.watranschat.xposed.utils.TranslationLanguageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.StandInInternet;

/** Membership state only ever comes from the member center's own sign-in and refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MembershipRulesTest {
    private Activity activity;
    private SharedPreferencesHelper helper;

    @Before
    public void setUp() {
        StandInInternet.start();
        // reset() drops sessions, which the lost-session test also relies on, so no sign-in
        // carries over between tests.
        StandInInternet.reset();
        // Must be set before anything reads the Application through Utils.getApplication,
        // including the language helper used below.
        FeatureLoader.mApp = RuntimeEnvironment.getApplication();
        helper = new SharedPreferencesHelper(FeatureLoader.mApp);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every lookup reads ShadowDialog.getLatestDialog(), so this dialog must stay the most
        // recently shown one.
        MemberCenterDialog.show(activity, null);
    }

    @Test
    public void membershipFollowsServerPlanAndExpiry() throws Exception {
        // The test starts signed out, so translation is refused before any sign-in.
        assertFalse(TranslationMembership.isTranslationAllowed());
        StandInInternet.grantMembership("basic@example.com", "basic", 30);
        signIn("basic@example.com", "pw");
        assertNotNull(view("基础版"));
        assertTrue(TranslationMembership.isTranslationAllowed());
        assertTrue(TranslationMembership.isPluginFeatureAllowed());
        assertFalse(TranslationMembership.isProMember());
        assertFalse(GlobalTranslationPrefs.isProMemberByKey());

        // A higher plan on the server takes effect only after an explicit refresh; refresh waits
        // for the plan label to appear.
        StandInInternet.grantMembership("basic@example.com", "pro", 30);
        refresh("专业版");
        assertTrue(TranslationMembership.isProMember());
        assertTrue(GlobalTranslationPrefs.isProMemberByKey());

        // A zero-day grant shows as expired and turns every membership getter false.
        StandInInternet.grantMembership("basic@example.com", "pro", 0);
        refresh("已过期");
        assertFalse(TranslationMembership.isTranslationAllowed());
        assertFalse(TranslationMembership.isProMember());
        assertFalse(GlobalTranslationPrefs.isProMemberByKey());

        StandInInternet.grantMembership("basic@example.com", "pro", 30);
        refresh("已订阅");
        // Signing out clears membership and the saved audio transcription key, and brings the
        // sign-in button back.
        click("退出登录");
        assertFalse(TranslationMembership.isTranslationAllowed());
        assertNull(helper.getAudioTranscriptionApiKey());
        assertNotNull(view("登录"));
    }

    @Test
    public void refusedSignInAndLostSessionLeaveSignedOut() throws Exception {
        // An empty account and an empty password are each rejected with a toast before any sign-in
        // goes through.
        click("登录");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        type("请输入邮箱", "kim@example.com");
        click("登录");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        StandInInternet.grantMembership("kim@example.com", "pro", 30);
        type("请输入密码", "right");
        click("登录");
        // A password that the grant accepts signs in. The test then signs out to try a wrong one.
        assertTrue(waitFor(() -> view("退出登录") != null));
        click("退出登录");
        type("请输入密码", "wrong");
        click("登录");
        assertTrue(waitFor(() -> "邮箱或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(helper.isLoggedIn());
        assertFalse(TranslationMembership.isTranslationAllowed());

        // The server forgets the session: refresh answers 401 and signs out.
        ((TextView) view("wrong")).setText("right");
        click("登录");
        assertTrue(waitFor(() -> view("退出登录") != null));
        assertTrue(TranslationMembership.isProMember());
        // reset() forgets the session, so the next refresh is answered with 401 and the dialog
        // returns to signed-out with a toast.
        StandInInternet.reset();
        click("刷新会员状态");
        assertTrue(waitFor(() -> view("登录") != null));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(TranslationMembership.isTranslationAllowed());
        assertFalse(GlobalTranslationPrefs.isProMemberByKey());
    }

    @Test
    public void resolveAllowedEngineFallsBackToGoogleWeb() throws Exception {
        // With nothing saved, both AUTO and null resolve to GOOGLE_WEB.
        assertEquals(TranslationEngine.GOOGLE_WEB, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.AUTO));
        assertEquals(TranslationEngine.GOOGLE_WEB, GlobalTranslationPrefs.resolveAllowedEngine(null));
        // Tapping an engine that is not yet allowed leaves the global choice unchanged and gives a
        // toast with the reason. Tapping an allowed one, BING, changes what AUTO resolves to.
        assertEquals(TranslationEngine.GOOGLE_WEB, engineAfterTap("DeepL 翻译"));
        assertEquals("请先填写并保存 DeepL API 密钥", ShadowToast.getTextOfLatestToast());
        assertEquals(TranslationEngine.GOOGLE_WEB, engineAfterTap("Deepseek 翻译"));
        assertEquals("该引擎仅限专业版会员使用", ShadowToast.getTextOfLatestToast());
        assertEquals(TranslationEngine.BING, engineAfterTap("必应翻译"));
        // For a specific engine, the engine itself comes back only if it is allowed. VOLC passes,
        // while the key-gated and pro-only engines fall back to GOOGLE_WEB.
        assertEquals(TranslationEngine.VOLC, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.VOLC));
        assertEquals(TranslationEngine.GOOGLE_WEB, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.DEEPL));
        assertEquals(TranslationEngine.GOOGLE_WEB, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.DEEPSEEK));
        assertEquals(TranslationEngine.GOOGLE_WEB, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.VOLC_DEEPSEEK));

        // Saving a key unlocks DEEPL, and signing in as pro unlocks both pro-only engines. AUTO
        // still resolves to the BING picked earlier.
        type("输入 DeepL API 密钥", "abc:fx");
        click("保存 DeepL 密钥");
        assertEquals(TranslationEngine.DEEPL, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.DEEPL));
        StandInInternet.grantMembership("pro@example.com", "pro", 30);
        signIn("pro@example.com", "pw");
        assertEquals(TranslationEngine.DEEPSEEK, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.DEEPSEEK));
        assertEquals(TranslationEngine.VOLC_DEEPSEEK, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.VOLC_DEEPSEEK));
        assertEquals(TranslationEngine.BING, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.AUTO));

        // An unrecognised stored engine name resolves to GOOGLE_WEB rather than failing.
        helper.setGlobalEngine("NO_SUCH_ENGINE");
        assertEquals(TranslationEngine.GOOGLE_WEB, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.AUTO));
    }

    @Test
    public void settingsDefaultsAreWhatTheFeaturesRead() {
        // The dialog's initial widgets must agree with what the getters return before anything is
        // changed.
        assertTrue(((RadioButton) view("谷歌网页翻译")).isChecked());
        assertFalse(((CheckBox) view("自动发送译文")).isChecked());
        // Under the zh-rCN qualifier, the own-language row shows the device tag. With nothing
        // saved, the incoming target resolves to that same tag.
        assertNotNull(view("简体中文 (" + Locale.getDefault().toLanguageTag() + ")"));
        assertEquals(Locale.getDefault().toLanguageTag(), TranslationLanguageHelper.resolveIncomingTargetLanguage());
        assertEquals(TranslationEngine.GOOGLE_WEB, GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.AUTO));
        assertFalse(GlobalTranslationPrefs.isAutoSendTranslationEnabled());
        assertEquals("", GlobalTranslationPrefs.getTranslationTextColorHex());
        assertNull(GlobalTranslationPrefs.getDeepLApiKey());

        // Toggling auto-send and picking a colour take effect at once, with no separate save step.
        click("自动发送译文");
        click("橙色");
        assertTrue(GlobalTranslationPrefs.isAutoSendTranslationEnabled());
        assertEquals("#E67700", GlobalTranslationPrefs.getTranslationTextColorHex());
    }

    /**
     * Returns what AUTO resolves to after the tap, which is the effective global engine.
     */
    private TranslationEngine engineAfterTap(String label) {
        click(label);
        return GlobalTranslationPrefs.resolveAllowedEngine(TranslationEngine.AUTO);
    }

    /**
     * The sign-out button appearing is the signal that sign-in has finished.
     */
    private void signIn(String email, String password) throws InterruptedException {
        type("请输入邮箱", email);
        type("请输入密码", password);
        click("登录");
        assertTrue(waitFor(() -> view("退出登录") != null));
    }

    private void refresh(String shown) throws InterruptedException {
        click("刷新会员状态");
        assertTrue(shown, waitFor(() -> view(shown) != null));
    }

    private void type(String hint, String text) {
        ((TextView) view(hint)).setText(text);
    }

    /**
     * Idling after the click runs posted UI work and toasts before the next assertion. Work
     * finishing off the main thread still needs waitFor.
     */
    private void click(String text) {
        view(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, and idles the looper each round
     * so results posted to the main thread are applied.
     */
    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The shown view of the member center whose text (or, empty, hint) is exactly this. */
    private View view(String text) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that skips hidden subtrees. A TextView matches on its text, or on its
     * hint when the text is empty, so a filled field can no longer be found by its hint.
     */
    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (text.contentEquals(t.getText().length() > 0 ? t.getText() : String.valueOf(t.getHint()))) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
