package com.pelratec.earphone.model.dao;

import com.pelratec.earphone.model.entity.LanguageEntity;

import java.util.List;

/**
 * Text-translation languages, keyed by value; inserting an existing value replaces its label.
 */
public interface LanguageDao {
    /**
     * Inserting a language whose value already exists overwrites the stored label and does not
     * raise an error.
     */
    void insertLanguage(LanguageEntity languageEntity);

    /**
     * The query has no ORDER BY, so callers must not rely on row order.
     */
    List<LanguageEntity> queryAllLanguage();
}
