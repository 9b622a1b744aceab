/*
 * Checks the order in which an update asks the server for its stages, for each API version the
 * service is given and with or without a csid. setUp serves every endpoint from a TestHost, lets
 * the start-up check run and go idle, and then selects PKG. Each run sets the API version and
 * deletes the fire resources so that the zip stage is needed again. It then sends the trigger and
 * maps only the requests made after that point to stage labels through STAGES, in request order
 * and with repeats kept.
 */
package com.mirino.effectplayer;

import static com.mirino.effectplayer.TestHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Rule for jobs 8 and 11: the stage order of TaskManager's update chain, per API version and csid. */
@RunWith(RobolectricTestRunner.class)
public class UpdateChainTest {
    /**
     * Pairs of request path prefix and stage label. A request that matches no prefix adds no
     * stage: the game list, the version info and the events.cfg download itself.
     */
    private static final String[][] STAGES = {{"/api/effect/getEffectEventFile", "events"},
            {"/api/mod/getModDataClient", "mod"}, {"/files/fire.zip", "zip"}, {"/api/reskin/config/getConfig", "reskin"},
            {"/api/filter/getFilterClinet", "filter"}, {"/api/effect/getClient", "effects"},
            {"/api/meta/getShareDataMap", "share"}};
    /**
     * Created fresh for every test and closed in tearDown.
     */
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // One "fire" candidate for the "kill" event, both listed and active, whose Resource is the
        // served zip, so handling either effects response leads to a zip request.
        String fire = "{\"kill\":{\"Candidate\":[{\"Id\":\"fire\",\"Resource\":\"" + host.url("/files/fire.zip")
                + "\"}],\"Active\":[{\"Id\":\"fire\"}]}}";
        // ISO-8859-1 maps each of the 256 byte values to one char, so the PNG bytes can be carried
        // in a String without loss.
        String png = new String(TestHost.png(4, 4, 0xFFFF0000), StandardCharsets.ISO_8859_1);
        // The game list enables reskin for PKG, and the version endpoint reports csapi-v0.1.3
        // until a test sets another version.
        host.serve("/api/game/list", "{\"success\":1,\"data\":[{\"packageName\":\"" + PKG + "\",\"reskinEnabled\":1}]}")
                .serve("/api/getVersionInfo", "{\"success\":1,\"version\":\"csapi-v0.1.3\"}")
                .serve("/api/effect/getEffectEventFile", "{\"success\":1,\"data\":{\"UpdateTimestamp\":1,"
                        + "\"EffectEventUrl\":\"" + host.url("/files/events.cfg") + "\"}}")
                .serve("/files/events.cfg", "{\"Events\": [{\"Name\": \"kill\"}]}")
                .serve("/api/mod/getModDataClient", "{\"success\":1,\"data\":{\"MetaData\":{},\"Effect\":" + fire + "}}")
                .serve("/api/effect/getClient", "{\"success\":1,\"data\":" + fire + "}")
                .serve("/api/reskin/config/getConfig", "{\"success\":1,\"data\":{\"updateTimestamp\":1,\"imageId\":[]}}")
                .serve("/api/filter/getFilterClinet", "{\"success\":1,\"data\":{\"MetaData\":{\"UpdateTimestamp\":1}}}")
                .serve("/api/meta/getShareDataMap", "{\"success\":1,\"data\":{\"packageName\":\"" + PKG + "\",\"effect\":"
                        + "[{\"id\":\"fire\",\"categoryName\":\"kill\",\"updateTimestamp\":1,\"zipOss\":\""
                        + host.url("/files/fire.zip") + "\"}]}}")
                .serve("/files/fire.zip", TestHost.zip("image/000.png", png));
        // No csid and no game left from an earlier test: the start-up check runs for the default package
        EGlobal.getInstance().setCurrentPackage(PKG);
        EGlobal.getInstance().setCsid(null);
        EGlobal.getInstance().setCurrentPackage("");
        // Started only after the csid and current package are cleared, so the start-up chain sees
        // that state.
        host.startService(true);
        // Waits up to 10 s for the log line that shows the start-up check has begun.
        assertTrue(host.await(() -> TestHost.logged("EffectPlayer", "Check update..."), 10000));
        // Lets the start-up chain finish first, so none of its requests fall after the index that
        // a later run counts from.
        idle();
        // Later triggers update PKG.
        EGlobal.getInstance().setCurrentPackage(PKG);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void withoutCsidTheChainFollowsTheApiVersion() {
        // Command 10 with an empty name. With 0.1.3 the chain uses the mod config and ends with
        // reskin; with 0.2.0 it starts with filter, uses getClient for effects and has no reskin
        // stage.
        assertEquals(List.of("events", "mod", "zip", "reskin"), run("csapi-v0.1.3", () -> host.send(10, "name", "")));
        assertEquals(List.of("filter", "events", "effects", "zip"), run("csapi-v0.2.0", () -> host.send(10, "name", "")));

        // A changed reskin config without images ends its stage instead of failing into retries
        host.serve("/api/reskin/config/getConfig", "{\"success\":1,\"data\":{\"updateTimestamp\":2}}");
        // A retried reskin request would add further "reskin" entries, because idle() waits for
        // them, and the equality would fail.
        assertEquals(List.of("events", "mod", "zip", "reskin"), run("csapi-v0.1.3", () -> host.send(10, "name", "")));
    }

