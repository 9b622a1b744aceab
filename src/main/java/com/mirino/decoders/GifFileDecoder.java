/*
 * Reads a GIF file as a stream and returns each frame already composed on a canvas the size of the
 * logical screen. start opens the file, checks the signature, and reads the screen size and global
 * colour table. It then calls readAhead, which skips extensions up to the next image separator and
 * keeps that image's graphic control values. readFrame reads the image descriptor, LZW-decodes the
 * palette indices, paints them onto the shared canvas and applies the disposal method. It then
 * calls readAhead again, so hasFrame and getDelay describe the following frame.
 */
package com.mirino.decoders;

import com.mirino.utils.EFileInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streaming GIF (87a/89a) decoder that composes frames onto a canvas of the logical screen size.
 * <p>
 * Call {@link #start()}, then {@link #readFrame()} while {@link #hasFrame()} is true. Each frame
 * comes back as a new int[] whose values are packed {@code (a << 24) | (b << 16) | (g << 8) | r},
 * the layout {@code Bitmap.copyPixelsFromBuffer} expects for ARGB_8888 on little-endian devices.
 * Disposal method 2 clears the frame area to transparent. Bytes that are neither an extension,
 * an image nor the trailer between images end the animation quietly; broken or truncated image
 * data throws an IOException.
 */
public class GifFileDecoder {
    /**
     * GIF codes are at most 12 bits wide, so no dictionary holds more than 4096 entries; this
     * sizes the three tables below.
     */
    private static final int MAX_CODES = 4096;

    private final File mFile;
    private InputStream mIn;
    private int mWidth;
    private int mHeight;
    private int[] mGlobalColors;
    /**
     * The composed picture is carried from frame to frame; a new int[] is all zero, so the first
     * frame starts on a fully transparent canvas.
     */
    private int[] mCanvas;
    private boolean mHasFrame;

    // Graphic control extension values for the next image.
    private int mDelay;
    private int mDispose;
    private int mTransIndex = -1;

    // LZW sub-block reader state.
    private int mBlockLeft;
    private boolean mDataEnded;

    /**
     * Dictionary entry n stands for the string of entry mPrefix[n] followed by byte mSuffix[n];
     * codes below clear are single-byte roots and are never stored here.
     */
    private final short[] mPrefix = new short[MAX_CODES];
    private final byte[] mSuffix = new byte[MAX_CODES];
    private final byte[] mStack = new byte[MAX_CODES + 1];

    public GifFileDecoder(File file) {
        mFile = file;
    }

    public void start() throws IOException {
        // Closing any earlier stream first lets start be called again to replay the file from the
        // first frame with a fresh canvas.
        stop();
        mIn = new BufferedInputStream(new EFileInputStream(mFile), 16 * 1024);
        StringBuilder sig = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sig.append((char) readByte());
        }
        if (!sig.toString().equals("GIF87a") && !sig.toString().equals("GIF89a")) {
            throw new IOException("Not a GIF file: " + mFile);
        }
        mWidth = readShort();
        mHeight = readShort();
        int packed = readByte();
        readByte(); // background colour index (disposal 2 clears to transparent instead)
        readByte(); // pixel aspect ratio
        mGlobalColors = (packed & 0x80) != 0 ? readColorTable(packed) : null;
        mCanvas = new int[mWidth * mHeight];
        resetControl();
        readAhead();
    }

    public boolean hasFrame() {
        return mHasFrame;
    }

    public int[] readFrame() throws IOException {
        if (!mHasFrame) {
            return null;
        }
        // readAhead already consumed the 0x2C separator, so the stream is at the image descriptor:
        // left, top, width, height and a packed byte.
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        int[] colors = (packed & 0x80) != 0 ? readColorTable(packed) : mGlobalColors;
        if (colors == null) {
            throw new IOException("GIF image without colour table");
        }
        boolean interlaced = (packed & 0x40) != 0;

        byte[] indices = new byte[iw * ih];
        int count = decodeLzw(indices);

        // Disposal 3 restores the canvas as it was before this frame, so a copy is taken before
        // drawing.
        int[] saved = mDispose == 3 ? mCanvas.clone() : null;
        drawImage(indices, count, colors, ix, iy, iw, ih, interlaced);
        int[] result = mCanvas.clone();

        // Disposal 2 clears only the frame's rectangle, clipped to the canvas, and only after the
        // result has been copied, so the next frame draws over transparency there; other disposal
        // values leave the canvas as drawn.
        if (mDispose == 2) {
            for (int y = Math.max(iy, 0); y < Math.min(iy + ih, mHeight); y++) {
                for (int x = Math.max(ix, 0); x < Math.min(ix + iw, mWidth); x++) {
                    mCanvas[y * mWidth + x] = 0;
                }
            }
        } else if (saved != null) {
            mCanvas = saved;
        }
        // Control values belong to one image, so an image without its own graphic control
        // extension gets no delay, no disposal and no transparent index.
        resetControl();
        readAhead();
        return result;
    }

    /** Delay in ms of the frame the next {@link #readFrame()} returns (0 if it has none). */
    public int getDelay() {
        // The graphic control delay counts hundredths of a second, so a stored 20 gives 200.
        return mDelay * 10;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void stop() {
        mHasFrame = false;
        if (mIn != null) {
            try {
                mIn.close();
            } catch (IOException ignored) {
                // already closed or unreadable: nothing to do
            }
            mIn = null;
        }
    }

    private void resetControl() {
        mDelay = 0;
        mDispose = 0;
        mTransIndex = -1;
    }

    /** Skips extensions (keeping the graphic control one) up to the next image or the end. */
    private void readAhead() throws IOException {
        while (true) {
            // Uses mIn.read directly rather than readByte, so end of file here ends the animation
            // instead of throwing.
            int b = mIn.read();
            if (b == 0x2C) {
                mHasFrame = true;
                return;
            }
            if (b != 0x21) { // trailer 0x3B, EOF or unknown data
                mHasFrame = false;
                return;
            }
            int label = readByte();
            if (label == 0xF9) {
                int size = readByte();
                int flags = readByte();
                mDelay = readShort();
                int trans = readByte();
                skip(size - 4);
                // Bits 2 to 4 of the flags hold the disposal method and bit 0 says whether the
                // transparent index is used; flags 0x09 give dispose 2 with trans kept.
                mDispose = (flags >> 2) & 0x07;
                mTransIndex = (flags & 0x01) != 0 ? trans : -1;
            }
            skipSubBlocks();
        }
    }

    /** Decodes the image data into {@code out}; returns how many pixels the data covered. */
    private int decodeLzw(byte[] out) throws IOException {
        int minSize = readByte();
        if (minSize < 1 || minSize > 11) {
            throw new IOException("Bad LZW code size " + minSize);
        }
        mBlockLeft = 0;
        mDataEnded = false;
        // For minSize 2: clear is 4, eoi is 5, codes start 3 bits wide and the first new entry is
        // 6.
        int clear = 1 << minSize, eoi = clear + 1;
        int codeSize = minSize + 1, next = clear + 2;
        int old = -1, first = 0, datum = 0, bits = 0, p = 0;

        while (p < out.length) {
            // Codes are packed least significant bit first, so each new byte goes above the bits
            // still waiting in datum.
            while (bits < codeSize) {
                int b = nextDataByte();
                if (b < 0) {
                    return p; // data ended early: leave the rest undrawn
                }
                datum |= b << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == eoi) {
                break;
            }
            if (old < 0) {
                if (code > eoi) {
                    throw new IOException("Bad first LZW code " + code);
                }
                out[p++] = (byte) code;
                old = first = code;
                continue;
            }
            if (code > next) {
                throw new IOException("Bad LZW code " + code);
            }
            int in = code;
            int sp = 0;
            // This code is the entry about to be made: its string is old's string followed by
            // old's first byte, so first is pushed now and old is walked instead.
            if (code == next) {
                mStack[sp++] = (byte) first;
                code = old;
            }
            while (code > eoi) {
                mStack[sp++] = mSuffix[code];
                code = mPrefix[code];
            }
            first = code;
            mStack[sp++] = (byte) first;
            // The new entry is old's string plus this string's first byte; once next reaches 4096
            // no entries are added and the width stays 12 until a clear.
            if (next < MAX_CODES) {
                mPrefix[next] = (short) old;
                mSuffix[next] = (byte) first;
                next++;
                // Widen when the next entry no longer fits: with codeSize 3, making entry 7 sets
                // next to 8 and codes become 4 bits.
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = in;
            while (sp > 0 && p < out.length) {
                out[p++] = mStack[--sp];
            }
        }
        // When the loop stopped on eoi or a full image, the rest of this sub-block and any further
        // sub-blocks are skipped, so readAhead starts on the next block.
        if (!mDataEnded) {
            skip(mBlockLeft);
            skipSubBlocks();
        }
        return p;
    }

    private void drawImage(byte[] indices, int count, int[] colors,
                           int ix, int iy, int iw, int ih, boolean interlaced) {
        int pass = 0;
        int inc = interlaced ? 8 : 1;
        int line = 0;
        for (int row = 0; row < ih; row++) {
            // row walks the indices in stream order while line is the image row they land on; for
            // ih 5 the rows come as 0, 4, 2, 1, 3, and the loop skips passes that start past short
            // images.
            while (interlaced && line >= ih && pass < 3) {
                pass++;
                line = 8 >> pass; // 4, 2, 1
                inc = 16 >> pass; // 8, 4, 2
            }
            int y = iy + line;
            line += inc;
            if (y < 0 || y >= mHeight) {
                continue;
            }
            for (int col = 0; col < iw; col++) {
                int i = row * iw + col;
                int x = ix + col;
                if (i >= count) {
                    return;
                }
                int index = indices[i] & 0xFF;
                // Transparent pixels keep whatever the canvas already holds; an index beyond the
                // table paints 0, fully transparent.
                if (x >= mWidth || index == mTransIndex) {
                    continue;
                }
                mCanvas[y * mWidth + x] = index < colors.length ? colors[index] : 0;
            }
        }
    }

    private int[] readColorTable(int packed) throws IOException {
        // The low three bits n give 2^(n+1) entries: 0 gives 2, 7 gives 256.
        int[] table = new int[2 << (packed & 0x07)];
        for (int i = 0; i < table.length; i++) {
            // bytes come as R, G, B; ARGB_8888 memory order is R, G, B, A (little-endian int)
            table[i] = 0xFF000000 | readByte() | (readByte() << 8) | (readByte() << 16);
        }
        return table;
    }

    private int nextDataByte() throws IOException {
        while (mBlockLeft == 0) {
            if (mDataEnded) {
                return -1;
            }
            mBlockLeft = readByte();
            if (mBlockLeft == 0) {
                mDataEnded = true;
            }
        }
        mBlockLeft--;
        return readByte();
    }

    private void skipSubBlocks() throws IOException {
        for (int size = readByte(); size > 0; size = readByte()) {
            skip(size);
        }
    }

    private void skip(int n) throws IOException {
        for (int i = 0; i < n; i++) {
            readByte();
        }
    }

    private int readShort() throws IOException {
        return readByte() | (readByte() << 8);
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EOFException("Unexpected end of GIF data");
        }
        return b;
    }
}
