/*
 * Tests the dialog that shouldQuitGame shows, and what its two buttons report to
 * OnQuitGameListener. The quit button reports true. For GAME_PLAIN, the second button reads 留在游戏,
 * reports false and closes the dialog. For GAME_POP, the same button reports false and opens the
 * game circle. That is the forum intent when the game center answers its action, and otherwise the
 * store page in CustomWebActivity. The store page also runs through a download no app can open,
 * the back key, and back_to_game after a recreate.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.widget.QuitDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class QuitDialogTest extends PlatformTest {

    /**
     * quit is reset to null for each dialog, so every check reads that dialog's answer.
     */
    private Boolean quit;

    private Dialog showQuitDialog() {
        quit = null;
        center.shouldQuitGame(activity, new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean isQuitGame) {
                quit = isQuitGame;
            }
        });
        // The dialog is read right after shouldQuitGame with no wait, so it must be shown
        // synchronously.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QuitDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(Dialog dialog, String id) {
        ((Button) dialog.findViewById(FtnnRes.RId(id))).performClick();
    }

    @Test
    public void quitReportsTrueAndStayReportsFalse() {
        init("GAME_PLAIN");
        click(showQuitDialog(), "btn_dialog_quit_game");
        assertTrue(quit);

        Dialog dialog = showQuitDialog();
        // For GAME_PLAIN this button is labelled as staying in the game.
        assertEquals("留在游戏",
                ((Button) dialog.findViewById(FtnnRes.RId("btn_dialog_go_gamecircle"))).getText());
        click(dialog, "btn_dialog_go_gamecircle");
        assertFalse(quit);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withAForumTheGameCircleOpensInTheAppElseTheStorePage() {
        // The store page, CustomWebActivity, loads the URL; back and close go through its fragment.
        // Another app that answers the game circle's action is not the game center.
        installApp("com.example.other", "com.m4399.gamecenter.action.FORUMS_DETAILS");
        // GAME_POP's config has a forum. The only app answering the forum action is not the game
        // center, so the store page opens.
        init("GAME_POP");
        click(showQuitDialog(), "btn_dialog_go_gamecircle");
        assertFalse(quit);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CustomWebActivity.class.getName(), store.getComponent().getClassName());
        // The page URL travels in the custom.web.url extra.
        assertEquals("http://m.gameapi.example/store.html", store.getStringExtra("custom.web.url"));

        CustomWebActivity page = Robolectric.buildActivity(CustomWebActivity.class, store).setup().get();
        CustomWebFragment fragment = (CustomWebFragment) page.getSupportFragmentManager()
                .findFragmentById(1134100481);
        assertEquals("http://m.gameapi.example/store.html", shadowOf(webView(fragment)).getLastLoadedUrl());
        assertEquals("游戏商店", ((TextView) page.findViewById(FtnnRes.RId("navigation_title"))).getText());
        // A download that no installed app can view leaves the game running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws when no activity resolves an intent. The
        // test passes only if the download start is handled without letting that escape.
        shadowOf(webView(fragment)).getDownloadListener().onDownloadStart(
                "http://m.gameapi.example/files/tool.bin", "", "", "application/x-tool", 10);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // A fresh page is built from the same intent for the back key check.
        page = Robolectric.buildActivity(CustomWebActivity.class, store).setup().get();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        // Recreated, as after a rotation, the page still closes.
        ActivityController<CustomWebActivity> recreated =
                Robolectric.buildActivity(CustomWebActivity.class, store).setup().recreate();
        // After recreate, get() returns the new instance, whose back_to_game must still finish it.
        recreated.get().findViewById(FtnnRes.RId("back_to_game")).performClick();
        assertTrue(recreated.get().isFinishing());

        // Now the game center package answers the action, so the button starts the forum intent
        // directly.
        installApp("com.m4399.gamecenter.action.FORUMS_DETAILS");
        click(showQuitDialog(), "btn_dialog_go_gamecircle");
        Intent forum = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", forum.getAction());
        // forums_id must match the forum in GAME_POP's config; 0 means the extra is missing.
        assertEquals(88, forum.getIntExtra("forums_id", 0));
    }
}
