import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	
	private static boolean dirty2;
	private static int lastX;
	private static int frameCount2;
	private static byte[] pngIhdrType = "IHDR".getBytes();
	private static int[] crcTable;
	private static int crc;
	private static int frameCounter;
	private static byte[] pngPaletteTag = "PLTE".getBytes();
	private static byte[] pngTransparencyTag = "tRNS".getBytes();
	private static byte[] pngEndTag = "IEND".getBytes();
	private static byte[] pngDataTag = "IDAT".getBytes();
	private static int bufferLength;
	private static byte[] imageBuffer = new byte[71256];
	private static boolean paused2;
	private static int frameCount;
	private static int bufferOffset;
	private static short[][] glyphRows;
	/**
	 * Holds one chunk's data; its 4096 bytes bound the block sizes in encodePng.
	 */
	private static byte[] readBuffer = new byte[4096];
	private static byte[] backBuffer = new byte[71256];
	private static int cursorIndex;
	/**
	 * Shares slot numbers with spriteImages.
	 */
	private static int[] colorTable = new int[348];
	private static Image[] spriteImages = new Image[348];
	private static short[] glyphIndexTable;
	private static boolean loading = false;
	private static Font smallBoldFont = Font.getFont(64, 1, 8);
	private static Font mediumBoldFont = Font.getFont(64, 1, 0);
	private static Font largeFont = Font.getFont(64, 0, 16);
	private static Font smallSystemFont = Font.getFont(0, 0, 8);
	private static int selectedItem = -1;
	private static int highlightedItem = -1;
	private static Graphics targetGraphics = null;
	private static int canvasWidth;
	private static int canvasHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int offsetX;
	private static int offsetY;
	private static boolean repaintPending;
	private static int gameState;
	private static boolean stateChanged;
	private static int previousState;
	private static int nextState;
	private static int stateTimer;
	private static int frameTick;
	private static int elapsedTicks;
	private static int[] rectBounds = new int[4];
	private static byte[] levelData;
	private static byte[] mapData;
	private static int[] layerOffsets;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean musicPlaying;
	private static int volume;
	private static Hashtable resourceCache = null;
	private static DataInputStream dataStream;
	private static boolean firstRun = true;
	private static long lastFrameTime = 0L;
	private static String[] texts = new String[66];
	private static int[] keyQueue = new int[20];
	private static boolean[] eventFlags = new boolean[80];
	private static boolean[] keyStates = new boolean[20];
	private static int keyQueueLength = 0;
	private static boolean keyPressedFlag;
	private static Graphics graphics;
	private static boolean initialized = false;
	private static boolean saving;
	private static ByteArrayOutputStream saveBytes;
	private static DataOutputStream saveOutput;
	private static ByteArrayInputStream loadBytes;
	private static DataInputStream loadInput;
	private static boolean hasSaveData;
	private static boolean saveDirty;
	private static boolean loadFailed;
	public static boolean running;
	private static boolean paused;
	private static S midlet;
	public static Thread gameThread;
	private static GameScreen instance;
	private static int threadState;
	private static Object lock = new Object();
	private static boolean shown;
	private static boolean hidden;
	private static boolean interrupted;
	private static boolean needsRedraw;
	private static boolean fullRedraw;
	private static boolean menuActive;
	private static int menuIndex;
	private static String menuTitle;
	private static int[] menuItems = new int[5];
	private static int[] menuValues = new int[5];
	private static int[] menuPositions = new int[8];
	private static int menuCount;
	private static int menuScroll;
	private static int menuTop;
	private static int menuLeft;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuLineHeight;
	private static int menuSelection;
	private static String messageTitle;
	private static String messageText;
	private static boolean messageVisible;
	private static Tile[] tiles;
	private static int tileCount;
	private static boolean tilesLoaded;
	private static int mapWidth;
	private static int mapHeight;
	private static int cameraX;
	private static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int scrollSpeed;
	private static boolean scrollingX;
	private static boolean scrollingY;
	private static int levelIndex;
	private static int levelTime;
	private static int levelScore;
	private static int totalScore;
	private static int highScore;
	private static Layer[] layers;
	private static int[] layerOrder;
	private static boolean levelComplete;
	private static int lives;
	private static boolean gameOver;
	private static boolean victory;
	private static boolean bossActive;
	private static boolean playerDead;
	private static boolean playerHit;
	private static boolean invulnerable;
	private static boolean jumping;
	private static int jumpHeight;
	private static boolean falling;
	private static int playerX;
	private static int playerY;
	private static int playerSpeedX;
	private static int playerSpeedY;
	private static int playerFrame;
	private static int playerDirection;
	private static int playerAction;
	private static int playerHealth;
	private static int playerMaxHealth;
	private static boolean attacking;
	private static boolean blocking;
	private static int attackTimer;
	private static int hitTimer;
	private static int deathTimer;
	private static int[] inventory;
	private static String[] itemNames;
	private static int itemCount;
	private static int selectedInventorySlot;
	private static int gold;
	private static int experience;
	private static int playerLevel;
	private static int strength;
	private static int defense;
	private static int agility;
	private static int magic;
	private static int mana;
	private static String playerName;
	private static short[] mapCells = new short[1800];
	private static short[] objectCells = new short[300];
	private static short[] triggerCells = new short[80];
	private static int dialogIndex;
	private static int dialogLine;
	private static int dialogPage;
	private static int dialogTimer;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int textScroll;
	private static int textLength;
	private static int textSpeed;
	private static int textColor;
	private static int backgroundColor;
	private static int borderColor;
	private static String dialogText;
	private static boolean dialogOpen;
	private static int popupX;
	private static int popupY;
	private static int popupWidth;
	private static int popupHeight;
	private static int popupTimer;
	private static int transitionTimer;
	private static int transitionType;
	private static int fadeLevel;
	private static int shakeTimer;
	private static int shakeX;
	private static int shakeY;
	private static int flashTimer;
	private static int flashColor;
	private static int loadingProgress;
	private static int loadingStep;
	private static boolean loadingDone;
	private static String statusText;
	private static int statusTimer;
	private static String hintText;
	private static boolean hintVisible;
	private static int hintTimer;
	private static int cursorX;
	private static int cursorY;
	private static int cursorBlink;
	private static byte[] recordData;
	private static byte[] backupData;
	private static boolean recordLoaded;
	private static int recordSize;
	private static Random random;
	private static short[] spawnTable;
	private static int enemyCount;
	private static int enemyIndex;
	private static int spawnTimer;
	private static int spawnX;
	private static int spawnY;
	private static int waveNumber;
	private static int waveTimer;
	private static int killCount;
	private static int comboCount;
	private static int comboTimer;
	private static int bonusScore;
	private static int timeBonus;
	private static int itemDropChance;
	private static int difficulty;
	private static int gameSpeed;
	private static int tickCount;
	private static int animationFrame;
	private static int animationTimer;
	private static boolean animationLoop;
	private static short currentTileId;
	private static int projectileCount;
	private static Projectile[] projectiles;
	private static int projectileIndex;
	private static int targetX;
	private static int targetY;
	private static int targetDistance;
	private static int aimAngle;
	private static int fireTimer;
	private static int reloadTimer;
	private static int ammo;
	private static int maxAmmo;
	private static int weaponType;
	private static int weaponLevel;
	private static boolean autoFire;
	private static int doorX;
	private static int doorY;
	private static int keyX;
	private static int keyY;
	private static boolean hasKey;
	private static int exitX;
	private static int exitY;
	private static int checkpointX;
	private static int checkpointY;
	private static int respawnTimer;
	private static int platformX;
	private static int platformY;
	private static int platformSpeed;
	private static int platformRange;
	private static int gravity;
	private static int friction;
	private static int maxFallSpeed;
	private static int groundLevel;
	private static int ceilingLevel;
	private static int leftBound;
	private static int rightBound;
	private static short[] pathX;
	private static short[] pathY;
	private static short[] pathCost;
	private static int pathLength;
	private static int pathIndex;
	private static int pathTarget;
	private static int pathTimer;
	private static Actor[] actors;
	private static int actorCount;
	private static int actorIndex;
	private static Effect[] effects;
	private static String levelName;
	private static boolean showIntro;
	private static boolean showOutro;
	private static int introTimer;
	private static int outroTimer;
	private static String labelOk;
	private static String labelBack;
	private static String labelMenu;
	private static String labelPause;
	private static String labelResume;
	private static String labelExit;
	private static String labelYes;
	private static String labelNo;
	private static int confirmChoice;
	private static boolean confirmVisible;
	private static int scoreX;
	private static int scoreY;
	private static int scoreWidth;
	private static int livesX;
	private static int livesY;
	private static int hudHeight;
	private static int hudColor;
	private static boolean hudVisible;
	private static short currentItemId;
	private static boolean soundLoaded;
	private static boolean soundPlaying;
	private static int soundIndex;
	private static int soundLoops;
	private static int musicIndex;
	private static int musicVolume;
	private static boolean demoMode;
	private static boolean cheatMode;
	private static boolean debugMode;
	private static boolean exitRequested;
	private static boolean quitConfirmed;

	/**
	 * Table-driven CRC-32 with the reflected polynomial 0xEDB88320, with the table built on first
	 * use. It continues the running value in crc, so callers reset crc per chunk.
	 */
	private static void updateCrc(byte[] data, int length) {
		int n;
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
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}
	}

	private static void putInt(int offset, int value) {
		readBuffer[offset] = (byte) (value >> 24);
		readBuffer[offset + 1] = (byte) (value >>> 16);
		readBuffer[offset + 2] = (byte) (value >>> 8);
		readBuffer[offset + 3] = (byte) value;
	}

	private static void appendBytes(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			imageBuffer[frameCounter++] = data[i];
		}
	}

	private static void appendInt(int value) {
		imageBuffer[frameCounter++] = (byte) (value >> 24);
		imageBuffer[frameCounter++] = (byte) (value >>> 16);
		imageBuffer[frameCounter++] = (byte) (value >>> 8);
		imageBuffer[frameCounter++] = (byte) value;
	}

	private static void writeChunk(byte[] type, int length) {
		// The CRC covers the chunk type and data but not the length field. It starts at all ones
		// and is stored inverted.
		crc = -1;
		appendInt(length);
		appendBytes(type, 4);
		appendBytes(readBuffer, length);
		updateCrc(type, 4);
		updateCrc(readBuffer, length);
		appendInt(~crc);
	}

	// Builds an uncompressed PNG at the start of imageBuffer from the raw pixels at srcOffset.
	private static int encodePng(int srcOffset) {
		frameCounter = 0;
		byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
		appendBytes(signature, 8);
		// After rotateTile the pixels are stored transposed, so width and height swap.
		int width = dirty2 ? frameCount2 : lastX;
		int height = dirty2 ? lastX : frameCount2;
		int colorType = bufferOffset;
		putInt(0, width);
		putInt(4, height);
		readBuffer[8] = 8;
		// 255 selects 8-bit RGBA (colour type 6). Any other value names a palette in glyphRows and
		// gives indexed colour (type 3). paused2 also records the pixel size that mirrorTile and
		// rotateTile read later.
		paused2 = colorType == 255;
		if (paused2) {
			readBuffer[9] = 6;
		} else {
			readBuffer[9] = 3;
		}
		readBuffer[10] = 0;
		readBuffer[11] = 0;
		readBuffer[12] = 0;
		writeChunk(pngIhdrType, 13);
		if (colorType != 255) {
			for (int i = 1; i < glyphRows[colorType].length; i++) {
				short entry = glyphRows[colorType][i];
				// Palette entries are RGB565. Each channel is widened to 8 bits by repeating its
				// top bits, so 31 and 63 both become 255 and 0 stays 0.
				int red5 = (entry >> 11) & 0x1F;
				readBuffer[i * 3] = (byte) ((red5 << 3) + (red5 >> 2));
				int green6 = (entry >> 5) & 0x3F;
				readBuffer[i * 3 + 1] = (byte) ((green6 << 2) + (green6 >> 4));
				int blue5 = entry & 0x1F;
				readBuffer[i * 3 + 2] = (byte) ((blue5 << 3) + (blue5 >> 2));
			}
			writeChunk(pngPaletteTag, glyphRows[colorType].length * 3 + 3);
			// One tRNS byte sets alpha for palette index 0 only.
			writeChunk(pngTransparencyTag, 1);
		}
		cursorIndex = srcOffset - bufferLength;
		// Two-byte zlib header, sent as a separate IDAT chunk ahead of the stored blocks.
		readBuffer[0] = 0x78;
		readBuffer[1] = -38;
		writeChunk(pngDataTag, 2);
		int remaining;
		// Counted in units: one filter byte per scanline plus one per pixel. For example, width 16
		// and height 8 give 17 * 8 = 136.
		remaining = width + 1;
		remaining *= height;
		int sumA = 1;
		int sumB = 0;
		int col = 0;
		do {
			int blockLen = remaining;
			// Each stored block must fit readBuffer (4096) with its 5-byte header. Palette blocks
			// hold up to 4087 bytes. RGBA blocks hold up to 1015 units, each a filter byte or a
			// 4-byte pixel, so at most 4060 bytes.
			if ((colorType != 255) || (blockLen <= 1015)) {
				if (blockLen > 4087) {
					blockLen = 4087;
				}
			} else {
				blockLen = 1015;
			}
			remaining -= blockLen;
			if (colorType == 255) {
				int row = 0;
				int pixel = 0;
				while (pixel < blockLen) {
					int value = 0;
					// col carries across blocks, so a scanline may straddle two blocks. Every
					// (width + 1)th unit emits filter byte 0 instead of a pixel.
					if (col % (width + 1) != 0) {
						int byte1 = imageBuffer[srcOffset++];
						int byte2 = imageBuffer[srcOffset++];
						int byte3 = imageBuffer[srcOffset++];
						int byte4 = imageBuffer[srcOffset++];
						if (byte4 < 0) byte4 += 256;
						if (byte3 < 0) byte3 += 256;
						if (byte2 < 0) byte2 += 256;
						if (byte1 < 0) byte1 += 256;
						// Source pixels are stored B, G, R, A, but colour type 6 wants R, G, B, A.
						// So the first three bytes are written reversed and the fourth goes last
						// through value.
						readBuffer[row + 5] = (byte) byte3;
						// Adler-32 over the uncompressed zlib data, updated byte by byte modulo
						// 65521. sumA starts at 1 and sumB at 0.
						int tmpA1 = sumA + byte3;
						int tmpB1 = sumB + tmpA1;
						int modA1 = tmpA1 % 65521;
						int modB1 = tmpB1 % 65521;
						row++;
						readBuffer[row + 5] = (byte) byte2;
						int tmpA2 = modA1 + byte2;
						int tmpB2 = modB1 + tmpA2;
						int modA2 = tmpA2 % 65521;
						int modB2 = tmpB2 % 65521;
						row++;
						readBuffer[row + 5] = (byte) byte1;
						int tmpA3 = modA2 + byte1;
						int tmpB3 = modB2 + tmpA3;
						sumA = tmpA3 % 65521;
						sumB = tmpB3 % 65521;
						row++;
						value = byte4;
					}
					col++;
					readBuffer[row + 5] = (byte) value;
					if (value < 0) value += 256;
					int tmpA = sumA + value;
					int tmpB = sumB + tmpA;
					sumA = tmpA % 65521;
					sumB = tmpB % 65521;
					pixel++;
					row++;
				}
				// For RGBA the block length becomes the byte count, not the unit count, before the
				// header is filled.
				blockLen = row;
			} else {
				for (int row = 0; row < blockLen; row++) {
					int value = 0;
					if (col % (width + 1) != 0) {
						value = imageBuffer[srcOffset++];
					}
					col++;
					readBuffer[row + 5] = (byte) value;
					if (value < 0) value += 256;
					int tmpA = sumA + value;
					int tmpB = sumB + tmpA;
					sumA = tmpA % 65521;
					sumB = tmpB % 65521;
				}
			}
			// Stored deflate block header: BFINAL is set only on the last block, then LEN
			// little-endian and NLEN as its ones' complement. For example, LEN 4087 gives bytes F7
			// 0F 08 F0.
			if (remaining == 0) {
				readBuffer[0] = 1;
			} else {
				readBuffer[0] = 0;
			}
			readBuffer[1] = (byte) blockLen;
			readBuffer[2] = (byte) (blockLen >>> 8);
			readBuffer[3] = (byte) (65535 - blockLen);
			readBuffer[4] = (byte) ((65535 - blockLen) >>> 8);
			writeChunk(pngDataTag, blockLen + 5);
		} while (remaining > 0);
		// The Adler-32 trailer goes big-endian in its own IDAT chunk, since decoders join all IDAT
		// payloads into one zlib stream.
		putInt(0, (sumB << 16) + sumA);
		writeChunk(pngDataTag, 4);
		writeChunk(pngEndTag, 0);
		// frameCount is the PNG length at the front of imageBuffer. The return value is the source
		// offset just past the consumed pixels.
		frameCount = frameCounter;
		return srcOffset;
	}

	private static Image decodeImage(byte[] data, int offset, int length) {
		Image image;
		image = Image.createImage(data, 0, length);
		return image;
	}

	/**
	 * Copies the untouched pixels in backBuffer into the tile region of imageBuffer with optional
	 * flips. Dimensions are unchanged, so dirty2 is cleared. The pixel size (4 bytes or 1) comes
	 * from paused2, as set by the last encodePng call.
	 */
	private static void mirrorTile(boolean flipX, boolean flipY) {
		dirty2 = false;
		int step = 1;
		int skip = 0;
		int pos = bufferLength + cursorIndex;
		int src = cursorIndex;
		if (flipX) {
			step = -1;
			pos += paused2 ? (lastX - 1) << 2 : lastX - 1;
			// Writing right to left, pos ends one pixel before the row just written, so skipping
			// two widths lands on the last pixel of the next row.
			if (!flipY) {
				skip = lastX << 1;
			}
		}
		if (flipY) {
			pos += paused2 ? (lastX * (frameCount2 - 1)) << 2 : lastX * (frameCount2 - 1);
			if (!flipX) {
				// Writing bottom up, pos ends at the start of the following row, so going back two
				// widths reaches the row above. With both flips pos keeps walking backwards and
				// needs no skip.
				skip = -lastX << 1;
			}
		}
		for (int row = 0; row < frameCount2; row++) {
			for (int col = 0; col < lastX; col++) {
				imageBuffer[pos] = backBuffer[src];
				if (paused2) {
					imageBuffer[pos + 1] = backBuffer[src + 1];
					imageBuffer[pos + 2] = backBuffer[src + 2];
					imageBuffer[pos + 3] = backBuffer[src + 3];
					pos += step << 2;
					src += 4;
				} else {
					pos += step;
					src++;
				}
			}
			pos += paused2 ? skip << 2 : skip;
		}
	}

	/**
	 * Writes the tile frameCount2 wide and lastX tall and sets dirty2 so encodePng swaps
	 * dimensions. For a W by H tile, source (r, c) goes to output (row c, column r) with no flags.
	 * It goes to (c, H-1-r) with firstFlag, (W-1-c, r) with secondFlag and (W-1-c, H-1-r) with
	 * both.
	 */
	private static void rotateTile(boolean firstFlag, boolean secondFlag) {
		dirty2 = true;
		// stride moves one output row per source pixel. step undoes a column of lastX strides and
		// moves one column across.
		int stride = frameCount2;
		int step = -lastX * frameCount2 + 1;
		int pos = bufferLength + cursorIndex;
		int src = cursorIndex;
		if (firstFlag && secondFlag) {
			stride = -frameCount2;
			step = frameCount2 * lastX - 1;
			// Shift binds looser than minus, so this is (lastX * frameCount2 - 1) << 2.
			pos += paused2 ? (lastX * frameCount2) - 1 << 2 : lastX * frameCount2 - 1;
		} else if (firstFlag) {
			step = -frameCount2 * lastX - 1;
			pos += paused2 ? (frameCount2 - 1) << 2 : frameCount2 - 1;
		} else if (secondFlag) {
			step = frameCount2 * lastX + 1;
			stride = -frameCount2;
			pos += paused2 ? (frameCount2 * (lastX - 1)) << 2 : frameCount2 * (lastX - 1);
		}
		for (int row = 0; row < frameCount2; row++) {
			for (int col = 0; col < lastX; col++) {
				imageBuffer[pos] = backBuffer[src];
				if (paused2) {
					imageBuffer[pos + 1] = backBuffer[src + 1];
					imageBuffer[pos + 2] = backBuffer[src + 2];
					imageBuffer[pos + 3] = backBuffer[src + 3];
					pos += stride << 2;
					src += 4;
				} else {
					pos += stride;
					src++;
				}
			}
			pos += paused2 ? step << 2 : step;
		}
	}

	// Returns the image slot for a frame; a non-zero flag selects its transformed variant.
	private static int findFrame(int frameIndex, int flag) {
		// colorTable[s] holds the mode code of the variant at slot s + 1, and 15 ends the list. If
		// no code matches, the slot where 15 was read is returned.
		int index = glyphIndexTable[frameIndex + 309];
		if (flag != 0) {
			int code;
			while ((code = colorTable[index]) != 15) {
				index++;
				if (code == flag) {
					return index;
				}
			}
		}
		return index;
	}

	private static int getImageHeight(int frame) {
		int index = findFrame(frame, 0);
		return spriteImages[index].getHeight();
	}

	private static int getImageWidth(int frame) {
		int index = findFrame(frame, 0);
		return spriteImages[index].getWidth();
	}

	/**
	 * Loads the palettes once from "p". Then it loads every frame of set index from "g" + index
	 * into the slots from glyphIndexTable[304 + index] up to the next set's first slot. Errors are
	 * swallowed, so a set can be left partly loaded.
	 */
	private static void loadSprite(int index) {
		int first = glyphIndexTable[index + 304];
		if (!loading) {
			try {
				openResource("p", 0L);
				int count = dataStream.readByte();
				if (count < 0) count += 256;
				glyphRows = new short[count][];
				for (int i = 0; i < count; i++) {
					int len = dataStream.readByte();
					if (len < 0) len += 256;
					glyphRows[i] = new short[len];
					// Entry 0 of each palette is never read and stays 0.
					for (int j = 1; j < len; j++) {
						glyphRows[i][j] = dataStream.readShort();
					}
				}
				// Set only after a full read, so a failed palette load is retried on the next
				// call.
				loading = true;
			} catch (Exception e) {
			}
		}
		if (spriteImages[first] != null) {
			return;
		}
		try {
			openResource(new StringBuffer().append("g").append(index).toString(), 0L);
			while (first < glyphIndexTable[304 + (index + 1)]) {
				reportProgress(2, first);
				first = loadFrame(first);
			}
			closeResourceStream();
		} catch (Exception e) {
		}
	}

	/**
	 * Frame record: width and height as unsigned shorts, then a colour byte and the pixel bytes.
	 * After that comes a byte whose low 4 bits count the variants, then one mode byte per variant.
	 * Returns the slot after the frame and its variants, even on error.
	 */
	private static int loadFrame(int frameIndex) {
		try {
			lastX = dataStream.readUnsignedShort();
			frameCount2 = dataStream.readUnsignedShort();
			bufferOffset = dataStream.readUnsignedByte();
			int size = (bufferOffset == 255 ? lastX << 2 : lastX) * frameCount2;
			// Pixels go to the tail of imageBuffer so the PNG can be built at the front.
			int start = imageBuffer.length - size - 1;
			readFully(start, size, imageBuffer);
			dirty2 = false;
			int count = size;
			int srcStart = start;
			bufferLength = start;
			// backBuffer keeps an untouched copy because each variant overwrites the pixel region
			// in imageBuffer.
			for (int i = 0; i < count; i++) {
				backBuffer[i] = imageBuffer[i + srcStart];
			}
			encodePng(start);
			spriteImages[frameIndex] = decodeImage(imageBuffer, 0, frameCount);
			byte readByte = dataStream.readByte();
			int modeCount = readByte & 15;
			if (modeCount > 0) {
				int[] modes = new int[modeCount];
				for (int i = 0; i < modeCount; i++) {
					modes[i] = dataStream.readByte();
				}
				for (int i = 0; i < modeCount; i++) {
					int mode = modes[i];
					int p = 0;
					while (p < cursorIndex) {
						imageBuffer[p + bufferLength] = backBuffer[p];
						p++;
					}
					// Modes 1, 3, 6 and 7 transpose and swap dimensions, while 2, 4 and 5 only
					// flip.
					switch (mode) {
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
					encodePng(bufferLength);
					spriteImages[frameIndex + 1] = decodeImage(imageBuffer, 0, frameCount);
					// Mode of the variant at slot frameIndex + 1, as findFrame expects.
					colorTable[frameIndex] = modes[i];
					frameIndex++;
				}
				colorTable[frameIndex] = 15;
			}
		} catch (Exception e) {
		}
		return frameIndex + 1;
	}
	
	private static void drawTransformed(int frame, int x, int y, int align, int transform) {
		int w = getImageWidth(frame);
		int h = getImageHeight(frame);
		// Sizes come from the base frame, so rotated variants need width and height swapped.
		if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
			int tmp = w;
			w = h;
			h = tmp;
		}
		int drawX = x - alignOffset(align, w);
		int drawY = y - scaleForFlags(align, h);
		int index = findFrame(frame, transform);
		// MIDP treats anchor 0 as TOP | LEFT, so placement rests on the offsets above.
		graphics.drawImage(spriteImages[index], drawX, drawY, 0);
	}

	/**
	 * Flags follow the Graphics anchor bits. HCENTER (1) shifts by half the size and RIGHT (8) by
	 * the whole size, with HCENTER winning if both are set.
	 */
	private static int alignOffset(int flags, int size) {
		if ((flags & 1) != 0) {
			return size >> 1;
		}
		if ((flags & 8) != 0) {
			return size;
		}
		return 0;
	}

}
