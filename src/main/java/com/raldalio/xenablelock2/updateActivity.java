/*
 * Shows the firmware version stored for the lock at deviceActivity.int_device_index, with a back
 * button that finishes the activity.
 */
package com.raldalio.xenablelock2;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the firmware version saved for the selected lock. It is opened from the settings firmware
 * button.
 */
public class updateActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        AddLayout();
    }

    private void AddLayout() {
        TextView txt_update_firmware = (TextView) findViewById(R.id.txt_update_firmware);
        // The index must lie within alarm_array or get throws. The text comes from the saved
        // record, not from the connected lock.
        String firmware_ver = deviceActivity.alarm_array
                .get(deviceActivity.int_device_index).get_version();
        txt_update_firmware.setText(getString(R.string.firmware_ver) + " " + firmware_ver);

        Button btn_update_back = (Button) findViewById(R.id.btn_update_back);
        btn_update_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
