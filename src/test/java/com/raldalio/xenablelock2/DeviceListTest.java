/*
 * Exercises the device list screen. Tapping a saved lock connects and logs in, tapping another
 * switches to it, a wrong saved password is retried and then asked for, and a missing lock ends
 * the scan with an error. The delete button's dialog leads either to adding a lock or to removing
 * one.
 */
package com.raldalio.xenablelock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.GridView;

import org.junit.Test;

import standin.XenaLock;

public class DeviceListTest extends AppTest {

    @Test
    public void tappingSavedLockLogsInAndOpensControlScreen() {
        XenaLock lock = lockInRange("1234");
        openControlScreen("1234");

        assertEquals(controlActivity.class, screen());
        assertTrue(lock.loggedIn);
        // The version the lock reported is written into the saved profile entry.
        assertEquals("21", UserProfile.getDeviceArray().get(0).get_version());
    }

    @Test
    public void tappingAnotherSavedLockSwitchesTheConnectionToIt() {
        XenaLock bike = lockInRange("1234");
        XenaLock scooter = lockInRange("C4:7C:8D:6A:11:02", "abcd");
        // Scooter is saved before openControlScreen saves Bike, so Scooter takes position 0 and is
        // opened first, and tapDevice(1) then picks Bike.
        saveLock("C4:7C:8D:6A:11:02", "Scooter", "abcd");
        openControlScreen("1234");
        assertTrue(scooter.isConnected());
        click(R.id.btn_control_back);
        assertEquals(deviceActivity.class, screen());
        tapDevice(1);
        phone.run(6000);

        assertEquals(controlActivity.class, screen());
        assertTrue(bike.isConnected());
        assertFalse(scooter.isConnected());
    }

    @Test
    public void changedPasswordIsRetriedThenAskedFor() {
        XenaLock lock = lockInRange("9999");
        saveLock(ADDRESS, "Bike", "1234");
        phone.launch();
        tapDevice(0);
        phone.run(6000);

        // With "1234" saved and the lock expecting "9999", login is refused three times before the
        // password dialog appears.
        assertEquals(3, lock.refusals);
        assertEquals("Enter Password", title(dialog()));
        type(dialog(), "9999");
        press(DialogInterface.BUTTON_POSITIVE);
        phone.run(2000);
        assertEquals(controlActivity.class, screen());
        // The typed password replaces the saved one.
        assertEquals("9999", UserProfile.getDeviceArray().get(0).get_pw());
    }

    @Test
    public void lockOutOfRangeGivesScanFail() {
        saveLock(ADDRESS, "Bike", "1234");
        phone.launch();
        tapDevice(0);
        // No lock is ever in range here, so the scan runs out and shows the not-found dialog.
        phone.run(18000);

        assertEquals("XENA not found. Make sure it is on and nearby.", title(dialog()));
    }

    @Test
    public void returningBeforeTheScanTimesOutStopsTheScan() {
        saveLock(ADDRESS, "Bike", "1234");
        phone.launch();
        tapDevice(0);
        phone.run(2000);
        phone.home();
        phone.run(300);
        phone.returnToApp();
        // The lock comes into range only after the return. Staying unconnected shows the scan did
        // not resume.
        XenaLock lock = lockInRange("1234");
        phone.run(20000);

        assertEquals(deviceActivity.class, screen());
        assertFalse(lock.isConnected());
    }

    @Test
    public void addFindsAnUnsavedLockAndOpensLinkScreen() {
        saveLock(ADDRESS, "Bike", "1234");
        lockInRange("C4:7C:8D:6A:11:02", null);
        phone.launch();
        click(R.id.btn_device_delete);
        // The negative button of this dialog starts a scan that finds the unsaved lock and opens
        // the link screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        phone.run(18000);

        assertEquals(linkActivity.class, screen());
    }

    @Test
    public void removeTakesTheLockOffTheGridAndTheProfile() {
        saveLock(ADDRESS, "Bike", "1234");
        saveLock("C4:7C:8D:6A:11:02", "Scooter", "abcd");
        phone.launch();
        click(R.id.btn_device_delete);
        // The positive button puts the grid into remove mode, where a tap asks for confirmation.
        press(DialogInterface.BUTTON_POSITIVE);
        tapDevice(0);
        assertEquals("Remove this XENA?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);

        GridView grid = view(R.id.grid_DeviceView);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Scooter", UserProfile.getDeviceArray().get(0).get_name());
        assertEquals(1, UserProfile.getDeviceArray().size());
    }
}
