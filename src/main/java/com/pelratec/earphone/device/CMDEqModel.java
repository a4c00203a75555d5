/*
 * Lists six EQ presets coded 0x00 to 0x05. Each has a position equal to its command value and a
 * display label.
 */
package com.pelratec.earphone.device;

public enum CMDEqModel {

    CMD_EQ_MODEL_00(0,(byte) 0x00 ,"默认"),
    CMD_EQ_MODEL_01(1,(byte) 0x01, "流行"),
    CMD_EQ_MODEL_02(2,(byte) 0x02, "摇滚"),
    CMD_EQ_MODEL_03(3,(byte) 0x03, "爵士"),
    CMD_EQ_MODEL_04(4,(byte) 0x04, "古典"),
    CMD_EQ_MODEL_05(5,(byte) 0x05, "民谣");

    /**
     * These fields are public and not final, so a write changes the constant for every user.
     */
    public int position;
    public byte command;
    public String msg;

    CMDEqModel(int position,byte command, String msg) {
        this.position = position;
        this.command = command;
        this.msg = msg;
    }

}
