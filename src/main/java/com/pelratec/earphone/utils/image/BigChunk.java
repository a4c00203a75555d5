package com.pelratec.earphone.utils.image;

import java.util.List;

/**
 * One big chunk of the wallpaper data (0-based index) and the small packets cut from it.
 */
public class BigChunk {
    /**
     * The 0-based index equals the position in the list returned by splitHierarchically.
     */
    private final int index;
    private final byte[] data;
    private final List<SmallChunk> smallChunks;

    public BigChunk(int index, byte[] data, List<SmallChunk> smallChunks) {
        this.index = index;
        // The array is stored as passed, not copied.
        this.data = data;
        this.smallChunks = smallChunks;
    }

    public int getIndex() { return index; }
    public byte[] getData() { return data; }
    public List<SmallChunk> getSmallChunks() { return smallChunks; }
}
