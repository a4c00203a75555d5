/*
 * Builds command payloads for a Bluetooth earphone and parses its replies, sending everything
 * through the BleUtil singleton. Each request method stores its listener in a field, puts its
 * bytes into the `payload` field of a shared CMD constant, then calls write, so the payload must
 * be set before the write. Replies come back to the single writeCallback, which switches on the
 * command head and calls whichever listener field matches. Listener fields and CMD payloads are
 * shared across callers and are never cleared, so the most recent request of a kind owns both.
 * Long text is split on code-point boundaries into byte-limited packets for translation and
 * message push.
 */
package com.pelratec.earphone.device;

import android.graphics.Color;
import android.text.TextUtils;

import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.HexUtil;
import com.pelratec.earphone.utils.StringToAscii;
import com.pelratec.earphone.utils.WeatherClient;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one lazily created instance reached through getInstance; all request methods work on that
 * instance's listener fields.
 */
public class BLEKit {
    private static final String TAG = "BLEKit";
    /**
     * Upper bound in UTF-8 bytes for the city text in setGPS, so its one-byte length prefix always
     * fits.
     */
    private static final int GPS_TEXT_MAX_BYTES = 64;
    /**
     * Five header bytes per translation packet: two for total length, two for offset and one for
     * chunk length, as built in sendTranslationPacket.
     */
    private static final int TRANSLATION_PACKET_META_BYTES = 5;
    private static final int TRANSLATION_PACKET_MAX_BYTES = 240;
    /**
     * 240 - 5 = 235 text bytes per translation packet, so header plus chunk never exceeds 240
     * bytes.
     */
    private static final int TRANSLATION_TEXT_MAX_BYTES = TRANSLATION_PACKET_MAX_BYTES - TRANSLATION_PACKET_META_BYTES;
    /**
     * Byte caps applied by truncateUtf8WithEllipsis to the title and body before they are joined
     * in sendMessagePush.
     */
    private static final int MESSAGE_TITLE_MAX_BYTES = 31;
    private static final int MESSAGE_BODY_MAX_BYTES = 255;
    /**
     * Text bytes per push packet; with three header bytes and the trailing 0xFF the payload is at
     * most 251 + 4 = 255 bytes.
     */
    private static final int MESSAGE_PUSH_PACKET_MAX_BYTES = 251;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static BLEKit instance;
    /**
     * One shared parser for all device replies. It reads byte 2 as the command head, byte 3 as
     * the frame type and byte 5 as the first result code. Replies shorter than 6 bytes, or with a
     * frame type other than 2 (a reply), are dropped before any listener is called. Listeners come from the most recent
     * set or get call, so concurrent requests of the same kind share a listener.
     */
    private DeviceListener.OnWriteCallback writeCallback = new DeviceListener.OnWriteCallback() {
        @Override
        public void onWriteCallback(CMD cmd, byte[] bytes) {
            // Logs every reply in hex before any filtering, so dropped frames still show up in the
            // log.
            ALog.d(TAG, HexUtil.formatHexString(bytes, true));
            // The audio-mode and app-setting handlers also read byte 4 as the parameter count; the
            // cases below read parameters from byte 5 onward.
            byte cmdHead = bytes[2];
            byte frameType = bytes[3];
            if (frameType != 2) {
                return;
            }
            if (bytes.length <= 5) {
                return;
            }
            byte code = bytes[5];
            switch (cmdHead) {
                // E/K status query: byte 5 is the query result and byte 6 the state, where any
                // value other than status 00 counts as connected.
                case 0xE:
                    // E/K 状态
                    if (code == CMDStatus.CMD_STATUS_00.command) {
                        boolean connected = bytes[6] != CMDStatus.CMD_STATUS_00.command;
                        if (onKEStatusCallback != null) {
                            onKEStatusCallback.onKEStatus(connected);
                        }
                    } else {
                        if (onKEStatusCallback != null) {
                            onKEStatusCallback.onKEStatusFail();
                        }
                    }
                    break;
                case 0x23:
                    // The handler checks the status and the reply length itself before reading the
                    // two capacity bytes.
                    handleContactCapacityResponse(bytes);
                    break;
                case 0x20: {
                    // 版本号与型号
                    byte[] version = new byte[3];
                    // Bytes 5 to 7 carry three version characters; inserting "v" at 0 and then '.'
                    // at 2 turns the text "123" into "v1.23".
                    System.arraycopy(bytes, 5, version, 0, version.length);
                    StringBuilder versionBuilder = new StringBuilder(StringToAscii.hexToAscii(HexUtil.formatHexString(version)));
                    versionBuilder.insert(0, "v");
                    versionBuilder.insert(2, '.');
                    // The model code takes every byte from index 8 to the end, so its length
                    // depends on the reply length.
                    int modelLength = bytes.length - 8;
                    byte[] model = new byte[modelLength];
                    System.arraycopy(bytes, 8, model, 0, modelLength);
                    String modelCode = StringToAscii.hexToAscii(HexUtil.formatHexString(model));
                    if (onDeviceVersionModelCodeCallback != null) {
                        onDeviceVersionModelCodeCallback.onDeviceVersionModel(versionBuilder.toString(), modelCode);
                    }
                    break;
                }
                case 0x21:
                    handleAudioModeResponse(bytes);
                    break;
                case 0x28:
                    // 设置结果在最后一个字节
                    if (onSettingStatusCallback != null) {
                        // This command puts its result in the final byte of the frame rather than
                        // byte 5, so success is read with getLastPayloadByte.
                        onSettingStatusCallback.onSettingStatus(cmdHead, getLastPayloadByte(bytes) == CMDStatus.CMD_STATUS_00.command);
                    }
                    break;
                case 0x29:
                    handleAppSettingResponse(bytes);
                    break;
                case 0x1:
                    // 电池
                    if (code == CMDStatus.CMD_STATUS_00.command) {
                        // Masking with 0xFF turns each signed byte into an unsigned value from 0
                        // to 255 before it is reported.
                        int first = bytes[6] & 0xFF;
                        int second = bytes[7] & 0xFF;
                        int third = bytes[8] & 0xFF;
                        if (onDeviceInfoCallback != null) {
                            onDeviceInfoCallback.onDeviceBattery(true, first, second, third);
                        }
                    } else {
                        if (onDeviceInfoCallback != null) {
                            onDeviceInfoCallback.onDeviceFail(cmdHead, false);
                        }
                    }
                    break;
                case 0x2:
                    // EQ
                    if (code == CMDStatus.CMD_STATUS_00.command) {
                        byte res = bytes[6];
                        // Linear scan of the enum: a byte with no matching constant calls no
                        // listener, and each matching constant produces its own call.
                        for (int i = 0; i < CMDEqModel.values().length; i++) {
                            CMDEqModel cmdEqModel = CMDEqModel.values()[i];
                            if (res == cmdEqModel.command) {
                                if (onDeviceEQModelCallBack != null) {
                                    onDeviceEQModelCallBack.onDeviceEQModel(true, cmdEqModel);
                                }
                            }
                        }
                    } else {
                        if (onDeviceInfoCallback != null) {
                            onDeviceInfoCallback.onDeviceFail(cmdHead, false);
                        }
                    }
                    break;
                case 0x3:
                    // ANC
                    if (code == CMDStatus.CMD_STATUS_00.command) {
                        // On a successful query, byte 6 equal to status 01 means ANC is on; any
                        // other value reports it as off.
                        boolean ancOn = bytes[6] == CMDStatus.CMD_STATUS_01.command;
                        if (onDeviceANCCallback != null) {
                            onDeviceANCCallback.onDeviceANC(true, ancOn);
                        }
                    } else {
                        if (onDeviceInfoCallback != null) {
                            onDeviceInfoCallback.onDeviceFail(cmdHead, false);
                        }
                    }
                    break;
                case 0x4:
                    // ANC Model
                    if (code == CMDStatus.CMD_STATUS_00.command) {
                        byte res = bytes[6];
                        for (int i = 0; i < CMDAncModel.values().length; i++) {
                            CMDAncModel cmdAncModel = CMDAncModel.values()[i];
                            if (res == cmdAncModel.command) {
                                if (onDeviceANCCallback != null) {
                                    onDeviceANCCallback.onDeviceANC(true, cmdAncModel);
                                }
                            }
                        }
                    } else {
                        if (onDeviceANCCallback != null) {
                            onDeviceANCCallback.onDeviceANC(false, null);
                        }
                    }
                    break;
                case 0x5:
                    // 快捷键
                    if (code == CMDStatus.CMD_STATUS_00.command) {
                        // Eight key bytes, 6 to 13: four for the left earbud, then four for the
                        // right, in the order of the log labels below.
                        byte[] res = new byte[8];
                        System.arraycopy(bytes, 6, res, 0, res.length);

                        // The type-to-description map is rebuilt on every reply; a key byte with
                        // no matching CMDKeyValue appears as "null" in the log text.
                        Map<Byte, String> map = new ConcurrentHashMap<>();
                        for (int i = 0; i < CMDKeyValue.values().length; i++) {
                            byte type = CMDKeyValue.values()[i].type;
                            String desc = CMDKeyValue.values()[i].desc;
                            map.put(type, desc);
                        }
                        String msg = "[左耳单击]" + map.get(bytes[6]) + "[左耳双击]" + map.get(bytes[7]) + "[左耳三击]" + map.get(bytes[8]) + "[左耳长按]" + map.get(bytes[9])
                                + "[右耳单击]" + map.get(bytes[10]) + "[右耳双击]" + map.get(bytes[11]) + "[右耳三击]" + map.get(bytes[12]) + "[右耳长按]" + map.get(bytes[13]);
                        ALog.d(TAG, msg);
                        if (deviceShortcutKeyCallback != null) {
                            deviceShortcutKeyCallback.onDeviceShortcutKey(true, res, msg);
                        }
                    }
                    // A failed shortcut query calls no listener at all.
                    break;
                case 0x6:
                case 0x7:
                case 0x8:
                case 0x9:
                case 0xA:
                case 0xC:
                case 0x12:
                case 0x13:
                case 0x14:
                    // 设置结果
                    if (onSettingStatusCallback != null) {
                        // All these set commands share one listener; passing cmdHead lets it tell
                        // which setting the result belongs to.
                        onSettingStatusCallback.onSettingStatus(cmdHead, code == CMDStatus.CMD_STATUS_00.command);
                    }
                    break;
                case 0xB:
                    // 音量
                    if (code == CMDStatus.CMD_STATUS_00.command) {
                        // Reported as unsigned 0 to 255, so a byte of 0x80 gives 128 rather than
                        // -128.
                        int res = bytes[6] & 0xFF;
                        if (onDeviceInfoCallback != null) {
                            onDeviceInfoCallback.onDeviceVolume(true, res);
                        }
                    } else {
                        if (onDeviceInfoCallback != null) {
                            onDeviceInfoCallback.onDeviceFail(cmdHead, false);
                        }
                    }
                    break;
                case 0x15:
                    // mtu
                    if (code == CMDStatus.CMD_STATUS_00.command) {
                        // The MTU fits in a single byte here, so the reported value is between 0
                        // and 255.
                        int res = bytes[6] & 0xFF;
                        if (onDeviceMTUCallback != null) {
                            onDeviceMTUCallback.onDeviceMtu(res);
                        }
                    } else {
                        if (onDeviceMTUCallback != null) {
                            onDeviceMTUCallback.onDeviceMtuFail();
                        }
                    }
                    break;
                case 0x18: {
                    // K 尺寸信息
                    byte[] param = new byte[16];
                    // The sixteen bytes start at index 5, so param[0] is frame byte 5; param[5],
                    // param[6] and param[9] to param[14] are only passed on in the raw array.
                    System.arraycopy(bytes, 5, param, 0, param.length);
                    String type = HexUtil.formatHexString(new byte[]{param[0]});
                    // Three 16-bit values come from param pairs 1–2, 3–4 and 7–8, each decoded by
                    // twoBytesToIntLittleEndian.
                    int firstValue = HexUtil.twoBytesToIntLittleEndian(new byte[]{param[1], param[2]});
                    int secondValue = HexUtil.twoBytesToIntLittleEndian(new byte[]{param[3], param[4]});
                    int thirdValue = HexUtil.twoBytesToIntLittleEndian(new byte[]{param[7], param[8]});
                    // 旋转角度：1/2/3 对应 90/180/270
                    int rotation = param[15] & 0xFF;
                    // Only codes 1, 2 and 3 are mapped to degrees; any other code, including 0, is
                    // passed on unchanged.
                    if (rotation == 1) {
                        rotation = 90;
                    } else if (rotation == 2) {
                        rotation = 180;
                    } else if (rotation == 3) {
                        rotation = 270;
                    }
                    if (onKSizeInfoCallback != null) {
                        onKSizeInfoCallback.onKSizeInfo(param, type, firstValue, secondValue, thirdValue, rotation);
                    }
                    break;
                }
                case 0x19: {
                    // 壁纸参数
                    boolean success = code == 2;
                    // Fields are a 16-bit value at bytes 6–7, a 32-bit value at 8–11 and a 16-bit
                    // value at 13–14; byte 12 is skipped.
                    int firstValue = HexUtil.twoBytesToIntLittleEndian(new byte[]{bytes[6], bytes[7]});
                    int secondValue = HexUtil.fourBytesToIntLittleEndian(new byte[]{bytes[8], bytes[9], bytes[10], bytes[11]});
                    int thirdValue = HexUtil.twoBytesToIntLittleEndian(new byte[]{bytes[13], bytes[14]});
                    if (onKSizeInfoCallback != null) {
                        onKSizeInfoCallback.onWallpaperParam(success, firstValue, secondValue, thirdValue);
                    }
                    break;
                }
                case 0x1A: {
                    // 壁纸数据
                    int index = HexUtil.twoBytesToIntLittleEndian(new byte[]{bytes[5], bytes[6]});
                    int offset = HexUtil.twoBytesToIntLittleEndian(new byte[]{bytes[8], bytes[9]});
                    if (onKSizeInfoCallback != null) {
                        onKSizeInfoCallback.onWallpaperData(index, bytes[7], offset, bytes[10]);
                    }
                    break;
                }
                case 0x1B:
                    // 联系人同步
                    if (onDeviceContactCallback != null) {
                        // The raw sync result goes to the listener as an unsigned int, so it can
                        // tell several result codes apart.
                        onDeviceContactCallback.onContactSyncResult(code & 0xFF);
                    }
                    break;
                case 0x1C:
                    // 联系人清除
                    if (onDeviceContactCallback != null) {
                        onDeviceContactCallback.onContactClearResult(code == CMDStatus.CMD_STATUS_00.command);
                    }
                    break;
                default:
                    // Command heads not listed here are ignored without a callback.
                    break;
            }
        }
    };
    /**
     * Each listener field is replaced by the latest request or add call for its kind and read by
     * writeCallback when a reply arrives.
     */
    private DeviceListener.OnDeviceInfoCallback onDeviceInfoCallback;
    private DeviceListener.OnKSizeInfoCallback onKSizeInfoCallback;
    private DeviceListener.OnKEStatusCallback onKEStatusCallback;
    private DeviceListener.OnDeviceANCCallback onDeviceANCCallback;
    private DeviceListener.OnDeviceEQModelCallBack onDeviceEQModelCallBack;
    private DeviceListener.OnDeviceAudioModeCallback onDeviceAudioModeCallback;
    private DeviceListener.DeviceShortcutKeyCallback deviceShortcutKeyCallback;
    private DeviceListener.OnDeviceVersionModelCodeCallback onDeviceVersionModelCodeCallback;
    private DeviceListener.OnDeviceMTUCallback onDeviceMTUCallback;
    private DeviceListener.OnCommonStatusCallback onCommonStatusCallback;
    private DeviceListener.OnSettingStatusCallback onSettingStatusCallback;
    private DeviceListener.OnDeviceContactCallback onDeviceContactCallback;
    private DeviceListener.OnAppSettingCallback onAppSettingCallback;

