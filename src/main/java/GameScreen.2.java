import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] pixelBuffer;
  private static int bitBuffer;
  private static int bitCount;
  private static byte[] pngPaletteTag = "PLTE".getBytes();
  private static byte[] pngTransparencyTag = "tRNS".getBytes();
  private static byte[] pngEndTag = "IEND".getBytes();
  private static byte[] pngDataTag = "IDAT".getBytes();
  private static short[][] glyphRows;
  private static byte[] slidingWindow = new byte[4096];
  private static byte[] compressedData = new byte[71256];
  private static byte[] decodedData = new byte[71256];
  private static int decodedLength;
  private static Image[] images = new Image[348];
  private static Font smallFont = Font.getFont(64, 1, 8);
  private static Font boldFont = Font.getFont(64, 1, 0);
  private static Font largeFont = Font.getFont(64, 0, 16);
  private static Font menuFont = Font.getFont(0, 0, 8);
  private static int cachedFontId = -1;
  private static int cachedFontFrame = -1;
  private static Graphics cachedGraphics = null;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int cameraX2;  // frame counter
  private static int frameTime;
  private static int accumulatedTime2;
  private static int frameDelta;
  private static boolean atEdge;  // blink phase, toggled every 300 ms
  private static int lastBlinkTime;
  private static boolean gameOver2;
  private static int currentTime;
  private static int prevFrameTime;
  private static int frameTick;
  private static int averageDelta;
  private static int cameraX3;  // time base subtracted from the system clock
  private static int[] frameTimes = new int[4];
  private static byte[] flags;
  private static byte[] dataTable;
  private static short[] glyphIndexTable;
  private static int[] intTable;
  private static boolean initialized;
  private static boolean started;
  private static int loadStep;
  private static Hashtable recordCache = null;
  private static DataInputStream dataStream;
  private static boolean lightsEnabled = true;
  private static long lastSaveTime = 0L;
  private static String[] labels = new String[66];
  private static int[] animValues = new int[20];
  private static boolean[] keyDown = new boolean[80];
  private static boolean[] asmKeyFlag = new boolean[20];
  private static int keyQueueLength = 0;
  private static boolean keyEventPending;
  private static Graphics graphics;
  private static boolean gameStarted;
  private static boolean inGame;
  private static boolean soundEnabled;
  public static boolean canvasReady;
  private static boolean fullRepaint;
  private static GameScreen instance;
  private static int lastKeyEventTime;
  private static Object keyLock = new Object();
  private static boolean continueRequested;
  private static boolean overlayShown;
  private static boolean overlayLocked;
  private static boolean overlayDismissable;
  private static boolean menuOpen;
  private static int[] menuIds = new int[5];
  private static int menuDepth;
  private static int menuScroll;
  private static boolean controlsEnabled;
  private static int menuTop;
  private static int menuBottom;
  private static int lastKey;
  private static int keyRepeatCount;
  private static int lastKeyTime;
  private static boolean handledKey;
  private static boolean handledSecond;
  private static int scoreValue;
  private static int itemCount;
  private static Entity[] sprites;
  private static int activeSprite;
  private static boolean dirty;
  private static boolean inputBlocked;
  private static int selectedLevel;
  private static int keyMask;
  private static String playerName;
  private static String enteredName;
  private static boolean editingName;
  private static int maxTextLength;
  private static int lastCharIndex;
  private static int lastCharTime;
  private static int charCycle;
  private static byte[] charRanges;
  private static byte[] charTable;
  private static boolean dialogDone;
  private static int inputMode;
  private static int horizonOffset;
  private static int fallSpeed;
  private static int bounceSpeed;
  private static boolean resultShown;
  private static short resultType;
  private static boolean exitPromptShown;
  private static int currentScore;
  private static int targetScore;
  private static int distance;
  private static int actionTime;
  private static int combo;
  private static int bonusTimer2;
  private static boolean pauseMenuShown;

  /**
   * The anchor bits are the Graphics constants: VCENTER (2) lifts by half the size, BOTTOM (0x20)
   * by all of it, TOP or BASELINE by nothing. A 12 px font with VCENTER moves up 6.
   */
  private static int scaleForFlags(int anchor, int size) {
    if ((anchor & 2) != 0) {
      return size >> 1;
    }
    if ((anchor & 0x20) != 0) {
      return size;
    }
    return 0;
  }

  private static void drawText(int font, String text, int x, int y, int anchor) {
    if (text == null) {
      text = "";
    }
    // Ids 3 and above are bitmap fonts, which are anchored here by hand. Device fonts pass the
    // anchor straight to drawString.
    if ((font & 0x7f) >= 3) {
      x -= alignOffset(anchor, measureText(font, text));
      y -= scaleForFlags(anchor, getFontHeight(font));
    }
    Graphics target = graphics;
    int fontId = font & 0x7f;
    // The font is set again whenever the Graphics, the frame counter or the font id changes, so it
    // is reset at least once per frame.
    if (cachedGraphics != target || cachedFontFrame != cameraX2 || cachedFontId != fontId) {
      cachedGraphics = target;
      cachedFontFrame = cameraX2;
      cachedFontId = fontId;
      target.setFont(getFont(fontId));
    }
    if (fontId >= 3) {
      // bitmap font: draw each glyph frame and advance by its width
      for (int idx = 0; idx < text.length(); idx++) {
        int glyph = glyphIndex(fontId, text.charAt(idx));
        short frame;
        // Frame numbers are stored one higher, so 0 marks a glyph with no image. It still advances
        // x below.
        if ((frame = glyphIndexTable[818 + (glyphIndexTable[816 + (fontId - 3)] + glyph)]) > 0) {
          // Glyphs are drawn with anchor 20 (TOP | LEFT) after the per-glyph x and y offsets from
          // dataTable.
          drawTransformed(frame - 1, x + dataTable[258 + (glyphIndexTable[35 + (fontId - 3)] + glyph)],
              y + dataTable[516 + (glyphIndexTable[37 + (fontId - 3)] + glyph)], 20, 0);
        }
        x += dataTable[0 + (glyphIndexTable[33 + (fontId - 3)] + glyph)];
      }
      return;
    }
    graphics.drawString(text, x, y, anchor);
  }

  private static int measureText(int font, String text) {
    if ((font & 0x7f) >= 3) {
      int fontId = font & 0x7f;
      int width = 0;
      for (int idx = 0; idx < text.length(); idx++) {
        int glyph = glyphIndex(fontId, text.charAt(idx));
        width += dataTable[0 + (glyphIndexTable[33 + (fontId - 3)] + glyph)];
      }
      return width;
    }
    return getFont(font).stringWidth(text);
  }

  /**
   * Ids other than 0, 1, 2 and 16 give null here and -1 from getFontHeight.
   */
  private static Font getFont(int font) {
    switch (font & 0x7f) {
      case 0:
        return smallFont;
      case 1:
        return boldFont;
      case 2:
        return largeFont;
      case 16:
        return menuFont;
      default:
        return null;
    }
  }

  private static int getFontHeight(int font) {
    int fontId;
    if ((fontId = font & 0x7f) >= 3) {
      return dataTable[774 + (fontId - 3)];
    }
    switch (fontId) {
      case 0:
        return smallFont.getHeight();
      case 1:
        return boldFont.getHeight();
      case 2:
        return largeFont.getHeight();
      case 16:
        return menuFont.getHeight();
      default:
        return -1;
    }
  }

  private static void setClip(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
    applyClip();
  }

  private static void applyClip() {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private static void resetTimer() {
    cameraX2 = 0;
    frameTick = 0;
    frameDelta = 0;
    accumulatedTime2 = 0;
    gameOver2 = false;
    frameTime = (int) System.currentTimeMillis() - cameraX3;
    for (int i = 0; i < 4; i++) {
      frameTimes[i] = 0;
    }
    lastSaveTime = 0L;
    atEdge = true;
    lastBlinkTime = 0;
  }

  private static void updateTimer() {
    cameraX2++;
    prevFrameTime = frameTime;
    // currentTime is measured from cameraX3; timeDelta is the raw gap since the previous smoothed
    // frame time.
    int timeDelta = (currentTime = (int) System.currentTimeMillis() - cameraX3) - prevFrameTime;
    for (int i = 0; i < 3; i++) {
      frameTimes[i] = frameTimes[i + 1];
    }
    frameTimes[3] = currentTime;
    if (frameTick < 4) {
      frameTick++;
    }
    // frameTimes keeps the last four clock readings, oldest first. The average spans the readings
    // held so far: 0, 20, 40, 60 give (60 - 0) / 3 = 20.
    if (frameTick > 1) {
      averageDelta = (currentTime - frameTimes[4 - frameTick]) / (frameTick - 1);
    } else {
      averageDelta = 0;
    }
    // advance by the average frame length, then pull a quarter of the way towards the real clock
    frameDelta = frameTime;
    frameTime += averageDelta;
    // The second step closes a quarter of the gap to the clock. With frameTime 1000, average 20
    // and clock 1040: 1020, then 1020 + 5 = 1025, so frameDelta is 25.
    frameTime += (currentTime - frameTime) >> 2;
    frameDelta = frameTime - frameDelta;
    // a jump of more than a second (pause or clock change) counts as a short frame
    if (timeDelta < -1000 || timeDelta > 1000) {
      frameDelta = 10;
    }
    // Smoothing can step behind the previous frame time, and a negative delta must never reach the
    // game clock.
    if (frameDelta < 0) {
      frameDelta = 0;
    }
    if (inGame) {
      accumulatedTime2 += frameDelta;
    }
    if (frameTime - lastBlinkTime > 300) {
      atEdge = !atEdge;
      lastBlinkTime = frameTime;
    }
  }

  private static void saveOptions() {
    cacheResource("ropt", flags);
  }

  /**
   * Runs the per-frame clock update; both parameters go unread. ticks scales the frame length so
   * 1000 ms gives 2048 and 500 ms gives 1024.
   */
  private static void stepPhysics(int gameState, int value) {
    if (!initialized) {
      return;
    }
    updateTimer();
    int ticks = (frameDelta << 11) / 1000;
    if ((bonusTimer2 += fixedMul(-horizonOffset, ticks)) < fallSpeed) {
      bonusTimer2 = fallSpeed;
    }
    if ((combo += fixedMul(bonusTimer2, ticks)) < 0) {
      bonusTimer2 = bounceSpeed;
      combo = 0;
    }
    // A clock that has stepped backwards puts actionTime 1000 ms in the past, so the 100 ms check
    // below fires at once.
    if (actionTime > frameTime) {
      actionTime = frameTime - 1000;
    }
    // every 100 ms: tick and add 100 to the distance
    if (frameTime - actionTime > 100) {
      waitForFrame();
      actionTime = frameTime;
      distance += 100;
    }
  }

  public final void hideNotify() {
    if (overlayShown && !overlayLocked) {
      // The overlay is closed by a synthetic key press. The table holds the shifted code, so 20 is
      // taken off before keyPressed adds it back.
      instance.keyPressed(glyphIndexTable[18] - 20);
    }
    canvasReady = true;
  }

  /**
   * Returning to the screen during play without a pause, exit or result screen opens the pause
   * menu. Key state is cleared either way, so keys held while hidden do not stick.
   */
  public final void showNotify() {
    if (started && gameStarted && (inGame || !gameStarted) && !pauseMenuShown && !resultShown) {
      clearKeyState();
      fullRepaint = true;
      pauseGame();
    }
    clearKeyState();
    fullRepaint = true;
    if (overlayShown && !overlayLocked) {
      instance.keyPressed(glyphIndexTable[18] - 20);
    }
    canvasReady = false;
  }

  /**
   * Only record 1 is read. A missing store or record gives null, and the store is closed even
   * after a failed read.
   */
  private static byte[] readRecord(String name) {
    RecordStore store = null;
    byte[] data = null;
    try {
      data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
    } catch (Exception e) {
    }
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    return data;
  }

  private static boolean writeRecord(String name, byte[] data) {
    RecordStore store = null;
    boolean success = true;
    try {
      store = RecordStore.openRecordStore(name, true);
      ByteArrayOutputStream stream;
      (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
      byte[] bytes = stream.toByteArray();
      // A fresh store has no records, so the first write adds one. Later writes overwrite record
      // 1.
      if (store.getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
    } catch (Exception e) {
      success = false;
    }
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    return success;
  }

  /**
   * Every record store the suite can list is deleted, each failure ignored, and the MIDlet is then
   * ended.
   */
  private static void deleteAllRecords() {
    String[] names = RecordStore.listRecordStores();
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        try {
          RecordStore.deleteRecordStore(names[i]);
        } catch (Exception e) {
        }
      }
    }
    destroyMidlet();
  }

  private static byte[] getResourceBytes(String key) {
    // The table is built once. Its entries come from the one "mrg_rms" record. If that record is
    // missing or bad, reading stops and the entries read so far stay cached, with no later retry.
    if (recordCache == null) {
      try {
        byte[] data = readRecord("mrg_rms");
        recordCache = new Hashtable();
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        int length;
        // entries: length, bytes, name; terminated by Integer.MAX_VALUE
        while ((length = stream.readInt()) != Integer.MAX_VALUE) {
          byte[] value = new byte[length];
          stream.read(value, 0, value.length);
          String name = stream.readUTF();
          recordCache.put(name, value);
        }
      } catch (Exception e) {
      }
    }
    return (byte[]) recordCache.get(key);
  }

  /**
   * Only the in-memory table changes here, and it must already exist, so getResourceBytes has to
   * run first.
   */
  private static boolean cacheResource(String key, byte[] data) {
    recordCache.put(key, data);
    return true;
  }

  private static void closeResourceStream() {
    if (dataStream != null) {
      try {
        dataStream.close();
      } catch (Exception e) {
      }
      dataStream = null;
    }
  }

  private static void openResource(String name, long offset) {
    try {
      stepPhysics(4, (int) offset);
      closeResourceStream();
      DataInputStream stream = new DataInputStream(instance.getClass()
          .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
      // skip may skip fewer bytes than asked, so it is repeated until the whole offset is
      // consumed.
      for (; offset > 0L; offset -= stream.skip(offset)) {
      }
      dataStream = stream;
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * read may return fewer bytes than asked, so reading repeats until length bytes are in the
   * buffer.
   */
  private static void readFully(int offset, int length, byte[] buffer) throws IOException {
    int read;
    for (; length > 0; length -= read) {
      read = dataStream.read(buffer, offset, length);
      offset += read;
    }
  }

  /**
   * On a failed read the array is still returned, zero-filled past whatever was read. The last
   * argument is not used.
   */
  private static byte[] readChunkBytes(int file, int offset, int length, byte[] unused) {
    byte[] data = new byte[length];
    try {
      openResource(new StringBuffer().append("b").append(file).toString(), (long) offset);
      readFully(0, length, data);
      closeResourceStream();
    } catch (Exception e) {
    }
    return data;
  }

  private static short[] readChunkShorts(int file, int offset, int length, short[] unused) {
    short[] values = new short[length >> 1];
    byte[] data = readChunkBytes(file, offset, length, (byte[]) null);
    for (int i = 0; i < length; i += 2) {
      // Bytes are paired big-endian: 0x01, 0x02 gives 258. length should be even.
      values[i >> 1] = (short) (((data[i] & 0xff) << 8) + (data[i + 1] & 0xff));
    }
    return values;
  }

  private static void updateLights() {
    // The backlight is on only while lightsEnabled is set and flags[0] is nonzero. Any exception
    // from the device call is ignored.
    boolean lightsOn = lightsEnabled && flags[0] != 0;
    try {
      DeviceControl.setLights(0, lightsOn ? 100 : 0);
      return;
    } catch (Exception e) {
      return;
    }
  }

  private static void loadStrings(int index) {
    // All 66 labels are read together, so one loaded entry means the table is already loaded.
    if (labels[glyphIndexTable[index + 299]] != null) {
      return;
    }
    try {
      openResource("l", (long) intTable[0]);
      for (int i = 0; i < 66; i++) {
        labels[i] = dataStream.readUTF();
      }
      closeResourceStream();
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Only the first "%n" is replaced: ("%1 pts", "5", 1) gives "5 pts". Text without the token
   * comes back unchanged.
   */
  private static String replacePlaceholder(String text, String value, int number) {
    String token = new StringBuffer().append("%").append(number).toString();
    int pos;
    if ((pos = text.indexOf(token)) == -1) {
      return text;
    }
    return new StringBuffer().append(text.substring(0, pos)).append(value)
        .append(text.substring(pos + token.length(), text.length())).toString();
  }

  private static void clearKeyState() {
    keyQueueLength = 0;
    for (int i = 0; i < 80; i++) {
      keyDown[i] = false;
    }
  }

  /**
   * Codes are stored shifted by 20 so keyDown[0..79] covers codes -20 to 59. Anything outside is
   * dropped. The notify wakes any thread waiting on keyLock, even for dropped keys.
   */
  public final void keyPressed(int keyCode) {
    lastKeyEventTime = (int) System.currentTimeMillis();
    boolean tooHigh;
    boolean tooLow;
    synchronized (keyLock) {
      keyLock.notifyAll();
      tooHigh = keyCode + 20 >= 80;
      tooLow = keyCode < -20;
    }
    if (tooHigh | tooLow) {
      return;
    }
    keyEventPending = true;
    // The queue has 20 slots. Once 19 events are waiting, everything queued and every held key is
    // cleared before adding, so the index never passes 19.
    if (keyQueueLength >= 19) {
      clearKeyState();
    }
    keyCode += 20;
    animValues[keyQueueLength] = keyCode;
    asmKeyFlag[keyQueueLength] = true;
    keyQueueLength++;
  }

  /**
   * A release goes into the same queue as a press and is marked false, so presses and releases are
   * replayed in order.
   */
  public final void keyReleased(int keyCode) {
    if ((keyCode + 20 >= 80) | (keyCode < -20)) {
      return;
    }
    keyEventPending = true;
    if (keyQueueLength >= 19) {
      clearKeyState();
    }
    keyCode += 20;
    animValues[keyQueueLength] = keyCode;
    asmKeyFlag[keyQueueLength] = false;
    keyQueueLength++;
  }

  /**
   * Drains the queue once, turning presses and releases into keyDown changes and actions. The
   * queue is emptied at the end.
   */
  private static void processKeys() {
    for (int idx = 0; idx < keyQueueLength; idx++) {
      int key = animValues[idx];
      if (asmKeyFlag[idx]) {
        keyDown[key] = true;
        if (editingName) {
          if (matchesKey(key, 16)) {
            lastCharIndex = -1;
          } else {
            // With the shift of 20, keypad codes 48 to 57 land on 68 to 77, giving digits 0 to 9.
            int offset = key - 68;
            int digit = offset >= 0 && offset <= 9 ? offset : -1;
            if (digit != -1) {
              // In mode 1 the digit itself is appended. At maxTextLength the last character is
              // replaced, so the length never grows past the limit.
              if (inputMode == 1) {
                if (enteredName.length() == maxTextLength) {
                  enteredName = enteredName.substring(0, enteredName.length() - 1);
                }
                enteredName = new StringBuffer().append(enteredName).append(digit).toString();
              } else if (lastCharIndex == digit && frameTime - lastCharTime < 1000) {
                // same key pressed again quickly: cycle through its characters
                if (++charCycle == charRanges[digit + 1] - charRanges[digit]) {
                  charCycle = 0;
                }
                if (enteredName.length() > 0) {
                  enteredName = enteredName.substring(0, enteredName.length() - 1);
                }
                enteredName = new StringBuffer().append(enteredName)
                    .append((char) charTable[charRanges[digit] + charCycle]).toString();
              } else if (lastCharIndex != digit || frameTime - lastCharTime >= 1000) {
                charCycle = 0;
                if (enteredName.length() == maxTextLength) {
                  enteredName = enteredName.substring(0, enteredName.length() - 1);
                }
                enteredName = new StringBuffer().append(enteredName)
                    .append((char) charTable[charRanges[digit] + charCycle]).toString();
              }
              lastCharTime = frameTime;
              lastCharIndex = digit;
            } else if (matchesKey(key, 262162)) {
              dialogDone = true;
            } else if (matchesKey(key, 13)) {
              if (enteredName.length() > 0) {
                enteredName = enteredName.substring(0, enteredName.length() - 1);
                charCycle = 0;
                atEdge = true;
              }
              lastCharTime = frameTime;
              lastCharIndex = -1;
            }
          }
          // In mode 3 the first character is upper-cased as soon as it is entered.
          if (inputMode == 3 && enteredName.length() == 1) {
            enteredName = enteredName.toUpperCase();
          }
        } else {
          if (keyMask != 0) {
            boolean handled;
            if ((keyMask & 1) == 1) {
              if (matchesKey(key, 131086)) {
                moveSelection(4);
                handled = true;
              } else if (matchesKey(key, 131088)) {
                moveSelection(2);
                handled = true;
              } else {
                handled = false;
              }
            } else {
              handled = false;
            }
            // A key consumed by the keyMask bindings skips the rest of press handling.
            if (handled) {
              continue;
            }
          }
          handledKey = false;
          handledSecond = false;
          if (!inputBlocked) {
            lastKey = key;
            keyRepeatCount = 0;
            lastKeyTime = frameTime;
            handleKeys(key);
          }
          if (!handledKey || activeSprite == -1 && !handledSecond) {
            if (!inGame) {
              if (!continueRequested) {
                int menuId = menuOpen && menuDepth >= 0 ? menuIds[menuDepth] : 0;
                if (menuId == 10) {
                  if (matchesKey(key, 262152)) {
                    handleCommand(1004);
                  } else if (matchesKey(key, 13)) {
                    handleCommand(1008);
                  }
                }
                if (matchesKey(key, 13) && !overlayShown) {
                  if (menuId != 2 && menuId != 10) {
                    goBack();
                  } else if (!inGame && gameStarted) {
                    continueRequested = true;
                  }
                }
                if (!overlayLocked && overlayShown && overlayDismissable && matchesKey(key, 327704)) {
                  overlayShown = false;
                  closeOverlay();
                  clearKeyState();
                }
              }
            } else {
              if (!pauseMenuShown && !exitPromptShown && !resultShown) {
                if (matchesKey(key, 13) && !pauseMenuShown) {
                  pauseGame();
                }
                if (matchesKey(key, 131084) && !pauseMenuShown) {
                  addAimShot();
                }
              }
            }
          }
        }
      } else if (keyDown[key]) {
        keyDown[key] = false;
        if (!editingName) {
          handledKey = false;
          if (!inputBlocked && (!dirty && itemCount > 0)) {
            if (triggerBindings(key)) {
              handledKey = true;
            } else if (controlsEnabled && activeSprite != -1) {
              if (matchesKey(key, 262152)) {
                applyEffect(activeSprite, 0, 1);
              } else if (activeSprite != -1 && sprites[activeSprite].kind == 1) {
                if (matchesKey(key, 131076)) {
                  applyEffect(activeSprite, 1, 1);
                } else if (matchesKey(key, 131078)) {
                  applyEffect(activeSprite, 2, 1);
                }
              }
            }
          }
          if (!handledKey || activeSprite == -1) {
            if (!inGame) {
              int menuId = menuOpen && menuDepth >= 0 ? menuIds[menuDepth] : 0;
              if (matchesKey(key, 262152)) {
                if (menuId == 7) {
                  openScoreRequest();
                }
                if (menuId == 8) {
                  openHomepage();
                }
              }
            } else if (!pauseMenuShown && !exitPromptShown) {
              if (resultShown) {
                switch (resultType) {
                  case 1:
                    if (matchesKey(key, 262152)) {
                      showMessage();
                    }
                    break;
                  case 2:
                    // Either binding restarts after this result.
                    if (!matchesKey(key, 262152) && !matchesKey(key, 131084)) {
                      break;
                    }
                    resetGame();
                    submitScore();
                    break;
                  default:
                    break;
                }
              }
            } else if (matchesKey(key, 262152)) {
              if (currentScore == targetScore) {
                handleCommand(19);
              } else {
                handleCommand(1006);
              }
            } else if (matchesKey(key, 13)) {
              handleCommand(1004);
            }
          }
        }
      }
    }
    keyQueueLength = 0;
  }

  // key values of 65536 and above pack a count (high bits) and a table offset (low bits)
  private static boolean isAnyKeyDown(int key) {
    if (key < 65536) {
      if (key < 80) {
        return keyDown[key];
      }
    } else {
      // Table entries of 80 or more are skipped, like plain codes of 80 or more.
      for (int i = 0; i < key >> 16; i++) {
        short keyCode;
        if ((keyCode = glyphIndexTable[(key & 0xffff) + i]) < 80 && keyDown[keyCode]) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Below 65536 the binding is one key code. Otherwise 131086 = (2 << 16) + 14 checks
   * glyphIndexTable[14] and [15], and 262152 = (4 << 16) + 8 checks entries 8 to 11.
   */
  private static boolean matchesKey(int keyCode, int binding) {
    if (binding < 65536) {
      if (keyCode == binding) {
        return true;
      }
      return false;
    }
    for (int i = 0; i < binding >> 16; i++) {
      if (glyphIndexTable[(binding & 0xffff) + i] == keyCode) {
        return true;
      }
    }
    return false;
  }
}
