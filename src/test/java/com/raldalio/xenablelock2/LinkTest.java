/*
 * Covers scanning from the connect screen into the link screen and linking locks from it. A lock
 * with no password is given one and then a name, while a lock with a password only needs it
 * entered. The tests also cover linking two locks in a row, a wrong password, and a lock that
 * disappears mid-link.
 */
package com.raldalio.xenablelock2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.raldalio.xenablelock2.device.bluetoothDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.XenaLock;

public class LinkTest extends AppTest {

    /** Launched with no lock saved, the app scans for 15 s and lists the lock it found. */
    private void scanToLinkScreen() {
        phone.launch();
        // The 18000 given to run outlasts the 15 s scan.
        phone.run(18000);
        assertEquals(linkActivity.class, screen());
    }

    private void tapAdd() {
        ListView list = view(R.id.list_LinkView);
        // Always presses the add button of the first row, which is the next unlinked lock.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_link_view_add).performClick();
        phone.run(1000);
    }


    @Test
    public void connectScreenOpensLinkScreenForALockInRange() {
        // A null password makes the link flow ask the user to set one.
        lockInRange(null);
        scanToLinkScreen();
        ListView list = view(R.id.list_LinkView);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void connectScreenWithNoLockSaysNotFoundAndEnablesLink() {
        phone.launch();
        assertFalse(view(R.id.btn_link).isEnabled());
        phone.run(18000);

        assertEquals(connectActivity.class, screen());
        // With nothing found, the screen stays put, shows a toast and enables the link button.
        assertEquals("Device not found...", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btn_link).isEnabled());
    }

    @Test
    public void connectScreenFindingOnlySavedLocksOpensDeviceList() {
        saveLock(ADDRESS, "Bike", "1234");
        lockInRange("1234");
        phone.launch();
        click(R.id.btn_device_back);
        assertEquals(connectActivity.class, screen());
        phone.run(18000);

        // A lock that is already saved does not open the link screen; the scan leads back to the
        // device list instead.
        assertEquals(deviceActivity.class, screen());
    }

    @Test
    public void linkingANewLockSetsItsPasswordAndName() {
        XenaLock lock = lockInRange(null);
        scanToLinkScreen();
        tapAdd();

        Dialog setPassword = dialog();
        assertEquals("Set a Password", title(setPassword));
        Button done = ((AlertDialog) setPassword).getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button stays disabled until text is typed into the field.
        assertFalse(done.isEnabled());
        type(setPassword, "1234");
        assertTrue(done.isEnabled());
        press(DialogInterface.BUTTON_POSITIVE);
        phone.run(500);
        assertEquals("Name your XENA", title(dialog()));
        answer("Caf\u00e9");

        assertEquals("1234", lock.password);
        // The lock receives the name as XenaLock.frame of it, non-ASCII characters included.
        assertArrayEquals(XenaLock.frame("Caf\u00e9"), lock.nameFrame);
        bluetoothDevice saved = UserProfile.getDeviceArray().get(0);
        assertEquals("Caf\u00e9", saved.get_name());
        assertEquals("1234", saved.get_pw());
        assertEquals("Success", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(deviceActivity.class, screen());
        tapDevice(0);
        phone.run(6000);
        // The name read back from the lock on the control screen matches what was set.
        assertEquals("Caf\u00e9", text(R.id.txt_control_header));
        assertEquals("Caf\u00e9", UserProfile.getDeviceArray().get(0).get_name());
    }

    @Test
    public void linkingALockWithAPasswordSavesItUnderItsScannedName() {
        lockInRange("abcd");
        scanToLinkScreen();
        tapAdd();
        assertEquals("Enter Password", title(dialog()));
        answer("abcd");

        assertEquals("Success", title(dialog()));
        bluetoothDevice saved = UserProfile.getDeviceArray().get(0);
        // A lock that already has a password skips naming and is saved under its advertised name.
        assertEquals("XENA-XX6", saved.get_name());
        assertEquals("abcd", saved.get_pw());
    }

    @Test
    public void twoLocksLinkOneAfterTheOtherFromOneLinkScreen() {
        XenaLock first = lockInRange(null);
        XenaLock second = lockInRange("C4:7C:8D:6A:11:02", "9876");
        scanToLinkScreen();
        ListView list = view(R.id.list_LinkView);
        assertEquals(2, list.getAdapter().getCount());
        tapAdd();
        answer("4321");
        answer("Front door");
        press(DialogInterface.BUTTON_POSITIVE);
        // After the first success the app stays on the link screen, and the linked row leaves the
        // list.
        assertEquals(linkActivity.class, screen());
        phone.run(100);
        assertEquals(1, list.getChildCount());

        tapAdd();
        assertEquals("Enter Password", title(dialog()));
        answer("9876");
        // Linking the second lock moves the single connection away from the first.
        assertTrue(second.isConnected());
        assertFalse(first.isConnected());
        assertEquals("Success", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(deviceActivity.class, screen());
        assertEquals("Front door", UserProfile.getDeviceArray().get(0).get_name());
        // Saved order follows link order: the first link is entry 0, the second is entry 1.
        assertEquals("9876", UserProfile.getDeviceArray().get(1).get_pw());
        GridView grid = view(R.id.grid_DeviceView);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void wrongPasswordFailsTheLinkAndSavesNothing() {
        lockInRange("abcd");
        scanToLinkScreen();
        tapAdd();
        answer("wxyz");

        assertEquals("Incorrect password. Link failed.", title(dialog()));
        // A refused password leaves the profile empty.
        assertTrue(UserProfile.getDeviceArray().isEmpty());
    }

    @Test
    public void lockDroppingTheLinkShowsTimeout() {
        XenaLock lock = lockInRange(null);
        scanToLinkScreen();
        tapAdd();
        // The lock leaves range right after add is pressed, before any password is given.
        lock.goOutOfRange();
        phone.run(100);

        assertEquals("Connection timed out", title(dialog()));
    }
}
