package com.jalbero.smart.mobile.android.ioref.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable model. Tags are created lazily, so getTags never returns null and callers can add
 * to the returned list directly.
 */
public class MessageItem implements Serializable {

    private float score;
    private ArrayList<String> tags;
    private String title;
    private String description;

    public float getScore() {
        return score;
    }
    public void setScore(float score) {
        this.score = score;
    }
    public ArrayList<String> getTags() {
        if (tags == null) {
            tags = new ArrayList<String>();
        }
        return tags;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
}
