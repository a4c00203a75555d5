package com.pelratec.earphone.model.dao;

import com.pelratec.earphone.model.entity.AudioEntity;

import java.util.List;

/**
 * Audio tracks keyed by id; insertAudio also serves as update.
 */
public interface AudioDao {
    /**
     * Inserting an id that already exists replaces the whole row, including the favorite and
     * selected flags.
     */
    void insertAudio(AudioEntity audioEntity);

    List<AudioEntity> getAllFavoriteAudio();
}
