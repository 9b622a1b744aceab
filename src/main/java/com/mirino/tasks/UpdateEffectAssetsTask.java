/*
 * Downloads one effect's resource zip to Resources/<ID>/download.zip under the effects path and
 * extracts it. A filtering interceptor is chosen when the zip holds image, audio, icon or desc
 * entries.
 */
package com.mirino.tasks;

import android.text.TextUtils;

import com.mirino.beans.Effect;
import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.mirino.utils.ZipExtractInterceptor;

import okhttp3.Request;

public class UpdateEffectAssetsTask extends CustomHttpTask {
	private static final ELog eLog = new ELog(UpdateEffectAssetsTask.class);

	public Effect mEffect;


	@Override
	public CustomTaskRes doTask() {
		CustomTaskRes taskRes = new CustomTaskRes();

		// Returns success without downloading when the current package does not support effects,
		// when the effect's resources already count as valid, or when it has no URL.
		if (!EGlobal.getInstance().getCsGames().isEffectSupported(EGlobal.getInstance().getCurrentPackage())) {
			return taskRes.setResult(true);
		}
		if (EGlobal.getInstance().isValidEffectRes(mEffect.ID)){
			return taskRes.setResult(true);
		}
		if (TextUtils.isEmpty(mEffect.ResUrl)){
			return taskRes.setResult(true);
		}

		Request request = new Request.Builder().url(mEffect.ResUrl).build();
		EPath pathEffectFile = new EPath("Resources");
		pathEffectFile.append(mEffect.ID).append("download.zip");
		EPath pathTmp = EGlobal.getInstance().getPath("Effects", null, pathEffectFile.toString(), false);
		// Any earlier download at that path is removed first.
		pathTmp.remove();

		// 下载文件
		if(!doHttpDownload(request, pathTmp)){
			return taskRes.setRetry(false);
		}

		ZipExtractInterceptor interceptor = extractParentInterceptor;
		// 判断是否需要过滤资源
		for (String fileName : EFile.zipList(pathTmp, request.url().toString())) {
			// A single entry starting with any of the four prefixes switches to the filter
			// interceptor; otherwise the parent interceptor is used.
			if (fileName.startsWith("image") || fileName.startsWith("audio") || fileName.startsWith("icon") || fileName.startsWith("desc")) {
				interceptor = extractFilterInterceptor;
				break;
			}
		}

		// 解压文件
		if (!EFile.zipExtract(pathTmp, null, interceptor, request.url().toString())) {
			// A failed extract, like a failed download, ends without a retry.
			return taskRes.setRetry(false);
		}

		return taskRes.setResult(true);
	}

}
