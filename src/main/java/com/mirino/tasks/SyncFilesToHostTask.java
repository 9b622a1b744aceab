/*
 * Sends four per-package files to the host through SyncManager: the kmm config, the event config,
 * the .filter file and the event data. It then always reports success.
 */
package com.mirino.tasks;

import com.mirino.effectplayer.SyncManager;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EPath;

public class SyncFilesToHostTask extends CustomTask {
	public String mPackage;

	@Override
	public CustomTaskRes doTask() {
		CustomTaskRes taskRes = new CustomTaskRes();

		EPath pathKmmCfg = EGlobal.getInstance().getKmmCfgPath(mPackage, false);

		EPath pathEventCfg = EGlobal.getInstance().getEventCfgPath(mPackage, true);
		EPath pathFilterCfg = EGlobal.getInstance().getGfilterCfgPath(mPackage, ".filter", true);
		EPath pathEventData = EGlobal.getInstance().getEventDataPath(mPackage, true);

		SyncManager.getInstance().send(pathKmmCfg);

		SyncManager.getInstance().send(pathEventCfg);
		SyncManager.getInstance().send(pathFilterCfg);
		SyncManager.getInstance().send(pathEventData);

		return taskRes.setResult(true);
	}
}
