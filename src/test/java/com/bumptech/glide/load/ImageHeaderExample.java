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
 * Example: does a_2's caller's part for the image given as -Dimage=PATH and prints the type and the
 * orientation that each of a_2's six calls finds.
 * Run: mvn test -Dtest=ImageHeaderExample -Dimage=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class ImageHeaderExample {
  @Test
  public void run() throws Exception {
    File image = new File(System.getProperty("image"));
    List<ImageHeaderParser> parsers =
        Collections.<ImageHeaderParser>singletonList(new DefaultImageHeaderParser());
    ArrayPool pool = new LruArrayPool();

    try (InputStream typeStream = new FileInputStream(image);
        InputStream orientationStream = new FileInputStream(image)) {
      System.out.println("InputStream: type " + a_2.f(parsers, typeStream, pool)
          + ", orientation " + a_2.b(parsers, orientationStream, pool));
    }
    ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(image.toPath()));
    System.out.println("ByteBuffer: type " + a_2.g(parsers, buffer)
        + ", orientation " + a_2.c(parsers, buffer, pool));
    // Robolectric's Os.lseek moves no descriptor, so each lookup gets a descriptor of its own.
    try (ParcelFileDescriptor typeFd = open(image);
        ParcelFileDescriptor orientationFd = open(image)) {
      System.out.println("ParcelFileDescriptorRewinder: type "
          + a_2.e(parsers, new ParcelFileDescriptorRewinder(typeFd), pool) + ", orientation "
          + a_2.a(parsers, new ParcelFileDescriptorRewinder(orientationFd), pool));
    }
  }

  private static ParcelFileDescriptor open(File image) throws Exception {
    return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
  }
}
