/*
 * Drives the game's key handling in two ways. key calls GameScreen's keyPressed and keyReleased
 * directly on the test thread while the game thread is held, so the queue can be read as it was
 * filled. Phone's press, down and type send keys through the emulator to a running game. The tests
 * follow a key code into the queue as code + 20, through processKeys into keyDown, through the
 * bindings of matchesKey and isAnyKeyDown, and into steering, shooting and the name entry. held,
 * inPlay and nameDialog bring the game to the state each test needs, and boot afresh only when the
 * game is elsewhere.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * The key queue (keyPressed/keyReleased, processKeys, keyDown), the key tables (matchesKey,
 * isAnyKeyDown) and the multi-tap name entry of the game-over dialog.
 */
public class KeysTest {
  @Test
  public void theQueueKeepsPressesAndReleasesInOrderAndDropsCodesOutOfRange() throws Exception {
    held();
    // -21 and 60 lie just outside -20..59, so neither the press nor the release may reach the
    // queue.
    key(true, -21);
    key(true, 60);
    key(false, 60);
    key(false, -21);
    assertEquals("codes outside -20..59 are dropped", 0, Phone.getInt("keyQueueLength"));
    key(true, -20);
    key(true, 59);
    key(false, -20);
    assertEquals(3, Phone.getInt("keyQueueLength"));
    // Each code is stored as code + 20, so -20 becomes 0 and 59 becomes 79.
    assertArrayEquals(new int[] {0, 79, 0}, Arrays.copyOf((int[]) Phone.get("keyQueueCodes"), 3));
    assertArrayEquals(new boolean[] {true, true, false}, Arrays.copyOf((boolean[]) Phone.get("keyQueuePressed"), 3));
    // processKeys applies the events in order, so index 0 is set and then cleared, while 79 is
    // left set.
    Phone.call("processKeys");
    assertEquals(0, Phone.getInt("keyQueueLength"));
    boolean[] down = (boolean[]) Phone.get("keyDown");
    assertFalse("pressed, then released", down[0]);
    assertTrue("still held", down[79]);
    // clearKeyState drops the still-held 59, so it cannot carry into the next test.
    Phone.call("clearKeyState");
  }

  @Test
  public void aFullQueueStartsOverAndForgetsHeldKeys() throws Exception {
    held();
    // Code 42 is kept at 42 + 20 = 62 and stays down after processKeys.
    key(true, 42);
    Phone.call("processKeys");
    assertTrue(((boolean[]) Phone.get("keyDown"))[62]);
    // Alternating presses and releases of 35 fill the queue to 19 events, with no processKeys call
    // in between.
    for (int i = 0; i < 19; i++) {
      key(i % 2 == 0, 35);
    }
    assertEquals(19, Phone.getInt("keyQueueLength"));
    assertTrue("19 events fit", ((boolean[]) Phone.get("keyDown"))[62]);
    // The twentieth event, code 49, starts the queue over with itself alone at index 69, and the
    // key held at 62 is cleared.
    key(true, 49);
    assertEquals(1, Phone.getInt("keyQueueLength"));
    assertEquals(69, ((int[]) Phone.get("keyQueueCodes"))[0]);
    assertFalse("the held key was cleared", ((boolean[]) Phone.get("keyDown"))[62]);
    Phone.call("clearKeyState");
  }

  @Test
  public void bindingsMatchEachCodeOfTheirTableAndNoMore() throws Exception {
    held();
    // matchesKey takes a queue index, code + 20: 13 is the right soft key (-7), 14 the left (-6),
    // 15 Fire (-5), 19 Up (-1) and 73 the 5 key (53). A small binding such as 13 matches only that
    // one index.
    int select = 262152, shoot = 131084;
    assertTrue(matches(13, 13));
    assertFalse(matches(16, 13));
    assertTrue("Fire, 5 and the left soft key select", matches(15, select) && matches(73, select) && matches(14, select));
    assertFalse("the right soft key does not select", matches(13, select));
    assertTrue(matches(15, shoot) && matches(73, shoot));
    assertFalse("Up, the code after the shoot table", matches(19, shoot));
    assertFalse(matches(14, shoot));
    Phone.call("clearKeyState");
    assertFalse("nothing down, and the unused 99 entry is skipped", down(select));
    ((boolean[]) Phone.get("keyDown"))[14] = true;
    // Index 14, the left soft key, is in the select table but not in the shoot table, and a plain
    // index binding checks just that key.
    assertTrue(down(select));
    assertTrue(down(14));
    assertFalse(down(shoot));
    assertFalse("codes from 80 are never down", down(80));
    Phone.call("clearKeyState");
  }

