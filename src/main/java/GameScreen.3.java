import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas and game thread in one object. Every field is static and `instance` points at the
 * constructed screen, so only one GameScreen is expected to be live. run() advances state on
 * gameThread; paint() only draws that state.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] scratchInts;
    private static int frameCounter;
    private static int frameCount;
    private static boolean paused2;
    private static byte[] pngTransparencyTag = "tRNS".getBytes();
    private static byte[] pngEndTag = "IEND".getBytes();
    private static byte[] pngDataTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[71256];
    private static int bufferOffset;
    private static byte[] backBuffer = new byte[71256];
    private static int bufferLength;
    private static Image[] spriteImages = new Image[348];
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static int pendingScreen = -1;
    private static int cachedFontState = -1;
    private static Graphics cachedGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int cameraX2;
    private static int frameTime;
    private static int frameDelta;
    private static boolean atEdge;
    private static int lastBlinkTime;
    private static boolean gameOver2;
    private static int currentTime;
    private static int fadeStep;
    private static int cameraX3;
    private static byte[] flags;
    private static byte[] dataTable;
    private static short[] glyphIndexTable;
    private static int[] intTable;
    private static boolean initialized;
    private static boolean canvasReady;
    private static boolean needsRedraw;
    private static int loadingDots;
    private static DataInputStream dataStream;
    private static long lastSaveTime = 0L;
    private static String[] labels = new String[66];
    private static int[] animValues = new int[20];
    private static boolean[] keyFlags = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean frameReady;
    private static Graphics graphics;
    private static boolean fullRedraw = false;
    private static boolean dirty3;
    private static boolean gameOver3;
    private static boolean inGameplay;
    private static boolean connected;
    public static boolean busy;
    private static boolean frameDone;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWaitTime;
    private static Object keyLock = new Object();
    private static boolean exitRequested;
    private static boolean hasSave;
    private static boolean inDialog;
    private static boolean confirmPending;
    private static boolean hasSelection;
    private static int pendingSelect;
    private static String dialogText;
    private static int[] buttonIds = new int[5];
    private static int[] itemLinks = new int[5];
    private static int selectedIndex;
    private static int bonusTimer;
    private static int effectIndex;
    private static int focusIndex;
    private static int lastAction;
    private static String lastMessage;
    private static boolean inputEnabled;
    private static Binding[] bindings;
    private static int bindingCount;
    private static int bindingCursor;
    private static int layoutColumns;
    private static int layoutRows;
    private static int layoutLeft;
    private static int layoutTop;
    private static int layoutSpacing;
    private static int itemCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static int activeSprite;
    private static boolean editingName;
    private static boolean spawnEnabled;
    private static boolean dirty;
    private static int gravity;
    private static boolean drawn;
    private static int cameraBase;
    private static int baseY;
    private static int ammo;
    private static int rankX;
    private static int menuOffset;
    private static int areaX2;
    private static int areaY2;
    private static int areaWidth;
    private static int areaHeight;
    private static boolean dragging;
    private static int margin;
    private static int animDelay;
    private static int highlightIndex;
    private static int fineScroll;
    private static int scrollBase;
    private static int scrollAccum;
    private static int keyMask;
    private static int pendingState;
    private static String levelName;
    private static int lineCount;
    private static int loadTarget;
    private static int loadArg1;
    private static int loadArg2;
    private static int lineWrapLimit;
    private static String bodyText;
    private static boolean loadFlagB;
    private static int backupA;
    private static int backupB;
    private static int backupC;
    private static int backupD;
    private static int backupE;
    private static int backupF;
    private static int areaX;
    private static int areaY;
    private static int areaW;
    private static int areaH;
    private static int cursorX;
    private static int cursorY;
    private static int alignMode;
    private static int scrollLine;
    private static String collisionHit;
    private static int lineHeight;
    private static String titleText;
    private static boolean dialogOpen;
    private static byte[] textBytes;
    private static byte[] menuBytes;
    private static short[] shortTable;
    private static int startSpeedA;
    private static int startSpeedB;
    private static int startSpeed;
    private static int maxSpeed;
    private static int horizonOffset;
    private static int frictionA;
    private static int fallSpeed;
    private static int bounceSpeed;
    private static int pickupThresholdA;
    private static int pickupThresholdB;
    private static int pickupThresholdC;
    private static int ceilingY2;
    private static int baseSpeed;
    private static int cullMargin;
    private static int rngSeed;
    private static int perspectiveDistance;
    private static int accelY;
    private static int bounceMax;
    private static boolean levelStarted;
    private static short levelIndex;
    private static int currentLevel;
    private static Bullet[] bullets;
    private static int ceilingY;
    private static int boxHeight;
    private static int aimOffset;
    private static int displayScale;
    private static int boxWidth;
    private static int margin2;
    private static int minDistance;
    private static short[] angleTableA;
    private static short[] angleTableB;
    private static short[] angleTableC;
    private static Counter[] counters;
    private static boolean hasSavedGame;
    private static boolean isBusy;
    private static int currentScore;
    private static int pageNumber;
    private static String labelA;
    private static String labelB;
    private static String labelC;
    private static String labelD;
    private static String labelE;
    private static String labelF;
    private static String labelG;
    private static String labelH;
    private static int editState;
    private static boolean isLocked;
    private static int lifeTimer;
    private static int distance;
    private static int bonusScore;
    private static int distance2;
    private static int playerSpeed;
    private static int savedScroll;
    private static boolean canMove;
    private static short helpStep;
    private static boolean fireHeld;
    private static int comboCount;
    private static int finalScore;
    private static boolean onGround;
    private static boolean actionInProgress;

    /**
     * paint() draws only while fullRedraw is set, so system-initiated repaints are ignored. dirty3
     * stays false until the paint finishes, and the waiting loops rely on that.
     */
    private void requestRepaint() {
        dirty3 = false;
        fullRedraw = true;
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
    }

    /**
     * Branches are checked in order: loading overlay (connected), dialog, non-gameplay screens,
     * gameplay, and otherwise a black screen. Only the first match draws.
     */
    public final void paint(Graphics canvasGraphics) {
        pendingScreen = -1;
        // Skipping here keeps dirty3 false, so a waiter keeps spinning until a requested paint
        // actually runs.
        if (!fullRedraw) {
            return;
        }
        fullRedraw = false;
        DirectUtils.getDirectGraphics(canvasGraphics);
        graphics = canvasGraphics;
        drawn = false;
        if (connected) {
            if (needsRedraw) {
                String s1 = labels[18];
                // 1 + loadingDots % 3 cycles 1, 2, 3 dots on successive paints.
                for (int i1 = 0; i1 < 1 + loadingDots % 3; i1++) {
                    s1 = s1 + ".";
                }
                loadingDots++;
                // The box width uses the full "..." so the box keeps its size while the dots
                // animate. The >> 2 adds a quarter as padding: 80 becomes 100.
                int i1 = measureText(0, labels[18] + "...");
                i1 += i1 >> 2;
                int height = smallFont.getHeight();
                // The box spans from 160 - 3h/2 to 160 + h/2, with the text drawn at y = 160. With
                // h = 12 that is 142 to 166.
                int i2 = 160 - (height >> 1) - height;
                graphics.setColor(0);
                // This shadow is drawn first, 1 pixel left and 2 pixels down of the grey box.
                graphics.fillRect(120 - (i1 >> 1) - 1, i2 + 2, i1, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(120 - (i1 >> 1), i2, i1, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (i1 >> 1), i2, i1, height << 1);
                drawText(0, s1, 120 - (measureText(0, labels[18] + "...") >> 1), 160, 36);
                needsRedraw = false;
            } else {
                drawn = true;
                if (!canvasReady) {
                    graphics.setColor(16052202);
                    graphics.fillRect(0, 0, 240, 320);
                    int i1 = scaledY(distance2) - 160;
                    graphics.setColor(0);
                    graphics.fillRect(109, i1 - 1, 22, 22);
                    graphics.setColor(13289493);
                    graphics.fillRect(110, i1, 20, 20);
                } else {
                    drawHud();
                    graphics.setColor(0);
                    drawText(3, labels[21], 120, 240, 17);
                    if (distance > 2000) {
                        drawTransformed(26, 113, scaledY(distance2) - 160, 33, 0);
                    }
                    drawTransformed(21, 100, 160, 20, 0);
                    drawTransformed(23, 120, 160, 20, 0);
                }
            }
        } else if (dialogOpen) {
            graphics.setColor(16052202);
            graphics.fillRect(0, 0, 240, 320);
            switch (editState) {
                case 1:
                    if (actionInProgress) {
                        drawHud();
                        if (!hasSavedGame) {
                            drawLevelView();
                        } else {
                            drawFinalScore();
                        }
                        redrawItems();
                        drawFramedBox(0, 0, 240, 291);
                        int k1 = clipX;
                        int l1 = clipY;
                        int m1 = clipWidth;
                        int n1 = clipHeight;
                        // The clip is saved, narrowed for the title and input text, and restored
                        // afterward, so later drawing is not cut off.
                        setClip(13, 101, 214, 265);
                        graphics.setColor(0);
                        drawText(3, titleText, 120, 101, 17);
                        // Shift binds looser than minus, so this is (240 - width) >> 1, the left
                        // edge that centres the text: width 100 gives 70. It is measured without
                        // the trailing "_", so the text does not move when the cursor mark comes
                        // and goes.
                        int i1 = 240 - measureText(3, collisionHit) >> 1;
                        if (atEdge) {
                            graphics.setColor(0);
                            drawText(3, collisionHit, i1, 189, 20);
                        } else {
                            graphics.setColor(0);
                            drawText(3, collisionHit + "_", i1, 189, 20);
                        }
                        setClip(k1, l1, m1, n1);
                    }
                    break;
                case 2:
                    if (hasSavedGame) {
                        drawScreenFrame(9);
                        drawn = true;
                        // The box is four font lines tall.
                        drawFramedBox(20, 160, 200, getFontHeight(3) << 2);
                        graphics.setColor(0);
                        drawText(3, titleText, 33, 173, 20);
                        int i1 = 173 + getFontHeight(3);
                        if (atEdge) {
                            graphics.setColor(0);
                            drawText(3, collisionHit, 33, i1, 20);
                            break;
                        }
                        graphics.setColor(0);
                        drawText(3, collisionHit + "_", 33, i1, 20);
                    }
                    break;
                default:
                    break;
            }
            drawMenuOptions(lineHeight, 47);
        } else if (!inGameplay) {
            setClip(0, 0, 240, 320);
            if (inDialog) {
                drawScreenFrame(hasSelection && selectedIndex >= 0 ? buttonIds[selectedIndex] : 0);
            } else if (hasSave) {
                // Intro timeline measured from savedScroll. Sprite 253 slides from x = -97 to 11
                // over 500..800, sprite 252 from x = 338 to 229 over 900..1200, and sprite 254
                // from y = -112 to 20 over 1300..1600. Each then stays at its end position.
                int i1 = frameTime - savedScroll;
                drawHud();
                if (i1 > 100) {
                    drawTransformed(255, 11, 292, 6, 0);
                    drawTransformed(256, 229, 292, 10, 0);
                }
                if (i1 > 500 && i1 < 800) {
                    drawTransformed(253, 108 * (i1 - 500) / 300 - 97, 152, 20, 0);
                }
                if (i1 >= 800) {
                    drawTransformed(253, 11, 152, 20, 0);
                }
                if (i1 > 900 && i1 < 1200) {
                    drawTransformed(252, 98 - 109 * (i1 - 900) / 300 + 240, 152, 24, 0);
                }
                if (i1 >= 1200) {
                    drawTransformed(252, 229, 152, 24, 0);
                }
                if (i1 > 1300 && i1 < 1600) {
                    drawTransformed(254, 120, 132 * (i1 - 1300) / 300 - 112, 17, 0);
                }
                if (i1 >= 1600) {
                    drawTransformed(254, 120, 20, 17, 0);
                }
                if (i1 > 2000) {
                    // Past 2000 the intro ends itself by feeding a key press through the normal
                    // key handler.
                    instance.keyPressed(glyphIndexTable[18] - 20);
                }
            } else {
                exitRequested = true;
                drawScreenFrame(hasSelection && selectedIndex >= 0 ? buttonIds[selectedIndex] : 0);
            }
        } else if (canvasReady) {
            drawHud();
            if (!actionInProgress) {
                if (hasSavedGame) {
                    drawSelection(1, 332);
                } else {
                    drawSelection(0, 332);
                }
                drawSpecialSprites();
                drawSprites2();
                drawSprites();
                drawPlayer();
                updateBullets();
                drawPanel(1, 0, 0, 240, 38);
                String s1 = groupChars("" + finalScore, labels[27]);
                graphics.setColor(0);
                drawText(3, s1, 15, 22, 36);
                drawMenuOptions(-1, 16);
                if (hasSavedGame) {
                    String s2 = replacePlaceholder(labels[37], "" + (currentScore + 1), 1);
                    graphics.setColor(0);
                    drawText(3, s2, 194, 0, 24);
                }
                if (levelStarted) {
                    int i1 = areaW;
                    // Width and height are rounded up so that (w - 32) and (h - 30) become
                    // multiples of 6. An exact multiple still gains a full 6: 40 becomes 44, and
                    // 38 also becomes 44. Java's signed remainder keeps this true below the base:
                    // 30 becomes 38.
                    drawTiledPanel(areaX, areaY, i1 + (6 - (i1 - 32) % 6), areaH + (6 - (areaH - 30) % 6), 262, 270);
                    // fineScroll carries 10 fraction bits; only the whole part is passed.
                    paintText(alignMode, cursorX, cursorY, fineScroll >> 10);
                    drawScrollArrows();
                    i1 = measureText(3, labels[currentLevel] + "(P)") + 38;
                    String s2 = labels[currentLevel];
                    getFontHeight(3);
                    drawLabelBox(s2, 0, 291, i1, false);
                }
            } else if (hasSavedGame) {
                drawFinalScore();
            } else {
                int i1 = hasSelection && selectedIndex >= 0 ? buttonIds[selectedIndex] : 0;
                if (i1 != 7 && i1 != 8) {
                    drawLevelView();
                }
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (!drawn) {
            redrawItems();
        }
        // This marks the paint as complete; requestRepaint and paintLoadingIndicator block until
        // they see it.
        dirty3 = true;
    }

    // Shows the loading indicator and waits until the repaint has finished.
    private static void paintLoadingIndicator() {
        if (!dirty3) {
            return;
        }
        frameDone = false;
        connected = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e1) {
            }
        } while (!dirty3);
        connected = false;
        System.gc();
    }

    public GameScreen() {
        // false keeps key events delivered to keyPressed and related methods.
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        ((Canvas) this).setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * The MIDlet is destroyed only when the platform reports that it must exit before the request
     * can be handled. The return value says whether the request was made without throwing, not
     * whether the link opened.
     */
    private static boolean openPlatformLink(String s1) {
        try {
            if (((MIDlet) midlet).platformRequest(s1)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    public final void run() {
        initialized = false;
        highlightIndex = -1;
        dirty3 = true;
        keyMask = 0;
        startTimer(0, 0);
        fineScroll = 0;
        scrollAccum = 0;
        scrollBase = 0;
        levelName = null;
        try {
            // Resource "i" is read in a fixed order: 798 bytes, then 1076 shorts, then 143 ints,
            // big-endian. An exception leaves the remaining tables null or partly filled.
            openResource("i", 0L);
            dataTable = new byte[798];
            readFully(0, 798, dataTable);
            glyphIndexTable = new short[1076];
            for (int i1 = 0; i1 < 1076; i1++) {
                glyphIndexTable[i1] = dataStream.readShort();
            }
            intTable = new int[143];
            for (int i1 = 0; i1 < 143; i1++) {
                intTable[i1] = dataStream.readInt();
            }
            closeResourceStream();
        } catch (Exception e1) {
        }
        if (!initialized) {
            cameraX3 = (int) System.currentTimeMillis();
            frameTime = 0;
            currentTime = 0;
            fadeStep = 0;
            resetTimer();
            // The stored options must be exactly 5 bytes; anything else is replaced by defaults
            // with only flags[0] set.
            if ((flags = getResourceBytes("ropt")) == null || flags.length != 5) {
                flags = new byte[5];
                for (int i1 = 0; i1 < 5; i1++) {
                    flags[i1] = 0;
                }
                flags[0] = 1;
            }
            sprites = new Sprite[10];
            drawOrder = new int[10];
            itemCount = 0;
            activeSprite = -1;
            gravity = -1;
            spawnEnabled = false;
            editingName = false;
            inputEnabled = false;
            bindings = new Binding[10];
            bindingCount = 0;
            updateTargets(true);
            reset();
            hasSave = true;
            focusIndex = -1;
            confirmPending = false;
            hasSelection = false;
            lastAction = -1;
            inDialog = false;
            fireHeld = false;
            onGround = false;
            actionInProgress = false;
            isLocked = true;
            boxWidth = 116736;
            margin2 = 30720;
            // Addition binds tighter than the shift: (30720 + 15360) >> 11 = 46080 >> 11 = 22.
            minDistance = 30720 + (margin2 >> 1) >> 11;
            startSpeed = 798720;
            maxSpeed = 1024000;
            horizonOffset = 1769472;
            frictionA = 884736;
            fallSpeed = -1105920;
            bounceSpeed = 1105920;
            ceilingY2 = 471040;
            accelY = 614400;
            bounceMax = 1843200;
            pickupThresholdA = 2730;
            pickupThresholdB = 3072;
            pickupThresholdC = 1024;
            baseSpeed = 655360;
            cullMargin = 983040;
            distance = 0;
            bonusScore = 0;
            distance2 = 0;
            playerSpeed = bounceSpeed;
            startSpeedA = 491520;
            startSpeedB = 655360;
            rngSeed = fixedDiv(startSpeedA, baseSpeed);
            perspectiveDistance = fixedDiv(startSpeedB, cullMargin);
            displayScale = fixedMul(rngSeed, boxWidth);
            boxHeight = fixedDiv(40960, rngSeed);
            aimOffset = fixedDiv(67584, perspectiveDistance);
            // When gameOver3 is true, the middle test reduces to inGameplay || actionInProgress.
            if (gameOver3 && (inGameplay || !gameOver3 || actionInProgress)) {
                if (!actionInProgress && !levelStarted) {
                    resetIntro();
                }
                if (actionInProgress) {
                    reset();
                    if (!dialogOpen) {
                        continueAfterScore();
                    }
                }
            } else if (canvasReady && !inDialog) {
                int i1 = hasSelection && selectedIndex >= 0 ? buttonIds[selectedIndex] : 0;
                setStackValue(getSelectedId());
                reset();
                layoutScreen(i1);
            }
            if (levelStarted) {
                switch (levelIndex) {
                    case 2:
                        resetGame();
                        showLevelIntro(labels[64], 65, (short) 2);
                        break;
                    case 1:
                        if (helpStep < 4 && canMove) {
                            helpStep--;
                            showMessage();
                        }
                        break;
                    default:
                        break;
                }
            }
            hasSavedGame = false;
            isBusy = false;
            pageNumber = 1;
            currentScore = -1;
            labelA = "";
            labelB = "";
            labelC = "";
            labelD = "";
            labelE = "";
            labelF = "";
            labelG = "";
            labelH = "";
            lifeTimer = 0;
            levelStarted = false;
            levelIndex = 0;
            currentLevel = -1;
            counters = new Counter[100];
            for (int i1 = 0; i1 < 100; i1++) {
                counters[i1] = new Counter();
            }
            resetEffectQueue();
            angleTableC = null;
            angleTableB = null;
            angleTableA = null;
            bullets = new Bullet[10];
            for (int i1 = 0; i1 < 10; i1++) {
                bullets[i1] = new Bullet();
            }
            resetSpriteQueue();
            ceilingY = 88;
            if (shortTable == null) {
                // Sine table in 2.14 fixed point, built from a cosine recurrence
                int[] is = new int[360];
                // Both seeds carry 30 fraction bits: l1 is cos 0 and l2 is cos 1 degree. The
                // multiplier in the loop is 2cos(1 degree) at the same scale, so each step
                // computes cos((n+1)°) = 2cos(1°)cos(n°) - cos((n-1)°). The >> 14 stores results
                // with 65536 as 1.0.
                long l1 = 1073741824L;
                long l2 = 1073578287L;
                is[0] = (int) (l1 >> 14);
                is[1] = (int) (l2 >> 14);
                for (int i1 = 2; i1 < 90; i1++) {
                    long l3 = (l2 * 2147156574L >> 30) - l1;
                    is[i1] = (int) (l3 >> 14);
                    l1 = l2;
                    l2 = l3;
                }
                is[90] = 0;
                // The quadrants 90..359 come from symmetry rather than from running the recurrence
                // further. This keeps rounding drift limited to the first 90 entries.
                for (int i1 = 89; i1 > 0; i1--) {
                    is[i1 + 90] = -is[90 - i1];
                }
                is[180] = -65536;
                for (int i1 = 179; i1 > 0; i1--) {
                    is[i1 + 180] = is[180 - i1];
                }
                shortTable = new short[360];
                for (int i1 = 0; i1 < 360; i1++) {
                    // The table index is in degrees, and cos(i + 270) equals sin(i), so shortTable
                    // holds sine with 16384 as 1.0. For example, shortTable[90] = is[0] >> 2 =
                    // 16384 and shortTable[0] = is[270] >> 2 = 0.
                    shortTable[i1] = (short) (is[(i1 + 270) % 360] >> 2);
                }
            }
            initLevelTables();
            menuBytes = readChunkBytes(0, 0, 51, (byte[]) null);
            textBytes = readChunkBytes(0, 51, 11, (byte[]) null);
            loadStrings(0);
            initialized = true;
            loadSprite(0);
            canvasReady = true;
        }
        gameOver3 = false;
        inGameplay = false;
        connected = false;
        frameDone = false;
        dialogOpen = false;
        needsRedraw = false;
        busy = false;
        resumeGame();
        clearKeyState();
        // Setting gameThread to null stops the loop. It is rechecked after every call that can
        // block or take long, so the thread returns promptly.
        while (gameThread != null) {
            exitRequested = false;
            // While busy, the loop polls every 100 ms without advancing game time.
            while (busy) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e1) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            updateTimer();
            // updateLights runs at most once per 3000 units of currentTime.
            if (currentTime - lastSaveTime >= 3000L) {
                updateLights();
                lastSaveTime = currentTime;
            }
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (keyMask != 0 && (keyMask & 1) != 0) {
                // Held keys scroll by 48 per unit of frame delta, upward only while not already at
                // the top and downward only while not on the last line.
                if (isAnyKeyDown(131086) && !isTimeUp() && (scrollLine > 0 || fineScroll > 0)) {
                    addElapsed(-frameDelta * 48);
                }
                if (isAnyKeyDown(131088) && !isTimeUp() && scrollLine < lineCount - 1) {
                    addElapsed(frameDelta * 48);
                }
            }
            if (dialogOpen) {
                frameDone = true;
            } else {
                if (dirty) {
                    selectSprite(-1);
                }
                if (dragging && activeSprite != -1 && !sprites[activeSprite].hidden) {
                    int i1;
                    int i2 = getLayoutX(i1 = activeSprite) + cameraBase;
                    int i3 = getLayoutY(i1) + baseY;
                    int g1 = sprites[i1].width;
                    int h1 = sprites[i1].height;
                    int i4 = 0;
                    int i5 = 0;
                    // The bottom and right corrections are computed first and the top and left
                    // ones after, so a sprite larger than the area ends up aligned to the top-left
                    // edge plus the margin.
                    if (i2 + g1 + margin > areaX2 + areaWidth) {
                        i4 = areaX2 + areaWidth - i2 - g1 - margin;
                    }
                    if (i3 + h1 + margin > areaY2 + areaHeight) {
                        i5 = areaY2 + areaHeight - i3 - h1 - margin;
                    }
                    if (i2 - margin < areaX2) {
                        i4 = areaX2 - i2 + margin;
                    }
                    if (i3 - margin < areaY2) {
                        i5 = areaY2 - i3 + margin;
                    }
                    int i6 = cameraBase + i4;
                    int i7 = baseY + i5;
                    int i8 = i6;
                    int i9 = 400;
                    int i10 = i7;
                    int i11 = i6;
                    int s1 = clampX(i6);
                    int t1 = clampY(i10);
                    // The camera only moves, and the 400-long animation only restarts, when
                    // clamping still leaves a change. This keeps menuOffset from being reset on
                    // every frame while a drag is held.
                    if (s1 != cameraBase || t1 != baseY) {
                        animDelay = 400;
                        ammo = findRankCurrent();
                        rankX = findRankAlt();
                        cameraBase = s1;
                        baseY = t1;
                        menuOffset = frameTime;
                    }
                }
                updateCamera();
            }
            if (inGameplay) {
                // A false return ends the gameplay phase. The table entries and flags below return
                // the loop to the non-gameplay state before the next pass.
                if (!updateFrame2()) {
                    if (gameThread == null) {
                        return;
                    }
                    glyphIndexTable[758] = 0;
                    glyphIndexTable[766] = 0;
                    glyphIndexTable[798] = 0;
                    actionInProgress = true;
                    finishLevel();
                    initLevelTables();
                    comboCount = 0;
                    resetTimer();
                    gameOver3 = false;
                    inGameplay = false;
                    frameDone = false;
                    resumeGame();
                    clearKeyState();
                }
            } else if (!updateFrame()) {
                if (gameThread == null) {
                    return;
                }
                frameDone = false;
                inGameplay = true;
                if (!gameOver3) {
                    dialogText = null;
                    resetTimer();
                    gameOver3 = true;
                    startNewGame();
                } else if (bodyText != null) {
                    // Reopening the text box resets its geometry, so the saved area, cursor and
                    // key mask are copied back afterward.
                    showTextBox(loadTarget, loadArg1, bodyText, loadArg2, lineWrapLimit, false, loadFlagB);
                    areaX = backupA;
                    areaY = backupB;
                    areaW = backupC;
                    areaH = backupD;
                    cursorX = backupE;
                    cursorY = backupF;
                    keyMask = pendingState;
                }
                clearKeyState();
            }
            if (gameThread == null) {
                return;
            }
            updateScroll();
            if (frameDone) {
                instance.requestRepaint();
                // The loop waits until paint has set dirty3 and no frameReady arrived during the
                // last spin. frameReady is cleared on every pass, so any set during the wait
                // forces at least one more yield.
                do {
                    frameReady = false;
                    try {
                        Thread.yield();
                    } catch (Exception e1) {
                    }
                } while (!dirty3 || frameReady);
                frameDone = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e1) {
                }
            }
            // Non-short-circuit & evaluates all three terms. exitRequested is cleared at the top
            // of each loop pass and set again only by paint's fallback branch, so only that screen
            // lets the thread block on keyLock for up to 10 seconds.
            if (!inGameplay & exitRequested & lastWaitTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    } catch (Exception e1) {
                        lastWaitTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }
}
