/*
 * Decides when one big chunk may be left behind. startDispatch opens a round for a given number of
 * small packets, the sender reports each packet and then the last one, and the device
 * acknowledgement is reported separately. tryAdvance returns true exactly once per round, when
 * both the last packet has been sent and an acknowledgement has arrived, in either order. reset
 * clears everything so the next round can start.
 */
package com.pelratec.earphone.utils.image;

class WallpaperBigChunkDispatchGate {
    private int totalSmallPacketCount;
    private int sentSmallPacketCount;
    private boolean ackReceived;
    private boolean sendCompleted;
    private boolean dispatchInProgress;
    private boolean advanced;

    void startDispatch(int totalSmallPacketCount) {
        // A negative count is stored as 0.
        this.totalSmallPacketCount = Math.max(totalSmallPacketCount, 0);
        sentSmallPacketCount = 0;
        ackReceived = false;
        sendCompleted = false;
        dispatchInProgress = true;
        advanced = false;
    }

    void onSmallPacketSent() {
        if (!dispatchInProgress || sendCompleted) {
            return;
        }
        // Capped at the total, so extra reports never push the count past it.
        sentSmallPacketCount = Math.min(sentSmallPacketCount + 1, totalSmallPacketCount);
    }

    boolean onLastSmallPacketSent() {
        if (!dispatchInProgress || sendCompleted) {
            return false;
        }
        sentSmallPacketCount = totalSmallPacketCount;
        sendCompleted = true;
        return tryAdvance();
    }

    boolean onAckReceived() {
        if (!dispatchInProgress) {
            return false;
        }
        ackReceived = true;
        return tryAdvance();
    }

    boolean isDispatchInProgress() {
        return dispatchInProgress;
    }

    void reset() {
        totalSmallPacketCount = 0;
        sentSmallPacketCount = 0;
        ackReceived = false;
        sendCompleted = false;
        dispatchInProgress = false;
        advanced = false;
    }

    private boolean tryAdvance() {
        if (advanced || !dispatchInProgress || !ackReceived || !sendCompleted) {
            return false;
        }
        advanced = true;
        dispatchInProgress = false;
        return true;
    }
}
