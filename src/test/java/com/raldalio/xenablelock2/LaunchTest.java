/*
 * Checks MainActivity's first-launch choices: the language index it stores in the "XENALockSP"
 * preferences, and which screen it starts depending on whether a lock is saved. It also checks
 * that the language list marks the saved index and that tapping a row saves and applies that
 * language.
 */
package com.raldalio.xenablelock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("XENALockSP", Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchTakesTheLanguageFromTheSystemLocale() {
        Locale[] system = {Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.GERMANY, new Locale("sv", "SE")};
        // These are parallel arrays. For example, GERMANY stores index 14 and applies "de". A
        // Swedish locale stores nothing, so getInt returns its default -1, and English is applied.
        int[] saved = {2, 1, 14, -1};
        String[] applied = {"zh_CN", "zh", "de", "en"};
        for (int i = 0; i < system.length; i++) {
            // Clearing before each pass makes every iteration a first launch.
            settings().edit().clear().commit();
            Locale.setDefault(system[i]);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(saved[i], settings().getInt("lang_index", -1));
            assertEquals(applied[i], main.getResources().getConfiguration().locale.toString());
        }
    }

    @Test
    public void launchOpensConnectScreenWithoutSavedLockAndDeviceListWithOne() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity shows the activity MainActivity started: connectActivity with no
        // saved lock, deviceActivity once one is saved.
        assertEquals(connectActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        saveLock(ADDRESS, "Bike", "1234");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(deviceActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageScreenMarksSavedLanguageAndSwitchesOnTap() {
        settings().edit().putInt("lang_index", 14).commit();
        langActivity screen = Robolectric.buildActivity(langActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_LangView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only row 14, the saved index, shows its checkmark.
            assertEquals(i == 14 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.img_lang_checkmark).getVisibility());
        }

        // Position 2 is the same index the first test stores for Simplified Chinese. The view
        // argument may be null here.
        list.performItemClick(null, 2, 2);

        assertEquals(2, settings().getInt("lang_index", -1));
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
        assertEquals(Locale.SIMPLIFIED_CHINESE, screen.getResources().getConfiguration().locale);
        // Rebuilding row 14 after the switch shows its checkmark no longer displayed.
        assertFalse(list.getAdapter().getView(14, null, list).findViewById(R.id.img_lang_checkmark).isShown());
    }
}
