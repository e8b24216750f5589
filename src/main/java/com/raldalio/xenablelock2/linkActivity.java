/*
 * Lists scanned Bluetooth LE devices whose addresses are not yet in the user's saved list, and
 * runs a linking handshake with the one the user taps. onCreate filters
 * connectActivity.temp_scanned_devices against UserProfile's saved array into temp_device_array,
 * which backs the list adapter, and the adapter calls btnLinkCommand with a row position. That
 * call connects through the app's Bluetooth service and arms timeout_runnable. The GATT receiver,
 * registered only between onResume and onPause, then reacts to "LOGIN" bytes by opening password,
 * rename or result dialogs, each of which re-arms or cancels the timeout. isHide is the shared
 * busy flag, and a successful link appends the device to alarm_array and saves the whole list.
 */
package com.raldalio.xenablelock2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.raldalio.xenablelock2.bleprofile.BluetoothLeService;
import com.raldalio.xenablelock2.device.bluetoothDevice;

import java.util.ArrayList;
import java.util.Locale;

public class linkActivity extends MyActivity {

	/**
	 * Row position of the device being linked. btnLinkCommand sets it, the receiver and the rename
	 * dialog read it, and the success dialog's OK button resets it to -1. Being static, it is
	 * shared by every instance of this activity.
	 */
	static int temp_index = -1;
	private ListView list_LinkView;
	private ProgressBar marker_progress;
	private LinkListAdapter list_LinkAdapter;
	private ImageView img_link_gray_bg;
	/**
	 * Backs the list adapter, so removing an entry here removes its row.
	 */
	private ArrayList<BluetoothDevice> temp_device_array = new ArrayList<BluetoothDevice>();
	
	/**
	 * Saved devices loaded from UserProfile. A new link appends to it and the whole list is saved
	 * again.
	 */
	ArrayList<bluetoothDevice>  alarm_array = new ArrayList<bluetoothDevice> ();
	
	/**
	 * Selectors passed to showSetDialog to choose which dialog it builds.
	 */
	private final int TAG_SetPW = 0;
	private final int TAG_InputPW = 1;
	private final int TAG_IncorrectPW = 2;
	private final int TAG_Success = 3;
	private final int TAG_Tryagain = 5;
	
	private final Context mThis = this;
	/**
	 * Last password typed in either password dialog; it is stored with the device when the link
	 * succeeds.
	 */
	String temp_pw = ""; 
	String temp_name = "";
	String temp_address = "";
	
	
	/**
	 * True while idle and false while connecting or waiting on the device. btnLinkCommand ignores
	 * taps unless it is true, and timeout_runnable shows its retry dialog only when it is false.
	 */
	private boolean isHide = true;
	
