/*
 * Runs the background update pipeline that fetches effect, config and reskin assets for the
 * current package, then drives the upgrade and file sync with the host. One shared instance owns
 * four CustomTaskExecutors. filterExecutor holds FilterWrapTask gates, which hand a task to
 * mainExecutor only when the main, cfgs and asset executors are all idle; those three executors do
 * the real work. mCustomTaskListener is the default listener of those three: it adds up reported
 * update counts and, as each task finishes, starts the next step, with the order chosen by the
 * share-version and supportVer0_1_3 flags in EGlobal. Once all three executors are idle,
 * makeUpgradeFlag writes a flag file holding the update count, and the upgrade, sync and host
 * callbacks follow from that file.
 */
package com.mirino.effectplayer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.mirino.beans.AppCfg;
import com.mirino.beans.CsUserCfg;
import com.mirino.beans.Effect;
import com.mirino.beans.EffectCfg;
import com.mirino.beans.EffectWrapper;
import com.mirino.beans.ReskinSprite;
import com.mirino.beans.ReskinSpriteCfg;
import com.mirino.tasks.ApplyCsidTask;
import com.mirino.tasks.CustomTask;
import com.mirino.tasks.CustomTaskExecutor;
import com.mirino.tasks.CustomTaskListener;
import com.mirino.tasks.CustomTaskRes;
import com.mirino.tasks.GetApiVersionTask;
import com.mirino.tasks.GetGameCfgVersionTask;
import com.mirino.tasks.GetShareDataTask;
import com.mirino.tasks.SyncFilesToHostTask;
import com.mirino.tasks.UpdateEffectAssetsTask;
import com.mirino.tasks.UpdateEffectsCfgTask;
import com.mirino.tasks.UpdateEventsCfgTask;
import com.mirino.tasks.UpdateGfilterCfgTask;
import com.mirino.tasks.UpdateKmmCfgTask;
import com.mirino.tasks.UpdateModCfgTask;
import com.mirino.tasks.UpdateReskinSpriteAssetsTask;
import com.mirino.tasks.UpdateReskinSpriteCfgTask;
import com.mirino.tasks.UpdateReskinTextureCfgTask;
import com.mirino.tasks.UpdateSupportedPkgTask;
import com.mirino.tasks.UpdateTask;
import com.mirino.tasks.UpgradeTask;
import com.mirino.utils.EConst;
import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TaskManager {
    private static final ELog eLog = new ELog(TaskManager.class);
    /**
     * Eager singleton; the private constructor wires the listeners before getInstance can return
     * it.
     */
    private static final TaskManager sTaskManager = new TaskManager();

    /**
     * Held weakly so this long-lived singleton does not keep the Context alive.
     */
    private WeakReference<Context> mContextRef;
    private EffectControlHost mEffectControl;

    /**
     * The constructor gives this executor no default listener, so a FilterWrapTask finishing does
     * not advance the update chain; only the wrapped task does.
     */
    private final CustomTaskExecutor filterExecutor = new CustomTaskExecutor(1);
    private final CustomTaskExecutor mainExecutor = new CustomTaskExecutor(1);
    private final CustomTaskExecutor cfgsExecutor = new CustomTaskExecutor(2);
    private final CustomTaskExecutor assetExecutor = new CustomTaskExecutor(3);

    /**
     * Set once the flag file has been written in the current cycle, so later drains of the
     * executors do not write it again. startCheckUpdate and getShareData reset it.
     */
    private boolean mUpgradeFlagTouched;
    /**
     * Sum of positive UPDATES counts in the current cycle, for example 2 + 3 from two asset tasks
     * gives 5. It is written into the upgrade flag file.
     */
    private int mUpdateCount = 0;

    /**
     * Gate task run on filterExecutor that delays starting the wrapped task on mExecutor until the
     * rest of the pipeline is idle.
     */
    private class FilterWrapTask extends CustomTask {
        public CustomTask mTask;
        public CustomTaskExecutor mExecutor;
        public CustomTaskListener mListener;

        public FilterWrapTask(CustomTask task, CustomTaskExecutor executor) {
            this(task, executor, null);
        }

        public FilterWrapTask(CustomTask task, CustomTaskExecutor executor, CustomTaskListener listener) {
            mTask = task;
            mExecutor = executor;
            mListener = listener;
            setIncDelay(false);
        }

        @Override
        public CustomTaskRes doTask() {
            CustomTaskRes ret = new CustomTaskRes();

            // A task of the same class is already on the target executor, for example a second
            // checkUpdate while an UpdateTask runs. Retry is turned off so this gate ends instead
            // of queuing a duplicate.
            if (mExecutor.hasTask(mTask.getClass())) {
                return ret.setRetry(false);
            }

            // While any work executor is busy, it returns the unchanged result without starting
            // anything; unlike the duplicate case, it does not turn retry off.
            if (!TaskManager.this.isEmpty()) {
                return ret;
            }

            // A null mListener, as from the two-argument constructor, is passed through as it is.
            mExecutor.start(mTask, mListener);
            return ret.setResult(true);
        }

        @Override
        public String getTaskInfo() {
            // Reports the wrapped task's info, so logs name the real work rather than the gate.
            return mTask.getTaskInfo();
        }
    }

    /**
     * Default listener of the main, cfgs and asset executors; it advances the update chain one
     * step per finished task.
     */
    private final CustomTaskListener mCustomTaskListener = (task, status, updates, result) -> {
        switch (status) {
            case UPDATES:{
                addUpdateCount(updates);
                break;
            }

            default: break;
        }

        switch (status) {
            case FINISHED: {
                // These two branches hold in every mode: UpdateTask leads to the start of the
                // check, and GetGameCfgVersionTask leads to the API version step.
                if (task instanceof UpdateTask) {
                    startCheckUpdate((UpdateTask) task);
                } else if (task instanceof GetGameCfgVersionTask) {
                    startUpdateApiVersion();
                }

                // Share-version chain, which is entered from onGetShareDataFinished rather than
                // from GetApiVersionTask.
                if (EGlobal.getInstance().isShareVersion()) {
                    if (EGlobal.getInstance().supportVer0_1_3()) {
                        if (task instanceof UpdateEffectAssetsTask) {
                            // Several asset tasks may be in flight; the next step starts only if
                            // isEmpty() holds when one finishes, so the chain moves on once rather
                            // than once per asset.
                            if (isEmpty()) {
                                startUpdateEventsCfg(EGlobal.getInstance().getCurrentPackage());
                            }
                        } else if (task instanceof UpdateEventsCfgTask) {
                            if (isEmpty()) {
                                startUpdateReskinTexCfg(EGlobal.getInstance().getCurrentPackage());
                            }
                        } else if (task instanceof UpdateReskinTextureCfgTask) {
                            startUpdateReskinSpriteAssetsAll(EGlobal.getInstance().mReskinSpriteCfg, EGlobal.getInstance().getCurrentPackage());
                        }
                    } else {
                        // Older share chain: effect assets, then events cfg, then gfilter cfg.
                        if (task instanceof UpdateEffectAssetsTask) {
                            if (isEmpty()) {
                                startUpdateEventsCfg(EGlobal.getInstance().getCurrentPackage());
                            }
                        } else if (task instanceof UpdateEventsCfgTask) {
                            startUpdateGfilterCfg(EGlobal.getInstance().getCurrentPackage());
                        }
                    }
                } else {
                    // Non-share chain with 0_1_3 support: API version, events cfg, mod cfg, effect
                    // assets, reskin texture cfg, then sprite assets.
                    if (EGlobal.getInstance().supportVer0_1_3()) {
                        if (task instanceof GetApiVersionTask) {
                            startUpdateEventsCfg(EGlobal.getInstance().getCurrentPackage());
                        } else if (task instanceof UpdateEventsCfgTask) {
                            if (isEmpty()) {
                                startUpdateModCfg(EGlobal.getInstance().getCurrentPackage());
                            }
                        } else if (task instanceof UpdateModCfgTask) {
                            UpdateModCfgTask modCfgTask = (UpdateModCfgTask) task;
                            // Kept globally so the later UpdateReskinTextureCfgTask step can start
                            // the sprite downloads.
                            EGlobal.getInstance().mReskinSpriteCfg = modCfgTask.mReskinSpriteCfg;
                            // False means no effect was queued, so no asset task will finish to
                            // trigger the reskin texture step; it is started here instead.
                            if (!startUpdateEffectAssetsAll(modCfgTask.mEffectCfg, modCfgTask.mPackage)) {
                                startUpdateReskinTexCfg(EGlobal.getInstance().getCurrentPackage());
                            }
                        } else if (task instanceof UpdateEffectAssetsTask) {
                            if (isEmpty()) {
                                startUpdateReskinTexCfg(EGlobal.getInstance().getCurrentPackage());
                            }
                        } else if (task instanceof UpdateReskinTextureCfgTask) {
                            if (EGlobal.getInstance().mReskinSpriteCfg != null && EGlobal.getInstance().mReskinSpriteCfg.images != null) {
                                startUpdateReskinSpriteAssetsAll(EGlobal.getInstance().mReskinSpriteCfg, EGlobal.getInstance().getCurrentPackage());
                            }
                        }
                    } else {
                        // Older non-share chain: API version, gfilter cfg, events cfg, effects
                        // cfg, then effect assets.
                        if (task instanceof GetApiVersionTask) {
                            startUpdateGfilterCfg(EGlobal.getInstance().getCurrentPackage());
                        } else if (task instanceof UpdateGfilterCfgTask) {
                            if (isEmpty()) {
                                startUpdateEventsCfg(EGlobal.getInstance().getCurrentPackage());
                            }
                        } else if (task instanceof UpdateEventsCfgTask) {
                            if (isEmpty()) {
                                startUpdateEffectsCfg(EGlobal.getInstance().getCurrentPackage());
                            }
                        } else if (task instanceof UpdateEffectsCfgTask) {
                            final UpdateEffectsCfgTask effectsCfgTask = (UpdateEffectsCfgTask) task;
                            startUpdateEffectAssetsAll(effectsCfgTask.mEffectCfg, effectsCfgTask.mPackage);
                        }
                    }
                }

                // Runs after every finished task, whatever its type; it returns early until all
                // three executors are idle.
                makeUpgradeFlag();
                break;
            }

            default:break;
        }
    };

    /**
     * Passed only with UpgradeTask through a FilterWrapTask, so it reacts just to the upgrade
     * ending.
     */
    private final CustomTaskListener mUpgradeListener = (task, status, updates, result) -> {
        switch (status) {
            case FINISHED: {
                onUpgradeFinished();
                break;
            }

            default: break;
        }
    };

    private final CustomTaskListener mSyncFilesListener = (task, status, updates, result) -> {
        switch (status) {
            case FINISHED: {
                onSyncFilesFinished();
                break;
            }

            default: break;
        }
    };

    private final CustomTaskListener mApplyCsidListener = (task, status, updates, result) -> {
        final ApplyCsidTask applyCsidTask = (ApplyCsidTask) task;

        switch (status) {
            case FINISHED: {
                onApplyCsidFinished(applyCsidTask.mUid, applyCsidTask.mPackage);
                break;
            }

            default: break;
        }
    };

    /**
     * Passed with GetShareDataTask; its update counts feed the same mUpdateCount as the default
     * listener.
     */
    private final CustomTaskListener mGetShareDataListener = (task, status, updates, result) -> {
        final GetShareDataTask shareDataTask = (GetShareDataTask) task;

        switch (status) {
            case UPDATES: {
                addUpdateCount(updates);
                break;
            }

            case FINISHED: {
                onGetShareDataFinished(shareDataTask.mEffectCfg, shareDataTask.mReskinSpriteCfg, shareDataTask.mPackage);
                break;
            }

            default: break;
        }
    };

    private TaskManager() {
        mainExecutor.setDefTaskListener(mCustomTaskListener);
        cfgsExecutor.setDefTaskListener(mCustomTaskListener);
        assetExecutor.setDefTaskListener(mCustomTaskListener);
    }

    public static TaskManager getInstance() {
        return sTaskManager;
    }

    public void setContext(Context ctx) {
        mContextRef = new WeakReference<>(ctx);
    }

    public void setEffectControl(EffectControlHost effectControl) {
        mEffectControl = effectControl;
    }

    /**
     * The three short overloads forward to checkUpdate(uid, token, isStart), with null for any
     * missing uid or token and false for isStart.
     */
    public void checkUpdate() {
        checkUpdate(null, null, false);
    }

    public void checkUpdate(boolean isStart) {
        checkUpdate(null, null, isStart);
    }

    public void checkUpdate(String uid, String token) {
        checkUpdate(uid, token, false);
    }

    public void checkUpdate(String uid, String token, boolean isStart) {
        // The uid is stored before any early return, so it is set even when the check is skipped.
        EGlobal.getInstance().setUid(uid);

        // isStart skips the blacklist and sync-enabled checks but not the effect-enabled check
        // below.
        if (!isStart && EGlobal.isInBlackList(EGlobal.getInstance().getCurrentPackage())) {
            return;
        }

        if (!EGlobal.getInstance().isEffectEnabled(EGlobal.getInstance().getCurrentPackage())) {
            return;
        }

        if (!isStart && !AppCfg.getInstance().enableSync()) {
            eLog.w("Sync disabled!");
            return;
        }

        // A start call with no current package falls back to a fixed default package name.
        if (isStart && TextUtils.isEmpty(EGlobal.getInstance().getCurrentPackage())) {
            EGlobal.getInstance().setCurrentPackage("com.bluestack.effectplayer");
        }

        // Share version takes its data by the stored csid; otherwise an UpdateTask is gated behind
        // the idle check.
        if (EGlobal.getInstance().isShareVersion()) {
            getShareData(EGlobal.getInstance().getCsid(), EGlobal.getInstance().getCurrentPackage(), false);
        } else {
            UpdateTask t = new UpdateTask(uid, token);
            t.setIncDelay(false);
            t.setRetryInfo(5000, 5);
            filterExecutor.start(new FilterWrapTask(t, mainExecutor), 0, 5000, 10);
        }
    }

    /**
     * An empty csid skips the share-data fetch and goes straight to saving the uid and starting a
     * check.
     */
    public void notifyServerApplyCsid(String csid, String uid, String pkg) {
        if (TextUtils.isEmpty(csid)) {
            onApplyCsidFinished(uid, pkg);
        } else {
            getShareData(csid, pkg, true);
        }
    }

    public void getShareData(String csid, String pkg, boolean isApplyCsid) {
        // The package is set even when csid is empty and nothing is queued.
        EGlobal.getInstance().setCurrentPackage(pkg);

        if (isApplyCsid) {
            EGlobal.getInstance().setCsid(csid);
            // mTmpModId is committed to the mod id later, by makeUpgradeFlag or by an
            // UPGRADE_FINISHED host call.
            EGlobal.getInstance().mTmpModId = csid;
        }

        if (!TextUtils.isEmpty(csid)) {
            // Starts a fresh counting cycle, so the flag file can be written again for this fetch.
            mUpdateCount = 0;
            mUpgradeFlagTouched = false;

            GetShareDataTask t = new GetShareDataTask();
            t.mCsid = csid;
            t.mPackage = pkg;
            // An apply request passes 0 where a routine refresh passes 50 as the first timing
            // argument.
            filterExecutor.start(new FilterWrapTask(t, mainExecutor, mGetShareDataListener), isApplyCsid ? 0 : 50, 5000, 10);
        }
    }

    /**
     * True from makeUpgradeFlag writing the flag until onUpgradeFinished removes it.
     */
    public boolean needUpgrade() {
        return getUpgradeFlag().exists();
    }

    public void startSyncFiles(String pkg) {
        SyncFilesToHostTask t = new SyncFilesToHostTask();
        t.mPackage = pkg;
        t.setIncDelay(false);
        t.setRetryInfo(2000, 5);
        filterExecutor.start(new FilterWrapTask(t, mainExecutor, mSyncFilesListener), 0, 2000, -1);
    }

    /**
     * Needs the flag file from makeUpgradeFlag; without it the call does nothing.
     */
    public void startUpgrade() {
        if (!getUpgradeFlag().exists()) {
            eLog.i("Upgrade flag not exists!");
            return;
        }

        // Returns if an UpgradeTask is already on mainExecutor, so repeated calls do not stack
        // upgrades.
        if (isUpgrading()) {
            return;
        }

        eLog.i("Upgrade started!");

        // The host is told before the task is queued, even though the gate may delay the actual
        // start.
        effectControl(EConst.HCALL_CODE_UPGRADE_STARTED, null, null);

        UpgradeTask t = new UpgradeTask();
        t.setIncDelay(false);
        t.setRetryInfo(5000, -1);
        filterExecutor.start(new FilterWrapTask(t, mainExecutor, mUpgradeListener), 0, 2000, -1);
    }

    /**
     * Not synchronized; each executor is checked in turn, so the answer can change while it runs.
     */
    public boolean isEmpty() {
        return mainExecutor.isEmpty()
                && cfgsExecutor.isEmpty()
                && assetExecutor.isEmpty();
    }

    /**
     * Looks only at mainExecutor, where FilterWrapTask places UpgradeTask.
     */
    public synchronized boolean isUpgrading() {
        return mainExecutor.hasTask(UpgradeTask.class);
    }

    private void onUpgradeFinished() {
        eLog.i("Upgrade finished!");
        // Removing the flag makes needUpgrade false and turns later startUpgrade calls into no-ops
        // until a new cycle writes it.
        EFile.remove(getUpgradeFlag());

        // On BS5 the host is told the upgrade finished; elsewhere the files are first synced to
        // the host, and onSyncFilesFinished reports back.
        if (EGlobal.isBS5()) {
            effectControl(EConst.HCALL_CODE_UPGRADE_FINISHED, "1", null);
        } else {
            startSyncFiles(EGlobal.getInstance().getCurrentPackage());
        }
    }

    private void onSyncFilesFinished() {
        eLog.i("Sync files Finished!");

        // Config is reloaded from the synced files before the host is told the sync finished.
        ConfigManager.getInstance().reload();

        EGlobal.getInstance().setSyncFiles(false);
        effectControl(EConst.HCALL_CODE_SYNC_FINISHED, EGlobal.getInstance().getUidHashed(), null);
    }

    /**
     * Persists the uid through CsUserCfg and also updates the in-memory value.
     */
    private void saveUid(String uid) {
        final CsUserCfg userCfg = new CsUserCfg();
        userCfg.uid = uid;
        userCfg.save();
        EGlobal.getInstance().setUid(uid);
    }

    private void onApplyCsidFinished(String uid, String pkg) {
        eLog.i("Apply csid Finished!");
        // The csid is cleared before the follow-up check, and isStart=true bypasses the blacklist
        // and sync-disabled checks.
        EGlobal.getInstance().setCsid(null);
        saveUid(uid);
        EGlobal.getInstance().setCurrentPackage(pkg);
        checkUpdate(uid, null, true);
    }

    private void onGetShareDataFinished(EffectCfg effectCfg, ReskinSpriteCfg spriteCfg, String pkg) {
        eLog.i("Get ShareData Finished!");
        EGlobal.getInstance().setCurrentPackage(pkg);
        // Stored for the reskin steps later in the share chain.
        EGlobal.getInstance().mReskinSpriteCfg = spriteCfg;
        // With no effect assets queued, none finishes to move the chain on to the events cfg.
        if (!startUpdateEffectAssetsAll(effectCfg, pkg)) {
            startUpdateEventsCfg(EGlobal.getInstance().getCurrentPackage());
        }
    }

    private Account getNowggAccount() {
        final AccountManager am = AccountManager.get(mContextRef.get());
        final Account[] accounts = am.getAccountsByType("now.gg");

        if (accounts.length > 0) {
            eLog.d("getNowggAccount: account found");
            return accounts[0];
        }

        return null;
    }

    /**
     * Queued by class with the default listener; its finish leads to startUpdateApiVersion.
     */
    public void startGetGameCfgVersions() {
        mainExecutor.start(GetGameCfgVersionTask.class, mCustomTaskListener);
    }

    public void startUpdateSupportedPkgs() {
        mainExecutor.start(UpdateSupportedPkgTask.class, mCustomTaskListener);
    }

    /**
     * Uses only the cfgs executor's default listener; no branch of the chain follows this task
     * type.
     */
    public void startUpdateKmmCfg(String pkg) {
        final UpdateKmmCfgTask t = new UpdateKmmCfgTask();
        t.mPackage = pkg;
        cfgsExecutor.start(t);
    }

    /**
     * uid and token are read from EGlobal when the task is queued, so they are the values
     * startCheckUpdate stored from the finished UpdateTask.
     */
    public void startUpdateEventsCfg(String pkg) {
        final UpdateEventsCfgTask t = new UpdateEventsCfgTask();
        t.mPackage = pkg;
        t.mVersion = "";
        t.mUid = EGlobal.getInstance().getUid();
        t.mToken = EGlobal.getInstance().getToken();
        cfgsExecutor.start(t);
    }

    public void startUpdateModCfg(String pkg) {
        final UpdateModCfgTask t = new UpdateModCfgTask();
        t.mPackage = pkg;
        t.mVersion = "";
        t.mUid = EGlobal.getInstance().getUid();
        t.mToken = EGlobal.getInstance().getToken();
        cfgsExecutor.start(t);
    }

    public void startUpdateEffectsCfg(String pkg) {
        final UpdateEffectsCfgTask t = new UpdateEffectsCfgTask();
        t.mPackage = pkg;
        t.mVersion = "";
        t.mUid = EGlobal.getInstance().getUid();
        t.mToken = EGlobal.getInstance().getToken();
        cfgsExecutor.start(t);
    }

    public void startUpdateReskinTexCfg(String pkg) {
        final UpdateReskinTextureCfgTask t = new UpdateReskinTextureCfgTask();
        t.mPackage = pkg;
        t.mVersion = "";
        t.mUid = EGlobal.getInstance().getUid();
        t.mToken = EGlobal.getInstance().getToken();
        cfgsExecutor.start(t);
    }

    public void startUpdateReskinSpriteCfg(String pkg) {
        final UpdateReskinSpriteCfgTask t = new UpdateReskinSpriteCfgTask();
        t.mPackage = pkg;
        t.mVersion = "";
        t.mUid = EGlobal.getInstance().getUid();
        t.mToken = EGlobal.getInstance().getToken();
        cfgsExecutor.start(t);
    }

    public void startUpdateEffectAssets(Effect effect) {
        // A null effect is ignored, which lets callers pass map lookups without checking them.
        if (effect == null) {
            return;
        }

        final UpdateEffectAssetsTask t = new UpdateEffectAssetsTask();
        t.mEffect = effect;
        assetExecutor.start(t, 10, 10000, 5);
    }

    /**
     * Queues asset downloads for every selected effect and returns whether any were queued;
     * callers use false to start the next step themselves.
     */
    public boolean startUpdateEffectAssetsAll(EffectCfg effectCfg, String pkg) {
        final List<Effect> effects = new ArrayList<>();

        for (EffectWrapper wrapper : effectCfg.wrapperMap.values()) {
            // With sync-uid, every candidate of each wrapper is taken; otherwise only the ids in
            // activeList.
            if (EGlobal.getInstance().isSyncUid()) {
                for (Effect effect : wrapper.candidateMap.values()) {
                    effects.add(effect);
                }
            } else {
                // Ids with no candidate are skipped: activeList [a, b] with candidates {a, c}
                // queues only a. A repeated id queues its effect twice.
                for (String effectId : wrapper.activeList) {
                    final Effect effect = wrapper.candidateMap.get(effectId);
                    if (effect == null) {
                        continue;
                    }
                    effects.add(effect);
                }
            }
        }

        for (Effect effect : effects) {
            // When the cfg is marked as updated, each effect is saved for the package before its
            // asset task is queued.
            if (effectCfg.mUpdated) {
                effect.save(pkg, true);
            }
            startUpdateEffectAssets(effect);
        }

        return !effects.isEmpty();
    }

    public void startUpdateReskinSpriteAssets(ReskinSprite sprite) {
        if (sprite == null) {
            return;
        }

        final UpdateReskinSpriteAssetsTask t = new UpdateReskinSpriteAssetsTask();
        t.mReskinSprite = sprite;
        assetExecutor.start(t, 10, 10000, 5);
    }

    /**
     * Returns true when images holds at least one sprite, each queued through
     * startUpdateReskinSpriteAssets; a null or empty list queues nothing and gives false.
     */
    public boolean startUpdateReskinSpriteAssetsAll(ReskinSpriteCfg spriteCfg, String pkg) {
        if (spriteCfg.images != null && spriteCfg.images.size() > 0) {
            for (ReskinSprite sprite : spriteCfg.images) {
                startUpdateReskinSpriteAssets(sprite);
            }

            return true;
        }

        return false;
    }

    public void startUpdateGfilterCfg(String pkg) {
        final UpdateGfilterCfgTask t = new UpdateGfilterCfgTask();
        t.mPackage = pkg;
        t.mVersion = "";
        t.mUid = EGlobal.getInstance().getUid();
        t.mToken = EGlobal.getInstance().getToken();
        cfgsExecutor.start(t);
    }

    /**
     * Zero or negative counts are ignored; the method shares this object's lock with
     * makeUpgradeFlag.
     */
    private synchronized void addUpdateCount(int updates) {
        if (updates > 0) {
            mUpdateCount += updates;
        }
    }

    /**
     * Ends a cycle once all work executors are idle; while any is busy it returns and waits for a
     * later finished task.
     */
    private synchronized void makeUpgradeFlag() {
        if (!isEmpty()) {
            return;
        }

        // mUpgradeFlagTouched becomes true only on the write path below, so the other branches can
        // run again on each later idle finish.
        if (!mUpgradeFlagTouched) {
            eLog.i("Has [%s] udpates", mUpdateCount);

            if (mUpdateCount > 0) {
                // The file holds the count as text, for example "5" after five updates.
                EFile.writeToFile(getUpgradeFlag(), String.valueOf(mUpdateCount));
                mUpgradeFlagTouched = true;

                // On BS5 the host is told new assets exist and decides when to upgrade; elsewhere
                // the upgrade starts at once.
                if (EGlobal.isBS5()) {
                    EGlobal.getInstance().setNotifyHostReload(false);
                    effectControl(EConst.HCALL_CODE_HAS_NEW_ASSETS, null, null);
                } else {
                    startUpgrade();
                }
            } else if (EGlobal.isBS5() && EGlobal.getInstance().needNotifyHostReload()) {
                EGlobal.getInstance().setNotifyHostReload(false);
                effectControl(EConst.HCALL_CODE_UPGRADE_FINISHED, null, null);
            } else {
                // With no updates and no host notice, the pending mod id is committed directly.
                EGlobal.getInstance().setModId(EGlobal.getInstance().mTmpModId);
            }

            // Runs after any of the branches above, so a pending sync starts even when there were
            // no updates.
            if (!EGlobal.isBS5() && EGlobal.getInstance().syncFiles()) {
                startSyncFiles(EGlobal.getInstance().getCurrentPackage());
            }
        }
    }

    /**
     * Flag file named cs_upgraded under the cs root; its existence is the upgrade signal.
     */
    private EPath getUpgradeFlag() {
        return EGlobal.getCsRoot().append("cs_upgraded");
    }

    private void effectControl(int code, String name, String data) {
        // Without a host nothing happens, including the mod-id commit below.
        if (null == mEffectControl) {
            return;
        }

        eLog.i("effectControl code [%d] name [%s]", code, name != null ? name : "null");

        // UPGRADE_FINISHED commits the pending mod id before the host hears of it.
        if (code == EConst.HCALL_CODE_UPGRADE_FINISHED) {
            EGlobal.getInstance().setModId(EGlobal.getInstance().mTmpModId);
        }

        mEffectControl.effectControl(code, name, data);
    }

    /**
     * Starts a counting cycle once UpdateTask finishes, storing its uid and token for the cfg
     * tasks queued later.
     */
    private void startCheckUpdate(UpdateTask task) {
        mUpdateCount = 0;
        mUpgradeFlagTouched = false;

        EGlobal.getInstance().setUid(task.mUid);
        EGlobal.getInstance().setToken(task.mToken);

        eLog.i("Check update...");
        eLog.i("uid:%s", task.mUid);

        // With sync-uid only the supported packages are updated, and no chain step follows that
        // task; otherwise the game cfg version chain starts.
        if (EGlobal.getInstance().isSyncUid()) {
            startUpdateSupportedPkgs();
        } else {
            startGetGameCfgVersions();
        }
    }

    /**
     * Its finish starts the events or gfilter cfg step for non-share mode.
     */
    private void startUpdateApiVersion() {
        mainExecutor.start(GetApiVersionTask.class, mCustomTaskListener);
    }
}
