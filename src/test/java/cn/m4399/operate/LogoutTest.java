/*
 * Tests OperateCenter's logout result codes, switchAccount and the cached account list. Each
 * logout goes through LogoutResult, which blocks until onLogoutFinished gives a code. The expected
 * codes are 32 after a live session, 2 with none, 33 after the server ended the session, -2 with
 * the server unreachable, and 35 for a code 97 answer. AccountStore keeps at most five names,
 * newest first.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.session.AccountStore;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LogoutTest extends PlatformTest {

    /**
     * Only the code is kept; the success flag is ignored.
     */
    private static class LogoutResult implements OperateCenter.OnLogoutFinishedListener {
        Integer code;

        @Override
        public void onLogoutFinished(boolean success, int code) {
            this.code = code;
        }

        int await() {
            // code stays null until the callback runs, so a real code such as -2 or 0 is still
            // told apart from no answer.
            Callbacks.waitUntil(() -> code != null);
            return code;
        }
    }

    private int logout() {
        LogoutResult result = new LogoutResult();
        center.logout(result);
        return result.await();
    }

    @Test
    public void logoutOfALiveSessionGives32ThenNotLoggingGives2() throws Exception {
        init("GAME_PLAIN");
        login("player1", "secret1");

        assertEquals(32, logout());
        // The recorded request's :scheme shows that the logout call went over https.
        assertEquals("https", server.requests("/openapi/oauth-out.html").get(0).get(":scheme"));
        assertFalse(center.isLogin());
        // After logout the state is an empty string, not null.
        assertEquals("", center.getCurrentAccount().getState());
        assertEquals(2, logout());
    }

    @Test
    public void logoutCodesForAnEndedSessionAnUnreachableServerAndAnotherAnswer() throws Throwable {
        init("GAME_PLAIN");
        login("player1", "secret1");
        post("http://m.gameapi.example/openapi/oauth-out.html",
                "state=" + center.getCurrentAccount().getState());
        // The session was ended on the server beforehand, so logout gives 33.
        assertEquals(33, logout());

        login("player2", "secret2");
        server.stop();
        // With the server stopped, logout gives -2, yet the session is still cleared on the
        // device.
        assertEquals(-2, logout());
        assertFalse(center.isLogin());
        // The field is reassigned so that @After stops the new server.
        server = standin.PlatformServer.start();

        login("player1", "secret1");
        // While the other server answers, oauth-out returns code 97, which maps to 35.
        whileServerAnswers(Map.of("/openapi/oauth-out.html", "{\"code\":\"97\"}"),
                () -> assertEquals(35, logout()));
    }

    @Test
    public void switchAccountLogsOutThenLogsInAgain() throws Exception {
        init("GAME_PLAIN");
        String first = login("player1", "secret1").user.getState();

        LoginResult result = new LoginResult();
        // switchAccount opens the login page. The old session's state must reach oauth-out.
        center.switchAccount(activity, result);
        submitLogin(openLoginPage(), "player2", "secret2");

        assertEquals("player2", result.await().user.getName());
        // The logout request may come after the login callback, so the test waits for it instead
        // of reading at once.
        Callbacks.waitUntil(() -> !server.requests("/openapi/oauth-out.html").isEmpty());
        assertEquals(first, server.requests("/openapi/oauth-out.html").get(0).get("state"));
    }

    @Test
    public void accountStateKeepsLoginsAndServer() throws Exception {
        init("GAME_PLAIN");
        login("player1", "secret1");
        center.logout(null);
        login("player2", "secret2");

        // player2 logged in last, so it comes first.
        assertArrayEquals(new String[] {"player2", "player1"}, center.getCacheAccounts());
        // removeCacheAccount returns true only for a name in the list.
        assertTrue(center.removeCacheAccount("player1"));
        assertFalse(center.removeCacheAccount("nobody"));
        assertArrayEquals(new String[] {"player2"}, center.getCacheAccounts());

        // The server id set here travels in the device JSON of the next session check. The last
        // oauth.html request is read because earlier logins also made that request.
        center.setServer("s9");
        new LoginResult().await(center, activity);
        List<Map<String, String>> checks = server.requests("/openapi/oauth.html");
        JSONObject device = new JSONObject(checks.get(checks.size() - 1).get("device"));
        assertEquals("s9", device.getString("SERVER_SERIAL"));
    }

    @Test
    public void accountListPutsTheNewestFirstAndKeepsFive() {
        // The store is used directly, with no OperateCenter.
        AccountStore store = AccountStore.getInstance().init(RuntimeEnvironment.getApplication());
        for (String name : new String[] {"f", "e", "d", "c", "b", "a"}) {
            store.addAccount(name);
        }
        // Six names are added but five are kept: newest first gives a,b,c,d,e,f, and f is dropped.
        assertArrayEquals(new String[] {"a", "b", "c", "d", "e"}, store.getAccounts());
        // Adding c again moves it to the front and makes no duplicate: c,a,b,d,e.
        store.addAccount("c");
        assertArrayEquals(new String[] {"c", "a", "b", "d", "e"}, store.getAccounts());
    }
}