	//---------------------------------------------------------------------------------                                          Timeout
	Handler timeout_handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link);

		temp_device_array.clear();
		
		alarm_array = UserProfile.getDeviceArray();
		
		// Keeps only scanned devices with no saved match. For example, scanned A, B, C against
		// saved B leaves A and C.
		for(int i=0;i<connectActivity.temp_scanned_devices.size();i++){
			boolean isSame = false;
			BluetoothDevice temp_device = connectActivity.temp_scanned_devices.get(i);
			String temp_str = temp_device.getAddress();
			for(int j=0;j<alarm_array.size();j++){
				if (alarm_array.get(j).get_address().equals(temp_str) ) {
					isSame = true;
					// Setting j to the size ends the inner loop at the first match.
					j = alarm_array.size();
				}
			}
			if(!isSame) temp_device_array.add(connectActivity.temp_scanned_devices.get(i));
		}
		
		for(int i=0;i<alarm_array.size();i++)
			Log.d("TAG", "Name: "+alarm_array.get(i).get_name() + "          Address: "+alarm_array.get(i).get_address());
		
		// Must run after temp_device_array is filled, because the adapter is built on that list.
		AddLayout();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("linkActivity","Onstart");
		
		TextView txt_link_header = (TextView) findViewById(R.id.txt_link_header );
		TextView txt_link_select_info = (TextView) findViewById(R.id.txt_link_select_info );
		
		txt_link_header.setText(R.string.xena_link);
		txt_link_select_info.setText(R.string.link_select);
		
		// Runs on every return to the foreground, so the size follows the current language: 13 for
		// French and Spanish, 12 for Portuguese, 15 otherwise.
		String current_locale = Locale.getDefault().getLanguage();
		if(current_locale.equals("fr"))	txt_link_select_info.setTextSize(13);
		else if(current_locale.equals("es"))	txt_link_select_info.setTextSize(13);
		else if(current_locale.equals("pt"))	txt_link_select_info.setTextSize(12);
		else txt_link_select_info.setTextSize(15);
	}
	
	/**
	 * Binds the views, gives the adapter this activity so rows can call btnLinkCommand, and wires
	 * the done button.
	 */
	private void AddLayout(){
		TextView txt_link_header = (TextView) findViewById(R.id.txt_link_header );
		TextView txt_link_select_info = (TextView) findViewById(R.id.txt_link_select_info );
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "Oxygen-Bold.ttf");
		txt_link_header.setTypeface(tf);
		txt_link_select_info.setTypeface(tf);
		
		list_LinkView = (ListView) findViewById(R.id.list_LinkView);
		
		list_LinkAdapter = new LinkListAdapter(this, R.layout.linklistadapter, temp_device_array, this);
		list_LinkView.setAdapter(list_LinkAdapter);
		
		marker_progress = (ProgressBar) findViewById(R.id.marker_progress);
		img_link_gray_bg = (ImageView) findViewById(R.id.img_link_gray_bg);
		
		// The views must be assigned before hideGrayBg, which touches all three. Starting with
		// isHide true shows the list enabled with no overlay.
		isHide = true;
		hideGrayBg();
		
		final ImageButton btn_link_done = (ImageButton) findViewById(R.id.btn_link_done);
		btn_link_done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens deviceActivity whether or not any device was linked.
				Intent intent = new Intent(linkActivity.this, deviceActivity.class);
				startActivity(intent);
			}
		});
	}
	
	// Starts connecting to the device at the given list position
	public void btnLinkCommand(int position){
		// Taps are ignored while a link is already in progress.
		if(isHide){
			temp_index = position;
			String temp_str = temp_device_array.get(position).getAddress();
			isHide = false;
			hideGrayBg();
			
			if(BluetoothLeService.peripheral != null){	//If there is already a connection, disconnect it
				MyApplication.getBluetoothService().disconnect();
			}
			MyApplication.getBluetoothService().connect(temp_str); //Connect to the selected device
			// If nothing cancels it within CONNECT_PERIOD, timeout_runnable closes the connection
			// and offers a retry.
			timeout_handler.postDelayed(timeout_runnable, CONNECT_PERIOD);
		}
	}
					
	//---------------------------------------------------------------------------------												BROADCASTRECEIVER
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED".equals(action)) {
				// The pending timeout is replaced by an immediate run, so a disconnect ends the
				// attempt at once and shows the retry dialog if still busy.
				timeout_handler.removeCallbacks(timeout_runnable);
				timeout_handler.post(timeout_runnable);
			}else if ("LOGIN".equals(action)) {
				// The payload is stored under an extra named after the action. Its first byte
				// decides the next step below.
				byte[] bytesData = intent.getExtras().getByteArray(action);
				if(bytesData == null){
					return;
				}else	{
					System.out.println(String.format("%x", bytesData[0]));
					// Saves the device under its scanned name with temp_pw, then shows success and
					// returns to idle.
					if(bytesData[0] == (byte)0x0A){
						String address = temp_device_array.get(temp_index).getAddress();
						String name = temp_device_array.get(temp_index).getName();
						bluetoothDevice temp_object = bluetoothDevice.createBluetoothDevice(address,temp_pw , name); 
			     		alarm_array.add(temp_object);
			     		save_alarm_object(alarm_array);
			     		
			     		// Posted to the handler so the dialog and view changes happen on the
			     		// handler's thread rather than inside onReceive.
			     		timeout_handler.post(new Runnable() {
			    			public void run() 
			    			{
			    				showSetDialog(TAG_Success);
			    				
			    				isHide = true;
			    				hideGrayBg();
			    			}
			    		});
					}else if(bytesData[0] == (byte)0x0C)	{
						// The rename dialog saves the device itself, under the typed name.
						showRename();
					}else if(bytesData[0] == (byte)0x0B){
						// Disconnects, then shows the failure dialog and returns to idle.
						MyApplication.getBluetoothService().disconnect();
						
						timeout_handler.post(new Runnable() {
			    			public void run() 
			    			{
			    				showSetDialog(TAG_IncorrectPW);
			    				
			    				isHide = true;
			    				hideGrayBg();
			    			}
			    		});
					}else if(bytesData[0] == (byte)0x01){
						// The screen stays busy while a password prompt is shown; showSetDialog
						// restarts the timeout for both prompts.
						isHide = false;
						hideGrayBg();
						showSetDialog(TAG_InputPW);
					}else if(bytesData[0] == (byte)0x00){
						isHide = false;
						hideGrayBg();
						showSetDialog(TAG_SetPW);
					}
				}
			}
			
		}
	};
		
	/**
	 * onReceive acts only on the disconnected and LOGIN actions among these.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_CONNECTED");
		intentFilter.addAction("READ1");
		intentFilter.addAction("LOGIN");
		return intentFilter;
	}	
	
	//---------------------------------------------------------------------------------                                          TIMEOUT_DELAY
	Runnable timeout_runnable = new Runnable() {

		@Override
		public void run()
		{
			// The connection is closed on every run, but the retry dialog and reset happen only if
			// a link was still in progress.
			MyApplication.getBluetoothService().close();
			if(isHide == false){
				showSetDialog(TAG_Tryagain);
			
				isHide = true;
				hideGrayBg();
			}	
		}
	};

	
	//---------------------------------------------------------------------------------										<SHOW DIALOG>
	private void showSetDialog(final int temp_id){
		// Password prompts restart the timeout, so the user gets a full CONNECT_PERIOD to type.
		// The Done handlers cancel it again before sending.
		if(temp_id == TAG_SetPW || temp_id == TAG_InputPW)	{
			timeout_handler.removeCallbacks(timeout_runnable);
			timeout_handler.postDelayed(timeout_runnable, CONNECT_PERIOD);
		}
		
		// No dialog is built once the activity is finishing.
		if(isFinishing()) return;
		
		final EditText input = new EditText(this);
		// Caps input at 10 characters; the Done handlers copy at most 10 bytes of it.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		
		dismissDialog();
		
		if(temp_id == TAG_SetPW){	//Set PW
			// Callers include the receiver and handler callbacks, so the dialog is built through
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//<Set PW>
					alertDialog = new AlertDialog.Builder(mThis)
					.setTitle(R.string.input_password)
					.setMessage(R.string.input_info)
					.setView(input)
					.setCancelable(false)
					.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							timeout_handler.removeCallbacks(timeout_runnable);
							
							String temp_str = input.getText().toString();
							// pad the password with zero bytes to a length of 10
							byte[] b = temp_str.getBytes();
							byte[] bytes = new byte[10];
							for (int k = 0; k < 10; k++) {
								// Only the password's bytes, up to 10, are copied and the rest
								// stay zero. For example, "abc" becomes 61 62 63 followed by seven
								// 00 bytes.
								if(k < b.length)	bytes[k] = b[k];
								else	bytes[k] = (byte)0x00;
							}
							
							temp_pw = temp_str;
							
							// The padded password is written, and the same characteristic is read
							// 200 ms later.
							sendBLEData(bytes, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
							
							timeout_handler.postDelayed(new Runnable() {
								public void run() {
									readBLEData("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
								}
							}, 200);
							
							// The screen stays busy until the device's next LOGIN reply or the
							// timeout.
							isHide = false;
							hideGrayBg();
						}
					}).create();
					
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				        @Override
				        public void onShow(DialogInterface dialog) {
				            // Done starts disabled, and the watcher below enables it only while
				            // the text is non-empty, so an empty password cannot be sent.
				            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				        }
				    });
					
					alertDialog.show();
					
					input.addTextChangedListener(new TextWatcher() {
						public void beforeTextChanged(CharSequence s, int start, int count, int after){}
						public void onTextChanged(CharSequence s, int start, int before, int count){}
						public void afterTextChanged(Editable s){
							if(TextUtils.isEmpty(s)){
								alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							}else{
								alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							}
						}
					});
					//</Set PW>
				}
			});
			
			
		}else if(temp_id == TAG_InputPW){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Built like the set-password dialog but without the empty-text guard, so an
					// empty entry sends ten zero bytes.
					alertDialog = new AlertDialog.Builder(mThis)
					.setTitle(R.string.enter_password)
					.setView(input)
					.setCancelable(false)
					.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							timeout_handler.removeCallbacks(timeout_runnable);
							
							String temp_str = input.getText().toString();
							// pad the password with zero bytes to a length of 10
							byte[] b = temp_str.getBytes();
							byte[] bytes = new byte[10];
							for (int k = 0; k < 10; k++) {
								if(k < b.length)	bytes[k] = b[k];
								else	bytes[k] = (byte)0x00;
							}
							
							temp_pw = temp_str;
							
							sendBLEData(bytes, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
							
							timeout_handler.postDelayed(new Runnable() {
								public void run() {
									readBLEData("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb");
								}
							}, 200);
							
							isHide = false;
							hideGrayBg();
						}
					}).show();
				}
			});
			
		}else if(temp_id == TAG_IncorrectPW){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertDialog = new AlertDialog.Builder(mThis)
					.setTitle(R.string.link_fail)
					.setCancelable(false)
					.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						// Retry only closes the dialog; the user taps a row again to restart.
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					}).show();
				}
			});
			
		}else if(temp_id == TAG_Success){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertDialog = new AlertDialog.Builder(mThis)
					.setTitle(R.string.success)
					.setMessage(R.string.XENA_isConnected)
					.setCancelable(false)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Removes the linked row, so the same device cannot be linked twice
							// from this screen.
							temp_device_array.remove(temp_index);
							temp_index = -1;
							
							Parcelable state = list_LinkView.onSaveInstanceState();
						    list_LinkView.onRestoreInstanceState(state);
						    
							// When no unlinked devices remain, the screen moves on to
							// deviceActivity.
							if(temp_device_array.size() == 0){
								Intent intent = new Intent(linkActivity.this, deviceActivity.class);
								startActivity(intent);
							}
						}
					}).show();
				}
			});
	
		}else if(temp_id == TAG_Tryagain){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertDialog = new AlertDialog.Builder(mThis)
					.setTitle(R.string.timeout_fail)
					.setCancelable(false)
					.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					}).show();
				}
			});
		}
	}
	//---------------------------------------------------------------------------------										<SHOW DIALOG>
	
	
	private void showRename(){
		// Cancels the timeout, so naming has no time limit.
		timeout_handler.removeCallbacks(timeout_runnable);
		
		final EditText input = new EditText(this);
		// Caps typed text at 18 characters, the most the 20-byte packet can hold between its
		// header and terminator.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });
		
		alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.name_your_xena)
		.setView(input)
		.setCancelable(false)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// Packet layout is 20 bytes: 0xaa, the name bytes, a 0xff terminator at index
				// length+1, then zeros. For example, "Bob" gives aa 42 6F 62 ff followed by 15
				// zero bytes. Whole characters are dropped from the end until the name fits in
				// 18 bytes, which puts the terminator at index 19 at most.
				byte[] bytesData = new byte[20];
				bytesData[0] = (byte)0xaa;
				
				String editName = input.getText().toString();
				// Anything over 18 characters is first cut to 17, and the loop below then trims by
				// encoded byte length.
				if(editName.length() > 18){
					editName = editName.substring(0,17);
				}
				// Multi-byte characters can exceed 18 bytes within 18 characters. For example, ten
				// "é" characters give 20 bytes in UTF-8, and the loop drops one to reach nine,
				// which is 18 bytes.
				while(editName.getBytes().length > 18){
					editName = editName.substring(0, editName.length()-1);
				}
				
				byte[] bytes = editName.getBytes();
				for(int i=0; i < bytes.length; i++){
					bytesData[i+1] = bytes[i];
				}
				bytesData[bytes.length+1]= (byte)0xff;
				
				// Goes to a different characteristic from the one used for password packets.
				sendBLEData(bytesData, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb");
				
				
				String address = temp_device_array.get(temp_index).getAddress();
				// The saved name is the full typed text, not the trimmed name sent to the device.
				String name = input.getText().toString();
				bluetoothDevice temp_object = bluetoothDevice.createBluetoothDevice(address, temp_pw, name); 
				alarm_array.add(temp_object);
				save_alarm_object(alarm_array);
				
								
		  		// Shows the success dialog and returns to idle 200 ms after the name is written.
		  		timeout_handler.postDelayed(new Runnable() {
					public void run() {
						showSetDialog(TAG_Success);
						
						isHide = true;
						hideGrayBg();
					}
				}, 200);
			}
		}).create();
		
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	        }
	    });
		
		alertDialog.show();
		input.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void afterTextChanged(Editable s){
				if(TextUtils.isEmpty(s)){
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}else{
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
	}
	
	/*<Marker Setting>*/
	private void hideGrayBg(){
		Log.e("KINNNNNN", "hideGrayBg, "+ isHide);
		// Mirrors isHide: when busy, the spinner and gray overlay appear and the list stops taking
		// touches; when idle, the reverse.
		if(isHide){
			marker_progress.setVisibility(View.INVISIBLE);
    		img_link_gray_bg.setVisibility(View.INVISIBLE);
    		list_LinkView .setEnabled(true);
    		list_LinkView .setClickable(true);
		}else{
			marker_progress.setVisibility(View.VISIBLE);
    		img_link_gray_bg.setVisibility(View.VISIBLE);
    		list_LinkView .setEnabled(false);
    		list_LinkView .setClickable(false);
		}
	}
	
	private void save_alarm_object(ArrayList<bluetoothDevice> object_array){
		// Saves the whole list, not just the new entry.
		UserProfile.saveDeviceList(object_array);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver listens only while the activity is in the foreground and takes no
		// broadcasts from other apps. LOGIN replies that arrive while paused are missed.
		ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}
	
	
	@Override
	protected void onDestroy() {
		// Drops the pending timeout and any delayed reads or dialogs so none of them run after the
		// activity is gone.
		timeout_handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
