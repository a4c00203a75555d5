/*
 * Runs one Bluetooth LE link at a time. It scans for advertising devices, filters them by service
 * UUID, and reports each address once per scan. It connects to a chosen address, and if an older
 * GATT connection is still open it disconnects and closes that one before opening the new one.
 * Outgoing commands are framed, queued, and sent one packet per completed write, but only after
 * notifications are switched on through the client configuration descriptor. Incoming
 * notifications are routed to the write callback by the command byte at index 2. init must run
 * first; callbacks and timers are posted to the main-thread handler.
 */
package com.pelratec.earphone.device;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.pelratec.earphone.action.HandlerAction;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.HexUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleUtil implements HandlerAction {
    /**
     * Created lazily by getInstance on first use and kept for the life of the process.
     */
    private static BleUtil instance;

    /**
     * Gap before a rejected write is tried again as a no-response write.
     */
    private static final long WRITE_RETRY_DELAY_MS = 30L;
    /**
     * Length of a scan; stopScanRunnable ends it after this time unless stopScan is called
     * earlier.
     */
    private static final long SCAN_DURATION_MS = 10_000L;
    /**
     * Delay before connectGatt starts, and also the interval at which a queued connect checks
     * again while an older GATT is still being released.
     */
    private static final long CONNECT_START_DELAY_MS = 300L;
    /**
     * How long setup waits for the descriptor write callback before it treats notifications as
     * enabled.
     */
    private static final long DESCRIPTOR_ACK_TIMEOUT_MS = 300L;
    /**
     * Upper bound on waiting for the disconnect callback of a GATT being released; after it the
     * GATT is closed anyway.
     */
    private static final long GATT_RELEASE_TIMEOUT_MS = 1_000L;
    /**
     * Pause after a completed write before the next queued packet is sent.
     */
    private static final long DEFAULT_WRITE_DELAY_MS = 50L;
    /**
     * Zero, so the next image packet is posted straight away with no pause.
     */
    private static final long IMAGE_DATA_WRITE_DELAY_MS = 0L;
    private static final int REQUEST_MTU = 512;
    public static final String TAG = "BleUtil";

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902); writing it tells
     * the peer to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static BleUtil getInstance() {
        if (instance == null) {
            instance = new BleUtil();
        }
        return instance;
    }

    /**
     * Set true by scan, and cleared by stopScan and by onScanFailed; while it is true, further
     * scan calls are refused.
     */
    private static boolean isScanning = false;
    /**
     * Gate for the write queue. It turns true on a descriptor ack, on the ack timeout, or on the
     * first incoming notification, and resetConnectionState and deleteDevice clear it.
     */
    public static boolean isNotify = false;
    private Application mApplication;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Device of the current connection target. connectPendingDevice creates it with rssi 0 and no
     * scan record, and a release or deleteAllDevice sets it to null.
     */
    private BleDevice mBleDevice;

    public BleDevice getBleDevice(){
        return mBleDevice;
    }

    private OnWriteFailListener onWriteFailListener;
    private OnBleDisconnectListener onBleDisconnectListener;

    public interface OnWriteFailListener {
        void onWriteFail();
    }

    public interface OnBleDisconnectListener {
        void onBleDisconnect(String mac, int status);
    }

    /**
     * Main-looper handler; every listener call, scan stop, connect start and timeout runs on the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable stopScanRunnable = this::stopScan;
    private final Runnable pendingConnectRunnable = this::connectPendingDevice;
    private final Runnable releaseGattTimeoutRunnable = this::handlePendingGattReleaseTimeout;
    /**
     * Framed packets waiting to be sent. resetConnectionState empties it, so packets queued before
     * a reconnect or release are dropped.
     */
    private ConcurrentLinkedQueue<byte[]> writeQueue = new ConcurrentLinkedQueue<>();
    /**
     * True while one packet is in flight; processWriteQueue will not start a second packet until
     * this is cleared.
     */
    private volatile boolean isWriting = false;
    /**
     * Addresses already reported during the current scan; cleared at the start of each scan.
     */
    private final List<String> scannedDeviceMacs = new ArrayList<>();
    /**
     * Lower-cased service UUIDs from the last scan call, used to filter results in software.
     */
    private final Set<String> requestedScanServiceUuids = new HashSet<>();
    /**
     * Address waiting to be connected by connectPendingDevice; null when no connect is queued.
     */
    private String pendingConnectMac;
    private DeviceListener.OnBleConnectListener pendingConnectListener;
    private DeviceListener.OnBleConnectListener mConnectListener;
    private DeviceListener.OnBleDeviceCallback mScanCallback;
    private DeviceListener.OnWriteCallback mWriteCallback;
    /**
     * GATT that is being disconnected; a queued connect waits until finishGattRelease clears this
     * field.
     */
    private BluetoothGatt releasingGatt;
    private boolean isConnecting = false;
    private boolean hasReportedConnectSuccess = false;
    /**
     * Generation counter for notification setup. A descriptor timeout acts only if the value it
     * captured still matches this field.
     */
    private int notifySetupToken = 0;
    /**
     * Stops write from starting a second descriptor write while one is still waiting for its ack
     * or timeout.
     */
    private volatile boolean isNotifySetupPending = false;
    private boolean awaitingMtuReady = false;

    /**
     * Asks the system BluetoothManager for the real GATT state of the current device, instead of
     * trusting local flags. Returns false before init or when there is no current GATT or device.
     */
    public boolean isConnected() {
        if (mApplication == null || mBluetoothGatt == null || mBleDevice == null) {
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) mApplication.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null
                && bluetoothManager.getConnectionState(mBleDevice.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Must be called before scan or connect; without it mBluetoothAdapter stays null, scan returns
     * false and connect reports failure.
     */
    public void init(Application application) {
        mApplication = application;
        BluetoothManager bluetoothManager = (BluetoothManager) mApplication.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Default scan limited to the two service UUID constants.
     */
    public boolean scan(DeviceListener.OnBleDeviceCallback callback) {
        return scan(new String[]{
                Constant.ManufacturerUUID_T13,
                Constant.ManufacturerUUID_AIRMAX
        }, callback);
    }

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * Returns false when the adapter is missing or off, when a scan is already running, or when no
     * LE scanner is available. Otherwise it resets the per-scan state, starts a low-latency scan
     * and arms the automatic stop.
     */
    public boolean scan(String[] uuids, DeviceListener.OnBleDeviceCallback callback) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }
        if (isScanning) {
            ALog.d(TAG, "scan skipped: scan already in progress");
            return false;
        }

        mScanCallback = callback;
        synchronized (scannedDeviceMacs) {
            scannedDeviceMacs.clear();
        }
        synchronized (requestedScanServiceUuids) {
            requestedScanServiceUuids.clear();
            if (uuids != null) {
                for (String uuid : uuids) {
                    if (!TextUtils.isEmpty(uuid)) {
                        // Stored lower-cased because matchesRequestedScanUuids compares against
                        // UUID.toString() lower-cased.
                        requestedScanServiceUuids.add(uuid.toLowerCase());
                    }
                }
            }
        }

        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            return false;
        }

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        List<ScanFilter> scanFilters = null;
        if (uuids != null && uuids.length > 0) {
            scanFilters = new ArrayList<>();
            for (String uuid : uuids) {
                if (!TextUtils.isEmpty(uuid)) {
                    // ParcelUuid.fromString throws on a malformed string; that entry is logged and
                    // skipped, and the other filters are kept.
                    try {
                        ScanFilter scanFilter = new ScanFilter.Builder()
                                .setServiceUuid(ParcelUuid.fromString(uuid))
                                .build();
                        scanFilters.add(scanFilter);
                    } catch (Exception exception) {
                        ALog.e(TAG, "Invalid UUID filter: " + uuid);
                    }
                }
            }
            if (scanFilters.isEmpty()) {
                // If no valid filter remains, a null list makes startScan run with no hardware
                // filter.
                scanFilters = null;
            }
        }

        mBluetoothLeScanner.startScan(scanFilters, scanSettings, nativeScanCallback);
        isScanning = true;

        // Replaces any earlier stop timer, so each scan gets a full SCAN_DURATION_MS.
        mHandler.removeCallbacks(stopScanRunnable);
        mHandler.postDelayed(stopScanRunnable, SCAN_DURATION_MS);
        return true;
    }

    /**
     * An empty requested set accepts every result. Otherwise the advertisement must list at least
     * one requested service UUID; for example, a requested upper-case string matches an advertised
     * UUID once both are lower-cased.
     */
    private boolean matchesRequestedScanUuids(ScanResult result) {
        synchronized (requestedScanServiceUuids) {
            if (requestedScanServiceUuids.isEmpty()) {
                return true;
            }
            if (result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null) {
                return false;
            }
            for (ParcelUuid serviceUuid : result.getScanRecord().getServiceUuids()) {
                if (serviceUuid != null && requestedScanServiceUuids.contains(serviceUuid.getUuid().toString().toLowerCase())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The flag is cleared even if the adapter was turned off, though the scanner's stopScan cannot
     * be called then.
     */
    public void stopScan() {
        // The scanner is only told to stop while the adapter is enabled; the flag and timer are
        // reset in every case.
        if (isScanning && mBluetoothLeScanner != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothLeScanner.stopScan(nativeScanCallback);
        }
        isScanning = false;
        // Cancels the pending automatic stop so it cannot fire later against another scan.
        mHandler.removeCallbacks(stopScanRunnable);
    }

    private ScanCallback nativeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Devices that advertise no name are ignored before any other check.
            if (result.getDevice() == null || TextUtils.isEmpty(result.getDevice().getName())) {
                return;
            }
            if (!matchesRequestedScanUuids(result)) {
                return;
            }
            String deviceName = result.getDevice().getName();
            String deviceAddress = result.getDevice().getAddress();
            // Results with exactly this advertised name are dropped.
            if ("ZW-BLE".equals(deviceName)) {
                return;
            }
            // Report each address only once per scan
            synchronized (scannedDeviceMacs) {
                if (scannedDeviceMacs.contains(deviceAddress)) {
                    return;
                }
                scannedDeviceMacs.add(deviceAddress);
            }

            // The scan record bytes are passed as null when the result has no scan record.
            BleDevice device = new BleDevice(
                    result.getDevice(),
                    result.getRssi(),
                    result.getScanRecord() != null ? result.getScanRecord().getBytes() : null,
                    result.getTimestampNanos()
            );

            if (mScanCallback != null) {
                // Called directly from the scanner callback, not posted through mHandler.
                mScanCallback.onBleDevice(device);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                // Batched results go through the same name, UUID and duplicate checks as single
                // results.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // The stop timer stays armed; when it fires, stopScan skips the scanner call because
            // the flag is already false.
            isScanning = false;
            ALog.e(TAG, "Scan failed with error: " + errorCode);
        }
    };

    /**
     * An empty address is ignored without any callback. The same device already connected gets an
     * immediate success, and the same device still connecting is ignored. Otherwise the connect is
     * queued: an open GATT is released first, a release already in progress is waited for, and
     * with neither, connectGatt starts after CONNECT_START_DELAY_MS.
     */
    public void connect(String mac, DeviceListener.OnBleConnectListener connectListener) {
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        if (mBluetoothAdapter == null) {
            notifyConnectFailure(connectListener, mac);
            return;
        }

        // The listener is replaced before the same-device checks, so the immediate success and any
        // later state change go to the newest caller.
        mConnectListener = connectListener;
        if (isSameDevice(mac)) {
            if (isConnected()) {
                ALog.d(TAG, "connect skip, already connected: " + mac);
                notifyConnectState(mac, true);
                return;
            }
            if (isConnecting) {
                ALog.d(TAG, "connect skip, connection already in progress: " + mac);
                return;
            }
        }

        stopScan();
        if (mBluetoothGatt != null) {
            // The connect is queued before the release begins, because finishGattRelease is what
            // schedules it.
            savePendingConnect(mac, connectListener);
            beginGattRelease(mBluetoothGatt, "connect_replace");
            return;
        }
        if (releasingGatt != null) {
            ALog.d(TAG, "connect queued while gatt release in progress, mac=" + mac
                    + ", releasingGatt=" + getGattId(releasingGatt));
            savePendingConnect(mac, connectListener);
            return;
        }

        // Clears queued writes and flags left from an earlier link before the new attempt.
        resetConnectionState();
        savePendingConnect(mac, connectListener);
        schedulePendingConnect(CONNECT_START_DELAY_MS);
    }

    /**
     * Only requests a disconnect; onConnectionStateChange later closes the GATT, clears it and
     * reports the disconnect.
     */
    public void deleteDevice() {
        if (mBluetoothGatt != null) {
            isNotify = false;
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Tears down at once. The fields are set to null before the close calls, so later callbacks
     * from these GATTs take the stale path and report no connect state. The identity check avoids
     * closing the same GATT twice.
     */
    public void deleteAllDevice() {
        clearPendingConnect();
        BluetoothGatt pendingReleaseGatt = releasingGatt;
        releasingGatt = null;
        mHandler.removeCallbacks(releaseGattTimeoutRunnable);
        BluetoothGatt currentGatt = mBluetoothGatt;
        mBluetoothGatt = null;
        if (pendingReleaseGatt != null && pendingReleaseGatt != currentGatt) {
            closeGatt(pendingReleaseGatt, false, "delete_all_releasing");
        }
        closeGatt(currentGatt, true, "delete_all");
        mBleDevice = null;
        resetConnectionState();
    }

    public void release() {
        deleteAllDevice();
    }

    /**
     * Keeps whatever write callback was registered before.
     */
    public void write(CMD cmd) {
        write(cmd, null);
    }

    /**
     * A non-null callback replaces the single shared response callback for all commands. The
     * packet is queued and then either sent or held until notification setup finishes. If no GATT
     * exists, setup aborts and the packet waits in the queue until a reset clears it.
     */
    public void write(CMD cmd, DeviceListener.OnWriteCallback writeCallback) {
        if (writeCallback != null) {
            mWriteCallback = writeCallback;
        }
        byte[] data = onDataAssembly(cmd.cmd, cmd.payload);
        writeQueue.add(data);
        if (isNotify) {
            processWriteQueue();
        } else if (!isNotifySetupPending) {
            setupNotifyAndProcessQueue();
        }
    }

    /**
     * Enables the notify characteristic locally, then writes the 0x2902 descriptor. Any failure
     * reports a write failure but leaves the packet queued. The queue starts moving only from
     * onDescriptorWrite, the ack timeout, or the first notification.
     */
    @SuppressLint("MissingPermission")
    private void setupNotifyAndProcessQueue() {
        if (mBluetoothGatt == null) {
            ALog.e(TAG, "setupNotifyAndProcessQueue aborted: gatt is null");
            return;
        }

        BluetoothGattCharacteristic notifyChar = findNotifyCharacteristic(mBluetoothGatt);
        if (notifyChar == null) {
            ALog.e(TAG, "setupNotifyAndProcessQueue failed: notify characteristic not found");
            notifyWriteFailure();
            return;
        }

        boolean notificationEnabled = mBluetoothGatt.setCharacteristicNotification(notifyChar, true);
        if (!notificationEnabled) {
            ALog.e(TAG, "setCharacteristicNotification failed: " + notifyChar.getUuid());
            notifyWriteFailure();
            return;
        }

        BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        if (descriptor == null) {
            ALog.e(TAG, "notify descriptor not found for characteristic: " + notifyChar.getUuid());
            notifyWriteFailure();
            return;
        }

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean descriptorWriteSubmitted = mBluetoothGatt.writeDescriptor(descriptor);
        if (!descriptorWriteSubmitted) {
            ALog.e(TAG, "writeDescriptor failed to start: " + descriptor.getUuid());
            notifyWriteFailure();
            return;
        }

        // If the descriptor ack never arrives, assume notifications are on after a short wait
        isNotifySetupPending = true;
        // Example: the token goes from 4 to 5 and 5 is captured. If the ack arrives first it
        // raises the token to 6, so the timeout that fires later sees 5 ≠ 6 and does nothing.
        int expectedToken = ++notifySetupToken;
        mHandler.postDelayed(() -> handleDescriptorAckTimeout(expectedToken), DESCRIPTOR_ACK_TIMEOUT_MS);
    }

    @SuppressLint("MissingPermission")
    private synchronized void processWriteQueue() {
        if (isWriting || writeQueue.isEmpty() || !isNotify || mBluetoothGatt == null) {
            return;
        }
        BluetoothGattCharacteristic writeChar = findWriteCharacteristic(mBluetoothGatt);
        if (writeChar == null) {
            ALog.e(TAG, "processWriteQueue failed: write characteristic not found");
            notifyWriteFailure();
            return;
        }
        byte[] data = writeQueue.poll();
        if (data != null) {
            // Set before the write is submitted, so a call that overlaps this one returns at the
            // isWriting check.
            isWriting = true;
            startWriteCharacteristic(writeChar, data);
        }
    }

    /**
     * Ignored when a later setup or reset has changed the token, when notifications are already
     * on, or when the GATT is gone.
     */
    private void handleDescriptorAckTimeout(int expectedToken) {
        if (expectedToken != notifySetupToken || isNotify || mBluetoothGatt == null) {
            return;
        }
        isNotifySetupPending = false;
        ALog.d(TAG, "Descriptor ack timeout, enable local notify state and continue write queue");
        isNotify = true;
        processWriteQueue();
    }

    /**
     * Tries the chosen write type first. If a with-response write is rejected and the
     * characteristic also allows no-response, it retries as no-response after WRITE_RETRY_DELAY_MS
     * with isWriting still true, which holds the queue. If not, the packet, already taken from the
     * queue, is dropped and a failure is reported.
     */
    @SuppressLint("MissingPermission")
    private void startWriteCharacteristic(BluetoothGattCharacteristic writeChar, byte[] data) {
        int writeType = getWriteType(writeChar, data);
        if (tryWriteCharacteristic(writeChar, data, writeType)) {
            return;
        }

        if (writeType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                && supportsWriteNoResponse(writeChar)) {
            mHandler.postDelayed(() -> retryWriteNoResponse(writeChar, data), WRITE_RETRY_DELAY_MS);
            return;
        }

        isWriting = false;
        ALog.e(TAG, "writeCharacteristic failed to start: " + writeChar.getUuid()
                + ", type=" + writeTypeToString(writeType));
        notifyWriteFailure();
    }

    @SuppressLint("MissingPermission")
    private void retryWriteNoResponse(BluetoothGattCharacteristic writeChar, byte[] data) {
        // The link may have been reset or released during the retry delay; in that case the write
        // is abandoned.
        if (!isNotify || mBluetoothGatt == null) {
            isWriting = false;
            ALog.e(TAG, "Retry write aborted: notify disabled or gatt is null");
            notifyWriteFailure();
            return;
        }

        if (tryWriteCharacteristic(writeChar, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)) {
            return;
        }

        isWriting = false;
        ALog.e(TAG, "writeCharacteristic retry failed: " + writeChar.getUuid()
                + ", type=" + writeTypeToString(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));
        notifyWriteFailure();
    }

    /**
     * Sets the value and write type on the shared characteristic object before submitting. Returns
     * false when the stack does not accept the request.
     */
    @SuppressLint("MissingPermission")
    private boolean tryWriteCharacteristic(BluetoothGattCharacteristic writeChar, byte[] data, int writeType) {
        writeChar.setValue(data);
        writeChar.setWriteType(writeType);
        return mBluetoothGatt.writeCharacteristic(writeChar);
    }

    /**
     * Prefers the configured notify UUID inside Constant.ServiceUUID; otherwise takes the first
     * characteristic in any service that has the notify or indicate property.
     */
    @SuppressLint("MissingPermission")
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGatt gatt) {
        BluetoothGattCharacteristic preferredCharacteristic = getPreferredCharacteristic(gatt, Constant.NotifyCharacterUUID);
        if (preferredCharacteristic != null) {
            return preferredCharacteristic;
        }

        BluetoothGattCharacteristic fallback = findCharacteristicByProperty(gatt,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        if (fallback != null) {
            ALog.d(TAG, "Fallback notify characteristic: " + fallback.getUuid());
        }
        return fallback;
    }

    /**
     * Same lookup as for notify, but uses the write UUID and falls back on the write or
     * write-without-response property.
     */
    @SuppressLint("MissingPermission")
    private BluetoothGattCharacteristic findWriteCharacteristic(BluetoothGatt gatt) {
        BluetoothGattCharacteristic preferredCharacteristic = getPreferredCharacteristic(gatt, Constant.WriteCharacterUUID);
        if (preferredCharacteristic != null) {
            return preferredCharacteristic;
        }

        BluetoothGattCharacteristic fallback = findCharacteristicByProperty(gatt,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        if (fallback != null) {
            ALog.d(TAG, "Fallback write characteristic: " + fallback.getUuid());
        }
        return fallback;
    }

    /**
     * Returns null when either the configured service or the characteristic is absent from the
     * discovered services.
     */
    @SuppressLint("MissingPermission")
    private BluetoothGattCharacteristic getPreferredCharacteristic(BluetoothGatt gatt, String characteristicUuid) {
        BluetoothGattService service = gatt.getService(UUID.fromString(Constant.ServiceUUID));
        if (service == null) {
            ALog.d(TAG, "Preferred service not found: " + Constant.ServiceUUID);
            return null;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null) {
            ALog.d(TAG, "Preferred characteristic not found: " + characteristicUuid);
        }
        return characteristic;
    }

    /**
     * One matching bit of the mask is enough. Services and characteristics are searched in the
     * order getServices reports them, and the first match wins.
     */
    @SuppressLint("MissingPermission")
    private BluetoothGattCharacteristic findCharacteristicByProperty(BluetoothGatt gatt, int requiredProperties) {
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null || services.isEmpty()) {
            ALog.e(TAG, "No GATT services available on current device");
            return null;
        }
        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            if (characteristics == null || characteristics.isEmpty()) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if ((characteristic.getProperties() & requiredProperties) != 0) {
                    ALog.d(TAG, "Resolved characteristic from service " + service.getUuid()
                            + ": " + characteristic.getUuid()
                            + ", properties=" + formatProperties(characteristic.getProperties()));
                    return characteristic;
                }
            }
        }
        return null;
    }

    /**
     * Logging only; writes every discovered service and characteristic with its decoded
     * properties.
     */
    @SuppressLint("MissingPermission")
    private void dumpGattServices(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null || services.isEmpty()) {
            ALog.e(TAG, "dumpGattServices: no services discovered");
            return;
        }
        for (BluetoothGattService service : services) {
            ALog.d(TAG, "GATT service: " + service.getUuid());
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            if (characteristics == null || characteristics.isEmpty()) {
                ALog.d(TAG, "  characteristic: none");
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                ALog.d(TAG, "  characteristic: " + characteristic.getUuid()
                        + ", properties=" + formatProperties(characteristic.getProperties()));
            }
        }
    }

    /**
     * Example: properties 26 (READ 0x02, WRITE 0x08, NOTIFY 0x10) gives "READ|WRITE|NOTIFY(26)",
     * and 0 gives "UNKNOWN(0)".
     */
    private String formatProperties(int properties) {
        List<String> propertyNames = new ArrayList<>();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            propertyNames.add("BROADCAST");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            propertyNames.add("READ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            propertyNames.add("WRITE_NO_RESPONSE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            propertyNames.add("WRITE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            propertyNames.add("NOTIFY");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            propertyNames.add("INDICATE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            propertyNames.add("SIGNED_WRITE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
            propertyNames.add("EXTENDED_PROPS");
        }
        if (propertyNames.isEmpty()) {
            return "UNKNOWN(" + properties + ")";
        }
        return TextUtils.join("|", propertyNames) + "(" + properties + ")";
    }

    /**
     * Clears isWriting so the next trigger can send the following packet. The queue itself is not
     * changed, and the listener is posted to the main thread.
     */
    private void notifyWriteFailure() {
        isWriting = false;
        if (onWriteFailListener != null) {
            mHandler.post(() -> onWriteFailListener.onWriteFail());
        }
    }

    /**
     * Image-data packets are recognised by the command byte at index 2, right after the two header
     * bytes. Other packets use write-with-response when it is supported; for example,
     * WRITE|WRITE_NO_RESPONSE gives DEFAULT, and a characteristic with neither flag also gives
     * DEFAULT.
     */
    private int getWriteType(BluetoothGattCharacteristic writeChar, byte[] data) {
        // Image data packets are always sent without response
        if (data != null && data.length > 2 && data[2] == CMD.CMD_DEVICE_IMAGE_DATA.cmd) {
            return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }

        int properties = writeChar.getProperties();
        boolean supportsWrite = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        boolean supportsWriteNoResponse = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        if (supportsWrite) {
            return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }
        if (supportsWriteNoResponse) {
            return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    }

    private boolean supportsWriteNoResponse(BluetoothGattCharacteristic writeChar) {
        return (writeChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    private String writeTypeToString(int writeType) {
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            return "NO_RESPONSE";
        }
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
            return "DEFAULT";
        }
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_SIGNED) {
            return "SIGNED";
        }
        return "UNKNOWN(" + writeType + ")";
    }

    /**
     * Uses the same index-2 test as getWriteType, so image packets follow each other with no pause
     * and all other packets are spaced 50 ms apart.
     */
    private long getWriteDelay(byte[] data) {
        if (data != null && data.length > 2 && data[2] == CMD.CMD_DEVICE_IMAGE_DATA.cmd) {
            return IMAGE_DATA_WRITE_DELAY_MS;
        }
        return DEFAULT_WRITE_DELAY_MS;
    }

    /**
     * One callback object serves every connectGatt call, so each handler first sorts the GATT into
     * releasing, current, or stale.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = gatt.getDevice().getAddress();
            String gattKey = getGattId(gatt);
            ALog.d(TAG, "onConnectionStateChange mac=" + mac
                    + ", status=" + status
                    + ", newState=" + newState
                    + ", callbackGatt=" + gattKey
                    + ", currentGatt=" + getGattId(mBluetoothGatt));

            // Only a disconnect ends a release; finishGattRelease then closes the GATT and
            // schedules the queued connect.
            if (isReleasingGatt(gatt)) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    finishGattRelease(gatt, "release_disconnect_status_" + status);
                }
                return;
            }

            // A GATT that is neither current nor being released, for example one left after
            // deleteAllDevice, is closed on disconnect; its other events are ignored.
            if (!isCurrentGatt(gatt)) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closeGatt(gatt, false, "stale_disconnect");
                }
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                ALog.d(TAG, "Connected to GATT server, start discoverServices.");
                // Connect success is not reported yet; it comes after service discovery.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ALog.d(TAG, "Disconnected from GATT server.");
                // Cleared before closing, so any late callback from this GATT counts as stale. The
                // connect listener gets false and the disconnect listener gets the raw status.
                mBluetoothGatt = null;
                resetConnectionState();
                closeGatt(gatt, false, "disconnect_status_" + status);
                notifyConnectState(mac, false);
                if (onBleDisconnectListener != null) {
                    mHandler.post(() -> onBleDisconnectListener.onBleDisconnect(mac, status));
                }
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!isCurrentGatt(gatt)) {
                ALog.d(TAG, "Ignore stale onServicesDiscovered, gatt=" + getGattId(gatt));
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                ALog.d(TAG, "Services discovered.");
                dumpGattServices(gatt);
                // Notifications are not enabled here; the first write call starts that setup.
                notifyConnectSuccessIfNeeded(gatt);
            } else {
                ALog.e(TAG, "onServicesDiscovered received: " + status);
                // A failed discovery disconnects and closes the GATT and reports the connect as
                // failed.
                mBluetoothGatt = null;
                resetConnectionState();
                closeGatt(gatt, true, "discover_services_failed_" + status);
                notifyConnectState(gatt.getDevice().getAddress(), false);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (!isCurrentGatt(gatt)) {
                ALog.d(TAG, "Ignore stale onMtuChanged, gatt=" + getGattId(gatt));
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ALog.d(TAG, "MTU changed to: " + mtu);
            } else {
                ALog.e(TAG, "MTU change failed, status=" + status + ", mtu=" + mtu);
            }
            if (awaitingMtuReady) {
                awaitingMtuReady = false;
                notifyConnectSuccessIfNeeded(gatt);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any notification proves that notifications are flowing, so it also unblocks the
            // queue when the descriptor ack is late. Frames of two bytes or fewer are not
            // dispatched. The command byte at index 2 is compared with every CMD value, and each
            // one that matches gets its own callback.
            byte[] data = characteristic.getValue();

            ALog.d(TAG, "[原始数据]回复：<---" + HexUtil.formatHexString(data));
            if (!isNotify) {
                ALog.d(TAG, "Notification callback received before descriptor ack, enable local notify state");
                isNotify = true;
                processWriteQueue();
            }

            if (data == null || data.length <= 2) {
                return;
            }

            for (CMD value : CMD.values()) {
                if (data[2] == value.cmd) {
                    ALog.d(TAG, "[" + HexUtil.formatHexString(new byte[]{value.cmd}) + "|" + data.length + "]"
                            + value.desc + "回调：<---" + HexUtil.formatHexString(data));
                    if (mWriteCallback != null) {
                        mHandler.post(() -> mWriteCallback.onWriteCallback(value, data));
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed status is reported to the listener, but the queue still moves on. The
            // finish task clears isWriting and sends the next packet after the delay chosen from
            // the value just written.
            byte[] data = characteristic.getValue();
            ALog.d(TAG, "写入：[" + data.length + "]--->" + HexUtil.formatHexString(data, true));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ALog.d(TAG, "写入成功：[" + data.length + "]--->" + HexUtil.formatHexString(data, true));
            } else {
                ALog.e(TAG, "onWriteFailure: status " + status);
                if (onWriteFailListener != null) {
                    mHandler.post(() -> onWriteFailListener.onWriteFail());
                }
            }
            long delayMs = getWriteDelay(data);
            Runnable writeFinishTask = () -> {
                isWriting = false;
                processWriteQueue();
            };
            if (delayMs <= 0L) {
                mHandler.post(writeFinishTask);
            } else {
                mHandler.postDelayed(writeFinishTask, delayMs);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Raising the token cancels the pending ack timeout. On failure isNotify stays false
            // and the packets stay queued; because the pending flag is cleared, the next write
            // call starts setup again.
            notifySetupToken++;
            isNotifySetupPending = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ALog.d(TAG, "-->通知设置成功");
                isNotify = true;
                processWriteQueue();
            } else {
                ALog.d(TAG, "-->通知设置失败：" + status);
                isNotify = false;
            }
        }
    };

    /**
     * Frame layout is 0x88 0x88, command, type 1, body length, body. Example: command 0x05 with
     * body {0x01, 0x02} gives 88 88 05 01 02 01 02. A null body gives five bytes with length 0.
     * The length keeps only the low byte, so a 300-byte body is written as 44.
     */
    public byte[] onDataAssembly(byte cmd, byte[] body) {
        byte[] header = new byte[]{(byte) 0x88, (byte) 0x88};
        byte[] command = new byte[]{cmd};
        byte[] commandType = new byte[]{1};
        if (body == null) {
            byte[] noBodyLength = new byte[]{0};
            return HexUtil.mergeBytes(header, command, commandType, noBodyLength);
        }
        byte[] bodyLength = new byte[]{(byte) (body.length & 0xFF)};
        return HexUtil.mergeBytes(header, command, commandType, bodyLength, body);
    }

    public void setOnWriteFailListener(OnWriteFailListener listener) {
        this.onWriteFailListener = listener;
    }

    public void setOnBleDisconnectListener(OnBleDisconnectListener listener) {
        this.onBleDisconnectListener = listener;
    }

    private boolean isSameDevice(String mac) {
        // Addresses are compared without regard to letter case.
        return mBleDevice != null && mac.equalsIgnoreCase(mBleDevice.getMac());
    }

    private boolean isCurrentGatt(BluetoothGatt gatt) {
        // Compared by identity, because each connectGatt returns a separate object even for the
        // same device.
        return gatt != null && gatt == mBluetoothGatt;
    }

    private boolean isReleasingGatt(BluetoothGatt gatt) {
        return gatt != null && gatt == releasingGatt;
    }

    /**
     * Reports success at most once per attempt; resetConnectionState and connectPendingDevice
     * clear the guard.
     */
    @SuppressLint("MissingPermission")
    private void notifyConnectSuccessIfNeeded(BluetoothGatt gatt) {
        if (hasReportedConnectSuccess) {
            return;
        }
        hasReportedConnectSuccess = true;
        isConnecting = false;
        notifyConnectState(gatt.getDevice().getAddress(), true);
    }

    private void notifyConnectState(String mac, boolean success) {
        if (mConnectListener != null) {
            // mConnectListener is read when the posted task runs, so a listener set in between
            // receives the result.
            mHandler.post(() -> mConnectListener.onBleConnect(mac, success));
        }
    }

    /**
     * Raising the token turns any pending descriptor timeout into a no-op. GATT fields, the queued
     * connect and the listeners are not touched.
     */
    private void resetConnectionState() {
        isNotify = false;
        isWriting = false;
        isConnecting = false;
        hasReportedConnectSuccess = false;
        awaitingMtuReady = false;
        notifySetupToken++;
        isNotifySetupPending = false;
        writeQueue.clear();
    }

    /**
     * Only the latest queued target is kept, and its listener also becomes the active connect
     * listener.
     */
    private void savePendingConnect(String mac, DeviceListener.OnBleConnectListener connectListener) {
        pendingConnectMac = mac;
        pendingConnectListener = connectListener;
        mConnectListener = connectListener;
    }

    private void clearPendingConnect() {
        pendingConnectMac = null;
        pendingConnectListener = null;
        // Also cancels a connect that is already scheduled.
        mHandler.removeCallbacks(pendingConnectRunnable);
    }

    private void schedulePendingConnect(long delayMs) {
        // Removes any earlier posting first, so only one connect attempt is ever scheduled;
        // without a queued address nothing is scheduled.
        mHandler.removeCallbacks(pendingConnectRunnable);
        if (TextUtils.isEmpty(pendingConnectMac)) {
            return;
        }
        if (delayMs <= 0L) {
            mHandler.post(pendingConnectRunnable);
        } else {
            mHandler.postDelayed(pendingConnectRunnable, delayMs);
        }
    }

    @SuppressLint("MissingPermission")
    private void connectPendingDevice() {
        String mac = pendingConnectMac;
        DeviceListener.OnBleConnectListener connectListener = pendingConnectListener;
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        if (mBluetoothAdapter == null) {
            clearPendingConnect();
            notifyConnectFailure(connectListener, mac);
            return;
        }
        // Wait until the previous connection has been fully released
        if (releasingGatt != null || mBluetoothGatt != null) {
            schedulePendingConnect(CONNECT_START_DELAY_MS);
            return;
        }

        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(mac);
        } catch (IllegalArgumentException exception) {
            ALog.e(TAG, "Invalid mac for connect: " + mac + ", error=" + exception.getMessage());
            clearPendingConnect();
            notifyConnectFailure(connectListener, mac);
            return;
        }
        if (device == null) {
            clearPendingConnect();
            notifyConnectFailure(connectListener, mac);
            return;
        }
        // Cleared before connecting, so a later schedulePendingConnect cannot repeat this attempt.
        clearPendingConnect();
        ALog.d("====","连接");
        ALog.d("====","连接" + device.getAddress());
        mBleDevice = new BleDevice(device, 0, null, 0L);

        isConnecting = true;
        hasReportedConnectSuccess = false;
        // autoConnect is false and the transport is forced to LE; the result becomes the current
        // GATT at once, so its callbacks pass isCurrentGatt.
        mBluetoothGatt = device.connectGatt(mApplication, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        ALog.d(TAG, "connectGatt start, mac=" + mac + ", gatt=" + getGattId(mBluetoothGatt));
    }

    /**
     * Moves the GATT from current to releasing, so its callbacks take the release path, and resets
     * link state. The close happens on its disconnect callback or after GATT_RELEASE_TIMEOUT_MS. A
     * disconnect that throws finishes the release at once, and a second call for the same GATT is
     * ignored.
     */
    private void beginGattRelease(BluetoothGatt gatt, String reason) {
        if (gatt == null || releasingGatt == gatt) {
            return;
        }
        mBluetoothGatt = null;
        releasingGatt = gatt;
        mBleDevice = null;
        resetConnectionState();
        try {
            gatt.disconnect();
        } catch (Exception exception) {
            ALog.e(TAG, "disconnect gatt failed, reason=" + reason + ", error=" + exception.getMessage());
            finishGattRelease(gatt, reason + "_disconnect_exception");
            return;
        }
        mHandler.removeCallbacks(releaseGattTimeoutRunnable);
        mHandler.postDelayed(releaseGattTimeoutRunnable, GATT_RELEASE_TIMEOUT_MS);
        ALog.d(TAG, "beginGattRelease reason=" + reason + ", gatt=" + getGattId(gatt));
    }

    /**
     * Fires when no disconnect callback arrived in time and closes the GATT anyway.
     */
    private void handlePendingGattReleaseTimeout() {
        BluetoothGatt gatt = releasingGatt;
        if (gatt == null) {
            return;
        }
        ALog.d(TAG, "Gatt release timeout, force close gatt=" + getGattId(gatt));
        finishGattRelease(gatt, "release_timeout");
    }

    /**
     * Acts only for the GATT still being released, so a disconnect callback and the timeout cannot
     * both close it. It closes without another disconnect and then schedules the queued connect.
     */
    private void finishGattRelease(BluetoothGatt gatt, String reason) {
        if (gatt == null || gatt != releasingGatt) {
            return;
        }
        releasingGatt = null;
        mHandler.removeCallbacks(releaseGattTimeoutRunnable);
        closeGatt(gatt, false, reason);
        schedulePendingConnect(CONNECT_START_DELAY_MS);
    }

    /**
     * Reports to the listener passed in, not to mConnectListener.
     */
    private void notifyConnectFailure(DeviceListener.OnBleConnectListener connectListener, String mac) {
        if (connectListener != null) {
            mHandler.post(() -> connectListener.onBleConnect(mac, false));
        }
    }

    /**
     * A null GATT is ignored; disconnect and close errors are logged and not rethrown, so teardown
     * always goes on to close.
     */
    private void closeGatt(BluetoothGatt gatt, boolean disconnect, String reason) {
        if (gatt == null) {
            return;
        }
        if (disconnect) {
            try {
                gatt.disconnect();
            } catch (Exception exception) {
                ALog.e(TAG, "disconnect gatt failed, reason=" + reason + ", error=" + exception.getMessage());
            }
        }
        try {
            gatt.close();
        } catch (Exception exception) {
            ALog.e(TAG, "close gatt failed, reason=" + reason + ", error=" + exception.getMessage());
        }
        ALog.d(TAG, "closeGatt reason=" + reason + ", gatt=" + getGattId(gatt));
    }

    private String getGattId(BluetoothGatt gatt) {
        // An identity hash used only in logs to tell GATT instances apart.
        return gatt == null ? "null" : String.valueOf(System.identityHashCode(gatt));
    }

    public long getScanDurationMs() {
        return SCAN_DURATION_MS;
    }

}
