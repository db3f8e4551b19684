/*
 * Reads the output settings from the default shared preferences into public fields that subclasses
 * use, and works out the folder compressed files are written to. getPreference loads the stored
 * values, then builds finalOutputFolder from settings_text, falling back to setDefaultFolder when
 * the text is empty. setDefaultFolder also writes its default back to settings_text. From Android
 * 11 the folder must lie under the public Downloads directory: settingText1 keeps the shown
 * "/Download/<sub>/" form, finalOutputFolder the absolute path, and subFolder the name between
 * them. The fields keep their initial values until getPreference runs.
 */
package com.brirofen.imagecompressor;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screens that read the output settings: the output folder (settings_text), overwriting
 * (settings_switch) and opening the output after conversion (settings_switch2).
 */
public class OutputFolderActivity extends AppCompatActivity {
    public String themePref1  = "default";
    public String themePref2  = "default";
    public String settingText1  = "";
    public String settingList1  = "";
    public String settingList2  = "";
    public Boolean  settingSwith  = true;
    public Boolean  settingSwith2  = true;
    public String subFolder = "ImageCompressor";
    public String finalOutputFolder = "";

    public void setDefaultFolder(){
        // Below Android 11 the shown text and the absolute path are the same string.
        finalOutputFolder = Environment.getExternalStorageDirectory().toString() + "/ImageCompressor/";
        settingText1 = finalOutputFolder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            subFolder = "ImageCompressor";
            settingText1 = "/Download/" + subFolder + "/";
            finalOutputFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + subFolder+"/";
        }

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("settings_text", settingText1);
        // commit writes synchronously, so a read straight after sees the default.
        editor.commit();

    }

    public void getPreference(){
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        themePref1 = prefs.getString("themePref", "default");
        settingText1 = prefs.getString("settings_text", "").trim();
        settingList1 = prefs.getString ("settings_list", "0");
        settingSwith = prefs.getBoolean ("settings_switch", true);
        settingSwith2 = prefs.getBoolean ("settings_switch2", false);

        if (settingText1 == null || "".equals(settingText1)) {
            setDefaultFolder();
        } else {
            // Below Android 11 the stored text is used as the absolute path unchanged.
            finalOutputFolder = settingText1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // "/Download/" is 10 characters, so shorter text cannot start with it; this check
                // also keeps substring(0, 10) from throwing.
                if (settingText1.length()<10){
                    setDefaultFolder();
                } else {
                    if (!settingText1.substring(0, 10).equals("/Download/")) {
                        // Any other prefix is replaced by the default, saved and reported to the
                        // user.
                        settingText1 = "/Download/ImageCompressor/";
                        subFolder = "ImageCompressor";
                        finalOutputFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + subFolder + "/";

                        final SharedPreferences prefs1 = PreferenceManager
                                .getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = prefs1.edit();
                        editor.putString("settings_text", settingText1);
                        editor.commit();
                        Toast.makeText(this, "Output folder must be /Download/<enter your sub folder name>/.", Toast.LENGTH_LONG).show();
                    } else {
                        // For example "/Download/Photos/" becomes "Photos/", then "Photos".
                        subFolder = settingText1.replace("/Download/", "");
                        subFolder = subFolder.replace("/", "");
                        finalOutputFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + subFolder + "/";
                    }
                }
            }
        }

    }
}
