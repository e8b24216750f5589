/*
 * Runs the device self-test over BLE and shows a tick or an error icon for each result it
 * receives. About 400 ms after creation it enables notifications on characteristic fff8. Pressing
 * Run test hides earlier results under a gray overlay and writes B0 00 to fff5. SELFTEST
 * broadcasts with first byte 0xB0 then fill in the icons. A second byte of 0xB0 sets the
 * shock-sensor icon, and any other second byte sets the movement icon, reveals all icons and
 * removes the overlay. The receiver is registered in onResume and unregistered in onPause, so
 * results arriving while paused are not shown.
 */
package com.raldalio.xenablelock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class selftestActivity extends BluetoothParentActivity {

    Button btn_selftest_selftest, btn_selftest_back;
    ImageView img_selftest_sirnvol_result, img_selftest_sen_result, img_selftest_movement_result;
    /**
     * Covers the screen while a test runs; it is hidden again only when the final result message
     * arrives.
     */
    RelativeLayout selftest_gray_view;
    /**
     * The two buttons share btnSendSelftest, and these tags are how it tells them apart.
     */
    private final String TAG_TEST = "0";
    private final String TAG_BACK = "1";


    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("SELFTEST");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selftest);
        AddLayout();
        AddTypeface();

        // Notifications on fff8 are turned on through the application-wide Bluetooth service 400
        // ms after creation, not at once.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyApplication.getBluetoothService().setCharacteristicNotification("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff8-0000-1000-8000-00805f9b34fb", true);
                }
        }, 400);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void AddLayout() {
        btn_selftest_selftest = (Button) findViewById(R.id.btn_selftest_selftest);
        btn_selftest_back = (Button) findViewById(R.id.btn_selftest_back);
        btn_selftest_selftest.setTag(TAG_TEST);
        btn_selftest_back.setTag(TAG_BACK);
        btn_selftest_selftest.setOnClickListener(btnSendSelftest);
        btn_selftest_back.setOnClickListener(btnSendSelftest);

        img_selftest_sirnvol_result = (ImageView) findViewById(R.id.img_selftest_sirnvol_result);
        img_selftest_sen_result = (ImageView) findViewById(R.id.img_selftest_sen_result);
        img_selftest_movement_result = (ImageView) findViewById(R.id.img_selftest_movement_result);

        // All result icons and the overlay start hidden, so nothing is shown before the first test
        // completes.
        img_selftest_sirnvol_result.setVisibility(View.INVISIBLE);
        img_selftest_sen_result.setVisibility(View.INVISIBLE);
        img_selftest_movement_result.setVisibility(View.INVISIBLE);

        selftest_gray_view = (RelativeLayout) findViewById(R.id.selftest_gray_view);
        selftest_gray_view.setVisibility(View.INVISIBLE);

    }
    private void AddTypeface() {
        TextView txt_selftest_header = (TextView) findViewById(R.id.txt_selftest_header);
        TextView lab_st_vol = (TextView) findViewById(R.id.lab_st_vol);
        TextView lab_st_sen = (TextView) findViewById(R.id.lab_st_sen);
        TextView lab_st_movement = (TextView) findViewById(R.id.lab_st_movement);

        Typeface tf_bold = Typeface.createFromAsset(getAssets() , "Oxygen-Bold.ttf");
        btn_selftest_selftest.setTypeface(tf_bold);
        txt_selftest_header.setTypeface(tf_bold);
        lab_st_vol.setTypeface(tf_bold);
        lab_st_sen.setTypeface(tf_bold);
        lab_st_movement.setTypeface(tf_bold);

        txt_selftest_header.setText(R.string.self_test);
        lab_st_vol.setText(R.string.siren_volume);
        lab_st_sen.setText(R.string.shock_sensor);
        lab_st_movement.setText(R.string.movement_sensor);
        btn_selftest_selftest.setText(R.string.run_test);

        String current_locale = Locale.getDefault().getLanguage();
        Log.d("selftest", "current_locale: " + current_locale);

        // The header is 19 for French and Spanish and 22 otherwise; label sizes run from 13–14 for
        // those two up to 20 for unlisted languages, and the button is 13 in every branch.
        if(current_locale.equals("fr")){
            txt_selftest_header.setTextSize(19);
            lab_st_vol.setTextSize(14);
            lab_st_sen.setTextSize(14);
            lab_st_movement.setTextSize(13);
            btn_selftest_selftest.setTextSize(13);
        } else if(current_locale.equals("es")){
            txt_selftest_header.setTextSize(19);
            lab_st_vol.setTextSize(14);
            lab_st_sen.setTextSize(14);
            lab_st_movement.setTextSize(13);
            btn_selftest_selftest.setTextSize(13);
        } else if(current_locale.equals("en")){
            txt_selftest_header.setTextSize(22);
            lab_st_vol.setTextSize(17);
            lab_st_sen.setTextSize(17);
            lab_st_movement.setTextSize(17);
            btn_selftest_selftest.setTextSize(13);
        } else if(current_locale.equals("in")){
            txt_selftest_header.setTextSize(22);
            lab_st_vol.setTextSize(17);
            lab_st_sen.setTextSize(17);
            lab_st_movement.setTextSize(17);
            btn_selftest_selftest.setTextSize(13);
        } else if(current_locale.equals("pl")){
            txt_selftest_header.setTextSize(22);
            lab_st_vol.setTextSize(16);
            lab_st_sen.setTextSize(16);
            lab_st_movement.setTextSize(16);
            btn_selftest_selftest.setTextSize(13);
        } else if(current_locale.equals("cs")){
            txt_selftest_header.setTextSize(22);
            lab_st_vol.setTextSize(17);
            lab_st_sen.setTextSize(17);
            lab_st_movement.setTextSize(17);
            btn_selftest_selftest.setTextSize(13);
        } else if(current_locale.equals("de")){
            txt_selftest_header.setTextSize(22);
            lab_st_vol.setTextSize(17);
            lab_st_sen.setTextSize(17);
            lab_st_movement.setTextSize(17);
            btn_selftest_selftest.setTextSize(13);
        } else if(current_locale.equals("pt")){
            txt_selftest_header.setTextSize(22);
            lab_st_vol.setTextSize(15);
            lab_st_sen.setTextSize(15);
            lab_st_movement.setTextSize(15);
            btn_selftest_selftest.setTextSize(13);
        }
         else {
            txt_selftest_header.setTextSize(22);
            lab_st_vol.setTextSize(20);
            lab_st_sen.setTextSize(20);
            lab_st_movement.setTextSize(20);
            btn_selftest_selftest.setTextSize(13);
        }



    }

    private View.OnClickListener btnSendSelftest = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String tag = (String) v.getTag();
            if(tag.equals(TAG_TEST)){
                // Pressing Run test again restarts the cycle, so the old icons stay hidden until
                // the new final result arrives.
                selftest_gray_view.setVisibility(View.VISIBLE);
                img_selftest_sirnvol_result.setVisibility(View.INVISIBLE);
                img_selftest_sen_result.setVisibility(View.INVISIBLE);
                img_selftest_movement_result.setVisibility(View.INVISIBLE);
                // send selftest
                byte[] byteData = new byte[]{ (byte) 0xB0, 0x00};
                sendBLEData(byteData, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff5-0000-1000-8000-00805f9b34fb");
            } else {
                finish();
            }
        }
    };

    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED".equals(action)) {
                bluetoothDisconnected();
            } else if ("SELFTEST".equals(action)) {
                byte[] data = intent.getExtras().getByteArray("SELFTEST");
                // Messages whose first byte is not 0xB0 are ignored; the third byte is the
                // outcome, where 0x01 shows a tick and any other value an error icon.
                if (data[0] == (byte) 0xB0) {
                    if (data[1] == (byte) 0xB0) {
                        if(data[2] == 0x01){
                            img_selftest_sen_result.setImageResource(R.drawable.img_tick);
                        } else {
                            img_selftest_sen_result.setImageResource(R.drawable.img_error);
                        }
                    } else {
                        // Any second byte other than 0xB0 counts as the final message: after
                        // setting the movement icon it makes all three icons visible and lifts the
                        // overlay.
                        if (data[2] == 0x01) {
                            img_selftest_movement_result.setImageResource(R.drawable.img_tick);
                        } else {
                            img_selftest_movement_result.setImageResource(R.drawable.img_error);
                        }
                        img_selftest_sirnvol_result.setVisibility(View.VISIBLE);
                        img_selftest_sen_result.setVisibility(View.VISIBLE);
                        img_selftest_movement_result.setVisibility(View.VISIBLE);
                        selftest_gray_view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        // Here the receiver is registered before super.onResume rather than after it; onPause
        // unregisters it after super.onPause.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }
}
