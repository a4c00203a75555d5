/*
 * Holds the UUID strings for the GATT service, its notify and write characteristics, and two
 * manufacturer UUIDs. All use the Bluetooth base UUID form, and ServiceUUID and
 * ManufacturerUUID_AIRMAX are the same string.
 */
package com.pelratec.earphone.device;

public class Constant {
    public static final String ServiceUUID = "0000df97-0000-1000-8000-00805f9b34fb";
    public static final String NotifyCharacterUUID = "0000df99-0000-1000-8000-00805f9b34fb";
    public static final String WriteCharacterUUID = "0000df98-0000-1000-8000-00805f9b34fb";
    public static final String ManufacturerUUID_AIRMAX = "0000df97-0000-1000-8000-00805f9b34fb";
    public static final String ManufacturerUUID_T13 = "0000fdb3-0000-1000-8000-00805f9b34fb";

}
