/*
 * Opens the help, about, tutorial and link screens from the menus and checks their text, scrolling
 * and the link requests the game makes. The help and about texts are compared with entries of the
 * game's labels array. Scrolling is read from fineScroll and currentPage once it has eased out.
 * The link case collects what lands in Phone.requests and decodes the request parameter by undoing
 * the game's character shift. It then checks the result against the game's own encodeText and
 * hashString, called by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Help and about texts with scrolling, tutorial pages, and the online links. */
public class ScreensJobsTest {
  private static final String PORTAL = "http://www.game-portal.example/H_NOKS40X4/";
  /**
   * 71 characters; decode moves each one back 28 places within them.
   */
  private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()";

  @Test
  public void helpAndAboutShowTheirTextAndHeldKeysScrollIt() throws Exception {
    Phone.boot();
    String[] labels = (String[]) Phone.get("labels");
    Phone.choose(4);
    assertEquals(4, Phone.screen());
    assertEquals(labels[38], Phone.get("screenText"));
    assertEquals(labels[38], Phone.get("laidOutText"));
    assertTrue("the help text is longer than the screen", Phone.getInt("lineCount") > 1);
    // Holding DOWN for 1.5 s must move both the fine scroll and the page index forward; holding UP
    // for 0.8 s must bring both back some way.
    Phone.hold(Phone.DOWN, 1500);
    int scrolled = steady("fineScroll");
    int page = Phone.getInt("currentPage");
    assertTrue("DOWN held scrolls: " + scrolled, scrolled > 0);
    assertTrue("DOWN held moves on by lines: " + page, page > 0);
    Phone.hold(Phone.UP, 800);
    assertTrue("UP held scrolls back", steady("fineScroll") < scrolled);
    assertTrue(Phone.getInt("currentPage") < page);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, Phone.screen());
    Phone.choose(13);
    assertEquals(5, Phone.screen());
    assertEquals(labels[42] + "\n\n" + labels[20], Phone.get("screenText"));
  }

  @Test
  public void tutorialPagesOpenTheFirstGameOnlyWhileTheOptionIsOn() throws Exception {
    Phone.boot();
    assertEquals("a new phone has the tutorial on", 1, ((byte[]) Phone.get("options"))[4]);
    Phone.choose(1);
    // The tutorial option starts on, so the first game opens under a result page of type 1.
    waitTrue("resultShown", 5000);
    // Three pages, helpStep 1 to 3, each keeping the ball still until FIRE turns the page.
    for (int page = 1; page <= 3; page++) {
      assertTrue(Phone.is("resultShown"));
      assertEquals(1, Phone.getInt("resultType"));
      assertEquals(page, Phone.getInt("helpStep"));
      int y = Phone.getInt("ballY");
      Thread.sleep(300);
      assertEquals("the game waits under the page", y, Phone.getInt("ballY"));
      Phone.press(Phone.FIRE);
      Thread.sleep(300);
    }
    assertFalse(Phone.is("resultShown"));
    assertTrue(Phone.is("inGameplay"));
    int y = Phone.getInt("ballY");
    Thread.sleep(300);
    assertNotEquals("play runs after the last page", y, Phone.getInt("ballY"));

    Phone.boot();
    Phone.choose(2);
    // Item 17 in Options turns the tutorial off, stored in options[4].
    Phone.choose(17);
    assertEquals(0, ((byte[]) Phone.get("options"))[4]);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.choose(1);
    waitTrue("inGameplay", 5000);
    Thread.sleep(1000);
    assertFalse("no tutorial page", Phone.is("resultShown"));
    assertEquals(0, Phone.getInt("helpStep"));
  }

  @Test
  public void submitScoreAndMoreGamesOpenTheirLinksAndExit() throws Exception {
    Phone.boot();
    Phone.play();
    Phone.finish(123, "2");
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.choose(18);
    assertEquals(Arrays.asList(1011, 1012), Phone.ids());
    Phone.choose(1011);
    assertEquals(7, Phone.screen());
    Class<?> game = Phone.game("GameScreen");
    Phone.press(Phone.FIRE);
    waitExit();
    assertEquals(1, Phone.requests.size());
    // The request must be the base link, then ?request= and only characters from ALPHABET.
    Matcher url = Pattern.compile(Pattern.quote(PORTAL) + "\\?request=([" + Pattern.quote(ALPHABET) + "]+)")
        .matcher(Phone.requests.get(0));
    assertTrue(Phone.requests.get(0), url.matches());
    // Encoding the decoded text again with encodeText(…, 27) must give back the exact request, so
    // decode undoes the game's encoding.
    assertEquals("the decoding undoes the game's encodeText", url.group(1),
        Phone.call(game, "encodeText", decode(url.group(1)), 27));
    String id = (String) read(game, "clientId");
    assertTrue("client id " + id, id.matches("-?[0-9]{1,15}"));
    // The decoded request is this text, with the static clientId between i and _o1_s0123, then _z
    // and hashString of that text.
    String signed = "i" + id + "_o1_s0123";
    assertEquals(signed + "_z" + Phone.call(game, "hashString", signed), decode(url.group(1)));

    // The list is cleared so that the second link is the only request after the restart.
    Phone.requests.clear();
    Phone.start();
    Phone.choose(18);
    Phone.choose(1012);
    assertEquals(8, Phone.screen());
    Phone.press(Phone.FIRE);
    waitExit();
    assertEquals(Arrays.asList(PORTAL + "?mb=1&cid=1"), Phone.requests);
  }

  /** The field's value once it has stopped changing (a scroll eases out after the key). */
  private static int steady(String name) throws Exception {
    // Samples the field every 200 ms and returns once two samples agree, so a scroll still easing
    // out is not read.
    int value;
    do {
      value = Phone.getInt(name);
      Thread.sleep(200);
    } while (value != Phone.getInt(name));
    return value;
  }

  private static void waitTrue(final String flag, int millis) throws Exception {
    assertTrue(flag, Phone.waitFor(() -> Phone.is(flag), millis));
  }

  /** The game has ended when the phone no longer runs GameMidlet (it goes back to its launcher). */
  private static void waitExit() throws Exception {
    assertTrue("the game exits", Phone.waitFor(() -> {
      Object midlet = MIDletBridge.getCurrentMIDlet();
      return midlet == null || !midlet.getClass().getName().equals("GameMidlet");
    }, 5000));
  }

  /** Turns the request back: the game shifts each alphabet character 28 places on. */
  private static String decode(String text) {
    StringBuilder out = new StringBuilder();
    for (char c : text.toCharArray()) {
      // Characters outside ALPHABET pass through unchanged. Inside it, index i maps to (i + 43) %
      // 71, so 'A' at 10 becomes index 53, 'r'.
      int i = ALPHABET.indexOf(c);
      out.append(i < 0 ? c : ALPHABET.charAt((i + ALPHABET.length() - 28) % ALPHABET.length()));
    }
    return out.toString();
  }

  private static Object read(Class<?> game, String name) throws Exception {
    Field f = game.getDeclaredField(name);
    f.setAccessible(true);
    // get(null) reads the field as a static one.
    return f.get(null);
  }
}
