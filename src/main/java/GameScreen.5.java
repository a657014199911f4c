import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and shared. Sprites are addressed by index, and a reference may also carry
 * wrap flags in bits 24 to 27, which 0xf0ffffff masks off.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crc;
    private static int chunkLength;
    private static int chunkOffset;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static short[][] palettes;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[71256];
    private static int imageLength;
    private static int imageOffset;
    private static byte[] workBuffer = new byte[71256];
    private static int workLength;
    private static Image[] images = new Image[348];
    private static int imageCount;
    private static Font font = Font.getFont(64, 1, 8);
    private static int screenId = -1;
    private static int nextScreenId = -1;
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int lastKeys;
    private static int frameCount;
    private static int currentTime;
    private static int lastTime;
    private static int deltaTime;
    private static int pointerX;
    private static int pointerY;
    private static byte[] resourceData;
    private static byte[] textData;
    private static Hashtable resourceTable = null;
    private static DataInputStream input;
    private static boolean[] flags = new boolean[20];
    private static boolean groupsEnabled;
    private static int[] groupStack = new int[5];
    private static int groupDepth;
    private static String statusText;
    private static boolean navigationEnabled;
    private static KeyBinding[] keyBindings;
    private static int keyBindingCount;
    private static boolean wrapSelection;
    private static int leftReach;
    private static int rightReach;
    private static int downReach;
    private static int upReach;
    private static int heldKeys;
    private static int repeatCount;
    private static int repeatTime;
    private static boolean bindingTriggered;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static boolean focusActive;
    private static int selectedIndex;
    private static boolean transitioning;
    private static boolean horizontalEnabled;
    private static boolean verticalOnly;
    private static boolean layoutReady;
    private static boolean popupOpen;
    private static boolean allowDeselect;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollStep;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean scrolling;
    private static boolean dragging;
    private static int animationStart;
    private static int animationDuration;

    // Returns the candidate if it lies in the direction of movement and is nearer than the current best.
    private static int chooseNearer(int dx, int dy, int fromX, int fromY, int fromWidth, int fromHeight, int x, int y,
            int width, int height, int candidate, int best) {
        // A candidate must reach past the source rectangle's edge in the direction of movement.
        // For example, moving right, its right edge must exceed the source's right edge. Disabled
        // elements are never chosen.
        if (dx > 0 && x + width <= fromX + fromWidth || dx < 0 && x >= fromX || dy > 0 && y + height <= fromY + fromHeight
                || dy < 0 && y >= fromY || !sprites[candidate & 0xf0ffffff].enabled) {
            return best;
        }
        if (best == -1) {
            return candidate;
        }
        // Distances are measured from the current selection, not from the rectangle passed in.
        int selected = selectedIndex;
        int selX = getLayoutX(selected);
        int selY = getLayoutY(selected);
        int selWidth = sprites[selected & 0xf0ffffff].width;
        int selHeight = sprites[selected & 0xf0ffffff].height;
        int candX = getLayoutX(candidate);
        int candY = getLayoutY(candidate);
        int candWidth = sprites[candidate & 0xf0ffffff].width;
        int candHeight = sprites[candidate & 0xf0ffffff].height;
        int bestX = getLayoutX(best);
        int bestY = getLayoutY(best);
        int bestWidth = sprites[best & 0xf0ffffff].width;
        int bestHeight = sprites[best & 0xf0ffffff].height;
        // In vertical-only mode every x becomes 0 and every width 1, so only vertical position
        // decides.
        if (verticalOnly) {
            selX = 0;
            candX = 0;
            bestX = 0;
            selWidth = 1;
            candWidth = 1;
            bestWidth = 1;
        }
        // When dx and dy are both nonzero, neither comparison runs, so the first candidate that
        // passed the filter stays best.
        boolean closer = dy == 0
                ? compareOverlap(selX, selWidth, candX, candWidth, bestX, bestWidth, 0, selY, selHeight, candY,
                        candHeight, bestY, bestHeight) == -1
                : dx == 0 && compareOverlap(selY, selHeight, candY, candHeight, bestY, bestHeight, 0, selX, selWidth,
                        candX, candWidth, bestX, bestWidth) == -1;
        if (closer) {
            return candidate;
        }
        return best;
    }

    private static void handleKeyRepeat() {
        // Repeats continue only while the originally held keys stay down. Releasing them clears
        // heldKeys.
        if (!isKeyHeld(heldKeys)) {
            heldKeys = 0;
            return;
        }
        int elapsed;
        // First repeat after 400, then every 100
        while ((elapsed = currentTime - repeatTime) > 400 && repeatCount < 1 || elapsed > 100 && repeatCount >= 1) {
            handleNavigation(heldKeys);
            if (repeatCount < 1) {
                repeatTime += 400;
            } else {
                repeatTime += 100;
            }
            repeatCount++;
        }
    }

    private static void handleNavigation(int keys) {
        if (!transitioning && spriteCount > 0) {
            boolean triggered = false;
            // Every matching binding fires, not just the first. Any match ends the press here, so
            // bound keys never move the selection.
            for (int i = 0; i < keyBindingCount; i++) {
                if (matchesKey(keys, keyBindings[i].keyMask)) {
                    performAction(indexOf(keyBindings[i].targetId), keyBindings[i].action, 0);
                    triggered = true;
                }
            }
            if (triggered) {
                bindingTriggered = true;
                invalidate();
                return;
            }
            if (!navigationEnabled) {
                return;
            }
            // This is captured before focus is forced on below. A press that only sets up focus or
            // a default selection therefore does not also move it.
            boolean hasSelection = selectedIndex != -1;
            if (focusActive && selectedIndex == -1) {
                select(0);
            }
            if (!focusActive) {
                setFocusActive(true);
                if (selectedIndex == -1) {
                    focusDefault(0);
                }
            }
            boolean handled = false;
            if (hasSelection) {
                if (matchesKey(keys, 262152)) {
                    performAction(selectedIndex, 0, 0);
                    handled = true;
                } else if (selectedIndex != -1 && sprites[selectedIndex].type == 2) {
                    if (matchesKey(keys, 131076)) {
                        performAction(selectedIndex, 4, 0);
                        handled = true;
                    } else if (matchesKey(keys, 131078)) {
                        performAction(selectedIndex, 3, 0);
                        handled = true;
                    }
                }
                if (!handled) {
                    int dx = 0;
                    int dy = 0;
                    if (matchesKey(keys, 131076) && horizontalEnabled) {
                        dx--;
                    }
                    if (matchesKey(keys, 131078) && horizontalEnabled) {
                        dx++;
                    }
                    if (matchesKey(keys, 131072)) {
                        dy--;
                    }
                    if (matchesKey(keys, 131074)) {
                        dy++;
                    }
                    // Opposing keys pressed together cancel out, and nothing moves.
                    if (dx != 0 || dy != 0) {
                        int best = -1;
                        int currentId = selectedIndex == -1 ? -1 : sprites[selectedIndex].id;
                        // Group 0 is used when groups are off or the group stack is empty.
                        int group = groupsEnabled && groupDepth >= 0 ? groupStack[groupDepth] : 0;
                        int groupSize = getGroupSize(group);
                        int nextId;
                        // Step to the neighbouring member of the current group, wrapping around
                        findNext: {
                            // The sign of dx+dy sets the direction: right and down step forward
                            // through the group, left and up step back. A diagonal summing to zero
                            // finds no neighbour.
                            if (dx + dy > 0) {
                                for (int i = 0; i < groupSize - 1; i++) {
                                    if (currentId == getGroupMember(group, i)) {
                                        nextId = getGroupMember(group, i + 1);
                                        break findNext;
                                    }
                                }
                                if (currentId == getGroupMember(group, groupSize - 1)) {
                                    nextId = getGroupMember(group, 0);
                                } else if (currentId == 1003) {
                                    nextId = getGroupMember(group, 0);
                                } else {
                                    nextId = -1;
                                }
                            } else if (dx + dy < 0) {
                                for (int i = 1; i < groupSize; i++) {
                                    if (currentId == getGroupMember(group, i)) {
                                        nextId = getGroupMember(group, i - 1);
                                        break findNext;
                                    }
                                }
                                if (currentId == getGroupMember(group, 0)) {
                                    nextId = getGroupMember(group, groupSize - 1);
                                } else if (currentId == 1003) {
                                    nextId = getGroupMember(group, groupSize - 1);
                                } else {
                                    nextId = -1;
                                }
                            } else {
                                nextId = -1;
                            }
                        }
                        // A group neighbour takes precedence. The spatial search below runs only
                        // when the current element has no group neighbour.
                        if (nextId != -1) {
                            selectById(nextId);
                            return;
                        }
                        int selX;
                        int selY;
                        int selWidth;
                        int selHeight;
                        if (selectedIndex != -1) {
                            selX = getLayoutX(selectedIndex);
                            selY = getLayoutY(selectedIndex);
                            selWidth = sprites[selectedIndex].width;
                            selHeight = sprites[selectedIndex].height;
                        } else {
                            selX = 0;
                            selY = 0;
                            selHeight = 1;
                            selWidth = 1;
                        }
                        // Measure how far the anchored content reaches beyond the view on each side
                        leftReach = 0;
                        rightReach = 0;
                        downReach = 0;
                        upReach = 0;
                        for (int i = 0; i < spriteCount; i++) {
                            if (sprites[i].anchored && sprites[i].enabled) {
                                int screenX = getScreenX(i);
                                int screenY = getScreenY(i);
                                int width = sprites[i].width;
                                if (screenY + sprites[i].height > minY && screenY < maxY) {
                                    if (screenX < viewX && screenX > minX) {
                                        int reach;
                                        if ((reach = screenX - minX) > leftReach) {
                                            leftReach = reach;
                                        }
                                    } else {
                                        int reach;
                                        if (screenX > viewX + viewWidth && screenX < maxX
                                                && (reach = maxX - screenX) > rightReach) {
                                            rightReach = reach;
                                        }
                                    }
                                }
                                if (screenX + width > minX && screenX < maxX) {
                                    if (screenY < viewY && screenY > minY) {
                                        int reach;
                                        if ((reach = screenY - minY) > upReach) {
                                            upReach = reach;
                                        }
                                    } else {
                                        int reach;
                                        if (screenY > viewY + viewHeight && screenY < maxY
                                                && (reach = maxY - screenY) > downReach) {
                                            downReach = reach;
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < spriteCount; i++) {
                            if (i != selectedIndex && sprites[i].selectable) {
                                int candX = getLayoutX(i);
                                int candY = getLayoutY(i);
                                int candWidth = sprites[i].width;
                                int candHeight = sprites[i].height;
                                if (verticalOnly) {
                                    best = chooseNearer(0, dy, 0, selY, 1, selHeight, 0, candY, 1, candHeight, i, best);
                                } else {
                                    best = chooseNearer(dx, dy, selX, selY, selWidth, selHeight, candX, candY,
                                            candWidth, candHeight, i, best);
                                }
                                // A wrapped candidate is the same index with a flag bit set.
                                // chooseNearer and the final select strip the flag, so the real
                                // element is the one selected.
                                if (wrapSelection) {
                                    // Also consider wrapped copies of the element beyond the content edges
                                    if (dy > 0) {
                                        candY = getLayoutY(i | 0x2000000);
                                        best = chooseNearer(dx, dy, selX, selY, selWidth, selHeight, candX, candY,
                                                candWidth, candHeight, i | 0x2000000, best);
                                    }
                                    if (dy < 0) {
                                        candY = getLayoutY(i | 0x1000000);
                                        best = chooseNearer(dx, dy, selX, selY, selWidth, selHeight, candX, candY,
                                                candWidth, candHeight, i | 0x1000000, best);
                                    }
                                    if (horizontalEnabled) {
                                        if (dx < 0) {
                                            best = chooseNearer(dx, dy, selX, selY, selWidth, selHeight,
                                                    getLayoutX(i | 0x4000000), candY, candWidth, candHeight,
                                                    i | 0x4000000, best);
                                        }
                                        if (dx > 0) {
                                            best = chooseNearer(dx, dy, selX, selY, selWidth, selHeight,
                                                    getLayoutX(i | 0x8000000), candY, candWidth, candHeight,
                                                    i | 0x8000000, best);
                                        }
                                    }
                                }
                            }
                        }
                        if (best != -1) {
                            select(best & 0xf0ffffff);
                        }
                    }
                }
            }
            return;
        }
    }

    // Eased interpolation from "from" to "to" over "duration"
    private static int ease(int from, int to, int time, int duration) {
        if (time < 0) {
            return from;
        }
        if (time > duration) {
            return to;
        }
        // Progress follows time*(2 - time/duration), so movement starts fast and slows near the
        // end. Example: duration 400, time 200 gives (200<<8)/400 = 128 and 200*(512-128)>>8 =
        // 300, which is 75% of the way, so 0 to 100 yields 75.
        int progress = time * (-(time << 8) / duration + 512) >> 8;
        int result;
        // Integer division can round past either end, so the result is clamped to the range
        // between from and to, in whichever order they come.
        if ((result = (from * (duration - progress) + to * progress) / duration) < (from < to ? from : to)) {
            result = from < to ? from : to;
        }
        if (result > (from > to ? from : to)) {
            result = from > to ? from : to;
        }
        return result;
    }

    private static int getSelectedId() {
        if (selectedIndex == -1) {
            return -1;
        }
        return sprites[selectedIndex].id;
    }

    /**
     * This is a linear scan that returns the first sprite with the id, or -1.
     */
    private static int indexOf(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void setVerticalOnly(boolean enabled) {
        // Vertical-only mode and horizontal movement are always set as opposites here.
        horizontalEnabled = !enabled;
        verticalOnly = enabled;
    }

    private static int getScrolledYById(int id) {
        int index;
        if ((index = indexOf(id)) != -1) {
            return getScrolledY(index);
        }
        return -1;
    }

    private static int getHeightById(int id) {
        int index;
        if ((index = indexOf(id)) != -1) {
            return sprites[index].height;
        }
        return -1;
    }

    // Moves the draw order entry at the given position to the end
    private static void sendToEnd(int position) {
        // For any in-range position, end becomes spriteCount, so the entries after position shift
        // down by one and the moved entry lands last.
        int entry = drawOrder[position];
        int end;
        for (end = position + 1; end < spriteCount; end++) {}
        for (int i = position; i < end - 1; i++) {
            drawOrder[i] = drawOrder[i + 1];
        }
        drawOrder[end - 1] = entry;
    }

    private static void addElement(Sprite element, int align, boolean anchored) {
        element.baseX = element.x;
        element.baseY = element.y;
        element.align = align;
        int alignment = element.align;
        int anchor = element.anchor;
        int alignX = 0;
        int alignY = 0;
        // Without anchor bit 0x10, align bit 8 gives a full-size shift and bit 1 a half-size one.
        // Bit 1 wins when both are set.
        if ((anchor & 0x10) == 0) {
            if ((alignment & 8) != 0) {
                alignX = 2;
            }
            if ((alignment & 1) != 0) {
                alignX = 1;
            }
            // Anchor bit 8 negates the shift. With anchor 8 alone, x is measured from the right
            // edge. Example: baseX 10, width 40, align 8 gives x 50 and screen x 190, so the right
            // edge lands at 230, 10 from the edge.
            if ((anchor & 8) != 0) {
                alignX = -alignX;
            }
        } else {
            // With anchor bit 0x10 the element is centred, so the correction is only half a size
            // either way.
            if ((alignment & 4) != 0) {
                alignX = 1;
            }
            if ((alignment & 8) != 0) {
                alignX = -1;
            }
        }
        // The vertical rules mirror the horizontal ones: align 0x20 is full-size, align 2 is
        // half-size, and anchor bit 2 negates.
        if ((anchor & 0x20) == 0) {
            if ((alignment & 0x20) != 0) {
                alignY = 2;
            }
            if ((alignment & 2) != 0) {
                alignY = 1;
            }
            if ((anchor & 2) != 0) {
                alignY = -alignY;
            }
        } else {
            if ((alignment & 0x10) != 0) {
                alignY = 1;
            }
            if ((alignment & 0x20) != 0) {
                alignY = -1;
            }
        }
        // The shift equals alignX * size / 2. Example: with width 40, alignX 2 moves x by 40 and
        // alignX 1 by 20.
        element.x = element.baseX - (alignX * element.width >> 1);
        element.y = element.baseY - (alignY * element.height >> 1);
        // The element is copied into a fresh Sprite with its own copy of data, so the caller's
        // object and array are not kept.
        sprites[spriteCount] = new Sprite();
        sprites[spriteCount].cache = new int[12];
        for (int i = 0; i < 12; i++) {
            sprites[spriteCount].cache[i] = Integer.MIN_VALUE;
        }
        Sprite copy = sprites[spriteCount];
        copy.type = element.type;
        copy.id = element.id;
        copy.slot = element.slot;
        copy.anchor = element.anchor;
        copy.align = element.align;
        copy.x = element.x;
        copy.y = element.y;
        copy.width = element.width;
        copy.height = element.height;
        copy.text = element.text;
        copy.style = element.style;
        copy.toggled = element.toggled;
        copy.pressed = element.pressed;
        if (element.data == null) {
            copy.data = null;
        } else {
            copy.data = new int[element.data.length];
            for (int i = 0; i < element.data.length; i++) {
                copy.data[i] = element.data[i];
            }
        }
        // The stored slot is always the sprite's own index, whatever the element carried.
        sprites[spriteCount].slot = spriteCount;
        sprites[spriteCount].link = -1;
        sprites[spriteCount].selectable = true;
        sprites[spriteCount].enabled = true;
        sprites[spriteCount].active = true;
        sprites[spriteCount].frame = 0;
        sprites[spriteCount].dirty = false;
        // The new index sits first in drawOrder while event 6 is sent, then sendToEnd(0) moves it
        // last. drawOrder needs room for spriteCount+1 entries.
        for (int i = spriteCount - 1; i >= 0; i--) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = spriteCount;
        sprites[spriteCount].anchored = anchored;
        // Only unanchored elements widen the content bounds. Anchored ones never affect
        // minX..maxY.
        if (!anchored) {
            // Grow the scrollable content bounds
            int left = getScreenX(spriteCount);
            int top = getScreenY(spriteCount);
            int right = left + element.width;
            int bottom = top + element.height;
            if (left < minX) {
                minX = left;
            }
            if (top < minY) {
                minY = top;
            }
            if (right > maxX) {
                maxX = right;
            }
            if (bottom > maxY) {
                maxY = bottom;
            }
        }
        // spriteCount is raised before event 6, so the handler already counts the new element.
        int index = ++spriteCount - 1;
        sendEvent(index, 6, false);
        sendToEnd(0);
    }

    private static void clearElements() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite;
            if ((sprite = sprites[i]).data != null) {
                sprite.data = null;
            }
            sprite.text = null;
            sprite.cache = null;
            sprites[i] = null;
        }
        spriteCount = 0;
        selectedIndex = -1;
        layoutReady = false;
        allowDeselect = true;
        if (transitioning) {
            for (int i = 0; i < spriteCount; i++) {
                sendEvent(i, 6, false);
            }
        }
        transitioning = false;
        navigationEnabled = false;
        for (int i = 0; i < keyBindingCount; i++) {
            keyBindings[i] = null;
        }
        keyBindingCount = 0;
        setVerticalOnly(false);
        animationStart = 0;
        animationDuration = 400;
        wrapSelection = false;
        dragging = false;
        setViewport(0, 0, 240, 320);
        scrollStep = 0;
        scrollTargetY = 0;
        scrollTargetX = 0;
        scrollY = 0;
        scrollX = 0;
        scrolling = false;
        popupOpen = false;
        heldKeys = 0;
        horizontalEnabled = true;
        // The bounds start at the opposite extremes, so the first unanchored element sets them
        // exactly.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
    }

    private static void addLabel(int id, String text, int anchor, int align, int x, int y, int width, int height) {
        Sprite element = new Sprite();
        element.type = 0;
        element.id = id;
        element.x = x;
        element.y = y;
        element.width = width;
        element.height = height;
        element.text = text;
        element.style = 1;
        element.anchor = anchor;
        element.data = null;
        element.toggled = false;
        element.pressed = false;
        addElement(element, align, false);
    }

    private static int getScreenX(int ref) {
        int span = maxX - minX;
        int offset = 0;
        // Flags 0x4000000 and 0x8000000 shift x left or right by four times the content width.
        // 0xf0ffffff recovers the index.
        if ((ref & 0x4000000) != 0) {
            offset = -span << 2;
        }
        if ((ref & 0x8000000) != 0) {
            offset = span << 2;
        }
        int index = ref & 0xf0ffffff;
        int width = sprites[index].width;
        // With anchor bit 4, x counts from the left edge. With bit 0x10, the element is centred on
        // 120. Otherwise x is the distance from the right edge at 240 to the element's left edge.
        if ((sprites[index].anchor & 4) != 0) {
            return sprites[index].x + offset;
        }
        if ((sprites[index].anchor & 0x10) != 0) {
            return 120 + sprites[index].x - (width >> 1) + offset;
        }
        return 240 - sprites[index].x + offset;
    }

    private static int getScreenY(int ref) {
        int span = maxY - minY;
        int offset = 0;
        // Flags 0x1000000 and 0x2000000 shift y up or down by four times the content height.
        if ((ref & 0x1000000) != 0) {
            offset = -span << 2;
        }
        if ((ref & 0x2000000) != 0) {
            offset = span << 2;
        }
        int index = ref & 0xf0ffffff;
        int height = sprites[index].height;
        // The same rules apply on y: bit 1 counts from the top, bit 0x20 centres on 160, and
        // otherwise y is measured up from 320.
        if ((sprites[index].anchor & 1) != 0) {
            return sprites[index].y + offset;
        }
        if ((sprites[index].anchor & 0x20) != 0) {
            return 160 + sprites[index].y - (height >> 1) + offset;
        }
        return 320 - sprites[index].y + offset;
    }

    private static int getScrolledX(int ref) {
        int index = ref & 0xf0ffffff;
        // Anchored elements ignore scrolling. Any wrap flags on ref are dropped here.
        if (!sprites[index].anchored) {
            return getScreenX(index) + getScrollOffsetX();
        }
        return getScreenX(index);
    }

    private static int getScrolledY(int ref) {
        int index = ref & 0xf0ffffff;
        if (!sprites[index].anchored) {
            return getScreenY(index) + getScrollOffsetY();
        }
        return getScreenY(index);
    }

    private static void selectById(int id) {
        if (id == -1) {
            select(-1);
        }
        int index;
        if ((index = indexOf(id)) != -1) {
            select(index);
        }
    }

    private static void select(int index) {
        // Clearing the selection is refused unless allowDeselect is set, and elements that are not
        // selectable are ignored.
        if (index == -1 && !allowDeselect) {
            return;
        }
        if (index != -1 && !sprites[index].selectable) {
            return;
        }
        if (selectedIndex != index) {
            int previous = selectedIndex;
            selectedIndex = index;
            // Event 5 goes to the previous index, even when it is -1, before event 4 goes to the
            // new one.
            sendEvent(previous, 5, false);
            sendEvent(selectedIndex, 4, false);
        }
        // The selected element moves to the end of drawOrder even when it was already selected.
        if (index != -1) {
            for (int i = 0; i < spriteCount; i++) {
                if (drawOrder[i] == index) {
                    sendToEnd(i);
                    return;
                }
            }
        }
    }
}
