import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state here is static, and layout assumes a fixed 240 x 320 screen with a 38 px strip along
 * the bottom.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] scratchInts;
   private static int frameCounter;
   private static int frameCount;
   private static byte[] pngEndTag = "IEND".getBytes();
   private static byte[] pngDataTag = "IDAT".getBytes();
   private static byte[] readBuffer = new byte[4096];
   private static byte[] imageBuffer = new byte[71256];
   private static byte[] backBuffer = new byte[71256];
   /**
    * Font.getFont(0, 0, 8) is the system face, plain style, small size.
    */
   private static Font menuFont = Font.getFont(0, 0, 8);
   private static int pendingScreen = -1;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int currentTime;
   private static int fadeStep;
   private static int frameTick;
   private static byte[] flags;
   private static short[] glyphIndexTable;
   private static boolean initialized;
   private static boolean canvasReady;
   private static DataInputStream dataStream;
   private static String[] labels = new String[66];
   private static Graphics graphics;
   private static ByteArrayOutputStream bytesOut;
   private static DataOutputStream dataOut;
   private static ByteArrayInputStream bytesIn;
   private static DataInputStream dataIn;
   private static boolean gameOver3;
   private static boolean connected;
   private static boolean frameDone;
   private static boolean exitRequested;
   private static boolean gameFinished;
   private static boolean hasSave;
   private static boolean inDialog;
   private static boolean hasSelection;
   private static int groundY;
   private static String dialogText;
   private static int[] buttonIds = new int[5];
   private static int[] itemLinks = new int[5];
   private static int cameraX;
   private static int bonusTimer;
   private static int lastAction;
   private static String hintText;
   private static boolean inputEnabled;
   private static boolean flipEnabled;
   private static int frameStep;
   private static int columnCount;
   private static int scoreRow;
   private static int bonusTimer2;
   private static int levelWidth;
   private static int minY;
   private static int maxY;
   private static Sprite[] sprites;
   private static boolean editingName;
   private static int baseY;
   private static int areaX2;
   private static int areaY2;
   private static int areaHeight;
   private static boolean dragging;
   private static int[] scoreValues;
   private static String[] scoreNames;
   private static int fineScroll;
   private static int columnCount2;
   private static int areaY;
   private static int areaH;
   private static int cursorX;
   private static int cursorY;
   private static int alignMode;
   private static int currentPage;
   private static short[] shortTable;
   private static String nameText;
   private static boolean hasSavedGame;
   private static boolean isBusy;
   private static int currentScore;
   private static int combo;
   private static String labelA;
   private static String labelB;
   private static String labelC;
   private static String labelD;
   private static String labelE;
   private static String labelF;
   private static String labelG;
   private static String labelH;
   private static int editState;
   private static int finalScore;
   private static boolean actionInProgress;

   /**
    * Draws a left cap, repeated 4 px middle tiles, a right cap anchored by its right edge, and a
    * knob centred over the current step.
    */
   private static void drawProgressBar(int v1, int e, int sx0b, int sy00, int dx21, int dy21) {
      drawTransformed(10, sx0b, sy00 + 5, 20, 0);

      for(int offset = 21; offset < dx21 - 21; offset += 4) {
         drawTransformed(11, sx0b + offset, sy00 + 5, 20, 0);
      }

      drawTransformed(12, sx0b + dx21, sy00 + 5, 24, 0);
      dx21 -= 15;
      // The track loses 15 px and is cut into six steps. The division runs before the multiply, so
      // with dx21 = 135 each step is 120 / 6 = 20 px, and v1 = 3 puts the knob at sx0b + 67.
      drawTransformed(13, dx21 / 6 * v1 + sx0b + 7, sy00, 17, 0);
   }

   private static void layoutScreen(int screenId) {
      glyphIndexTable[810] = 0;
      reset();
      if (getItemFlags(screenId) == 0 || getItemFlags(screenId) == 5) {
         int itemCount = countItems(screenId);
         getFontHeight(1);
         getFontHeight(3);
         int rowY = 16;
         getFontHeight(3);
         getFontHeight(3);
         int textH = getFontHeight(3);
         // Screens 0 and 10 fill the area above the bottom strip. Other screens also leave room
         // for the title row.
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
            int itemId = getItemAt(screenId, i);
            // Each item owns four table entries starting at 736 + itemId * 4. The first is its
            // kind and the fourth its label index, so itemId 2 uses entries 744 to 747.
            short labelIndex = glyphIndexTable[736 + ((itemId << 2) + 3)];
            int textW = 0;
            if (labels[labelIndex] != null) {
               textW = measureText(3, labels[labelIndex]) + 16;
            }

            // Buttons are the label width plus 16 px, at least 75 px, plus 30 px of padding. They
            // are at least 29 px tall.
            int colWidth = textW > 75 ? textW : 75;
            colWidth += 30;
            int minH = getFontHeight(3) + 8;
            int colHeight = minH > 29 ? minH : 29;
            // Kind 4 spans the full 226 px width. Kinds 4 and 5 are two and a half text lines high
            // (textH * 5 >> 1).
            if (glyphIndexTable[736 + (itemId << 2)] == 4) {
               colHeight = textH * 5 >> 1;
               colWidth = 226;
            }

            if (glyphIndexTable[736 + (itemId << 2)] == 5) {
               colHeight = textH * 5 >> 1;
               // Kind 5 becomes a slider from 0 to 8 whose value is flags[1] / 8.
               createSlider(itemId, 0, 8, flags[1] / 8, false, 5, 20, 56, rowY, 128, colHeight);
            } else {
               createSprite(itemId, labels[labelIndex], 17, 17, 0, rowY, colWidth, colHeight);
            }

            // Rows stack downward with a 6 px gap.
            rowY += colHeight + 6;
         }

         int firstItem = getItemAt(screenId, 0);
         setFlatMode(true);
         dragging = true;
         inputEnabled = true;
         flipEnabled = true;
         // Restores the item remembered for this position. A value of -1 means none, so the first
         // item gets focus instead.
         if (itemLinks[cameraX] != -1) {
            selectSprite(itemLinks[cameraX]);
         } else {
            selectSprite(firstItem);
         }
      }

      if (getItemFlags(screenId) == 1 || getItemFlags(screenId) == 4) {
         int top = getFontHeight(3);
         if (screenId == 3) {
            findScoreSlot(0, 0);
            String label = "";

            // The high score screen joins all ten entries into one scrolled text.
            for(int labelIndex = 0; labelIndex < 10; ++labelIndex) {
               label = label + formatScoreEntry(labelIndex + 1, scoreValues[labelIndex], scoreNames[labelIndex]);
            }

            drawScrollArea(3, label, 11, top, 218, 282 - top, 0, 0, 8, true);
            setScrollOrigin(-1, true);
         } else if (hintText != null) {
            drawScrollArea(3, hintText, 7, top, 226, 282 - top, 0, 0, 8, true);
         }

         setScrollOrigin(-1, true);
      }

      if (screenId == 9) {
         reset();
         inputEnabled = false;
         clearKeyState();
         hasSavedGame = true;
         int textH = getFontHeight(3);
         int h = textH * 5 >> 1;
         int curSy = 16 + getFontHeight(3);
         // The slider shows combo - 1 on a 0 to 6 scale.
         createSlider(1009, 0, 6, combo - 1, false, 5, 20, 56, curSy, 128, h);
         curSy += h + 6;
         String label = labels[glyphIndexTable[743]];
         int textW = measureText(3, label);
         int btnW = textW > 75 ? textW : 75;
         btnW += 30;
         int minH = textH * 3 >> 1;
         int btnH = minH > 29 ? minH : 29;
         createSprite(1, label, 17, 17, 0, curSy, btnW, btnH);
         selectSprite(1009);
         int savedCount = -1;
         int savedSlot = -1;
         byte[] savedData;
         // saved layout: count, slot, then eight slot names
         if ((savedData = getResourceBytes("multi")) != null) {
            // A failed read is ignored. Any int read before the failure keeps its value, and both
            // stay -1 when nothing was read.
            try {
               bytesIn = new ByteArrayInputStream(savedData);
               dataIn = new DataInputStream(bytesIn);
               savedCount = dataIn.readInt();
               savedSlot = dataIn.readInt();
               if (savedCount != -1 && savedSlot != -1) {
                  labelA = dataIn.readUTF();
                  labelB = dataIn.readUTF();
                  labelC = dataIn.readUTF();
                  labelD = dataIn.readUTF();
                  labelE = dataIn.readUTF();
                  labelF = dataIn.readUTF();
                  labelG = dataIn.readUTF();
                  labelH = dataIn.readUTF();
               }

               bytesIn = null;
               dataIn = null;
            } catch (Exception ex) {
            }
         }

         // Both values at -1 means there is no session to resume, so play starts at slot 0.
         // Otherwise the stored slot and count are restored before the scores load.
         if (savedCount == -1 && savedSlot == -1) {
            loadScores(1);
            currentScore = 0;
            isBusy = false;
         } else {
            currentScore = savedSlot;
            combo = savedCount;
            loadScores(1);
            isBusy = true;
         }

         // A resumed session returns here, which skips the setup controls and every later screen
         // check.
         if (isBusy) {
            reset();
            gameFinished = true;
            return;
         }

         setFlatMode(true);
         inputEnabled = true;
      } else if (screenId == 0) {
         hasSavedGame = false;
      }

      if (screenId == 10) {
         reset();
         inputEnabled = false;
         clearKeyState();
         drawTwoButtons(1004, 1008, 33, 39);
         drawSavedScores(16, 6);
         setFlatMode(true);
      }

      if (screenId == 6) {
         reset();
         measureText(3, labels[glyphIndexTable[743]]);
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
         reset();
         measureText(3, labels[glyphIndexTable[743]]);
         getFontHeight(3);
         int top = getFontHeight(3);
         drawScrollArea(3, replacePlaceholder(labels[45], "" + scoreValues[0], 1), 15, top, 210, 320 - top - 38, 0, 0, 8, true);
         setScrollOrigin(-1, true);
         clearKeyState();
         inputEnabled = true;
      }

      if (screenId == 8) {
         reset();
         measureText(3, labels[glyphIndexTable[743]]);
         getFontHeight(3);
         int top = getFontHeight(3);
         drawScrollArea(3, labels[46], 15, top, 210, 320 - top - 38, 0, 0, 8, true);
         setScrollOrigin(-1, true);
         clearKeyState();
         inputEnabled = true;
      }

   }

   private static void drawScreenFrame(int screenId) {
      // Until the canvas is ready, and for any screen id not listed below, the whole screen is
      // just cleared to black.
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
      // Every screen except 2 gets the bottom strip, cycling tiles 18 to 20 every 38 px. The
      // background then stops above it.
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

      // Background tiles repeat every 69 px upward from the bottom edge. Column 0 uses tile 2, and
      // the remaining columns use tile 0 from x = 19.
      for(int y = bottom; y > 0; y -= 69) {
         drawTransformed(2, 0, y, 36, 0);
      }

      for(int y = bottom; y > 0; y -= 69) {
         for(int x = 19; x < 240; x += 69) {
            drawTransformed(0, x, y, 36, 0);
         }
      }

      if ((screenId == 0 || screenId == 1 || screenId == 9) && !inDialog && !gameOver3) {
         drawTransformed(257, 233, 280, 40, 0);
         drawTransformed(258, 233, 140, 24, 0);
         drawTransformed(259, 15, 80, 20, 0);
         drawTransformed(260, 30, 120, 20, 0);
         drawTransformed(261, 225, 200, 24, 0);
         if (screenId == 0) {
            drawSprites2();
            drawPlayer();
            drawSprites();
         }
      }

      if ((getItemFlags(screenId) == 1 || getItemFlags(screenId) == 4 || screenId == 10 || screenId == 6 || screenId == 7 || screenId == 8) && !inDialog && !gameOver3) {
         drawTransformed(257, 30, 10, 24, 0);
         drawTransformed(258, 180, 2, 24, 0);
         drawTransformed(261, 90, 5, 24, 0);
      }

      // Only the checks against 0 and 10 decide the result, so every listed screen except those
      // two draws a title.
      if ((screenId == 0 || screenId == 1 || screenId == 3 || screenId == 9 || screenId == 10 || screenId == 5 || screenId == 4 || screenId == 2 || screenId == 6 || screenId == 7 || screenId == 8) && screenId != 0 && screenId != 10) {
         graphics.setColor(0);
         // The screen's entry at 725 + screenId points into the block at 666. The entry after that
         // point holds the title's label index.
         short screenEntry = glyphIndexTable[screenId + 725];
         drawText(3, labels[glyphIndexTable[666 + (screenEntry + 1)]], 240, 0, 24);
      }

      if (getItemFlags(screenId) == 1 || getItemFlags(screenId) == 4 || screenId == 7 || screenId == 8 || screenId == 10) {
         graphics.setColor(0);
         // fineScroll carries 10 fractional bits, so shifting right by 10 gives whole units (2048
         // becomes 2).
         paintText(alignMode, cursorX, cursorY, fineScroll >> 10);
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

      redrawItems();
      // Soft keys hold label indices. A value of -1 leaves that side empty.
      if (!inDialog && screenId != 10) {
         int left;
         if (hasSave) {
            left = 54;
         } else if (inDialog) {
            left = 1;
         } else {
            int id = getSelectedId();
            int i = indexOfSprite(id);
            int kind = i < 0 ? -1 : sprites[i].kind;
            left = kind == 0 ? 4 : -1;
         }

         int right;
         if (inDialog) {
            right = 2;
         } else if (cameraX <= 0) {
            if (gameOver3) {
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
         // The arrows show when items reach above or below the visible area.
         if (minY + baseY < areaY2) {
            int sy = 0;
            if (screenId == 1) {
               sy = getFontHeight(3);
            }

            drawTransformed(15, 120, sy, 17, 0);
         }

         if (maxY + baseY > areaY2 + areaHeight) {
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
         // A soft key box is the label width plus 38 px, at least 76 px.
         if ((boxW = measureText(3, labels[left]) + 38) < 76) {
            boxW = 76;
         }

         // Label 16 draws icon 333 instead of a text box.
         if (left == 16) {
            drawTransformed(333, 15, 320, 36, 0);
         } else {
            int ry = 320 - getFontHeight(3) - 7;
            String text = labels[left];
            getFontHeight(3);
            drawLabelBox(text, 0, ry, boxW, false);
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
         drawLabelBox(text, 240 - boxW - 1, ry, boxW, false);
      }

   }

   private static void drawFinalScore() {
      int rowH = getSpriteHeight(1004);
      int sy = getScreenYById(1004) + rowH + 6;
      if (finalScore >= 0) {
         drawScoreLine(labels[49], finalScore, sy);
      }

      paintText(alignMode, cursorX, cursorY, fineScroll >> 10);
      drawScrollArrows();
   }

   private static void drawScrollArrows() {
      int up = 33;
      int down = 17;
      int up_y = areaY;
      int down_y = areaY + areaH;
      // Selection 10 lifts the up arrow by two thirds of a text line.
      int sel = hasSelection && cameraX >= 0 ? buttonIds[cameraX] : 0;
      if (sel == 10) {
         up_y -= (getFontHeight(3) << 1) / 3;
      }

      graphics.setColor(16763955);
      // The up arrow shows once the text has scrolled at all. The down arrow shows while a later
      // page exists.
      if (currentPage > 0 || fineScroll > 0) {
         drawTransformed(15, 120, up_y, up, 0);
      }

      if (currentPage < columnCount2 - 1) {
         drawTransformed(14, 120, down_y, down, 0);
      }

   }

   private static void drawScoreList() {
      int rowH = getSpriteHeight(1005);
      int sy = getScreenYById(1005) + rowH + 6;
      int beat = 0;

      for(int i = 0; i < 10; ++i) {
         if (finalScore > scoreValues[i]) {
            beat = 1;
            break;
         }
      }

      if (beat != 0) {
         graphics.setColor(0);
         drawText(3, nameText, 120, sy, 17);
         sy += (rowH >> 1) + 6;
      }

      drawScoreLine(labels[49], finalScore, sy);
      int ny = sy + ((rowH >> 1) + 6);
      // If the stored best is zero or below, the current score is shown as the best.
      int best = scoreValues[0] > 0 ? scoreValues[0] : finalScore;
      drawScoreLine(labels[50], best, ny);
   }

   private static void drawScoreLine(String label, int value, int sy) {
      String val = " " + value;
      int labelW = measureText(3, label);
      // Centres the label and value together on x = 120. An 80 px label with a 20 px value starts
      // at x = 70.
      int rx = 120 - (labelW + measureText(3, val)) / 2;
      graphics.setColor(0);
      drawText(3, label, rx, sy, 20);
      drawText(3, val, rx + labelW, sy, 20);
   }

   private static void submitScore() {
      // Blocks a second submission while one is running, except while a resumed session is busy.
      if (!actionInProgress || isBusy) {
         actionInProgress = true;
         clearFlags();
         clearKeyState();
         reset();
         int beat = 0;
         // On the single-player path, a name is asked for only when the score beats at least one
         // of the ten table entries.
         if (!hasSavedGame) {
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
               editingName = true;
               nameText = runDialog(labels[35], nameText, 48, 8, 0);
               editingName = false;
               clearKeyState();
               insertScore(0, nameText, finalScore, 0, 0, "");
            }

            drawScoreButtons();
            inputEnabled = true;
            selectSprite(1005);
         } else {
            inputEnabled = false;
            if (isBusy) {
               showEndMenu();
            } else {
               clearKeyState();
               editState = 1;
               editingName = true;
               String entered = runDialog(labels[35], getSlotName(), 48, 8, 0);
               // currentScore selects one of the eight name slots. Values outside 0 to 7 store
               // nothing.
               switch(currentScore) {
               case 0:
                  labelA = entered;
                  break;
               case 1:
                  labelB = entered;
                  break;
               case 2:
                  labelC = entered;
                  break;
               case 3:
                  labelD = entered;
                  break;
               case 4:
                  labelE = entered;
                  break;
               case 5:
                  labelF = entered;
                  break;
               case 6:
                  labelG = entered;
                  break;
               case 7:
                  labelH = entered;
               }

               editingName = false;
               insertScore(1, getSlotName(), finalScore, 0, 0, "");

               // Written in the same order the screen 9 setup reads it: count, slot, then names A
               // to H.
               try {
                  bytesOut = new ByteArrayOutputStream();
                  dataOut = new DataOutputStream(bytesOut);
                  dataOut.writeInt(combo);
                  dataOut.writeInt(currentScore);
                  dataOut.writeUTF(labelA);
                  dataOut.writeUTF(labelB);
                  dataOut.writeUTF(labelC);
                  dataOut.writeUTF(labelD);
                  dataOut.writeUTF(labelE);
                  dataOut.writeUTF(labelF);
                  dataOut.writeUTF(labelG);
                  dataOut.writeUTF(labelH);
                  byte[] savedData = bytesOut.toByteArray();
                  bytesOut = null;
                  dataOut = null;
                  cacheResource("multi", savedData);
               } catch (Exception ex) {
               }

               // The last slot ends the round through command 19. Earlier slots return to the end
               // menu with the saved list.
               if (currentScore == combo) {
                  handleCommand(19);
               } else {
                  showEndMenu();
                  clearKeyState();
                  drawSavedScores(15, 6);
               }
            }

            selectSprite(-1);
            clearKeyState();
         }

      }
   }

   private static void continueAfterScore() {
      reset();
      if (hasSavedGame) {
         showEndMenu();
         selectSprite(-1);
      } else {
         drawScoreButtons();
         inputEnabled = true;
         selectSprite(1005);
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
      setFlatMode(true);
      int firstId = 1006;
      int firstLabel = 22;
      // For the last slot, the first button becomes command 19 with label 53 instead of 1006 with
      // label 22.
      if (currentScore == combo) {
         firstId = 19;
         firstLabel = 53;
      }

      drawTwoButtons(firstId, 1004, firstLabel, 33);
      drawSavedScores(15, 0);
      return -1;
   }

   private static void drawTwoButtons(int gid0b, int gid1, int labelIdx0b, int labelIdx1) {
      int sy = 320 - getFontHeight(3) - 7;
      // Both buttons share the row above the bottom edge, one anchored left and one right.
      drawTextBox(gid0b, labels[labelIdx0b], 5, 20, 0, sy);
      markItemDone(gid0b, true);
      drawTextBox(gid1, labels[labelIdx1], 9, 24, 0, sy);
      markItemDone(gid1, true);
      addBinding(gid1, 13, 0);
      addBinding(gid0b, 262152, 0);
   }

   private static void drawSavedScores(int x0, int y0) {
      findScoreSlot(1, 0);
      String text = "";

      // Lists combo + 1 entries, so scoreValues and scoreNames need more than combo elements.
      for(int i = 0; i <= combo; ++i) {
         text = text + formatScoreEntry(i + 1, scoreValues[i], scoreNames[i]);
      }

      // With x0 = 15 and y0 = 6, the area starts at y = 21 and is 210 px wide and 254 px tall.
      drawScrollArea(3, text, x0, y0 + 15, 240 - (x0 << 1), 320 - y0 - (x0 << 1) - 15 - 15, 0, 0, 8, true);
      setScrollOrigin(-1, true);
   }

   private static String formatScoreEntry(int rank, int score, String name) {
      String slotKey = "" + rank;
      // Placeholder 1 takes the rank, 2 the name and 3 the score.
      String line = replacePlaceholder(labels[40], slotKey, 1);
      line = replacePlaceholder(line, name, 2);
      String scorePart;
      // A score of -1 marks an empty slot and shows only a line break. Other scores are grouped
      // using separator labels[27].
      if (score != -1) {
         String scoreStr = "" + score;
         String sep = labels[27];
         scorePart = groupChars(scoreStr, sep);
      } else {
         scorePart = "\n";
      }

      line = replacePlaceholder(line, scorePart, 3);
      return line;
   }

   private static void restartGame() {
      flags[4] = 1;
      flags[3] = 1;
      resetAllTables();
      // Setting the slot to combo makes showEndMenu and submitScore treat it as the last slot.
      currentScore = combo;
      clearSavedSlot(true);
   }
}
