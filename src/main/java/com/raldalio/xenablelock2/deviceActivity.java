/*
 * Lists the saved lock devices in a grid and connects to the one the user taps, then opens
 * controlActivity once the lock accepts a password. A tap scans for the device's address and
 * connects when it appears. The lock's replies then arrive as LOGIN broadcasts, and their first
 * byte decides whether to send the stored password again, ask the user for one, or save and move
 * on. The Add/Remove dialog either scans for new devices or switches taps into delete mode. The
 * isHide flag, always applied through hideGrayBg, blocks the grid while work is in progress, and
 * timeout_runnable on timeout_handler closes the link when nothing completes. The static lists
 * alarm_array and temp_device_array are kept index-aligned, so a grid position addresses both.
 */
package com.raldalio.xenablelock2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.raldalio.xenablelock2.bleprofile.BluetoothLeService;
import com.raldalio.xenablelock2.device.bluetoothDevice;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Its public static fields belong to the class, not the instance, so their values outlive a
 * recreated activity and are reset in onCreate or onStart.
 */
public class deviceActivity extends MyActivity {
    /**
     * TAG_ISNORMAL and TAG_ISDELETE serve both as values of isDelete and as view tags on the OK
     * and delete buttons, and btnSendDeleteCommand compares tags against them by string value.
     */
    public static final String TAG_ISNORMAL = "2";
    public static final String TAG_ISDELETE = "1";
    /**
     * Number of times the stored password is resent after a 0x0b reply. With 2, retry_count goes
     * 2, 1, 0 over two resends, the next 0x0b asks the user and sets it to -1, and the one after
     * that closes the link.
     */
    public static final int RETRY_LIMIT = 2;
    /**
     * Names shown in the grid. The adapter holds this same list object, so it is cleared and
     * refilled in place and never replaced.
     */
    private static ArrayList<String> temp_device_array = new ArrayList<>();
    /**
     * Saved devices in the same order as temp_device_array. onStart replaces it with
     * UserProfile.getDeviceArray(), and every removal or replacement here is written back through
     * save_alarm_object.
     */
    public static ArrayList<bluetoothDevice> alarm_array = new ArrayList<>();
    /**
     * With TAG_ISNORMAL a grid tap connects. With TAG_ISDELETE a grid tap asks to remove the
     * device.
     */
    public static String isDelete = TAG_ISNORMAL;
    public static final String TAG_ISSCANNED = "1";
    public static final String TAG_ABSENT = "2";
    /**
     * Index into alarm_array of the device being connected, or -1 before any tap. The LOGIN
     * handler and saveAndGoNext read it.
     */
    static int temp_index = -1;
    /**
     * Set to temp_index just before controlActivity is started.
     */
    public static int int_device_index = 0;
    public static boolean isRestore = false;
    private ImageView img_device_gray_bg;
    private ProgressBar device_marker_progress;
    Button btn_device_back, btn_device_ok, btn_device_delete;
    /**
     * Given to the adapter together with temp_device_array, and cleared in onStart.
     */
    ArrayList<String> alarm_isSearched_array = new ArrayList<>();
    private DeviceListAdapter grid_DeviceAdapter;
    private GridView grid_DeviceView;
    private Context mContext;

    /**
     * Dialog ids for showSetDialog. TAG_SetPW and TAG_InputPW also arm the 20 second timeout there.
     */
    private final int
        TAG_SetPW = 0,
        TAG_InputPW = 1,
        TAG_IncorrectPW = 2,
        TAG_Success = 3,
        TAG_Add_Remove = 4,
        TAG_Tryagain = 5,
        TAG_ConnectionFail = 6,
        TAG_ScanFail = 7,
        TAG_ScanNoResult = 8;

    /**
     * Only set when MyApplication.ISDEBUG is false; every scan start and stop goes through it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Carries scanTimeout and the delayed scan start after a permission grant. It is replaced in
     * onStart, and onStart first clears whatever the old one still holds.
     */
    private Handler mHandler;
    /**
     * Carries timeout_runnable for the connection and password waits, plus the deferred
     * IncorrectPW dialog.
     */
    Handler timeout_handler = new Handler();

