/*
 * Checks the game's text layout by calling its methods through Phone.call and reading the tables
 * they fill: runs in lineData, rowLimits, lineCount, lineEnd, totalHeight and the area and cursor
 * fields. Three tests work on a held game. The last one clears appHidden, opens screen 4 and
 * scrolls its long text with the keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Text layout (layoutText: wrapping at the width, '\n', long words, row stops for scrolling),
 * drawScrollArea's padding and placement, and scrolling a long text with the keys.
 */
public class TextLayoutTest {
  @Test
  public void wordsWrapAtTheWidthAndNewlinesStartRows() throws Exception {
    held();
    // Expectations are built from font 3's height and measured widths, so they hold for whatever
    // glyph sizes the data gives.
    int h = (Integer) Phone.call("getFontHeight", 3);
    int fits = (Integer) Phone.call("measureText", 3, "aaa aaa");
    // With a width exactly that of "aaa aaa", two words fit per row, so there are two rows.
    layout("aaa aaa aaa aaa", fits, 1000);
    assertEquals("a row exactly as wide as the width fits", Arrays.asList("aaa aaa@0,0", "aaa aaa@0," + h), rows(fits));
    // One pixel less fits one word per row. Each space then falls at a row start and is dropped,
    // giving four rows and a total height of 4h.
    layout("aaa aaa aaa aaa", fits - 1, 1000);
    assertEquals("the space at a row start is dropped",
        Arrays.asList("aaa@0,0", "aaa@0," + h, "aaa@0," + 2 * h, "aaa@0," + 3 * h), rows(fits - 1));
    assertEquals(4 * h, Phone.getInt("totalHeight"));
    // The blank line gives no run but still takes a row, so the second aa sits at 2h.
    layout("aa\n\naa", 200, 1000);
    assertEquals("an empty line keeps its row", Arrays.asList("aa@0,0", "aa@0," + 2 * h), rows(200));
    assertEquals(3 * h, Phone.getInt("totalHeight"));
    // The width of aaa plus 1 holds three a's, so the ten a's split 3, 3, 3, 1; rows(1000) keeps
    // the width check from failing on this narrow case.
    layout("aaaaaaaaaa", (Integer) Phone.call("measureText", 3, "aaa") + 1, 1000);
    assertEquals("a word wider than the width is split",
        Arrays.asList("aaa@0,0", "aaa@0," + h, "aaa@0," + 2 * h, "a@0," + 3 * h), rows(1000));
  }

  @Test
  public void rowStopsEndWhereTheRestOfTheTextFits() throws Exception {
    held();
    int h = (Integer) Phone.call("getFontHeight", 3);
    String five = "a\na\na\na\na";
    // Each pair is a view height and the expected number of row stops for five rows of height h.
    // 5h fits everything in one stop. 3h gives stops 0, h and 2h, since from 2h the last three
    // rows fit. 2h - 1 shows one row at a time, so every row is a stop.
    int[][] cases = {{5 * h, 1}, {5 * h - 1, 2}, {3 * h, 3}, {3 * h - 1, 4}, {2 * h - 1, 5}};
    for (int[] c : cases) {
      layout(five, 100, c[0]);
      assertEquals("view height " + c[0], c[1], Phone.getInt("lineCount"));
      assertEquals(6, Phone.getInt("lineEnd"));
    }
    layout(five, 100, 3 * h);
    // fineScroll holds pixels shifted left 10 bits; with a view of 3h the last stop is 2h, so
    // clamping gives 2h << 10.
    Phone.set("fineScroll", 1 << 20);
    Phone.call("clampPosition");
    assertEquals("not past the last stop", 2 * h << 10, Phone.getInt("fineScroll"));
    Phone.set("fineScroll", -5);
    Phone.call("clampPosition");
    assertEquals(0, Phone.getInt("fineScroll"));
  }

