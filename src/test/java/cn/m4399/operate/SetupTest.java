package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @After
    public void tearDown() {
        OperateCenter.getInstance().destroy();
    }

    @Test
    public void initWithServersUnreachableReportsNotLoggedIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter center = OperateCenter.getInstance();
        center.setConfig(new OperateCenterConfig.Builder(activity).setGameKey("unknown").build());
        final Object[] result = new Object[2];
        center.init(activity, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isFastLogined, User user) {
                result[0] = isFastLogined;
                result[1] = user;
            }

            @Override
            public void onUserAccountLogout() {
            }
        });
        Callbacks.waitUntil(() -> result[0] != null);
        // The config request fails in the end too, after its retries.
        Callbacks.waitUntil(() -> !ShadowLog.getLogsForTag("OpeInitilizer").isEmpty());

        assertFalse((Boolean) result[0]);
        assertNotNull(result[1]);
        assertFalse(center.isLogin());
        assertEquals("2.1.1.13", center.getVersion());
    }
}
