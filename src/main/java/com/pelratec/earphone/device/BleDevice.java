/*
 * Holds one scan result: the Bluetooth device, with the signal strength, raw advertising bytes and
 * timestamp seen with it, all set once in the constructor.
 */
package com.pelratec.earphone.device;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;
    private long timestampNanos;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
    }

    /**
     * Name and address are read from the wrapped device on each call, not stored here.
     */
    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getScanRecord() {
        return scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public long getTimestampNanos() {
        return timestampNanos;
    }

}
