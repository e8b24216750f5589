/*
 * Keeps one GATT connection to a lock and exposes it to bound clients through LocalBinder. A
 * client calls initialize to fetch the adapter, then connect with an address. The callback stores
 * the live connection in the static peripheral, broadcasts the change, discovers services and then
 * reads the login characteristic. Reads and notifications are looked up in ACTIONS and sent out as
 * app-scoped broadcasts. close releases the connection object and clears both mBluetoothGatt and
 * peripheral; connect calls it first, so at most one connection object is held at a time.
 */
package com.raldalio.xenablelock2.bleprofile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

/**
 * Holds the GATT connection to one lock. Connection changes and every characteristic read or
 * notification are broadcast to this app only. A characteristic's bytes go out as an action named
 * for it, with the bytes in an extra under that same name.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Receivers filter on these two action names. Connection intents carry no extra, because
     * broadcastUpdate is given null data for them.
     */
    public final static String ACTION_GATT_CONNECTED = "propagation.com.bentoncharger.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED";

    private final static String SERVICE_XENA = "0000fff0-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTIC_LOGIN = "0000fff7-0000-1000-8000-00805f9b34fb";
    /**
     * The descriptor that setCharacteristicNotification writes to switch notifications on or off
     * inside the lock.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each name serves as both the broadcast action and its extra key. A characteristic missing
     * from the map gives null here, and broadcastUpdate then drops its value. For example, a
     * battery read is sent as action BATTERY, with its bytes under extra BATTERY.
     */
    private final static HashMap<UUID, String> ACTIONS = new HashMap<>();
    static {
        ACTIONS.put(UUID.fromString(CHARACTERISTIC_LOGIN), "LOGIN");
        ACTIONS.put(UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb"), "SETTING");
        ACTIONS.put(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"), "READ1");
        ACTIONS.put(UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb"), "SELFTEST");
        ACTIONS.put(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), "BATTERY");
    }

    /**
     * The connected lock, or null while no lock is connected.
     */
    public static BluetoothGatt peripheral = null;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by connect as soon as the attempt starts. peripheral is set only once the callback
     * reports STATE_CONNECTED, so this field can be non-null while peripheral is still null.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Clients in the same process cast the returned IBinder to LocalBinder and call getService to
     * reach this instance.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the new state decides what happens; status is not consulted. Intermediate
            // states such as connecting are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connected to GATT server");
                // Set before the broadcast so that receivers of ACTION_GATT_CONNECTED already find
                // a non-null peripheral.
                peripheral = gatt;
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery finishes in onServicesDiscovered, which starts the login read.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected from GATT server");
                // Cleared before broadcasting so receivers see no connected lock. mBluetoothGatt
                // stays set until close is called.
                peripheral = null;
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The lock tells on fff7 whether it has a password yet, which starts the login.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // getCharacteristic returns null if the service or characteristic is absent, and
                // readCharacteristic ignores null. A lock without it therefore produces no LOGIN
                // broadcast.
                readCharacteristic(getCharacteristic(SERVICE_XENA, CHARACTERISTIC_LOGIN));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are not broadcast at all, so a receiver waiting on that action simply
            // hears nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTIONS.get(characteristic.getUuid()), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This callback has no status argument, so every notification from a mapped
            // characteristic is forwarded.
            broadcastUpdate(ACTIONS.get(characteristic.getUuid()), characteristic.getValue());
        }
    };

    /**
     * A null action means the UUID was not in ACTIONS, and nothing is sent. setPackage limits
     * delivery to this app's receivers. Null data gives an intent without an extra.
     */
    private void broadcastUpdate(String action, byte[] data) {
        if (action == null) return;
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        if (data != null) {
            // The extra key equals the action, so a receiver reads the bytes with
            // getByteArrayExtra on the action name it matched.
            intent.putExtra(action, data);
        }
        sendBroadcast(intent);
    }

    /**
     * Caches the manager across calls but fetches the adapter again each time. It returns false
     * when either one is unavailable. connect refuses while the adapter is null, so this must run
     * first.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Drops any earlier connection object and starts a new one. The result arrives through
     * onConnectionStateChange.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Releasing the earlier object first means switching locks never leaves two connection
        // objects open. It also clears peripheral until the new connection reports in.
        close();
        // getRemoteDevice throws IllegalArgumentException for a malformed address string.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false this is a direct attempt. A true return only means the attempt
        // was started.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * Keeps mBluetoothGatt so close can still release it later. The outcome arrives as
     * STATE_DISCONNECTED, which clears peripheral.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        peripheral = null;
    }

    /**
     * Returns null when there is no connection object, when services are not yet discovered, or
     * when the lock lacks the service or characteristic. UUID.fromString throws on a malformed
     * string.
     */
    public BluetoothGattCharacteristic getCharacteristic(String service, String characteristic) {
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(service));
        if (gattService == null) {
            return null;
        }
        return gattService.getCharacteristic(UUID.fromString(characteristic));
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) {
            return;
        }
        // The value arrives later in onCharacteristicRead. The boolean from the GATT call is
        // dropped.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) {
            return;
        }
        // Writes whatever value the caller has already set on the characteristic; the result comes
        // back asynchronously.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns notifications on or off here and in the lock, through the characteristic's client
     * configuration descriptor.
     */
    public void setCharacteristicNotification(String service, String characteristic, boolean enabled) {
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(service, characteristic);
        if (gattCharacteristic == null) {
            return;
        }
        // mBluetoothGatt is non-null here, because getCharacteristic returns non-null only while
        // it is set.
        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, enabled);
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor only local routing changes, and the lock itself is not told.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }
}
