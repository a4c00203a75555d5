package com.pelratec.earphone.model.dao;

import com.pelratec.earphone.model.entity.DeviceEntity;

import java.util.List;

/**
 * Locally paired devices, keyed by mac.
 */
public interface DeviceDao {
    /**
     * Inserting a mac that already exists replaces that row.
     */
    void insertDevice(DeviceEntity deviceEntity);

    /**
     * Matches by mac. When no row has that mac, nothing changes and no error is raised.
     */
    void updateDevice(DeviceEntity deviceEntity);

    List<DeviceEntity> getAllDevice();

    /**
     * Returns null when no row has this mac.
     */
    DeviceEntity queryDeviceByMac(String mac);

    /**
     * Deleting a mac that is not stored is not an error.
     */
    void deleteDeviceByMac(String mac);
}
