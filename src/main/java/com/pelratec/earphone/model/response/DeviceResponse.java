/*
 * The data part is a page object whose list holds device records; unlike the other response beans
 * in this document, DataBean and ListBean have setters, so callers can build or edit device
 * records in memory as well as read them.
 */
package com.pelratec.earphone.model.response;

import java.util.List;

/**
 * A page of the user's devices.
 */
public class DeviceResponse extends ApiResponse<DeviceResponse.DataBean> {

    /**
     * Wraps the device list; setList stores the given list reference as it is.
     */
    public static class DataBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public void setList(List<ListBean> list) {
            this.list = list;
        }

        /**
         * One device record: it has DeviceRequest's fields except deviceLicense, plus userId.
         * userId and version have setters but no getters, so this class lets callers write them
         * but not read them back.
         */
        public static class ListBean {
            private String id;
            private String userId;
            private String name;
            private String bluetoothName;
            private String linkType;
            private String modelCode;
            private String mac;
            private String version;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setUserId(String userId) {
                this.userId = userId;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getBluetoothName() {
                return bluetoothName;
            }

            public void setBluetoothName(String bluetoothName) {
                this.bluetoothName = bluetoothName;
            }

            public String getLinkType() {
                return linkType;
            }

            public void setLinkType(String linkType) {
                this.linkType = linkType;
            }

            public String getModelCode() {
                return modelCode;
            }

            public void setModelCode(String modelCode) {
                this.modelCode = modelCode;
            }

            public String getMac() {
                return mac;
            }

            public void setMac(String mac) {
                this.mac = mac;
            }

            public void setVersion(String version) {
                this.version = version;
            }
        }
    }
}
