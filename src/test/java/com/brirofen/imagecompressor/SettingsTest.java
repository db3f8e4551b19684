/*
 * Tests the settings screen and its effect on the next compression. setUp starts MainActivity
 * through CompressTest.start and opens SettingsActivity from the menu, with the Host.Dup shadow
 * active. One test sets the output folder and checks where a compressed image is written and what
 * the toast says. The other clicks the preference at list position 2, compresses two images, and
 * waits for a view intent on the first output.
 */
package com.brirofen.imagecompressor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings screen opened from the menu, and what the next compression does with it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Dup.class)
public class SettingsTest {

    MainActivity activity;
    SettingsActivity settings;

    static SettingsActivity open(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // Clicking the menu item only records the started intent, so SettingsActivity is built
        // from that intent by hand.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Before
    public void setUp() {
        activity = CompressTest.start();
        settings = open(activity);
    }

    @Test
    public void outputFolderTakesTheNextCompression() throws Exception {
        EditTextPreference folder = (EditTextPreference) settings.findPreference("settings_text");
        // Clicking position 0 opens the folder preference's edit dialog before its text is set.
        settings.getListView().performItemClick(null, 0, 0);
        folder.getEditText().setText("/Download/Photos/");
        ((AlertDialog) folder.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The preference change is applied on the main looper before the compression reads it.
        shadowOf(Looper.getMainLooper()).idle();

        CompressTest.pick(activity, CompressTest.image("lake.jpg", 300, 200, 0));
        CompressTest.compress(activity, "", "", "", 0);
        // The folder setting is taken relative to the external storage root.
        File out = new File(Environment.getExternalStorageDirectory(), "Download/Photos/lake.jpg");
        assertEquals("300x200", CompressTest.size(out));
        assertEquals("Compression complete! File is saved to \"" + out + "\".", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openAfterConversionOpensTheFirstOutput() throws Exception {
        // Clicks the preference at list position 2, the setting this test depends on.
        settings.getListView().performItemClick(null, 2, 2);

        CompressTest.pick(activity, CompressTest.image("lake.jpg", 300, 200, 0), CompressTest.image("hill.jpg", 200, 300, 0));
        CompressTest.compress(activity, "", "", "", 0);
        // The media scan answers on a background thread.
        Intent view = null;
        // Polls up to 200 times at 50 ms, about 10 s, and idles the main looper each time so the
        // callback posted from the scan thread can run.
        for (int i = 0; i < 200 && view == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            view = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected URI is that of the first output, lake.jpg.
        assertEquals("content://media/external/file/0", view.getDataString());
    }
}
