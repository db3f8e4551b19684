/*
 * Robolectric tests that drive the convert screen's controls as a user would. Images are made as
 * JPEGs on external storage and handed to button1's result, as picker URIs from Android 11 or as
 * paths below it, and button3 compresses them. The outputs are then decoded with ImageIO to check
 * their format and size, along with the last toast. start has to run before an activity is built,
 * since it lays out storage and registers both providers.
 */
package com.brirofen.imagecompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Compression as button3 runs it: sources from the pickers, outputs read back with ImageIO. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Dup.class)
public class CompressTest {

    MainActivity activity;

    /** The host's storage and providers, then the app. */
    static MainActivity start() {
        // On a device Download lies on external storage, where Host.Media writes.
        Host.storage();
        // Registers the providers under "picker", the authority in Host.Picker.uri's URIs, and
        // "media", MediaStore's authority, so media writes land in Host.Media.
        Robolectric.setupContentProvider(Host.Picker.class, "picker");
        Robolectric.setupContentProvider(Host.Media.class, "media");
        // setup() takes the activity through create, start and resume, so the convert fragment is
        // attached before any button is clicked.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Before
    public void setUp() {
        activity = start();
    }

    static File image(String name, int width, int height, int orientation) throws Exception {
        // Sources go to DCIM, away from the Download and ImageCompressor folders where outputs are
        // expected.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Only a non-zero orientation is written into the EXIF, so 0 leaves the tag absent.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** The photo picker's answer for button1 from Android 11. */
    static void pick(MainActivity activity, File... files) {
        activity.findViewById(R.id.button1).performClick();
        // newRawUri makes a clip holding the first file, and each further file is appended as its
        // own item, so several picks arrive in one result.
        ClipData clip = ClipData.newRawUri("", Host.Picker.uri(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Host.Picker.uri(files[i])));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers the result to the request that clicking button1 started, as if the picker had
        // returned it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /** Fills quality, max width and height and the format, clicks button3 and waits for the task. */
    static void compress(MainActivity activity, String quality, String width, String height, int format) throws Exception {
        ((EditText) activity.findViewById(R.id.editText1)).setText(quality);
        ((EditText) activity.findViewById(R.id.editText3)).setText(width);
        ((EditText) activity.findViewById(R.id.editText4)).setText(height);
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(format);
        activity.findViewById(R.id.button3).performClick();
        // The latch is queued on AsyncTask's serial executor behind any work button3 put there, so
        // it counts down only once that work ends; the wait is bounded at 60 seconds.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Idling the main looper runs what the background work posted back, such as the toasts
        // checked next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String format(File file) throws Exception {
        // The first reader ImageIO finds for the file's bytes names the format, e.g. "jpeg" or
        // "png", whatever the file's extension says.
        return ImageIO.getImageReaders(ImageIO.createImageInputStream(file)).next().getFormatName().toLowerCase();
    }

    static String size(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    public void compressesIntoDownloads() throws Exception {
        // turned.jpg is stored as 300x120 with a 90 degree EXIF rotation, so it is upright as
        // 120x300.
        pick(activity, image("wide.jpg", 400, 300, 0), image("turned.jpg", 300, 120, ExifInterface.ORIENTATION_ROTATE_90));
        // Spinner position 2 is expected to give PNG. With limits 200x240, wide scales by
        // min(200/400, 240/300) = 0.5 to 200x150, and turned scales by min(200/120, 240/300) = 0.8
        // to 96x240.
        compress(activity, "80", "200", "240", 2);
        // Host.storage joined the public Download folder to external storage, so the outputs are
        // found here.
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/ImageCompressor");
        assertEquals("png", format(new File(folder, "wide.png")));
        assertEquals("200x150", size(new File(folder, "wide.png")));
        assertEquals("png", format(new File(folder, "turned.png")));
        assertEquals("96x240", size(new File(folder, "turned.png")));
        assertEquals("Compression complete! File is saved to \"" + folder + "/wide.png\".", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesWhatIsNoNumber() throws Exception {
        // With nothing picked, the missing source is reported before any field is parsed.
        compress(activity, "", "", "", 0);
        assertEquals("No file chosen.", ShadowToast.getTextOfLatestToast());
        pick(activity, image("wide.jpg", 400, 300, 0));
        compress(activity, "high", "", "", 0);
        assertEquals("Image quality must be number.", ShadowToast.getTextOfLatestToast());
        // The width is a number, so the non-numeric height is what gets reported.
        compress(activity, "80", "200", "tall", 0);
        assertEquals("Max image width or height must be number.", ShadowToast.getTextOfLatestToast());
        // Upper-case units stay in the max file size, so the file fails in the task and is reported.
        ((EditText) activity.findViewById(R.id.editText2)).setText("500KB");
        compress(activity, "80", "", "", 0);
        assertEquals("Failed to compress 1 of 1 files.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replacesOrStopsBelowAndroid11() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 29 for this test only and restored in finally so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            // Below Android 11 the app works on file paths with the storage permissions, so these
            // are granted before a new activity is built at level 29.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            File lake = image("lake.jpg", 300, 200, 0);
            // Below Android 11 the default output folder is ImageCompressor/ at the root of
            // external storage, and the JPEG keeps its name.
            File out = new File(Environment.getExternalStorageDirectory(), "ImageCompressor/lake.jpg");
            select(lake);
            compress(activity, "80", "", "", 0);
            assertEquals("jpeg", format(out));
            assertEquals("300x200", size(out));
            assertEquals("Compression complete! File is saved to \"" + out + "\".", ShadowToast.getTextOfLatestToast());

            // Non-image bytes in the output show whether the next run writes over it, since the
            // size can only read 300x200 again if it did.
            Files.write(out.toPath(), "old".getBytes());
            compress(activity, "80", "", "", 0);
            assertEquals("300x200", size(out));

            // Per the assertions below, clicking the settings list's second item turns overwriting
            // off: lake's output keeps its "old" bytes, and hill.jpg, later in the same batch, is
            // not written either.
            SettingsTest.open(activity).getListView().performItemClick(null, 1, 1);
            Files.write(out.toPath(), "old".getBytes());
            select(lake, image("hill.jpg", 200, 300, 0));
            compress(activity, "80", "", "", 0);
            assertEquals("old", new String(Files.readAllBytes(out.toPath())));
            assertFalse(new File(out.getParentFile(), "hill.jpg").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The image selector's answer for button1 below Android 11: file paths. */
    void select(File... files) {
        activity.findViewById(R.id.button1).performClick();
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        // Below Android 11 the selector answers with absolute paths under the "select_result"
        // extra, not with a ClipData.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", paths));
    }
}
