package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothScanner {

    static String HEART_RATE_SERVICE            = AllGattServices.HEART_RATE;
    static String CYCLING_POWER_SERVICE         = AllGattServices.CYCLING_POWER;
    static String CYCLING_SPEED_AND_CADENCE     = AllGattServices.CYCLING_SPEED_AND_CADENCE;
    static String ENVIRONMENTAL_SENSING         = AllGattServices.ENVIRONMENTAL_SENSING;
    static String FITNESS_MACHINE               = AllGattServices.FITNESS_MACHINE;

    Context context;
    Handler handler;
    String  filterType, filterName = null, filterAddress, filterUuid = null;

    BluetoothAdapter btAdapter;
    BluetoothLeScanner btLeScanner;
    ScanCallback scanCallback;
    boolean scanning;
    int timeout;
    ArrayList<BluetoothDevice> btDeviceList;

    Timer  scanTimer = null;

    // **************************************************************************
    //  Constructor
    //

    public BluetoothScanner(Context ctx) {

        context = ctx;
        filterType    = null;  // no filter
        filterAddress = null;
        timeout = 0;    // no timeout
        scanning = false;
        // Callbacks arrive on a binder thread, and the stop is triggered from the Timer thread.
        // Posting through this main-looper handler makes all handle* methods run on the UI thread.
        handler = new Handler( this.context.getMainLooper());

        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btLeScanner = btAdapter.getBluetoothLeScanner();

        btDeviceList = new ArrayList<>();

    }

    // **************************************************************************
    //  get hex string of byte[]
    //
    String byteString(byte[] manDat) {

        // For example, bytes {0x0A, 0xFF} give "0x0AFF". An empty array gives just "0x".
        String manStr = "0x";
        for (int i = 0; i < manDat.length; i++)
            manStr += String.format("%02X", manDat[i]);

        return manStr;

    }

    // **************************************************************************
    //  set scan filter (device type, name prefix, address)
    //
    public void setFilter(String filter) {
        setFilter(filter, null, null);
    }

    public void setFilter(String filter, String name, String address) {

        filterType = filter;
        filterName = name;
        filterAddress = address;
        filterUuid = null;

        if (filter == null)
            return;

        // Unknown type strings leave filterUuid null, so the scan gets no service filter.
        // filterName is still applied in the callback.
        if (filter.equals("hrt")) filterUuid = HEART_RATE_SERVICE;
        if (filter.equals("pwr")) filterUuid = CYCLING_POWER_SERVICE;
        if (filter.equals("cad")) filterUuid = CYCLING_SPEED_AND_CADENCE;
        if (filter.equals("tmp")) filterUuid = ENVIRONMENTAL_SENSING;
        if (filter.equals("fit")) filterUuid = FITNESS_MACHINE;

    }

    // **************************************************************************
    //  set scan timeout (ms)
    //
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    ArrayList<BluetoothDevice> getDeviceList() {
        return btDeviceList;
    }

    // **************************************************************************
    //  write parsed advertising data to debug output
    //
    String parseAdvertisingData(byte[] data) {

        int pos;
        String uuid = "";
        writeLog("");

        if (data == null)
            return uuid;

        //  parse the advertising data
        pos = 0;
        while (pos < data.length) {

            // Each advertising segment is one length byte, then a type byte, then len-1 payload
            // bytes, so the next segment starts at pos+len+1.
            int len = data[pos] & 0xFF;
            if (len <= 0)
                break;

            // Stops before reading past the array when the final segment is truncated.
            if (pos + len >= data.length)
                break;

            int tag = data[pos + 1] & 0xFF;

            String str = "";
            for (int k = 1; k < len; k++)
                str += String.format("%02X ", data[pos + k + 1]);

            String txt = "unknown";

            if (tag == 1) txt = "Flags";
            if (tag == 2 || tag == 3) txt = "16-bit Service UUID";
            if (tag == 4 || tag == 5) txt = "32-bit Service UUID";
            if (tag == 6 || tag == 7) txt = "128-bit Service UUID";
            if (tag == 8) txt = "Shortened Name";
            if (tag == 9) txt = "Device Name";
            if (tag == 10) txt = "Tx Power Level";
            if (tag == 22) txt = "Service Data";
            if (tag == 33) txt = "Service Data UUID";
            if (tag == 25) txt = "Apperance Data";
            if (tag == 255) txt = "Manufacturer Data";

            writeLog(String.format("type %02x: %s", tag, txt));

            // A UUID string is only built for service-list segments with at least two payload
            // bytes, from the first UUID of the list. When several such segments exist, the last
            // one wins, and "" is returned if there are none.
            if (tag >= 2 && tag <= 7) {
                if (len >= 3) {
                    writeLog(String.format("%02x%02x", data[pos+3], data[pos+2]));
                    writeLog(String.format("%02x%02x", data[pos+len], data[pos+len-1]));
                    uuid = String.format("0000%02x%02x-0000-0000-0000-000000000000", data[pos+3], data[pos+2]);
                }
            }
            else if (tag == 9 || tag == 0x08)
                writeLog(new String(data, pos+2, len-1));
            else
                writeLog(str);

            writeLog("");

            pos += len + 1;
        }

        return uuid;
    }

    // **************************************************************************
    //  check for heart rate service in advertising data
    //
    boolean containsHeartRateBytes(byte[] data) {
        boolean found = false;
        int pos = 0;
        while (pos < data.length) {

            // get length of next data segment
            int len = data[pos] & 0xFF;
            // A segment of length 0 or 1 has no payload to search, and this stops the walk.
            if (len <= 1)
                break;

            // A segment spans bytes pos .. pos+len, so its last byte must lie inside the array. A
            // truncated final segment ends the loop.
            if (pos + len >= data.length)
                break;
            int tag = data[pos + 1] & 0xFF;

            // we are only interested in list of services
            if (tag == 2 || tag == 3) {
                // k indexes the second byte of each UUID pair, so pairs are read at pos+2/pos+3,
                // pos+4/pos+5, and so on up to pos+len.
                int k = 3;
                while (k <= len) {
                    if (pos + k >= data.length)
                        break;
                    // get next services
                    int service1 = data[pos+k-1] & 0xFF;
                    int service2 = data[pos+k]  & 0xFF;
                    // The 16-bit UUIDs are stored little-endian, so bytes 0D 18 are service 0x180D
                    // (Heart Rate).
                    if (service1 == 0x0D && service2 == 0x18) {
                        found = true;
                        break;
                    }
                    k += 2;
                }
                if (found)
                    break;
            }

            pos += len + 1;
        }
        return found;
    }

    // **************************************************************************
    //  start the ble scan
    //
    public void startScan() {

        // The adapter gives no scanner while Bluetooth is off, so it is asked again here.
        if (btLeScanner == null)
            btLeScanner = btAdapter.getBluetoothLeScanner();
        if (btLeScanner == null) {
            handler.post(new Runnable() {
                public void run() {
                    handleError("BT-Scan failed: Bluetooth is off");
                }
            });
            return;
        }

        // A scan still running is stopped, as its callback is replaced below.
        if (scanning)
            btLeScanner.stopScan(scanCallback);

        scanning = true;
        // The list is cleared so that each scan reports only the devices found during that scan.
        // It is also used for duplicate suppression.
        btDeviceList.clear();

        scanCallback = new ScanCallback() {

            // batch results are only logged
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                writeLog("onBatchScanResults: " + results.size());
            }

            // if the bluetooth scan found a device with the requested characteristics
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results without a scan record carry no advertising data to log or parse, so they
                // are dropped.
                if (result == null) return;
                if (result.getScanRecord() == null) return;
                BluetoothDevice btDevice = result.getDevice();
                String deviceAddress = btDevice.getAddress();
                String deviceName    = btDevice.getName();

                // devices that do not advertise a name are ignored
                if (deviceName == null) return;

                writeLog("");
                writeLog("Scan Result");

                writeLog(deviceName);
                writeLog(deviceAddress);

                // write content of advertising data
                ScanRecord rec = result.getScanRecord();

                // The raw record is logged for every result, including repeats. The detailed
                // parsing below runs only the first time a device is seen in a scan.
                byte[] data = rec.getBytes();
                String str = "";
                if (data != null) {
                    for (int i = 0; i < data.length; i++)
                        str += String.format("%02X ", data[i]);
                }
                writeLog(str);

                // if the device does not match the filter name return and ignore it
                if (filterName != null) {
                    // The name is matched as a prefix here in the callback, not in the ScanFilter.
                    if (!deviceName.startsWith(filterName))
                        return;
                }

                // each device is treated only once per scan
                if (btDeviceList.contains(btDevice))
                    return;

                // add device to list of devices
                btDeviceList.add(btDevice);

                int rssi = result.getRssi();

                writeLog("");
                writeLog("parcel uuids");
                ParcelUuid[] uuids = btDevice.getUuids();
                if (uuids != null) {
                    for (int k = 0; k < uuids.length; k++) {
                        String uuid = uuids[k].toString();
                        writeLog(String.format("uuid[%d] = %s", k, uuid));
                    }
                }
                writeLog("");
                writeLog("parse advertising data");
                String uuid = parseAdvertisingData(data);
                writeLog("UUID = " + uuid);

                writeLog("RSSI = " + rssi + " dBm");

                int txPower = result.getTxPower();
                // When the advertisement carries no Tx power, a fixed reference of -69 dBm is used
                // instead and the distance formula still works.
                if (txPower == ScanResult.TX_POWER_NOT_PRESENT) txPower = -69;
                writeLog("txPower = " + txPower);

                // Log-distance estimate with a path-loss exponent of 2: dist = 10^((txPower -
                // rssi) / 20). For example, txPower -69 and rssi -89 give 10^(20/20) = 10 m, and
                // every further 20 dB of loss multiplies the distance by ten.
                final double dist =  Math.pow(10, (txPower - rssi) / (2.0 * 10.0));
                writeLog("dist = " + dist + " m");

                writeLog("");
                writeLog("Manufacturer Data");

                // get additional manufacturer-specific data (if existing in advertising data)

                byte[] manDat;

                SparseArray<byte[]> mans = rec.getManufacturerSpecificData();
                // A record that could not be parsed has no manufacturer data.
                for (int index = 0; mans != null && index < mans.size(); index++) {
                    int manId = mans.keyAt(index);
                    writeLog("manuId = " + manId);

                    manDat = rec.getManufacturerSpecificData(manId);
                    if (manDat == null) continue;

                    str = "";
                    for (int i = 0; i < manDat.length; i++)
                        str += String.format("%02X ", manDat[i]);
                    writeLog(str);
                    writeLog("");

                    if (deviceName.equals("ThermoBeacon")) {
                        if (manDat.length == 18) {
                            float bat  = (manDat[9] * 256 + (manDat[10] & 0xFF)) / 34.0f;
                            float temp = (manDat[11] * 256 + (manDat[12] & 0xFF)) / 16.0f;
                            float hum  = (manDat[13] * 256 + (manDat[14] & 0xFF)) / 16.0f;
                            String txt = String.format("tmp: %.1f  hum: %.1f  bat: %.0f %%",temp,hum,bat);
                            writeLog(txt);
                            writeLog("");
                        }
                    }

                }

                // handle device in UI thread
                handler.post(new Runnable() {
                    public void run() {
                        handleDevice(deviceName, deviceAddress, rssi, dist);
                    }
                });

            }

            // if there is an error with the bluetooth scan
            @Override
            public void onScanFailed(int errorCode) {
                String err = "BT-Scan failed: err = " + errorCode;
                writeLog(err);
                handler.post(new Runnable() {
                    public void run() {
                        handleError(err);
                    }
                });
            }

        };

        // build the filter
        List<ScanFilter> filters = new ArrayList<>();
        // A single ScanFilter holds both the service and the address condition, so a device must
        // match both. When neither is set the filter list stays empty and the scan reports every
        // device.
        ScanFilter.Builder builder = new ScanFilter.Builder();

        // if a filter type is specified (UUID of corresponding service)
        if (filterUuid != null) {
            // The mask compares only bits 16..31 of the UUID, the 16-bit short service number. All
            // other bits of filterUuid are ignored by the scan filter.
            String mask = "0000ffff-0000-0000-0000-000000000000";
            ParcelUuid serviceUUID  = ParcelUuid.fromString(filterUuid);
            ParcelUuid serviceMask  = ParcelUuid.fromString(mask);
            builder.setServiceUuid(serviceUUID, serviceMask);
        }

        // if a filter device address is specified (full 6-byte address)
        if (filterAddress != null)
            builder.setDeviceAddress(filterAddress);

        // if we want to filter some specific parameter in the scan
        if (filterUuid != null || filterAddress != null)
            filters.add(builder.build());

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings settings = settingsBuilder.build();

        btLeScanner.startScan(filters, settings, scanCallback);
        // Only timeouts above 1000 ms schedule an automatic stop. Any smaller value, including 0,
        // leaves the scan running until stopScan is called.
        if (timeout > 1000) {
            // Any earlier pending stop is cancelled, so at most one timer can end the scan.
            if (scanTimer != null)
                scanTimer.cancel();
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopScan();
                }
            }, timeout);
        }
    }
    
    // **************************************************************************
    //  stop the ble scan
    //
    synchronized void stopScan() {

        // The timer is cancelled even when no scan is active, so a stale stop cannot fire later.
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        // Guards against stopping twice, for example by both the timer and a caller. This way
        // handleStop is posted at most once per scan.
        if (!scanning)
            return;

        btLeScanner.stopScan(scanCallback);
        // The device count is read when the runnable runs on the main thread, not at the time of
        // posting.
        handler.post(new Runnable() {
            public void run() {
                handleStop(btDeviceList.size());
            }
        });

        scanning = false;

    }

    // **************************************************************************
    // event callbacks
    // **************************************************************************

    public void handleStop(int devCount) {
        // do something in the main thread
    }

    public void handleDevice(String deviceName, String deviceAddress, int rssi, double dist) {
        // do something in the main thread
    }

    public void handleError(String err) {
        // do something in the main thread
    }

    public void handleTimeout(int devCount) {
        // do something in the main thread
    }

    public void writeLog(String text) {
        // override to write debug output
    }

    public void showToast(String text) {
        // override to show a message
    }

}
