/*
 * Helpers that sign in through the member center UI. openMemberCenter opens the center from the
 * home screen. enter types the email and a password derived from it, then waits for the success
 * toast. signIn closes the dialog afterwards; paid first grants a 30-day pro plan and leaves the
 * dialog open.
 */
package com.ralmefen.watranschat.xposed.features;

import static org.junit.Assert.assertTrue;

import standin.StandInInternet;
import standin.WhatsAppHost;

/** The member center's own sign-in, as the feature tests use it; paid only by the test's own grant. */
final class MemberSignIn {
    private MemberSignIn() {
    }

    /** Opens the member center from the home screen's 会员中心 button. */
    static void openMemberCenter(WhatsAppHost host) throws InterruptedException {
        host.openHome();
        assertTrue(host.waitFor(() -> host.find("会员中心") != null, 5000));
        host.tap(host.find("会员中心"));
    }

    /** The module's own sign-in, which stores what the server answers; the dialog is closed after. */
    static void signIn(WhatsAppHost host, String email) throws InterruptedException {
        enter(host, email);
        host.tap(host.find("关闭"));
    }

    /** The test's own grant on the stand-in server, then the sign-in; the member center stays open. */
    static void paid(WhatsAppHost host, String email) throws InterruptedException {
        StandInInternet.grantMembership(email, "pro", 30);
        enter(host, email);
        // A short pause after the success toast before returning to the caller.
        host.pass(500);
    }

    private static void enter(WhatsAppHost host, String email) throws InterruptedException {
        openMemberCenter(host);
        host.tap(host.find("请输入邮箱"));
        host.type(email);
        host.tap(host.find("请输入密码"));
        // The password is always "pw-" followed by the email, so the same email always signs in
        // with the same credentials.
        host.type("pw-" + email);
        host.tap(host.find("登录"));
        // Waits up to eight seconds for the success toast; if it never appears, the calling test
        // fails here.
        assertTrue(host.waitFor(() -> "登录成功".equals(host.lastToast()), 8000));
    }
}
