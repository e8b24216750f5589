/*
 * Base activity for the app's screens. Its lifecycle methods update MyApplication's shared visible
 * flag, active_activity and background checker. It owns a Handler and a single alertDialog, both
 * cleaned up in onDestroy. It also offers helpers for BLE reads and writes through the
 * application's bound service, for switching locale, for the version label, and for requesting
 * location permission or Bluetooth enabling. requestingPermission links these request helpers to
 * onPause.
 */
package com.raldalio.xenablelock2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Locale;

public class MyActivity extends AppCompatActivity {

    /**
     * All callbacks posted to this handler are removed in onDestroy, so delayed work never runs on
     * a destroyed screen.
     */
    protected Handler activityHandler;
    protected static final long SCAN_PERIOD = 15000;
    protected static final long CONNECT_PERIOD = 20000;
    protected static final long AUTO_DISCONNECT_DELAY = 20000;
    protected static final int REQUEST_CONNECT_DEVICE = 1;
    protected static final int REQUEST_ENABLE_BT = 2;
    protected static final int FLAG_REQUEST_PERMISSION = 1337;

    /**
     * True while a system permission or Bluetooth-enable dialog, or the support mail app, is open.
     * The pause that this causes then skips the background checker, so the app is not closed while
     * the user answers.
     */
    protected boolean requestingPermission;

    // Alert dialog
    protected AlertDialog alertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Android 5 and above, let the app draw the system bar backgrounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        activityHandler = new Handler();

        requestingPermission = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set to current active activity
        MyApplication.activityResumed();
        // The screen just resumed becomes the target for BluetoothParentActivity's dialog check
        // and for finishAffinity in the background checker.
        MyApplication.active_activity = this;
        // Disable any running tasks
        MyApplication.stopBackgroundChecker();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
        // When one screen pauses and another resumes within the checker's 500 ms delay, the new
        // onResume cancels the check. Dialogs opened by the request helpers skip the check
        // entirely.
        if(!requestingPermission) {
            MyApplication.startBackgroundChecker();
        }
    }


    @Override
    protected void onDestroy() {
        // Dismissing the dialog before super.onDestroy keeps it from outliving its window.
        dismissDialog();
        // A null token removes every pending callback and message on this handler.
        activityHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    //use this method to send data for once
    protected void sendBLEData(byte[] data,String serviceUUID,String charaUUID){
        try{
            // Any exception is caught and dropped, including the NullPointerException when no
            // service is bound. In that case nothing is written and the caller is not told.
            BluetoothGattCharacteristic char_write = MyApplication.getBluetoothService().getCharacteristic(serviceUUID, charaUUID);
            char_write.setValue(data);
            MyApplication.getBluetoothService().writeCharacteristic(char_write);
        }catch(Exception e){
        }
    }

    protected void readBLEData(String serviceUUID,String charaUUID){
        try{
            // Failures are dropped the same way as in sendBLEData. Only the read request is issued
            // here.
            BluetoothGattCharacteristic char_selftest = MyApplication.getBluetoothService().getCharacteristic(serviceUUID, charaUUID);
            MyApplication.getBluetoothService().readCharacteristic(char_selftest);
        }catch(Exception e){
        }
    }


    protected void dismissDialog(){
        try{
            if(alertDialog != null){
                alertDialog.dismiss();
                // Cleared so that later calls, such as the one in onDestroy, do nothing.
                alertDialog = null;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateLocale(Locale locale){
        // This also changes what Locale.getDefault returns elsewhere, such as in LinkListAdapter's
        // button sizing.
        Locale.setDefault(locale);

        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        // Only resources loaded after this call use the new locale. Views that are already
        // inflated keep their text.
        res.updateConfiguration(config, getResources().getDisplayMetrics());
    }

    // Display version text
    protected void setUpVersionText(){
        Typeface tf = Typeface.createFromAsset(getAssets(), "Oxygen-Bold.ttf");
        TextView lab_main_ver = (TextView) findViewById(R.id.lab_main_ver);
        // Returns early for layouts without the version label.
        if(lab_main_ver == null)
            return;
        lab_main_ver.setTypeface(tf);

        try {
            // If the package lookup throws, the label keeps its layout text.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            lab_main_ver.setText("Ver "+versionName);
        }catch(Exception e){
        }
    }



    protected boolean checkPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both location permissions are needed. Missing either one requests both.
            if(!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
                requestingPermission = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, FLAG_REQUEST_PERMISSION);
                // false means a request is now pending. The answer arrives in
                // onRequestPermissionsResult, so the caller has to act again after it.
                return false;
            }
        }
        return true;
    }

    public boolean hasPermission(String perm) {
        // checkSelfPermission is an Activity method added in API 23. checkPermission calls this
        // only inside its API 23 branch.
        return(PackageManager.PERMISSION_GRANTED == checkSelfPermission(perm));
    }

    protected void requestBluetoothEnable(){
        requestingPermission = true;
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The enable dialog has closed, whether it was accepted or refused, so the flag is cleared.
        if (requestCode == REQUEST_ENABLE_BT) {
            requestingPermission = false;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared for any request code, since only one request is pending at a time through these
        // helpers.
        requestingPermission = false;
    }
}
