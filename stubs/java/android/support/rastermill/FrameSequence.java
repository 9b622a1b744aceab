// Stand-in for android.support.rastermill.FrameSequence (the framesequence library, which is not
// published anywhere): a small working replacement written for this project. It holds only the
// members the project calls and decodes WebP frames through android.graphics.BitmapFactory.
package android.support.rastermill;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A decoded (still or animated) WebP container. Each frame keeps its own image chunks, which
 * {@link State#getFrame} wraps into a standalone WebP file, decodes and draws on the output.
 */
public class FrameSequence {
    private static final class Frame {
        int x, y, w, h, duration;
        boolean dispose, blend = true, alpha;
        byte[] chunks;
    }

    private final int mWidth;
    private final int mHeight;
    private final List<Frame> mFrames;

    private FrameSequence(int width, int height, List<Frame> frames) {
        mWidth = width;
        mHeight = height;
        mFrames = frames;
    }

    /** Returns null when the stream can't be read or doesn't hold a RIFF/WEBP file. */
    public static FrameSequence decodeStream(InputStream stream) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        try {
            for (int n = stream.read(buf, 0, buf.length); n >= 0; n = stream.read(buf, 0, buf.length)) {
                bytes.write(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        byte[] d = bytes.toByteArray();
        // Only RIFF/WEBP data is read here, so a GIF stream gives null; the framesequence library
        // decodes GIF as well as WebP.
        if (d.length < 12 || !tag(d, 0).equals("RIFF") || !tag(d, 8).equals("WEBP")) {
            return null;
        }
        int end = (int) Math.min(d.length, 8 + (le(d, 4, 4) & 0xFFFFFFFFL));
        int width = 0, height = 0;
        List<Frame> frames = new ArrayList<>();
        Frame still = new Frame();
        for (int pos = 12; pos + 8 <= end; pos += 8 + chunkSize(d, pos)) {
            String id = tag(d, pos);
            int p = pos + 8, size = le(d, pos + 4, 4);
            if (size < 0 || (long) p + size > end) break;
            if (id.equals("VP8X") && size >= 10) {
                width = le(d, p + 4, 3) + 1;
                height = le(d, p + 7, 3) + 1;
            } else if (id.equals("ANMF") && size >= 16) {
                Frame f = new Frame();
                f.x = le(d, p, 3) * 2;
                f.y = le(d, p + 3, 3) * 2;
                f.w = le(d, p + 6, 3) + 1;
                f.h = le(d, p + 9, 3) + 1;
                f.duration = le(d, p + 12, 3);
                f.blend = (d[p + 15] & 0x02) == 0;
                f.dispose = (d[p + 15] & 0x01) != 0;
                collectImageChunks(d, p + 16, p + size, f);
                frames.add(f);
            } else {
                collectImageChunks(d, pos, p + size, still);
            }
        }
        if (frames.isEmpty() && still.chunks != null) {
            if (width == 0) { // no VP8X: read the size from the bitstream header
                int p = 12 + 8;
                if (tag(d, 12).equals("VP8L") && end >= p + 5) {
                    int bits = le(d, p + 1, 4);
                    width = (bits & 0x3FFF) + 1;
                    height = ((bits >> 14) & 0x3FFF) + 1;
                } else if (end >= p + 10) {
                    width = le(d, p + 6, 2) & 0x3FFF;
                    height = le(d, p + 8, 2) & 0x3FFF;
                }
            }
            still.w = width;
            still.h = height;
            frames.add(still);
        }
        return new FrameSequence(width, height, frames);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    public State createState() {
        return new State(this);
    }

    /** Draws frames of one sequence onto a caller-supplied bitmap. */
    public static final class State {
        private static final Paint CLEAR = paint(PorterDuff.Mode.CLEAR);
        private static final Paint SRC = paint(PorterDuff.Mode.SRC);
        private FrameSequence mSeq;

        State(FrameSequence seq) {
            mSeq = seq;
        }

        /**
         * Renders frame frameNr into output, which must already hold frame previousFrameNr
         * (otherwise the frames are composed again from frame 0). Returns the frame's duration
         * in ms.
         */
        public long getFrame(int frameNr, Bitmap output, int previousFrameNr) {
            List<Frame> frames = mSeq.mFrames;
            Canvas canvas = new Canvas(output);
            int first = previousFrameNr == frameNr - 1 ? frameNr : 0;
            for (int i = first; i <= frameNr; i++) {
                Frame f = frames.get(i);
                Frame prev = i > 0 ? frames.get(i - 1) : null;
                if (prev == null) {
                    output.eraseColor(0);
                } else if (prev.dispose) {
                    canvas.drawRect(prev.x, prev.y, prev.x + prev.w, prev.y + prev.h, CLEAR);
                }
                byte[] file = toWebp(f);
                Bitmap bmp = BitmapFactory.decodeByteArray(file, 0, file.length);
                if (bmp != null) {
                    canvas.drawBitmap(bmp, f.x, f.y, f.blend ? null : SRC);
                    bmp.recycle();
                }
            }
            return frames.get(frameNr).duration;
        }

        public void destroy() {
            mSeq = null;
        }

        private static Paint paint(PorterDuff.Mode mode) {
            Paint p = new Paint();
            p.setXfermode(new PorterDuffXfermode(mode));
            return p;
        }
    }

    /** RIFF header, a VP8X header when an ALPH chunk is present, then the frame's chunks. */
    private static byte[] toWebp(Frame f) {
        int extra = f.alpha ? 18 : 0;
        byte[] out = new byte[12 + extra + f.chunks.length];
        putTag(out, 0, "RIFF");
        putLe(out, 4, 4, 4 + extra + f.chunks.length);
        putTag(out, 8, "WEBP");
        if (f.alpha) {
            putTag(out, 12, "VP8X");
            putLe(out, 16, 4, 10);
            out[20] = 0x10; // alpha flag; bytes 21..23 reserved
            putLe(out, 24, 3, f.w - 1);
            putLe(out, 27, 3, f.h - 1);
        }
        System.arraycopy(f.chunks, 0, out, 12 + extra, f.chunks.length);
        return out;
    }

    /** Appends the ALPH/VP8/VP8L chunks found in d[pos, end) to the frame, padded to even size. */
    private static void collectImageChunks(byte[] d, int pos, int end, Frame f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (f.chunks != null) out.write(f.chunks, 0, f.chunks.length);
        for (; pos + 8 <= end; pos += 8 + chunkSize(d, pos)) {
            String id = tag(d, pos);
            int size = le(d, pos + 4, 4);
            if (size < 0 || (long) pos + 8 + size > end) break;
            if (id.equals("ALPH") || id.equals("VP8 ") || id.equals("VP8L")) {
                f.alpha |= id.equals("ALPH");
                out.write(d, pos, 8 + size);
                if ((size & 1) != 0) out.write(0);
            }
        }
        if (out.size() > 0) f.chunks = out.toByteArray();
    }

    /** Payload size plus padding; only called after the size was checked against the end. */
    private static int chunkSize(byte[] d, int pos) {
        int size = le(d, pos + 4, 4);
        return size + (size & 1);
    }

    private static String tag(byte[] d, int pos) {
        return new String(d, pos, 4, StandardCharsets.US_ASCII);
    }

    private static void putTag(byte[] d, int pos, String tag) {
        System.arraycopy(tag.getBytes(StandardCharsets.US_ASCII), 0, d, pos, 4);
    }

    private static int le(byte[] d, int pos, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (d[pos + i] & 0xFF);
        return v;
    }

    private static void putLe(byte[] d, int pos, int n, int v) {
        for (int i = 0; i < n; i++) d[pos + i] = (byte) (v >> (8 * i));
    }
}
