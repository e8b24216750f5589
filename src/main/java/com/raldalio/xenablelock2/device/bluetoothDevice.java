/*
 * Holds the name, password, address and firmware version every device record shares, and
 * classifies devices from raw scan bytes. The static getDeviceType reads either a two-byte company
 * code plus an eight-byte ID or an older bare eight-byte ID. createBluetoothDevice and
 * getFirmwareVersion both look the scanned bytes up by MAC address in
 * connectActivity.temp_scanned_records. They fall back to defaults when the map or the entry is
 * absent.
 */
package com.raldalio.xenablelock2.device;

import android.util.Log;

import com.raldalio.xenablelock2.connectActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * Base device class has name & password
 */
public class bluetoothDevice {
    private String str_name = "";
    private String str_pw = "";
    private String str_address = "";
    /**
     * Stays "unknown" until set; getFirmwareVersion returns this stored value whenever no scan
     * record exists for the address.
     */
    private String str_version = "unknown";

    /**
     * Type codes returned by both getDeviceType methods; DeviceType has source retention, so it
     * only marks ints meant to hold one of these codes and is not kept in class files.
     */
    public static final int DEVICE_UNKNOWN = 0;
    public static final int DEVICE_LOCK = 1;
    public static final int DEVICE_BRIDGE = 2;
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceType{}

    public void set_name(String str_name) {
        this.str_name = str_name;
    }

    public String get_name() {
        return str_name;
    }

    public void set_pw(String str_pw) {
        this.str_pw = str_pw;
    }

    public void set_address(String str_address) { this.str_address = str_address; }

    public String get_pw() {
        return str_pw;
    }

    public String get_address() {
        return str_address;
    }

    public void set_version(String str_version) {this.str_version = str_version;}

    public String get_version() {return str_version;}

    /**
     * Copies only the four base fields; subclasses chain to this and then copy their own fields.
     */
    public void copy(bluetoothDevice obj) {
        str_name = obj.get_name();
        str_pw = obj.get_pw();
        str_address = obj.get_address();
        str_version = obj.get_version();
    }

    public static int getDeviceType(byte scannedData[]) {
        if (scannedData == null) return DEVICE_UNKNOWN;

        String str_id = "";
        String str_id_old = "";
        int company_code = 0;

        // The company code is built big-endian from bytes 9 and 10, each masked with 0xFF so
        // negative bytes do not sign-extend: bytes 0x12 and 0x34 give 0x1234. The ID is bytes 11
        // to 18, decoded with the platform default charset.
        if (scannedData.length >= 19) {
            company_code = (scannedData[9] & 0xFF);
            company_code <<= 8;
            company_code |= (scannedData[10] & 0xFF);
            byte id[] = Arrays.copyOfRange(scannedData, 11, 19);
            str_id = new String(id);
        }

        // Older layout with no company code: the ID sits at bytes 9 to 16, so arrays of 17 or 18
        // bytes get only this check.
        if (scannedData.length >= 17) {
            byte id2[] = Arrays.copyOfRange(scannedData, 9, 17);
            str_id_old = new String(id2);
        }

        // A lock matches the new layout with the company code or the old layout on its ID alone,
        // while a bridge needs the new layout. Since the lock test runs first, it wins if both
        // could match.
        if ((company_code == 45571 &&
            "XENA-XX6".equals(str_id)) ||
            "XENA-XX6".equals(str_id_old)) {
            return DEVICE_LOCK;
        } else if (company_code == 45571 &&
            "XENA-XX7".equals(str_id)) {
            return DEVICE_BRIDGE;
        }

        return DEVICE_UNKNOWN;
    }

    /**
     * Classifies by runtime subclass rather than scan data, so a plain bluetoothDevice gives
     * DEVICE_UNKNOWN.
     */
    public @DeviceType int getDeviceType() {
        if (this instanceof alarmObject) {
            return DEVICE_LOCK;
        } else if (this instanceof bridgeObject) {
            return DEVICE_BRIDGE;
        }
        return DEVICE_UNKNOWN;
    }

    public static bluetoothDevice createBluetoothDevice(String str_mac, String str_pw, String str_name) {
        int device_type = DEVICE_UNKNOWN;
        if (connectActivity.temp_scanned_records != null) {
            if (connectActivity.temp_scanned_records.containsKey(str_mac)) {
                byte scannedData[] = connectActivity.temp_scanned_records.get(str_mac);
                device_type = getDeviceType(scannedData);
            }
        }

        // Only a record classified as a bridge yields a bridgeObject. A missing map, a MAC with no
        // entry, or a lock or unknown record all yield an alarmObject with remote alert "F". In
        // both cases the version keeps its "unknown" default.
        if (device_type != DEVICE_BRIDGE) {
            alarmObject obj = new alarmObject();
            obj.set_address(str_mac);
            obj.set_pw(str_pw);
            obj.set_name(str_name);
            obj.set_remote_alert("F");
            return obj;
        } else {
            bridgeObject bridge = new bridgeObject();
            bridge.set_address(str_mac);
            bridge.set_pw(str_pw);
            bridge.set_name(str_name);
            return bridge;
        }
    }

    /**
     * Keeps the subclass but copies only the base fields, so an alarm's remote alert and a
     * bridge's lists start at their defaults in the new object.
     */
    public static bluetoothDevice copyDevice(bluetoothDevice old) {
        bluetoothDevice device;
        if (old instanceof bridgeObject) {
            device = new bridgeObject();
        } else {
            device = new alarmObject();
        }
        device.str_name = old.str_name;
        device.str_address = old.str_address;
        device.str_pw = old.str_pw;
        device.str_version = old.str_version;
        return device;
    }

    /**
     * Checks run in order and later matches override earlier ones. It starts at "12"; byte 7 acts
     * as a length, and an old-layout ID with length 9 keeps "12". A new-layout match with length
     * 11 gives "21", while any other length below 12 stays "12".
     */
    public static String getFirmwareVersion(bluetoothDevice alarm) {
        // Check temp_scanned_records; if not found use the version stored in the alarm instance
        if (connectActivity.temp_scanned_records == null) return alarm.get_version();
        if (!connectActivity.temp_scanned_records.containsKey(alarm.get_address())) return alarm.get_version();

        // Get scan record
        String str_version = "12";
        byte scannedData[] = connectActivity.temp_scanned_records.get(alarm.get_address());
        int record_length = (scannedData[7]); // v12 = 9; v21 = 11; 12 or more carries the version at [19]

        if (scannedData.length >= 17) {
            byte id[] = Arrays.copyOfRange(scannedData, 9, 17);
            String str_id = new String(id);

            if ("XENA-XX6".equals(str_id) && record_length == 9) {
                str_version = "12";
                Log.d("KINNNNNN", "veeeer 12");
            }
        }

        if (scannedData.length >= 19) {
            int company_code = (scannedData[9] & 0xFF);
            company_code <<= 8;
            company_code |= (scannedData[10] & 0xFF);
            byte id[] = Arrays.copyOfRange(scannedData, 11, 19);
            String str_id = new String(id);

            if (company_code == 45571 &&
                    "XENA-XX6".equals(str_id) && record_length == 11) {
                str_version = "21";
                Log.d("KINNNNNN", "veeeer 21");
            }
        }

        // With at least 20 bytes and length 12 or more, byte 19 becomes decimal text; since Java
        // bytes are signed, 0x1E gives "30" and the result always lies in -128..127.
        if (scannedData.length >= 20) {
            if (record_length >= 12) {
                str_version = "" + scannedData[19];
            }
        }
        Log.d("KINNNNNN", "bye");
        return str_version;
    }
}
