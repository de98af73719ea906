package com.jalbero.smart.mobile.android.ioref.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable model. The server URLs are created lazily, so getServerUrls never returns null and
 * callers can add to the returned list directly.
 */
public class MessageItem implements Serializable {

    private float fenceRadius;
    private ArrayList<String> serverUrls;
    private String version;
    private String accountKey;

    public float getFenceRadius() {
        return fenceRadius;
    }
    public void setFenceRadius(float fenceRadius) {
        this.fenceRadius = fenceRadius;
    }
    public ArrayList<String> getServerUrls() {
        if (serverUrls == null) {
            serverUrls = new ArrayList<String>();
        }
        return serverUrls;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAccountKey() {
        return accountKey;
    }
    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }
}
