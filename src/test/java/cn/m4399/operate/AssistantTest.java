/*
 * Robolectric tests of the floating assistant logo and its menu, built on PlatformTest's helpers
 * and its activity and center fields. Touch events are dispatched straight to the logo view and
 * the main looper is idled after each, so the posted moves, docking and saves have run before the
 * asserts. The tests cover when the logo appears, how dragging docks it and where its place is
 * stored, how the config picks the menu buttons, what the game-center buttons start, and how close
 * and destroy hide it.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.control.popwindow.PopWindowAssistant;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.AssistExpandView;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AssistantTest extends PlatformTest {

    /**
     * The logo lives in its own window, so its layout params are window params whose x and y give
     * its place.
     */
    private static WindowManager.LayoutParams place(View logo) {
        return (WindowManager.LayoutParams) logo.getLayoutParams();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now and the meta state is 0; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu's buttons, row by row, without the dividers. */
    private static List<String> menu(View expand) {
        List<String> buttons = new ArrayList<>();
        // The two rows are read in order, top row first.
        for (String row : new String[] {"pop_window_line_one", "pop_window_line_two"}) {
            LinearLayout line = (LinearLayout) expand.findViewById(FtnnRes.RId(row));
            for (int i = 0; i < line.getChildCount(); i++) {
                if (line.getChildAt(i) instanceof TextView) {
                    buttons.add(((TextView) line.getChildAt(i)).getText().toString());
                }
            }
            // A "|" ends each row, so an empty row still shows up as a lone "|".
            buttons.add("|");
        }
        return buttons;
    }

    @Test
    public void logoShowsAfterLoginOpensItsMenuDocksAndRemembersItsPlace() throws Exception {
        init("GAME_POP");
        // Before login there is no logo.
        assertNull(logo());
        login("player1", "secret1");
        Callbacks.waitUntil(() -> logo() != null);
        SDKPopContentView logo = logo();
        // Before any drag the logo sits at x 0 and y 470 / 2 = 235.
        assertEquals(0, place(logo).x);
        assertEquals(470 / 2, place(logo).y);

        // Clicking the logo toggles the menu: the first click opens the popup, the second closes
        // it.
        logo.findViewById(FtnnRes.RId("pop_window_logo")).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(List.of("个人中心", "官网", "论坛", "|", "攻略", "礼包", "关闭", "|"),
                menu(popup.getContentView()));
        logo.findViewById(FtnnRes.RId("pop_window_logo")).performClick();
        assertFalse(popup.isShowing());

        // The finger lands 24, 24 inside the logo, so the logo trails the finger by that much as
        // it moves.
        touch(logo, MotionEvent.ACTION_DOWN, 24, 24);
        touch(logo, MotionEvent.ACTION_MOVE, 200, 100);
        touch(logo, MotionEvent.ACTION_MOVE, 300, 200);
        // While dragging, x follows the finger less the grab offset: 300 - 24 = 276.
        assertEquals(300 - 24, place(logo).x);
        touch(logo, MotionEvent.ACTION_UP, 300, 200);
        // Letting go docks the logo: x jumps from 276 to 320 - 24 = 296.
        assertEquals(320 - 24, place(logo).x);
        SharedPreferences saved = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The stored y is the finger's last y less the grab offset: 200 - 24 = 176.
        assertEquals(176f, saved.getFloat("y_position", -1), 0);

        center.logout(null);
        Callbacks.waitUntil(() -> logo() == null);
        login("player1", "secret1");
        Callbacks.waitUntil(() -> logo() != null);
        // After logout and a new login the logo comes back with the saved y of 176.
        assertEquals(320, place(logo()).x);
        assertEquals(176, place(logo()).y);
    }

    @Test
    public void aMenuThatOpensAfterTheLogoWakesGoesBackInPlaceOnBack() throws Exception {
        init("GAME_POP");
        login("player1", "secret1");
        Callbacks.waitUntil(() -> logo() != null);
        SDKPopContentView logo = logo();
        // Docked at the top, right of the middle, where the menu needs the window shifted.
        touch(logo, MotionEvent.ACTION_DOWN, 24, 24);
        // The finger ends at 161, 30, leaving the logo at x 161 - 24 = 137.
        touch(logo, MotionEvent.ACTION_MOVE, 100, 20);
        touch(logo, MotionEvent.ACTION_MOVE, 161, 30);
        touch(logo, MotionEvent.ACTION_UP, 161, 30);
        assertEquals(161 - 24, place(logo).x);

        // Silent, then clicked (as by accessibility): the logo wakes and the menu opens after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        logo.findViewById(FtnnRes.RId("pop_window_logo")).performClick();
        // 400 ms lets the wake and the shift for the menu play out before x is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(place(logo).x > 161 - 24);
        // Back, sent to the logo, closes the menu and puts the window back at x 137.
        logo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(161 - 24, place(logo).x);
    }

    /**
     * Builds a menu view on its own, outside any popup; createView must run before bindData fills
     * the buttons from the JSON.
     */
    private View menuFor(String config) throws Exception {
        AssistExpandView factory = new AssistExpandView(PopWindowAssistant.getInstance());
        View expand = factory.createView(activity);
        factory.bindData(new JSONObject(config));
        return expand;
    }

    @Test
    public void theConfigDecidesTheMenuButtons() throws Exception {
        init("GAME_PLAIN");
        // With box id '0', show flags set to '1' still add no buttons; only forums_id decides
        // whether the forum button is shown.
        String noBox = "{game_box_id:'0',show_game_detail:'1',show_game_gift:'1',show_game_strategy:'1',";
        assertEquals(List.of("个人中心", "关闭", "|", "|"), menu(menuFor(noBox + "forums_id:'0'}")));
        assertEquals(List.of("个人中心", "论坛", "关闭", "|", "|"),
                menu(menuFor(noBox + "forums_id:'88'}")));
        // A flag the config leaves out is off.
        assertEquals(List.of("个人中心", "论坛", "关闭", "|", "|"),
                menu(menuFor("{game_box_id:'5',forums_id:'88'}")));
        // With box id 5, the detail and strategy flags add their buttons, and gift set to '0' puts
        // "敬请期待" in the gift slot instead of "礼包".
        View five = menuFor("{game_box_id:'5',forums_id:'88',show_game_detail:'1',"
                + "show_game_gift:'0',show_game_strategy:'1'}");
        assertEquals(List.of("个人中心", "官网", "论坛", "|", "攻略", "敬请期待", "关闭", "|"), menu(five));
        assertEquals(View.VISIBLE, five.findViewById(FtnnRes.RId("pop_window_interval")).getVisibility());
    }

    @Test
    public void gameCenterButtonsOpenTheAppElseTheStorePageAndCloseHides() throws Exception {
        PopupWindow menu = openMenu("player1", "secret1");
        // With no game-center app present, the forum button shows a dialog whose right button
        // opens the store page in CustomWebActivity.
        tap(menu, "论坛");
        Dialog download = ShadowDialog.getLatestDialog();
        ((android.widget.Button) download.findViewById(FtnnRes.RId("btn_dialog_right"))).performClick();
        Intent store = awaitStarted(intent -> intent.getComponent() != null);
        assertEquals(CustomWebActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("http://m.gameapi.example/store.html", store.getStringExtra("custom.web.url"));

        // Once an app answers the gift action, the gift button sends that action with the ids from
        // the GAME_POP config.
        installApp("com.m4399.gamecenter.action.GAME_GIFT");
        tap(menu, "礼包");
        Intent gift = awaitStarted(intent -> intent.getAction() != null);
        assertEquals("com.m4399.gamecenter.action.GAME_GIFT", gift.getAction());
        assertEquals(88, gift.getIntExtra("forums_id", 0));
        assertEquals(1234, gift.getIntExtra("game_id", 0));
        assertEquals("client-pop", gift.getStringExtra("client_id"));
        assertEquals("10001", gift.getStringExtra("uid"));
        // The token is the session's state behind three leading characters, which substring(3)
        // strips off.
        assertEquals(center.getCurrentAccount().getState(),
                gift.getStringExtra("access_token").substring(3));

        // Close removes the logo and shuts the menu too.
        tap(menu, "关闭");
        assertNull(logo());
        assertFalse(menu.isShowing());
    }

    @Test
    public void destroyHidesTheAssistantAndStartsAfresh() throws Exception {
        openMenu("player1", "secret1");
        OperateCenter old = center;
        // destroy removes the logo at once, and getInstance afterwards gives a new center with no
        // config.
        center.destroy();
        assertNull(logo());
        center = OperateCenter.getInstance();
        assertTrue(center != old);
        assertNull(center.getConfig());
    }
}
