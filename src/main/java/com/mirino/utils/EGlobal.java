/*
 * A process-wide singleton holding the runtime state shared by the player: the user id and token,
 * the current package and its per-package mod and share ids, update configs, API version and
 * per-package effect switches. It also turns a folder, subdirectory and file name into an EPath
 * under the content root. The layout is picked by EUserType, which depends on the uid and the
 * current package's csid. The constructor loads the content root and the user and API configs when
 * the class is first used, but the update configs load only when init() is called. Most
 * per-package calls read mCurrentPackage, so setCurrentPackage must come first.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirino.beans.ApiVerCfg;
import com.mirino.beans.CsCfg;
import com.mirino.beans.CsGames;
import com.mirino.beans.CsUserCfg;
import com.mirino.beans.ModCfg;
import com.mirino.beans.ReskinSpriteCfg;
import com.mirino.beans.UpdateCfg;
import com.mirino.beans.UpdateItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class EGlobal {

    /**
     * getUid falls back to DEF_UID when no user id is stored. A uid equal to SYNC_UID makes
     * getUserType choose the DEF layout.
     */
    public final static String DEF_UID = "XCS_DEF_P31R9AT7";
    public final static String SYNC_UID = "BS5_CS_SYNC_P31R9AT7";

    public final static int IMAGE_HEIGHT_BASE = 720;

    private static final ELog eLog = new ELog(EGlobal.class);
    /**
     * isInBlackList matches these names exactly, so a subpackage or differently cased name does
     * not match.
     */
    private static final String[] PKG_BLACK_LIST = {"com.mirino.launcher"
    , "com.mirino.settings"
    ,"com.mirino.filemanager"
    ,"com.mirino.gamecenter"
    ,"com.mirino.effectplayer"
    ,"com.mirino.appmart"
    ,"now.gg.player"

            , "com.android.systemui"
            , "com.android.chrome"
            , "com.android.vending"
            , "com.android.settings"
            ,"com.android.packageinstaller"
    };

    /**
     * Held weakly so this class does not keep the context alive. setContext must run before
     * startService or getLocale, because sContextRef stays null until then.
     */
    private static WeakReference<Context> sContextRef;
    /**
     * sIsBS5 and sCsRoot are set only by the constructor, during static initialization. Giving
     * either an initializer would make that initializer run after the constructor and overwrite
     * the value.
     */
    private static boolean sIsBS5;
    private static EPath sCsRoot;

    /**
     * Static fields initialize in textual order, so eLog (declared above) already exists when this
     * constructor logs. Moving this line above eLog would leave eLog null inside the constructor.
     */
    private final static EGlobal sGlobal = new EGlobal();

    private final CsCfg mCsCfg = new CsCfg();
    private final CsUserCfg mUserCfg = new CsUserCfg();
    private final UpdateCfg mUpdateCfg = new UpdateCfg();
    /**
     * The user-scoped update config. setUid reloads it when the uid changes, and the clear*
     * methods update its timestamps.
     */
    private final UpdateCfg mUpdateCfgUser = new UpdateCfg(true);
    private boolean mSyncFiles = false;
    /**
     * Raised by setUid and setCsid when the identity changes. Nothing here lowers it; it stays
     * true until setNotifyHostReload(false).
     */
    private boolean mNotifyHostReload = false;

    private ApiVerCfg mApiVerCfg = new ApiVerCfg();


    private CsGames mCsGames;
    private static boolean sCanShowOverlays = false;

    public static void setContext(Context context) { sContextRef = new WeakReference<>(context);}
    /**
     * Does nothing if the context has already been collected.
     */
    public static void startService(Intent intent) { if (sContextRef.get() == null) { return; } sContextRef.get().startService(intent);}
    /**
     * Builds an explicit intent with a fixed action, a target package and the command int under
     * the "Command" extra, ready to pass to startService.
     */
    public static Intent getCmdIntent(int command) {
        Intent intent = new Intent("com.mirino.CLOUD_COMMAND_SERVICE");
        intent.setPackage("com.mirino.CmdProcessor");
        intent.putExtra("Command", command);
        return intent;
    }


    public static EGlobal getInstance() {
        return sGlobal;
    }

    /**
     * Linear, case-sensitive scan. pkg must be non-null because equals is called on it.
     */
    public static boolean isInBlackList(String pkg) {
        for (int i = 0; i < PKG_BLACK_LIST.length; i++) {
            if (pkg.equals(PKG_BLACK_LIST[i])) {
                return true;
            }
        }
        return false;
    }

    public static void setCanShowOverlays(boolean can) {
        sCanShowOverlays = can;
    }
    public static boolean canShowOverlays() {
        return sCanShowOverlays;
    }


    public static boolean isBS5() {
        return sIsBS5;
    }

    /**
     * Returns a clone so callers that append, such as getPath, work on their own EPath rather than
     * on sCsRoot.
     */
    public static EPath getCsRoot() {
        return sCsRoot.clone();
    }

    /**
     * Each root getter appends one fixed folder to a fresh root copy, for example root/CsUsers.
     */
    public static EPath getCsUserRoot() {
        return getCsRoot().append("CsUsers");
    }

    public static EPath getEffectRoot() {
        return getCsRoot().append("Effects");
    }

    public static EPath getReskinRoot() {
        return getCsRoot().append("Tmap");
    }
    public static EPath getShareRoot() {
        return getCsRoot().append("Share");
    }


    public static EPath getGfilterRoot() {
        return getCsRoot().append("Gfilter");
    }

    public static EPath getInputMapperRoot() {
        return getCsRoot().append("InputMapper");
    }

    public static EPath getSettingRoot() {
        return getCsRoot().append("EffectSetting");
    }
    private static boolean sIsShareVersion;
    private String mCurrentPackage;
    private String mApiVersion;

    public String mTmpModId;
    public ReskinSpriteCfg mReskinSpriteCfg;

    /**
     * Holds only packages switched explicitly. A package with no entry counts as enabled.
     */
    private Map<String,Boolean> mEffectEnabledPkgs;

    public synchronized String getCurrentPackage() {
        return mCurrentPackage;
    }

    public synchronized void setCurrentPackage(String currentPackage) {
        mCurrentPackage = currentPackage;
    }

    /**
     * Keyed by mCurrentPackage; each ModCfg carries that package's mod id and csid.
     */
    private Map<String, ModCfg> mModCfgMap;// the application setting for the each packagename


    /**
     * EPath.getCsRoot fills the new EPath and returns the platform flag, which isBS5 reports. The
     * stored API version is adopted only if mApiVerCfg supports 0.1.3; otherwise it stays "".
     */
    private EGlobal() {
        mCsGames=new CsGames();

        mEffectEnabledPkgs = new HashMap<String,Boolean>();

        mModCfgMap=new HashMap<String,ModCfg>();

        sIsBS5 = EPath.getCsRoot(sCsRoot = new EPath());
        eLog.i("On [%s], CsRoot [%s]", isBS5() ? "BS5" : "NowGG", sCsRoot.toString());
        mCurrentPackage = "";
        mApiVersion = "";

        mCsCfg.load();
        mUserCfg.load();
        mApiVerCfg.load();
        if(mApiVerCfg.supportVer0_1_3()) {
            mApiVersion= mApiVerCfg.mApiVersion;
        }
    }


    public CsCfg getCsCfg() {
        return mCsCfg;
    }

    /**
     * Call once after getInstance; without it both update configs stay unloaded.
     */
    public void init() {
        mUpdateCfg.load();
        mUpdateCfgUser.load();
    }

    /**
     * Creates the ModCfg on first use for the current package. Before setCurrentPackage is called,
     * the entry goes under "" (the constructor's default).
     */
    public void setModId(String modId) {
        ModCfg cfg = mModCfgMap.get(mCurrentPackage);
        if (cfg != null) {
            cfg.setModId(modId);
        } else {
            cfg=new ModCfg();
            cfg.setModId(modId);
        }
        mModCfgMap.put(mCurrentPackage,cfg);
    }

    /**
     * Returns null when the current package has no ModCfg yet.
     */
    public String getModId() {
        ModCfg cfg = mModCfgMap.get(mCurrentPackage);
        if (cfg != null) {
            return cfg.getModId();
        }
        return null;
    }

    public boolean isSyncUid() {
        return Objects.equals(EGlobal.SYNC_UID,getUid());
    }
    /**
     * Share mode is per package: it holds only while the current package's csid is non-empty.
     */
    public boolean isShareVersion() {
        return !(TextUtils.isEmpty(getCsid()));
    }
    /**
     * For example, csid "abc_m" gives true and "abc" gives false.
     */
    public boolean isModVersion() {
        return isShareVersion() && getCsid().endsWith("_m");
    }

    /**
     * A null or empty stored uid becomes DEF_UID, so this never returns empty.
     */
    public String getUid() {
        if (TextUtils.isEmpty(mUserCfg.uid)) {
            return DEF_UID;
        }
        return mUserCfg.uid;
    }

    /**
     * Only a stored value equal to DEF_UID maps to "". A null or empty stored uid is returned as
     * it is.
     */
    public String getRealUid() {
        if (DEF_UID.equals(mUserCfg.uid)) {
            return "";
        }
        return mUserCfg.uid;
    }

    /**
     * MD5 of getUid(), so with no user this hashes DEF_UID. getPath uses the result as the
     * per-user folder under CsUsers.
     */
    public String getUidHashed() {
        return HashUtil.getMD5(getUid());
    }

    public String getCsid() {
        ModCfg cfg = mModCfgMap.get(mCurrentPackage);
        if (cfg != null) {
            return cfg.getCsId();
        }
        return null;
    }

    /**
     * The reload flag rises only for a non-null csid that differs from the current one. A null
     * csid is still stored, which ends share mode without raising the flag.
     */
    public void setCsid(String csid){
        if(csid != null && !csid.equals(getCsid())) {
            setNotifyHostReload(true);
        }
        ModCfg cfg = mModCfgMap.get(mCurrentPackage);
        if (cfg != null) {
            cfg.setCsId(csid);
        } else {
            cfg=new ModCfg();
            cfg.setCsId(csid);
        }
        mModCfgMap.put(mCurrentPackage,cfg);
    }

    public String getToken() {
        return mUserCfg.token;
    }

    /**
     * Empty or unchanged uids are ignored. On a real change the flag is raised, the uid is stored,
     * and the user update config is reloaded.
     */
    public void setUid(String uid) {
        if (!Objects.equals(mUserCfg.uid, uid) && !TextUtils.isEmpty(uid)) {
            setNotifyHostReload(true);
            mUserCfg.uid = uid;
            mUpdateCfgUser.reload();
        }
    }

    /**
     * Empty tokens are ignored, so this method cannot clear a token.
     */
    public void setToken(String token) {
        if (TextUtils.isEmpty(token)) { return; }
        mUserCfg.token = token;
    }

    public void setSyncFiles(boolean syncFiles) {
        mSyncFiles = syncFiles;
    }

    public boolean syncFiles() {
        return mSyncFiles;
    }


    public EPath getKmmCfgPath(String KmmId,boolean onlyInUserPath) {
        EUserType userType = onlyInUserPath ? EUserType.DEF : EUserType.NONE;
        return getPath("InputMapper", null, KmmId + ".cfg", userType);
    }

    /**
     * true forces the DEF layout, so e.g. effectId "e1" resolves to
     * root/Effects/UserFiles/e1/events.cfg.
     */
    public EPath getEventCfgPath(String effectId,boolean onlyInUserPath) {
        return getPath("Effects", effectId, "events.cfg", onlyInUserPath?EUserType.DEF:EUserType.NONE);
    }

    /**
     * The boolean overload maps true to getUserType(), so this file can land in the DEF, SHARE or
     * XCS layout. By contrast, events.cfg above always uses DEF.
     */
    public EPath getEventDataPath(String effectId,boolean onlyInUserPath) {
        return getPath("Effects", effectId, "event_data.cfg", onlyInUserPath);
    }

    public EPath getReskinTextureCfgPath(String reskinId,boolean onlyInUserPath) {
        return getPath("Tmap", reskinId, "texturemap.cfg", onlyInUserPath?EUserType.DEF:EUserType.NONE);
    }
    public EPath getReskinSpriteCfgPath(String reskinId,boolean onlyInUserPath) {
        return getPath("Tmap", reskinId, "spritemap.cfg", onlyInUserPath);
    }

    public EPath getEffectCfgPath(String effectId,boolean onlyInUserPath) {
        return getPath("Effects", effectId, "effects.cfg", onlyInUserPath);
    }

    /**
     * Always the DEF layout; there is no user-only switch here.
     */
    public EPath getEffectResInitPath(String effectId) {
        return getPath("Effects", effectId, "cs_init", EUserType.DEF);
    }

    /**
     * resFullName is nested under Resources, and the result goes into getPath's fileName slot with
     * no subdirectory.
     */
    public EPath getEffectResPath(String resFullName,boolean onlyInUserPath) {
        EPath resPath = new EPath("Resources").append(resFullName);
        EUserType userType = onlyInUserPath ? EUserType.DEF : EUserType.NONE;
        return getPath("Effects", null, resPath.toString(), userType);
    }
    public EPath getReskinSpriteResPath(String resFullName,boolean onlyInUserPath) {
        EPath resPath = new EPath("Resources").append(resFullName);
        EUserType userType = onlyInUserPath ? EUserType.DEF : EUserType.NONE;
        return getPath("Tmap", null, resPath.toString(), userType);
    }

    /**
     * Uses XCS rather than DEF, and getPath turns XCS into the Share layout while a csid is set.
     */
    public EPath getEffectDescCfgPath(String effectId, String resName, boolean onlyInUserPath) {
        EPath descPath = new EPath("Resources");
        descPath.append(resName).append("desc.cfg");
        EUserType userType = onlyInUserPath ? EUserType.XCS : EUserType.NONE;
        return getPath("Effects", effectId, descPath.toString(), userType);
    }

    public EPath getGfilterCfgPath(String gfilterId, String filterSuffix, boolean onlyInUserPath) {
        return getPath("Gfilter", null, gfilterId + filterSuffix, onlyInUserPath);
    }

    /**
     * With a null folder, cs_update.cfg sits directly under the chosen layout's base.
     */
    public EPath getUpdateCfgPath(boolean onlyInUserPath) {
        return getPath(null, null, "cs_update.cfg", onlyInUserPath?EUserType.XCS:EUserType.NONE);
    }
    /**
     * Lookup order is XCS (the user's or share folder), then DEF, then NONE. The NONE path is
     * returned even if missing, so callers must still check exists().
     */
    public EPath findPath(String folder, String filePath, String fileName) {
        EPath pathXCS = getPath(folder, filePath, fileName, EUserType.XCS);
        if (pathXCS.exists()) {
            return pathXCS;
        }

        EPath pathDEF = getPath(folder, filePath, fileName, EUserType.DEF);
        if (pathDEF.exists()) {
            return pathDEF;
        }

        return getPath(folder, filePath, fileName, EUserType.NONE);
    }
    /**
     * true defers to getUserType(); false uses the plain NONE layout.
     */
    public EPath getPath(String folder, String filePath, String fileName, boolean onlyInUserPath)
    {
        return getPath(folder, filePath, fileName, onlyInUserPath?getUserType():EUserType.NONE);
    }
    /**
     * DEF gives folder/UserFiles, XCS gives CsUsers/<uid hash>/folder (or Share/<csid>/folder in
     * share mode), and SHARE always gives Share/<csid>/folder.
     */
    public enum EUserType {
        NONE,//使用非用户目录
        DEF,
        XCS,
        SHARE
        ;
    }
    /**
     * && binds tighter than ||, so the second branch is SHARE, or XCS while a csid is set.
     * Example: folder "Effects", filePath "e1", fileName "effects.cfg" with XCS and no csid gives
     * root/CsUsers/<md5>/Effects/e1/effects.cfg.
     */
    public EPath getPath(String folder, String filePath, String fileName, EUserType userType) {
        EPath path = getCsRoot();
        if(userType==EUserType.DEF) {
            path.append(folder).append("UserFiles");
        } else if(userType==EUserType.SHARE || isShareVersion() && userType==EUserType.XCS) {
            path.append("Share").append(getCsid()).append(folder);
        } else if (userType == EUserType.XCS) {
            path.append("CsUsers").append(getUidHashed()).append(folder);
        } else {
            path.append(folder);
        }

        return path.append(filePath).append(fileName);
    }
    /**
     * The sync uid takes priority: a sync user with a csid set still gets DEF, not SHARE.
     */
    public EUserType getUserType()
    {
        if(isSyncUid()) {
            return  EUserType.DEF;
        }
        else if(isShareVersion()) {
            return EUserType.SHARE;
        }
        else {
            return   EUserType.XCS;
        }
    }

    /**
     * Checks the plain NONE location first, then the location chosen by the current user type.
     */
    public boolean isValidEffectRes(String resFullName) {
        if (isValidEffectResDir(getEffectResPath(resFullName, false))) {
            return true;
        }
        if (isValidEffectResDir(getEffectResPath(resFullName, true))) {
            return true;
        }
        return false;
    }
    /**
     * A download.zip inside the directory makes it invalid even when images exist. Otherwise it
     * needs an image.gif or an image entry.
     */
    public boolean isValidEffectResDir(EPath resitemDir) {
        if (!resitemDir.exists()) {
            return false;
        }
        EPath dlFile = resitemDir.clone().append("download.zip");
        if (dlFile.exists()) {
            return false;
        }

        EPath gifFile = resitemDir.clone().append("image.gif");
        EPath pngDir = resitemDir.clone().append("image");
        if (gifFile.exists() || pngDir.exists()) {
            return true;
        }

        return false;
    }

    public boolean isValidReskinSpriteRes(String resFullName) {
        if (isValidReskinSpriteResDir(getReskinSpriteResPath(resFullName, false))) {
            return true;
        }
        if (isValidReskinSpriteResDir(getReskinSpriteResPath(resFullName, true))) {
            return true;
        }
        return false;
    }
    /**
     * The sprite entry must be a regular file; a directory named sprite fails.
     */
    public boolean isValidReskinSpriteResDir(EPath resItemDir) {
        if (!resItemDir.exists()) {
            return false;
        }
        EPath resSpritePath = resItemDir.clone().append("sprite");
        if(!resSpritePath.exists()) {
            return false;
        }
        if(resSpritePath.getFile().isFile() ) {
            return true;
        }

        return false;
    }

    public UpdateCfg getUpdateCfg() {
        return mUpdateCfg;
    }
    public UpdateCfg getUpdateCfgUser() {
        return mUpdateCfgUser;
    }
    public boolean needNotifyHostReload() {
        return mNotifyHostReload;
    }
    public void setNotifyHostReload(boolean notifyHostReload) {
        mNotifyHostReload = notifyHostReload;
    }

    public final CsGames getCsGames() {
        return mCsGames;
    }


    /**
     * Gives the locale's name in its own language, e.g. "English (United States)" for en_US, or ""
     * once the context has been collected.
     */
    public String getLocale() {
        if (sContextRef.get() == null) { return ""; }
        Locale cur = sContextRef.get().getResources().getConfiguration().locale;
        return cur.getDisplayName(cur);
    }

    /**
     * A package never set gives true, while one set to false gives false.
     */
    public boolean isEffectEnabled(String pkg) {
        boolean enable = !mEffectEnabledPkgs.containsKey(pkg)||mEffectEnabledPkgs.get(pkg);
        eLog.d("isEffectEnabled:" + enable);
        return enable;
    }
    public void setEffectEnabled(String pkg,boolean enable) {
        mEffectEnabledPkgs.put(pkg,enable);
    }

    public String getApiVersion() {
        return mApiVersion;
    }

    /**
     * Updates memory and persists immediately, so the constructor reads the new value on the next
     * start.
     */
    public void setApiVersion(String version) {
        mApiVersion = version;
        mApiVerCfg.mApiVersion = version;
        mApiVerCfg.save();
    }
    public boolean supportVer0_1_3() {return mApiVerCfg.supportVer0_1_3();}


    /**
     * Empties the user-layout effects.cfg if present, regardless of the result. Returns true only
     * when the "EffectsCfg_<id>" update item had a nonzero timestamp, which is then replaced by
     * the clear timestamp.
     */
    public boolean clearEffect(String effectId) {
        EPath effectFile = EGlobal.getInstance().getEffectCfgPath(effectId, true);
        if (effectFile.exists()) {
            EFile.clear(effectFile);
        }
        String id = "EffectsCfg_"+effectId;
        UpdateItem item = EGlobal.getInstance().getUpdateCfgUser().getItem(id);
        if (item.UpdateTimestamp != 0) {
            EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(item, EConst.DEFAULT_CLEAR_TIMESTAMP);
            return true;
        }
        return false;
    }
    /**
     * Same pattern as clearEffect, using the ".filter" file and the "GfilterCfg_" item id.
     */
    public boolean clearFilter(String filterId) {
        EPath filterFile = EGlobal.getInstance().getGfilterCfgPath(filterId, ".filter", true);
        if (filterFile.exists()) {
            EFile.clear(filterFile);
        }
        String id = "GfilterCfg_"+filterId;
        UpdateItem item = EGlobal.getInstance().getUpdateCfgUser().getItem(id);
        if (item.UpdateTimestamp != 0) {
            EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(item, EConst.DEFAULT_CLEAR_TIMESTAMP);
            return true;
        }
        return false;
    }

    /**
     * Same pattern for the sprite map, using the "ReskinSpriteCfg_" item id.
     */
    public boolean clearReskin(String reskinId) {
        EPath spriteMapFile = EGlobal.getInstance().getReskinSpriteCfgPath(reskinId, true);
        if (spriteMapFile.exists()) {
            EFile.clear(spriteMapFile);
        }
        String id = "ReskinSpriteCfg_"+reskinId;
        UpdateItem item = EGlobal.getInstance().getUpdateCfgUser().getItem(id);

        if (item.UpdateTimestamp != 0) {
            EGlobal.getInstance().getUpdateCfgUser().updateTimestamp(item, EConst.DEFAULT_CLEAR_TIMESTAMP);
            return true;
        }
        return false;
    }
}
