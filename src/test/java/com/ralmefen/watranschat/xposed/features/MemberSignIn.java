package com.ralmefen.watranschat.xposed.features;

import static org.junit.Assert.assertTrue;

import standin.StandInInternet;
import standin.WhatsAppHost;

/** The test's own grant on the stand-in server, then the module's sign-in in the member center. */
final class MemberSignIn {
    private MemberSignIn() {
    }

    static void paid(WhatsAppHost host, String email) throws InterruptedException {
        StandInInternet.grantMembership(email, "pro", 30);
        host.openHome();
        assertTrue(host.waitFor(() -> host.find("会员中心") != null, 5000));
        host.tap(host.find("会员中心"));
        host.tap(host.find("请输入邮箱"));
        host.type(email);
        host.tap(host.find("请输入密码"));
        host.type("pw-" + email);
        host.tap(host.find("登录"));
        assertTrue(host.waitFor(() -> "登录成功".equals(host.lastToast()), 8000));
        host.pass(500);
    }
}
