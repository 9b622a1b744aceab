/*
 * Loads spritemap.cfg for one effect into metadata plus a list of ReskinSprite entries, and can
 * write the whole object back out as JSON. load only appends to images, so reload clears first to
 * start from empty. A failed read marks the effect's resource-init path by writing "1" to it.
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
import java.util.Objects;

public class ReskinSpriteCfg {
    private static final ELog eLog = new ELog(ReskinSpriteCfg.class);

    public List<ReskinSprite> images = new ArrayList<>();

    public MetaData metaData = new MetaData();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReskinSpriteCfg compare = (ReskinSpriteCfg) o;
        if (images.size() != compare.images.size()) return false;
        // List comparison uses ReskinSprite.equals, so lists with the same ids in the same order
        // match even when other sprite fields differ.
        return Objects.equals(metaData, compare.metaData) && Objects.equals(images, compare.images);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metaData, images);
    }

    public void clear() {
        images.clear();
        metaData.clear();
    }

    public boolean reload(String effectId) {
        clear();
        return load(effectId, false);
    }

    /**
     * With metaOnly true, only metadata is filled, and the images array is neither read nor
     * required.
     */
    public boolean load(String effectId, boolean metaOnly) {
        if (TextUtils.isEmpty(effectId)) {
            return false;
        }

        JsonElement json = EJsonUtil.loadCfgJsonUserFirst("Tmap", effectId, "spritemap.cfg");
        if (null != json && json.isJsonObject()) {
            JsonObject jo = json.getAsJsonObject();
            metaData.load(jo, true);
            if (metaOnly) {
                return true;
            }
            JsonElement imagesElement = jo.get("images");
            if (null == imagesElement || !imagesElement.isJsonArray()) {
                eLog.e("Array [%s] not found!", "imageId");
                return false;
            }
            for (JsonElement rs : imagesElement.getAsJsonArray()) {
                ReskinSprite sprite = new ReskinSprite();
                // Entries that are not objects or lack an imageId are dropped silently; the method
                // still returns true even if no sprite survives.
                if (sprite.load(rs) && !TextUtils.isEmpty(sprite.imageId)) {
                    images.add(sprite);
                }
            }
            return true;
        }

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
