package com.pelratec.earphone.model.entity;

/**
 * A key function: the command byte sent to the device, its list position and its title.
 */
public class FunctionEntity {
    /**
     * A signed Java byte, so command values above 127 read back as negative. For example, (byte)
     * 0x80 is -128.
     */
    private final byte data;
    private final int position;
    private final String title;

    public FunctionEntity(byte data, int position, String title) {
        this.data = data;
        this.position = position;
        this.title = title;
    }

    public byte getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }
}
