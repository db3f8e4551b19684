/*
 * Tests the screen that lists finished output files. Setup writes five files with set sizes and
 * modification times into the Downloads/ImageCompressor folder, then starts OutputFileActivity and
 * reads its list. The action() and press() helpers tap a row, pick an entry in its action dialog
 * and press a confirmation button, idling the main looper after each step so the resulting toasts
 * and list refreshes land before the asserts. The tests cover newest-first listing, delete with
 * confirmation, rename checks, share and open.
 */
package com.brirofen.imagecompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.brirofen.imagecompressor.adapter.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutputTest {

    private File folder;
    private OutputFileActivity activity;
    private ListView list;

    /**
     * Writes the given number of zero bytes, then sets the modification time in milliseconds since
     * the epoch. The time is set after the stream closes, because writing the file afterwards
     * would reset it.
     */
    private void file(String name, int bytes, long modified) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        file.setLastModified(modified);
    }

    @Before
    public void outputFolder() throws Exception {
        // Host.storage() runs first, before any path under external storage is resolved.
        Host.storage();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ImageCompressor");
        folder.mkdirs();
        file("old.png", 10, 1600000000000L);
        file("new.jpg", 10, 1700000000000L);
        file("x.webp", 10, 1650000000000L);
        // This file is zero bytes long but carries the newest time. The list test expects it to be
        // absent, so recency alone doesn't put a file on the list.
        file("empty.jpg", 0, 1750000000000L);
        // This file has the same newest time but isn't an image; it is expected to be absent as
        // well.
        file("notes.txt", 10, 1750000000000L);
        // The activity is built only after the files exist, so its first listing sees them.
        activity = Robolectric.buildActivity(OutputFileActivity.class).setup().get();
        list = activity.findViewById(R.id.lvOutputFiles);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileInfo) list.getAdapter().getItem(i)).fileName);
        }
        return names;
    }

    /** Taps the row of this file and picks an action: 0 Open, 1 Delete, 2 Rename, 3 Share. */
    private void action(String name, int which) {
        // The row index is the adapter position. getChildAt(row) finds the right view only while
        // every row is laid out and the list isn't scrolled.
        int row = names().indexOf(name);
        list.performItemClick(list.getChildAt(row), row, row);
        // The latest alert dialog is the action list that the row tap just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        ShadowLooper.idleMainLooper();
    }

    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsImagesNewestFirst() {
        assertEquals(Arrays.asList("new.jpg", "x.webp", "old.png"), names());
    }

    @Test
    public void deleteAsksFirst() {
        // Delete is tried twice: the first attempt is cancelled, so the file must survive it, and
        // only the second one, which is confirmed, removes it.
        action("x.webp", 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(folder, "x.webp").exists());

        action("x.webp", 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(folder, "x.webp").exists());
        assertEquals(Arrays.asList("new.jpg", "old.png"), names());
        assertEquals("File is deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameRefusesBlankAndAddsJpg() {
        action("new.jpg", 2);
        // Confirms with the text field still empty.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("File name can't be blank.", ShadowToast.getTextOfLatestToast());

        action("new.jpg", 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("holiday");
        // "holiday" has no extension, so the file is expected to become holiday.jpg and to keep
        // new.jpg's place at the top of the list.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(folder, "holiday.jpg").exists());
        assertEquals(Arrays.asList("holiday.jpg", "x.webp", "old.png"), names());
    }

    @Test
    public void shareAndOpen() throws Exception {
        action("old.png", 3);
        // The started intent is a wrapper, and the ACTION_SEND intent travels in its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.brirofen.imagecompressor.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/old.png"));

        // Registers Host.Media under the "media" authority before Open runs. Open looks the file
        // up through this provider.
        Host.Media media = Robolectric.setupContentProvider(Host.Media.class, "media");
        action("old.png", 0);
        Intent view = null;
        // Open answers asynchronously, so this polls up to 100 times at 50 ms, about 5 s in all.
        // If nothing starts, view stays null and the next line fails.
        for (int i = 0; i < 100 && view == null; i++) {
            Thread.sleep(50);
            view = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The last segment of the view URI is parsed as an int key into media.files, and it must
        // map to old.png's canonical path.
        assertEquals(new File(folder, "old.png").getCanonicalFile(), media.files.get(Integer.parseInt(view.getData().getLastPathSegment())));
    }
}
