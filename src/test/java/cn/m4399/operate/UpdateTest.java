/*
 * Tests the update flow: checking for a new version, downloading the package, installing it only
 * when it is intact, upgrading by patch, the dialogs shown at start, and how server codes turn
 * into result types. The helpers turn the center's asynchronous calls into blocking ones. check
 * and download start a call and wait through Callbacks.waitUntil until the listener has stored an
 * answer. awaitInstall waits for an activity started with the package-archive type, and
 * awaitDialog waits for the latest dialog of a type to be showing. Sections that switch games call
 * center.destroy() before init again, and the check test restarts the server in a finally block.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.model.CheckApkResult;
import cn.m4399.operate.ui.widget.CheckErrorDialog;
import cn.m4399.operate.ui.widget.DownloadingDialog;
import cn.m4399.operate.ui.widget.UpdateDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends PlatformTest {
    /**
     * MIME type of an Android package; install intents are recognised by this type and nothing
     * else.
     */
    private static final String INSTALL = "application/vnd.android.package-archive";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A one-element array holds the answer because a lambda may only capture effectively final
     * locals; the wait ends once the callback has stored a non-null result.
     */
    private UpgradeInfo check() {
        final UpgradeInfo[] info = new UpgradeInfo[1];
        center.doCheck(activity, result -> info[0] = result);
        Callbacks.waitUntil(() -> info[0] != null);
        return info[0];
    }

    /**
     * Records the download callbacks. success is a Boolean so that null means no final callback
     * yet, which is what download() waits on. progress keeps only the latest current value, so
     * after success it equals the bytes received.
     */
    private static class DownloadResult implements OperateCenter.OnDownloadListener {
        boolean started;
        long progress;
        Boolean success;
        int failCode;

        @Override
        public void onDownloadProgress(long current, long total) {
            progress = current;
        }

        @Override
        public void onDownloadStart() {
            started = true;
        }

        @Override
        public void onDownloadSuccess() {
            success = true;
        }

        @Override
        public void onDownloadFail(int code, String msg) {
            success = false;
            failCode = code;
        }
    }

    /**
     * Each caller runs check() first, so the center has an upgrade to fetch; the wait ends on
     * either success or failure.
     */
    private DownloadResult download() {
        DownloadResult result = new DownloadResult();
        center.doDownload(activity, result);
        Callbacks.waitUntil(() -> result.success != null);
        return result;
    }

    private static Intent awaitInstall() {
        return awaitStarted(intent -> INSTALL.equals(intent.getType()));
    }

    /**
     * Where the tests expect a finished download: the upgrade folder under the app's files
     * directory.
     */
    private static File downloaded(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "upgrade/" + name);
    }

    @Test
    public void checkReportsTheNewVersionNoneOrTheError() throws Exception {
        init("GAME_PLAIN");
        UpgradeInfo info = check();
        assertEquals(UpgradeInfo.APK_CHECK_NEED_UPDATE, info.getResultCode());
        assertEquals("2.0", info.getVersionName());
        assertEquals("2", info.getVersionCode());
        assertEquals("新版本：修复问题，提升体验", info.getUpgradeMsg());
        assertTrue(info.getUpgradeTime().startsWith("2025-12-1"));
        assertEquals("0.06", info.getNewApkSize());
        assertEquals(UpgradeInfo.UPGRADE_TYPE_APK, info.getUpgradeType());
        assertFalse(info.isCompel());

        center.destroy();
        init("GAME_POP");
        // After destroy and a fresh init, a game with no newer version reports
        // APK_CHECK_NO_UPDATE.
        assertEquals(UpgradeInfo.APK_CHECK_NO_UPDATE, check().getResultCode());

        center.destroy();
        init("UNKNOWN_GAME");
        info = check();
        // Code 16 is the same result type that checkResultCodes gets from server code 86, with the
        // server's message passed through.
        assertEquals(16, info.getResultCode());
        assertEquals("unknown game, game not registered", info.getResultMsg());

        // With the server stopped, the check fails at the network level and gives APK_CHECK_ERROR
        // with the generic message; the finally block assigns a new running server so later tests
        // still have one.
        server.stop();
        try {
            info = check();
            assertEquals(UpgradeInfo.APK_CHECK_ERROR, info.getResultCode());
            assertEquals("检查更新失败", info.getResultMsg());
        } finally {
            server = standin.PlatformServer.start();
        }
    }

    @Test
    public void downloadThenInstallTheFullPackageOnlyWhenItsMd5Matches() throws Exception {
        init("GAME_PLAIN");
        check();
        DownloadResult result = download();
        assertTrue(result.started);
        assertTrue(result.success);
        byte[] expected = server.packageBytes(2);
        // The last progress call reports the whole length, for example every byte of the version 2
        // package.
        assertEquals(expected.length, result.progress);
        File apk = downloaded("cn.m4399.game.apk");
        assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));

        center.doInstall(activity);
        Intent install = awaitInstall();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk.getPath(), install.getDataString());

        // Appending one byte changes the file's MD5, so the second doInstall must refuse to start
        // an installer.
        Files.write(apk.toPath(), new byte[] {1}, StandardOpenOption.APPEND);
        center.doInstall(activity);
        // Idling the main looper runs any work posted by doInstall before the test checks that no
        // activity was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        center.destroy();
        init("GAME_GONE");
        check();
        result = download();
        assertFalse(result.success);
        // The package URL for this game answers 404, and that HTTP status reaches onDownloadFail
        // as its code.
        assertEquals(404, result.failCode);
    }

    @Test
    public void patchTurnsTheInstalledApkIntoTheNewOne() throws Exception {
        File installed = folder.newFile("installed.apk");
        Files.write(installed.toPath(), server.packageBytes(1));
        // Points the app's sourceDir at a copy of the version 1 package, so the patch is applied
        // to it as the installed APK.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = installed.getPath();
        init("GAME_PATCH");

        assertEquals(UpgradeInfo.UPGRADE_TYPE_PATCH, check().getUpgradeType());
        assertTrue(download().success);
        center.doInstall(activity);

        Intent install = awaitInstall();
        File apk = new File(install.getData().getPath());
        // A patched upgrade ends at the same path as a full download, and its bytes equal the
        // version 2 package.
        assertEquals(downloaded("cn.m4399.game.apk"), apk);
        assertArrayEquals(server.packageBytes(2), Files.readAllBytes(apk.toPath()));
    }

    private static <T extends Dialog> T awaitDialog(Class<T> type) {
        // Requires both the type and isShowing, so a dialog of the right type that was already
        // dismissed does not end the wait.
        Callbacks.waitUntil(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static View button(Dialog dialog, String id) {
        return dialog.findViewById(FtnnRes.RId(id));
    }

    @Test
    public void onStartTheUpdateDialogDownloadsAndInstalls() throws Exception {
        // This game brings up the update dialog on init without any doCheck; a compulsory update
        // hides the left (skip) button.
        init("GAME_AUTO");
        UpdateDialog forced = awaitDialog(UpdateDialog.class);
        assertEquals(View.GONE, button(forced, "btn_dialog_left").getVisibility());
        final UpgradeInfo[] manual = new UpgradeInfo[1];
        // A manual check made while the forced dialog is up; manual[0] staying null at the end
        // shows its callback was not called during the download and install.
        center.doCheck(activity, info -> manual[0] = info);

        button(forced, "btn_dialog_right").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadingDialog);
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        Intent install = awaitInstall();
        assertEquals("file://" + downloaded("cn.m4399.game.apk").getPath(), install.getDataString());
        // The downloading dialog is dismissed by the time the installer has started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(manual[0]);

        center.destroy();
        init("GAME_AUTO_OPT");
        UpdateDialog optional = awaitDialog(UpdateDialog.class);
        button(optional, "btn_dialog_left").performClick();
        assertFalse(optional.isShowing());

        center.destroy();
        init("GAME_AUTO_UNREG");
        CheckErrorDialog error = awaitDialog(CheckErrorDialog.class);
        // The error dialog's message joins the result code and the server's message on two lines.
        assertEquals("返回码：16\n返回信息：unknown game, game not registered",
                ((android.widget.TextView) error.findViewById(FtnnRes.RId("tv_dialog_msg"))).getText()
                        .toString());
        button(error, "btn_dialog_left").performClick();
        assertFalse(error.isShowing());
    }

    @Test
    public void aDownloadedUpdateIsInstalledAtTheNextStartWithoutDownloadingItAgain() throws Exception {
        init("GAME_AUTO_OPT");
        button(awaitDialog(UpdateDialog.class), "btn_dialog_right").performClick();
        awaitInstall();
        // Counts the requests for the package file after the first download, as a baseline.
        int fetched = server.requests("/files/cn.m4399.game-2.apk").size();

        center.destroy();
        init("GAME_AUTO_OPT");
        UpdateDialog next = awaitDialog(UpdateDialog.class);
        Button install = (Button) button(next, "btn_dialog_right");
        // On the next start the right button offers to install, because the downloaded file is
        // already there.
        assertEquals(FtnnRes.RStringStr("m4399_ope_install_now"), install.getText().toString());
        install.performClick();
        assertEquals("file://" + downloaded("cn.m4399.game.apk").getPath(), awaitInstall().getDataString());
        // The request count is unchanged, so the second install used the file on disk.
        assertEquals(fetched, server.requests("/files/cn.m4399.game-2.apk").size());
    }

    @Test
    public void checkResultCodes() throws Exception {
        init("GAME_PLAIN");
        String dir = folder.getRoot().getPath();
        // Code 101 gives type 0, both for an existing directory and for one that does not exist
        // yet.
        assertEquals(0, new CheckApkResult(dir, new JSONObject("{code:'101'}")).getResultType());
        assertEquals(0, new CheckApkResult(dir + "/not-made-yet", new JSONObject("{code:'101'}"))
                .getResultType());
        // Code 100 with a result object gives type 1.
        assertEquals(1, new CheckApkResult(dir, new JSONObject(
                "{code:'100',result:{packag:'p',size:'1.0',md5_file:'m'}}")).getResultType());
        assertEquals(2, new CheckApkResult(dir, new JSONObject("{code:'87'}")).getResultType());
        CheckApkResult unknown = new CheckApkResult(dir,
                new JSONObject("{code:'86',message:'a',result:{message:'b'}}"));
        assertEquals(16, unknown.getResultType());
        // For code 86 the message is the top-level message and result.message joined by a comma
        // and a space.
        assertEquals("a, b", unknown.toUpgradeInfo().getResultMsg());
        CheckApkResult other = new CheckApkResult(dir, new JSONObject("{code:'500'}"));
        assertEquals(17, other.getResultType());
        // Any other code, such as 500, gives type 17 with the same generic message as a check made
        // while the server is down.
        assertEquals("检查更新失败", other.toUpgradeInfo().getResultMsg());
    }
}
