/*
 * Checks what the service does when it is created, and what the overlay permission activity does
 * with the settings answer. The first test starts the service without overlay permission against a
 * local server that lists the test package, then awaits the background fetches. The second drives
 * the activity alone through Robolectric's activity controller, switching the shadowed permission
 * between calls.
 */
package com.mirino.effectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirino.utils.EGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 1 and 13: start-up, and the overlay permission screen. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startUpAsksForOverlaysShowsLogoAndFetchesGamesAndApiVersion() {
        host.serveGames(TestHost.PKG);
        // Without overlay permission, the service opens the permission activity yet still adds its
        // logo window.
        host.startService(false);

        Intent activity = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RequestShowOverlaysActivity.class.getName(), activity.getComponent().getClassName());
        assertFalse(EGlobal.canShowOverlays());
        assertEquals(1, host.windows().size());
        // The one window is a container whose first child is text.
        assertTrue(((ViewGroup) host.windows().get(0)).getChildAt(0) instanceof TextView);

        // The version and the game list are fetched off the main thread, so host.await keeps the
        // looper and the workers moving for up to ten seconds.
        assertTrue(host.await(() -> "csapi-v0.1.3".equals(EGlobal.getInstance().getApiVersion()), 10000));
        assertTrue(EGlobal.getInstance().getCsGames().isEffectSupported(TestHost.PKG));
        // Exactly one list request, so start-up fetches the list once.
        assertEquals(1, host.requests("GET /api/game/list").size());
        // The start-up update check runs for the default package when none is set
        assertEquals("com.bluestack.effectplayer", EGlobal.getInstance().getCurrentPackage());
    }

    @Test
    public void overlayScreenOpensSettingsAndRecordsTheAnswer() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<RequestShowOverlaysActivity> c =
                Robolectric.buildActivity(RequestShowOverlaysActivity.class).setup();
        // setup() runs the activity to resume. By then it must have asked the settings screen for
        // a result, and it stays open while waiting.
        Intent settings = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertFalse(c.get().isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // The answer comes from the permission itself, not the result code: a cancelled result
        // still records true and finishes the activity.
        shadowOf(c.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(EGlobal.canShowOverlays());
        assertTrue(c.get().isFinishing());

        // Already granted: nothing to ask
        EGlobal.setCanShowOverlays(false);
        // The recorded flag was reset, but the permission is still granted, so the activity
        // finishes at once and records true again.
        RequestShowOverlaysActivity granted = Robolectric.buildActivity(RequestShowOverlaysActivity.class).setup().get();
        assertTrue(granted.isFinishing());
        assertTrue(EGlobal.canShowOverlays());
    }
}
