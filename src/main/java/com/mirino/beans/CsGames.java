/*
 * Cache of the package names that support effects and those that support reskins, filled from
 * outside through the two update methods. All access to the lists and timestamp goes through
 * synchronized methods.
 */
package com.mirino.beans;

import java.util.ArrayList;
import java.util.List;

public class CsGames {
  private List<String> effectPkgList;
  private List<String> reskinPkgList;
  private long lastUpdateTime;

  public CsGames() {
    effectPkgList = new ArrayList<>();
    reskinPkgList = new ArrayList<>();
  }

  public synchronized boolean needUpdate() {
    // Stale once more than an hour (3,600,000 ms) has passed since either list was last replaced.
    // With lastUpdateTime still 0, a new instance reports true.
    return System.currentTimeMillis() - lastUpdateTime > 3600000;
  }

  public synchronized void updateEffectGames(List<String> newList) {
    effectPkgList.clear();
    effectPkgList.addAll(newList);

    lastUpdateTime = System.currentTimeMillis();
  }

  public synchronized void updateReskinGames(List<String> newList) {
    reskinPkgList.clear();
    reskinPkgList.addAll(newList);

    lastUpdateTime = System.currentTimeMillis();
  }

  public synchronized boolean isEffectSupported(String pkgName) {
    return effectPkgList.contains(pkgName);
  }

  public synchronized boolean isReskinSupported(String pkgName) {
    return reskinPkgList.contains(pkgName);
  }

  public boolean isSupported(String pkgName) {
    // Each check takes the lock separately, so the lists may change between the two lookups.
    return isEffectSupported(pkgName) || isReskinSupported(pkgName);
  }

  public boolean isFilterSupported(String pkgName) {
    return isSupported(pkgName);
  }
}
