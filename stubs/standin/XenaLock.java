/*
 * Lock state changes only through writes that the Radio wrapper passes to received. A login write
 * sets the password or checks it, while name and command writes count only after a login, and each
 * write ends with refresh so that later reads see the new state. Each connection that goes through
 * clears the login, turns self-test notifications off and sets the login reply from whether a
 * password exists. A self-test command then reports its two sensor results 1 s and 2 s later, but
 * only while still connected and only after the app has enabled notifications through the config
 * descriptor.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a XENA bike alarm lock, a device these machines lack, on Robolectric's Bluetooth
 * shadows. While in range it advertises its scan record every second to the scan callbacks the
 * adapter holds. When the app connects it offers its GATT services and connects a moment later.
 * It keeps its own state and answers every write and read from it.
 */
public class XenaLock implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID SERVICE = uuid("fff0"), COMMAND = uuid("fff5"), LOGIN = uuid("fff7"),
            SETTING = uuid("fff9"), NAME = uuid("fff4"), SELFTEST = uuid("fff8"),
            BATTERY_SERVICE = uuid("180f"), BATTERY = uuid("2a19"), CONFIG = uuid("2902");
    private static final int[] VOLUME_BYTES = {0, 20, 50};

    public final BluetoothDevice device;
    private final String address;
    private final byte[] scanRecord = new byte[62];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private boolean inRange;

    /** The lock's state: password is null until a first one is set. */
    public String password;
    public boolean loggedIn;
    private byte loginReply;
    public int refusals;
    public byte[] nameFrame;
    public boolean on;
    public int volume, shock, movement, delay, duration;
    public byte battery = 66;
    public boolean shockSensorPasses = true, movementSensorPasses = true;

    public XenaLock(String address, String name, int firmware) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        // flags, the fff0 service list, then the maker's data: company code B203, id, firmware
        byte[] head = {2, 1, 6, 3, 3, (byte) 0xF0, (byte) 0xFF, 12, (byte) 0xFF, (byte) 0xB2, 0x03};
        System.arraycopy(head, 0, scanRecord, 0, head.length);
        System.arraycopy("XENA-XX6".getBytes(), 0, scanRecord, 11, 8);
        scanRecord[19] = (byte) firmware;
        nameFrame = frame(name);
        restore();
        add(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service, LOGIN, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service, SETTING, BluetoothGattCharacteristic.PROPERTY_READ);
        add(service, NAME, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service, SELFTEST, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        add(batteryService, BATTERY, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(SELFTEST).setValue(new byte[3]);
        refresh();
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService to, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        to.addCharacteristic(characteristic);
        return characteristic;
    }

    /** 0xAA, the name's bytes, 0xFF, zeros: 20 bytes. */
    public static byte[] frame(String name) {
        byte[] frame = new byte[20];
        byte[] bytes = name.getBytes();
        frame[0] = (byte) 0xAA;
        System.arraycopy(bytes, 0, frame, 1, bytes.length);
        frame[bytes.length + 1] = (byte) 0xFF;
        return frame;
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        return BATTERY.equals(uuid) ? batteryService.getCharacteristic(uuid) : service.getCharacteristic(uuid);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    public void comeInRange() {
        inRange = true;
        handler.removeCallbacks(advertise);
        handler.post(advertise);
    }

    /** Stops advertising and drops the connection, as a lock carried away does. */
    public void goOutOfRange() {
        inRange = false;
        handler.removeCallbacks(advertise);
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, scanRecord.clone());
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(batteryService);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(new Radio(callback));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!inRange || shadow.isClosed()) return;
                gatt = newGatt;
                phone = callback;
                loggedIn = false;
                characteristic(SELFTEST).getDescriptor(CONFIG).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                loginReply = (byte) (password == null ? 0x00 : 0x01);
                refresh();
                shadow.notifyConnection(address);
            }
        }, 300);
    }

    /** The air between phone and lock: the lock hears each write before the phone's callback does. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback phoneSide;

        Radio(BluetoothGattCallback phoneSide) {
            this.phoneSide = phoneSide;
        }

        /**
         * The phone's stack reports a change later, from its own thread, and never for a GATT
         * the app has closed by then; the shadow would call back at once, inside disconnect().
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) loggedIn = false;
            handler.post(() -> {
                if (!shadowOf(g).isClosed()) phoneSide.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phoneSide.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            phoneSide.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            received(c.getUuid(), c.getValue());
            phoneSide.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phoneSide.onDescriptorWrite(g, d, status);
        }
    }

    private void received(UUID uuid, byte[] data) {
        if (LOGIN.equals(uuid)) {
            login(data);
        } else if (NAME.equals(uuid) && loggedIn) {
            nameFrame = data.clone();
        } else if (COMMAND.equals(uuid) && loggedIn && data.length >= 2) {
            command(data[0], data[1]);
        }
        refresh();
    }

    private void login(byte[] data) {
        if (loggedIn && data.length == 11 && data[0] == (byte) 0xAA) {
            password = text(data, 1);
            loginReply = 0x0C;
        } else if (password == null) {
            password = text(data, 0);
            loggedIn = true;
            loginReply = 0x0C;
        } else if (password.equals(text(data, 0))) {
            loggedIn = true;
            loginReply = 0x0A;
        } else {
            loginReply = 0x0B;
            refusals++;
        }
    }

    /** The bytes from the given index up to the first zero. */
    private static String text(byte[] data, int from) {
        int end = from;
        while (end < data.length && data[end] != 0) end++;
        return new String(data, from, end - from);
    }

    private void command(byte opcode, byte value) {
        switch (opcode) {
            case (byte) 0xA1: volume = value; break;
            case (byte) 0xA2: on = value == 1; break;
            case (byte) 0xA3: shock = value; break;
            case (byte) 0xA4: movement = value; break;
            case (byte) 0xA6: delay = value; break;
            case (byte) 0xA8: duration = value; break;
            case (byte) 0xB0:
                handler.postDelayed(() -> notifyTestResult((byte) 0xB0, shockSensorPasses), 1000);
                handler.postDelayed(() -> notifyTestResult((byte) 0xB1, movementSensorPasses), 2000);
                break;
            case (byte) 0xC0: restore(); break;
            default: break;
        }
    }

    private void restore() {
        on = true;
        volume = 2;
        shock = 1;
        movement = 1;
        delay = 5;
        duration = 10;
    }

    private void notifyTestResult(byte sensor, boolean passes) {
        BluetoothGattCharacteristic selftest = characteristic(SELFTEST);
        byte[] value = {(byte) 0xB0, sensor, (byte) (passes ? 1 : 0)};
        selftest.setValue(value);
        if (isConnected() && Arrays.equals(selftest.getDescriptor(CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            phone.onCharacteristicChanged(gatt, selftest, value);
        }
    }

    /** Sets each readable characteristic from the state, so a read answers what the lock holds. */
    private void refresh() {
        characteristic(LOGIN).setValue(new byte[] {loginReply});
        characteristic(SETTING).setValue(new byte[] {(byte) (on ? 1 : 0), (byte) VOLUME_BYTES[volume],
                (byte) shock, (byte) movement, (byte) delay, 0, (byte) duration});
        characteristic(NAME).setValue(nameFrame.clone());
        characteristic(BATTERY).setValue(new byte[] {battery});
    }
}
