package com.velvinex.tongchengservice.model;

/** The newest app version: its name, description and download URL. */
public class Version {
    private String version;
    private String desc;
    private String url;

    public String getVersion() {
        return version;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }
}
