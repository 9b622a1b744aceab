/*
 * Builds a three-frame animated GIF in memory with the JDK's ImageIO writer and stores it through
 * TestHost.write. It checks that GifFileDecoder returns each composed frame and its delay, then
 * that a second start replays it from the first frame.
 */
package com.mirino.decoders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirino.effectplayer.TestHost;
import com.mirino.utils.EPath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Playing a GIF effect: a stored (XOR-coded) animated GIF decodes to composed frames and delays. */
@RunWith(RobolectricTestRunner.class)
public class GifFileDecoderTest {
    // Pixels as copyPixelsFromBuffer takes them for ARGB_8888: (a<<24)|(b<<16)|(g<<8)|r
    private static final int RED = 0xFF0000FF;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFFFF0000;
    /**
     * Index 0 is red, 1 green, 2 blue and 3 black; 3 is used only as the transparent index in
     * frame two.
     */
    private static final IndexColorModel PALETTE = new IndexColorModel(2, 4,
            new byte[] {(byte) 255, 0, 0, 0}, new byte[] {0, (byte) 255, 0, 0}, new byte[] {0, 0, (byte) 255, 0});

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void decodesComposedFramesWithTheirDelaysAndRewinds() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            w.setOutput(ios);
            w.prepareWriteSequence(null);
            // Delays of 10, 20 and 30 hundredths should read back as 100, 200 and 300 ms, which
            // the loop checks as 100 * (f + 1).
            frame(w, 0, 0, 4, new int[] {0, 0, 0, 0}, 10, -1);     // all red
            // Columns 2 and 3 use the transparent index, so the red of frame one must still show
            // there.
            frame(w, 0, 0, 4, new int[] {1, 1, 3, 3}, 20, 3);      // left half green, right half transparent
            // With disposal none on every frame, the blue square is drawn over frame two's
            // composed result, not over a clear canvas.
            frame(w, 1, 1, 2, new int[] {2, 2}, 30, -1);          // 2x2 blue at (1, 1)
            w.endWriteSequence();
        }
        EPath gif = TestHost.write(new EPath(tmp.getRoot()).append("image.gif"), out.toByteArray());

        int[] red = new int[16];
        Arrays.fill(red, RED);
        int[] half = new int[16];
        for (int i = 0; i < 16; i++) {
            // Canvas index i is row i / 4, column i % 4, so columns 0 and 1 are green.
            half[i] = i % 4 < 2 ? GREEN : RED;
        }
        int[] third = half.clone();
        // Indices 5, 6, 9 and 10 are columns 1 and 2 of rows 1 and 2, the 2x2 square at (1, 1).
        for (int i : new int[] {5, 6, 9, 10}) {
            third[i] = BLUE;
        }

        GifFileDecoder d = new GifFileDecoder(gif.getFile());
        d.start();
        assertEquals(4, d.getWidth());
        assertEquals(4, d.getHeight());
        int[][] frames = {red, half, third};
        for (int f = 0; f < 3; f++) {
            assertTrue("frame " + f, d.hasFrame());
            assertEquals(100 * (f + 1), d.getDelay());
            assertArrayEquals("frame " + f, frames[f], d.readFrame());
        }
        assertFalse(d.hasFrame());

        // Calling start again must reopen the file and begin on frame one with a fresh canvas.
        d.start();
        assertTrue(d.hasFrame());
        assertEquals(100, d.getDelay());
        assertArrayEquals(red, d.readFrame());
        d.stop();
    }

    /** One size x size frame at (x, y); column c of every row has palette index cols[c]. */
    private static void frame(ImageWriter w, int x, int y, int size, int[] cols, int delayCs, int trans)
            throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED, PALETTE);
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                // setSample takes x before y, so c is the column and every row repeats cols.
                img.getRaster().setSample(c, r, 0, cols[c]);
            }
        }
        // The writer's default metadata is edited as a native tree, so disposal, transparency,
        // delay and position can be set for each frame.
        IIOMetadata meta = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
        String format = meta.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
        IIOMetadataNode gce = node(root, "GraphicControlExtension");
        gce.setAttribute("disposalMethod", "none");
        gce.setAttribute("userInputFlag", "FALSE");
        gce.setAttribute("transparentColorFlag", trans >= 0 ? "TRUE" : "FALSE");
        // -1 is written as 0, since transparentColorFlag decides whether the index is used.
        gce.setAttribute("transparentColorIndex", String.valueOf(Math.max(trans, 0)));
        gce.setAttribute("delayTime", String.valueOf(delayCs));
        IIOMetadataNode desc = node(root, "ImageDescriptor");
        desc.setAttribute("imageLeftPosition", String.valueOf(x));
        desc.setAttribute("imageTopPosition", String.valueOf(y));
        meta.setFromTree(format, root);
        w.writeToSequence(new IIOImage(img, null, meta), null);
    }

    private static IIOMetadataNode node(IIOMetadataNode root, String name) {
        // Reuses the node the default tree already has, or otherwise adds an empty one under root.
        if (root.getElementsByTagName(name).getLength() > 0) {
            return (IIOMetadataNode) root.getElementsByTagName(name).item(0);
        }
        IIOMetadataNode n = new IIOMetadataNode(name);
        root.appendChild(n);
        return n;
    }
}
