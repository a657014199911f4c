/*
 * Checks how the game's loadFrame reads a frame record from dataStream into spriteImages and
 * builds the frame's flipped and turned variants in the slots after it. Each test first holds the
 * game thread with held, so only the test thread touches the image table. Some tests read frames
 * the game loaded itself, found through slot. Others feed load a hand-built record. assertSameAs
 * maps each pixel of a variant back to the base frame for its mode, and widened and the palette
 * arithmetic give the colour a 5-6-5 palette entry becomes.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Frames turned into PNG images (loadFrame, encodePng, decodeImage): their sizes, the pixels of
 * the flipped and turned variants, palette colours and the transparent index 0, RGBA frames.
 */
public class FramesTest {
  /** A free image slot, past the game's own frames. */
  private static final int SLOT = 300;

  @Test
  public void theGamesFramesKeepTheirSizesAndTurnedVariantsSwapThem() throws Exception {
    held();
    // Frame 17 is 1 wide and 3 high, so each of its turned variants must come back 3 wide and 1
    // high.
    Image bar = image(slot(17));
    assertEquals(1, bar.getWidth());
    assertEquals(3, bar.getHeight());
    // The game keeps these frames' variants in this mode order, in the three slots after the base,
    // so slot + 1 + i is compared with modes[i].
    int[] modes = {1, 3, 2};
    for (int i = 0; i < 3; i++) {
      assertSameAs(bar, modes[i], image(slot(17) + 1 + i));
      assertSameAs(image(slot(16)), modes[i], image(slot(16) + 1 + i));
    }
    // Frame 26 has a single variant, mirrored left to right (mode 4).
    assertSameAs(image(slot(26)), 4, image(slot(26) + 1));
    int[] corner = pixels(image(slot(16)));
    assertEquals("palette index 0 is transparent", 0, corner[0] >>> 24);
    // The index assumes rows of 13 pixels, so it reads pixel (11, 11) of frame 16.
    assertEquals(0xFF000000 | widened(0x303030), corner[11 * 13 + 11]);
  }

  @Test
  public void aFrameOverManyStoredBlocksKeepsItsPixels() throws Exception {
    held();
    // The logo's slot can still be empty at the menu, so loadSprite fills it before its pixels are
    // read.
    if (image(slot(254)) == null) {
      Phone.call("loadSprite", 1);
    }
    Image logo = image(slot(254)); // 201 x 100 bytes, five stored blocks
    assertEquals(200, logo.getWidth());
    assertEquals(100, logo.getHeight());
    // The samples run from the first row to the last, so pixels from across the whole frame are
    // checked.
    int[] p = pixels(logo);
    assertEquals(0xFF000000 | widened(0x303030), p[0]);
    assertEquals(0xFF000000 | widened(0x6CC04A), p[50 * 200 + 4]);
    assertEquals(0xFF000000 | widened(0xFFF4C0), p[50 * 200 + 100]);
    assertEquals(0xFF000000 | widened(0xFFF4C0), p[91 * 200 + 191]);
    assertEquals(0xFF000000 | widened(0x6CC04A), p[95 * 200 + 195]);
    assertEquals(0xFF000000 | widened(0x303030), p[99 * 200 + 199]);
  }

  @Test
  public void everyModeFlipsOrTurnsAPaletteFrame() throws Exception {
    held();
    int[] modes = {1, 2, 3, 4, 5, 6, 7};
    // With colour 0 each byte indexes palettes[0]; the last pixel is index 0, the transparent one.
    byte[] px = {1, 2, 3, 4, 5, 0};
    load(3, 2, 0, px, modes);
    Image base = image(SLOT);
    short[] palette = ((short[][]) Phone.get("palettes"))[0];
    int[] p = pixels(base);
    for (int i = 0; i < 6; i++) {
      int rgb = palette[px[i]];
      int r = rgb >> 11 & 31, g = rgb >> 5 & 63, b = rgb & 31;
      // The 5-6-5 entry is widened by repeating its top bits. For index 0 only a zero alpha is
      // required, so only the alpha byte is compared there.
      int expected = px[i] == 0 ? 0 : 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
      assertEquals("pixel " + i, expected, px[i] == 0 ? p[i] & 0xFF000000 : p[i]);
    }
    for (int i = 0; i < modes.length; i++) {
      assertSameAs(base, modes[i], image(SLOT + 1 + i));
    }
  }

