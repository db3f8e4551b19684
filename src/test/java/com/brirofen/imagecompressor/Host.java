package com.brirofen.imagecompressor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the Android system does for the app, played for the tests: external storage's layout, a
 * provider of picked images, MediaStore's provider and Os.dup.
 */
public class Host {

    /**
     * Lays external storage out as one tree, as on a device; Robolectric keeps the public folders
     * apart. Each test has new folders, so FileProvider's roots, kept for the process, are dropped.
     */
    public static void storage() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Serves the file at a Uri's path, as content://picker/<path>, with its name and size. */
    public static class Picker extends ContentProvider {

        public static Uri uri(File file) {
            return Uri.parse("content://picker" + file.getAbsolutePath());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * MediaStore ("media"): insert makes an entry for external storage's RELATIVE_PATH/DISPLAY_NAME,
     * openFile writes it, and a scan answers the file's entry, made when it has none.
     */
    public static class Media extends Picker {

        public final List<File> files = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            files.add(new File(Environment.getExternalStorageDirectory(),
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return Uri.parse("content://media/external/file/" + (files.size() - 1));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(Integer.parseInt(uri.getLastPathSegment()));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if (!files.contains(new File(arg))) {
                files.add(new File(arg));
            }
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.indexOf(new File(arg))));
            return out;
        }
    }

    /**
     * Os.dup, which the host leaves unimplemented (it answers null, so ExifInterface(FileDescriptor)
     * fails on a provider's descriptor). Use with @Config(shadows = Host.Dup.class). The descriptor
     * itself stands for its duplicate: ExifInterface closes it after reading, and the caller's
     * ParcelFileDescriptor.close() then finds it closed.
     */
    @Implements(Os.class)
    public static class Dup {

        @Implementation
        protected static FileDescriptor dup(FileDescriptor fd) {
            return fd;
        }
    }
}
