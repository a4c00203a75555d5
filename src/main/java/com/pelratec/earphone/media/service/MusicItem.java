/*
 * Holds a track's title, artist and path as final public fields, fixed at construction and read
 * directly.
 */
package com.pelratec.earphone.media.service;

/**
 * One entry of MusicService's play list.
 */
public class MusicItem {
    public final String title;
    public final String artist;
    public final String path;

    public MusicItem(String title, String artist, String path) {
        this.title = title;
        this.artist = artist;
        this.path = path;
    }
}