    public static BLEKit getInstance() {
        if (instance == null) {
            instance = new BLEKit();
        }
        return instance;
    }

    /**
     * Byte 4 is the parameter count. A count of 1 reports a failed query. A count of 0, or a frame
     * without byte 6, reports a failed set. Parameters 00 00 followed by a mode byte form a query
     * reply. A first parameter of 01 is a set reply whose second byte is the status. Anything else
     * reads the mode from byte 6. For example, count 2 with parameters 01 00 calls onAudioModeSet
     * with true when CMD_STATUS_00 is 0x00.
     */
    private void handleAudioModeResponse(byte[] bytes) {
        if (bytes.length < 6 || onDeviceAudioModeCallback == null) {
            return;
        }
        int paramCount = bytes[4] & 0xFF;
        if (paramCount == 1) {
            onDeviceAudioModeCallback.onAudioMode(false, null);
            return;
        }
        if (paramCount < 2 || bytes.length < 7) {
            onDeviceAudioModeCallback.onAudioModeSet(false);
            return;
        }
        byte firstParam = bytes[5];
        byte secondParam = bytes[6];
        if (paramCount >= 3 && firstParam == 0x00 && secondParam == 0x00 && bytes.length >= 8) {
            CMDAudioMode mode = CMDAudioMode.fromCommand(bytes[7]);
            // An unknown mode byte makes fromCommand return null, which is reported as a failed
            // query.
            onDeviceAudioModeCallback.onAudioMode(mode != null, mode);
            return;
        }
        if (firstParam == 0x01) {
            onDeviceAudioModeCallback.onAudioModeSet(secondParam == CMDStatus.CMD_STATUS_00.command);
            return;
        }
        CMDAudioMode mode = CMDAudioMode.fromCommand(secondParam);
        onDeviceAudioModeCallback.onAudioMode(mode != null, mode);
    }

