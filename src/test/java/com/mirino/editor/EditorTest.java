/*
 * Drives the effect service through TestHost on a 1920x1080 mdpi screen. It plays the fire effect,
 * enters and leaves the editor, drags the editor view and saves. It then checks the window params,
 * the saved description and the effect as loaded again.
 */
package com.mirino.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirino.beans.Effect;
import com.mirino.effectplayer.ConfigManager;
import com.mirino.effectplayer.TestHost;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.List;

/** Moving a playing effect in the editor, leaving it, and saving its place. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class EditorTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.startService(true);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void dragMovesThePlayingEffectAndSaveWritesItsPlaceForThePackage() throws Exception {
        // The effect sits at (100, 50) in the 720 reference with a 40x20 image, which the 1.5
        // factor of a 1080-high screen turns into (150, 75, 60, 30).
        TestHost.installEffect("fire", "{\"ImageX\":100,\"ImageY\":50,\"FrameInterval\":50,\"LoopCount\":-1}", 40, 20);
        host.loadGame("fire");
        host.send(1, "data", "kill");
        assertTrue(host.await(() -> host.windows().size() == 2, 3000));
        View effect = host.windows().get(1);
        EPath desc = EGlobal.getInstance().getEffectDescCfgPath(TestHost.PKG, "fire", true);

        // Entering and leaving without saving writes nothing
        host.send(6);
        // Editing adds two windows: the handle image at index 2 and the editor view at index 3.
        assertTrue(host.await(() -> host.windows().size() == 4, 3000));
        host.send(7);
        assertTrue(host.await(() -> host.windows().size() == 2, 3000));
        assertFalse(desc.exists());

        host.send(6);
        assertTrue(host.await(() -> host.windows().size() == 4, 3000));
        View handle = host.windows().get(2);
        View editor = host.windows().get(3);
        assertTrue(handle instanceof ImageView);
        assertEquals(List.of(150, 75, 60, 30), rect(handle));
        WindowManager.LayoutParams lp = TestHost.params(editor);
        // The editor window must take touches and fill the screen, -1 being MATCH_PARENT.
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(List.of(-1, -1), List.of(lp.width, lp.height));

        // A drag of (150, 60) moves both effect and handle from (150, 75) to (300, 135), with the
        // size unchanged.
        drag(editor, 500, 400, 650, 460);
        assertEquals(List.of(300, 135, 60, 30), rect(effect));
        assertEquals(List.of(300, 135, 60, 30), rect(handle));

        host.send(8);
        assertTrue(host.await(() -> host.windows().size() == 2 && desc.exists(), 3000));
        JsonObject saved = JsonParser.parseString(Files.readString(desc.getFile().toPath()))
                .getAsJsonObject().getAsJsonObject("Description");
        // Saved values are back in the 720 reference: 300 / 1.5 = 200 and 135 / 1.5 = 90, while
        // FrameInterval keeps its installed 50.
        assertEquals(200, saved.get("ImageX").getAsInt());
        assertEquals(90, saved.get("ImageY").getAsInt());
        assertEquals(50, saved.get("FrameInterval").getAsInt());

        // The saved place is what the game gets when it is loaded again
        host.send(2);
        // Once the game is unloaded down to one window, loading it again must read the saved
        // description rather than the installed one.
        assertTrue(host.await(() -> host.windows().size() == 1, 3000));
        host.loadGame("fire");
        Effect fire = ConfigManager.getInstance().findEffectByID("fire").effect;
        assertEquals(List.of(200, 90), List.of(fire.ImageX, fire.ImageY));
    }

    private static List<Integer> rect(View v) {
        WindowManager.LayoutParams lp = TestHost.params(v);
        return List.of(lp.x, lp.y, lp.width, lp.height);
    }

    /** A finger from (x1, y1) to (x2, y2) on the view, in screen coordinates. */
    private static void drag(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        // Start, midpoint and end points, sent as down, move and up 16 ms apart.
        float[][] points = {{x1, y1}, {(x1 + x2) / 2, (y1 + y2) / 2}, {x2, y2}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 16 * i, actions[i], points[i][0], points[i][1], 0);
            // Dispatching straight to the view runs its touch listener without going through a
            // window.
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
