/*
 * Classifies a small packet by its indexes, so the sender knows whether it closes its big chunk
 * and whether it closes the whole transfer.
 */
package com.pelratec.earphone.utils.image;

class WallpaperChunkSendDecision {
    private final boolean lastSmallPacketInBigChunk;
    private final boolean lastSmallPacketInTransfer;

    private WallpaperChunkSendDecision(boolean lastSmallPacketInBigChunk, boolean lastSmallPacketInTransfer) {
        this.lastSmallPacketInBigChunk = lastSmallPacketInBigChunk;
        this.lastSmallPacketInTransfer = lastSmallPacketInTransfer;
    }

    static WallpaperChunkSendDecision from(int bigChunkIndex,
                                           int smallChunkIndexInBigChunk,
                                           int totalBigChunkCount,
                                           int totalSmallChunkCountInBigChunk) {
        // Indexes are zero-based, so with 3 small chunks only index 2 is last; with a count of 0
        // no index matches, so nothing is last.
        boolean lastSmallPacketInBigChunk = smallChunkIndexInBigChunk == totalSmallChunkCountInBigChunk - 1;
        // Last of the transfer needs both the final big chunk and its final small packet; for
        // example, with 5 big chunks of 3 packets, only big 4, small 2 qualifies.
        boolean lastSmallPacketInTransfer =
                bigChunkIndex == totalBigChunkCount - 1 && lastSmallPacketInBigChunk;
        return new WallpaperChunkSendDecision(lastSmallPacketInBigChunk, lastSmallPacketInTransfer);
    }

    boolean isLastSmallPacketInBigChunk() {
        return lastSmallPacketInBigChunk;
    }

    boolean isLastSmallPacketInTransfer() {
        return lastSmallPacketInTransfer;
    }
}
