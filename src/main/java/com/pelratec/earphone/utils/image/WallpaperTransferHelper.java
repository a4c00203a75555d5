/*
 * Uploads a wallpaper image to the device over BLE. processImage scales the image, builds a 16-bit
 * BMP, splits it into big chunks of small packets and sends the parameters to the device, and
 * onWallpaperParam starts sending once the device accepts. A worker thread sends each big chunk's
 * packets, and the next chunk is released only after its last packet is sent and the device has
 * acknowledged it. bigChunkLock guards this handover through the dispatch gate and the chunk
 * transfer state. Progress, success and failure reach the listener on the main thread, and
 * hasTransferResult makes the first result final.
 */
package com.pelratec.earphone.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelratec.earphone.R;
import com.pelratec.earphone.action.ResourcesAction;
import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.HexUtil;

import java.io.File;
import java.util.List;

/**
 * 大图传输辅助类
 * 封装了图片压缩、格式转换、数据分包和发送的核心逻辑
 */
public class WallpaperTransferHelper implements DeviceListener.OnKSizeInfoCallback, ResourcesAction {

    public interface OnTransferListener {
        void onSizeInfo(int width, int height, int mtu, int angle);

        void onProgress(int progress);

        void onSuccess();

        void onFail(String error);
    }

    public interface OnCustomWatchFaceCallback {
        void onCustomWatchFace();
    }

    private OnTransferListener mListener;
    private OnCustomWatchFaceCallback mCustomWatchFaceCallback;
    /**
     * onKSizeInfo fills these; processImage uses 240 by 296 while width or height is still zero,
     * and mtu sets the split size of the small packets.
     */
    private int width, height, angle, mtu;
    /**
     * Running count of small packets sent in this transfer; each packet goes out as number index +
     * 1.
     */
    private int index;
    private volatile boolean isTransferring;
    /**
     * Total of small packets across all big chunks and the denominator for progress; the device's
     * reply is used only while this is zero or less.
     */
    private int totalPacketCount;
    private List<BigChunk> bigChunks;
    private volatile WallpaperChunkTransferState chunkTransferState;
    /**
     * Guards currentSendingBigChunk and the gate, which both the sending thread and the device
     * callbacks change.
     */
    private final Object bigChunkLock = new Object();
    private final WallpaperBigChunkDispatchGate bigChunkDispatchGate = new WallpaperBigChunkDispatchGate();
    /**
     * The big chunk whose packets are being sent or are waiting for acknowledgement, and null
     * between chunks; it is compared by identity so that an outdated sending thread stops.
     */
    private BigChunk currentSendingBigChunk;
    /**
     * Set once success or failure is reported; it blocks further sends and any second result until
     * processImage clears it.
     */
    private volatile boolean hasTransferResult;

    @Override
    public Context getContext() {
        return AppApplication.getInstance().getApplicationContext();
    }

