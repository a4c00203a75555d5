package com.pelratec.earphone;

import android.Manifest;
import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.DeviceEntity;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.repository.OARepository;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.utils.BTUtil;
import com.pelratec.earphone.utils.SPUtil;
import com.pelratec.standin.earphone.EarphoneDevice;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Tests: plays the earphone stand-in (stubs/com/pelratec/standin/earphone/EarphoneDevice) through
 * Robolectric's Bluetooth shadows, so the app's BleUtil/BLEKit and BTUtil run unchanged. A BLE
 * earphone advertises to the app's LE scans, accepts connectGatt (service 0xDF97 with write 0xDF98
 * and notify 0xDF99), hands each written frame to the device and notifies its replies.
 */
public final class Earphone {
    public static final int ATT_MTU = 247;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final EarphoneDevice device;
    public final BluetoothDevice bt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean advertising;
    private BluetoothGatt gatt;
    private BluetoothA2dp a2dp;
    private BluetoothHeadset headset;

    /** The phone (Bluetooth on, BLE present, scan/connect granted) with the earphone in reach. */
    private Earphone(EarphoneDevice device) {
        this.device = device;
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        bt = adapter.getRemoteDevice(device.mac);
        shadowOf(bt).setName(device.name);
    }

    /** A BLE earphone ("AirMax", model G722, service 0xDF97; t13: "T13", model E12, service 0xFDB3). */
    public static Earphone ble(String mac, String name, boolean t13) {
        Earphone e = new Earphone(new EarphoneDevice(mac, name,
                t13 ? EarphoneDevice.SERVICE_T13 : EarphoneDevice.SERVICE, "123", t13 ? "E12" : "G722"));
        shadowOf(e.bt).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(e.bt).setGattConnectionInterceptor(e::accept);
        return e;
    }

