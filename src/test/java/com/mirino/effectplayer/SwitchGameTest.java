/*
 * Checks that switching the game (code 5) does four things: it checks the game's effect updates on
 * the server, sets the current package, loads the installed effects and reports the game to
 * analytics. The start-up check for the default package is settled first, so any update request
 * for the test package must come from the switch.
 */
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

/** Switching the game. */
@RunWith(RobolectricTestRunner.class)
public class SwitchGameTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.serveGames(PKG);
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
        host.settle();
        String check = "GET /api/effect/getEffectEventFile?packageName=" + PKG;
        assertTrue(host.requests(check).isEmpty());

        host.send(5, "name", PKG);

        assertTrue(host.await(() -> !host.requests(check).isEmpty(), 10000));
        assertEquals(PKG, EGlobal.getInstance().getCurrentPackage());
        // The installed effects.cfg makes "fire" the only active effect of "kill", so the random
        // pick is certain.
        assertEquals("fire", ConfigManager.getInstance().selectRandomEffectByEvent("kill").effect.ID);
        assertTrue(TestHost.logged("FirebaseAnalytics", "logEvent recent_game package_name=" + PKG));
    }
}
