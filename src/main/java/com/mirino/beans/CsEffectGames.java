/*
 * Holds a set of package names plus the time it was last replaced, guarded by the instance lock,
 * so callers can test membership and learn when a refresh is due.
 */
package com.mirino.beans;

import java.util.ArrayList;
import java.util.List;

public class CsEffectGames {

    /**
     * Starts at zero, so needUpdate returns true until the first updateList call.
     */
    private long lastUpdateTime;

    private List<String> pkgList = new ArrayList<>();

    // The package list is considered stale after one hour.
    public synchronized boolean needUpdate() {
        return (System.currentTimeMillis() - lastUpdateTime) > 60 * 60 * 1000;
    }

    public synchronized void updateList(List<String> pkgList) {
        this.pkgList.clear();
        this.pkgList.addAll(pkgList);
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public synchronized boolean isSupported(String pkg) {
        return pkgList.contains(pkg);
    }

}
