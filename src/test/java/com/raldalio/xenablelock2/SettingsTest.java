/*
 * Drives the settings screen and the screens it opens against a connected XenaLock, checking both
 * what the app shows and what the lock then holds. Each test starts with a lock in range and the
 * password "1234", opens the control screen and taps through buttons and dialogs. The app sends
 * the user's answers to the lock as GATT writes, and the assertions then read the lock's public
 * fields. phone.run lets app time pass, so replies and timers the lock posts, such as the self
 * test results, happen only inside those calls.
 */
package com.raldalio.xenablelock2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import standin.XenaLock;

public class SettingsTest extends AppTest {

    /**
     * Returns the lock so a test can set its state or read what the app wrote to it. The screen
     * check makes sure later clicks land on settingActivity.
     */
    private XenaLock openSettings() {
        XenaLock lock = lockInRange("1234");
        openControlScreen("1234");
        click(R.id.btn_setting);
        assertEquals(settingActivity.class, screen());
        return lock;
    }

    /**
     * A back value of 0 means the system Back key is pressed instead of a button, as for
     * timingActivity. The run(1000) gives the closing screen time to finish before settings must
     * be in front again.
     */
    private void opens(int button, Class<?> screen, int back) {
        click(button);
        assertEquals(screen, screen());
        if (back == 0) phone.front().onBackPressed();
        else click(back);
        phone.run(1000);
        assertEquals(settingActivity.class, screen());
    }



    @Test
    public void settingsButtonsOpenTheirScreensAndIntents() {
        openSettings();
        opens(R.id.btn_setting_device_profile, profileActivity.class, R.id.btn_profile_back);
        opens(R.id.btn_setting_timing, timingActivity.class, 0);
        opens(R.id.btn_setting_selftest, selftestActivity.class, R.id.btn_selftest_back);
        opens(R.id.btn_setting_language, langActivity.class, R.id.btn_lang_back);

        // Only the negative answer is tried here, which leaves the lock untouched; the positive
        // one is covered by factoryRestoreBringsBackTheDefaults.
        click(R.id.btn_setting_restore);
        assertEquals("Restore the factory settings?", title(dialog()));
        press(DialogInterface.BUTTON_NEGATIVE);

        click(R.id.btn_setting_troubleshootting);
        // Intents for screens outside the app are collected in otherApps in the order they were
        // sent, so the support chooser is entry 0 and the terms link, sent next, is entry 1.
        Intent chooser = phone.otherApps.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the intent it offers as its EXTRA_INTENT extra, so the mail intent is
        // read from there.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(R.id.btn_setting_tandcon);
        Intent terms = phone.otherApps.get(1);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.vendor.example/app-privacy-policy/", terms.getDataString());

        click(R.id.btn_setting_back);
        assertEquals(controlActivity.class, screen());
    }

    @Test
    public void firmwareScreenShowsTheSavedVersion() {
        openSettings();
        click(R.id.btn_setting_firmware);

        // The 21 must match the firmware number given to the lock when it is put in range.
        assertEquals("Firmware Version 21", text(R.id.txt_update_firmware));
        click(R.id.btn_update_back);
        assertEquals(settingActivity.class, screen());
    }

    @Test
    public void profileRenamesTheLock() {
        XenaLock lock = openSettings();
        click(R.id.btn_setting_device_profile);
        assertEquals(ADDRESS, text(R.id.txt_profile_address));
        assertEquals("XENA-XX6", text(R.id.edittxt_profile_name_device));

        ((EditText) view(R.id.edittxt_profile_name_device)).setText("Gar\u00e4ge");
        // The new name goes to the lock when the user leaves the profile screen, and the run(1000)
        // gives that write time to arrive.
        click(R.id.btn_profile_back);
        phone.run(1000);

        // XenaLock.frame builds the expected 20 bytes: 0xAA, the name's bytes, 0xFF, then zeros.
        // With UTF-8 as the default charset, "Garäge" is 7 bytes at indexes 1 to 7, because ä
        // takes two, so 0xFF lands at index 8.
        assertArrayEquals(XenaLock.frame("Gar\u00e4ge"), lock.nameFrame);
        assertEquals("Gar\u00e4ge", UserProfile.getDeviceArray().get(0).get_name());
        click(R.id.btn_setting_back);
        // Going back to the device list and tapping the first device reconnects, so the header
        // shows the name as the app reads it after a fresh connect.
        phone.run(3000);
        click(R.id.btn_control_back);
        tapDevice(0);
        phone.run(3000);
        assertEquals("Gar\u00e4ge", text(R.id.txt_control_header));
    }

    @Test
    public void profileChangesThePassword() {
        XenaLock lock = openSettings();
        click(R.id.btn_setting_device_profile);
        click(R.id.btn_profile_pw);
        // The first answer is the current password and the next two are the new one twice. The
        // lock changes its password only on an 11-byte login write that starts with 0xAA while it
        // is logged in.
        answer("1234");
        assertEquals("Change Password", title(dialog()));
        answer("5678");
        answer("5678");

        assertEquals("Success! Password changed", title(dialog()));
        assertEquals("5678", lock.password);
        assertEquals("5678", UserProfile.getDeviceArray().get(0).get_pw());
    }

