package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.m4399.operate.control.accountcenter.AccountManager;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.utils.common.FtnnRes;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowLog;

import standin.PlatformServer;

/**
 * Starts the platform's stand-in and an activity as the game's, and plays the parts that
 * Robolectric leaves out: waiting for callbacks and the browser of the web login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTest {
    /**
     * The address the login form posts to; the page client watches for this page finishing.
     */
    protected static final String CALLBACK =
            "http://api.sdkservice.example/openapi/oauth-callback.html";

    protected PlatformServer server;
    protected Activity activity;
    protected OperateCenter center;
    /**
     * [0] is the fast-login flag, [1] the user, [2] the count of onUserAccountLogout calls.
     */
    protected Object[] initResult;

    @Before
    public void startPlatform() throws Exception {
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopPlatform() {
        // The current account is static, so it is cleared here besides destroy.
        if (center != null) {
            AccountManager.clearCurrentAccount();
            center.destroy();
        }
        server.stop();
    }

    /** As a game does: Builder, setConfig, init; waits for onInitFinished. */
    protected OperateCenter init(OperateCenterConfig.Builder builder) {
        // Taken before init, so awaitConfig waits for this init's config request and not an
        // earlier one.
        int[] mark = configMark();
        center = OperateCenter.getInstance();
        center.setConfig(builder.build());
        final Object[] result = new Object[3];
        // The logout count starts at 0 so the listener can add to it.
        result[2] = 0;
        center.init(activity, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isFastLogined, User user) {
                result[0] = isFastLogined;
                result[1] = user;
            }

            @Override
            public void onUserAccountLogout() {
                result[2] = (Integer) result[2] + 1;
            }
        });
        initResult = result;
        // Both are awaited: first the init callback, then the end of the config request.
        Callbacks.waitUntil(() -> result[0] != null);
        awaitConfig(mark);
        return center;
    }

    /**
     * Waits until init's config request has ended: on success the collector sends its record,
     * on failure the initializer logs it.
     */
    protected void awaitConfig(int[] mark) {
        Callbacks.waitUntil(() -> server.requests("/openapi/collect.html").size() > mark[0]
                || ShadowLog.getLogsForTag("OpeInitilizer").size() > mark[1]);
    }

    /** The counts that awaitConfig compares with, taken before init. */
    protected int[] configMark() {
        return new int[] {server.requests("/openapi/collect.html").size(),
                ShadowLog.getLogsForTag("OpeInitilizer").size()};
    }

    protected OperateCenter init(String gameKey) {
        return init(new OperateCenterConfig.Builder(activity).setGameKey(gameKey));
    }

    protected static class LoginResult implements OperateCenter.OnLoginFinishedListener {
        public Boolean success;
        public int code;
        public User user;

        @Override
        public void onLoginFinished(boolean success, int code, User user) {
            this.success = success;
            this.code = code;
            this.user = user;
        }

        public LoginResult await() {
            // success is a Boolean, so null means the listener has not been called yet.
            Callbacks.waitUntil(() -> success != null);
            return this;
        }

        /** Logs in with the stored session, which needs no page. */
        public LoginResult await(OperateCenter center, Activity activity) {
            center.login(activity, this);
            return await();
        }
    }

    /** Waits until the SDK starts an intent that matches, dropping the others before it. */
    protected static Intent awaitStarted(Predicate<Intent> matches) {
        final Intent[] found = new Intent[1];
        Callbacks.waitUntil(() -> {
            Intent next;
            // Drains the started intents; the ones that do not match are dropped for good.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (matches.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits until the SDK starts an activity of the type, then builds and shows it. */
    protected static <T extends Activity> T startedActivity(Class<T> type) {
        Intent intent = awaitStarted(next -> next.getComponent() != null
                && type.getName().equals(next.getComponent().getClassName()));
        // setup() runs the lifecycle, so the page's fragment and web view exist.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static LoginActivity openLoginPage() {
        return startedActivity(LoginActivity.class);
    }

    protected static CustomWebFragment webFragment(android.support.v4.app.FragmentActivity page) {
        return (CustomWebFragment) page.getSupportFragmentManager()
                .findFragmentById(FtnnRes.RId("login_webview"));
    }

    protected static WebView webView(CustomWebFragment fragment) {
        return (WebView) fragment.getView().findViewById(FtnnRes.RId("webview_browser"));
    }

    /**
     * Submits the login form to the callback, tells the page client that the callback page
     * finished, and hands the page's body to the interface the activity registered.
     */
    protected void submitLogin(LoginActivity page, String username, String password)
            throws Exception {
        WebView view = webView(webFragment(page));
        // The form goes straight to the callback, and the body returned is what the page would
        // have shown.
        String body = post(CALLBACK, "username=" + username + "&password=" + password);
        // Same order as in a real page: the page finishes first, then the script interface gets
        // the body.
        shadowOf(view).getWebViewClient().onPageFinished(view, CALLBACK);
        ((LoginUrlHandler) shadowOf(view).getJavascriptInterface("LoginNativeInterface"))
                .parseLoginResponse(body);
    }

    protected LoginResult login(String username, String password) throws Exception {
        LoginResult result = new LoginResult();
        center.login(activity, result);
        submitLogin(openLoginPage(), username, password);
        return result.await();
    }

    /** Makes an activity of the test's answer the given action, like an installed app. */
    protected static void installApp(String action) {
        installApp("com.m4399.gamecenter", action);
    }

    protected static void installApp(String packageName, String action) {
        // The app only needs an activity that resolves the action.
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(app, new IntentFilter(action));
    }

    /**
     * While the step runs, a faulty server stands in for the platform on https: it answers each
     * path with the given body, and any other path with 404.
     */
    protected void whileServerAnswers(Map<String, String> bodies, ThrowingRunnable step)
            throws Throwable {
        // The normal server is stopped to free the address and port 443. finally restarts it even
        // when the step fails.
        server.stop();
        HttpsServer faulty = HttpsServer.create(new InetSocketAddress(PlatformServer.ADDRESS, 443), 0);
        faulty.setHttpsConfigurator(new HttpsConfigurator(PlatformServer.sslContext()));
        faulty.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            // String.valueOf turns a missing body into "null", which is sent with the 404.
            byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        faulty.start();
        try {
            step.run();
        } finally {
            faulty.stop(0);
            server = PlatformServer.start();
        }
    }

    protected static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** The logo's window, or null when it is not showing. */
    protected static SDKPopContentView logo() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // The logo is added to the window manager rather than to the activity, so it is found
        // among the window manager's views.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof SDKPopContentView) {
                return (SDKPopContentView) view;
            }
        }
        return null;
    }

    /** Logs in to a game with the assistant and opens its menu by tapping the logo. */
    protected PopupWindow openMenu(String username, String password) throws Exception {
        init("GAME_POP");
        login(username, password);
        Callbacks.waitUntil(() -> logo() != null);
        logo().findViewById(FtnnRes.RId("pop_window_logo")).performClick();
        // The menu is the PopupWindow shown most recently.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    protected static void tap(PopupWindow menu, String text) {
        ArrayList<View> found = new ArrayList<>();
        menu.getContentView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view with the text, and throws if there is none.
        found.get(0).performClick();
    }
}
