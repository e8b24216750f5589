/*
 * Shows a language list with a checkmark on the chosen entry and saves the choice as an index
 * under "lang_index" in the "XENALockSP" preferences. onCreate builds select_array with "1" at the
 * stored index and "0" elsewhere, and both lists are handed by reference to langSelectAdapter. A
 * tap resets the flags, saves the tapped position, builds a Locale from MainActivity.langArray and
 * applies it through updateLocale.
 */
package com.raldalio.xenablelock2;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class langActivity extends MyActivity {
    langSelectAdapter adapter;
    ListView list_LangView;
    /**
     * List positions are the indices stored under lang_index and used to look up
     * MainActivity.langArray, so this order and that array must line up.
     */
    ArrayList<String> lang_array = new ArrayList<String>(Arrays.asList("English", "繁體中文", "简体中文", "français", "Español", "P\u0443\u0441\u0441\u043a\u0438\u0439", "日本語", "한국인", "\u0e04\u0e19\u0e44\u0e17\u0e22", "Malay", "Bahasa Indonesia", "język polski", "čeština", "Nederlands", "Deutsch", "Português", "ελληνικά"));
    ArrayList<String> select_array = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang);

        SharedPreferences sp = getSharedPreferences("XENALockSP", MODE_PRIVATE);
        // If the stored index lies outside the list, every flag is "0" and no checkmark is shown.
        int lang_index = sp.getInt("lang_index", 0);
        for(int i = 0; i < lang_array.size(); i++){
            if(i == lang_index)
                select_array.add("1");
            else
                select_array.add("0");
        }

        AddLayout();
        AddTypeface();
    }

    private void AddLayout() {
        list_LangView = (ListView)findViewById(R.id.list_LangView);
        adapter = new langSelectAdapter(this, R.layout.lang_item, lang_array, select_array);
        list_LangView.setAdapter(adapter);
        list_LangView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d("langActivity", "Position: " + position);

                // Keeps a single selection: all flags are cleared, and then only the tapped row is
                // set.
                for(int i = 0; i < select_array.size(); i++)
                    select_array.set(i, "0");
                select_array.set(position, "1");
                adapter.notifyDataSetChanged();

                SharedPreferences sp = getSharedPreferences("XENALockSP", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("lang_index", position);
                // The tapped position is saved before the range check below, so the stored index
                // can differ from the locale actually applied.
                editor.commit();

                String location = "";
                // Only position 2 gets the country "CN"; every other language uses an empty
                // country.
                if(position == 2) { location = "CN"; }
                // Positions past the end of MainActivity.langArray fall back to entry 0. For
                // example, with 10 entries a tap on position 12 stores 12 but applies the locale
                // from entry 0.
                if(position >= MainActivity.langArray.size()) position = 0;
                Locale locale = new Locale(MainActivity.langArray.get(position), location);
                updateLocale(locale);
            }
        });

        Button btn_lang_back = (Button)findViewById(R.id.btn_lang_back);
        btn_lang_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                langActivity.this.finish();
            }
        });
    }

    private void AddTypeface() {
        Typeface tf_bold = Typeface.createFromAsset(getAssets(), "Oxygen-Bold.ttf");

        TextView txt_lang_header = (TextView)findViewById(R.id.txt_lang_header);
        txt_lang_header.setTypeface(tf_bold);
    }

    @Override
    public void onBackPressed(){}

    @Override
    protected void onResume() {
        super.onResume();
    }
}
