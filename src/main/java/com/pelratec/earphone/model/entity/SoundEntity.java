package com.pelratec.earphone.model.entity;

/**
 * A sound record with a "like" flag (table hotxsz_sound, key id).
 */
public class SoundEntity {
    private String id;
    private boolean like;

    /**
     * Both fields are set only here; there are no setters, so a record never changes after it is
     * made.
     */
    public SoundEntity(String id, boolean like) {
        this.id = id;
        this.like = like;
    }

    public String getId() {
        return id;
    }

    public boolean isLike() {
        return like;
    }
}