  @Test
  public void aScrollAreaWrapsInsideItsPaddingAndPlacesShortText() throws Exception {
    held();
    int h = (Integer) Phone.call("getFontHeight", 3);
    // w is the text's measured width plus 2 plus padding 5 on each side: the narrowest area that
    // keeps the text on one row, as the w - 1 call shows.
    int w = (Integer) Phone.call("measureText", 3, "aaa aaa") + 2 + 2 * 5;
    Phone.call("drawScrollArea", 3, "aaa aaa", 10, 20, w, 200, 5, 4, 0, true);
    assertEquals(1, Phone.getInt("lineEnd") - 1);
    assertEquals(200 - 8, Phone.getInt("textViewHeight"));
    // With flag 0 the single row is centred in the 192 pixels left after padding 4 at top and
    // bottom: 20 + 4 + (192 - h) / 2.
    assertEquals("centred in the area", 24 + (192 - h) / 2, Phone.getInt("cursorY"));
    assertEquals(15, Phone.getInt("cursorX"));
    assertEquals(Arrays.asList(10, 20, w, 200), area());
    Phone.call("drawScrollArea", 3, "aaa aaa", 10, 20, w - 1, 200, 5, 4, 8, true);
    assertEquals("one pixel less wraps", 2, Phone.getInt("lineEnd") - 1);
    assertEquals("flag 8 pins it to the top", 24, Phone.getInt("cursorY"));
    // With flag 8 the area shrinks to its text: two rows plus the padding 4 twice.
    assertEquals(Arrays.asList(10, 20, w - 1, 2 * h + 8), area());
  }

  @Test
  public void keysScrollALongTextOnlyBetweenItsFirstAndLastStop() throws Exception {
    if (!Phone.running() || Phone.is("gameStarted") || Phone.screen() != 0) {
      Phone.boot();
    }
    // The field is static, hence the null target; clearing it lets the game thread handle the
    // keys.
    Phone.field("appHidden").setBoolean(null, false);
    Phone.choose(4);
    assertEquals(4, Phone.screen());
    int last = Phone.getInt("lineCount") - 1;
    short[] stops = (short[]) Phone.get("rowLimits");
    int wrap = Phone.getInt("textViewHeight"), total = Phone.getInt("totalHeight");
    assertTrue("the help needs scrolling", last > 0);
    // The last stop is the first one from which the rest of the text fits in the view.
    assertTrue("the last stop shows the end", stops[last] + wrap >= total && stops[last - 1] + wrap < total);
    Phone.press(Phone.DOWN);
    Thread.sleep(300);
    assertEquals(1, Phone.getInt("currentPage"));
    // One DOWN moves a whole stop.
    assertEquals(stops[1] << 10, Phone.getInt("fineScroll"));
    Phone.hold(Phone.DOWN, 3000);
    Thread.sleep(800);
    Phone.press(Phone.DOWN);
    Thread.sleep(300);
    assertEquals(last, Phone.getInt("currentPage"));
    assertEquals("held at the last stop", stops[last] << 10, Phone.getInt("fineScroll"));
    Phone.hold(Phone.UP, 3000);
    Thread.sleep(800);
    Phone.press(Phone.UP);
    Thread.sleep(300);
    assertEquals(0, Phone.getInt("currentPage"));
    assertEquals(0, Phone.getInt("fineScroll"));
    assertEquals("the keys scrolled and did not leave the screen", 4, Phone.screen());
  }

  private static void layout(String text, int width, int viewHeight) throws Exception {
    Phone.call("layoutText", 0, 3, text, width, viewHeight, false, false);
  }

  /** Each run as "text@x,y", checking that it stays inside the width. */
  private static List<String> rows(int width) throws Exception {
    short[] runs = (short[]) Phone.get("lineData");
    String text = (String) Phone.get("laidOutText");
    List<String> rows = new ArrayList<String>();
    // Each run takes six shorts: start and length in laidOutText, x, y, and at i + 4 its width.
    for (int i = 0; i < Phone.getInt("runCount"); i += 6) {
      assertTrue("a plain text has only runs", runs[i] >= 0);
      assertTrue("inside the width", runs[i + 2] + runs[i + 4] <= width);
      rows.add(text.substring(runs[i], runs[i] + runs[i + 1]) + "@" + runs[i + 2] + "," + runs[i + 3]);
    }
    return rows;
  }

  private static List<Integer> area() throws Exception {
    return Arrays.asList(Phone.getInt("areaX"), Phone.getInt("areaY"), Phone.getInt("areaW"), Phone.getInt("areaH"));
  }

  /** The game at its menu with its thread held, so the layout tables are ours. */
  private static void held() throws Exception {
    if (!Phone.running()) {
      Phone.boot();
    }
    Phone.field("appHidden").setBoolean(null, true);
    Thread.sleep(300);
  }
}
