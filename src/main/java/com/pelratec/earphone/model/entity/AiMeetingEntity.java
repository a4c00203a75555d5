/*
 * Carries one recorded meeting's name, timing, audio path and play state; all fields are set by
 * the constructor and only recordName can change afterwards, through its setter.
 */
package com.pelratec.earphone.model.entity;

/**
 * A recorded meeting (table hotxsz_meeting, key voicePath).
 */
public class AiMeetingEntity {
    private String recordName;
    private int totalTime;
    private String recordTime;
    /**
     * Stored in the isPlaying INTEGER NOT NULL column, so the play flag is persisted with the row
     * rather than kept only in memory.
     */
    private boolean isPlaying;
    private String voicePath;
    private String createTime;

    public AiMeetingEntity(String recordName, int totalTime, String recordTime, boolean isPlaying, String voicePath, String createTime) {
        this.recordName = recordName;
        this.totalTime = totalTime;
        this.recordTime = recordTime;
        this.isPlaying = isPlaying;
        this.voicePath = voicePath;
        this.createTime = createTime;
    }

    public String getRecordName() {
        return recordName;
    }

    /**
     * Renaming changes only this field; voicePath, the column the table keys on, stays the same.
     */
    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public String getVoicePath() {
        return voicePath;
    }

    public String getCreateTime() {
        return createTime;
    }
}
