package com.pelratec.earphone.model.dao;

import com.pelratec.earphone.model.entity.AlarmEntity;

/**
 * The prayer alarm settings, one row keyed by id.
 */
public interface AlarmDao {
    /**
     * Returns null when nothing has been saved.
     */
    AlarmEntity getAlarm();

    /**
     * An entity with the id of the saved row overwrites that row.
     */
    void insertAlarm(AlarmEntity alarmEntity);
}