    /**
     * A classic earphone: bonded and connected on A2DP and HFP. Tests that use one run with
     * {@code @Config(shadows = Earphone.ProfileProxies.class)}, so the app can ask the profiles more than once.
     */
    public static Earphone classic(String mac, String name) {
        Earphone e = new Earphone(new EarphoneDevice(mac, name, null, "", ""));
        shadowOf(e.bt).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(e.bt).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(e.bt).setCreatedBond(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(e.bt);
        shadowOf(adapter).setBondedDevices(bonded);
        e.a2dp = (BluetoothA2dp) proxy(BluetoothProfile.A2DP, BluetoothA2dp.class);
        shadowOf(e.a2dp).addDevice(e.bt, BluetoothProfile.STATE_CONNECTED);
        e.headset = (BluetoothHeadset) proxy(BluetoothProfile.HEADSET, BluetoothHeadset.class);
        shadowOf(e.headset).addConnectedDevice(e.bt);
        return e;
    }

    /** Advertises every 500 ms to the app's running LE scans whose filters match, until connected. */
    public Earphone advertise() {
        if (!advertising) {
            advertising = true;
            main.post(this::advertiseOnce);
        }
        return this;
    }

    /** The earphone drops the link (switched off or out of range). */
    public void drop() {
        if (a2dp != null) {
            shadowOf(a2dp).removeDevice(bt);
            shadowOf(headset).removeDevice(bt);
        }
        if (gatt != null) {
            ShadowBluetoothManager.reset();
            shadowOf(gatt).notifyDisconnection(device.mac);
        }
    }

    private void advertiseOnce() {
        if (!advertising || gatt != null) {
            advertising = false;
            return;
        }
        ScanResult result = scanResult();
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null
                    && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        main.postDelayed(this::advertiseOnce, 500);
    }

    private ScanResult scanResult() {
        shadowOf(bt).setName(device.name);
        byte[] name = device.name.getBytes(StandardCharsets.UTF_8);
        UUID service = UUID.fromString(device.advertisedService);
        int uuid16 = (int) (service.getMostSignificantBits() >>> 32);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.writeBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8), (byte) (name.length + 1), 0x09});
        ad.writeBytes(name);
        return new ScanResult(bt, ScanRecord.parseFromBytes(ad.toByteArray()), -50, System.nanoTime());
    }

    /** The app's connectGatt: the earphone offers its service and connects a moment later. */
    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(EarphoneDevice.SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(EarphoneDevice.WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(EarphoneDevice.NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(app, notify));
        main.post(() -> {
            gatt = g;
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, bt);
            shadow.notifyConnection(device.mac);
            app.onMtuChanged(g, ATT_MTU, BluetoothGatt.GATT_SUCCESS);
        });
    }

    /** Sits between the shadow GATT and the app's callback: the earphone's side of the link. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private boolean notifying;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                ShadowBluetoothManager.reset();
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue();
            if (c.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE && frame.length > ATT_MTU - 3) {
                frame = Arrays.copyOf(frame, ATT_MTU - 3);
            }
            List<byte[]> replies = device.onWrite(frame);
            app.onCharacteristicWrite(g, c, status);
            for (byte[] reply : replies) {
                main.post(() -> {
                    if (notifying && g == gatt) {
                        notify.setValue(reply);
                        app.onCharacteristicChanged(g, notify, reply);
                    }
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    /**
     * The app as started with the user agreement already accepted (AppApplication.initAgree), the
     * Bluetooth and EventBus singletons of earlier tests forgotten. Call first in a test.
     */
    public static void appStarted() {
        Singletons.reset(SPUtil.class, BaseDatabase.class, BleUtil.class, BLEKit.class, BTUtil.class, EventBus.class);
        BleUtil.isNotify = false;
        try {
            Field scanning = BleUtil.class.getDeclaredField("isScanning");
            scanning.setAccessible(true);
            scanning.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StandIn.point();
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        SPUtil.getInstance(app).putBoolean("is_agree", true);
        app.initAgree();
    }

    /** appStarted, then a fresh account registered and signed in through OARepository; returns its id. */
    public static String signIn() {
        appStarted();
        String account = "earphone" + System.nanoTime() + "@example.com";
        OARepository oa = CommonRepository.mOARepository;
        oa.sendCode("", account, null);
        StandIn.await(() -> StandIn.table("codes").get(account) != null);
        String code = (String) StandIn.table("codes").get(account);
        if (!Integer.valueOf(0).equals(answer(l -> oa.register("", account, code, "123456", l))[0])) {
            throw new AssertionError("not registered");
        }
        SPUtil.getInstance(RuntimeEnvironment.getApplication()).putBoolean("is_login", true);
        return oa.getLocalUser().getAccountId();
    }

    /** Binds this earphone to the signed-in account as DeviceBLEActivity / DeviceBTActivateActivity do (Room and the server). */
    public Earphone bind() {
        DeviceEntity entity = new DeviceEntity();
        entity.setAccountId(CommonRepository.mOARepository.getLocalUser().getAccountId());
        entity.setLinkType(device.advertisedService == null ? "bt" : "ble");
        entity.setName(device.name);
        entity.setMac(device.mac);
        entity.setModelCode(device.model);
        entity.setVersion(device.version.isEmpty() ? null : "v" + device.version.charAt(0) + "." + device.version.substring(1));
        BaseDatabase.getInstance(RuntimeEnvironment.getApplication()).deviceDao().insertDevice(entity);
        entity.setId((String) answer(l -> CommonRepository.mDeviceRepository.addDevice(entity, licence(), l))[1]);
        BaseDatabase.getInstance(RuntimeEnvironment.getApplication()).deviceDao().updateDevice(entity);
        return this;
    }

    /** A classic earphone's activation code from the server stand-in's catalogue (the one it holds, else a free one). */
    public String licence() {
        if (device.advertisedService != null) return "";
        Map<String, String> codes = StandIn.table("licences");
        return codes.keySet().stream().filter(c -> device.mac.equals(codes.get(c))).findFirst()
                .orElseGet(() -> codes.keySet().stream().filter(c -> codes.get(c).isEmpty()).findFirst().orElseThrow());
    }

    /** Starts MainActivity on Home the way the app does (MainActivity.start); pause/stop/destroy it in @After. */
    public static ActivityController<MainActivity> home() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.start(app);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** A RecyclerView's row, laid out (in a dialog or popup nothing lays it out). */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Runs a repository call through to its answer: {code, data}. */
    private static Object[] answer(Consumer<OnDataResultListener> call) {
        Object[][] out = {null};
        call.accept(new OnDataResultListener() {
            @Override
            public void onDataResult(int code, String msg, Object data) {
                out[0] = new Object[]{code, data};
            }

            @Override
            public void onError(String msg) {
                throw new AssertionError(msg);
            }
        });
        StandIn.await(() -> out[0] != null);
        return out[0];
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (at most 10 s of real time). */
    /**
     * The microphone (16 kHz PCM16) hears, at sample number heard (counted on from each read), a sine
     * of hzAt(sample) Hz (0: quiet), at about four times real time (SystemClock.sleep would only move
     * the fake clock).
     */
    public static void microphone(AtomicInteger heard, IntUnaryOperator hzAt) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                ByteBuffer b = ByteBuffer.wrap(audio, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = heard.getAndAdd(size / 2), end = i + size / 2; i < end; i++) {
                    b.putShort((short) (8000 * Math.sin(2 * Math.PI * hzAt.applyAsInt(i) * i / 16000)));
                }
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in 10 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static BluetoothProfile proxy(int profile, Class<? extends BluetoothProfile> type) {
        BluetoothProfile proxy = Shadow.newInstanceOf(type);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(profile, proxy);
        return proxy;
    }

    /**
     * On a phone each getProfileProxy gets a proxy of its own, so closing one (which reports
     * onServiceDisconnected to its listener, as here) leaves the profile to later callers;
     * Robolectric's closeProfileProxy drops its only proxy, so later getProfileProxy calls fail.
     */
    @Implements(BluetoothAdapter.class)
    public static class ProfileProxies extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
            super.closeProfileProxy(profile, proxy);
            if (proxy != null) {
                setProfileProxy(profile, proxy);
            }
        }
    }
}
