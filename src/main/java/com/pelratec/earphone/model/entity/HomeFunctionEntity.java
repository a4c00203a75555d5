/*
 * Immutable pair of Android resource ids, one for an image and one for a string, fixed at
 * construction with no validity check.
 */
package com.pelratec.earphone.model.entity;

/**
 * A grid item: image and string resource ids.
 */
public class HomeFunctionEntity {
    private final int resImage;
    private final int resString;

    public HomeFunctionEntity(int resImage, int resString) {
        this.resImage = resImage;
        this.resString = resString;
    }

    public int getResImage() {
        return resImage;
    }

    public int getResString() {
        return resString;
    }
}
