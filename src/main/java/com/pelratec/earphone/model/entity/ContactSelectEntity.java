/*
 * Pairs a contact's name and phone, fixed at construction, with a selected flag that starts false
 * and is the only field a setter can change.
 */
package com.pelratec.earphone.model.entity;

/**
 * A phone contact row with its check state.
 */
public class ContactSelectEntity {
    private final String name;
    private final String phone;
    private boolean selected;

    public ContactSelectEntity(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
