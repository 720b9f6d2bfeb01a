package com.velvinex.tongchengservice.model;

/** The signed-in driver's profile; FinalDb stores it with a column per field. */
public class User {
    private int userid;
    private String mobile;
    private String avatar;
    private String truename;

    public User() {
    }

    public int getUserid() {
        return userid;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAvatar() {
        return avatar;
    }
}
