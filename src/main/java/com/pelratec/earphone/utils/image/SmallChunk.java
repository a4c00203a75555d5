/*
 * Holds one piece of a split payload together with where it belongs: the index of the big chunk
 * that owns it, its own index in that chunk, its offset inside that chunk and its offset in the
 * whole payload. All values are set in the constructor and only read afterwards.
 */
package com.pelratec.earphone.utils.image;

public class SmallChunk {
    private int bigIndex;      // 所属大包索引
    private int smallIndex;    // 小包索引
    private int positionInBig; // 在大包中的位置
    private int positionInTotal; // 在总数据中的位置
    private int length;        // 小包长度
    private byte[] data;       // 小包数据

    public SmallChunk(int bigIndex, int smallIndex, int positionInBig, int positionInTotal, int length, byte[] data) {
        this.bigIndex = bigIndex;
        this.smallIndex = smallIndex;
        this.positionInBig = positionInBig;
        this.positionInTotal = positionInTotal;
        this.length = length;
        this.data = data;
    }

    // Getter
    public int getBigIndex() { return bigIndex; }
    public int getSmallIndex() { return smallIndex; }
    public int getPositionInBig() { return positionInBig; }
    public int getPositionInTotal() { return positionInTotal; }
    public int getLength() { return length; }
    public byte[] getData() { return data; }

    @Override
    public String toString() {
        // Formats the indexes, both offsets and the length for logging; the data bytes are not
        // printed.
        return String.format("小包[大包%d-小包%d]: 大包位置=%d, 总位置=%d, 长度=%d",
                bigIndex, smallIndex, positionInBig, positionInTotal, length);
    }
}
