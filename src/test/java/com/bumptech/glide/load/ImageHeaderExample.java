/*
 * Runs ImageHeaderParserUtils' type and orientation lookups on one image file in three input forms
 * and prints each pair of results. The forms are file streams, a ByteBuffer holding the whole
 * file, and ParcelFileDescriptorRewinders. Every call shares one list holding only
 * DefaultImageHeaderParser and one LruArrayPool. Streams and descriptors are opened once per
 * lookup, but both buffer lookups read the same buffer.
 */
package com.bumptech.glide.load;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Example: does ImageHeaderParserUtils' caller's part for the image given as -Dimage=PATH and
 * prints the type and the orientation that each of its six calls finds.
 * Run: mvn test -Dtest=ImageHeaderExample -Dimage=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class ImageHeaderExample {
  @Test
  public void run() throws Exception {
    // With no -Dimage, getProperty gives null and new File(null) throws a NullPointerException
    // before any lookup runs.
    File image = new File(System.getProperty("image"));
    List<ImageHeaderParser> parsers =
        Collections.<ImageHeaderParser>singletonList(new DefaultImageHeaderParser());
    ArrayPool pool = new LruArrayPool();

    // FileInputStream does not support mark and reset, so each lookup gets its own stream, opened
    // at the file's start.
    try (InputStream typeStream = new FileInputStream(image);
        InputStream orientationStream = new FileInputStream(image)) {
      System.out.println("InputStream: type "
          + ImageHeaderParserUtils.getType(parsers, typeStream, pool) + ", orientation "
          + ImageHeaderParserUtils.getOrientation(parsers, orientationStream, pool));
    }
    // readAllBytes holds the whole file in memory, so memory use grows with the image; the wrapped
    // buffer starts at position 0.
    ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(image.toPath()));
    // Both lookups read one buffer, which works because a lookup leaves the position at 0, as
    // streamAndBufferAreBackAtTheirStart asserts; getType on a buffer takes no pool.
    System.out.println("ByteBuffer: type " + ImageHeaderParserUtils.getType(parsers, buffer)
        + ", orientation " + ImageHeaderParserUtils.getOrientation(parsers, buffer, pool));
    // Robolectric's Os.lseek moves no descriptor, so each lookup gets a descriptor of its own.
    try (ParcelFileDescriptor typeFd = open(image);
        ParcelFileDescriptor orientationFd = open(image)) {
      ParcelFileDescriptorRewinder typeRewinder = new ParcelFileDescriptorRewinder(typeFd);
      ParcelFileDescriptorRewinder orientationRewinder =
          new ParcelFileDescriptorRewinder(orientationFd);
      System.out.println("ParcelFileDescriptorRewinder: type "
          + ImageHeaderParserUtils.getType(parsers, typeRewinder, pool) + ", orientation "
          + ImageHeaderParserUtils.getOrientation(parsers, orientationRewinder, pool));
    }
  }

  /**
   * Opens the file read-only; the caller owns the descriptor and closes it, here through
   * try-with-resources.
   */
  private static ParcelFileDescriptor open(File image) throws Exception {
    return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
  }
}
