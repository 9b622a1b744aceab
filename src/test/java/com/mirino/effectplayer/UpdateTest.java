/*
 * Runs one full update for PKG under the user name "u8" and checks what it leaves behind. Each
 * server resource must be fetched exactly once. The events file must be stored unchanged under
 * Effects/UserFiles, the effects config under the user's MD5-hashed folder, and the fire zip
 * unpacked into Resources/fire. No download.zip, .bst_new file or cs_upgraded flag may remain.
 * setUp only serves the data; the test starts the service, settles, selects PKG and sends command
 * 10, then waits for the host to get 31000 with 103.
 */
package com.mirino.effectplayer;

import static com.mirino.effectplayer.TestHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirino.utils.EGlobal;
import com.mirino.utils.EPath;
import com.mirino.utils.HashUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The update chain fetches, stages and (on NowGG) upgrades configs and assets. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Two events. The stored events.cfg must equal this text exactly, so the file is kept as
     * served.
     */
    private static final String EVENTS = "{\"Events\": [{\"Name\": \"kill\"}, {\"Name\": \"win\"}]}";
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        String png = new String(TestHost.png(4, 4, 0xFFFF0000), StandardCharsets.ISO_8859_1);
        // The events file has UpdateTimestamp 7 and the mod config EffectUpdateTimestamp 8. The
        // zip holds an "image/" directory entry with empty content, two frames and a desc.cfg.
        host.serveGames(PKG)
                .serve("/api/effect/getEffectEventFile", "{\"success\":1,\"data\":{\"UpdateTimestamp\":7,"
                        + "\"Enabled\":true,\"EffectEventUrl\":\"" + host.url("/files/events.cfg") + "\"}}")
                .serve("/files/events.cfg", EVENTS)
                .serve("/api/mod/getModDataClient", "{\"success\":1,\"data\":{\"MetaData\":{\"ModId\":\"mod1\"},"
                        + "\"EffectUpdateTimestamp\":8,\"Effect\":{\"kill\":{\"Candidate\":[{\"Id\":\"fire\","
                        + "\"Resource\":\"" + host.url("/files/fire.zip") + "\",\"Desc\":{\"Description\":"
                        + "{\"Name\":\"Fire\",\"LoopCount\":-1}}}],\"Active\":[{\"Id\":\"fire\"}]}}}}")
                .serve("/files/fire.zip", TestHost.zip("image/", "", "image/000.png", png, "image/001.png", png,
                        "desc.cfg", "{\"Description\": {\"Name\": \"Fire\"}}"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void updateFetchesStagesAndUpgradesEventsEffectsAndAssets() throws Exception {
        host.startService(true);
        // The start-up update finishes before PKG is selected, so only the update triggered below
        // fetches PKG's data.
        host.settle();
        EGlobal.getInstance().setCurrentPackage(PKG);

        // The user folder checked below is named by the MD5 of this "u8".
        host.send(10, "name", "u8");

        // The whole chain has up to 15 s.
        assertTrue(host.await(() -> host.hostGot(31000, 103), 15000));
        // An exact count of one fails on retries as well as on misses.
        assertEquals(1, host.requests("GET /api/effect/getEffectEventFile?packageName=" + PKG).size());
        assertEquals(1, host.requests("GET /files/events.cfg").size());
        assertEquals(1, host.requests("GET /api/mod/getModDataClient?packageName=" + PKG).size());
        assertEquals(1, host.requests("GET /files/fire.zip").size());
        // Counted: event state, events file, effects config (and the never-fetched filter cleared)
        assertTrue(updatesLogged() >= 3);
        assertTrue(host.hostGot(31000, 101));
        EPath root = TestHost.root();
        // The flag is absent, so the update finished without leaving an upgrade marked.
        assertFalse(root.clone().append("cs_upgraded").exists());
        assertEquals(EVENTS, read(EGlobal.getEffectRoot().append("UserFiles").append(PKG).append("events.cfg")));
        EPath user = root.clone().append("CsUsers").append(HashUtil.getMD5("u8")).append("Effects").append(PKG);
        assertTrue(read(user.append("effects.cfg")).contains("\"fire\""));
        EPath res = EGlobal.getEffectRoot().append("Resources").append("fire");
        assertTrue(res.clone().append("image").append("000.png").exists());
        assertTrue(res.clone().append("image").append("001.png").exists());
        assertTrue(res.clone().append("desc.cfg").exists());
        // The downloaded archive is gone once its entries are unpacked.
        assertFalse(res.clone().append("download.zip").exists());
        // Walks the whole CS root; any .bst_new file still there would be a staged file that was
        // never promoted.
        try (Stream<Path> files = Files.walk(root.getFile().toPath())) {
            assertEquals(0, files.filter(p -> p.toString().endsWith(".bst_new")).count());
        }
    }

    /**
     * Highest N found in any log message matching the "Has [N] udpates" pattern, or 0 when no
     * message matches.
     */
    private static int updatesLogged() {
        int max = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            Matcher m = Pattern.compile("Has \\[(\\d+)] udpates").matcher(item.msg);
            max = m.find() ? Math.max(max, Integer.parseInt(m.group(1))) : max;
        }
        return max;
    }

    private static String read(EPath path) throws Exception {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(path.getFile().toPath()), StandardCharsets.UTF_8);
    }
}
