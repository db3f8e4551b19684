package com.brirofen.imagecompressor;

import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The reorder screen below Android 11, where the entries are file paths: names and sizes come
 * from the files themselves, the menu also sorts by date, and crops go back into the list as paths.
 */
public class ItemDragActivity extends ItemDragActivityAfterQ {

    @Override
    public String getFileNameFromUri(String filepath) {
        return getFileName(filepath);
    }

    @Override
    public Long getFileSizeFromUri(String filepath) {
        return new File(filepath).length();
    }

    @Override
    protected Uri entryToUri(String entry) {
        return Uri.fromFile(new File(entry));
    }

    @Override
    protected String uriToEntry(Uri uri) {
        return uri.getPath();
    }

    /**
     * From API 29 the inherited preview takes the entry for a content URI, so a path is handed over
     * as the FileProvider's URI, as on API 24 to 28.
     */
    @Override
    void openImage(String strUri) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                strUri = FileProvider.getUriForFile(this, "com.brirofen.imagecompressor.fileprovider", new File(strUri)).toString();
            }
            super.openImage(strUri);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open file.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_sort_date, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (!isFinishing() && (itemId == R.id.menu_sortByDateASC || itemId == R.id.menu_sortByDateDESC)) {
            performSortOperation(itemId == R.id.menu_sortByDateASC ? DATE_ASC : DATE_DESC, mAppList);
            mAdapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
