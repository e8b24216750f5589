/*
 * Checks saved-lock persistence and how bluetoothDevice's static helpers read advertised scan
 * records. record builds those byte arrays, and connectActivity.temp_scanned_records supplies them
 * by address.
 */
package com.raldalio.xenablelock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldalio.xenablelock2.device.alarmObject;
import com.raldalio.xenablelock2.device.bluetoothDevice;
import com.raldalio.xenablelock2.device.bridgeObject;

import java.util.ArrayList;

import org.junit.Test;

public class DeviceRecordTest extends AppTest {

    /** A scan record as advertised: the older layout has the id at 9, the newer the code at 9 and the id at 11. */
    private static byte[] record(int length, int lengthByte, String id, boolean companyCode, int version) {
        byte[] record = new byte[length];
        record[7] = (byte) lengthByte;
        int at = 9;
        if (companyCode) {
            record[9] = (byte) 0xB2;
            record[10] = 0x03;
            at = 11;
        }
        byte[] idBytes = id.getBytes();
        // The id is cut to fit the array. record(16, 9, ...) keeps only 7 of the 8 id bytes,
        // record(17, 9, ...) keeps all 8.
        System.arraycopy(idBytes, 0, record, at, Math.min(idBytes.length, length - at));
        // Byte 19 exists only when the array is longer than 19 bytes, so shorter records carry no
        // version byte.
        if (length > 19) record[19] = (byte) version;
        return record;
    }

    @Test
    public void savedLocksReadBackWithNamesAddressesAndPasswords() {
        saveLock(ADDRESS, "Bike", "1234");
        saveLock("C4:7C:8D:6A:11:02", "Scooter", "abcd");

        ArrayList<bluetoothDevice> saved = UserProfile.getDeviceArray();

        assertEquals(2, saved.size());
        assertEquals("Scooter", saved.get(1).get_name());
        assertEquals("C4:7C:8D:6A:11:02", saved.get(1).get_address());
        assertEquals("1234", saved.get(0).get_pw());
        // Locks saved without a bridge scan record come back as alarmObject.
        assertTrue(saved.get(0) instanceof alarmObject);
        assertTrue(UserProfile.checkDeviceExist(ADDRESS));
        assertFalse(UserProfile.checkDeviceExist("C4:7C:8D:6A:11:03"));
    }

    @Test
    public void scanRecordsTellLocksFromBridgesAndOthers() {
        assertEquals(bluetoothDevice.DEVICE_LOCK, bluetoothDevice.getDeviceType(record(17, 9, "XENA-XX6", false, 0)));
        assertEquals(bluetoothDevice.DEVICE_LOCK, bluetoothDevice.getDeviceType(record(62, 12, "XENA-XX6", true, 21)));
        assertEquals(bluetoothDevice.DEVICE_BRIDGE, bluetoothDevice.getDeviceType(record(62, 11, "XENA-XX7", true, 0)));
        assertEquals(bluetoothDevice.DEVICE_UNKNOWN, bluetoothDevice.getDeviceType(record(62, 11, "XENA-XX7", false, 0)));
        // The same id in a 16-byte record is unknown while the 17-byte one is a lock, because of
        // the cut id.
        assertEquals(bluetoothDevice.DEVICE_UNKNOWN, bluetoothDevice.getDeviceType(record(16, 9, "XENA-XX6", false, 0)));
    }

    @Test
    public void firmwareVersionComesFromTheScanRecordElseTheSavedOne() {
        bluetoothDevice lock = bluetoothDevice.createBluetoothDevice(ADDRESS, "1234", "Bike");
        lock.set_version("15");
        // With no scanned record for the address, the version set on the object is returned.
        assertEquals("15", bluetoothDevice.getFirmwareVersion(lock));

        connectActivity.temp_scanned_records.put(ADDRESS, record(17, 9, "XENA-XX6", false, 0));
        // A scanned record takes precedence over the saved "15". Records without a version byte
        // give a fixed value per layout: "12" for the older layout and "21" for the newer one.
        assertEquals("12", bluetoothDevice.getFirmwareVersion(lock));
        connectActivity.temp_scanned_records.put(ADDRESS, record(19, 11, "XENA-XX6", true, 0));
        assertEquals("21", bluetoothDevice.getFirmwareVersion(lock));
        connectActivity.temp_scanned_records.put(ADDRESS, record(62, 12, "XENA-XX6", true, 23));
        // A 62-byte record with 23 at byte 19 yields "23".
        assertEquals("23", bluetoothDevice.getFirmwareVersion(lock));
    }

    @Test
    public void createdDeviceIsABridgeOnlyWhenScannedAsOne() {
        connectActivity.temp_scanned_records.put("C4:7C:8D:6A:11:07", record(62, 11, "XENA-XX7", true, 0));

        // Only the address scanned as a bridge becomes bridgeObject; the other address stays a
        // lock.
        assertTrue(bluetoothDevice.createBluetoothDevice("C4:7C:8D:6A:11:07", "1", "Bridge") instanceof bridgeObject);
        alarmObject lock = (alarmObject) bluetoothDevice.createBluetoothDevice(ADDRESS, "1", "Bike");
        // A new lock starts with remote alert "F".
        assertEquals("F", lock.get_remote_alert());
    }
}
