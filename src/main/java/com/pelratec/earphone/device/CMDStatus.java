/*
 * Lists result codes a device reply can carry: 0x00 to 0x08, then 0xFF.
 */
package com.pelratec.earphone.device;

public enum CMDStatus {

    CMD_STATUS_00((byte) 0x00, "成功"),
    CMD_STATUS_01((byte) 0x01, "失败"),
    CMD_STATUS_02((byte) 0x02, "包长度不合法"),
    CMD_STATUS_03((byte) 0x03, "命令类型不合法"),
    CMD_STATUS_04((byte) 0x04, "索引编号不合法"),
    CMD_STATUS_05((byte) 0x05, "设备不支持该指令"),
    CMD_STATUS_06((byte) 0x06, "开关操作不合法"),
    CMD_STATUS_07((byte) 0x07, "数据校验错误"),
    CMD_STATUS_08((byte) 0x08, "上一包数据丢失"),
    /**
     * (byte) 0xFF is stored as -1, so it matches a raw signed byte but not the int 255.
     */
    CMD_STATUS_FF((byte) 0xFF, "app上UI不显示");

    public byte command;
    public String msg;

    CMDStatus(byte command, String msg) {
        this.command = command;
        this.msg = msg;
    }
}
