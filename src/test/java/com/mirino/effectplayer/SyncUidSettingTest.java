/*
 * Checks that the sync uid command (code 10) asks the server for the game settings, downloads the
 * archive it names and unpacks its setting folder into the setting root. Completion shows as the
 * host receiving code 103 with Command 31000. After that, neither the downloaded zip nor the
 * EffectSetting.bst_new file may exist.
 */
package com.mirino.effectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirino.utils.EGlobal;
import com.mirino.utils.EPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The sync uid (code 10) downloads and unpacks the game settings archive. */
@RunWith(RobolectricTestRunner.class)
public class SyncUidSettingTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // The zip's setting/games.cfg should land as games.cfg directly under the setting root.
        host.serveGames()
                .serve("/api/game/getSetting", "{\"success\":1,\"data\":{\"UpdateTimestamp\":5,"
                        + "\"url\":\"" + host.url("/files/setting.zip") + "\"}}")
                .serve("/files/setting.zip", TestHost.zip("setting/games.cfg", "{\"games\": 1}"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void syncUidUnpacksTheSettingsArchive() throws Exception {
        host.startService(true);
        // Start-up work finishes first, so the requests checked below belong to this command.
        host.settle();

        host.send(10, "name", EGlobal.SYNC_UID);

        assertTrue(host.await(() -> host.hostGot(31000, 103), 15000));
        assertFalse(host.requests("GET /api/game/getSetting").isEmpty());
        assertFalse(host.requests("GET /files/setting.zip").isEmpty());
        EPath games = EGlobal.getSettingRoot().append("games.cfg");
        assertEquals("{\"games\": 1}", new String(Files.readAllBytes(games.getFile().toPath()), StandardCharsets.UTF_8));
        assertFalse(EGlobal.getSettingRoot().append("download.zip").exists());
        assertFalse(TestHost.root().append("EffectSetting.bst_new").exists());
    }
}
