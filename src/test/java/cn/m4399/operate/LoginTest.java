/*
 * Tests OperateCenter's login paths through PlatformTest's helpers: a web login on the login page,
 * reuse of a live session, wrong credentials, closing the page, single sign-on through an
 * installed app, a session ended on the server, and an unknown game key. Each test calls init
 * first, because init sets center and waits for both onInitFinished and the config request.
 * LoginResult then blocks until onLoginFinished has filled in its fields.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class LoginTest extends PlatformTest {

    @Test
    public void webLoginSucceedsAndALiveSessionLogsInAtOnce() throws Exception {
        init("GAME_PLAIN");
        // login starts the login page, posts the form to CALLBACK, and hands the answer body to
        // the page's JavaScript interface before it waits for the callback.
        LoginResult result = login("player1", "secret1");

        assertTrue(result.success);
        assertEquals(16, result.code);
        assertEquals("10001", result.user.getUid());
        assertTrue(center.isLogin());
        assertEquals("player1", center.getCurrentAccount().getName());

        // With a live session, the second login must finish without starting any page, so the next
        // started activity stays null. awaitStarted already took the first page's intent.
        LoginResult again = new LoginResult().await(center, activity);
        assertTrue(again.success);
        assertEquals(16, again.code);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void wrongCredentialsGive17OnlyTheCallbackEndsThePageAndClosingItGives18() throws Exception {
        init("GAME_PLAIN");
        // Wrong credentials still go through the login page, and the callback reports code 17.
        assertEquals(17, login("player1", "wrong").code);

        LoginResult closed = new LoginResult();
        center.login(activity, closed);
        LoginActivity page = openLoginPage();
        // A page that only names the callback address, as a redirect, is not the callback page.
        WebView view = webView(webFragment(page));
        shadowOf(view).getWebViewClient().onPageFinished(view,
                "http://m.gameapi.example/openapi/oauth-login.html?redirect_uri=" + CALLBACK);
        // Staying unfinished here shows that a URL which only carries CALLBACK in its query does
        // not end the page.
        assertFalse(page.isFinishing());
        ((Button) webFragment(page).getView().findViewById(FtnnRes.RId("back_to_game"))).performClick();

        // Pressing back_to_game ends the page without a login: success is false, the code is 18,
        // and no session is stored.
        assertFalse(closed.await().success);
        assertEquals(18, closed.code);
        assertFalse(center.isLogin());
    }

    @Test
    public void singleSignOnLogsInByRefreshTokenAndCancelGives18() throws Exception {
        init("GAME_PLAIN");
        // Once an activity answers the OAUTH action, the login page starts it for a result instead
        // of using the web form.
        installApp("com.m4399.gamecenter.action.OAUTH");

        LoginResult result = new LoginResult();
        center.login(activity, result);
        LoginActivity page = openLoginPage();
        // client_id carries the client id from GAME_PLAIN's config.
        ShadowActivity.IntentForResult sso = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("client-plain", sso.intent.getStringExtra("client_id"));
        // The result carries a refresh token, a long uid and an account type. The user that comes
        // back is named player2, which matches refresh-player2.
        shadowOf(page).receiveResult(sso.intent, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", "refresh-player2").putExtra("uid", 10002L)
                .putExtra("account_type", "qq"));

        assertTrue(result.await().success);
        assertEquals("player2", result.user.getName());
        assertTrue(center.isLogin());

        // logout(null) clears the session without a listener, so the next login needs the page
        // again.
        center.logout(null);
        LoginResult cancelled = new LoginResult();
        center.login(activity, cancelled);
        page = openLoginPage();
        sso = shadowOf(page).getNextStartedActivityForResult();
        // A cancelled result with no data gives 18, the same code as closing the web page.
        shadowOf(page).receiveResult(sso.intent, Activity.RESULT_CANCELED, null);
        assertEquals(18, cancelled.await().code);
    }

    @Test
    public void validationAnswers99And98OpenTheLoginPageAndOtherAnswersGive19() throws Exception {
        init("GAME_PLAIN");
        login("player1", "secret1");
        // The session ends on the server, as from another device: the stored state now gets 98.
        post("http://m.gameapi.example/openapi/oauth-out.html",
                "state=" + center.getCurrentAccount().getState());
        // The stored state is now refused, so login opens the page, and a fresh submit succeeds.
        LoginResult stale = new LoginResult();
        center.login(activity, stale);
        submitLogin(openLoginPage(), "player1", "secret1");
        assertTrue(stale.await().success);

        center.logout(null);
        // destroy comes before a second init with another game key.
        center.destroy();
        init("UNKNOWN_GAME");
        LoginResult unknown = new LoginResult();
        center.login(activity, unknown);
        // For UNKNOWN_GAME, login finishes without any page being submitted, and reports failure
        // with code 19.
        assertFalse(unknown.await().success);
        assertEquals(19, unknown.code);
    }
}
