/*
 * The README's example: a short game that uses the SDK, run under Robolectric against the
 * platform's stand-in server (stubs/server). Robolectric stands in for the device and this class
 * for the game. Run it with: mvn -B test -Dtest=ExampleGame
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Set by say and cleared at the end of each await. A callback that arrives before its await is
     * called still ends that wait.
     */
    private final boolean[] done = new boolean[1];

    @Test
    public void play() throws Exception {
        // The server runs for the whole test and is stopped in the finally block even when a step
        // throws.
        PlatformServer server = PlatformServer.start();
        try {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            OperateCenter center = OperateCenter.getInstance();
            center.setConfig(new OperateCenterConfig.Builder(game).setGameKey("GAME_PLAIN")
                    .setGameName("示例游戏").setTestRecharge(true).build());
            center.init(game, new OperateCenter.OnInitGloabListener() {
                @Override
                public void onInitFinished(boolean isFastLogined, User user) {
                    say("init: logged in " + isFastLogined + ", " + user);
                }

                @Override
                public void onUserAccountLogout() {
                    say("the player logged out in the user center");
                }
            });
            // Each call waits for its callback before the next step, so the steps run in order:
            // init, login, recharge, check, logout.
            await();

            center.login(game, (success, code, user) ->
                    say("login: " + success + ", " + code + ", " + user));
            // login only opens the login page. playLoginPage fills it in, and the await after it
            // waits for the login callback.
            playLoginPage("player1", "secret1");
            await();

            center.recharge(game, 60, "order-1", "600 元宝", (paid, code, message) ->
                    say("recharge: " + paid + ", " + code + ", " + message));
            await();

            center.doCheck(game, info -> say("check: " + info.getResultCode() + ", version "
                    + info.getVersionName() + ", " + info.getUpgradeMsg()));
            await();

            // getCacheAccounts returns its answer directly, so nothing is awaited.
            print("cached accounts: " + Arrays.toString(center.getCacheAccounts()));

            center.logout((success, code) -> say("logout: " + success + ", " + code + ", "
                    + OperateCenter.getResultMsg(code)));
            await();

            // destroy takes no callback, so nothing is awaited after it.
            center.destroy();
            print("destroyed");
        } finally {
            server.stop();
        }
    }

    /** Prints what a call gave back; a callback's line also ends the wait for it. */
    private void say(String line) {
        System.out.println("[game] " + line);
        done[0] = true;
    }

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    /** Runs the main looper, where the SDK's callbacks arrive, until one has come (10 s at most). */
    private void await() throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit. When no callback comes, the wait just ends and
        // the test goes on.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Without this, the callback that ended this wait would also end the next one at once.
        done[0] = false;
    }

    /** Robolectric's WebView loads no page: play the browser on the SDK's login page. */
    private void playLoginPage(String username, String password) throws Exception {
        Intent intent = null;
        // Same 10 s limit, polling for the activity the SDK asked to start. Robolectric records
        // started activities instead of launching them.
        for (int i = 0; i < 500 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The login page is built by hand from the recorded intent. If none came in time, the
        // intent is null here.
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView view = (WebView) ((CustomWebFragment) page.getSupportFragmentManager()
                .findFragmentById(FtnnRes.RId("login_webview"))).getView()
                .findViewById(FtnnRes.RId("webview_browser"));
        String callback = "http://api.sdkservice.example/openapi/oauth-callback.html";
        // The form goes to the login callback URL on the server started in play, as the page would
        // send it. Its reply body is what the page would hand to the JavaScript interface.
        HttpURLConnection form = (HttpURLConnection) new URL(callback).openConnection();
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Replays the browser: first report the callback page as loaded, then hand its body to the
        // interface registered under "LoginNativeInterface".
        shadowOf(view).getWebViewClient().onPageFinished(view, callback);
        ((LoginUrlHandler) shadowOf(view).getJavascriptInterface("LoginNativeInterface"))
                .parseLoginResponse(body);
    }
}