  @Test
  public void keypadKeysPlayLikeTheArrowKeysAndOnlyFireOrFiveShoot() throws Exception {
    // inPlay leaves the game thread running, so the steering below is worked out by the game
    // itself.
    inPlay();
    Thread.sleep(500);
    assertTrue("4 steers left", steers('4', -1));
    assertTrue("6 steers right", steers('6', 1));
    // With the thread held, each processKeys call here is the only one that acts on the queued
    // press, so shotCount counts exactly the shots it made.
    pause(true);
    int shots = Phone.getInt("shotCount");
    key(true, '5');
    Phone.call("processKeys");
    assertEquals(shots + 1, Phone.getInt("shotCount"));
    key(true, Phone.SOFT_LEFT);
    Phone.call("processKeys");
    assertEquals("the left soft key does not shoot", shots + 1, Phone.getInt("shotCount"));
    // The soft key processed just before left shotCount unchanged, and Fire now shoots again.
    key(true, Phone.FIRE);
    Phone.call("processKeys");
    assertEquals(shots + 2, Phone.getInt("shotCount"));
    Phone.call("clearKeyState");
    pause(false);
  }

  @Test
  public void aKeyCyclesItsLettersUntilAPauseAnotherKeyOrRight() throws Exception {
    nameDialog();
    Phone.type("22222");
    assertName("A, B, C, 2, then A again", "A");
    // The space in type waits 1200 ms, which ends the cycle, so the next 2 adds a letter.
    Phone.type(" 2");
    assertName("after a pause the same key adds a letter", "AA");
    Phone.type("3");
    assertName("", "AAD");
    // Right ends the cycle just as a pause does, so the second 3 adds a D instead of turning the D
    // into an E.
    Phone.press(Phone.RIGHT);
    Phone.type("3");
    assertName("Right moves on", "AADD");
    Phone.press(Phone.SOFT_RIGHT);
    assertName("the right soft key deletes", "AAD");
    Phone.type("3");
    assertName("after a delete the key adds, not cycles", "AADD");
    // The first character on 0 is a space.
    Phone.type("0");
    assertName("", "AADD ");
    Phone.press(Phone.FIRE);
    // Fire accepts the name. The dialog closes on the game thread, so the test waits for it to
    // close before reading the score table.
    assertTrue(Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return !Phone.is("dialogOpen");
      }
    }, 3000));
    assertEquals("AADD ", Phone.get("playerName"));
    // The accepted name and finalScore both sit at entry 0 of the score table.
    assertEquals("AADD ", ((String[]) Phone.get("scoreNames"))[0]);
    assertEquals(Phone.getInt("finalScore"), ((int[]) Phone.get("scoreValues"))[0]);
  }

  @Test
  public void theNameKeepsToEightLettersAndDeletingStopsAtEmpty() throws Exception {
    nameDialog();
    // Keys 2 to 9 each add their first letter, filling all eight places.
    Phone.type("23456789");
    assertName("", "ADGJMPTW");
    // Once there are eight letters, a new key replaces the last letter, and pressing the same key
    // again cycles that replaced letter.
    Phone.type("2");
    assertName("a ninth letter replaces the eighth", "ADGJMPTA");
    Phone.type("2");
    assertName("", "ADGJMPTB");
    // The left soft key also accepts the name, and it is taken once playerName changes to it.
    Phone.press(Phone.SOFT_LEFT);
    assertTrue(Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return "ADGJMPTB".equals(Phone.get("playerName"));
      }
    }, 3000));
  }

  /** Holds a key until the ball's sideways speed has the sign, at most 1.5 s. */
  private static boolean steers(int code, final int sign) throws Exception {
    // Mid-screen and rising, so no fall or landing holds the steering back.
    Phone.set("activeFlags", 0);
    Phone.set("ballY", 400000);
    Phone.set("velocityY", Phone.getInt("bounceSpeed"));
    // down waits until the game has logged the press, and the key then stays down for the game
    // thread to read on each frame until the speed turns.
    Phone.down(code);
    try {
      return Phone.waitFor(new Callable<Boolean>() {
        public Boolean call() throws Exception {
          return Integer.signum(Phone.getInt("ballSpeedX")) == sign;
        }
      }, 1500);
    } finally {
      // The release is sent in finally, so a failed wait never leaves the key held for the tests
      // that follow.
      display().keyReleased(code);
    }
  }

  private static String name() throws Exception {
    // enteredName is the name as the dialog shows it while it is being typed.
    return (String) Phone.get("enteredName");
  }

  /** Waits up to 2 s for the dialog to show the name, as the game thread may lag the keys. */
  private static void assertName(String message, final String expected) throws Exception {
    Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return expected.equals(name());
      }
    }, 2000);
    // The assert runs even when the wait timed out, so a mismatch fails with its message.
    assertEquals(message, expected, name());
  }

  /** A game that ended, with the name dialog open and emptied by the right soft key. */
  private static void nameDialog() throws Exception {
    inPlay();
    // fall ends the game, and the name dialog opens only once the game thread notices, so the test
    // waits up to 5 s for it.
    Phone.fall();
    assertTrue(Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Phone.is("dialogOpen");
      }
    }, 5000));
    Thread.sleep(300);
    assertEquals("the dialog starts with the last name", Phone.get("playerName"), name());
    // The right soft key is pressed one more time than there are letters, so the last press falls
    // on an empty name.
    for (int i = name().length(); i >= 0; i--) {
      Phone.press(Phone.SOFT_RIGHT);
    }
    assertName("deleting stops at empty", "");
  }

  /** A running game with its thread held, not in the name dialog; the keys work anywhere else. */
  private static void held() throws Exception {
    // A boot is needed only if the game is gone, its thread has died or the name dialog is open,
    // because keys act differently there.
    if (!Phone.running() || !((Thread) Phone.get("gameThread")).isAlive() || Phone.is("dialogOpen")) {
      Phone.boot();
    }
    pause(true);
  }

  /** A game in play, started from the main menu, after a boot if the game is elsewhere. */
  private static void inPlay() throws Exception {
    // An existing game is freed first. If it is already in play, and not ending or showing a page,
    // it is reused.
    if (Phone.running() && Phone.get("gameThread") != null) {
      pause(false);
      if (Phone.is("inGameplay") && !Phone.is("actionInProgress") && !Phone.is("resultShown")) {
        return;
      }
    }
    // Any started game, any dialog, an ending, or a screen other than the main menu (0) leads to a
    // boot, because play starts from the main menu.
    if (!Phone.running() || Phone.get("gameThread") == null || Phone.is("gameStarted") || Phone.is("inDialog")
        || Phone.is("dialogOpen") || Phone.is("actionInProgress") || Phone.screen() != 0) {
      Phone.boot();
    }
    Phone.play();
  }

  /** Holds or frees the game thread (it idles while appHidden is set), so the queue can be read as it is. */
  private static void pause(boolean on) throws Exception {
    Phone.field("appHidden").setBoolean(null, on);
    // Holding waits 300 ms so that a frame in progress finishes before the queue is read. Freeing
    // waits 100 ms to give the thread time to run.
    Thread.sleep(on ? 300 : 100);
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static void key(boolean press, int code) throws Exception {
    // The game screen instance is called directly rather than through the emulator, so the events
    // reach the queue on the test thread.
    Object screen = Phone.get("instance");
    Method m = screen.getClass().getMethod(press ? "keyPressed" : "keyReleased", int.class);
    Phone.invoke(m, screen, code);
  }

  private static boolean matches(int key, int binding) throws Exception {
    return (Boolean) Phone.call("matchesKey", key, binding);
  }

  private static boolean down(int binding) throws Exception {
    return (Boolean) Phone.call("isAnyKeyDown", binding);
  }
}