    @Test
    public void withCsidTheSharedEffectsComeFirst() {
        // Command 13 carries the csid as "name" and the package as "data"; the override below
        // shows that the csid reaches the share request as its csid query parameter.
        Runnable share = () -> host.send(13, "name", "abc123", "data", PKG);
        // With a csid, the share map is asked first and its zipOss is fetched next, and neither
        // the mod config nor getClient is asked.
        assertEquals(List.of("share", "zip", "events", "reskin"), run("csapi-v0.1.3", share));
        assertEquals(List.of("share", "zip", "events", "filter"), run("csapi-v0.2.0", share));

        // No shared effects: the chain goes on from the events cfg
        host.serve("/api/meta/getShareDataMap?csid=none1&packageName=" + PKG,
                "{\"success\":1,\"data\":{\"packageName\":\"" + PKG + "\",\"effect\":[]}}");
        Runnable none = () -> host.send(13, "name", "none1", "data", PKG);
        // Only three stages are awaited here, because without shared effects no zip is fetched;
        // waiting for four would time out after 15 s and fail.
        assertEquals(List.of("share", "events", "reskin"), run("csapi-v0.1.3", none, 3));
        assertEquals(List.of("share", "events", "filter"), run("csapi-v0.2.0", none, 3));
    }

    /** One update from trigger to idle; the stages in the order the server was asked. */
    private List<String> run(String apiVersion, Runnable trigger) {
        // Four stages is what every chain with a zip produces.
        return run(apiVersion, trigger, 4);
    }

    private List<String> run(String apiVersion, Runnable trigger, int stages) {
        // Set before the trigger, because the chain picks its stages from the version at that
        // point.
        EGlobal.getInstance().setApiVersion(apiVersion);
        // Missing assets are fetched again
        EFile.remove(EGlobal.getEffectRoot().append("Resources").append("fire"));
        // Index of the first request that belongs to this run.
        int from = host.requests.size();
        trigger.run();
        // Returns as soon as enough stages are seen. The idle() wait after it still lets any extra
        // or repeated stage show up in the result, so an exact comparison catches it.
        assertTrue(host.await(() -> stages(from).size() >= stages, 15000));
        idle();
        return stages(from);
    }

    /**
     * Turns the requests made since FROM into stage labels, keeping request order.
     */
    private List<String> stages(int from) {
        List<String> ret = new ArrayList<>();
        List<String> requests;
        // The sublist is copied while holding the list's monitor, so the loop below runs on a
        // snapshot rather than on a live view that can grow.
        synchronized (host.requests) {
            requests = new ArrayList<>(host.requests.subList(from, host.requests.size()));
        }
        for (String request : requests) {
            for (String[] stage : STAGES) {
                if (request.startsWith("GET " + stage[0])) {
                    ret.add(stage[1]);
                }
            }
        }
        return ret;
    }

    /** Waits until the workers have stayed idle, with no upgrade pending, for 300 ms. */
    private void idle() {
        // Start of the current idle stretch; Long.MAX_VALUE means the last poll was busy. It is
        // held in an array so that the lambda can change it.
        long[] since = {Long.MAX_VALUE};
        assertTrue(host.await(() -> {
            boolean idle = TaskManager.getInstance().isEmpty() && !TaskManager.getInstance().needUpgrade();
            // Any busy poll restarts the stretch. An idle poll keeps the earliest start: idle
            // first seen at 1000 ms makes the wait pass at the first poll from 1300 ms.
            since[0] = idle ? Math.min(since[0], System.currentTimeMillis()) : Long.MAX_VALUE;
            // While since is Long.MAX_VALUE the difference is negative, so a busy state never
            // passes.
            return System.currentTimeMillis() - since[0] >= 300;
        }, 15000));
    }
}
