/*
 * Sends one effect analytics event as a form POST to cs/stats/effects_triggered on the analytics
 * host. getHttpUrlBuilder swaps the base URL for the analytics scheme, host and port.
 * genPostFromDataReq fills the form with machine and launcher system properties, the account, the
 * locale, the current package and the event fields. doTask ignores the outcome: a failed send is
 * only logged by the base, and the task always reports success with retry off.
 */
package com.mirino.tasks;

import com.mirino.beans.CsCfg;
import com.mirino.beans.HttpResStatus;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.mirino.utils.EUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class CsAnalyticsTask extends CustomHttpTask {
    private static final ELog eLog = new ELog(CsAnalyticsTask.class);

    private String mEventType;
    private String mEffectId;
    private String mModId;
    private String mModTitle;
    private String mEffectCategory;
    private String mEffectCategoryId;
    private String mEffectName;

    public CsAnalyticsTask( String eventType, String effectId,
                            String modId, String modTitle,
                            String effectCategory, String effectCategoryId,
                            String effectName) {

        mEventType = eventType;
        mEffectId = effectId;
        mModId = modId;
        mModTitle = modTitle;
        mEffectCategory = effectCategory;
        mEffectCategoryId = effectCategoryId;
        mEffectName = effectName;
    }

    @Override
    protected HttpUrl.Builder getHttpUrlBuilder() {
        HttpUrl.Builder hb = new HttpUrl.Builder();
        CsCfg cs = EGlobal.getInstance().getCsCfg();
        // Unlike the base, no api segment goes before the caller's path.
        hb.scheme(cs.mAnalyticsScheme).host(cs.mAnalyticsHost).port(cs.mAnalyticsPort);
        return hb;
    }

    private Request genPostFromDataReq(String path) {
        Map<String, String> headers = new LinkedHashMap<>();
        Map<String, String> params = new LinkedHashMap<>();

        ELog elog = eLog;
        params.put("player_machine_id", EUtil.getSystemPropertiesProxyValue("bst.machine_id", elog));
        params.put("player_version_machine_id", EUtil.getSystemPropertiesProxyValue("bst.version_machine_id", elog));
        params.put("source","BS5");
        params.put("launcher_guid", EUtil.getSystemPropertiesProxyValue("bst.launcher_guid", elog));
        params.put("launcher_version", EUtil.getSystemPropertiesProxyValue("bst.launcher_version", elog));
        params.put("app_player_version", EUtil.getSystemPropertiesProxyValue("bst.version", elog));
        params.put("oem", EUtil.getSystemPropertiesProxyValue("bst.oem", elog));
        // The account id comes from getRealUid, not getUid.
        params.put("nowgg_account_id", EGlobal.getInstance().getRealUid());
        params.put("locale", EGlobal.getInstance().getLocale());

        params.put("app_pkg", EGlobal.getInstance().getCurrentPackage());

        params.put("event_type", mEventType);
        params.put("effect_id", mEffectId);
        params.put("effect_name", mEffectName);
        params.put("effect_category", mEffectCategory);
        params.put("effect_category_id", mEffectCategoryId);
        params.put("mod_id", mModId);

        // No extra headers are sent. Null or empty values become empty form fields rather than
        // being dropped.
        return genPostFormDataReq(path, headers, params);
    }

    @Override
    public CustomTaskRes doTask() {
        CustomTaskRes custRet = new CustomTaskRes();

        HttpResStatus stat = new HttpResStatus();
        // The status object is passed but never filled in, so it is not checked.
        doHttpRequestNoResponse(genPostFromDataReq("cs/stats/effects_triggered"), stat);

        eLog.i("CsAnalyticsTask Http request finished");
        // Retry is turned off before success is reported.
        custRet.setRetry(false);
        return custRet.setResult(true);
    }
}
