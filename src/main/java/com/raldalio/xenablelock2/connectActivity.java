/*
 * Scans over Bluetooth LE for devices whose advertisement carries the "XENA-XX6" identifier, then
 * picks the next screen from the result. A scan starts 1.5 s after onStart when Bluetooth is on,
 * after the enable-Bluetooth request succeeds, after location permission is granted, or from the
 * link button. startBleScan clears the shared static buffers and arms timerRun, and the LE
 * callback fills those buffers on the UI thread. timerRun stops the scan and compares the found
 * addresses with the list loaded from UserProfile in onStart: any new address opens linkActivity,
 * only known addresses open deviceActivity, and no result resets the UI with a toast. The handlers
 * are recreated in onStart and drained in onPause, so no delayed scan or timer fires while the
 * screen is paused.
 */
package com.raldalio.xenablelock2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldalio.xenablelock2.bleprofile.BluetoothLeService;
import com.raldalio.xenablelock2.device.bluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class connectActivity extends MyActivity{

    ImageView img_spinner;
    Button btn_link;

    public static final boolean ISDEBUG = false;

    private Handler mHandler;
    private Handler mHandler3;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    public static BluetoothLeService mBluetoothLeService;
    /**
     * Static, so the scan results outlive this activity instance; they are cleared at the start of
     * each scan and in onResume.
     */
    public static ArrayList<BluetoothDevice> temp_scanned_devices = new ArrayList<BluetoothDevice>();
    /**
     * Maps a device address to its latest raw advertisement bytes, so a later advertisement from
     * the same device replaces the earlier one.
     */
    public static HashMap<String, byte[]> temp_scanned_records = new HashMap<String, byte[]>();


    ArrayList<bluetoothDevice> alarm_array = new ArrayList<>();

    /**
     * Lazily takes the service from MyApplication; if that is still null, null is returned and the
     * next call tries again.
     */
    public static BluetoothLeService getmBluetoothLeService() {
        if(mBluetoothLeService==null){
            mBluetoothLeService = MyApplication.getBluetoothService();
        }
        return mBluetoothLeService;
    }

    @Override
    public void onBackPressed(){}

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {
                    // The scan callback may arrive off the main thread; posting to the UI thread
                    // keeps every change to the static buffers on the same thread as timerRun,
                    // which runs on a Handler created in onStart.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Devices that advertise no name are dropped before the record is
                            // inspected.
                            if(device.getName() == null) return;
                            int company_code = 0x00;
                            String str_id = "";
                            // The record must hold at least 0x13 (19) bytes so the copy up to
                            // index 0x13 stays in range. Bytes 0x09 and 0x0a form a big-endian
                            // code, for example 0xb2 and 0x03 give 0xb203, and bytes 0x0b to 0x12
                            // give an 8-character ID.
                            if(scanRecord.length >= 0x13) {
                                company_code = (scanRecord[0x09] & 0xFF) << 8 | (scanRecord[0x0a] & 0xFF);
                                byte[] device_id = Arrays.copyOfRange(scanRecord, 0x0b, 0x13);
                                str_id = new String(device_id);
                            }

                            String str_id_old = "";
                            // Older layout: the 8-byte ID starts at 0x09 and needs only 17 bytes,
                            // with no company code.
                            if(scanRecord.length >= 0x11) {
                                byte[] device_id_old = Arrays.copyOfRange(scanRecord, 0x09, 0x11);
                                str_id_old = new String(device_id_old);
                            }

                            // A device is accepted if the newer layout matches both the code and
                            // the ID, or if the older layout matches the ID whatever the code is.
                            if((company_code == 0xb203 && "XENA-XX6".equals(str_id)) || "XENA-XX6".equals(str_id_old)) {
                                temp_scanned_records.put(device.getAddress(), scanRecord);
                                // The record is refreshed on every advertisement, but the device
                                // is added to the list only once.
                                if (!temp_scanned_devices.contains(device))
                                    temp_scanned_devices.add(device);
                            }
                        }
                    });
                }
            };

    /**
     * The disable path stops the radio scan only; it leaves the button and spinner as they are,
     * unlike setStopScanning.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // When checkPermission fails, nothing starts here. The result for
            // FLAG_REQUEST_PERMISSION can start the scan later.
            if(checkPermission()) {
                startBleScan();
            }
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void startBleScan() {
        // When the activity is not visible nothing starts and no timer is armed.
        if(MyApplication.isActivityVisible()==true) {
            temp_scanned_devices.clear();
            temp_scanned_records.clear();
            // timerRun ends the scan after SCAN_PERIOD ms and decides where to go from what was
            // collected.
            mHandler.postDelayed(timerRun, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    private final Runnable timerRun = new Runnable() {
        public void run() {
            // On the success paths the next activity starts without the spinner and button being
            // reset here; only the empty case calls setStopScanning.
            connectActivity.this.scanLeDevice(false);
            boolean isSearchedNewXenaDevice = false;
            if(temp_scanned_devices.size() > 0){
                // Stops at the first scanned address that is not saved, by setting i to the size;
                // the inner loop breaks the same way on a match. Example: scanned [A, B] and saved
                // [A]: A matches, B does not, so linkActivity opens.
                for(int i = 0; i < temp_scanned_devices.size(); i++) {
                    boolean isSame = false;
                    BluetoothDevice temp_device = temp_scanned_devices.get(i);
                    String temp_str = temp_device.getAddress();
                    for (int j = 0; j < alarm_array.size(); j++) {
                        if (alarm_array.get(j).get_address().equals(temp_str)){
                            isSame = true;
                            j = alarm_array.size();
                        }
                    }

                    if(!isSame){
                        isSearchedNewXenaDevice = true;
                        i = temp_scanned_devices.size();
                    }
                }

                if(isSearchedNewXenaDevice){
                    Intent intent = new Intent(connectActivity.this, linkActivity.class);
                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent(connectActivity.this, deviceActivity.class);
                    startActivity(intent);
                }

            }
            else{
                connectActivity.this.setStopScanning();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "Device not found...", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        AddLayout();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finish();
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            finish();
            return;
        }

        // Starts the BLE service through the application when none is running, so
        // getmBluetoothLeService can find it later.
        if(MyApplication.getBluetoothService() == null) {
            MyApplication.getInstance().startService();
        }
    }

    private void AddLayout(){
        TextView txt_connect_header = (TextView) findViewById(R.id.txt_connect_header);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Oxygen-Bold.ttf");
        txt_connect_header.setTypeface(tf);

        img_spinner = (ImageView) findViewById(R.id.img_spinner);
        img_spinner.setDrawingCacheEnabled(true);
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
        LinearInterpolator lir = new LinearInterpolator();
        anim.setInterpolator(lir);
        img_spinner.startAnimation(anim);

        btn_link = (Button) findViewById(R.id.btn_link);
        // Stays disabled while a scan is pending; setStopScanning enables it again.
        btn_link.setEnabled(false);

        btn_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap disables the button, resets the spinner image and restarts its animation
                // before scanning, so the UI shows the scanning state even while permission is
                // still being asked for.
                btn_link.setEnabled(false);
                img_spinner.setImageResource(R.drawable.img_spinner_blue1);
                img_spinner.startAnimation(anim);
                scanLeDevice(true);
            }
        });

        setUpVersionText();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded on every start so timerRun compares against the latest saved devices.
        alarm_array = UserProfile.getDeviceArray();

        // Removing callbacks before replacing the handler drops any timer or auto-scan still
        // pending from a previous start.
        if(mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        mHandler = new Handler();
        if(mHandler3 != null)
            mHandler3.removeCallbacksAndMessages(null);
        mHandler3 = new Handler();
        // Auto-scans 1.5 s after start, but only if Bluetooth is already on. Otherwise the scan
        // can start from onActivityResult with REQUEST_ENABLE_BT and RESULT_OK.
        mHandler3.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mBluetoothAdapter.isEnabled() == true)
                    scanLeDevice(true);
            }
        }, 1500);


        // Update the UI text
        TextView txt_connect_header = (TextView) findViewById(R.id.txt_connect_header);
        TextView lab_connect_tap_to_link = (TextView) findViewById(R.id.lab_connect_tap_to_link);
        txt_connect_header.setText(R.string.xena_link);
        lab_connect_tap_to_link.setText(R.string.tap_to_link);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan, resets the UI, and cancels both the pending auto-scan and the scan
        // timer, so nothing fires while paused.
        setStopScanning();
        mHandler3.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops results from an earlier scan so they cannot reach timerRun.
        temp_scanned_devices.clear();
        temp_scanned_records.clear();

        if (!mBluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for REQUEST_ENABLE_BT starts a scan; any other result leaves the screen
        // idle.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ENABLE_BT:
                    scanLeDevice(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Restores the idle state: stops the radio scan, enables the link button and shows the still
     * spinner image. It is called when nothing is found, on pause, and on permission denial.
     */
    private void setStopScanning(){
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);

        btn_link.setEnabled(true);
        img_spinner.clearAnimation();
        img_spinner.setImageResource(R.drawable.img_spinner1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == FLAG_REQUEST_PERMISSION) {
            // Both coarse and fine location must be granted; the scan then starts after 1 s on
            // mHandler, so a pause within that second cancels it.
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startBleScan();
                    }
                }, 1000);
            } else {
                Toast.makeText(getApplicationContext(), "Location permission is required for bluetooth scanning. Please grant the permission in the setting page", Toast.LENGTH_LONG).show();
                setStopScanning();
            }
        }
    }

}
