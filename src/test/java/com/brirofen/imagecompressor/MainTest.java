/*
 * Robolectric tests of the launcher screen. They cover the convert fragment it shows at start, the
 * menu entries that open the output-file and settings screens, and the ad banner's visibility.
 * They also check how getPreference turns the saved settings_text into subFolder and
 * finalOutputFolder.
 */
package com.brirofen.imagecompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a freshly set up activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private FragmentConvert convert() {
        // onCreate put FragmentConvert in fragment_container on a fresh start, which this cast
        // relies on.
        return (FragmentConvert) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startsOnTheConvertScreenAndItsMenuOpensTheOtherScreens() {
        assertEquals("Source File: No file chosen.", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        // With no source chosen, button2 and button5 start out disabled.
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
        assertFalse(activity.findViewById(R.id.button5).isEnabled());

        // clickMenuItem goes through onOptionsItemSelected, and getNextStartedActivity takes the
        // Intent that it started.
        shadowOf(activity).clickMenuItem(R.id.menu_output_files);
        assertEquals(OutputFileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerShowsAndHides() {
        View adView = activity.findViewById(R.id.adView);
        convert().hideBanner();
        assertEquals(View.GONE, adView.getVisibility());
        convert().showBanner();
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void outputFolderRules() {
        // Every expected path uses the public Downloads folder, which is what getPreference builds
        // from Android 11; these assertions rely on that level.
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        // No settings_text is saved yet, so getPreference falls back to setDefaultFolder.
        activity.getPreference();
        assertEquals(downloads + "ImageCompressor/", activity.finalOutputFolder);

        // A folder outside /Download/ is replaced by the default, saved back and reported in a
        // toast.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("settings_text", "/sdcard/Pictures/").commit();
        activity.getPreference();
        assertEquals(downloads + "ImageCompressor/", activity.finalOutputFolder);
        assertEquals("Output folder must be /Download/<enter your sub folder name>/.", ShadowToast.getTextOfLatestToast());
        assertEquals("/Download/ImageCompressor/", PreferenceManager.getDefaultSharedPreferences(activity).getString("settings_text", ""));

        // For "/Download/Photos/" the prefix and the slashes are stripped, which leaves subFolder
        // "Photos".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("settings_text", "/Download/Photos/").commit();
        activity.getPreference();
        assertEquals("Photos", activity.subFolder);
        assertEquals(downloads + "Photos/", activity.finalOutputFolder);
    }
}
