/*
 * Tests the reorder screen that the convert screen opens from button2. open() fills the convert
 * list, clicks button2 and builds the started activity from a parcelled copy of the request, as
 * the system would deliver it. It keeps that request in started so result() can answer it later.
 * touch() sends MotionEvents straight to the lv_edit list in list coordinates and advances the
 * main looper by one second, and tap(), slide() and the drag test are built from it. back() and
 * result() hand the screen's result, also parcelled, back to MainActivity and return the convert
 * list, so each test checks both the rows shown and the order the convert screen receives.
 */
package com.brirofen.imagecompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The reorder screen, opened from the convert screen's button2. */
@RunWith(RobolectricTestRunner.class)
public class ReorderTest {

    private MainActivity main;
    private Intent started;
    /**
     * Typed as ItemDragActivityAfterQ, and the cast also holds for the screen started at API 29,
     * where the test expects an ItemDragActivity.
     */
    private ItemDragActivityAfterQ screen;
    private ListView list;

    @Before
    public void setUp() {
        Host.storage();
        // Picked entries are content URIs of this provider, made by picked() through
        // Host.Picker.uri.
        Robolectric.setupContentProvider(Host.Picker.class, "picker");
    }

    /** A file of this many bytes on external storage. */
    private static File file(String name, int size) throws Exception {
        // Created at the external storage root with size zero bytes, so the size sorts depend only
        // on the lengths given.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static String picked(File file) {
        return Host.Picker.uri(file).toString();
    }

