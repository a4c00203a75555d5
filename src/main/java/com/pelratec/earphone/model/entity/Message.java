/*
 * An immutable chat record of content, timestamp, type, sender flag and duration; every field is
 * final and set by the five-argument constructor.
 */
package com.pelratec.earphone.model.entity;

/**
 * A chat bubble: type 1 is text, 3 an image URL; sent marks the user's own messages.
 */
public class Message {
    private final String content;
    private final long time;
    private final int type;
    private final boolean sent;
    private final long duration;

    /**
     * Delegates with a duration of 0, so callers with no duration to give get a zero value.
     */
    public Message(String content, long time, int type, boolean sent) {
        this(content, time, type, sent, 0L);
    }

    public Message(String content, long time, int type, boolean sent, long duration) {
        this.content = content;
        this.time = time;
        this.type = type;
        this.sent = sent;
        this.duration = duration;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public boolean isSent() {
        return sent;
    }
}
