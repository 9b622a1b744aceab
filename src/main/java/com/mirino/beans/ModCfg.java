/*
 * Plain holder for the csId and modId strings, with getters and setters and no validation.
 */
package com.mirino.beans;

public class ModCfg {

    private String mCsId;
    private String mModId;

    public String getCsId() {
        return mCsId;
    }

    public void setCsId(String csId) {
        this.mCsId = csId;
    }

    public String getModId() {
        return mModId;
    }

    public void setModId(String modId) {
        this.mModId = modId;
    }
}
