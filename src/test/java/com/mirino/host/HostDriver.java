/*
 * Drives the real EffectService as the emulator host would, from a folder of example data, and
 * prints a report after start-up and after each command. run copies cs-root into the CS root and
 * starts the config server as its own Java process on the port in cs.cfg. It then creates the
 * service and answers any activity the service starts. For each line of commands.txt it runs the
 * command, settles and reports. settle and advance pump the main looper while polling, by
 * reflection, the service's work handler and the executors, and answerHost drains and answers the
 * intents the service sends. report compares windows, host intents, files, server output and logs
 * with what the previous report saw, so each step shows only what is new.
 */
package com.mirino.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirino.effectplayer.AnalyticsManager;
import com.mirino.effectplayer.EffectService;
import com.mirino.effectplayer.TaskManager;
import com.mirino.utils.EPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Host driver: plays the emulator host's part for the real EffectService under Robolectric, and
 * prints what the host would see. It is not one of the tests that `mvn test` runs:
 * <pre>mvn -q test -Dtest=HostDriver -Dexample=example [-Doverlay=deny|grant]</pre>
 * Image colours and -Dpng=DIR (a PNG of the screen after each step) need Robolectric's native
 * graphics, -Drobolectric.graphicsMode=NATIVE, which has no build for Linux on Arm.
 * The example folder holds cs-root/ (copied into the CS root), server/ (the config-server
 * stand-in's data, served on the port of cs-root/cs.cfg) and commands.txt, one host command a line:
 * "code=N key=value ..." (one intent; code and returnCode are ints, other extras strings),
 * "wait MS", "drag X1 Y1 X2 Y2" (a finger on the topmost touchable window) and "back".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HostDriver {
    /**
     * settle gives up after this long even if the service never goes quiet; the report then runs
     * regardless.
     */
    private static final long SETTLE_MS = 60000;
    /**
     * Pairs of overlay field name and label; even indexes are field names, odd indexes the label
     * printed for the window that field holds.
     */
    private static final String[] WINDOW_KINDS = {
        "mROIView", "effect", "mBgView", "background", "mViewEdit", "editor",
        "mViewLogo", "logo", "mImgMove", "move-handle"};

    /**
     * Filled by the server reader thread and drained by report on the test thread, hence a
     * concurrent queue.
     */
    private final ConcurrentLinkedQueue<String> mServerLines = new ConcurrentLinkedQueue<>();
    /**
     * Host intent lines collected since the last report, already formatted.
     */
    private final List<String> mHostIntents = new ArrayList<>();
    /**
     * Snapshot from the last report: root-relative path mapped to "length:lastModified".
     */
    private Map<String, String> mFiles = new TreeMap<>();
    private ServiceController<EffectService> mController;
    private EffectService mService;
    private File mRoot;
    /**
     * Index of the first ShadowLog item not yet printed.
     */
    private int mLogIndex;
    private int mStep;
    /**
     * Increases by one per command, so every startCommand gets a new start id.
     */
    private int mStartId;

    @Test
    public void run() throws Exception {
        // Without -Dexample, the "example" folder under the working directory is used.
        File example = new File(System.getProperty("example", "example")).getAbsoluteFile();
        EPath root = new EPath();
        EPath.getCsRoot(root);
        mRoot = root.getFile();
        copyTree(new File(example, "cs-root"), mRoot);
        JsonObject csCfg = JsonParser.parseString(
                new String(Files.readAllBytes(new File(mRoot, "cs.cfg").toPath()))).getAsJsonObject();
        // The server is up before the service is created, so the start-up update can reach it;
        // finally stops it even when the run fails.
        Process server = startServer(new File(example, "server"), csCfg.get("port").getAsInt());
        try {
            String overlay = System.getProperty("overlay", "");
            // Only when no -Doverlay is given is the permission granted before start-up. With deny
            // or grant it is left alone here, and openActivity sets it as the simulated user
            // answers.
            if (overlay.isEmpty()) {
                ShadowSettings.setCanDrawOverlays(true);
            }
            // The baseline is taken after the copy, so the first report lists only files the
            // service creates or changes.
            mFiles = listFiles();
            System.out.println("CS root: " + mRoot);
            // create() runs onCreate only; every command afterwards goes through send.
            mController = Robolectric.buildService(EffectService.class).create();
            mService = mController.get();
            // The activity, if any, that the service asked to start while it was being created.
            Intent activity = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (activity != null) {
                System.out.println("activity started: " + activity.getComponent().getShortClassName());
                openActivity(activity, "grant".equals(overlay));
            }
            settle();
            report("start-up");
            // Blank lines and lines starting with # are skipped; each other line is a step with
            // its own settle and report.
            for (String line : Files.readAllLines(new File(example, "commands.txt").toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                runLine(line);
                settle();
                report(line);
            }
        } finally {
            server.destroy();
        }
    }

    /**
     * Plays the system's part for an activity the service started: creates it from the intent and
     * takes it through start-up. The overlay settings screen it opens for a result is answered as
     * the user would: back from settings, having granted the permission when GRANT is set.
     */
    private static void openActivity(Intent intent, boolean grant) throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null) {
            System.out.println("activity requests: " + request.intent.getAction() + " " + request.intent.getData());
            // Set before the result is delivered, so the activity's result handling sees the
            // user's choice.
            ShadowSettings.setCanDrawOverlays(grant);
            System.out.println("user " + (grant ? "grants" : "does not grant") + " the permission");
            // The settings screen is left with back, which returns RESULT_CANCELED with no data
            // whatever was chosen.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        }
        System.out.println("activity " + intent.getComponent().getShortClassName()
                + (activity.isFinishing() ? " finished" : " still open"));
        // Only an activity that finished itself is torn down; one still open is left as it is.
        if (activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    private void runLine(String line) throws Exception {
        // Any run of whitespace separates the command from its arguments.
        String[] parts = line.split("\\s+");
        switch (parts[0]) {
        case "wait":
            advance(Long.parseLong(parts[1]));
            break;
        case "drag":
            drag(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
            break;
        case "back":
            View v = topTouchable();
            if (v != null) {
                // A full press, down then up, on the topmost touchable window; nothing is sent
                // when no window takes touches.
                v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            break;
        // Every part must be key=value. A part without '=' makes indexOf return -1, and
        // substring(0, -1) throws.
        default:
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectService.class);
            for (String part : parts) {
                int eq = part.indexOf('=');
                String key = part.substring(0, eq);
                String value = part.substring(eq + 1);
                // "code=10 name=u8" puts an int code 10 and a String name "u8".
                if (key.equals("code") || key.equals("returnCode")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
            // Audio files are registered before each intent, so a file written by an earlier step
            // can also be played.
            addMediaInfo(mRoot);
            send(intent);
            break;
        }
    }

    private void send(Intent intent) {
        // The flags are 0 and the start id is 1, 2, 3 in the order commands are sent.
        mController.withIntent(intent).startCommand(0, ++mStartId);
    }

    /** MediaPlayer under Robolectric plays the data sources it is told about: every audio file. */
    private void addMediaInfo(File dir) {
        // listFiles gives null for a missing or unreadable directory, which is walked as empty.
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                addMediaInfo(f);
            } else if (f.getName().startsWith("audio.")) {
                // Each file whose name starts with "audio." is registered with a duration of 1000
                // ms.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
    }

    /** Lets MS of time pass, on the main looper's clock and for the worker threads alike. */
    private void advance(long ms) throws Exception {
        // Time moves in 10 ms slices, so "wait 35" runs 4 slices and idles the looper for 40 ms.
        // Each slice also answers the host and sleeps 10 ms of real time for the worker threads.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            answerHost();
            Thread.sleep(10);
        }
    }

    private void drag(int x1, int y1, int x2, int y2) {
        View v = topTouchable();
        if (v == null) {
            return;
        }
        // The window's x and y are subtracted below to turn screen coordinates into coordinates
        // inside the view.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        long down = SystemClock.uptimeMillis();
        // Six events: DOWN at step 0, MOVE at steps 1 to 4, UP at step 5, with event times 16 ms
        // apart.
        int steps = 5;
        for (int i = 0; i <= steps; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // For "drag 0 0 100 50" on a window at x=20, y=0, step 1 gives x = 0 + 100*1/5 - 20 =
            // 0 and y = 10.
            float x = x1 + (x2 - x1) * i / (float) steps - lp.x;
            float y = y1 + (y2 - y1) * i / (float) steps - lp.y;
            MotionEvent ev = MotionEvent.obtain(down, down + i * 16L, action, x, y, 0);
            v.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    /**
     * Runs the main looper's due work until the worker thread and every task executor are idle.
     * While the worker holds a delayed command (preview, edit), the clock moves on to it.
     */
    private void settle() throws Exception {
        // The loop stops after three quiet rounds in a row, or at the SETTLE_MS deadline.
        long end = System.currentTimeMillis() + SETTLE_MS;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            // A pending message on the worker handler moves the clock 10 ms per round so that
            // delayed commands come due, and it resets the quiet count.
            if (((Handler) field(mService, "mWorkHandler")).hasMessagesOrCallbacks()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                quiet = 0;
            } else {
                // idle() runs what is due without moving the clock. The round counts as quiet only
                // if no executor has work.
                shadowOf(Looper.getMainLooper()).idle();
                quiet = busy() ? 0 : quiet + 1;
            }
            answerHost();
            // Real time passes too, for threads that run on the wall clock.
            Thread.sleep(20);
        }
    }

    /**
     * True when any of TaskManager's four executors, reached by field name, or AnalyticsManager's
     * executor still has work.
     */
    private boolean busy() throws Exception {
        TaskManager tm = TaskManager.getInstance();
        for (String name : new String[] {"filterExecutor", "mainExecutor", "cfgsExecutor", "assetExecutor"}) {
            if (!isEmpty(field(tm, name))) {
                return true;
            }
        }
        return !isEmpty(field(AnalyticsManager.getInstance(), "mExecutor"));
    }

    private static boolean isEmpty(Object executor) throws Exception {
        // getMethod only finds public methods, so each executor's runtime class must have a public
        // isEmpty().
        return (Boolean) executor.getClass().getMethod("isEmpty").invoke(executor);
    }

    /** Takes the intents the service sent to the host; a file sync (30010) is answered with 50. */
    private void answerHost() {
        Intent intent;
        // Each started-service intent is taken off the queue in order until none is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            StringBuilder sb = new StringBuilder("host <-");
            // Extras are printed sorted by key; an intent without extras prints only "host <-".
            for (String key : new TreeMap<>(asMap(intent)).keySet()) {
                sb.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
            mHostIntents.add(sb.toString());
            // The answer is sent back to the service at once, while the drain goes on.
            if (intent.getIntExtra("Command", 0) == 30010) {
                Intent done = new Intent(RuntimeEnvironment.getApplication(), EffectService.class);
                done.putExtra("code", 50);
                send(done);
            }
        }
    }

    private static Map<String, Object> asMap(Intent intent) {
        Map<String, Object> map = new TreeMap<>();
        // No extras gives an empty map.
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                map.put(key, intent.getExtras().get(key));
            }
        }
        return map;
    }

    private void report(String label) throws Exception {
        // Steps are numbered from 1; the start-up report is step 1.
        System.out.printf("%n== %d: %s%n", ++mStep, label);
        Object overlay = field(mService, "mOverlay");
        for (View v : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            String kind = v.getClass().getSimpleName();
            // Compared by identity with each overlay field; a window that matches none keeps its
            // class's simple name.
            for (int i = 0; i < WINDOW_KINDS.length; i += 2) {
                if (field(overlay, WINDOW_KINDS[i]) == v) {
                    kind = WINDOW_KINDS[i + 1];
                }
            }
            // ImageViews also get a description of their drawable.
            System.out.printf("window %s x=%d y=%d w=%d h=%d%s%n", kind, lp.x, lp.y, lp.width, lp.height,
                    v instanceof ImageView ? describe(((ImageView) v).getDrawable()) : "");
        }
        // The audio player is reached by reflection through the service's mPlayer.
        Object audio = field(field(mService, "mPlayer"), "mAudioPlayer");
        System.out.println("audio: " + ((Boolean) audio.getClass().getMethod("isPlaying").invoke(audio)
                ? "playing" : "silent"));
        for (String s : mHostIntents) {
            System.out.println(s);
        }
        // Cleared, so the next report lists only new host intents.
        mHostIntents.clear();
        Map<String, String> files = listFiles();
        for (Map.Entry<String, String> e : files.entrySet()) {
            String old = mFiles.get(e.getKey());
            // "+" marks a new file and "~" one whose length or modification time changed. The byte
            // count is the text before ':', so "12:345" prints 12.
            if (old == null || !old.equals(e.getValue())) {
                System.out.printf("file %s %s (%s bytes)%n", old == null ? "+" : "~", e.getKey(),
                        e.getValue().split(":")[0]);
            }
        }
        // Files in the old snapshot but no longer on disk are marked "-".
        for (String path : mFiles.keySet()) {
            if (!files.containsKey(path)) {
                System.out.println("file - " + path);
            }
        }
        mFiles = files;
        String line;
        while ((line = mServerLines.poll()) != null) {
            System.out.println("server: " + line);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Continues from where the last report stopped, printing only the EffectPlayer and
        // FirebaseAnalytics tags.
        for (; mLogIndex < logs.size(); mLogIndex++) {
            ShadowLog.LogItem item = logs.get(mLogIndex);
            if (item.tag.equals("EffectPlayer") || item.tag.equals("FirebaseAnalytics")) {
                // item.type is an Android log priority from 2 (VERBOSE) to 7 (ASSERT), which
                // indexes 'V' to 'A'; the two '?' only fill indexes 0 and 1.
                System.out.printf("log %s %s %s%n", "??VDIWEA".charAt(item.type), item.tag, item.msg);
            }
        }
        String png = System.getProperty("png", "");
        if (!png.isEmpty() && nativeGraphics()) {
            // Named after the step, so step 3 writes step-03.png.
            writeScreen(new File(png, String.format("step-%02d.png", mStep)));
        }
    }

    private static String describe(Drawable d) {
        // A null drawable prints " image=none"; a drawable that is not a bitmap prints nothing.
        if (!(d instanceof BitmapDrawable)) {
            return d == null ? " image=none" : "";
        }
        Bitmap bm = ((BitmapDrawable) d).getBitmap();
        // The centre pixel is read only in native graphics mode and printed as 8 hex digits of
        // ARGB; a 4x4 bitmap is sampled at (2, 2).
        return String.format(" image=%dx%d", bm.getWidth(), bm.getHeight()) + (nativeGraphics()
                ? String.format(" center=#%08X", bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2)) : "");
    }

    private static boolean nativeGraphics() {
        return ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE;
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // The views added through the window manager, in the order the shadow recorded them.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static View topTouchable() {
        List<View> views = windows();
        // Scans from the last added view back and returns the first without FLAG_NOT_TOUCHABLE, or
        // null when there is none.
        for (int i = views.size() - 1; i >= 0; i--) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) views.get(i).getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
                return views.get(i);
            }
        }
        return null;
    }

    /** Draws the windows at their places over a dark game screen. */
    private static void writeScreen(File file) throws Exception {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // With the w1280dp-h720dp-land-mdpi qualifiers at one pixel per dp, the screen is 1280x720
        // pixels.
        Bitmap screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.rgb(30, 40, 30));
        for (View v : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            // Measured against the screen size and laid out at 0,0. The translate then draws each
            // view at its window position, and save/restore keeps one view's translation from
            // adding to the next.
            v.measure(spec(lp.width, dm.widthPixels), spec(lp.height, dm.heightPixels));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            canvas.save();
            canvas.translate(lp.x, lp.y);
            v.draw(canvas);
            canvas.restore();
        }
        // Creates the -Dpng folder if it does not exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int spec(int size, int screen) {
        // WRAP_CONTENT measures up to the screen size. Any other negative value, such as
        // MATCH_PARENT, takes exactly the screen, and a width of 200 takes exactly 200.
        if (size == WindowManager.LayoutParams.WRAP_CONTENT) {
            return View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.AT_MOST);
        }
        return View.MeasureSpec.makeMeasureSpec(size < 0 ? screen : size, View.MeasureSpec.EXACTLY);
    }

    private Map<String, String> listFiles() {
        Map<String, String> map = new TreeMap<>();
        listFiles(mRoot, map);
        return map;
    }

    private void listFiles(File dir, Map<String, String> map) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                listFiles(f, map);
            } else {
                // Key is the path relative to the CS root, value "length:lastModified", so a
                // rewrite of a file with the same length still shows up as changed when its time
                // differs.
                map.put(mRoot.toPath().relativize(f.toPath()).toString(), f.length() + ":" + f.lastModified());
            }
        }
    }

    private static void copyTree(File from, File to) throws Exception {
        // A missing source still creates the target. Files already in the target are overwritten,
        // and files only in the target are kept.
        File[] files = from.listFiles();
        to.mkdirs();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                copyTree(f, new File(to, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Starts the config-server stand-in on its own, and collects what it logs. */
    private Process startServer(File data, int port) throws Exception {
        // The server's source file is launched with the same JVM as the test, relative to the
        // working directory, with the data folder and port as arguments.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process p = new ProcessBuilder(java, "stubs/server/ConfigServer.java", data.getPath(), String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Blocks until the server prints its first line, so the service is not created before
        // then.
        System.out.println(reader.readLine());
        // The rest of the output is queued for report. The thread ends when the stream closes
        // after destroy, and as a daemon it never keeps the JVM alive.
        Thread t = new Thread(() -> {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    mServerLines.add(line);
                }
            } catch (Exception ignored) {
                // the server stopped
            }
        });
        t.setDaemon(true);
        t.start();
        return p;
    }

    private static Object field(Object o, String name) throws Exception {
        // Searches the class and then each superclass, so private fields declared in a parent are
        // found too; it throws NoSuchFieldException when none declares NAME.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
