/*
 * Robolectric tests of OperateCenter init against the server from PlatformTest: where the fetched
 * config ends up (GameInfo, RechargeSettings and the start record), fast login from a stored
 * session and what happens when the server has ended it, a config answer with no result, init from
 * an activity that has only been created, migration of an old stored token, and which channel
 * source wins. initResult holds init's callback values: the fast-login flag first, the user
 * second. Server requests are read back through server.requests to check their fields.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.recharge.RechargeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class InitTest extends PlatformTest {
    /**
     * Holds the fake APK built in the channel test and is emptied after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JSONObject startRecord() throws Exception {
        // The start record is the device parameter of the first post to the collect endpoint, the
        // one DataCollector sends.
        return new JSONObject(server.requests("/openapi/collect.html").get(0).get("device"));
    }

    @Test
    public void configReachesGameInfoRechargeAndCollector() throws Exception {
        init("GAME_POP");
        JSONObject record = startRecord();

        // A first init with nothing stored is not a fast login.
        assertFalse((Boolean) initResult[0]);
        assertEquals("GAME_POP", record.getString("GAME_KEY"));
        GameInfo game = SdkEnvironment.getInstance().getGameInfo();
        assertEquals("client-pop", game.getClientId());
        assertEquals("union-pop", game.getGameUnion());
        assertEquals(88, game.getForumId());
        assertEquals(1234, game.getGameId());
        // The GAME_POP config turns auto-update off and the pop window on.
        assertFalse(game.isAutoUpgrade());
        assertTrue(game.isShowPopWindow());
        assertEquals("union-pop", RechargeSettings.getSettings().getGameUnion());
    }

    @Test
    public void storedLiveSessionIsLoggedInAtInit() throws Exception {
        init("GAME_PLAIN");
        login("player1", "secret1");
        // destroy keeps the stored session, so the second init logs in with it.
        center.destroy();

        init("GAME_PLAIN");

        assertTrue((Boolean) initResult[0]);
        assertEquals("player1", ((User) initResult[1]).getName());
        assertTrue(center.isLogin());
        List<Map<String, String>> checks = server.requests("/openapi/oauth.html");
        // The last session check before the fast login went over https.
        assertEquals("https", checks.get(checks.size() - 1).get(":scheme"));
    }

    @Test
    public void aStoredSessionThatTheServerEndedIsReportedNotLoggedIn() throws Exception {
        init("GAME_PLAIN");
        login("player1", "secret1");
        center.destroy();
        // The session is ended on the server, using the state stored for the user, before the game
        // starts again.
        post("http://m.gameapi.example/openapi/oauth-out.html",
                "state=" + SdkEnvironment.getInstance().getUserInfo().getState());

        init("GAME_PLAIN");

        assertFalse((Boolean) initResult[0]);
        assertFalse(center.isLogin());
    }

    @Test
    public void aConfigAnswerWithoutAResultIsAFailedConfig() throws Throwable {
        // An answer carrying only a code "100" counts as failed, so even GAME_POP leaves the pop
        // window off.
        whileServerAnswers(Map.of("/openapi/game-config.html", "{\"code\":\"100\"}"),
                () -> init("GAME_POP"));
        assertFalse((Boolean) initResult[0]);
        assertFalse(SdkEnvironment.getInstance().getGameInfo().isShowPopWindow());
    }

    @Test
    public void initFromAGameActivityNotYetLaidOutLoadsTheConfig() throws Exception {
        // Only create() has run, so the activity has not been started, resumed or laid out.
        Activity game = Robolectric.buildActivity(Activity.class).create().get();
        init(new OperateCenterConfig.Builder(game).setGameKey("GAME_POP"));
        assertTrue(SdkEnvironment.getInstance().getGameInfo().isShowPopWindow());
    }

    @Test
    public void oldTokenIsExchangedForASessionThenRemoved() {
        Context app = RuntimeEnvironment.getApplication();
        // The old format is a uid entry and a 32-character hex token joined by ";", stored
        // Base64-encoded under "userinfo".
        String old = "uid=10001;" + "0123456789abcdef0123456789abcdef";
        app.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE).edit()
                .putString("userinfo", Base64.getEncoder().encodeToString(
                        old.getBytes(StandardCharsets.UTF_8))).commit();

        init("GAME_PLAIN");
        // The exchange finishes after init's callback, so the test waits for the login itself.
        Callbacks.waitUntil(() -> center.isLogin());

        assertEquals("player1", center.getCurrentAccount().getName());
        assertEquals("https", server.requests("/openapi/oauth-migrate.html").get(0).get(":scheme"));
        assertFalse(app.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE)
                .contains("userinfo"));
    }

    /** A new start of the game: the stored channel is dropped and init runs again. */
    private String channelAfterInit() {
        if (center != null) {
            center.destroy();
        }
        // Dropping the stored channel makes init look it up again instead of reusing the last one.
        RuntimeEnvironment.getApplication().getSharedPreferences("device", Context.MODE_PRIVATE)
                .edit().remove("CANAL_IDENTIFIER").commit();
        init(new OperateCenterConfig.Builder(activity).setGameKey("GAME_PLAIN")
                .setGameChannel("config-channel"));
        return SdkEnvironment.getInstance().getGameInfo().getChannel();
    }

    @Test
    public void channelComesFromApkEntryElseMetadataElseConfig() throws Exception {
        // With no APK entry and no metadata, the configured channel is used and is also what the
        // start record sends.
        assertEquals("config-channel", channelAfterInit());
        assertEquals("config-channel", startRecord().getString("CANAL_IDENTIFIER"));

        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // A channelId in the app's metadata wins over the configured channel.
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("channelId", "meta-channel");
        assertEquals("meta-channel", channelAfterInit());

        File apk = folder.newFile("game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String folder : new String[] {"assets/", "assets/apk-channel/"}) {
                ZipEntry entry = new ZipEntry(folder);
                // ZipOutputStream needs the size and CRC set before a STORED entry is put, so both
                // are 0 for these empty folder entries.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(0);
                entry.setCrc(0);
                zip.putNextEntry(entry);
                zip.closeEntry();
            }
        }
        // Pointing sourceDir at the fake APK makes its assets/apk-channel/ folder win, even though
        // the metadata channel is still set.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("apk-channel", channelAfterInit());
    }
}
