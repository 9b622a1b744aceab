/*
 * Checks share data (code 13) against a local server. Csid "0" switches the game's effects off
 * without asking the server. A csid with a share map downloads and unpacks the listed effect and
 * saves its config. A csid without a map falls back to the older share data request. The tests
 * wait on logs and on the intents the service sends to the host, settling the workers between
 * commands.
 */
package com.mirino.effectplayer;

import static com.mirino.effectplayer.TestHost.PKG;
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

/** Share data (code 13) turns a game's effects off or on and fetches the shared effects. */
@RunWith(RobolectricTestRunner.class)
public class ShareDataTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // The PNG bytes become a Latin-1 string so that zip(), which encodes with the same
        // charset, stores them byte for byte.
        String png = new String(TestHost.png(4, 4, 0xFFFF0000), StandardCharsets.ISO_8859_1);
        host.serveGames(PKG)
                .serve("/api/effect/getEffectEventFile", "{\"success\":1,\"data\":{\"UpdateTimestamp\":0}}")
                .serve("/api/meta/getShareDataMap?csid=abc123&packageName=" + PKG, "{\"success\":1,\"data\":{"
                        + "\"packageName\":\"" + PKG + "\",\"effect\":[{\"id\":\"fire\",\"name\":\"Fire\","
                        + "\"categoryName\":\"kill\",\"updateTimestamp\":5,\"zipOss\":\"" + host.url("/files/fire.zip")
                        + "\",\"config\":{\"loopCount\":2,\"imageX\":10}}]}}")
                .serve("/files/fire.zip", TestHost.zip("image/000.png", png, "desc.cfg", "{}"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void csidZeroTurnsEffectsOffOthersFetchTheSharedEffects() throws Exception {
        host.startService(true);
        // Waits out the start-up work so the share commands' requests are not mixed with it.
        host.settle();

        host.send(13, "name", "0", "data", PKG);

        assertTrue(host.await(() -> TestHost.logged("EffectPlayer", "Get ShareData Finished!"), 10000));
        assertFalse(EGlobal.getInstance().isEffectEnabled(PKG));
        assertTrue(host.requests("GET /api/meta/").isEmpty());
        // Its chain goes on with the events cfg, and may tell the host 103 too
        host.settle();
        // Clears the host intents, so the 103 awaited next can only come from the second command.
        host.hostIntents.clear();

        host.send(13, "name", "abc123", "data", PKG);

        assertTrue(host.await(() -> host.hostGot(31000, 103), 15000));
        assertTrue(EGlobal.getInstance().isEffectEnabled(PKG));
        assertFalse(host.requests("GET /files/fire.zip").isEmpty());
        // The frame from the downloaded zip is unpacked into the effect's resources folder.
        assertTrue(EGlobal.getEffectRoot().append("Resources").append("fire").append("image").append("000.png").exists());
        EPath cfg = TestHost.root().append("Share").append("abc123").append("Effects").append(PKG).append("effects.cfg");
        String saved = new String(Files.readAllBytes(cfg.getFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"fire\""));

        // The map answers 404 for this csid: the older list is asked
        host.send(13, "name", "old1", "data", PKG);

        assertTrue(host.await(() -> !host.requests(
                "GET /api/meta/getShareData?csid=old1&packageName=" + PKG).isEmpty(), 15000));
        assertFalse(host.requests("GET /api/meta/getShareDataMap?csid=old1&packageName=" + PKG).isEmpty());
    }
}
