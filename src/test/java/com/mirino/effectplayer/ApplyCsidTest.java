/*
 * Uses TestHost with stubbed game, event-file and mod-data responses to check csid handling. A
 * now_csid of "null" under code 12 records the user id, saves it to cs_user.cfg and reruns the
 * update as that user. Code 0 with a real csid requests its share data and stores the csid.
 */
package com.mirino.effectplayer;

import static com.mirino.effectplayer.TestHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirino.utils.EGlobal;
import com.mirino.utils.HashUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Applying a csid (code 12, or code 0 with now_csid). */
@RunWith(RobolectricTestRunner.class)
public class ApplyCsidTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.serveGames(PKG)
                .serve("/api/effect/getEffectEventFile", "{\"success\":1,\"data\":{\"UpdateTimestamp\":0}}")
                .serve("/api/mod/getModDataClient", "{\"success\":1,\"data\":{\"MetaData\":{}}}");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void noCsidSavesTheUserAndRestartsTheUpdateElseShareDataIsFetched() throws Exception {
        host.startService(true);
        host.settle();

        host.send(12, "now_csid", "null", "pkg_name", PKG, "user_id", "u1");

        assertTrue(host.await(() -> TestHost.logged("EffectPlayer", "[TaskManager] uid:u1"), 10000));
        assertEquals("u1", EGlobal.getInstance().getUid());
        assertEquals(PKG, EGlobal.getInstance().getCurrentPackage());
        String saved = new String(Files.readAllBytes(TestHost.root().append("cs_user.cfg").getFile().toPath()),
                StandardCharsets.UTF_8);
        // Spaces are removed so the check holds however the JSON is formatted.
        assertTrue(saved, saved.replace(" ", "").contains("\"uid\":\"u1\""));
        assertTrue(host.await(() -> !host.requests("GET /api/mod/getModDataClient?packageName=" + PKG).isEmpty(), 5000));
        // The update ran as u1: its event state went to u1's folder
        assertTrue(TestHost.root().append("CsUsers").append(HashUtil.getMD5("u1")).append("Effects").append(PKG)
                .append("event_data.cfg").exists());
        // No share data is requested while the csid is null.
        assertTrue(host.requests("GET /api/meta/").isEmpty());
        host.settle();

        host.send(0, "now_csid", "abc123", "pkg_name", PKG, "user_id", "u1");

        // The share data request carries the csid and package name as query parameters.
        assertTrue(host.await(() -> !host.requests(
                "GET /api/meta/getShareDataMap?csid=abc123&packageName=" + PKG).isEmpty(), 15000));
        assertEquals("abc123", EGlobal.getInstance().getCsid());
    }
}
