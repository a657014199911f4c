import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    // ── Resources ────────────────────────────────────────────────────────────
    private static int[] pixels;
    private static int frameCount;
    private static int lastFrameTime;
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean imagesLoaded = false;
    private static byte[] resourceData = new byte[71256];
    private static int resourceOffset;

    // ── Interface caching layer ───────────────────────────────────────────────
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font largeFont = Font.getFont(64, 0, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Graphics screenGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int idSeed;
    private static int pressedKeys;
    private static int releasedKeys;
    private static boolean running;
    private static int gameState;
    private static int nextState;
    private static int touchX;
    private static int touchY;
    private static String[] labels = new String[66];
    private static boolean[] stateFlags = new boolean[80];
    private static boolean soundOn;
    private static Graphics uiGraphics;

    // ── Record store streams ─────────────────────────────────────────────────
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;

    // ── System state ─────────────────────────────────────────────────────────
    private static boolean inGame;
    private static boolean gamePaused;
    private static boolean vibrationOn;
    private static boolean menuDirty;
    private static int[] menuValues = new int[5];
    private static int menuIndex;
    private static int menuCount;
    private static int menuOffset;
    private static String clientId;
    private static int scrollY;
    private static int scrollMax;
    private static int pageIndex;
    private static int pageCount;
    private static int lineHeight;
    private static int timerValue;
    private static int animFrame;
    private static int animTimer;
    private static int fadeLevel;

    // ── High scores ──────────────────────────────────────────────────────────
    private static int scoreMode;
    private static int[] scoreValues;
    private static String[] scoreNames;
    private static String statusText;

    // ── World ────────────────────────────────────────────────────────────────
    private static int worldWidth;
    private static int viewHeight;
    private static int scaleX;
    private static int scaleY;

    // ── Object pools ─────────────────────────────────────────────────────────
    private static Counters rightPool[];
    private static int rightStart;
    private static int rightEnd;
    private static int rightHitIdx;
    private static int nextBoostHeight;
    private static int nextRareBoostHeight;
    private static int rareBoostCount;
    private static int activeStart;
    private static int activeEnd;
    private static int platformDrawWidth;
    private static int platformWidth;
    private static int platformMinDistance;
    private static Effect platformPool[];
    private static int bulletPoolCount;
    private static int bulletSearchIdx;
    private static Enemy[] bulletPool;

    // ── Player state ─────────────────────────────────────────────────────────
    private static String playerName;
    private static boolean multiplayerStarted;
    private static int currentPlayer;
    private static int lastPlayer;
    private static String multiName0;
    private static String multiName1;
    private static String multiName2;
    private static String multiName3;
    private static String multiName4;
    private static String multiName5;
    private static String multiName6;
    private static String multiName7;
    private static int commandDelay;
    private static int cameraY;
    private static int cameraTop;
    private static boolean boostsDisabled;

    // Adds platforms above the last one until the given distance past the camera is filled.
    private static void generatePlatforms(boolean allowExtras, int range) {
        int lastIndex;
        // activeEnd is the slot after the newest platform in the 100-slot ring, so -1 wraps to 99.
        if ((lastIndex = activeEnd - 1) < 0) {
            lastIndex += 100;
        }
        int lastY = platformPool[lastIndex].y;
        int lastFlags = platformPool[lastIndex].flags;
        // With no active platforms, generation starts from height 0 as if the last platform were
        // plain (flag 1).
        if (activeEnd == activeStart) {
            lastY = 0;
            lastFlags = 1;
        }
        // Index of the newest rightPool entry in its 10-slot ring; adding 10 keeps an end of 0
        // from giving -1.
        int lastRight = (rightEnd - 1 + 10) % 10;
        // If the newest rightPool entry sits above the newest platform, the next platform is
        // spaced from it and treated as following a 0x200000 entry.
        if (rightEnd != rightStart && rightPool[lastRight].y > lastY) {
            lastY = rightPool[lastRight].y;
            lastFlags = 2097152;
        }
        int flags;
        int nextY;
        // Keeps adding while the top is below camera plus range, and always once more after a
        // 0x1e00000-type entry, so such an entry is never the topmost.
        for (; lastY - cameraY < range || (lastFlags & 0x1e00000) != 0; lastY = nextY, lastFlags = flags) {
            // Y values are fixed point with 11 fraction bits; height is the whole-unit part.
            int height = lastY >> 11;
            flags = 1;
            int speed = 0;
            int itemOffset = 0;
            // One-in-five chance of a 0x200000 platform, but never two in a row.
            if (nextRandom() % 5 == 0 && (lastFlags & 0x1e00000) == 0) {
                flags = 2097152;
            }
            int moving = 0;
            // Moving platforms appear only above height 5500, with a percent chance of height/400;
            // at height 8000 that is 20%.
            if (height > 5500 && nextRandom() % 100 < height / 400) {
                moving = 1;
            }
            if (moving != 0) {
                // The base speed is 60 * (1024 + k*102) for k in 0..9, so 61440 to 116520. The
                // camera term grows it with height, and the result is capped at 307200.
                if ((speed = 60 * (1024 + nextRandom() % 10 * 102) + fixedMul(cameraY, 6144000)) > 307200) {
                    speed = 307200;
                }
                flags |= 4;
            }
            // Keeps the centre at least half a platform from the left edge and below worldWidth
            // minus half a platform, so the platform fits.
            int x = (platformWidth >> 1) + nextRandom() % (worldWidth - platformWidth);
            int gap;
            // The gap widens with height: at height 3000 the divisor is 21, so the gap is 25..45,
            // capped at 90.
            if ((gap = 25 + nextRandom() % ((height + 150) / 150)) > 90) {
                gap = 90;
            }
            // Right after a 0x1e00000-type entry the gap is capped at 50, and platformMinDistance
            // below is skipped.
            if ((lastFlags & 0x1e00000) != 0 && gap > 50) {
                gap = 50;
            }
            // An item on the previous platform (flags 8, 0x10 or 0x20) adds 15 plus a
            // height-scaled extra of at most 70, 10 more for 0x10.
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
            int newHeight;
            // Converts the new whole-unit height back to 11-bit fixed point.
            nextY = (newHeight = (lastY >> 11) + gap) << 11;
            // Only plain platforms carry items. The checks run in priority order, so one platform
            // never gets two of these items.
            if ((flags & 0x1e00000) == 0) {
                int itemMargin = fixedMul(24576, scaleX);
                // A 0x10 item is placed only while rareBoostCount is below 3. Each placement moves
                // the next threshold up by 2500 to 11999 units.
                if (rareBoostCount < 3 && nextRareBoostHeight < height && !boostsDisabled) {
                    flags |= 0x10;
                    nextRareBoostHeight = nextRandom() % 9500 + 2500 + nextRareBoostHeight;
                    int span = platformWidth - fixedMul(34816, scaleX) - itemMargin;
                    // The offset is measured from the platform centre, within span/2 on either
                    // side, so the item stays clear of the edges.
                    itemOffset = nextRandom() % span - (span >> 1);
                } else if (nextBoostHeight < height && !boostsDisabled) {
                    flags |= 0x20;
                    // The next 0x20 threshold moves up by 1000 to 9999 units.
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
        // y. Entries go once they are more than viewHeight below the camera.
        while (activeStart != activeEnd && platformPool[activeStart].y - cameraY < -viewHeight) {
            if (++activeStart >= 100) {
                activeStart -= 100;
            }
        }
        while (rightStart != rightEnd && rightPool[rightStart].y - cameraY < -viewHeight) {
            if (++rightStart >= 10) {
                rightStart -= 10;
            }
        }
    }

    private static void drawPlatforms() {
        int width;
        // Middle width for the five-piece 0x200000 platform: the full width less its fixed end and
        // centre pieces (12, 11 and 10 pixels). A width of 80 gives 47.
        int middleWidth = (width = platformDrawWidth >> 11) - 12 - 11 - 10;
        int shortfall = 0;
        // When the platform is too narrow, shortfall holds the negative excess and the right end
        // piece is drawn that far further left.
        if (middleWidth < 0) {
            shortfall = middleWidth;
            middleWidth = 0;
        }
        // Each half rounds up, so 47 gives 24 and both halves together may exceed middleWidth by
        // one.
        int halfMiddle = middleWidth - (middleWidth >> 1);
        int index;
        // Maps n onto the ring. When the live range wraps past slot 99, n runs on past 100 and is
        // folded back, and the walk stops at activeEnd.
        for (int n = activeStart; n < activeEnd + 100 && (index = activeStart < activeEnd ? n : n < 100 ? n : n - 100) != activeEnd; n++) {
            // Any bit in 0xff03 selects a three-piece platform. The first matching flag below
            // picks its image set, so the order of the tests matters.
            if ((platformPool[index].flags & 0xff03) != 0) {
                int platform = index;
                int fullWidth = platformDrawWidth >> 11;
                int leftImage = 21;
                int middleImage = 22;
                int rightImage = 23;
                if ((platformPool[platform].flags & 5) == 5) {
                    leftImage = 287;
                    middleImage = 288;
                    rightImage = 289;
                } else if ((platformPool[platform].flags & 2) == 2) {
                    leftImage = 290;
                    middleImage = 291;
                    rightImage = 292;
                } else if ((platformPool[platform].flags & 0x100) == 256) {
                    leftImage = 293;
                    middleImage = 294;
                    rightImage = 295;
                } else if ((platformPool[platform].flags & 0x200) == 512) {
                    leftImage = 296;
                    middleImage = 297;
                    rightImage = 298;
                } else if ((platformPool[platform].flags & 0x400) == 1024) {
                    leftImage = 299;
                    middleImage = 300;
                    rightImage = 301;
                } else if ((platformPool[platform].flags & 0x800) == 2048) {
                    leftImage = 302;
                    middleImage = 303;
                    rightImage = 304;
                } else if ((platformPool[platform].flags & 0x1000) == 4096) {
                    leftImage = 305;
                    middleImage = 306;
                    rightImage = 307;
                } else if ((platformPool[platform].flags & 0x2000) == 8192) {
                    leftImage = 308;
                    middleImage = 309;
                    rightImage = 310;
                } else if ((platformPool[platform].flags & 0x4000) == 16384) {
                    leftImage = 311;
                    middleImage = 312;
                    rightImage = 313;
                } else if ((platformPool[platform].flags & 0x8000) == 32768) {
                    leftImage = 314;
                    middleImage = 315;
                    rightImage = 316;
                }
                // If the end caps alone are wider than the platform, the middle is empty and the
                // right cap is pulled left by the deficit so the two caps overlap.
                int middle = fullWidth - imageWidth(leftImage) - imageWidth(rightImage);
                int deficit = 0;
                if (middle < 0) {
                    deficit = middle;
                    middle = 0;
                }
                // The x value is the centre; subtracting half the drawn width in pixels gives the
                // left edge.
                int left = toScreenX(platformPool[platform].x) - (platformDrawWidth >> 11 >> 1);
                int screenY = toScreenY(platformPool[platform].y - cameraY);
                drawImage(leftImage, left, screenY, 20, 0);
                int middleX = left + imageWidth(leftImage);
                drawTiled(middleImage, middleX, screenY, middle);
                drawImage(rightImage, middleX + (middle + deficit), screenY, 20, 0);
            } else if ((platformPool[index].flags & 0x400000) == 4194304) {
                int left = toScreenX(platformPool[index].x) - (platformDrawWidth >> 11 >> 1);
                int screenY = toScreenY(platformPool[index].y - cameraY);
                drawImage(281, left, screenY, 20, 0);
                // The right piece uses anchor 24 at the right edge, while the left piece uses 20
                // at the left edge.
                drawImage(282, toScreenX(platformPool[index].x) + (platformDrawWidth >> 11 >> 1) + shortfall, screenY, 24, 0);
            } else if ((platformPool[index].flags & 0x800000) == 8388608) {
                int left = toScreenX(platformPool[index].x) - (platformDrawWidth >> 11 >> 1);
                int screenY = toScreenY(platformPool[index].y - cameraY);
                drawImage(283, left, screenY, 20, 0);
                drawImage(284, toScreenX(platformPool[index].x) + (platformDrawWidth >> 11 >> 1) + shortfall, screenY, 24, 0);
            } else if ((platformPool[index].flags & 0x1000000) == 16777216) {
                int left = toScreenX(platformPool[index].x) - (platformDrawWidth >> 11 >> 1);
                int screenY = toScreenY(platformPool[index].y - cameraY);
                drawImage(285, left, screenY, 20, 0);
                drawImage(286, toScreenX(platformPool[index].x) + (platformDrawWidth >> 11 >> 1) + shortfall, screenY, 24, 0);
            } else if ((platformPool[index].flags & 0x200000) == 2097152) {
                int left = toScreenX(platformPool[index].x) - (platformDrawWidth >> 11 >> 1);
                int screenY = toScreenY(platformPool[index].y - cameraY);
                drawImage(276, left, screenY, 20, 0);
                left += 12;
                drawTiled(277, left, screenY, halfMiddle);
                int partX = left + halfMiddle;
                drawImage(278, partX, screenY, 20, 0);
                partX += 10;
                drawTiled(279, partX, screenY, halfMiddle);
                drawImage(280, partX + halfMiddle + shortfall, screenY, 20, 0);
            }
        }
        // Items sitting on platforms, drawn from the newest platform down
        int item;
        // Walks from the newest platform back to activeStart so older items are drawn on top. The
        // item != 100 test stops the walk after slot 0 when the range does not wrap.
        for (int n = (activeEnd - 1 + 100) % 100; n >= activeStart - 100 && (item = activeStart >= activeEnd && n < 0 ? n + 100 : n) != activeStart - 1
                && item != 100; n--) {
            if ((platformPool[item].flags & 0x10) != 0) {
                drawImage(319, toScreenX(platformPool[item].x + platformPool[item].itemOffset), toScreenY(platformPool[item].y - cameraY), 33, 0);
            }
            if ((platformPool[item].flags & 0x20) != 0) {
                drawImage(322, toScreenX(platformPool[item].x + platformPool[item].itemOffset), toScreenY(platformPool[item].y - cameraY), 33, 0);
            }
            if ((platformPool[item].flags & 8) != 0) {
                drawImage(317, toScreenX(platformPool[item].x + platformPool[item].itemOffset), toScreenY(platformPool[item].y - cameraY), 33, 0);
            } else if ((platformPool[item].flags & 0x40) != 0) {
                drawImage(318, toScreenX(platformPool[item].x + platformPool[item].itemOffset), toScreenY(platformPool[item].y - cameraY), 33, 0);
            }
            if ((platformPool[item].flags & 0x80) != 0) {
                drawImage(324, toScreenX(platformPool[item].x + platformPool[item].itemOffset), toScreenY(platformPool[item].y - cameraY), 33, 0);
            }
        }
    }

    // Repeats an image horizontally over the given width; the last tile is clipped.
    private static void drawTiled(int image, int x, int y, int width) {
        int tileWidth = imageWidth(image);
        int tileHeight = imageHeight(image);
        // Draws whole tiles first; any width left over is drawn as one tile clipped to that width.
        if (width >= tileWidth) {
            int count = width / tileWidth;
            for (int i = 0; i < count; i++) {
                drawImage(image, x, y, 20, 0);
                x += tileWidth;
                width -= tileWidth;
            }
        }
        if (width > 0) {
            int srcX = 0;
            int srcY = 0;
            int partHeight = tileHeight;
            int partWidth = width;
            int anchor = 20;
            int partY = y;
            int partX = x;
            int partImage = image;
            int left = partX - alignX(20, partWidth);
            int top = partY - alignY(20, partHeight);
            // Skips the partial tile when it lies fully outside the 240 by 320 screen.
            if (left < 240 && top < 320 && left + partWidth >= 0 && top + partHeight >= 0) {
                int boxHeight = partHeight;
                int boxWidth = partWidth;
                int clipTop = top;
                int clipLeft = left;
                int clipRight = left + boxWidth;
                int clipBottom = clipTop + boxHeight;
                // The partial tile's clip is intersected with the stored clip rectangle, so it
                // never draws outside the current clip area. resetClip restores that rectangle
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
                uiGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                drawImage(partImage, left, top, 0, 0);
                resetClip();
            }
        }
    }

    private static void resetBullets() {
        bulletPoolCount = 0;
        bulletSearchIdx = -1;
    }

    // Draws the bullets, then removes the one that hit and updates the struck entry.
    private static void drawBullets() {
        for (int i = 0; i < bulletPoolCount; i++) {
            drawImage(331, toScreenX(bulletPool[i].x), toScreenY(bulletPool[i].y), 3, 0);
        }
        // Removing a bullet is deferred until after drawing, so drawing never sees a shifted pool.
        // Whenever bulletSearchIdx is set, rightHitIdx is expected to name the struck rightPool
        // entry.
        if (bulletSearchIdx != -1) {
            int removed;
            // Shifting the later bullets down keeps their order. Only the fields copied here move
            // between slots.
            for (int i = removed = bulletSearchIdx; i < bulletPoolCount - 1; i++) {
                bulletPool[i].x = bulletPool[i + 1].x;
                bulletPool[i].y = bulletPool[i + 1].y;
                bulletPool[i].vx = bulletPool[i + 1].vx;
                bulletPool[i].vy = bulletPool[i + 1].vy;
            }
            bulletPoolCount--;
            bulletSearchIdx = -1;
            // A struck entry in state 11 moves to 22; any other state moves to 20.
            if (rightPool[rightHitIdx].state == 11) {
                rightPool[rightHitIdx].state = 22;
            } else {
                rightPool[rightHitIdx].state = 20;
            }
            rightHitIdx = -1;
        }
    }

    // Marks the first bullet inside the given box and reports whether one was found.
    private static boolean checkBulletHit(int x, int y, int width, int height) {
        int boxHeight = height;
        int boxWidth = width;
        int centerY = y;
        int centerX = x;
        // Widens the box by a scaled margin, half on each side. The bounds are strict, so a bullet
        // exactly on an edge does not hit.
        int marginX = fixedMul(16384, scaleX);
        int marginY = fixedMul(16384, scaleY);
        int left = centerX - (boxWidth >> 1) - (marginX >> 1);
        int right = centerX + (boxWidth >> 1) + (marginX >> 1);
        int top = centerY - (boxHeight >> 1) - (marginY >> 1);
        int bottom = centerY + (boxHeight >> 1) + (marginY >> 1);
        int i = 0;
        int found;
        while (true) {
            if (i >= bulletPoolCount) {
                found = -1;
                break;
            }
            if (bulletPool[i].x > left && bulletPool[i].x < right && bulletPool[i].y > top && bulletPool[i].y < bottom) {
                found = i;
                break;
            }
            i++;
        }
        int hit = found;
        // Only the first bullet found is marked. A second hit before drawBullets runs replaces the
        // earlier mark.
        if (found != -1) {
            bulletSearchIdx = hit;
            return true;
        }
        return false;
    }

    private static void loadPlayerName() {
        loadScores(0);
        // A missing or unreadable record leaves the name empty.
        playerName = "";
        byte[] data;
        if ((data = readRecord("player")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                playerName = (dataIn = new DataInputStream(byteIn)).readUTF();
                byteIn = null;
                dataIn = null;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Stores the name with writeUTF so loadPlayerName can read it back with readUTF. Write errors
     * are silently dropped.
     */
    private static void savePlayerName() {
        try {
            byteOut = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(byteOut)).writeUTF(playerName);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("player", data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Draws a marker with the player's name at each high score height inside the view.
    private static void drawScoreMarks(int mode, int option) {
        int first;
        // Scores are in whole height units, the same units as cameraTop. The early return in the
        // loop relies on the entries from the first index on being in rising order.
        if ((first = findScoreIndex(mode, cameraTop + (viewHeight >> 11))) == -1) {
            return;
        }
        for (int i = first; i < 10; i++) {
            int score;
            if ((score = scoreValues[i]) > 0) {
                int scoreY = score << 11;
                // Stops at the first mark at or above the top of the view, or at or below
                // cameraTop.
                if (score >= cameraTop + (viewHeight >> 11) || scoreY - (cameraTop << 11) <= 0) {
                    return;
                }
                int screenY = toScreenY(scoreY - cameraY);
                drawImage(332, 240, screenY, 10, 0);
                int textY = screenY - fontHeight(3);
                uiGraphics.setColor(0);
                drawText(3, scoreNames[i], 240, textY, 24);
            }
        }
    }

    /**
     * The mode argument is ignored; this always reads the mode 0 table and reloads it when another
     * mode is loaded.
     */
    private static int bestScore(int mode) {
        if (scoreMode != 0) {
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
        if (scoreMode != 0) {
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
        openUrl("http://www.game-portal.example/H_NOKS40X4/?mb=1&cid=1");
        exitApp();
    }

    // Sends the best score with a client id and checksum through a browser request.
    private static void submitScores() {
        StringBuffer buffer = new StringBuffer();
        // The payload is "s0" followed by the best score, and only when some score is positive.
        for (int i = 0; i < 1; i++) {
            if (hasScores(0)) {
                buffer.append("s");
                buffer.append(0);
                buffer.append(bestScore(0));
            }
        }
        String scores = buffer.toString();
        String scoresCopy = scores;
        String payload = scores;
        String url;
        if (scores != null) {
            StringBuffer prefix = new StringBuffer().append("i");
            if (clientId == null) {
                loadClientId();
            }
            if (clientId == null) {
                // The client id is the last 9 digits of the millisecond clock cut to an int, which
                // may carry a minus sign. Then come up to 6 trailing digits of idSeed, and the id
                // is cut to 14 characters if longer than 15. A clock of 1234567890 and a seed of
                // 42 give 23456789042.
                clientId = (clientId = new StringBuffer().append("").append((int) System.currentTimeMillis()).toString())
                        .substring(clientId.length() - 9 < 0 ? 0 : clientId.length() - 9);
                String seed = new StringBuffer().append("").append(idSeed).toString();
                if ((clientId = new StringBuffer().append("").append(clientId)
                        .append(seed.substring(seed.length() - 6 < 0 ? 0 : seed.length() - 6)).toString()).length() > 15) {
                    clientId = clientId.substring(0, 14);
                }
                // Saved so later submissions reuse the same id.
                saveClientId();
            }
            String header = prefix.append(clientId).append("_o").append("1").append("_").toString();
            // The checksum covers the header and payload. It is appended after "_z", and the whole
            // request is then encoded with 27 before going into the query.
            int sum = checksum(new StringBuffer().append(header).append(payload).toString());
            String request;
            url = new StringBuffer().append("http://www.game-portal.example/H_NOKS40X4/?request=")
                    .append(encodeRequest(request = new StringBuffer().append(header).append(payload).append("_z").append(sum).toString(), 27))
                    .toString();
        } else {
            url = null;
        }
        String target = url;
        if (url != null) {
            openUrl(target);
        }
        // The app exits whether or not a request was opened.
        exitApp();
    }

    // Once the last player has played, clears the saved round and optionally all names.
    private static void finishMultiplayer(boolean clearNames) {
        // Only acts after the last player's turn. It stores two -1 values in the multi record and
        // saves the mode 1 scores.
        if (lastPlayer == currentPlayer) {
            try {
                byteOut = new ByteArrayOutputStream();
                (dataOut = new DataOutputStream(byteOut)).writeInt(-1);
                dataOut.writeInt(-1);
                byte[] data = byteOut.toByteArray();
                byteOut = null;
                dataOut = null;
                writeRecord("multi", data);
            } catch (Exception e) {}
            saveScores(1);
            // -1 marks that no multiplayer turn is in progress.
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
                    menuDirty = true;
                    int delay = 10;
                    refreshMenu();
                    commandDelay = 10;
                    return;
                }
            case 1000:
                setScreen(11, 1);
                return;
            case 1001:
                setScreen(12, 1);
                return;
            case 1002:
                showHelp();
                return;
            case 1003:
                showScores();
                return;
            case 1004:
                if (inGame) {
                    if (currentPlayer == lastPlayer) {
                        finishMultiplayer(true);
                    }
                    menuDirty = true;
                    refreshMenu();
                    setMenuSelection(-1, true);
                    return;
                }
                showMainMenu();
                return;
            case 1005:
                startGame();
                return;
            case 1006:
                setMenuSelection(0, true);
                // Moves on to the next player with an empty name and a fresh game.
                currentPlayer++;
                playerName = "";
                resetGame();
                startGame();
                return;
            case 1008:
                setMenuSelection(0, true);
                // Clears any finished round before starting again from player 0.
                finishMultiplayer(false);
                currentPlayer = 0;
                multiplayerStarted = true;
                resetGame();
                menuDirty = true;
                startGame();
                return;
            case 1009:
                return;
            case 1010:
                restartGame();
                return;
            case 1011:
                showPage(7);
                return;
            case 1012:
                showPage(8);
                return;
            case 1013:
                submitScores();
                return;
            case 1014:
                openMoreGames();
                return;
            case 1015:
                showMainMenu();
                return;
            case 1016:
                endGame();
                showTitle();
                return;
            default:
                // Other commands open a screen with that number, except while a game is paused.
                if (!inGame || !gamePaused && inGame) {
                    int screen = command;
                    setScreen(command, 1);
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
        drawImage(image, x, y, 20, 0);
        int start;
        // The middle image is stamped at every pixel from x+38 to x+width-38, so each stamp
        // overlaps the one before it.
        for (int i = start = x + 38; i < x + width - 37; i++) {
            drawImage(image + 1, i, y, 20, 0);
        }
        // The right cap is anchored with 24 at x+width, so the button spans exactly width pixels.
        drawImage(image + 2, x + width, y, 24, 0);
        uiGraphics.setColor(0);
        drawText(3, label, x + (width >> 1), y + 2, 17);
    }
}
