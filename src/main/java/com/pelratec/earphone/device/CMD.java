/*
 * Lists the device protocol commands. Each constant pairs a one-byte command code with a default
 * payload and a readable label. Payloads take one of three forms: null, a zero-length array, or
 * fixed preset bytes.
 */
package com.pelratec.earphone.device;

public enum CMD {

    CMD_DEVICE_INFO((byte) 0x20, null, "获取仓版本号以及型号"),
    CMD_DEVICE_MODEL((byte) 0x21, null, "设置/查询耳机音频模式（音乐、游戏）"),
    CMD_DEVICE_GPS((byte) 0x1E, null, "设置/获取位置信息"),
    CMD_DEVICE_FIND_PHONE((byte) 0x1F,null, "查找手机"),
    CMD_DEVICE_BATTER((byte) 0x01, null, "获取设备电量"),
    CMD_DEVICE_EQ_TYPE((byte) 0x02, null, "获取设备EQ类型"),
    CMD_DEVICE_ANC((byte) 0x03, null, "获取是否支持ANC"),
    CMD_DEVICE_ANC_MODEL((byte) 0x04, null, "获取当前ANC模式"),
    CMD_DEVICE_SHORTCUT_KEY((byte) 0x05, null, "获取快捷键设置"),
    CMD_DEVICE_SETTING_EQ((byte) 0x06,new byte[0], "设置EQ"),
    CMD_DEVICE_SETTING_ANC((byte) 0x07,new byte[]{0x00}, "设置ANC"),
    CMD_DEVICE_SETTING_KEY((byte) 0x08,new byte[]{0x00,0x00}, "设置快捷键"),
    CMD_DEVICE_TRANSLATION_K((byte) 0x11,new byte[0], "app发送翻译文本给仓"),
    /**
     * (byte) 0x81 is stored as -127, so it matches a signed byte read from a packet but not the
     * int 129.
     */
    CMD_DEVICE_TRANSLATION_E((byte) 0x81,new byte[0], "翻译上耳机双路"),
    CMD_DEVICE_RESET((byte) 0x12, null, "app发送恢复出厂设置给仓"),
    CMD_DEVICE_SLEEP_MUSIC_S((byte) 0x13, null, "app播放睡眠音乐时"),
    CMD_DEVICE_SLEEP_MUSIC_E((byte) 0x14, null, "app结束播放音乐时发送指令给仓"),
    CMD_DEVICE_MTU_AUTO((byte) 0x15, null, "连接成功彩屏仓主动下发MTU给app"),
    /**
     * CMD_DEVICE_MUSIC_K_S and CMD_DEVICE_MUSIC_K_E share code 0x16 and differ only in payload,
     * 0x00 or 0x01. Every other code appears once, so code 0x16 alone cannot tell these two apart.
     */
    CMD_DEVICE_MUSIC_K_S((byte) 0x16, new byte[]{0x00}, "彩屏仓播放音乐"),
    CMD_DEVICE_MUSIC_K_E((byte) 0x16, new byte[]{0x01}, "彩屏仓暂停音乐"),
    CMD_DEVICE_MTU_GET((byte) 0x17, null, "app主动获取设备MTU"),
    CMD_DEVICE_K_SIZE_INFO((byte) 0x18, null, "app获取仓的尺寸信息"),
    CMD_DEVICE_IMAGE_PARAM((byte) 0x19,new byte[0] , "app发送壁纸参数"),
    CMD_DEVICE_IMAGE_DATA((byte) 0x1A,new byte[0] , "app传输图片bmp文件数据"),
    CMD_DEVICE_SETTING_BLE_NAME((byte)0x09,new byte[0], "修改屏蓝牙名称"),
    CMD_DEVICE_FIND_EARPHONE((byte) 0x0A,new byte[0], "耳机查找"),
    CMD_DEVICE_FIND_EARPHONE_W((byte) 0x22,new byte[0], "耳机仓查找"),
    CMD_DEVICE_CONTACT_SYNC((byte) 0x1B,new byte[0], "同步通讯录"),
    CMD_DEVICE_CONTACT_CLEAR((byte) 0x1C,new byte[]{0x01}, "清空通讯录"),
    CMD_DEVICE_CONTACT_CAPACITY((byte) 0x23,null, "获取设备通讯录同步数量"),
    CMD_DEVICE_WEATHER((byte) 0x25,new byte[0], "设置天气"),
    CMD_DEVICE_TIME_LANGUAGE((byte) 0x24,new byte[0], "设置时间语言"),
    CMD_DEVICE_QR_CODE((byte) 0x28,new byte[0], "设置二维码功能"),
    CMD_DEVICE_APP_SETTING((byte) 0x29,new byte[0], "APP消息同步/勿扰设置"),
    CMD_DEVICE_MESSAGE_PUSH((byte) 0x2A,new byte[0], "APP消息推送"),
    CMD_DEVICE_SETTING_VOLUME((byte) 0x0C, new byte[0],"设置音量"),
    CMD_DEVICE_VOLUME((byte) 0x0B, null, "获取耳机音量"),
    CMD_DEVICE_WATCH_FACES_CUSTOM((byte) 0x1D, new byte[0], "自定义表盘内容设置"),
    CMD_DEVICE_STATUS_E_K((byte) 0x0E, null, "获取屏幕与耳机的连接状态");

    /**
     * These fields are public and not final, and each payload array belongs to its constant, so a
     * write to any of them is seen by every user of that constant.
     */
    public byte cmd;
    public byte[] payload;
    public String desc;

    CMD(byte cmd, byte[] payload, String desc) {
        this.cmd = cmd;
        this.payload = payload;
        this.desc = desc;
    }
}
