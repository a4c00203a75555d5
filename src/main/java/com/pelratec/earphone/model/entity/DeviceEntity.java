/*
 * A mutable bean with a no-argument constructor and a getter and setter for each of its eight
 * string fields, matching the eight TEXT columns of hotxsz_device.
 */
package com.pelratec.earphone.model.entity;

/**
 * A paired earphone stored locally (table hotxsz_device); mac is the row key.
 */
public class DeviceEntity {
    /**
     * A fresh instance has every field null, mac included, and only the setters fill them in.
     */
    private String mac;
    private String id;
    private String accountId;
    private String name;
    private String version;
    private String modelCode;
    private String linkType;
    /**
     * time and version are kept as strings, as the table stores them as TEXT, so no parsing or
     * ordering is applied here.
     */
    private String time;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
