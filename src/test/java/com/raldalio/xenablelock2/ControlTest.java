/*
 * Drives the control screen of a lock saved as "Bike" with password 1234. Each test sets fields on
 * the lock before opening, then checks both the lock's fields and the labels after taps, drags and
 * picker choices. Level names differ per setting: volume 1, shock 3 and movement 2 all read
 * "Medium", shock 5 and movement 3 read "Low".
 */
package com.raldalio.xenablelock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.XenaLock;

public class ControlTest extends AppTest {

    /**
     * The lock must already be in range, so it is created before openControlScreen. It is returned
     * so a test can open and keep the lock in one line.
     */
    private XenaLock openWith(XenaLock lock) {
        openControlScreen("1234");
        assertEquals(controlActivity.class, screen());
        return lock;
    }


    /** A finger on the bar's far end, dragged to the given level and lifted. */
    private void drag(int id, int level) {
        SeekBar bar = view(id);
        float left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight();
        // The finger starts at the end opposite the target, so the drag always moves the progress.
        // With a max of 2, level 1 goes from left to left + width / 2, while level 0 goes from the
        // right end to left.
        float from = left + width * (level == 0 ? 1 : 0), to = left + width * level / bar.getMax(), y = bar.getHeight() / 2f;
        // All three events share one down time and are 10 ms apart, forming one gesture.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, to, y, 0));
        phone.run(3000);
    }

    private void tap(int id) {
        click(id);
        phone.run(3000);
    }

    @Test
    public void controlScreenShowsTheLocksOwnState() {
        XenaLock lock = lockInRange("1234");
        lock.nameFrame = XenaLock.frame("Garage");
        lock.on = false;
        lock.volume = 1;
        lock.shock = 3;
        lock.movement = 3;
        lock.delay = 7;
        lock.duration = 12;
        openWith(lock);

        assertEquals("Garage", text(R.id.txt_control_header));
        // The name read from the lock replaces the saved "Bike" in the profile as well as in the
        // header.
        assertEquals("Garage", UserProfile.getDeviceArray().get(0).get_name());
        assertEquals("Medium", text(R.id.txt_ms_vol));
        assertEquals("Medium", text(R.id.txt_ms_sen));
        assertEquals("Low", text(R.id.txt_ms_movement));
        assertEquals("Off", text(R.id.txt_ms_onoff));
        assertEquals("7s/12s", text(R.id.txt_ms_timing));
        assertEquals(1, ((SeekBar) view(R.id.volume_bar)).getProgress());
        assertEquals(R.drawable.img_volume_mid, imageOf(R.id.img_vol));
        assertEquals("80%", text(R.id.txt_ms_battery));
        assertEquals("Firmware Version 21", text(R.id.lab_firmware_ver));
        assertEquals(View.INVISIBLE, view(R.id.control_gray_view).getVisibility());
    }

    @Test
    public void negativeBatteryByteShowsTheErrorText() {
        XenaLock lock = lockInRange("1234");
        // A negative battery byte shows the error text on both the summary and the battery page.
        lock.battery = -1;
        openWith(lock);
        click(R.id.tag_battery);

        assertEquals("CANNOT OBTAIN BATTERY", text(R.id.txt_ms_battery));
        assertEquals("Battery Level: ERROR", text(R.id.txt_battery_reading));
    }

    @Test
    public void levelButtonsSetTheLock() {
        XenaLock lock = openWith(lockInRange("1234"));
        tap(R.id.btn_vol_low);
        // The low volume button sends 0, the same value the slider uses for its left end.
        assertEquals(0, lock.volume);
        assertEquals("Low", text(R.id.txt_ms_vol));

        tap(R.id.tag_sensitivity);
        tap(R.id.btn_sen_med);
        assertEquals(3, lock.shock);
        assertEquals("Medium", text(R.id.txt_ms_sen));

        tap(R.id.tag_movement);
        tap(R.id.btn_movement_low);
        assertEquals(3, lock.movement);
        assertEquals("Low", text(R.id.txt_ms_movement));
    }

