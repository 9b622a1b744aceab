/*
 * Holds a file path as mutable text and lazily derives a java.io.File from it. append(String)
 * joins with one '/' and collapses runs of separators, while add concatenates raw text, which
 * suits name suffixes. exists, remove and renameTo act through the File that getFile returns.
 * getCsRoot chooses a root directory, and getRelPath strips that root from a path.
 */
package com.mirino.utils;

import android.os.Environment;

import java.io.File;

/**
 * 路径类，相当于不可re-location的File类
 *
 */
public class EPath {
    public static final char PATH_SEP_CHR = '/';                            // Path分割符，Java里面一切使用/
    public static final String PATH_SEP_STR = String.valueOf(PATH_SEP_CHR); // Path分割符转String

    private final   StringBuilder mPathSB;
    /**
     * Cached File; null means getFile rebuilds it from the text.
     */
    private File                  mFile;

    public EPath(File file) {
        mPathSB = new StringBuilder();
        mFile   = file;
        if (null != file) {
            mPathSB.append(file.getAbsolutePath());
        }
    }

    public EPath(String path) {
        mPathSB = new StringBuilder();
        mFile   = null;
        append(path);
    }

    /**
     * Fills root in place and reports whether the shared folder exists; on false, root holds
     * external storage plus "/CreatorStudio", which is not checked for existence.
     */
    public static boolean getCsRoot(EPath root) {
        root.clear();
        root.append("/mnt/windows/BstSharedFolder");
        if (root.exists()) {
            return true;
        }
        root.clear();
        root.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("CreatorStudio");
        return false;
    }

    public EPath() {
        this("");
    }

    /**
     * 返回File结构，为null时按当前路径创建
     */
    public File getFile() {
        // Built lazily from the current text. add and append drop the cache, so the next call
        // rebuilds it from the new text.
        if (null == mFile) {
            synchronized (this) {
                if (null == mFile) {
                    mFile = new File(this.toString());
                }
            }
        }
        return mFile;
    }

    public synchronized EPath clear() {
        mPathSB.setLength(0);
        return this;
    }

    public synchronized EPath add(String path) {
        if (path == null) {
            return this;
        }
        mPathSB.append(path);
        mFile = null;
        return this;
    }

    public synchronized EPath add(EPath path) {
        if (path == null) {
            return this;
        }
        mPathSB.append(path.toString());
        mFile = null;
        return this;
    }

    /**
     * Copies the other text verbatim, without the separator cleanup that append(String) does.
     */
    public synchronized EPath append(EPath path) {
        if (mPathSB.length() > 0) {
            mPathSB.append(PATH_SEP_CHR);
        }
        mPathSB.append(path.mPathSB);
        mFile = null;
        return this;
    }

    /**
     * 拼接，并自动顺滑分隔符
     * 
     */
    public synchronized EPath append(String path) {
        if (path == null) {
            return this;
        }
        int len = path.length();
        int lastIndex = len - 1;
        if (lastIndex < 0) {
            return this;
        } else if (lastIndex == 0) {
            if (path.charAt(0) != PATH_SEP_CHR) {
                mPathSB
                        .append(PATH_SEP_CHR)
                        .append(path)
                        ;
                mFile = null;
            }
            return this;
        }

        // E.g. "p" plus "/x//y/": a '/' from the input is copied only when the last output char
        // and the next input char are both not '/', and the final char is kept unless it is '/',
        // giving "p/x/y".
        char next_char = '\0';
        char last_char = '\0';
        if (mPathSB.length() > 0) {
            mPathSB.append(PATH_SEP_STR);
            last_char = PATH_SEP_CHR;
        }
        for (int i = 0; i < lastIndex; i++) {
            char cur_char = path.charAt(i);
            next_char = path.charAt(i + 1);
            if (cur_char != PATH_SEP_CHR || last_char != PATH_SEP_CHR && next_char != PATH_SEP_CHR) {
                mPathSB.append(cur_char);
                last_char = cur_char;
            }
        }
        if (next_char != PATH_SEP_CHR && next_char != '\0') {
            mPathSB.append(next_char);
        }

        mFile = null;
        return this;
    }

    /**
     * 返回父级目录
     */
    public synchronized EPath getParent() {
        // With no '/', substring(0, -1) throws; "/a" yields the empty path.
        int lastSeg = mPathSB.lastIndexOf(PATH_SEP_STR);
        return new EPath(mPathSB.substring(0, lastSeg));
    }

    public String getRelPath() {
        String path = toString();
        EPath root = new EPath();
        getCsRoot(root);

        // A single non-'/' char is appended as "/\0", so dropping the last two chars below
        // recovers the root text exactly.
        root.append("\0");
        String root_str = root.toString();
        String abs_root_str = root_str.substring(0, root_str.length() - 2);

        // 跟路径必须以/结尾，才能substring下来
        if (path.startsWith(abs_root_str + PATH_SEP_STR)) {
            // E.g. root "/r" and path "/r/a/b.png" give "a/b.png"; "/r2/x" or "/r" itself give "".
            int root_len = abs_root_str.length();
            return path.substring(root_len + 1);
        } else {
            return "";
        }
    }

    public boolean exists() {
        return getFile().exists();
    }

    public boolean remove() {
        return EFile.remove(getFile());
    }

    @Override
    public EPath clone() {
        // Starts empty, so append(EPath) adds no separator, and the copy has the same text and no
        // cached File.
        EPath path = new EPath();
        path.append(this);
        return path;
    }

    public boolean renameTo(EPath target) {
        File dstFile = target.getFile();
        if (getFile().renameTo(dstFile)) {
            // The target's text is taken only on success; clearing first means append adds no
            // separator.
            clear();
            append(target);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return mPathSB.toString();
    }

}
