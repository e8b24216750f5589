/*
 * Gives every Robolectric test a fresh app state, a new phone and helpers that act on whatever
 * activity is in front. Tests create locks with lockInRange before launching and save entries with
 * saveLock. They then launch and drive screens through click, tapDevice and the dialog helpers.
 * view, text, click and imageOf all query phone.front(), so they act on the current screen. The
 * dialog helpers use the latest dialog that is still showing.
 */
package com.raldalio.xenablelock2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldalio.xenablelock2.bleprofile.BluetoothLeService;
import com.raldalio.xenablelock2.device.bluetoothDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;
import standin.XenaLock;

/** The phone, a lock and helpers shared by the tests; static state is reset before each. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ADDRESS = "C4:7C:8D:6A:11:01";
    Phone phone;

    @Before
    public void resetStaticState() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setStatic reaches private static fields by reflection, so renaming any of these fields
        // makes every test fail in setup with NoSuchFieldException.
        setStatic(UserProfile.class, "sp", app.getSharedPreferences("XENA_ALARM", Context.MODE_PRIVATE));
        setStatic(MyApplication.class, "mBluetoothLeService", null);
        setStatic(MyApplication.class, "kill_flag", false);
        // Stops the background checker and marks the app paused, so no timer or front-activity
        // state leaks in from an earlier test.
        MyApplication.stopBackgroundChecker();
        MyApplication.activityPaused();
        MyApplication.active_activity = null;
        BluetoothLeService.peripheral = null;
        connectActivity.mBluetoothLeService = null;
        connectActivity.temp_scanned_devices.clear();
        connectActivity.temp_scanned_records.clear();
        deviceActivity.alarm_array = new ArrayList<>();
        deviceActivity.int_device_index = 0;
        deviceActivity.isDelete = deviceActivity.TAG_ISNORMAL;
        deviceActivity.isRestore = false;
        // A US default locale keeps the English strings asserted by the tests.
        Locale.setDefault(Locale.US);
        phone = new Phone();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static XenaLock lockInRange(String password) {
        return lockInRange(ADDRESS, password);
    }

    static XenaLock lockInRange(String address, String password) {
        // Every lock made here advertises the same name and the number 21, which the tests later
        // read back as its firmware version.
        XenaLock lock = new XenaLock(address, "XENA-XX6", 21);
        // A null password gives a lock with no password yet; LinkTest shows this leads to the "Set
        // a Password" dialog.
        lock.password = password;
        lock.comeInRange();
        return lock;
    }

    static void saveLock(String address, String name, String password) {
        ArrayList<bluetoothDevice> list = UserProfile.getDeviceArray();
        // Entries are appended, so calls made earlier get lower grid positions; the first saved
        // lock is position 0.
        list.add(bluetoothDevice.createBluetoothDevice(address, password, name));
        UserProfile.saveDeviceList(list);
    }

    /** With the lock saved under this password, the app starts and the user taps it. */
    void openControlScreen(String savedPassword) {
        saveLock(ADDRESS, "Bike", savedPassword);
        phone.launch();
        tapDevice(0);
        phone.run(6000);
    }

    void tapDevice(int position) {
        GridView grid = phone.front().findViewById(R.id.grid_DeviceView);
        // Clicks with a freshly built item view and passes the position as both position and id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        phone.run(0);
    }

    void click(int id) {
        phone.front().findViewById(id).performClick();
        phone.run(0);
    }

    <T extends View> T view(int id) {
        return phone.front().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null once the latest dialog is dismissed. press, type and answer then throw
        // NullPointerException.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void type(Dialog dialog, String text) {
        // Fills the first EditText found depth-first in the dialog's window.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(text);
    }

    void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        phone.run(0);
    }

    /** Types into the dialog's field and presses its positive button. */
    void answer(String text) {
        type(dialog(), text);
        press(DialogInterface.BUTTON_POSITIVE);
        phone.run(500);
    }

    int imageOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Pre-order depth-first search that returns the view itself if it matches. It returns null
     * when nothing in the tree has the type.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    Class<? extends Activity> screen() {
        return phone.front().getClass();
    }
}