    public void setListener(OnTransferListener listener) {
        this.mListener = listener;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAngle() {
        return angle;
    }

    public boolean isSizeReady() {
        return width > 0 && height > 0;
    }


    // 强制在主线程中回调
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mListener == null) return false;
            if (msg.what == 1) {
                mListener.onProgress(msg.arg1);
            }
            if (msg.what == 2) {
                // Message 2 means the device confirmed the final packet; success is reported 500
                // ms later, and the listener is checked again because it may have been cleared in
                // the meantime.
                mHandler.postDelayed(() -> {
                    if (mListener != null) mListener.onSuccess();
                }, 500);
            }
            return false;
        }
    });

    @Override
    public void onKSizeInfo(byte[] sizeBin, String equipmentNo, int width, int height, int mtu, int angle) {
        // The reported height is stored as width and the reported width as height, so the getters
        // and the image scaling use the swapped pair.
        this.width = height;
        this.height = width;
        this.mtu = mtu;
        ALog.d("mtu", mtu);
        this.angle = angle;
        if (this.mListener != null) {
            this.mListener.onSizeInfo(this.width, this.height, this.mtu, angle);
        }
    }

    @Override
    public void onWallpaperParam(boolean isSendBin, int replyPacket, int fileSize, int replyCheck) {
        if (this.totalPacketCount <= 0) {
            this.totalPacketCount = replyPacket;
        }
        ALog.d("进度总", "replyPacket：" + replyPacket + "fileSize：" + fileSize + "check：" + replyCheck + " localTotalPacketCount：" + this.totalPacketCount);
        // The flags are set before dispatching because dispatchBigChunk returns early unless a
        // transfer is running and no result exists; a new transfer state then releases the first
        // big chunk.
        if (isSendBin) {
            index = 0;
            isTransferring = true;
            hasTransferResult = false;
            chunkTransferState = new WallpaperChunkTransferState(bigChunks);
            resetCurrentBigChunkState();
            dispatchBigChunk(chunkTransferState.begin());
        } else {
            // At 150 KiB or more the size message is shown, otherwise the charge message; for
            // example, 153600 bytes gives 150 and the size message.
            String error = (fileSize / 1024) >= 150 ? getString(R.string.app_find_image_big) : getString(R.string.app_find_charge);
            notifyTransferFail(error);
        }
    }

    @Override
    public void onWallpaperData(int replyPacket, byte statusFlag, int offset, byte result) {
        // Progress is posted for a successful reply with status 0 (chunk acknowledged) or 1
        // (transfer finished); only status 1 may show 100.
        if (result == (byte) 0x00 && (statusFlag == (byte) 0x00 || statusFlag == (byte) 0x01)) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = calculateProgress(replyPacket, statusFlag == (byte) 0x01);
            mHandler.sendMessage(message);
        }
        // The next chunk is released here only if the gate already saw the last packet sent;
        // otherwise the sending thread advances when it finishes.
        if (statusFlag == (byte) 0x00 && result == (byte) 0x00) {
            BigChunk completeBigChunk = markCurrentBigChunkAckReceived();
            if (completeBigChunk != null) {
                advanceAfterCurrentBigChunkReady(completeBigChunk);
            }
        } else if (statusFlag == (byte) 0x01 && result == (byte) 0x00) {
            // Clearing the state first stops any further packets before the custom face callback
            // runs and success is posted.
            isTransferring = false;
            hasTransferResult = true;
            chunkTransferState = null;
            resetCurrentBigChunkState();
            if (this.mCustomWatchFaceCallback != null) {
                mCustomWatchFaceCallback.onCustomWatchFace();
            }
            mHandler.sendEmptyMessage(2);
            ALog.d("壁纸传输完成");
        } else if (statusFlag == (byte) 0x02 || result != (byte) 0x00) {
            // 传输出错：停止传输并允许重试
            index = 0;
            // notifyTransferFail ignores this if a result was already reported.
            resetCurrentBigChunkState();
            notifyTransferFail("transfer_failed");
        }
    }

    /**
     * 处理本地图片并开始传输
     */
    public void processImage(File file) {
        processImage(file, null);
    }

    /**
     * 处理本地图片并开始传输
     */
    public void processImage(File file, OnCustomWatchFaceCallback callback) {
        // file must not be null; its path is what ImageCompressor loads.
        String imagePath = file.getAbsolutePath();
        // Clears the previous result so it cannot block this transfer; no data is sent until
        // onWallpaperParam reports acceptance.
        isTransferring = false;
        hasTransferResult = false;
        if (width == 0 || height == 0) {
            width = 240;
            height = 296;
        }
        Bitmap bitmap = ImageCompressor.processImage(imagePath, width, height, angle);
        if (bitmap == null) {
            notifyTransferFail("unable_load_image");
            return;
        }
        byte[] binData = RGB565BMPConverter.convertBitmapToRGB565BMP(bitmap);

        ALog.d("BMP数据大小：" + binData.length);

        // totalPacketCount becomes the number of small packets, and progress is measured against
        // it.
        bigChunks = HierarchicalByteSplitter.splitHierarchically(binData, 4096, mtu);
        totalPacketCount = calculateTotalPacketCount(bigChunks);
        chunkTransferState = null;
        resetCurrentBigChunkState();
        byte[] binDataSum = HexUtil.sum(binData);

        this.mCustomWatchFaceCallback = callback;
        // BLEKit keeps one wallpaper listener (the last registered helper), so this transfer
        // takes it back before sending. No data is sent here; sending starts only when
        // onWallpaperParam reports that the device accepted.
        BLEKit.getInstance().addWallpaperListener(this);
        BLEKit.getInstance().sendWallpaperParam(bigChunks.size(), binData.length, binDataSum);
    }

    /**
     * Starts a big chunk only while a transfer is running, no result exists and no other chunk is
     * in flight; a null chunk or one without small packets is ignored.
     */
    private void dispatchBigChunk(BigChunk chunk) {
        if (chunk == null || chunk.getSmallChunks() == null || chunk.getSmallChunks().isEmpty()) {
            return;
        }
        synchronized (bigChunkLock) {
            if (!isTransferring || hasTransferResult || bigChunkDispatchGate.isDispatchInProgress()) {
                return;
            }
            // The current chunk is set and the gate opened under the lock before the thread
            // starts, so an early acknowledgement is recorded against this chunk.
            currentSendingBigChunk = chunk;
            bigChunkDispatchGate.startDispatch(chunk.getSmallChunks().size());
        }
        sendCurrentBigChunkSmallPackets(chunk);
    }

    /**
     * Sends one big chunk's small packets on a new thread, 5 ms apart. Before each packet it
     * checks again that the chunk is still current and the transfer still active, so a failure or
     * a completion stops the loop.
     */
    private void sendCurrentBigChunkSmallPackets(BigChunk currentBigChunk) {
        new Thread(() -> {
            if (!isCurrentSendingBigChunk(currentBigChunk) || !isTransferring || hasTransferResult) {
                return;
            }
            // The sum covers only this big chunk's bytes and goes out with each of its packets.
            byte[] binDataSum = HexUtil.sum(currentBigChunk.getData());
            List<SmallChunk> smallChunks = currentBigChunk.getSmallChunks();
            for (int i = 0; i < smallChunks.size(); i++) {
                if (!isCurrentSendingBigChunk(currentBigChunk) || !isTransferring || hasTransferResult) {
                    return;
                }
                SmallChunk smallChunk = smallChunks.get(i);
                WallpaperChunkSendDecision sendDecision = WallpaperChunkSendDecision.from(
                        currentBigChunk.getIndex(),
                        i,
                        bigChunks.size(),
                        smallChunks.size()
                );
                // Only the very last packet of the transfer is flagged 1; with 3 big chunks of 4
                // packets, only big index 2, packet index 3 gets it.
                byte lastPacketFlag = sendDecision.isLastSmallPacketInTransfer()
                        ? (byte) 1
                        : (byte) 0;

                try {
                    // Packet numbers count from 1 across the whole transfer, and the offset is the
                    // packet's position in the whole file.
                    BLEKit.getInstance().sendWallpaperData(
                            index + 1,
                            smallChunk.getPositionInTotal(),
                            0,
                            lastPacketFlag,
                            binDataSum,
                            smallChunk.getData()
                    );
                    index++;

                    // Sending the last packet closes the chunk in the gate; if the acknowledgement
                    // already arrived, this thread releases the next chunk itself.
                    if (sendDecision.isLastSmallPacketInBigChunk()) {
                        if (markCurrentBigChunkSendCompleted(currentBigChunk)) {
                            advanceAfterCurrentBigChunkReady(currentBigChunk);
                        }
                    } else {
                        markCurrentBigChunkSmallPacketSent(currentBigChunk);
                    }
                    // 每个小包之间短暂间隔
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends this chunk's loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }).start();
    }

    private boolean isCurrentSendingBigChunk(BigChunk chunk) {
        synchronized (bigChunkLock) {
            return currentSendingBigChunk == chunk;
        }
    }

    private void markCurrentBigChunkSmallPacketSent(BigChunk chunk) {
        synchronized (bigChunkLock) {
            if (currentSendingBigChunk != chunk) {
                return;
            }
            bigChunkDispatchGate.onSmallPacketSent();
        }
    }

    private boolean markCurrentBigChunkSendCompleted(BigChunk chunk) {
        synchronized (bigChunkLock) {
            if (currentSendingBigChunk != chunk) {
                return false;
            }
            return bigChunkDispatchGate.onLastSmallPacketSent();
        }
    }

    /**
     * Returns the chunk only when this acknowledgement completes it, so a chunk is advanced at
     * most once.
     */
    private BigChunk markCurrentBigChunkAckReceived() {
        synchronized (bigChunkLock) {
            if (currentSendingBigChunk == null) {
                return null;
            }
            if (!bigChunkDispatchGate.onAckReceived()) {
                return null;
            }
            return currentSendingBigChunk;
        }
    }

    private void advanceAfterCurrentBigChunkReady(BigChunk currentChunk) {
        BigChunk nextChunk;
        synchronized (bigChunkLock) {
            // Returns if this chunk was already advanced or reset by another path.
            if (currentSendingBigChunk != currentChunk) {
                return;
            }
            currentSendingBigChunk = null;
            bigChunkDispatchGate.reset();
            // Null once the transfer has ended or run out of chunks, which ends the chain.
            nextChunk = chunkTransferState != null ? chunkTransferState.onChunkAcknowledged(true) : null;
        }
        dispatchBigChunk(nextChunk);
    }

    private void resetCurrentBigChunkState() {
        synchronized (bigChunkLock) {
            currentSendingBigChunk = null;
            bigChunkDispatchGate.reset();
        }
    }

    /**
     * Gives the share of small packets the device has reported, clamped to 0..totalPacketCount;
     * for example, 45 of 60 gives 75. Unless the transfer finished, 100 is shown as 99.
     */
    private int calculateProgress(int replyPacket, boolean completedThisPacket) {
        if (totalPacketCount <= 0) {
            return 0;
        }
        int clampedReplyPacket = Math.min(Math.max(replyPacket, 0), totalPacketCount);
        int progress = (int) ((clampedReplyPacket / (double) totalPacketCount) * 100);
        if (!completedThisPacket && progress >= 100) {
            return 99;
        }
        return Math.max(progress, 0);
    }

    /**
     * Adds up the small packets of each big chunk; chunks of 4, 4 and 2 packets give 10.
     */
    private int calculateTotalPacketCount(List<BigChunk> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (BigChunk chunk : chunks) {
            total += chunk.getSmallChunks().size();
        }
        return total;
    }

    public void requestSizeInfo() {
        // Registers before asking, so the size reply reaches this helper.
        BLEKit.getInstance().addWallpaperListener(this);
        BLEKit.getInstance().getKSizeInfo();
    }

    public void registerListener() {
        BLEKit.getInstance().addWallpaperListener(this);
        BleUtil.getInstance().setOnBleDisconnectListener((mac, status) -> {
            // A disconnect counts as a failure only while a transfer is running and has no result.
            if (!isTransferring || hasTransferResult) {
                return;
            }
            ALog.e("WallpaperTransferHelper", "Wallpaper transfer disconnected, status=" + status + ", mac=" + mac);
            notifyTransferFail("device_disconnected");
        });
    }

    /**
     * Takes this helper out of BLEKit and BleUtil when its screen is destroyed, so neither keeps it
     * (and the screen its callbacks hold) alive.
     */
    public void unregisterListener() {
        BLEKit.getInstance().addWallpaperListener(null);
        BleUtil.getInstance().setOnBleDisconnectListener(null);
    }

    /**
     * Reports at most one result. The first call stops sending, clears the chunk state and posts
     * onFail to the main thread, and later calls do nothing until processImage clears the flag.
     */
    private void notifyTransferFail(String error) {
        if (hasTransferResult) {
            return;
        }
        isTransferring = false;
        hasTransferResult = true;
        chunkTransferState = null;
        resetCurrentBigChunkState();
        if (this.mListener != null) {
            mHandler.post(() -> {
                if (this.mListener != null) this.mListener.onFail(error);
            });
        }
    }
}
