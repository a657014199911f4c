/*
 * Generates every data file the game reads, from code. texts, menus and font fill labels, the
 * short table g and the glyph bytes. art and levels queue frames and write the level chunks to
 * /b0. writeFrames then assigns slots and writes /g0 to /g3 and /p, and main ends with /l and /i.
 * frame() only queues frames, so the slot entries in g and the palette are final only after
 * writeFrames has run, and /i must be written after it. color() grows one shared palette that
 * every frame's pixel bytes index.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data files into src/main/resources, in the formats GameScreen reads:
 * /i (tables), /l (texts), /p (palettes), /g0 ... /g3 (frames) and /b0 ... (chunks).
 * Run from the project's root: java tools/MakeData.java
 */
public class MakeData {
  static final String OUT = "src/main/resources/";
  /** dataTable: glyph widths, x and y offsets, font heights. */
  static byte[] data = new byte[798];
  /** shortTable: keys, font maps, text sets, frame slots, menus. */
  static short[] g = new short[1076];
  /** intTable: [0] where the texts start in /l; [50 + 3k ...] (file, offset, length) of chunks. */
  static int[] ints = new int[143];
  /**
   * Sixty-six labels, written in order to /l; main writes a null as an empty string.
   */
  static String[] labels = new String[66];

  // ---- palettes: palette 0 is the one every frame uses; index 0 is transparent.
  static List<Integer> palette = new ArrayList<>();

  /** Palette index of an RGB colour, added on first use. */
  static int color(int rgb) {
    // Keeps the top 5 bits of red, 6 of green and 5 of blue. Example: 0xF4EFEA gives 0xF000 from
    // red, 0x760 from green and 0x1D from blue, so 0xF77D.
    int c565 = ((rgb >> 8) & 0xf800) | ((rgb >> 5) & 0x07e0) | ((rgb >> 3) & 0x1f);
    int i = palette.indexOf(c565);
    if (i < 0) {
      palette.add(c565);
      i = palette.size() - 1;
    }
    // Plus one because index 0 is transparent; colours that round to the same 565 value share an
    // index.
    return i + 1;
  }

  // ---- frames
  static class Frame {
    int w, h;
    byte[] px;
    int[] modes;

    Frame(int w, int h, int[] modes) {
      this.w = w;
      this.h = h;
      this.px = new byte[w * h];
      this.modes = modes;
    }

    /**
     * Clips the rectangle to the frame, so any part beyond an edge is dropped, and returns this
     * for chaining.
     */
    Frame fill(int x, int y, int fw, int fh, int rgb) {
      int c = color(rgb);
      for (int j = Math.max(0, y); j < Math.min(h, y + fh); j++) {
        for (int i = Math.max(0, x); i < Math.min(w, x + fw); i++) {
          px[j * w + i] = (byte) c;
        }
      }
      return this;
    }

    Frame outline(int rgb) {
      fill(0, 0, w, 1, rgb).fill(0, h - 1, w, 1, rgb);
      return fill(0, 0, 1, h, rgb).fill(w - 1, 0, 1, h, rgb);
    }
  }

  @SuppressWarnings("unchecked")
  static List<Object[]>[] sets = new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

  /** Registers frame id in set (0 to 3); its slot is given when the sets are written. */
  static Frame frame(int id, int set, Frame f) {
    sets[set].add(new Object[] {id, f});
    return f;
  }

  static Frame box(int w, int h, int rgb, int... modes) {
    return new Frame(w, h, modes).fill(0, 0, w, h, rgb);
  }

  static void write(String name, byte[] bytes) throws IOException {
    try (FileOutputStream out = new FileOutputStream(OUT + name)) {
      out.write(bytes);
    }
  }

