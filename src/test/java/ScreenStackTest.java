/*
 * Walks the menus with emulated keys and checks the screen id, the focused item id and stackTop
 * after each step. Each case starts from the root of the main menu and reboots only when the game
 * is elsewhere. Each case also waits for the game thread instead of assuming that a key takes
 * effect at once. The right soft key acts as Back throughout: at the main menu's root it opens an
 * Exit dialog, and at the pause menu's root it resumes play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * The menu screen stack (pushScreen, popScreen, goBack): each level remembers its selection, a
 * screen entered anew starts at its first item, and Back at the root asks to exit.
 */
public class ScreenStackTest {
  @Test
  public void aScreenEnteredAgainStartsAtItsFirstItemAndATextScreenPopsToo() throws Exception {
    mainMenu();
    Phone.choose(2);
    at(1, 0);
    // Entering Options pushes one level onto the stack.
    assertEquals(1, Phone.getInt("stackTop"));
    Phone.press(Phone.DOWN);
    at(1, 16);
    back();
    at(0, 2); // Options kept its place
    assertEquals(0, Phone.getInt("stackTop"));
    Phone.choose(2);
    at(1, 0); // a screen entered again starts at its first item, not at 16
    back();
    at(0, 2);
    Phone.choose(4);
    // Screen 4 is waited for, up to 3 s, before Back is pressed.
    Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Phone.screen() == 4;
      }
    }, 3000);
    back();
    at(0, 4);
  }

  @Test
  public void backAtTheRootAsksToExitAndNoKeepsTheMenu() throws Exception {
    mainMenu();
    // Presses DOWN at most 12 times until id 6 has focus; at checks that the loop got there.
    for (int i = 0; i < 12 && Phone.selectedId() != 6; i++) {
      Phone.press(Phone.DOWN);
    }
    at(0, 6);
    back();
    assertTrue(until("inDialog", true));
    assertEquals("Exit?", Phone.get("dialogText"));
    // The dialog offers 1000 and 1001 and starts on 1001, so FIRE alone answers No, while UP then
    // FIRE answers Yes.
    assertEquals(Arrays.asList(1000, 1001), Phone.ids());
    assertEquals("No is focused", 1001, Phone.selectedId());
    back();
    assertTrue("Back answers No", until("inDialog", false));
    at(0, 6); // the menu kept its place
    assertEquals(Arrays.asList(1, 14, 6, 2, 4, 13, 18, 3), Phone.ids());
    back();
    assertTrue(until("inDialog", true));
    Phone.press(Phone.FIRE);
    assertTrue(until("inDialog", false));
    at(0, 6);
    back();
    assertTrue(until("inDialog", true));
    Phone.press(Phone.UP, Phone.FIRE);
    assertTrue("Yes ends the game", Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // A null gameThread marks the game as ended.
        return Phone.get("gameThread") == null;
      }
    }, 3000));
  }

  @Test
  public void thePauseMenuStacksItsOwnScreensAndBackAtItsRootResumes() throws Exception {
    mainMenu();
    Phone.play();
    // Back during play opens the pause menu, screen 2, at item 8 as the new root of the stack.
    back();
    at(2, 8);
    assertEquals(0, Phone.getInt("stackTop"));
    assertFalse(Phone.is("inGameplay"));
    Phone.choose(2);
    at(1, 0);
    assertEquals("a game hides Power-ups, Reset scores and Reset game", Arrays.asList(0, 16, 17, 10), Phone.ids());
    assertEquals(1, Phone.getInt("stackTop"));
    back();
    at(2, 2);
    back();
    assertTrue("Back on the pause menu resumes play", Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Phone.is("inGameplay");
      }
    }, 3000));
  }

  private static void back() throws Exception {
    Phone.press(Phone.SOFT_RIGHT);
    Thread.sleep(200);
  }

  /** Waits up to 3 s for the screen and focused element, as the game thread may lag the keys. */
  private static void at(final int screen, final int selected) throws Exception {
    Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Phone.screen() == screen && Phone.selectedId() == selected;
      }
    }, 3000);
    assertEquals("screen", screen, Phone.screen());
    assertEquals("focus", selected, Phone.selectedId());
  }

  private static boolean until(final String flag, final boolean value) throws Exception {
    return Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Phone.is(flag) == value;
      }
    }, 3000);
  }

  private static void mainMenu() throws Exception {
    // Reboots unless the game sits idle on the root of the main menu with no dialog open.
    if (!Phone.running() || Phone.get("gameThread") == null || Phone.is("gameStarted") || Phone.is("inDialog")
        || Phone.screen() != 0 || Phone.getInt("stackTop") != 0) {
      Phone.boot();
    }
  }
}
