/*
 * Starts Bluetooth bonding for a device address and reports its progress through a listener. If
 * the device is already bonded, startPairing removes the bond, stores the address in
 * pendingRepairAddress, and leaves the broadcast receiver to start bonding again once that device
 * reaches BOND_NONE. The receiver turns bond state broadcasts into onPairingStarted,
 * onPairingSuccess and onPairingFailed calls, and only logs pairing requests.
 * registerPairingReceiver must run before startPairing, or neither the outcome nor the re-pair
 * step happens.
 */
package com.pelratec.earphone.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelratec.earphone.utils.ALog;

import java.lang.reflect.Method;

public class BluetoothPairingManager {
    private static final String TAG = "BluetoothPairing";

    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private BluetoothPairingListener pairingListener;
    /**
     * Address whose bond was just removed so it can be bonded again, or null when no re-pair is
     * waiting. startPairing writes it and the receiver clears it.
     */
    private String pendingRepairAddress;

    public interface BluetoothPairingListener {
        void onPairingStarted(BluetoothDevice device);
        void onPairingSuccess(BluetoothDevice device);
        void onPairingFailed(BluetoothDevice device);
    }

    public BluetoothPairingManager(Context context, BluetoothPairingListener listener) {
        this.context = context;
        this.pairingListener = listener;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Gets broadcasts only while registered; a bond change outside that window gives no listener
     * call and no re-pair.
     */
    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);

                ALog.d(TAG, "Device: " + (device != null ? device.getName() : "Unknown") + " ("
                        + (device != null ? device.getAddress() : "Unknown") + ")");
                ALog.d(TAG, "Previous bond state: " + getBondStateString(previousBondState));
                ALog.d(TAG, "Current bond state: " + getBondStateString(bondState));

                // Example: re-pairing a bonded device goes BONDED to NONE, which restarts bonding
                // here without reporting failure. It then goes NONE to BONDING, which fires
                // onPairingStarted, and BONDING to BONDED for success or back to NONE for failure.
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        // equals is false while pendingRepairAddress is null, so only the stored
                        // address restarts bonding. Clearing it first stops a later BOND_NONE from
                        // starting another attempt.
                        if (device != null && device.getAddress().equals(pendingRepairAddress)) {
                            pendingRepairAddress = null;
                            device.createBond();
                        }
                        // Failure is reported only for the BONDING to NONE step, so dropping an
                        // existing bond is not counted as a failed pairing.
                        if (previousBondState == BluetoothDevice.BOND_BONDING) {
                            // 配对失败
                            if (pairingListener != null) {
                                pairingListener.onPairingFailed(device);
                            }
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        // 配对进行中
                        if (pairingListener != null) {
                            pairingListener.onPairingStarted(device);
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // 配对成功
                        if (pairingListener != null) {
                            pairingListener.onPairingSuccess(device);
                        }
                        break;
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Defaults to the PIN variant when the extra is absent; the request is only logged
                // and nothing here answers it.
                int pairingType = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);

                ALog.d(TAG, "Pairing request from: " + device.getName());
                ALog.d(TAG, "Pairing variant: " + pairingType);
            }
        }
    };

    public void registerPairingReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        context.registerReceiver(pairingReceiver, filter);
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException; it is
     * caught here, so repeated calls do not throw.
     */
    public void unregisterPairingReceiver() {
        try {
            context.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e) {
            ALog.e(TAG, "Receiver not registered");
        }
    }

    /**
     * True means a bond request was made, not that pairing worked; the result comes later through
     * the listener. For a bonded device, true only means the bond removal was requested.
     */
    public boolean startPairing(String deviceAddress) {
        if (bluetoothAdapter == null || deviceAddress == null) {
            return false;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            ALog.e(TAG, "Device not found: " + deviceAddress);
            return false;
        }

        try {
            // 检查配对状态
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                // 设备已配对，先取消配对
                if (removeBond(device)) {
                    // Bonding starts again once the receiver sees this device reach BOND_NONE.
                    pendingRepairAddress = device.getAddress();
                    return true;
                }
                // createBond still runs when the unbond request could not be made.
                return device.createBond();
            } else {
                // 开始配对
                return device.createBond();
            }
        } catch (SecurityException e) {
            // Missing Bluetooth permissions surface as SecurityException; it and any other
            // exception are logged and give false.
            ALog.e(TAG, "Security exception: " + e.getMessage());
            return false;
        } catch (Exception e) {
            ALog.e(TAG, "Pairing failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Calls removeBond through reflection because the public SDK does not expose it. A missing
     * method, a failed call or a false result all give false.
     */
    public boolean removeBond(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("removeBond");
            return (Boolean) method.invoke(device);
        } catch (Exception e) {
            ALog.e(TAG, "Remove bond failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Names bond states for the logs; any other value gives UNKNOWN.
     */
    private String getBondStateString(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            default:
                return "UNKNOWN";
        }
    }

}