  /**
   * Slot numbers run on across all four sets, and each frame takes one slot plus one per mode.
   * g[304 + s] gets the first slot of set s, g[309 + id] the slot of frame id, and g[308] the
   * total. Example: a frame with no modes at slot 10, followed by one with three modes, puts the
   * second at 11 and the next frame at 15.
   */
  static void writeFrames() throws IOException {
    int slot = 0;
    for (int s = 0; s < 4; s++) {
      g[304 + s] = (short) slot;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (Object[] e : sets[s]) {
        Frame f = (Frame) e[1];
        g[309 + (Integer) e[0]] = (short) slot;
        // Each frame record is a short width, a short height, a zero byte, w * h index bytes, the
        // mode count, then the modes.
        out.writeShort(f.w);
        out.writeShort(f.h);
        out.writeByte(0);
        out.write(f.px);
        out.writeByte(f.modes.length);
        for (int m : f.modes) {
          out.writeByte(m);
        }
        slot += 1 + f.modes.length;
      }
      write("g" + s, bytes.toByteArray());
    }
    g[308] = (short) slot;
    if (slot > 348) {
      throw new IllegalStateException("too many image slots: " + slot);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // /p holds a byte 1, then the index count including transparent index 0, then one RGB565 short
    // for each index from 1 up.
    out.writeByte(1);
    out.writeByte(palette.size() + 1);
    for (int c : palette) {
      out.writeShort(c);
    }
    write("p", bytes.toByteArray());
  }

  public static void main(String[] args) throws IOException {
    new java.io.File(OUT).mkdirs();
    texts();
    menus();
    font();
    art();
    levels();
    writeFrames();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (String s : labels) {
      out.writeUTF(s == null ? "" : s);
    }
    // The texts start at offset 0 because /l holds nothing but the labels.
    ints[0] = 0;
    write("l", bytes.toByteArray());
    bytes = new ByteArrayOutputStream();
    out = new DataOutputStream(bytes);
    // /i is the 798 bytes of data, then the 1076 shorts of g, then the 143 ints, big-endian as
    // DataOutputStream writes them.
    out.write(data);
    for (short s : g) {
      out.writeShort(s);
    }
    for (int i : ints) {
      out.writeInt(i);
    }
    write("i", bytes.toByteArray());
  }

  // ---- the parts

  static void texts() {
    String[] t = {"Jumper", "Yes", "No", "%1?", "Select", "Back", "Play", "Exit", "Resume", "On",
      "Off", "Multiplayer", "High scores", "Options", "Help", "About", "Pause", "Online", "Loading",
      "Quit game", "Version 1.0", "Please wait", "Next player", "Paused", "Off", "On", "Backlight",
      ",", "Volume", "Tutorial", "Power-ups", "Reset scores", "Reset game", "Menu", "Play again",
      "Enter your name", "Players: %1", "Player %1",
      "Bounce from platform to platform and climb as high as you can. Your score is the height"
        + " you reach.\n\n4 or Left: move left\n6 or Right: move right\n5 or Fire: shoot\n"
        + "Right soft key: pause\n\nShoot the monsters or keep away from them. Some platforms move"
        + " and some break after one jump. Power-ups send you higher. If you fall off the bottom"
        + " of the screen, the game is over.\n\nIn the menus, 2 and 8 or Up and Down choose and 5"
        + " or Fire selects. To enter your name, press a number key until the letter you want"
        + " shows. Right moves on and the right soft key clears.\n\nMultiplayer: 2 to 8 players"
        + " take turns on one phone.",
      "Play again", "\u0014%1. %2\u0015%3", "%1 wins!",
      "Jumper\n\nA jumping game for MIDP 2.0 phones.\n\nArt and texts are placeholders.",
      "Submit score", "More games",
      "Send your best score of %1 to the online high score table?\n\nThis closes the game and"
        + " opens the web browser.",
      "Get more games from our web site?\n\nThis closes the game and opens the web browser.",
      "Clear", "OK", "Score:", "Best:", "", "", "Results", "Continue", "", "", "", "",
      "Welcome!", "Press 5 or Fire to shoot at the monsters.",
      "Press 4 and 6 or Left and Right to steer while you bounce.",
      "Climb as high as you can and do not fall off the bottom! You can switch this tutorial off"
        + " in Options.",
      "OK", "Game over!", "OK"};
    // Throws if t has fewer than 66 entries.
    System.arraycopy(t, 0, labels, 0, 66);
  }

  static void menus() {
    // key tables (codes + 20): up, down, left, right, select, shoot, text up/down, name done, overlay
    int[] k = {19, 70, 18, 76, 17, 72, 16, 74, 15, 73, 14, 99, 15, 73, 19, 70, 18, 76, 15, 14, 99,
      99, 99, 99, 15, 73, 14, 13, 19, 99, 99, 99, 99};
    // one label per text set, so loadStrings reads /l once
    int[] s = {18, 54, 4, 59, 0};
    // items 0..19: action type, argument, flag (2 = not listed), label
    int[] it = {4, 0, 0, 26, 3, 0, 0, 6, 1, 1, 0, 13, 2, 1, 0, 7, 1, 4, 0, 14, 3, 1, 0, 31, 1, 3, 0,
      12, 3, 1, 0, 32, 2, 0, 0, 8, 3, 1, 0, 19, 2, 0, 0, 5, 2, 0, 2, 1, 2, 0, 2, 2, 1, 5, 0, 15, 1, 9,
      0, 11, 4, 3, 0, 30, 5, 1, 0, 28, 4, 4, 0, 29, 1, 6, 0, 17, 0, 0, 2, 0};
    // screens 0..10: type, title label, count, item ids (or the text label)
    int[][] sc = {{0, 0, 8, 1, 14, 6, 2, 4, 13, 18, 3}, {0, 13, 7, 0, 16, 17, 15, 5, 7, 10},
      {0, 23, 4, 8, 2, 4, 9}, {1, 12, 0}, {1, 14, 1, 38}, {1, 15, 1, 42}, {2, 17, 0}, {2, 43, 0},
      {2, 44, 0}, {2, 11, 0}, {2, 53, 0}};
    // g[0..32] take the key tables, g[299..303] the text-set labels, and g[736..815] twenty items
    // of four values each.
    for (int i = 0; i < 33; i++) {
      g[i] = (short) k[i];
    }
    for (int i = 0; i < 5; i++) {
      g[299 + i] = (short) s[i];
    }
    for (int i = 0; i < 80; i++) {
      g[736 + i] = (short) it[i];
    }
    // Screens are packed back to back from g[666], with g[725 + i] holding the start of screen i
    // relative to 666. Screen 0 has 11 values, so screen 1 starts at 11, in g[677]. All eleven
    // take 54 shorts and end at g[719], before the start table.
    for (int i = 0, p = 0; i < 11; p += sc[i++].length) {
      g[725 + i] = (short) p;
      for (int j = 0; j < sc[i].length; j++) {
        g[666 + p + j] = (short) sc[i][j];
      }
    }
  }

  static void font() {
    // Font 3: space first (unknown chars fall back to index 0), then '!'..'~', then zero-width control codes
    String cs = " ";
    // cs holds the space, the 94 characters 33 to 126 and 11 control codes, 106 in all; g[40]
    // keeps the count and g[41 + i] the code of entry i.
    for (char c = 33; c < 127; c++) cs += c;
    cs += "\n\u0013\u0014\u0015\u0016\u0017\u0018\u0019\u001a\u001b\u001c";
    Font fn = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    java.awt.FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(fn);
    g[40] = (short) cs.length();
    data[774] = (byte) fm.getHeight();
    for (int i = 0; i < cs.length(); i++) {
      char c = cs.charAt(i);
      g[41 + i] = (short) c;
      if (c < 32) continue;
      data[i] = (byte) fm.charWidth(c);
      // Each character is drawn alone at x 4 on the ascent baseline and cropped to pixels with
      // alpha above 127. The crop's left minus 4 goes to data[258 + i] and its top to data[516 +
      // i]; a crop starting at x 5, y 3 stores 1 and 3.
      BufferedImage b = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
      Graphics2D gr = b.createGraphics();
      gr.setFont(fn);
      gr.setColor(Color.BLACK);
      gr.drawString("" + c, 4, fm.getAscent());
      int x0 = 24, y0 = 24, x1 = -1, y1 = -1;
      for (int y = 0; y < 24; y++) for (int x = 0; x < 24; x++) if (b.getRGB(x, y) >>> 24 > 127) {
        x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
      }
      // A character with no opaque pixel, such as the space, gets no frame and keeps offsets and
      // map entry 0, though its width is still stored.
      if (x1 < 0) continue;
      // Frame ids here are the character codes 33 to 126, clear of the art's ids, which stay below
      // 29 or from 252 up.
      Frame f = frame(c, 0, new Frame(x1 - x0 + 1, y1 - y0 + 1, new int[0]));
      for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) if (b.getRGB(x, y) >>> 24 > 127) f.fill(x - x0, y - y0, 1, 1, 0);
      data[258 + i] = (byte) (x0 - 4);
      data[516 + i] = (byte) y0;
      // Stores the glyph's frame id plus one; characters without a glyph keep 0.
      g[818 + i] = (short) (c + 1);
    }
  }

