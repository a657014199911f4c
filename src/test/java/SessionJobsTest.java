/*
 * Plays the game through Phone's key and menu helpers and checks the outcome in named fields and
 * in the cached record bytes. The first test runs a three-player round across a stop and restart.
 * The second empties the score table and then resets the whole game. The third exits, parses the
 * stored record by hand and starts again to see the same values read back. Each test begins with
 * Phone.boot().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Players taking turns, resetting scores and the game, and the state kept on exit. */
public class SessionJobsTest {
  /**
   * Ten -1 values, which is what ints gives for a table with no entries; since ints stops at ten,
   * the record must hold at least ten ints for a comparison with this to pass.
   */
  private static final int[] EMPTY = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

  @Test
  public void playersTakeTurnsAndARestartedRoundResumes() throws Exception {
    Phone.boot();
    Phone.choose(14);
    assertEquals(9, Phone.screen());
    assertEquals(Arrays.asList(1009, 1), Phone.ids());
    Phone.press(Phone.RIGHT);
    // lastPlayer counts from zero, so the value 2 is the third player.
    assertEquals("the slider says 3 players", 2, Phone.getInt("lastPlayer"));
    Phone.choose(1);
    // Key 2 pressed once enters the name A; keys 3 and 4 in the later turns give D and G.
    turn(30, "2");
    assertEquals(0, Phone.getInt("currentPlayer"));
    assertEquals("A", Phone.get("multiName0"));
    assertEquals(Arrays.asList(1006, 1004), Phone.ids());
    // Record 4201 is the players' table, with 30 first and then -1; the multiplayer turn leaves
    // the single-player table 4200 empty.
    assertArrayEquals(new int[] {30, -1}, Arrays.copyOf(ints("4201"), 2));
    assertArrayEquals(EMPTY, ints("4200"));

    Phone.stop();
    // The stop and start check that the round in progress is kept: item 14 now opens the saved
    // round instead of the player count screen 9.
    Phone.start();
    Phone.choose(14);
    assertTrue("the saved round opens on its list with Next player and Menu",
        Phone.waitFor(() -> Phone.ids().equals(Arrays.asList(1006, 1004)), 5000));
    Phone.press(Phone.FIRE);
    Thread.sleep(300);
    assertEquals("FIRE goes on to the next player", 1, Phone.getInt("currentPlayer"));
    turn(50, "3");
    assertEquals("D", Phone.get("multiName1"));
    assertEquals("A", Phone.get("multiName0"));
    // The players' table stays sorted high to low, so 50 goes in front of 30.
    assertArrayEquals(new int[] {50, 30, -1}, Arrays.copyOf(ints("4201"), 3));
    Phone.press(Phone.FIRE);
    Thread.sleep(300);
    turn(10, "4");
    assertTrue("after the last player the results show", Phone.waitFor(() -> Phone.screen() == 10, 3000));
    assertEquals(Arrays.asList(1004, 1008), Phone.ids());
    assertEquals(Arrays.asList("D", "A", "G"), Arrays.asList((String[]) Phone.get("scoreNames")).subList(0, 3));
  }

  @Test
  public void resetScoresEmptiesTableZeroAndResetGameClearsEverything() throws Exception {
    Phone.boot();
    Phone.play();
    turn(77, "2");
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.choose(14);
    Phone.choose(1);
    turn(30, "3");
    Phone.press(Phone.SOFT_RIGHT);
    Thread.sleep(300);
    assertEquals(0, Phone.screen());
    Phone.choose(2);
    assertEquals(Arrays.asList(0, 16, 17, 15, 5, 7, 10), Phone.ids());
    confirm(5, "Reset scores?");
    assertArrayEquals(EMPTY, ints("4200"));
    assertEquals("the players' table stays", 30, ints("4201")[0]);

    Phone.press(Phone.SOFT_RIGHT);
    Phone.play();
    turn(55, "4");
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.choose(2);
    // Items 17 and 15 switch the two options off, which tutorialAndPowerUps reads as 0, 0 below.
    Phone.choose(17);
    Phone.choose(15);
    assertArrayEquals(new byte[] {0, 0}, tutorialAndPowerUps());
    assertEquals(55, ints("4200")[0]);
    confirm(7, "Reset game?");
    assertArrayEquals(EMPTY, ints("4200"));
    assertArrayEquals(EMPTY, ints("4201"));
    // The first two ints of record multi are -1 when no round is saved.
    assertArrayEquals("no round in progress", new int[] {-1, -1}, Arrays.copyOf(ints("multi"), 2));
    assertArrayEquals("tutorial and power-ups on again", new byte[] {1, 1}, tutorialAndPowerUps());
  }

