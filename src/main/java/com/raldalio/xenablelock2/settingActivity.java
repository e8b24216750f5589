/*
 * Shows the advanced settings screen and turns each button press into an action: opening another
 * screen, an email chooser, a browser page or a confirmation dialog, or finishing the activity.
 * onCreate binds the views, and every button gets a string tag and the one shared click listener,
 * which picks the action by comparing that tag. onStart then fills the labels from string
 * resources. While the activity is resumed, a receiver registered in onResume and removed in
 * onPause passes a disconnect broadcast to bluetoothDisconnected. The restore dialog writes a
 * two-byte command through sendBLEData and sets a static flag on deviceActivity.
 */
package com.raldalio.xenablelock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

public class settingActivity extends BluetoothParentActivity {

    /**
     * The click listener matches these values with equals, so each tag must stay distinct. The
     * troubleshooting button carries TAG_SUPPORT and opens the email chooser.
     */
    private final String TAG_DEVICE_PROFILE = "0";
    private final String TAG_TIMING = "1";
    private final String TAG_SELFTEST = "2";
    private final String TAG_LANGUAGE = "3";
    private final String TAG_RESTORE = "4";
    private final String TAG_SUPPORT = "5";
    private final String TAG_TERMS = "6";
    private final String TAG_BACK = "7";
    private final String TAG_FIRMWARE = "8";

    TextView txt_setting_header;
    TextView txt_setting_device_profile;
    TextView txt_setting_timing;
    TextView txt_setting_selftest;
    TextView txt_setting_language;
    TextView txt_setting_restore;
    TextView txt_setting_troubleshootting;
    TextView txt_setting_tandcon;
    TextView txt_firmware_update;
    TextView txt_setting_device;
    TextView txt_setting_support;

