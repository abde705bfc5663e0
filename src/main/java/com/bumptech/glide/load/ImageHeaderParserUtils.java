/*
 * Each public overload turns one kind of source (a ParcelFileDescriptorRewinder, an InputStream or
 * a ByteBuffer) into an OrientationReader or TypeReader callback. That callback runs a single
 * parser and then moves the source back. getOrientationInternal and getTypeInternal only drive the
 * loop and stop at the first known answer. Because the rewind sits in a finally block, one source
 * can be shared by every parser, and even a parser that throws leaves it rewound before the
 * exception leaves the loop. A null stream or buffer returns -1 or UNKNOWN without calling any
 * parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.ByteBufferUtil;

/**
 * Runs a query against each parser in list order. The first parser with a known answer wins.
 */
public abstract class ImageHeaderParserUtils {
  /**
   * For a file descriptor, each parser reads through its own buffered stream opened on the
   * descriptor. The rewinder is rewound once while that stream is being opened and again after the
   * attempt.
   */
  public static int getOrientation(
      List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool)
      throws IOException {
    return getOrientationInternal(
        parsers,
        new OrientationReader() {
          @Override
          public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
            // A fresh stream is built for every parser, so one parser's reads never affect the
            // next.
            RecyclableBufferedInputStream is = null;
            try {
              is = new RecyclableBufferedInputStream(
                  new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getOrientation(is, byteArrayPool);
            } finally {
              // is stays null if rewindAndGet, the FileInputStream or the wrapper throws, so
              // release() is only called on a stream that was actually built.
              if (is != null) {
                is.release();
              }
              // Runs after each attempt, including when the parser throws.
              rewinder.rewindAndGet();
            }
          }
        });
  }

  /**
   * The stream is marked once at its entry position and reset after every parser. Each parser
   * therefore starts where the caller's stream stood when this method was called.
   */
  public static int getOrientation(
      List<ImageHeaderParser> parsers,
      final InputStream is,
      final ArrayPool byteArrayPool)
      throws IOException {
    // A null stream means no orientation can be found, and the method returns -1 as it does when
    // no parser succeeds.
    if (is == null) {
      return -1;
    }

    final InputStream toRestore;
    // A stream that cannot mark is wrapped in RecyclableBufferedInputStream so it can be reset
    // between parsers.
    if (is.markSupported()) {
      toRestore = is;
    } else {
      toRestore = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    // Mark once so every parser can reset to the start of the shared stream.
    toRestore.mark(5 * 1024 * 1024);

    return getOrientationInternal(
        parsers,
        new OrientationReader() {
          @Override
          public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(toRestore, byteArrayPool);
            } finally {
              // Also runs after the winning parser, so the stream is left at its start.
              toRestore.reset();
            }
          }
        });
  }

  /**
   * Every parser reads the same buffer, and ByteBufferUtil.rewind moves it back before the next
   * parser reads.
   */
  public static int getOrientation(
      List<ImageHeaderParser> parsers,
      final ByteBuffer buffer,
      final ArrayPool byteArrayPool)
      throws IOException {
    if (buffer == null) {
      return -1;
    }

    return getOrientationInternal(
        parsers,
        new OrientationReader() {
          @Override
          public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(buffer, byteArrayPool);
            } finally {
              // Runs after every parser, whether it returns or throws.
              ByteBufferUtil.rewind(buffer);
            }
          }
        });
  }

  /**
   * An empty list gives -1. An exception from any parser ends the loop and propagates.
   */
  private static int getOrientationInternal(
      List<ImageHeaderParser> parsers, OrientationReader operation) throws IOException {
    // The size is read once, so the list must not change while the loop runs.
    final int size = parsers.size();
    for (int i = 0; i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      // Worked example: with parsers [A, B, C], where A gives -1 and B gives 6, B's 6 is returned
      // and C is never called.
      final int result = operation.getOrientationAndRewind(parser);
      if (result != -1) {
        return result;
      }
    }
    return -1;
  }

  /**
   * Same per-parser stream scheme as the descriptor overload of getOrientation, but getType takes
   * no ArrayPool.
   */
  public static ImageHeaderParser.ImageType getType(
      List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool)
      throws IOException {
    return getTypeInternal(
        parsers,
        new TypeReader() {
          @Override
          public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser)
              throws IOException {
            RecyclableBufferedInputStream is = null;
            try {
              is = new RecyclableBufferedInputStream(
                  new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getType(is);
            } finally {
              if (is != null) {
                is.release();
              }
              rewinder.rewindAndGet();
            }
          }
        });
  }

  public static ImageHeaderParser.ImageType getType(
      List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool)
      throws IOException {
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    // Same mark-and-reset scheme as getOrientation(List, InputStream, ArrayPool).
    final InputStream toRestore;
    if (is.markSupported()) {
      toRestore = is;
    } else {
      toRestore = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    // Mark once so every parser can reset to the start of the shared stream.
    toRestore.mark(5 * 1024 * 1024);

    return getTypeInternal(
        parsers,
        new TypeReader() {
          @Override
          public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser)
              throws IOException {
            try {
              return parser.getType(toRestore);
            } finally {
              toRestore.reset();
            }
          }
        });
  }

  /**
   * Unlike the other overloads, this one needs no ArrayPool, because parser.getType(ByteBuffer) is
   * given none.
   */
  public static ImageHeaderParser.ImageType getType(
      List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
    if (buffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    return getTypeInternal(
        parsers,
        new TypeReader() {
          @Override
          public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser)
              throws IOException {
            try {
              return parser.getType(buffer);
            } finally {
              ByteBufferUtil.rewind(buffer);
            }
          }
        });
  }

  /**
   * Returns the first type other than UNKNOWN. An empty list gives UNKNOWN.
   */
  private static ImageHeaderParser.ImageType getTypeInternal(
      List<ImageHeaderParser> parsers, TypeReader operation) throws IOException {
    final int size = parsers.size();
    for (int i = 0; i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      // Worked example: with [A, B] where A gives UNKNOWN and B gives a known type, B's type is
      // returned; if both give UNKNOWN the loop ends and UNKNOWN is returned.
      final ImageHeaderParser.ImageType type = operation.getTypeAndRewind(parser);
      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }

  /**
   * Each implementation must leave its source ready for the next parser, because the loops in
   * getOrientationInternal and getTypeInternal do no rewinding themselves.
   */
  private interface OrientationReader {
    int getOrientationAndRewind(ImageHeaderParser parser) throws IOException;
  }

  private interface TypeReader {
    ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException;
  }
}
