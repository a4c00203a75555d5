/*
 * Wraps one public boolean that callers read and assign directly.
 */
package com.pelratec.earphone.model.entity;

public class EventFavorite {
    public boolean isFavorite;

    public EventFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }
}
