/*
 * Gson fills the fields from the response by name; code only reads them through the getters and
 * never sets them.
 */
package com.mirino.pojo;

/**
 * Gson form of the account service's user info answer.
 */
public class UserInfoResponse {
    private boolean success;
    private String code;
    private UserData userData;

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public UserData getUserData() {
        return userData;
    }
}
