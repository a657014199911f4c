/*
 * Drives the menus through Phone as a player would, pressing keys and then reading the screen
 * stack, the focused element's id and the options array of the running game. The first test
 * follows the focus, Options, both Back paths and the Exit dialog on the main menu. The second
 * changes the backlight, slider and tutorial options, restarts the game on the same record store,
 * and checks that the options were kept and take effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.Test;

/** The menus and the options, through the running game. */
public class MenuJobsTest {
  /**
   * The game sets the backlight through this class, and its static lightLevel shows the level last
   * set.
   */
  private static final String LIGHTS = "com.nokia.mid.ui.DeviceControl";

  /** The focus moves and wraps, Options opens, and both Back paths return to the item left. */
  @Test
  public void menuFocusMovesAndBackReturnsToTheRememberedItem() throws Exception {
    Phone.boot();
    // From the first item, id 1, Down moves to id 14 and Up comes back.
    Phone.press(Phone.DOWN);
    assertEquals(14, Phone.selectedId());
    Phone.press(Phone.UP);
    assertEquals(1, Phone.selectedId());
    // Item 2 opens the options screen (1), whose focus starts on its first element, id 0.
    Phone.choose(2);
    assertEquals(1, Phone.screen());
    assertEquals(Arrays.asList(0, 16, 17, 15, 5, 7, 10), Phone.ids());
    assertEquals(0, Phone.selectedId());
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, Phone.screen());
    assertEquals("the right soft key returns to the item left", 2, Phone.selectedId());
    // Fire on the remembered item 2 opens the options again, so that the Back element, id 10, can
    // be tried.
    Phone.press(Phone.FIRE);
    Phone.choose(10);
    assertEquals(0, Phone.screen());
    assertEquals("Back returns to the item left", 2, Phone.selectedId());
    Phone.choose(3);
    assertTrue(Phone.is("inDialog"));
    assertEquals("Exit?", Phone.get("dialogText"));
    // The dialog's focus starts on No, so Fire closes it and item 3 keeps the focus.
    Phone.press(Phone.FIRE);
    assertFalse("No closes the dialog", Phone.is("inDialog"));
    assertEquals(3, Phone.selectedId());
    Phone.press(Phone.DOWN);
    assertEquals("DOWN at the last item wraps to the first", 1, Phone.selectedId());
  }

  /** Backlight, slider and tutorial change the options, act, and are kept after a restart. */
  @Test
  public void optionsActAndAreKeptAfterARestart() throws Exception {
    Phone.boot();
    Phone.choose(2);
    assertEquals(1, Phone.screen());
    // Fire on element 0 toggles the backlight option, and the game sets the light to match: 0 when
    // off, 100 when on.
    Phone.press(Phone.FIRE);
    assertEquals(0, options()[0]);
    assertEquals("the backlight goes off", 0, Phone.stub(LIGHTS, "lightLevel"));
    Phone.press(Phone.FIRE);
    assertEquals(1, options()[0]);
    assertEquals("the backlight goes on", 100, Phone.stub(LIGHTS, "lightLevel"));
    // Fire turns the backlight off again, Down moves to slider 16, and each Right raises the
    // slider.
    Phone.press(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
    assertEquals(16, Phone.selectedId());
    assertEquals("two steps up the slider", 16, options()[1]);
    Phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(17, Phone.selectedId());
    assertEquals("the tutorial is off", 0, options()[4]);
    // stop calls destroyApp, which saves the records, and start loads the game anew on the same
    // record store.
    Phone.stop();
    Phone.start();
    assertEquals(Arrays.toString(new byte[] {0, 16, 0, 1, 0}), Arrays.toString(options()));
    assertTrue("the backlight stays off", Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Integer.valueOf(0).equals(Phone.stub(LIGHTS, "lightLevel"));
      }
    }, 5000));
    Phone.choose(2);
    // The slider value 16, kept in options[1], is shown at level 2.
    assertEquals("the slider shows its level", 2, Phone.call("getSpriteLevel", Phone.call("indexOf", 16)));
    Phone.press(Phone.SOFT_RIGHT);
    // With the tutorial off, starting a game should show no pages, so resultShown stays false.
    Phone.choose(1);
    assertTrue(Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Phone.is("inGameplay");
      }
    }, 5000));
    Thread.sleep(500);
    assertFalse("no tutorial pages", Phone.is("resultShown"));
  }

  private static byte[] options() throws Exception {
    return (byte[]) Phone.get("options");
  }
}