  /** Box of rgb with a 1 px edge on the chosen sides: 1 left, 2 right, 4 top, 8 bottom. */
  static Frame part(int w, int h, int rgb, int edge, int sides, int... modes) {
    Frame f = box(w, h, rgb, modes);
    if ((sides & 1) != 0) f.fill(0, 0, 1, h, edge);
    if ((sides & 2) != 0) f.fill(w - 1, 0, 1, h, edge);
    if ((sides & 4) != 0) f.fill(0, 0, w, 1, edge);
    return (sides & 8) != 0 ? f.fill(0, h - 1, w, 1, edge) : f;
  }

  /** Filled ellipse in the box (x, y, w, h) of f; rgb -1 clears to transparent. */
  static Frame oval(Frame f, int x, int y, int w, int h, int rgb) {
    // Tests each pixel's centre in coordinates scaled to -1..1; for w = 4 the columns sit at u =
    // -0.75, -0.25, 0.25 and 0.75. There is no clipping, so the box must lie inside f.
    for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
      double u = (2 * i + 1 - w) / (double) w, v = (2 * j + 1 - h) / (double) h;
      if (u * u + v * v <= 1) f.px[(y + j) * f.w + x + i] = (byte) (rgb < 0 ? 0 : color(rgb));
    }
    return f;
  }

  /** f placed at (x, y) in a larger w x h frame with the same modes. */
  static Frame grow(Frame f, int w, int h, int x, int y) {
    // There is no clipping, so f must fit inside the new frame at (x, y).
    Frame n = new Frame(w, h, f.modes);
    for (int j = 0; j < f.h; j++) System.arraycopy(f.px, j * f.w, n.px, (y + j) * w + x, f.w);
    return n;
  }

  /** Filled ellipse of rgb with a 1 px edge. */
  static Frame ring(int w, int h, int rgb, int edge) {
    // Fills the whole box in the edge colour, then an oval inset by 1 px in rgb, so the edge stays
    // as a thin rim.
    return oval(oval(new Frame(w, h, new int[0]), 0, 0, w, h, edge), 1, 1, w - 2, h - 2, rgb);
  }

  static void art() {
    int paper = 0xF4EFEA, grid = 0xC8D8EC, ink = 0x303030;
    // set 0 (loaded at start, used by the loading screen and the intro): paper, margin, ground, platform, player
    Frame f = frame(0, 0, box(69, 69, paper));
    Frame m = frame(2, 0, box(19, 69, paper).fill(16, 0, 2, 69, 0xE09090));
    // Draws grid lines at 0, 23 and 46 both ways on the 69-px paper tile, and across the margin
    // strip left of its red line at x 16 and 17.
    for (int k = 0; k < 69; k += 23) {
      f.fill(k, 0, 1, 69, grid).fill(0, k, 69, 1, grid);
      m.fill(0, k, 16, 1, grid);
    }
    for (int k = 0; k < 3; k++) {
      // Three 38-px ground tiles that differ only in where k puts the green tuft (x 4, 16, 28) and
      // the dark patch (x 20, 13, 6).
      frame(18 + k, 0, box(38, 38, 0x9A6B3C).fill(0, 0, 38, 7, 0x5DBB3F).fill(4 + 12 * k, 7, 5, 3, 0x5DBB3F)
          .fill(20 - 7 * k, 20, 8, 5, 0x7A5230).fill(0, 0, 38, 1, 0x2E7D32));
    }
    int[] pc = {0x6CC04A, 0x4A90E0, 0xF8F8F8, 0xF0E000, 0xF0C000, 0xF0A000, 0xF08000, 0xF06000, 0xF04000, 0xE02000, 0xC00000};
    for (int k = 0; k < 11; k++) {
      // Eleven colour rows of three pieces: 20 wide with edges 13 (left, top, bottom), 3 wide with
      // 12 (top, bottom) and 19 wide with 14 (right, top, bottom). Row 0 takes ids 21 to 23 in set
      // 0, and row k takes 284 + 3k to 286 + 3k in set 2, so row 1 starts at 287. Only row 2 gets
      // a grey edge.
      int id = k == 0 ? 21 : 284 + 3 * k, s = k == 0 ? 0 : 2, d = k == 2 ? 0x808080 : 0x203020;
      frame(id, s, part(20, 11, pc[k], d, 13));
      frame(id + 1, s, part(3, 11, pc[k], d, 12));
      frame(id + 2, s, part(19, 11, pc[k], d, 14));
    }
    // The 20 by 27 part is moved to x 14 of a 34 by 33 frame, and the fills after it draw into the
    // 14 columns freed on the left and the 6 rows freed below.
    frame(26, 0, grow(part(20, 27, 0xC8D030, ink, 15, 4), 34, 33, 14, 0).fill(0, 8, 15, 6, 0xC8D030).fill(0, 8, 14, 1, ink)
        .fill(0, 13, 14, 1, ink).fill(0, 8, 1, 6, ink).fill(18, 4, 3, 3, ink).fill(18, 27, 3, 6, ink).fill(28, 27, 3, 6, ink));
    // set 1: intro (characters sliding in, logo, two bottom corner pieces)
    frame(252, 1, part(96, 120, 0xB080E0, ink, 15));
    frame(253, 1, part(96, 120, 0xF0A040, ink, 15));
    frame(254, 1, part(200, 100, 0x6CC04A, ink, 15).fill(8, 8, 184, 84, 0xFFF4C0));
    frame(255, 1, part(60, 20, 0xD0D0D0, ink, 15));
    frame(256, 1, part(60, 20, 0xD0D0D0, ink, 15));
    // set 2: menus. Buttons 4-6 (7-9 focused), slider 10-13, arrows 14/15, framed box 16/17, title doodles 257-261
    for (int k = 0; k < 2; k++) {
      int c = k == 0 ? 0xFFF4C0 : 0x9CE07C, e = k == 0 ? 0x806020 : 0x2E7D32;
      frame(4 + 3 * k, 2, part(38, 22, c, e, 13));
      frame(5 + 3 * k, 2, part(1, 22, c, e, 12));
      frame(6 + 3 * k, 2, part(38, 22, c, e, 14));
    }
    frame(10, 2, part(21, 6, 0xA0A0A0, ink, 13));
    frame(11, 2, part(4, 6, 0xA0A0A0, ink, 12));
    frame(12, 2, part(21, 6, 0xA0A0A0, ink, 14));
    frame(13, 2, part(10, 16, 0xE04030, ink, 15));
    Frame dn = frame(14, 2, new Frame(15, 8, new int[0])), up = frame(15, 2, new Frame(15, 8, new int[0]));
    // Row k is 15 - 2k wide from x k, so dn narrows from 15 px at the top to 1 px at row 7, and up
    // is its mirror.
    for (int k = 0; k < 8; k++) {
      dn.fill(k, k, 15 - 2 * k, 1, 0x4060C0);
      up.fill(k, 7 - k, 15 - 2 * k, 1, 0x4060C0);
    }
    frame(16, 2, new Frame(13, 13, new int[] {1, 3, 2}).fill(10, 10, 3, 3, ink).fill(12, 12, 1, 1, 0x808080));
    frame(17, 2, box(1, 3, ink, 1, 3, 2).fill(0, 2, 1, 1, 0x808080));
    int[][] cl = {{257, 28, 14}, {258, 40, 16}, {259, 30, 12}, {260, 24, 10}, {261, 34, 14}};
    for (int[] c : cl) frame(c[0], 2, ring(c[1], c[2], 0xFFFFFF, 0x90A8C8));
    // set 3, loaded when play starts: top bar 1, hazard 24, message panel 262-270, shot 331, score mark 332,
    // pause icon 333. The main menu draws the play field before that, so its frames are in set 2: hazards
    // and monsters, player extras, platforms, items
    frame(1, 3, new Frame(40, 38, new int[0]).fill(0, 0, 40, 30, 0xC8DCF0).fill(0, 29, 40, 1, 0x5070A0));
    frame(24, 3, ring(33, 33, 0x101010, 0x8040C0));
    frame(25, 2, part(27, 35, 0xE05050, ink, 15, 4).fill(4, 8, 6, 6, 0xFFFFFF).fill(5, 10, 3, 3, ink));
    frame(27, 2, ring(56, 40, 0x70C070, ink).fill(16, 12, 8, 8, 0xFFFFFF).fill(32, 12, 8, 8, 0xFFFFFF));
    frame(28, 2, ring(56, 40, 0x409040, ink).fill(16, 15, 8, 2, ink).fill(32, 15, 8, 2, ink));
    int[] pw = {16, 6, 16, 16, 16, 16, 6, 16, 6}, ph = {15, 15, 15, 6, 6, 15, 15, 15, 6}, ps = {5, 4, 6, 1, 2, 9, 8, 10, 0};
    // pw, ph and ps are read together: piece 0 is 16 by 15 with sides 5, left and top, and piece 8
    // has no edge.
    for (int k = 0; k < 9; k++) frame(262 + k, 3, part(pw[k], ph[k], 0xFFFBE8, 0x806020, ps[k]));
    frame(271, 2, part(20, 28, 0xC8D030, ink, 15).fill(5, 8, 3, 3, ink).fill(12, 8, 3, 3, ink));
    frame(272, 2, part(8, 12, 0xC8D030, ink, 7));
    frame(273, 2, box(20, 10, 0xF0D000, 4).fill(2, 2, 5, 5, 0xFFFFFF).fill(13, 3, 5, 5, 0xFFFFFF));
    frame(274, 2, box(20, 10, 0xF0D000, 4).fill(7, 4, 5, 5, 0xFFFFFF));
    int brown = 0x8B5A2B, dark = 0x4A2A10;
    frame(276, 2, part(12, 11, brown, dark, 13));
    frame(277, 2, part(5, 11, brown, dark, 12));
    frame(278, 2, part(10, 11, brown, dark, 12).fill(4, 0, 2, 11, dark));
    frame(279, 2, part(5, 11, brown, dark, 12));
    frame(280, 2, part(11, 11, brown, dark, 14));
    for (int k = 0; k < 3; k++) {
      // Each k makes two identical frames, 281 + 2k and 282 + 2k.
      frame(281 + 2 * k, 2, part(21 - k, 11 + 2 * k, brown, dark, 15));
      frame(282 + 2 * k, 2, part(21 - k, 11 + 2 * k, brown, dark, 15));
    }
    frame(317, 2, part(12, 8, 0xB0B0B0, ink, 15).fill(0, 3, 12, 1, ink));
    frame(318, 2, part(12, 14, 0xB0B0B0, ink, 15).fill(0, 4, 12, 1, ink).fill(0, 9, 12, 1, ink));
    frame(319, 2, part(17, 26, 0x909090, ink, 15).fill(3, 4, 11, 18, 0xD04040));
    for (int k = 0; k < 2; k++) {
      // k 0 fills 12 rows in 0xFF8000 and k 1 fills 7 rows in 0xFFC000, below the 18-high body at
      // the top of the 30-high frame.
      frame(320 + k, 2, grow(part(10, 18, 0x909090, ink, 15, 4), 10, 30, 0, 0).fill(2, 18, 6, 12 - 5 * k, 0xFF8000 + 0x4000 * k)
          .fill(1, 2, 3, 6, 0xD04040));
    }
    frame(322, 2, grow(part(23, 8, 0x4090F0, ink, 15), 23, 20, 0, 12).fill(10, 3, 3, 9, ink).fill(0, 0, 23, 3, 0xF04040));
    frame(323, 2, grow(part(20, 6, 0x4090F0, ink, 15, 4), 20, 12, 0, 6).fill(8, 2, 3, 4, ink).fill(0, 0, 14, 2, 0xF04040));
    frame(324, 2, ring(26, 25, 0x90C8FF, 0x2050C0));
    // The outer ring is all one colour; the inner oval with rgb -1 sets its 38 by 38 centre back
    // to index 0, leaving only a band around the edge.
    frame(325, 2, oval(ring(44, 44, 0x2050C0, 0x2050C0), 3, 3, 38, 38, -1));
    int[][] mo = {{326, 58, 33, 0x40A0A0}, {327, 60, 43, 0xA060C0}, {328, 60, 43, 0xC06080}, {329, 33, 27, 0x6080E0}, {330, 39, 35, 0xE0A040}};
    // Two white 6 by 6 squares at y 6 start at a quarter of the width and end at three quarters;
    // width 58 puts them at x 14 and 37.
    for (int[] c : mo) frame(c[0], 2, part(c[1], c[2], c[3], ink, 15).fill(c[1] / 4, 6, 6, 6, 0xFFFFFF).fill(c[1] * 3 / 4 - 6, 6, 6, 6, 0xFFFFFF));
    frame(331, 3, oval(new Frame(6, 6, new int[0]), 0, 0, 6, 6, ink));
    frame(332, 3, box(50, 3, 0xD04040));
    frame(333, 3, part(24, 24, 0xFFF4C0, 0x806020, 15).fill(7, 6, 3, 12, ink).fill(14, 6, 3, 12, ink));
  }

  static void levels() throws IOException {
    // b0: keypad characters (charTable, 51 bytes), where keys 0..9 start plus the end (charRanges, 11 bytes)
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    // Key k offers the characters from charRanges[k] up to charRanges[k + 1]; key 2 covers indexes
    // 17 to 20, which are A, B, C and 2.
    out.writeBytes(" 0.,-?!'&@()/:_+1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9");
    out.write(new byte[] {0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51});
    // Chunk 0 is the 51-byte character table at offset 0, so ints[50] and ints[51] stay 0, and
    // chunk 1 is the 11-byte range table at offset 51.
    ints[52] = 51;
    ints[54] = 51;
    ints[55] = 11;
    // patterns: rows of (type, x, y above the top platform) in whole units, y rising
    short[][] p = {
      {0, 60, 40, 0, 150, 100, 0, 240, 160, 0, 150, 220},
      {1, 160, 40, 1, 160, 110, 0, 160, 180},
      {5, 160, 40, 0, 60, 120, 0, 260, 200, 0, 160, 270},
      {3, 80, 40, 3, 240, 100, 3, 80, 160, 0, 160, 220},
      {0, 60, 40, 2, 240, 40, 2, 80, 110, 0, 240, 110, 0, 120, 180},
      {0, 100, 40, 0, 60, 110, 6, 280, 150, 0, 120, 180, 0, 160, 260},
      {0x10, 160, 40, 0x11, 60, 100, 0, 260, 110, 0x10, 160, 170, 0, 160, 240},
      {0, 160, 40, 0, 60, 110, 9, 160, 170, 0, 260, 180, 0, 160, 250},
      {0, 80, 40, 0, 120, 110, 4, 280, 140, 0, 80, 180, 1, 160, 250, 0, 160, 320},
      {5, 160, 40, 0, 160, 110, 7, 40, 150, 8, 280, 150, 0, 160, 180, 0, 160, 250},
      {3, 150, 40, 3, 250, 100, 3, 150, 160, 0, 250, 220, 10, 30, 250, 0, 170, 290},
      {1, 160, 40, 1, 160, 110, 0, 260, 180, 0, 160, 250, 0, 220, 320, 11, 40, 360, 0, 160, 390},
      {0, 200, 40, 3, 160, 100, 3, 280, 100, 0, 220, 160, 6, 30, 230, 0, 260, 230, 0, 180, 300},
      {0x11, 160, 40, 0, 60, 60, 2, 260, 120, 0, 160, 130, 0x10, 60, 200, 0, 260, 200, 0, 160, 270}};
    int[] at = new int[p.length];
    for (int i = 0; i < p.length; i++) {
      // Offsets count every byte already in b0, so the first pattern starts at 62, after the 51 +
      // 11 table bytes.
      at[i] = out.size();
      for (short s : p[i]) {
        out.writeShort(s);
      }
    }
    // chunk k at ints[50 + 3k]: (file 0, offset, bytes); 2..8 = table A (5000..15000 high), 9..30 = table B
    for (int k = 2; k <= 30; k++) {
      // Chunks 2 to 8 map to patterns 0 to 6, and chunks 9 to 30 cycle through patterns 7 to 13,
      // so chunks 16 and 30 both reuse pattern 7. Each length is the pattern's short count times
      // 2, and the file field stays 0.
      int i = k < 9 ? k - 2 : 7 + (k - 9) % 7;
      ints[51 + 3 * k] = at[i];
      ints[52 + 3 * k] = p[i].length * 2;
    }
    write("b0", b.toByteArray());
  }
}