    /**
     * A reply needs status 00 in byte 5 and at least 8 bytes; bytes 6 and 7 are then reported as
     * unsigned values, so 0x0A and 0xC8 give 10 and 200. Every other case reports false with
     * zeros.
     */
    private void handleContactCapacityResponse(byte[] bytes) {
        if (onDeviceContactCallback == null) {
            return;
        }
        if (bytes.length < 6) {
            onDeviceContactCallback.onContactCapacity(false, 0, 0);
            return;
        }
        byte status = bytes[5];
        if (status != CMDStatus.CMD_STATUS_00.command || bytes.length < 8) {
            onDeviceContactCallback.onContactCapacity(false, 0, 0);
            return;
        }
        onDeviceContactCallback.onContactCapacity(true, bytes[6] & 0xFF, bytes[7] & 0xFF);
    }

    /**
     * Byte 5 is the opcode (0x00 query, 0x01 set) and byte 6 the key (0x01 message sync, 0x02
     * disturb mode), matching the payloads built by the three app-setting methods below. Frames
     * shorter than 7 bytes, or with fewer than two parameters, call no listener.
     */
    private void handleAppSettingResponse(byte[] bytes) {
        if (onAppSettingCallback == null || bytes == null || bytes.length < 7) {
            return;
        }
        int paramCount = bytes[4] & 0xFF;
        if (paramCount < 2) {
            return;
        }
        byte opcode = bytes[5];
        byte keyType = bytes[6];
        if (opcode == 0x00) {
            if (keyType == 0x02) {
                // A query reply without a value byte reports false; disturb mode counts as enabled
                // only when byte 7 is exactly 0x01.
                boolean hasPayload = paramCount >= 3 && bytes.length >= 8;
                onAppSettingCallback.onAppDisturbMode(hasPayload, hasPayload && bytes[7] == 0x01);
            }
            // A query for any key other than 0x02 calls no listener.
            return;
        }
        if (opcode != 0x01 || paramCount < 3 || bytes.length < 8) {
            return;
        }
        // For set replies byte 7 is the status; an unknown key calls no listener.
        boolean success = bytes[7] == CMDStatus.CMD_STATUS_00.command;
        if (keyType == 0x01) {
            onAppSettingCallback.onAppMessageSyncSet(success);
        } else if (keyType == 0x02) {
            onAppSettingCallback.onAppDisturbModeSet(success);
        }
    }

