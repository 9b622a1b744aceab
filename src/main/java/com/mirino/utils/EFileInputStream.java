/*
 * A FileInputStream that runs each bulk read through EUtil.xorBuf when EUtil.isEncoded accepts the
 * file name or path given at construction.
 */
package com.mirino.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EFileInputStream extends FileInputStream {
    private boolean mEncoded = false;

    public EFileInputStream(File file) throws FileNotFoundException {
        super(file);
        mEncoded = EUtil.isEncoded(file.getName());
    }

    /**
     * The path is passed separately because a file descriptor has no name for EUtil.isEncoded to
     * check.
     */
    public EFileInputStream(FileDescriptor fd, String path) {
        super(fd);
        mEncoded = EUtil.isEncoded(path);
    }

    public EFileInputStream(String path) throws FileNotFoundException {
        super(path);
        mEncoded = EUtil.isEncoded(path);
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        int length = super.read(buffer, offset, byteCount);
        if (mEncoded) {
            EUtil.xorBuf(buffer, offset, offset + length);
        }
        return length;
    }
}
