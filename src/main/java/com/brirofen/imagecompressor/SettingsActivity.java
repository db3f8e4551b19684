package com.brirofen.imagecompressor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: output folder (settings_text), overwrite (settings_switch) and open after
 * conversion (settings_switch2).
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
