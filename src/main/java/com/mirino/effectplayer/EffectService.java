/*
 * Runs as an Android service that turns intents into effect commands. onStartCommand reads the
 * integer code extra, drops requests during an upgrade, collapses a still-queued command with the
 * same code and queues the intent on a worker thread. The worker callback posts overlay, player
 * and editor work to the main thread and runs the update, upgrade, sync and csid work itself. One
 * EffectOverlay is shared by the player and the lazily made editor. onCreate also picks the host
 * control and starts the first upgrade and update checks.
 */
package com.mirino.effectplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.mirino.beans.Effect;
import com.mirino.editor.EffectEditor;
import com.mirino.os.BstHostCallManager;
import com.mirino.players.EffectPlayer;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.EUtil;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Service to play effects
 */
public class EffectService extends Service
    implements EffectPlayer.OnPlayListener {
    private static final ELog eLog = new ELog(EffectService.class);
    /**
     * Values of the intent's code extra; 0 means no command.
     */
    private static final int PROTOCOL_CODE_PLAY = 1;
    private static final int PROTOCOL_CODE_STOP = 2;
    private static final int PROTOCOL_CODE_PREVIEW_PLAY = 3;
    private static final int PROTOCOL_CODE_PREVIEW_STOP = 4;
    private static final int PROTOCOL_CODE_RELOAD = 5;
    private static final int PROTOCOL_CODE_EDIT = 6;
    private static final int PROTOCOL_CODE_EDIT_PLAY = 7;
    private static final int PROTOCOL_CODE_EDIT_SAVE = 8;
    private static final int PROTOCOL_CODE_CTRL_SETBG = 9;
    private static final int PROTOCOL_CODE_CTRL_UPDATE_CHECK = 10;
    private static final int PROTOCOL_CODE_CTRL_UPDATE_OLINE = 11;
    private static final int PROTOCOL_CODE_CTRL_CSID_APPLY = 12;
    private static final int PROTOCOL_CODE_CTRL_SHARE_DATA = 13;
    /**
     * The host's reply to a file send, which releases SyncManager.send.
     */
    private static final int PROTOCOL_CODE_CTRL_SEND_FINISH = 50;
    // Work handler thread to process cmd
    private Handler mWorkHandler;
    private Handler mMainHandler;
    private EffectOverlay mOverlay;
    private EffectPlayer mPlayer;
    private EffectEditor mEffectEditor;

    /**
     * Runs on the worker thread. Overlay, player and editor calls are posted to the main handler,
     * while the update, upgrade, sync and csid cases run here.
     */
    private final Handler.Callback mWorkHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int code = msg.what;
            Intent intent = (Intent) msg.obj;
            switch (code) {
            case 0:
                // No code, nothing to do
                break;
            case PROTOCOL_CODE_PLAY:
                mMainHandler.post(() -> startPlay(intent));
                break;
            case PROTOCOL_CODE_STOP:
                mMainHandler.post(() -> stopPlay());
                break;
            case PROTOCOL_CODE_PREVIEW_PLAY:
                mMainHandler.post(() -> previewPlay(intent));
                break;
            case PROTOCOL_CODE_PREVIEW_STOP:
                mMainHandler.post(() -> previewStop());
                break;
            case PROTOCOL_CODE_RELOAD:
                mMainHandler.post(() -> reload(intent));
                break;
            case PROTOCOL_CODE_EDIT:
                // The editor is built once and reused; enterEdit ends any open edit session before
                // showing the editor view.
                mMainHandler.post(() -> {
                    if (mEffectEditor == null) {
                        mEffectEditor = new EffectEditor(EffectService.this, mOverlay, mPlayer);
                    }
                    mOverlay.enterEdit(mEffectEditor.getView());
                    mEffectEditor.refresh();
                });
                break;
            case PROTOCOL_CODE_EDIT_PLAY:
                // Leaves edit mode without saving.
                mMainHandler.post(() -> {
                    if (mEffectEditor != null) {
                        mOverlay.leaveEdit();
                    }
                });
                break;
            case PROTOCOL_CODE_EDIT_SAVE:
                // Saves only while an edit session is open, closing the edit windows before
                // saving.
                mMainHandler.post(() -> {
                    if (mEffectEditor != null && mOverlay.isEditing()) {
                        mOverlay.leaveEdit();
                        mEffectEditor.saveEdit();
                    }
                });
                break;
            case PROTOCOL_CODE_CTRL_SETBG:
                mMainHandler.post(() -> setBackground(intent));
                break;
            case PROTOCOL_CODE_CTRL_UPDATE_CHECK:
                checkUpdate(intent);
                break;
            case PROTOCOL_CODE_CTRL_UPDATE_OLINE:
                TaskManager.getInstance().startUpgrade();
                break;
            case PROTOCOL_CODE_CTRL_SEND_FINISH:
                // Releases the wait in SyncManager.send; the reply code defaults to 0 when
                // missing.
                SyncManager.getInstance().onSend(intent.getIntExtra("returnCode", 0));
                break;
            case PROTOCOL_CODE_CTRL_CSID_APPLY:
                onApplyCsid(intent);
                break;
            case PROTOCOL_CODE_CTRL_SHARE_DATA:
                onGetShareData(intent);
                break;
            default:
                eLog.w("Ignore invalid code:%d", code);
                break;
            }
            return true;
        }
    };

    /**
     * Sets up EGlobal before onCreate, which then gives it the application context.
     */
    public EffectService() {
        EGlobal.getInstance().init();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EGlobal.setContext(getApplicationContext());
        // Without overlay permission, an activity is started to ask for it, and the rest of the
        // setup goes on either way. NEW_TASK is needed to start an activity from a service.
        if (Settings.canDrawOverlays(getApplicationContext())) {
            EGlobal.setCanShowOverlays(true);
        } else {
            EGlobal.setCanShowOverlays(false);
            Intent intent = new Intent(this, RequestShowOverlaysActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        HandlerThread thread = new HandlerThread("effect_service_worker");
        thread.start();
        mWorkHandler = new Handler(thread.getLooper(), mWorkHandlerCallback);
        mMainHandler = new Handler(getMainLooper());
        mOverlay = new EffectOverlay(this);
        mPlayer = new EffectPlayer(this, mOverlay);

        TaskManager tm = TaskManager.getInstance();
        tm.setContext(getApplicationContext());
        tm.startGetGameCfgVersions();
        // The host is chosen once. BS5 uses the bsthostcall system service and still passes it on
        // when it is null, only logging the error. Other hosts get the intent-based control and
        // the logo.
        if (EGlobal.isBS5()) {
            BstHostCallManager hcm = (BstHostCallManager) getSystemService(
                        "bsthostcall");
            if (hcm == null) {
                eLog.e("Fatal error: HostCallManger is null!");
            }
            tm.setEffectControl(new EffectControlBS5(hcm));
        } else {
            tm.setEffectControl(new EffectControlNowGG());
            // Actually for gg host
            mOverlay.showCsLogo();
        }
        tm.startUpgrade();
        tm.checkUpdate(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts the sticky service, and such a call
        // carries no command.
        if (intent == null) {
            return START_STICKY;
        }

        int code = intent.getIntExtra("code", 0);
        EUtil.dumpIntent(intent, eLog);

        if (TaskManager.getInstance().isUpgrading()) {
            // don't handle when upgrading
            eLog.w("Ignore gcall code [%s] when upgrading!", code);
            return START_STICKY;
        }

        // Only the newest of close duplicate commands runs. For example, with two preview requests
        // 20 ms apart, only the second stays queued, because the first is still waiting out its 40
        // ms delay.
        if (mWorkHandler.hasMessages(code)) {
            // If equal code, remove pending message
            mWorkHandler.removeMessages(code);
        }

        if (code == 0 && intent.hasExtra("now_csid")) {
            // Requests without a code but with a csid extra are csid apply requests
            code = PROTOCOL_CODE_CTRL_CSID_APPLY;
        }

        Message msg = mWorkHandler.obtainMessage(code, 0, 0, intent);
        // Preview waits 40 ms and edit 100 ms, giving a burst of the same command time to collapse
        // into one.
        if (code == PROTOCOL_CODE_PREVIEW_PLAY) {
            // delay preview by 40ms
            mWorkHandler.sendMessageDelayed(msg, 40);
        } else if (code == PROTOCOL_CODE_EDIT) {
            mWorkHandler.sendMessageDelayed(msg, 100);
        } else {
            mWorkHandler.sendMessage(msg);
        }

        return START_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        eLog.i("onLowMemory");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eLog.i("onDestroy");
        // The player is stopped, reset and destroyed before the worker looper quits; quitSafely
        // still delivers messages already due but drops delayed ones.
        mPlayer.stop();
        mPlayer.reset();
        mPlayer.destroy();
        mWorkHandler.getLooper().quitSafely();
    }

    /**
     * The event comes from the data extra and the effect ID from name, and only one of them is
     * needed. A random effect for the event is tried first, and the lookup by ID runs only when
     * that finds none.
     */
    private void startPlay(Intent intent) {
        String event = intent.getStringExtra("data");
        String name = intent.getStringExtra("name");
        if (TextUtils.isEmpty(event) && TextUtils.isEmpty(name)) {
            eLog.w("Event and Effect name is empty!");
            return;
        }
        Effect effect = ConfigManager.getInstance().selectRandomEffectByEvent(event).effect;
        if (effect == null) {
            // If select effect by data failed, try to search by name
            effect = ConfigManager.getInstance().findEffectByID(name).effect;
        }
        if (effect == null) {
            eLog.w("Effect [%s] not found!", name);
            return;
        }

        // Arms the one-shot background removal, so the overlay's next background call takes the
        // current background down.
        mOverlay.setRemoveBg(true);
        effect.EventName = event;
        mPlayer.play(effect);
    }

    /**
     * Does nothing when nothing plays. Forced or endlessly looping playback stops at once;
     * otherwise the loop count is set to 1 so the current loop ends first.
     */
    private void stopPlay(boolean bForce) {
        if (!mPlayer.isPlaying()) {
            return;
        }

        if (mPlayer.isLoopForever() || bForce) {
            mPlayer.stop();
        } else {
            // Let current loop finished when stop event was received
            mPlayer.setLoopCount(1);
        }
    }

    private void stopPlay() {
        stopPlay(false);
    }

    /**
     * Needs both the effect ID and the data, and skips a preview of the effect already playing.
     * The data is applied to a new Effect built from the config one, and that new Effect is what
     * plays.
     */
    private void previewPlay(Intent intent) {
        String name = intent.getStringExtra("name");
        String data = intent.getStringExtra("data");
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(data)) {
            eLog.w("Invalid parameters!");
            return;
        }

        if (mPlayer.isPlaying()) {
            if (mPlayer.getPlayedEffect().equals(name)) {
                return;
            }
        }

        eLog.d("uid:" + EGlobal.getInstance().getUid());
        eLog.d("ID:" + name + ",data:" + data);
        Effect effect = ConfigManager.getInstance().findEffectByID(name).effect;
        if (effect == null) {
            eLog.w("Effect [%s] not found!", name);
            return;
        }

        Effect preEffect = new Effect(effect);
        preEffect.update(data);
        mPlayer.play(preEffect, true);
    }

    private void previewStop() {
        stopPlay(true);
    }

    /**
     * Stops playback and treats the name extra as the current package. When the package changed,
     * or on every reload on hosts other than BS5, files are synced and updates checked before the
     * config is reloaded. A game is saved as recent only if its effect is enabled and it is
     * supported.
     */
    private void reload(Intent intent) {
        mPlayer.stop();

        String curPkg = intent.getStringExtra("name");
        String oldPkg = EGlobal.getInstance().getCurrentPackage();
        EGlobal.getInstance().setCurrentPackage(curPkg);
        if (!Objects.equals(oldPkg, curPkg) || !EGlobal.isBS5()) {
            // Need set flag to true for nowgg
            // And for bs5 when start new game
            EGlobal.getInstance().setSyncFiles(true);
            TaskManager.getInstance().checkUpdate();
        }
        ConfigManager.getInstance().reload(curPkg);

        if (EGlobal.getInstance().isEffectEnabled(curPkg) && EGlobal.getInstance().getCsGames().isSupported(curPkg)) {
            AnalyticsManager.getInstance().saveRecentGame();
        }
    }

    /**
     * An empty name removes the background at once. Otherwise the name is looked up under the
     * effect root, then under the cs root, and rejected if it resolves outside the chosen root, so
     * a name such as ../x is refused.
     */
    private void setBackground(Intent intent) {
        String name = intent.getStringExtra("name");
        if (TextUtils.isEmpty(name)) {
            mOverlay.removeBgView(true);
            return;
        }

        EPath pathBg = EGlobal.getEffectRoot().append(name);
        String rootBg = EGlobal.getEffectRoot().toString();
        if (!pathBg.exists()) {
            // fall back to cs path
            pathBg = EGlobal.getCsRoot().append(name);
            rootBg = EGlobal.getCsRoot().toString();
        }
        if (!isInsideDir(rootBg, pathBg.toString())) {
            eLog.w("Invalid background name [%s]!", name);
            return;
        }
        mOverlay.updateBgView(pathBg.toString());
    }

    /**
     * Canonical paths resolve .. and symbolic links before the prefix test. The trailing separator
     * keeps a sibling such as /data/effects2/a from matching the root /data/effects, and the root
     * itself does not match. A failed resolution counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The name extra carries the uid passed on to the update check.
     */
    private void checkUpdate(Intent intent) {
        String uid = intent.getStringExtra("name");
        // The token is always sent empty.
        String token = "";
        TaskManager.getInstance().checkUpdate(uid, token);
    }

    private void onApplyCsid(Intent intent) {
        String csid = intent.getStringExtra("now_csid");
        String pkg_name = intent.getStringExtra("pkg_name");
        String user_id = intent.getStringExtra("user_id");

        // An empty csid or the literal text null becomes the empty string.
        if (TextUtils.isEmpty(csid) || csid.equals("null")) {
            csid = "";
        }

        eLog.i("[onApplyCsid], now_csid=%s, pkg_name=%s, user_id=%s", csid, pkg_name, user_id);

        TaskManager.getInstance().notifyServerApplyCsid(csid, user_id, pkg_name);
    }

    /**
     * Here csid comes from the name extra and the package from data. The effect is disabled only
     * for csid 0, which is still passed on as 0; csid 1 is passed on as empty with the effect
     * enabled.
     */
    private void onGetShareData(Intent intent) {
        String csid = intent.getStringExtra("name");
        String pkg_name = intent.getStringExtra("data");

        if (TextUtils.isEmpty(csid) || csid.equals("null")) {
            csid = "";
        }

        eLog.i("[onGetShareData], csid=%s, pkg_name=%s", csid, pkg_name);
        if ("1".equals(csid)) {
             // "1" is treated as no csid
             csid = "";
        }

        if ("0".equals(csid)) {
            // "0" turns the effect off
            EGlobal.getInstance().setEffectEnabled(pkg_name, false);
        } else {
            EGlobal.getInstance().setEffectEnabled(pkg_name, true);
        }

        TaskManager.getInstance().getShareData(csid, pkg_name, true);
    }

    /**
     * The play callbacks do nothing in this service.
     */
    @Override
    public void onPlayStarted(boolean local) {
    }

    @Override
    public void onLoop() {
    }

    @Override
    public void onPlayStopped(boolean local) {
    }
}
