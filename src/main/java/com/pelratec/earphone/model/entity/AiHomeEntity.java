package com.pelratec.earphone.model.entity;

/**
 * A tile on the AI home page: icon, title and optional description.
 */
public class AiHomeEntity {
    private final int resId;
    private final String title;
    private final String desc;

    public AiHomeEntity(int resId, String title, String desc) {
        this.resId = resId;
        this.title = title;
        this.desc = desc;
    }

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
