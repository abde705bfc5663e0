/*
 * Checks ImageHeaderParserUtils' getType and getOrientation with DefaultImageHeaderParser on two
 * small headers through each input kind: InputStream, ByteBuffer and ParcelFileDescriptorRewinder.
 * FixedParser then pins down the parser loop. The first known answer wins, and when no parser
 * knows, or the input is null, the result is -1 or UNKNOWN. A parser's IOException reaches the
 * caller as the same object, and a stream or buffer is left at its start. Rewinder cases need a
 * real file, so open() writes the bytes into the rule's temporary folder.
 */
package com.bumptech.glide.load;

import static com.bumptech.glide.load.ImageHeaderParserUtils.getOrientation;
import static com.bumptech.glide.load.ImageHeaderParserUtils.getType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageHeaderLookupTest {
  /** A JPEG header whose EXIF block says orientation 6 (little-endian TIFF, one IFD entry). */
  private static final byte[] JPEG_ORIENTATION_6 = {
      (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
      'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0,
      (byte) 0xFF, (byte) 0xD9};
  /** A PNG signature and IHDR chunk of a 1x1 RGB image. */
  private static final byte[] PNG = {
      (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R',
      0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0, 0, 0, 0, 0};

  /**
   * JUnit makes the folder before each test and deletes it, with every file open() wrote,
   * afterwards.
   */
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  private final List<ImageHeaderParser> parsers =
      Collections.<ImageHeaderParser>singletonList(new DefaultImageHeaderParser());
  /**
   * JUnit builds a new instance for each test, so each test starts with an empty pool.
   */
  private final ArrayPool pool = new LruArrayPool();

  @Test
  public void orientationOfEachInput() throws IOException {
    // The same header goes through all three overloads, so they must agree on 6.
    assertEquals(6, getOrientation(parsers, new ByteArrayInputStream(JPEG_ORIENTATION_6), pool));
    assertEquals(6, getOrientation(parsers, ByteBuffer.wrap(JPEG_ORIENTATION_6), pool));
    // Try-with-resources closes the descriptor after the rewinder has been read.
    try (ParcelFileDescriptor fd = open(JPEG_ORIENTATION_6)) {
      assertEquals(6, getOrientation(parsers, new ParcelFileDescriptorRewinder(fd), pool));
    }
  }

  @Test
  public void typeOfEachInput() throws IOException {
    assertEquals(ImageType.PNG, getType(parsers, new ByteArrayInputStream(PNG), pool));
    // The two-argument getType is the buffer form, which takes no pool.
    assertEquals(ImageType.PNG, getType(parsers, ByteBuffer.wrap(PNG)));
    try (ParcelFileDescriptor fd = open(PNG)) {
      assertEquals(ImageType.PNG, getType(parsers, new ParcelFileDescriptorRewinder(fd), pool));
    }
  }

  @Test
  public void firstParserWithAKnownAnswerWins() throws IOException {
    // The first parser gives UNKNOWN and -1, which count as no answer, so the loop goes on; the
    // second gives GIF and 3 and ends it, so WEBP and 8 never come back.
    List<ImageHeaderParser> list = Arrays.asList(
        new FixedParser(ImageType.UNKNOWN, -1), new FixedParser(ImageType.GIF, 3),
        new FixedParser(ImageType.WEBP, 8));
    // The answers come from the parsers, not the PNG bytes, which FixedParser only reads one byte
    // of.
    assertEquals(3, getOrientation(list, new ByteArrayInputStream(PNG), pool));
    assertEquals(3, getOrientation(list, ByteBuffer.wrap(PNG), pool));
    assertEquals(ImageType.GIF, getType(list, new ByteArrayInputStream(PNG), pool));
    assertEquals(ImageType.GIF, getType(list, ByteBuffer.wrap(PNG)));
  }

  @Test
  public void noAnswerWhenNoParserKnowsOrInputIsNull() throws IOException {
    List<ImageHeaderParser> none =
        Collections.<ImageHeaderParser>singletonList(new FixedParser(ImageType.UNKNOWN, -1));
    assertEquals(-1, getOrientation(none, new ByteArrayInputStream(PNG), pool));
    // An empty list gives -1 too, because no parser answers at all.
    assertEquals(-1,
        getOrientation(Collections.<ImageHeaderParser>emptyList(), ByteBuffer.wrap(PNG), pool));
    assertEquals(ImageType.UNKNOWN, getType(none, new ByteArrayInputStream(PNG), pool));
    assertEquals(ImageType.UNKNOWN, getType(none, ByteBuffer.wrap(PNG)));
    // With three arguments a bare null would fit more than one overload, so each null is cast to
    // pick the one under test.
    assertEquals(-1, getOrientation(parsers, (InputStream) null, pool));
    assertEquals(-1, getOrientation(parsers, (ByteBuffer) null, pool));
    assertEquals(ImageType.UNKNOWN, getType(parsers, (InputStream) null, pool));
    assertEquals(ImageType.UNKNOWN, getType(parsers, null));
  }

  @Test
  public void streamAndBufferAreBackAtTheirStart() throws IOException {
    InputStream is = new ByteArrayInputStream(JPEG_ORIENTATION_6);
    // Both lookups read the same stream, so the second sees the header only if the first rewound
    // it.
    getOrientation(parsers, is, pool);
    getType(parsers, is, pool);
    // 0xFF is the header's first byte, so reading it after both calls shows that neither consumed
    // the stream.
    assertEquals(0xFF, is.read());
    ByteBuffer buffer = ByteBuffer.wrap(JPEG_ORIENTATION_6);
    getOrientation(parsers, buffer, pool);
    getType(parsers, buffer);
    // A ByteBuffer's position must also be back at 0 after both buffer lookups.
    assertEquals(0, buffer.position());
  }

  @Test
  public void aParsersExceptionPropagates() {
    IOException broken = new IOException("broken");
    // The first parser knows nothing, so the loop reaches the second, which reads a byte and then
    // throws.
    List<ImageHeaderParser> list =
        Arrays.<ImageHeaderParser>asList(new FixedParser(ImageType.UNKNOWN, -1),
            new FixedParser(ImageType.GIF, 3, broken));
    try {
      getOrientation(list, new ByteArrayInputStream(PNG), pool);
      // Reached only if no exception came out of the call.
      fail();
    } catch (IOException e) {
      // assertSame requires the very object thrown, not a wrapper around it.
      assertSame(broken, e);
    }
    try {
      getType(list, ByteBuffer.wrap(PNG));
      fail();
    } catch (IOException e) {
      assertSame(broken, e);
    }
  }

  /**
   * Each call makes a new file in the temporary folder; the caller must close the descriptor it
   * returns.
   */
  private ParcelFileDescriptor open(byte[] bytes) throws IOException {
    File file = folder.newFile();
    Files.write(file.toPath(), bytes);
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /** Reads the input, as a real parser would, then gives a fixed answer or throws. */
  private static class FixedParser implements ImageHeaderParser {
    private final ImageType type;
    private final int orientation;
    /**
     * Null for a parser that answers; otherwise all four methods throw this one instance after
     * their read.
     */
    private final IOException error;

    FixedParser(ImageType type, int orientation) {
      this(type, orientation, null);
    }

    FixedParser(ImageType type, int orientation, IOException error) {
      this.type = type;
      this.orientation = orientation;
      this.error = error;
    }

    /**
     * One place that swaps the fixed value for the stored exception, so every overload fails in
     * the same way.
     */
    private <T> T answer(T value) throws IOException {
      if (error != null) throw error;
      return value;
    }

    @Override
    public ImageType getType(InputStream is) throws IOException {
      // Reads and ignores one byte, so the stream has moved before the answer is given.
      is.read();
      return answer(type);
    }

    @Override
    public ImageType getType(ByteBuffer byteBuffer) throws IOException {
      // get() throws BufferUnderflowException on an empty buffer, but every buffer given here
      // holds the PNG bytes.
      byteBuffer.get();
      return answer(type);
    }

    @Override
    public int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException {
      is.read();
      return answer(orientation);
    }

    @Override
    public int getOrientation(ByteBuffer byteBuffer, ArrayPool byteArrayPool) throws IOException {
      // As with getType, the pool argument goes unused here.
      byteBuffer.get();
      return answer(orientation);
    }
  }
}
