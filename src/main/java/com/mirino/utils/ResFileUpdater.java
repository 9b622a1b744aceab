/*
 * Downloads a replacement for a file into a sibling temp file, then renames it into place.
 * download runs prepare, asks the listener's beforeDownload, fetches through HttpUtil into the
 * destination path, and lets afterDownload veto the result. update must follow download, because
 * it renames mTmpPath, which prepare sets. The listener can redirect the download with setDstFile,
 * but update still renames the temp path.
 */
package com.mirino.utils;

import okhttp3.Call;

public class ResFileUpdater {
    private static final ELog eLog = new ELog(ResFileUpdater.class);
    private final        EPath                mPath;                    // 原路径
    private final        Call                 mCall;                    // 远程调用
    private final        ResFileUpdateListener mListener;               // 更新Listener
    private              EPath                mNewPath;                 // 新路径名
    private              EPath                mTmpPath;                 // 临时文件名
    private              EPath                mDstPath;                 // 下载到的目标路径名

    public interface ResFileUpdateListener {
        boolean beforeDownload(ResFileUpdater updater);

        boolean afterDownload(ResFileUpdater updater, boolean success);
    }

    public ResFileUpdater(EPath   path
            ,               Call      call
            ,               ResFileUpdateListener   listener) {
        mPath     = path;
        mCall     = call;
        mListener = listener;
    }

    public EPath getPathNew() {
        return mNewPath;
    }
    public EPath getPathTmp() {
        return mTmpPath;
    }
    public EPath getPathDst() {
        return mDstPath;
    }

    public String getCallUrl() {
        return mCall != null ? mCall.request().url().toString() : "";
    }

    public void setDstFile(EPath dstPath) {
        mDstPath = dstPath;
    }

    public void prepare() {
        // add appends without a separator, so "/a/b.png" yields "/a/b.png.bst_new" and
        // "/a/b.png.bst_tmp".
        mNewPath = mPath.clone().add(".bst_new");
        mTmpPath = mPath.clone().add(".bst_tmp");

        // 文件准备
        EFile.remove(mTmpPath);
        // Also resets the destination to the temp path, undoing any earlier setDstFile.
        EFile.remove(mDstPath = mTmpPath);
    }

    public boolean download() {
        boolean done;

        prepare();

        // 更新准备
        if (mListener != null && !mListener.beforeDownload(this))
            return false;

        // 执行下载
        done = HttpUtil.download(mCall, mDstPath);

        // 更新清理
        if (mListener != null && !mListener.afterDownload(this, done))
            return false;

        // Reached only when neither listener callback vetoed; a veto returns false whatever the
        // fetch result.
        return done;
    }

    public boolean update() {
        return update(false);
    }

    public boolean update(boolean overWrite) {
        String  dstStr;
        EPath   dstPath = overWrite ? mPath : mNewPath;
        boolean done;

        // Any existing target is deleted first, since File.renameTo may fail when the destination
        // exists.
        EFile.remove(dstPath);

        dstStr  = dstPath.toString();
        eLog.d("Rename [%s] to [%s]", mTmpPath.toString(), dstStr);
        done = mTmpPath.getFile().renameTo(dstPath.getFile());
        if (!done) {
            // 无法重命名
            eLog.e("Rename [%s] to [%s] failed!", mTmpPath.toString(), dstStr);
        }
        return done;
    }
}
