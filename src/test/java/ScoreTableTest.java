/*
 * Checks the high-score tables, kept in the int array scoreValues and the string array scoreNames,
 * through the game's own methods called by reflection while the game thread is held. The indices
 * used for table 0 show the layout of row i: score at i, rank at 10 + i, time at 30 + i and tie
 * flag at 40 + i in the values; name at i and extra text at 10 + i in the names. Every insert
 * moves these together. The store cases end the game with destroyApp so it saves record 1 of
 * "mrg_rms", then read or overwrite that record and start again to see what is loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * The high-score tables (insertScore, findScoreSlot, resetScores, serializeScores) and the record
 * store "mrg_rms" that keeps them and the options across a restart.
 */
public class ScoreTableTest {
  @Test
  public void scoresStayInOrderAndEqualScoresGoBelow() throws Exception {
    bootPaused();
    // The first insert into an empty table takes row 0, since any score from 0 beats the -1 of an
    // empty row.
    assertEquals(0, insert(0, "A", 500, "a"));
    values()[30] = 12345; // A's time, which must move with A's row
    assertEquals("a higher score goes on top", 0, insert(0, "B", 900, ""));
    // B's 900 takes row 0 and A's 500 row 1, so C's equal 500 lands at row 2.
    assertEquals("an equal score goes below the first", 2, insert(0, "C", 500, ""));
    assertEquals("findScoreSlot agrees with insertScore", 3, Phone.call("findScoreSlot", 0, 500));
    assertEquals("0 beats an empty slot", 3, insert(0, "D", 0, ""));
    assertEquals("-1 beats nothing", -1, insert(0, "E", -1, ""));
    int[] v = values();
    String[] n = (String[]) Phone.get("scoreNames");
    assertArrayEquals(new int[] {900, 500, 500, 0, -1}, Arrays.copyOf(v, 5));
    assertEquals(Arrays.asList("B", "A", "C", "D", ""), Arrays.asList(n).subList(0, 5));
    assertEquals("the extra text moved with A", "a", n[11]);
    assertEquals("the time moved with A", 12345, v[31]);
    for (int i = 0; i < 10; i++) {
      assertEquals("untied rows rank by position", i + 1, v[10 + i]);
    }
    // 800 down to 300 adds six rows. The table is then full with ten rows and D's 0 last, so a 0
    // finds no slot while a 1 replaces D at row 9.
    for (int s = 800; s > 200; s -= 100) {
      insert(0, "F", s, "");
    }
    assertEquals(0, values()[9]);
    assertEquals("not above the last of a full table", -1, Phone.call("findScoreSlot", 0, 0));
    assertEquals(-1, insert(0, "G", 0, ""));
    assertEquals(9, insert(0, "H", 1, ""));
    assertEquals(1, values()[9]);
    assertEquals("H", ((String[]) Phone.get("scoreNames"))[9]);
  }

  @Test
  public void tiedRowsShareARankOnlyWithTheirFlag() throws Exception {
    bootPaused();
    for (int s : new int[] {900, 500, 500, 500, 300}) {
      insert(0, "P", s, "");
    }
    int[] v = values();
    v[42] = 1; // the second 500
    v[44] = 1; // 300 has the flag but not the score of the row above
    // Row 2 is flagged and ties the 500 above, so it shares rank 2. Row 3 has no flag and gets 4.
    // Row 4 has the flag but a lower score than row 3, so it gets 5.
    insert(0, "Q", 100, "");
    assertArrayEquals(new int[] {1, 2, 2, 4, 5, 6}, Arrays.copyOfRange(values(), 10, 16));
    // R's 950 goes on top and every row moves down one, flags included, so the shared rank becomes
    // 3 at rows 3 and 4.
    insert(0, "R", 950, "");
    assertArrayEquals("the flags moved down with their rows", new int[] {1, 2, 3, 3, 5, 6, 7},
        Arrays.copyOfRange(values(), 10, 17));
    String text = (String) Phone.call("serializeScores", 0);
    assertTrue(text, text.startsWith(row(1, "R", 950) + row(2, "P", 900) + row(3, "P", 500) + row(3, "P", 500) + row(5, "P", 500)));
    // Rows 7 to 9 are still empty, and the last one reads rank 10, no name and -1.
    assertTrue(text, text.endsWith(row(10, "", -1)));
  }

  @Test
  public void tablesAreSeparateAndResetEmptiesOne() throws Exception {
    bootPaused();
    insert(0, "ONE", 70, "");
    insert(1, "TWO", 80, "");
    // Table 1's insert leaves table 0's second row empty: the tables share no rows.
    assertTrue(((String) Phone.call("serializeScores", 0)).startsWith(row(1, "ONE", 70) + row(2, "", -1)));
    Phone.call("resetScores", 1);
    assertTrue(((String) Phone.call("serializeScores", 1)).startsWith(row(1, "", -1)));
    assertTrue("table 0 kept", ((String) Phone.call("serializeScores", 0)).startsWith(row(1, "ONE", 70)));
    Phone.call("resetScores", 0);
    // Reloading table 0 after its reset still gives ten empty rows ranked 1 to 10.
    Phone.call("loadScores", 0);
    int[] v = values();
    for (int i = 0; i < 10; i++) {
      assertEquals(-1, v[i]);
      assertEquals(i + 1, v[10 + i]);
    }
  }

