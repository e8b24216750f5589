/*
 * Drives the control screen for one paired alarm device, the entry at
 * deviceActivity.int_device_index in the shared device list. A six-page ViewPager holds volume,
 * shock sensitivity, movement, on/off, timing and battery pages, with a sliding summary panel and
 * a row of tab buttons that jump between pages. User actions become two-byte commands written
 * through sendBLEData, and each one triggered by the user shows a gray overlay for three seconds.
 * Device replies arrive as broadcasts in mGattUpdateReceiver, which refresh views and fields and
 * then request the next read. The chosen levels are saved to SharedPreferences on every pause and
 * loaded again on resume.
 */
package com.raldalio.xenablelock2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raldalio.xenablelock2.device.alarmObject;
import com.raldalio.xenablelock2.device.bluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class controlActivity extends BluetoothParentActivity implements
        NumberPicker.OnValueChangeListener {

    /**
     * Full-screen overlay. showAndHideGray makes it visible while a command goes out, and the
     * READ1 branch hides it 1750 ms after a device name arrives.
     */
    RelativeLayout control_gray_view;
    /**
     * Pages in display order: 0 volume, 1 shock sensitivity, 2 movement, 3 on/off, 4 timing, 5
     * battery. AddLayout, AddTypeface, onStart, setTagImage, the page-change listener and both tab
     * listeners all use these indices, so reordering the list means changing them together.
     */
    List<View> viewList;

    private ViewPager mViewPager;

    /**
     * Tags compared with equals in the click listeners. A tab button and its summary-panel button
     * share a tag but go to different listeners (btnSendTagCommand and btnSendMsCommand), which
     * act on it differently.
     */
    private final String TAG_VOLUME = "0", TAG_MOVEMENT = "2",
            TAG_SENSITIVITY = "1", TAG_ONOFF = "3", TAG_BATTERY = "4",
            TAG_REMOTE = "7", TAG_TIMING = "8", TAG_MY_SETTING = "5",
            TAG_SETTING = "6", TAG_BACK = "9";

    /**
     * Tags on the two timing background buttons, read by btnSendTimerCommand to pick which picker
     * dialog opens.
     */
    private final String TAG_TIMING_DELAY = "0",
            TAG_TIMING_DURATION = "1";

    /**
     * Level tags on the low, medium and high buttons. The level listeners also pass this text to
     * Integer.parseInt and store the result as the level, so "0", "1" and "2" must stay equal to
     * VALUE_LOW, VALUE_MED and VALUE_HIGH.
     */
    private final String TAG_LOW = "0", TAG_MED = "1", TAG_HIGH = "2";

    /**
     * Level indices shared by the sliders (max 2), the saved preferences and the three level
     * fields.
     */
    private final int VALUE_LOW = 0, VALUE_MED = 1, VALUE_HIGH = 2;

    /**
     * Wire values for shock sensitivity, in reverse order of level: high is sent as 1, medium as 3
     * and low as 5. The SETTING branch decodes byte 2 with the same numbers.
     */
    private final int SHOCK_LOW = 5, SHOCK_MID = 3, SHOCK_HIGH = 1;

    /**
     * Wire values for movement sensitivity. As with shock, a higher level sends a smaller number:
     * high 1, medium 2, low 3. The SETTING branch decodes byte 3 the same way.
     */
    private final int MOVE_LOW = 3, MOVE_MID = 2, MOVE_HIGH = 1;

    RelativeLayout my_setting_View;

    ImageView img_control_indicator;
    ImageButton btn_setting;

    ImageButton btn_remote_onoff;

    Button btn_control_back;

    ImageButton btn_onoff;

    // volume
    ImageView img_vol, img_vol_low, img_vol_med, img_vol_high;
    Button btn_vol_low, btn_vol_med, btn_vol_high;
    SeekBar volSlider;

    // sensitivity
    ImageView img_sen, img_sen_low, img_sen_med, img_sen_high;
    Button btn_sen_low, btn_sen_med, btn_sen_high;
    SeekBar senSlider;

    // movement
    ImageView img_movement, img_movement_low, img_movement_med,
            img_movement_high;
    Button btn_movement_high, btn_movement_med, btn_movement_low;
    SeekBar movSlider;

    // timing
    ImageButton btn_timing_bg_duration, btn_timing_bg_delay;
    TextView lab_timing_duration_first, lab_timing_duration_mid,
            lab_timing_delay_first, lab_timing_delay_mid;

    /**
     * Seconds shown on the timing page. They come from bytes 4 and 6 of a SETTING reply or from
     * the pickers, and the summary shows them as "delay s/duration s".
     */
    int int_timing_delay, int_timing_duration;

    ImageView img_battery;

    TextView txt_control_header, txt_firmware_ver;
    TextView txt_ms_vol, txt_ms_sen, txt_ms_movement, txt_ms_onoff,
            txt_battery_reading, txt_ms_battery, txt_ms_timing;


    ImageButton tag_volume, tag_battery, tag_movement, tag_sensitivity,
            tag_remote, tag_onoff, tag_timing;

    Button btn_ms_vol, btn_ms_sen, btn_ms_movement, btn_ms_onoff, btn_ms_battery,
            btn_ms_remote, btn_ms_timing;

    Button btn_mysetting;

    /**
     * Power state as the app last knew it. The on/off button flips it, the READ1 branch sends it
     * back to the device, and onPause saves it as "savedOn".
     */
    boolean isOnOff = true;

    boolean isRemoteOnOff = false; 

    /**
     * Level indices 0..2 (the VALUE_* constants), not wire bytes. These three fields plus isOnOff
     * are what saveAlarmPara stores.
     */
    private int int_siren_vol = 0;
    private int int_shock_sen = 0;
    private int int_move_sen = 0;

    private int int_power_on = 0;

    
    Vibrator vibrator;
    
    /**
     * Fade-and-slide animations for the summary panel. AddLayout builds them once it knows the
     * screen height.
     */
    AnimationSet am_hide, am_show;

    
    MediaPlayer ringSoundPlayer = new MediaPlayer();

    /**
     * Set by onUserLeaveHint, or by onPause when no settings screen was started and the screen is
     * still interactive. While it is true, onResume skips registering the receiver.
     */
    boolean isPressedHome = false;
    /**
     * Set when settingActivity is started, so the following onPause does not count as leaving
     * through home.
     */
    boolean isStartIntent = false;
    /**
     * Keeps mGattUpdateReceiver from being registered twice across repeated onResume calls.
     */
    boolean isReceiverRegistered = false;
    
    
	// BroadcastReceiver for receiving status updates from Service.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch handles one action listed in makeGattUpdateIntentFilter. The byte array
			// extra is stored under a key equal to the action name.
			final String action = intent.getAction();
			if ("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED".equals(action)) {
				// A disconnect is handed to bluetoothDisconnected, which the parent activity
				// provides.
				bluetoothDisconnected();
			}

			else if ("READ1".equals(action)) { 
				// Byte 0 is skipped, and bytes 0x00 and 0xFF (-1 as a Java byte) are dropped as
				// padding. The remaining bytes are read as the text the name was sent in, so a
				// character of several bytes comes back whole. For example, {0x01, 'L', 'o',
				// 0x00, 0xFF} gives "Lo".
				final byte[] reply = intent.getExtras().getByteArray("READ1");
				// The initial capacity is the reply length, which the kept bytes can never exceed.
				ByteArrayOutputStream sb = new ByteArrayOutputStream(reply.length);
				for (int i = 1; i < reply.length; i++) {
					if (reply[i] != -1 && reply[i] != 0x00) {
						sb.write(reply[i]);
					}
				}

				// trim also removes spaces around the name that remain after the padding bytes are
				// dropped.
				String str_name = sb.toString().trim();
				
				
				txt_control_header.setText(str_name);
				
				//update name in preference 
				
				alarmObject temp_object = (alarmObject) deviceActivity.alarm_array
						.get(deviceActivity.int_device_index);
				// The new name replaces the one in the shared device entry, and the whole list is
				// saved. deviceActivity and later onResume calls then show the device's own name.
				temp_object.set_name(str_name);
				deviceActivity.alarm_array.set(deviceActivity.int_device_index, temp_object);
				
				// save alarm object 
				save_alarm_object(deviceActivity.alarm_array);

				
			 	// Three delays are chained. At 250 + 250 = 500 ms the current on/off state is
			 	// written as 0xA2 followed by 0x01 or 0x00. At 750 ms the fff8 characteristic is
			 	// read. At 1750 ms the gray overlay is hidden. Each step is posted from inside the
			 	// one before, so the order is fixed.
			 	Handler mHandler_third = new Handler();
				mHandler_third.postDelayed(new Runnable() {
					public void run() {
						Handler mHandler = new Handler();
						mHandler.postDelayed(new Runnable() {
							public void run() {
								
								byte[] byteData = new byte[2];
								byteData[0] = (byte) 0xA2;
								// isOnOff holds whatever the last SETTING reply or on/off press
								// left there. This write therefore pushes the app's view of the
								// power state back to the device after each name read.
								if (isOnOff) {
									byteData[1] = (byte) 0x01;
								} else {
									byteData[1] = (byte) 0x00; 				
								}
								
									sendBLEData(byteData,
											"0000fff0-0000-1000-8000-00805f9b34fb",
											"0000fff5-0000-1000-8000-00805f9b34fb");
								
								Handler mHandler_second = new Handler();
								mHandler_second.postDelayed(new Runnable() {
									public void run() {
									
											readBLEData(
													"0000fff0-0000-1000-8000-00805f9b34fb",
													"0000fff8-0000-1000-8000-00805f9b34fb");
									 	Handler mHandler_fourth = new Handler();
										mHandler_fourth.postDelayed(new Runnable() {
											public void run() {
												control_gray_view.setVisibility(View.INVISIBLE);
											}
										}, 1000);
										
									
									}
								}, 250); 
								
							}
						}, 250);  

					}
				}, 250); 
				
				
				
			} else if ("SETTING".equals(action)) { 

				// A SETTING reply is decoded as: byte 0 power (1 on, anything else off), byte 1
				// volume, byte 2 shock, byte 3 movement, byte 4 delay seconds, byte 6 duration
				// seconds. Byte 5 is not read. Fewer than seven bytes would make the reads below
				// throw ArrayIndexOutOfBoundsException.
				final byte[] reply = intent.getExtras().getByteArray("SETTING");

				// buttons for On/Off controls
				if (reply[0] == 1) {
					btn_onoff.setImageResource(R.drawable.btn_on);
					isOnOff = true;
					txt_ms_onoff.setText(R.string.on);
				} else {
					btn_onoff.setImageResource(R.drawable.btn_off);
					isOnOff = false;
					txt_ms_onoff.setText(R.string.off);
				}

				// Volume buttons
				img_vol_low.setImageResource(R.drawable.black_dot1);
				img_vol_med.setImageResource(R.drawable.black_dot1);
				img_vol_high.setImageResource(R.drawable.black_dot1);

				// A volume byte of 50 means high, 20 or 80 means medium, and any other value, 0
				// included, means low. setProgress here is not marked fromUser, so the seek bar
				// listener neither updates the view again nor sends anything.
				if (reply[1] == 50) {
					txt_ms_vol.setText(R.string.high);
					img_vol.setImageResource(R.drawable.img_volume_high);
					volSlider.setProgress(2);
					int_siren_vol = 2;
				} else if (reply[1] == 20 || reply[1] == 80) {

					txt_ms_vol.setText(R.string.medium);
					img_vol.setImageResource(R.drawable.img_volume_mid);
					int_siren_vol = 1;
					volSlider.setProgress(1);
				} else {
					txt_ms_vol.setText(R.string.low);
					img_vol.setImageResource(R.drawable.img_volume_low);
					int_siren_vol = 0;
					volSlider.setProgress(0);
				}

				// Sensitivity buttons
				img_sen_low.setImageResource(R.drawable.black_dot1);
				img_sen_med.setImageResource(R.drawable.black_dot1);
				img_sen_high.setImageResource(R.drawable.black_dot1);

				// byte 2 sensor sensitivity - 05 Low 03 Medium 01 High
				if (reply[2] == 1) {
					txt_ms_sen.setText(R.string.high);
					img_sen.setImageResource(R.drawable.img_sensitivity_high);

					// The field keeps the level index (2), not the wire value 1 that was received.
					int_shock_sen = 2;
					senSlider.setProgress(2);
				} else if (reply[2] == 3) {
					txt_ms_sen.setText(R.string.medium);
					img_sen.setImageResource(R.drawable.img_sensitivity_mid);

					int_shock_sen = 1;
					senSlider.setProgress(1);
				} else {
					txt_ms_sen.setText(R.string.low);
					img_sen.setImageResource(R.drawable.img_sensitivity_low);

					int_shock_sen = 0;
					senSlider.setProgress(0);
				}

				// Movement buttons
				img_movement_high.setImageResource(R.drawable.black_dot1);
				img_movement_med.setImageResource(R.drawable.black_dot1);
				img_movement_low.setImageResource(R.drawable.black_dot1);

				// byte 3 movement sensitivity -- 01 high 02 mid 03 low
				if (reply[3] == 1) {
					txt_ms_movement.setText(R.string.high);
					img_movement.setImageResource(R.drawable.img_movement_high);

					// The field keeps the level index 2 for wire value 1, as the movement send
					// methods do.
					int_move_sen = 2;
					movSlider.setProgress(2);
				} else if (reply[3] == 2) {
					txt_ms_movement.setText(R.string.medium);
					img_movement.setImageResource(R.drawable.img_movement_mid);

					int_move_sen = 1;
					movSlider.setProgress(1);
				} else {
					txt_ms_movement.setText(R.string.low);
					img_movement.setImageResource(R.drawable.img_movement_low);

					int_move_sen = 0;
					movSlider.setProgress(0);
				}

				// byte 4 delay timer
				// byte 6 duration
				int_timing_delay = reply[4];

				// Java bytes are signed, so a device value above 127 would arrive negative here
				// and in the digit labels below.
				int_timing_duration = reply[6];

				int int_temp1 = 0, int_temp2 = 0, int_temp3 = 0;

				int_temp1 = reply[4];

				// The value is split into tens and units for the two-digit display: 15 gives "1"
				// and "5", and 5 gives "0" and "5".
				int_temp2 = int_temp1 / 10;
				int_temp3 = int_temp1 % 10;

				lab_timing_delay_first.setText("" + int_temp2);
				lab_timing_delay_mid.setText("" + int_temp3);

				int_temp1 = reply[6];

				int_temp2 = int_temp1 / 10;
				int_temp3 = int_temp1 % 10;

				lab_timing_duration_first.setText("" + int_temp2);
				lab_timing_duration_mid.setText("" + int_temp3);

				txt_ms_timing.setText(int_timing_delay + "s/"
						+ int_timing_duration + "s");

				// After the settings are shown, the next characteristic, fff4, is requested.
				readBLEData("0000fff0-0000-1000-8000-00805f9b34fb",
						"0000fff4-0000-1000-8000-00805f9b34fb");
				
				// For Japanese, the volume summary word set above is swapped for the same pair of
				// words onStart puts on the volume page's low and high labels, so the summary and
				// the page agree.
				String current_locale = Locale.getDefault().getLanguage();
				
				if (current_locale.equals("ja")) {
					if (txt_ms_vol.getText().toString().equals("\u9ad8")) {
						txt_ms_vol.setText("\u5927");
					} else if (txt_ms_vol.getText().toString().equals("\u4f4e")) {
						txt_ms_vol.setText("\u5c0f");
					}
				}
				
			} else if ("BATTERY".equals(action)) { 

				// Byte 0 is a signed raw reading, turned into a stepped percentage below. Example:
				// 60 fails ">= 63" and passes ">= 59", so it shows 60%. Because two steps use a
				// strict ">", 54 shows 40% and 53 shows 30%.
				final byte[] reply = intent.getExtras().getByteArray("BATTERY");

				int temp_int_batt = 0;

				temp_int_batt = reply[0];

				Log.d("Samuel", "read battery: " + temp_int_batt);

				// Green is the default colour. Only the two lowest branches switch it to red.
				txt_battery_reading.setTextColor(Color.parseColor("#7edd21"));
				String lang_temp = getResources().getString(R.string.batt_level);
				if (temp_int_batt >= 70) {
					txt_ms_battery.setText("100%");
					txt_battery_reading.setText(lang_temp + ": 100%");
					img_battery.setImageResource(R.drawable.img_blevel_10);
				} else if (temp_int_batt >= 65) {
					txt_ms_battery.setText("80%");
					txt_battery_reading.setText(lang_temp + ": 80%");
					img_battery.setImageResource(R.drawable.img_blevel_8);
				} else if (temp_int_batt >= 63) {
					txt_ms_battery.setText("70%");
					txt_battery_reading.setText(lang_temp + ": 70%");
					img_battery.setImageResource(R.drawable.img_blevel_7);
				} else if (temp_int_batt >= 59) {
					// change image
					txt_ms_battery.setText("60%");
					txt_battery_reading.setText(lang_temp + ": 60%");
					img_battery.setImageResource(R.drawable.img_blevel_6);
				} else if (temp_int_batt >= 57) {
					// change image
					txt_ms_battery.setText("50%");
					txt_battery_reading.setText(lang_temp + ": 50%");
					img_battery.setImageResource(R.drawable.img_blevel_5);
				} else if (temp_int_batt > 53) {
					// change image
					txt_ms_battery.setText("40%");
					txt_battery_reading.setText(lang_temp + ": 40%");
					img_battery.setImageResource(R.drawable.img_blevel_4);
				} else if (temp_int_batt > 47) {
					txt_ms_battery.setText("30%");
					txt_battery_reading.setText(lang_temp + ": 30%");
					img_battery.setImageResource(R.drawable.img_blevel_3);
				} else if (temp_int_batt >= 37) {
					txt_ms_battery.setText("20%");
					txt_battery_reading.setText(lang_temp + ": 20%");
					img_battery.setImageResource(R.drawable.img_blevel_2);
				} else if (temp_int_batt >= 0) {
					txt_ms_battery.setText("<10%");
					txt_battery_reading.setText(lang_temp + ": <10%");
					img_battery.setImageResource(R.drawable.img_blevel_1);

					txt_battery_reading.setTextColor(Color.parseColor("#FF0000"));
				} else {
					txt_ms_battery.setText("CANNOT OBTAIN BATTERY");
					txt_battery_reading.setText(lang_temp + ": ERROR");
					img_battery.setImageResource(R.drawable.img_blevel_1);

					txt_battery_reading.setTextColor(Color.parseColor("#FF0000"));
				}

				// After the battery is shown, the fff9 characteristic is read next.
				readBLEData("0000fff0-0000-1000-8000-00805f9b34fb",
						"0000fff9-0000-1000-8000-00805f9b34fb");
			} else if ("SELFTEST".equals(action)) { 
				// Nothing is shown or sent for self-test replies.
			}
		}
	};
	
	
    // seek bars update the view while dragging and send the level on release
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes made by setProgress in the SETTING branch and in onStart arrive with
            // fromUser false and are ignored. Only a drag updates the page's image and summary
            // text.
            if(!fromUser) return;
            if(seekBar == volSlider)
                setVolumeView(progress);
            else if(seekBar == movSlider)
                setMovementView(progress);
            else if(seekBar == senSlider)
                setSensitivityView(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A level is sent once, when the finger is lifted, not at each step of a drag. One
            // listener serves all three bars, which are told apart by reference.
            int progress = seekBar.getProgress();
            if(seekBar == volSlider)
                sendVolume(progress);
            else if(seekBar == movSlider)
                sendMovement(progress);
            else if(seekBar == senSlider)
                sendSensitivity(progress);
        }
    };
    
	
	
	
	
	/**
	 * Lists the five actions mGattUpdateReceiver handles. Any action added to the receiver must
	 * also be added here, or it is never delivered.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED");

		intentFilter.addAction("READ1");
		intentFilter.addAction("SETTING");
		intentFilter.addAction("BATTERY");
		intentFilter.addAction("SELFTEST");
		return intentFilter;
	}

	/**
	 * viewList is built before AddLayout, because AddLayout and AddTypeface look up widgets inside
	 * it by index. AddTypeface must also come after AddLayout, because it sets the font on
	 * btn_mysetting, which AddLayout finds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		// Screens at least 610 dp tall get the taller layouts. Shorter screens use the 567 set,
		// except for pages 4 and 6, which come from the 610 set in both cases.
		if (getResources().getConfiguration().screenHeightDp >= 610) {
			setContentView(R.layout.activity_control610);

			LayoutInflater mInflater = getLayoutInflater();

			View v1 = mInflater.inflate(R.layout.page_1_610, null); 
			View v2 = mInflater.inflate(R.layout.page_2_610, null); 
			View v3 = mInflater.inflate(R.layout.page_3_610, null); 
			View v4 = mInflater.inflate(R.layout.page_4_610, null); 
			View v5 = mInflater.inflate(R.layout.page_5_610, null); 
			View v6 = mInflater.inflate(R.layout.page_6_610, null); 
			View v7 = mInflater.inflate(R.layout.page_7_610, null); 

			viewList = new ArrayList<View>();

			// v7 goes in at index 4 and v5 at index 5, so the fifth page is the timing page and
			// the sixth the battery page.
			viewList.add(v1); 
			viewList.add(v2);
			viewList.add(v3);
			viewList.add(v4);
			viewList.add(v7);
			viewList.add(v5);
		} else { 
			setContentView(R.layout.activity_control567);

			LayoutInflater mInflater = getLayoutInflater();

			View v1 = mInflater.inflate(R.layout.page_1_567, null);

			View v2 = mInflater.inflate(R.layout.page_2_567, null);

			View v3 = mInflater.inflate(R.layout.page_3_567, null);

			View v4 = mInflater.inflate(R.layout.page_4_610, null);

			View v5 = mInflater.inflate(R.layout.page_5_567, null);

			View v6 = mInflater.inflate(R.layout.page_6_610, null);

			View v7 = mInflater.inflate(R.layout.page_7_567, null);

			viewList = new ArrayList<View>();

			viewList.add(v1); 
			viewList.add(v2);
			viewList.add(v3);
			viewList.add(v4);
			viewList.add(v7);
			viewList.add(v5);
			 
		}
		 
		 
		AddLayout(); 

		AddTypeface();
	
		
		// The page views are created once in onCreate and only added to or removed from the
		// container. The widget fields that AddLayout finds inside them therefore stay valid while
		// pages scroll off screen.
		PagerAdapter pagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its own View, so identity is enough to match them.
				return view == object;
			}

			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(viewList.get(position));
			}

			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return "";
			}

			@Override
			public java.lang.Object instantiateItem(ViewGroup container,
					int position) {
 
				container.addView(viewList.get(position));
 
				return viewList.get(position);
			}

		};
  		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// Page 3, the on/off page, falls through to the last branch and gets img_page33. The
			// tab highlight is then updated to match.
			public void onPageSelected(int arg0) {

                if (arg0 == 0) {
                    img_control_indicator.setImageResource(R.drawable.img_page00);
                } else if (arg0 == 1) {
                	img_control_indicator.setImageResource(R.drawable.img_page11);
                   
                } else if (arg0 == 2) {
                	img_control_indicator.setImageResource(R.drawable.img_page22);
 
                } else if (arg0 == 4) {
                	img_control_indicator.setImageResource(R.drawable.img_page44);
                     
                } else if (arg0 == 5) {

                	img_control_indicator.setImageResource(R.drawable.img_page55);
                    
                } else {
                	img_control_indicator.setImageResource(R.drawable.img_page33);
                 }
                 
				setTagImage(arg0);
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	/**
	 * Finds every widget, attaches tags and listeners, and builds the panel animations. Widgets
	 * for the whole screen come from the activity layout, and page widgets come from viewList by
	 * index, so viewList must already hold all six pages. It ends by scheduling the first device
	 * read.
	 */
	void AddLayout() {
		Rect delegateArea = new Rect();
		delegateArea.right += 1000;
		delegateArea.left += 1000;
		delegateArea.top += 1000;
		delegateArea.bottom += 1000;

		control_gray_view = (RelativeLayout) findViewById(R.id.control_gray_view);
		
		
		// Two asset fonts are loaded here. The bold one is applied to the header and summary
		// values further down. Any asset that is missing makes createFromAsset throw.
		Typeface tf_bold = Typeface.createFromAsset(getAssets(),
				"Oxygen-Bold.ttf");
		Typeface tf_regular = Typeface.createFromAsset(getAssets(),
				"Oxygen-Regular.ttf");

		img_control_indicator  = (ImageView)findViewById(R.id.img_control_indicator);
		
		
		btn_setting = (ImageButton) findViewById(R.id.btn_setting);
		btn_setting.setTag(TAG_SETTING);
		btn_setting.setOnClickListener(btnSendTagCommand);

		// tag btns
		tag_movement = (ImageButton) findViewById(R.id.tag_movement);
		tag_battery = (ImageButton) findViewById(R.id.tag_battery);
		tag_volume = (ImageButton) findViewById(R.id.tag_volume);
		tag_sensitivity = (ImageButton) findViewById(R.id.tag_sensitivity);
		tag_onoff = (ImageButton) findViewById(R.id.tag_onoff);
		btn_mysetting = (Button) findViewById(R.id.btn_mysetting);
		tag_remote = (ImageButton) findViewById(R.id.tag_remote);
		tag_timing = (ImageButton) findViewById(R.id.tag_timing);
		btn_control_back = (Button) findViewById(R.id.btn_control_back);

		tag_movement.setTag(TAG_MOVEMENT);
		tag_battery.setTag(TAG_BATTERY);
		tag_volume.setTag(TAG_VOLUME);
		tag_sensitivity.setTag(TAG_SENSITIVITY);
		tag_onoff.setTag(TAG_ONOFF);
		btn_mysetting.setTag(TAG_MY_SETTING);
		tag_remote.setTag(TAG_REMOTE);
		tag_timing.setTag(TAG_TIMING);
		btn_control_back.setTag(TAG_BACK);

		tag_movement.setOnClickListener(btnSendTagCommand);
		tag_battery.setOnClickListener(btnSendTagCommand);
		tag_volume.setOnClickListener(btnSendTagCommand);
		tag_sensitivity.setOnClickListener(btnSendTagCommand);
		tag_onoff.setOnClickListener(btnSendTagCommand);
		tag_remote.setOnClickListener(btnSendTagCommand);
		tag_timing.setOnClickListener(btnSendTagCommand);
		btn_mysetting.setOnClickListener(btnSendTagCommand);
		btn_control_back.setOnClickListener(btnSendTagCommand);

		// btn_mysetting starts hidden, and the click handlers show or hide it along with the
		// panel. TAG_BACK checks its visibility to decide between closing the screen and opening
		// the panel.
		btn_mysetting.setVisibility(View.INVISIBLE);

		// movement layout 2
		img_movement = (ImageView) viewList.get(2).findViewById(
				R.id.img_movement);

		img_movement_high = (ImageView) viewList.get(2).findViewById(
				R.id.img_movement_high);
		img_movement_med = (ImageView) viewList.get(2).findViewById(
				R.id.img_movement_med);
		img_movement_low = (ImageView) viewList.get(2).findViewById(
				R.id.img_movement_low);

		btn_movement_med = (Button) viewList.get(2).findViewById(
				R.id.btn_movement_med);
		btn_movement_high = (Button) viewList.get(2).findViewById(
				R.id.btn_movement_high);
		btn_movement_low = (Button) viewList.get(2).findViewById(
				R.id.btn_movement_low);
		
		    			    

        movSlider = (SeekBar)viewList.get(2).findViewById(R.id.movement_bar);
        // A max of 2 gives three positions, 0, 1 and 2, which match VALUE_LOW, VALUE_MED and
        // VALUE_HIGH and the level views.
        movSlider.setMax(2);
        movSlider.setOnSeekBarChangeListener(seekBarChangeListener);

		// The same TAG_LOW, TAG_MED and TAG_HIGH strings are used on all three level pages. Each
		// page has its own listener, so the shared tags do not collide.
		btn_movement_med.setTag(TAG_MED);
		btn_movement_high.setTag(TAG_HIGH);
		btn_movement_low.setTag(TAG_LOW);

		btn_movement_med.setOnClickListener(btnSendMovementCommand);
		btn_movement_low.setOnClickListener(btnSendMovementCommand);
		btn_movement_high.setOnClickListener(btnSendMovementCommand);

		extendSliderTouchableArea(viewList.get(2), movSlider, delegateArea);
		
		// sensitivity layout 1

		img_sen = (ImageView) viewList.get(1).findViewById(R.id.img_sen);
		img_sen_high = (ImageView) viewList.get(1)
				.findViewById(R.id.img_sen_high);
		img_sen_med = (ImageView) viewList.get(1).findViewById(R.id.img_sen_med);
		img_sen_low = (ImageView) viewList.get(1).findViewById(R.id.img_sen_low);

		btn_sen_med = (Button) viewList.get(1).findViewById(R.id.btn_sen_med);
		btn_sen_high = (Button) viewList.get(1).findViewById(R.id.btn_sen_high);
		btn_sen_low = (Button) viewList.get(1).findViewById(R.id.btn_sen_low);
 
		senSlider = (SeekBar) viewList.get(1).findViewById(R.id.sensitivity_bar);
		senSlider.setMax(2);
        senSlider.setOnSeekBarChangeListener(seekBarChangeListener);

		btn_sen_med.setTag(TAG_MED);
		btn_sen_high.setTag(TAG_HIGH);
		btn_sen_low.setTag(TAG_LOW);

		btn_sen_med.setOnClickListener(btnSendSenCommand);
		btn_sen_low.setOnClickListener(btnSendSenCommand);
		btn_sen_high.setOnClickListener(btnSendSenCommand);

		extendSliderTouchableArea(viewList.get(1), senSlider, delegateArea);

		// volume layout 0

		img_vol = (ImageView) viewList.get(0).findViewById(R.id.img_vol);
		img_vol_high = (ImageView) viewList.get(0).findViewById(
				R.id.img_vol_high);
		img_vol_med = (ImageView) viewList.get(0).findViewById(R.id.img_vol_med);
		img_vol_low = (ImageView) viewList.get(0).findViewById(R.id.img_vol_low);

		btn_vol_med = (Button) viewList.get(0).findViewById(R.id.btn_vol_med);
		btn_vol_high = (Button) viewList.get(0).findViewById(R.id.btn_vol_high);
		btn_vol_low = (Button) viewList.get(0).findViewById(R.id.btn_vol_low);
		
		volSlider = (SeekBar) viewList.get(0).findViewById(R.id.volume_bar);
		volSlider.setMax(2);
		volSlider.setOnSeekBarChangeListener(seekBarChangeListener);

		btn_vol_med.setTag(TAG_MED);
		btn_vol_high.setTag(TAG_HIGH);
		btn_vol_low.setTag(TAG_LOW);

		btn_vol_med.setOnClickListener(btnSendVolCommand);
		btn_vol_low.setOnClickListener(btnSendVolCommand);
		btn_vol_high.setOnClickListener(btnSendVolCommand);

		extendSliderTouchableArea(viewList.get(0), volSlider, delegateArea);
		
		// on/off layout 3

		btn_onoff = (ImageButton) (viewList.get(3)
				.findViewById(R.id.btn_onoff));

		// Only this button uses btnSendOnoffCommand, with TAG_ONOFF, so its first branch is the
		// one taken on a press.
		btn_onoff.setTag(TAG_ONOFF);
		btn_onoff.setOnClickListener(btnSendOnoffCommand);

		// my_setting_View
		my_setting_View = (RelativeLayout) findViewById(R.id.my_setting_View);

		btn_ms_vol = (Button) findViewById(R.id.btn_ms_vol);
		btn_ms_sen = (Button) findViewById(R.id.btn_ms_sen);
		btn_ms_movement = (Button) findViewById(R.id.btn_ms_movement);
		btn_ms_onoff = (Button) findViewById(R.id.btn_ms_onoff);
		btn_ms_battery = (Button) findViewById(R.id.btn_ms_battery);
		btn_ms_remote = (Button) findViewById(R.id.btn_ms_remote);
		btn_ms_timing = (Button) findViewById(R.id.btn_ms_timing);

		btn_ms_vol.setTag(TAG_VOLUME);
		btn_ms_sen.setTag(TAG_SENSITIVITY);
		btn_ms_movement.setTag(TAG_MOVEMENT);
		btn_ms_onoff.setTag(TAG_ONOFF);
		btn_ms_battery.setTag(TAG_BATTERY);
		btn_ms_remote.setTag(TAG_REMOTE);
		btn_ms_timing.setTag(TAG_TIMING);

		// All seven summary rows share one listener. The remote row has no page to jump to and
		// only closes the panel.
		btn_ms_vol.setOnClickListener(btnSendMsCommand);
		btn_ms_sen.setOnClickListener(btnSendMsCommand);
		btn_ms_movement.setOnClickListener(btnSendMsCommand);
		btn_ms_onoff.setOnClickListener(btnSendMsCommand);
		btn_ms_battery.setOnClickListener(btnSendMsCommand);
		btn_ms_remote.setOnClickListener(btnSendMsCommand);
		btn_ms_timing.setOnClickListener(btnSendMsCommand);

		// timing layout 4

		
		
		lab_timing_delay_mid = (TextView) viewList.get(4).findViewById(R.id.lab_timing_delay_mid);
		lab_timing_delay_first = (TextView) viewList.get(4).findViewById(R.id.lab_timing_delay_first);
		lab_timing_duration_mid = (TextView) viewList.get(4).findViewById(R.id.lab_timing_duration_mid);
		lab_timing_duration_first = (TextView) viewList.get(4).findViewById(R.id.lab_timing_duration_first);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"EurostileLTStd-Demi.otf");

		lab_timing_delay_mid.setTypeface(tf);
		lab_timing_delay_first.setTypeface(tf);
		lab_timing_duration_mid.setTypeface(tf);
		lab_timing_duration_first.setTypeface(tf);
		
		// Tapping the background of either two-digit display opens its picker through
		// btnSendTimerCommand.
		btn_timing_bg_duration = (ImageButton) viewList.get(4).findViewById(R.id.btn_timing_bg_duration);
		btn_timing_bg_delay = (ImageButton) viewList.get(4).findViewById(R.id.btn_timing_bg_delay);
		
		// Any tag other than TAG_TIMING_DELAY opens the duration picker.
		btn_timing_bg_duration.setTag(TAG_TIMING_DURATION);
		btn_timing_bg_delay.setTag(TAG_TIMING_DELAY);
		
		btn_timing_bg_delay.setOnClickListener(btnSendTimerCommand);
		btn_timing_bg_duration.setOnClickListener(btnSendTimerCommand);
		
		 
		// Uses the screen height in pixels. The hide animation fades the panel out while sliding
		// it down by this height, and the show animation slides it back up from there while fading
		// in, each over 500 ms. fillAfter keeps the end state until the click handlers call
		// clearAnimation.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int y = size.y;
 
		Animation am1 = new AlphaAnimation(1.0f, 0.0f);
		am1.setDuration(500);
		am1.setFillAfter(true);
		Animation am2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, y);
		am2.setDuration(500);
		am2.setFillAfter(true);
		am_hide = new AnimationSet(false);
		am_hide.addAnimation(am1);
		am_hide.addAnimation(am2);
		
		Animation am3 = new AlphaAnimation(0.0f, 1.0f);
		am3.setDuration(500);
		am3.setFillAfter(true);
		Animation am4 = new TranslateAnimation(0.0f, 0.0f, y, 0.0f);
		am4.setDuration(500);
		am4.setFillAfter(true);
		
		am_show = new AnimationSet(false);
		am_show.addAnimation(am3);
		am_show.addAnimation(am4);
		
		

		txt_control_header = (TextView) findViewById(R.id.txt_control_header);

		txt_ms_vol = (TextView) findViewById(R.id.txt_ms_vol);
		txt_ms_sen = (TextView) findViewById(R.id.txt_ms_sen);
		txt_ms_movement = (TextView) findViewById(R.id.txt_ms_movement);
		txt_ms_onoff = (TextView) findViewById(R.id.txt_ms_onoff);
		txt_ms_battery = (TextView) findViewById(R.id.txt_ms_battery);
		txt_ms_timing = (TextView) findViewById(R.id.txt_ms_timing);

		txt_control_header.setTypeface(tf_bold);

		txt_ms_vol.setTypeface(tf_bold);
		txt_ms_sen.setTypeface(tf_bold);
		txt_ms_movement.setTypeface(tf_bold);
		txt_ms_onoff.setTypeface(tf_bold);
		txt_ms_battery.setTypeface(tf_bold);
		txt_ms_timing.setTypeface(tf_bold);
		
		// The battery widgets live on page index 5, which was built from v5.
		img_battery = (ImageView) viewList.get(5).findViewById(R.id.img_battery);

		txt_battery_reading = (TextView) viewList.get(5).findViewById(R.id.txt_battery_reading);
		txt_battery_reading.setTypeface(tf_bold);

		txt_firmware_ver = (TextView) findViewById(R.id.lab_firmware_ver);
		
		
		// The firmware version comes from the shared device entry at int_device_index. onResume
		// sets the same label again on every return.
		String firmware_ver = deviceActivity.alarm_array
				.get(deviceActivity.int_device_index).get_version();
		 
		txt_firmware_ver.setText(getString(R.string.firmware_ver)+" "+firmware_ver);

		Log.d("KINNNNNN", "Firmware Version: " + deviceActivity.alarm_array
				.get(deviceActivity.int_device_index).get_version());

		
		
		// The first device read starts 200 ms after setup. Any exception it throws is caught and
		// ignored, so a failed read cannot stop the screen from opening.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try {
					readBLEData("0000180f-0000-1000-8000-00805f9b34fb",
							"00002a19-0000-1000-8000-00805f9b34fb");
				} catch (Exception e) {
				}
			}
		}, 200);
		
		
		

	}
	
    //extend seekbar touchable area to make adjusting easier
    private void extendSliderTouchableArea(View view, final SeekBar seekBar, final Rect delegateArea) {
        // Posted so that it runs after layout, when getHitRect can fill the Rect with the bar's
        // real bounds. That call overwrites whatever values the Rect held. The delegate is set on
        // the bar's grandparent, and only if that parent is a View.
        view.post(new Runnable() {
            @Override
            public void run() {
                seekBar.getHitRect(delegateArea);
                TouchDelegate touchDelegate = new TouchDelegate(delegateArea, seekBar);
                if(View.class.isInstance(seekBar.getParent().getParent()))
                	 ((View) seekBar.getParent().getParent()).setTouchDelegate(touchDelegate);
            }
        });
    }

    
    /**
     * Loads the bold asset font and applies it to the summary-panel labels and to each page's
     * header and info text. It uses btn_mysetting, so it must run after AddLayout has found that
     * button.
     */
    void AddTypeface() {  
        TextView lab_ms_vol = (TextView)findViewById(R.id.lab_ms_vol);
        TextView lab_ms_sen = (TextView)findViewById(R.id.lab_ms_sen);
        TextView lab_ms_movement = (TextView)findViewById(R.id.lab_ms_movement);
        TextView lab_ms_remote = (TextView)findViewById(R.id.lab_ms_remote);
        TextView lab_ms_onoff = (TextView)findViewById(R.id.lab_ms_onoff);
        TextView lab_ms_timing = (TextView)findViewById(R.id.lab_ms_timing);
        TextView lab_ms_battery = (TextView)findViewById(R.id.lab_ms_battery);
        TextView txt_mysetting = (TextView)findViewById(R.id.txt_mysetting);
        
        TextView txt_vol_header = (TextView)(viewList.get(0).findViewById(R.id.txt_vol_header));
        TextView txt_vol_info = (TextView)(viewList.get(0).findViewById(R.id.txt_vol_info));

        TextView txt_sen_header = (TextView)(viewList.get(1).findViewById(R.id.txt_sen_header));
        TextView txt_sen_info = (TextView)(viewList.get(1).findViewById(R.id.txt_sen_info));

        TextView txt_movement_header = (TextView)(viewList.get(2).findViewById(R.id.txt_movement_header));
        TextView txt_movement_info = (TextView)(viewList.get(2).findViewById(R.id.txt_movement_info));

        TextView txt_onoff_header = (TextView)(viewList.get(3).findViewById(R.id.txt_onoff_header));
        TextView txt_onoff_info = (TextView)(viewList.get(3).findViewById(R.id.txt_onoff_info));

        TextView txt_battery_header = (TextView)(viewList.get(5).findViewById(R.id.txt_battery_header));
        TextView txt_battery_info = (TextView)(viewList.get(5).findViewById(R.id.txt_battery_info));
 
        TextView txt_timing_header = (TextView)(viewList.get(4).findViewById(R.id.txt_timing_header));
        TextView txt_timing_info = (TextView)(viewList.get(4).findViewById(R.id.txt_timing_info));
      
        
        TextView txt_timing_duration_info = (TextView)(viewList.get(4).findViewById(R.id.txt_timing_duration_info));
        TextView txt_timing_delay_info = (TextView)(viewList.get(4).findViewById(R.id.txt_timing_delay_info));

        Typeface tf_bold = Typeface.createFromAsset(getAssets(), "Oxygen-Bold.ttf");

        lab_ms_vol.setTypeface(tf_bold);
        lab_ms_sen.setTypeface(tf_bold);
        lab_ms_movement.setTypeface(tf_bold);
        lab_ms_remote.setTypeface(tf_bold);
        lab_ms_onoff.setTypeface(tf_bold);
        lab_ms_timing.setTypeface(tf_bold);
        lab_ms_battery.setTypeface(tf_bold);
        txt_mysetting.setTypeface(tf_bold);

        txt_vol_header.setTypeface(tf_bold);
        txt_vol_info.setTypeface(tf_bold);

        txt_sen_header.setTypeface(tf_bold);
        txt_sen_info.setTypeface(tf_bold);

        txt_movement_header.setTypeface(tf_bold);
        txt_movement_info.setTypeface(tf_bold);

        txt_onoff_header.setTypeface(tf_bold);
        txt_onoff_info.setTypeface(tf_bold);

        txt_battery_header.setTypeface(tf_bold);
        txt_battery_info.setTypeface(tf_bold);

        txt_timing_header.setTypeface(tf_bold);
        txt_timing_info.setTypeface(tf_bold);

        txt_timing_duration_info.setTypeface(tf_bold);
        txt_timing_delay_info.setTypeface(tf_bold);
        
        btn_mysetting.setTypeface(tf_bold);
    }
    
	/**
	 * Updates only the volume image and summary text for a level 0..2, and sends nothing.
	 * Comparing the int with 0.5 and 1.5 maps 0 to low, 1 to medium, and 2 or more to high, while
	 * negatives fall into low.
	 */
	private void setVolumeView(int val) {
        if (val < 0.5) {
            img_vol.setImageResource(R.drawable.img_volume_low);
            txt_ms_vol.setText(R.string.low);
        } else if (val >= 0.5 && val < 1.5) {
            img_vol.setImageResource(R.drawable.img_volume_mid);
            txt_ms_vol.setText(R.string.medium);
        } else {
            img_vol.setImageResource(R.drawable.img_volume_high);
            txt_ms_vol.setText(R.string.high);
        }
    }

    /**
     * Writes 0xA1 followed by the level 0, 1 or 2, and records the level index. For a value
     * outside 0..2 the field is set to low and byte 1 keeps its default of 0, so low is sent.
     */
    private void sendVolume(int val) {
        byte[] byteData = new byte[2];
        byteData[0] = (byte) 0xA1;
        if (val == 0) {
            byteData[1] = (byte) 0x00; 
            this.int_siren_vol = VALUE_LOW;
        } else if (val == 1) {
            byteData[1] = (byte) 0x01;
            this.int_siren_vol = VALUE_MED;
        } else if (val == 2) {
            byteData[1] = (byte) 0x02;
            this.int_siren_vol = VALUE_HIGH;
        } else {
            this.int_siren_vol = VALUE_LOW;
        }
        sendBLEData(byteData, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff5-0000-1000-8000-00805f9b34fb");
        showAndHideGray();
    }

    /**
     * Writes 0xA3 followed by the shock wire value: level 0 sends 5, level 1 sends 3 and level 2
     * sends 1, as in SHOCK_*. The level index, not the wire value, goes into int_shock_sen.
     */
    private void sendSensitivity(int val) {
        byte[] byteData = new byte[2];
        byteData[0] = (byte) 0xA3;
        if (val == 0) {
            byteData[1] = (byte) SHOCK_LOW;
            this.int_shock_sen = VALUE_LOW;
        } else if (val == 1) {
            byteData[1] = (byte) SHOCK_MID;
            this.int_shock_sen = VALUE_MED;
        } else if (val == 2) {
            byteData[1] = (byte) SHOCK_HIGH;
            this.int_shock_sen = VALUE_HIGH;
        } else {
            this.int_shock_sen = 5;
        }
        sendBLEData(byteData, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff5-0000-1000-8000-00805f9b34fb");
        showAndHideGray();
    }

    /**
     * Writes 0xA4 followed by the movement wire value: level 0 sends 3, level 1 sends 2 and level
     * 2 sends 1. int_move_sen keeps the level index.
     */
    private void sendMovement(int val) {
        byte[] byteData = new byte[2];
        byteData[0] = (byte) 0xA4;
        if (val == 0) {
            byteData[1] = (byte) MOVE_LOW;
            this.int_move_sen = VALUE_LOW;
        } else if (val == 1) {
            byteData[1] = (byte) MOVE_MID;
            this.int_move_sen = VALUE_MED;
        } else if (val == 2) {
            byteData[1] = (byte) MOVE_HIGH;
            this.int_move_sen = VALUE_HIGH;
        } else {
            this.int_move_sen = 3;
        }
        sendBLEData(byteData, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff5-0000-1000-8000-00805f9b34fb");
        showAndHideGray();
    }

    /**
     * Same thresholds as setVolumeView, applied to the sensitivity image and summary text. It
     * sends nothing.
     */
    private void setSensitivityView(int val) {
        if (val < 0.5) {
            img_sen.setImageResource(R.drawable.img_sensitivity_low);
            txt_ms_sen.setText(R.string.low);
        } else if (val >= 0.5 && val < 1.5) {
            img_sen.setImageResource(R.drawable.img_sensitivity_mid);
            txt_ms_sen.setText(R.string.medium);
        } else {
            img_sen.setImageResource(R.drawable.img_sensitivity_high);
            txt_ms_sen.setText(R.string.high);
        }
    }

    /**
     * Same thresholds again, for the movement image and summary text. It sends nothing.
     */
    private void setMovementView(int val) {
        if (val < 0.5) {
            img_movement.setImageResource(R.drawable.img_movement_low);
            txt_ms_movement.setText(R.string.low);
        } else if (val >= 0.5 && val < 1.5) {
            img_movement.setImageResource(R.drawable.img_movement_mid);
            txt_ms_movement.setText(R.string.medium);
        } else {
            img_movement.setImageResource(R.drawable.img_movement_high);
            txt_ms_movement.setText(R.string.high);
        }
    }

    
    /**
     * Only opens a picker. Nothing is sent until the picker's confirm button is pressed.
     */
    private View.OnClickListener btnSendTimerCommand = new View.OnClickListener() {

        @Override
        public void onClick(View v) { 
            if(v.getTag().equals(TAG_TIMING_DELAY))
                showDelayPick();
            else
                showDurationPick();
        }
    };
	
	private View.OnClickListener btnSendOnoffCommand = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The image and text are set to the new state and 0xA2 is written with 0x01 for on or
			// 0x00 for off. Only then is isOnOff flipped, so the branch reads the state as it was
			// before the press. A failed send is printed, and the state still flips.
			if (v.getTag().equals(TAG_ONOFF)) {
				byte[] byteData = new byte[2];
				byteData[0] = (byte) 0xA2;
				if (isOnOff) {
					btn_onoff.setImageResource(R.drawable.btn_off);
					txt_ms_onoff.setText("Off");
					byteData[1] = (byte) 0x00;
				} else {
					btn_onoff.setImageResource(R.drawable.btn_on);
					txt_ms_onoff.setText("On");
					byteData[1] = (byte) 0x01;
				}
				try {
					sendBLEData(byteData, "0000fff0-0000-1000-8000-00805f9b34fb",
							"0000fff5-0000-1000-8000-00805f9b34fb");
				} catch (Exception e) {
					e.printStackTrace();
				}

				isOnOff = !isOnOff;
				showAndHideGray();
			} else {

				alarmObject temp_object = (alarmObject) deviceActivity.alarm_array
						.get(deviceActivity.int_device_index);
				deviceActivity.alarm_array.set(
						deviceActivity.int_device_index, temp_object);

				save_alarm_object(deviceActivity.alarm_array);
			
				Log.d("TAG","SEN: "+txt_ms_sen.getText().toString());
				
				byte[] byteData = new byte[2];
				byteData[0] = (byte) 0xA3; 
				if (txt_ms_sen.getText().toString().equals("Low")) { 
					byteData[1] = (byte) SHOCK_LOW;
				}else if (txt_ms_sen.getText().toString().equals("Medium")) {  
					byteData[1] = (byte) SHOCK_MID;
				}else if (txt_ms_sen.getText().toString().equals("High")) { 
					byteData[1] = (byte) SHOCK_HIGH;
				}
				sendBLEData(byteData, "0000fff0-0000-1000-8000-00805f9b34fb",
							"0000fff5-0000-1000-8000-00805f9b34fb");
				
				showAndHideGray();
			}
		}
	};
	
	 
	/**
	 * Summary-panel rows jump to their page and then close the panel. The hide animation starts at
	 * 200 ms and runs for 500 ms. At 700 ms the panel is made invisible, its animation is cleared
	 * and btn_mysetting is shown again.
	 */
	private View.OnClickListener btnSendMsCommand = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag().equals(TAG_VOLUME)) { 

				mViewPager.setCurrentItem(0);
				// setCurrentItem calls onPageSelected, and through it setTagImage, only when the
				// page actually changes. The volume case also calls setTagImage directly.
				setTagImage(0);

			} else if (v.getTag().equals(TAG_SENSITIVITY)) {

				mViewPager.setCurrentItem(1);

			} else if (v.getTag().equals(TAG_MOVEMENT)) {

				mViewPager.setCurrentItem(2);

			} else if (v.getTag().equals(TAG_ONOFF)) {

				mViewPager.setCurrentItem(3);

			} else if (v.getTag().equals(TAG_BATTERY)) { 

				mViewPager.setCurrentItem(5);
				
			} else if (v.getTag().equals(TAG_TIMING)) { 

				mViewPager.setCurrentItem(4);
			}

			Handler mHandler1 = new Handler();
			mHandler1.postDelayed(new Runnable() {
				public void run() {
					my_setting_View.startAnimation(am_hide);
				}
			}, 200);

			Handler mHandler2 = new Handler();
			mHandler2.postDelayed(new Runnable() {
				public void run() {
					my_setting_View.setVisibility(View.INVISIBLE);
					my_setting_View.clearAnimation();
					btn_mysetting.setVisibility(View.VISIBLE);
				}
			}, 700);

			
			
		}
	};

	/**
	 * The tag picks both the view update and the byte after 0xA1 (0, 1 or 2), and the same tag
	 * parsed as an int becomes int_siren_vol. Example: the high button has tag "2", so it sends
	 * 0xA1 0x02 and stores 2.
	 */
	private View.OnClickListener btnSendVolCommand = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			img_vol_high.setImageResource(R.drawable.black_dot1);
			img_vol_med.setImageResource(R.drawable.black_dot1);
			img_vol_low.setImageResource(R.drawable.black_dot1);
			String sTemp = (String) v.getTag();

			byte[] byteData = new byte[2];
			byteData[0] = (byte) 0xA1; 
			if (v.getTag().equals(TAG_LOW)) {
				setVolumeView(VALUE_LOW);
				byteData[1] = (byte) 0x00;
			} else if (v.getTag().equals(TAG_MED)) {
				setVolumeView(VALUE_MED);

				byteData[1] = (byte) 0x01;
			} else if (v.getTag().equals(TAG_HIGH)) {
				setVolumeView(VALUE_HIGH);
				byteData[1] = (byte) 0x02;
			}

			int_siren_vol = Integer.parseInt(sTemp);

			sendBLEData(byteData, "0000fff0-0000-1000-8000-00805f9b34fb",
					"0000fff5-0000-1000-8000-00805f9b34fb");

			showAndHideGray();
		}
	};

	/**
	 * Example: the medium button has tag "1", so it shows medium, sends 0xA3 0x03 (SHOCK_MID) and
	 * stores 1 in int_shock_sen.
	 */
	private View.OnClickListener btnSendSenCommand = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			byte[] byteData = new byte[2];
			byteData[0] = (byte) 0xA3; 

			img_sen_high.setImageResource(R.drawable.black_dot1);
			img_sen_med.setImageResource(R.drawable.black_dot1);
			img_sen_low.setImageResource(R.drawable.black_dot1);
			String sTemp = (String) v.getTag();

			if (v.getTag().equals(TAG_LOW)) {
				setSensitivityView(VALUE_LOW);
				byteData[1] = (byte) SHOCK_LOW;
			} else if (v.getTag().equals(TAG_MED)) {
				setSensitivityView(VALUE_MED);
				byteData[1] = (byte) SHOCK_MID;
			} else if (v.getTag().equals(TAG_HIGH)) {
				setSensitivityView(VALUE_HIGH);
				byteData[1] = (byte) SHOCK_HIGH;
			}

			int_shock_sen = Integer.parseInt(sTemp);

			sendBLEData(byteData, "0000fff0-0000-1000-8000-00805f9b34fb",
					"0000fff5-0000-1000-8000-00805f9b34fb");

			showAndHideGray();
		}
	};

	/**
	 * Example: the low button has tag "0", so it shows low, sends 0xA4 0x03 (MOVE_LOW) and stores
	 * 0 in int_move_sen.
	 */
	private View.OnClickListener btnSendMovementCommand = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			byte[] byteData = new byte[2];
			byteData[0] = (byte) 0xA4; 

			img_movement_high.setImageResource(R.drawable.black_dot1);
			img_movement_med.setImageResource(R.drawable.black_dot1);
			img_movement_low.setImageResource(R.drawable.black_dot1);
			String sTemp = (String) v.getTag();

			if (v.getTag().equals(TAG_LOW)) {
				setMovementView(VALUE_LOW);
				
				byteData[1] = (byte) MOVE_LOW;
			} else if (v.getTag().equals(TAG_MED)) {
				setMovementView(VALUE_MED);
				
				byteData[1] = (byte) MOVE_MID;
			} else if (v.getTag().equals(TAG_HIGH)) {
				setMovementView(VALUE_HIGH);
				
				byteData[1] = (byte) MOVE_HIGH;
			}

			int_move_sen = Integer.parseInt(sTemp);

			sendBLEData(byteData, "0000fff0-0000-1000-8000-00805f9b34fb",
					"0000fff5-0000-1000-8000-00805f9b34fb");

			showAndHideGray();
		}
	};

	/**
	 * Handles the tab bar and header buttons. Page tags switch the page and the highlight.
	 * TAG_MY_SETTING opens the summary panel with the same 200 ms and 700 ms timing the close
	 * uses. TAG_SETTING starts settingActivity. TAG_BACK either finishes or opens the panel.
	 */
	private View.OnClickListener btnSendTagCommand = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag().equals(TAG_VOLUME)) { 

				mViewPager.setCurrentItem(0);

				setTagImage(0);
			} else if (v.getTag().equals(TAG_SENSITIVITY)) {

				mViewPager.setCurrentItem(1);
				setTagImage(1);
			} else if (v.getTag().equals(TAG_MOVEMENT)) {

				mViewPager.setCurrentItem(2);
				setTagImage(2);
			} else if (v.getTag().equals(TAG_ONOFF)) {

				mViewPager.setCurrentItem(3);
				setTagImage(3);
			} else if (v.getTag().equals(TAG_BATTERY)) {

				mViewPager.setCurrentItem(5);
				setTagImage(5);
			} else if (v.getTag().equals(TAG_MY_SETTING)) {

				Handler mHandler1 = new Handler();
				mHandler1.postDelayed(new Runnable() {
					public void run() {
						my_setting_View.setVisibility(View.VISIBLE);
						my_setting_View.startAnimation(am_show);
						btn_mysetting.setVisibility(View.INVISIBLE);
					}
				}, 200);

				Handler mHandler2 = new Handler();
				mHandler2.postDelayed(new Runnable() {
					public void run() {
						my_setting_View.clearAnimation();
					}
				}, 700);

			} else if (v.getTag().equals(TAG_SETTING)) {

				Intent intent = new Intent(controlActivity.this,
						settingActivity.class);
				startActivity(intent);
				// Marks the launch so that onPause does not treat the move to settingActivity as
				// leaving through home.
				isStartIntent = true;
			} else if (v.getTag().equals(TAG_TIMING)) {

				mViewPager.setCurrentItem(4);
				setTagImage(4);
			} else if (v.getTag().equals(TAG_BACK)) {

				// leave when the settings panel is open, otherwise open it
				if (btn_mysetting.getVisibility() == View.INVISIBLE) {

					Handler mHandler2 = new Handler();
					// finish is posted rather than called inline, so it runs after this click
					// handler has returned.
					mHandler2.post(new Runnable() { 

						@Override
						public void run() {
							 finish();
						}
					});
				} else {
					Handler mHandler1 = new Handler();
					mHandler1.postDelayed(new Runnable() {
						public void run() {
							my_setting_View.setVisibility(View.VISIBLE);
							my_setting_View.startAnimation(am_show);
							btn_mysetting.setVisibility(View.INVISIBLE);
						}
					}, 200);

					Handler mHandler2 = new Handler();
					mHandler2.postDelayed(new Runnable() {
						public void run() {
							my_setting_View.clearAnimation();
						}
					}, 700);
				}
			}
		}
	};

	/**
	 * Resets all seven tab images to unselected, then selects the one for page index 0..5, where 4
	 * is timing and 5 is battery. The remote tab is never selected, and any other index leaves
	 * every tab unselected.
	 */
	void setTagImage(int index) { 
		tag_volume.setImageResource(R.drawable.btn_vol_unselected2);
		tag_sensitivity.setImageResource(R.drawable.btn_sen_unselected2);
		tag_movement.setImageResource(R.drawable.btn_movement_unselected2);
		tag_onoff.setImageResource(R.drawable.btn_onoff_unselected2);
		tag_battery.setImageResource(R.drawable.btn_battery_unselected2);
		tag_timing.setImageResource(R.drawable.btn_timing_unselected2);
		tag_remote.setImageResource(R.drawable.btn_remote_unselected2);

		if (index == 0) {
			tag_volume.setImageResource(R.drawable.btn_vol_selected2);
		} else if (index == 1) {
			tag_sensitivity.setImageResource(R.drawable.btn_sen_selected2);
		} else if (index == 2) {
			tag_movement.setImageResource(R.drawable.btn_movement_selected2);
		} else if (index == 3) {
			tag_onoff.setImageResource(R.drawable.btn_onoff_selected2);
		} else if (index == 4) {
			tag_timing.setImageResource(R.drawable.btn_timing_selected2);
			
		} else if (index == 5) {
			tag_battery.setImageResource(R.drawable.btn_battery_selected2);
		} 
	}

	/**
	 * Saves level indices, not wire bytes. commit writes synchronously
	 * before onPause returns.
	 */
	private void saveAlarmPara(boolean onoff, int iVol, int iShock, int iMove) {
		// loadAlarmPara reads the same file name and four keys back, with defaults for each.
		SharedPreferences sp = getSharedPreferences("XENALockSP", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putBoolean("savedOn", onoff);
		editor.putInt("savedVol", iVol);
		editor.putInt("savedShock", iShock);
		editor.putInt("savedMove", iMove);

		editor.commit();
	}

	/**
	 * Defaults when nothing is saved are power on, volume high, shock high and movement low. Only
	 * the fields are set here; no view is refreshed.
	 */
	private void loadAlarmPara() {
		SharedPreferences sp = getSharedPreferences("XENALockSP", MODE_PRIVATE);
		isOnOff = sp.getBoolean("savedOn", true);
		int_siren_vol = sp.getInt("savedVol", VALUE_HIGH);
		int_shock_sen = sp.getInt("savedShock", VALUE_HIGH);
		int_move_sen = sp.getInt("savedMove", VALUE_LOW);
	}
	
	
	 
	
	/**
	 * Runs after onCreate and before onResume. On a first start, the non-restore branch therefore
	 * shows the fields' initial values (every level 0, so low, and power on) before onResume loads
	 * the saved ones. It then sets every label from string resources again and adjusts text sizes
	 * by language, so all of this repeats on each return to the screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		
		// After a device restore, the views are reset to power on, all three levels high, a 5 s
		// delay and a 10 s duration. The flag is cleared so this happens only once. Example: the
		// delay shows "0" and "5", the duration "1" and "0", and the summary "5s/10s".
		if(deviceActivity.isRestore) {
			deviceActivity.isRestore = false;
			
			btn_onoff.setImageResource(R.drawable.btn_on);
			isOnOff = true;
			txt_ms_onoff.setText(R.string.on);
			
			img_vol_low.setImageResource(R.drawable.black_dot1);
			img_vol_med.setImageResource(R.drawable.black_dot1);
			img_vol_high.setImageResource(R.drawable.black_dot1); 
			txt_ms_vol.setText(R.string.high);
			img_vol.setImageResource(R.drawable.img_volume_high);
			volSlider.setProgress(2);
			
			img_sen_low.setImageResource(R.drawable.black_dot1);
			img_sen_med.setImageResource(R.drawable.black_dot1);
			img_sen_high.setImageResource(R.drawable.black_dot1); 
			txt_ms_sen.setText(R.string.high);
			img_sen.setImageResource(R.drawable.img_sensitivity_high);
			senSlider.setProgress(2);
			
			img_movement_high.setImageResource(R.drawable.black_dot1);
			img_movement_med.setImageResource(R.drawable.black_dot1);
			img_movement_low.setImageResource(R.drawable.black_dot1); 
			txt_ms_movement.setText(R.string.high);
			img_movement.setImageResource(R.drawable.img_movement_high);
			movSlider.setProgress(2);
			

			int_timing_delay = 5;
			
			int int_temp1 = 0, int_temp2 = 0, int_temp3 = 0;
		 
			int_temp1 = int_timing_delay;

			int_temp2 = int_temp1 / 10;
			int_temp3 = int_temp1 % 10;
			
			int_timing_duration = 10;

			lab_timing_delay_first.setText("" + int_temp2);
			lab_timing_delay_mid.setText("" + int_temp3);

			int_temp1 = int_timing_duration;

			int_temp2 = int_temp1 / 10;
			int_temp3 = int_temp1 % 10;

			lab_timing_duration_first.setText("" + int_temp2);
			lab_timing_duration_mid.setText("" + int_temp3);

			txt_ms_timing.setText(int_timing_delay + "s/"
					+ int_timing_duration + "s");
		} 
		
		
		else {
			
			// Any value other than the VALUE_HIGH or VALUE_MED index shows as low.
			if (int_siren_vol == VALUE_HIGH) {
				txt_ms_vol.setText(R.string.high);
			} else if (int_siren_vol == VALUE_MED) {
				txt_ms_vol.setText(R.string.medium);
			} else {
				txt_ms_vol.setText(R.string.low);
			}

			if (int_shock_sen == VALUE_HIGH) {
				txt_ms_sen.setText(R.string.high);
			} else if (int_shock_sen == VALUE_MED) {
				txt_ms_sen.setText(R.string.medium);
			} else {
				txt_ms_sen.setText(R.string.low);
			}

			if (int_move_sen == VALUE_HIGH) {
				txt_ms_movement.setText(R.string.high);
			} else if (int_move_sen == VALUE_MED) {
				txt_ms_movement.setText(R.string.medium);
			} else {
				txt_ms_movement.setText(R.string.low);
			}

			if (isOnOff) {
				txt_ms_onoff.setText(R.string.on);
			} else {
				txt_ms_onoff.setText(R.string.off);
			}

		}
		
		TextView txt_mysetting = (TextView)findViewById(R.id.txt_mysetting);
		TextView lab_ms_vol = (TextView)findViewById(R.id.lab_ms_vol);
		TextView lab_ms_sen = (TextView)findViewById(R.id.lab_ms_sen);
		TextView lab_ms_movement = (TextView)findViewById(R.id.lab_ms_movement);
		TextView lab_ms_onoff = (TextView)findViewById(R.id.lab_ms_onoff);
		TextView lab_ms_timing = (TextView)findViewById(R.id.lab_ms_timing);
		TextView lab_ms_battery = (TextView)findViewById(R.id.lab_ms_battery);

		txt_mysetting.setText(R.string.my_setting);
		
		lab_ms_vol.setText(R.string.siren_volume);
		lab_ms_sen.setText(R.string.shock_sensor);
		lab_ms_movement.setText(R.string.movement_sensor);
		lab_ms_onoff.setText(R.string.power_on_off);
		lab_ms_timing.setText(R.string.alarm_timings);
		
		lab_ms_battery.setText(R.string.batt_level);
		
		btn_mysetting.setText(R.string.my_setting); 

        View v = viewList.get(0);

		TextView txt_vol_header = (TextView)(v.findViewById(R.id.txt_vol_header));
		TextView txt_vol_info = (TextView)(v.findViewById(R.id.txt_vol_info));
		TextView lab_vol_low = (TextView)(v.findViewById(R.id.lab_vol_low));
		TextView lab_vol_medium = (TextView)(v.findViewById(R.id.lab_vol_medium));
		TextView lab_vol_high = (TextView)(v.findViewById(R.id.lab_vol_high));

		txt_vol_header.setText(R.string.siren_volume);
		txt_vol_info.setText(R.string.adjust_vol);
		lab_vol_low.setText(R.string.low);
		lab_vol_medium.setText(R.string.medium);
		lab_vol_high.setText(R.string.high);

        v = viewList.get(1);

		TextView txt_sen_header = (TextView)(v.findViewById(R.id.txt_sen_header));
		TextView txt_sen_info = (TextView)(v.findViewById(R.id.txt_sen_info));
		TextView lab_sen_low = (TextView)(v.findViewById(R.id.lab_sen_low));
		TextView lab_sen_medium = (TextView)(v.findViewById(R.id.lab_sen_medium));
		TextView lab_sen_high = (TextView)(v.findViewById(R.id.lab_sen_high));

		txt_sen_header.setText(R.string.shock_sensor);
		txt_sen_info.setText(R.string.adjust_sen);
		lab_sen_low.setText(R.string.low);
		lab_sen_medium.setText(R.string.medium);
		lab_sen_high.setText(R.string.high);

        v = viewList.get(2);

		TextView txt_movement_header = (TextView)(v.findViewById(R.id.txt_movement_header));
		TextView txt_movement_info = (TextView)(v.findViewById(R.id.txt_movement_info));
		TextView lab_movement_low = (TextView)(v.findViewById(R.id.lab_movement_low));
		TextView lab_movement_medium = (TextView)(v.findViewById(R.id.lab_movement_medium));
		TextView lab_movement_high = (TextView)(v.findViewById(R.id.lab_movement_high));

		txt_movement_header.setText(R.string.movement_sensor);
		txt_movement_info.setText(R.string.adjust_sen);
		lab_movement_low.setText(R.string.low);
		lab_movement_medium.setText(R.string.medium);
		lab_movement_high.setText(R.string.high);

        v = viewList.get(3);

		TextView txt_onoff_header = (TextView)(v.findViewById(R.id.txt_onoff_header));
		TextView txt_onoff_info = (TextView)(v.findViewById(R.id.txt_onoff_info));
		txt_onoff_header.setText(R.string.power_on_off);
		txt_onoff_info.setText(R.string.switch_alarm_onoff);

        v = viewList.get(4);

		TextView txt_timing_header = (TextView)(v.findViewById(R.id.txt_timing_header));
		TextView txt_timing_info = (TextView)(v.findViewById(R.id.txt_timing_info));
		TextView txt_timing_delay_info = (TextView)(v.findViewById(R.id.txt_timing_delay_info));
		TextView txt_timing_duration_info = (TextView)(v.findViewById(R.id.txt_timing_duration_info));

		txt_timing_header.setText(R.string.alarm_timings);
		txt_timing_info.setText(R.string.adjust_alarm_timings);
		txt_timing_delay_info.setText(R.string.alarm_activation_delay_info);
		txt_timing_duration_info.setText(R.string.alarm_duration_info);

        v = viewList.get(5);

		TextView txt_battery_header = (TextView)(v.findViewById(R.id.txt_battery_header));
		TextView txt_battery_info = (TextView)(v.findViewById(R.id.txt_battery_info));
		txt_battery_header.setText(R.string.batt_level);
		txt_battery_info.setText(R.string.battery_monitor);
		
		
		String current_locale = Locale.getDefault().getLanguage();
		
		// Before any BATTERY reply, the reading contains no "%" and shows 100%. Otherwise it is
		// rebuilt from the summary text with the label in the current language.
		if (! txt_battery_reading.getText().toString().contains("%")) {
			String lang_temp = getResources().getString(R.string.batt_level);
			txt_battery_reading.setText(lang_temp + ": " + "100%");
		} else {
			String lang_temp = getResources().getString(R.string.batt_level);
			txt_battery_reading.setText(lang_temp + ": " + txt_ms_battery.getText().toString());
		}
		
		
		// Text sizes in sp through setTextSize(float), chosen by language. The last branch covers
		// every language not listed.
		if(current_locale.equals("fr")){
			lab_ms_movement.setTextSize(10F);
			txt_ms_vol.setTextSize(12F);
			txt_ms_sen.setTextSize(12F);
			txt_ms_movement.setTextSize(12F);
			 
			btn_mysetting.setTextSize(16F);
			 
			lab_ms_timing.setTextSize(12F);
			
			txt_timing_delay_info.setTextSize(16F); 
		}else if(current_locale.equals("ms")){
			lab_ms_movement.setTextSize(12F);
			txt_ms_vol.setTextSize(10F);
			txt_ms_sen.setTextSize(10F);
			txt_ms_movement.setTextSize(10F);
			 
			btn_mysetting.setTextSize(16F);
			 
			lab_ms_timing.setTextSize(12F);
			
			txt_timing_delay_info.setTextSize(16F); 
		}else if(current_locale.equals("de")){
			lab_ms_movement.setTextSize(12F);
			txt_ms_vol.setTextSize(10F);
			txt_ms_sen.setTextSize(10F);
			txt_ms_movement.setTextSize(10F);
			 
			btn_mysetting.setTextSize(14F);
			 
			lab_ms_timing.setTextSize(12F);
			
			txt_timing_delay_info.setTextSize(16F); 
        }else if(current_locale.equals("pt")){
			lab_ms_movement.setTextSize(12F);
			txt_ms_vol.setTextSize(12F);
			txt_ms_sen.setTextSize(12F);
			txt_ms_movement.setTextSize(12F);
			 
			btn_mysetting.setTextSize(11F);
			 
			lab_ms_timing.setTextSize(11F);
			
			txt_timing_delay_info.setTextSize(15F); 
		}else{
			lab_ms_movement.setTextSize(12F);
			txt_ms_vol.setTextSize(12F);
			txt_ms_sen.setTextSize(12F);
			txt_ms_movement.setTextSize(12F);
			 
			btn_mysetting.setTextSize(16F);
			 
			lab_ms_timing.setTextSize(12F);
			
			txt_timing_delay_info.setTextSize(16F);  
		}
		
		// For Japanese, the volume page's low and high labels get their own word pair, and the
		// summary word is converted to that pair as in the SETTING branch.
		if (current_locale.equals("ja")){
			lab_vol_low.setText("\u5c0f");
			lab_vol_high.setText("\u5927");
			
			if (txt_ms_vol.getText().toString().equals("\u9ad8")) {
				txt_ms_vol.setText("\u5927");
			} else if (txt_ms_vol.getText().toString().equals("\u4f4e")) {
				txt_ms_vol.setText("\u5c0f");
			}
		} 
		
	} 


	/**
	 * Loads the saved levels, shows the name and firmware version from the shared device entry,
	 * and registers the receiver when allowed. The null checks guard the header and version views.
	 */
	@Override
	protected void onResume() {
		super.onResume();
  		
		loadAlarmPara();
		
		
	    String device_name = deviceActivity.alarm_array
					.get(deviceActivity.int_device_index).get_name();
		
		if(txt_control_header != null)
		txt_control_header.setText(device_name);
		
		
		String firmware_ver = deviceActivity.alarm_array
				.get(deviceActivity.int_device_index).get_version();
		 
		if(txt_firmware_ver != null)
		txt_firmware_ver.setText(getString(R.string.firmware_ver)+" "+firmware_ver);
	 
		// The receiver is registered on the first resume only and stays until onDestroy, so a
		// return from home or from the settings screen does not register it a second time.
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		if (isPressedHome == false && !isReceiverRegistered) {
			ContextCompat.registerReceiver(this, mGattUpdateReceiver,
					makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
			isReceiverRegistered = true;
		}
		
    }
	
	@Override
	protected void onStop() {
		super.onStop();

	}
	
	@Override
	protected void onPause() { 
		super.onPause();
		
		// isStartIntent is true when settingActivity was started, so that pause is not treated as
		// leaving through home.
		if(!isStartIntent) {
			Log.d("controlActivity", "onPause: is   not   StartIntent");
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// isInteractive needs API 20 (KITKAT_WATCH). On older versions, only onUserLeaveHint
			// sets the home flag. A pause while the screen is still interactive counts as leaving,
			// while a pause caused by the screen turning off does not.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && pm.isInteractive()) {
				isPressedHome = true;
			}
		}
		
		Handler mHandler_first = new Handler();
	    mHandler_first.postDelayed(new Runnable() {
			public void run() {
				Log.d("german.........", isOnOff ? "yes":"no");
			}
		}, 2000);

		
		// The four values are saved on every pause, whichever way the screen is left.
		saveAlarmPara(isOnOff, int_siren_vol, int_shock_sen, int_move_sen);
	}

	// custom dialog classes
	 

	
    private void showDurationPick() {

        // Builds a picker dialog for 2..20 seconds that starts at the current duration and cannot
        // be cancelled. Confirm splits the value into tens and units for the labels, updates the
        // summary, writes 0xA8 followed by the seconds and shows the overlay. Cancel closes
        // without any change. Example: 12 shows "1" and "2" and sends 0xA8 0x0C.
        final Dialog delayDialog = new Dialog(controlActivity.this);
        delayDialog.setTitle("ALARM ACTIVATION DELAY");
        delayDialog.setContentView(R.layout.numberpickdialog);
        delayDialog.setCancelable(false);
        
        Button b1 = (Button) delayDialog.findViewById(R.id.button1);
        Button b2 = (Button) delayDialog.findViewById(R.id.button2);
        final NumberPicker np = (NumberPicker) delayDialog
                .findViewById(R.id.numberPicker1);
        
        
        np.setTag(TAG_TIMING_DURATION);
        
        np.setMaxValue(20);
        np.setMinValue(2); 
        np.setValue(int_timing_duration);
        
        np.setWrapSelectorWheel(false);
        // onValueChange is empty, so turning the wheel changes nothing until confirm is pressed.
        np.setOnValueChangedListener(this);

        b1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
 
            	  
                int int_temp1 = 0, int_temp2 = 0, int_temp3 = 0;

                int_temp1 = np.getValue();

                int_temp2 = int_temp1 / 10;
                int_temp3 = int_temp1 % 10;

                int_timing_duration = np.getValue();
                lab_timing_duration_first.setText("" + int_temp2);
                lab_timing_duration_mid.setText("" + int_temp3);
                
                txt_ms_timing.setText(int_timing_delay + "s/"
    					+ int_timing_duration + "s");
                 
                
                byte[] byteData = new byte[2];
                byteData[0] = (byte) 0xA8; 
                byteData[1] = (byte) np.getValue();

                sendBLEData(byteData,
                        "0000fff0-0000-1000-8000-00805f9b34fb",
                        "0000fff5-0000-1000-8000-00805f9b34fb");
                
                delayDialog.dismiss();
                showAndHideGray();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delayDialog.dismiss();
            }
        });

        delayDialog.show();
    }
    
    private void showDelayPick() {

        // Same dialog as the duration picker, but for the delay: it starts at int_timing_delay,
        // and confirm writes 0xA6 followed by the seconds. Example: 5 shows "0" and "5" and sends
        // 0xA6 0x05.
        final Dialog delayDialog = new Dialog(controlActivity.this);
        delayDialog.setTitle("ALARM ACTIVATION DELAY");
        delayDialog.setContentView(R.layout.numberpickdialog);
        delayDialog.setCancelable(false);
        
        Button b1 = (Button) delayDialog.findViewById(R.id.button1);
        Button b2 = (Button) delayDialog.findViewById(R.id.button2);
        final NumberPicker np = (NumberPicker) delayDialog
                .findViewById(R.id.numberPicker1);
        
        
        np.setTag(TAG_TIMING_DELAY);
        
        np.setMaxValue(20);
        np.setMinValue(2); 
        np.setValue(int_timing_delay);
        
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);

        b1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
 
            	  
                int int_temp1 = 0, int_temp2 = 0, int_temp3 = 0;

                int_temp1 = np.getValue();

                int_temp2 = int_temp1 / 10;
                int_temp3 = int_temp1 % 10;

                int_timing_delay = np.getValue();
                lab_timing_delay_first.setText("" + int_temp2);
                lab_timing_delay_mid.setText("" + int_temp3);
                
                txt_ms_timing.setText(int_timing_delay + "s/"
    					+ int_timing_duration + "s");
                 
                
                byte[] byteData = new byte[2];
                byteData[0] = (byte) 0xA6; 
                byteData[1] = (byte) np.getValue();

                sendBLEData(byteData,
                        "0000fff0-0000-1000-8000-00805f9b34fb",
                        "0000fff5-0000-1000-8000-00805f9b34fb");
                
                delayDialog.dismiss();
                showAndHideGray();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delayDialog.dismiss();
            }
        });

        delayDialog.show();
    }

	@Override
	public void onValueChange(NumberPicker picker, int oldVal,
			int newVal) {
	}
  

	/**
	 * Shows the overlay and hides it 3 s later. Each call posts its own hide, so after several
	 * quick sends the first pending hide clears the overlay.
	 */
	private void showAndHideGray() { 
		control_gray_view.setVisibility(View.VISIBLE);
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				control_gray_view.setVisibility(View.INVISIBLE);
			}
		}, 3000);
	}
	
	/**
	 * Saves the whole device list through UserProfile, not just the current entry.
	 */
	private void save_alarm_object(ArrayList<bluetoothDevice> alarm_array) { 
		UserProfile.saveDeviceList(alarm_array);
	}
	 
	
	/**
	 * The system back key does nothing. The screen is left through the TAG_BACK button, and only
	 * while the summary panel is open.
	 */
	@Override
	public void onBackPressed() { 
		return;
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		// Called when the user leaves the screen by choice, for example by pressing home. The flag
		// keeps onResume from registering the receiver on return.
		isPressedHome = true;
    }
	
	//convert index value from dp to pixel
	private int dpTopx(int val_dp) {
		// Converts using the display density and truncates: 10 dp at a density of 2.75 is 27.5 px,
		// returned as 27.
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				val_dp, r.getDisplayMetrics());
		int val_px = (int) px;
		return val_px;
	}
	
	
	private int getNotificationIcon() {
		// Uses img_noti on API 21 (LOLLIPOP) and later, and ic_launcher3 before that.
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	    return useWhiteIcon ? R.drawable.img_noti : R.drawable.ic_launcher3;
 	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player created with the field, then unregisters the receiver. The
		// unregister is skipped when MyApplication has no bluetooth service, and any exception it
		// throws, such as for a receiver that was never registered, is ignored.
		ringSoundPlayer.release();

		if (MyApplication.getBluetoothService() != null) {
			try {
				unregisterReceiver(mGattUpdateReceiver);
			} catch (Exception e) {
			}
		}
	 
	} 
	
}
