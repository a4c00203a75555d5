/*
 * Maps the audio mode byte, 0x00 or 0x01, to a constant that carries a list position and a label.
 * fromCommand does the reverse lookup.
 */
package com.pelratec.earphone.device;

public enum CMDAudioMode {
    CMD_AUDIO_MODE_MUSIC((byte) 0x00,0, "音乐模式"),
    CMD_AUDIO_MODE_GAME((byte) 0x01,1, "游戏模式");

    public final byte command;
    public final int position;
    public final String msg;

    CMDAudioMode(byte command,int position, String msg) {
        this.command = command;
        this.position = position;
        this.msg = msg;
    }

    /**
     * Scans the constants in order and returns the first whose byte matches. For example 0x01
     * gives CMD_AUDIO_MODE_GAME, and any unlisted byte, such as 0x02, gives null.
     */
    public static CMDAudioMode fromCommand(byte cmd) {
        for (CMDAudioMode mode : values()) {
            if (mode.command == cmd) {
                return mode;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "CMDAudioMode{" +
                "command=" + command +
                ", position=" + position +
                ", msg='" + msg + '\'' +
                '}';
    }
}
