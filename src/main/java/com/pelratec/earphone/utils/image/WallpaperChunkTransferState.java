/*
 * Hands out big chunks one at a time in list order. begin releases the first chunk, and each
 * acknowledgement that reports the last small packet releases the next. Null comes back once the
 * list is used up or when the call is not allowed.
 */
package com.pelratec.earphone.utils.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WallpaperChunkTransferState {
    private final List<BigChunk> bigChunks;
    private int nextChunkIndex;
    private boolean started;

    public WallpaperChunkTransferState(List<BigChunk> bigChunks) {
        if (bigChunks == null || bigChunks.isEmpty()) {
            this.bigChunks = Collections.emptyList();
        } else {
            // Copies the list, so later changes to the caller's list do not change the sequence.
            this.bigChunks = new ArrayList<>(bigChunks);
        }
    }

    /**
     * 启动状态机；只有第一次调用会下发首个大包，重复调用会忽略。
     */
    public synchronized BigChunk begin() {
        if (started || bigChunks.isEmpty()) {
            return null;
        }
        started = true;
        return emitNextChunk();
    }

    /**
     * 只有允许推进时，才返回下一个大包。
     */
    public synchronized BigChunk onChunkAcknowledged(boolean lastSmallPacketAcked) {
        if (!started || !lastSmallPacketAcked) {
            return null;
        }
        return emitNextChunk();
    }

    public synchronized int getSentChunkCount() {
        return nextChunkIndex;
    }

    private BigChunk emitNextChunk() {
        if (nextChunkIndex >= bigChunks.size()) {
            return null;
        }

        BigChunk currentChunk = bigChunks.get(nextChunkIndex);
        // Counts the chunks already handed out, which getSentChunkCount reports.
        nextChunkIndex++;
        return currentChunk;
    }
}