  @Test
  public void exitSavesTheStateThatTheNextStartReads() throws Exception {
    Phone.boot();
    Phone.play();
    turn(77, "2");
    Phone.press(Phone.UP, Phone.FIRE);
    Phone.choose(2);
    Phone.choose(17);
    Phone.choose(0);
    // Cloned so that the checks after the restart compare against the values from before exit, not
    // against the same array object.
    byte[] options = ((byte[]) Phone.get("options")).clone();
    assertArrayEquals(new byte[] {0, 0, 0, 1, 0}, options);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.choose(3);
    assertEquals("Exit?", Phone.get("dialogText"));
    Phone.press(Phone.UP, Phone.FIRE);
    // Exit counts as done once the bridge holds no MIDlet, or one of another class.
    assertTrue("the game exits", Phone.waitFor(() -> {
      Object midlet = MIDletBridge.getCurrentMIDlet();
      return midlet == null || !midlet.getClass().getName().equals("GameMidlet");
    }, 5000));
    RecordStore store = RecordStore.openRecordStore("mrg_rms", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    Map<String, byte[]> saved = new HashMap<String, byte[]>();
    // Record 1 of mrg_rms is a list of entries, each an int length, that many bytes and then a UTF
    // key; a length of zero or less ends the list.
    for (int n = in.readInt(); n > 0; n = in.readInt()) {
      byte[] bytes = new byte[n];
      in.readFully(bytes);
      saved.put(in.readUTF(), bytes);
    }
    assertArrayEquals(options, saved.get("ropt"));
    assertEquals(77, new DataInputStream(new ByteArrayInputStream(saved.get("4200"))).readInt());

    Phone.start();
    assertArrayEquals("options read back", options, (byte[]) Phone.get("options"));
    assertEquals(77, ((int[]) Phone.get("scoreValues"))[0]);
    assertEquals("A", ((String[]) Phone.get("scoreNames"))[0]);
    assertEquals("the name entered last is read back (record \"player\")", "A", Phone.get("playerName"));
  }

  /** Leaves the tutorial pages if any, sets the height reached, drops the ball and enters a name. */
  private static void turn(int score, String name) throws Exception {
    Phone.skipTutorial();
    Phone.finish(score, name);
  }

  /**
   * Opens item id, checks that the dialog asks question, answers with UP then FIRE, and gives the
   * game 300 ms to act.
   */
  private static void confirm(int id, String question) throws Exception {
    Phone.choose(id);
    assertEquals(question, Phone.get("dialogText"));
    Phone.press(Phone.UP, Phone.FIRE);
    Thread.sleep(300);
  }

  private static byte[] tutorialAndPowerUps() throws Exception {
    byte[] options = (byte[]) Phone.get("options");
    // Index 4 comes first and then 3, in the order the tests' messages name them: tutorial,
    // power-ups.
    return new byte[] {options[4], options[3]};
  }

  /** The first ten ints of a cached record: the scores of a table, or the saved round. */
  private static int[] ints(String key) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(
        (byte[]) ((Hashtable<?, ?>) Phone.get("recordCache")).get(key)));
    // available()/4 counts whole ints, so a record under 40 bytes yields a shorter array.
    int[] values = new int[Math.min(10, in.available() / 4)];
    for (int i = 0; i < values.length; i++) {
      values[i] = in.readInt();
    }
    return values;
  }
}
