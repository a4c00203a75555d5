/*
 * Holds a name and two independent flags, all given at construction and each replaceable through
 * its own setter; no method derives one field from another.
 */
package com.pelratec.earphone.model.entity;

public class DeviceEQEntity {
    private boolean isClick;
    private String eqName;
    private boolean isEq;

    public DeviceEQEntity(boolean isClick, String eqName, boolean isEq) {
        this.isClick = isClick;
        this.eqName = eqName;
        this.isEq = isEq;
    }

    public boolean isClick() {
        return isClick;
    }

    /**
     * Setter names drop the "is" prefix: they are setClick and setEq.
     */
    public void setClick(boolean click) {
        isClick = click;
    }

    public String getEqName() {
        return eqName;
    }

    public void setEqName(String eqName) {
        this.eqName = eqName;
    }

    public boolean isEq() {
        return isEq;
    }

    public void setEq(boolean eq) {
        isEq = eq;
    }
}
