/*
 * Declares insert, update and delete-by-id operations on SoundEntity records, plus two list
 * queries: getAllLikeSound and querySoundById.
 */
package com.pelratec.earphone.model.dao;

import com.pelratec.earphone.model.entity.SoundEntity;

import java.util.List;

public interface SoundDao {
    void insertSound(SoundEntity soundEntity);

    void updateSound(SoundEntity soundEntity);

    void deleteSound(String id);

    List<SoundEntity> getAllLikeSound();

    List<SoundEntity> querySoundById(String id);
}