    @Test
    public void profileRefusesAWrongPasswordAndUnmatchedNewOnes() {
        XenaLock lock = openSettings();
        click(R.id.btn_setting_device_profile);
        click(R.id.btn_profile_pw);
        answer("0000");
        assertEquals("Incorrect Password", title(dialog()));

        press(DialogInterface.BUTTON_POSITIVE);
        click(R.id.btn_profile_pw);
        answer("1234");
        answer("5678");
        answer("8765");
        assertEquals("Passwords do not match", title(dialog()));
        // The lock still holds "1234", so mismatched new passwords never changed it on the lock.
        assertEquals("1234", lock.password);
    }

    @Test
    public void selfTestShowsEachSensorsResult() {
        XenaLock lock = openSettings();
        // With this flag false, the lock reports 0 for sensor 0xB1, so the movement row must show
        // img_error while the shock row shows the tick.
        lock.movementSensorPasses = false;
        click(R.id.btn_setting_selftest);
        phone.run(500);
        click(R.id.btn_selftest_selftest);

        // The lock sends the shock result 1000 ms after the test command and the movement result
        // after 2000 ms. The gray overlay is still up at 1500 ms, between the two, and gone at
        // 2500 ms, after both.
        assertEquals(View.VISIBLE, view(R.id.selftest_gray_view).getVisibility());
        phone.run(1500);
        assertEquals(View.VISIBLE, view(R.id.selftest_gray_view).getVisibility());
        phone.run(1000);
        assertEquals(View.INVISIBLE, view(R.id.selftest_gray_view).getVisibility());
        assertTrue(view(R.id.img_selftest_sen_result).isShown());
        assertEquals(R.drawable.img_tick, imageOf(R.id.img_selftest_sen_result));
        assertEquals(R.drawable.img_error, imageOf(R.id.img_selftest_movement_result));
    }

    @Test
    public void factoryRestoreBringsBackTheDefaults() {
        // These values are set before the app connects so each one differs from the defaults. A
        // restore command makes the lock go back to on, volume 2, shock 1, movement 1, delay 5 and
        // duration 10.
        XenaLock lock = lockInRange("1234");
        lock.on = false;
        lock.volume = 0;
        lock.shock = 5;
        lock.delay = 7;
        openControlScreen("1234");
        click(R.id.btn_setting);
        click(R.id.btn_setting_restore);
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(lock.on);
        // Volume 2 is an index: the lock reports it as VOLUME_BYTES[2], which is 50, and the
        // control screen shows that as "High".
        assertEquals(2, lock.volume);
        assertEquals(1, lock.shock);
        assertEquals(5, lock.delay);
        assertEquals(10, lock.duration);
        click(R.id.btn_setting_back);
        assertEquals("High", text(R.id.txt_ms_vol));
        assertEquals("High", text(R.id.txt_ms_sen));
        assertEquals("On", text(R.id.txt_ms_onoff));
        // The label shows delay and duration, here 5 and 10, as "5s/10s".
        assertEquals("5s/10s", text(R.id.txt_ms_timing));
    }

    @Test
    public void lockOutOfRangeOnControlScreenOffersRetry() {
        XenaLock lock = lockInRange("1234");
        openControlScreen("1234");
        // goOutOfRange stops advertising and reports a disconnection while connected. That
        // callback is posted and not called at once, so run(100) is what delivers it to the app.
        lock.goOutOfRange();
        phone.run(100);

        assertEquals("Connection timed out", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(deviceActivity.class, screen());
    }

    @Test
    public void lockOutOfRangeOnSettingsScreenShowsTimeout() {
        XenaLock lock = openSettings();
        lock.goOutOfRange();
        phone.run(100);

        assertEquals("Connection timed out", title(dialog()));
    }

    @Test
    public void supportMailKeepsTheAppWhileItIsInFront() {
        XenaLock lock = openSettings();
        click(R.id.btn_setting_troubleshootting);
        phone.home(); // the mail app comes to the front
        // Three seconds away with the mail app in front must not drop the lock: the app keeps the
        // connection while the chooser it started is in use.
        phone.run(3000);
        assertTrue(lock.isConnected());

        phone.returnToApp();
        assertEquals(settingActivity.class, screen());
        // A second Home, with no mail app started, must disconnect within the same 3000 ms.
        phone.home();
        phone.run(3000);
        assertFalse(lock.isConnected());
    }

    @Test
    public void leavingTheAppDisconnectsAndClosesIt() {
        XenaLock lock = lockInRange("1234");
        openControlScreen("1234");
        phone.home();
        // The lock is still connected 500 ms after Home and disconnected by 1200 ms, so the app
        // waits for a delay between those times before it disconnects and finishes the screen.
        phone.run(500);
        assertTrue(lock.isConnected());
        phone.run(700);

        assertFalse(lock.isConnected());
        assertTrue(MyApplication.active_activity.isFinishing());
    }
}
