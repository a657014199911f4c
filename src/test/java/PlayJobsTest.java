import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Playing, pausing and quitting, the end of a game, and the high-score screen. */
public class PlayJobsTest {
  /** Steered onto the platforms the ball climbs and the score rises; LEFT and 6 steer, FIRE shoots. */
  @Test
  public void playSteersBouncesUpAndShoots() throws Exception {
    Phone.boot();
    Phone.play();
    assertTrue(Phone.is("inGameplay"));
    assertTrue("the score rises", climb(300));
    // Heights are fixed point with 2048 (1 << 11) to a score unit, so 300 << 11 = 614400 is a
    // camera rise of 300.
    assertTrue("the camera rises", Phone.getInt("cameraBase") >= 300 << 11);
    int x = Phone.getInt("ballX");
    assertTrue("LEFT steers left", whileHeld(Phone.LEFT, "ballSpeedX", -1));
    assertTrue("6 steers right", whileHeld('6', "ballSpeedX", 1));
    assertTrue("the ball moved", x != Phone.getInt("ballX"));
    assertTrue("FIRE shoots", whileHeld(Phone.FIRE, "shotCount", 1));
    assertTrue(Phone.is("inGameplay"));
  }

  /** The right soft key and hiding the screen pause the game; Resume plays on; Quit (Yes) ends it. */
  @Test
  public void pauseResumeAndQuit() throws Exception {
    Phone.boot();
    Phone.play();
    Phone.press(Phone.SOFT_RIGHT);
    assertFalse(Phone.is("inGameplay"));
    assertEquals(2, Phone.screen());
    assertEquals(Arrays.asList(8, 2, 4, 9), Phone.ids());
    int y = Phone.getInt("ballY");
    // An unchanged ballY after 400 ms shows that the pause stops the game thread and does not just
    // cover it.
    Thread.sleep(400);
    assertEquals("the game stands still", y, Phone.getInt("ballY"));
    Phone.choose(8);
    assertTrue("Resume plays on", Phone.is("inGameplay"));
    Object screen = Phone.get("instance");
    // The platform's hide and show calls, made here through reflection; the sleeps give the game
    // thread time to see each state.
    screen.getClass().getMethod("hideNotify").invoke(screen);
    Thread.sleep(200);
    screen.getClass().getMethod("showNotify").invoke(screen);
    Thread.sleep(300);
    assertFalse("hidden and shown again, the game pauses", Phone.is("inGameplay"));
    assertEquals(2, Phone.screen());
    Phone.choose(9);
    assertEquals("Quit game?", Phone.get("dialogText"));
    // The dialog opens with No focused, so UP moves to Yes before FIRE confirms.
    Phone.press(Phone.UP, Phone.FIRE);
    Thread.sleep(300);
    assertFalse(Phone.is("gameStarted"));
    assertEquals(0, Phone.screen());
    assertEquals(Arrays.asList(1, 14, 6, 2, 4, 13, 18, 3), Phone.ids());
  }

  /** After a fall the name is typed on the keypad and the score goes into the table and "4200". */
  @Test
  public void gameOverTakesTheNameAndSavesTheScore() throws Exception {
    Phone.boot();
    Phone.play();
    assertTrue(climb(50));
    Phone.fall();
    assertTrue(Phone.is("dialogOpen"));
    assertEquals(1, Phone.getInt("editState"));
    int score = Phone.getInt("finalScore");
    // Keypad multi-tap: "2" gives A, "88" gives U and "555" gives L.
    Phone.type("2 88 555");
    assertEquals("AUL", Phone.get("enteredName"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.type("6");
    assertEquals("the right soft key deletes a letter", "AUM", Phone.get("enteredName"));
    Phone.press(Phone.FIRE);
    Thread.sleep(300);
    assertFalse(Phone.is("dialogOpen"));
    assertEquals("AUM", Phone.get("playerName"));
    assertEquals(score, ((int[]) Phone.get("scoreValues"))[0]);
    assertEquals("AUM", ((String[]) Phone.get("scoreNames"))[0]);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(
        (byte[]) ((Hashtable<?, ?>) Phone.get("recordCache")).get("4200")));
    assertEquals(score, saved.readInt());
    // The score is the first of 50 ints; the other 49 come before the first name.
    saved.skipBytes(49 * 4);
    assertEquals("AUM", saved.readUTF());
    assertEquals(Arrays.asList(1004, 1005), Phone.ids());
    assertEquals(1005, Phone.selectedId());
  }

  /** The high-score screen lists the name and score of a finished game, also after a restart. */
  @Test
  public void highScoreScreenListsTheEnteredNameAndScore() throws Exception {
    Phone.boot();
    Phone.play();
    assertTrue(climb(50));
    Phone.fall();
    int score = Phone.getInt("finalScore");
    Phone.type("22");
    Phone.press(Phone.FIRE);
    Phone.press(Phone.UP, Phone.FIRE);
    Thread.sleep(300);
    assertEquals("Menu leads to the main menu", 0, Phone.screen());
    Phone.choose(6);
    assertEquals(3, Phone.screen());
    String entry = "\u00141. B\u0015" + score + "\u00142. ";
    assertTrue(Phone.get("bodyText") + "", ((String) Phone.get("bodyText")).startsWith(entry));
    Phone.stop();
    Phone.start();
    Phone.choose(6);
    assertTrue("kept after a restart", ((String) Phone.get("bodyText")).startsWith(entry));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, Phone.screen());
  }

