/*
 * Builds each of the app's activities under Robolectric and checks that it inflates its layout and
 * shows its header text, then checks the control screen's pages once at default size and once on a
 * 700dp-tall screen. Every screen is opened through open(), which first puts one device into
 * deviceActivity.alarm_array, so screens that read that list find an entry. The control header
 * check expects the "Bike" name given there.
 */
package com.raldalio.xenablelock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldalio.xenablelock2.device.bluetoothDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ScreensTest extends AppTest {

    /**
     * Casts the view to TextView and reads its text. An id missing from the layout makes
     * findViewById return null, so the test fails with a NullPointerException and not an assertion
     * message.
     */
    private static String header(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // Adds one more entry on every call, so the list grows with each screen a test opens;
        // nothing in this class clears it.
        deviceActivity.alarm_array.add(bluetoothDevice.createBluetoothDevice(ADDRESS, "1234", "Bike"));
        // setup() runs create, start, post-create and resume and makes the activity visible, so
        // views and anything set up to onResume can be read at once.
        return Robolectric.buildActivity(type).setup().get();
    }

    @Test
    public void everyScreenShowsItsLayoutWithItsTexts() {
        assertEquals("XENA Link", header(open(connectActivity.class), R.id.txt_connect_header));
        assertEquals("Select the XENA to link", header(open(linkActivity.class), R.id.txt_link_select_info));
        assertEquals("Connect XENA", header(open(deviceActivity.class), R.id.txt_device_header));
        assertEquals("Language", header(open(langActivity.class), R.id.txt_lang_header));
        assertEquals("Device Profile", header(open(profileActivity.class), R.id.txt_profile_header));
        assertEquals("Self Test", header(open(selftestActivity.class), R.id.txt_selftest_header));
        assertEquals("Advanced Settings", header(open(settingActivity.class), R.id.txt_setting_header));
        assertEquals("Firmware Version unknown", header(open(updateActivity.class), R.id.txt_update_firmware));
        // No text is checked here: timingActivity only has to build without throwing.
        open(timingActivity.class);
        ImageView spinner = open(connectActivity.class).findViewById(R.id.img_spinner);
        // A positive intrinsic width shows that the spinner's drawable was loaded and is not
        // empty.
        assertTrue(spinner.getDrawable().getIntrinsicWidth() > 0);
        controlScreenShowsItsPages();
    }

    @Test
    @Config(qualifiers = "h700dp")
    public void controlScreenOnATallScreen() {
        controlScreenShowsItsPages();
    }

    private void controlScreenShowsItsPages() {
        controlActivity control = open(controlActivity.class);
        assertEquals("Bike", header(control, R.id.txt_control_header));
        assertEquals("My Setting", header(control, R.id.txt_mysetting));
        assertEquals("Firmware Version unknown", header(control, R.id.lab_firmware_ver));
        assertEquals("Siren Volume", header(control, R.id.txt_vol_header));
        assertEquals("Shock Sensor", header(control, R.id.txt_sen_header));
    }
}
