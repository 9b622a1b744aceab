/*
 * Loads texturemap.cfg for one effect into metadata and a list of ReskinTex entries, and save
 * serialises the whole object to JSON; reload clears first because load appends.
 */
package com.mirino.beans;

import android.text.TextUtils;

import com.mirino.utils.EFile;
import com.mirino.utils.EGlobal;
import com.mirino.utils.EJsonUtil;
import com.mirino.utils.ELog;
import com.mirino.utils.EPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ReskinTexCfg {
    private static final ELog eLog = new ELog(ReskinTexCfg.class);

    public List<ReskinTex> images = new ArrayList<>();

    public MetaData metaData = new MetaData();

	public void clear() {
        images.clear();
        metaData.clear();
	}

	public boolean reload(String effectId) {
	    clear();
	    return load(effectId, false);
    }

	/**
	 * An empty effect id fails before any file access, and metaOnly stops right after the metadata
	 * is read.
	 */
	public boolean load(String effectId, boolean metaOnly) {
		if (TextUtils.isEmpty(effectId)) {
			return false;
		}

		JsonElement json = EJsonUtil.loadCfgJsonUserFirst("Tmap", effectId, "texturemap.cfg");
		if (null != json && json.isJsonObject()) {
			JsonObject jo = json.getAsJsonObject();
            metaData.load(jo);
			if (metaOnly) {
                return true;
            }
			// The entry list lives under the "imageId" array, and each element supplies its name
			// through ReskinTex.load.
			JsonElement imagesElement = jo.get("imageId");
            if (null == imagesElement || !imagesElement.isJsonArray()) {
                eLog.e("Array [%s] not found!", "imageId");
                return false;
            }
            for (JsonElement re : imagesElement.getAsJsonArray()) {
				ReskinTex reskinTex = new ReskinTex();
				// Elements whose name is empty are skipped, so the list can be shorter than the
				// array.
				if (reskinTex.load(re) && !TextUtils.isEmpty(reskinTex.imageId)) {
                    images.add(reskinTex);
                }
            }
            return true;
		}

		// An unreadable or non-object config writes "1" to the effect's resource-init path before
		// failure is reported.
		EFile.writeToFile(EGlobal.getInstance().getEffectResInitPath(effectId), "1");
        eLog.e("[%s] for [%s] not usable!", "texturemap.cfg", effectId);
        return false;
    }

	public boolean save(EPath savePath) {
		if (EFile.writeToFile(savePath, EJsonUtil.toJson(this))) {
			return true;
		}
		return false;
	}
}
