/*
 * Declares an empty activity that adds nothing to MyActivity.
 */
package com.raldalio.xenablelock2;

class bridgeControlActivity extends MyActivity {
}
