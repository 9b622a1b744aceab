/*
 * Fakes the state an update leaves behind and checks that command 11 completes it. events.cfg is
 * moved to its .bst_new name and a cs_upgraded flag is written. Afterwards the staged file must be
 * back under its own name, the flag removed, and the file sent to the host with command 30010
 * using a root-relative destination. The reload must make "fire" the effect for "kill", and the
 * host must get 31000 with code 103 for the hashed uid. An empty game list keeps the start-up
 * update from fetching anything.
 */
package com.mirino.effectplayer;

import static com.mirino.effectplayer.TestHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mirino.utils.EGlobal;
import com.mirino.utils.EPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Upgrade and sync to the host. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSyncTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // No game is supported, so the start-up update fetches nothing
        host.serveGames();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void upgradePromotesStagedFilesSendsThemToTheHostAndReloads() {
        host.startService(true);
        EGlobal.getInstance().setCurrentPackage(PKG);
        // Puts the fire effect, and with it PKG's events.cfg, in place.
        TestHost.installEffect("fire", "{\"Name\": \"Fire\"}", 8, 8);
        EPath events = EGlobal.getEffectRoot().append("UserFiles").append(PKG).append("events.cfg");
        EPath staged = events.clone().add(".bst_new");
        // The rename only succeeds when events.cfg exists, so this also checks that installEffect
        // wrote it.
        assertTrue(events.getFile().renameTo(staged.getFile()));
        EPath flag = TestHost.write(TestHost.root().append("cs_upgraded"), "1");

        host.send(11);

        assertTrue(host.await(() -> host.hostGot(31000, 103), 10000));
        assertTrue(host.hostGot(31000, 101));
        assertTrue(events.exists());
        assertFalse(staged.exists());
        assertFalse(flag.exists());
        // The sync intent is picked by the source path of the promoted file, not by its order
        // among the host intents.
        Intent sync = find(host.hostIntents, 30010, "srcFilePath", events.toString());
        assertEquals("Effects/UserFiles/" + PKG + "/events.cfg", sync.getStringExtra("destFilePath"));
        assertTrue(TestHost.logged("EffectPlayer", "[SyncManager] onSend"));
        assertEquals("fire", ConfigManager.getInstance().selectRandomEffectByEvent("kill").effect.ID);
        // The 31000 intent is picked by the hashed uid in its name extra.
        assertEquals(103, find(host.hostIntents, 31000, "name", EGlobal.getInstance().getUidHashed()).getIntExtra("code", 0));
    }

    /**
     * First intent with Command COMMAND whose EXTRA equals VALUE. It iterates a copy of the list
     * and throws AssertionError, failing the test, when none matches.
     */
    private static Intent find(List<Intent> intents, int command, String extra, String value) {
        for (Intent i : new ArrayList<>(intents)) {
            if (i.getIntExtra("Command", 0) == command && value.equals(i.getStringExtra(extra))) {
                return i;
            }
        }
        throw new AssertionError("no Command " + command + " with " + extra + "=" + value);
    }
}
