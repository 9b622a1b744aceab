/*
 * Runs UpdateEventsCfgTask against a local TestHost that serves two things: an API reply carrying
 * an UpdateTimestamp and the events file URL, and the events file itself. The test then counts how
 * often that file is fetched. Each step of the single test depends on disk state left by the step
 * before. A fetched file lands next to events.cfg with a .bst_new suffix, and the test renames it
 * by hand. Then it checks that an unchanged timestamp skips the fetch only while events.cfg
 * exists.
 */
package com.mirino.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirino.effectplayer.TestHost;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Rule behind jobs 5 and 8: the update timestamp skips or forces the events download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateEventsCfgTaskTest {
    /**
     * A minimal events document; a successful fetch must leave exactly these bytes in the staged
     * file.
     */
    private static final String EVENTS = "{\"Events\": [{\"Name\": \"kill\"}]}";
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // The package is made current and listed among the effect games before each test; the task
        // is then run for it.
        EGlobal.getInstance().setCurrentPackage(TestHost.PKG);
        EGlobal.getInstance().getCsGames().updateEffectGames(List.of(TestHost.PKG));
        host.serve("/files/events.cfg", EVENTS);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** One run of the task with the server announcing the given timestamp; true on success. */
    private boolean run(long timestamp) {
        // Served again on every run so that each run can announce a different timestamp; a later
        // serve for the same path replaces the earlier body.
        host.serve("/api/effect/getEffectEventFile", "{\"success\":1,\"data\":{\"UpdateTimestamp\":" + timestamp
                + ",\"EffectEventUrl\":\"" + host.url("/files/events.cfg") + "\"}}");
        UpdateEventsCfgTask task = new UpdateEventsCfgTask();
        task.mPackage = TestHost.PKG;
        task.mVersion = "";
        return task.doTask().isSuccessful;
    }

    private int downloads() {
        // Counts only fetches of the events file; API calls are matched separately by their own
        // prefix.
        return host.requests("GET /files/events.cfg").size();
    }

    @Test
    public void sameTimestampWithTheFilePresentSkipsTheDownloadOtherwiseItIsFetched() throws Exception {
        EPath events = EGlobal.getEffectRoot().append("UserFiles").append(TestHost.PKG).append("events.cfg");
        EPath staged = events.clone().add(".bst_new");

        assertTrue(run(100));
        // Exactly one API call per run, carrying the package as the packageName query parameter.
        assertEquals(List.of("GET /api/effect/getEffectEventFile?packageName=" + TestHost.PKG),
                host.requests("GET /api/effect/"));
        assertEquals(1, downloads());
        assertEquals(EVENTS, new String(Files.readAllBytes(staged.getFile().toPath()), StandardCharsets.UTF_8));
        // A fetch writes only the staged file; events.cfg itself is not created by the task.
        assertFalse(events.exists());

        // Promoted (as the upgrade does): the same timestamp makes no download
        assertTrue(staged.getFile().renameTo(events.getFile()));
        assertTrue(run(100));
        assertEquals(1, downloads());
        // A skipped fetch also writes no staged file.
        assertFalse(staged.exists());

        // A newer timestamp downloads again
        assertTrue(run(200));
        assertEquals(2, downloads());
        assertTrue(staged.exists());

        // The file gone: downloaded again at the same timestamp
        assertTrue(staged.getFile().renameTo(events.getFile()));
        assertTrue(run(200));
        // Same timestamp with events.cfg present: still 2 fetches. Once the file is removed, the
        // same timestamp fetches again (3).
        assertEquals(2, downloads());
        assertTrue(events.remove());
        assertTrue(run(200));
        assertEquals(3, downloads());
        assertTrue(staged.exists());

        // An error page is no events file: the task fails and the staged file stays
        host.serve("/files/events.cfg", "<html>error</html>").status("/files/events.cfg", 500);
        assertFalse(run(300));
        assertEquals(4, downloads());
        assertEquals(EVENTS, new String(Files.readAllBytes(staged.getFile().toPath()), StandardCharsets.UTF_8));
    }
}
