package com.pelratec.earphone.model.entity;

/**
 * A tile on the AI home page: icon, title and optional description.
 */
public class AiHomeEntity {
    /**
     * An Android resource id, not a database key.
     */
    private int resId;
    private String title;
    private String desc;

    public int getResId() {
        return resId;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
