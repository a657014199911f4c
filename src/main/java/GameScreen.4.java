import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable {
    private static int[] pngData;
    private static int pngOffset;
    private static int pngLength;
    private static boolean pngDecoded;
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static boolean pngHasAlpha = false;
    private static byte[] pngChunk = new byte[4096];
    private static byte[] pngBuffer = new byte[71256];
    private static int pngPos;
    private static boolean pngDone;
    private static int pngWidth;
    private static int pngHeight;
    private static byte[] inflateBuffer = new byte[71256];
    private static int[] inflateTable = new int[348];
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font largePlainFont = Font.getFont(64, 0, 16);
    private static int loadedImage = -1;
    private static int loadedGroup = -1;
    private static int keyCode;
    private static int keyRepeat;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static int frameTime;
    private static int lastFrameTime;
    private static int elapsedTime;
    private static int frameCounter;
    private static int idleTime;
    private static int[] clipRect = new int[4];
    private static byte[] options;
    private static byte[] progress;
    private static short[] menuData;
    private static Hashtable recordCache = null;
    private static DataInputStream dataStream;
    private static long lastSaveTime = 0L;
    private static String[] labels = new String[66];
    private static boolean recordsLoaded;
    private static boolean soundOn;
    private static ByteArrayOutputStream bytesOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream bytesIn;
    private static DataInputStream dataIn;
    private static boolean gameStarted;
    private static boolean inGameplay;
    private static boolean frameDone;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static boolean gameFinished;
    private static boolean suspended;
    private static boolean inDialog;
    private static boolean confirmPending;
    private static boolean initialized;
    private static int dialogItem;
    private static String dialogText;
    private static int[] screenStack = new int[5];
    private static int[] scrollStack = new int[5];
    private static int[] choices = new int[8];
    private static int stackTop;
    private static int selection;
    private static int choiceCount;
    private static int screenType;
    private static int scrollTop;
    private static int queuedScreen;
    private static int resumeScreen;
    private static int visibleRows;
    private static String screenText;
    private static String userId;
    private static boolean inputEnabled;
    private static Offsets[] bindings;
    private static int bindingCount;
    private static boolean flipEnabled;
    private static int leftGap;
    private static int rightGap;
    private static int bottomGap;
    private static int topGap;
    private static int spriteLimit;
    private static int spriteCursor;
    private static int itemCount;
    private static Sprite[] sprites;
    private static boolean focusInitialized;
    private static int activeSprite;
    private static int pendingSprite;
    private static int focusX;
    private static int focusY;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static boolean layoutDirty;
    private static int scrollOffset;
    private static int savedScroll;
    private static int bounceAccel;
    private static int minVelocityY;
    private static int bounceVelocity;
    private static int velocityY;
    private static int accelY;
    private static int ballX;
    private static int ballY;
    private static int ballWidth;
    private static int platformFlags;
    private static int currentPlatform;
    private static int platformWidth;
    private static int platformThickness;
    private static Platform[] platforms;
    private static Counters[] blocks;
    private static boolean menuFrozen;
    private static int nextScreen;
    private static int timeAccumulator;
    private static int suspendTime;
    private static short helpStep;
    private static boolean resumePending;
    private static int cameraBase;

    /**
     * Writes every cached record as an int length, the bytes, then the UTF key, and ends the list
     * with a zero length. Any I/O failure is swallowed, so nothing is saved and no error is
     * reported.
     */
    public static void saveRecords() {
        gameThread = null;
        saveOptions();
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            Enumeration enumeration = recordCache.keys();
            while (enumeration.hasMoreElements()) {
                String string = (String)enumeration.nextElement();
                byte[] byArray = (byte[])recordCache.get(string);
                dataOutputStream.writeInt(byArray.length);
                dataOutputStream.write(byArray, 0, byArray.length);
                dataOutputStream.writeUTF(string);
            }
            dataOutputStream.writeInt(0);
            saveRecordStore("mrg_rms", byteArrayOutputStream.toByteArray());
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void destroyMidlet() {
        GameMidlet gameMidlet = midlet;
        gameMidlet.destroyApp(false);
    }

    private static void openMenu() {
        inGameplay = false;
        showMenu();
    }

    private static void showMenu() {
        // While suspended, only resource set 1 is reloaded and the screen stack is left as it is.
        if (suspended) {
            loadSprite(1);
            loadStrings(1);
            return;
        }
        gameFinished = false;
        stackTop = -1;
        // A running game goes back to the remembered resume screen, used once and then cleared, or
        // else to screen 2.
        if (gameStarted) {
            if (resumeScreen != -1) {
                pushScreen(resumeScreen);
                resumeScreen = -1;
                return;
            }
            pushScreen(2);
            return;
        }
        loadSprite(2);
        loadStrings(2);
        if (!initialized && !initialized) {
            menuFrozen = false;
            startNewGame();
            loadPlayerName();
            blocks = new Counters[10];
            for (int n2 = 0; n2 < 10; n2++) {
                blocks[n2] = new Counters();
            }
            clearBullets();
            loadOptionFlags();
            helpStep = 0;
            boolean hasPlayer = getResourceBytes("player") != null;
            if (!hasPlayer) {
                savePlayerName();
                restartGame();
            }
            initLevel();
            initialized = true;
        }
        // Screen 0 is always the root. A queued screen is pushed on top of it once and then
        // cleared.
        pushScreen(0);
        if (queuedScreen != -1) {
            pushScreen(queuedScreen);
            queuedScreen = -1;
        }
    }

    private static boolean updateFrame() {
        // Records the suspend time only once per suspension, because confirmPending stays set. The
        // frame still counts as done.
        if (suspended) {
            if (!confirmPending && !inDialog) {
                suspendTime = frameTime;
                confirmPending = true;
            }
            frameDone = true;
            return true;
        }
        // Sends the leave event (1) to the top screen. This is the only path that returns false.
        if (gameFinished) {
            handleAction(initialized && stackTop >= 0 ? screenStack[stackTop] : 0, 1, 1);
            return false;
        }
        // This is the top screen, or 0 when the menus are not set up or the stack is empty.
        int n2 = initialized && stackTop >= 0 ? screenStack[stackTop] : 0;
        if (!inGameplay && gameStarted) {
            resumePending = true;
        }
        // Animate the bouncing ball on the title screen in fixed 34 ms steps
        if (ballX == platforms[currentPlatform].x && n2 == 0 && !inDialog && !gameStarted) {
            int step;
            // Scales elapsed ms by 2048/1000 and caps the result at 204. For example, 50 ms gives
            // 102 units, and anything from about 100 ms up gives 204, so a long stall runs at most
            // six 34-unit steps.
            if ((step = (elapsedTime << 11) / 1000) > 204) {
                step = 204;
            }
            if ((timeAccumulator += step) >= 34) {
                boolean landed = false;
                updateSprites(timeAccumulator);
                // The test is strict (>), so exactly 34 units stay in the accumulator for the next
                // frame. A landing also ends the loop and leaves the rest for later.
                while (timeAccumulator > 34 && !landed) {
                    // Velocity is clamped from below at minVelocityY. Only negative velocity can
                    // land, so negative means falling.
                    if ((velocityY += fixedMul(accelY, 34)) < minVelocityY) {
                        velocityY = minVelocityY;
                    }
                    ballY += fixedMul(velocityY, 34);
                    // Collision is tested only when no platform flags are set or one of the 0x3088
                    // bits is set.
                    if (platformFlags == 0 || (platformFlags & 0x3088) != 0) {
                        int platformX = platforms[currentPlatform].x;
                        // y grows upwards here: the platform spans from its top in camera space
                        // down by platformThickness.
                        int top = platforms[currentPlatform].y - cameraBase;
                        int bottom = top - platformThickness;
                        // Widens the platform by half the ball width on each side. With
                        // platformWidth 40 and ballWidth 10, it counts as a hit within 25 of
                        // platformX.
                        int left = platformX - (platformWidth >> 1) - (ballWidth >> 1);
                        int right = platformX + (platformWidth >> 1) + (ballWidth >> 1);
                        if (velocityY < 0 && ballX >= left && ballX <= right && ballY >= bottom && ballY <= top) {
                            // Snaps the ball to the top surface, launches it with bounceVelocity,
                            // and sets the acceleration to pull it back down.
                            ballY = top;
                            velocityY = bounceVelocity;
                            accelY = -bounceAccel;
                            landed = true;
                        } else {
                            landed = false;
                        }
                    }
                    timeAccumulator -= 34;
                }
            }
        }
        frameDone = true;
        return true;
    }

    /**
     * Events: 0 builds a screen on entry, 1 saves the selection when the screen is left, 2 lays
     * out a two-button confirmation, and 3 rebuilds after a dialog unless the menu is frozen.
     */
    private static void handleAction(int screen, int event, int item) {
        switch (event) {
            case 0: {
                setScrollOrigin(0, true);
                clearKeyState();
                resetLayout();
                buildScreen(screen);
                // Entering the root screen forwards once to nextScreen and then clears it.
                if (screen == 0 && nextScreen != 0) {
                    pushScreen(nextScreen);
                    nextScreen = 0;
                    return;
                }
                break;
            }
            case 1: {
                clearKeyState();
                setScrollValue(currentSelection());
                resetLayout();
                if (screen == 10) {
                    finishScreen(true);
                }
                return;
            }
            case 2: {
                setScrollValue(currentSelection());
                resetLayout();
                int fontHeight = getFontHeight(3);
                // Rows are at least 29 px high. With a 16 px font: rowHeight 29, the first button
                // at y 38 and the second at y 73.
                int rowHeight = fontHeight + 4 > 29 ? fontHeight + 4 : 29;
                int top = (fontHeight << 1) + 6;
                addButton(1000, labels[1], 17, 17, 0, top, 120, rowHeight);
                addButton(1001, labels[2], 17, 17, 0, top + (rowHeight + 6), 120, rowHeight);
                // Key 13 is bound to the second button, which also starts selected.
                addBinding(1001, 13, 0);
                layoutDirty = true;
                inputEnabled = true;
                flipEnabled = true;
                selectSprite(1001);
                return;
            }
            case 3: {
                resetLayout();
                if (!menuFrozen) {
                    buildScreen(screen);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns false when it has just opened a confirmation for the item, so the caller must not
     * act yet. It returns true when the action should run now, including while the dialog is
     * already open.
     */
    private static boolean openDialog(int item) {
        setClip(0, 0, 240, 320);
        // Each menu item is four shorts at 736 + item*4: action type, argument, visibility flag (2
        // is left out of lists) and label index.
        short s2 = menuData[736 + ((item << 2) + 1)];
        if (!inDialog && s2 == 1) {
            inDialog = true;
            dialogItem = item;
            savedScroll = scrollOffset;
            dialogText = replacePlaceholder(labels[3], labels[menuData[736 + ((item << 2) + 3)]], 1);
            handleAction(initialized && stackTop >= 0 ? screenStack[stackTop] : 0, 2, 0);
            return false;
        }
        return true;
    }

    private static void performAction(int item, int source) {
        short s2 = menuData[736 + (item << 2)];
        short s3 = menuData[736 + ((item << 2) + 1)];
        if (s2 == 1) {
            pushScreen(s3);
        }
        if (s2 == 4) {
            // Flips an option between 0 and 1, so option values must stay 0 or 1.
            options[s3] = (byte)(1 - options[s3]);
            saveOptions();
            if (s3 == 0) {
                updateLights();
            }
            applyOption(s3);
        }
        if (s2 == 5) {
            saveOptions();
            applyOption(s3);
        }
        if (s2 == 2 && openDialog(item)) {
            if (item == 8) {
                gameFinished = true;
            }
            if (item == 3) {
                destroyMidlet();
            }
            if (item == 10) {
                popScreen();
            }
            if (item == 11) {
                // dialogItem -1 means no action is waiting for confirmation. The pending action
                // runs while inDialog is still true, so openDialog lets it through instead of
                // asking again.
                if (dialogItem != -1) {
                    performAction(dialogItem, 1);
                    inDialog = false;
                    setScrollOrigin(savedScroll, false);
                } else {
                    inDialog = false;
                }
                handleAction(initialized && stackTop >= 0 ? screenStack[stackTop] : 0, 3, dialogItem);
            }
            if (item == 12) {
                inDialog = false;
                if (dialogItem != -1) {
                    setScrollOrigin(savedScroll, false);
                }
                handleAction(initialized && stackTop >= 0 ? screenStack[stackTop] : 0, 3, dialogItem);
            }
            if (item == 7) {
                deleteAllRecords();
            }
            if (item == 5) {
                resetAllTables();
            }
        }
        if (s2 == 3 && openDialog(item)) {
            if (item == 1) {
                gameFinished = true;
            }
            if (item == 9) {
                gameFinished = true;
                setGameOver();
            }
            if (item == 7) {
                restartGame();
            }
            if (item == 5) {
                resetScores(0);
            }
        }
    }

    /**
     * Screen records start at 666 + menuData[725 + screen]: the type word with bit 15 masked off,
     * a count at +2 and item ids from +3.
     */
    private static int getScreenType(int screen) {
        short entry = menuData[screen + 725];
        return (short)(menuData[666 + entry] & ~0x8000);
    }

    /**
     * Must skip the same entries as refreshScreen (id -1 or flag 2), or counts and indices fall
     * out of step.
     */
    private static int countChoices(int screen) {
        short entry = menuData[screen + 725];
        int n5 = 0;
        for (int i2 = 3; i2 < menuData[666 + (entry + 2)] + 3; ++i2) {
            short n6;
            if ((n6 = menuData[666 + (entry + i2)]) != -1 && menuData[736 + ((n6 << 2) + 2)] != 2) {
                ++n5;
            }
        }
        return n5;
    }

    private static int getChoiceAt(int screen, int index) {
        short entry = menuData[screen + 725];
        int n6 = 0;
        for (int i2 = 3; i2 < menuData[666 + (entry + 2)] + 3; ++i2) {
            short n7;
            if ((n7 = menuData[666 + (entry + i2)]) != -1 && menuData[736 + ((n7 << 2) + 2)] != 2) {
                if (n6 == index) {
                    return n7;
                }
                ++n6;
            }
        }
        return -1;
    }

    private static void refreshScreen() {
        int screen = screenStack[stackTop];
        short entry = menuData[screen + 725];
        screenType = (short)(menuData[666 + entry] & ~0x8000);
        choiceCount = 0;
        scrollTop = 0;
        setScrollOrigin(0, false);
        int rowHeight = getFontHeight(0);
        // Rows that fit between the header and footer fonts. With all fonts 16 px: (319 - 16 - 24
        // - 16) / 16 = 16.
        visibleRows = (319 - getFontHeight(3) - (24 + getFontHeight(1))) / rowHeight;
        // Keeps the selection inside the visible range scrollTop .. scrollTop + visibleRows - 1.
        if (scrollTop > selection) {
            scrollTop = selection;
        }
        if (scrollTop <= selection - visibleRows) {
            scrollTop = selection - visibleRows + 1;
        }
        if (screenType == 0) {
            for (int i2 = 3; i2 < menuData[666 + (entry + 2)] + 3; ++i2) {
                short n7;
                if ((n7 = menuData[666 + (entry + i2)]) != -1 && menuData[736 + ((n7 << 2) + 2)] != 2) {
                    choices[choiceCount] = n7;
                    ++choiceCount;
                }
            }
        } else if (screenType == 1) {
            String string = "";
            short s2 = menuData[666 + (entry + 2)];
            short s3 = menuData[666 + (entry + 3)];
            // For text screens, the count field picks the source: 1 shows a label, and 2 shows
            // serialized scores, only for arguments below 256.
            switch (s2) {
                case 1: {
                    string = labels[s3];
                    if (screen == 5) {
                        string = string + "\n\n" + labels[20];
                    }
                    break;
                }
                case 2: {
                    if (s3 < 256) {
                        string = serializeScores(s3);
                    }
                    break;
                }
                default:
                    break;
            }
            screenText = string;
            // A text screen counts as a single choice.
            ++choiceCount;
        }
        if (!suspended && !inDialog) {
            handleAction(screen, 0, 0);
        }
        if (screenType == 0) {
            getFontHeight(0);
            getFontHeight(1);
        }
    }

    private static void setScrollValue(int value) {
        if (stackTop >= 0) {
            scrollStack[stackTop] = value;
        }
    }

    private static void pushScreen(int screen) {
        // The outgoing screen gets the leave event first, so its selection is stored in its own
        // slot. The stack holds five screens.
        if (stackTop >= 0) {
            handleAction(initialized && stackTop >= 0 ? screenStack[stackTop] : 0, 1, 0);
        }
        stackTop++;
        screenStack[stackTop] = screen;
        // List screens of type 0 and 5 start with no remembered selection (-1).
        if (getScreenType(screen) == 0 || getScreenType(screen) == 5) {
            scrollStack[stackTop] = -1;
        }
        refreshScreen();
    }

    private static void goBack() {
        if (stackTop > 0) {
            popScreen();
            return;
        }
        if (!gameStarted) {
            // At the root before a game starts, Back acts as if menu item 3 was chosen.
            performAction(3, 1);
            return;
        }
        gameFinished = true;
    }

    private static void popScreen() {
        handleAction(initialized && stackTop >= 0 ? screenStack[stackTop] : 0, 1, 0);
        stackTop--;
        // Restores the selection the revealed screen had when it was left.
        selection = scrollStack[stackTop];
        refreshScreen();
    }

    /**
     * Stores the id as one writeUTF value under "p_uid_uid". loadUid reads back the same format. A
     * null id is not saved.
     */
    private static boolean saveUid() {
        if (userId == null) {
            return false;
        }
        try {
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);
            dataOut.writeUTF(userId);
            byte[] uidBytes = bytesOut.toByteArray();
            bytesOut = null;
            dataOut = null;
            putRecord("p_uid_uid", uidBytes);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    private static boolean loadUid() {
        byte[] uidBytes = getResourceBytes("p_uid_uid");
        if (uidBytes != null) {
            try {
                bytesIn = new ByteArrayInputStream(uidBytes);
                dataIn = new DataInputStream(bytesIn);
                userId = dataIn.readUTF();
                bytesIn = null;
                dataIn = null;
                return true;
            }
            catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    // Slider value in 10-bit fixed point: animated towards the level, or taken from the drag position
    private static int getSpriteValue(int index) {
        // values holds min, max, orientation (0 is horizontal), level, animation start value
        // (10-bit fixed) and animation start time. When not dragging, the value eases over 250 ms.
        if (!sprites[index].dragging) {
            return lerpValue(sprites[index].values[4], sprites[index].values[3] << 10, frameTime - sprites[index].values[5], 250);
        }
        int min = sprites[index].values[0];
        int range = sprites[index].values[1] - min;
        if (sprites[index].values[2] == 0) {
            int offset = 0 - getScreenX(index);
            int width = sprites[index].width;
            if (offset < 0) {
                offset = 0;
            }
            if (offset > width) {
                offset = width;
            }
            // (min + range*offset) << 10, divided by the track size. With min 0, max 10, width 128
            // and offset 64, this gives 5120, which is 5.0.
            return (min + range * offset << 10) / width;
        }
        int offset = 0 - getScreenY(index);
        int height = sprites[index].height;
        if (offset < 0) {
            offset = 0;
        }
        if (offset > height) {
            offset = height;
        }
        return (min + range * offset << 10) / height;
    }

    private static int getSpriteLevel(int index) {
        return sprites[index].values[3];
    }

    private static void setSpriteLevel(int index, int level) {
        Sprite sprite = sprites[index];
        int min = sprite.values[0];
        int max = sprite.values[1];
        if (level < min) {
            level = min;
        }
        if (level > max) {
            level = max;
        }
        // On a real change, the value currently shown becomes the animation start, so the slider
        // moves on from where it is. Action 12 then reports the change.
        if (level != sprite.values[3]) {
            sprite.values[4] = getSpriteValue(index);
            sprite.values[5] = frameTime;
            sprite.values[3] = level;
            applyItemAction(index, 12, false);
        }
    }

    private static void createSlider(int id, int labelIndex, int max, int level, boolean vertical, int anchorX, int anchorY, int span, int y, int step, int height) {
        Sprite sprite = new Sprite();
        sprite.type = 2;
        sprite.id = id;
        sprite.x = 56;
        sprite.y = y;
        sprite.width = 128;
        sprite.height = height;
        sprite.text = "";
        sprite.lineCount = 1;
        sprite.anchor = 5;
        sprite.visible = true;
        sprite.highlighted = false;
        sprite.values = new int[6];
        sprite.values[0] = 0;
        sprite.values[1] = max;
        sprite.values[2] = 0;
        sprite.values[3] = level;
        sprite.values[4] = level << 10;
        addSprite(sprite, 20, false);
        sprite.values = null;
    }

    private static void applyEffect(int index, int effect, int mode) {
        while (true) {
            if (index == -1) {
                return;
            }
            // Mode 2 runs the effect in mode 0 and then goes on in mode 1. Index -1 (sprite not
            // found) does nothing.
            if (mode != 2) {
                break;
            }
            applyEffect(index, effect, 0);
            mode = 1;
        }
        // Effect 0 activates, 3 raises and 4 lowers the level, each only in mode 0.
        switch (effect) {
            case 0: {
                if (mode == 0) {
                    applyItemAction(index, 1, true);
                    return;
                }
                break;
            }
            case 3: {
                if (mode == 0) {
                    setSpriteLevel(index, getSpriteLevel(index) + 1);
                    return;
                }
                break;
            }
            case 4: {
                if (mode == 0) {
                    setSpriteLevel(index, getSpriteLevel(index) - 1);
                }
                break;
            }
            default:
                return;
        }
    }

    private static boolean triggerBindings(int key) {
        boolean bl2 = false;
        // Every binding that matches the key fires, not only the first one.
        for (int i2 = 0; i2 < bindingCount; ++i2) {
            if (matchesKey(key, bindings[i2].second)) {
                applyEffect(indexOfSprite(bindings[i2].first), bindings[i2].third, 1);
                bl2 = true;
            }
        }
        return bl2;
    }

    private static void addBinding(int spriteId, int key, int effect) {
        bindings[bindingCount] = new Offsets();
        Offsets offsets = bindings[bindingCount];
        bindingCount++;
        offsets.first = spriteId;
        offsets.second = key;
        offsets.third = 0;
    }

    private static void refreshSprite(int index) {
        if (sprites[index].focusable) {
            setSelected(index);
        }
    }

    private static void updateTargets(boolean bl2) {
        // Runs only once per layout: fires the pending sprite's action 9, then focuses the sprite
        // with id 0 if nothing is active.
        if (!focusInitialized) {
            focusInitialized = true;
            if (itemCount > 0) {
                if (pendingSprite != -1) {
                    applyItemAction(pendingSprite, 9, false);
                    pendingSprite = -1;
                }
                if (activeSprite == -1) {
                    int n4;
                    if ((n4 = indexOfSprite(0)) != -1) {
                        refreshSprite(n4);
                    }
                }
            }
        }
    }

    private static int getCenterX(int index) {
        int n2 = getLayoutX(index);
        // Bits 24-27 of the index are masked off for the sprite lookup, but the layout position
        // uses the full index.
        boolean bl2 = sprites[index & 0xf0ffffff].edgeSnap;
        if (!bl2) {
            return n2;
        }
        // Edge-snapped sprites move outward by the gap on the side of the area's centre they lie
        // on.
        if (n2 < areaX + (areaWidth >> 1)) {
            return n2 - leftGap;
        }
        return n2 + rightGap;
    }

    private static int getCenterY(int index) {
        int n2 = getLayoutY(index);
        boolean bl2 = sprites[index & 0xf0ffffff].edgeSnap;
        if (!bl2) {
            return n2;
        }
        if (n2 < areaY + (areaHeight >> 1)) {
            return n2 - topGap;
        }
        return n2 + bottomGap;
    }

    /**
     * Scores each candidate centre by dx*65536/(dx*dx + dy*dy), with distances from the first box.
     * For dx 3 and dy 4 the score is 7864. Returns -1 when the first candidate scores higher, 1
     * when the second does and 0 on a tie.
     */
    private static int compareProximity(int x, int width, int x1, int width1, int x2, int width2, int spacing,
            int y, int height, int y1, int height1, int y2, int height2) {
        int n15 = x + (width >> 1) - (x1 + (width1 >> 1)) < 0 ? -(x + (width >> 1) - (x1 + (width1 >> 1))) : x + (width >> 1) - (x1 + (width1 >> 1));
        int n16 = x + (width >> 1) - (x2 + (width2 >> 1)) < 0 ? -(x + (width >> 1) - (x2 + (width2 >> 1))) : x + (width >> 1) - (x2 + (width2 >> 1));
        int n17 = y + (height >> 1) - (y1 + (height1 >> 1)) < 0 ? -(y + (height >> 1) - (y1 + (height1 >> 1))) : y + (height >> 1) - (y1 + (height1 >> 1));
        int n18 = y + (height >> 1) - (y2 + (height2 >> 1)) < 0 ? -(y + (height >> 1) - (y2 + (height2 >> 1))) : y + (height >> 1) - (y2 + (height2 >> 1));
        int n19 = (n15 << 16) / (n15 * n15 + n17 * n17);
        int n20 = (n16 << 16) / (n16 * n16 + n18 * n18);
        return n19 == n20 ? 0 : (n19 > n20 ? -1 : 1);
    }

}
