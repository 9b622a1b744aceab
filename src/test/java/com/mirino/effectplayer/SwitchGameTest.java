package com.mirino.effectplayer;

import static com.mirino.effectplayer.TestHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirino.utils.EGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: switching the game. */
@RunWith(RobolectricTestRunner.class)
public class SwitchGameTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.serve("/api/game/list", "{\"success\":1,\"data\":[{\"packageName\":\"" + PKG + "\"}]}")
                .serve("/api/getVersionInfo", "{\"success\":1,\"version\":\"csapi-v0.1.3\"}");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void switchGameLoadsItsEffectsChecksForUpdatesAndRecordsTheGame() {
        TestHost.installEffect("fire", "{\"Name\": \"Fire\"}", 8, 8);
        host.startService(true);
        // The start-up update check (for the default package) is over before the switch
        settle();
        String check = "GET /api/effect/getEffectEventFile?packageName=" + PKG;
        assertTrue(host.requests(check).isEmpty());

        host.send(5, "name", PKG);

        assertTrue(host.await(() -> !host.requests(check).isEmpty(), 10000));
        assertEquals(PKG, EGlobal.getInstance().getCurrentPackage());
        assertEquals("fire", ConfigManager.getInstance().selectRandomEffectByEvent("kill").effect.ID);
        assertTrue(TestHost.logged("FirebaseAnalytics", "logEvent recent_game package_name=" + PKG));
    }

    /** Waits for the start-up update check, then until the workers have stayed idle for 300 ms. */
    private void settle() {
        assertTrue(host.await(() -> TestHost.logged("EffectPlayer", "Check update..."), 10000));
        long[] since = {Long.MAX_VALUE};
        assertTrue(host.await(() -> {
            boolean idle = TaskManager.getInstance().isEmpty() && !TaskManager.getInstance().needUpgrade();
            since[0] = idle ? Math.min(since[0], System.currentTimeMillis()) : Long.MAX_VALUE;
            return System.currentTimeMillis() - since[0] >= 300;
        }, 10000));
    }
}
