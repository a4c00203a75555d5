/*
 * Holds one-byte payloads for finding the left earbud (0x00 and 0x01), the right earbud (0x02 and
 * 0x03) or the case (0x00 and 0x01).
 */
package com.pelratec.earphone.device;

public enum CMDFindEarphone {

    CMD_DEVICE_FIND_E_L_S(new byte[]{0x00}, "左耳机查找开始"),
    CMD_DEVICE_FIND_E_L_E(new byte[]{0x01}, "左耳机查找停止"),
    CMD_DEVICE_FIND_E_R_S(new byte[]{0x02}, "右耳机查找开始"),
    CMD_DEVICE_FIND_E_R_E(new byte[]{0x03}, "右耳机查找停止"),
    /**
     * The case payloads repeat the left-earbud bytes, so a payload byte alone cannot identify the
     * constant that produced it.
     */
    CMD_DEVICE_FIND_K_S(new byte[]{0x00}, "查找耳机仓开始"),
    CMD_DEVICE_FIND_K_E(new byte[]{0x01}, "查找耳机仓结束");

    public byte[] command;
    public String msg;

    CMDFindEarphone(byte[] command, String msg) {
        this.command = command;
        this.msg = msg;
    }

}
