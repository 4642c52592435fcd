/*
 * Tests the user center activity opened from the floating menu: the account header and balance,
 * the action list and the web pages its actions open, logout, password change, and switching
 * users. Views are found by resource name through FtnnRes. shown idles the main looper first, so
 * pending fragment transactions apply before the container is read. Robolectric does not load web
 * content, so the tests act as the page: submit posts the form straight to the server and reads
 * the redirect, and finished hands that URL to the WebView's client as a finished load. The
 * LoadWatchingWebView shadow records, per URL, whether the TimeoutCheck interface was present when
 * loadUrl was called.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.control.accountcenter.AccountJsHandler;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.UserCenterFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class UserCenterTest extends PlatformTest {

    /**
     * Logs in through the floating menu, taps the personal center entry and returns the activity
     * that was started.
     */
    private UserCenterActivity open(String username, String password) throws Exception {
        tap(openMenu(username, password), "个人中心");
        return startedActivity(UserCenterActivity.class);
    }

    private static Fragment shown(UserCenterActivity center) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return center.getSupportFragmentManager().findFragmentById(FtnnRes.RId("usercenter_fragment"));
    }

    private static String text(Activity activity, String id) {
        return ((TextView) activity.findViewById(FtnnRes.RId(id))).getText().toString();
    }

    /**
     * Builds the item's view from the adapter and clicks it, passing the position as the item id
     * as well.
     */
    private static void action(UserCenterActivity center, int position) {
        ListView list = (ListView) center.findViewById(FtnnRes.RId("usercenter_action_list_view"));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The item view is built fresh from the adapter on each call, so it shows the adapter's
     * current data, such as a newly bound phone number.
     */
    private static String item(UserCenterActivity center, int position, String id) {
        ListView list = (ListView) center.findViewById(FtnnRes.RId("usercenter_action_list_view"));
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(FtnnRes.RId(id))).getText().toString();
    }

    /** Waits for the web page that an action opens, and gives its WebView. */
    private static WebView page(UserCenterActivity center) {
        // Opening a page replaces the center fragment, so the wait ends once the container holds a
        // CustomWebFragment.
        Callbacks.waitUntil(() -> shown(center) instanceof CustomWebFragment);
        return webView((CustomWebFragment) shown(center));
    }

    /** Plays the page: posts its form; gives the URL that the answer sends the page to. */
    private static String submit(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 stays visible and its Location header can be
        // returned.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the whole body and decodes it as UTF-8.
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static void finished(WebView view, String url) {
        // Calls onPageFinished on the client the code set on the view, as WebView would after
        // loading the page.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** Notes, as each URL is loaded, whether the page's session check is there yet. */
    @Implements(WebView.class)
    public static class LoadWatchingWebView extends ShadowWebView {
        static final Map<String, Boolean> checkAtLoad = new HashMap<>();

        @Implementation
        protected void loadUrl(String url) {
            // The shadow's getJavascriptInterface gives null when no object is registered under
            // that name.
            checkAtLoad.put(url, getJavascriptInterface("TimeoutCheck") != null);
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = LoadWatchingWebView.class)
    public void showsTheAccountAndBalanceAndBindsAPhone() throws Exception {
        UserCenterActivity center = open("player1", "secret1");
        assertEquals("玩家一", text(center, "userinfo_nickname"));
        // For this account only the nickname is shown and the username row is hidden; the player2
        // test sees that row visible.
        assertEquals(View.GONE, center.findViewById(FtnnRes.RId("userinfo_username")).getVisibility());
        // The balance arrives asynchronously, so the test waits for the bar to get text before
        // checking it.
        Callbacks.waitUntil(() -> text(center, "inquiry_bar").length() > 0);
        assertEquals("游币余额：12个", text(center, "inquiry_bar"));
        ImageView avatar = (ImageView) center.findViewById(FtnnRes.RId("userinfo_avatar"));
        assertEquals(FtnnRes.RDrawable("m4399_ope_avatar_default"),
                shadowOf(avatar.getDrawable()).getCreatedFromResId());

        action(center, 0);
        WebView view = page(center);
        // Proves that the session check was registered before the page's URL was loaded.
        assertTrue(LoadWatchingWebView.checkAtLoad.get(shadowOf(view).getLastLoadedUrl()));
        // The form answer redirects to a URL; reporting that URL as finished ends the binding,
        // which returns to the center list and shows the number as the item's subtitle.
        finished(view, submit(shadowOf(view).getLastLoadedUrl(), "phone=13900000000"));
        Callbacks.waitUntil(() -> "绑定手机成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(center) instanceof UserCenterFragment);
        assertEquals("13900000000", item(center, 0, "usercenter_action_item_sub_title"));
    }

    @Test
    public void aPasswordChangeLogsOutAndAnExpiredSessionBringsTheCenterBack() throws Exception {
        UserCenterActivity center = open("player1", "secret1");
        action(center, 0);
        WebView view = page(center);
        // Ends the session on the server using the account's state, so the page's next answer
        // reports an expired login.
        post("http://m.gameapi.example/openapi/oauth-out.html",
                "state=" + this.center.getCurrentAccount().getState());
        ((AccountJsHandler) shadowOf(view).getJavascriptInterface("TimeoutCheck"))
                .checkResponse(get(shadowOf(view).getLastLoadedUrl()));
        // Passing that answer to the TimeoutCheck handler brings the center fragment back with the
        // timeout toast.
        assertTrue(shown(center) instanceof UserCenterFragment);
        assertEquals("登录已超时，请重新操作", ShadowToast.getTextOfLatestToast());

        // A fresh login gives a live session again before the password change.
        this.center.logout(null);
        login("player1", "secret1");
        action(center, 1);
        view = page(center);
        finished(view, submit(shadowOf(view).getLastLoadedUrl(), "password=secret9"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the dialog after the password change closes the center and logs out.
        dialog.findViewById(FtnnRes.RId("btn_dialog_right")).performClick();
        assertTrue(center.isFinishing());
        assertEquals(1, initResult[2]);
        assertEquals(false, this.center.isLogin());
        // The old password is now refused, giving code 17.
        assertEquals(17, login("player1", "secret1").code);
    }

    @Test
    public void logoutFromTheCenterTellsTheGame() throws Exception {
        UserCenterActivity center = open("player1", "secret1");
        action(center, 2);
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_right")).performClick();
        assertTrue(center.isFinishing());
        assertEquals(1, initResult[2]);
        // Logging out from the center leaves the account state as an empty string.
        assertEquals("", this.center.getCurrentAccount().getState());
    }

    @Test
    public void anotherAccountTypeIsWarnedAndSwitchUserGoesThroughTheApp() throws Exception {
        UserCenterActivity center = open("player2", "secret2");
        assertEquals(View.VISIBLE, center.findViewById(FtnnRes.RId("userinfo_username")).getVisibility());
        // For this account the password item shows only its gray title, and tapping it gives a
        // warning toast instead of a page.
        assertEquals("", item(center, 1, "usercenter_action_item_title"));
        assertEquals("修改密码", item(center, 1, "usercenter_action_item_gray_title"));
        action(center, 1);
        assertEquals("QQ账号不能使用此功能", ShadowToast.getTextOfLatestToast());

        center.findViewById(FtnnRes.RId("userinfo_switch_user")).performClick();
        // With no app registered for switching, confirming opens the store page inside the center.
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_right")).performClick();
        assertEquals("http://m.gameapi.example/store.html", shadowOf(page(center)).getLastLoadedUrl());

        ((CustomWebFragment) shown(center)).getView().findViewById(FtnnRes.RId("back_to_game"))
                .performClick();
        assertTrue(shown(center) instanceof UserCenterFragment);

        final User[] switched = new User[1];
        this.center.setSwitchUserAccountListener(user -> switched[0] = user);
        // Once an app answers the SWITCH_USER action, switching starts it for a result, passing
        // the uid as an extra.
        installApp("com.m4399.gamecenter.action.SWITCH_USER");
        center.findViewById(FtnnRes.RId("userinfo_switch_user")).performClick();
        ShadowActivity.IntentForResult request = shadowOf(center).getNextStartedActivityForResult();
        assertEquals("10002", request.intent.getStringExtra("uid"));
        // Simulates the app answering with another account's token, uid and type; the center then
        // logs in as that user and notifies the listener.
        shadowOf(center).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", "refresh-player1").putExtra("uid", 10001L)
                .putExtra("account_type", "4399"));
        Callbacks.waitUntil(() -> switched[0] != null);
        assertEquals("player1", switched[0].getName());
        assertEquals("player1", this.center.getCurrentAccount().getName());
        // The store page was closed, so back closes the center.
        center.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(center.isFinishing());
    }
}