    /**
     * Tag of the back button, which returns to connectActivity.
     */
    private final String TAG_BACK = "3";
    /**
     * Password that was last sent, or that was read from the stored device. saveAndGoNext writes
     * it into the saved copy.
     */
    String temp_pw = "";
    String temp_name = "";
    String temp_address = "";
    /**
     * True means the progress overlay is hidden and the grid accepts taps. False means a scan, a
     * connection or a password exchange is in progress. Each change is followed by hideGrayBg.
     */
    private boolean isHide = true;

    /**
     * Address the scan is waiting for. It is null during an Add scan, and scanTimeout then decides
     * what happens.
     */
    private String targetMac;
    /**
     * Reset to RETRY_LIMIT on each grid tap.
     */
    int retry_count = RETRY_LIMIT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        // Emptied before AddLayout hands the list to a new adapter.
        temp_device_array.clear();
        // The views must be bound before initBluetooth, because initBluetooth may finish the
        // activity.
        AddLayout();
        initBluetooth();
    }

    /**
     * Handles all three buttons by tag. Delete opens the Add/Remove choice, back goes to
     * connectActivity, and the OK button (tag TAG_ISNORMAL) falls to the last branch, which leaves
     * delete mode and swaps the two buttons back.
     */
    private View.OnClickListener btnSendDeleteCommand = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getTag().equals(TAG_ISDELETE)) {
                showSetDialog(TAG_Add_Remove);
            } else if (v.getTag().equals(TAG_BACK)) {
                Intent intent = new Intent(deviceActivity.this, connectActivity.class);
                // CLEAR_TOP brings back an existing connectActivity in this task and removes the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                isDelete = TAG_ISNORMAL;
                btn_device_delete.setVisibility(View.VISIBLE);
                btn_device_ok.setVisibility(View.INVISIBLE);
            }
            // Saves and at once restores the grid's own state. The same pair follows each list or
            // mode change in this class.
            Parcelable state = grid_DeviceView.onSaveInstanceState();
            grid_DeviceView.onRestoreInstanceState(state);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts are handled only between onResume and onPause. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the pending timeout here keeps timeout_runnable from closing the link or
        // showing a dialog while the activity is in the background.
        timeout_handler.removeCallbacks(timeout_runnable);
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isHide = true;
        hideGrayBg();
        // Both lists are emptied in place, because the adapter keeps references to them.
        temp_device_array.clear();
        alarm_isSearched_array.clear();
        if (mHandler != null) {
            // Drops a scan timeout or delayed scan start queued before the activity stopped, and
            // stops the scan that timeout would have ended. A fresh Handler is then used.
            mHandler.removeCallbacksAndMessages(null);
            if (mScanning) scanLeDevice(false);
        }
        mHandler = new Handler();
        isDelete = TAG_ISNORMAL;

        // Copies names in list order, so grid position i shows alarm_array entry i.
        alarm_array = UserProfile.getDeviceArray();
        for (int i = 0; i < alarm_array.size(); i++) {
            String temp_str = alarm_array.get(i).get_name();
            temp_device_array.add(temp_str);
        }

        // Refreshes the grid after the refill.
        Parcelable state = grid_DeviceView.onSaveInstanceState();
        grid_DeviceView.onRestoreInstanceState(state);

        TextView txt_device_header = (TextView) findViewById(R.id.txt_device_header);
        TextView txt_device_stage = (TextView) findViewById(R.id.txt_device_stage);
        TextView txt_device_select_info = (TextView) findViewById(R.id.txt_device_select_info);

        txt_device_header.setText(R.string.connect_xena);
        txt_device_stage.setText(R.string.device_select_device);
        txt_device_select_info.setText(R.string.disc_lock);

        // The Polish locale gets smaller text: 20 and 17 instead of 22 and 20.
        String current_locale = Locale.getDefault().getLanguage();
        Log.d("selftest", "current_locale: " + current_locale);
        if (current_locale.equals("pl")) {
            txt_device_header.setTextSize(20);
            txt_device_select_info.setTextSize(17);
        } else {
            txt_device_header.setTextSize(22);
            txt_device_select_info.setTextSize(20);
        }
    }
    /**
     * Skipped entirely when MyApplication.ISDEBUG is true. Otherwise it finishes the activity when
     * there is no BLE feature or no adapter, and asks the application to start the service when
     * getBluetoothService returns null, since later taps call that service.
     */
    private void initBluetooth(){
        if(!MyApplication.ISDEBUG) {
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
            if (MyApplication.getBluetoothService() == null) {
                MyApplication.getInstance().startService();
            }
        }
    }


    /**
     * Binds the views, tags the buttons, creates the adapter over the two shared lists, and
     * installs the grid tap handler. It needs the progress bar and gray background to be found
     * before hideGrayBg runs, because hideGrayBg touches both.
     */
    private void AddLayout() {
        mContext = getApplicationContext();
        TextView txt_device_header = (TextView) findViewById(R.id.txt_device_header);
        TextView txt_device_select_info = (TextView) findViewById(R.id.txt_device_select_info);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Oxygen-Bold.ttf");
        txt_device_header.setTypeface(tf);
        txt_device_select_info.setTypeface(tf);
        btn_device_delete = (Button) findViewById(R.id.btn_device_delete);
        btn_device_delete.setTag(TAG_ISDELETE);//1
        btn_device_delete.setOnClickListener(btnSendDeleteCommand);

        btn_device_ok = (Button) findViewById(R.id.btn_device_ok);
        btn_device_ok.setTag(TAG_ISNORMAL);//2
        btn_device_ok.setOnClickListener(btnSendDeleteCommand);
        btn_device_ok.setVisibility(View.INVISIBLE);

        btn_device_back = (Button) findViewById(R.id.btn_device_back);
        btn_device_back.setTag(TAG_BACK);//3
        btn_device_back.setOnClickListener(btnSendDeleteCommand);

        grid_DeviceView = (GridView) findViewById(R.id.grid_DeviceView);

        // The adapter takes the list objects themselves, which is why later code changes them in
        // place.
        grid_DeviceAdapter = new DeviceListAdapter(this, R.layout.devicegridadapter, temp_device_array, alarm_isSearched_array);
        grid_DeviceView.setAdapter(grid_DeviceAdapter);
        grid_DeviceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
                // Taps are ignored while the overlay is shown (isHide false).
                if (!isHide)
                    return;
                if (isDelete.equals(TAG_ISNORMAL)) {
                    // Each tap gets a fresh retry budget and records which entry the LOGIN replies
                    // refer to.
                    retry_count = RETRY_LIMIT;
                    temp_index = position;
                    String temp_str = alarm_array.get(position).get_address();

                    // If a peripheral is already connected, the same address goes straight to
                    // saveAndGoNext with the stored password. A different address disconnects
                    // first and then scans.
                    if (BluetoothLeService.peripheral != null) {
                        // temp_pw is loaded only in this branch. Otherwise the 0x01 and 0x0b reply
                        // branches load it from alarm_array.
                        temp_pw = alarm_array.get(temp_index).get_pw();
                        if (BluetoothLeService.peripheral.getDevice().getAddress().equals(temp_str)) {
                            saveAndGoNext();
                            return;
                        } else {
                            MyApplication.getBluetoothService().disconnect();
                        }
                    }
                    Log.e("KIN9","KK1");
                    isHide = false;
                    hideGrayBg();
                    // With targetMac set, the scan callback connects as soon as this address shows
                    // up, and scanTimeout reports ScanFail if it never does.
                    targetMac = temp_str;
                    scanLeDevice(true);
                } else {
                    // In delete mode, a tap asks to remove that entry instead of connecting.
                    showDeleteAlert(position);
                }

            }
        });
        device_marker_progress = (ProgressBar) findViewById(R.id.device_marker_progress);
        img_device_gray_bg = (ImageView) findViewById(R.id.img_device_gray_bg);
        isHide = true;
        hideGrayBg();
        setUpVersionText();
    }

    /**
     * Non-cancelable confirmation. Yes removes the same position from both lists so they stay
     * aligned, disconnects when that device is the connected peripheral, persists the list, and
     * leaves delete mode once the list is empty. No only closes the dialog.
     */
    private void showDeleteAlert(final int position) {
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sure_to_remove)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The name is removed first. The device is still read from alarm_array at
                        // the same position before its own removal.
                        temp_device_array.remove(position);
                        if(BluetoothLeService.peripheral!=null){
                            bluetoothDevice device = alarm_array.get(position);
                            if(BluetoothLeService.peripheral.getDevice().getAddress().equals(device.get_address())){
                                BluetoothLeService.peripheral.disconnect();
                            }
                        }
                        alarm_array.remove(position);
                        save_alarm_object(alarm_array);
                        Parcelable state = grid_DeviceView.onSaveInstanceState();
                        grid_DeviceView.onRestoreInstanceState(state);
                        if (alarm_array.size() == 0) {
                            isDelete = TAG_ISNORMAL;
                            btn_device_delete.setVisibility(View.VISIBLE);
                            btn_device_ok.setVisibility(View.INVISIBLE);
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * The receiver below acts on the disconnect and LOGIN actions.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_CONNECTED");
        intentFilter.addAction("READ1");
        intentFilter.addAction("LOGIN");
        return intentFilter;
    }

    /**
     * A disconnect runs timeout_runnable at once. A LOGIN broadcast carries a byte array whose
     * first byte selects one step of the password exchange.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Removing before posting means a pending delayed timeout is replaced by one
                // immediate run, not run twice.
                timeout_handler.removeCallbacks(timeout_runnable);
                timeout_handler.post(timeout_runnable);
            } else if ("LOGIN".equals(action)) {
                final byte[] bytesData = intent.getByteArrayExtra("LOGIN");
                // A missing or empty payload is ignored.
                if (bytesData == null || bytesData.length == 0) {
                    return;
                }
                // 0x0a or 0x0c finishes the exchange through saveAndGoNext.
                if(bytesData[0] == 0x0a || bytesData[0] == 0x0c){
                    saveAndGoNext();
                } else if (bytesData[0] == 0x0b) {
                    if (retry_count > 0) {
                        retry_count--;
                        temp_pw = alarm_array.get(temp_index).get_pw();
                        // The stored password is sent at its own byte length, while the dialog
                        // paths pad to ten bytes.
                        byte[] bytes = temp_pw.getBytes();
                        sendBLEData(bytes, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
                        // The characteristic that was just written is read back 200 ms after the
                        // write.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                readBLEData("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
                            }
                        },200);
                    } else if (retry_count == 0) {
                        // Going to -1 sends the next 0x0b to the final branch.
                        retry_count--;
                        showSetDialog(TAG_InputPW);
                    } else {
                        MyApplication.getBluetoothService().close();
                        // Posted rather than called inline, so the dialog and overlay change run
                        // after onReceive returns.
                        timeout_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showSetDialog(TAG_IncorrectPW);
                                isHide = true;
                                hideGrayBg();
                            }
                        });
                    }
                } else if (bytesData[0] == 0x01) {
                    temp_pw = alarm_array.get(temp_index).get_pw();
                    byte[] bytes = temp_pw.getBytes();
                    sendBLEData(bytes, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readBLEData("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
                        }
                    }, 200);
                }else if (bytesData[0] == 0x00) {
                    Log.e("KIN9", "KK2");
                    isHide = false;
                    hideGrayBg();
                    showSetDialog(TAG_SetPW);
                }
            }
        }
    };
    /**
     * Closes the Bluetooth service link. If work was in progress, it restores the grid and shows
     * the timeout dialog. It runs after CONNECT_PERIOD from connectDevice or a password dialog, or
     * at once on a disconnect broadcast.
     */
    Runnable timeout_runnable = new Runnable() {
        @Override
        public void run() {
            MyApplication.getBluetoothService().close();
            if(!isHide){
                showSetDialog(TAG_Tryagain);
                isHide = true;
                hideGrayBg();
            }

        }
    };
    /**
     * Copies the stored device with the accepted password and its firmware version, records its
     * address and index under XENALockSP, replaces and persists the entry, then opens
     * controlActivity after 500 ms. The overlay stays up in between, so no second tap can start.
     */
    private void saveAndGoNext() {
        isHide = false;
        hideGrayBg();
        bluetoothDevice saved_object = alarm_array.get(temp_index);
        bluetoothDevice temp_object = bluetoothDevice.copyDevice(saved_object);
        temp_object.set_pw(temp_pw);
        temp_object.set_version(bluetoothDevice.getFirmwareVersion(saved_object));
        SharedPreferences sp = getSharedPreferences("XENALockSP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LastAddress", alarm_array.get(temp_index).get_address());
        editor.putInt("LastAddress_Index", temp_index);
        // commit writes synchronously, so the values are stored before the list is changed.
        editor.commit();
        alarm_array.set(temp_index, temp_object);
        save_alarm_object(alarm_array);
        // This local handler shadows the field, so the removeCallbacksAndMessages in onStart does
        // not cancel this navigation.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int_device_index = temp_index;
                goToControlActivity(mContext);
            }
        }, 500);
    }

    /**
     * Closes any open dialog and shows the one chosen by temp_id in the shared alertDialog field.
     * The password dialogs write the answer to the lock, and the other dialogs only inform the
     * user.
     */
    private void showSetDialog(final int temp_id) {
        // Any pending timeout is cancelled before a dialog is shown. A new 20 second one is armed
        // only for the two password dialogs (TAG_SetPW and TAG_InputPW), so the user has that
        // long to answer before timeout_runnable closes the link.
        timeout_handler.removeCallbacks(timeout_runnable);
        if(isFinishing())
            return;
        else if(temp_id == TAG_SetPW || temp_id == TAG_InputPW)
            timeout_handler.postDelayed(timeout_runnable, CONNECT_PERIOD);

        final EditText input = new EditText(this);
        // Caps input at 10 characters, matching the 10-byte block below. Only the first 10 bytes
        // of the encoding are copied.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        // Called before alertDialog is reassigned, so the previous dialog can still be closed.
        dismissDialog();
        if (temp_id == TAG_SetPW) {

            // Set-password dialog. Its Done button stays disabled while the field is empty.
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.input_password)
                    .setMessage(R.string.input_info)
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The user answered in time, so the pending timeout is dropped.
                            timeout_handler.removeCallbacks(timeout_runnable);
                            String temp_str = input.getText().toString();
                            // Password is sent as a fixed 10-byte block, zero-padded
                            byte[] b = temp_str.getBytes();
                            byte[] bytes = new byte[10];
                            // Example: "abc" gives its three bytes followed by seven zero bytes.
                            for (int k = 0; k < 10; k++) {
                                if (k < b.length)
                                    bytes[k] = b[k];
                                else
                                    bytes[k] = 0;
                            }
                            // Keeps the typed text, not the padded bytes. saveAndGoNext stores it.
                            temp_pw = temp_str;
                            sendBLEData(bytes, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    readBLEData("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
                                }
                            },200);
                            Log.e("KIN9","KK3");
                            // The overlay stays up while the lock's reply is awaited.
                            isHide = false;
                            hideGrayBg();
                        }
                    }).create();

            // The dialog buttons exist only once the dialog is shown, so Done is disabled in the
            // show listener and the watcher is added after show().
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            });

            alertDialog.show();
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (TextUtils.isEmpty(s)) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });
        } else if (temp_id == TAG_InputPW) {
            // Same send path as the set-password dialog, but without the empty check, so an empty
            // entry is sent as ten zero bytes.
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.enter_password)
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            timeout_handler.removeCallbacks(timeout_runnable);
                            String temp_str = input.getText().toString();
                            byte[] b = temp_str.getBytes();
                            byte[] bytes = new byte[10];
                            for (int k = 0; k < 10; k++) {
                                if (k < b.length)
                                    bytes[k] = b[k];
                                else
                                    bytes[k] = 0;
                            }
                            temp_pw = temp_str;
                            sendBLEData(bytes, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    readBLEData("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
                                }
                            },200);
                            Log.e("KIN9","KK4");
                            isHide = false;
                            hideGrayBg();
                        }
                    })
                    .show();
        } else if (temp_id == TAG_IncorrectPW) {
            // This dialog and the ones after it are informational. Their Retry button only closes
            // them, and the user taps a device again.
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.link_fail)
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
        } else if (temp_id == TAG_Add_Remove) {

            // Add disconnects and scans with targetMac null, so scanTimeout looks for devices not
            // yet saved. Remove switches to delete mode and shows OK in place of the delete
            // button.
            alertDialog = new AlertDialog.Builder(this)
                    .setNegativeButton(R.string.Add, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MyApplication.getBluetoothService().disconnect();
                            isHide = false;
                            hideGrayBg();
                            targetMac = null;
                            scanLeDevice(true);
                        }
                    })
                    .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            isDelete = TAG_ISDELETE;
                            btn_device_delete.setVisibility(View.INVISIBLE);
                            btn_device_ok.setVisibility(View.VISIBLE);
                            Parcelable state = grid_DeviceView.onSaveInstanceState();
                            grid_DeviceView.onRestoreInstanceState(state);
                        }
                    }).show();
        } else if (temp_id == TAG_Tryagain) {
            // Shown by timeout_runnable. Unlike the password dialogs, this one is cancelable.
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.timeout_fail)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
        } else if (temp_id == TAG_ConnectionFail) {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Connection Fail")
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
        } else if (temp_id == TAG_ScanFail) {
            // Shown by scanTimeout when the tapped device's address was not seen.
            alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.scan_fail_on_disc)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .show();
        } else if (temp_id == TAG_ScanNoResult) {
            // Shown when an Add scan found no device that is not already saved.
            alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.scan_fail)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .show();
        }
    }

    /**
     * Applies isHide. True hides the progress bar and gray background and enables the grid and
     * delete button. False shows them and blocks taps. The back and OK buttons are not changed.
     */
    private void hideGrayBg() {
        Log.e("KIN9", "YOO");
        if (isHide) {
            device_marker_progress.setVisibility(View.INVISIBLE);
            img_device_gray_bg.setVisibility(View.INVISIBLE);
            grid_DeviceView.setEnabled(true);
            grid_DeviceView.setClickable(true);
            btn_device_delete.setClickable(true);
        } else {
            device_marker_progress.setVisibility(View.VISIBLE);
            img_device_gray_bg.setVisibility(View.VISIBLE);
            grid_DeviceView.setEnabled(false);
            grid_DeviceView.setClickable(false);
            btn_device_delete.setClickable(false);
        }
    }

    /**
     * Persists the whole list through UserProfile.saveDeviceList.
     */
    private void save_alarm_object(ArrayList<bluetoothDevice> list) {
        UserProfile.saveDeviceList(list);
    }

    /**
     * Cancels the pending timeout before leaving. NEW_TASK is set because mContext is the
     * application context, and starting an activity from a non-activity context needs that flag.
     */
    public void goToControlActivity(Context mContext) {
        timeout_handler.removeCallbacks(timeout_runnable);
        Intent login = new Intent(mContext, controlActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(login);
    }

    /**
     * The empty body makes the system back action do nothing here. The back button navigates
     * instead.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("deviceActivity", "onDestroy");
    }

    /**
     * Ends a scan after SCAN_PERIOD and restores the grid. A targeted scan reports ScanFail. An
     * Add scan opens linkActivity for the first scanned device that UserProfile does not know, and
     * otherwise reports ScanNoResult.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (!isHide) {
                isHide = true;
                hideGrayBg();
            }
            if(targetMac!=null){
                showSetDialog(TAG_ScanFail);
            } else if(connectActivity.temp_scanned_devices.size()>0) {
                // temp_scanned_devices is never cleared in this class, so devices seen in earlier
                // scans are checked too.
                for (BluetoothDevice temp_device : connectActivity.temp_scanned_devices) {
                    String temp_str = temp_device.getAddress();
                    if (!UserProfile.checkDeviceExist(temp_str)) {
                        Intent intent = new Intent(deviceActivity.this, linkActivity.class);
                        startActivity(intent);
                        return;
                    }
                }
                showSetDialog(TAG_ScanNoResult);
            }else
                showSetDialog(TAG_ScanNoResult);
        }
    };
    /**
     * Starting needs checkPermission to return true. After a FLAG_REQUEST_PERMISSION request,
     * onRequestPermissionsResult starts the scan instead.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if(checkPermission()) {
                startBleScan();
            }
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread, so targetMac and the shared lists are only
                            // touched there. Unnamed devices and records whose type reads as
                            // DEVICE_UNKNOWN are skipped.
                            if (device.getName() == null)
                                return;
                            // Keeps the latest scan record per address and adds each device once.
                            // A match with targetMac ends the scan and connects.
                            int deviceType = bluetoothDevice.getDeviceType(scanRecord);
                            if (deviceType != bluetoothDevice.DEVICE_UNKNOWN) {
                                connectActivity.temp_scanned_records.put(device.getAddress(), scanRecord);
                                if (!connectActivity.temp_scanned_devices.contains(device)) {
                                    connectActivity.temp_scanned_devices.add(device);
                                }
                                if(targetMac!=null) {
                                    if (device.getAddress().equals(targetMac)) {
                                        // Stopping the scan and cancelling scanTimeout before
                                        // connecting keeps ScanFail from appearing after a
                                        // successful find.
                                        scanLeDevice(false);
                                        mHandler.removeCallbacks(scanTimeout);
                                        connectDevice(targetMac);
                                    }
                                }
                            }
                        }
                    });
                }
            };
    /**
     * True from startBleScan until a stop. onStart uses it to stop a scan whose timeout it has
     * just cancelled.
     */
    private boolean mScanning;

    /**
     * Does nothing unless MyApplication.isActivityVisible() is true. The timeout is queued before
     * startLeScan, so each started scan has its stop pending.
     */
    private void startBleScan(){
        if(MyApplication.isActivityVisible()) {
            mHandler.postDelayed(scanTimeout, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Arms timeout_runnable for CONNECT_PERIOD. It stays pending until showSetDialog or
     * goToControlActivity removes it, or a disconnect broadcast runs it early.
     */
    private void connectDevice(final String mac) {
        MyApplication.getBluetoothService().connect(mac);
        timeout_handler.postDelayed(timeout_runnable, CONNECT_PERIOD);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A REQUEST_ENABLE_BT request that returns RESULT_OK restarts the scan.
        if (resultCode == RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
            scanLeDevice(true);
        }
    }

    /**
     * If both location permissions are granted, the scan starts after 1000 ms on mHandler, so
     * onStart can still cancel it. Otherwise a toast explains the need, any scan is stopped, and
     * the grid is unblocked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == FLAG_REQUEST_PERMISSION){
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startBleScan();
                    }
                }, 1000);
            }else{
                Toast.makeText(getApplicationContext(),"Location permission is required for bluetooth scanning. Please grant the permission in the setting page", Toast.LENGTH_LONG).show();
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if (!isHide) {
                    isHide = true;
                    hideGrayBg();
                }
            }
        }
    }
}
