/*
 * Shows the connected lock's address and stored name, lets the user rename it, and lets the user
 * change its password over BLE; both changes are saved into the shared device list. The on-screen
 * back button writes a 0xAA-framed name to characteristic fff4 and updates the entry at
 * deviceActivity.int_device_index. It then saves the whole list and closes one second later. A
 * password change is a handshake. The current password goes to fff7, a read of fff7 is queued 200
 * ms later, and LOGIN broadcasts are dispatched on their first byte to the next dialog. temp_pw
 * carries the new password from the first entry dialog to the confirm dialog and to the final
 * save.
 */
package com.raldalio.xenablelock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.raldalio.xenablelock2.bleprofile.BluetoothLeService;
import com.raldalio.xenablelock2.device.alarmObject;
import com.raldalio.xenablelock2.device.bluetoothDevice;

import java.util.ArrayList;
import java.util.Locale;

public class profileActivity extends BluetoothParentActivity {

    TextView txt_profile_address;
    EditText edittxt_profile_name_device;
    Button btn_profile_pw;   // change password
    Button btn_profile_back;
    /**
     * Holds the new password from the first change dialog, which the second dialog compares
     * against and the 0x0c reply stores into the device entry; it starts empty, so a 0x0c reply
     * before any change stores an empty string.
     */
    String temp_pw = "";

    /**
     * Both buttons share one click listener, and these tag values are how it tells them apart;
     * they only need to differ from each other.
     */
    private final String TAG_PW = "0";
    private final String TAG_BACK = "1";