  @Test
  public void aRestartReadsBackTheSavedStore() throws Exception {
    bootPaused();
    insert(0, "ANNA", 700, "");
    byte[] options = (byte[]) Phone.get("options");
    options[1] = 24;
    // The clone is taken after the write, so the expected copy holds 24 and does not follow later
    // writes by the game.
    options = options.clone();
    stop();
    Map<String, byte[]> saved = readStore();
    assertTrue(saved.keySet().toString(), saved.keySet().containsAll(Arrays.asList("ropt", "4200", "4201", "player")));
    assertArrayEquals(options, saved.get("ropt"));
    Phone.start();
    assertArrayEquals(options, (byte[]) Phone.get("options"));
    assertTrue(((String) Phone.call("serializeScores", 0)).startsWith(row(1, "ANNA", 700)));
  }

  @Test
  public void aDamagedStoreKeepsTheEntriesBeforeTheDamage() throws Exception {
    bootPaused();
    stop();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Entries are written as getResourceBytes reads them: length, bytes, then the key.
    entry(out, "player", utf("BEA"));
    entry(out, "4200", table(300, "BEA"));
    entry(out, "ropt", new byte[] {0, 40, 1}); // options must be 5 bytes
    // 40 bytes are announced but only 5 follow.
    out.writeInt(40); // an entry cut short
    out.write(new byte[5]);
    writeStore(bytes.toByteArray());
    Phone.start();
    // The name and the table before the damage are loaded, while the 3-byte options entry is
    // rejected. findScoreSlot(0, 299) = 1 shows the 300 in row 0.
    assertEquals("BEA", Phone.get("playerName"));
    assertArrayEquals("default options", new byte[] {1, 0, 0, 0, 0}, (byte[]) Phone.get("options"));
    assertEquals(1, Phone.call("findScoreSlot", 0, 299));
  }

  @Test
  public void anUnreadableStoreStartsAsTheFirstRun() throws Exception {
    bootPaused();
    stop();
    // The first entry announces 9 bytes but only 2 follow.
    writeStore(new byte[] {0, 0, 0, 9, 1, 2});
    Phone.start();
    assertArrayEquals("first-run options", new byte[] {1, 0, 0, 1, 1}, (byte[]) Phone.get("options"));
    assertEquals("", Phone.get("playerName"));
    // A score of 0 finding slot 0 shows that table 0 is empty.
    assertEquals(0, Phone.call("findScoreSlot", 0, 0));
  }
  /** A running game with its thread held and both tables empty; the phone boots only once. */
  private static void bootPaused() throws Exception {
    // Boots only when nothing runs or no tables are loaded, so the cases share one boot.
    if (!Phone.running() || Phone.get("scoreValues") == null) {
      Phone.boot();
    }
    Phone.field("appHidden").setBoolean(null, true);
    Thread.sleep(300);
    Phone.call("resetAllTables");
  }

  /** The phone ends the game, which saves the store (Phone.stop, without its wait). */
  private static void stop() throws Exception {
    // destroyApp(true) is called directly and returns without waiting for the game thread.
    org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
  }

  private static int[] values() throws Exception {
    return (int[]) Phone.get("scoreValues");
  }

  /** One row as serializeScores writes it. */
  private static String row(int rank, String name, int score) {
    return "\u0014" + rank + " " + name + "\u0015" + score;
  }

  private static int insert(int table, String name, int score, String extra) throws Exception {
    return (Integer) Phone.call("insertScore", table, name, score, 0, 0, extra);
  }

  private static byte[] utf(String s) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new DataOutputStream(bytes).writeUTF(s);
    return bytes.toByteArray();
  }

  private static byte[] table(int score, String name) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Fifty ints: the score in slot 0, -1 in slots 1 to 9, ranks 1 to 10 in slots 10 to 19, zeros
    // after. Then twenty UTF strings with the name first.
    for (int i = 0; i < 50; i++) {
      out.writeInt(i == 0 ? score : i < 10 ? -1 : i < 20 ? i - 9 : 0);
    }
    for (int i = 0; i < 20; i++) {
      out.writeUTF(i == 0 ? name : "");
    }
    return bytes.toByteArray();
  }

  private static void entry(DataOutputStream out, String key, byte[] data) throws Exception {
    out.writeInt(data.length);
    out.write(data);
    out.writeUTF(key);
  }

  private static void writeStore(byte[] data) throws Exception {
    RecordStore store = RecordStore.openRecordStore("mrg_rms", true);
    // setRecord replaces record 1, so the store must already hold it. Every caller runs stop
    // first, which saves it.
    store.setRecord(1, data, 0, data.length);
    store.closeRecordStore();
  }

  /** The entries of the saved store, read in the format getResourceBytes reads. */
  private static Map<String, byte[]> readStore() throws Exception {
    RecordStore store = RecordStore.openRecordStore("mrg_rms", false);
    assertEquals(1, store.getNumRecords());
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    Map<String, byte[]> entries = new HashMap<String, byte[]>();
    // Reads entries while more than four bytes remain; a length of Integer.MAX_VALUE ends the
    // list.
    for (int length; in.available() > 4 && (length = in.readInt()) != Integer.MAX_VALUE; ) {
      byte[] value = new byte[length];
      in.readFully(value);
      entries.put(in.readUTF(), value);
    }
    return entries;
  }
}
