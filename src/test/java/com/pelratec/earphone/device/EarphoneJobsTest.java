/*
 * Covers several Home cases against the earphone helpers and StandIn's server tables: adding a BLE
 * earphone from Home, and scanning again after Bluetooth was off when a scan ended. It also covers
 * Home showing the current earphone and switching among several bound ones, the server's error on
 * the device list, a device kept only in the local database while signed out, and the forecast
 * pushed to the earphone from a location fix. scanScreen walks Home's add button and the first
 * model to the BLE scan screen. The other helpers read TextViews, battery ring progress and the
 * resource an ImageView was created from. After each test, leaveHome destroys the Home controller
 * and resets RxJavaPlugins, since one test installs its own error handler.
 */
package com.pelratec.earphone.device;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.Earphone;
import com.pelratec.earphone.R;
import com.pelratec.earphone.StandIn;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.DeviceEntity;
import com.pelratec.earphone.ui.activity.DeviceBLEActivity;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.utils.WeatherClient;
import com.pelratec.earphone.views.CircleProgressView;
import com.pelratec.standin.earphone.EarphoneDevice;
import com.pelratec.standin.earphone.EarphoneDevice.Weather;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Adding a BLE earphone, Home and Home's forecast, against the earphone and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EarphoneJobsTest {
    private static final String AIRMAX = "11:22:33:44:55:01", T13 = "11:22:33:44:55:02", CLASSIC = "11:22:33:44:55:03";
    private ActivityController<MainActivity> main;

    @After
    public void leaveHome() {
        if (main != null) main.pause().stop().destroy();
        // Removes the error handler the server-error test installs, so it cannot catch errors in
        // later tests.
        RxJavaPlugins.reset();
    }

    private MainActivity home() {
        main = Earphone.home();
        return main.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity home, int id) {
        // Searches from the decor view, so ids anywhere in Home's window are found.
        return text(home.getWindow().getDecorView(), id);
    }

    private static int ring(MainActivity home, int id) {
        return ((CircleProgressView) home.findViewById(id)).getProgress();
    }

    private static int image(MainActivity home, int id) {
        // Compares by the resource id the drawable was created from, as Robolectric's drawable
        // shadow records it.
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Home's add button, the first model, then its scan screen. */
    private static DeviceBLEActivity scanScreen(MainActivity home) {
        home.findViewById(R.id.btn_home_device_add).performClick();
        RecyclerView models = ShadowDialog.getLatestDialog().findViewById(R.id.rv_model);
        Earphone.row(models, 0).findViewById(R.id.btn_next).performClick();

        // Reads the started intent without waiting, so the model tap must start the scan screen
        // synchronously.
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceBLEActivity.class.getName(), scan.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceBLEActivity.class, scan).setup().get();
    }

    @Test
    public void addBleEarphoneFromHome() {
        String user = Earphone.signIn();
        // advertise() without bind: the earphone can be found but is not yet on the server.
        Earphone earphone = Earphone.ble(AIRMAX, "AirMax Pro", false).advertise();
        MainActivity home = home();
        DeviceBLEActivity ble = scanScreen(home);
        RecyclerView found = ble.findViewById(R.id.rv_device_list);
        Earphone.await(() -> found.getAdapter().getItemCount() == 1);
        assertEquals("AirMax Pro", text(Earphone.row(found, 0), R.id.tv_device_name));
        Earphone.row(found, 0).performClick();
        Earphone.await(ble::isFinishing);
        // The first frame the app sends the earphone has 0x20 in its third byte.
        assertEquals(0x20, earphone.device.received.get(0)[2]);

        Map<String, Object> bound = StandIn.<Map<String, Object>>table("devices").values().stream()
                .filter(d -> user.equals(d.get("userId"))).findFirst().orElseThrow();
        assertEquals(AIRMAX, bound.get("mac"));
        assertEquals("ble", bound.get("linkType"));
        // The model code and version are stored with the server's device row.
        assertEquals("G722", bound.get("modelCode"));
        assertEquals("v1.23", bound.get("version"));
        assertEquals(bound.get("id"), BaseDatabase.getInstance(home).deviceDao().queryDeviceByMac(AIRMAX).getId());

        Intent back = shadowOf(ble).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Hands Home the intent the scan screen started, because Robolectric only records it.
        main.newIntent(back);
        // Once connected, the rings show 80, 75 and 60 for left, right and case.
        Earphone.await(() -> ring(home, R.id.battery_l) == 80);
        assertEquals("AirMax Pro", text(home, R.id.tv_title));
        assertEquals(View.GONE, home.findViewById(R.id.btn_home_device_add).getVisibility());
        assertEquals(R.mipmap.ic_product_home_airmax, image(home, R.id.iv_product_home));
        assertEquals(75, ring(home, R.id.battery_r));
        assertEquals(60, ring(home, R.id.battery_w));
    }

    @Test
    public void scanAgainAfterBluetoothWasOffWhenTheScanEnded() {
        Earphone.signIn();
        Earphone earphone = Earphone.ble(AIRMAX, "AirMax Pro", false);
        DeviceBLEActivity ble = scanScreen(home());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turning Bluetooth off ends the running scans.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Scans are stopped before Bluetooth is turned off, since the shadow does not end them on
        // its own.
        shadowOf(scanner).getActiveScans().forEach(scan -> scanner.stopScan(scan.scanCallback()));
        shadowOf(adapter).setEnabled(false);
        // A full scan duration passes while Bluetooth is off, so the screen's scan ends in that
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleUtil.getInstance().getScanDurationMs()));
        shadowOf(adapter).setEnabled(true);
        // The earphone advertises only now, so a found row proves the second scan really ran.
        earphone.advertise();
        ble.findViewById(R.id.btn_home_device_search).performClick();
        RecyclerView found = ble.findViewById(R.id.rv_device_list);
        Earphone.await(() -> found.getAdapter().getItemCount() == 1);
        assertEquals("AirMax Pro", text(Earphone.row(found, 0), R.id.tv_device_name));
    }

    @Test
    @Config(shadows = Earphone.ProfileProxies.class)
    public void homeShowsTheCurrentEarphoneAndSwitches() {
        Earphone.signIn();
        Earphone classic = Earphone.classic(CLASSIC, "Buds Classic").bind();
        Earphone.ble(AIRMAX, "AirMax Pro", false).bind();
        Earphone t13 = Earphone.ble(T13, "T13 Lite", true).bind();
        // Left 40 and case 15 tell T13's rings apart from the 80 and 60 shown for AirMax.
        t13.device.batteryLeft = 40;
        t13.device.batteryCase = 15;
        MainActivity home = home();

        Earphone.await(() -> ring(home, R.id.battery_l) == 40);
        assertEquals("T13 Lite", text(home, R.id.tv_title));
        assertEquals(R.mipmap.ic_product_home_t13, image(home, R.id.iv_product_home));
        assertEquals(75, ring(home, R.id.battery_r));
        assertEquals(15, ring(home, R.id.battery_w));
        Earphone.await(() -> t13.device.place != null);
        String connected = home.getString(R.string.app_device_home_connected);
        Earphone.await(() -> connected.equals(text(home, R.id.tv_bluetooth)));
        assertEquals(R.mipmap.ic_bluetooth_connected, image(home, R.id.iv_bluetooth));

        home.findViewById(R.id.ll_title_click_area).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView devices = popup.getContentView().findViewById(R.id.rv_list);
        // The switch popup lists all three bound earphones; row 1 is AirMax Pro.
        assertEquals(3, devices.getAdapter().getItemCount());
        assertEquals("AirMax Pro", text(Earphone.row(devices, 1), R.id.tv_name));
        Earphone.row(devices, 1).performClick();
        Earphone.await(() -> ring(home, R.id.battery_l) == 80);
        assertEquals("AirMax Pro", text(home, R.id.tv_title));
        assertEquals(R.mipmap.ic_product_home_airmax, image(home, R.id.iv_product_home));

        home.findViewById(R.id.ll_title_click_area).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Earphone.row(popup.getContentView().findViewById(R.id.rv_list), 2).performClick();
        // Picking the classic device changes the title at once. It hides the battery block as
        // INVISIBLE, keeping its space, and the BLE functions as GONE.
        assertEquals("Buds Classic", text(home, R.id.tv_title));
        assertEquals(R.mipmap.ic_product_home_common, image(home, R.id.iv_product_home));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.ll_battery).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_ble_function).getVisibility());
        Earphone.await(() -> connected.equals(text(home, R.id.tv_bluetooth)));
        // Dropping the classic link turns the status text to disconnected.
        classic.drop();
        String disconnected = home.getString(R.string.app_device_home_disconnected);
        Earphone.await(() -> disconnected.equals(text(home, R.id.tv_bluetooth)));
    }

    @Test
    public void homeShowsTheServerErrorOfTheDeviceList() {
        Earphone.signIn();
        // With the tokens cleared, the server rejects the device list request.
        StandIn.table("tokens").clear();
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        home();
        Earphone.await(() -> "Please sign in first".equals(ShadowToast.getTextOfLatestToast()));
        // The error shows only as a toast, and nothing reaches RxJava's global error handler.
        assertEquals(List.of(), errors);
    }

    @Test
    public void signedOutHomeShowsTheEarphoneKeptOnThePhone() {
        // The app is started without signing in, so the device exists only as this local row.
        Earphone.appStarted();
        DeviceEntity kept = new DeviceEntity();
        kept.setLinkType("ble");
        kept.setName("AirMax Pro");
        kept.setMac(AIRMAX);
        kept.setModelCode("G722");
        BaseDatabase.getInstance(RuntimeEnvironment.getApplication()).deviceDao().insertDevice(kept);
        Earphone.ble(AIRMAX, "AirMax Pro", false);
        MainActivity home = home();
        // Home still connects to the kept device and reads its battery.
        Earphone.await(() -> ring(home, R.id.battery_l) == 80);
        assertEquals("AirMax Pro", text(home, R.id.tv_title));
    }

    @Test
    public void homeSendsTheForecastOfTheLocationFix() {
        double lat = 59.91, lon = 10.75;
        Earphone.signIn();
        EarphoneDevice device = Earphone.ble(AIRMAX, "AirMax Pro", false).bind().device;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager is given a fresh, accurate GPS fix after fine location was
        // granted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        home();
        // Four days of weather reach the earphone.
        Earphone.await(() -> device.weather.size() == 4);

        // what the forecast stand-in computes for that place today, as WeatherClient reads it
        WeatherClient.DayWeather[] forecast = {null};
        // Asks WeatherClient for the same place and language, so the expected days come from the
        // same source the app reads.
        new WeatherClient().get4DayForecast(lat, lon, "en", new WeatherClient.WeatherCallback() {
            @Override
            public void onWeatherSuccess(WeatherClient.DayWeather result) {
                forecast[0] = result;
            }

            @Override
            public void onWeatherError(String errMsg) {
                throw new AssertionError(errMsg);
            }
        });
        StandIn.await(() -> forecast[0] != null);
        // Each day becomes the earphone's Weather value, with its temperatures cast through int to
        // byte.
        List<Weather> expected = forecast[0].dailyList.stream().map(d -> new Weather(d.weatherType,
                (byte) (int) d.tempCurrent, (byte) (int) d.tempMax, (byte) (int) d.tempMin)).toList();
        assertEquals(expected, device.weather);
    }
}
