/*
 * Base for screens that use the Bluetooth link: when the link is lost it shows a non-cancelable
 * timeout dialog, but only if this screen is the one in front. The dialog's Retry button returns
 * to deviceActivity.
 */
package com.raldalio.xenablelock2;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

public class BluetoothParentActivity extends MyActivity {

    // Show connection timeout dialog
    protected void bluetoothDisconnected(){
        if(MyApplication.isActivityVisible()){
            // Both checks are needed because the visible flag is true while any MyActivity is
            // resumed, and only the resumed screen should show the dialog.
            if(MyApplication.active_activity == this){
                // Kept in alertDialog so that MyActivity.dismissDialog, which onDestroy calls, can
                // close it.
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.timeout_fail)
                        .setCancelable(false)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(BluetoothParentActivity.this, deviceActivity.class);
                                // If deviceActivity is already in the task, the screens above it
                                // are finished, so repeated retries do not stack new copies.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }})
                        .show();
            }
        }
    }
}
