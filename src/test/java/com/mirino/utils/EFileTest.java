/*
 * Tests EFile's zip extraction in two ways: through UpdateEffectAssetsTask, which fetches an
 * effect zip from TestHost into Resources/<id>, and directly through EFile.zipExtract. It also
 * tests the XOR coding that EFile.writeToFile applies to images and EFileInputStream undoes.
 * TestHost.zip builds each archive from arguments that alternate entry name and content. Every
 * extracted file is read back through EFileInputStream, because stored image bytes differ from the
 * bytes written.
 */
package com.mirino.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirino.beans.Effect;
import com.mirino.effectplayer.TestHost;
import com.mirino.tasks.UpdateEffectAssetsTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Rules behind jobs 2, 7, 8 and 11: effect zips extracted safely, stored images XOR-coded. */
@RunWith(RobolectricTestRunner.class)
public class EFileTest {
    private TestHost host;
    /**
     * Built from the shared effect root; every use clones it before appending, because append
     * changes the path it is called on.
     */
    private final EPath res = EGlobal.getEffectRoot().append("Resources");

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        EGlobal.getInstance().setCurrentPackage(TestHost.PKG);
        EGlobal.getInstance().getCsGames().updateEffectGames(List.of(TestHost.PKG));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Runs UpdateEffectAssetsTask for effect id on a zip of the given entries; true on success. */
    private boolean fetchAssets(String id, String... entries) throws IOException {
        host.serve("/" + id + ".zip", TestHost.zip(entries));
        UpdateEffectAssetsTask task = new UpdateEffectAssetsTask();
        task.mEffect = new Effect(id);
        task.mEffect.ResUrl = host.url("/" + id + ".zip");
        return task.doTask().isSuccessful;
    }

    private File file(String rel) {
        return res.clone().append(rel).getFile();
    }

    @Test
    public void assetZipKeepsImagesSkipsMetadataAndEntriesLeadingOutside() throws Exception {
        // One real image; two macOS metadata entries to drop; two names whose ".." segments climb
        // above e1 and must not be written anywhere.
        assertTrue(fetchAssets("e1", "image/000.png", "PNG0", "__MACOSX/._000.png", "mac",
                "dir/.DS_Store", "ds", "../evil.png", "evil", "image/../../x.png", "x"));
        assertEquals("PNG0", read(file("e1/image/000.png")));
        assertFalse(file("e1/__MACOSX").exists());
        assertFalse(file("e1/dir/.DS_Store").exists());
        assertFalse(file("evil.png").exists());
        assertFalse(file("x.png").exists());
        // The downloaded zip is removed after extraction, leaving only the image folder in e1.
        assertFalse(file("e1/download.zip").exists());
        assertEquals(List.of("image"), Arrays.asList(file("e1").list()));

        // An archive with a top folder is extracted without it
        assertTrue(fetchAssets("e2", "pack/image/000.png", "PNG1", "pack/desc.cfg", "{}"));
        assertEquals("PNG1", read(file("e2/image/000.png")));
        assertEquals("{}", read(file("e2/desc.cfg")));
        assertFalse(file("e2/pack").exists());
    }

    @Test
    public void zipExtractWithoutInterceptorRefusesAZipLeadingOutside() throws Exception {
        for (String bad : new String[] {"../evil.png", "image/../../evil.png"}) {
            // A fresh z.zip is written each round, holding one good entry and one escaping entry.
            EPath zip = TestHost.write(res.clone().append("z.zip"), TestHost.zip("image/a.png", "a", bad, "evil"));
            EPath dest = res.clone().append("z");
            // The whole extraction is refused: false is returned, nothing lands outside, and dest
            // is not created, so even image/a.png is not kept.
            assertFalse(bad, EFile.zipExtract(zip, dest, null, "z"));
            assertFalse(bad, file("evil.png").exists());
            assertFalse(bad, dest.exists());
        }
    }

    @Test
    public void imagesAreStoredXorCodedAndReadBackDecoded() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // Since 7 is odd, i * 7 cycles through all 256 byte values, so every value is checked
            // through the coding.
            data[i] = (byte) (i * 7);
        }
        EPath png = TestHost.root().append("a.png");
        EPath cfg = TestHost.root().append("a.cfg");
        assertTrue(EFile.writeToFile(png, new ByteArrayInputStream(data)));
        // The same data goes to a .png and a .cfg, so the file type alone decides whether it is
        // coded.
        assertTrue(EFile.writeToFile(cfg, new ByteArrayInputStream(data)));

        byte[] raw = Files.readAllBytes(png.getFile().toPath());
        for (int i = 0; i < data.length; i++) {
            // Every stored png byte is the data byte XOR 0x01, while the .cfg bytes are stored
            // unchanged.
            assertEquals("byte " + i, data[i] ^ 0x01, raw[i]);
        }
        assertArrayEquals(data, Files.readAllBytes(cfg.getFile().toPath()));

        try (EFileInputStream in = new EFileInputStream(png.getFile())) {
            byte[] head = new byte[5];
            assertEquals(5, in.read(head, 0, 5));
            assertArrayEquals(Arrays.copyOf(data, 5), head);
            // Read at an offset: only buf[5..15) is written and decoded
            byte[] buf = new byte[20];
            Arrays.fill(buf, (byte) 0x7F);
            assertEquals(10, in.read(buf, 5, 10));
            assertArrayEquals(Arrays.copyOfRange(data, 5, 15), Arrays.copyOfRange(buf, 5, 15));
            // The 0x7F sentinels on both sides prove that bytes outside the requested range are
            // neither written nor XORed.
            for (int i : new int[] {0, 4, 15, 19}) {
                assertEquals(0x7F, buf[i]);
            }
        }
        // The 1000-byte buffer makes five bulk reads, so decoding must stay correct across
        // successive reads.
        try (InputStream in = new BufferedInputStream(new EFileInputStream(png.getFile()), 1000)) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    /** Reads a file decoded as the players do. */
    private static String read(File f) throws IOException {
        try (InputStream in = new BufferedInputStream(new EFileInputStream(f))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
