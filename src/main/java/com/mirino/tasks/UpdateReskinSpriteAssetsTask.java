/*
 * Downloads one reskin sprite texture into the Tmap area when the current package supports effects
 * and no valid local copy exists. The file goes into a sibling with a .bst_tmp suffix, and the
 * existing file is removed only after the download has succeeded.
 */
package com.mirino.tasks;

import android.text.TextUtils;

import com.mirino.beans.ReskinSprite;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;

import okhttp3.Request;

public class UpdateReskinSpriteAssetsTask extends UpdateCfgTask {
    private static final ELog eLog = new ELog(UpdateReskinSpriteAssetsTask.class);
    /**
     * Sprite to fetch. It must be set before doTask runs, because its id and mapUrl are read
     * without a null check.
     */
    public ReskinSprite mReskinSprite;


    @Override
    public CustomTaskRes doTask() {
        CustomTaskRes res = new CustomTaskRes();

        if (!EGlobal.getInstance().getCsGames().isEffectSupported(EGlobal.getInstance().getCurrentPackage())) {
            return res.setResult(true);
        }

        // 本地资源已有效，或id、贴图地址为空时无需下载
        if (EGlobal.getInstance().isValidReskinSpriteRes(this.mReskinSprite.id)
                || TextUtils.isEmpty(this.mReskinSprite.id)
                || TextUtils.isEmpty(this.mReskinSprite.mapUrl)) {
            return res.setResult(true);
        }

        // 获取纹理贴图
        Request request = new Request.Builder()
                .url(this.mReskinSprite.mapUrl)
                .build();

        EPath orgPath = new EPath("Resources")
                .append(this.mReskinSprite.id)
                .append("sprite");

        EPath oPath = EGlobal.getInstance().getPath("Tmap", null,
                orgPath.toString(), false);

        EPath tPath = oPath.clone().add(".bst_tmp");

        // Clears any temp file left by an earlier run before downloading into it.
        tPath.remove();

        if (!doHttpDownload(request, tPath)) {
            return res.setRetry(false);
        }
        // Target is deleted first so the rename does not meet an existing file. If the rename
        // still fails, the task ends with setRetry(false).
        oPath.remove();
        if (tPath.renameTo(oPath)) {
            return res.setResult(true);
        }
        return res.setRetry(false);
    }
}
