/*
 * Runs BluetoothScanner against Robolectric's Bluetooth shadows through a Caller subclass that
 * records every hook call and log line. Results are handed to the first active scan's callback
 * from a separate thread, and the main looper is idled afterwards, so each test can check that
 * hooks arrive later and on the main thread. The tests cover the ScanFilter that setFilter builds,
 * which devices are reported and their distance, the logging of advertising data, the timeout, and
 * how failures are reported.
 */
package com.cyratia.share.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {

    /** A caller's subclass, as the README shows: records what the hooks are given. */
    static class Caller extends BluetoothScanner {
        /**
         * Every hook call as one line, in order; handleDevice lines end with whether the hook ran
         * on the main looper.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * writeLog is synchronized, so appends from different threads cannot interleave in this
         * StringBuilder.
         */
        final StringBuilder log = new StringBuilder();

        Caller() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override public void handleDevice(String name, String address, int rssi, double dist) {
            // Locale.US fixes the decimal point, so the distance prints as 10.0 and not 10,0 on a
            // machine with another default locale.
            calls.add(String.format(Locale.US, "%s %s %d %.1f main=%b", name, address, rssi, dist, Looper.myLooper() == Looper.getMainLooper()));
        }
        @Override public void handleStop(int count) { calls.add("stop " + count); }
        @Override public void handleError(String err) { calls.add(err); }
        @Override public synchronized void writeLog(String text) { log.append(text).append('\n'); }
    }

    // Flags, the heart-rate service and the name "Polar H10".
    static final byte[] POLAR = {2, 1, 6, 3, 3, 0x0D, 0x18, 10, 9, 'P', 'o', 'l', 'a', 'r', ' ', 'H', '1', '0'};

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static ShadowBluetoothLeScanner radio() {
        return shadowOf(adapter().getBluetoothLeScanner());
    }

    static ScanResult result(String name, String address, int rssi, byte[] record) {
        // The device needs no real adapter, and its name is set on the shadow because
        // BluetoothDevice has no name setter.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L);
    }

    /** The callback of the scan that was started first. */
    static ScanCallback callback() {
        // get(0) throws while no scan is active, so this is only usable after startScan.
        return radio().getActiveScans().get(0).scanCallback();
    }

    /** Hands the results to that callback from a radio thread, as the system does. */
    static void found(ScanResult... results) throws InterruptedException {
        ScanCallback callback = callback();
        // A plain thread stands in for the radio, so anything the scanner passes to the main
        // thread is seen only after idle(); join makes sure every result was delivered before the
        // test goes on.
        Thread binder = new Thread(() -> {
            for (ScanResult result : results)
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        });
        binder.start();
        binder.join();
    }

    static void idle() {
        // Runs every task already due on Robolectric's paused main looper; until then such tasks
        // stay queued, which is why calls is still empty just before it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filteredScanReportsEachMatchingNamedDeviceOnce() throws InterruptedException {
        Caller scanner = new Caller();
        scanner.setFilter("hrt", "Polar", "AA:BB:CC:DD:EE:01");
        scanner.startScan();
        List<ScanFilter> filters = radio().getActiveScans().get(0).scanFilters();
        assertEquals(1, filters.size());
        assertEquals(ParcelUuid.fromString(AllGattServices.HEART_RATE), filters.get(0).getServiceUuid());
        // The mask is ffff in the 16-bit position and zero elsewhere, so only the short service
        // number has to match.
        assertEquals(ParcelUuid.fromString("0000ffff-0000-0000-0000-000000000000"), filters.get(0).getServiceUuidMask());
        assertEquals("AA:BB:CC:DD:EE:01", filters.get(0).getDeviceAddress());

        // These go straight to the callback, so the ScanFilter is not applied here: the second :01
        // result at -70 is dropped, so the first one seen is reported and not the stronger one;
        // Wahoo TICKR fails the "Polar" name, the null name is dropped, and Polar OH1 passes
        // although its address differs.
        found(result("Polar H10", "AA:BB:CC:DD:EE:01", -89, POLAR),
                result("Polar H10", "AA:BB:CC:DD:EE:01", -70, POLAR),
                result("Wahoo TICKR", "AA:BB:CC:DD:EE:02", -60, POLAR),
                result(null, "AA:BB:CC:DD:EE:03", -60, POLAR),
                result("Polar OH1", "AA:BB:CC:DD:EE:04", -109, POLAR));
        // Nothing is reported while the results still wait in the main queue.
        assertTrue(scanner.calls.isEmpty());
        // The expected distances fit 10^((-69 - rssi) / 20): (-69 + 89) / 20 = 1 gives 10.0 m, and
        // (-69 + 109) / 20 = 2 gives 100.0 m.
        idle();
        // Tx power 127 (none advertised) is taken as -69: -89 dBm gives 10 m, -109 dBm 100 m.
        assertEquals(Arrays.asList("Polar H10 AA:BB:CC:DD:EE:01 -89 10.0 main=true",
                "Polar OH1 AA:BB:CC:DD:EE:04 -109 100.0 main=true"), scanner.calls);

        // Starting again while the scan runs replaces that scan, and stopScan then ends it.
        scanner.startScan();
        assertEquals(1, radio().getActiveScans().size());
        scanner.stopScan();
        assertTrue(radio().getActiveScans().isEmpty());
    }

    @Test
    public void advertisingDataAndThermoBeaconReadingAreLogged() throws InterruptedException {
        Caller scanner = new Caller();
        scanner.setFilter("tmp");
        scanner.startScan();
        byte[] thermo = new byte[22];
        thermo[0] = 21; // manufacturer data: id 0x0010, then 18 bytes
        thermo[1] = (byte) 0xFF;
        // The id is little-endian, 0x10 then 0x00, which is the manuId = 16 checked below.
        thermo[2] = 0x10;
        byte[] reading = {0, 102, 1, 89, 2, 100}; // bytes 9 to 14 of the 18: battery, temperature, humidity
        // Offset 4 skips the length, the type and the two id bytes, so the reading fills bytes 13
        // to 18 of the 22, with three zero bytes after it.
        System.arraycopy(reading, 0, thermo, 4 + 9, reading.length);
        // The appearance segment of the last record claims 5 bytes but has 2.
        byte[] cut = {3, 3, 0x0D, 0x18, 5, 0x19, 0x40};
        found(result("Polar H10", "AA:BB:CC:DD:EE:01", -89, POLAR), result("ThermoBeacon", "AA:BB:CC:DD:EE:05", -60, thermo),
                result("Cut Short", "AA:BB:CC:DD:EE:06", -69, cut));
        idle();
        // Cut Short is the third call, so with only "tmp" set none of the three results is held
        // back, not even the one carrying the heart-rate service.
        assertTrue(scanner.calls.toString(), scanner.calls.get(2).startsWith("Cut Short"));
        String log = scanner.log.toString();
        assertTrue(log, log.contains("type 01: Flags\n06 \n"));
        assertTrue(log, log.contains("type 03: 16-bit Service UUID\n"));
        assertTrue(log, log.contains("UUID = 0000180d-0000-0000-0000-000000000000\n"));
        assertTrue(log, log.contains("type 09: Device Name\nPolar H10\n"));
        assertTrue(log, log.contains("manuId = 16\n"));
        assertTrue(log, log.contains("tmp: 21.6  hum: 38.3  bat: 3 %\n"));
        // A segment cut short ends the parse.
        assertEquals("0000180d-0000-0000-0000-000000000000", scanner.parseAdvertisingData(cut));
        // The direct call writes to the same log, so this checks the tail that call left behind.
        assertTrue(scanner.log.toString().endsWith("180d\n180d\n\n"));
    }

    @Test
    public void timeoutAbove1000msStopsTheScanOnce() throws InterruptedException {
        Caller timed = new Caller();
        // 1100 is above the 1000 ms limit named in the test, so this scanner stops by itself; 1000
        // is not above it, so untimed goes on scanning.
        timed.setTimeout(1100);
        timed.startScan();
        Caller untimed = new Caller();
        untimed.setTimeout(1000);
        untimed.startScan();
        found(result("Polar H10", "AA:BB:CC:DD:EE:01", -89, POLAR));
        // Waits in real time past 1100 ms; the stopScan that follows must not add a second stop,
        // so "stop 1" appears once, counting the one device.
        Thread.sleep(1500);
        timed.stopScan();
        idle();
        assertEquals(Arrays.asList("Polar H10 AA:BB:CC:DD:EE:01 -89 10.0 main=true", "stop 1"), timed.calls);
        // found() delivers only to the first scan started, which is timed's, so untimed reports
        // nothing and, having no timeout, no stop either.
        assertTrue(untimed.calls.isEmpty());
        // Both scanners share the one shadow radio, and only untimed's scan is left running.
        assertEquals(1, radio().getActiveScans().size());
    }

    @Test
    public void scanFailureIsReportedAsError() {
        Caller scanner = new Caller();
        scanner.startScan();
        // The error is reported as its number; SCAN_FAILED_INTERNAL_ERROR is 3 in Android.
        callback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        idle();
        assertEquals(Arrays.asList("BT-Scan failed: err = 3"), scanner.calls);

        // Made while Bluetooth is off: no scan until it is on.
        shadowOf(adapter()).setEnabled(false);
        // With BLE scanning while off also disabled, the adapter cannot scan at all.
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        Caller off = new Caller();
        off.startScan();
        // stopScan on a scan that never started adds nothing, so the single error is all that
        // appears.
        off.stopScan();
        idle();
        assertEquals(Arrays.asList("BT-Scan failed: Bluetooth is off"), off.calls);
        shadowOf(adapter()).setEnabled(true);
        off.startScan();
        // The first scanner's scan was never stopped, so two active scans show that off started
        // scanning once Bluetooth was on again.
        assertEquals(2, radio().getActiveScans().size());
    }
}
