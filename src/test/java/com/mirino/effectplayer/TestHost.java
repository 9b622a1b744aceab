/*
 * Stands in for the host app and the config server in the tests. A local HttpServer answers each
 * request from a map of canned bodies and records it as "METHOD path?query body". The constructor
 * points the config and analytics endpoints at that server and empties the CS root, so every test
 * starts with no files. The service is built through Robolectric's service controller and receives
 * commands as start intents. await() advances the main looper while answering the intents the
 * service sends out, so worker threads, the server and the main thread all progress together.
 * Static helpers build PNGs, zips and an installed effect in the program's own file layout.
 */
package com.mirino.effectplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.mirino.beans.CsCfg;
import com.mirino.beans.Effect;
import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EPath;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plays the host and the config server for the tests: a server on 127.0.0.1 that answers from a
 * map and records every request, the service as the system creates it, and the host's side of
 * the intents (file syncs are answered with code 50).
 */
public class TestHost {
    /**
     * The game package that most tests install effects for and serve in the game list.
     */
    public static final String PKG = "com.example.game";

    /**
     * Synchronized because the server's four pool threads add to it while the test thread reads
     * it.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only touched from the test thread, by answerHost and the tests; hostGot reads a copy.
     */
    public final List<Intent> hostIntents = new ArrayList<>();
    /**
     * Canned bodies keyed by path or by "path?query"; a concurrent map since the handler threads
     * read it.
     */
    private final Map<String, byte[]> mBodies = new ConcurrentHashMap<>();
    /**
     * Status overrides per key, used only when that key also has a body.
     */
    private final Map<String, Integer> mStatus = new ConcurrentHashMap<>();
    private HttpServer mServer;
    private ServiceController<EffectService> mController;
    /**
     * Start id of the last command, raised for every send.
     */
    private int mStartId;

