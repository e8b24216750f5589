/*
 * Holds process-wide static state shared by all screens: the visible flag, the resumed activity,
 * the bound BluetoothLeService, and a handler-driven checker. MyActivity.onPause starts the
 * checker and MyActivity.onResume stops it. If the app stays in the background, the checker
 * disconnects Bluetooth and closes the task. startService starts and binds the service, and the
 * connection callback stores it for getBluetoothService, which MyActivity's BLE helpers call.
 */
package com.raldalio.xenablelock2;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import com.raldalio.xenablelock2.bleprofile.BluetoothLeService;

import java.util.concurrent.Executors;

public class MyApplication extends Application {

    private static MyApplication sInstance;

    /**
     * Set by MyActivity.onResume and read by the checker when closing the app.
     */
    public static MyActivity active_activity = null;
    public static boolean should_check = false;
    private static Handler check_handler = new Handler();
    /**
     * Set by the first check that finds no visible screen, and cleared by a check that finds one.
     */
    private static boolean kill_flag = false;

    public static boolean ISDEBUG = false;

    private static BluetoothLeService mBluetoothLeService;

    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    // Disconnects and closes the app when it stays in the background for two consecutive checks
    static Runnable checking = new Runnable(){
        @Override
        public void run(){
            // Once should_check is false the runnable does not repost itself, which ends the loop.
            if(should_check == true){
                if(!activityVisible){
                    if (! kill_flag){
                        Log.d("kin8", "Kill flagged");
                        // Example, starting with kill_flag false: a pause at 0 ms posts a check
                        // for 500 ms. That check finds no visible screen, sets the flag and
                        // reposts. At 1000 ms the second check closes the app.
                        kill_flag = true;
                        check_handler.postDelayed(checking, 500);
                    }else{
                        Log.d("kin8", "Kill");
                        try{
                            if(mBluetoothLeService != null)
                                mBluetoothLeService.disconnect();
                            // finishAffinity finishes this screen and those below it in its task.
                            // A null active_activity throws here and is caught. No further check
                            // is posted either way.
                            active_activity.finishAffinity();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }else{
                    // A visible screen resets the flag, so the two invisible checks must be
                    // consecutive.
                    kill_flag = false;
                    check_handler.postDelayed(checking, 500);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above, non-SDK API use is reported to a listener on a single-thread
            // executor, and that listener does nothing with it.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectNonSdkApiUsage()
                    .penaltyListener(Executors.newSingleThreadExecutor(), v -> {
                        // Ignore violations
                    })
                    .build());
        }
    }

    public static MyApplication getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }

    public static BluetoothLeService getBluetoothService(){
        return mBluetoothLeService;
    }

    public static void startBackgroundChecker(){
        should_check = true;
        // Removing first keeps only one pending check, so repeated pauses do not start parallel
        // loops.
        check_handler.removeCallbacks(checking);
        check_handler.postDelayed(checking, 500);
    }

    public static void stopBackgroundChecker(){
        should_check = false;
        check_handler.removeCallbacks(checking);
    }


    public void startService(){
        Log.d("TAG", "bindService");
        startService(new Intent(getApplicationContext(), BluetoothLeService.class));
        // startService keeps the service running apart from this binding. BIND_AUTO_CREATE creates
        // it if it is not already running.
        bindService(new Intent(getApplicationContext(),BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    private static final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d("TAG", "onServiceConnected");
            // The reference is kept even when initialize fails, in which case only an error is
            // logged.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!mBluetoothLeService.initialize()) {
                Log.e("TAG", "Unable to initialize Bluetooth");
            } else {
                Log.d("TAG", "initalize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, getBluetoothService returns null, and MyActivity's read and write
            // helpers catch the resulting exception.
            mBluetoothLeService = null;
            Log.d("TAG", "bluetooth service disconnected");
        }
    };

}
