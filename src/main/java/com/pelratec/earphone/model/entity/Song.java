/*
 * Describes one audio track by title, artist, path, duration and total. Only total can change
 * after construction, through setTotal; the other four are fixed by the constructor.
 */
package com.pelratec.earphone.model.entity;

public class Song {
    private String title;
    private String artist;
    private String path;
    /**
     * Stored as given; no unit conversion or range check is applied.
     */
    private int duration;
    private int total;

    public Song(String title, String artist, String path, int duration, int total) {
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
        this.total = total;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }


    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
