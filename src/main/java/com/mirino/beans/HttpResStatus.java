/*
 * Holds an HTTP result: load reads the body's success, resultCode and message, while respenseCode
 * is set by the caller.
 */
package com.mirino.beans;

import com.mirino.utils.EJsonUtil;
import com.google.gson.JsonObject;

public class HttpResStatus {
    public int respenseCode;
    public int success = 0;
    public int resultCode = -1;
    public String message = "";

    public void load(JsonObject jo){
        if (jo == null)
            return;
        success = EJsonUtil.load(jo,"success",0);
        resultCode = EJsonUtil.load(jo,"resultCode",-1 );
        message = EJsonUtil.load(jo,"message","");
    }

    /**
     * Only a success value of exactly 1 counts.
     */
    public boolean isSuccessful() {
        return success == 1;
    }

    public boolean is404() {
        return respenseCode == 404;
    }

}
