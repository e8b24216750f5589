/*
 * Shows the timing layout with no behaviour of its own, since AddLayout is an empty hook called
 * after setContentView.
 */
package com.raldalio.xenablelock2;

import android.os.Bundle;

public class timingActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing);
        AddLayout();
    }

    private void AddLayout() {
    }
}
