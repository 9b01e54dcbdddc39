/*
 * Checks the pack readers against the raw bytes of /p.pak, read from the test classpath. The pack
 * starts with an entry count, then a 2-byte big-endian size for each entry, then the entries back
 * to back. loadStrings is checked on known slots of the text table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pack readers' rules: readPak's size table and order, loadStrings' 16-bit units. */
public class PakTest {
  @BeforeClass
  public static void launch() {
    Emulator.toMenu();
  }

  static byte[] resource(String name) throws Exception {
    InputStream in = PakTest.class.getResourceAsStream(name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b = in.read(); b != -1; b = in.read()) {
      out.write(b);
    }
    return out.toByteArray();
  }

  static int size(byte[] pak, int entry) {
    // For entry 1, bytes 0x01 and 0x2C at offsets 3 and 4 give 256 + 44 = 300.
    return ((pak[1 + 2 * entry] & 255) << 8) + (pak[2 + 2 * entry] & 255);
  }

  @Test
  public void readPakTakesAllSizesFirstThenTheEntriesInTheirOrder() throws Exception {
    byte[] pak = resource("/p.pak");
    LvTale.instance.readPak();
    assertEquals(pak[0], LvTale.packData.length);
    int offset = 1 + 2 * pak[0];
    for (int i = 0; i < pak[0]; i++) {
      int size = size(pak, i);
      assertArrayEquals(Arrays.copyOfRange(pak, offset, offset + size), LvTale.packData[i]);
      offset += size;
    }
    assertEquals(pak.length, offset);
    // Decoding frees every entry but those that loadSprite decodes again.
    LvTale.loadImage(5);
    LvTale.loadImage(8);
    // After loadImage, entry 5 is null but entry 8 keeps all its bytes; readPak runs again so that
    // later code finds every entry.
    assertEquals(null, LvTale.packData[5]);
    assertEquals(size(pak, 8), LvTale.packData[8].length);
    LvTale.instance.readPak();
  }

  @Test
  public void loadStringsDecodesSixteenBitUnitsOfOneAndThreeBytes() {
    LvTaleCanvas game = LvTaleCanvas.instance;
    // Slot 20 is cleared, so the assertion shows that loadStrings fills it again.
    LvTaleCanvas.texts[20] = null;
    game.loadStrings();
    assertEquals("恢复100点命/n金创药", LvTaleCanvas.texts[20]);
    assertEquals("这是哪里……我竟然还活着？", LvTaleCanvas.texts[70]);
    assertEquals(20, LvTaleCanvas.itemTextIds[0]);
    assertEquals(41, LvTaleCanvas.itemTextIds.length);
  }
}
