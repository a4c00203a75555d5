/*
 * Carries device fields to the server; which constructor runs decides which fields get a value,
 * and every field it does not set stays null.
 */
package com.pelratec.earphone.model.request;

/**
 * Body of device add (no id) and update (id, names and mac only); null fields are left out.
 */
public class DeviceRequest {
    private String id;
    private String name;
    private String bluetoothName;
    private String mac;
    private String version;
    private String modelCode;
    private String linkType;
    private String deviceLicense;

    /**
     * Add form: every field except id gets a value, so id stays null.
     */
    public DeviceRequest(String name, String bluetoothName, String mac, String version, String modelCode,
                         String linkType, String deviceLicense) {
        this.name = name;
        this.bluetoothName = bluetoothName;
        this.mac = mac;
        this.version = version;
        this.modelCode = modelCode;
        this.linkType = linkType;
        this.deviceLicense = deviceLicense;
    }

    /**
     * Update form: version, modelCode, linkType and deviceLicense are never assigned here and stay
     * null.
     */
    public DeviceRequest(String id, String name, String bluetoothName, String mac) {
        this.id = id;
        this.name = name;
        this.bluetoothName = bluetoothName;
        this.mac = mac;
    }
}
