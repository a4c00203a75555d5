/*
 * Groups the callback interfaces through which connection, scan, write and command-reply events
 * are delivered. The outer class itself has no state or methods. Several interfaces combine
 * replies to a setting and to a query. Several methods take a boolean status ahead of the decoded
 * values.
 */
package com.pelratec.earphone.device;

public class DeviceListener {

    public interface OnBleConnectListener {
        /**
         * state is the connection result for the device at mac.
         */
        void onBleConnect(String mac, boolean state);
    }

    public interface OnBleDeviceCallback {
        void onBleDevice(BleDevice bleDevice);
    }

    /**
     * Hands back the command together with the bytes sent or received for it.
     */
    public interface OnWriteCallback {
        void onWriteCallback(CMD cmd, byte[] data);
    }

    public interface OnDeviceVersionModelCodeCallback {
        void onDeviceVersionModel(String version, String model);
    }

    public interface OnDeviceGPSInfoCallback {
        void onDeviceGPS();
    }

    public interface OnDeviceEQModelCallBack {
        void onDeviceEQModel(boolean status, CMDEqModel model);
    }

    /**
     * The two onDeviceANC overloads differ only in their second parameter type, so an implementer
     * must provide both, and the argument type picks which one runs.
     */
    public interface OnDeviceANCCallback {
        void onDeviceANC(boolean status, boolean data);

        void onDeviceANC(boolean status, CMDAncModel model);
    }

    public interface OnDeviceAudioModeCallback {
        void onAudioModeSet(boolean status);

        void onAudioMode(boolean status, CMDAudioMode audioMode);
    }

    public interface OnDeviceInfoCallback {
        void onDeviceBattery(boolean status, int e, int left, int right);

        /**
         * Reports a failed reply by its raw command byte, which can be compared with CMD.cmd.
         */
        void onDeviceFail(byte cmd, boolean result);

        void onDeviceVolume(boolean status, int volume);
    }

    public interface DeviceShortcutKeyCallback {
        /**
         * The eight key actions (four left-ear, then four right-ear) and a readable summary of them.
         */
        void onDeviceShortcutKey(boolean success, byte[] keyValues, String message);
    }

    public interface OnSettingStatusCallback {
        void onSettingStatus(byte cmdKey, boolean status);
    }

    /**
     * A false status and a failed query come through different methods, so onKEStatus with false
     * still means a valid reply.
     */
    public interface OnKEStatusCallback {
        void onKEStatus(boolean status);

        void onKEStatusFail();
    }

    /**
     * onDeviceMtuFail carries no value, so onDeviceMtu receives only a read value.
     */
    public interface OnDeviceMTUCallback {
        void onDeviceMtu(int mtu);

        void onDeviceMtuFail();
    }

    /**
     * Combines three reply kinds: size information and the parameter and data replies of a
     * wallpaper upload.
     */
    public interface OnKSizeInfoCallback {
        void onKSizeInfo(byte[] sizeBin, String equipmentNo, int width, int height, int mtu, int angle);
        /**
         * Wallpaper upload parameters as the device read them back: packet count, file size and
         * check value.
         */
        void onWallpaperParam(boolean isSendBin, int replyPacket, int fileSize, int replyCheck);
        /**
         * Reports progress for one wallpaper packet: its number, a status flag, an offset and a
         * result byte.
         */
        void onWallpaperData(int replyPacket, byte statusFlag, int offset, byte result);
    }

    public interface OnCommonStatusCallback {
        void onCommonStatus(byte type, boolean status);
    }

    public interface OnDeviceContactCallback {
        /**
         * The sync result comes as an int status, while clearing reports only a boolean.
         */
        void onContactSyncResult(int status);
        void onContactClearResult(boolean status);
        /**
         * Reports how many contacts the device holds at most and how many it holds now.
         */
        void onContactCapacity(boolean success, int maxCount, int currentCount);
    }

    /**
     * The two set methods report only success; onAppDisturbMode also returns the queried on/off
     * value.
     */
    public interface OnAppSettingCallback {
        void onAppMessageSyncSet(boolean status);
        void onAppDisturbModeSet(boolean status);
        void onAppDisturbMode(boolean status,boolean value);
    }


}
