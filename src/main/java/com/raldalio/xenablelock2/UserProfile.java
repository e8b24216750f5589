/*
 * Stores the saved device list as one JSON string in a private SharedPreferences file, together
 * with a format version number. getDeviceArray reads that string and hands it to
 * decodeDeviceArray, which picks a parsing path from the stored version. saveDeviceList serializes
 * the whole list, writes it, and then records the current version. checkDeviceExist loads and
 * parses the stored list again on every call and searches it for an address.
 */
package com.raldalio.xenablelock2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raldalio.xenablelock2.device.alarmObject;
import com.raldalio.xenablelock2.device.bluetoothDevice;
import com.raldalio.xenablelock2.device.bluetoothDeviceAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class UserProfile {

    private static final String SAVED_XENA = "XENA_ALARM";
    /**
     * Runs when the class is first used, so MyApplication.getAppContext() must already return a
     * context by then.
     */
    private static SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences(SAVED_XENA, Context.MODE_PRIVATE);
    private static final String SAVED_DEVICE = "alarm_array";
    private static final String SAVED_DATABASE_VERSION = "database_version";
    /**
     * saveDataBaseVersion always writes this value, so after any save the stored version is 0 and
     * decodeDeviceArray takes its first branch.
     */
    private static final int CURRENT_DATABASE_VERSION = 0;

    public static ArrayList<bluetoothDevice> getDeviceArray () {
        String deviceGson = sp.getString(SAVED_DEVICE, "");
        ArrayList<bluetoothDevice> alarm_array = new ArrayList<>();
        // The empty-string default stands for "nothing saved", which yields an empty list without
        // calling Gson.
        if (!deviceGson.equals("")) {
            alarm_array = decodeDeviceArray(deviceGson);
        }

        return alarm_array;
    }

    // Version 0 stores the list directly; other versions store a list of per-device JSON strings
    private static ArrayList<bluetoothDevice> decodeDeviceArray(String deviceGson) {
        ArrayList<bluetoothDevice> retArray = new ArrayList<>();
        // When no version has been stored, getInt falls back to 0, so older data is read with the
        // version-0 path.
        int version = getDatabaseVersion();
        Gson gson = new Gson();
        if(version == 0) {
            Type type = new TypeToken<ArrayList<alarmObject>>(){}.getType();
            retArray = gson.fromJson(deviceGson, type);
        } else {
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            ArrayList<String> temp = gson.fromJson(deviceGson, type);
            for(String obj: temp) {
                // In this branch each list element is itself a JSON string, parsed by the
                // adapter's own Gson instance rather than the plain one above.
                bluetoothDevice device = bluetoothDeviceAdapter.getGsonInstance().fromJson(obj, bluetoothDevice.class);
                retArray.add(device);
            }
        }
        return retArray;
    }

    public static void saveDeviceList(ArrayList<bluetoothDevice> array) {
        SharedPreferences.Editor prefsEditor = sp.edit();
        Gson gson = new Gson();
        String json = gson.toJson(array);
        prefsEditor.putString(SAVED_DEVICE, json);
        // commit writes the list synchronously before the version is recorded; the version write
        // uses apply and finishes in the background.
        prefsEditor.commit();

        saveDataBaseVersion();
    }

    public static boolean checkDeviceExist(String mac) {
        // Reads and parses the preferences on every call; mac must be non-null, and the match is
        // an exact, case-sensitive string comparison.
        ArrayList<bluetoothDevice> array = UserProfile.getDeviceArray();
        for(bluetoothDevice device:array) {
            if(mac.equals(device.get_address())) {
                return true;
            }
        }
        return false;
    }

    private static int getDatabaseVersion() {
        return sp.getInt(SAVED_DATABASE_VERSION, 0);//default is zero
    }

    private static void saveDataBaseVersion() {
        SharedPreferences.Editor prefsEditor = sp.edit();
        prefsEditor.putInt(SAVED_DATABASE_VERSION, CURRENT_DATABASE_VERSION);
        prefsEditor.apply();
    }
}
