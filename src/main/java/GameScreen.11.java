import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] palette;
  private static int imageWidth;
  private static int imageHeight;
  private static boolean hasTransparency;
  private static byte[] pngTransparencyTag;
  private static byte[] pngEndTag;
  private static byte[] pngDataTag;
  private static byte[] readBuffer;
  private static byte[] imageBuffer;
  private static int frameTime;
  private static int currentTime;
  private static int frameTick;
  private static int averageDelta;
  private static byte[] flags;
  private static short[] glyphIndexTable;
  private static int[] intTable;
  private static int cameraY2;
  private static String[] labels;
  private static boolean[] keyDown;
  private static int keyQueueLength;
  private static boolean dirty3;
  private static boolean gameOver3;
  private static boolean inGameplay;
  private static boolean gameFinished;
  private static boolean hasSave;
  private static int cameraX;
  private static int itemHeight;
  private static int bonusTimer2;
  private static int itemCount;
  private static int activeSprite;
  private static int gravity;
  private static int animTick;
  private static int baseY;
  private static int rankX;
  private static int ammo;
  private static int areaX2;
  private static int areaY2;
  private static String collisionHit;
  private static int horizonOffset;
  private static int fallSpeed;
  private static int bounceSpeed;
  private static int pickupThresholdA;
  private static int pickupThresholdB;
  private static int pickupThresholdC;
  private static int ceilingY2;
  private static int cullMargin;
  private static int rngSeed;
  private static int perspectiveDistance;
  private static int bounceMax;
  private static Bullet[] bullets;
  private static int hazardHead;
  private static int hazardTail;
  private static int hazardIndex;
  private static int contactIndex;
  private static int kickX;
  private static int playerX;
  private static int kickY;
  private static int accel;
  private static int ballX;
  private static int ballY;
  private static boolean facingLeft;
  private static int boxHeight;
  private static int aimOffset;
  private static int activeFlags;
  private static int distanceTravelled;
  private static boolean targetFacingLeft;
  private static int targetX;
  private static int targetY;
  private static int velocityX;
  private static int targetSpeed;
  private static int accelX;
  private static int targetAccel;
  private static int fireTimer;
  private static int coinCount2;
  private static int activeStart;
  private static int activeEnd;
  private static int boxWidth;
  private static int margin2;
  private static short[] angleTableA;
  private static short[] angleTableB;
  private static short[] angleTableC;
  private static int scrollTileX;
  private static int scrollTileY;
  private static int maxTileX;
  private static int maxTileY;
  private static Block[] blocks;
  private static int bulletCount;
  private static int followIndex;
  private static Enemy[] enemies;
  private static boolean isBusy;
  private static int lifeTimer;
  private static int stateFlag;
  private static int distance;
  private static boolean canMove;
  private static short helpStep;
  private static boolean finished;
  private static int accumulatedTime;
  private static int cameraBase;
  private static int finalScore;
  private static int scrollPhase;
  private static boolean onGround;
  private static boolean actionInProgress;
  private static boolean bonusSpawned;
  private static boolean hasSeenHazard;
  private static boolean hasSeenEnemy;

  private static void resetLevel() {
    // The effect and sprite queues are emptied before their first entries are added, so a restart
    // never keeps stale entries.
    resetEffectQueue();
    addEffect(81920, 163840, 1, 0, 0);
    resetPlayer();
    kickY = 0;
    kickX = 0;
    ballX = blocks[activeStart].first;
    accel = -1769472;
    playerX = 1105920;
    ballY = -163840;
    facingLeft = false;
    stateFlag = 0;
    resetSpriteQueue();
    addSprite(532480, 778240, 6);
    cameraBase = 0;
  }

  private static void onAction(int action) {
    if (action == 4) {
      loadOptionFlags();
    }
  }

  private static void insertScore(int kind, String text, int x, int y, int extra, int style) {
    int textWidth;
    // The box is at least 75 wide before 30 more is added, and at least 29 high. For example, a
    // text width of 50 gives 50 + 15 = 65, which becomes 75 and then 105; a text width of 80 gives
    // 95 and then 125.
    int boxWidth =
        (textWidth = measureText(3, text) + 15) > 75 ? textWidth : 75,
        lineHeight;
    boxWidth += 30;
    createSprite(
        kind,
        text,
        x,
        y,
        0,
        style,
        boxWidth,
        (lineHeight = getFontHeight(3) + 7) > 29 ? lineHeight : 29);
  }

  /**
   * Types 1 to 5 have size 3; any other type gives -1.
   */
  private static int getSpriteSize(int type) {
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
   * Only ids 2 and 3 map to a sound (24 and 25); anything else gives -1.
   */
  private static int getSoundId(int id) {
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
    for (idx = 0; idx < bulletCount; idx++) {
      if (idx != followIndex) {
        enemies[idx].x += fixedMul(timeStep, enemies[idx].velocityX);
        enemies[idx].y += fixedMul(timeStep, enemies[idx].velocityY);
      }
    }

    // Runs backwards so that removing entry idx and shifting the later ones down never skips an
    // unvisited entry. Only the four fields are copied, so the objects in the array are not
    // reordered.
    for (idx = bulletCount - 1; idx >= 0; idx--) {
      if (enemies[idx].y > cullMargin) {
        for (k = idx; k < bulletCount - 1; k++) {
          enemies[k].x = enemies[k + 1].x;
          enemies[k].y = enemies[k + 1].y;
          enemies[k].velocityX = enemies[k + 1].velocityX;
          enemies[k].velocityY = enemies[k + 1].velocityY;
        }
        bulletCount--;
      }
    }

    // Bits 1024 and 65536 select the falling phase, but only while none of the hazard-contact bits
    // 256, 512, 16384 or 32768 (49920) is set.
    if ((activeFlags & 66560) != 0 && (activeFlags & 49920) == 0) {
      onGround = false;
      // Vertical speed is clamped so it never drops below fallSpeed.
      if ((playerX += fixedMul(accel, timeStep)) < fallSpeed) {
        playerX = fallSpeed;
      }
      ballY += fixedMul(playerX, timeStep);
      if ((activeFlags & 65536) != 0) {
        scrollPhase = 0;
        onGround = true;
        if (distanceTravelled > 1269) {
          submitScore();
        }
      }
      if ((activeFlags & 1024) != 0) {
        if (distanceTravelled > 1638) {
          scrollPhase = 0;
          onGround = true;
        }
        if (distanceTravelled > 1751) {
          clearFlags(1024);
          setFlags(65536);
          ballY = ceilingY2;
          return;
        }
        // The camera keeps sinking by 34 × 1200 = 40800 per step, about 19.9 units of 2048.
        // scrollPhase wraps the difference from finalScore into the range 0..68.
        cameraBase -= timeStep * 1200;
        scrollPhase = (finalScore - (cameraBase >> 11)) % 69;
        return;
      }
    } else {
      updateSprites(timeStep);
      if ((playerX += fixedMul(accel, timeStep)) < fallSpeed) {
        playerX = fallSpeed;
      }
      if ((ballY += fixedMul(playerX, timeStep)) < 0
          && (activeFlags & 49920) == 0
          && !checkCollisions()) {
        setFlags(1024);
        // After a fall, blocks that are now below the camera are dropped from the head of their
        // 100-slot ring. The loop stops at activeEnd, so an empty ring stays empty.
        while (activeStart != activeEnd && blocks[activeStart].second - cameraBase < 0) {
          if (++activeStart >= 100) {
            activeStart -= 100;
          }
        }
        // Hazards are dropped only once they are more than cullMargin below the camera.
        while (hazardHead != hazardTail && bullets[hazardHead].y - cameraBase < -cullMargin) {
          if (++hazardHead >= 10) {
            hazardHead -= 10;
          }
        }
        return;
      }
      int overshoot = 0;
      // Rising past ceilingY2 scrolls the camera by the overshoot instead of moving the ball.
      // finalScore follows the camera in units of 2048.
      if (ballY > ceilingY2) {
        overshoot = ballY - ceilingY2;
        cameraBase += overshoot;
        ballY = ceilingY2;
        finalScore = cameraBase >> 11;
      }
      int spread;
      int offsetX;
      int offsetY;
      // Bits 1, 2, 4 and 8 form a chain. Each stage hands over to the next once distanceTravelled
      // exceeds 2048.
      if ((activeFlags & 1) != 0 && distanceTravelled > 2048) {
        clearFlags(1);
        setFlags(2);
        accel = 0;
      }
      if ((activeFlags & 2) != 0 && distanceTravelled > 2048) {
        clearFlags(2);
        setFlags(4);
        accel = -884736;
      }
      if ((activeFlags & 4) != 0 && distanceTravelled > 2048) {
        clearFlags(4);
        setFlags(8);
        accel = -horizonOffset;
        targetFacingLeft = facingLeft;
        spread = 43008;
        offsetX = fixedDiv(spread, rngSeed);
        if (facingLeft) {
          targetX = ballX + offsetX;
        } else {
          targetX = ballX - offsetX;
        }
        int lift = -59392;
        offsetY = fixedDiv(lift, perspectiveDistance);
        targetY = ballY - offsetY;
        targetSpeed = playerX;
        targetAccel = -3686400;
      }
      if ((activeFlags & 8) != 0) {
        if ((targetSpeed += fixedMul(targetAccel, timeStep)) < -614400) {
          targetSpeed = -614400;
        }
        // The overshoot is subtracted so that targetY stays relative to the camera after a scroll
        // this step.
        if ((targetY += fixedMul(targetSpeed, timeStep) - overshoot) < 0) {
          clearFlags(8);
        }
      }
      // Bits 16, 32 and 64 form a second chain, gated by the three pickup thresholds. Bit 128
      // keeps that target moving.
      if ((activeFlags & 16) != 0 && distanceTravelled > pickupThresholdA) {
        clearFlags(16);
        setFlags(32);
        accel = 0;
      }
      if ((activeFlags & 32) != 0 && distanceTravelled > pickupThresholdB) {
        clearFlags(32);
        setFlags(64);
        accel = -737280;
      }
      if ((activeFlags & 64) != 0 && distanceTravelled > pickupThresholdC) {
        clearFlags(64);
        setFlags(128);
        accel = -horizonOffset;
        targetFacingLeft = facingLeft;
        offsetX = fixedDiv(8192, rngSeed);
        if (facingLeft) {
          targetX = ballX + offsetX;
          velocityX = -368640;
          accelX = 368640;
        } else {
          targetX = ballX - offsetX;
          velocityX = 368640;
          accelX = -368640;
        }
        spread = -59392;
        offsetY = fixedDiv(spread, perspectiveDistance);
        targetY = ballY - offsetY;
        targetSpeed = playerX + 245760;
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
      // Bit 4096 becomes 8192 once fireTimer exceeds 8533, and 8192 is cleared once fireTimer
      // exceeds 4096.
      if ((activeFlags & 4096) != 0 && fireTimer > 8533) {
        clearFlags(4096);
        setFlags(8192);
      }
      if ((activeFlags & 8192) != 0 && fireTimer > 4096) {
        clearFlags(8192);
      }
      if ((activeFlags & 256) != 0) {
        if (ballX + 20480 > bullets[hazardIndex].x
            && ballX - 20480 < bullets[hazardIndex].x
            && ballY + (aimOffset >> 1) + 20480 + cameraBase > bullets[hazardIndex].y
            && ballY + (aimOffset >> 1) - 20480 + cameraBase < bullets[hazardIndex].y) {
          clearFlags(256);
          setFlags(512);
        }
        // The capture also ends once distanceTravelled exceeds 1228, even if the ball never
        // reaches the hazard centre.
        if (distanceTravelled > 1228) {
          clearFlags(256);
          setFlags(512);
        }
      }
      if ((activeFlags & 16384) != 0) {
        offsetY = fixedDiv(90112, perspectiveDistance);
        if (ballX + 20480 > bullets[hazardIndex].x
            && ballX - 20480 < bullets[hazardIndex].x
            && ballY + (aimOffset >> 1) + 20480 + cameraBase > bullets[hazardIndex].y + offsetY
            && ballY + (aimOffset >> 1) - 20480 + cameraBase < bullets[hazardIndex].y + offsetY) {
          clearFlags(16384);
          setFlags(32768);
        }
        if (distanceTravelled > 2048) {
          clearFlags(16384);
          setFlags(32768);
        }
      }
      // Either end-of-contact bit, 512 or 32768 (together 33280), submits the score on every step
      // while it is set.
      if ((activeFlags & 33280) != 0) {
        submitScore();
      }
    }
  }

  // Tests the player against the hazards and blocks held in the two ring buffers;
  // returns true when the player lands on or bounces off a block.
  private static boolean checkCollisions() {
    // Hazard and block tests are skipped during a scripted action and while any of bits 512, 1024,
    // 2048, 32768 or 65536 (101888) is set, so a capture, fall or knock already under way cannot
    // be retriggered.
    if (actionInProgress || (activeFlags & 101888) != 0) {
      return false;
    }

    int bulletIdx;
    // Walks the 10-slot hazard ring from hazardHead up to, not including, hazardTail. When the
    // ring has wrapped (head not below tail), slots past 9 map back by subtracting 10. Equal head
    // and tail count as empty and give no iterations, so a completely full ring cannot be told
    // apart from an empty one.
    for (int bulletSlot = hazardHead;
        bulletSlot < hazardTail + 10
            && (bulletIdx =
                    hazardHead < hazardTail
                        ? bulletSlot
                        : bulletSlot < 10 ? bulletSlot : bulletSlot - 10)
                != hazardTail;
        bulletSlot++) {
      int bulletX = bullets[bulletIdx].x;
      int bulletY = bullets[bulletIdx].y - cameraBase;
      if (bullets[bulletIdx].type == 4 && (activeFlags & 375) == 0) {
        int left = bulletX - fixedDiv(33792, rngSeed) - (boxHeight >> 1);
        int right = bulletX + fixedDiv(33792, rngSeed) + (boxHeight >> 1);
        int top = bulletY - fixedDiv(33792, perspectiveDistance) - aimOffset;
        int bottom = bulletY + fixedDiv(33792, perspectiveDistance);
        if (ballX >= left
            && ballX <= right
            && ballY >= top
            && ballY <= bottom) {
          setFlags(256);
          hazardIndex = bulletIdx;
          kickY = 0;
          accel = 0;
          kickX = -(ballX - bullets[bulletIdx].x);
          playerX =
              -(ballY + cameraBase + (aimOffset >> 1) - bullets[bulletIdx].y);
          onCollision();
        }
      } else {
        int rangeX;
        int rangeY;
        switch (bullets[bulletIdx].type) {
          case 6:
            rangeX = fixedDiv(58368, rngSeed);
            rangeY = fixedDiv(24576, perspectiveDistance);
            bulletY += fixedDiv(65536, perspectiveDistance);
            break;
          case 7:
            rangeX = fixedDiv(39936, rngSeed);
            rangeY = fixedDiv(35840, perspectiveDistance);
            break;
          case 8:
            rangeX = fixedDiv(33792, rngSeed);
            rangeY = fixedDiv(27648, perspectiveDistance);
            break;
          case 9:
            rangeX = fixedDiv(27648, rngSeed);
            rangeY = fixedDiv(35840, perspectiveDistance);
            break;
          case 10:
            rangeX = fixedDiv(59392, rngSeed);
            rangeY = fixedDiv(33792, perspectiveDistance);
            break;
          case 11:
          case 21:
            rangeX = fixedDiv(61440, rngSeed);
            rangeY = fixedDiv(44032, perspectiveDistance);
            break;
          default:
            continue;
        }
        int halfW = rangeX - (rangeX >> 4);
        int halfH = rangeY - (rangeY >> 4);
        // hitsProjectile gets the full extent: each half-range is trimmed to 15/16 and then
        // doubled. For example, a rangeX of 32768 gives a halfW of 30720 and a width of 61440.
        if (hitsProjectile(bulletX, bulletY, halfW << 1, halfH << 1)) {
          contactIndex = bulletIdx;
          // Type 11 only records the contact index; it does not raise onCollision.
          if (bullets[bulletIdx].type != 11) {
            onCollision();
          }
        } else if ((activeFlags & 112) != 0) {
          int reach = halfH + fixedDiv(55296, perspectiveDistance);
          if (ballX >= bulletX - halfW
              && ballX <= bulletX + halfW
              && ballY >= bulletY - reach - (aimOffset >> 1)
              && ballY <= bulletY + reach - (aimOffset >> 1)
              && bullets[bulletIdx].impactSpeed == 0) {
            bullets[bulletIdx].type = 20;
            onCollision();
          }
        } else if ((activeFlags & 7) == 0) {
          // For type 6 the projectile test above used a shifted bulletY. The body test restores
          // the unshifted y and uses a wider box.
          if (bullets[bulletIdx].type == 6) {
            bulletY = bullets[bulletIdx].y - cameraBase;
            halfW = fixedDiv(63488, rngSeed);
            halfH = fixedDiv(90112, perspectiveDistance);
          }
          int hitW = halfW + (boxHeight >> 1);
          int hitH = halfH + (aimOffset >> 1);
          if (ballX >= bulletX - hitW
              && ballX <= bulletX + hitW
              && ballY >= bulletY - hitH - (aimOffset >> 1)
              && ballY <= bulletY + hitH - (aimOffset >> 1)
              && bullets[bulletIdx].impactSpeed == 0) {
            if (playerX >= 0 && (activeFlags & 12288) == 0) {
              if (bullets[bulletIdx].type != 6) {
                setFlags(2048);
                playerX = 0;
                kickY = -kickY;
                onCollision();
              } else {
                setFlags(16384);
                onCollision();
                hazardIndex = bulletIdx;
                kickX = -(ballX - bullets[bulletIdx].x);
                playerX =
                    -(ballY
                        + cameraBase
                        + (aimOffset >> 1)
                        - (bullets[bulletIdx].y + hitH));
                kickY = 0;
                accel = 0;
              }
            } else if (playerX < 0) {
              bullets[bulletIdx].impactSpeed = playerX;
              playerX = 1843200;
              onCollision();
            }
          } else if (bullets[bulletIdx].y - cameraBase
                  < (cullMargin << 2) - cullMargin
                      >> 1 && bullets[bulletIdx].y - cameraBase > 0
              && bullets[bulletIdx].type != 4 && bullets[bulletIdx].type != 20) {
            if (bullets[bulletIdx].type == 6 && !hasSeenEnemy) {
              hasSeenEnemy = true;
            }
            if (bullets[bulletIdx].type != 6 && !hasSeenHazard) {
              hasSeenHazard = true;
            }
          }
        }
      }
    }

    int blockIdx;
    // Same ring walk as for hazards, over the 100-slot block ring from activeStart to activeEnd.
    for (int blockSlot = activeStart;
        blockSlot < activeEnd + 100
            && (blockIdx =
                    activeStart < activeEnd
                        ? blockSlot
                        : blockSlot < 100 ? blockSlot : blockSlot - 100)
                != activeEnd;
        blockSlot++) {
      int xCenter = blocks[blockIdx].first;
      int yBase = blocks[blockIdx].second - cameraBase;
      int blockFlags = blocks[blockIdx].third;
      int offset;
      // The landing band reaches at least margin2 above the block top, even when the
      // perspective-scaled depth is smaller.
      int yTop =
          yBase
              - ((offset = fixedDiv(22528, perspectiveDistance))
                      > margin2
                  ? offset
                  : margin2);
      int xLeft = xCenter - (boxWidth >> 1) - (boxHeight >> 1);
      int xRight = xCenter + (boxWidth >> 1) + (boxHeight >> 1);
      if ((blockFlags & 8) != 0) {
        int hitLeft =
            xCenter
                + blocks[blockIdx].sixth
                - fixedDiv(12288, rngSeed)
                - (boxHeight >> 1);
        int hitRight =
            xCenter
                + blocks[blockIdx].sixth
                + fixedDiv(12288, rngSeed)
                + (boxHeight >> 1);
        int hitTop = yBase;
        int hitBottom = yBase + fixedDiv(16384, perspectiveDistance);
        if (playerX < 0
            && ballX >= hitLeft
            && ballX <= hitRight
            && ballY >= hitTop
            && ballY <= hitBottom) {
          ballY = yBase + 38912;
          playerX = bounceMax;
          accel = -horizonOffset;
          // Clearing the bit (-9 keeps every bit except 8) makes this pickup fire only once. Bit
          // 64 then records that it was used.
          blocks[blockIdx].third &= -9;
          blocks[blockIdx].third |= 64;
          return true;
        }
      } else if ((blockFlags & 16) != 0 && (activeFlags & 119) == 0) {
        int hitLeft =
            xCenter
                + blocks[blockIdx].sixth
                - fixedDiv(17408, rngSeed)
                - (boxHeight >> 1);
        int hitRight =
            xCenter
                + blocks[blockIdx].sixth
                + fixedDiv(17408, rngSeed)
                + (boxHeight >> 1);
        int hitTop = yBase - aimOffset;
        int hitBottom = yBase + fixedDiv(53248, perspectiveDistance);
        if (ballX >= hitLeft
            && ballX <= hitRight
            && ballY >= hitTop
            && ballY <= hitBottom) {
          coinCount2++;
          playerX = 1105920;
          accel = 1253376;
          // -17 clears bit 16 only, so the pickup is consumed.
          blocks[blockIdx].third &= -17;
          setFlags(1);
          return true;
        }
      } else if ((blockFlags & 32) != 0 && (activeFlags & 119) == 0) {
        int hitLeft =
            xCenter
                + blocks[blockIdx].sixth
                - fixedDiv(23552, rngSeed)
                - (boxHeight >> 1);
        int hitRight =
            xCenter
                + blocks[blockIdx].sixth
                + fixedDiv(23552, rngSeed)
                + (boxHeight >> 1);
        int hitTop = yBase - aimOffset;
        int hitBottom = yBase + fixedDiv(40960, perspectiveDistance);
        if (ballX >= hitLeft
            && ballX <= hitRight
            && ballY >= hitTop
            && ballY <= hitBottom) {
          // -33 clears bit 32 only. This path does not return, so the plain landing test below
          // still runs for the same block.
          blocks[blockIdx].third &= -33;
          setFlags(16);
          if (playerX > 0) {
            accel = fixedDiv(1228800 - playerX, 2730);
          } else {
            playerX = 245760;
            accel = 737280;
          }
        }
      } else if ((blockFlags & 128) != 0) {
        int hitLeft =
            xCenter
                + blocks[blockIdx].sixth
                - fixedDiv(26624, rngSeed)
                - (boxHeight >> 1);
        int hitRight =
            xCenter
                + blocks[blockIdx].sixth
                + fixedDiv(26624, rngSeed)
                + (boxHeight >> 1);
        int hitTop = yBase - aimOffset;
        int hitBottom = yBase + fixedDiv(51200, perspectiveDistance);
        if (ballX >= hitLeft
            && ballX <= hitRight
            && ballY >= hitTop
            && ballY <= hitBottom) {
          // -129 clears bit 128 only.
          blocks[blockIdx].third &= -129;
          setFlags(4096);
        }
      }

      // Blocks with flag values up to 2097152|4 accept a landing, and only while playerX is
      // negative, that is, while ballY is decreasing. Values below 2097152 bounce the player. The
      // rest are rewritten to 4194304 (keeping bit 4) and stamped with frameTime.
      if (blockFlags <= 2097156
          && playerX < 0
          && ballX >= xLeft
          && ballX <= xRight
          && ballY >= yTop
          && ballY <= yBase) {
        if (blockFlags < 2097152) {
          ballY = yBase - fixedDiv(0, perspectiveDistance);
          playerX = bounceSpeed;
          accel = -horizonOffset;
          if (blockFlags == 2) {
            // A block whose flags are exactly 2 turns into 1073741824 after one bounce, which puts
            // it above the landing limit.
            blocks[blockIdx].third = 1073741824;
          }
          return true;
        } else {
          int keep = blocks[blockIdx].third & 4;
          blocks[blockIdx].third = 4194304 | keep;
          blocks[blockIdx].fourth = frameTime;
        }
      }
    }

    return false;
  }

  private static void loadOptionFlags() {
    canMove = flags[4] == 1;
  }

  private static void showMessage() {
    String message;
    label24:
    {
      // Each call advances one page: page 1 shows labels 59 and 61, page 2 label 60, page 3 label
      // 62. From the fourth call on, the game is reset with no message and canMove is cleared.
      if (++helpStep == 1) {
        message = new StringBuffer().append(labels[59]).append("\n").append(labels[61]).toString();
      } else {
        if (helpStep != 2) {
          if (helpStep == 3) {
            message = labels[62];
          } else {
            resetGame();
            canMove = false;
            break label24;
          }
        } else {
          message = labels[60];
        }
      }

      showLevelIntro(message, 63, (short) 1);
    }
  }

  private static void resetGameState() {
    resetEffectQueue();
    resetSpriteQueue();
    finished = false;
    cameraBase = 0;
    finalScore = 0;
    scrollPhase = 0;
    // bonusSpawned starts as true when flags[3] is 0.
    bonusSpawned = flags[3] == 0;
    resetPlayer();
    accumulatedTime = 0;
    clearBullets();
    hasSeenHazard = false;
    hasSeenEnemy = false;
    onGround = false;
  }

  private static void startNewGame() {
    resetGameState();
    actionInProgress = false;
    reset();
  }

  private static void initLevelTables() {
    glyphIndexTable[758] = 2;
    glyphIndexTable[766] = 2;
    glyphIndexTable[798] = 2;
    resetGameState();
    if (!isBusy) {
      actionInProgress = false;
    } else {
      // When busy, a score of -1 is submitted before the busy flag is cleared.
      finalScore = -1;
      submitScore();
      isBusy = false;
    }

    loadSprite(3);
    loadStrings(3);
    // The combined table is built only once. The scroll limits below are set only on that first
    // build.
    if (angleTableA == null || angleTableB == null || angleTableC == null) {
      angleTableA = new short[8];
      angleTableB = new short[23];
      short offset = 0;
      short k;
      short[] piece;
      // First pass: record where each chunk starts in the combined table.
      for (k = 0; k < angleTableA.length - 1; k++) {
        piece =
            readChunkShorts(
                intTable[50 + (k + 2) * 3],
                intTable[50 + ((k + 2) * 3 + 1)],
                intTable[50 + ((k + 2) * 3 + 2)],
                (short[]) null);
        angleTableA[k] = offset;
        offset = (short) (offset + piece.length);
      }

      angleTableA[angleTableA.length - 1] = offset;

      // Offsets keep counting on from angleTableA, so both index tables point into the same
      // angleTableC. angleTableB takes chunks 9 to 30: 22 offsets plus an end marker. The running
      // total is a short, so every chunk together must stay under 32768.
      for (k = 0; k < angleTableB.length - 1; k++) {
        piece =
            readChunkShorts(
                intTable[50 + (k + 9) * 3],
                intTable[50 + ((k + 9) * 3 + 1)],
                intTable[50 + ((k + 9) * 3 + 2)],
                (short[]) null);
        angleTableB[k] = offset;
        offset = (short) (offset + piece.length);
      }

      angleTableB[angleTableB.length - 1] = offset;
      angleTableC = new short[offset];

      // Second pass: copy every chunk into the combined table.
      for (k = 0; k < angleTableA.length - 1; k++) {
        piece =
            readChunkShorts(
                intTable[50 + (k + 2) * 3],
                intTable[50 + ((k + 2) * 3 + 1)],
                intTable[50 + ((k + 2) * 3 + 2)],
                (short[]) null);
        System.arraycopy(piece, 0, angleTableC, angleTableA[k], piece.length);
      }

      for (k = 0; k < angleTableB.length - 1; k++) {
        piece =
            readChunkShorts(
                intTable[50 + (k + 9) * 3],
                intTable[50 + ((k + 9) * 3 + 1)],
                intTable[50 + ((k + 9) * 3 + 2)],
                (short[]) null);
        System.arraycopy(piece, 0, angleTableC, angleTableB[k], piece.length);
      }

      scrollTileX = 0;
      scrollTileY = 0;
      maxTileX = 127;
      maxTileY = 4194303;
    }

    resetEffectQueue();
    distance = 0;
  }

  private static void setGameOver() {
    finished = true;
    lifeTimer = 0;
  }

  static {
    // These are the four-byte PNG chunk type names for transparency, end and image data.
    pngTransparencyTag = "tRNS".getBytes();
    pngEndTag = "IEND".getBytes();
    pngDataTag = "IDAT".getBytes();
    readBuffer = new byte[4096];
    imageBuffer = new byte[71256];
    labels = new String[66];
    keyDown = new boolean[80];
    keyQueueLength = 0;
  }
}
