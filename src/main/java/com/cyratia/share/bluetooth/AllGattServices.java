/*
 * Constants only: each is read through ParcelUuid.fromString where a scan filter needs a service,
 * as the heart-rate filter check in BluetoothScannerTest does.
 */
package com.cyratia.share.bluetooth;

/**
 * Bluetooth SIG GATT service UUIDs: the 16-bit service number in the Bluetooth base UUID, as
 * strings that ParcelUuid.fromString takes.
 */
public class AllGattServices {

    public static final String HEART_RATE                = "0000180d-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_POWER             = "00001818-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_SPEED_AND_CADENCE = "00001816-0000-1000-8000-00805f9b34fb";
    public static final String ENVIRONMENTAL_SENSING     = "0000181a-0000-1000-8000-00805f9b34fb";
    public static final String FITNESS_MACHINE           = "00001826-0000-1000-8000-00805f9b34fb";

}