    /** Empties the CS root and points the config and analytics hosts at a new local server. */
    public TestHost() throws IOException {
        // Removes files that a previous test left under the CS root.
        EFile.remove(root());
        // Port 0 lets the system pick a free port, which is read back for the endpoints and url().
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + (in.length > 0 ? " " + new String(in, StandardCharsets.UTF_8) : ""));
            // An exact "path?query" entry wins; otherwise the path alone is looked up, so a
            // query-less entry serves every query.
            String key = query != null && mBodies.containsKey(path + "?" + query) ? path + "?" + query : path;
            byte[] body = mBodies.get(key);
            // Unserved POSTs, such as analytics and stats reports, still succeed with
            // {"success":1}; an unserved GET gets 404.
            if (body == null && ex.getRequestMethod().equals("POST")) {
                body = "{\"success\":1}".getBytes(StandardCharsets.UTF_8);
            }
            int status = body == null ? 404 : mStatus.getOrDefault(key, 200);
            body = body == null ? new byte[0] : body;
            // -1 tells HttpServer there is no body, as for the empty 404.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        // Four threads, so several requests can be answered at once.
        mServer.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        mServer.start();
        CsCfg cs = EGlobal.getInstance().getCsCfg();
        // The analytics endpoint also points at this server, which is how reports show up in
        // requests().
        cs.mScheme = cs.mAnalyticsScheme = "http";
        cs.mHost = cs.mAnalyticsHost = "127.0.0.1";
        cs.mPort = cs.mAnalyticsPort = mServer.getAddress().getPort();
    }

    public void close() {
        mServer.stop(0);
    }

    public static EPath root() {
        return EGlobal.getCsRoot();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** Serves body at path (and query, when given as "path?query"). */
    public TestHost serve(String path, String body) {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestHost serve(String path, byte[] body) {
        mBodies.put(path, body);
        return this;
    }

    public TestHost status(String path, int status) {
        mStatus.put(path, status);
        return this;
    }

    /**
     * Copies matching requests while holding the list's lock, which iterating a synchronized list
     * needs.
     */
    public List<String> requests(String prefix) {
        List<String> ret = new ArrayList<>();
        synchronized (requests) {
            for (String r : requests) {
                if (r.startsWith(prefix)) {
                    ret.add(r);
                }
            }
        }
        return ret;
    }

    public EffectService startService(boolean canDrawOverlays) {
        // Set before create(), since the service checks the permission while it is being created.
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        // The service is only created here; each command is a separate onStartCommand call through
        // send().
        mController = Robolectric.buildService(EffectService.class).create();
        return mController.get();
    }

    /** One intent to the service: "code" and "returnCode" as ints, other extras as strings. */
    public void send(int code, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectService.class);
        intent.putExtra("code", code);
        // Extras come in name/value pairs, all put as strings. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        send(intent);
    }

    public void send(Intent intent) {
        // withIntent swaps in the intent for this call; start ids 1, 2, 3 and so on follow the
        // order of sends.
        mController.withIntent(intent).startCommand(0, ++mStartId);
    }

    /** Switches to the game PKG (code 5) until ConfigManager holds its effect id anew. */
    public void loadGame(String id) {
        // Keeps the current Effect object, so a reload of the same id is told apart from the old
        // one by identity.
        Effect before = ConfigManager.getInstance().findEffectByID(id).effect;
        send(5, "name", PKG);
        if (!await(() -> {
            Effect e = ConfigManager.getInstance().findEffectByID(id).effect;
            return e != null && e != before;
        }, 5000)) {
            // Gives up after five seconds with an AssertionError naming the id.
            throw new AssertionError(id + " not loaded");
        }
    }

    /** Answers the game list with these packages (effects on) and the API version 0.1.3. */
    public TestHost serveGames(String... packages) {
        StringBuilder games = new StringBuilder();
        for (String pkg : packages) {
            // Joins the packages with commas: ("a", "b") gives
            // [{"packageName":"a"},{"packageName":"b"}], and no packages give an empty list.
            games.append(games.length() > 0 ? "," : "").append("{\"packageName\":\"").append(pkg).append("\"}");
        }
        serve("/api/game/list", "{\"success\":1,\"data\":[" + games + "]}");
        return serve("/api/getVersionInfo", "{\"success\":1,\"version\":\"csapi-v0.1.3\"}");
    }

    /** Waits for an update check to have run, then until the workers have stayed idle for 300 ms. */
    public void settle() {
        // Requiring the log first keeps the idle check from passing before the update work has
        // been queued.
        if (!await(() -> logged("EffectPlayer", "Check update..."), 10000)) {
            throw new AssertionError("no update check");
        }
        // since holds the first moment of the current idle run, or Long.MAX_VALUE while busy,
        // which makes the difference negative.
        long[] since = {Long.MAX_VALUE};
        if (!await(() -> {
            boolean idle = TaskManager.getInstance().isEmpty() && !TaskManager.getInstance().needUpgrade();
            // Any busy sample restarts the run. For example, if the workers are idle at t=1000 and
            // at every sample after, the result is true at the first sample from t=1300 on.
            since[0] = idle ? Math.min(since[0], System.currentTimeMillis()) : Long.MAX_VALUE;
            return System.currentTimeMillis() - since[0] >= 300;
        }, 10000)) {
            throw new AssertionError("workers not idle");
        }
    }

    /**
     * Lets time pass in steps of 10 ms, on the main looper's clock and for the worker threads,
     * until the condition holds; false once timeoutMs has passed.
     */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Answers host intents before testing each round, so a condition that waits on a sync
            // is released.
            answerHost();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Main looper time moves 10 ms per round while the 10 ms real sleep lets worker
            // threads and the server run, keeping both clocks roughly in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last check after the deadline, so a condition met in the final round is not missed.
        return condition.getAsBoolean();
    }

    /** Collects the intents sent to the host; a file sync (Command 30010) gets code 50 back. */
    public void answerHost() {
        Intent intent;
        // getNextStartedService consumes each intent, so every one is collected and answered once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            hostIntents.add(intent);
            // Code 50 goes back only once a service exists to receive it.
            if (intent.getIntExtra("Command", 0) == 30010 && mController != null) {
                send(50);
            }
        }
    }

    public boolean hostGot(int command, int code) {
        // Both extras must match. The defaults 0 and -1 keep intents without them from matching a
        // real command and code.
        for (Intent i : new ArrayList<>(hostIntents)) {
            if (i.getIntExtra("Command", 0) == command && i.getIntExtra("code", -1) == code) {
                return true;
            }
        }
        return false;
    }

    /** The windows attached through the service's window manager, in the order they were added. */
    public List<View> windows() {
        WindowManager wm = (WindowManager) mController.get().getSystemService(Context.WINDOW_SERVICE);
        // The shadow of the service's window manager keeps every added view, in add order, until
        // it is removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    public static WindowManager.LayoutParams params(View v) {
        // Throws ClassCastException for a view whose params are not window params.
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    public static boolean logged(String tag, String part) {
        // Searches every log line recorded so far; the tag must match exactly, the message by
        // substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(tag) && item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Writes a file as the program does, XOR-coding image names. */
    public static EPath write(EPath path, byte[] data) {
        // Returns the path so calls can be chained or the path stored.
        EFile.writeToFile(path, new ByteArrayInputStream(data));
        return path;
    }

    public static EPath write(EPath path, String data) {
        return write(path, data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An installed effect with three frames of w x h pixels in Effects/Resources/id, an audio
     * file, and the events and effects configs of PKG that make it the one active effect of
     * event "kill".
     */
    public static void installEffect(String id, String description, int w, int h) {
        EPath res = EGlobal.getEffectRoot().append("Resources").append(id);
        for (int i = 0; i < 3; i++) {
            // Frame i gets 0x40 in a different colour byte: 0xFF000040, 0xFF004000 and 0xFF400000,
            // so the three frames differ.
            write(res.clone().append("image").append("00" + i + ".png"), png(w, h, 0xFF000000 | (0x40 << (8 * i))));
        }
        // A one-byte audio file; the MediaInfo registered below gives it a 10-second duration and
        // no preparation delay, so ShadowMediaPlayer can play it.
        write(res.clone().append("audio.wav"), new byte[] {0});
        // The given description JSON is wrapped as the value of "Description".
        write(res.clone().append("desc.cfg"), "{\"Description\": " + description + "}");
        write(EGlobal.getEffectRoot().append("UserFiles").append(PKG).append("events.cfg"),
                "{\"Events\": [{\"Name\": \"kill\"}, {\"Name\": \"win\"}]}");
        // Maps event "kill" to this id as both active and candidate.
        write(EGlobal.getEffectRoot().append("UserFiles").append(PKG).append("effects.cfg"),
                "{\"kill\": {\"Active\": [\"" + id + "\"], \"Candidate\": [\"" + id + "\"]}}");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(res.clone().append("audio.wav").toString()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** A PNG of one colour (0xAARRGGBB). */
    public static byte[] png(int w, int h, int argb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter byte 0, meaning no filter.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                // Pixels are stored R, G, B, A from the ARGB int, and write keeps only the low
                // eight bits of each shift. For example, 0xFF102030 gives the bytes 10 20 30 FF.
                raw.write(argb >> 16);
                raw.write(argb >> 8);
                raw.write(argb);
                raw.write(argb >>> 24);
            }
        }
        // Deflater's default output is a zlib stream, which is the form IDAT data takes. For 40 x
        // 20, the raw data is 20 x (1 + 160) = 3220 bytes.
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[raw.size() + 64];
        // One deflate call into buf; its return value is the compressed length that is kept.
        byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width and height as four-byte big-endian numbers with only the low 16 bits set, then bit
        // depth 8, colour type 6 (RGBA) and default compression, filter and interlace.
        chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The chunk is written as data length, type, data, then a CRC-32 over type and data.
        int[] ints = {data.length, 0, (int) crc.getValue()};
        writeInt(out, ints[0]);
        out.writeBytes(t);
        out.writeBytes(data);
        writeInt(out, ints[2]);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        // Big-endian; write keeps the low byte of each shift.
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** A zip of the given names and contents (a name ending in / is a folder). */
    public static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndContents[i]));
                // Latin-1 maps each char from 0 to 255 to one byte, so binary content passed as a
                // string arrives unchanged.
                z.write(namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
