/*
 * Declares insert, update, delete and list-all operations over voice-translation languages; the
 * delete takes only the key string, not a whole entity.
 */
package com.pelratec.earphone.model.dao;

import com.pelratec.earphone.model.entity.LanguageVoiceEntity;

import java.util.List;

/**
 * Voice-translation languages, keyed by value.
 */
public interface LanguageVoiceDao {
    void insertVoiceLanguage(LanguageVoiceEntity languageVoiceEntity);

    void updateLanguage(LanguageVoiceEntity languageVoiceEntity);

    void deleteVoiceLanguage(String value);

    List<LanguageVoiceEntity> queryAllVoiceLanguage();
}
