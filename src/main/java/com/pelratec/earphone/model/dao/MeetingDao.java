/*
 * Declares operations on AiMeetingEntity records: insert, update, delete by a path string, and a
 * query for all records.
 */
package com.pelratec.earphone.model.dao;

import com.pelratec.earphone.model.entity.AiMeetingEntity;

import java.util.List;

public interface MeetingDao {

    void insertAiMeetingEntity(AiMeetingEntity meetingEntity);

    void updateAiMeetingEntity(AiMeetingEntity meetingEntity);

    void deleteAiMeetingEntity(String path);

    List<AiMeetingEntity> queryAllAiMeetingEntity();
}
