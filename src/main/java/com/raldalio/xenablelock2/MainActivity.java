/*
 * Launch screen that settles the app language and then moves on. On first run it matches the
 * device language against langArray and stores the resulting index in the "XENALockSP" preferences
 * under "lang_index". It then applies that language through updateLocale and calls goNext at once.
 * goNext opens deviceActivity when saved devices exist and connectActivity otherwise. onCreate
 * sets no layout.
 */
package com.raldalio.xenablelock2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.raldalio.xenablelock2.device.bluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MainActivity  extends MyActivity {

    public static final String Lang_English = "en";
    public static final String Lang_Chinese = "zh";
    public static final String Lang_French = "fr";
    public static final String Lang_Spanish = "es";
    public static final String Lang_Russian = "ru";
    public static final String Lang_Japanese = "ja";
    public static final String Lang_Korean = "ko";
    public static final String Lang_Thai = "th";
    public static final String Lang_Malaysian = "ms";
    public static final String Lang_Indonesian = "in";
    public static final String Lang_Polish = "pl";
    public static final String Lang_Czech = "cs";
    public static final String Lang_Dutch = "nl";
    public static final String Lang_German = "de";
    public static final String Lang_Portuguese = "pt";
    public static final String Lang_Greek = "el";

    private final String TAG=MainActivity.class.getSimpleName();

    // Index 1 is Chinese for TW/HK (or no country), index 2 is Chinese for CN
    public static final ArrayList<String> langArray = new ArrayList<>(Arrays.asList(Lang_English,Lang_Chinese,Lang_Chinese,Lang_French,Lang_Spanish,Lang_Russian,
            Lang_Japanese,Lang_Korean,Lang_Thai,Lang_Malaysian,Lang_Indonesian,Lang_Polish,Lang_Czech,Lang_Dutch,Lang_German,Lang_Portuguese,Lang_Greek));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = getSharedPreferences("XENALockSP", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // -1 means no language has been saved yet.
        int lang_index = sp.getInt("lang_index", -1);

        if(lang_index == -1){
            // The loop does not stop at the first match. For "zh", both index 1 and index 2 match,
            // and each match writes the same value.
            for(int i = 0 ; i <  langArray.size() ; i++){
                if(langArray.get(i).equals(Locale.getDefault().getLanguage())){
                    int temp_lang;
                    if(Locale.getDefault().getLanguage().equals("zh")) {
                        // Example: with zh_CN, index 1 matches, the country is "CN", so 2 is
                        // stored. Index 2 matches and stores 2 again. With zh_TW, or zh with no
                        // country, 1 is stored.
                        if(Locale.getDefault().getCountry().equals("") ||Locale.getDefault().getCountry().equals("TW") ||Locale.getDefault().getCountry().equals("HK")){
                            temp_lang = 1;
                        }else{
                            temp_lang = 2;
                        }
                    }else{
                        // Other languages store their own index. For example, "de" stores 14.
                        temp_lang = i;
                    }
                    lang_index = temp_lang;
                    editor.putInt("lang_index", temp_lang);
                    // commit writes synchronously, so the index is saved before the locale is
                    // applied.
                    editor.commit();
                }
            }
        }

        String location = "";
        // Only index 2 carries a country, so the locale becomes zh_CN. Every other index uses an
        // empty country.
        if(lang_index == 2){
            location = "CN";
        }

        if(lang_index == -1){
            // A language not in the list, such as "it", falls back to English at index 0. Nothing
            // is stored, so the lookup runs again on the next launch.
            lang_index = 0;
        }
        final Locale new_locale = new Locale(langArray.get(lang_index),location);
        // This runs before goNext, so the screen it opens loads its resources in the chosen
        // language.
        updateLocale(new_locale);

        goNext();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    private void AddLayout(){

        Typeface tf = Typeface.createFromAsset(getAssets(), "Oxygen-Bold.ttf");
        TextView lab_main = (TextView) findViewById(R.id.lab_main);
        TextView lab_main_ver = (TextView) findViewById(R.id.lab_main_ver);

        lab_main.setTypeface(tf);
        lab_main_ver.setTypeface(tf);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            lab_main_ver.setText("Ver "+versionName);
        }catch(Exception e){
        }

        ImageButton btn_main_next = (ImageButton) findViewById(R.id.btn_main_next);
        btn_main_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });
    }

    private void goNext(){
        // A non-empty saved list opens deviceActivity, and an empty one opens connectActivity.
        // This activity is not finished here.
        ArrayList<bluetoothDevice> arrayList= UserProfile.getDeviceArray();
        if(arrayList.size()>0){
            Intent intent = new Intent(this, deviceActivity.class);
            startActivity(intent);
        }else{
            Intent intent = new Intent(this, connectActivity.class);
            startActivity(intent);
        }
    }
}
