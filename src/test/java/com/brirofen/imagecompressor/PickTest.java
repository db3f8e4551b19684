/*
 * Tests how the convert screen collects source images. Each test builds MainActivity, clicks a
 * pick button, captures the started request, and answers it with RESULT_OK through answer(). It
 * then checks FragmentConvert.imagesUri and the count label. The cases are the photo picker
 * returning ClipData or a single URI, a document tree whose children are filtered to images, and
 * an SDK 29 path that needs storage permissions and returns plain file paths. One test overwrites
 * SDK_INT by reflection, and the @After method puts back the value captured when the test instance
 * was made.
 */
package com.brirofen.imagecompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PickTest {

    /**
     * Read at construction, before any test changes it. JUnit makes a fresh instance for each test
     * method, so this always holds the real value.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private MainActivity activity;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Builds the activity and returns the fragment hosted in fragment_container, whose imagesUri
     * list the tests inspect.
     */
    private FragmentConvert start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (FragmentConvert) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    private void answer(Intent request, Intent result) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    @Test
    public void photoPickerResultFillsTheList() {
        FragmentConvert convert = start();
        activity.findViewById(R.id.button1).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.getAction());

        Intent result = new Intent();
        // Builds ClipData with an empty label and two items, the shape that a multi-select picker
        // result takes.
        result.setClipData(ClipData.newRawUri("", Uri.parse("content://picker/a.jpg")));
        result.getClipData().addItem(new ClipData.Item(Uri.parse("content://picker/b.jpg")));
        answer(request, result);
        // With two entries the label uses the plural form; compare "Source File: 1 image file" for
        // a single entry.
        assertEquals("Source Files: 2 image files", label());
        assertTrue(activity.findViewById(R.id.button2).isEnabled());
        assertTrue(activity.findViewById(R.id.button5).isEnabled());

        // A second result carrying a.jpg, which is already listed. The list stays at two entries
        // in first-added order, so a duplicate isn't added again.
        answer(request, new Intent().setData(Uri.parse("content://picker/a.jpg")));
        assertEquals(Arrays.asList("content://picker/a.jpg", "content://picker/b.jpg"), convert.imagesUri);
    }

    /** A document tree: the children of any document are a.jpg, b.PNG and notes.txt, named by their ids. */
    public static class Tree extends Host.Picker {
        /**
         * Each row holds exactly one value, and MatrixCursor rejects a row whose length differs
         * from the column count. So the code under test must ask for a single column, and that
         * column gets the id.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Child-listing URIs built by DocumentsContract end in "/children", so every such
            // query returns the three fixed children.
            if (uri.getPath().endsWith("/children")) {
                for (String id : new String[] {"a.jpg", "b.PNG", "notes.txt"}) {
                    cursor.addRow(new Object[] {id});
                }
            } else {
                // Any other query, such as one for the tree root, returns one row holding that
                // URI's own document id, for example "root".
                cursor.addRow(new Object[] {DocumentsContract.getDocumentId(uri)});
            }
            return cursor;
        }
    }

    @Test
    public void folderTreeAddsItsImages() {
        // Registers the Tree provider under the "tree" authority, which the tree URI below names.
        Robolectric.setupContentProvider(Tree.class, "tree");
        FragmentConvert convert = start();
        activity.findViewById(R.id.button4).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());

        answer(request, new Intent().setData(DocumentsContract.buildTreeDocumentUri("tree", "root")));
        // Only a.jpg and b.PNG are expected. notes.txt is dropped, and the upper-case .PNG still
        // counts as an image.
        assertEquals(Arrays.asList(
                DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri("tree", "root"), "a.jpg").toString(),
                DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri("tree", "root"), "b.PNG").toString()),
                convert.imagesUri);
        assertEquals("Source Files: 2 image files", label());
    }

    @Test
    public void belowAndroid11PicksPathsAndTheOutputFolder() throws Exception {
        // Pretends the device runs API 29. restoreSdk undoes this after the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        FragmentConvert convert = start();
        activity.findViewById(R.id.button1).performClick();
        // Without storage permissions nothing is started; only a toast appears.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_no_file_access_permissions), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        // Creates an empty DCIM/photo.jpg for the picker screen to list.
        new FileOutputStream(photo).close();
        activity.findViewById(R.id.button1).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Starts the picker activity named in the request's component, passing it the same request
        // intent.
        Activity picker = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup().get();
        // The first child of the content root is the picker's layout. Its child 1 is the file list
        // and child 0 is the button that confirms the choice.
        ViewGroup screen = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) screen.getChildAt(1)).performItemClick(null, 0, 0);
        screen.getChildAt(0).performClick();
        // Forwards the picker's own result intent as if the system had returned it.
        answer(request, shadowOf(picker).getResultIntent());
        // On this SDK the entry is an absolute file path, not a content URI.
        assertEquals(Arrays.asList(photo.getAbsolutePath()), convert.imagesUri);
        assertEquals("Source File: 1 image file", label());

        // At API 29 button4 shows a MaterialDialog instead of starting a tree picker. The positive
        // button below accepts it.
        activity.findViewById(R.id.button4).performClick();
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // getPreference() is called before finalOutputFolder is read. The expected value is the
        // external storage root with a trailing "/".
        activity.getPreference();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", activity.finalOutputFolder);
    }
}