  /** Steers as a player would, towards the highest platform the ball can still reach, until the score is reached. */
  private static boolean climb(int score) throws Exception {
    DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
    int held = 0;
    long end = System.currentTimeMillis() + 15000;
    try {
      // The loop also stops once actionInProgress is set, which is how the end of a game shows; 15
      // s is the limit.
      while (Phone.getInt("finalScore") < score && System.currentTimeMillis() < end && !Phone.is("actionInProgress")) {
        int key = steer();
        // Keys are sent only when the choice changes, so a held key stays down across polls as a
        // player's would.
        if (key != held) {
          if (held != 0) {
            d.keyReleased(held);
          }
          if (key != 0) {
            d.keyPressed(key);
          }
          held = key;
        }
        Thread.sleep(20);
      }
    } finally {
      // The release runs even on a failure, so no key stays held into the next test.
      if (held != 0) {
        d.keyReleased(held);
      }
    }
    Thread.sleep(100);
    return Phone.getInt("finalScore") >= score;
  }

  /** The key that brings the ball, once it has slowed down, over the target platform; 0 for none. */
  private static int steer() throws Exception {
    int x = Phone.getInt("ballX");
    int y = Phone.getInt("ballY");
    int vy = Phone.getInt("velocityY");
    int cam = Phone.getInt("cameraBase");
    // The apex of a rising ball is y + vy² / (2 · bounceAccel). The product is taken as a long
    // because vy = 300000 squared is 9·10¹⁰, far beyond int.
    long apex = vy > 0 ? y + (long) vy * vy / (2L * Phone.getInt("bounceAccel")) : y;
    Object[] platforms = (Object[]) Phone.get("platforms");
    long target = -1;
    long best = Long.MIN_VALUE;
    // Platforms form a ring of 100 slots from platformHead up to platformTail.
    for (int n = Phone.getInt("platformHead"); n != Phone.getInt("platformTail"); n = (n + 1) % 100) {
      int top = (Integer) Phone.member(platforms[n], "y") - cam;
      // Flags of 0x200000 and above are skipped; PlayRulesTest shows a 0x200000 platform bearing
      // no landing. Only platforms above the camera and within the apex count, and the highest
      // wins.
      if ((Integer) Phone.member(platforms[n], "flags") < 2097152 && top > 0 && top <= apex && top > best) {
        best = top;
        target = (Integer) Phone.member(platforms[n], "x") + (Integer) Phone.member(platforms[n], "offset");
      }
    }
    if (target < 0) {
      return 0;
    }
    int vx = Phone.getInt("ballSpeedX");
    int world = Phone.getInt("worldWidth");
    // This is how far the ball still slides while brakeAccelX slows it. vx · |vx| keeps the sign
    // of vx.
    long drift = (long) vx * Math.abs(vx) / (2L * Phone.getInt("brakeAccelX"));
    // The world wraps sideways, so the offset is folded into [-world/2, world/2) and the shorter
    // way is taken. With world 100, target 95 and x 5, floorMod(140, 100) - 50 = -10, which steers
    // left.
    long off = Math.floorMod(target - x - drift + world / 2, (long) world) - world / 2;
    // A dead zone of 20000 either side keeps the steering from flickering between keys.
    return off > 20000 ? Phone.RIGHT : off < -20000 ? Phone.LEFT : 0;
  }

  /** Holds a key down until the field reaches the value (at most it, for a negative value), then lets go. */
  private static boolean whileHeld(int code, final String field, final int value) throws Exception {
    // Mid-screen and rising, so no fall or landing holds the steering or the gun back.
    Phone.set("activeFlags", 0);
    Phone.set("ballY", 400000);
    Phone.set("velocityY", Phone.getInt("bounceSpeed"));
    DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
    // The finally block always lets go of the key and waits 100 ms before the next key is held.
    Phone.down(code);
    try {
      return Phone.waitFor(new Callable<Boolean>() {
        public Boolean call() throws Exception {
          int v = Phone.getInt(field);
          return value < 0 ? v <= value : v >= value;
        }
      }, 1000);
    } finally {
      d.keyReleased(code);
      Thread.sleep(100);
    }
  }
}
