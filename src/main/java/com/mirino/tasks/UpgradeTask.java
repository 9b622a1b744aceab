/*
 * Promotes staged files: each file ending in .bst_new replaces its counterpart without the suffix.
 * This covers the Cs, Effect, Gfilter and InputMapper roots and every subdirectory of Effect's
 * UserFiles. It also covers the Effects subdirectories and Gfilter folder of every user and share
 * directory. With sync-uid on, staged effects.cfg files in those Effects subdirectories are first
 * merged through EffectCfg.mergeActiveList. A failed rename does not stop the sweep; it only makes
 * the final result false.
 */
package com.mirino.tasks;

import com.mirino.beans.EffectCfg;
import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;

import java.io.File;
import java.io.FileFilter;

public class UpgradeTask extends CustomTask {

    private static final ELog  eLog = new ELog(UpgradeTask.class);
    /**
     * Shared by all upgradeDir calls in a run. It is reset to true at the start of doTask and set
     * false by any failed rename.
     */
    private boolean mResult;

    private FileFilter mUpgradeFilter = pathname -> {
        if (pathname.getName().endsWith(".bst_new")) {
            return true;
        }

        return false;
    };

    private FileFilter mDirFilter = pathname -> {
        if (pathname.isDirectory()) {
            return true;
        }

        return false;
    };

    private FileFilter mUserModuleFilter = pathname -> {
        if (pathname.getName().equals("Effects") || pathname.getName().equals("Gfilter")) {
            return true;
        }

        return false;
    };


    /**
     * Hook called with each staged .bst_new file just before upgradeDir renames it.
     */
    public interface UpgradeFilter {
        public void beforeUpgrade(File file);
    }



    /**
     * Acts only on names ending in effects.cfg.bst_new. It passes the file and its parent folder's
     * name, so for Effects/Foo/effects.cfg.bst_new the second argument is Foo.
     */
    private UpgradeFilter effectCfgUpgradeFilter = pathname -> {
        if (!pathname.getName().endsWith("effects.cfg.bst_new")) {
            return;
        }

        EffectCfg.mergeActiveList(pathname, pathname.getParentFile().getName());
    };



    @Override
    public CustomTaskRes doTask() {

        CustomTaskRes res = new CustomTaskRes();
        // Reset here because the field keeps its value if the same task object runs again.
        mResult = true;

        upgradeDir(EGlobal.getCsRoot());
        upgradeDir(EGlobal.getEffectRoot());
        upgradeDir(EGlobal.getGfilterRoot());
        upgradeDir(EGlobal.getInputMapperRoot());

        // Only subfolders of UserFiles are scanned, not files directly inside it.
        upgradeSubDir(EGlobal.getEffectRoot().append("UserFiles"),
                EGlobal.getInstance().isSyncUid() ? this.effectCfgUpgradeFilter : null);

        upgradeCsUsersDir();
        upgradeShareDir();

        return res.setResult(mResult);
    }

    private void upgradeCsUsersDir() {
        // listFiles returns null when the root is not a directory or cannot be read; that case
        // means there is nothing to do.
        File []files = EGlobal.getCsUserRoot().getFile().listFiles(mDirFilter);
        if (files == null) {
            return;
        }


        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            upgradeSubDir(file.getAbsolutePath() + "/Effects",
                    EGlobal.getInstance().isSyncUid() ? this.effectCfgUpgradeFilter : null);
            upgradeDir(file.getAbsolutePath() + "/Gfilter");
        }

    }

    private void upgradeShareDir() {
        File []files = EGlobal.getShareRoot().getFile().listFiles(mDirFilter);
        if (files == null) {
            return;
        }


        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            upgradeSubDir(file.getAbsolutePath() + "/Effects",
                    EGlobal.getInstance().isSyncUid() ? this.effectCfgUpgradeFilter : null);
            upgradeDir(file.getAbsolutePath() + "/Gfilter");
        }

    }

    private void upgradeDir(String path) {
        upgradeDir(path, null);
    }

    private void upgradeDir(String path, UpgradeFilter filter) {
        upgradeDir(new File(path), filter);
    }

    private void upgradeDir(EPath path) {
        upgradeDir(path, null);
    }

    private void upgradeDir(EPath path, UpgradeFilter filter) {
        upgradeDir(path.getFile(), filter);
    }

    private void upgradeDir(File dir, UpgradeFilter filter) {
        File []files = dir.listFiles(mUpgradeFilter);
        if (files == null) {
            return;
        }

        for (File src : files) {
            if (filter != null) {
                filter.beforeUpgrade(src);
            }

            String pathStr = src.getAbsolutePath();
            // Cuts from the last .bst_new onward, so /x/a.cfg.bst_new becomes /x/a.cfg. The
            // endsWith filter guarantees that the suffix is present.
            String targetPathStr = pathStr.substring(0, pathStr.lastIndexOf(".bst_new"));
            File to = new File(targetPathStr);
            // The target is removed before the rename. If the rename then fails, the old file is
            // already gone and only the staged file remains.
            EFile.remove(to);
            if (!src.renameTo(to)) {
                eLog.w("Rename [%s] to [%s] failed!", src.getAbsolutePath(), to.getAbsolutePath());
                this.mResult = false;
            } else {
                eLog.i("Rename [%s] to [%s]!", src.getAbsolutePath(), to.getAbsolutePath());
            }
        }
    }

    private void upgradeSubDir(String path, UpgradeFilter filter) {

        upgradeSubDir(new File(path), filter);
    }

    private void upgradeSubDir(EPath path, UpgradeFilter filter) {
        upgradeSubDir(path.getFile(), filter);
    }

    /**
     * Goes one level deep: each direct subdirectory is swept for staged files, but files directly
     * in dir and deeper levels are not.
     */
    private void upgradeSubDir(File dir, UpgradeFilter filter) {
        File []files = dir.listFiles(mDirFilter);
        if (files == null) {
            return;
        }

        for (File file : files) {
            upgradeDir(file, filter);
        }
    }
}
