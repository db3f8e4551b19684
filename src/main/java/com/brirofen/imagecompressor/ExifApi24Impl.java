/*
 * Creates an ExifInterface that reads image metadata from an already open file descriptor; prepare
 * does nothing.
 */
package com.brirofen.imagecompressor;

import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.IOException;

public final class ExifApi24Impl {
  public static void prepare() {
  }

  public static ExifInterface create(FileDescriptor fileDescriptor) throws IOException {
    return new ExifInterface(fileDescriptor);
  }
}
