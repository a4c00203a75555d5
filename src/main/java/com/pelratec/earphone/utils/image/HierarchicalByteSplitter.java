package com.pelratec.earphone.utils.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts data into big chunks of bigChunkSize bytes and each big chunk into packets of at most mtu
 * bytes; only the last big chunk and the last packet of each big chunk may be shorter.
 */
public class HierarchicalByteSplitter {

    /** Packet size used while the device has reported no MTU yet (BLE default payload). */
    static final int DEFAULT_PACKET_SIZE = 20;

    public static List<BigChunk> splitHierarchically(byte[] data, int bigChunkSize, int mtu) {
        // An mtu of zero or less falls back to 20-byte packets.
        int packetSize = mtu > 0 ? mtu : DEFAULT_PACKET_SIZE;
        List<BigChunk> bigChunks = new ArrayList<>();
        // bigChunkSize must be positive, since zero would never advance. Empty data gives an empty
        // list.
        for (int bigStart = 0, bigIndex = 0; bigStart < data.length; bigStart += bigChunkSize, bigIndex++) {
            byte[] bigData = Arrays.copyOfRange(data, bigStart, Math.min(data.length, bigStart + bigChunkSize));
            List<SmallChunk> smallChunks = new ArrayList<>();
            for (int pos = 0, smallIndex = 0; pos < bigData.length; pos += packetSize, smallIndex++) {
                byte[] packet = Arrays.copyOfRange(bigData, pos, Math.min(bigData.length, pos + packetSize));
                // Each packet gets both its offset inside the big chunk (pos) and its offset in
                // the whole data (bigStart + pos). Example: 1000 bytes, bigChunkSize 400, mtu 180
                // gives big chunks of 400, 400 and 200; each 400 splits into 180, 180 and 40.
                smallChunks.add(new SmallChunk(bigIndex, smallIndex, pos, bigStart + pos, packet.length, packet));
            }
            bigChunks.add(new BigChunk(bigIndex, bigData, smallChunks));
        }
        return bigChunks;
    }
}
