/*
 * Holds one user's email, mobile number, id, profile picture and name in public fields set by the
 * constructor. toString prints each field in single quotes and shows a null value as null.
 */
package com.mirino.pojo;

public class UserData {
    public String email;
    public String mobile;
    public String userId;
    public String profilePicture;
    public String name;

    public UserData(String email, String mobile, String userId, String profilePicture, String name) {
        this.email = email;
        this.mobile = mobile;
        this.userId = userId;
        this.profilePicture = profilePicture;
        this.name = name;
    }

    @Override
    public String toString() {
        return "UserData{" +
                "email='" + email + '\'' +
                ", mobile='" + mobile + '\'' +
                ", userId='" + userId + '\'' +
                ", profilePicture='" + profilePicture + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
