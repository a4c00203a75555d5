/*
 * Lists the actions a shortcut key can be set to, coded 0x00 to 0x09. For each constant the code
 * equals its ordinal, and each label describes the action.
 */
package com.pelratec.earphone.device;

public enum CMDKeyValue {

    CMD_KEY_VALUE_NULL((byte) 0x00, "无作用"),
    CMD_KEY_VALUE_CALL((byte) 0x01, "回拨电话"),
    CMD_KEY_VALUE_VOICE_ASSISTANT((byte) 0x02, "语音助手"),
    CMD_KEY_VALUE_PREVIOUS((byte) 0x03, "上一曲"),
    CMD_KEY_VALUE_NEXT((byte) 0x04, "下一曲"),
    CMD_KEY_VALUE_VOICE_UP((byte) 0x05, "音量加"),
    CMD_KEY_VALUE_VOICE_DOWN((byte) 0x06, "音量减"),
    CMD_KEY_VALUE_PLAY_PAUSE((byte) 0x07, "播放/暂停"),
    CMD_KEY_VALUE_GAME_MODE((byte) 0x08, "游戏模式"),
    CMD_KEY_VALUE_ANC_MODE((byte) 0x09, "ANC");

    public byte type;
    public String desc;

    CMDKeyValue(byte type, String desc) {
        this.type = type;
        this.desc = desc;
    }
}