    @Test
    public void slidersSetTheLock() {
        XenaLock lock = openWith(lockInRange("1234"));
        drag(R.id.volume_bar, 1);
        assertEquals(1, lock.volume);
        assertEquals("Medium", text(R.id.txt_ms_vol));

        tap(R.id.tag_sensitivity);
        drag(R.id.sensitivity_bar, 0);
        // Dragging the sensitivity bar to 0 sends shock 5, so bar levels run opposite to shock
        // values.
        assertEquals(5, lock.shock);
        assertEquals("Low", text(R.id.txt_ms_sen));

        tap(R.id.tag_movement);
        drag(R.id.movement_bar, 1);
        assertEquals(2, lock.movement);
        assertEquals("Medium", text(R.id.txt_ms_movement));
    }

    @Test
    public void powerButtonTogglesTheLock() {
        XenaLock lock = openWith(lockInRange("1234"));
        tap(R.id.tag_onoff);
        tap(R.id.btn_onoff);
        assertFalse(lock.on);
        assertEquals("Off", text(R.id.txt_ms_onoff));

        tap(R.id.btn_onoff);
        assertTrue(lock.on);
        assertEquals("On", text(R.id.txt_ms_onoff));
    }

    @Test
    public void timingPickersSetDelayAndDuration() {
        XenaLock lock = openWith(lockInRange("1234"));
        click(R.id.btn_ms_timing);
        phone.run(1000);

        tap(R.id.btn_timing_bg_delay);
        Dialog picker = dialog();
        NumberPicker numbers = picker.findViewById(R.id.numberPicker1);
        // The delay picker offers 2 to 20. After choosing 12, the two digit labels show "1" and
        // "2".
        assertEquals(2, numbers.getMinValue());
        assertEquals(20, numbers.getMaxValue());
        numbers.setValue(12);
        picker.findViewById(R.id.button1).performClick();
        phone.run(3000);
        assertEquals(12, lock.delay);
        assertEquals("1", text(R.id.lab_timing_delay_first));
        assertEquals("2", text(R.id.lab_timing_delay_mid));

        tap(R.id.btn_timing_bg_duration);
        picker = dialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(20);
        picker.findViewById(R.id.button1).performClick();
        phone.run(3000);
        assertEquals(20, lock.duration);
        // The summary shows delay and duration as delay s / duration s.
        assertEquals("12s/20s", text(R.id.txt_ms_timing));
    }

    @Test
    public void afterSettingsALostLockShowsOneTimeout() {
        XenaLock lock = openWith(lockInRange("1234"));
        click(R.id.btn_setting);
        click(R.id.btn_setting_back);
        assertEquals(controlActivity.class, screen());
        lock.goOutOfRange();
        phone.run(100);

        // Counts every dialog still showing, so a duplicate timeout raised through the settings
        // visit would give 2.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void reopenedControlScreenShowsTheSameValues() {
        openWith(lockInRange("1234"));
        tap(R.id.btn_vol_low);
        tap(R.id.btn_control_back);
        assertEquals(deviceActivity.class, screen());

        tapDevice(0);
        phone.run(3000);
        assertEquals(controlActivity.class, screen());
        // The chosen level is still shown after leaving and reopening the control screen.
        assertEquals("Low", text(R.id.txt_ms_vol));
    }

    @Test
    public void tabsAndMySettingPanelShowTheirPages() {
        openWith(lockInRange("1234"));
        ViewPager pager = view(R.id.mViewPager);
        click(R.id.btn_ms_battery);
        phone.run(1000);
        // The battery summary button jumps the pager to page 5 and hides the my-setting panel.
        assertEquals(5, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, view(R.id.my_setting_View).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_mysetting).getVisibility());

        click(R.id.tag_timing);
        assertEquals(4, pager.getCurrentItem());
        assertEquals(R.drawable.img_page44, imageOf(R.id.img_control_indicator));
        assertEquals(R.drawable.btn_timing_selected2, imageOf(R.id.tag_timing));
        assertEquals(R.drawable.btn_battery_unselected2, imageOf(R.id.tag_battery));

        // The first back press returns to the my-setting panel and the second leaves the screen.
        click(R.id.btn_control_back);
        phone.run(1000);
        assertEquals(View.VISIBLE, view(R.id.my_setting_View).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btn_mysetting).getVisibility());
        click(R.id.btn_control_back);
        assertEquals(deviceActivity.class, screen());
    }
}
