/*
 * Static helpers for file I/O on EPath and File values: existence checks, recursive deletion, byte
 * copying, stream-to-file writing, and zip listing and extraction. zipExtract writes each entry
 * through writeToFile(File, InputStream, boolean) with the zip stream left open, so extracted
 * files get the same EUtil.xorBuf pass as any other write to a name EUtil.isEncoded accepts.
 * zipList and zipExtract build the password for encrypted archives from the download URL in the
 * same way. I/O failures are logged and reported as false or a possibly partial list instead of
 * being thrown.
 */
package com.mirino.utils;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

public class EFile {
    /**
     * A shared logger; the I/O helpers catch their exceptions and log them here instead of
     * rethrowing.
     */
    public static final ELog eLog = new ELog(EFile.class);

    public static boolean exists(File filePath) {
        if (filePath == null) {
            return false;
        }
        return filePath.exists();
    }

    public static boolean exists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        return new File(filePath).exists();
    }

    public static boolean remove(EPath epath) {
        return remove(epath.getFile());
    }

    /**
     * Deletes depth-first, removing children before the directory itself because File.delete fails
     * on a non-empty directory. The result reflects only the final delete of the given file, and a
     * path that does not exist counts as success.
     */
    public static boolean remove(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                remove(f);
            }
        }
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    public static boolean copy(EPath src, EPath target) {
        return copy(src.getFile(), target.getFile());
    }

    /**
     * Copies bytes verbatim with no EUtil.xorBuf pass, unlike writeToFile. An existing target is
     * deleted first; otherwise its parent directories are created. A failure while closing either
     * stream sets the result to false even after a complete copy.
     */
    public static boolean copy(File src, File target) {
        if (target.exists()) {
            target.delete();
        } else {
            File dir = target.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean result = false;

        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(target);

            int length;
            byte[] buffer = new byte[1024 * 4];
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
            result = true;
        } catch (Exception e) {
            eLog.e(e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                eLog.e(e);
                result = false;
            }
        }

        return result;
    }

    public static boolean writeToFile(EPath epath, String data) {
        // getBytes encodes with the platform default charset.
        return writeToFile(epath, new ByteArrayInputStream(data.getBytes()));
    }

    /**
     * 将流写入文件
     *
     * @param epath    要写入的文件路径
     * @param is       流
     *
     * @return true success or false failed
     */
    public static boolean writeToFile(EPath epath, InputStream is) {
        return writeToFile(epath, is, true);
    }

    public static boolean writeToFile(EPath epath, InputStream is, boolean closeStream) {
        return writeToFile(epath.getFile(), is, closeStream);
    }

    /**
     * Returns false for a null file or stream, or when the parent directory cannot be created.
     * When EUtil.isEncoded accepts the target's name, each chunk's first len bytes go through
     * EUtil.xorBuf before being written. A read or write failure deletes the partial file, but a
     * close failure is only logged and the result stays true. With closeStream false the caller
     * keeps ownership of is.
     */
    public static boolean writeToFile(File file, InputStream is, boolean closeStream) {
        if (file == null || is == null) {
            return false;
        }

        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                eLog.w("mkdirs [%s] failed!", parentFile.getAbsolutePath());
                return false;
            }
        }

        OutputStream outputStream = null;
        boolean encoded = EUtil.isEncoded(file.getName());

        try {
            outputStream = new FileOutputStream(file);
            byte[] buf = new byte[1024 * 4];
            int len = is.read(buf);
            while (len != -1) {
                if (encoded) {
                    EUtil.xorBuf(buf, 0, len);
                }
                outputStream.write(buf, 0, len);
                len = is.read(buf);
            }
            outputStream.flush();
        } catch (Exception e) {
            eLog.e(e);
            remove(file);
            return false;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (closeStream && is != null) {
                    is.close();
                }
            } catch (IOException ee) {
                eLog.e(ee);
            }
        }
        return true;
    }

    /**
     * Collects entry names in stream order and stops after adding the first directory entry, so
     * the result holds the leading file names plus that directory, or every name if there is none.
     * On any failure the names gathered so far are returned.
     */
    public static List<String> zipList(EPath path, String url) {
        List<String> ret = new ArrayList<>();
        ZipInputStream zis = null;

        try {
            File file = path.getFile();
            ZipFile zipFile = new ZipFile(file);
            char[] pwd = null;
            if (zipFile.isEncrypted()) {
                // The password is the lower-case MD5 hex of getLastString(url, '/') plus
                // "effect". zipExtract builds the same one, and the two must stay in step.
                // Unencrypted zips are read with a null password.
                String last = StringUtil.getLastString(url, EPath.PATH_SEP_CHR);
                eLog.d("url:" + url);
                String pinCode = HashUtil.getMD5(last + "effect").toLowerCase();
                pwd = pinCode.toCharArray();
            } else {
                eLog.d(path.getRelPath() + " is not encrypted!!!!");
            }
            zis = new ZipInputStream(new FileInputStream(file), pwd);
            while (true) {
                LocalFileHeader entry = zis.getNextEntry();
                if (entry == null) {
                    break;
                }
                ret.add(entry.getFileName());
                if (entry.isDirectory()) {
                    break;
                }
            }
        } catch (Exception e) {
            eLog.e(e);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ioe) {
                    eLog.e(ioe);
                }
            }
        }
        return ret;
    }

    /**
     * Extracts each entry the interceptor accepts into destDir, or into the zip's parent when
     * destDir is null; prepareExtract may rename an entry before its target path is built.
     * Existing plain files are replaced, and any bad entry aborts the whole run. On success the
     * zip itself is deleted; on failure destDir is deleted recursively unless closing the stream
     * failed.
     */
    public static boolean zipExtract(EPath zipPath, EPath destDir, ZipExtractInterceptor interceptor, String url) {
        eLog.i("Try to extract [%s]", zipPath.toString());
        boolean result = false;
        if (destDir == null) {
            destDir = zipPath.getParent();
        }

        ZipInputStream zis = null;
        try {
            File file = zipPath.getFile();
            ZipFile zipFile = new ZipFile(file);
            char[] pwd = null;
            if (zipFile.isEncrypted()) {
                eLog.d("url:" + url);
                String pinCode = HashUtil.getMD5(StringUtil.getLastString(url, EPath.PATH_SEP_CHR) + "effect").toLowerCase();
                pwd = pinCode.toCharArray();
            } else {
                eLog.d(zipPath.getRelPath() + " is not encrypted!!!!");
            }
            zis = new ZipInputStream(new FileInputStream(file), pwd);
            while (true) {
                LocalFileHeader entry = zis.getNextEntry();
                if (entry == null) {
                    break;
                }
                String entryName = entry.getFileName();
                if (interceptor != null) {
                    if (!interceptor.filterExtract(entryName)) {
                        continue;
                    }
                    entryName = interceptor.prepareExtract(entryName);
                }
                File entryFile = new File(destDir.toString(), entryName);
                // Canonicalizing destDir/. alongside the entry means an entry such as ../x, which
                // resolves to a sibling of destDir, fails this check and aborts extraction.
                if (!isWithinDir(new File(destDir.toString(), "."), entryFile)) {
                    throw new Exception("Invalid entry [" + entry.getFileName() + "] in zip [" + zipPath.toString() + "]");
                }
                if (entryFile.exists() && entryFile.isFile()) {
                    remove(entryFile);
                }
                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    if (entry.getUncompressedSize() < 0) {
                        throw new Exception("Invalid [" + entry.getFileName() + "] in zip [" + zipPath.toString() + "]");
                    }
                    eLog.v("Extract [%s]:[%s] to [%s]", entry.getFileName(), entryName, entryFile.getAbsolutePath());
                    // closeStream is false because zis must stay open for the next getNextEntry
                    // call; on failure writeToFile has already deleted the partial file.
                    if (!writeToFile(entryFile, zis, false)) {
                        throw new Exception("Extract [" + entry.getFileName() + "] failed!");
                    }
                }
            }
            result = true;
            eLog.i("Extract [%s] finished!", zipPath.toString());
        } catch (Exception e) {
            eLog.e(e);
        } finally {
            boolean closed = true;
            if (zis != null) {
                try {
                    zis.close();
                    if (result) {
                        // 这里得关流了再删，要不删不掉
                        remove(zipPath);
                    }
                } catch (IOException ioe) {
                    closed = false;
                    eLog.e(ioe);
                }
            }
            // 解压失败时清理目标目录（关流失败则保留）
            if (!result && closed) {
                remove(destDir);
            }
        }
        return result;
    }

    /**
     * Compares canonical paths, which resolve . and .. as well as symbolic links. The separator is
     * added before the prefix test, so with base /d/out a target /d/output/f is rejected because
     * it lacks /d/out/, while /d/out/f passes.
     */
    private static boolean isWithinDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * 清空文件内容
     */
    public static void clear(EPath epath) {
        // Truncates an existing file to zero bytes; a missing file is left absent rather than
        // created.
        if (epath.exists()) {
            writeToFile(epath, "");
        }
    }
}
