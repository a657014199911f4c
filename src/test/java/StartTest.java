import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** The game starts with the loading text and the intro, then shows the main menu. */
public class StartTest {
  @Test
  public void startShowsLoadingIntroAndMainMenu() throws Exception {
    Phone.boot();
    assertTrue("the loading screen counted its time", Phone.getInt("loadingElapsed") > 0);
    // This is label 21 of the /l texts.
    assertEquals("Please wait", ((String[]) Phone.get("labels"))[21]);
    assertTrue("the intro showed", Phone.introSeen);
    assertFalse(Phone.is("overlayShown"));
    assertEquals(0, Phone.screen());
    // These are screen 0's item ids, in MakeData.menus order.
    assertEquals(Arrays.asList(1, 14, 6, 2, 4, 13, 18, 3), Phone.ids());
    assertEquals(1, Phone.selectedId());
  }
}