    /**
     * A null or empty array returns -1 so the caller still gets a byte to compare.
     */
    private byte getLastPayloadByte(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return -1;
        }
        return bytes[bytes.length - 1];
    }

    public void getDeviceVersionModel(DeviceListener.OnDeviceVersionModelCodeCallback onDeviceVersionModelCodeCallback) {
        this.onDeviceVersionModelCodeCallback = onDeviceVersionModelCodeCallback;
        // The listener must be stored before the write so the 0x20 reply finds it.
        BleUtil.getInstance().write(CMD.CMD_DEVICE_INFO, writeCallback);
    }

    /**
     * 设置监听
     *
     * @param onDeviceInfoCallback
     */
    public void setOnDeviceInfoCallback(DeviceListener.OnDeviceInfoCallback onDeviceInfoCallback) {
        this.onDeviceInfoCallback = onDeviceInfoCallback;
    }

    /**
     * 设备信息
     *
     * @param cmd
     */
    public void getDeviceInfo(CMD cmd) {
        // Sends whichever command the caller passes; battery and volume replies reach the listener
        // registered through setOnDeviceInfoCallback, so register it first.
        BleUtil.getInstance().write(cmd, writeCallback);
    }

    /**
     * 发送GPS信息
     *
     * @param cmd
     */
    public void setGPS(CMD cmd, String city) {
        // The city is cut to at most 64 UTF-8 bytes and sent with a one-byte length prefix; a null
        // or empty city sends a zero length with no text.
        byte[] cityBytes = trimUtf8Bytes(city, GPS_TEXT_MAX_BYTES);
        int length = cityBytes.length & 0xFF;
        CMD.CMD_DEVICE_GPS.payload = HexUtil.mergeBytes(new byte[]{(byte) length}, cityBytes);
        // No reply listener is passed with this write.
        BleUtil.getInstance().write(cmd, null);
    }

    /**
     * Returns the full encoding when it fits. Otherwise it cuts at maxBytes and steps back over
     * UTF-8 continuation bytes (10xxxxxx) so no character is split. For example, 22 three-byte
     * characters make 66 bytes; byte 64 is a continuation byte of the 22nd character, so the cut
     * moves to 63 and 21 whole characters are kept.
     */
    private byte[] trimUtf8Bytes(String text, int maxBytes) {
        if (TextUtils.isEmpty(text) || maxBytes <= 0) {
            return new byte[0];
        }
        byte[] sourceBytes = text.getBytes(StandardCharsets.UTF_8);
        if (sourceBytes.length <= maxBytes) {
            return sourceBytes;
        }
        int targetLength = maxBytes;
        while (targetLength > 0 && (sourceBytes[targetLength] & 0xC0) == 0x80) {
            targetLength--;
        }
        byte[] trimmed = new byte[targetLength];
        System.arraycopy(sourceBytes, 0, trimmed, 0, trimmed.length);
        ALog.w(TAG, "GPS payload truncated, original=" + sourceBytes.length + ", trimmed=" + trimmed.length);
        return trimmed;
    }

    /**
     * 天气信息
     *
     * @param cmd
     */
    public void setWeatherList(CMD cmd, WeatherClient.DayWeather dayWeather) {
        // Sixteen bytes hold four days of four bytes each: weather type, current, maximum and
        // minimum temperature. Fewer days leave zero bytes at the end, and a fifth day would write
        // past the array.
        final byte[] weather = new byte[16];
        List<WeatherClient.DayWeather.Daily> dayWeatherList = dayWeather.dailyList;
        for (int i = 0; i < dayWeatherList.size(); i++) {
            WeatherClient.DayWeather.Daily daily = dayWeatherList.get(i);
            // Temperatures are cast to int and then to byte, keeping the low eight bits, so -3 is
            // sent as 0xFD.
            byte[] today = new byte[]{(byte) daily.weatherType, (byte) (int) daily.tempCurrent, (byte) (int) daily.tempMax, (byte) (int) daily.tempMin};
            System.arraycopy(today, 0, weather, i * 4, today.length);
        }
        ALog.d(TAG, "setWeatherList:" + HexUtil.formatHexString(weather));
        CMD.CMD_DEVICE_WEATHER.payload = HexUtil.mergeBytes(weather);
        BleUtil.getInstance().write(cmd, null);
    }

    /**
     * EQ
     *
     * @param model
     */
    public void setEQ(CMDEqModel model, DeviceListener.OnSettingStatusCallback onSettingStatusCallback) {
        this.onSettingStatusCallback = onSettingStatusCallback;
        // The EQ model is a single byte; the reply comes back on one of the set-result heads and
        // reaches onSettingStatusCallback.
        CMD.CMD_DEVICE_SETTING_EQ.payload = new byte[]{model.command};
        CMD.CMD_DEVICE_SETTING_EQ.desc = CMD.CMD_DEVICE_SETTING_EQ.desc + model.msg;
        BleUtil.getInstance().write(CMD.CMD_DEVICE_SETTING_EQ, writeCallback);
    }

    /**
     * 自定义EQ
     *
     * @param model
     * @param onSettingStatusCallback
     */
    public void setCustomEQ(CMDEqModel model, DeviceListener.OnSettingStatusCallback onSettingStatusCallback) {
    }

    /**
     * 查询EQ
     *
     * @param onDeviceEQModelCallBack
     */
    public void getEQ(DeviceListener.OnDeviceEQModelCallBack onDeviceEQModelCallBack) {
        this.onDeviceEQModelCallBack = onDeviceEQModelCallBack;
        BleUtil.getInstance().write(CMD.CMD_DEVICE_EQ_TYPE, writeCallback);
    }

    /**
     * 查询音频模式
     *
     * @param onDeviceAudioModeCallback
     */
    public void getAudioMode(DeviceListener.OnDeviceAudioModeCallback onDeviceAudioModeCallback) {
        this.onDeviceAudioModeCallback = onDeviceAudioModeCallback;
        // Payload 0x00 marks a query; handleAudioModeResponse reads the reply as 00 00 followed by
        // the mode.
        CMD.CMD_DEVICE_MODEL.payload = new byte[]{0x00};
        BleUtil.getInstance().write(CMD.CMD_DEVICE_MODEL, writeCallback);
    }

    /**
     * 设置音频模式
     *
     * @param onDeviceAudioModeCallback
     */
    public void setAudioMode(CMDAudioMode cmdAudioMode, DeviceListener.OnDeviceAudioModeCallback onDeviceAudioModeCallback) {
        this.onDeviceAudioModeCallback = onDeviceAudioModeCallback;
        // Payload 0x01 plus the mode byte marks a set; the reply with first parameter 0x01 carries
        // its status.
        CMD.CMD_DEVICE_MODEL.payload = new byte[]{0x01, cmdAudioMode.command};
        BleUtil.getInstance().write(CMD.CMD_DEVICE_MODEL, writeCallback);
    }

    /**
     * ANC
     *
     * @param cmdAncModel
     * @param onSettingStatusCallback
     */
    public void setANC(CMDAncModel cmdAncModel, DeviceListener.OnSettingStatusCallback onSettingStatusCallback) {
        this.onSettingStatusCallback = onSettingStatusCallback;
        CMD.CMD_DEVICE_SETTING_ANC.desc = CMD.CMD_DEVICE_SETTING_ANC.desc + cmdAncModel.msg;
        // Uses the write overload that takes no callback argument.
        CMD.CMD_DEVICE_SETTING_ANC.payload = new byte[]{cmdAncModel.command};
        BleUtil.getInstance().write(CMD.CMD_DEVICE_SETTING_ANC);
    }

    /**
     * ANC 是否已经开启
     */
    public void getIsSupportANC(DeviceListener.OnDeviceANCCallback onDeviceANCCallback) {
        this.onDeviceANCCallback = onDeviceANCCallback;
        // The 0x3 reply reports whether ANC is on through this listener; getANCModel shares the
        // same field.
        BleUtil.getInstance().write(CMD.CMD_DEVICE_ANC, writeCallback);
    }

    /**
     * ANC
     */
    public void getANCModel(DeviceListener.OnDeviceANCCallback onDeviceANCCallback) {
        this.onDeviceANCCallback = onDeviceANCCallback;
        BleUtil.getInstance().write(CMD.CMD_DEVICE_ANC_MODEL, writeCallback);
    }

    /**
     * 快捷键
     *
     * @param onShortcutKeyCallback
     */
    public void getShortcutKey(DeviceListener.DeviceShortcutKeyCallback onShortcutKeyCallback) {
        this.deviceShortcutKeyCallback = onShortcutKeyCallback;
        // The 0x5 reply hands the eight raw key bytes and a log string to this listener.
        BleUtil.getInstance().write(CMD.CMD_DEVICE_SHORTCUT_KEY);
    }

    /**
     * 设置快捷键
     *
     * @param keys
     * @param onSettingStatusCallback
     */
    public void setShortcutKey(byte[] keys, DeviceListener.OnSettingStatusCallback onSettingStatusCallback) {
        this.onSettingStatusCallback = onSettingStatusCallback;
        // The key array is sent as given, with no length check.
        CMD.CMD_DEVICE_SETTING_KEY.payload = keys;
        BleUtil.getInstance().write(CMD.CMD_DEVICE_SETTING_KEY);
    }

    /**
     * 设置K耳机的蓝牙名
     *
     * @param name
     * @param onSettingStatusCallback
     */
    public void setKBleName(String name, DeviceListener.OnSettingStatusCallback onSettingStatusCallback) {
        this.onSettingStatusCallback = onSettingStatusCallback;
        // getBytes with no charset uses the platform default, which is UTF-8 on Android.
        CMD.CMD_DEVICE_SETTING_BLE_NAME.payload = name.getBytes();
        BleUtil.getInstance().write(CMD.CMD_DEVICE_SETTING_BLE_NAME);
    }

    /**
     * 查找耳机
     */
    public void onFindEarphone(CMDFindEarphone cmd) {
        // The desc is replaced, not appended, so it always names the latest find action.
        CMD.CMD_DEVICE_FIND_EARPHONE.payload = HexUtil.mergeBytes(cmd.command);
        CMD.CMD_DEVICE_FIND_EARPHONE.desc = cmd.msg;
        BleUtil.getInstance().write(CMD.CMD_DEVICE_FIND_EARPHONE);
    }

    /**
     * 查找耳机
     */
    public void onFindEarphoneW(CMDFindEarphone cmd) {
        CMD.CMD_DEVICE_FIND_EARPHONE_W.payload = HexUtil.mergeBytes(cmd.command);
        CMD.CMD_DEVICE_FIND_EARPHONE_W.desc = cmd.msg;
        BleUtil.getInstance().write(CMD.CMD_DEVICE_FIND_EARPHONE_W);
    }

    public void setVolume(int volume, DeviceListener.OnSettingStatusCallback onSettingStatusCallback) {
        this.onSettingStatusCallback = onSettingStatusCallback;
        ALog.d("音量：" + volume);
        // Only the low eight bits are sent, so 300 becomes 44.
        CMD.CMD_DEVICE_SETTING_VOLUME.payload = new byte[]{(byte) (volume & 0xFF)};
        BleUtil.getInstance().write(CMD.CMD_DEVICE_SETTING_VOLUME);
    }

    /**
     * 查询E/K状态
     */
    public void getEKConnected(DeviceListener.OnKEStatusCallback onKEStatusCallback) {
        this.onKEStatusCallback = onKEStatusCallback;
        // The reply comes back on head 0xE and is handled in writeCallback.
        BleUtil.getInstance().write(CMD.CMD_DEVICE_STATUS_E_K);
    }

    public void getContactCapacity(DeviceListener.OnDeviceContactCallback callback) {
        this.onDeviceContactCallback = callback;
        BleUtil.getInstance().write(CMD.CMD_DEVICE_CONTACT_CAPACITY, writeCallback);
    }

    public void clearContacts(DeviceListener.OnDeviceContactCallback callback) {
        this.onDeviceContactCallback = callback;
        // Payload 0x01 starts the clear; the 0x1C reply reports success when byte 5 is status 00.
        CMD.CMD_DEVICE_CONTACT_CLEAR.payload = new byte[]{0x01};
        BleUtil.getInstance().write(CMD.CMD_DEVICE_CONTACT_CLEAR, writeCallback);
    }

    /**
     * Name and number are each preceded by a one-byte length, so "AB" and "12" encode as 02 41 42
     * 02 31 32; a length over 255 keeps only its low eight bits.
     */
    public void syncContact(String name, String number, DeviceListener.OnDeviceContactCallback callback) {
        this.onDeviceContactCallback = callback;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] numberBytes = number.getBytes(StandardCharsets.UTF_8);
        CMD.CMD_DEVICE_CONTACT_SYNC.payload = HexUtil.mergeBytes(
                new byte[]{(byte) (nameBytes.length & 0xFF)},
                nameBytes,
                new byte[]{(byte) (numberBytes.length & 0xFF)},
                numberBytes
        );
        BleUtil.getInstance().write(CMD.CMD_DEVICE_CONTACT_SYNC, writeCallback);
    }

    public void setQrCode(int type, int size, String content, DeviceListener.OnSettingStatusCallback callback) {
        this.onSettingStatusCallback = callback;
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        byte[] lenBytes = HexUtil.intToTwoBytesLittleEndian(contentBytes.length);
        // Layout is 0x01, type and size (each cut to eight bits), a two-byte length from
        // intToTwoBytesLittleEndian, then the UTF-8 content.
        CMD.CMD_DEVICE_QR_CODE.payload = HexUtil.mergeBytes(
                new byte[]{0x01, (byte) (type & 0xFF), (byte) (size & 0xFF)},
                lenBytes,
                contentBytes
        );
        BleUtil.getInstance().write(CMD.CMD_DEVICE_QR_CODE, writeCallback);
    }

    public void setAppMessageSync(boolean otherAppEnabled, int sysSwitchMask, int systemEnableMask, DeviceListener.OnAppSettingCallback callback) {
        this.onAppSettingCallback = callback;
        // Opcode 0x01 (set) and key 0x01 (message sync), then the flag and two masks each cut to
        // eight bits; handleAppSettingResponse reports the reply through onAppMessageSyncSet.
        CMD.CMD_DEVICE_APP_SETTING.payload = new byte[]{
                0x01,
                0x01,
                (byte) (otherAppEnabled ? 0x01 : 0x00),
                (byte) (sysSwitchMask & 0xFF),
                (byte) (systemEnableMask & 0xFF)
        };
        BleUtil.getInstance().write(CMD.CMD_DEVICE_APP_SETTING, writeCallback);
    }

    public void setAppDisturbMode(boolean enabled, DeviceListener.OnAppSettingCallback callback) {
        this.onAppSettingCallback = callback;
        // Opcode 0x01 (set) and key 0x02 (disturb mode); the reply arrives as onAppDisturbModeSet.
        CMD.CMD_DEVICE_APP_SETTING.payload = new byte[]{0x01, 0x02, (byte) (enabled ? 0x01 : 0x00)};
        BleUtil.getInstance().write(CMD.CMD_DEVICE_APP_SETTING, writeCallback);
    }

    public void getAppDisturbMode(DeviceListener.OnAppSettingCallback callback) {
        this.onAppSettingCallback = callback;
        // Opcode 0x00 (query) and key 0x02; the reply arrives as onAppDisturbMode.
        CMD.CMD_DEVICE_APP_SETTING.payload = new byte[]{0x00, 0x02};
        BleUtil.getInstance().write(CMD.CMD_DEVICE_APP_SETTING, writeCallback);
    }

    /**
     * Returns false when the text is empty, the link is down, or the UTF-8 size does not fit the
     * two-byte total field (over 65535). Otherwise it sends packets of at most 235 bytes; 500
     * ASCII bytes go as 235 at offset 0, 235 at offset 235 and 30 at offset 470. Returns true once
     * any bytes have been sent.
     */
    public boolean sendTranslationText(String text) {
        if (TextUtils.isEmpty(text) || !BleUtil.getInstance().isConnected()) {
            return false;
        }
        final int totalLength = text.getBytes(StandardCharsets.UTF_8).length;
        if (totalLength <= 0 || totalLength > 0xFFFF) {
            ALog.e(TAG, "sendTranslationText invalid length: " + totalLength);
            return false;
        }

        int offset = 0;
        int start = 0;
        while (start < text.length()) {
            int end = getUtf8ChunkEnd(text, start, TRANSLATION_TEXT_MAX_BYTES);
            // Stops the loop if a chunk makes no progress, so it can never spin in place.
            if (end <= start) {
                break;
            }
            String chunk = text.substring(start, end);
            byte[] chunkBytes = chunk.getBytes(StandardCharsets.UTF_8);
            sendTranslationPacket(totalLength, offset, chunkBytes);
            // The offset counts UTF-8 bytes, not Java chars, so it matches the byte total in every
            // packet header.
            offset += chunkBytes.length;
            start = end;
        }
        return offset > 0;
    }

    public boolean sendMessagePush(int appId, String title, String content) {
        if (!BleUtil.getInstance().isConnected()) {
            return false;
        }

        // Title and body are trimmed and capped at 31 and 255 bytes, including any "..." added.
        String sanitizedTitle = truncateUtf8WithEllipsis(TextUtils.isEmpty(title) ? "" : title.trim(), MESSAGE_TITLE_MAX_BYTES);
        String sanitizedContent = truncateUtf8WithEllipsis(TextUtils.isEmpty(content) ? "" : content.trim(), MESSAGE_BODY_MAX_BYTES);
        if (TextUtils.isEmpty(sanitizedTitle) && TextUtils.isEmpty(sanitizedContent)) {
            return false;
        }

        StringBuilder mergedBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(sanitizedTitle)) {
            mergedBuilder.append(sanitizedTitle);
        }
        if (!TextUtils.isEmpty(sanitizedContent)) {
            if (mergedBuilder.length() > 0) {
                // The ':' separator is added only when both parts are present, so the merged text
                // is at most 31 + 1 + 255 = 287 bytes, which is sent as two packets of 251 and 36
                // bytes.
                mergedBuilder.append(':');
            }
            mergedBuilder.append(sanitizedContent);
        }
        String mergedText = mergedBuilder.toString();
        if (TextUtils.isEmpty(mergedText)) {
            return false;
        }

        int packetIndex = 0;
        int start = 0;
        ALog.d(TAG, "sendMessagePush appType=" + appId + ", title=" + sanitizedTitle
                + ", content=" + sanitizedContent + ", merged=" + mergedText);
        while (start < mergedText.length()) {
            int end = getUtf8ChunkEnd(mergedText, start, MESSAGE_PUSH_PACKET_MAX_BYTES);
            if (end <= start) {
                break;
            }
            String chunk = mergedText.substring(start, end);
            byte[] chunkBytes = chunk.getBytes(StandardCharsets.UTF_8);
            // Each packet is its index, the app id (low eight bits), the chunk length, the chunk
            // and a closing 0xFF; the index counts from 0 and wraps after 255.
            CMD.CMD_DEVICE_MESSAGE_PUSH.payload = HexUtil.mergeBytes(
                    new byte[]{(byte) (packetIndex & 0xFF), (byte) (appId & 0xFF), (byte) (chunkBytes.length & 0xFF)},
                    chunkBytes,
                    new byte[]{(byte) 0xFF}
            );
            BleUtil.getInstance().write(CMD.CMD_DEVICE_MESSAGE_PUSH);
            packetIndex++;
            start = end;
        }
        return packetIndex > 0;
    }

    /**
     * Writes two bytes of total length, two of byte offset and one of chunk length before the
     * chunk, which are the five meta bytes counted in TRANSLATION_PACKET_META_BYTES.
     */
    private void sendTranslationPacket(int totalLength, int offset, byte[] chunkBytes) {
        byte[] payload = HexUtil.mergeBytes(
                HexUtil.intToTwoBytesBigEndian(totalLength),
                HexUtil.intToTwoBytesBigEndian(offset),
                new byte[]{(byte) (chunkBytes.length & 0xFF)},
                chunkBytes
        );
        CMD.CMD_DEVICE_TRANSLATION_K.payload = payload;
        BleUtil.getInstance().write(CMD.CMD_DEVICE_TRANSLATION_K);
    }

    /**
     * Walks whole code points so surrogate pairs are never split, adding each one's UTF-8 size
     * until the next would pass maxBytes, and returns a char index. For "a😀" with maxBytes 4, 'a'
     * takes 1 byte and the emoji 4, so it stops at index 1. If even the first code point is too
     * large, that code point is returned anyway, so the chunk can exceed maxBytes but callers
     * always advance. start must be below the text length.
     */
    private int getUtf8ChunkEnd(String text, int start, int maxBytes) {
        int currentBytes = 0;
        int index = start;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            String chunk = new String(Character.toChars(codePoint));
            int byteLen = chunk.getBytes(StandardCharsets.UTF_8).length;
            if (currentBytes + byteLen > maxBytes) {
                break;
            }
            currentBytes += byteLen;
            index += Character.charCount(codePoint);
        }
        if (index == start) {
            int codePoint = text.codePointAt(start);
            return Math.min(text.length(), start + Character.charCount(codePoint));
        }
        return index;
    }

    /**
     * Keeps text that fits. Otherwise it reserves three bytes for "..." and keeps whole code
     * points up to the rest. A 31-byte title of twelve 3-byte characters (36 bytes) keeps nine
     * characters, 27 bytes, plus "..." for 30 bytes. A limit of 3 or less returns an empty string.
     */
    private String truncateUtf8WithEllipsis(String source, int maxBytes) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        byte[] sourceBytes = source.getBytes(StandardCharsets.UTF_8);
        if (sourceBytes.length <= maxBytes) {
            return source;
        }
        int textByteLimit = Math.max(0, maxBytes - "...".getBytes(StandardCharsets.UTF_8).length);
        if (textByteLimit == 0) {
            return "";
        }
        int end = getUtf8ChunkEnd(source, 0, textByteLimit);
        return source.substring(0, end) + "...";
    }

    public void setDeviceReset(DeviceListener.OnSettingStatusCallback onSettingStatusCallback) {
        this.onSettingStatusCallback = onSettingStatusCallback;
        // The reply reaches onSettingStatusCallback if its head is one of the set-result cases in
        // writeCallback.
        BleUtil.getInstance().write(CMD.CMD_DEVICE_RESET, writeCallback);
    }

    /**
     * 睡眠音乐
     *
     * @param isPlay
     */
    public void setPlaySleepMusic(boolean isPlay) {
        // Start and stop are two separate commands with no payload.
        if (isPlay) {
            BleUtil.getInstance().write(CMD.CMD_DEVICE_SLEEP_MUSIC_S);
        } else {
            BleUtil.getInstance().write(CMD.CMD_DEVICE_SLEEP_MUSIC_E);
        }
    }

    /**
     * Shares one field with getDeviceMtu, so whichever of the two was called last receives the
     * 0x15 reply.
     */
    public void addDeviceMtuListener(DeviceListener.OnDeviceMTUCallback onDeviceMTUCallback) {
        this.onDeviceMTUCallback = onDeviceMTUCallback;
    }

    /**
     * 获取mtu
     */
    public void getDeviceMtu(DeviceListener.OnDeviceMTUCallback onDeviceMTUCallback) {
        this.onDeviceMTUCallback = onDeviceMTUCallback;
        BleUtil.getInstance().write(CMD.CMD_DEVICE_MTU_GET);
    }

    /**
     * 自定义表盘颜色
     *
     * @param watchFaceType
     * @param color
     */
    public void setCustomWatchFace(int watchFaceType, int color) {
        // Packs the colour as RGB565: the top 5 bits of red, 6 of green and 5 of blue. Pure red
        // gives 31 << 11 = 0xF800, sent low byte first as 0x00, 0xF8.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int colorData = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
        CMD.CMD_DEVICE_WATCH_FACES_CUSTOM.payload = new byte[]{(byte) watchFaceType, (byte) (colorData & 0xFF), (byte) ((colorData >> 8) & 0xFF)};
        BleUtil.getInstance().write(CMD.CMD_DEVICE_WATCH_FACES_CUSTOM, writeCallback);
    }

    /**
     * 时间同步 & 设备语言同步
     *
     * @param seconds
     * @param zone
     * @param is24Hour
     * @param language
     */
    public void setTimeLanguage(long seconds, int zone, boolean is24Hour, byte language) {
        // The cast keeps the low 32 bits of the seconds value.
        byte[] secondsB = HexUtil.intToFourBytesLittleEndian((int) seconds);
        byte[] zoneB = HexUtil.intToFourBytesLittleEndian(zone); // 时区
        byte timeFormat;
        if (is24Hour) {
            // 1 means the 24-hour clock and 2 the 12-hour clock.
            timeFormat = 1;
        } else {
            timeFormat = 2;
        }
        //0-3（4 字节）：小端模式的秒数
        //4-7（4 字节）：时区，小端模式
        //8（1 个字节）：时间制式
        //9（1 个字节）：语言
        CMD.CMD_DEVICE_TIME_LANGUAGE.payload = HexUtil.mergeBytes(secondsB, zoneB, new byte[]{timeFormat, language});
        BleUtil.getInstance().write(CMD.CMD_DEVICE_TIME_LANGUAGE, writeCallback);
    }

    /**
     * One listener receives the size-info, wallpaper-parameter and wallpaper-data replies, so
     * register it before getKSizeInfo or any wallpaper send.
     */
    public void addWallpaperListener(DeviceListener.OnKSizeInfoCallback wallpaperListener) {
        this.onKSizeInfoCallback = wallpaperListener;
    }

    /**
     * 壁纸参数
     */
    public void getKSizeInfo() {
        // The reply comes back on head 0x18 and needs a listener from addWallpaperListener, since
        // this method sets none.
        BleUtil.getInstance().write(CMD.CMD_DEVICE_K_SIZE_INFO, writeCallback);
    }

    /**
     * 发送壁纸参数
     */
    public void sendWallpaperParam(int totalSize, int fileSize, byte[] verify) {
        ALog.d(TAG, "fileSize:" + fileSize + "---totalSize:" + totalSize);
        // Two bytes of total size, four of file size, a 0x00 byte, the verify bytes and a closing
        // 0x01; the device answers on head 0x19 through onWallpaperParam.
        CMD.CMD_DEVICE_IMAGE_PARAM.payload = HexUtil.mergeBytes(HexUtil.intToTwoBytesLittleEndian(totalSize), HexUtil.intToFourBytesLittleEndian(fileSize), new byte[]{0x0}, verify, new byte[]{1});
        BleUtil.getInstance().write(CMD.CMD_DEVICE_IMAGE_PARAM, writeCallback);
    }

    /**
     * 发送壁纸数据
     */
    public void sendWallpaperData(int packNum, int offset, int pacVerify, byte endFlag, byte[] packVerify, byte[] byaFile) {
        // Two bytes of packet number, four of offset, the packet check cut to eight bits, the end
        // flag, the verify bytes and the file data; the 0x1A reply echoes an index and offset
        // through onWallpaperData.
        CMD.CMD_DEVICE_IMAGE_DATA.payload = HexUtil.mergeBytes(HexUtil.intToTwoBytesLittleEndian(packNum), HexUtil.intToFourBytesLittleEndian(offset), new byte[]{(byte) (pacVerify & 0xFF), endFlag}, packVerify, byaFile);
        BleUtil.getInstance().write(CMD.CMD_DEVICE_IMAGE_DATA, writeCallback);
    }

    /**
     * 扫描
     *
     * @param onBleDeviceCallback
     */
    public void scan(DeviceListener.OnBleDeviceCallback onBleDeviceCallback) {
        // Scanning is handed straight to BleUtil; the filtered overload below passes its filters
        // through unchanged.
        BleUtil.getInstance().scan(onBleDeviceCallback);
    }

    /**
     * 扫描
     *
     * @param filters
     * @param onBleDeviceCallback
     */
    public void scan(String[] filters, DeviceListener.OnBleDeviceCallback onBleDeviceCallback) {
        BleUtil.getInstance().scan(filters, onBleDeviceCallback);
    }

    /**
     * 当前连接的设备是不是目标设备
     *
     * @param mac
     * @return
     */
    public boolean isConnected(String mac) {
        // True only for a non-empty MAC equal, with case-sensitive equals, to the current device's
        // MAC while the link is up; any other case returns false.
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        BleDevice bleDevice = BleUtil.getInstance().getBleDevice();
        if (bleDevice != null && mac.equals(bleDevice.getMac())) {
            return BleUtil.getInstance().isConnected();
        }
        return false;
    }
}
