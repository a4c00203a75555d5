/*
 * Names the eight shortcut key slots: four left-ear gestures coded 0x00 to 0x03, then four
 * right-ear gestures coded 0x04 to 0x07.
 */
package com.pelratec.earphone.device;

public enum CMDKeyFunction {

    CMD_KEY_FUNCTION_LEFT_ONE((byte) 0x00, "左耳单击"),
    CMD_KEY_FUNCTION_LEFT_TWO((byte) 0x01, "左耳双击" ),
    CMD_KEY_FUNCTION_LEFT_THREE((byte) 0x02, "左耳三击"),
    CMD_KEY_FUNCTION_LEFT_LONG((byte) 0x03, "左耳长按"),
    CMD_KEY_FUNCTION_RIGHT_ONE((byte) 0x04, "右耳单击"),
    CMD_KEY_FUNCTION_RIGHT_TWO((byte) 0x05, "右耳双击"),
    CMD_KEY_FUNCTION_RIGHT_THREE((byte) 0x06, "右耳三击"),
    CMD_KEY_FUNCTION_RIGHT_LONG((byte) 0x07, "右耳长按");

    /**
     * For each constant, type equals its ordinal, so it runs from 0 to 7 in declaration order.
     */
    public byte type;
    public String desc;

    CMDKeyFunction(byte type, String desc) {
        this.type = type;
        this.desc = desc;
    }

}
