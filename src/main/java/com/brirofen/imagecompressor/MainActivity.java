package com.brirofen.imagecompressor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;

import java.io.File;

/**
 * Launcher screen. It hosts the convert screen and holds the output settings that the convert
 * screen reads before each compression.
 */
public class MainActivity extends OutputFolderActivity implements FolderChooserDialog.FolderCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, FragmentConvert.newInstance("convert"))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_output_files) {
            startActivity(new Intent(this, OutputFileActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The output's base name: the source's base name, or "IMG_" and ten random digits when there is
     * none.
     */
    public String createFileName(String sourceFileNoEx) {
        if (sourceFileNoEx == null || sourceFileNoEx.length() == 0) {
            return "IMG_" + ItemDragActivityAfterQ.createRandom(true, 10);
        }
        return sourceFileNoEx;
    }

    public boolean isFileExists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    /**
     * Takes a full path as well as a name in the app's files directory, which is all that
     * Context.deleteFile accepts.
     */
    @Override
    public boolean deleteFile(String name) {
        if (name.indexOf(File.separatorChar) < 0) {
            return super.deleteFile(name);
        }
        return new File(name).delete();
    }

    /**
     * The folder chosen with button4 below Android 11 becomes the output folder.
     */
    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("settings_text", folder.getAbsolutePath() + "/");
        editor.commit();
    }

    @Override
    public void onFolderChooserDismissed(@NonNull FolderChooserDialog dialog) {
    }
}
