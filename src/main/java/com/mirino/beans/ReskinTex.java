/*
 * Describes one texture entry, read from a texture map item by load or updated field by field from
 * a JSON object by update.
 */
package com.mirino.beans;

import com.mirino.utils.EJsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class ReskinTex {
    public String imageId = "";

    public List<ReskinTexSource> sources;

	public int pixelSize = 4;

    public boolean flip = false;

    public boolean load(JsonElement element) {
	    if (null != element && element.isJsonObject()) {
	        // Reads the "Name" key rather than "imageId" and falls back to empty, so a missing
	        // name clears any earlier imageId.
	        imageId = EJsonUtil.load(element.getAsJsonObject(), "Name", "");
	        return true;
        }

	    return false;
    }

	public void update(JsonObject jo) {
		imageId = EJsonUtil.load(jo, "imageId", imageId);
		pixelSize = EJsonUtil.load(jo, "pixelSize", pixelSize);
		flip = EJsonUtil.load(jo, "flip", flip);
	}
}
