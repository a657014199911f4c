/*
 * Runs a vertical bouncing-ball game on a 240 by 320 canvas, with all state held in static fields.
 * run() loads the data tables and sprite frames, then loops on gameThread: each pass times the
 * frame, drains queued keys, steps either the menus or the world, and asks paint() to draw the
 * shared state. Sprite frames are read raw from jar resources, wrapped in uncompressed PNG bytes
 * by encodePng and decoded to images, with flipped and rotated variants stored in the slots after
 * each frame. Menus are a stack of screen ids whose items become focusable elements in sprites and
 * drawOrder, and text screens go through layoutText, paintText and a fixed-point scroll. Gameplay
 * keeps platforms, hazards and shots in fixed pools, moves them in 34-unit physics steps, and
 * collides the ball with them. Options, scores, names and an id live in a Hashtable that
 * saveRecords writes as one record store record.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas.
 *
 * Canvas and game thread in one object. Every field is static and `instance` points at the
 * constructed screen, so only one GameScreen is expected to be live. run() advances state on
 * gameThread; paint() only draws that state.
 *
 * All state is static and shared. Sprites are addressed by index, and a reference may also carry
 * wrap flags in bits 24 to 27, which 0xf0ffffff masks off.
 *
 * All state here is static, and layout assumes a fixed 240 x 320 screen with a 38 px strip along
 * the bottom.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	
	/**
	 * Set only by rotateTile, which writes the tile transposed; encodePng then swaps width and
	 * height in the header, and mirrorTile and loadFrame clear it again.
	 */
	private static boolean frameTransposed;
	/**
	 * Width and height of the frame being loaded, as read from the sprite stream; they stay in
	 * source orientation even while frameTransposed is set.
	 */
	private static int frameWidth;
	private static int frameHeight;
	/**
	 * Four-byte chunk type handed to writeChunk for the PNG header; the other tag arrays below are
	 * used the same way for their chunks.
	 */
	private static byte[] pngIhdrType = "IHDR".getBytes();
    // ── Resources ────────────────────────────────────────────────────────────
	private static int[] crcTable;
	/**
	 * Running CRC register shared by writeChunk and updateCrc; writeChunk seeds it with -1 before
	 * every chunk and appends its complement.
	 */
	private static int crc;
	/**
	 * Next write position in imageBuffer while encodePng assembles a PNG; it restarts at 0 for
	 * each image.
	 */
	private static int pngWritePos;
	private static byte[] pngPaletteTag = "PLTE".getBytes();
	private static byte[] pngTransparencyTag = "tRNS".getBytes();
	private static byte[] pngEndTag = "IEND".getBytes();
	private static byte[] pngDataTag = "IDAT".getBytes();
	/**
	 * Offset in imageBuffer where loadFrame placed the current frame's raw pixels, near the end of
	 * the buffer so the PNG written from offset 0 grows towards them.
	 */
	private static int pixelStart;
	/**
	 * Payload of one PNG chunk; its 4096 bytes bound how large each stored deflate block in
	 * encodePng may be.
	 */
	private static byte[] chunkData = new byte[4096];
	/**
	 * Shared work area: encodePng writes the PNG from offset 0, while raw and transformed pixels
	 * sit from pixelStart onwards.
	 */
	private static byte[] imageBuffer = new byte[71256];
	/**
	 * True when the last frame passed to encodePng had 4-byte RGBA pixels rather than one palette
	 * index per pixel.
	 */
	private static boolean frameIsRgba;
	private static int pngLength;
	/**
	 * Colour type byte from the frame header: 255 means RGBA pixels, any other value is an index
	 * into palettes.
	 */
	private static int frameColorType;
	/**
	 * Palettes read once from resource "p"; each entry is a 5-6-5 packed colour, and entry 0 of
	 * each palette is never read from the stream.
	 */
	private static short[][] palettes;
	/**
	 * Untouched copy of the current frame's pixels from index 0, the source that mirrorTile and
	 * rotateTile read.
	 */
	private static byte[] pixelCopy = new byte[71256];
	/**
	 * Start of the pixel region relative to pixelStart, set by encodePng from the offset it was
	 * given.
	 */
	private static int pixelOffset;
	/**
	 * Parallel to spriteImages: the slot before each variant holds that variant's mode code, and
	 * 15 follows the last variant of a frame.
	 */
	private static int[] variantModes = new int[348];
	/**
	 * Decoded images by slot; a set's frames and their variants fill consecutive slots from
	 * shortTable[304 + set].
	 */
	private static Image[] spriteImages = new Image[348];
	/**
	 * Tables read from resource "i"; fixed offsets into it hold set starts (304), frame slots
	 * (309), screen records (666), the screen index (725) and item records (736), among others.
	 */
	private static short[] shortTable;
	private static boolean palettesLoaded = false;
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * drawText skips setFont while the target Graphics, the frame counter and the font id all
	 * match these cached values; paint resets cachedFontId so each paint sets the font afresh.
	 */
	private static int cachedFontId = -1;
	private static int cachedFontFrame = -1;
	private static Graphics cachedGraphics = null;
	/**
	 * Mirror of the clip rectangle in force, kept so draw helpers can save it before narrowing the
	 * clip and restore it afterwards.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	/**
	 * Counts updateTimer calls since resetTimer; it keys the font cache in drawText and seeds the
	 * client id built in submitScores.
	 */
	private static int idSeed;
	/**
	 * Smoothed milliseconds since startMillis; every animation, timeout and stage timer in this
	 * class reads it.
	 */
	private static int frameTime;
	/**
	 * Milliseconds frameTime advanced on the last update, forced to 10 after a jump of more than a
	 * second and never negative.
	 */
	private static int frameDelta;
	private static int playTime;
	/**
	 * Flipped every 300 ms of frameTime by updateTimer; it drives the text-entry cursor blink.
	 */
	private static boolean cursorHidden;
	private static int lastBlinkTime;
	private static boolean gameOver2;
	private static int currentTime;
	private static int prevFrameTime;
	private static int frameTick;
	private static int startMillis;
	private static int averageDelta;
	/**
	 * Last four raw times recorded by updateTimer, oldest first, used for the average frame
	 * length.
	 */
	private static int[] frameTimes = new int[4];
	/**
	 * Five option bytes kept under "ropt": [0] switches the backlight, [1] holds a slider level
	 * times 8, [3] feeds boostsDisabled and [4] feeds helpPending.
	 */
	private static byte[] options;
	private static byte[] dataTable;
	private static int[] intTable;
	private static boolean initialized;
	private static boolean canvasReady;
	private static boolean needsRedraw;
	private static int loadingDots;
	/**
	 * In-memory copy of every saved record by name; filled from the "mrg_rms" record on first use
	 * and written back whole by saveRecords.
	 */
	private static Hashtable recordCache = null;
	/**
	 * Resource stream opened by openResource; closeResourceStream closes it and sets it back to
	 * null.
	 */
	private static DataInputStream dataStream;
	private static boolean lightsEnabled = true;
	private static long lastLightsTime = 0L;
	/**
	 * All 66 interface strings, loaded together by loadStrings.
	 */
	private static String[] labels = new String[66];
	/**
	 * Key event queue filled by keyPressed and keyReleased on the event thread and drained by
	 * processKeys on gameThread, always under keyLock.
	 */
	private static int[] keyQueueCodes = new int[20];
	/**
	 * Pressed state per key, indexed by key code plus 20, so raw codes -20 to 59 fit the 80
	 * entries.
	 */
	private static boolean[] keyDown = new boolean[80];
	private static boolean[] keyQueuePressed = new boolean[20];
	private static int keyQueueLength = 0;
	/**
	 * Set by every key event; the repaint waits in run and runDialog keep yielding for as long as
	 * it keeps being set.
	 */
	private static boolean keyEventPending;
	private static boolean menuOpen;
	/**
	 * Graphics of the paint in progress; every draw helper draws through it.
	 */
	private static Graphics graphics;
    // ── Record store streams ─────────────────────────────────────────────────
	private static ByteArrayOutputStream bytesOut;
	/**
	 * Scratch streams shared by the methods that serialise scores, names, the id and the
	 * multiplayer session; each sets them back to null when done.
	 */
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream bytesIn;
	private static DataInputStream dataIn;
    // ── System state ─────────────────────────────────────────────────────────
	private static boolean gameStarted;
	/**
	 * Set just before a requested repaint; paint draws only while it is set and clears it at once.
	 */
	private static boolean fullRedraw = false;
	/**
	 * False from a repaint request until paint finishes; the busy-wait loops spin on it.
	 */
	private static boolean paintDone;
	/**
	 * True while the world is stepped instead of the menus.
	 */
	private static boolean inGameplay;
	private static boolean frameDone;
	private static boolean loadingShown;
	/**
	 * Set by hideNotify and cleared by showNotify; while it is set, run and runDialog sleep in 100
	 * ms steps.
	 */
	public static boolean appHidden;
	private static GameMidlet midlet;
	/**
	 * Thread running run(); setting it to null, as saveRecords does, makes each loop in run and
	 * runDialog return.
	 */
	public static Thread gameThread;
	/**
	 * The constructed canvas, used where static code needs repaint or keyPressed.
	 */
	private static GameScreen instance;
	private static int lastKeyEventTime;
	/**
	 * Guards the key queue; keyPressed notifies it so the idle wait in run wakes on any key.
	 */
	private static Object keyLock = new Object();
	/**
	 * Set to leave the menus: updateMenuFrame then closes the top screen and returns false, and
	 * run switches to play.
	 */
	private static boolean continueRequested;
	private static boolean exitRequested;
	/**
	 * True while the intro overlay is up; run starts with it set, and a key from the group at
	 * shortTable[24..28] clears it once it is dismissable.
	 */
	private static boolean overlayShown;
	private static boolean inDialog;
	private static boolean overlayDismissable;
	private static int dialogItem;
	private static String dialogText;
	/**
	 * Stack of screen ids, five deep; stackTop is -1 when empty, and the top screen is the one
	 * laid out and drawn.
	 */
	private static int[] screenStack = new int[5];
	private static int stackTop;
	private static boolean inputEnabled;
	/**
	 * Key bindings of the current screen, at most 10; each sends its action to the element whose
	 * id is targetId.
	 */
	private static Offsets[] keyBindings;
	private static int keyBindingCount;
	/**
	 * Selected element id saved per stack level and restored by popScreen when it returns to that
	 * level.
	 */
	private static int[] selectionStack = new int[5];
	private static int[] choices = new int[8];
	private static int selection;
	private static boolean wrapSelection;
	private static int leftReach;
	private static int choiceCount;
	private static int rightReach;
	private static int screenType;
	private static int downReach;
	/**
	 * Key code or key group that handleKeyRepeat repeats while it stays held; 0 means nothing
	 * repeats.
	 */
	private static int lastKey;
	private static int scrollTop;
	private static int upReach;
	private static int keyRepeatCount;
	private static int queuedScreen;
	private static int lastKeyTime;
	private static int resumeScreen;
	private static int visibleRows;
	/**
	 * Text of a type 1 screen, built in refreshScreen and laid out by layoutScreen.
	 */
	private static String screenText;
	private static String clientId;
	private static boolean handledKey;
	private static boolean activated;
	/**
	 * Bounds of every unanchored element in screen coordinates, used to clamp scrolling and to
	 * place wrapped copies during navigation.
	 */
	private static int minX;
	private static int maxX;
	private static int minY;
	private static int maxY;
	private static int itemCount;
	/**
	 * Elements of the current screen, at most 10; drawOrder lists their indices back to front.
	 */
	private static Sprite[] sprites;
	private static boolean focusInitialized;
	private static int[] drawOrder;
	/**
	 * Index of the focused element in sprites, or -1 when nothing is focused.
	 */
	private static int activeSprite;
	/**
	 * While set, item events and item drawing are skipped.
	 */
	private static boolean locked;
	private static boolean horizontalEnabled;
	private static boolean verticalOnly;
	private static boolean itemsDrawn;
	private static boolean inputBlocked;
	/**
	 * Target scroll offset of the elements; the drawn offset eases towards it from scrollFromX and
	 * scrollFromY, as currentScrollX and currentScrollY compute.
	 */
	private static int scrollX;
	private static int pendingSprite;
	private static boolean drawn;
	private static boolean allowDeselect;
	private static int scrollY;
	private static int scrollFromX;
	private static int viewX;
	private static int scrollFromY;
	private static int viewY;
	private static int scrollStartTime;
	private static int viewWidth;
	private static int viewHeight;
	/**
	 * When set, run scrolls the view each frame so the focused element keeps margin pixels inside
	 * it.
	 */
	private static boolean dragging;
	/**
	 * High score table loaded for scoreTable: 50 ints in five blocks of ten and 20 names in two
	 * blocks of ten.
	 */
	private static int[] scoreValues;
	private static String[] scoreNames;
	/**
	 * Scroll mode for text screens; with bit 1 set, the up and down key groups page the text
	 * instead of moving focus.
	 */
	private static int keyMask;
	private static int margin;
	private static int pendingState;
	private static int animationDuration;
	private static int bounceAccel;
    // ── High scores ──────────────────────────────────────────────────────────
	private static int scoreTable;
	/**
	 * Text scroll position in pixels times 1024.
	 */
	private static int fineScroll;
	private static int fallSpeed;
	private static int timedScrollFrom;
	private static int bounceSpeed;
	private static int duration;
	private static int velocityY;
	private static int timedScrollStart;
	private static int lineCount;
	private static int timedScrollDistance;
	/**
	 * Milliseconds banked for the 10 ms coasting steps of updateScroll.
	 */
	private static int scrollAccum;
	private static int scrollVelocity;
	private static String laidOutText;
	/**
	 * Output of layoutText, sized for up to 1800 shorts of runs and tags, 20 images of four shorts
	 * and 300 row stops.
	 */
	private static short[] lineData = new short[1800];
	private static short[] rowLimits = new short[300];
	private static short[] itemData = new short[80];
	private static int runCount;
    // ── World ────────────────────────────────────────────────────────────────
	private static int worldWidth;
	private static int runDataLength;
	private static int cullMargin;
	/**
	 * World-to-screen scale factors with 11 fraction bits, set in run from screen size over world
	 * size.
	 */
	private static int scaleX;
	private static int lineEnd;
	private static int scaleY;
	private static int textViewHeight;
	private static int totalHeight;
	private static int baseColor;
	private static int savedLayoutTarget;
	private static int rowsPerPage;
	private static int pageCount;
	private static int lastPage;
	private static int savedLayoutFont;
	private static int savedLayoutWidth;
	private static int savedLayoutHeight;
	private static String bodyText;
	private static String enteredName;
	private static boolean savedLayoutCentered;
	private static boolean dialogOpen;
	private static boolean scrolling;
	private static int savedAreaX;
	private static int maxTextLength;
	private static int savedAreaY;
	private static int lastCharIndex;
	private static int savedAreaW;
	private static int lastCharTime;
	private static int savedAreaH;
	private static int charCycle;
	private static int savedCursorX;
	private static int savedCursorY;
	/**
	 * Text area box drawn by paint and drawScreenFrame, with cursorX and cursorY as the text
	 * origin inside it.
	 */
	private static int areaX;
	private static int areaY;
	private static int areaW;
	private static int areaH;
	private static int cursorX;
	private static int cursorY;
	private static int maxRowWidth;
	private static int textFont;
	private static int currentPage;
	private static boolean layoutReady;
	private static int lineHeight;
	private static String titleText;
	private static int pushAccelX;
	/**
	 * Eleven offsets into charTable, one slice per digit key for multi-tap entry.
	 */
	private static byte[] charRanges;
	private static byte[] charTable;
	private static boolean dialogDone;
	/**
	 * Sine by whole degree 0 to 359, with 16384 as 1.0.
	 */
	private static short[] sineTable;
    // ── Player state ─────────────────────────────────────────────────────────
	private static String playerName;
	private static int inputMode;
	/**
	 * Screen width and height in 11-bit fixed point, 240.0 and 320.0.
	 */
	private static int screenWidthFixed;
	private static Random randomSource;
	private static int screenHeightFixed;
	private static int brakeAccelX;
	private static int speedLimitX;
	private static int pickupThresholdA;
	private static int pickupThresholdB;
	private static int pickupThresholdC;
	private static int scrollLineY;
	private static int accel;
	private static int accelY;
	private static int bounceMax;
	private static boolean resultShown;
	private static short resultType;
	private static int messageButtonLabel;
    // ── Object pools ─────────────────────────────────────────────────────────
	private static Bullet[] hazards;
	/**
	 * Head and tail of the 10-slot hazards ring; head equal to tail means the ring is empty.
	 */
	private static int hazardHead;
	private static int hazardTail;
	private static int hazardIndex;
	private static int hitHazardIndex;
	private static int nextBoostHeight;
	private static int ceilingY;
	private static int nextRareBoostHeight;
	/**
	 * Horizontal speed of the ball in 11-bit fixed point, limited to speedLimitX either way.
	 */
	private static int ballSpeedX;
	private static int rareBoostCount;
	private static int ballWidth;
	private static int ballAccelX;
	/**
	 * Ball position in 11-bit fixed point; ballY is measured from cameraBase.
	 */
	private static int ballX;
	private static int ballY;
	private static boolean facingLeft;
	private static boolean sessionResumed;
	private static int aimOffset;
	private static int platformDrawWidth;
	/**
	 * Bit set of timed player states; setFlags restarts flagTime, and updatePhysics moves chains
	 * of these bits forward.
	 */
	private static int activeFlags;
	private static int flagTime;
	/**
	 * Head and tail of the 100-slot platforms ring, with the oldest entry at the head.
	 */
	private static int platformHead;
	private static boolean targetFacingLeft;
	private static int targetX;
	private static int platformWidth;
	private static int targetY;
	private static int platformThickness;
	private static int velocityX;
	private static int targetSpeed;
	private static int accelX;
	private static int targetAccel;
	/**
	 * Time units spent in the 0x1000 and 0x2000 states; it only runs while one of them is set.
	 */
	private static int fireTimer;
	private static int platformTail;
	private static int platformMinDistance;
	/**
	 * Start offsets into patternData of the low and high pattern sets, each with an end entry
	 * after its last pattern.
	 */
	private static short[] lowPatternStarts;
	private static short[] highPatternStarts;
	private static short[] patternData;
	/**
	 * Platform records reused through the ring at platformHead and platformTail.
	 */
	private static Counters[] platforms;
	private static int shotCount;
	private static int hitShotIndex;
	/**
	 * Active shots in slots 0 to shotCount - 1; removing one shifts the later ones down.
	 */
	private static Enemy[] shots;
	private static boolean multiplayerStarted;
	/**
	 * One bit per low pattern already used in the current cycle; the mask is cleared once every
	 * pattern has been used.
	 */
	private static int usedLowPatterns;
	private static int currentPlayer;
	private static int usedHighPatterns;
	private static int lastPlayer;
	/**
	 * Names for up to eight multiplayer slots, chosen by currentPlayer.
	 */
	private static String multiName0;
	private static String multiName1;
	private static String multiName2;
	private static String multiName3;
	private static String multiName4;
	private static String multiName5;
	private static String multiName6;
	private static String multiName7;
	private static int allLowPatterns;
	private static int editState;
	private static boolean menuFrozen;
	private static int allHighPatterns;
	/**
	 * Height in 11-bit fixed point that the view has climbed; world y minus cameraBase is the y
	 * drawn on screen.
	 */
	private static int cameraBase;
	private static int nextScreen;
	/**
	 * Height reached in whole units, cameraBase shifted right by 11.
	 */
	private static int finalScore;
	private static int loadingElapsed;
	/**
	 * Time bank for the title-screen ball in updateMenuFrame, in 1/2048-second units.
	 */
	private static int timeAccumulator;
	private static int lastLoadingTick;
	private static boolean boostsDisabled;
	private static int suspendTime;
	/**
	 * Height and speed of the square that bounces on the loading screen.
	 */
	private static int loadingBoxY;
	private static int loadingBoxSpeed;
	private static boolean helpPending;
	private static boolean actionInProgress;
	private static short helpStep;
	private static boolean finished;
	private static boolean resumePending;
	/**
	 * Game time banked in 1/2048-second units and spent in 34-unit physics steps.
	 */
	private static int accumulatedTime;
	/**
	 * Background offset in pixels within one 69-pixel tile, so the tiles scroll with the camera.
	 */
	private static int scrollPhase;
	private static boolean onGround;
	private static boolean hasSeenHazard;
	private static boolean hasSeenEnemy;


	/**
	 * Folds length bytes of data into crc with the CRC-32 that PNG uses; the caller seeds crc and
	 * takes the complement afterwards, as writeChunk does.
	 */
	private static void updateCrc(byte[] data, int length) {
		int n;
		// The 256-entry table is built once, on the first call, from the reflected polynomial
		// 0xEDB88320.
		if (crcTable == null) {
			crcTable = new int[256];
			for (n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) != 0) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c >>>= 1;
					}
				}
				crcTable[n] = c;
			}
		}
		for (int i = 0; i < length; i++) {
			// data[i] is sign-extended, but the & 0xFF keeps only the low eight bits of the xor,
			// so the table index equals the one for the unsigned byte.
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}
	}


	/**
	 * Writes value big-endian into chunkData at offset; encodePng uses it for header fields and
	 * the Adler-32 trailer.
	 */
	private static void putInt(int offset, int value) {
		chunkData[offset] = (byte) (value >> 24);
		chunkData[offset + 1] = (byte) (value >>> 16);
		chunkData[offset + 2] = (byte) (value >>> 8);
		chunkData[offset + 3] = (byte) value;
	}


	/**
	 * Copies the first count bytes of data to imageBuffer at pngWritePos and moves the position
	 * past them.
	 */
	private static void appendBytes(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			imageBuffer[pngWritePos++] = data[i];
		}
	}


	/**
	 * Appends value as four big-endian bytes, the byte order PNG uses for chunk lengths and CRCs.
	 */
	private static void appendInt(int value) {
		imageBuffer[pngWritePos++] = (byte) (value >> 24);
		imageBuffer[pngWritePos++] = (byte) (value >>> 16);
		imageBuffer[pngWritePos++] = (byte) (value >>> 8);
		imageBuffer[pngWritePos++] = (byte) value;
	}


	/**
	 * Emits one PNG chunk from the first length bytes of chunkData: length, type, data, and a CRC
	 * over the type and data but not the length.
	 */
	private static void writeChunk(byte[] type, int length) {
		crc = -1;
		appendInt(length);
		appendBytes(type, 4);
		appendBytes(chunkData, length);
		updateCrc(type, 4);
		updateCrc(chunkData, length);
		appendInt(~crc);
	}


	// Builds an uncompressed PNG at the start of imageBuffer from the raw pixels at srcOffset.
	private static int encodePng(int srcOffset) {
		// Starting again at 0 overwrites the previous PNG, so each image must be decoded before
		// the next frame is encoded.
		pngWritePos = 0;
		// The fixed eight-byte PNG signature.
		byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
		appendBytes(signature, 8);
		// A transposed tile was written frameHeight wide, so the header takes the swapped pair.
		int width = frameTransposed ? frameHeight : frameWidth;
		int height = frameTransposed ? frameWidth : frameHeight;
		int colorType = frameColorType;
		putInt(0, width);
		putInt(4, height);
		// Bit depth 8; the three zero bytes after the colour type are the compression, filter and
		// interlace methods.
		chunkData[8] = 8;
		// 255 selects 8-bit RGBA (colour type 6). Any other value names a palette in palettes and
		// gives indexed colour (type 3). frameIsRgba also records the pixel size that mirrorTile and
		// rotateTile read later.
		frameIsRgba = colorType == 255;
		if (frameIsRgba) {
			chunkData[9] = 6;
		} else {
			chunkData[9] = 3;
		}
		chunkData[10] = 0;
		chunkData[11] = 0;
		chunkData[12] = 0;
		writeChunk(pngIhdrType, 13);
		if (colorType != 255) {
			// Each 5-6-5 entry is widened to 8 bits per channel by repeating its top bits
			// underneath, so red 31 gives (31 << 3) + (31 >> 2) = 248 + 7 = 255 and red 0 stays 0.
			for (int i = 1; i < palettes[colorType].length; i++) {
				short entry = palettes[colorType][i];
				int red5 = (entry >> 11) & 0x1F;
				chunkData[i * 3] = (byte) ((red5 << 3) + (red5 >> 2));
				int green6 = (entry >> 5) & 0x3F;
				chunkData[i * 3 + 1] = (byte) ((green6 << 2) + (green6 >> 4));
				int blue5 = entry & 0x1F;
				chunkData[i * 3 + 2] = (byte) ((blue5 << 3) + (blue5 >> 2));
			}
			writeChunk(pngPaletteTag, palettes[colorType].length * 3 + 3);
			// A one-byte transparency chunk gives an alpha value to palette index 0 only; every
			// other index stays opaque.
			writeChunk(pngTransparencyTag, 1);
		}
		// Start of this frame's pixels relative to pixelStart; a call with pixelStart itself gives
		// 0, which mirrorTile and rotateTile use as their source index.
		pixelOffset = srcOffset - pixelStart;
		// 0x78 0xDA is a zlib stream header; the header, each stored block and the checksum go out
		// as separate IDAT chunks, which PNG readers join into one stream.
		chunkData[0] = 0x78;
		chunkData[1] = -38;
		writeChunk(pngDataTag, 2);
		int remaining;
		// Every row gets one leading filter byte, so a 16 by 16 palette frame needs 17 * 16 = 272
		// data bytes, one stored block.
		remaining = width + 1;
		remaining *= height;
		// Adler-32 starts with sums 1 and 0 and reduces both modulo 65521 after every byte.
		int sumA = 1;
		int sumB = 0;
		int col = 0;
		do {
			int blockLen = remaining;
			// Each stored block must fit chunkData (4096) with its 5-byte header. Palette blocks
			// hold up to 4087 bytes. RGBA blocks hold up to 1015 units, each a filter byte or a
			// 4-byte pixel, so at most 4060 bytes.
			if ((colorType != 255) || (blockLen <= 1015)) {
				if (blockLen > 4087) {
					blockLen = 4087;
				}
			} else {
				blockLen = 1015;
			}
			// remaining counts units, where a unit is a filter byte or a whole pixel, so for RGBA
			// it is not a byte count.
			remaining -= blockLen;
			if (colorType == 255) {
				int pos = 0;
				int pixel = 0;
				// Each unit is a filter byte of 0 or one pixel whose source bytes come in blue,
				// green, red, alpha order and go out as red, green, blue, alpha.
				while (pixel < blockLen) {
					int value = 0;
					// col counts units across rows; a multiple of width + 1 is the first unit of a
					// row, which becomes filter type 0 and consumes no source bytes.
					if (col % (width + 1) != 0) {
						int blue = imageBuffer[srcOffset++];
						int green = imageBuffer[srcOffset++];
						int red = imageBuffer[srcOffset++];
						int alpha = imageBuffer[srcOffset++];
						if (alpha < 0) alpha += 256;
						if (red < 0) red += 256;
						if (green < 0) green += 256;
						if (blue < 0) blue += 256;
						chunkData[pos + 5] = (byte) red;
						int tmpA1 = sumA + red;
						int tmpB1 = sumB + tmpA1;
						int modA1 = tmpA1 % 65521;
						int modB1 = tmpB1 % 65521;
						pos++;
						chunkData[pos + 5] = (byte) green;
						int tmpA2 = modA1 + green;
						int tmpB2 = modB1 + tmpA2;
						int modA2 = tmpA2 % 65521;
						int modB2 = tmpB2 % 65521;
						pos++;
						chunkData[pos + 5] = (byte) blue;
						int tmpA3 = modA2 + blue;
						int tmpB3 = modB2 + tmpA3;
						sumA = tmpA3 % 65521;
						sumB = tmpB3 % 65521;
						pos++;
						value = alpha;
					}
					col++;
					chunkData[pos + 5] = (byte) value;
					if (value < 0) value += 256;
					int tmpA = sumA + value;
					int tmpB = sumB + tmpA;
					sumA = tmpA % 65521;
					sumB = tmpB % 65521;
					pixel++;
					pos++;
				}
				// For RGBA the block length becomes the bytes actually written; 1015 units with
				// one filter byte among them give 1014 * 4 + 1 = 4057 bytes.
				blockLen = pos;
			} else {
				for (int pos = 0; pos < blockLen; pos++) {
					int value = 0;
					if (col % (width + 1) != 0) {
						value = imageBuffer[srcOffset++];
					}
					col++;
					chunkData[pos + 5] = (byte) value;
					if (value < 0) value += 256;
					int tmpA = sumA + value;
					int tmpB = sumB + tmpA;
					sumA = tmpA % 65521;
					sumB = tmpB % 65521;
				}
			}
			// Bit 0 of the block header marks the final block, and the zero type bits select an
			// uncompressed stored block.
			if (remaining == 0) {
				chunkData[0] = 1;
			} else {
				chunkData[0] = 0;
			}
			// LEN goes out little-endian, followed by NLEN, its ones' complement, as stored
			// deflate blocks require.
			chunkData[1] = (byte) blockLen;
			chunkData[2] = (byte) (blockLen >>> 8);
			chunkData[3] = (byte) (65535 - blockLen);
			chunkData[4] = (byte) ((65535 - blockLen) >>> 8);
			writeChunk(pngDataTag, blockLen + 5);
		} while (remaining > 0);
		// The Adler-32 value goes out big-endian in its own IDAT chunk, then IEND closes the
		// image.
		putInt(0, (sumB << 16) + sumA);
		writeChunk(pngDataTag, 4);
		writeChunk(pngEndTag, 0);
		// pngLength is the PNG length at the front of imageBuffer. The return value is the source
		// offset just past the consumed pixels.
		pngLength = pngWritePos;
		return srcOffset;
	}


	/**
	 * Decodes the PNG that encodePng left at the front of data; decoding always starts at index 0,
	 * and every caller passes 0 as offset.
	 */
	private static Image decodeImage(byte[] data, int offset, int length) {
		return Image.createImage(data, 0, length);
	}


	/**
	 * Copies the untouched pixels in pixelCopy into the tile region of imageBuffer with optional
	 * flips. Dimensions are unchanged, so frameTransposed is cleared. The pixel size (4 bytes or 1) comes
	 * from frameIsRgba, as set by the last encodePng call.
	 */
	private static void mirrorTile(boolean flipX, boolean flipY) {
		frameTransposed = false;
		// step is the output move per source pixel and skip the extra move after each row, both
		// counted in pixels and multiplied by 4 for RGBA.
		int step = 1;
		int skip = 0;
		int pos = pixelStart + pixelOffset;
		int src = pixelOffset;
		if (flipX) {
			step = -1;
			// With flipX the first source pixel lands at the end of the first output row, and each
			// row is written right to left.
			pos += frameIsRgba ? (frameWidth - 1) << 2 : frameWidth - 1;
			if (!flipY) {
				// After a reversed row pos sits one pixel before that row's start; adding twice
				// the width reaches the last pixel of the next row, so for width 8 it goes from -1
				// to 15.
				skip = frameWidth << 1;
			}
		}
		if (flipY) {
			pos += frameIsRgba ? (frameWidth * (frameHeight - 1)) << 2 : frameWidth * (frameHeight - 1);
			if (!flipX) {
				// After a forward row pos sits at the start of the row below; going back two
				// widths reaches the start of the row above, because output rows run from the
				// bottom up.
				skip = -frameWidth << 1;
			}
		}
		// With both flips skip stays 0 and the whole tile is written backwards from its last
		// pixel.
		for (int row = 0; row < frameHeight; row++) {
			for (int col = 0; col < frameWidth; col++) {
				imageBuffer[pos] = pixelCopy[src];
				if (frameIsRgba) {
					imageBuffer[pos + 1] = pixelCopy[src + 1];
					imageBuffer[pos + 2] = pixelCopy[src + 2];
					imageBuffer[pos + 3] = pixelCopy[src + 3];
					pos += step << 2;
					src += 4;
				} else {
					pos += step;
					src++;
				}
			}
			pos += frameIsRgba ? skip << 2 : skip;
		}
	}


	/**
	 * Writes the tile frameHeight wide and frameWidth tall and sets frameTransposed so encodePng swaps
	 * dimensions. For a W by H tile, source (r, c) goes to output (row c, column r) with no flags.
	 * It goes to (c, H-1-r) with flipX, (W-1-c, r) with flipY and (W-1-c, H-1-r) with
	 * both.
	 */
	private static void rotateTile(boolean flipX, boolean flipY) {
		frameTransposed = true;
		// stride moves one output row per source pixel. step undoes a column of frameWidth strides and
		// moves one column across.
		int stride = frameHeight;
		// For a tile with frameWidth 3 and frameHeight 2, stride is 2, so source row 0 goes to
		// offsets 0, 2 and 4, and step -5 takes pos from 6 back to 1 for source row 1.
		int step = -frameWidth * frameHeight + 1;
		int pos = pixelStart + pixelOffset;
		// pixelCopy is read in source order from pixelOffset while pos jumps through the
		// transposed output.
		int src = pixelOffset;
		// With both flips the walk starts at the last output pixel and runs backwards in both
		// directions.
		if (flipX && flipY) {
			stride = -frameHeight;
			step = frameHeight * frameWidth - 1;
			// Shift binds looser than minus, so this is (frameWidth * frameHeight - 1) << 2.
			pos += frameIsRgba ? (frameWidth * frameHeight) - 1 << 2 : frameWidth * frameHeight - 1;
		} else if (flipX) {
			// With flipX alone each source row starts at the end of the first output row, and step
			// moves one column left as well as back to the top.
			step = -frameHeight * frameWidth - 1;
			pos += frameIsRgba ? (frameHeight - 1) << 2 : frameHeight - 1;
		} else if (flipY) {
			step = frameHeight * frameWidth + 1;
			stride = -frameHeight;
			pos += frameIsRgba ? (frameHeight * (frameWidth - 1)) << 2 : frameHeight * (frameWidth - 1);
		}
		for (int row = 0; row < frameHeight; row++) {
			for (int col = 0; col < frameWidth; col++) {
				imageBuffer[pos] = pixelCopy[src];
				if (frameIsRgba) {
					imageBuffer[pos + 1] = pixelCopy[src + 1];
					imageBuffer[pos + 2] = pixelCopy[src + 2];
					imageBuffer[pos + 3] = pixelCopy[src + 3];
					pos += stride << 2;
					src += 4;
				} else {
					pos += stride;
					src++;
				}
			}
			pos += frameIsRgba ? step << 2 : step;
		}
	}


	// Returns the image slot for a frame; a non-zero mode selects its transformed variant.
	private static int findFrame(int frameIndex, int mode) {
		// variantModes[s] holds the mode code of the variant at slot s + 1, and 15 ends the list. If
		// no code matches, the slot where 15 was read is returned.
		int index = shortTable[frameIndex + 309];
		if (mode != 0) {
			int code;
			while ((code = variantModes[index]) != 15) {
				index++;
				if (code == mode) {
					return index;
				}
			}
		}
		return index;
	}


	/**
	 * Height of a frame's base image; drawTransformed swaps it with the width for the transposing
	 * modes.
	 */
	private static int getImageHeight(int frame) {
		return spriteImages[findFrame(frame, 0)].getHeight();
	}


	private static int getImageWidth(int frame) {
		return spriteImages[findFrame(frame, 0)].getWidth();
	}


	/**
	 * Loads the palettes once from "p". Then it loads every frame of set index from "g" + index
	 * into the slots from shortTable[304 + index] up to the next set's first slot. Errors are
	 * swallowed, so a set can be left partly loaded.
	 */
	private static void loadSprite(int index) {
		// first is the set's first image slot and, in the loop below, the slot the next frame will
		// fill.
		int first = shortTable[index + 304];
		if (!palettesLoaded) {
			try {
				// Palette file layout: a count byte, then per palette a length byte and length - 1
				// big-endian shorts for entries 1 onwards.
				openResource("p", 0L);
				int count = dataStream.readByte();
				if (count < 0) count += 256;
				palettes = new short[count][];
				for (int i = 0; i < count; i++) {
					int len = dataStream.readByte();
					if (len < 0) len += 256;
					palettes[i] = new short[len];
					for (int j = 1; j < len; j++) {
						palettes[i][j] = dataStream.readShort();
					}
				}
				palettesLoaded = true;
			} catch (Exception e) {
			}
		}
		// A set counts as loaded once its first slot holds an image, so repeated calls cost
		// nothing.
		if (spriteImages[first] != null) {
			return;
		}
		try {
			openResource(new StringBuffer().append("g").append(index).toString(), 0L);
			// loadFrame returns the slot after the frame and its variants, so the loop stops at
			// the first slot of the next set.
			while (first < shortTable[304 + (index + 1)]) {
				// Keeps the loading animation running between the frames of a long set.
				tickLoadingScreen(2, first);
				first = loadFrame(first);
			}
			closeResourceStream();
		} catch (Exception e) {
		}
	}


	private static int loadFrame(int frameIndex) {
		try {
			// Frame header: width and height as unsigned shorts, then the colour type byte.
			frameWidth = dataStream.readUnsignedShort();
			frameHeight = dataStream.readUnsignedShort();
			frameColorType = dataStream.readUnsignedByte();
			// Four bytes per pixel for RGBA and one palette index otherwise; a 10 by 10 RGBA frame
			// takes 400 bytes.
			int size = (frameColorType == 255 ? frameWidth << 2 : frameWidth) * frameHeight;
			// The pixels sit at the end of imageBuffer, one byte short of it, leaving the front
			// free for the PNG.
			int start = imageBuffer.length - size - 1;
			readFully(start, size, imageBuffer);
			frameTransposed = false;
			pixelStart = start;
			// pixelCopy keeps an untouched copy because each variant overwrites the pixel region
			// in imageBuffer.
			for (int i = 0; i < size; i++) {
				pixelCopy[i] = imageBuffer[i + start];
			}
			// The base image goes into slot frameIndex itself.
			encodePng(start);
			spriteImages[frameIndex] = decodeImage(imageBuffer, 0, pngLength);
			// The low four bits of the next byte give how many transformed variants follow, each
			// named by one mode byte.
			int modeCount = dataStream.readByte() & 15;
			if (modeCount > 0) {
				int[] modes = new int[modeCount];
				for (int i = 0; i < modeCount; i++) {
					modes[i] = dataStream.readByte();
				}
				for (int i = 0; i < modeCount; i++) {
					int p = 0;
					while (p < pixelOffset) {
						imageBuffer[p + pixelStart] = pixelCopy[p];
						p++;
					}
					switch (modes[i]) {
						case 1:
							rotateTile(true, false);
							break;
						case 2:
							mirrorTile(true, true);
							break;
						case 3:
							rotateTile(false, true);
							break;
						case 4:
							mirrorTile(true, false);
							break;
						case 5:
							mirrorTile(false, true);
							break;
						case 6:
							rotateTile(false, false);
							break;
						case 7:
							rotateTile(true, true);
							break;
					}
					encodePng(pixelStart);
					spriteImages[frameIndex + 1] = decodeImage(imageBuffer, 0, pngLength);
					variantModes[frameIndex] = modes[i];
					frameIndex++;
				}
				variantModes[frameIndex] = 15;
			}
		} catch (Exception e) {
		}
		return frameIndex + 1;
	}

	
	private static void drawTransformed(int frame, int x, int y, int align, int transform) {
		int width = getImageWidth(frame);
		int height = getImageHeight(frame);
		if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		int drawX = x - alignOffset(align, width);
		int drawY = y - scaleForFlags(align, height);
		graphics.drawImage(spriteImages[findFrame(frame, transform)], drawX, drawY, 0);
	}


	private static int alignOffset(int flags, int size) {
		if ((flags & 1) != 0) {
			return size >> 1;
		}
		if ((flags & 8) != 0) {
			return size;
		}
		return 0;
	}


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
    if ((font & 0x7f) >= 3) {
      x -= alignOffset(anchor, measureText(font, text));
      y -= scaleForFlags(anchor, getFontHeight(font));
    }
    Graphics target = graphics;
    int fontId = font & 0x7f;
    if (cachedGraphics != target || cachedFontFrame != idSeed || cachedFontId != fontId) {
      cachedGraphics = target;
      cachedFontFrame = idSeed;
      cachedFontId = fontId;
      // Bitmap fonts have no device font; the phone here refuses a null one.
      if (fontId < 3) {
        target.setFont(getFont(fontId));
      }
    }
    if (fontId >= 3) {
      // bitmap font: draw each glyph frame and advance by its width
      for (int idx = 0; idx < text.length(); idx++) {
        int glyph = indexOfChar(fontId, text.charAt(idx));
        short frame;
        if ((frame = shortTable[818 + (shortTable[816 + (fontId - 3)] + glyph)]) > 0) {
          drawTransformed(frame - 1, x + dataTable[258 + (shortTable[35 + (fontId - 3)] + glyph)],
              y + dataTable[516 + (shortTable[37 + (fontId - 3)] + glyph)], 20, 0);
        }
        x += dataTable[0 + (shortTable[33 + (fontId - 3)] + glyph)];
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
        int glyph = indexOfChar(fontId, text.charAt(idx));
        width += dataTable[0 + (shortTable[33 + (fontId - 3)] + glyph)];
      }
      return width;
    }
    return getFont(font).stringWidth(text);
  }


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
    idSeed = 0;
    frameTick = 0;
    frameDelta = 0;
    playTime = 0;
    gameOver2 = false;
    frameTime = (int) System.currentTimeMillis() - startMillis;
    for (int i = 0; i < 4; i++) {
      frameTimes[i] = 0;
    }
    lastLightsTime = 0L;
    cursorHidden = true;
    lastBlinkTime = 0;
  }


  private static void updateTimer() {
    idSeed++;
    prevFrameTime = frameTime;
    // currentTime is measured from startMillis; timeDelta is the raw gap since the previous smoothed
    // frame time.
    int timeDelta = (currentTime = (int) System.currentTimeMillis() - startMillis) - prevFrameTime;
    for (int i = 0; i < 3; i++) {
      frameTimes[i] = frameTimes[i + 1];
    }
    frameTimes[3] = currentTime;
    if (frameTick < 4) {
      frameTick++;
    }
    if (frameTick > 1) {
      averageDelta = (currentTime - frameTimes[4 - frameTick]) / (frameTick - 1);
    } else {
      averageDelta = 0;
    }
    // advance by the average frame length, then pull a quarter of the way towards the real clock
    frameDelta = frameTime;
    frameTime += averageDelta;
    frameTime += (currentTime - frameTime) >> 2;
    frameDelta = frameTime - frameDelta;
    // a jump of more than a second (pause or clock change) counts as a short frame
    if (timeDelta < -1000 || timeDelta > 1000) {
      frameDelta = 10;
    }
    if (frameDelta < 0) {
      frameDelta = 0;
    }
    if (inGameplay) {
      playTime += frameDelta;
    }
    if (frameTime - lastBlinkTime > 300) {
      cursorHidden = !cursorHidden;
      lastBlinkTime = frameTime;
    }
  }


  private static void saveOptions() {
    cacheResource("ropt", options);
  }


  private static void tickLoadingScreen(int gameState, int value) {
    if (!initialized) {
      return;
    }
    updateTimer();
    int ticks = (frameDelta << 11) / 1000;
    if ((loadingBoxSpeed += fixedMul(-bounceAccel, ticks)) < fallSpeed) {
      loadingBoxSpeed = fallSpeed;
    }
    if ((loadingBoxY += fixedMul(loadingBoxSpeed, ticks)) < 0) {
      loadingBoxSpeed = bounceSpeed;
      loadingBoxY = 0;
    }
    // A clock that has stepped backwards puts lastLoadingTick 1000 ms in the past, so the 100 ms check
    // below fires at once.
    if (lastLoadingTick > frameTime) {
      lastLoadingTick = frameTime - 1000;
    }
    // every 100 ms: tick and add 100 to loadingElapsed
    if (frameTime - lastLoadingTick > 100) {
      paintLoadingIndicator();
      lastLoadingTick = frameTime;
      loadingElapsed += 100;
    }
  }


  public final void hideNotify() {
    if (overlayShown && !inDialog) {
      instance.keyPressed(shortTable[18] - 20);
    }
    appHidden = true;
  }


  public final void showNotify() {
    if (canvasReady && gameStarted && (inGameplay || !gameStarted) && !actionInProgress && !resultShown) {
      clearKeyState();
      frameDone = true;
      openMenu();
    }
    clearKeyState();
    frameDone = true;
    if (overlayShown && !inDialog) {
      instance.keyPressed(shortTable[18] - 20);
    }
    appHidden = false;
  }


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
      tickLoadingScreen(4, (int) offset);
      closeResourceStream();
      DataInputStream stream = new DataInputStream(instance.getClass()
          .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
      for (; offset > 0L; offset -= stream.skip(offset)) {
      }
      dataStream = stream;
      return;
    } catch (Exception e) {
      return;
    }
  }


  private static void readFully(int offset, int length, byte[] buffer) throws IOException {
    int read;
    for (; length > 0; length -= read) {
      read = dataStream.read(buffer, offset, length);
      offset += read;
    }
  }


  private static byte[] readChunkBytes(int file, int offset, int length, byte[] unused) {
    byte[] data = new byte[length];
    try {
      openResource(new StringBuffer().append("b").append(file).toString(), offset);
      readFully(0, length, data);
      closeResourceStream();
    } catch (Exception e) {
    }
    return data;
  }


  private static short[] readChunkShorts(int file, int offset, int length, short[] unused) {
    short[] values = new short[length >> 1];
    byte[] data = readChunkBytes(file, offset, length, null);
    for (int i = 0; i < length; i += 2) {
      values[i >> 1] = (short) (((data[i] & 0xff) << 8) + (data[i + 1] & 0xff));
    }
    return values;
  }


  private static void updateLights() {
    // The backlight is on only while lightsEnabled is set and options[0] is nonzero. Any exception
    // from the device call is ignored.
    boolean lightsOn = lightsEnabled && options[0] != 0;
    try {
      DeviceControl.setLights(0, lightsOn ? 100 : 0);
      return;
    } catch (Exception e) {
      return;
    }
  }


  private static void loadStrings(int index) {
    if (labels[shortTable[index + 299]] != null) {
      return;
    }
    try {
      openResource("l", intTable[0]);
      for (int i = 0; i < 66; i++) {
        labels[i] = dataStream.readUTF();
      }
      closeResourceStream();
      return;
    } catch (Exception e) {
      return;
    }
  }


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
    synchronized (keyLock) {
      keyQueueLength = 0;
    }
    for (int i = 0; i < 80; i++) {
      keyDown[i] = false;
    }
  }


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
    synchronized (keyLock) {
      if (keyQueueLength >= 19) {
        clearKeyState();
      }
      keyCode += 20;
      keyQueueCodes[keyQueueLength] = keyCode;
      keyQueuePressed[keyQueueLength] = true;
      keyQueueLength++;
    }
  }


  public final void keyReleased(int keyCode) {
    if ((keyCode + 20 >= 80) | (keyCode < -20)) {
      return;
    }
    keyEventPending = true;
    synchronized (keyLock) {
      if (keyQueueLength >= 19) {
        clearKeyState();
      }
      keyCode += 20;
      keyQueueCodes[keyQueueLength] = keyCode;
      keyQueuePressed[keyQueueLength] = false;
      keyQueueLength++;
    }
  }


  /**
   * Drains the queue once, turning presses and releases into keyDown changes and actions.
   */
  private static void processKeys() {
    int idx;
    for (idx = 0; ; idx++) {
      int key;
      boolean pressed;
      // Keys are added on the phone's event thread, so each entry is read under the same lock.
      synchronized (keyLock) {
        if (idx >= keyQueueLength) {
          break;
        }
        key = keyQueueCodes[idx];
        pressed = keyQueuePressed[idx];
      }
      if (pressed) {
        keyDown[key] = true;
        if (dialogOpen) {
          if (matchesKey(key, 16)) {
            lastCharIndex = -1;
          } else {
            int offset = key - 68;
            int digit = offset >= 0 && offset <= 9 ? offset : -1;
            if (digit != -1) {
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
                cursorHidden = true;
              }
              lastCharTime = frameTime;
              lastCharIndex = -1;
            }
          }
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
            if (handled) {
              continue;
            }
          }
          handledKey = false;
          activated = false;
          if (!inputBlocked) {
            lastKey = key;
            keyRepeatCount = 0;
            lastKeyTime = frameTime;
            handleNavigation(key);
          }
          if (!handledKey || activeSprite == -1 && !activated) {
            if (!inGameplay) {
              if (!continueRequested) {
                int menuId = menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0;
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
                  } else if (!inGameplay && gameStarted) {
                    continueRequested = true;
                  }
                }
                if (!inDialog && overlayShown && overlayDismissable && matchesKey(key, 327704)) {
                  overlayShown = false;
                  showMenu();
                  clearKeyState();
                }
              }
            } else {
              if (!actionInProgress && !sessionResumed && !resultShown) {
                if (matchesKey(key, 13) && !actionInProgress) {
                  openMenu();
                }
                if (matchesKey(key, 131084) && !actionInProgress) {
                  addAimShot();
                }
              }
            }
          }
        }
      } else if (keyDown[key]) {
        keyDown[key] = false;
        if (!dialogOpen) {
          handledKey = false;
          if (!inputBlocked && (!locked && itemCount > 0)) {
            if (triggerBindings(key)) {
              handledKey = true;
            } else if (inputEnabled && activeSprite != -1) {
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
            if (!inGameplay) {
              int menuId = menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0;
              if (matchesKey(key, 262152)) {
                if (menuId == 7) {
                  submitScores();
                }
                if (menuId == 8) {
                  openMoreGames();
                }
              }
            } else if (!actionInProgress && !sessionResumed) {
              if (resultShown) {
                switch (resultType) {
                  case 1:
                    if (matchesKey(key, 262152)) {
                      showNextHelpPage();
                    }
                    break;
                  case 2:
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
              if (currentPlayer == lastPlayer) {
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
    // Keys the phone queued while these were handled wait for the next pass.
    synchronized (keyLock) {
      int left = keyQueueLength - idx;
      for (int i = 0; i < left; i++) {
        keyQueueCodes[i] = keyQueueCodes[idx + i];
        keyQueuePressed[i] = keyQueuePressed[idx + i];
      }
      keyQueueLength = left > 0 ? left : 0;
    }
  }


  // key values of 65536 and above pack a count (high bits) and a table offset (low bits)
  private static boolean isAnyKeyDown(int key) {
    if (key < 65536) {
      if (key < 80) {
        return keyDown[key];
      }
    } else {
      for (int i = 0; i < key >> 16; i++) {
        short keyCode;
        if ((keyCode = shortTable[(key & 0xffff) + i]) < 80 && keyDown[keyCode]) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Below 65536 the binding is one key code. Otherwise 131086 = (2 << 16) + 14 checks
   * shortTable[14] and [15], and 262152 = (4 << 16) + 8 checks entries 8 to 11.
   */
  private static boolean matchesKey(int keyCode, int binding) {
    if (binding < 65536) {
      if (keyCode == binding) {
        return true;
      }
      return false;
    }
    for (int i = 0; i < binding >> 16; i++) {
      if (shortTable[(binding & 0xffff) + i] == keyCode) {
        return true;
      }
    }
    return false;
  }


    /**
     * paint() draws only while fullRedraw is set, so system-initiated repaints are ignored. paintDone
     * stays false until the paint finishes, and the waiting loops rely on that.
     */
    private void requestRepaint() {
        paintDone = false;
        fullRedraw = true;
        repaint();
        serviceRepaints();
    }


    /**
     * Branches are checked in order: loading overlay (loadingShown), dialog, non-gameplay screens,
     * gameplay, and otherwise a black screen. Only the first match draws.
     */
    public final void paint(Graphics canvasGraphics) {
        cachedFontId = -1;
        // Skipping here keeps paintDone false, so a waiter keeps spinning until a requested paint
        // actually runs.
        if (!fullRedraw) {
            return;
        }
        fullRedraw = false;
        DirectUtils.getDirectGraphics(canvasGraphics);
        graphics = canvasGraphics;
        drawn = false;
        if (loadingShown) {
            if (needsRedraw) {
                String loadingText = labels[18];
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    loadingText = loadingText + ".";
                }
                loadingDots++;
                int boxWidth = measureText(0, labels[18] + "...");
                boxWidth += boxWidth >> 2;
                int height = smallFont.getHeight();
                int boxTop = 160 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxTop + 2, boxWidth, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(120 - (boxWidth >> 1), boxTop, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (boxWidth >> 1), boxTop, boxWidth, height << 1);
                drawText(0, loadingText, 120 - (measureText(0, labels[18] + "...") >> 1), 160, 36);
                needsRedraw = false;
            } else {
                drawn = true;
                if (!canvasReady) {
                    graphics.setColor(16052202);
                    graphics.fillRect(0, 0, 240, 320);
                    int boxY = scaledY(loadingBoxY) - 160;
                    graphics.setColor(0);
                    graphics.fillRect(109, boxY - 1, 22, 22);
                    graphics.setColor(13289493);
                    graphics.fillRect(110, boxY, 20, 20);
                } else {
                    drawBackground();
                    graphics.setColor(0);
                    drawText(3, labels[21], 120, 240, 17);
                    if (loadingElapsed > 2000) {
                        drawTransformed(26, 113, scaledY(loadingBoxY) - 160, 33, 0);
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
                        drawBackground();
                        if (!multiplayerStarted) {
                            drawScoreList();
                        } else {
                            drawFinalScore();
                        }
                        drawItems();
                        drawFramedBox(0, 0, 240, 291);
                        int savedClipX = clipX;
                        int savedClipY = clipY;
                        int savedClipWidth = clipWidth;
                        int savedClipHeight = clipHeight;
                        setClip(13, 101, 214, 265);
                        graphics.setColor(0);
                        drawText(3, titleText, 120, 101, 17);
                        int nameX = 240 - measureText(3, enteredName) >> 1;
                        if (cursorHidden) {
                            graphics.setColor(0);
                            drawText(3, enteredName, nameX, 189, 20);
                        } else {
                            graphics.setColor(0);
                            drawText(3, enteredName + "_", nameX, 189, 20);
                        }
                        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    }
                    break;
                case 2:
                    if (multiplayerStarted) {
                        drawScreenFrame(9);
                        drawn = true;
                        drawFramedBox(20, 160, 200, getFontHeight(3) << 2);
                        graphics.setColor(0);
                        drawText(3, titleText, 33, 173, 20);
                        int nameY = 173 + getFontHeight(3);
                        if (cursorHidden) {
                            graphics.setColor(0);
                            drawText(3, enteredName, 33, nameY, 20);
                            break;
                        }
                        graphics.setColor(0);
                        drawText(3, enteredName + "_", 33, nameY, 20);
                    }
                    break;
                default:
                    break;
            }
            drawMenuOptions(lineHeight, 47);
        } else if (!inGameplay) {
            setClip(0, 0, 240, 320);
            if (inDialog) {
                drawScreenFrame(menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0);
            } else if (overlayShown) {
                // Intro timeline measured from suspendTime. Sprite 253 slides from x = -97 to 11
                // over 500..800, sprite 252 from x = 338 to 229 over 900..1200, and sprite 254
                // from y = -112 to 20 over 1300..1600. Each then stays at its end position.
                int elapsed = frameTime - suspendTime;
                drawBackground();
                if (elapsed > 100) {
                    drawTransformed(255, 11, 292, 6, 0);
                    drawTransformed(256, 229, 292, 10, 0);
                }
                if (elapsed > 500 && elapsed < 800) {
                    drawTransformed(253, 108 * (elapsed - 500) / 300 - 97, 152, 20, 0);
                }
                if (elapsed >= 800) {
                    drawTransformed(253, 11, 152, 20, 0);
                }
                if (elapsed > 900 && elapsed < 1200) {
                    drawTransformed(252, 98 - 109 * (elapsed - 900) / 300 + 240, 152, 24, 0);
                }
                if (elapsed >= 1200) {
                    drawTransformed(252, 229, 152, 24, 0);
                }
                if (elapsed > 1300 && elapsed < 1600) {
                    drawTransformed(254, 120, 132 * (elapsed - 1300) / 300 - 112, 17, 0);
                }
                if (elapsed >= 1600) {
                    drawTransformed(254, 120, 20, 17, 0);
                }
                if (elapsed > 2000) {
                    instance.keyPressed(shortTable[18] - 20);
                }
            } else {
                exitRequested = true;
                drawScreenFrame(menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0);
            }
        } else if (canvasReady) {
            drawBackground();
            if (!actionInProgress) {
                if (multiplayerStarted) {
                    drawScoreMarks(1, 332);
                } else {
                    drawScoreMarks(0, 332);
                }
                drawSpecialSprites();
                drawPlatforms();
                drawSprites();
                drawPlayer();
                drawShots();
                fillTiled(1, 0, 0, 240, 38);
                String scoreText = groupChars("" + finalScore, labels[27]);
                graphics.setColor(0);
                drawText(3, scoreText, 15, 22, 36);
                drawMenuOptions(-1, 16);
                if (multiplayerStarted) {
                    String playerText = replacePlaceholder(labels[37], "" + (currentPlayer + 1), 1);
                    graphics.setColor(0);
                    drawText(3, playerText, 194, 0, 24);
                }
                if (resultShown) {
                    int width = areaW;
                    drawTiledPanel(areaX, areaY, width + (6 - (width - 32) % 6), areaH + (6 - (areaH - 30) % 6), 262, 270);
                    paintText(textFont, cursorX, cursorY, fineScroll >> 10);
                    drawScrollArrows();
                    width = measureText(3, labels[messageButtonLabel] + "(P)") + 38;
                    String buttonLabel = labels[messageButtonLabel];
                    getFontHeight(3);
                    drawButton(buttonLabel, 0, 291, width, false);
                }
            } else if (multiplayerStarted) {
                drawFinalScore();
            } else {
                int screen = menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0;
                if (screen != 7 && screen != 8) {
                    drawScoreList();
                }
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (!drawn) {
            drawItems();
        }
        paintDone = true;
    }


    // Shows the loading indicator and waits until the repaint has finished.
    private static void paintLoadingIndicator() {
        if (!paintDone) {
            return;
        }
        frameDone = false;
        loadingShown = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!paintDone);
        loadingShown = false;
        System.gc();
    }


    public GameScreen() {
        super(false);
    }


    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }


    private static boolean openPlatformLink(String url) {
        try {
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public final void run() {
        initialized = false;
        scoreTable = -1;
        paintDone = true;
        keyMask = 0;
        startTimedScroll(0, 0);
        fineScroll = 0;
        scrollAccum = 0;
        timedScrollStart = 0;
        laidOutText = null;
        try {
            openResource("i", 0L);
            dataTable = new byte[798];
            readFully(0, 798, dataTable);
            shortTable = new short[1076];
            for (int i = 0; i < 1076; i++) {
                shortTable[i] = dataStream.readShort();
            }
            intTable = new int[143];
            for (int i = 0; i < 143; i++) {
                intTable[i] = dataStream.readInt();
            }
            closeResourceStream();
        } catch (Exception e) {
        }
        if (!initialized) {
            startMillis = (int) System.currentTimeMillis();
            frameTime = 0;
            currentTime = 0;
            prevFrameTime = 0;
            resetTimer();
            // The stored options must be exactly 5 bytes; anything else is replaced by defaults
            // with only options[0] set.
            if ((options = getResourceBytes("ropt")) == null || options.length != 5) {
                options = new byte[5];
                for (int i = 0; i < 5; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
            }
            sprites = new Sprite[10];
            drawOrder = new int[10];
            itemCount = 0;
            activeSprite = -1;
            pendingSprite = -1;
            horizontalEnabled = false;
            locked = false;
            inputEnabled = false;
            keyBindings = new Offsets[10];
            keyBindingCount = 0;
            updateTargets(true);
            clearElements();
            overlayShown = true;
            queuedScreen = -1;
            overlayDismissable = false;
            menuOpen = false;
            resumeScreen = -1;
            inDialog = false;
            resumePending = false;
            onGround = false;
            actionInProgress = false;
            menuFrozen = true;
            platformWidth = 116736;
            platformThickness = 30720;
            platformMinDistance = 30720 + (platformThickness >> 1) >> 11;
            pushAccelX = 798720;
            brakeAccelX = 1024000;
            bounceAccel = 1769472;
            speedLimitX = 884736;
            fallSpeed = -1105920;
            bounceSpeed = 1105920;
            scrollLineY = 471040;
            accelY = 614400;
            bounceMax = 1843200;
            pickupThresholdA = 2730;
            pickupThresholdB = 3072;
            pickupThresholdC = 1024;
            worldWidth = 655360;
            cullMargin = 983040;
            loadingElapsed = 0;
            lastLoadingTick = 0;
            loadingBoxY = 0;
            loadingBoxSpeed = bounceSpeed;
            screenWidthFixed = 491520;
            screenHeightFixed = 655360;
            scaleX = fixedDiv(screenWidthFixed, worldWidth);
            scaleY = fixedDiv(screenHeightFixed, cullMargin);
            platformDrawWidth = fixedMul(scaleX, platformWidth);
            ballWidth = fixedDiv(40960, scaleX);
            aimOffset = fixedDiv(67584, scaleY);
            // When gameStarted is true, the middle test reduces to inGameplay || actionInProgress.
            if (gameStarted && (inGameplay || !gameStarted || actionInProgress)) {
                if (!actionInProgress && !resultShown) {
                    openMenu();
                }
                if (actionInProgress) {
                    clearElements();
                    if (!dialogOpen) {
                        continueAfterScore();
                    }
                }
            } else if (canvasReady && !inDialog) {
                int screen = menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0;
                saveSelection(getSelectedId());
                clearElements();
                layoutScreen(screen);
            }
            if (resultShown) {
                switch (resultType) {
                    case 2:
                        resetGame();
                        showMessageBox(labels[64], 65, (short) 2);
                        break;
                    case 1:
                        if (helpStep < 4 && helpPending) {
                            helpStep--;
                            showNextHelpPage();
                        }
                        break;
                    default:
                        break;
                }
            }
            multiplayerStarted = false;
            sessionResumed = false;
            lastPlayer = 1;
            currentPlayer = -1;
            multiName0 = "";
            multiName1 = "";
            multiName2 = "";
            multiName3 = "";
            multiName4 = "";
            multiName5 = "";
            multiName6 = "";
            multiName7 = "";
            nextScreen = 0;
            resultShown = false;
            resultType = 0;
            messageButtonLabel = -1;
            platforms = new Counters[100];
            for (int i = 0; i < 100; i++) {
                platforms[i] = new Counters();
            }
            resetPlatformQueue();
            patternData = null;
            highPatternStarts = null;
            lowPatternStarts = null;
            hazards = new Bullet[10];
            for (int i = 0; i < 10; i++) {
                hazards[i] = new Bullet();
            }
            resetHazardQueue();
            ceilingY = 88;
            if (sineTable == null) {
                // Sine table in 2.14 fixed point, built from a cosine recurrence
                int[] cosTable = new int[360];
                // Both seeds carry 30 fraction bits: cosPrev is cos 0 and cosCurr is cos 1 degree. The
                // multiplier in the loop is 2cos(1 degree) at the same scale, so each step
                // computes cos((n+1)°) = 2cos(1°)cos(n°) - cos((n-1)°). The >> 14 stores results
                // with 65536 as 1.0.
                long cosPrev = 1073741824L;
                long cosCurr = 1073578287L;
                cosTable[0] = (int) (cosPrev >> 14);
                cosTable[1] = (int) (cosCurr >> 14);
                for (int i = 2; i < 90; i++) {
                    long cosNext = (cosCurr * 2147156574L >> 30) - cosPrev;
                    cosTable[i] = (int) (cosNext >> 14);
                    cosPrev = cosCurr;
                    cosCurr = cosNext;
                }
                cosTable[90] = 0;
                for (int i = 89; i > 0; i--) {
                    cosTable[i + 90] = -cosTable[90 - i];
                }
                cosTable[180] = -65536;
                for (int i = 179; i > 0; i--) {
                    cosTable[i + 180] = cosTable[180 - i];
                }
                sineTable = new short[360];
                for (int i = 0; i < 360; i++) {
                    // The table index is in degrees, and cos(i + 270) equals sin(i), so sineTable
                    // holds sine with 16384 as 1.0. For example, sineTable[90] = cosTable[0] >> 2 =
                    // 16384 and sineTable[0] = cosTable[270] >> 2 = 0.
                    sineTable[i] = (short) (cosTable[(i + 270) % 360] >> 2);
                }
            }
            startNewGame();
            charTable = readChunkBytes(0, 0, 51, null);
            charRanges = readChunkBytes(0, 51, 11, null);
            loadStrings(0);
            initialized = true;
            loadSprite(0);
            canvasReady = true;
        }
        gameStarted = false;
        inGameplay = false;
        loadingShown = false;
        frameDone = false;
        dialogOpen = false;
        needsRedraw = false;
        appHidden = false;
        openMenu();
        clearKeyState();
        while (gameThread != null) {
            exitRequested = false;
            // While the app is hidden, the loop polls every 100 ms without advancing game time.
            while (appHidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            updateTimer();
            if (currentTime - lastLightsTime >= 3000L) {
                updateLights();
                lastLightsTime = currentTime;
            }
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (keyMask != 0 && (keyMask & 1) != 0) {
                if (isAnyKeyDown(131086) && !isTimedScrollRunning() && (currentPage > 0 || fineScroll > 0)) {
                    addScrollImpulse(-frameDelta * 48);
                }
                if (isAnyKeyDown(131088) && !isTimedScrollRunning() && currentPage < lineCount - 1) {
                    addScrollImpulse(frameDelta * 48);
                }
            }
            if (dialogOpen) {
                frameDone = true;
            } else {
                if (inputBlocked) {
                    selectById(-1);
                }
                if (dragging && activeSprite != -1 && !sprites[activeSprite].hidden) {
                    int index;
                    int spriteX = getCenterX(index = activeSprite) + scrollX;
                    int spriteY = getCenterY(index) + scrollY;
                    int spriteWidth = sprites[index].width;
                    int spriteHeight = sprites[index].height;
                    int shiftX = 0;
                    int shiftY = 0;
                    if (spriteX + spriteWidth + margin > viewX + viewWidth) {
                        shiftX = viewX + viewWidth - spriteX - spriteWidth - margin;
                    }
                    if (spriteY + spriteHeight + margin > viewY + viewHeight) {
                        shiftY = viewY + viewHeight - spriteY - spriteHeight - margin;
                    }
                    if (spriteX - margin < viewX) {
                        shiftX = viewX - spriteX + margin;
                    }
                    if (spriteY - margin < viewY) {
                        shiftY = viewY - spriteY + margin;
                    }
                    int wantedScrollX = scrollX + shiftX;
                    int wantedScrollY = scrollY + shiftY;
                    int clampedX = clampX(wantedScrollX);
                    int clampedY = clampY(wantedScrollY);
                    // The camera only moves, and the 400-long animation only restarts, when
                    // clamping still leaves a change. This keeps scrollStartTime from being reset on
                    // every frame while a drag is held.
                    if (clampedX != scrollX || clampedY != scrollY) {
                        animationDuration = 400;
                        scrollFromX = currentScrollX();
                        scrollFromY = currentScrollY();
                        scrollX = clampedX;
                        scrollY = clampedY;
                        scrollStartTime = frameTime;
                    }
                }
                handleKeyRepeat();
            }
            if (inGameplay) {
                if (!updateGameFrame()) {
                    if (gameThread == null) {
                        return;
                    }
                    shortTable[758] = 0;
                    shortTable[766] = 0;
                    shortTable[798] = 0;
                    actionInProgress = true;
                    resetLevel();
                    startNewGame();
                    cameraBase = 0;
                    resetTimer();
                    gameStarted = false;
                    inGameplay = false;
                    frameDone = false;
                    openMenu();
                    clearKeyState();
                }
            } else if (!updateMenuFrame()) {
                if (gameThread == null) {
                    return;
                }
                frameDone = false;
                inGameplay = true;
                if (!gameStarted) {
                    dialogText = null;
                    resetTimer();
                    gameStarted = true;
                    initLevelTables();
                } else if (bodyText != null) {
                    layoutText(savedLayoutTarget, savedLayoutFont, bodyText, savedLayoutWidth, savedLayoutHeight, false, savedLayoutCentered);
                    areaX = savedAreaX;
                    areaY = savedAreaY;
                    areaW = savedAreaW;
                    areaH = savedAreaH;
                    cursorX = savedCursorX;
                    cursorY = savedCursorY;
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
                // The loop waits until paint has set paintDone and no keyEventPending arrived during the
                // last spin. keyEventPending is cleared on every pass, so any set during the wait
                // forces at least one more yield.
                do {
                    keyEventPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!paintDone || keyEventPending);
                frameDone = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
            if (!inGameplay & exitRequested & lastKeyEventTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    } catch (Exception e) {
                        lastKeyEventTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }


    public static void saveRecords() {
        gameThread = null;
        saveOptions();
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            Enumeration enumeration = recordCache.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String)enumeration.nextElement();
                byte[] record = (byte[])recordCache.get(key);
                dataOutputStream.writeInt(record.length);
                dataOutputStream.write(record, 0, record.length);
                dataOutputStream.writeUTF(key);
            }
            dataOutputStream.writeInt(0);
            writeRecord("mrg_rms", byteArrayOutputStream.toByteArray());
            return;
        }
        catch (Exception exception) {
            return;
        }
    }


    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }


    private static void openMenu() {
        inGameplay = false;
        showMenu();
    }


    private static void showMenu() {
        if (overlayShown) {
            loadSprite(1);
            loadStrings(1);
            return;
        }
        continueRequested = false;
        stackTop = -1;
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
        if (!menuOpen && !menuOpen) {
            menuFrozen = false;
            startNewGame();
            loadPlayerName();
            shots = new Enemy[10];
            for (int i = 0; i < 10; i++) {
                shots[i] = new Enemy();
            }
            resetShots();
            loadOptionFlags();
            helpStep = 0;
            boolean hasPlayer = getResourceBytes("player") != null;
            if (!hasPlayer) {
                savePlayerName();
                restartGame();
            }
            resetLevel();
            menuOpen = true;
        }
        pushScreen(0);
        if (queuedScreen != -1) {
            pushScreen(queuedScreen);
            queuedScreen = -1;
        }
    }


    private static boolean updateMenuFrame() {
        // Records the suspend time only once per suspension, because overlayDismissable stays set. The
        // frame still counts as done.
        if (overlayShown) {
            if (!overlayDismissable && !inDialog) {
                suspendTime = frameTime;
                overlayDismissable = true;
            }
            frameDone = true;
            return true;
        }
        if (continueRequested) {
            handleAction(menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0, 1, 1);
            return false;
        }
        int screen = menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0;
        if (!inGameplay && gameStarted) {
            resumePending = true;
        }
        // Animate the bouncing ball on the title screen in fixed 34 ms steps
        if (ballX == platforms[platformHead].x && screen == 0 && !inDialog && !gameStarted) {
            int step;
            if ((step = (frameDelta << 11) / 1000) > 204) {
                step = 204;
            }
            if ((timeAccumulator += step) >= 34) {
                boolean landed = false;
                updateSprites(timeAccumulator);
                while (timeAccumulator > 34 && !landed) {
                    // Velocity is clamped from below at fallSpeed. Only negative velocity can
                    // land, so negative means falling.
                    if ((velocityY += fixedMul(accel, 34)) < fallSpeed) {
                        velocityY = fallSpeed;
                    }
                    ballY += fixedMul(velocityY, 34);
                    if (activeFlags == 0 || (activeFlags & 0x3088) != 0) {
                        int platformX = platforms[platformHead].x;
                        int top = platforms[platformHead].y - cameraBase;
                        int bottom = top - platformThickness;
                        int left = platformX - (platformWidth >> 1) - (ballWidth >> 1);
                        int right = platformX + (platformWidth >> 1) + (ballWidth >> 1);
                        if (velocityY < 0 && ballX >= left && ballX <= right && ballY >= bottom && ballY <= top) {
                            // Snaps the ball to the top surface, launches it with bounceSpeed,
                            // and sets the acceleration to pull it back down.
                            ballY = top;
                            velocityY = bounceSpeed;
                            accel = -bounceAccel;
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


    private static void handleAction(int screen, int event, int item) {
        switch (event) {
            case 0: {
                setScrollOrigin(0, true);
                clearKeyState();
                clearElements();
                layoutScreen(screen);
                if (screen == 0 && nextScreen != 0) {
                    pushScreen(nextScreen);
                    nextScreen = 0;
                    return;
                }
                break;
            }
            case 1: {
                clearKeyState();
                saveSelection(getSelectedId());
                clearElements();
                if (screen == 10) {
                    finishMultiplayer(true);
                }
                return;
            }
            case 2: {
                saveSelection(getSelectedId());
                clearElements();
                int fontHeight = getFontHeight(3);
                int rowHeight = fontHeight + 4 > 29 ? fontHeight + 4 : 29;
                int top = (fontHeight << 1) + 6;
                addLabel(1000, labels[1], 17, 17, 0, top, 120, rowHeight);
                addLabel(1001, labels[2], 17, 17, 0, top + (rowHeight + 6), 120, rowHeight);
                addBinding(1001, 13, 0);
                dragging = true;
                inputEnabled = true;
                wrapSelection = true;
                selectById(1001);
                return;
            }
            case 3: {
                clearElements();
                if (!menuFrozen) {
                    layoutScreen(screen);
                }
                break;
            }
            default:
                break;
        }
    }


    private static boolean openDialog(int item) {
        setClip(0, 0, 240, 320);
        short argument = shortTable[736 + ((item << 2) + 1)];
        if (!inDialog && argument == 1) {
            inDialog = true;
            dialogItem = item;
            pendingState = keyMask;
            dialogText = replacePlaceholder(labels[3], labels[shortTable[736 + ((item << 2) + 3)]], 1);
            handleAction(menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0, 2, 0);
            return false;
        }
        return true;
    }


    private static void performAction(int item, int source) {
        short actionType = shortTable[736 + (item << 2)];
        short argument = shortTable[736 + ((item << 2) + 1)];
        if (actionType == 1) {
            pushScreen(argument);
        }
        if (actionType == 4) {
            options[argument] = (byte)(1 - options[argument]);
            saveOptions();
            if (argument == 0) {
                updateLights();
            }
            onAction(argument);
        }
        if (actionType == 5) {
            saveOptions();
            onAction(argument);
        }
        if (actionType == 2 && openDialog(item)) {
            if (item == 8) {
                continueRequested = true;
            }
            if (item == 3) {
                destroyMidlet();
            }
            if (item == 10) {
                popScreen();
            }
            if (item == 11) {
                if (dialogItem != -1) {
                    performAction(dialogItem, 1);
                    inDialog = false;
                    setScrollOrigin(pendingState, false);
                } else {
                    inDialog = false;
                }
                handleAction(menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0, 3, dialogItem);
            }
            if (item == 12) {
                inDialog = false;
                if (dialogItem != -1) {
                    setScrollOrigin(pendingState, false);
                }
                handleAction(menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0, 3, dialogItem);
            }
            if (item == 7) {
                deleteAllRecords();
            }
            if (item == 5) {
                resetAllTables();
            }
        }
        if (actionType == 3 && openDialog(item)) {
            if (item == 1) {
                continueRequested = true;
            }
            if (item == 9) {
                continueRequested = true;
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
     * Screen records start at 666 + shortTable[725 + screen]: the type word with bit 15 masked off,
     * a count at +2 and item ids from +3.
     */
    private static int getScreenType(int screen) {
        short entry = shortTable[screen + 725];
        return (short)(shortTable[666 + entry] & ~0x8000);
    }


    private static int countChoices(int screen) {
        short entry = shortTable[screen + 725];
        int count = 0;
        for (int i = 3; i < shortTable[666 + (entry + 2)] + 3; ++i) {
            short itemId;
            if ((itemId = shortTable[666 + (entry + i)]) != -1 && shortTable[736 + ((itemId << 2) + 2)] != 2) {
                ++count;
            }
        }
        return count;
    }


    private static int getChoiceAt(int screen, int index) {
        short entry = shortTable[screen + 725];
        int count = 0;
        for (int i = 3; i < shortTable[666 + (entry + 2)] + 3; ++i) {
            short itemId;
            if ((itemId = shortTable[666 + (entry + i)]) != -1 && shortTable[736 + ((itemId << 2) + 2)] != 2) {
                if (count == index) {
                    return itemId;
                }
                ++count;
            }
        }
        return -1;
    }


    private static void refreshScreen() {
        int screen = screenStack[stackTop];
        short entry = shortTable[screen + 725];
        screenType = (short)(shortTable[666 + entry] & ~0x8000);
        choiceCount = 0;
        scrollTop = 0;
        setScrollOrigin(0, false);
        int rowHeight = getFontHeight(0);
        visibleRows = (319 - getFontHeight(3) - (24 + getFontHeight(1))) / rowHeight;
        if (scrollTop > selection) {
            scrollTop = selection;
        }
        if (scrollTop <= selection - visibleRows) {
            scrollTop = selection - visibleRows + 1;
        }
        if (screenType == 0) {
            for (int i = 3; i < shortTable[666 + (entry + 2)] + 3; ++i) {
                short itemId;
                if ((itemId = shortTable[666 + (entry + i)]) != -1 && shortTable[736 + ((itemId << 2) + 2)] != 2) {
                    choices[choiceCount] = itemId;
                    ++choiceCount;
                }
            }
        } else if (screenType == 1) {
            String text = "";
            short source = shortTable[666 + (entry + 2)];
            short argument = shortTable[666 + (entry + 3)];
            switch (source) {
                case 1: {
                    text = labels[argument];
                    if (screen == 5) {
                        text = text + "\n\n" + labels[20];
                    }
                    break;
                }
                case 2: {
                    if (argument < 256) {
                        text = serializeScores(argument);
                    }
                    break;
                }
                default:
                    break;
            }
            screenText = text;
            ++choiceCount;
        }
        if (!overlayShown && !inDialog) {
            handleAction(screen, 0, 0);
        }
        if (screenType == 0) {
            getFontHeight(0);
            getFontHeight(1);
        }
    }


    private static void saveSelection(int value) {
        if (stackTop >= 0) {
            selectionStack[stackTop] = value;
        }
    }


    private static void pushScreen(int screen) {
        if (stackTop >= 0) {
            handleAction(menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0, 1, 0);
        }
        stackTop++;
        screenStack[stackTop] = screen;
        if (getScreenType(screen) == 0 || getScreenType(screen) == 5) {
            selectionStack[stackTop] = -1;
        }
        refreshScreen();
    }


    private static void goBack() {
        if (stackTop > 0) {
            popScreen();
            return;
        }
        if (!gameStarted) {
            performAction(3, 1);
            return;
        }
        continueRequested = true;
    }


    private static void popScreen() {
        handleAction(menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0, 1, 0);
        stackTop--;
        selection = selectionStack[stackTop];
        refreshScreen();
    }


    private static boolean saveUid() {
        if (clientId == null) {
            return false;
        }
        try {
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);
            dataOut.writeUTF(clientId);
            byte[] uidBytes = bytesOut.toByteArray();
            bytesOut = null;
            dataOut = null;
            cacheResource("p_uid_uid", uidBytes);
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
                clientId = dataIn.readUTF();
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
        if (!sprites[index].dragging) {
            return ease(sprites[index].values[4], sprites[index].values[3] << 10, frameTime - sprites[index].values[5], 250);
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
        if (level != sprite.values[3]) {
            sprite.values[4] = getSpriteValue(index);
            sprite.values[5] = frameTime;
            sprite.values[3] = level;
            handleItemEvent(index, 12, false);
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
        addElement(sprite, 20, false);
        sprite.values = null;
    }


    private static void applyEffect(int index, int effect, int mode) {
        while (true) {
            if (index == -1) {
                return;
            }
            if (mode != 2) {
                break;
            }
            applyEffect(index, effect, 0);
            mode = 1;
        }
        switch (effect) {
            case 0: {
                if (mode == 0) {
                    handleItemEvent(index, 1, true);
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
        boolean fired = false;
        for (int i = 0; i < keyBindingCount; ++i) {
            if (matchesKey(key, keyBindings[i].keyMask)) {
                applyEffect(indexOf(keyBindings[i].targetId), keyBindings[i].action, 1);
                fired = true;
            }
        }
        return fired;
    }


    private static void addBinding(int spriteId, int key, int effect) {
        keyBindings[keyBindingCount] = new Offsets();
        Offsets offsets = keyBindings[keyBindingCount];
        keyBindingCount++;
        offsets.targetId = spriteId;
        offsets.keyMask = key;
        offsets.action = 0;
    }


    private static void refreshSprite(int index) {
        if (sprites[index].focusable) {
            select(index);
        }
    }


    private static void updateTargets(boolean unused) {
        if (!focusInitialized) {
            focusInitialized = true;
            if (itemCount > 0) {
                if (pendingSprite != -1) {
                    handleItemEvent(pendingSprite, 9, false);
                    pendingSprite = -1;
                }
                if (activeSprite == -1) {
                    int index;
                    if ((index = indexOf(0)) != -1) {
                        refreshSprite(index);
                    }
                }
            }
        }
    }


    private static int getCenterX(int index) {
        int x = getScreenX(index);
        if (!sprites[index & 0xf0ffffff].edgeSnap) {
            return x;
        }
        if (x < viewX + (viewWidth >> 1)) {
            return x - leftReach;
        }
        return x + rightReach;
    }


    private static int getCenterY(int index) {
        int y = getScreenY(index);
        if (!sprites[index & 0xf0ffffff].edgeSnap) {
            return y;
        }
        if (y < viewY + (viewHeight >> 1)) {
            return y - upReach;
        }
        return y + downReach;
    }


    private static int compareProximity(int x, int width, int x1, int width1, int x2, int width2, int spacing,
            int y, int height, int y1, int height1, int y2, int height2) {
        int dx1 = x + (width >> 1) - (x1 + (width1 >> 1)) < 0 ? -(x + (width >> 1) - (x1 + (width1 >> 1))) : x + (width >> 1) - (x1 + (width1 >> 1));
        int dx2 = x + (width >> 1) - (x2 + (width2 >> 1)) < 0 ? -(x + (width >> 1) - (x2 + (width2 >> 1))) : x + (width >> 1) - (x2 + (width2 >> 1));
        int dy1 = y + (height >> 1) - (y1 + (height1 >> 1)) < 0 ? -(y + (height >> 1) - (y1 + (height1 >> 1))) : y + (height >> 1) - (y1 + (height1 >> 1));
        int dy2 = y + (height >> 1) - (y2 + (height2 >> 1)) < 0 ? -(y + (height >> 1) - (y2 + (height2 >> 1))) : y + (height >> 1) - (y2 + (height2 >> 1));
        int score1 = (dx1 << 16) / (dx1 * dx1 + dy1 * dy1);
        int score2 = (dx2 << 16) / (dx2 * dx2 + dy2 * dy2);
        return score1 == score2 ? 0 : (score1 > score2 ? -1 : 1);
    }


    // Returns the candidate if it lies in the direction of movement and is nearer than the current best.
    private static int chooseNearer(int dx, int dy, int fromX, int fromY, int fromWidth, int fromHeight, int x, int y,
            int width, int height, int candidate, int best) {
        if (dx > 0 && x + width <= fromX + fromWidth || dx < 0 && x >= fromX || dy > 0 && y + height <= fromY + fromHeight
                || dy < 0 && y >= fromY || !sprites[candidate & 0xf0ffffff].enabled) {
            return best;
        }
        if (best == -1) {
            return candidate;
        }
        int selected = activeSprite;
        int selX = getCenterX(selected);
        int selY = getCenterY(selected);
        int selWidth = sprites[selected & 0xf0ffffff].width;
        int selHeight = sprites[selected & 0xf0ffffff].height;
        int candX = getCenterX(candidate);
        int candY = getCenterY(candidate);
        int candWidth = sprites[candidate & 0xf0ffffff].width;
        int candHeight = sprites[candidate & 0xf0ffffff].height;
        int bestX = getCenterX(best);
        int bestY = getCenterY(best);
        int bestWidth = sprites[best & 0xf0ffffff].width;
        int bestHeight = sprites[best & 0xf0ffffff].height;
        if (verticalOnly) {
            selX = 0;
            candX = 0;
            bestX = 0;
            selWidth = 1;
            candWidth = 1;
            bestWidth = 1;
        }
        boolean closer = dy == 0
                ? compareProximity(selX, selWidth, candX, candWidth, bestX, bestWidth, 0, selY, selHeight, candY,
                        candHeight, bestY, bestHeight) == -1
                : dx == 0 && compareProximity(selY, selHeight, candY, candHeight, bestY, bestHeight, 0, selX, selWidth,
                        candX, candWidth, bestX, bestWidth) == -1;
        if (closer) {
            return candidate;
        }
        return best;
    }


    private static void handleKeyRepeat() {
        // Repeats continue only while the originally held keys stay down. Releasing them clears
        // lastKey.
        if (!isAnyKeyDown(lastKey)) {
            lastKey = 0;
            return;
        }
        int elapsed;
        // First repeat after 400, then every 100
        while ((elapsed = frameTime - lastKeyTime) > 400 && keyRepeatCount < 1 || elapsed > 100 && keyRepeatCount >= 1) {
            handleNavigation(lastKey);
            if (keyRepeatCount < 1) {
                lastKeyTime += 400;
            } else {
                lastKeyTime += 100;
            }
            keyRepeatCount++;
        }
    }


    private static void handleNavigation(int keys) {
        if (!locked && itemCount > 0) {
            boolean triggered = false;
            for (int i = 0; i < keyBindingCount; i++) {
                if (matchesKey(keys, keyBindings[i].keyMask)) {
                    applyEffect(indexOf(keyBindings[i].targetId), keyBindings[i].action, 0);
                    triggered = true;
                }
            }
            if (triggered) {
                handledKey = true;
                invalidate();
                return;
            }
            if (!inputEnabled) {
                return;
            }
            boolean hasSelection = activeSprite != -1;
            if (focusInitialized && activeSprite == -1) {
                select(0);
            }
            if (!focusInitialized) {
                updateTargets(true);
                if (activeSprite == -1) {
                    refreshSprite(0);
                }
            }
            boolean handled = false;
            if (hasSelection) {
                if (matchesKey(keys, 262152)) {
                    applyEffect(activeSprite, 0, 0);
                    handled = true;
                } else if (activeSprite != -1 && sprites[activeSprite].type == 2) {
                    if (matchesKey(keys, 131076)) {
                        applyEffect(activeSprite, 4, 0);
                        handled = true;
                    } else if (matchesKey(keys, 131078)) {
                        applyEffect(activeSprite, 3, 0);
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
                    if (dx != 0 || dy != 0) {
                        int best = -1;
                        int currentId = activeSprite == -1 ? -1 : sprites[activeSprite].id;
                        int group = menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0;
                        int groupSize = countChoices(group);
                        int nextId;
                        // Step to the neighbouring member of the current group, wrapping around
                        findNext: {
                            if (dx + dy > 0) {
                                for (int i = 0; i < groupSize - 1; i++) {
                                    if (currentId == getChoiceAt(group, i)) {
                                        nextId = getChoiceAt(group, i + 1);
                                        break findNext;
                                    }
                                }
                                if (currentId == getChoiceAt(group, groupSize - 1)) {
                                    nextId = getChoiceAt(group, 0);
                                } else if (currentId == 1003) {
                                    nextId = getChoiceAt(group, 0);
                                } else {
                                    nextId = -1;
                                }
                            } else if (dx + dy < 0) {
                                for (int i = 1; i < groupSize; i++) {
                                    if (currentId == getChoiceAt(group, i)) {
                                        nextId = getChoiceAt(group, i - 1);
                                        break findNext;
                                    }
                                }
                                if (currentId == getChoiceAt(group, 0)) {
                                    nextId = getChoiceAt(group, groupSize - 1);
                                } else if (currentId == 1003) {
                                    nextId = getChoiceAt(group, groupSize - 1);
                                } else {
                                    nextId = -1;
                                }
                            } else {
                                nextId = -1;
                            }
                        }
                        if (nextId != -1) {
                            selectById(nextId);
                            return;
                        }
                        int selX;
                        int selY;
                        int selWidth;
                        int selHeight;
                        if (activeSprite != -1) {
                            selX = getCenterX(activeSprite);
                            selY = getCenterY(activeSprite);
                            selWidth = sprites[activeSprite].width;
                            selHeight = sprites[activeSprite].height;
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
                        for (int i = 0; i < itemCount; i++) {
                            if (sprites[i].anchored && sprites[i].enabled) {
                                int screenX = getScreenX(i);
                                int screenY = getScreenY(i);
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
                                if (screenX + sprites[i].width > minX && screenX < maxX) {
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
                        for (int i = 0; i < itemCount; i++) {
                            if (i != activeSprite && sprites[i].selectable) {
                                int candX = getCenterX(i);
                                int candY = getCenterY(i);
                                int candWidth = sprites[i].width;
                                int candHeight = sprites[i].height;
                                if (verticalOnly) {
                                    best = chooseNearer(0, dy, 0, selY, 1, selHeight, 0, candY, 1, candHeight, i, best);
                                } else {
                                    best = chooseNearer(dx, dy, selX, selY, selWidth, selHeight, candX, candY,
                                            candWidth, candHeight, i, best);
                                }
                                if (wrapSelection) {
                                    // Also consider wrapped copies of the element beyond the content edges
                                    if (dy > 0) {
                                        candY = getCenterY(i | 0x2000000);
                                        best = chooseNearer(dx, dy, selX, selY, selWidth, selHeight, candX, candY,
                                                candWidth, candHeight, i | 0x2000000, best);
                                    }
                                    if (dy < 0) {
                                        candY = getCenterY(i | 0x1000000);
                                        best = chooseNearer(dx, dy, selX, selY, selWidth, selHeight, candX, candY,
                                                candWidth, candHeight, i | 0x1000000, best);
                                    }
                                    if (horizontalEnabled) {
                                        if (dx < 0) {
                                            best = chooseNearer(dx, dy, selX, selY, selWidth, selHeight,
                                                    getCenterX(i | 0x4000000), candY, candWidth, candHeight,
                                                    i | 0x4000000, best);
                                        }
                                        if (dx > 0) {
                                            best = chooseNearer(dx, dy, selX, selY, selWidth, selHeight,
                                                    getCenterX(i | 0x8000000), candY, candWidth, candHeight,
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
        int progress = time * (-(time << 8) / duration + 512) >> 8;
        int result;
        if ((result = (from * (duration - progress) + to * progress) / duration) < (from < to ? from : to)) {
            result = from < to ? from : to;
        }
        if (result > (from > to ? from : to)) {
            result = from > to ? from : to;
        }
        return result;
    }


    private static int getSelectedId() {
        if (activeSprite == -1) {
            return -1;
        }
        return sprites[activeSprite].id;
    }


    private static int indexOf(int id) {
        for (int i = 0; i < itemCount; i++) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }


    private static void setVerticalOnly(boolean enabled) {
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
        // For any in-range position, end becomes itemCount, so the entries after position shift
        // down by one and the moved entry lands last.
        int entry = drawOrder[position];
        int end;
        for (end = position + 1; end < itemCount; end++) {}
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
        if ((anchor & 0x10) == 0) {
            if ((alignment & 8) != 0) {
                alignX = 2;
            }
            if ((alignment & 1) != 0) {
                alignX = 1;
            }
            if ((anchor & 8) != 0) {
                alignX = -alignX;
            }
        } else {
            if ((alignment & 4) != 0) {
                alignX = 1;
            }
            if ((alignment & 8) != 0) {
                alignX = -1;
            }
        }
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
        element.x = element.baseX - (alignX * element.width >> 1);
        element.y = element.baseY - (alignY * element.height >> 1);
        sprites[itemCount] = new Sprite();
        sprites[itemCount].eventTimes = new int[12];
        for (int i = 0; i < 12; i++) {
            sprites[itemCount].eventTimes[i] = Integer.MIN_VALUE;
        }
        Sprite copy = sprites[itemCount];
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
        copy.flags = element.flags;
        copy.toggled = element.toggled;
        copy.pressed = element.pressed;
        if (element.values == null) {
            copy.values = null;
        } else {
            copy.values = new int[element.values.length];
            for (int i = 0; i < element.values.length; i++) {
                copy.values[i] = element.values[i];
            }
        }
        sprites[itemCount].slot = itemCount;
        sprites[itemCount].link = -1;
        sprites[itemCount].selectable = true;
        sprites[itemCount].enabled = true;
        sprites[itemCount].visible = true;
        sprites[itemCount].frame = 0;
        sprites[itemCount].dirty = false;
        // The new index sits first in drawOrder while event 6 is sent, then sendToEnd(0) moves it
        // last. drawOrder needs room for itemCount+1 entries.
        for (int i = itemCount - 1; i >= 0; i--) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = itemCount;
        sprites[itemCount].anchored = anchored;
        if (!anchored) {
            // Grow the scrollable content bounds
            int left = getScreenX(itemCount);
            int top = getScreenY(itemCount);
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
        // itemCount is raised before event 6, so the handler already counts the new element.
        handleItemEvent(++itemCount - 1, 6, false);
        sendToEnd(0);
    }


    private static void clearElements() {
        for (int i = 0; i < itemCount; i++) {
            Sprite sprite;
            if ((sprite = sprites[i]).values != null) {
                sprite.values = null;
            }
            sprite.text = null;
            sprite.eventTimes = null;
            sprites[i] = null;
        }
        itemCount = 0;
        activeSprite = -1;
        itemsDrawn = false;
        allowDeselect = true;
        if (locked) {
            for (int i = 0; i < itemCount; i++) {
                handleItemEvent(i, 6, false);
            }
        }
        locked = false;
        inputEnabled = false;
        for (int i = 0; i < keyBindingCount; i++) {
            keyBindings[i] = null;
        }
        keyBindingCount = 0;
        setVerticalOnly(false);
        margin = 0;
        animationDuration = 400;
        wrapSelection = false;
        dragging = false;
        setViewport(0, 0, 240, 320);
        scrollStartTime = 0;
        scrollFromY = 0;
        scrollFromX = 0;
        scrollY = 0;
        scrollX = 0;
        scrolling = false;
        inputBlocked = false;
        lastKey = 0;
        horizontalEnabled = true;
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
        element.flags = 1;
        element.anchor = anchor;
        element.values = null;
        element.toggled = false;
        element.pressed = false;
        addElement(element, align, false);
    }


    private static int getScreenX(int ref) {
        int span = maxX - minX;
        int offset = 0;
        if ((ref & 0x4000000) != 0) {
            offset = -span << 2;
        }
        if ((ref & 0x8000000) != 0) {
            offset = span << 2;
        }
        int index = ref & 0xf0ffffff;
        if ((sprites[index].anchor & 4) != 0) {
            return sprites[index].x + offset;
        }
        if ((sprites[index].anchor & 0x10) != 0) {
            return 120 + sprites[index].x - (sprites[index].width >> 1) + offset;
        }
        return 240 - sprites[index].x + offset;
    }


    private static int getScreenY(int ref) {
        int span = maxY - minY;
        int offset = 0;
        if ((ref & 0x1000000) != 0) {
            offset = -span << 2;
        }
        if ((ref & 0x2000000) != 0) {
            offset = span << 2;
        }
        int index = ref & 0xf0ffffff;
        if ((sprites[index].anchor & 1) != 0) {
            return sprites[index].y + offset;
        }
        if ((sprites[index].anchor & 0x20) != 0) {
            return 160 + sprites[index].y - (sprites[index].height >> 1) + offset;
        }
        return 320 - sprites[index].y + offset;
    }


    private static int getScrolledX(int ref) {
        int index = ref & 0xf0ffffff;
        if (!sprites[index].anchored) {
            return getScreenX(index) + currentScrollX();
        }
        return getScreenX(index);
    }


    private static int getScrolledY(int ref) {
        int index = ref & 0xf0ffffff;
        if (!sprites[index].anchored) {
            return getScreenY(index) + currentScrollY();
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
        if (index == -1 && !allowDeselect) {
            return;
        }
        if (index != -1 && !sprites[index].selectable) {
            return;
        }
        if (activeSprite != index) {
            int previous = activeSprite;
            activeSprite = index;
            handleItemEvent(previous, 5, false);
            handleItemEvent(activeSprite, 4, false);
        }
        if (index != -1) {
            for (int i = 0; i < itemCount; i++) {
                if (drawOrder[i] == index) {
                    sendToEnd(i);
                    return;
                }
            }
        }
    }


    // A key that fired a binding does not auto-repeat.
    private static void invalidate() {
        lastKey = 0;
    }


    // Dispatches an input event to the item at the given index.
    private static void handleItemEvent(int index, int event, boolean keepValue) {
        if (!locked && index >= 0) {
            if (!sprites[index].enabled && event != 7) {
                return;
            }
            handledKey = true;
            if (event == 1) {
                activated = true;
            }
            sprites[index].lastEvent = event;
            sprites[index].lastEventTime = frameTime;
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
                                performAction(11, 1);
                                endTransition();
                                break;
                            }
                            if (id == 268435457) {
                                beginTransition();
                                performAction(12, 1);
                                endTransition();
                                break;
                            }
                            if (id == 268435458) {
                                beginTransition();
                                performAction(10, 1);
                                endTransition();
                                break;
                            }
                            if (!keepValue && sprites[target].type == 2) {
                                // Snap the slider value to its on-screen position
                                int range = sprites[target].values[1] - sprites[target].values[0];
                                int min = sprites[target].values[0];
                                int offset;
                                int size;
                                if (sprites[target].values[2] == 0) {
                                    offset = 0 - getScreenX(target);
                                    size = sprites[target].width;
                                } else {
                                    offset = 0 - getScreenY(target);
                                    size = sprites[target].height;
                                }
                                setSpriteLevel(target, min + (offset * range + (size >> 1)) / size);
                            }
                            handleCommand(id);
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
                                    // lastPlayer becomes the slider's level plus one, or 1 if there
                                    // is no item with this id. It is drawn as lastPlayer + 1.
                                    lastPlayer = ((found = indexOf(id)) != -1 ? getSpriteLevel(found) : 0) + 1;
                                    return;
                                }
                            default:
                                // An options slider keeps its level, in eighths, in the option its
                                // item names, and its action saves it.
                                if (id < 1000 && shortTable[736 + (id << 2)] == 5) {
                                    options[shortTable[736 + ((id << 2) + 1)]] = (byte) (getSpriteLevel(index) * 8);
                                    performAction(id, 1);
                                }
                                return;
                        }
                    }
                default:
                    return;
            }
        }
    }


    private static void setItemDisabled(int id, boolean disabled) {
        int index;
        if ((index = indexOf(id)) != -1) {
            sprites[index].disabled = disabled;
            if (sprites[index].type == 2 && !disabled) {
                int range = sprites[index].values[1] - sprites[index].values[0];
                int min = sprites[index].values[0];
                int offset;
                int size;
                if (sprites[index].values[2] == 0) {
                    offset = 0 - getScreenX(index);
                    size = sprites[index].width;
                } else {
                    offset = 0 - getScreenY(index);
                    size = sprites[index].height;
                }
                int level = min + (offset * range + (size >> 1)) / size;
                // The position is in 1/1024 units, and only range * offset is divided by size. For
                // min 0, range 10, offset 37 and size 100, it is 378880 / 100 = 3788.
                sprites[index].values[4] = (min << 10) + (range * offset << 10) / size;
                sprites[index].values[5] = frameTime;
                setSpriteLevel(index, level);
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
                        setClip(viewX, viewY, viewWidth, viewHeight);
                    }
                } else if (clipMode != 2) {
                    clipMode = 2;
                    setClip(0, 0, 240, 320);
                }
                switch (sprites[index].type) {
                    case 0:
                        {
                            String text = sprites[index].text;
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
                                        if (options[3] == 0) {
                                            graphics.setColor(13421772);
                                            drawText(3, labels[24], 120, y + fontHeight + 2, 17);
                                            continue;
                                        }
                                        graphics.setColor(13421772);
                                        drawText(3, labels[25], 120, y + fontHeight + 2, 17);
                                        continue;
                                    }
                                case 1009:
                                    {
                                        String levelText = replacePlaceholder(labels[36], "" + (lastPlayer + 1), 1);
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
                                        int gap = getFontHeight(3) >> 2;
                                        drawProgressBar(lastPlayer - 1, 6, x, y + height + gap, width, 16);
                                        continue;
                                    }
                                default:
                                    // Items of kind 4 are on/off toggles
                                    if (id < 1000 && shortTable[736 + (id << 2)] == 4) {
                                        getFontHeight(3);
                                        getFontHeight(3);
                                        int fontHeight = getFontHeight(3);
                                        int gap = fontHeight >> 2;
                                        if (focused) {
                                            graphics.setColor(52224);
                                            drawText(3, labels[shortTable[736 + ((id << 2) + 3)]], 120, y + gap, 17);
                                            graphics.setColor(0);
                                            graphics.drawRect(x, y, width, height);
                                        } else {
                                            graphics.setColor(0);
                                            drawText(3, labels[shortTable[736 + ((id << 2) + 3)]], 120, y + gap, 17);
                                        }
                                        if (options[shortTable[736 + ((id << 2) + 1)]] == 1) {
                                            graphics.setColor(13421772);
                                            drawText(3, labels[9], 120, y + height - gap - fontHeight, 17);
                                            continue;
                                        }
                                        graphics.setColor(13421772);
                                        drawText(3, labels[10], 120, y + height - gap - fontHeight, 17);
                                        continue;
                                    }
                                    drawButton(text, x, y, width, focused);
                                    continue;
                            }
                        }
                    case 2:
                        {
                            int sliderX = getScreenX(index);
                            int sliderY = getScreenY(index);
                            int sliderWidth = sprites[index].width;
                            int sliderHeight = sprites[index].height;
                            int position = getSpriteValue(index);
                            int knob;
                            if (sprites[index].values[2] == 0) {
                                knob = position * sliderWidth / (sprites[index].values[1] - sprites[index].values[0]) >> 10;
                            } else {
                                knob = position * sliderHeight / (sprites[index].values[1] - sprites[index].values[0]) >> 10;
                            }
                            // menuId is 0 when no menu is open or the menu stack is empty.
                            int menuId = menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0;
                            boolean highlighted = false;
                            if (menuId == 9 && getSelectedId() == 1009) {
                                highlighted = true;
                            }
                            String sliderText = "";
                            if (id == 1009) {
                                sliderText = replacePlaceholder(labels[36], "" + (lastPlayer + 1), 1);
                            }
                            getFontHeight(3);
                            getFontHeight(3);
                            int fontHeight = getFontHeight(3);
                            if (highlighted) {
                                graphics.setColor(52224);
                                drawText(3, sliderText, 120, sliderY + (fontHeight >> 2), 17);
                                graphics.setColor(0);
                                graphics.drawRect(sliderX - 21, sliderY, sliderWidth + 21 + 21, sliderHeight);
                            } else {
                                graphics.setColor(0);
                                drawText(3, sliderText, 120, sliderY + (fontHeight >> 2), 17);
                            }
                            int barOffset = -15 - fontHeight;
                            drawTransformed(10, sliderX - 21, sliderY - barOffset, 4, 0);
                            for (int step = 21; step < sliderWidth + 21; step += 4) {
                                drawTransformed(11, sliderX + step - 21, sliderY - barOffset, 4, 0);
                            }
                            drawTransformed(12, sliderX + sliderWidth + 21, sliderY - barOffset, 8, 0);
                            drawTransformed(13, sliderX + knob, sliderY - barOffset, 3, 0);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        if (clipMode != 0) {
            setClip(savedX, savedY, savedWidth, savedHeight);
        }
    }


    private static int currentScrollX() {
        // The value is computed from the time elapsed since scrollStartTime and animationDuration.
        return ease(scrollFromX, scrollX, frameTime - scrollStartTime, animationDuration);
    }


    private static int currentScrollY() {
        return ease(scrollFromY, scrollY, frameTime - scrollStartTime, animationDuration);
    }


    private static int clampX(int offset) {
        // Without clamping, the argument is ignored and scrollX is returned.
        if (!horizontalEnabled) {
            return scrollX;
        }
        int contentWidth = maxX - minX + 2 * margin;
        boolean leftGap = (minX - margin + offset > viewX);
        boolean rightGap = (maxX + margin + offset < viewX + viewWidth);
        // contentWidth includes a margin on each side. When that fits inside the area, the
        // result moves the content back inside one pixel from the area edges. Otherwise a gap
        // opening on one side is closed by aligning that edge to the area.
        if (contentWidth < viewWidth) {
            if (leftGap && !rightGap)
                offset = viewX + viewWidth - margin - maxX - 1;
            if (!leftGap && rightGap || !leftGap)
                offset = viewX + margin - minX + 1;
        } else {
            if (leftGap && !rightGap)
                offset = viewX + margin - minX;
            if (!leftGap && rightGap)
                offset = viewX + viewWidth - margin - maxX;
        }
        return offset;
    }


    private static int clampY(int offset) {
        boolean topGap = (minY - margin + offset > viewY);
        boolean bottomGap = (maxY + margin + offset < viewY + viewHeight);
        if (maxY - minY + 2 * margin < viewHeight) {
            if (topGap && !bottomGap)
                offset = viewY + viewHeight - margin - maxY - 1;
            if (!topGap && bottomGap || !topGap)
                offset = viewY + margin - minY + 1;
        } else {
            if (topGap && !bottomGap)
                offset = viewY + margin - minY;
            if (!topGap && bottomGap)
                offset = viewY + viewHeight - margin - maxY;
        }
        return offset;
    }


    // The area always spans the full screen width.
    private static void setViewport(int x, int y, int width, int height) {
        viewX = 0;
        viewY = y;
        viewWidth = 240;
        viewHeight = height;
    }


    private static void setItemUnclipped(int id, boolean done) {
        int index;
        if ((index = indexOf(id)) != -1) {
            sprites[index].unclipped = true;
        }
    }


    private static int findScoreSlot(int table, int score) {
        if (scoreTable != table || scoreValues == null)
            loadScores(table);
        for (int i = 0; i < 10; i++) {
            if (score > scoreValues[i])
                return i;
        }
        return -1;
    }


    // Score table layout: [0..9] score, [10..19] rank, [20..29] unused, [30..39] time, [40..49] tie flag.
    private static int insertScore(int table, String name, int score, int level, int time, String extra) {
        if (scoreTable != table || scoreValues == null)
            loadScores(table);
        int slot = -1;
        int i = 0;
        while (i < 10) {
            if (score <= scoreValues[i]) {
                i++;
                continue;
            }
            for (int n = 8; n >= i; n--) {
                for (int k = 0; k < 5; k++) {
                    scoreValues[n + 1 + k * 10] = scoreValues[n + k * 10];
                }
                for (int k = 0; k < 2; k++) {
                    scoreNames[n + 1 + k * 10] = scoreNames[n + k * 10];
                }
            }
            scoreValues[i] = score;
            scoreValues[i + 10] = i;
            scoreValues[i + 20] = 0;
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


    private static boolean loadScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[10 * 5];
            scoreNames = new String[10 * 2];
        }
        scoreTable = table;
        byte[] data;
        if ((data = getResourceBytes("420" + scoreTable)) != null) {
            try {
                bytesIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bytesIn);
                for (int i = 0; i < scoreValues.length; i++)
                    scoreValues[i] = dataIn.readInt();
                for (int i = 0; i < scoreNames.length; i++)
                    scoreNames[i] = dataIn.readUTF();
                bytesIn = null;
                dataIn = null;
            } catch (Exception exception) {}
            return true;
        }
        resetScores(table);
        return false;
    }


    private static boolean saveScores() {
        // A negative scoreTable means no table is loaded, so there is nothing to save.
        if (scoreTable < 0)
            return false;
        boolean saved = false;
        try {
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);
            for (int i = 0; i < scoreValues.length; i++)
                dataOut.writeInt(scoreValues[i]);
            for (int i = 0; i < scoreNames.length; i++)
                dataOut.writeUTF(scoreNames[i]);
            byte[] data = bytesOut.toByteArray();
            bytesOut = null;
            dataOut = null;
            saved = cacheResource("420" + scoreTable, data);
        } catch (Exception exception) {}
        return saved;
    }


    private static void resetAllTables() {
        // resetScores changes scoreTable, so the table number is saved here and restored
        // afterwards.
        int savedMode = scoreTable;
        for (int table = 0; table < 2; table++)
            resetScores(table);
        scoreTable = savedMode;
    }


    private static void resetScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[10 * 5];
            scoreNames = new String[10 * 2];
        }
        scoreTable = table;
        for (int i = 0; i < 10; i++) {
            scoreValues[i + 10] = i + 1;
            scoreValues[i] = -1;
            scoreValues[i + 20] = 0;
            scoreNames[i] = "";
            scoreValues[i + 40] = 0;
            scoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[i + 10] = "";
        }
        saveScores();
    }


    private static String serializeScores(int table) {
        if (scoreTable != table || scoreValues == null)
            loadScores(table);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            stringBuffer.append('\024');
            stringBuffer.append(scoreValues[i + 10]);
            stringBuffer.append(' ');
            stringBuffer.append(scoreNames[i]);
            stringBuffer.append('\025');
            stringBuffer.append(scoreValues[i]);
        }
        return stringBuffer.toString();
    }


    private static int hashString(String text) {
        int hash = 0;
        int factor = 29917;
        for (int i = 0; i < text.length(); i++) {
            // '0' adds 1. The running value is reduced below 32768 before multiplying, and factor
            // also stays below 32768, so the product stays under 2^30. For "12": hash = 2, then
            // factor becomes 21401 and hash = 2 * 21401 + 3 = 42805.
            hash = hash % 32768 * factor + text.charAt(i) - 48 + 1;
            factor = factor * 32749 % 32768;
        }
        return hash;
    }


    // Rotates every character found in the alphabet by a fixed shift.
    private static String encodeText(String text, int key) {
        StringBuffer stringBuffer = new StringBuffer();
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()";
        for (int pos = 0; pos < text.length(); pos++) {
            char c = text.charAt(pos);
            int shift = 27;
            int index;
            if ((index = alphabet.indexOf(c)) != -1) {
                int length = alphabet.length();
                if ((index += shift % (length - 1) + 1) >= length)
                    index -= length;
                c = alphabet.charAt(index);
            }
            stringBuffer.append(c);
        }
        return stringBuffer.toString();
    }


    private static boolean isTimedScrollRunning() {
        // This returns true while frameTime is still before timedScrollStart + duration. For a start at
        // 1000 with duration 500, it is true until frameTime reaches 1500.
        if (timedScrollStart + duration > frameTime) {
            return true;
        }
        return false;
    }


    private static void startTimedScroll(int span, int delta) {
        // The scroll position at the start is kept in timedScrollFrom.
        timedScrollFrom = fineScroll;
        timedScrollStart = frameTime;
        timedScrollDistance = delta;
        duration = span;
        scrollVelocity = 0;
    }


    private static void addScrollImpulse(int impulse) {
        scrollVelocity += impulse;
        timedScrollDistance = 0;
    }


    private static void clampPosition() {
        if (fineScroll < 0) {
            fineScroll = 0;
            return;
        }
        // fineScroll is in 1/1024 units, so the last limit is scaled by 1024 to match. A limit of
        // 300 caps it at 307200. With no lines only the lower bound applies.
        if (lineCount > 0 && fineScroll > rowLimits[lineCount - 1] << 10)
            fineScroll = rowLimits[lineCount - 1] << 10;
    }


    // Item events and item drawing pause while a confirmation changes the screen.
    private static void beginTransition() {
        locked = true;
    }


    private static void endTransition() {
        locked = false;
    }


    /**
     * fineScroll and timedScrollFrom are pixels shifted left by 10, so fineScroll>>10 is compared
     * against the pixel values in rowLimits.
     */
    private static void updateScroll() {
        if (laidOutText == null)
            return;

        if (timedScrollStart+duration>frameTime && duration!=0) {
            // eased movement towards the target while the timed scroll runs
            int t=frameTime-timedScrollStart;
            int half=duration>>1;
            int offset=t-half;
            int dist=offset<0?-offset:offset;
            int rem=half-dist;
            int eased=half-rem*rem/half;
            if (offset<0) eased=-eased;
            fineScroll=timedScrollFrom+(eased+half)*timedScrollDistance/duration;
            return;
        }
        if (scrollVelocity!=0) {
            scrollAccum+=frameDelta;
            while (scrollAccum>10) {
                timedScrollFrom=fineScroll+=scrollVelocity; scrollVelocity=(scrollVelocity*920)>>10;
                if (scrollVelocity>-10 && scrollVelocity<10) scrollVelocity=0;
                clampPosition();
                scrollAccum-=10;
            }
        }
        else fineScroll=timedScrollFrom+timedScrollDistance;
        clampPosition();
        // Reads rowLimits[i+1], so lineCount+1 limits must be valid.
        for(int i=0; i<lineCount; i++) {
            if (rowLimits[i]<=fineScroll>>10 && rowLimits[i+1]>fineScroll>>10) {
                currentPage=i;
                return;
            }
        }
    }


    private static void setScrollOrigin(final int mask, final boolean set) {
        if (set) pendingState = mask;
        keyMask = mask;
    }


    /**
     * Lays text out into lineData, itemData and rowLimits for later painting and paging.
     * lineData holds 6-short word runs (start, length, x, y, width, lineStep) mixed with single
     * negative tag entries. itemData holds 4 shorts per image (arg, x, y, height). rowLimits
     * holds the y of each row boundary, starting at 0.
     */
    private static void layoutText(final int target, int fontId, final String text, final int width, final int pageHeight, final boolean saveArgs, final boolean centered) {
        currentPage = 0;
        lineEnd = 0;
        fineScroll = 0;
        startTimedScroll(0, 0);
        int lastPaintTime = (int) System.currentTimeMillis();
        layoutReady=false;
        if (saveArgs) {
            savedLayoutTarget = target; savedLayoutFont = fontId; savedLayoutWidth = width; savedLayoutHeight = pageHeight; bodyText = text; savedLayoutCentered = centered;
        }
        baseColor = target;
        laidOutText = null; laidOutText = text;
        textViewHeight=pageHeight;
        runCount=0; lineCount=0; maxRowWidth=0;
        int nRun=0, pos=0, itemX=0, yPos=0;
        int lineStep=getFontHeight(fontId);
        int spaceWidth=measureText(fontId, " ");
        int rowHeight=0;
        int align=centered?2:0;
        rowLimits[0]=0;
        int nLimits=1;
        int xPos=0, rightEdge=width, nItems=0, floatLeft=0, floatRight=width, floatBottom=-1;
        int vAlignItem=0, hAlignItem=0, wordWidth=0, vAlignRun=0, hAlignRun=0, rowStart=0, rowEnd=0;
        int nextAlign=align;
        boolean alignChanged=false, lineFinished, splitParagraph;
        final int strlen=text.length();
        while (pos<strlen) {
            if ((!gameStarted || !inGameplay && gameStarted) && (int)(System.currentTimeMillis()-lastPaintTime)>250) {
                needsRedraw=true;
                paintLoadingIndicator(); lastPaintTime = (int) System.currentTimeMillis();
            }

            char c=text.charAt(pos++); lineFinished=splitParagraph=false;
            switch(c) {
                case '\n':
                    if (yPos<floatBottom-rowHeight) yPos=floatBottom-rowHeight;
                    floatBottom=-1;
                    lineFinished=splitParagraph=true;
                    break;

                // tags with a numeric argument ended by ':'
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    int tagStart=pos-1;
                    int arg=0;
                    for(; text.charAt(pos)!=':'; pos++) arg=arg*10+(text.charAt(pos)-'0');
                    pos++;
                    if (c!='\u0019' && c!='\u001c') {
                        if (c=='\u001b') { lineData[nRun++]=(short)-(arg+1+16383); break; }
                        lineData[nRun++]=(short)-(arg+1);
                        spaceWidth=measureText(fontId=getTagFont(arg), " ");
                        lineStep=getFontHeight(fontId);
                        if (xPos==rowStart)
                            rowHeight=lineStep;
                        break;
                    }

                    int image;
                    // width in the high 16 bits, height in the low 16 bits
                    int size = arg==1 ? (platformDrawWidth>>11)<<16 | 0xb : getImageWidth(image=getTagImage(arg))<<16 | getImageHeight(image);
                    int imageW=size>>16&0xffff;
                    int imageH=size&0xffff;
                    if (c=='\u0019') {
                        // inline image
                        itemX=xPos;
                        if ((xPos+=imageW)>rightEdge && width>=imageW) { pos=tagStart; lineFinished=true; xPos-=imageW; break; }
                        itemData[nItems++]=(short)arg;
                        itemData[nItems++]=(short)itemX;
                        itemData[nItems++]=(short)yPos;
                        itemData[nItems++]=(short)imageH;
                        if (rowHeight<imageH) rowHeight=imageH;
                        rowEnd=xPos;
                        if (pos==strlen) lineFinished=true;
                        break;
                    }
                    // block image, only at the start of a row
                    if (xPos==0) {
                        switch(align) {
                            case 0: itemX=0; floatLeft=imageW; xPos=imageW; break;
                            case 1: itemX=floatRight=rightEdge=(width-imageW); break;
                            case 2:
                                itemX=(width-imageW)/2;
                                rowHeight=imageH;
                                lineFinished=true;
                                splitParagraph=true;
                                for(int step=lineStep; step<imageH; step+=lineStep) rowLimits[nLimits++]=(short)(yPos+step);
                                break;
                        }
                        rowStart=xPos;
                        floatBottom=yPos+imageH+2;
                        itemData[nItems++]=(short)arg;
                        itemData[nItems++]=(short)itemX;
                        itemData[nItems++]=(short)yPos;
                        itemData[nItems++]=(short)imageH;
                        vAlignItem=nItems;
                        hAlignItem=nItems;
                        break;
                    }
                    lineFinished=true; splitParagraph=true; pos=tagStart;
                    break;
                }

                // alignment tags: left, right, center
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged=true; nextAlign=c-'\u0014';
                    // Leaving right alignment (only when centered) or leaving centre mid-row ends the
                    // row.
                    if (centered && align==1 && nextAlign==0 && xPos>rowStart) lineFinished=true;
                    if (align==2 && nextAlign!=2 && xPos>rowStart) lineFinished=true;
                    break;

                case ' ':
                    if (xPos>rowStart) xPos+=spaceWidth;
                    for(; pos<strlen && text.charAt(pos)==' '; pos++); break;

                default: {   // word
                    pos--;
                    int wordStart=pos;
                    int lastBreak=-1;
                    int room=rightEdge-xPos;
                    boolean breakAfter=false;
                    int fullRow=floatRight-floatLeft;
                    for(; pos<=strlen; pos++) {
                        int ch=pos==strlen?-1:text.charAt(pos);
                        if (ch==' ' || ch=='\n' || ch=='\t' || ch>=19 && ch<=28 || ch==-1) {
                            int runWidth;
                            if ((runWidth=measureText(fontId, text.substring(wordStart, pos)))>room) {
                                if (lastBreak>=0) {
                                    pos=lastBreak;
                                    if (ch==' ' && runWidth-wordWidth<fullRow)
                                        breakAfter=true;
                                    break;
                                }
                                if (room<fullRow && runWidth<fullRow) {
                                    pos=wordStart; lineFinished=true;
                                    break;
                                }
                                // the word alone is too wide: split it
                                pos=wordStart+1;
                                int fit;
                                int prevFit=fit=measureText(fontId, text.substring(wordStart, pos));
                                for(; fit<room; fit=measureText(fontId, text.substring(wordStart, pos))) {
                                    pos++;
                                    prevFit=fit;
                                }
                                wordWidth=prevFit;
                                if (wordStart==--pos) {
                                    if (fit<fullRow) { lineFinished=true; break; }
                                    pos++;
                                    wordWidth=measureText(fontId, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastBreak=pos;
                            wordWidth=runWidth;
                            if (ch!=' ') {
                                for(; text.charAt(pos-1)==' '; pos--);
                                wordWidth=pos>wordStart?measureText(fontId, text.substring(wordStart, pos)):0;
                                break;
                            }
                        }
                    }

                    if (!lineFinished) {
                        itemX=xPos;
                        rowEnd=xPos+=wordWidth;
                        lineData[nRun++]=(short)wordStart;
                        lineData[nRun++]=(short)(pos-wordStart);
                        lineData[nRun++]=(short)itemX;
                        lineData[nRun++]=(short)yPos;
                        lineData[nRun++]=(short)wordWidth;
                        lineData[nRun++]=(short)lineStep;
                        if (breakAfter) lineFinished=true;
                        if (rowHeight<lineStep) rowHeight=lineStep;
                    }
                    break;
                }
            }

            if (pos==strlen) lineFinished=true;

            if (alignChanged || lineFinished) {
                if (maxRowWidth<xPos) maxRowWidth=xPos;
                if (align!=0) {
                    int shift=rightEdge-rowEnd;
                    if (align==2) shift=(shift+1)/2;

                    while(hAlignRun<nRun) {
                        if (lineData[hAlignRun]>=0) { lineData[hAlignRun+2]+=shift; hAlignRun+=6; continue; }
                        hAlignRun++;
                    }

                    for(; hAlignItem<nItems; hAlignItem+=4) itemData[hAlignItem+1]+=shift;

                    if (align==1) { maxRowWidth=rightEdge; xPos=rowStart; rightEdge=rowStart+shift; }
                    else if (nextAlign==1) xPos=rowEnd;
                    else { xPos=rowStart; rightEdge-=rowEnd; }
                } else { hAlignRun=nRun; hAlignItem=nItems; }
                rowStart=xPos;
                alignChanged=false;
                align=nextAlign;
            }
            if (lineFinished) {
                // center the row's runs and items vertically
                while(vAlignRun<nRun) {
                    if (lineData[vAlignRun]>=0) { lineData[vAlignRun+3]+=(rowHeight-lineData[vAlignRun+5])/2; vAlignRun+=6; continue; }
                    vAlignRun++;
                }
                for(; vAlignItem<nItems; vAlignItem+=4) itemData[vAlignItem+2]+=(rowHeight-itemData[vAlignItem+3])/2;

                yPos+=rowHeight;
                rowHeight=lineStep;
                if (yPos>floatBottom) {
                    xPos=0;
                    rightEdge=width;
                    floatLeft=0;
                    floatRight=width;
                } else {
                    xPos=floatLeft;
                    rightEdge=floatRight;
                }
                rowStart=xPos;
                rowEnd=xPos;
                rowLimits[nLimits++]=(short)yPos;
            }
        }

        while(yPos<=floatBottom) { yPos+=lineStep; rowLimits[nLimits++]=(short)yPos; }
        totalHeight=yPos;
        runCount=nRun; runDataLength=nItems; lineEnd=nLimits;
        // Drops trailing row limits while the rest of the text still fits in pageHeight, so the
        // last stop shows the end without blank space. With limits 0,20,40,60,80 and pageHeight
        // 50, stops are 0,20,40, and the view at 40 reaches 90.
        while (nLimits>1) {
            nLimits--;
            if (rowLimits[lineEnd-1]-rowLimits[nLimits-1]>pageHeight) { nLimits++; break; }
        }
        lineCount=nLimits;
        layoutReady=true;
        needsRedraw=false;
    }


    private static void paintText(int fontId, final int baseX, final int offsetY, final int scrollY) {
        if(!layoutReady) return;
        int color=graphics.getColor();
        int baseFont=fontId;
        int i=0;
        int savedClipX=clipX, savedClipY=clipY, savedClipWidth=clipWidth, savedClipHeight=clipHeight;
        int clipEndX=savedClipX+savedClipWidth;
        int clipEndY=savedClipY+savedClipHeight;
        int top=offsetY-1;
        int bottom=top+areaH-(cursorY-areaY<<1)+2;
        int left=savedClipX<0?0:savedClipX;
        int clipTop=top>savedClipY?top:savedClipY;
        setClip(left, clipTop, (240<clipEndX?240:clipEndX)-left, (bottom<clipEndY?bottom:clipEndY)-clipTop);

        while (i<runCount) {
            if (lineData[i]>=0) {
                int y;
                if ((y=lineData[i+3]-scrollY)>-lineData[i+5] && y<=textViewHeight) {
                    int start=lineData[i];
                    drawText(fontId, laidOutText.substring(start, start+lineData[i+1]), baseX+lineData[i+2], y+offsetY, 20);
                } else if (y>=0) {
                    break;
                }
                i+=6;
                continue;
            }
            int tag;
            if ((tag=-lineData[i]-1)<16383) fontId=(tag==0?baseFont:getTagFont(tag));
            else {
                tag-=16383;
                graphics.setColor(tag==0?color:((tag==1)?0x000000:((tag==2)?0x00CC00:((tag==3)?0xCCCCCC:((tag==4)?0:((tag==5)?0:-1))))));
            }
            i++;
        }
        for(int n=0; n<runDataLength; n+=4) {
            int y;
            if ((y=itemData[n+2]-scrollY)>=-itemData[n+3] && y<textViewHeight) {
                int xBeg=baseX+itemData[n+1];
                int bitmap=itemData[n];
                int yBeg=y+offsetY;
                if (bitmap==1) {
                    // bar made of a left end, a repeated middle and a right end
                    drawTransformed(21, xBeg, yBeg, 20, 0);
                    xBeg += 20;
                    int barWidth=(platformDrawWidth>>11)-20-19;
                    int overlap=0;
                    if (barWidth<0) { overlap=barWidth; barWidth=0; }
                    drawTiled(22, xBeg, yBeg, barWidth);
                    drawTransformed(23, xBeg+(barWidth+overlap), yBeg, 20, 0);
                }
                else {
                    drawTransformed(getTagImage(bitmap), xBeg, yBeg, 20, 0);
                }
            } else if (y>=0) {
                break;
            }
        }

        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        graphics.setColor(color);
    }


    private static void drawScrollArea(final int fontId, final String text, final int x, final int y, final int width, final int height, final int padX, final int padY, final int flags, final boolean flag) {
        // padX and padY are padding on each side, and layout runs with the remaining width
        // less 2.
        final int innerHeight = height - (padY<<1), innerWidth = width - (padX<<1);
        layoutText(-1, fontId, text, innerWidth-2, innerHeight, true, true);

        if ((rowsPerPage = innerHeight / getFontHeight(fontId))<1) rowsPerPage=1;
        pageCount = 1;
        for (int i=1;i<lineEnd; i++) {
            if (rowLimits[i]-rowLimits[currentPage]>=textViewHeight) {
                currentPage = i-1;
                pageCount++;
            }
        }
        lastPage=lineCount-1;
        areaX = x+padX; areaY = y+padY; areaW = width-(padX<<1); areaH = height-(padY<<1);
        cursorX= areaX; cursorY= areaY;
        int textHeight, extra;
        if ((textHeight=totalHeight)<areaH) { extra=areaH-textHeight; cursorY+=(extra>>1); }
        if (flags!=0) {
            if (pageCount==1) {
                extra=height-(padY<<1)-textHeight;
                if ((flags&4)!=0 && (flags&8)!=0) { areaY+=(extra>>1); areaH-=extra; }
                else if ((flags&4)!=0) { cursorY=areaY=areaY+areaH-textHeight; areaH=textHeight; }
                else if ((flags&8)!=0) { cursorY=areaY; areaH=textHeight; }
            }
            extra=width-(padX<<1)-maxRowWidth;
            if ((flags&1)!=0 && (flags&2)!=0) { areaX+=(extra>>1); areaW-=extra; }
            else if ((flags&1)!=0) { areaX+=(extra>>1); areaW-=(extra>>1); }
            else if ((flags&2)!=0) { areaW-=(extra>>1); }
        }
        areaX-=padX; areaY-=padY; areaW+=(padX<<1); areaH+=(padY<<1);
        textFont=fontId; currentPage=0;
        savedAreaX=areaX; savedAreaY=areaY; savedAreaW=areaW; savedAreaH=areaH;
        savedCursorX=cursorX; savedCursorY=cursorY;
    }


    private static boolean moveSelection(final int key) {
        if (key==4 && (fineScroll&0x3FF)!=0 && !isTimedScrollRunning()) {
            startTimedScroll(250, -(fineScroll-(rowLimits[currentPage]<<10)));
            return true;
        }
        if (key==2 && ++currentPage>lastPage) { currentPage=lastPage; return false; }
        if (key==4 && --currentPage<0) { currentPage=0; return false; }
        // rowLimits<<10 converts the page start to fineScroll units.
        startTimedScroll(250, (rowLimits[currentPage]<<10) - fineScroll);
        return true;
    }


    private static String runDialog(final String text, final String editText, final int dialogX, final int dialogY, final int maxHeight) {
        titleText = text; lineHeight = 48; maxTextLength = 8;
        if (editText==null) enteredName = ""; else enteredName = editText;
        charCycle = 0;
        dialogOpen = true;
        dialogDone = false;
        lastCharIndex = -1;
        lastCharTime = frameTime;
        boolean oldInGame = inGameplay; inGameplay = false;
        clearKeyState();
        frameDone = true;
        inputMode = 0;
        while (!dialogDone && gameThread!=null) {
            // Polls every 100 ms while the app is hidden and leaves as soon as gameThread is cleared.
            while(appHidden) {
                try { Thread.sleep(100L); } catch(Exception e){}
                if (gameThread==null) break;
            }

            if (currentTime-lastLightsTime>=3000L) { updateLights(); lastLightsTime=currentTime; }
            updateTimer();
            processKeys();
            if (gameThread==null) break;
            do {
                instance.requestRepaint();
                keyEventPending = false;
                try { Thread.yield(); } catch (Exception e) { }
            } while (!paintDone || keyEventPending);
            frameDone = false;
        }
        dialogOpen = false;
        inGameplay = oldInGame;
        return enteredName;
    }


    private static int indexOfChar(int fontId, char ch) {
        // The table at 39+(fontId-3) gives start offsets, and the next entry ends each range.
        // Characters sit at 41+offset.
        for(int i=0; i<(shortTable[39+(fontId+1-3)]-shortTable[39+(fontId-3)]); i++)
            if (shortTable[41+(shortTable[39+(fontId-3)]+i)]==ch) {
                return i;
            }
        return 0;
    }


    private static int nextRandom() {
        if (randomSource==null) randomSource = new Random();
        return randomSource.nextInt() & 0x7fffffff;
    }


    private static void fillTiled(int id, int x, int y, int w, int h) {
        int oldCx = clipX; int oldCy = clipY; int oldCw = clipWidth; int oldCh = clipHeight;
        setClip(x, y, w, h);
        int tw = getImageWidth(id);
        int th = getImageHeight(id);
        for (int yy = y; yy < y + h; yy += th) {
            for (int xx = x; xx < x + w; xx += tw) {
                drawTransformed(id, xx, yy, 0x14, 0);
            }
        }
        setClip(oldCx, oldCy, oldCw, oldCh);
    }


    private static String groupChars(String s, String sep) {
        StringBuffer sb = new StringBuffer(); int n = s.length();
        int first = n % 3; sb.append(s.substring(0, first));
        for (int i = first; i < n; i += 3) { if (i > 0) sb.append(sep); sb.append(s.substring(i, i + 3)); }
        return sb.toString();
    }


    private static int fixedMul(int a, int b) { return (int) (((long) a * b) >> 11); }

    private static int fixedDiv(int a, int b) { return (int) (((long) a << 11) / b); }


    private static void drawFramedBox(int x, int y, int w, int h) {
        int oldCx = clipX; int oldCy = clipY; int oldCw = clipWidth; int oldCh = clipHeight;
        setClip(x, y, w, h);
        for (int yy = y; yy < y + h; yy += 0x45) for (int xx = x; xx < x + w; xx += 0x45) drawTransformed(0, xx, yy, 0x14, 0);
        setClip(x, y, w, h); int h2 = h, w2 = w, y0 = y, x0 = x;
        int boxClipX = clipX, boxClipY = clipY, boxClipW = clipWidth, boxClipH = clipHeight;
        drawTransformed(0x10, x0, y0, 0x14, 0);
        drawTransformed(0x10, x0 + w2, y0, 0x18, 1);
        drawTransformed(0x10, x0, y0 + h2, 0x24, 3);
        drawTransformed(0x10, x0 + w2, y0 + h2, 0x28, 2);
        setClip(x0 + 0xD, y0 + 0x0A, w2 - 0x1A, h2 - 0x14);
        for (int xx = x0 + 0xD; xx < x0 + w2 - 0xD; xx++) { drawTransformed(0x11, xx, y0 + 0x0A, 0x14, 0); drawTransformed(0x11, xx, y0 + h2 - 0x0A, 0x24, 2); }
        setClip(x0 + 0x0A, y0 + 0xD, w2 - 0x14, h2 - 0x1A);
        for (int yy = y0 + 0xD; yy < y0 + h2 - 0xD; yy++) { drawTransformed(0x11, x0 + 0x0A, yy, 0x14, 3); drawTransformed(0x11, x0 + w2 - 0x0A, yy, 0x18, 1); }
        setClip(boxClipX, boxClipY, boxClipW, boxClipH);
        setClip(oldCx, oldCy, oldCw, oldCh);
    }


    private static void drawTiledPanel(int x, int y, int w, int h, int tileId, int tileMode) {
        int oldCx = clipX; int oldCy = clipY; int oldCw = clipWidth; int oldCh = clipHeight;
        int cornerWidth = getImageWidth(0x106); int edge = getImageHeight(0x106);
        drawTransformed(0x106, x, y, 0x14, 0); drawTransformed(0x108, x + w, y, 0x18, 0);
        drawTransformed(0x10B, x, y + h, 0x24, 0); drawTransformed(0x10D, x + w, y + h, 0x28, 0);
        setClip(x + cornerWidth, y, w - (cornerWidth << 1), h);
        for (int xx = x + cornerWidth; xx < x + w - cornerWidth; xx += getImageWidth(0x107)) { drawTransformed(0x107, xx, y, 0x14, 0); drawTransformed(0x10C, xx, y + h, 0x24, 0); }
        setClip(x, y + edge, w, h - (edge << 1));
        for (int yy = y + edge; yy < y + h - edge; yy += getImageHeight(0x109)) { drawTransformed(0x109, x, yy, 0x14, 0); drawTransformed(0x10A, x + w, yy, 0x18, 0); }
        setClip(x + cornerWidth, y + edge, w - (cornerWidth << 1), h - (edge << 1));
        for (int yy = y + edge; yy < y + edge + h; yy += getImageHeight(0x10E)) for (int xx = x + cornerWidth; xx < x + cornerWidth + w; xx += getImageWidth(0x10E)) drawTransformed(0x10E, xx, yy, 0x14, 0);
        setClip(oldCx, oldCy, oldCw, oldCh);
    }


    private static void showMessageBox(String s, int labelIndex, short mode) {
        resultShown = true; resultType = mode; messageButtonLabel = labelIndex;
        drawScrollArea(3, s, 4, 4, 0xE8, 0x138, 0x10, 0xF, 0xF, true);
        setScrollOrigin(-1, true);
    }


    private static void resetGame() {
        setScrollOrigin(0, true); resultShown = false; messageButtonLabel = -1; resultType = 0; resultShown = false; clearElements();
    }


    private static void resetHazardQueue() { hazardHead = 0; hazardTail = 0; hazardIndex = 0; hitHazardIndex = -1; }


    private static void addSprite(int x, int y, int type) {
        hazards[hazardTail].x = x; hazards[hazardTail].y = y; hazards[hazardTail].type = type;
        hazards[hazardTail].speedY = 0; hazards[hazardTail].phaseX = 0; hazards[hazardTail].phaseY = 0;
        hazards[hazardTail].offsetX = 0; hazards[hazardTail].offsetY = 0; hazards[hazardTail].timer = 0;
        hazardTail++; while (hazardTail >= 10) hazardTail -= 10;
    }


    private static void updateSprites(int stepDt) {
        int cull = fixedDiv(ceilingY << 11, scaleY) >> 1;
        for (int i = hazardHead; i < hazardTail + 10; i++) {
            int idx = hazardHead < hazardTail ? i : i < 10 ? i : i - 10; if (idx == hazardTail) break;
            // Sprites left further behind the camera than half the scaled ceiling become 0x14. The
            // type test makes sure clearSeenFlags runs once per sprite.
            if (hazards[idx].y - cameraBase < -cull && hazards[idx].type != 0x14) { hazards[idx].type = 0x14; clearSeenFlags(); continue; }
            if (hazards[idx].type == 0x14 || idx == hitHazardIndex) continue;
            if (hazards[idx].speedY != 0) { hazards[idx].y += fixedMul(hazards[idx].speedY, stepDt); continue; }
            if (hazards[idx].type == 0xA || hazards[idx].type == 0xB || hazards[idx].type == 0x16 || hazards[idx].type == 0x15 || hazards[idx].type == 8 || hazards[idx].type == 7) {
                int step = 0xA * sineTable[hazards[idx].phaseX >> 11] >> 3;
                hazards[idx].x += step - hazards[idx].offsetX; hazards[idx].offsetX = step; hazards[idx].phaseX += 0x7000;
                while (hazards[idx].phaseX >= 0xB4000) hazards[idx].phaseX -= 0xB4000;
                int stepY = 0x5 * sineTable[hazards[idx].phaseY >> 11] >> 3;
                hazards[idx].y += stepY - hazards[idx].offsetY; hazards[idx].offsetY = stepY; hazards[idx].phaseY += 0x1666;
                while (hazards[idx].phaseY >= 0xB4000) hazards[idx].phaseY -= 0xB4000;
                if (hazards[idx].type == 0x16) { hazards[idx].timer += stepDt; if (hazards[idx].timer > 0xC0) hazards[idx].type = 0x15; }
                continue;
            }
            if (hazards[idx].type == 9) {
                if (hazards[idx].phaseX == 0) hazards[idx].phaseX = 0x3C000; hazards[idx].x += fixedMul(stepDt, hazards[idx].phaseX);
                int hw = fixedMul(0xD800, scaleX) >> 1;
                // Bounces between the two edges, keeping the half width hw inside 0..worldWidth.
                // Flipping the sign of phaseX also flips the drawn image.
                if (hazards[idx].x + hw > worldWidth) { hazards[idx].x = worldWidth - hw; hazards[idx].phaseX = -0x3C000; }
                else if (hazards[idx].x - hw < 0) { hazards[idx].x = hw; hazards[idx].phaseX = 0x3C000; }
                int scaled = 10 * sineTable[hazards[idx].phaseY >> 11] >> 3; hazards[idx].y += scaled - hazards[idx].offsetY; hazards[idx].offsetY = scaled; hazards[idx].phaseY += 0x4400;
                while (hazards[idx].phaseY >= 0xB4000) hazards[idx].phaseY -= 0xB4000; continue;
            }
            if (hazards[idx].type == 6) {
                // 0x3244 is 2π in this format, so the quotient times 360 turns the scaled phase
                // into degrees for sineTable.
                int angleX = fixedDiv(fixedMul(hazards[idx].phaseX, 0x28), 0x3244) * 360; int waveX = 20 * (sineTable[angleX >> 11] >> 3); hazards[idx].x += waveX - hazards[idx].offsetX; hazards[idx].offsetX = waveX;
                hazards[idx].phaseX += 0x800; if (hazards[idx].phaseX >= 0x9D800) hazards[idx].phaseX = 0;
                int angleY = fixedDiv(fixedMul(hazards[idx].phaseY, 0x51), 0x3244) * 360; int waveY = 10 * (sineTable[angleY >> 11] >> 3); hazards[idx].y += waveY - hazards[idx].offsetY; hazards[idx].offsetY = waveY;
                hazards[idx].phaseY += 0x800; if (hazards[idx].phaseY >= 0x4F000) hazards[idx].phaseY = 0; continue;
            }
        }
    }


    private static void drawSpecialSprites() {
        for (int i = hazardHead; i < hazardTail + 10; i++) {
            int idx = hazardHead < hazardTail ? i : i < 10 ? i : i - 10; if (idx == hazardTail) break;
            switch (hazards[idx].type) { case 4: drawTransformed(0x18, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase), 0x3, 0); break; default: break; }
        }
    }


    private static void drawSprites() {
        for (int i = hazardHead; i < hazardTail + 10; i++) {
            int idx = hazardHead < hazardTail ? i : i < 10 ? i : i - 10;
            if (idx == hazardTail) break;
            switch (hazards[idx].type) {
                case 6:
                    if (nextRandom() % 3 == 1) {
                        drawTransformed(0x1C, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase) - 0x20, 0x3, 0);
                    } else {
                        drawTransformed(0x1B, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase), 0x3, 0);
                    }
                    break;
                case 7: drawTransformed(0x14a, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase), 0x3, 0); break;
                case 8: drawTransformed(0x149, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase), 0x3, 0); break;
                case 9:
                    if (hazards[idx].phaseX > 0) drawTransformed(0x19, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase), 0x3, 0);
                    else drawTransformed(0x19, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase), 0x3, 0x4);
                    break;
                case 0xA: drawTransformed(0x146, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase), 0x3, 0); break;
                case 0xB: drawTransformed(0x147, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase), 0x3, 0); break;
                case 0x15: drawTransformed(0x148, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase), 0x3, 0); break;
                case 0x16: drawTransformed(0x148, scaledX(hazards[idx].x), scaledY(hazards[idx].y - cameraBase), 0x3, 0); break;
                default: break;
            }
        }
    }


    private static void resetPlayer() {
        ballSpeedX = 0; velocityY = bounceSpeed; ballAccelX = 0; accel = -bounceAccel; ballX = worldWidth >> 1; ballY = 0; facingLeft = true; activeFlags = 0; flagTime = 0;
        nextBoostHeight = nextRandom() % 9000 + 1000; nextRareBoostHeight = nextRandom() % 9500 + 2500; rareBoostCount = 0;
    }


    /**
     * Setting any flag restarts flagTime. Flags in 0x3000 also restart fireTimer.
     */
    private static void setFlags(int flags) { activeFlags |= flags; flagTime = 0; if ((flags & 0x3000) != 0) fireTimer = 0; }

    private static void clearFlags(int flags) { activeFlags &= ~flags; }


    private static void drawPlayer() {
        if (ballSpeedX < 0) facingLeft = true; else if (ballSpeedX > 0) facingLeft = false;
        // With flag 0x400 a negative ballY is drawn at its mirror height, capped at scrollLineY.
        int y = scaledY(ballY); if (ballY < 0 && (activeFlags & 0x400) != 0) { if (-ballY > scrollLineY) y = scaledY(scrollLineY); else y = scaledY(0 - ballY); }
        int bodyX = 0; boolean flipped = false;
        if ((activeFlags & 0x1000) != 0 || (activeFlags & 0x2000) != 0) drawTransformed(0x145, scaledX(ballX), y - 0x10, 0x3, 0);
        if (hitShotIndex != -1 || shotCount > 0) { bodyX = scaledX(ballX); drawTransformed(0x10f, bodyX, y, 0x21, 0); y -= 0x1C; drawTransformed(0x110, bodyX, y, 0x21, 0); }
        else {
            if (facingLeft) { bodyX = scaledX(ballX) - 7; flipped = false; }
            else { bodyX = scaledX(ballX) + 7; flipped = true; }
            drawTransformed(0x1A, bodyX, y, 0x21, flipped ? 4 : 0);
            y -= 0x21;
        }
        if ((activeFlags & 0x800) != 0) {
            int spinIndex = (frameTime >> 6) % 2 + 0x111; int spinOff = -7, spinTransform = 4;
            if (facingLeft) { spinOff = 7; spinTransform = 0; }
            drawTransformed(spinIndex, bodyX + spinOff, y, 0x3, spinTransform);
        }
        if ((activeFlags & 7) != 0) {
            int fireOff = -21, fireTransform = 4;
            if (facingLeft) { fireOff = -fireOff; fireTransform = 0; }
            int fireY = scaledY(ballY) + 4 - 0x21; int imgId = (frameTime >> 3) % 2 + 0x140;
            drawTransformed(imgId, bodyX + fireOff, fireY, 0x11, fireTransform);
        }
        if ((activeFlags & 8) != 0) {
            if (targetFacingLeft) drawTransformed(0x140, scaledX(targetX), scaledY(targetY), 0x11, 0);
            else drawTransformed(0x140, scaledX(targetX), scaledY(targetY), 0x11, 4);
        }
        if ((activeFlags & 0x70) != 0) {
            int runOff = 7, runY = y + runOff;
            int runX = bodyX, runTransform = 4;
            if (facingLeft) { runX += 6; runTransform = 0; }
            else { runX -= 6; runTransform = 4; }
            drawTransformed(0x143, runX, runY, 0x21, runTransform);
        }
        if ((activeFlags & 0x80) != 0) drawTransformed(0x142, scaledX(targetX), scaledY(targetY), 0x21, 0);
    }


    private static void addAimShot() {
        if ((activeFlags & 0x14d77) != 0) return;
        int velX = 0;
        if (hazardHead != hazardTail) {
            int px = 0, py = 0; boolean found = false;
            for (int i = hazardHead; i < hazardTail + 10; i++) {
                int idx = hazardHead < hazardTail ? i : i < 10 ? i : i - 10; if (idx == hazardTail) break;
                // Picks the first hazard ahead of the shot's start (ballY + aimOffset, the height the
                // aim below divides by) and within cullMargin, skipping types 4 and 0x14.
                if (hazards[idx].type != 4 && hazards[idx].type != 0x14 && hazards[idx].y - cameraBase > ballY + aimOffset && hazards[idx].y - cameraBase < cullMargin) { px = hazards[idx].x; py = hazards[idx].y - cameraBase; found = true; break; }
            }
            // vy is fixed at 2457600 (1200.0), so vx = dx * 2457600 / dy gives vx / vy = dx / dy
            // and aims the shot at the target. A target straight above gives velX 0 and falls
            // through to the sideways shot.
            if (found) velX = (int) ((long) (px - ballX) * 2457600 / (py - ballY - aimOffset));
        }
        if (velX == 0) {
            // random non-zero divisor for a sideways shot
            int divisor;
            for (divisor = nextRandom() % 20 - 10; divisor == 0; divisor = nextRandom() % 20 - 10) {}
            velX = 2457600 / divisor;
        }
        int sy = ballY + aimOffset;
        int vy = 2457600;
        if (shotCount < 10) { shots[shotCount].x = ballX; shots[shotCount].y = sy; shots[shotCount].velocityX = velX; shots[shotCount].velocityY = vy; shotCount++; }
        nextRandom();
    }


    private static void resetPlatformQueue() { platformHead = 0; platformTail = 0; }

    private static void addPlatform(int x, int y, int flags, int speed, int offset) {
        platforms[platformTail].x = x; platforms[platformTail].y = y; platforms[platformTail].flags = flags;
        // Ring of 100, filled at platformTail.
        platforms[platformTail].state = 0; platforms[platformTail].speed = speed; platforms[platformTail].offset = offset; platformTail++; while (platformTail >= 100) platformTail -= 100;
    }


    private static void spawnObstacles() {
        int idx = platformTail - 1; if (idx < 0) idx += 100;
        int lastBlockY = platforms[idx].y;
        // An empty queue gets one seed block at 30.0 so platforms[idx].y is valid from then on.
        if (platformTail == platformHead) { lastBlockY = 0xF000; addPlatform(0x50000, lastBlockY, 1, 0, 0); }
        if (lastBlockY > 0x9C4000) {
            if (lastBlockY - cameraBase < cullMargin && nextRandom() % 20 == 10 && (activeFlags & 0x77) == 0 && lowPatternStarts != null && highPatternStarts != null) {
                int lastBeforeFill = ((platformTail - 1) + 100) % 100;
                int fillRange = platforms[lastBeforeFill].y - cameraBase + 0xFA000;
                generatePlatforms(false, fillRange);
                int lastIdx = platformTail - 1; if (lastIdx < 0) lastIdx += 100;
                int startY = platforms[lastIdx].y; int lastFlags = platforms[lastIdx].flags; if (platformTail == platformHead) { startY = 0; lastFlags = 1; }
                int lastHazardIdx = hazardTail - 1; if (lastHazardIdx < 0) lastHazardIdx += 10;
                if (hazardTail != hazardHead && startY < hazards[lastHazardIdx].y) startY = hazards[lastHazardIdx].y;
                int lastAfterFill = ((platformTail - 1) + 100) % 100; boolean usesExtra = false;
                int start, end;
                // Picks a pattern whose bit is not yet set in the used mask and clears the mask
                // once it equals allLowPatterns. allLowPatterns must have every pattern's bit, since the
                // do-while only ends on an unused bit. Table A is used below 15000.0 (0x1D4C000)
                // and table B above.
                if (startY < 0x1D4C000) { int patternIdx = 0; do { patternIdx = nextRandom() % (lowPatternStarts.length - 1); } while ((1 << patternIdx & usedLowPatterns) != 0); start = lowPatternStarts[patternIdx]; end = lowPatternStarts[patternIdx + 1]; usedLowPatterns |= 1 << patternIdx; if (usedLowPatterns == allLowPatterns) usedLowPatterns = 0; }
                else { int patternIdx = 0; do { patternIdx = nextRandom() % (highPatternStarts.length - 1); } while ((1 << patternIdx & usedHighPatterns) != 0); start = highPatternStarts[patternIdx]; end = highPatternStarts[patternIdx + 1]; usedHighPatterns |= 1 << patternIdx; if (usedHighPatterns == allHighPatterns) usedHighPatterns = 0; }
                // patternData holds rows of three values: type, x and y offset.
                for (int i = start; i < end; i += 3) {
                    int ox = patternData[i + 1] << 11; short oy = patternData[i + 2];
                    // Only the first row is raised, to keep at least platformMinDistance from the previous
                    // block, unless that block has a flag in 0x1E00000.
                    if (i == start && oy < platformMinDistance && (lastFlags & 0x1E00000) == 0) startY += (platformMinDistance - oy) << 11;
                    int posY = startY + (oy << 11); int type = patternData[i];
                    int span = platformWidth - 0x6000, itemOffset = nextRandom() % span - (span >> 1);
                    int speedBase = 0x400 + nextRandom() % 10 * 0x66; int speed = 0x3C * speedBase + fixedDiv(cameraBase, 0x5DC000);
                    if (speed > 0x4B000) speed = 0x4B000;
                    switch (type) {
                        case 0: addPlatform(ox, posY, 1, 0, 0); break;
                        case 1: addPlatform(ox, posY, 5, speed, 0); break;
                        case 2: addPlatform(ox, posY, 0x200000, 0, 0); break;
                        case 3: addPlatform(ox, posY, 2, 0, 0); break;
                        case 4: addSprite(ox, posY, 4); break;
                        case 5: addPlatform(ox, posY, 9, 0, itemOffset); break;
                        case 0x10: addPlatform(ox, posY, 0x100, 0, 0); break;
                        case 0x11: addPlatform(ox, posY, 0x100, 0, nextRandom() % 2000 + 1000); break;
                        default:
                            if (type >= 6 && type <= 0xB) { addSprite(ox, posY, type); usesExtra = true; }
                            break;
                    }
                }
                if (usesExtra && !boostsDisabled && nextRandom() % 8 > 2 && lastBeforeFill != lastAfterFill) {
                    removePassedObjects();
                    int range = ((lastAfterFill - lastBeforeFill + 100) % 100);
                    int chosen;
                    do { chosen = (nextRandom() % range + lastBeforeFill + 1) % 100; } while ((platforms[chosen].flags & 1) == 0 || (platforms[chosen].flags & 0x38) != 0);
                    platforms[chosen].flags |= 0x80;
                }
            }
        }
        generatePlatforms(true, cullMargin);
    }


    // Adds platforms above the last one until the given distance past the camera is filled.
    private static void generatePlatforms(boolean allowExtras, int range) {
        int lastIndex;
        // platformTail is the slot after the newest platform in the 100-slot ring, so -1 wraps to 99.
        if ((lastIndex = platformTail - 1) < 0) {
            lastIndex += 100;
        }
        int lastY = platforms[lastIndex].y;
        int lastFlags = platforms[lastIndex].flags;
        if (platformTail == platformHead) {
            lastY = 0;
            lastFlags = 1;
        }
        // Index of the newest hazard in its 10-slot ring; adding 10 keeps an end of 0
        // from giving -1.
        int lastHazardIdx = (hazardTail - 1 + 10) % 10;
        // If the newest hazard sits above the newest platform, the next platform is
        // spaced from it and treated as following a 0x200000 entry.
        if (hazardTail != hazardHead && hazards[lastHazardIdx].y > lastY) {
            lastY = hazards[lastHazardIdx].y;
            lastFlags = 2097152;
        }
        int flags;
        int nextY;
        for (; lastY - cameraBase < range || (lastFlags & 0x1e00000) != 0; lastY = nextY, lastFlags = flags) {
            int height = lastY >> 11;
            flags = 1;
            int speed = 0;
            int itemOffset = 0;
            if (nextRandom() % 5 == 0 && (lastFlags & 0x1e00000) == 0) {
                flags = 2097152;
            }
            int moving = 0;
            if (height > 5500 && nextRandom() % 100 < height / 400) {
                moving = 1;
            }
            if (moving != 0) {
                if ((speed = 60 * (1024 + nextRandom() % 10 * 102) + fixedMul(cameraBase, 6144000)) > 307200) {
                    speed = 307200;
                }
                flags |= 4;
            }
            int x = (platformWidth >> 1) + nextRandom() % (worldWidth - platformWidth);
            int gap;
            if ((gap = 25 + nextRandom() % ((height + 150) / 150)) > 90) {
                gap = 90;
            }
            if ((lastFlags & 0x1e00000) != 0 && gap > 50) {
                gap = 50;
            }
            if ((lastFlags & 0x38) != 0 && (lastFlags & 0x1e00000) == 0) {
                gap += 15;
                int extraGap = 30 + nextRandom() % ((height + 50) / 50);
                if ((lastFlags & 0x10) == 16) {
                    extraGap += 10;
                }
                if (extraGap > 70) {
                    extraGap = 70;
                }
                gap += extraGap;
            }
            if (gap < platformMinDistance && (lastFlags & 0x1e00000) == 0) {
                gap = platformMinDistance;
            }
            nextY = ((lastY >> 11) + gap) << 11;
            if ((flags & 0x1e00000) == 0) {
                int itemMargin = fixedMul(24576, scaleX);
                if (rareBoostCount < 3 && nextRareBoostHeight < height && !boostsDisabled) {
                    flags |= 0x10;
                    nextRareBoostHeight = nextRandom() % 9500 + 2500 + nextRareBoostHeight;
                    int span = platformWidth - fixedMul(34816, scaleX) - itemMargin;
                    itemOffset = nextRandom() % span - (span >> 1);
                } else if (nextBoostHeight < height && !boostsDisabled) {
                    flags |= 0x20;
                    nextBoostHeight = nextRandom() % 9000 + 1000 + nextBoostHeight;
                    int span = platformWidth - fixedMul(47104, scaleX) - itemMargin;
                    itemOffset = nextRandom() % span - (span >> 1);
                } else if (nextRandom() % 100 > 90 && allowExtras) {
                    flags |= 8;
                    int span = platformWidth - itemMargin - itemMargin;
                    itemOffset = nextRandom() % span - (span >> 1);
                }
            }
            addPlatform(x, nextY, flags, speed, itemOffset);
        }
    }


    // Drops platforms and pool entries that have fallen below the visible area.
    private static void removePassedObjects() {
        // Both pools are consumed oldest first, so this relies on entries being stored in rising
        // y. Entries go once they are more than cullMargin below the camera.
        while (platformHead != platformTail && platforms[platformHead].y - cameraBase < -cullMargin) {
            if (++platformHead >= 100) {
                platformHead -= 100;
            }
        }
        while (hazardHead != hazardTail && hazards[hazardHead].y - cameraBase < -cullMargin) {
            if (++hazardHead >= 10) {
                hazardHead -= 10;
            }
        }
    }


    private static void drawPlatforms() {
        int middleWidth = (platformDrawWidth >> 11) - 12 - 11 - 10;
        int shortfall = 0;
        if (middleWidth < 0) {
            shortfall = middleWidth;
            middleWidth = 0;
        }
        int halfMiddle = middleWidth - (middleWidth >> 1);
        int index;
        // Maps n onto the ring. When the live range wraps past slot 99, n runs on past 100 and is
        // folded back, and the walk stops at platformTail.
        for (int n = platformHead; n < platformTail + 100 && (index = platformHead < platformTail ? n : n < 100 ? n : n - 100) != platformTail; n++) {
            if ((platforms[index].flags & 0xff03) != 0) {
                int platform = index;
                int fullWidth = platformDrawWidth >> 11;
                int leftImage = 21;
                int middleImage = 22;
                int rightImage = 23;
                if ((platforms[platform].flags & 5) == 5) {
                    leftImage = 287;
                    middleImage = 288;
                    rightImage = 289;
                } else if ((platforms[platform].flags & 2) == 2) {
                    leftImage = 290;
                    middleImage = 291;
                    rightImage = 292;
                } else if ((platforms[platform].flags & 0x100) == 256) {
                    leftImage = 293;
                    middleImage = 294;
                    rightImage = 295;
                } else if ((platforms[platform].flags & 0x200) == 512) {
                    leftImage = 296;
                    middleImage = 297;
                    rightImage = 298;
                } else if ((platforms[platform].flags & 0x400) == 1024) {
                    leftImage = 299;
                    middleImage = 300;
                    rightImage = 301;
                } else if ((platforms[platform].flags & 0x800) == 2048) {
                    leftImage = 302;
                    middleImage = 303;
                    rightImage = 304;
                } else if ((platforms[platform].flags & 0x1000) == 4096) {
                    leftImage = 305;
                    middleImage = 306;
                    rightImage = 307;
                } else if ((platforms[platform].flags & 0x2000) == 8192) {
                    leftImage = 308;
                    middleImage = 309;
                    rightImage = 310;
                } else if ((platforms[platform].flags & 0x4000) == 16384) {
                    leftImage = 311;
                    middleImage = 312;
                    rightImage = 313;
                } else if ((platforms[platform].flags & 0x8000) == 32768) {
                    leftImage = 314;
                    middleImage = 315;
                    rightImage = 316;
                }
                int middle = fullWidth - getImageWidth(leftImage) - getImageWidth(rightImage);
                int deficit = 0;
                if (middle < 0) {
                    deficit = middle;
                    middle = 0;
                }
                int left = scaledX(platforms[platform].x) - (platformDrawWidth >> 11 >> 1);
                int screenY = scaledY(platforms[platform].y - cameraBase);
                drawTransformed(leftImage, left, screenY, 20, 0);
                int middleX = left + getImageWidth(leftImage);
                drawTiled(middleImage, middleX, screenY, middle);
                drawTransformed(rightImage, middleX + (middle + deficit), screenY, 20, 0);
            } else if ((platforms[index].flags & 0x400000) == 4194304) {
                int left = scaledX(platforms[index].x) - (platformDrawWidth >> 11 >> 1);
                int screenY = scaledY(platforms[index].y - cameraBase);
                drawTransformed(281, left, screenY, 20, 0);
                drawTransformed(282, scaledX(platforms[index].x) + (platformDrawWidth >> 11 >> 1) + shortfall, screenY, 24, 0);
            } else if ((platforms[index].flags & 0x800000) == 8388608) {
                int left = scaledX(platforms[index].x) - (platformDrawWidth >> 11 >> 1);
                int screenY = scaledY(platforms[index].y - cameraBase);
                drawTransformed(283, left, screenY, 20, 0);
                drawTransformed(284, scaledX(platforms[index].x) + (platformDrawWidth >> 11 >> 1) + shortfall, screenY, 24, 0);
            } else if ((platforms[index].flags & 0x1000000) == 16777216) {
                int left = scaledX(platforms[index].x) - (platformDrawWidth >> 11 >> 1);
                int screenY = scaledY(platforms[index].y - cameraBase);
                drawTransformed(285, left, screenY, 20, 0);
                drawTransformed(286, scaledX(platforms[index].x) + (platformDrawWidth >> 11 >> 1) + shortfall, screenY, 24, 0);
            } else if ((platforms[index].flags & 0x200000) == 2097152) {
                int left = scaledX(platforms[index].x) - (platformDrawWidth >> 11 >> 1);
                int screenY = scaledY(platforms[index].y - cameraBase);
                drawTransformed(276, left, screenY, 20, 0);
                left += 12;
                drawTiled(277, left, screenY, halfMiddle);
                int partX = left + halfMiddle;
                drawTransformed(278, partX, screenY, 20, 0);
                partX += 10;
                drawTiled(279, partX, screenY, halfMiddle);
                drawTransformed(280, partX + halfMiddle + shortfall, screenY, 20, 0);
            }
        }
        // Items sitting on platforms, drawn from the newest platform down
        int item;
        // Walks from the newest platform back to platformHead so older items are drawn on top. The
        // item != 100 test stops the walk after slot 0 when the range does not wrap.
        for (int n = (platformTail - 1 + 100) % 100; n >= platformHead - 100 && (item = platformHead >= platformTail && n < 0 ? n + 100 : n) != platformHead - 1
                && item != 100; n--) {
            if ((platforms[item].flags & 0x10) != 0) {
                drawTransformed(319, scaledX(platforms[item].x + platforms[item].offset), scaledY(platforms[item].y - cameraBase), 33, 0);
            }
            if ((platforms[item].flags & 0x20) != 0) {
                drawTransformed(322, scaledX(platforms[item].x + platforms[item].offset), scaledY(platforms[item].y - cameraBase), 33, 0);
            }
            if ((platforms[item].flags & 8) != 0) {
                drawTransformed(317, scaledX(platforms[item].x + platforms[item].offset), scaledY(platforms[item].y - cameraBase), 33, 0);
            } else if ((platforms[item].flags & 0x40) != 0) {
                drawTransformed(318, scaledX(platforms[item].x + platforms[item].offset), scaledY(platforms[item].y - cameraBase), 33, 0);
            }
            if ((platforms[item].flags & 0x80) != 0) {
                drawTransformed(324, scaledX(platforms[item].x + platforms[item].offset), scaledY(platforms[item].y - cameraBase), 33, 0);
            }
        }
    }


    // Repeats an image horizontally over the given width; the last tile is clipped.
    private static void drawTiled(int image, int x, int y, int width) {
        int tileWidth = getImageWidth(image);
        int tileHeight = getImageHeight(image);
        if (width >= tileWidth) {
            int count = width / tileWidth;
            for (int i = 0; i < count; i++) {
                drawTransformed(image, x, y, 20, 0);
                x += tileWidth;
                width -= tileWidth;
            }
        }
        if (width > 0) {
            int partHeight = tileHeight;
            int partWidth = width;
            int left = x - alignOffset(20, partWidth);
            int top = y - scaleForFlags(20, partHeight);
            if (left < 240 && top < 320 && left + partWidth >= 0 && top + partHeight >= 0) {
                int clipTop = top;
                int clipLeft = left;
                int clipRight = left + partWidth;
                int clipBottom = clipTop + partHeight;
                // The partial tile's clip is intersected with the stored clip rectangle, so it
                // never draws outside the current clip area. applyClip restores that rectangle
                // afterwards.
                if (clipLeft < clipX) {
                    clipLeft = clipX;
                }
                if (clipTop < clipY) {
                    clipTop = clipY;
                }
                if (clipRight > clipWidth + clipX) {
                    clipRight = clipWidth + clipX;
                }
                if (clipBottom > clipHeight + clipY) {
                    clipBottom = clipHeight + clipY;
                }
                graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                drawTransformed(image, left, top, 0, 0);
                applyClip();
            }
        }
    }


    private static void resetShots() {
        shotCount = 0;
        hitShotIndex = -1;
    }


    // Draws the shots, then removes the one that hit and updates the struck entry.
    private static void drawShots() {
        for (int i = 0; i < shotCount; i++) {
            drawTransformed(331, scaledX(shots[i].x), scaledY(shots[i].y), 3, 0);
        }
        // Removing a bullet is deferred until after drawing, so drawing never sees a shifted pool.
        // Whenever hitShotIndex is set, hitHazardIndex is expected to name the struck hazard
        // entry.
        if (hitShotIndex != -1) {
            // Shifting the later shots down keeps their order. Only the fields copied here move
            // between slots.
            for (int i = hitShotIndex; i < shotCount - 1; i++) {
                shots[i].x = shots[i + 1].x;
                shots[i].y = shots[i + 1].y;
                shots[i].velocityX = shots[i + 1].velocityX;
                shots[i].velocityY = shots[i + 1].velocityY;
            }
            shotCount--;
            hitShotIndex = -1;
            if (hazards[hitHazardIndex].type == 11) {
                hazards[hitHazardIndex].type = 22;
            } else {
                hazards[hitHazardIndex].type = 20;
            }
            hitHazardIndex = -1;
        }
    }


    // Marks the first bullet inside the given box and reports whether one was found.
    private static boolean checkShotHit(int x, int y, int width, int height) {
        int boxHeight = height;
        int boxWidth = width;
        int centerY = y;
        int centerX = x;
        int marginX = fixedMul(16384, scaleX);
        int marginY = fixedMul(16384, scaleY);
        int left = centerX - (boxWidth >> 1) - (marginX >> 1);
        int right = centerX + (boxWidth >> 1) + (marginX >> 1);
        int top = centerY - (boxHeight >> 1) - (marginY >> 1);
        int bottom = centerY + (boxHeight >> 1) + (marginY >> 1);
        int i = 0;
        int found;
        while (true) {
            if (i >= shotCount) {
                found = -1;
                break;
            }
            if (shots[i].x > left && shots[i].x < right && shots[i].y > top && shots[i].y < bottom) {
                found = i;
                break;
            }
            i++;
        }
        // Only the first bullet found is marked. A second hit before drawShots runs replaces the
        // earlier mark.
        if (found != -1) {
            hitShotIndex = found;
            return true;
        }
        return false;
    }


    private static void loadPlayerName() {
        loadScores(0);
        playerName = "";
        byte[] data;
        if ((data = getResourceBytes("player")) != null) {
            try {
                bytesIn = new ByteArrayInputStream(data);
                playerName = (dataIn = new DataInputStream(bytesIn)).readUTF();
                bytesIn = null;
                dataIn = null;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }


    private static void savePlayerName() {
        try {
            bytesOut = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(bytesOut)).writeUTF(playerName);
            byte[] data = bytesOut.toByteArray();
            bytesOut = null;
            dataOut = null;
            cacheResource("player", data);
            return;
        } catch (Exception e) {
            return;
        }
    }


    // Draws a marker with the player's name at each high score height inside the view.
    private static void drawScoreMarks(int mode, int option) {
        int first;
        // Scores are in whole height units, the same units as finalScore. The early return in the
        // loop relies on the entries from the first index on being in rising order.
        if ((first = findScoreSlot(mode, finalScore + (cullMargin >> 11))) == -1) {
            return;
        }
        for (int i = first; i < 10; i++) {
            int score;
            if ((score = scoreValues[i]) > 0) {
                int scoreY = score << 11;
                // Stops at the first mark at or above the top of the view, or at or below
                // finalScore.
                if (score >= finalScore + (cullMargin >> 11) || scoreY - (finalScore << 11) <= 0) {
                    return;
                }
                int screenY = scaledY(scoreY - cameraBase);
                drawTransformed(332, 240, screenY, 10, 0);
                int textY = screenY - getFontHeight(3);
                graphics.setColor(0);
                drawText(3, scoreNames[i], 240, textY, 24);
            }
        }
    }


    private static int bestScore(int mode) {
        if (scoreTable != 0) {
            loadScores(0);
        }
        int best = 0;
        for (int i = 0; i < 10; i++) {
            int score;
            if ((score = scoreValues[i]) > best) {
                best = score;
            }
        }
        return best;
    }


    private static boolean hasScores(int mode) {
        if (scoreTable != 0) {
            loadScores(0);
        }
        for (int i = 0; i < 10; i++) {
            if (scoreValues[i] > 0) {
                return true;
            }
        }
        return false;
    }


    private static void openMoreGames() {
        openPlatformLink("http://www.game-portal.example/H_NOKS40X4/?mb=1&cid=1");
        destroyMidlet();
    }


    // Sends the best score with a client id and checksum through a browser request.
    private static void submitScores() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 1; i++) {
            if (hasScores(0)) {
                buffer.append("s");
                buffer.append(0);
                buffer.append(bestScore(0));
            }
        }
        String scores = buffer.toString();
        String payload = scores;
        String url;
        if (scores != null) {
            StringBuffer prefix = new StringBuffer().append("i");
            if (clientId == null) {
                loadUid();
            }
            if (clientId == null) {
                clientId = (clientId = new StringBuffer().append("").append((int) System.currentTimeMillis()).toString())
                        .substring(clientId.length() - 9 < 0 ? 0 : clientId.length() - 9);
                String seed = new StringBuffer().append("").append(idSeed).toString();
                if ((clientId = new StringBuffer().append("").append(clientId)
                        .append(seed.substring(seed.length() - 6 < 0 ? 0 : seed.length() - 6)).toString()).length() > 15) {
                    clientId = clientId.substring(0, 14);
                }
                saveUid();
            }
            String header = prefix.append(clientId).append("_o").append("1").append("_").toString();
            int sum = hashString(new StringBuffer().append(header).append(payload).toString());
            url = new StringBuffer().append("http://www.game-portal.example/H_NOKS40X4/?request=")
                    .append(encodeText(new StringBuffer().append(header).append(payload).append("_z").append(sum).toString(), 27))
                    .toString();
        } else {
            url = null;
        }
        if (url != null) {
            openPlatformLink(url);
        }
        destroyMidlet();
    }


    // Once the last player has played, clears the saved round and optionally all names.
    private static void finishMultiplayer(boolean clearNames) {
        if (lastPlayer == currentPlayer) {
            try {
                bytesOut = new ByteArrayOutputStream();
                (dataOut = new DataOutputStream(bytesOut)).writeInt(-1);
                dataOut.writeInt(-1);
                byte[] data = bytesOut.toByteArray();
                bytesOut = null;
                dataOut = null;
                cacheResource("multi", data);
            } catch (Exception e) {}
            resetScores(1);
            currentPlayer = -1;
            if (clearNames) {
                multiName0 = "";
                multiName1 = "";
                multiName2 = "";
                multiName3 = "";
                multiName4 = "";
                multiName5 = "";
                multiName6 = "";
                multiName7 = "";
            }
        }
    }


    private static String currentPlayerName() {
        switch (currentPlayer) {
            case 0:
                return multiName0;
            case 1:
                return multiName1;
            case 2:
                return multiName2;
            case 3:
                return multiName3;
            case 4:
                return multiName4;
            case 5:
                return multiName5;
            case 6:
                return multiName6;
            case 7:
                return multiName7;
            default:
                return "";
        }
    }


    private static void handleCommand(int command) {
        switch (command) {
            case 19:
                {
                    frameDone = true;
                    setGameOver();
                    nextScreen = 10;
                    return;
                }
            case 1000:
                performAction(11, 1);
                return;
            case 1001:
                performAction(12, 1);
                return;
            case 1002:
                showHelp();
                return;
            case 1003:
                showScores();
                return;
            case 1004:
                if (gameStarted) {
                    if (currentPlayer == lastPlayer) {
                        finishMultiplayer(true);
                    }
                    frameDone = true;
                    setGameOver();
                    setScrollOrigin(-1, true);
                    return;
                }
                openMenu();
                return;
            case 1005:
                startGame();
                return;
            case 1006:
                setScrollOrigin(0, true);
                currentPlayer++;
                playerName = "";
                resetGame();
                startGame();
                return;
            case 1008:
                setScrollOrigin(0, true);
                finishMultiplayer(false);
                currentPlayer = 0;
                multiplayerStarted = true;
                resetGame();
                frameDone = true;
                startGame();
                return;
            case 1009:
                return;
            case 1010:
                restartGame();
                return;
            case 1011:
                pushScreen(7);
                return;
            case 1012:
                pushScreen(8);
                return;
            case 1013:
                submitScores();
                return;
            case 1014:
                openMoreGames();
                return;
            case 1015:
                openMenu();
                return;
            case 1016:
                setGameOver();
                showTitle();
                return;
            default:
                if (!gameStarted || !inGameplay && gameStarted) {
                    performAction(command, 1);
                }
                return;
        }
    }


    // Draws a button from a left cap, a repeated middle and a right cap, with a centred label.
    private static void drawButton(String label, int x, int y, int width, boolean highlighted) {
        int image = 4;
        if (highlighted) {
            image = 7;
        }
        drawTransformed(image, x, y, 20, 0);
        for (int i = x + 38; i < x + width - 37; i++) {
            drawTransformed(image + 1, i, y, 20, 0);
        }
        drawTransformed(image + 2, x + width, y, 24, 0);
        graphics.setColor(0);
        drawText(3, label, x + (width >> 1), y + 2, 17);
    }


    private static void showHelp() {
        pushScreen(4);
    }


    private static void showScores() {
        pushScreen(3);
    }


    // A new game starts at once from the result screen, and from the menus when they hand the run
    // loop back to play.
    private static void startGame() {
        if (inGameplay) {
            startNewGame();
        } else {
            continueRequested = true;
        }
    }


    // Leaving the menus lets the run loop see the ended game and return to the title.
    private static void showTitle() {
        continueRequested = true;
    }


   private static void drawProgressBar(int value, int steps, int x, int y, int width, int height) {
      drawTransformed(10, x, y + 5, 20, 0);

      for(int offset = 21; offset < width - 21; offset += 4) {
         drawTransformed(11, x + offset, y + 5, 20, 0);
      }

      drawTransformed(12, x + width, y + 5, 24, 0);
      width -= 15;
      // The track loses 15 px and is cut into six steps. The division runs before the multiply, so
      // with width = 135 each step is 120 / 6 = 20 px, and value = 3 puts the knob at x + 67.
      drawTransformed(13, width / 6 * value + x + 7, y, 17, 0);
   }


   private static void layoutScreen(int screenId) {
      shortTable[810] = 0;
      clearElements();
      if (getScreenType(screenId) == 0 || getScreenType(screenId) == 5) {
         int itemCount = countChoices(screenId);
         getFontHeight(1);
         getFontHeight(3);
         int rowY = 16;
         getFontHeight(3);
         getFontHeight(3);
         int textH = getFontHeight(3);
         if (screenId != 0 && screenId != 10) {
            int headerH = 38 + getFontHeight(3);
            setViewport(0, getFontHeight(3), 240, 320 - headerH);
         } else {
            setViewport(0, 0, 240, 282);
         }

         if (screenId == 2) {
            setViewport(0, getFontHeight(3), 240, 291 - getFontHeight(3));
         }

         for(int i = 0; i < itemCount; ++i) {
            int itemId = getChoiceAt(screenId, i);
            short labelIndex = shortTable[736 + ((itemId << 2) + 3)];
            int textW = 0;
            if (labels[labelIndex] != null) {
               textW = measureText(3, labels[labelIndex]) + 16;
            }

            int colWidth = textW > 75 ? textW : 75;
            colWidth += 30;
            int minH = getFontHeight(3) + 8;
            int colHeight = minH > 29 ? minH : 29;
            if (shortTable[736 + (itemId << 2)] == 4) {
               colHeight = textH * 5 >> 1;
               colWidth = 226;
            }

            if (shortTable[736 + (itemId << 2)] == 5) {
               colHeight = textH * 5 >> 1;
               // Kind 5 becomes a slider from 0 to 8 whose value is options[1] / 8.
               createSlider(itemId, 0, 8, options[1] / 8, false, 5, 20, 56, rowY, 128, colHeight);
            } else {
               addLabel(itemId, labels[labelIndex], 17, 17, 0, rowY, colWidth, colHeight);
            }

            rowY += colHeight + 6;
         }

         int firstItem = getChoiceAt(screenId, 0);
         setVerticalOnly(true);
         dragging = true;
         inputEnabled = true;
         wrapSelection = true;
         if (selectionStack[stackTop] != -1) {
            selectById(selectionStack[stackTop]);
         } else {
            selectById(firstItem);
         }
      }

      if (getScreenType(screenId) == 1 || getScreenType(screenId) == 4) {
         int top = getFontHeight(3);
         if (screenId == 3) {
            findScoreSlot(0, 0);
            String text = "";

            for(int i = 0; i < 10; ++i) {
               text = text + formatScoreEntry(i + 1, scoreValues[i], scoreNames[i]);
            }

            drawScrollArea(3, text, 11, top, 218, 282 - top, 0, 0, 8, true);
            setScrollOrigin(-1, true);
         } else if (screenText != null) {
            drawScrollArea(3, screenText, 7, top, 226, 282 - top, 0, 0, 8, true);
         }

         setScrollOrigin(-1, true);
      }

      if (screenId == 9) {
         clearElements();
         inputEnabled = false;
         clearKeyState();
         multiplayerStarted = true;
         int textH = getFontHeight(3);
         int sliderH = textH * 5 >> 1;
         int rowY = 16 + getFontHeight(3);
         // The slider shows lastPlayer - 1 on a 0 to 6 scale.
         createSlider(1009, 0, 6, lastPlayer - 1, false, 5, 20, 56, rowY, 128, sliderH);
         rowY += sliderH + 6;
         String label = labels[shortTable[743]];
         int textW = measureText(3, label);
         int btnW = textW > 75 ? textW : 75;
         btnW += 30;
         int minH = textH * 3 >> 1;
         int btnH = minH > 29 ? minH : 29;
         addLabel(1, label, 17, 17, 0, rowY, btnW, btnH);
         selectById(1009);
         int savedCount = -1;
         int savedSlot = -1;
         byte[] savedData;
         // saved layout: count, slot, then eight slot names
         if ((savedData = getResourceBytes("multi")) != null) {
            try {
               bytesIn = new ByteArrayInputStream(savedData);
               dataIn = new DataInputStream(bytesIn);
               savedCount = dataIn.readInt();
               savedSlot = dataIn.readInt();
               if (savedCount != -1 && savedSlot != -1) {
                  multiName0 = dataIn.readUTF();
                  multiName1 = dataIn.readUTF();
                  multiName2 = dataIn.readUTF();
                  multiName3 = dataIn.readUTF();
                  multiName4 = dataIn.readUTF();
                  multiName5 = dataIn.readUTF();
                  multiName6 = dataIn.readUTF();
                  multiName7 = dataIn.readUTF();
               }

               bytesIn = null;
               dataIn = null;
            } catch (Exception ex) {
            }
         }

         if (savedCount == -1 && savedSlot == -1) {
            loadScores(1);
            currentPlayer = 0;
            sessionResumed = false;
         } else {
            currentPlayer = savedSlot;
            lastPlayer = savedCount;
            loadScores(1);
            sessionResumed = true;
         }

         if (sessionResumed) {
            clearElements();
            continueRequested = true;
            return;
         }

         setVerticalOnly(true);
         inputEnabled = true;
      } else if (screenId == 0) {
         multiplayerStarted = false;
      }

      if (screenId == 10) {
         clearElements();
         inputEnabled = false;
         clearKeyState();
         drawTwoButtons(1004, 1008, 33, 39);
         drawSavedScores(16, 6);
         setVerticalOnly(true);
      }

      if (screenId == 6) {
         clearElements();
         measureText(3, labels[shortTable[743]]);
         getFontHeight(3);
         if (hasScores(0)) {
            drawTextBox(1011, labels[43], 17, 17, 0, getFontHeight(3) + 16);
         }

         int sy = 32 + getFontHeight(3);
         drawTextBox(1012, labels[44], 17, 17, 0, getFontHeight(3) + sy);
         clearKeyState();
         inputEnabled = true;
      }

      if (screenId == 7) {
         clearElements();
         measureText(3, labels[shortTable[743]]);
         getFontHeight(3);
         int top = getFontHeight(3);
         drawScrollArea(3, replacePlaceholder(labels[45], "" + scoreValues[0], 1), 15, top, 210, 320 - top - 38, 0, 0, 8, true);
         setScrollOrigin(-1, true);
         clearKeyState();
         inputEnabled = true;
      }

      if (screenId == 8) {
         clearElements();
         measureText(3, labels[shortTable[743]]);
         getFontHeight(3);
         int top = getFontHeight(3);
         drawScrollArea(3, labels[46], 15, top, 210, 320 - top - 38, 0, 0, 8, true);
         setScrollOrigin(-1, true);
         clearKeyState();
         inputEnabled = true;
      }

   }


   private static void drawScreenFrame(int screenId) {
      if (!canvasReady) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         return;
      }

      if (screenId != 2 && screenId != 0 && screenId != 5 && screenId != 4 && screenId != 1 && screenId != 3 && screenId != 9 && screenId != 10 && screenId != 4 && screenId != 6 && screenId != 7 && screenId != 8) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         return;
      }

      int bottom = 320;
      if (screenId != 2) {
         int tile = 18;

         for(int x = 0; x < 240; x += 38) {
            drawTransformed(tile, x, 320, 36, 0);
            if (++tile > 20) {
               tile = 18;
            }
         }

         bottom -= 38;
      }

      for(int y = bottom; y > 0; y -= 69) {
         drawTransformed(2, 0, y, 36, 0);
      }

      for(int y = bottom; y > 0; y -= 69) {
         for(int x = 19; x < 240; x += 69) {
            drawTransformed(0, x, y, 36, 0);
         }
      }

      if ((screenId == 0 || screenId == 1 || screenId == 9) && !inDialog && !gameStarted) {
         drawTransformed(257, 233, 280, 40, 0);
         drawTransformed(258, 233, 140, 24, 0);
         drawTransformed(259, 15, 80, 20, 0);
         drawTransformed(260, 30, 120, 20, 0);
         drawTransformed(261, 225, 200, 24, 0);
         if (screenId == 0) {
            drawPlatforms();
            drawPlayer();
            drawSprites();
         }
      }

      if ((getScreenType(screenId) == 1 || getScreenType(screenId) == 4 || screenId == 10 || screenId == 6 || screenId == 7 || screenId == 8) && !inDialog && !gameStarted) {
         drawTransformed(257, 30, 10, 24, 0);
         drawTransformed(258, 180, 2, 24, 0);
         drawTransformed(261, 90, 5, 24, 0);
      }

      if ((screenId == 0 || screenId == 1 || screenId == 3 || screenId == 9 || screenId == 10 || screenId == 5 || screenId == 4 || screenId == 2 || screenId == 6 || screenId == 7 || screenId == 8) && screenId != 0 && screenId != 10) {
         graphics.setColor(0);
         short screenEntry = shortTable[screenId + 725];
         drawText(3, labels[shortTable[666 + (screenEntry + 1)]], 240, 0, 24);
      }

      if (getScreenType(screenId) == 1 || getScreenType(screenId) == 4 || screenId == 7 || screenId == 8 || screenId == 10) {
         graphics.setColor(0);
         paintText(textFont, cursorX, cursorY, fineScroll >> 10);
         drawScrollArrows();
      }

      if (inDialog) {
         graphics.setColor(0);
         int textH = getFontHeight(3);
         drawText(3, dialogText, 120, textH + 6, 17);
      }

      if (screenId == 10) {
         String title = replacePlaceholder(labels[41], scoreNames[0], 1);
         graphics.setColor(0);
         drawText(3, title, 120, 0, 17);
      }

      drawItems();
      if (!inDialog && screenId != 10) {
         int left;
         if (overlayShown) {
            left = 54;
         } else if (inDialog) {
            left = 1;
         } else {
            int id = getSelectedId();
            int spriteIndex = indexOf(id);
            int kind = spriteIndex < 0 ? -1 : sprites[spriteIndex].kind;
            left = kind == 0 ? 4 : -1;
         }

         int right;
         if (inDialog) {
            right = 2;
         } else if (stackTop <= 0) {
            if (gameStarted) {
               right = 8;
            } else {
               right = 7;
            }
         } else {
            right = 5;
         }

         if (screenId == 7 || screenId == 8) {
            left = 1;
         }

         drawMenuOptions(left, right);
         if (minY + scrollY < viewY) {
            int sy = 0;
            if (screenId == 1) {
               sy = getFontHeight(3);
            }

            drawTransformed(15, 120, sy, 17, 0);
         }

         if (maxY + scrollY > viewY + viewHeight) {
            int sy = 282;
            if (screenId == 2) {
               sy = 291;
            }

            drawTransformed(14, 120, sy, 17, 0);
         }
      }
   }


   private static void drawMenuOptions(int left, int right) {
      if (left >= 0) {
         int boxW;
         if ((boxW = measureText(3, labels[left]) + 38) < 76) {
            boxW = 76;
         }

         if (left == 16) {
            drawTransformed(333, 15, 320, 36, 0);
         } else {
            int ry = 320 - getFontHeight(3) - 7;
            String text = labels[left];
            getFontHeight(3);
            drawButton(text, 0, ry, boxW, false);
         }
      }

      if (right >= 0) {
         int boxW;
         if ((boxW = measureText(3, labels[right]) + 38) < 76) {
            boxW = 76;
         }

         if (right == 16) {
            drawTransformed(333, 225, 320, 40, 0);
            return;
         }

         int ry = 320 - getFontHeight(3) - 7;
         String text = labels[right];
         getFontHeight(3);
         drawButton(text, 240 - boxW - 1, ry, boxW, false);
      }

   }


   private static void drawFinalScore() {
      int rowH = getHeightById(1004);
      int sy = getScrolledYById(1004) + rowH + 6;
      if (finalScore >= 0) {
         drawScoreLine(labels[49], finalScore, sy);
      }

      paintText(textFont, cursorX, cursorY, fineScroll >> 10);
      drawScrollArrows();
   }


   private static void drawScrollArrows() {
      int up_y = areaY;
      int down_y = areaY + areaH;
      int sel = menuOpen && stackTop >= 0 ? screenStack[stackTop] : 0;
      if (sel == 10) {
         up_y -= (getFontHeight(3) << 1) / 3;
      }

      graphics.setColor(16763955);
      if (currentPage > 0 || fineScroll > 0) {
         drawTransformed(15, 120, up_y, 33, 0);
      }

      if (currentPage < lineCount - 1) {
         drawTransformed(14, 120, down_y, 17, 0);
      }

   }


   private static void drawScoreList() {
      int rowH = getHeightById(1005);
      int sy = getScrolledYById(1005) + rowH + 6;
      int beat = 0;

      for(int i = 0; i < 10; ++i) {
         if (finalScore > scoreValues[i]) {
            beat = 1;
            break;
         }
      }

      if (beat != 0) {
         graphics.setColor(0);
         drawText(3, playerName, 120, sy, 17);
         sy += (rowH >> 1) + 6;
      }

      drawScoreLine(labels[49], finalScore, sy);
      int ny = sy + ((rowH >> 1) + 6);
      int best = scoreValues[0] > 0 ? scoreValues[0] : finalScore;
      drawScoreLine(labels[50], best, ny);
   }


   private static void drawScoreLine(String label, int value, int sy) {
      String val = " " + value;
      int labelW = measureText(3, label);
      int rx = 120 - (labelW + measureText(3, val)) / 2;
      graphics.setColor(0);
      drawText(3, label, rx, sy, 20);
      drawText(3, val, rx + labelW, sy, 20);
   }


   private static void submitScore() {
      // Blocks a second submission while one is running, except for a resumed session.
      if (!actionInProgress || sessionResumed) {
         actionInProgress = true;
         clearSeenFlags();
         clearKeyState();
         clearElements();
         int beat = 0;
         if (!multiplayerStarted) {
            for(int i = 0; i < 10; ++i) {
               if (finalScore > scoreValues[i]) {
                  beat = 1;
                  break;
               }
            }

            if (beat != 0) {
               inputEnabled = false;
               clearKeyState();
               editState = 1;
               locked = true;
               playerName = runDialog(labels[35], playerName, 48, 8, 0);
               savePlayerName();
               locked = false;
               clearKeyState();
               insertScore(0, playerName, finalScore, 0, 0, "");
            }

            drawScoreButtons();
            inputEnabled = true;
            selectById(1005);
         } else {
            inputEnabled = false;
            if (sessionResumed) {
               showEndMenu();
            } else {
               clearKeyState();
               editState = 1;
               locked = true;
               String entered = runDialog(labels[35], currentPlayerName(), 48, 8, 0);
               // currentPlayer selects one of the eight name slots. Values outside 0 to 7 store
               // nothing.
               switch(currentPlayer) {
               case 0:
                  multiName0 = entered;
                  break;
               case 1:
                  multiName1 = entered;
                  break;
               case 2:
                  multiName2 = entered;
                  break;
               case 3:
                  multiName3 = entered;
                  break;
               case 4:
                  multiName4 = entered;
                  break;
               case 5:
                  multiName5 = entered;
                  break;
               case 6:
                  multiName6 = entered;
                  break;
               case 7:
                  multiName7 = entered;
               }

               locked = false;
               insertScore(1, currentPlayerName(), finalScore, 0, 0, "");

               try {
                  bytesOut = new ByteArrayOutputStream();
                  dataOut = new DataOutputStream(bytesOut);
                  dataOut.writeInt(lastPlayer);
                  dataOut.writeInt(currentPlayer);
                  dataOut.writeUTF(multiName0);
                  dataOut.writeUTF(multiName1);
                  dataOut.writeUTF(multiName2);
                  dataOut.writeUTF(multiName3);
                  dataOut.writeUTF(multiName4);
                  dataOut.writeUTF(multiName5);
                  dataOut.writeUTF(multiName6);
                  dataOut.writeUTF(multiName7);
                  byte[] savedData = bytesOut.toByteArray();
                  bytesOut = null;
                  dataOut = null;
                  cacheResource("multi", savedData);
               } catch (Exception ex) {
               }

               if (currentPlayer == lastPlayer) {
                  handleCommand(19);
               } else {
                  showEndMenu();
                  clearKeyState();
                  drawSavedScores(15, 6);
               }
            }

            selectById(-1);
            clearKeyState();
         }

      }
   }


   private static void continueAfterScore() {
      clearElements();
      if (multiplayerStarted) {
         showEndMenu();
         selectById(-1);
      } else {
         drawScoreButtons();
         inputEnabled = true;
         selectById(1005);
      }

   }


   private static void drawScoreButtons() {
      int selectY = 6;
      int backBtnY = 41;
      getFontHeight(3);
      setViewport(0, 0, 240, 320);
      drawTextBox(1004, labels[33], 17, 17, 0, selectY);
      drawTextBox(1005, labels[34], 17, 17, 0, backBtnY);
   }


   private static int showEndMenu() {
      getFontHeight(3);
      setViewport(0, 0, 240, 320);
      setVerticalOnly(true);
      int firstId = 1006;
      int firstLabel = 22;
      if (currentPlayer == lastPlayer) {
         firstId = 19;
         firstLabel = 53;
      }

      drawTwoButtons(firstId, 1004, firstLabel, 33);
      drawSavedScores(15, 0);
      return -1;
   }


   private static void drawTwoButtons(int leftId, int rightId, int leftLabel, int rightLabel) {
      int sy = 320 - getFontHeight(3) - 7;
      drawTextBox(leftId, labels[leftLabel], 5, 20, 0, sy);
      setItemUnclipped(leftId, true);
      drawTextBox(rightId, labels[rightLabel], 9, 24, 0, sy);
      setItemUnclipped(rightId, true);
      addBinding(rightId, 13, 0);
      addBinding(leftId, 262152, 0);
   }


   private static void drawSavedScores(int x0, int y0) {
      findScoreSlot(1, 0);
      String text = "";

      // Lists lastPlayer + 1 entries, so scoreValues and scoreNames need more than lastPlayer elements.
      for(int i = 0; i <= lastPlayer; ++i) {
         text = text + formatScoreEntry(i + 1, scoreValues[i], scoreNames[i]);
      }

      drawScrollArea(3, text, x0, y0 + 15, 240 - (x0 << 1), 320 - y0 - (x0 << 1) - 15 - 15, 0, 0, 8, true);
      setScrollOrigin(-1, true);
   }


   private static String formatScoreEntry(int rank, int score, String name) {
      String line = replacePlaceholder(labels[40], "" + rank, 1);
      line = replacePlaceholder(line, name, 2);
      String scorePart;
      if (score != -1) {
         scorePart = groupChars("" + score, labels[27]);
      } else {
         scorePart = "\n";
      }

      line = replacePlaceholder(line, scorePart, 3);
      return line;
   }


   private static void restartGame() {
      options[4] = 1;
      options[3] = 1;
      onAction(4);
      resetAllTables();
      // Setting the slot to lastPlayer makes showEndMenu and submitScore treat it as the last slot.
      currentPlayer = lastPlayer;
      finishMultiplayer(true);
   }


  private static void resetLevel() {
    resetPlatformQueue();
    addPlatform(81920, 163840, 1, 0, 0);
    resetPlayer();
    ballAccelX = 0;
    ballSpeedX = 0;
    ballX = platforms[platformHead].x;
    accel = -1769472;
    velocityY = 1105920;
    ballY = -163840;
    facingLeft = false;
    loadingBoxSpeed = 0;
    resetHazardQueue();
    addSprite(532480, 778240, 6);
    cameraBase = 0;
  }


  private static void onAction(int action) {
    if (action == 4) {
      loadOptionFlags();
    }
  }


  private static void drawTextBox(int id, String text, int anchor, int align, int x, int y) {
    int textWidth;
    int boxWidth =
        (textWidth = measureText(3, text) + 15) > 75 ? textWidth : 75,
        lineHeight;
    boxWidth += 30;
    addLabel(
        id,
        text,
        anchor,
        align,
        0,
        y,
        boxWidth,
        (lineHeight = getFontHeight(3) + 7) > 29 ? lineHeight : 29);
  }


  /**
   * Text tags 1 to 5 are drawn in font 3; any other type gives -1.
   */
  private static int getTagFont(int type) {
    int size;
    switch (type) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        size = 3;
        break;
      default:
        size = -1;
    }

    return size;
  }


  /**
   * Only text tags 2 and 3 show an image (frames 24 and 25); anything else gives -1.
   */
  private static int getTagImage(int id) {
    switch (id) {
      case 2:
        return 24;
      case 3:
        return 25;
      default:
        return -1;
    }
  }


  // Fixed-point physics step of 34 ms per frame.
  private static void updatePhysics(int step) {
    if (actionInProgress) {
      return;
    }

    int timeStep = 34;
    int idx;
    int k;
    for (idx = 0; idx < shotCount; idx++) {
      if (idx != hitShotIndex) {
        shots[idx].x += fixedMul(timeStep, shots[idx].velocityX);
        shots[idx].y += fixedMul(timeStep, shots[idx].velocityY);
      }
    }

    for (idx = shotCount - 1; idx >= 0; idx--) {
      if (shots[idx].y > cullMargin) {
        for (k = idx; k < shotCount - 1; k++) {
          shots[k].x = shots[k + 1].x;
          shots[k].y = shots[k + 1].y;
          shots[k].velocityX = shots[k + 1].velocityX;
          shots[k].velocityY = shots[k + 1].velocityY;
        }
        shotCount--;
      }
    }

    if ((activeFlags & 66560) != 0 && (activeFlags & 49920) == 0) {
      onGround = false;
      if ((velocityY += fixedMul(accel, timeStep)) < fallSpeed) {
        velocityY = fallSpeed;
      }
      ballY += fixedMul(velocityY, timeStep);
      if ((activeFlags & 65536) != 0) {
        scrollPhase = 0;
        onGround = true;
        if (flagTime > 1269) {
          submitScore();
        }
      }
      if ((activeFlags & 1024) != 0) {
        if (flagTime > 1638) {
          scrollPhase = 0;
          onGround = true;
        }
        if (flagTime > 1751) {
          clearFlags(1024);
          setFlags(65536);
          ballY = scrollLineY;
          return;
        }
        cameraBase -= timeStep * 1200;
        scrollPhase = (finalScore - (cameraBase >> 11)) % 69;
        return;
      }
    } else {
      updateSprites(timeStep);
      if ((velocityY += fixedMul(accel, timeStep)) < fallSpeed) {
        velocityY = fallSpeed;
      }
      if ((ballY += fixedMul(velocityY, timeStep)) < 0
          && (activeFlags & 49920) == 0
          && !checkCollisions()) {
        setFlags(1024);
        // After a fall, blocks that are now below the camera are dropped from the head of their
        // 100-slot ring. The loop stops at platformTail, so an empty ring stays empty.
        while (platformHead != platformTail && platforms[platformHead].y - cameraBase < 0) {
          if (++platformHead >= 100) {
            platformHead -= 100;
          }
        }
        while (hazardHead != hazardTail && hazards[hazardHead].y - cameraBase < -cullMargin) {
          if (++hazardHead >= 10) {
            hazardHead -= 10;
          }
        }
        return;
      }
      int overshoot = 0;
      // Rising past scrollLineY scrolls the camera by the overshoot instead of moving the ball.
      // finalScore follows the camera in units of 2048.
      if (ballY > scrollLineY) {
        overshoot = ballY - scrollLineY;
        cameraBase += overshoot;
        ballY = scrollLineY;
        finalScore = cameraBase >> 11;
      }
      int offsetX;
      int offsetY;
      // Bits 1, 2, 4 and 8 form a chain. Each stage hands over to the next once flagTime
      // exceeds 2048.
      if ((activeFlags & 1) != 0 && flagTime > 2048) {
        clearFlags(1);
        setFlags(2);
        accel = 0;
      }
      if ((activeFlags & 2) != 0 && flagTime > 2048) {
        clearFlags(2);
        setFlags(4);
        accel = -884736;
      }
      if ((activeFlags & 4) != 0 && flagTime > 2048) {
        clearFlags(4);
        setFlags(8);
        accel = -bounceAccel;
        targetFacingLeft = facingLeft;
        offsetX = fixedDiv(43008, scaleX);
        if (facingLeft) {
          targetX = ballX + offsetX;
        } else {
          targetX = ballX - offsetX;
        }
        offsetY = fixedDiv(-59392, scaleY);
        targetY = ballY - offsetY;
        targetSpeed = velocityY;
        targetAccel = -3686400;
      }
      if ((activeFlags & 8) != 0) {
        if ((targetSpeed += fixedMul(targetAccel, timeStep)) < -614400) {
          targetSpeed = -614400;
        }
        if ((targetY += fixedMul(targetSpeed, timeStep) - overshoot) < 0) {
          clearFlags(8);
        }
      }
      if ((activeFlags & 16) != 0 && flagTime > pickupThresholdA) {
        clearFlags(16);
        setFlags(32);
        accel = 0;
      }
      if ((activeFlags & 32) != 0 && flagTime > pickupThresholdB) {
        clearFlags(32);
        setFlags(64);
        accel = -737280;
      }
      if ((activeFlags & 64) != 0 && flagTime > pickupThresholdC) {
        clearFlags(64);
        setFlags(128);
        accel = -bounceAccel;
        targetFacingLeft = facingLeft;
        offsetX = fixedDiv(8192, scaleX);
        if (facingLeft) {
          targetX = ballX + offsetX;
          velocityX = -368640;
          accelX = 368640;
        } else {
          targetX = ballX - offsetX;
          velocityX = 368640;
          accelX = -368640;
        }
        offsetY = fixedDiv(-59392, scaleY);
        targetY = ballY - offsetY;
        targetSpeed = velocityY + 245760;
        targetAccel = -3686400;
      }
      if ((activeFlags & 128) != 0) {
        if ((targetSpeed += fixedMul(targetAccel, timeStep)) < -614400) {
          targetSpeed = -614400;
        }
        if ((targetY += fixedMul(targetSpeed, timeStep) - overshoot) < 0) {
          clearFlags(128);
        }
        velocityX += fixedMul(accelX, timeStep);
        targetX += fixedMul(velocityX, timeStep);
      }
      if ((activeFlags & 4096) != 0 && fireTimer > 8533) {
        clearFlags(4096);
        setFlags(8192);
      }
      if ((activeFlags & 8192) != 0 && fireTimer > 4096) {
        clearFlags(8192);
      }
      if ((activeFlags & 256) != 0) {
        if (ballX + 20480 > hazards[hazardIndex].x
            && ballX - 20480 < hazards[hazardIndex].x
            && ballY + (aimOffset >> 1) + 20480 + cameraBase > hazards[hazardIndex].y
            && ballY + (aimOffset >> 1) - 20480 + cameraBase < hazards[hazardIndex].y) {
          clearFlags(256);
          setFlags(512);
        }
        // The capture also ends once flagTime exceeds 1228, even if the ball never
        // reaches the hazard centre.
        if (flagTime > 1228) {
          clearFlags(256);
          setFlags(512);
        }
      }
      if ((activeFlags & 16384) != 0) {
        offsetY = fixedDiv(90112, scaleY);
        if (ballX + 20480 > hazards[hazardIndex].x
            && ballX - 20480 < hazards[hazardIndex].x
            && ballY + (aimOffset >> 1) + 20480 + cameraBase > hazards[hazardIndex].y + offsetY
            && ballY + (aimOffset >> 1) - 20480 + cameraBase < hazards[hazardIndex].y + offsetY) {
          clearFlags(16384);
          setFlags(32768);
        }
        if (flagTime > 2048) {
          clearFlags(16384);
          setFlags(32768);
        }
      }
      if ((activeFlags & 33280) != 0) {
        submitScore();
      }
    }
  }


  // Tests the player against the hazards and blocks held in the two ring buffers;
  // returns true when the player lands on or bounces off a block.
  private static boolean checkCollisions() {
    if (actionInProgress || (activeFlags & 101888) != 0) {
      return false;
    }

    int hazardIdx;
    for (int hazardSlot = hazardHead;
        hazardSlot < hazardTail + 10
            && (hazardIdx =
                    hazardHead < hazardTail
                        ? hazardSlot
                        : hazardSlot < 10 ? hazardSlot : hazardSlot - 10)
                != hazardTail;
        hazardSlot++) {
      int hazardX = hazards[hazardIdx].x;
      int hazardY = hazards[hazardIdx].y - cameraBase;
      if (hazards[hazardIdx].type == 4 && (activeFlags & 375) == 0) {
        int left = hazardX - fixedDiv(33792, scaleX) - (ballWidth >> 1);
        int right = hazardX + fixedDiv(33792, scaleX) + (ballWidth >> 1);
        int top = hazardY - fixedDiv(33792, scaleY) - aimOffset;
        int bottom = hazardY + fixedDiv(33792, scaleY);
        if (ballX >= left
            && ballX <= right
            && ballY >= top
            && ballY <= bottom) {
          setFlags(256);
          hazardIndex = hazardIdx;
          ballAccelX = 0;
          accel = 0;
          ballSpeedX = -(ballX - hazards[hazardIdx].x);
          velocityY =
              -(ballY + cameraBase + (aimOffset >> 1) - hazards[hazardIdx].y);
          onCollision();
        }
      } else {
        int rangeX;
        int rangeY;
        switch (hazards[hazardIdx].type) {
          case 6:
            rangeX = fixedDiv(58368, scaleX);
            rangeY = fixedDiv(24576, scaleY);
            hazardY += fixedDiv(65536, scaleY);
            break;
          case 7:
            rangeX = fixedDiv(39936, scaleX);
            rangeY = fixedDiv(35840, scaleY);
            break;
          case 8:
            rangeX = fixedDiv(33792, scaleX);
            rangeY = fixedDiv(27648, scaleY);
            break;
          case 9:
            rangeX = fixedDiv(27648, scaleX);
            rangeY = fixedDiv(35840, scaleY);
            break;
          case 10:
            rangeX = fixedDiv(59392, scaleX);
            rangeY = fixedDiv(33792, scaleY);
            break;
          case 11:
          case 21:
            rangeX = fixedDiv(61440, scaleX);
            rangeY = fixedDiv(44032, scaleY);
            break;
          default:
            continue;
        }
        int halfW = rangeX - (rangeX >> 4);
        int halfH = rangeY - (rangeY >> 4);
        // checkShotHit gets the full extent: each half-range is trimmed to 15/16 and then
        // doubled. For example, a rangeX of 32768 gives a halfW of 30720 and a width of 61440.
        if (checkShotHit(hazardX, hazardY, halfW << 1, halfH << 1)) {
          hitHazardIndex = hazardIdx;
          if (hazards[hazardIdx].type != 11) {
            onCollision();
          }
        } else if ((activeFlags & 112) != 0) {
          int reach = halfH + fixedDiv(55296, scaleY);
          if (ballX >= hazardX - halfW
              && ballX <= hazardX + halfW
              && ballY >= hazardY - reach - (aimOffset >> 1)
              && ballY <= hazardY + reach - (aimOffset >> 1)
              && hazards[hazardIdx].impactSpeed == 0) {
            hazards[hazardIdx].type = 20;
            onCollision();
          }
        } else if ((activeFlags & 7) == 0) {
          // For type 6 the projectile test above used a shifted hazardY. The body test restores
          // the unshifted y and uses a wider box.
          if (hazards[hazardIdx].type == 6) {
            hazardY = hazards[hazardIdx].y - cameraBase;
            halfW = fixedDiv(63488, scaleX);
            halfH = fixedDiv(90112, scaleY);
          }
          int hitW = halfW + (ballWidth >> 1);
          int hitH = halfH + (aimOffset >> 1);
          if (ballX >= hazardX - hitW
              && ballX <= hazardX + hitW
              && ballY >= hazardY - hitH - (aimOffset >> 1)
              && ballY <= hazardY + hitH - (aimOffset >> 1)
              && hazards[hazardIdx].impactSpeed == 0) {
            if (velocityY >= 0 && (activeFlags & 12288) == 0) {
              if (hazards[hazardIdx].type != 6) {
                setFlags(2048);
                velocityY = 0;
                ballAccelX = -ballAccelX;
                onCollision();
              } else {
                setFlags(16384);
                onCollision();
                hazardIndex = hazardIdx;
                ballSpeedX = -(ballX - hazards[hazardIdx].x);
                velocityY =
                    -(ballY
                        + cameraBase
                        + (aimOffset >> 1)
                        - (hazards[hazardIdx].y + hitH));
                ballAccelX = 0;
                accel = 0;
              }
            } else if (velocityY < 0) {
              hazards[hazardIdx].impactSpeed = velocityY;
              velocityY = 1843200;
              onCollision();
            }
          } else if (hazards[hazardIdx].y - cameraBase
                  < (cullMargin << 2) - cullMargin
                      >> 1 && hazards[hazardIdx].y - cameraBase > 0
              && hazards[hazardIdx].type != 4 && hazards[hazardIdx].type != 20) {
            if (hazards[hazardIdx].type == 6 && !hasSeenEnemy) {
              hasSeenEnemy = true;
            }
            if (hazards[hazardIdx].type != 6 && !hasSeenHazard) {
              hasSeenHazard = true;
            }
          }
        }
      }
    }

    int blockIdx;
    // Same ring walk as for hazards, over the 100-slot block ring from platformHead to platformTail.
    for (int blockSlot = platformHead;
        blockSlot < platformTail + 100
            && (blockIdx =
                    platformHead < platformTail
                        ? blockSlot
                        : blockSlot < 100 ? blockSlot : blockSlot - 100)
                != platformTail;
        blockSlot++) {
      int xCenter = platforms[blockIdx].x;
      int yBase = platforms[blockIdx].y - cameraBase;
      int blockFlags = platforms[blockIdx].flags;
      int offset;
      // The landing band reaches at least platformThickness above the block top, even when the
      // perspective-scaled depth is smaller.
      int yTop =
          yBase
              - ((offset = fixedDiv(22528, scaleY))
                      > platformThickness
                  ? offset
                  : platformThickness);
      int xLeft = xCenter - (platformWidth >> 1) - (ballWidth >> 1);
      int xRight = xCenter + (platformWidth >> 1) + (ballWidth >> 1);
      if ((blockFlags & 8) != 0) {
        int hitLeft =
            xCenter
                + platforms[blockIdx].offset
                - fixedDiv(12288, scaleX)
                - (ballWidth >> 1);
        int hitRight =
            xCenter
                + platforms[blockIdx].offset
                + fixedDiv(12288, scaleX)
                + (ballWidth >> 1);
        int hitBottom = yBase + fixedDiv(16384, scaleY);
        if (velocityY < 0
            && ballX >= hitLeft
            && ballX <= hitRight
            && ballY >= yBase
            && ballY <= hitBottom) {
          ballY = yBase + 38912;
          velocityY = bounceMax;
          accel = -bounceAccel;
          platforms[blockIdx].flags &= -9;
          platforms[blockIdx].flags |= 64;
          return true;
        }
      } else if ((blockFlags & 16) != 0 && (activeFlags & 119) == 0) {
        int hitLeft =
            xCenter
                + platforms[blockIdx].offset
                - fixedDiv(17408, scaleX)
                - (ballWidth >> 1);
        int hitRight =
            xCenter
                + platforms[blockIdx].offset
                + fixedDiv(17408, scaleX)
                + (ballWidth >> 1);
        int hitTop = yBase - aimOffset;
        int hitBottom = yBase + fixedDiv(53248, scaleY);
        if (ballX >= hitLeft
            && ballX <= hitRight
            && ballY >= hitTop
            && ballY <= hitBottom) {
          rareBoostCount++;
          velocityY = 1105920;
          accel = 1253376;
          platforms[blockIdx].flags &= -17;
          setFlags(1);
          return true;
        }
      } else if ((blockFlags & 32) != 0 && (activeFlags & 119) == 0) {
        int hitLeft =
            xCenter
                + platforms[blockIdx].offset
                - fixedDiv(23552, scaleX)
                - (ballWidth >> 1);
        int hitRight =
            xCenter
                + platforms[blockIdx].offset
                + fixedDiv(23552, scaleX)
                + (ballWidth >> 1);
        int hitTop = yBase - aimOffset;
        int hitBottom = yBase + fixedDiv(40960, scaleY);
        if (ballX >= hitLeft
            && ballX <= hitRight
            && ballY >= hitTop
            && ballY <= hitBottom) {
          platforms[blockIdx].flags &= -33;
          setFlags(16);
          if (velocityY > 0) {
            accel = fixedDiv(1228800 - velocityY, 2730);
          } else {
            velocityY = 245760;
            accel = 737280;
          }
        }
      } else if ((blockFlags & 128) != 0) {
        int hitLeft =
            xCenter
                + platforms[blockIdx].offset
                - fixedDiv(26624, scaleX)
                - (ballWidth >> 1);
        int hitRight =
            xCenter
                + platforms[blockIdx].offset
                + fixedDiv(26624, scaleX)
                + (ballWidth >> 1);
        int hitTop = yBase - aimOffset;
        int hitBottom = yBase + fixedDiv(51200, scaleY);
        if (ballX >= hitLeft
            && ballX <= hitRight
            && ballY >= hitTop
            && ballY <= hitBottom) {
          platforms[blockIdx].flags &= -129;
          setFlags(4096);
        }
      }

      // Blocks with flag values up to 2097152|4 accept a landing, and only while velocityY is
      // negative, that is, while ballY is decreasing. Values below 2097152 bounce the player. The
      // rest are rewritten to 4194304 (keeping bit 4) and stamped with frameTime.
      if (blockFlags <= 2097156
          && velocityY < 0
          && ballX >= xLeft
          && ballX <= xRight
          && ballY >= yTop
          && ballY <= yBase) {
        if (blockFlags < 2097152) {
          ballY = yBase - fixedDiv(0, scaleY);
          velocityY = bounceSpeed;
          accel = -bounceAccel;
          if (blockFlags == 2) {
            platforms[blockIdx].flags = 1073741824;
          }
          return true;
        } else {
          int keep = platforms[blockIdx].flags & 4;
          platforms[blockIdx].flags = 4194304 | keep;
          platforms[blockIdx].state = frameTime;
        }
      }
    }

    return false;
  }


  private static void loadOptionFlags() {
    helpPending = options[4] == 1;
  }


  private static void showNextHelpPage() {
    String message;
    label24:
    {
      // Each call advances one page: page 1 shows labels 59 and 61, page 2 label 60, page 3 label
      // 62. From the fourth call on, the game is reset with no message and helpPending is cleared.
      if (++helpStep == 1) {
        message = new StringBuffer().append(labels[59]).append("\n").append(labels[61]).toString();
      } else {
        if (helpStep != 2) {
          if (helpStep == 3) {
            message = labels[62];
          } else {
            resetGame();
            helpPending = false;
            break label24;
          }
        } else {
          message = labels[60];
        }
      }

      showMessageBox(message, 63, (short) 1);
    }
  }


  private static void resetGameState() {
    resetPlatformQueue();
    resetHazardQueue();
    finished = false;
    cameraBase = 0;
    finalScore = 0;
    scrollPhase = 0;
    // boostsDisabled starts as true when options[3] is 0.
    boostsDisabled = options[3] == 0;
    resetPlayer();
    accumulatedTime = 0;
    resetShots();
    hasSeenHazard = false;
    hasSeenEnemy = false;
    onGround = false;
  }


  private static void startNewGame() {
    resetGameState();
    actionInProgress = false;
    clearElements();
  }


  private static void initLevelTables() {
    shortTable[758] = 2;
    shortTable[766] = 2;
    shortTable[798] = 2;
    resetGameState();
    if (!sessionResumed) {
      actionInProgress = false;
    } else {
      // For a resumed session, a score of -1 is submitted before sessionResumed is cleared.
      finalScore = -1;
      submitScore();
      sessionResumed = false;
    }

    loadSprite(3);
    loadStrings(3);
    if (lowPatternStarts == null || highPatternStarts == null || patternData == null) {
      lowPatternStarts = new short[8];
      highPatternStarts = new short[23];
      short offset = 0;
      short k;
      short[] piece;
      // First pass: record where each chunk starts in the combined table.
      for (k = 0; k < lowPatternStarts.length - 1; k++) {
        piece =
            readChunkShorts(
                intTable[50 + (k + 2) * 3],
                intTable[50 + ((k + 2) * 3 + 1)],
                intTable[50 + ((k + 2) * 3 + 2)],
                null);
        lowPatternStarts[k] = offset;
        offset = (short) (offset + piece.length);
      }

      lowPatternStarts[lowPatternStarts.length - 1] = offset;

      // Offsets keep counting on from lowPatternStarts, so both index tables point into the same
      // patternData. highPatternStarts takes chunks 9 to 30: 22 offsets plus an end marker. The running
      // total is a short, so every chunk together must stay under 32768.
      for (k = 0; k < highPatternStarts.length - 1; k++) {
        piece =
            readChunkShorts(
                intTable[50 + (k + 9) * 3],
                intTable[50 + ((k + 9) * 3 + 1)],
                intTable[50 + ((k + 9) * 3 + 2)],
                null);
        highPatternStarts[k] = offset;
        offset = (short) (offset + piece.length);
      }

      highPatternStarts[highPatternStarts.length - 1] = offset;
      patternData = new short[offset];

      // Second pass: copy every chunk into the combined table.
      for (k = 0; k < lowPatternStarts.length - 1; k++) {
        piece =
            readChunkShorts(
                intTable[50 + (k + 2) * 3],
                intTable[50 + ((k + 2) * 3 + 1)],
                intTable[50 + ((k + 2) * 3 + 2)],
                null);
        System.arraycopy(piece, 0, patternData, lowPatternStarts[k], piece.length);
      }

      for (k = 0; k < highPatternStarts.length - 1; k++) {
        piece =
            readChunkShorts(
                intTable[50 + (k + 9) * 3],
                intTable[50 + ((k + 9) * 3 + 1)],
                intTable[50 + ((k + 9) * 3 + 2)],
                null);
        System.arraycopy(piece, 0, patternData, highPatternStarts[k], piece.length);
      }

      usedLowPatterns = 0;
      usedHighPatterns = 0;
      allLowPatterns = 127;
      allHighPatterns = 4194303;
    }

    resetPlatformQueue();
    loadingElapsed = 0;
  }


  private static void setGameOver() {
    finished = true;
    nextScreen = 0;
  }


  static {
    pngTransparencyTag = "tRNS".getBytes();
    pngEndTag = "IEND".getBytes();
    pngDataTag = "IDAT".getBytes();
    chunkData = new byte[4096];
    imageBuffer = new byte[71256];
    labels = new String[66];
    keyDown = new boolean[80];
    keyQueueLength = 0;
  }


  // Hit feedback hook for a ball and hazard contact; this build gives none.
  private static void onCollision() {
  }


	private static boolean updateGameFrame()
	{
		if (resumePending)
		{
			resumePending = false;
			
			if (actionInProgress)
			{
				continueAfterScore();
				
			}

		}

		if (finished)
		{
			return false;
		}

		if (actionInProgress || sessionResumed)
		{
			frameDone = true;
			return true;
		}
		
		spawnObstacles();

		int timestep =  (frameDelta * 2048)/1000 ;

		if (helpPending && helpStep == 0)
		{
			showNextHelpPage();
		}

		if (resultShown)
		{
			frameDone = true;
			return true;
		}
	
		if (timestep>204)
		{
			timestep = 204;
		}

		accumulatedTime += timestep;

		//limit frame rate
		if ( accumulatedTime < 34  )
		{
			return true;
		}

		// The ball and the blocks move by the time that the fixed 34-unit steps below take; what
		// is left over stays banked for the next frame.
		int dt = (accumulatedTime - 1) / 34 * 34;
		///////////////// Change velocity of the ball
		
		if (!actionInProgress)
		{
			boolean stay = false;

			if ((activeFlags & 0x4900) == 0)
				if (isAnyKeyDown(131076))

				{
					if (ballSpeedX > 0)
					{
						ballAccelX = -brakeAccelX;
					}
					else
					{
						ballAccelX = -pushAccelX;
					}

				}
				else if (isAnyKeyDown(131078))
				{

					if (ballSpeedX < 0)
					{
						ballAccelX = brakeAccelX;
					}
					else
					{
						ballAccelX = pushAccelX;
					}

				}
				// Other wise slow down to the middle point
				else
				{
					if (ballSpeedX > 0)
					{
						ballAccelX =    -brakeAccelX;
					}
					else if (ballSpeedX < 0)
					{
						ballAccelX = brakeAccelX;
					}
					else
					{
						ballAccelX = 0;
					}
					stay = true;
				}



			if ((activeFlags & 0x10c00) != 0)

			{
				if (ballSpeedX > 0)
				{
					ballAccelX =    -brakeAccelX;
				}
				else if (ballSpeedX < 0)
				{
					ballAccelX = brakeAccelX;
				}
				else
				{
					ballAccelX = 0;
				}
				stay = true;
			}	

			//  v = acceleration* time
			int prevSpeedX = ballSpeedX;
			ballSpeedX += fixedMul( ballAccelX, dt);

			// We use stay to sto pat zero exactly
			if (stay){
				if (((prevSpeedX > 0) && (ballSpeedX < 0)) || ((prevSpeedX < 0) && (ballSpeedX > 0)))
				{
					ballSpeedX = 0;
				}
			}

			// Limit max speed
			if (ballSpeedX > speedLimitX)
			{
				ballSpeedX = speedLimitX;
			}
			else if (ballSpeedX < -speedLimitX)
			{
				ballSpeedX =  -speedLimitX;
			}


			// change the position of the ball
			// s = v * time
			ballX+=fixedMul(ballSpeedX, dt);

			// ballX wraps around the range 0..worldWidth instead of stopping at an edge.
			if (ballX  < 0  )
			{

				ballX = worldWidth;
			}
			if (ballX >  worldWidth)
			{

				ballX = 0;
			}
			

		}

		int dt_box = dt; 

		//Move the stones and make them fall

		boolean isKill=false;

		// Walk the ring of active blocks from platformHead up to platformTail
		for (int i = platformHead ; i < (platformTail + 100); i++)
		{
			int  blockIdx;
			if (platformHead < platformTail)
			{
				blockIdx = i;
			}
			else if (i < 100)
			{
				blockIdx = i;
			}
			else
			{
				blockIdx = i - 100;

			}

			if (blockIdx == platformTail)
			{
				
				break;
			}

			if ((platforms[blockIdx].flags >= 4194304) && (platforms[blockIdx].flags < 16777216) && ((frameTime - platforms[blockIdx].state) > 30))
			{
				// Advance the stage bit once per 30 ms, keeping bit 4 in place
				while ((frameTime - platforms[blockIdx].state)  > 30  && ((platforms[blockIdx].flags) <  16777216))
				{
					int blockFlags = platforms[blockIdx].flags;

					int movingBit = (blockFlags & 4);
					blockFlags = blockFlags & ~4;

					blockFlags = blockFlags << 1;
					blockFlags |= movingBit ;
					
					platforms[blockIdx].flags = blockFlags;
					
					platforms[blockIdx].state += 30;
					
				}

				
			} // if its not been shaked and spawned change position
			else if ((platforms[blockIdx].flags &  0x1000000) ==  16777216 )
			{
				platforms[blockIdx].y =  platforms[blockIdx].y  - fixedMul(accelY, dt_box);

				
			}

			
			// Moving blocks bounce between the edges
			if ((platforms[blockIdx].flags &  4) ==  4 )
			{
				platforms[blockIdx].x  =  platforms[blockIdx].x  + fixedMul(platforms[blockIdx].speed, dt_box);
								
				if ((platforms[blockIdx].x -  (platformWidth>>1)) < 0)
				{
					//inverse speed
					platforms[blockIdx].speed = (-platforms[blockIdx].speed) > (platforms[blockIdx].speed)  ? (-platforms[blockIdx].speed) : (platforms[blockIdx].speed);
				}
				else if ((platforms[blockIdx].x  + (platformWidth>>1)) >  worldWidth)
				{
					
					//inverse speed
					
					platforms[blockIdx].speed = (-platforms[blockIdx].speed) < (platforms[blockIdx].speed)  ? (-platforms[blockIdx].speed) : (platforms[blockIdx].speed);
	  			  		
				}
				
			}


			// Stages run 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x40000000.
			// The waits are 150, 150, 150, 450, 100, 100, 100 frameTime units. Each step replaces
			// flags, dropping flag 4.
			if ((platforms[blockIdx].flags &  0x100) == 256)
			{
				if ((platforms[blockIdx].offset == 0 )  && platforms[blockIdx].y  < (cameraBase +  307200 ))
				{
					platforms[blockIdx].flags = 512;
					platforms[blockIdx].state = frameTime;
					

				}
				else
				{
					// state == 0 means the timer has not started. It starts once the block comes
					// within cullMargin of cameraBase and fires after offset.
					if ((platforms[blockIdx].state == 0)
							&&
							(platforms[blockIdx].offset > 0))
					{
						if (  (platforms[blockIdx].y -  cameraBase) < (cullMargin) )
						{
							platforms[blockIdx].state = frameTime;
						} 

					}
					else if ((platforms[blockIdx].state > 0) && (platforms[blockIdx].offset > 0)  && (frameTime - platforms[blockIdx].state  ) >  platforms[blockIdx].offset ) 
					{
						platforms[blockIdx].flags = 512;
						platforms[blockIdx].state = frameTime;
						

					}
				}


			}
			else  if ((platforms[blockIdx].flags &  0x200)==512)
			{
				if ((frameTime - platforms[blockIdx].state) > 150)
				{
					platforms[blockIdx].flags = 1024;
					platforms[blockIdx].state = frameTime;
				}



			}
			else  if ((platforms[blockIdx].flags &  0x400)== 1024)
			{
				if ((frameTime - platforms[blockIdx].state) > 150)
				{
					platforms[blockIdx].flags = 2048;
					platforms[blockIdx].state = frameTime;
				}



			}
			else  if ((platforms[blockIdx].flags &  0x800)== 2048)
			{
				if ((frameTime - platforms[blockIdx].state) > 150)
				{
					platforms[blockIdx].flags = 4096;
					platforms[blockIdx].state = frameTime;
					
				}

			}
			else  if ((platforms[blockIdx].flags &  0x1000)==4096)
			{
				if ((frameTime - platforms[blockIdx].state) > 450)
				{
					platforms[blockIdx].flags = 8192;
					platforms[blockIdx].state = frameTime;
					if ((nextRandom()%2)==1)
					{
					}
				}
			}
		
			else  if ((platforms[blockIdx].flags &  0x2000)==8192)
			{
				if ((frameTime - platforms[blockIdx].state) > 100)
				{
					platforms[blockIdx].flags = 16384;
					platforms[blockIdx].state = frameTime;
				}
			}
			else  if ((platforms[blockIdx].flags &  0x4000)==16384)
			{
				if ((frameTime - platforms[blockIdx].state) > 100)
				{
					platforms[blockIdx].flags = 32768;
					platforms[blockIdx].state = frameTime;
				}
			}
			else  if ((platforms[blockIdx].flags &  0x8000)==32768 && ((frameTime - platforms[blockIdx].state) > 100))
			{
				platforms[blockIdx].flags  = 1073741824;

			}
		
		}

		while ((accumulatedTime > 34)&& (!isKill)) // delta
		{
			int step  = 34;


			updatePhysics(step);
		

			// collistion detects with box
			if  ((activeFlags & 0x14d00) == 0)
			{
				isKill = checkCollisions();
			}



			flagTime += step;

			if ( (activeFlags & 0x3000) != 0)
			{
				fireTimer +=step;
			}

			accumulatedTime-=step;

			if (hazardHead == hazardTail)
			{
				clearSeenFlags();
			}
		}

	

		spawnObstacles();
		removePassedObjects();

		frameDone = true;

		return true;
		
	}


	private static void drawBackground() // draw background in the form of parallax
	{
		int offsetY;

		
		offsetY  = 0 -  scrollPhase;

			//Draw the background top
		 fillTiled(2, 0, offsetY, 19 , 389);

		//Draw the background bottom
		 fillTiled(0, 19, offsetY, 240, 389);
		 
		if (actionInProgress || onGround)
		{

			int tile = 18;
			for (int x = 0; x < 240 ; x+=38 )
			{

				drawTransformed(tile,x, 320+scrollPhase, 36, 0);
				tile++;
				
				if (tile > 20)
				{
					tile = 18;
				}

			}
			
		}
		
	}


	private static int scaledX(int x)
	{
		return  fixedMul (x, scaleX) >> 11; 
		
	}


	private static int scaledY(int y)
	{

		int screenY;
		screenY =fixedMul (y,scaleY) ;
		screenY = screenY >>11;
		screenY = 0 - screenY;
		screenY = screenY + 320;
		return screenY;
	}


	private static void clearSeenFlags()
	{
		if (  hasSeenEnemy)
		{

			hasSeenEnemy = false;
		}

		if (  hasSeenHazard)
		{
			hasSeenHazard = false;
		}

	}
}