  @Test
  public void rgbaFramesKeepChannelsAndAlphaAcrossBlocks() throws Exception {
    held();
    // Colour 255 takes four bytes per pixel, in B, G, R, A order. Modes 4 and 7 put their variants
    // in SLOT + 1 and SLOT + 2.
    load(2, 2, 255, new byte[] {0x10, 0x20, 0x30, -1, 1, 2, 3, (byte) 0x80, 4, 5, 6, -1, 7, 8, 9, 0x40}, 4, 7);
    int[] mirrored = pixels(image(SLOT + 1));
    assertEquals("B, G, R, A bytes", 0xFF302010, pixels(image(SLOT))[0]);
    assertEquals(0xFF302010, mirrored[1]);
    // Mode 4 mirrors the 2 x 2 frame left to right, so the second pixel, whose alpha is 0x80,
    // lands first in the row.
    assertEquals(0x80, mirrored[0] >>> 24);
    assertSameAs(image(SLOT), 4, image(SLOT + 1));
    assertSameAs(image(SLOT), 7, image(SLOT + 2));
    byte[] px = new byte[40 * 30 * 4]; // 41 x 30 units, more than one block of 1015
    for (int i = 0; i < 1200; i++) {
      px[4 * i] = (byte) i;
      px[4 * i + 1] = (byte) (i >> 8);
      px[4 * i + 2] = (byte) (255 - i);
      px[4 * i + 3] = -1;
    }
    // Loading into SLOT again replaces the earlier frame, and the one mode 6 variant goes to SLOT
    // + 1.
    load(40, 30, 255, px, 6);
    Image big = image(SLOT);
    int[] p = pixels(big);
    for (int i = 0; i < 1200; i++) {
      // For i = 300 the bytes are B 44, G 1 and R (255 - 300) & 255 = 211, which gives 0xFFD3012C.
      assertEquals("pixel " + i, 0xFF000000 | (255 - i & 255) << 16 | (i >> 8) << 8 | i & 255, p[i]);
    }
    assertSameAs(big, 6, image(SLOT + 1));
  }

  /** The variant made with mode from base, pixel by pixel, as the mode turns or flips a frame. */
  private static void assertSameAs(Image base, int mode, Image variant) {
    // Modes 1, 3, 6 and 7 turn the frame, so the variant has width and height swapped. For each
    // variant pixel, the switch finds the base pixel it came from.
    int w = base.getWidth(), h = base.getHeight();
    boolean turned = mode == 1 || mode == 3 || mode == 6 || mode == 7;
    assertEquals("width, mode " + mode, turned ? h : w, variant.getWidth());
    assertEquals("height, mode " + mode, turned ? w : h, variant.getHeight());
    int[] from = pixels(base), to = pixels(variant);
    int vw = variant.getWidth();
    for (int y = 0; y < variant.getHeight(); y++) {
      for (int x = 0; x < vw; x++) {
        int sx, sy;
        switch (mode) {
          case 1: sx = y; sy = h - 1 - x; break; // a quarter turn clockwise
          case 3: sx = w - 1 - y; sy = x; break; // anticlockwise
          // Mode 6 mirrors across the main diagonal, and mode 7 mirrors across the other diagonal.
          case 6: sx = y; sy = x; break;
          case 7: sx = w - 1 - y; sy = h - 1 - x; break;
          // Mode 2 turns the frame by half, mode 4 mirrors it left to right, and any other mode
          // flips it top to bottom.
          case 2: sx = w - 1 - x; sy = h - 1 - y; break;
          case 4: sx = w - 1 - x; sy = y; break;
          default: sx = x; sy = h - 1 - y; break;
        }
        assertEquals("mode " + mode + " at " + x + "," + y, from[sy * w + sx], to[y * vw + x]);
      }
    }
  }

  /** RGB as the PNG palette holds it: cut to 5, 6, 5 bits and widened by repeating the top bits. */
  private static int widened(int rgb) {
    // Each channel keeps its top 5, 6 or 5 bits, and those top bits then fill the low bits. For
    // example, red 0x30 keeps 6 and widens to 48 | 1 = 0x31, so 0x303030 becomes 0x313031.
    int r = rgb >> 19 & 31, g = rgb >> 10 & 63, b = rgb >> 3 & 31;
    return (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
  }

  /** Loads one frame record into SLOT and its variants into the slots after it. */
  private static void load(int w, int h, int colour, byte[] px, int... modes) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The record holds a short width, a short height, a colour byte, the pixel bytes, a count of
    // modes and then one byte per mode.
    out.writeShort(w);
    out.writeShort(h);
    out.writeByte(colour);
    out.write(px);
    out.writeByte(modes.length);
    for (int m : modes) {
      out.writeByte(m);
    }
    Phone.field("dataStream").set(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    // loadFrame returns the next free slot, which is one past the base plus one slot per variant.
    assertEquals(SLOT + 1 + modes.length, Phone.call("loadFrame", SLOT));
    Phone.field("dataStream").set(null, null);
  }

  private static int slot(int frame) throws Exception {
    // The game's shortTable gives the first image slot of each of its frames, starting at entry
    // 309.
    return ((short[]) Phone.get("shortTable"))[309 + frame];
  }

  private static Image image(int slot) throws Exception {
    return (Image) ((Object[]) Phone.get("spriteImages"))[slot];
  }

  private static int[] pixels(Image image) {
    int[] p = new int[image.getWidth() * image.getHeight()];
    // getRGB fills the array row by row, with a scan length equal to the width, so pixel (x, y)
    // sits at y * width + x, as the tests index it.
    image.getRGB(p, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return p;
  }

  /** The game at its menu with its thread held, so the frame buffers are ours. */
  private static void held() throws Exception {
    // A boot happens only when the game is not running or has no image table yet.
    if (!Phone.running() || Phone.get("spriteImages") == null) {
      Phone.boot();
    }
    // While appHidden is set the game thread idles, and the 300 ms sleep lets a frame already
    // under way finish.
    Phone.field("appHidden").setBoolean(null, true);
    Thread.sleep(300);
  }
}
