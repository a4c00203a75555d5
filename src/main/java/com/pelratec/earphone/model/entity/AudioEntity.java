/*
 * Describes one track by id, title, URL and duration; favorite and selected are the only fields
 * that change after construction, and both are stored as INTEGER NOT NULL columns.
 */
package com.pelratec.earphone.model.entity;

/**
 * A Koran audio track with its favourite and selected flags (table hotxsz_audio, key id).
 */
public class AudioEntity {
    private String id;
    private String title;
    private String url;
    private int duration;
    private boolean favorite;
    private boolean selected;

    /**
     * favorite and selected are not parameters, so a new track starts with both false until a
     * setter changes them.
     */
    public AudioEntity(String id, String title, String url, int duration) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