    /**
     * Only the disconnect and LOGIN actions reach mGattUpdateReceiver; onResume builds a fresh
     * filter each time it registers.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("LOGIN");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        AddLayout();
        AddTypeface();
    }

    private void AddLayout() {
        txt_profile_address = (TextView) findViewById(R.id.txt_profile_address);
        edittxt_profile_name_device = (EditText) findViewById(R.id.edittxt_profile_name_device);

        btn_profile_pw = (Button) findViewById(R.id.btn_profile_pw);
        btn_profile_pw.setTag(TAG_PW);
        btn_profile_pw.setOnClickListener(btnSendProfilePw);

        btn_profile_back = (Button) findViewById(R.id.btn_profile_back);
        btn_profile_back.setTag(TAG_BACK);
        btn_profile_back.setOnClickListener(btnSendProfilePw);
    }

    private void AddTypeface(){
        TextView txt_profile_header = (TextView) findViewById(R.id.txt_profile_header);
        TextView txt_profile_name_device = (TextView) findViewById(R.id.txt_profile_name_device);
        TextView txt_profile_serial_number = (TextView) findViewById(R.id.txt_profile_serial_number);

        Typeface tf_bold = Typeface.createFromAsset(getAssets() , "Oxygen-Bold.ttf");
        txt_profile_header.setTypeface(tf_bold);
        txt_profile_name_device.setTypeface(tf_bold);
        txt_profile_serial_number.setTypeface(tf_bold);
        edittxt_profile_name_device.setTypeface(tf_bold);
        txt_profile_address.setTypeface(tf_bold);
        btn_profile_pw.setTypeface(tf_bold);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TextView txt_profile_header = (TextView) findViewById(R.id.txt_profile_header);
        TextView txt_profile_name_device = (TextView) findViewById(R.id.txt_profile_name_device);

        TextView txt_profile_serial_number = (TextView) findViewById(R.id.txt_profile_serial_number);
        txt_profile_header.setText(R.string.device_profile);
        txt_profile_name_device.setText(R.string.name_your_name);
        txt_profile_serial_number.setText(R.string.xena_serial_number);

        btn_profile_pw.setText(R.string.change_password);
        // getLanguage returns a lowercase language code such as fr; French gets the smallest
        // button text, Portuguese a middle size, and any other language falls back to 16.
        String current_locale = Locale.getDefault().getLanguage();
        if(current_locale.equals("fr")){
            btn_profile_pw.setTextSize(12);
        } else if(current_locale.equals("pt")){
            btn_profile_pw.setTextSize(14);
        } else {
            btn_profile_pw.setTextSize(16);
        }

        // The address is filled only while a peripheral is connected; otherwise the view keeps its
        // layout text and onResume sends the user back to deviceActivity.
        if(BluetoothLeService.peripheral != null){
            txt_profile_address.setText(BluetoothLeService.peripheral.getDevice().getAddress());
        }

        if(deviceActivity.alarm_array != null) {
            // Only the upper bound of the shared index is checked; when it is past the end, the
            // name field keeps whatever it held.
            if(deviceActivity.int_device_index <= deviceActivity.alarm_array.size() - 1){
                String input = deviceActivity.alarm_array.get(deviceActivity.int_device_index).get_name();
                edittxt_profile_name_device.setText(input);
            }
        }

    }

    private View.OnClickListener btnSendProfilePw = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any tag other than TAG_PW, which here means the back button, takes the
            // save-name-and-close path.
            final String tag = (String) v.getTag();
            if(tag.equals(TAG_PW)){
                // send profile pw
                showVerifyAlert();
            } else {
                // save the edited device name and leave
                byte[] bytesData = new byte[20];
                // Frame layout is the 0xAA header, then at most 18 name bytes, then a 0xFF
                // terminator; every later byte stays zero from the array's initialisation.
                bytesData[0] = (byte) 0xAA;
                String editName = edittxt_profile_name_device.getText().toString();
                // A name longer than 18 characters keeps only its first 17. Whole characters are
                // then dropped from the end until it fits in 18 bytes; an 18-byte name puts the
                // 0xFF at index 19, the last slot of the 20-byte frame.
                if(editName.length() > 18){
                    editName = editName.substring(0, 17);
                }
                while(editName.getBytes().length > 18){
                    editName = editName.substring(0, editName.length() - 1);
                }
                byte[] bytes = editName.getBytes();
                for(int i = 0; i < bytes.length; i++){
                    bytesData[i+1] = bytes[i];
                }
                // Example: the name Lock gives AA 4C 6F 63 6B FF followed by 14 zero bytes, with
                // the terminator at index 5.
                bytesData[bytes.length + 1] = (byte)0xFF;
                // The name is written to characteristic fff4 of service fff0, while all password
                // traffic in this class uses fff7.
                sendBLEData(bytesData, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb");
                alarmObject temp_object = (alarmObject) deviceActivity.alarm_array.get(deviceActivity.int_device_index);
                // The stored entry takes the possibly shortened name, so the list matches what was
                // sent to the lock before it is persisted.
                temp_object.set_name(editName);
                deviceActivity.alarm_array.set(deviceActivity.int_device_index, temp_object);
                save_alarm_object(deviceActivity.alarm_array);

                // The activity stays open for one second after the frame is handed to sendBLEData,
                // then closes.
                final Handler mHandler1 = new Handler();
                mHandler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);


            }
        }
    };

    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED".equals(action)) {
                bluetoothDisconnected();
            } else if ("LOGIN".equals(action)) {
                byte[] data = intent.getExtras().getByteArray("LOGIN");
                // A LOGIN intent whose extras hold no LOGIN byte array is ignored.
                if(data == null){return;}
                System.out.println(String.format("%x", data[0]));
                // 0x0a opens the new-password dialogs, 0x0c saves temp_pw and reports success, and
                // 0x0b shows the incorrect-password alert; any other first byte does nothing.
                if(data[0] == (byte) 0x0a){         //first succ
                    changeFirstAlert();
                } else if(data[0] == (byte) 0x0c){
                    String address = deviceActivity.alarm_array.get(deviceActivity.int_device_index).get_address();
                    String name = deviceActivity.alarm_array.get(deviceActivity.int_device_index).get_name();
                    // The list entry is replaced by a new bluetoothDevice built from the old
                    // address and name plus temp_pw, and the list is then persisted.
                    bluetoothDevice temp_object = bluetoothDevice.createBluetoothDevice(address, temp_pw, name);
                    deviceActivity.alarm_array.set(deviceActivity.int_device_index, temp_object);
                    save_alarm_object(deviceActivity.alarm_array);
                    showSuccessAlert();
                } else if(data[0] == (byte) 0x0b){      //first init, not match with previous password
                    showUnmatchAlert();
                }
            }
        }
        };


    /**
     * Runs after both the verify write and the change write; the read of fff7 is queued on
     * activityHandler 200 ms later instead of running immediately.
     */
    private void delayReadLogin(){
        activityHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                readBLEData("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
            }
        }, 200);
    }


    private void changeFirstAlert(){
        final EditText input = new EditText(this);

        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});

        // The dialog cannot be cancelled, so only Done closes it; an empty entry is accepted and
        // simply compared in the confirm dialog.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle("Change Password")
                .setMessage("Password not more than 10 characters")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        temp_pw = input.getText().toString();
                        changeSecondAlert();
                    }
                }).show();
    }


    private void changeSecondAlert(){
        final EditText input = new EditText(this);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});

        alertDialog = new AlertDialog.Builder(this)
                .setTitle("Change Password")
                .setMessage("Input password again")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String temp_str = input.getText().toString();
                        // Only an exact match sends the change; on a mismatch nothing is written,
                        // and the user must press Change password and verify again.
                        if(temp_str.equals(temp_pw)){

                            byte[] b= temp_str.getBytes();           // b: the byte array
                            byte[] bytes= new byte[10];
                            // pad with 00 at the end
                            for (int k=0; k < 10; k++) {
                                // At most 10 bytes are copied, so an entry whose encoded form is
                                // longer is cut to its first 10 bytes; abc becomes 61 62 63
                                // followed by seven 00 bytes.
                                if(k < b.length){
                                    bytes[k] = b[k];
                                } else {
                                    bytes[k] = (byte) 0x00;
                                }
                            }
                            // The change frame is 11 bytes, 0xaa followed by the padded new
                            // password, while the verify frame in showVerifyAlert is the 10 padded
                            // bytes with no header.
                            byte[] bytesData = new byte[11];
                            bytesData[0] = (byte) 0xaa;
                            for(int i = 1; i < 11; i++){
                                bytesData[i] = bytes[i-1];
                            }
                            temp_pw = temp_str;
                            sendBLEData(bytesData, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
                            delayReadLogin();
                        } else {
                            showfailAlert();
                        }

                    }
                }).show();
    }


    private void showSuccessAlert(){
        alertDialog = new AlertDialog.Builder(this)
                .setTitle("Success! Password changed")
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    private void showfailAlert(){
        alertDialog = new AlertDialog.Builder(this)
                .setTitle("Passwords do not match")
                .setMessage("Please retry")
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    private void showUnmatchAlert(){
        alertDialog = new AlertDialog.Builder(this)
                .setTitle("Incorrect Password")
                .setMessage("Please retry")
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }


    private void showVerifyAlert(){
        final EditText input = new EditText(this);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});

        // The current password entered here is the first step; the lock's answer is handled in
        // mGattUpdateReceiver as 0x0a or 0x0b.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle("Enter Password")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String temp_str = input.getText().toString();

                        byte[] b= temp_str.getBytes();           // b: the byte array
                        byte[] bytes= new byte[10];
                        // pad with 00 at the end
                        for (int k=0; k < 10; k++) {
                            if(k < b.length){
                                bytes[k] = b[k];
                            } else {
                                bytes[k] = (byte) 0x00;
                            }
                        }
                        sendBLEData(bytes, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
                        delayReadLogin();
                    }
                }).show();
    }


    /**
     * Persists the whole list through UserProfile; it is called after a rename and after a
     * confirmed password change.
     */
    private void save_alarm_object(ArrayList<bluetoothDevice> temp_list){
        UserProfile.saveDeviceList(temp_list);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // With no connected peripheral it starts deviceActivity; FLAG_ACTIVITY_CLEAR_TOP removes
        // the activities above an existing deviceActivity instance instead of stacking a new one.
        if( BluetoothLeService.peripheral == null ){
            Intent main_intent = new Intent(profileActivity.this,deviceActivity.class);
            main_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main_intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay paired.
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * The system back action does nothing here, so the on-screen back button, which also saves the
     * name, is the way out of this screen.
     */
    @Override
    public void onBackPressed() {    //disable back button
    }
}