    Button btn_setting_device_profile;
    Button btn_setting_timing;
    Button btn_setting_selftest;
    Button btn_setting_language;
    Button btn_setting_restore;
    Button btn_setting_troubleshootting;
    Button btn_setting_tandcon;
    Button btn_firmware_update;
    Button btn_setting_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // AddLayout and AddTypeface must run after setContentView, because findViewById searches
        // the layout that was just set and would find no views before it.
        AddLayout();
        AddTypeface();
    }

    /**
     * Looks up each button, gives it a tag and attaches btnSendCommand. The firmware button is
     * wired the same way after the others.
     */
    private void AddLayout() {
        btn_setting_device_profile = (Button) findViewById(R.id.btn_setting_device_profile);
        btn_setting_timing = (Button) findViewById(R.id.btn_setting_timing);
        btn_setting_selftest = (Button) findViewById(R.id.btn_setting_selftest);
        btn_setting_language = (Button) findViewById(R.id.btn_setting_language);
        btn_setting_restore = (Button) findViewById(R.id.btn_setting_restore);
        btn_setting_troubleshootting = (Button) findViewById(R.id.btn_setting_troubleshootting);
        btn_setting_tandcon = (Button) findViewById(R.id.btn_setting_tandcon);
        btn_setting_back = (Button) findViewById(R.id.btn_setting_back);

        // Any button that uses btnSendCommand needs a tag set here, because onClick calls equals
        // on the result of v.getTag().
        btn_setting_device_profile.setTag(TAG_DEVICE_PROFILE);
        btn_setting_timing.setTag(TAG_TIMING);
        btn_setting_selftest.setTag(TAG_SELFTEST);
        btn_setting_language.setTag(TAG_LANGUAGE);
        btn_setting_restore.setTag(TAG_RESTORE);
        btn_setting_troubleshootting.setTag(TAG_SUPPORT);
        btn_setting_tandcon.setTag(TAG_TERMS);
        btn_setting_back.setTag(TAG_BACK);

        btn_setting_device_profile.setOnClickListener(btnSendCommand);
        btn_setting_timing.setOnClickListener(btnSendCommand);
        btn_setting_selftest.setOnClickListener(btnSendCommand);
        btn_setting_language.setOnClickListener(btnSendCommand);
        btn_setting_restore.setOnClickListener(btnSendCommand);
        btn_setting_troubleshootting.setOnClickListener(btnSendCommand);
        btn_setting_tandcon.setOnClickListener(btnSendCommand);
        btn_setting_back.setOnClickListener(btnSendCommand);

        btn_firmware_update = (Button) findViewById(R.id.btn_setting_firmware);
        btn_firmware_update.setTag(TAG_FIRMWARE);
        btn_firmware_update.setOnClickListener(btnSendCommand);
    }

    /**
     * Binds the labels and applies one bold font, loaded once from the app assets and shared by
     * all nine labels.
     */
    private void AddTypeface() {
        txt_setting_header = (TextView) findViewById(R.id.txt_setting_header);
        txt_setting_device_profile = (TextView) findViewById(R.id.txt_setting_device_profile);
        txt_setting_selftest = (TextView) findViewById(R.id.txt_setting_selftest);
        txt_setting_language = (TextView) findViewById(R.id.txt_setting_language);
        txt_setting_restore = (TextView) findViewById(R.id.txt_setting_restore);
        txt_setting_troubleshootting = (TextView) findViewById(R.id.txt_setting_troubleshootting);
        txt_setting_tandcon = (TextView) findViewById(R.id.txt_setting_tandcon);
        txt_setting_device = (TextView) findViewById(R.id.txt_setting_device);
        txt_setting_support = (TextView) findViewById(R.id.txt_setting_support);

        // createFromAsset throws if the font file is missing, so that file must ship in the assets
        // folder.
        Typeface tf_bold = Typeface.createFromAsset(getAssets(), "Oxygen-Bold.ttf");

        txt_setting_header.setTypeface(tf_bold);
        txt_setting_device_profile.setTypeface(tf_bold);
        txt_setting_selftest.setTypeface(tf_bold);
        txt_setting_language.setTypeface(tf_bold);
        txt_setting_restore.setTypeface(tf_bold);
        txt_setting_troubleshootting.setTypeface(tf_bold);
        txt_setting_tandcon.setTypeface(tf_bold);
        txt_setting_device.setTypeface(tf_bold);
        txt_setting_support.setTypeface(tf_bold);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The texts are set in onStart, not onCreate, so that each return to this screen, for
        // example from langActivity, reads them again from the resources.
        txt_setting_header.setText(R.string.advance_settings);
        txt_setting_device_profile.setText(R.string.device_profile);
        txt_setting_selftest.setText(R.string.self_test);
        txt_setting_language.setText(R.string.LANGUAGE);
        txt_setting_restore.setText(R.string.factory_restore);
        txt_setting_troubleshootting.setText(R.string.trouble_shooting);
        txt_setting_tandcon.setText(R.string.termsncondition);
        txt_setting_device.setText(R.string.DEVICE);
        txt_setting_support.setText(R.string.email_support);

        // A Portuguese default locale gets a 20sp header instead of 22sp; the one-argument
        // setTextSize is in scaled pixels.
        if (Locale.getDefault().getLanguage().equals("pt"))
            txt_setting_header.setTextSize(20);
        else
            txt_setting_header.setTextSize(22);
    }

    /**
     * Holds only the disconnect action, which is also the only action mGattUpdateReceiver checks
     * for.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Compares the view's tag with each constant in turn. A tag that matches none of them does
     * nothing.
     */
    private View.OnClickListener btnSendCommand = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getTag().equals(TAG_DEVICE_PROFILE)) {
                Intent intent = new Intent(settingActivity.this, profileActivity.class);
                startActivity(intent);

            } else if (v.getTag().equals(TAG_TIMING)) {
                Intent intent = new Intent(settingActivity.this, timingActivity.class);
                startActivity(intent);


            } else if (v.getTag().equals(TAG_SELFTEST)) {
                Intent intent = new Intent(settingActivity.this, selftestActivity.class);
                startActivity(intent);

            } else if (v.getTag().equals(TAG_LANGUAGE)) {
                Intent intent = new Intent(settingActivity.this, langActivity.class);
                startActivity(intent);

            } else if (v.getTag().equals(TAG_RESTORE)) {
                // Restore does not run here; it waits for the user to confirm in the dialog.
                showRestoreAlert();

            } else if (v.getTag().equals(TAG_SUPPORT)) {
                // The background checker is stopped while the mail app is in front, and
                // requestingPermission keeps onPause and onStop from starting it. onResume
                // clears the flag and starts the checker again on return.
                MyApplication.stopBackgroundChecker();
                requestingPermission = true;
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("vnd.android.cursor.dir/email");
                String to[] = {"support@vendor.example"};
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
                // The chooser lets the user pick a mail app for ACTION_SEND, and the recipient is
                // passed as a one-element EXTRA_EMAIL array.
                startActivity(Intent.createChooser(emailIntent, "Send Email"));

            } else if (v.getTag().equals(TAG_TERMS)) {
                String url = "https://www.vendor.example/app-privacy-policy/";
                // ACTION_VIEW with an https Uri hands the page to whatever browser the system
                // resolves.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);

            } else if (v.getTag().equals(TAG_BACK)) {
                // This on-screen button is the way to leave the screen, because onBackPressed
                // ignores the system back key.
                finish();

            } else if (v.getTag().equals(TAG_FIRMWARE)) {

                Intent intent = new Intent(settingActivity.this, updateActivity.class);
                startActivity(intent);
            }
        }

    };

    /**
     * Builds a yes/no dialog that the back key or an outside tap cannot dismiss, and stores it in
     * the inherited alertDialog field. Only the positive button sends a command.
     */
    private void showRestoreAlert() {
        alertDialog = new AlertDialog.Builder(settingActivity.this)
                .setTitle(R.string.sure_want_torestore)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    // sends the factory restore command to the device
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The command is two bytes. The cast keeps the low eight bits, so 192 is
                        // stored as the signed byte -64.
                        byte[] writeValue = new byte[2];
                        writeValue[0] = (byte) 192;
                        writeValue[1] = (byte) 0;

                        sendBLEData(writeValue, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff5-0000-1000-8000-00805f9b34fb");
                        deviceActivity.isRestore = true;

                    }
                })

                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // An empty handler still closes the dialog, since AlertDialog buttons dismiss
                    // it by default.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })

                .show();
    }

    /**
     * Only receives between onResume and onPause. A disconnect broadcast is passed to
     * bluetoothDisconnected from the parent class.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Calling equals on the constant keeps a null action from throwing.
            if ("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED".equals(action)) {
                bluetoothDisconnected();
            }
        }
    };



    /**
     * Left empty so the system back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestingPermission = false;
        MyApplication.startBackgroundChecker();
        // Registering here and unregistering in onPause keeps the calls paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also runs when this activity opens one of its own screens, so the checker is started in
        // that case as well.
        if (!requestingPermission) {
            MyApplication.startBackgroundChecker();
        }
    }
}
