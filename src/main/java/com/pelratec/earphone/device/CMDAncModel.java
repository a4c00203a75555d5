/*
 * Lists three noise-control modes, coded 0x00 to 0x02, each with a display label.
 */
package com.pelratec.earphone.device;

public enum CMDAncModel {

    CMD_ANC_MODEL_00((byte) 0x00, "关闭"),
    CMD_ANC_MODEL_01((byte) 0x01, "降噪"),
    CMD_ANC_MODEL_02((byte) 0x02, "通透");

    public byte command;
    public String msg;

    CMDAncModel(byte command, String msg) {
        this.command = command;
        this.msg = msg;
    }


}
