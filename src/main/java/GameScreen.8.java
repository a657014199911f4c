import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] scratchInts;
    private static int frameCounter;
    private static int frameCount;
    private static byte[] pngEndTag = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[71256];
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameTime;
    private static int currentTime;
    private static int cameraX3;
    private static int cameraY2;
    private static int zeroCounter;
    private static boolean dirty3;
    private static boolean gameOver3;
    private static boolean inGameplay;
    private static int lastKeyEventTime;
    private static int groundY;
    private static int cameraX;
    private static int bonusTimer;
    private static int choiceCount;
    private static int cameraY;
    private static int scaleX;
    private static int focusIndex;
    private static int areaX;
    private static String levelName;
    private static short[] shortTable;
    private static int horizonOffset;
    private static int bounceSpeed;
    private static int ceilingY2;
    private static int baseSpeed;
    private static int cullMargin;
    private static int rngSeed;
    private static int perspectiveDistance;
    private static boolean gameOver;
    private static short levelIndex;
    private static int currentLevel;
    private static Bullet[] bullets;
    private static int hazardHead;
    private static int hazardTail;
    private static int hazardIndex;
    private static int contactIndex;
    private static int ceilingY;
    private static int kickX;
    private static int playerX;
    private static int kickY;
    private static int accel;
    private static int ballX;
    private static int ballY;
    private static boolean facingLeft;
    private static int aimOffset;
    private static int activeFlags;
    private static int distanceTravelled;
    private static boolean targetFacingLeft;
    private static int targetX;
    private static int targetY;
    private static int fireTimer;
    private static int nextMonsterHeight;
    private static int nextSpringHeight;
    private static int coinCount2;
    private static int activeStart;
    private static int activeEnd;
    private static int boxWidth;
    private static int minDistance;
    private static short[] angleTableA;
    private static short[] angleTableB;
    private static short[] angleTableC;
    private static int scrollTileX;
    private static int scrollTileY;
    private static int maxTileX;
    private static int maxTileY;
    private static Counters[] blocks;
    private static int bulletCount;
    private static int followIndex;
    private static Enemy[] enemies;
    private static int cameraBase;
    private static boolean bonusSpawned;

    private static void fillTiled(int id, int x, int y, int w, int h) {
        int oldCx = clipX; int oldCy = clipY; int oldCw = clipWidth; int oldCh = clipHeight;
        setClip(x, y, w, h);
        int tw = getImageWidth(id);
        int th = getImageHeight(id);
        // A tile image with zero width or height would make these loops endless. The clip trims
        // the last partial row and column.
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
        // Puts a separator before every group of three counted from the right, so "1234567" with
        // "," gives "1,234,567". A length that is a multiple of three gets no leading separator.
        for (int i = first; i < n; i += 3) { if (i > 0) sb.append(sep); sb.append(s.substring(i, i + 3)); }
        return sb.toString();
    }

    /**
     * Fixed point with 11 fraction bits, so 2048 is 1.0; fixedMul(0x1000, 0x1800) is 2.0 * 3.0 =
     * 0x3000. The long product keeps large values from overflowing before the shift.
     */
    private static int fixedMul(int a, int b) { return (int) (((long) a * (long) b) >> 11); }
    /**
     * Inverse of fixedMul, so fixedDiv(0x3000, 0x1000) is 6.0 / 2.0 = 0x1000. A zero b throws
     * ArithmeticException.
     */
    private static int fixedDiv(int a, int b) { return (int) (((long) a << 11) / b); }

    private static void drawFramedBox(int x, int y, int w, int h) {
        int oldCx = clipX; int oldCy = clipY; int oldCw = clipWidth; int oldCh = clipHeight;
        setClip(x, y, w, h);
        for (int yy = y; yy < y + h; yy += 0x45) for (int xx = x; xx < x + w; xx += 0x45) drawTransformed(0, xx, yy, 0x14, 0);
        setClip(x, y, w, h); int h2 = h, w2 = w, y0 = y, x0 = x;
        int old2Cx = clipX, old2Cy = clipY, old2Cw = clipWidth, old2Ch = clipHeight;
        drawTransformed(0x10, x0, y0, 0x14, 0);
        drawTransformed(0x10, x0 + w2, y0, 0x18, 1);
        drawTransformed(0x10, x0, y0 + h2, 0x24, 3);
        drawTransformed(0x10, x0 + w2, y0 + h2, 0x28, 2);
        // The clip leaves out the corner margins, so the one-pixel edge strip never draws over the
        // corner pieces.
        setClip(x0 + 0xD, y0 + 0x0A, w2 - 0x1A, h2 - 0x14);
        for (int xx = x0 + 0xD; xx < x0 + w2 - 0xD; xx++) { drawTransformed(0x11, xx, y0 + 0x0A, 0x14, 0); drawTransformed(0x11, xx, y0 + h2 - 0x0A, 0x24, 2); }
        setClip(x0 + 0x0A, y0 + 0xD, w2 - 0x14, h2 - 0x1A);
        for (int yy = y0 + 0xD; yy < y0 + h2 - 0xD; yy++) { drawTransformed(0x11, x0 + 0x0A, yy, 0x14, 3); drawTransformed(0x11, x0 + w2 - 0x0A, yy, 0x18, 1); }
        setClip(old2Cx, old2Cy, old2Cw, old2Ch);
        setClip(oldCx, oldCy, oldCw, oldCh);
    }

    private static void drawTiledPanel(int x, int y, int w, int h, int tileId, int tileMode) {
        int oldCx = clipX; int oldCy = clipY; int oldCw = clipWidth; int oldCh = clipHeight;
        int cs = getImageWidth(0x106); int edge = getImageHeight(0x106);
        drawTransformed(0x106, x, y, 0x14, 0); drawTransformed(0x108, x + w, y, 0x18, 0);
        drawTransformed(0x10B, x, y + h, 0x24, 0); drawTransformed(0x10D, x + w, y + h, 0x28, 0);
        setClip(x + cs, y, w - (cs << 1), h);
        for (int xx = x + cs; xx < x + w - cs; xx += getImageWidth(0x107)) { drawTransformed(0x107, xx, y, 0x14, 0); drawTransformed(0x10C, xx, y + h, 0x24, 0); }
        setClip(x, y + edge, w, h - (edge << 1));
        for (int yy = y + edge; yy < y + h - edge; yy += getImageHeight(0x109)) { drawTransformed(0x109, x, yy, 0x14, 0); drawTransformed(0x10A, x + w, yy, 0x18, 0); }
        setClip(x + cs, y + edge, w - (cs << 1), h - (edge << 1));
        // The loops run past the panel on purpose and the clip above trims the overrun.
        for (int yy = y + edge; yy < y + edge + h; yy += getImageHeight(0x10E)) for (int xx = x + cs; xx < x + cs + w; xx += getImageWidth(0x10E)) drawTransformed(0x10E, xx, yy, 0x14, 0);
        setClip(oldCx, oldCy, oldCw, oldCh);
    }

    private static void showLevelIntro(String s, int lvl, short mode) {
        gameOver = true; levelIndex = mode; currentLevel = lvl;
        drawScrollArea(3, s, 4, 4, 0xE8, 0x138, 0x10, 0xF, 0xF, true);
        setScrollOrigin(-1, true);
    }

    private static void resetGame() {
        setScrollOrigin(0, true); gameOver = false; currentLevel = -1; levelIndex = 0; gameOver = false; reset();
    }

    private static void resetHazardQueue() { hazardHead = 0; hazardTail = 0; hazardIndex = 0; contactIndex = -1; }

    private static void addSprite(int x, int y, int type) {
        bullets[hazardTail].x = x; bullets[hazardTail].y = y; bullets[hazardTail].type = type;
        // A reused slot would otherwise keep the old sprite's wave phase, offsets and timer.
        bullets[hazardTail].speedY = 0; bullets[hazardTail].phaseX = 0; bullets[hazardTail].phaseY = 0;
        bullets[hazardTail].offsetX = 0; bullets[hazardTail].offsetY = 0; bullets[hazardTail].timer = 0;
        // Ring of 10. addSprite does not compare against hazardHead.
        hazardTail++; while (hazardTail >= 10) hazardTail -= 10;
    }

    private static void updateSprites(int stepDt) {
        int cull = fixedDiv(ceilingY << 11, perspectiveDistance) >> 1;
        for (int i = hazardHead; i < hazardTail + 10; i++) {
            // Maps the unwrapped counter back onto the ring of 10. With head 8 and tail 2 it
            // visits 8, 9, 0, 1 and stops at 2. Head equal to tail reads as empty and visits
            // nothing, so only nine entries can be told apart.
            int idx = hazardHead < hazardTail ? i : i < 10 ? i : i - 10; if (idx == hazardTail) break;
            // Sprites left further behind the camera than half the scaled ceiling become 0x14. The
            // type test makes sure onHazardRemoved runs once per sprite.
            if (bullets[idx].y - cameraBase < -cull && bullets[idx].type != 0x14) { bullets[idx].type = 0x14; onHazardRemoved(); continue; }
            if (bullets[idx].type == 0x14 || idx == contactIndex) continue;
            // A non-zero speedY overrides every type's own motion.
            if (bullets[idx].speedY != 0) { bullets[idx].y += fixedMul(bullets[idx].speedY, stepDt); continue; }
            if (bullets[idx].type == 0xA || bullets[idx].type == 0xB || bullets[idx].type == 0x16 || bullets[idx].type == 0x15 || bullets[idx].type == 8 || bullets[idx].type == 7) {
                int step = 0xA * shortTable[bullets[idx].phaseX >> 11] >> 3;
                // Adding the change in the wave rather than the wave itself keeps the sprite
                // swinging around its base x instead of drifting. The phase is degrees in fixed
                // point, and 0x7000 is 14 degrees per call.
                bullets[idx].x += step - bullets[idx].offsetX; bullets[idx].offsetX = step; bullets[idx].phaseX += 0x7000;
                while (bullets[idx].phaseX >= 0xB4000) bullets[idx].phaseX -= 0xB4000;
                int step2 = 0x5 * shortTable[bullets[idx].phaseY >> 11] >> 3;
                bullets[idx].y += step2 - bullets[idx].offsetY; bullets[idx].offsetY = step2; bullets[idx].phaseY += 0x1666;
                while (bullets[idx].phaseY >= 0xB4000) bullets[idx].phaseY -= 0xB4000;
                // The timer adds up stepDt, and after 0xC0 the sprite changes type and stops
                // counting. Both types draw the same image.
                if (bullets[idx].type == 0x16) { bullets[idx].timer += stepDt; if (bullets[idx].timer > 0xC0) bullets[idx].type = 0x15; }
                continue;
            }
            if (bullets[idx].type == 9) {
                // For this type phaseX is the horizontal velocity, 120.0 units per time unit. Zero
                // marks a freshly added sprite, because addSprite clears it.
                if (bullets[idx].phaseX == 0) bullets[idx].phaseX = 0x3C000; int deltaX = fixedMul(stepDt, bullets[idx].phaseX); bullets[idx].x += deltaX;
                int hw = fixedMul(0xD800, rngSeed) >> 1;
                // Bounces between the two edges, keeping the half width hw inside 0..baseSpeed.
                // Flipping the sign of phaseX also flips the drawn image.
                if (bullets[idx].x + hw > baseSpeed) { bullets[idx].x = baseSpeed - hw; bullets[idx].phaseX = -0x3C000; }
                else if (bullets[idx].x - hw < 0) { bullets[idx].x = hw; bullets[idx].phaseX = 0x3C000; }
                int raw = 10 * shortTable[bullets[idx].phaseY >> 11]; int scaled = raw >> 3; bullets[idx].y += scaled - bullets[idx].offsetY; bullets[idx].offsetY = scaled; bullets[idx].phaseY += 0x4400;
                while (bullets[idx].phaseY >= 0xB4000) bullets[idx].phaseY -= 0xB4000; continue;
            }
            if (bullets[idx].type == 6) {
                // 0x3244 is 2π in this format, so the quotient times 360 turns the scaled phase
                // into degrees for shortTable.
                int ang1 = fixedDiv(fixedMul(bullets[idx].phaseX, 0x28), 0x3244) * 360; int raw1 = 20 * (shortTable[ang1 >> 11] >> 3); bullets[idx].x += raw1 - bullets[idx].offsetX; bullets[idx].offsetX = raw1;
                bullets[idx].phaseX += 0x800; if (bullets[idx].phaseX >= 0x9D800) bullets[idx].phaseX = 0;
                int ang2 = fixedDiv(fixedMul(bullets[idx].phaseY, 0x51), 0x3244) * 360; int raw2 = 10 * (shortTable[ang2 >> 11] >> 3); bullets[idx].y += raw2 - bullets[idx].offsetY; bullets[idx].offsetY = raw2;
                bullets[idx].phaseY += 0x800; if (bullets[idx].phaseY >= 0x4F000) bullets[idx].phaseY = 0; continue;
            }
        }
    }

    private static void drawSpecialSprites() {
        for (int i = hazardHead; i < hazardTail + 10; i++) {
            int idx = hazardHead < hazardTail ? i : i < 10 ? i : i - 10; if (idx == hazardTail) break;
            // Type 4 is drawn here and skipped by drawSprites, so it can be layered on its own.
            switch (bullets[idx].type) { case 4: drawTransformed(0x18, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase), 0x3, 0); break; default: break; }
        }
    }

    private static void drawSprites() {
        for (int i = hazardHead; i < hazardTail + 10; i++) {
            int idx = hazardHead < hazardTail ? i : i < 10 ? i : i - 10;
            if (idx == hazardTail) break;
            switch (bullets[idx].type) {
                case 6:
                    // This consumes a random number on every draw, so the number of frames drawn
                    // shifts every later random choice.
                    if (nextRandom() % 3 == 1) {
                        drawTransformed(0x1C, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase) - 0x20, 0x3, 0);
                    } else {
                        drawTransformed(0x1B, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase), 0x3, 0);
                    }
                    break;
                case 7: drawTransformed(0x14a, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase), 0x3, 0); break;
                case 8: drawTransformed(0x149, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase), 0x3, 0); break;
                case 9:
                    if (bullets[idx].phaseX > 0) drawTransformed(0x19, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase), 0x3, 0);
                    else drawTransformed(0x19, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase), 0x3, 0x4);
                    break;
                case 0xA: drawTransformed(0x146, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase), 0x3, 0); break;
                case 0xB: drawTransformed(0x147, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase), 0x3, 0); break;
                case 0x15: drawTransformed(0x148, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase), 0x3, 0); break;
                case 0x16: drawTransformed(0x148, scaledX(bullets[idx].x), scaledY(bullets[idx].y - cameraBase), 0x3, 0); break;
                default: break;
            }
        }
    }

    private static void resetPlayer() {
        kickX = 0; playerX = bounceSpeed; kickY = 0; accel = -horizonOffset; ballX = baseSpeed >> 1; ballY = 0; facingLeft = true; activeFlags = 0; distanceTravelled = 0;
        // When nextRandom is non-negative, the heights fall in 1000..9999 and 2500..11999.
        nextMonsterHeight = nextRandom() % 9000 + 1000; nextSpringHeight = nextRandom() % 9500 + 2500; coinCount2 = 0;
    }

    /**
     * Setting any flag restarts distanceTravelled. Flags in 0x3000 also restart fireTimer.
     */
    private static void setFlags(int flags) { activeFlags |= flags; distanceTravelled = 0; if ((flags & 0x3000) != 0) fireTimer = 0; }
    private static void clearFlags(int flags) { activeFlags &= ~flags; }

    private static void drawPlayer() {
        if (kickX < 0) facingLeft = true; else if (kickX > 0) facingLeft = false;
        // With flag 0x400 a negative ballY is drawn at its mirror height, capped at ceilingY2.
        int baseY = scaledY(ballY); if (ballY < 0 && (activeFlags & 0x400) != 0) { if (-ballY > ceilingY2) baseY = scaledY(ceilingY2); else baseY = scaledY(0 - ballY); }
        int y = baseY; int baseX2 = 0; boolean flip2 = false;
        if ((activeFlags & 0x1000) != 0 || (activeFlags & 0x2000) != 0) drawTransformed(0x145, scaledX(ballX), y - 0x10, 0x3, 0);
        // Each body branch moves y to the top of the body, so the overlays below sit on it.
        if (followIndex != -1 || bulletCount > 0) { baseX2 = scaledX(ballX); drawTransformed(0x10f, baseX2, y, 0x21, 0); y -= 0x1C; drawTransformed(0x110, baseX2, y, 0x21, 0); }
        else {
            if (facingLeft) { baseX2 = scaledX(ballX) - 7; flip2 = false; }
            else { baseX2 = scaledX(ballX) + 7; flip2 = true; }
            drawTransformed(0x1A, baseX2, y, 0x21, flip2 ? 4 : 0);
            y -= 0x21;
        }
        if ((activeFlags & 0x800) != 0) {
            int spinIndex = (frameTime >> 6) % 2 + 0x111; int spinOff = -7, spinTransform = 4;
            if (facingLeft) { spinOff = 7; spinTransform = 0; }
            drawTransformed(spinIndex, baseX2 + spinOff, y, 0x3, spinTransform);
        }
        if ((activeFlags & 7) != 0) {
            int fireX = baseX2, fireOff = -21, fireTransform = 4;
            if (facingLeft) { fireOff = -fireOff; fireTransform = 0; }
            int fireY = scaledY(ballY) + 4 - 0x21; int imgId = (frameTime >> 3) % 2 + 0x140;
            drawTransformed(imgId, fireX + fireOff, fireY, 0x11, fireTransform);
        }
        if ((activeFlags & 8) != 0) {
            if (targetFacingLeft) drawTransformed(0x140, scaledX(targetX), scaledY(targetY), 0x11, 0);
            else drawTransformed(0x140, scaledX(targetX), scaledY(targetY), 0x11, 4);
        }
        if ((activeFlags & 0x70) != 0) {
            int runOff = 7, runY = y + runOff;
            int runX = baseX2, runTransform = 4;
            if (facingLeft) { runX += 6; runTransform = 0; }
            else { runX -= 6; runTransform = 4; }
            drawTransformed(0x143, runX, runY, 0x21, runTransform);
        }
        if ((activeFlags & 0x80) != 0) drawTransformed(0x142, scaledX(targetX), scaledY(targetY), 0x21, 0);
    }

    private static void addAimShot() {
        // No shot while any flag in 0x14d77 is set.
        if ((activeFlags & 0x14d77) != 0) return;
        int velX = 0;
        if (hazardHead != hazardTail) {
            int px = 0, py = 0; boolean found = false;
            for (int i = hazardHead; i < hazardTail + 10; i++) {
                int idx = hazardHead < hazardTail ? i : i < 10 ? i : i - 10; if (idx == hazardTail) break;
                // Picks the first hazard ahead of the ball and within cullMargin, skipping types 4
                // and 0x14.
                if (bullets[idx].type != 4 && bullets[idx].type != 0x14 && bullets[idx].y - cameraBase > ballY && bullets[idx].y - cameraBase < cullMargin) { px = bullets[idx].x; py = bullets[idx].y - cameraBase; found = true; break; }
            }
            // vy is fixed at 2457600 (1200.0), so scaling the x gap by 2457600 / dy gives vx / vy
            // = dx / dy and aims the shot at the target. A target straight above gives velX 0 and
            // falls through to the sideways shot.
            if (found) velX = (px - ballX) * (2457600 / (py - ballY - aimOffset));
        }
        if (velX == 0) {
            // random non-zero divisor for a sideways shot
            int divisor;
            // Retries until the divisor is non-zero, because it is divided into 2457600 next.
            for (divisor = nextRandom() % 20 - 10; divisor == 0; divisor = nextRandom() % 20 - 10) {}
            velX = 2457600 / divisor;
        }
        int sx = ballX, sy = ballY + aimOffset;
        int vx = velX, vy = 2457600;
        // Only 10 shots fit; when full the shot is dropped, but the random number below is still
        // drawn.
        if (bulletCount < 10) { enemies[bulletCount].x = sx; enemies[bulletCount].y = sy; enemies[bulletCount].velocityX = vx; enemies[bulletCount].velocityY = vy; bulletCount++; }
        nextRandom();
    }

    private static void resetEffectQueue() { activeStart = 0; activeEnd = 0; }
    private static void addEffect(int startOffset, int startDistance, int speedMode, int duration, int varCenter) {
        blocks[activeEnd].x = startOffset; blocks[activeEnd].y = startDistance; blocks[activeEnd].flags = speedMode;
        // Ring of 100, filled at activeEnd.
        blocks[activeEnd].state = 0; blocks[activeEnd].speed = duration; blocks[activeEnd].offset = varCenter; activeEnd++; while (activeEnd >= 100) activeEnd -= 100;
    }

    private static void spawnObstacles() {
        int idx = activeEnd - 1; if (idx < 0) idx += 100;
        int firstBlockPos = blocks[idx].y;
        // An empty queue gets one seed block at 30.0 so blocks[idx].y is valid from then on.
        if (activeEnd == activeStart) { firstBlockPos = 0xF000; addEffect(0x50000, firstBlockPos, 1, 0, 0); }
        // 0x9C4000 is 5000.0. No pattern is placed until the last block is past it, and above it a
        // pattern comes on roughly one call in 20.
        if (firstBlockPos > 0x9C4000) {
            if (firstBlockPos - cameraBase < cullMargin && nextRandom() % 20 == 10 && (activeFlags & 0x77) == 0 && angleTableA != null && angleTableB != null) {
                int bo = ((activeEnd - 1) + 100) % 100;
                int bd = blocks[bo].y - cameraBase + 0xFA000;
                generatePlatforms(false, bd);
                int lastIdx = activeEnd - 1; if (lastIdx < 0) lastIdx += 100;
                int startY = blocks[lastIdx].y; int startX = blocks[lastIdx].flags; if (activeEnd == activeStart) { startY = 0; startX = 1; }
                int lastBIdx = hazardTail - 1; if (lastBIdx < 0) lastBIdx += 10;
                if (hazardTail != hazardHead && startY < bullets[lastBIdx].y) startY = bullets[lastBIdx].y;
                int ei = ((activeEnd - 1) + 100) % 100; boolean usesExtra = false;
                int start, end;
                // Picks a pattern whose bit is not yet set in the used mask and clears the mask
                // once it equals maxTileX. maxTileX must have every pattern's bit, since the
                // do-while only ends on an unused bit. Table A is used below 15000.0 (0x1D4C000)
                // and table B above.
                if (startY < 0x1D4C000) { int pi = 0; do { pi = nextRandom() % (angleTableA.length - 1); } while ((1 << pi & scrollTileX) != 0); start = angleTableA[pi]; end = angleTableA[pi + 1]; scrollTileX |= 1 << pi; if (scrollTileX == maxTileX) scrollTileX = 0; }
                else { int pi = 0; do { pi = nextRandom() % (angleTableB.length - 1); } while ((1 << pi & scrollTileY) != 0); start = angleTableB[pi]; end = angleTableB[pi + 1]; scrollTileY |= 1 << pi; if (scrollTileY == maxTileY) scrollTileY = 0; }
                // angleTableC holds rows of three values: type, x and y offset.
                for (int i = start; i < end; i += 3) {
                    int ox = angleTableC[i + 1] << 11; short oy = angleTableC[i + 2];
                    // Only the first row is raised, to keep at least minDistance from the previous
                    // block, unless that block has a flag in 0x1E00000.
                    if (i == start && oy < minDistance && (startX & 0x1E00000) == 0) startY += (minDistance - oy) << 11;
                    int o2 = startY + (oy << 11); int type = angleTableC[i];
                    int pw = boxWidth - 0x6000, px = nextRandom() % pw - (pw >> 1);
                    int jk = 0x400 + nextRandom() % 10 * 0x66; int pc = 0x3C * jk + fixedDiv(cameraBase, 0x5DC000);
                    // Caps the speed at 150.0.
                    if (pc > 0x4B000) pc = 0x4B000;
                    switch (type) {
                        case 0: addEffect(ox, o2, 1, 0, 0); break;
                        case 1: addEffect(ox, o2, 5, pc, 0); break;
                        case 2: addEffect(ox, o2, 0x200000, 0, 0); break;
                        case 3: addEffect(ox, o2, 2, 0, 0); break;
                        case 4: addSprite(ox, o2, 4); break;
                        case 5: addEffect(ox, o2, 9, 0, px); break;
                        case 0x10: addEffect(ox, o2, 0x100, 0, 0); break;
                        case 0x11: addEffect(ox, o2, 0x100, 0, nextRandom() % 2000 + 1000); break;
                        default:
                            if (type >= 6 && type <= 0xB) { addSprite(ox, o2, type); usesExtra = true; }
                            break;
                    }
                }
                if (usesExtra && !bonusSpawned && nextRandom() % 8 > 2 && bo != ei) {
                    recycleOldPlatforms();
                    int range = ((ei - bo) % 100);
                    int dr;
                    // Picks a plain block (bit 1 set, no 0x38 bits) added by generatePlatforms
                    // above. The loop only ends on a match, so the range must hold at least one
                    // such block.
                    do { dr = (nextRandom() % range + bo) % 100; } while ((blocks[dr].flags & 1) == 0 || (blocks[dr].flags & 0x38) != 0);
                    blocks[dr].flags |= 0x80;
                }
            }
        }
        // Runs on every call, including when no pattern was placed.
        generatePlatforms(true, cullMargin);
    }
}
