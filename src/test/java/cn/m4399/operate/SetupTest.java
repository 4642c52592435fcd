/*
 * Checks that init with the platform server stopped still calls onInitFinished with no fast login
 * and a non-null user, leaves center logged out, and reports version 2.1.1.13.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import standin.PlatformServer;

public class SetupTest extends PlatformTest {

    @Test
    public void initWithServersUnreachableReportsNotLoggedIn() throws Exception {
        server.stop();
        try {
            // Waits for onInitFinished and for the config request to fail.
            init("GAME_PLAIN");
        } finally {
            // Restarted before the checks, so @After stops a running server.
            server = PlatformServer.start();
        }
        assertFalse((Boolean) initResult[0]);
        assertNotNull(initResult[1]);
        assertFalse(center.isLogin());
        assertEquals("2.1.1.13", center.getVersion());
    }
}
