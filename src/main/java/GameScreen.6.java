import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intTable;

    private static int crc;

    private static int bufferLength;

    private static byte[] pngDataTag = "IDAT".getBytes();

    private static short[][] glyphRows;

    private static boolean dirty = false;

    private static byte[] imageBuffer = new byte[71256];

    private static boolean dirty2;

    private static int frameCounter;

    private static byte[] backBuffer = new byte[71256];

    private static int frameCount2;

    private static Font menuFont = Font.getFont(0, 0, 8);

    private static int pendingScreen = -1;

    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    private static int frameTime;

    private static int lastFrameTime;

    private static int accumulatedTime;

    private static boolean atEdge;

    private static int accumulatedTime2;

    private static int frameDelta;

    private static int lastDelta2;

    private static int lastBlinkTime;

    private static int currentTime;

    private static byte[] flags;

    private static short[] itemTable;

    private static int[] scratchInts;

    private static Hashtable recordCache = null;

    private static DataInputStream dataStream;

    private static long lastSaveTime = 0L;

    private static String[] labels = new String[66];

    private static int[] animValues = new int[20];

    private static boolean[] keyFlags = new boolean[20];

    private static boolean frameReady;

    private static Graphics graphics;

    private static boolean fullRedraw = false;

    private static ByteArrayOutputStream bytesOut;

    private static DataOutputStream dataOut;

    private static ByteArrayInputStream bytesIn;

    private static DataInputStream dataIn;

    private static boolean connected;

    private static boolean hasSelection;

    private static int[] buttonIds = new int[5];

    private static int selectedButton;

    private static String lastMessage;

    private static boolean eventHandled;

    private static boolean activated;

    private static int bonusTimer2;

    private static int levelWidth;

    private static int minY;

    private static int maxY;

    private static int itemCount;

    private static Sprite[] sprites;

    private static int[] drawOrder;

    private static int activeSprite;

    private static boolean locked;

    private static boolean clamped;

    private static boolean itemsDrawn;

    private static int animTick;

    private static int baseY;

    private static int rankX;

    private static int ammo;

    private static int menuOffset;

    private static int areaX2;

    private static int areaY2;

    private static int areaWidth;

    private static int areaHeight;

    private static int margin;

    private static int animDelay;

    private static int animFrame;

    private static int[] scoreValues;

    private static String[] scoreNames;

    private static int fineScroll;

    private static int lastPosition;

    private static int duration;

    private static int scrollBase;

    private static int lastDelta;

    private static int accumulated;

    private static short[] levelLimits = new short[300];

    private static int columnCount2;

    private static int combo;

    // Dispatches an input event to the item at the given index.
    private static void handleItemEvent(int index, int event, boolean keepValue) {
        if (!locked && index >= 0) {
            // A disabled item ignores every event except 7.
            if (!sprites[index].enabled && event != 7) {
                return;
            }
            eventHandled = true;
            if (event == 1) {
                activated = true;
            }
            sprites[index].lastEvent = event;
            sprites[index].lastEventTime = frameTime;
            // Event codes start at 1. A code of 0, or one above the length of eventTimes, throws
            // here.
            sprites[index].eventTimes[event - 1] = frameTime;
            switch (event) {
                case 1:
                    if ((sprites[index].flags & 1) != 0) {
                        int id = sprites[index].id;
                        int target = -1;
                        for (int j = 0; j < itemCount; j++) {
                            if (sprites[j].id == id) {
                                target = j;
                                break;
                            }
                        }
                        if (target < -1 || sprites[target].enabled) {
                            if (id == 268435456) {
                                beginTransition();
                                openScreen(11, 1);
                                endTransition();
                                break;
                            }
                            if (id == 268435457) {
                                beginTransition();
                                openScreen(12, 1);
                                endTransition();
                                break;
                            }
                            // There is no break after this id. It goes on to the slider snap and
                            // onItemSelected, and endTransition is not called for it here.
                            if (id == 268435458) {
                                beginTransition();
                                openScreen(10, 1);
                            }
                            if (!keepValue && sprites[target].type == 2) {
                                // Snap the slider value to its on-screen position
                                int range = sprites[target].slider[1] - sprites[target].slider[0];
                                int min = sprites[target].slider[0];
                                int offset;
                                int size;
                                if (sprites[target].slider[2] == 0) {
                                    offset = 0 - getScreenX(target);
                                    size = sprites[target].width;
                                } else {
                                    offset = 0 - getScreenY(target);
                                    size = sprites[target].height;
                                }
                                // Adding half the size rounds to the nearest level. For min 0,
                                // range 10, size 100 and offset 37: (370 + 50) / 100 = 4, so the
                                // level is 4.
                                setSpriteLevel(target, min + (offset * range + (size >> 1)) / size);
                            }
                            onItemSelected(id);
                        }
                        return;
                    }
                    break;
                case 6:
                    return;
                case 9:
                    setItemDisabled(sprites[index].id, false);
                    return;
                case 10:
                    setItemDisabled(sprites[index].id, true);
                    return;
                case 12:
                    {
                        int id = sprites[index].id;
                        switch (id) {
                            case 1009:
                                {
                                    int found;
                                    // combo becomes the slider's level plus one, or 1 if there is
                                    // no item with this id. It is drawn as combo + 1.
                                    combo = ((found = indexOfSprite(id)) != -1 ? getSpriteLevel(found) : 0) + 1;
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                default:
                    return;
            }
        }
    }

    private static void setItemDisabled(int paramInt, boolean paramBoolean) {
        int i;
        if ((i = indexOfSprite(paramInt)) != -1) {
            sprites[i].disabled = paramBoolean;
            // The slider value is recomputed only when the item is re-enabled. Disabling it leaves
            // the slider untouched.
            if (sprites[i].type == 2 && !paramBoolean) {
                int range = sprites[i].slider[1] - sprites[i].slider[0];
                int min = sprites[i].slider[0];
                int offset;
                int size;
                if (sprites[i].slider[2] == 0) {
                    offset = 0 - getScreenX(i);
                    size = sprites[i].width;
                } else {
                    offset = 0 - getScreenY(i);
                    size = sprites[i].height;
                }
                int level = min + (offset * range + (size >> 1)) / size;
                // The addition binds tighter than the shift, so (min + range * offset) is scaled
                // by 1024 before the division. The result is in 1/1024 units. For min 0, range 10,
                // offset 37 and size 100, it is 378880 / 100 = 3788.
                sprites[i].slider[4] = (min + range * offset << 10) / size;
                sprites[i].slider[5] = frameTime;
                setSpriteLevel(i, level);
            }
        }
    }

    private static void drawItems() {
        itemsDrawn = true;
        if (locked) {
            return;
        }
        int savedX = clipX;
        int savedY = clipY;
        int savedWidth = clipWidth;
        int savedHeight = clipHeight;
        // 0 = clip untouched, 1 = item area, 2 = full screen
        int clipMode = 0;
        // clipMode records which clip is currently set, so setClip runs only when an item needs a
        // different clip from the one before it.
        for (int n = 0; n < itemCount; n++) {
            int index = drawOrder[n];
            int id = sprites[index].id;
            int x = getScreenX(index);
            int y = getScreenY(index);
            int width = sprites[index].width;
            int height = sprites[index].height;
            if (sprites[index].visible) {
                if (!sprites[index].unclipped) {
                    if (clipMode != 1) {
                        clipMode = 1;
                        setClip(areaX2, areaY2, areaWidth, areaHeight);
                    }
                } else if (clipMode != 2) {
                    clipMode = 2;
                    setClip(0, 0, 240, 320);
                }
                switch (sprites[index].type) {
                    case 0:
                        {
                            String text = sprites[index].label;
                            boolean focused = activeSprite == index;
                            switch (id) {
                                case 15:
                                    {
                                        int fontHeight = getFontHeight(3);
                                        if (focused) {
                                            graphics.setColor(52224);
                                            drawText(3, text, 120, y, 17);
                                            graphics.setColor(0);
                                            graphics.drawRect(x, y, width, height);
                                        } else {
                                            graphics.setColor(0);
                                            drawText(3, text, 120, y, 17);
                                        }
                                        if (flags[3] == 0) {
                                            graphics.setColor(13421772);
                                            drawText(3, labels[24], 120, y + fontHeight + 2, 17);
                                            // This continue skips to the next item. All type 0
                                            // items end this way, so they never reach the type 2
                                            // drawing.
                                            continue;
                                        }
                                        graphics.setColor(13421772);
                                        drawText(3, labels[25], 120, y + fontHeight + 2, 17);
                                        continue;
                                    }
                                case 1009:
                                    {
                                        String levelText = formatText(labels[36], "" + (combo + 1), 1);
                                        if (focused) {
                                            graphics.setColor(52224);
                                            drawText(3, levelText, x, y, 20);
                                            graphics.setColor(0);
                                            graphics.drawRect(x, y, width, height);
                                        } else {
                                            graphics.setColor(0);
                                            drawText(3, levelText, x, y, 20);
                                        }
                                        getFontHeight(3);
                                        getFontHeight(3);
                                        int fontHeight = getFontHeight(3);
                                        int gap = fontHeight >> 2;
                                        drawValueBar(combo - 1, 6, x, y + height + gap, width, 16);
                                        continue;
                                    }
                                default:
                                    // Items of kind 4 are on/off toggles
                                    if (id < 1000 && itemTable[736 + (id << 2)] == 4) {
                                        getFontHeight(3);
                                        getFontHeight(3);
                                        int fontHeight = getFontHeight(3);
                                        int gap = fontHeight >> 2;
                                        if (focused) {
                                            graphics.setColor(52224);
                                            drawText(3, labels[itemTable[736 + ((id << 2) + 3)]], 120, y + gap, 17);
                                            graphics.setColor(0);
                                            graphics.drawRect(x, y, width, height);
                                        } else {
                                            graphics.setColor(0);
                                            drawText(3, labels[itemTable[736 + ((id << 2) + 3)]], 120, y + gap, 17);
                                        }
                                        if (flags[itemTable[736 + ((id << 2) + 1)]] == 1) {
                                            graphics.setColor(13421772);
                                            drawText(3, labels[9], 120, y + height - gap - fontHeight, 17);
                                            continue;
                                        }
                                        graphics.setColor(13421772);
                                        drawText(3, labels[10], 120, y + height - gap - fontHeight, 17);
                                        continue;
                                    }
                                    drawLabelBox(text, x, y, width, focused);
                                    continue;
                            }
                        }
                    case 2:
                        {
                            int sliderId = sprites[index].id;
                            int sliderX = getScreenX(index);
                            int sliderY = getScreenY(index);
                            int sliderWidth = sprites[index].width;
                            int sliderHeight = sprites[index].height;
                            int position = getSliderPosition(index);
                            int knob;
                            if (sprites[index].slider[2] == 0) {
                                // position is in 1/1024 units of the value range, and the final
                                // shift turns the result into pixels. For position 3788, width 100
                                // and range 10: 3788 * 100 / 10 = 37880, and 37880 >> 10 = 36.
                                knob = position * sliderWidth / (sprites[index].slider[1] - sprites[index].slider[0]) >> 10;
                            } else {
                                knob = position * sliderHeight / (sprites[index].slider[1] - sprites[index].slider[0]) >> 10;
                            }
                            // selectedId is 0 when there is no selection or no button is chosen.
                            int selectedId = hasSelection && selectedButton >= 0 ? buttonIds[selectedButton] : 0;
                            boolean highlighted = false;
                            if (selectedId == 9 && getFocusedItemId() == 1009) {
                                highlighted = true;
                            }
                            String sliderText = "";
                            if (sliderId == 1009) {
                                sliderText = formatText(labels[36], "" + (combo + 1), 1);
                            }
                            getFontHeight(3);
                            getFontHeight(3);
                            int fontHeight = getFontHeight(3);
                            if (highlighted) {
                                graphics.setColor(52224);
                                drawText(3, sliderText, 120, sliderY + (fontHeight >> 2), 17);
                                graphics.setColor(0);
                                // The box is widened by 21 pixels on each side to take in the end
                                // caps drawn below.
                                graphics.drawRect(sliderX - 21, sliderY, sliderWidth + 21 + 21, sliderHeight);
                            } else {
                                graphics.setColor(0);
                                drawText(3, sliderText, 120, sliderY + (fontHeight >> 2), 17);
                            }
                            // barOffset is negative, so the bar is drawn 15 + fontHeight pixels
                            // below sliderY, under the text.
                            int barOffset = -15 - fontHeight;
                            drawFrame(10, sliderX - 21, sliderY - barOffset, 4, 0);
                            // The track is tiled in 4-pixel steps between the left cap and the
                            // right cap.
                            for (int step = 21; step < sliderWidth + 21; step += 4) {
                                drawFrame(11, sliderX + step - 21, sliderY - barOffset, 4, 0);
                            }
                            drawFrame(12, sliderX + sliderWidth + 21, sliderY - barOffset, 8, 0);
                            drawFrame(13, sliderX + knob, sliderY - barOffset, 3, 0);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // The caller's clip is restored only if the loop changed it.
        if (clipMode != 0) {
            setClip(savedX, savedY, savedWidth, savedHeight);
        }
    }

    private static int findRankCurrent() {
        // The value is computed from the time elapsed since menuOffset and animDelay.
        return lerpValue(rankX, animTick, frameTime - menuOffset, animDelay);
    }

    private static int findRankAlt() {
        return lerpValue(ammo, baseY, frameTime - menuOffset, animDelay);
    }

    private static int clampX(int i) {
        // Without clamping, the argument is ignored and animTick is returned.
        if (!clamped) {
            return animTick;
        }
        int j = levelWidth - bonusTimer2 + 2 * margin;
        boolean b1 = (bonusTimer2 - margin + i > areaX2);
        boolean b2 = (levelWidth + margin + i < areaX2 + areaWidth);
        // j is the content width plus a margin on each side. When that fits inside the area, the
        // result moves the content back inside one pixel from the area edges. Otherwise a gap
        // opening on one side is closed by aligning that edge to the area.
        if (j < areaWidth) {
            if (b1 && !b2)
                i = areaX2 + areaWidth - margin - levelWidth - 1;
            if (!b1 && b2 || !b1)
                i = areaX2 + margin - bonusTimer2 + 1;
        } else {
            if (b1 && !b2)
                i = areaX2 + margin - bonusTimer2;
            if (!b1 && b2)
                i = areaX2 + areaWidth - margin - levelWidth;
        }
        return i;
    }

    private static int clampY(int i) {
        boolean b1 = (minY - margin + i > areaY2);
        boolean b2 = (maxY + margin + i < areaY2 + areaHeight);
        // This works like clampX, using the vertical extent from minY to maxY.
        if (maxY - minY + 2 * margin < areaHeight) {
            if (b1 && !b2)
                i = areaY2 + areaHeight - margin - maxY - 1;
            if (!b1 && b2 || !b1)
                i = areaY2 + margin - minY + 1;
        } else {
            if (b1 && !b2)
                i = areaY2 + margin - minY;
            if (!b1 && b2)
                i = areaY2 + areaHeight - margin - maxY;
        }
        return i;
    }

    // The area always spans the full screen width.
    private static void setViewport(int i, int j, int k, int m) {
        areaX2 = 0;
        areaY2 = j;
        areaWidth = 240;
        areaHeight = m;
    }

    private static void markItemDone(int id, boolean done) {
        int i;
        if ((i = indexOfSprite(id)) != -1) {
            sprites[i].unclipped = true;
        }
    }

    private static int findScoreSlot(int i, int j) {
        // Scores are reloaded when a different table is cached or none is loaded yet.
        if (animFrame != i || scoreValues == null)
            loadScores(i);
        for (int b = 0; b < 10; b++) {
            // The test is strict, like insertScore, so this returns the slot insertScore would
            // fill, or -1 if the score would not enter the table.
            if (j > scoreValues[b])
                return b;
        }
        return -1;
    }

    // Score table layout: [0..9] score, [10..19] rank, [20..29] unused, [30..39] time, [40..49] tie flag.
    private static int insertScore(int table, String name, int score, int level, int time, String extra) {
        if (animFrame != table || scoreValues == null)
            loadScores(table);
        int slot = -1;
        int i = 0;
        while (i < 10) {
            // The test is strict, so a score equal to an existing one goes below it. A score that
            // beats no row returns -1 and nothing is saved.
            if (score <= scoreValues[i]) {
                i++;
                continue;
            }
            // Rows from i to 8 move down one place, from the bottom up so nothing is overwritten
            // before it is copied, and row 9 drops out. All five int columns and both name columns
            // move together, so each row stays consistent.
            for (int n = 8; n >= i; n--) {
                for (int k = 0; k < 5; k++) {
                    scoreValues[n + 1 + k * 10] = scoreValues[n + k * 10];
                }
                for (int k = 0; k < 2; k++) {
                    scoreNames[n + 1 + k * 10] = scoreNames[n + k * 10];
                }
            }
            scoreValues[i] = score;
            // This rank is temporary; the loop below recomputes every rank.
            scoreValues[i + 10] = i;
            scoreValues[i + 20] = 0;
            // The time is stored in whole seconds since the epoch, so it fits in an int.
            scoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreValues[i + 40] = 0;
            scoreNames[i] = name;
            scoreNames[i + 10] = (extra == null) ? "" : extra;
            slot = i;
            break;
        }
        if (slot < 0)
            return -1;
        int rank = 1;
        int lastScore = -1;
        for (int j = 0; j < 10; j++) {
            // A row shares the previous row's rank only when its score equals the previous score
            // and its tie flag (column 40) is non-zero. Otherwise it gets its position plus one.
            // For example, scores 90, 50, 50 with the third row's flag set give ranks 1, 2, 2. A
            // freshly inserted row has flag 0, so it always ranks by position.
            if (scoreValues[j] == lastScore && scoreValues[j + 40] != 0) {
                scoreValues[j + 10] = rank;
            } else {
                scoreValues[j + 10] = j + 1;
                rank = j + 1;
                lastScore = scoreValues[j];
            }
        }
        saveScores();
        return slot;
    }

    private static boolean loadScores(int paramInt) {
        if (scoreValues == null) {
            scoreValues = new int[10 * 5];
            scoreNames = new String[10 * 2];
        }
        animFrame = paramInt;
        byte[] data;
        // Each table is stored under "420" followed by the table number, so table 1 uses "4201".
        if ((data = getResourceBytes("420" + animFrame)) != null) {
            try {
                bytesIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bytesIn);
                for (int b = 0; b < scoreValues.length; b++)
                    scoreValues[b] = dataIn.readInt();
                for (int b = 0; b < scoreNames.length; b++)
                    scoreNames[b] = dataIn.readUTF();
                bytesIn = null;
                dataIn = null;
            } catch (Exception exception) {}
            return true;
        }
        // If no stored record exists, the table is created empty and saved.
        resetScores(paramInt);
        return false;
    }

    private static boolean saveScores() {
        // A negative animFrame means no table is loaded, so there is nothing to save.
        if (animFrame < 0)
            return false;
        boolean saved = false;
        try {
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);
            for (int b1 = 0; b1 < scoreValues.length; b1++)
                dataOut.writeInt(scoreValues[b1]);
            for (int b2 = 0; b2 < scoreNames.length; b2++)
                dataOut.writeUTF(scoreNames[b2]);
            byte[] arrayOfByte = bytesOut.toByteArray();
            bytesOut = null;
            dataOut = null;
            saved = cacheResource("420" + animFrame, arrayOfByte);
        } catch (Exception exception) {}
        return saved;
    }

    private static void resetAllTables() {
        // resetScores changes animFrame, so the table number is saved here and restored
        // afterwards.
        int k = animFrame;
        for (int table = 0; table < 2; table++)
            resetScores(table);
        animFrame = k;
    }

    private static void resetScores(int k) {
        if (scoreValues == null) {
            scoreValues = new int[10 * 5];
            scoreNames = new String[10 * 2];
        }
        animFrame = k;
        for (int m = 0; m < 10; m++) {
            scoreValues[m + 10] = m + 1;
            // A score of -1 lets any non-negative score beat an empty slot, because the tests are
            // strict.
            scoreValues[m] = -1;
            scoreValues[m + 20] = 0;
            scoreNames[m] = "";
            scoreValues[m + 40] = 0;
            scoreValues[m + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[m + 10] = "";
        }
        saveScores();
    }

    private static String serializeScores(int k) {
        if (animFrame != k)
            loadScores(k);
        StringBuffer stringBuffer = new StringBuffer();
        for (int m = 0; m < 10; m++) {
            // Each row is written as '\024', rank, space, name, '\025', score, with no separator
            // between rows.
            stringBuffer.append('\024');
            stringBuffer.append(scoreValues[m + 10]);
            stringBuffer.append(' ');
            stringBuffer.append(scoreNames[m]);
            stringBuffer.append('\025');
            stringBuffer.append(scoreValues[m]);
        }
        return stringBuffer.toString();
    }

    private static int hashString(String paramString) {
        int j = 0;
        int k = 29917;
        for (int m = 0; m < paramString.length(); m++) {
            // '0' adds 1. The running value is reduced below 32768 before multiplying, and k also
            // stays below 32768, so the product stays under 2^30. For "12": j = 2, then k becomes
            // 21401 and j = 2 * 21401 + 3 = 42805.
            j = j % 32768 * k + paramString.charAt(m) - 48 + 1;
            k = k * 32749 % 32768;
        }
        return j;
    }

    // Rotates every character found in the alphabet by a fixed shift.
    private static String encodeText(String paramString, int key) {
        StringBuffer stringBuffer = new StringBuffer();
        String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()";
        for (int pos = 0; pos < paramString.length(); pos++) {
            char c = paramString.charAt(pos);
            int shift = 27;
            int m;
            if ((m = str.indexOf(c)) != -1) {
                int length = str.length();
                // The alphabet has 71 characters, so the shift is 27 % 70 + 1 = 28 places with
                // wrap-around. For example, '0' becomes 'S' and 'z' becomes 'I'. Characters
                // outside the alphabet pass through unchanged.
                if ((m += shift % (length - 1) + 1) >= length)
                    m -= length;
                c = str.charAt(m);
            }
            stringBuffer.append(c);
        }
        return stringBuffer.toString();
    }

    private static boolean isTimeUp() {
        // This returns true while frameTime is still before scrollBase + duration. For a start at
        // 1000 with duration 500, it is true until frameTime reaches 1500.
        if (scrollBase + duration > frameTime) {
            return true;
        }
        return false;
    }

    private static void startTimer(int paramInt1, int paramInt2) {
        // The scroll position at the start is kept in lastPosition.
        lastPosition = fineScroll;
        scrollBase = frameTime;
        lastDelta = paramInt2;
        duration = paramInt1;
        accumulated = 0;
    }

    private static void addElapsed(int paramInt) {
        accumulated += paramInt;
        lastDelta = 0;
    }

    private static void clampPosition() {
        if (fineScroll < 0) {
            fineScroll = 0;
            return;
        }
        // fineScroll is in 1/1024 units, so the last limit is scaled by 1024 to match. A limit of
        // 300 caps it at 307200. With no columns only the lower bound applies.
        if (columnCount2 > 0 && fineScroll > levelLimits[columnCount2 - 1] << 10)
            fineScroll = levelLimits[columnCount2 - 1] << 10;
    }
}
