/*
 * Holds one sprite entry from a sprite map config, filled from a JSON object whose id, imageId,
 * type and mapUrl drive the derived fields sprite, isGif and original.
 */
package com.mirino.beans;

import com.mirino.utils.EJsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

public class ReskinSprite {
    public String id = "";

    public String imageId = "";

    public String mapUrl = "";

    public String sprite = "";

    public boolean isGif = false;

    public boolean original = true;

    public int type = 1;

    /**
     * A null or non-object element is rejected without touching any field.
     */
    public boolean load(JsonElement element) {
        if (null != element && element.isJsonObject()) {
            update(element.getAsJsonObject());
            return true;
        }

        return false;
    }

    public void update(JsonObject jo) {
        id = EJsonUtil.load(jo, "id", id);
        imageId = EJsonUtil.load(jo, "imageId", imageId);
        // sprite always mirrors id after an update.
        sprite = id;
        type = EJsonUtil.load(jo, "type", type);
        mapUrl = EJsonUtil.load(jo, "mapUrl", mapUrl);
        // The suffix test ignores case, so "skin.GIF" gives true while "skin.gif.png" gives false.
        isGif = mapUrl.toLowerCase().endsWith(".gif");
        original = (type == 1);
    }

    /**
     * Identity is the id alone, so two sprites that share an id but differ in imageId count as
     * equal in lists and sets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReskinSprite that = (ReskinSprite) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
