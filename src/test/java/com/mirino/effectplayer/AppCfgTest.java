/*
 * Writes app.cfg under external storage before TestHost is made. It then checks that settings of
 * the wrong JSON type are ignored and keep their defaults while a correctly typed one applies, and
 * that a percent sign in a logged intent does not break the log line.
 */
package com.mirino.effectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import com.mirino.beans.AppCfg;
import com.mirino.utils.EGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Service start-up with an app.cfg, which is read when the first logger is made. */
@RunWith(RobolectricTestRunner.class)
public class AppCfgTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        File cfg = new File(Environment.getExternalStorageDirectory(), "CreatorStudio/app.cfg");
        cfg.getParentFile().mkdirs();
        // EnableSync null, LogLevel a string and TaskManager's LogLevel an object are all wrong
        // types; only EffectService's numeric 3, the value of Log.DEBUG, is valid.
        Files.write(cfg.toPath(), ("{\"EnableSync\": null, \"LogLevel\": \"loud\", \"LogSettings\": ["
                + "{\"Tag\": \"TaskManager\", \"LogLevel\": {}}, {\"Tag\": \"EffectService\", \"LogLevel\": 3}]}")
                .getBytes(StandardCharsets.UTF_8));
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void valuesOfTheWrongTypeKeepTheirDefaultsAndTheServiceStarts() {
        host.serveGames(TestHost.PKG);
        host.startService(true);

        assertTrue(AppCfg.getInstance().enableSync());
        assertEquals(Log.INFO, AppCfg.getInstance().getDefLogLevel());
        assertEquals(Log.INFO, AppCfg.getInstance().getLogLevel("TaskManager"));
        assertEquals(Log.DEBUG, AppCfg.getInstance().getLogLevel("EffectService"));
        assertTrue(host.await(() -> "csapi-v0.1.3".equals(EGlobal.getInstance().getApiVersion()), 10000));
    }

    @Test
    public void intentsAreLoggedAtDebugLevelEvenWithAPercentSign() {
        host.startService(true);
        // A percent sign in data would be read as a format specifier if the intent text were used
        // as a format string.
        host.send(1, "data", "100%", "name", "");
        assertTrue(host.await(() -> TestHost.logged("EffectPlayer", "[data=100%]"), 3000));
    }
}
