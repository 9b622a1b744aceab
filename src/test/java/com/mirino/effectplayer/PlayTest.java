/*
 * Drives the effect service through its play, stop, preview and background commands under
 * Robolectric. It checks the overlay windows, the frame timing, the audio and the reports that
 * reach the local server. Each test gets a fresh TestHost and service, with the test package
 * listed as an effect game, and installs a "fire" effect through install() before sending command
 * intents. Time is moved by hand: advance() steps the main looper's clock in 10 ms slices so frame
 * changes can be counted, while handled() only runs work already due, so it never shortens an
 * effect. The effect window is told apart from the background window by its untouchable flag.
 */
package com.mirino.effectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mirino.players.EffectPlayer;
import com.mirino.players.ImageDirPlayer;
import com.mirino.utils.EGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Jobs 2, 3, 4, 7 and 14: play, stop, preview, background, and the application's analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayTest {
    /**
     * Description of the test effect, drawn at (100, 50) with 50 ms per frame. install() fills in
     * the loop count, where -1 makes the effect loop until stopped. The zero width and height let
     * the frame size decide the window size, as the first test shows.
     */
    private static final String FIRE = "{\"ImageX\":100,\"ImageY\":50,\"ImageWidth\":0,\"ImageHeight\":0,"
            + "\"FrameInterval\":50,\"LoopCount\":%d}";
    private TestHost host;
    private EffectService service;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // Lists the test package among the effect games before the service is created.
        EGlobal.getInstance().getCsGames().updateEffectGames(List.of(TestHost.PKG));
        // Overlays are allowed, so no permission screen is opened.
        service = host.startService(true);
    }

    @After
    public void tearDown() {
        // Stops the local server; the next TestHost empties the CS root.
        host.close();
    }

    @Test
    public void playShowsTheFramesAtTheEffectRectWithAudioForItsLoopsAndReportsIt() throws Exception {
        install(2);
        // Loading the game has already recorded it as a recent game in analytics, before anything
        // plays.
        assertNotNull(CSApplication.getDefaultAnalytics());
        assertTrue(TestHost.logged("FirebaseAnalytics", "logEvent recent_game package_name=" + TestHost.PKG));

        // Plays by event: "data" carries the event name, here the one event that the installed
        // effects.cfg maps to "fire".
        host.send(1, "data", "kill");
        assertTrue(handled(() -> effect() != null));
        WindowManager.LayoutParams lp = TestHost.params(effect());
        // The window rect is the description and frame sizes scaled by 1.5 on this screen: x goes
        // from 100 to 150, y from 50 to 75, width from 40 to 60 and height from 20 to 30.
        assertEquals(List.of(150, 75, 60, 30), List.of(lp.x, lp.y, lp.width, lp.height));
        Bitmap first = ((BitmapDrawable) effect().getDrawable()).getBitmap();
        // The bitmap keeps the frame's own 40 x 20 size; only the window is scaled.
        assertEquals(List.of(40, 20), List.of(first.getWidth(), first.getHeight()));
        assertTrue(audioPlaying());

        // 2 loops of 3 frames, 50 ms each, then the window goes
        Set<Drawable> frames = new HashSet<>();
        int ms = 0;
        // Samples the shown drawable every 10 ms of looper time. It stops when the window is
        // removed or after one second, so a stuck effect cannot hang the test.
        for (; effect() != null && ms < 1000; ms += 10) {
            frames.add(effect().getDrawable());
            advance(10);
        }
        // Six distinct drawables means three frames in each of two passes. The set counts Drawable
        // objects by identity, so every pass must hand out its own objects.
        assertEquals(6, frames.size());
        // The nominal length is 300 ms; the check accepts 200 to 310 ms, given the 10 ms sampling
        // step.
        assertTrue("ended after " + ms + " ms", ms >= 200 && ms <= 310);
        assertFalse(audioPlaying());

        // The stats report arrives as a POST. The "&" after the category makes sure the value ends
        // at "kill" and does not merely start with it.
        assertTrue(host.await(() -> host.requests("POST /cs/stats/effects_triggered").stream()
                .anyMatch(p -> p.contains("effect_id=fire") && p.contains("effect_category=kill&")), 5000));
        assertTrue(TestHost.logged("FirebaseAnalytics", "logEvent effect_triggered"));
    }

    @Test
    public void playWithoutEventOrNameWarnsAndAnUnknownEventFallsBackToTheName() {
        install(-1);
        // With both the event and the effect name empty, the player only warns and adds no window.
        host.send(1, "data", "", "name", "");
        assertTrue(handled(() -> TestHost.logged("EffectPlayer", "Event and Effect name is empty")));
        assertNull(effect());

        // For an event that no effects.cfg entry knows, the valid name decides, and "fire" plays.
        host.send(1, "data", "nothing", "name", "fire");
        assertTrue(handled(() -> effect() != null));
    }

    @Test
    public void aCorruptWebpOrAFramesFolderThatIsNoFolderIsRefusedWithoutAWindow() throws Exception {
        install(2);
        // The loaded effect's image path is its frames folder, so the corrupt webp goes next to
        // it, in the effect's resource folder.
        File dir = new File(ConfigManager.getInstance().findEffectByID("fire").effect.getImage());
        File webp = new File(dir.getParentFile(), "image.webp");
        // Three bytes that are no valid image.
        Files.write(webp.toPath(), new byte[] {1, 2, 3});
        host.send(1, "data", "kill");
        // The update log shows the command was handled even though nothing was shown.
        assertTrue(handled(() -> TestHost.logged("EffectPlayer", "Update effect [")));
        assertNull(effect());

        // Given the webp file instead of a folder, the frame-folder player refuses it with false.
        assertFalse(new ImageDirPlayer(service, new EffectOverlay(service), null).setResFile(webp));
    }

    @Test
    public void stopEndsEndlessLoopsAtOnceAndLetsCountedLoopsFinishTheirPass() {
        install(-1);
        host.send(1, "data", "kill");
        assertTrue(handled(() -> effect() != null));
        advance(60);
        // Code 2 is stop. handled() runs it without moving the clock, so the endless effect's
        // window must vanish at once.
        host.send(2);
        handled();
        assertNull(effect());

        // Reinstalls with three loops. install() waits for a new Effect object, so the endless
        // config loaded before is not what plays.
        install(3);
        host.send(1, "data", "kill");
        assertTrue(handled(() -> effect() != null));
        advance(60);
        host.send(2);
        handled();
        // With counted loops, the window is still there after stop.
        assertNotNull(effect());
        // 60 ms of the 150 ms pass were already played, leaving about 90 ms; the 100 ms limit
        // allows one sampling step of slack.
        int ms = 0;
        for (; effect() != null && ms < 1000; ms += 10) {
            advance(10);
        }
        // The first pass ends 150 ms after the start; three passes would take 450 ms
        assertTrue("ended " + ms + " ms after stop", ms <= 100);
    }

    @Test
    public void previewPlaysACopyWithTheDescriptionAndStopsAtOnce() {
        install(2);
        // Code 3 previews by name, with "data" overriding parts of the description. ImageX 300
        // becomes x 450 after the 1.5 scaling, while y keeps the effect's 50, shown as 75.
        host.send(3, "name", "fire", "data", "{\"ImageX\":300}");
        assertTrue(host.await(() -> effect() != null, 3000));
        assertEquals(450, TestHost.params(effect()).x);
        assertEquals(75, TestHost.params(effect()).y);
        // The stored effect still says 100, so the override went to a copy.
        assertEquals(100, ConfigManager.getInstance().findEffectByID("fire").effect.ImageX);

        // Code 4 ends the preview without waiting for the pass to finish.
        host.send(4);
        handled();
        assertNull(effect());

        // A value of the wrong type keeps the effect's own
        host.send(3, "name", "fire", "data", "{\"ImageX\":\"far\"}");
        assertTrue(host.await(() -> effect() != null, 3000));
        assertEquals(150, TestHost.params(effect()).x);
    }

    @Test
    public void backgroundFillsATouchableWindowAndGoesOnEmptyNameOrBack() throws Exception {
        // Background names are relative to the CS root; "outside.png" sits next to the root,
        // outside it.
        File bg = TestHost.root().append("bg.png").getFile();
        File outside = new File(TestHost.root().getFile().getParentFile(), "outside.png");
        bg.getParentFile().mkdirs();
        Files.write(bg.toPath(), TestHost.png(32, 18, 0xFF102030));
        Files.write(outside.toPath(), TestHost.png(32, 18, 0xFF102030));
        try {
            host.send(9, "name", "bg.png");
            assertTrue(handled(() -> !images().isEmpty()));
            ImageView v = images().get(0);
            WindowManager.LayoutParams lp = TestHost.params(v);
            // Unlike the effect window, the background takes touches, which is also how effect()
            // tells the two apart.
            assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // -1 is MATCH_PARENT for both sides, and FIT_XY stretches the 32 x 18 picture to fill
            // the window.
            assertEquals(List.of(-1, -1), List.of(lp.width, lp.height));
            assertEquals(ImageView.ScaleType.FIT_XY, v.getScaleType());
            assertEquals(32, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());

            // An empty name removes the background.
            host.send(9, "name", "");
            assertTrue(handled(() -> images().isEmpty()));

            // A name that climbs out of the root is refused with a log and shows nothing.
            host.send(9, "name", "../outside.png");
            // No window change can be awaited here, so the marker command is used to know the
            // command was handled.
            handled();
            assertTrue(TestHost.logged("EffectPlayer", "Invalid background name"));
            assertTrue(images().isEmpty());

            host.send(9, "name", "bg.png");
            assertTrue(handled(() -> !images().isEmpty()));
            View shown = images().get(0);
            // A back key press and release on the window removes it, with no looper run needed.
            shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(images().isEmpty());
        } finally {
            // The outside file lies beyond the root that the next TestHost empties, so it is
            // removed here.
            outside.delete();
        }
    }

    /** Installs "fire" with that loop count and switches to the game (code 5) until it is loaded. */
    private void install(int loops) {
        // Writes 40 x 20 frames. loadGame then waits until ConfigManager has read them anew, which
        // lets a test reinstall with another loop count.
        TestHost.installEffect("fire", String.format(FIRE, loops), 40, 20);
        host.loadGame("fire");
    }

    /**
     * Collects every ImageView window in the order they were added; other windows, such as the
     * logo container, are skipped.
     */
    private List<ImageView> images() {
        List<ImageView> ret = new ArrayList<>();
        for (View v : host.windows()) {
            if (v instanceof ImageView) {
                ret.add((ImageView) v);
            }
        }
        return ret;
    }

    /** The effect window: the one image window, untouchable. */
    private ImageView effect() {
        for (ImageView v : images()) {
            // Returns the first untouchable image, or null when no effect is shown.
            if ((TestHost.params(v).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
                return v;
            }
        }
        return null;
    }

    /** Runs the main looper's due work, without moving its clock, until the condition holds. */
    private boolean handled(BooleanSupplier condition) {
        // Allows up to three seconds of real time. It returns false rather than failing, so the
        // caller's assertion reports the failure.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // idle() runs only tasks that are already due, so effect frames and loop ends are not
            // brought forward.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // A short real pause for worker threads that post back to the main looper.
            sleep(5);
        }
        return false;
    }

    /**
     * Waits, without moving the clock, until the commands sent so far are handled: an empty play
     * command sent after them logs its warning once they are done.
     */
    private void handled() {
        // Counts the earlier warnings, so only the one from the marker command counts.
        int before = warnings();
        host.send(1, "data", "", "name", "");
        // Fails the test if the marker's warning does not appear within three seconds.
        assertTrue(handled(() -> warnings() > before));
    }

    private static int warnings() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Counts every occurrence, not just presence, since each handled() call adds one more.
            n += item.msg.contains("Event and Effect name is empty") ? 1 : 0;
        }
        return n;
    }

    private void advance(long ms) {
        // Moves the clock in 10 ms slices so each frame message runs at its own time. A value
        // under 10 still moves one slice, and 60 gives six.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private boolean audioPlaying() throws Exception {
        // Reads private fields by reflection: the service's mPlayer, then that player's
        // mAudioPlayer. Renaming either field makes this throw NoSuchFieldException.
        Field player = EffectService.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        Field audio = EffectPlayer.class.getDeclaredField("mAudioPlayer");
        audio.setAccessible(true);
        Object a = audio.get(player.get(service));
        // Calls isPlaying reflectively, so the test does not depend on the audio player's type.
        return (Boolean) a.getClass().getMethod("isPlaying").invoke(a);
    }

    /**
     * Wraps the interrupt so callers need not declare it.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
