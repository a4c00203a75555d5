/*
 * Wraps classic Bluetooth work over the A2DP and HEADSET profiles: discovery, bonding, connecting,
 * disconnecting, checking connection state and removing bonds. Discovery and bonding each register
 * a broadcast receiver on the application context and keep that context in a field. The receiver
 * can then unregister itself when discovery finishes or bonding of the requested address ends, and
 * a new scanBT or pairBtDevice call unregisters the previous one first. Profile actions open an
 * asynchronous profile proxy and call a proxy method by name through reflection. Connection
 * queries report through callbacks once the proxies answer, so they are not returned directly.
 */
package com.pelratec.earphone.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BTUtil {
    /**
     * Method names looked up by reflection: the first two on a profile proxy with one
     * BluetoothDevice parameter, the last on BluetoothDevice with no parameters.
     */
    private final static String FLAG_BT_CONNECT = "connect";
    private final static String FLAG_BT_DISCONNECT = "disconnect";
    private final static String FLAG_BT_DELETE = "removeBond";

    /**
     * Created lazily by getInstance; the receivers and their registration fields live here, so
     * every caller shares one scan session and one bond session.
     */
    private static BTUtil instance;

    /**
     * Replaced on each scanBT call, so only the latest caller receives found devices.
     */
    private ScanBtCallback scanBtCallback;

    /**
     * Set when the scan receiver is registered and cleared when it unregisters on discovery end,
     * so scanBT and the receiver never unregister from a null context.
     */
    private Context scanContext;
    private Context bondContext;
    /**
     * Address whose bonding must leave BONDING before the bond receiver unregisters.
     */
    private String bondMac;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only DEVICE_TYPE_CLASSIC passes, so LE-only and dual-mode devices are not
                // reported.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    if (scanBtCallback != null) scanBtCallback.onScanResult(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && scanContext != null) {
                scanContext.unregisterReceiver(this);
                scanContext = null;
            }
        }
    };

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if (bondState == BluetoothDevice.BOND_BONDED && prevBondState == BluetoothDevice.BOND_BONDING) {
                    connectBtDevice(context, device);
                }
                // The receiver unregisters when the requested device reaches BONDED (success) or
                // NONE (failed or cancelled); bond changes of other devices keep it registered.
                // Any connect for this event has already started above.
                if (bondState != BluetoothDevice.BOND_BONDING && bondContext != null && device.getAddress().equals(bondMac)) {
                    bondContext.unregisterReceiver(this);
                    bondContext = null;
                }
            }
        }
    };

    public interface ScanBtCallback {
        void onScanResult(BluetoothDevice device);
    }

    public interface BtConnectCallback {
        void onResult(boolean isConnected);
    }

    /**
     * Gets the merged list, or an immutable empty list when Bluetooth is unavailable.
     */
    public interface HeadsetCallback {
        void onResult(List<BluetoothDevice> devices);
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized BTUtil getInstance() {
        if (instance == null) instance = new BTUtil();
        return instance;
    }

    /**
     * 扫描经典蓝牙设备
     * @param context   注册扫描广播所使用的上下文
     */
    public void scanBT(Context context, ScanBtCallback scanBtCallback) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns without storing the callback or starting discovery, so the caller hears nothing
        // when Bluetooth is missing or off.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        this.scanBtCallback = scanBtCallback;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Unregisters the previous scan's receiver so the same receiver object is never registered
        // twice.
        if (scanContext != null) scanContext.unregisterReceiver(receiver);
        // The application context keeps the receiver independent of the caller's lifecycle and is
        // the one later used to unregister it.
        scanContext = context.getApplicationContext();
        bluetoothAdapter.startDiscovery();
        scanContext.registerReceiver(receiver, filter);
    }

    /**
     * 检查设备是否已经配对
     * @param deviceMac 设备蓝牙MAC地址
     */
    public boolean isPairBtDevice(String deviceMac) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // BONDING also counts as paired here, because only BOND_NONE gives false.
        BluetoothDevice pairedDevice = bluetoothAdapter.getRemoteDevice(deviceMac);
        return pairedDevice.getBondState() != BluetoothDevice.BOND_NONE;
    }

    /**
     * 查询当前设备与指定MAC设备是否已连接
     * @param context    请求此操作的上下文
     * @param deviceMac  设备蓝牙MAC地址
     */
    public void isBtConnected(Context context, String deviceMac, BtConnectCallback btConnectCallback) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            btConnectCallback.onResult(false);
            return;
        }

        // A2DP is asked first; HEADSET is asked only when A2DP does not list the device. A device
        // connected on either profile therefore reports true.
        btProfile(context, bluetoothAdapter, BluetoothProfile.A2DP, deviceMac, isConnected -> {
            if (isConnected) {
                btConnectCallback.onResult(true);
            } else {
                btProfile(context, bluetoothAdapter, BluetoothProfile.HEADSET, deviceMac, btConnectCallback::onResult);
            }
        });
    }

    /**
     * 配对设备
     * @param context       显示配对对话框所使用的上下文
     * @param deviceMac     需要配对的设备的蓝牙MAC地址
     */
    public void pairBtDevice(Context context, String deviceMac) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = defaultAdapter.getRemoteDevice(deviceMac);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The bond receiver stays registered until bonding of the requested device ends, and
        // connects on each BONDING to BONDED change it sees meanwhile.
        if (bondContext != null) bondContext.unregisterReceiver(bondReceiver);
        bondContext = null;
        // The receiver is registered for both NONE and BONDING. For example, a device already
        // BONDING skips createBond and is connected at once below, and the receiver connects it
        // again when bonding completes.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            bondContext = context.getApplicationContext();
            bondMac = device.getAddress();
            bondContext.registerReceiver(bondReceiver, filter);
        }
        // Bonded and still-bonding devices take the else branch and are connected straight away.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            // 设备未配对，发起配对请求
            device.createBond();
        } else {
            connectBtByMac(context, deviceMac);
        }
    }

    /**
     * 通过MAC地址连接设备
     * @param context       请求此操作的上下文
     * @param deviceMac     需要连接的设备的蓝牙MAC地址
     */
    public void connectBtByMac(Context context, String deviceMac) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceMac);
        // Each profile opens its own proxy asynchronously, so the two connect calls may finish in
        // either order; failures are only printed.
        btProfile(context, bluetoothAdapter, BluetoothProfile.A2DP, device, FLAG_BT_CONNECT);
        btProfile(context, bluetoothAdapter, BluetoothProfile.HEADSET, device, FLAG_BT_CONNECT);
    }

    /**
     * 断开设备连接
     * @param context       请求此操作的上下文
     * @param deviceMac     需要断开连接的设备的蓝牙MAC地址
     */
    public void disconnectBtByMac(Context context, String deviceMac) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceMac);
        // Disconnects both profiles the same way connectBtByMac connects them.
        btProfile(context, bluetoothAdapter, BluetoothProfile.A2DP, device, FLAG_BT_DISCONNECT);
        btProfile(context, bluetoothAdapter, BluetoothProfile.HEADSET, device, FLAG_BT_DISCONNECT);
    }

    /**
     * 连接蓝牙设备
     * @param context   请求此操作的上下文
     * @param device    已配对设备通过此参数执行连接操作
     */
    private void connectBtDevice(Context context, BluetoothDevice device) {
        // Used by the bond receiver with the broadcast's device object, so no MAC lookup is
        // needed.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        btProfile(context, bluetoothAdapter, BluetoothProfile.A2DP, device, FLAG_BT_CONNECT);
        btProfile(context, bluetoothAdapter, BluetoothProfile.HEADSET, device, FLAG_BT_CONNECT);
    }

    /**
     * Opens a proxy for one profile, calls the method named by methodName with the device, and
     * always closes the proxy afterwards, even when reflection fails.
     */
    private void btProfile(Context context, BluetoothAdapter adapter, int profile, BluetoothDevice device, String methodName) {
        // The listener's profile parameter shadows this method's, and the proxy is closed with the
        // profile reported by the callback.
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                try {
                    Method method = proxy.getClass().getMethod(methodName, BluetoothDevice.class);
                    method.setAccessible(true);
                    // The invoke result is discarded, so callers never learn whether the connect
                    // or disconnect call succeeded.
                    method.invoke(proxy, device);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    adapter.closeProfileProxy(profile, proxy);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, profile);
    }

    /**
     * Collects devices connected on A2DP or HEADSET and reports them once both profile listeners
     * have answered.
     */
    public void getBTConnected(Context context, HeadsetCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            callback.onResult(Collections.emptyList());
            return;
        }

        final List<BluetoothDevice> result = new ArrayList<>();
        // Counts listener callbacks from either profile; AtomicInteger keeps the count correct if
        // the two callbacks overlap.
        final AtomicInteger pendingCount = new AtomicInteger(0);

        final BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                for (BluetoothDevice device : proxy.getConnectedDevices()) {
                    // A headset connected on both profiles appears once, because BluetoothDevice
                    // equality compares addresses.
                    if (!result.contains(device)) {
                        result.add(device);
                    }
                }
                adapter.closeProfileProxy(profile, proxy);
                // Whichever callback brings the count to 2 delivers the list. For example, A2DP
                // connects (1), then HEADSET connects (2) and the result is sent; a disconnect
                // callback also counts toward the two.
                if (pendingCount.incrementAndGet() == 2) {
                    callback.onResult(result);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (pendingCount.incrementAndGet() == 2) {
                    callback.onResult(result);
                }
            }
        };

        adapter.getProfileProxy(context, listener, BluetoothProfile.A2DP);
        adapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET);
    }

    /**
     * Reports whether one profile lists the MAC as connected; the comparison ignores case, so a
     * lower-case MAC still matches.
     */
    private void btProfile(Context context, BluetoothAdapter adapter, int profile, String deviceMac, BtConnectCallback callback) {
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                boolean isConnected = false;
                for (BluetoothDevice device : proxy.getConnectedDevices()) {
                    if (device.getAddress().equalsIgnoreCase(deviceMac)) {
                        isConnected = true;
                        break;
                    }
                }
                // Closing the proxy before the callback lets the chained HEADSET query in
                // isBtConnected open its own proxy.
                adapter.closeProfileProxy(profile, proxy);
                callback.onResult(isConnected);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // A lost profile service is reported as not connected.
                callback.onResult(false);
            }
        }, profile);
    }

    /**
     * Removes the bond by calling the no-argument removeBond through reflection and returns its
     * boolean result. Returns false when Bluetooth is off or on any exception, including a
     * malformed MAC.
     */
    public boolean unpairBtDevice(String deviceMac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(deviceMac);
            Method method = device.getClass().getMethod(FLAG_BT_DELETE);
            method.setAccessible(true);
            return (boolean) method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