    /** An intent as the system hands it over: parcelled, so its lists are copies. */
    private static Intent sent(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position is rewound to the start so createFromParcel reads what was just
        // written. The parcel is recycled only after the copy exists.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private FragmentConvert convert() {
        return (FragmentConvert) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Fills the convert screen's list, clicks button2 and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    private void open(String... entries) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String entry : entries) {
            // Entries are added one by one in the given order, which becomes the starting row
            // order.
            convert().addStringtoArrary(entry);
        }
        main.findViewById(R.id.button2).performClick();
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        // The screen receives the parcelled copy, so any change it makes to the intent's lists
        // doesn't reach started.
        screen = (ItemDragActivityAfterQ) Robolectric.buildActivity(cls, sent(started)).setup().get();
        list = screen.findViewById(R.id.lv_edit);
    }

    /** Leaves by back; the convert screen takes the result and its list is returned. */
    private List<String> back() {
        screen.onBackPressed();
        return result();
    }

    private List<String> result() {
        ShadowActivity shadow = shadowOf(screen);
        // Answers the original request with the screen's result code and a parcelled copy of its
        // result intent, then reads the convert list that the fragment rebuilt.
        shadowOf(main).receiveResult(started, shadow.getResultCode(), sent(shadow.getResultIntent()));
        return convert().imagesUri;
    }

    private String label() {
        return ((TextView) main.findViewById(R.id.textView1)).getText().toString();
    }

    private void assertRows(String... names) {
        StringBuilder expected = new StringBuilder(), shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Builds strings such as "1:a.jpg 2:b.jpg ". Each row's number text followed by its
            // name text must read exactly like that.
            expected.append(i + 1).append(':').append(names[i]).append(' ');
            shown.append(((TextView) row.findViewById(R.id.txt_item_num)).getText())
                    .append(((TextView) row.findViewById(R.id.txt_item_edit)).getText()).append(' ');
        }
        // The count check makes sure the rows shown and the names given match one for one.
        assertEquals(names.length, list.getChildCount());
        assertEquals(expected.toString(), shown.toString());
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the list because the event is dispatched to the list itself.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // Advancing the clock by one second lets any delayed work posted during the gesture run
        // before the next event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private float middle(int row) {
        // The vertical centre of a laid-out row in list coordinates, e.g. top 120 and height 80
        // give 160.
        return list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
    }

    private void tap(int row) {
        touch(MotionEvent.ACTION_DOWN, 50, middle(row));
        touch(MotionEvent.ACTION_UP, 50, middle(row));
    }

    /** Slides a row to the left, which shows its buttons. */
    private void slide(int row) {
        float y = middle(row);
        // Moves 100 px to the left, from x 200 to x 100, along the row's centre line.
        touch(MotionEvent.ACTION_DOWN, 200, y);
        touch(MotionEvent.ACTION_MOVE, 100, y);
        touch(MotionEvent.ACTION_UP, 100, y);
    }

    /** Button k of a row's right side: 0 delete, 1 crop. */
    private View button(int row, int k) {
        // Child 2 of a row view is the group that holds its slide buttons.
        return ((ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(2)).getChildAt(k);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        // Clicking a menu item may post work, so the looper is idled before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragByTheHandleAndBackGiveTheConvertScreenTheNewOrder() throws Exception {
        String a = picked(file("a.jpg", 1)), b = picked(file("b.jpg", 1)), c = picked(file("c.jpg", 1));
        open(a, b, c);
        assertRows("a.jpg", "b.jpg", "c.jpg");

        View handle = list.getChildAt(0).findViewById(R.id.img_item_edit2);
        int[] at = new int[2], origin = new int[2];
        // Window positions of the handle and the list are subtracted so the press lands on the
        // handle's centre in list coordinates.
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, at[1] - origin[1] + handle.getHeight() / 2f);
        // Dropping on row 2's centre moves a.jpg from first to last, and b and c shift up.
        touch(MotionEvent.ACTION_MOVE, x, middle(2));
        touch(MotionEvent.ACTION_UP, x, middle(2));
        assertRows("b.jpg", "c.jpg", "a.jpg");

        assertEquals(Arrays.asList(b, c, a), back());
        assertEquals("Source Files: 3 image files", label());
    }

    @Test
    public void menuSortsByNameSizeAndNumberAndUpReturnsTheOrder() throws Exception {
        // The number is every digit of the name, leading zeros dropped; past 19 digits the digit
        // count comes first, so 21 ones-and-zeros sort after 20 nines.
        String[] names = {"none.jpg", "5.jpg", "007.jpg", "a1_b2.jpg", "99999999999999999999.jpg", "100000000000000000000.jpg"};
        // Sizes differ from both name order and number order, so each sort gives a distinct order:
        // by size ascending, 5.jpg (100) comes first and 007.jpg (600) last.
        int[] sizes = {300, 100, 600, 200, 500, 400};
        String[] entries = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            entries[i] = picked(file(names[i], sizes[i]));
        }
        open(entries);
        // Each row is a menu id followed by indices into names. For example, name ascending gives
        // 007, 100…0, 5, 99…9, a1_b2, none, plain character order where digits come before
        // letters. By number, none.jpg has no digits and comes first, and a1_b2 counts as 12.
        int[][] orders = {
                {R.id.menu_sortByNameASC2, 2, 5, 1, 4, 3, 0}, {R.id.menu_sortByNameDESC2, 0, 3, 4, 1, 5, 2},
                {R.id.menu_sortBySizeASC2, 1, 3, 0, 5, 4, 2}, {R.id.menu_sortBySizeDESC2, 2, 4, 5, 0, 3, 1},
                {R.id.menu_sortByNumberASC2, 0, 1, 2, 3, 4, 5}, {R.id.menu_sortByNumberDESC2, 5, 4, 3, 2, 1, 0}};
        for (int[] order : orders) {
            menu(order[0]);
            String[] expected = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                expected[i] = names[order[i + 1]];
            }
            assertRows(expected);
        }

        // Up finishes the screen with the last order applied, number descending, which is entries
        // reversed.
        menu(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(entries[5], entries[4], entries[3], entries[2], entries[1], entries[0]), result());
        assertEquals("Source Files: 6 image files", label());
    }

    @Test
    public void deleteButtonOfASlidRowRemovesTheEntry() throws Exception {
        String a = picked(file("a.jpg", 1)), b = picked(file("b.jpg", 1));
        open(a, b);
        slide(1);
        // After the slide, row 1's delete button is visible.
        assertTrue(button(1, 0).isShown());
        // Touching another row only closes the buttons.
        tap(0);
        // The tap on row 0 only closes row 1's buttons, and no image dialog opens.
        assertFalse(button(1, 0).isShown());
        assertNull(ShadowDialog.getLatestDialog());

        slide(0);
        button(0, 0).performClick();
        // Deletion may be posted, so the looper is idled before the rows are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertRows("b.jpg");
        assertEquals(Arrays.asList(b), back());
        assertEquals("Source File: 1 image file", label());
    }

    @Test
    public void cropButtonStartsUCropAndItsResultReplacesTheEntry() throws Exception {
        String a = picked(file("a.jpg", 1)), b = picked(file("b.jpg", 1));
        open(a, b);
        slide(1);
        // Presses the crop button, k = 1, of row 1, which holds b.
        button(1, 1).performClick();

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(Uri.parse(b), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The output name is "cropped_" followed by the input file's name.
        assertEquals("cropped_b.jpg", output.getLastPathSegment());

        // Returns the crop result to the screen under the same intent, with the output URI as an
        // extra.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        // The cropped URI replaces b in b's position, and a keeps its place.
        assertEquals(Arrays.asList(a, output.toString()), back());
    }

    @Test
    public void tapShowsTheImageInADialog() throws Exception {
        File image = new File(Environment.getExternalStorageDirectory(), "p.png");
        // Writes a real 300x200 PNG, because the dialog has to decode an actual image.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", image);
        open(picked(image));
        tap(0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        ImageView view = (ImageView) ((MaterialDialog) dialog).getCustomView();
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // A width of 300 shows that the bitmap is displayed at the image's own width.
        assertEquals(300, bitmap.getWidth());
    }

    @Test
    public void belowAndroid11TheEntriesArePaths() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            File a = file("a.jpg", 300), b = file("b.jpg", 100), c = file("c.jpg", 200);
            // Times in milliseconds make c the oldest, then a, then b, while by size b is
            // smallest, then c, then a.
            a.setLastModified(2000000000L);
            b.setLastModified(3000000000L);
            c.setLastModified(1000000000L);
            open(a.getPath(), b.getPath(), c.getPath());
            // At API 29 the button starts ItemDragActivity, and its entries are plain paths.
            assertTrue(screen instanceof ItemDragActivity);
            assertRows("a.jpg", "b.jpg", "c.jpg");
            menu(R.id.menu_sortBySizeASC2);
            assertRows("b.jpg", "c.jpg", "a.jpg");
            menu(R.id.menu_sortByDateASC);
            assertRows("c.jpg", "a.jpg", "b.jpg");
            menu(R.id.menu_sortByDateDESC);
            assertRows("b.jpg", "a.jpg", "c.jpg");

            // After the newest-first sort, row 0 is b.jpg. Tapping it sends an ACTION_VIEW for a
            // file-provider URI instead of opening a dialog.
            tap(0);
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("content://com.brirofen.imagecompressor.fileprovider/external/b.jpg"), view.getData());
            // The convert screen receives the last order applied, date descending.
            assertEquals(Arrays.asList(b.getPath(), a.getPath(), c.getPath()), back());
        } finally {
            // SDK_INT is restored even if an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
