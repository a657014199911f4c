import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] pixels;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] pngEndTag = "IEND".getBytes();
    private static byte[] pngDataTag = "IDAT".getBytes();
    private static byte[] hot = new byte[71256];
    private static int pendingScreen = -1;
    private static int cachedFontState = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameTime;
    private static int frameDelta;
    private static boolean atEdge;
    private static int currentTime;
    private static int frameTick;
    private static int averageDelta;
    private static int cameraX;
    private static short[] glyphIndexTable;
    private static boolean needsRedraw;
    private static long lastSaveTime = 0L;
    private static int[] animValues = new int[20];
    private static boolean frameReady;
    private static Graphics graphics;
    private static boolean dirty3;
    private static boolean gameOver3;
    private static boolean inGameplay;
    public static boolean busy;
    private static boolean frameDone;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int fineScroll;
    private static int lastPosition;
    private static int duration;
    private static int scrollBase;
    private static int lastDelta;
    private static int accumulated;
    private static int scrollAccum;
    private static int keyMask;
    private static int pendingState;
    private static String levelName;
    private static short[] lineData = new short[1800];
    private static short[] levelLimits = new short[300];
    private static short[] itemData = new short[80];
    private static int runCount;
    private static int runDataLength;
    private static int columnCount2;
    private static int lineEnd;
    private static int viewMaxWidth;
    private static int totalHeight;
    private static int baseColor;
    private static int loadTarget;
    private static int charsPerLine;
    private static int pageCount;
    private static int lastPage;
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
    private static int maxRowWidth;
    private static int alignMode;
    private static int currentPage;
    private static boolean layoutReady;
    private static String collisionHit;
    private static int lineHeight;
    private static String titleText;
    private static boolean dialogOpen;
    private static int maxTextLength;
    private static int lastCharIndex;
    private static int lastCharTime;
    private static int charCycle;
    private static boolean dialogDone;
    private static int frameCounter2;
    private static Random randomSource;
    private static int displayScale;

    /**
     * fineScroll and lastPosition are pixels shifted left by 10, so fineScroll>>10 is compared
     * against the pixel values in levelLimits.
     */
    private static void updateScroll() {
        if (levelName == null)
            return;

        // A zero duration means no timed scroll, and it keeps the division by duration below from
        // dividing by zero.
        if (scrollBase+duration>frameTime && duration!=0) {
            // eased movement towards the target while the timed scroll runs
            int t=frameTime-scrollBase;
            int half=duration>>1;
            int offset=t-half;
            int dist=offset<0?-offset:offset;
            int rem=half-dist;
            int eased=half-rem*rem/half;
            if (offset<0) eased=-eased;
            fineScroll=lastPosition+(eased+half)*lastDelta/duration;
            return;
        }
        // Momentum is applied in steps of 10 frameDelta units and shrinks to 920/1024 of itself
        // each step. It is cut to zero once it is under 10 in size.
        if (accumulated!=0) {
            scrollAccum+=frameDelta;
            while (scrollAccum>10) {
                lastPosition=fineScroll+=accumulated; accumulated=(accumulated*920)>>10;
                if (accumulated>-10 && accumulated<10) accumulated=0;
                clampPosition();
                scrollAccum-=10;
            }
        }
        else fineScroll=lastPosition+lastDelta;
        clampPosition();
        // Reads levelLimits[i+1], so columnCount2+1 limits must be valid.
        for(int i=0; i<columnCount2; i++) {
            if (levelLimits[i]<=fineScroll>>10 && levelLimits[i+1]>fineScroll>>10) {
                currentPage=i;
                return;
            }
        }
    }

    private static void setScrollOrigin(final int x, final boolean set) {
        // pendingState changes only when set is true. keyMask always changes.
        if (set) pendingState = x;
        keyMask = x;
    }

    /**
     * Lays text out into lineData, itemData and levelLimits for later painting and paging.
     * lineData holds 6-short word runs (start, length, x, y, width, lineStep) mixed with single
     * negative tag entries. itemData holds 4 shorts per image (arg, x, y, height). levelLimits
     * holds the y of each row boundary, starting at 0.
     */
    private static void layoutText(final int target, int arg1, final String text, final int width, final int wrap, final boolean saveArgs, final boolean flagB) {
        currentPage = 0;
        lineEnd = 0;
        fineScroll = 0;
        startTimer(0, 0);
        int t0 = (int) System.currentTimeMillis();
        layoutReady=false;
        if (saveArgs) {
            loadTarget = target; loadArg1 = arg1; loadArg2 = width; lineWrapLimit = wrap; bodyText = text; loadFlagB = flagB;
        }
        baseColor = target;
        levelName = null; levelName = text;
        viewMaxWidth=wrap;
        runCount=0; columnCount2=0; maxRowWidth=0;
        int nRun=0, pos=0, itemX=0, yPos=0;
        int lineStep=fontHeight(arg1);
        int spaceWidth=measureText(arg1, " ");
        int rowHeight=0;
        int align=flagB?2:0;
        levelLimits[0]=0;
        int nLimits=1;
        int xPos=0, rightEdge=width, nItems=0, floatLeft=0, floatRight=width, floatBottom=-1;
        int vAlignItem=0, hAlignItem=0, wordWidth=0, vAlignRun=0, hAlignRun=0, rowStart=0, rowEnd=0;
        int nextAlign=align;
        boolean alignChanged=false, lineFinished, splitParagraph;
        final int strlen=text.length();
        while (pos<strlen) {
            // Lets a frame paint every 250 ms during a long layout.
            if ((!gameOver3 || !inGameplay && gameOver3) && (int)(System.currentTimeMillis()-t0)>250) {
                needsRedraw=true;
                waitForFrame(); t0 = (int) System.currentTimeMillis();
            }

            char c=text.charAt(pos++); lineFinished=splitParagraph=false;
            switch(c) {
                case '\n':
                    // A newline moves below any floated image and clears the float.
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
                    // Reads decimal digits up to ':'. A tag without a following ':' throws
                    // StringIndexOutOfBoundsException.
                    for(; text.charAt(pos)!=':'; pos++) arg=arg*10+(text.charAt(pos)-'0');
                    pos++;
                    if (c!='\u0019' && c!='\u001c') {
                        // Colour tags are offset by 16383 so paintText can tell them from font
                        // tags. A tag argument above 16383 no longer fits in a short.
                        if (c=='\u001b') { lineData[nRun++]=(short)-(arg+1+16383); break; }
                        lineData[nRun++]=(short)-(arg+1);
                        spaceWidth=measureText(arg1=getSpriteSize(arg), " ");
                        lineStep=fontHeight(arg1);
                        if (xPos==rowStart)
                            rowHeight=lineStep;
                        break;
                    }

                    int image;
                    // width in the high 16 bits, height in the low 16 bits
                    int size = arg==1 ? (displayScale>>11)<<16 | 0xb : getImageWidth(image=getSoundId(arg))<<16 | getImageHeight(image);
                    int imageW=size>>16&0xffff;
                    int imageH=size&0xffff;
                    if (c=='\u0019') {
                        // inline image
                        itemX=xPos;
                        // An image that does not fit wraps, and the tag is read again on the next
                        // row. An image wider than the whole width is placed anyway.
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
                            // Left float: text continues to its right until floatBottom.
                            case 0: itemX=0; floatLeft=imageW; xPos=imageW; break;
                            // Right float: narrows the row so text stays to its left.
                            case 1: itemX=floatRight=rightEdge=(width-imageW); break;
                            case 2:
                                itemX=(width-imageW)/2;
                                rowHeight=imageH;
                                lineFinished=true;
                                splitParagraph=true;
                                // A centred block image takes whole rows and adds a limit every
                                // lineStep, so paging can stop inside it.
                                for(int step=lineStep; step<imageH; step+=lineStep) levelLimits[nLimits++]=(short)(yPos+step);
                                break;
                        }
                        rowStart=xPos;
                        // Rows beside a floated image end 2 pixels below it.
                        floatBottom=yPos+imageH+2;
                        itemData[nItems++]=(short)arg;
                        itemData[nItems++]=(short)itemX;
                        itemData[nItems++]=(short)yPos;
                        itemData[nItems++]=(short)imageH;
                        vAlignItem=nItems;
                        hAlignItem=nItems;
                        break;
                    }
                    // A block image met mid-row ends the row, and its tag is read again at the
                    // start of the next.
                    lineFinished=true; splitParagraph=true; pos=tagStart;
                    break;
                }

                // alignment tags: left, right, center
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged=true; nextAlign=c-'\u0014';
                    // Leaving right alignment (only with flagB) or leaving centre mid-row ends the
                    // row.
                    if (flagB && align==1 && nextAlign==0 && xPos>rowStart) lineFinished=true;
                    if (align==2 && nextAlign!=2 && xPos>rowStart) lineFinished=true;
                    break;

                case ' ':
                    // Spaces at the start of a row are dropped, and runs of spaces count as one.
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
                        int ch=pos==strlen?-1:(int)text.charAt(pos);
                        // Several words can share one run as long as they fit, and lastBreak
                        // remembers the last point that fitted.
                        if (ch==' ' || ch=='\n' || ch=='\t' || ch>=19 && ch<=28 || ch==-1) {
                            int w;
                            if ((w=measureText(arg1, text.substring(wordStart, pos)))>room) {
                                if (lastBreak>=0) {
                                    pos=lastBreak;
                                    // Ends the row after this run when the next word would fit on
                                    // a fresh row.
                                    if (ch==' ' && w-wordWidth<fullRow)
                                        breakAfter=true;
                                    break;
                                }
                                // A word that fits a fresh row but not the remaining room wraps
                                // whole.
                                if (room<fullRow && w<fullRow) {
                                    pos=wordStart; lineFinished=true;
                                    break;
                                }
                                // the word alone is too wide: split it
                                pos=wordStart+1;
                                int fit;
                                int prevFit=fit=measureText(arg1, text.substring(wordStart, pos));
                                for(; fit<room; fit=measureText(arg1, text.substring(wordStart, pos))) {
                                    pos++;
                                    prevFit=fit;
                                }
                                wordWidth=prevFit;
                                // If not even one character fits, either wrap to a wider fresh row
                                // or force one character in, so the loop always advances.
                                if (wordStart==--pos) {
                                    if (fit<fullRow) { lineFinished=true; break; }
                                    pos++;
                                    wordWidth=measureText(arg1, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastBreak=pos;
                            wordWidth=w;
                            if (ch!=' ') {
                                // Trailing spaces are not part of a run's width. wordStart never
                                // holds a space here, so the loop stops at it.
                                for(; text.charAt(pos-1)==' '; pos--);
                                wordWidth=pos>wordStart?measureText(arg1, text.substring(wordStart, pos)):0;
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
                    // Right alignment shifts by all the free space, and centre by half rounded up.
                    // With rightEdge 200 and rowEnd 150 that is 50 or 25.
                    int shift=rightEdge-rowEnd;
                    if (align==2) shift=(shift+1)/2;

                    while(hAlignRun<nRun) {
                        // A run takes 6 shorts and a tag takes 1, told apart by sign.
                        if (lineData[hAlignRun]>=0) { lineData[hAlignRun+2]+=shift; hAlignRun+=6; continue; }
                        hAlignRun++;
                    }

                    for(; hAlignItem<nItems; hAlignItem+=4) itemData[hAlignItem+1]+=shift;

                    // After a right-aligned part, later text on the row must end left of it.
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
                    // Each run or image is centred in the row height. A 12-high run in a 20-high
                    // row moves down 4.
                    if (lineData[vAlignRun]>=0) { lineData[vAlignRun+3]+=(rowHeight-lineData[vAlignRun+5])/2; vAlignRun+=6; continue; }
                    vAlignRun++;
                }
                for(; vAlignItem<nItems; vAlignItem+=4) itemData[vAlignItem+2]+=(rowHeight-itemData[vAlignItem+3])/2;

                yPos+=rowHeight;
                rowHeight=lineStep;
                // Rows below the floated image get the full width back.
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
                levelLimits[nLimits++]=(short)yPos;
            }
        }

        // Extends the text height so a floated image at the end is fully included.
        while(yPos<=floatBottom) { yPos+=lineStep; levelLimits[nLimits++]=(short)yPos; }
        totalHeight=yPos;
        runCount=nRun; runDataLength=nItems; lineEnd=nLimits;
        // Drops trailing row limits while the rest of the text still fits in wrap, so the last
        // stop shows the end without blank space. With limits 0,20,40,60,80 and wrap 50, stops are
        // 0,20,40, and the view at 40 reaches 90.
        while (nLimits>1) {
            nLimits--;
            if (levelLimits[lineEnd-1]-levelLimits[nLimits-1]>wrap) { nLimits++; break; }
        }
        columnCount2=nLimits;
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
        setClipArea(left, clipTop, (240<clipEndX?240:clipEndX)-left, (bottom<clipEndY?bottom:clipEndY)-clipTop);

        while (i<runCount) {
            if (lineData[i]>=0) {
                int y;
                // Runs are in y order, so the first one below the view ends the loop.
                if ((y=lineData[i+3]-scrollY)>-lineData[i+5] && y<=viewMaxWidth) {
                    int start=lineData[i];
                    drawText(fontId, levelName.substring(start, start+lineData[i+1]), baseX+lineData[i+2], y+offsetY, 20);
                } else if (y>=0) {
                    break;
                }
                i+=6;
                continue;
            }
            int t;
            if ((t=-lineData[i]-1)<16383) fontId=(t==0?baseFont:getSpriteSize(t));
            else {
                t-=16383;
                // Tag 0 restores the colour in use on entry.
                graphics.setColor(t==0?color:((t==1)?0x000000:((t==2)?0x00CC00:((t==3)?0xCCCCCC:((t==4)?0:((t==5)?0:-1))))));
            }
            i++;
        }
        for(int n=0; n<runDataLength; n+=4) {
            int y;
            if ((y=itemData[n+2]-scrollY)>=-itemData[n+3] && y<viewMaxWidth) {
                int xBeg=baseX+itemData[n+1];
                int bitmap=itemData[n];
                int yBeg=y+offsetY;
                if (bitmap==1) {
                    // bar made of a left end, a repeated middle and a right end
                    drawTransformed(21, xBeg, yBeg, 20, 0);
                    xBeg += 20;
                    // The middle part fills what the two ends leave. If that is negative, the
                    // right end is pulled left over the left end.
                    int barWidth=(displayScale>>11)-20-19;
                    int overlap=0;
                    if (barWidth<0) { overlap=barWidth; barWidth=0; }
                    drawRepeated(22, xBeg, yBeg, barWidth);
                    drawTransformed(23, xBeg+(barWidth+overlap), yBeg, 20, 0);
                }
                else {
                    drawTransformed(getSoundId(bitmap), xBeg, yBeg, 20, 0);
                }
            } else if (y>=0) {
                break;
            }
        }

        // Restores the clip and colour changed while painting.
        setClipArea(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        graphics.setColor(color);
    }

    private static void drawScrollArea(final int fontId, final String text, final int x, final int y, final int width, final int height, final int scrollX, final int scrollY, final int flags, final boolean flag) {
        boolean teamo=true;
        // scrollX and scrollY are padding on each side, and layout runs with the remaining width
        // less 2.
        final int HeightFlipped = height - (scrollY<<1), WidthFlipped = width - (scrollX<<1);
        layoutText(-1, fontId, text, WidthFlipped-2, HeightFlipped, teamo, true);

        if ((charsPerLine = HeightFlipped / fontHeight(fontId))<1) charsPerLine=1;
        pageCount = 1;
        for (int i=1;i<lineEnd; i++) {
            if (levelLimits[i]-levelLimits[currentPage]>=viewMaxWidth) {
                currentPage = i-1;
                pageCount++;
            }
        }
        lastPage=columnCount2-1;
        areaX = x+scrollX; areaY = y+scrollY; areaW = width-(scrollX<<1); areaH = height-(scrollY<<1);
        cursorX= areaX; cursorY= areaY;
        int Hsh, extra;
        // Text shorter than the area is centred vertically.
        if ((Hsh=totalHeight)<areaH) { extra=areaH-Hsh; cursorY+=(extra>>1); }
        if (flags!=0) {
            // Flags 4 and 8 place the area vertically, only when the text fits on one page. Flags
            // 1 and 2 place it horizontally.
            if (pageCount==1) {
                extra=height-(scrollY<<1)-Hsh;
                if ((flags&4)!=0 && (flags&8)!=0) { areaY+=(extra>>1); areaH-=extra; }
                else if ((flags&4)!=0) { cursorY=areaY=areaY+areaH-Hsh; areaH=Hsh; }
                else if ((flags&8)!=0) { cursorY=areaY; areaH=Hsh; }
            }
            extra=width-(scrollX<<1)-maxRowWidth;
            if ((flags&1)!=0 && (flags&2)!=0) { areaX+=(extra>>1); areaW-=extra; }
            else if ((flags&1)!=0) { areaX+=(extra>>1); areaW-=(extra>>1); }
            else if ((flags&2)!=0) { areaW-=(extra>>1); }
        }
        // Adds the padding back around the placed area.
        areaX-=scrollX; areaY-=scrollY; areaW+=(scrollX<<1); areaH+=(scrollY<<1);
        alignMode=fontId; currentPage=0;
        backupA=areaX; backupB=areaY; backupC=areaW; backupD=areaH;
        backupE=cursorX; backupF=cursorY;
    }

    private static boolean moveSelection(final int key) {
        // Backing up while between whole pixels with no timed scroll running snaps to the start of
        // the current page instead of leaving it.
        if (key==4 && (fineScroll&0x3FF)!=0 && !isTimeUp()) {
            startTimer(250, -(fineScroll-(levelLimits[currentPage]<<10)));
            return true;
        }
        // Returns false and stays put at the first or last page.
        if (key==2 && ++currentPage>lastPage) { currentPage=lastPage; return false; }
        if (key==4 && --currentPage<0) { currentPage=0; return false; }
        // levelLimits<<10 converts the page start to fineScroll units.
        startTimer(250, (levelLimits[currentPage]<<10) - fineScroll);
        return true;
    }

    /**
     * Blocks the calling thread in its own frame loop until dialogDone is set or gameThread is
     * cleared. It returns the edited text, which starts as editText or "".
     */
    private static String runDialog(final String text, final String editText, final int dialogX, final int dialogY, final int maxHeight) {
        titleText = text; lineHeight = 48; maxTextLength = 8;
        if (editText==null) collisionHit = ""; else collisionHit = editText;
        charCycle = 0;
        dialogOpen = true;
        dialogDone = false;
        lastCharIndex = -1;
        lastCharTime = frameTime;
        boolean oldInGame = inGameplay; inGameplay = false;
        clearKeyState();
        frameDone = true;
        frameCounter2 = 0;
        while (!dialogDone && gameThread!=null) {
            // Polls every 100 ms while busy and leaves as soon as gameThread is cleared.
            while(busy) {
                try { Thread.sleep(100L); } catch(Exception e){}
                if (gameThread==null) break;
            }

            if (currentTime-lastSaveTime>=3000L) { updateLights(); lastSaveTime=currentTime; }
            updateTimer();
            processKeys();
            if (gameThread==null) break;
            do {
                instance.requestRepaint();
                frameReady = false;
                try { Thread.yield(); } catch (Exception e) { }
            } while (!dirty3 || frameReady);
            frameDone = false;
        }
        dialogOpen = false;
        // Restores the gameplay flag that the dialog cleared.
        inGameplay = oldInGame;
        return collisionHit;
    }

    private static int indexOfChar(int dat, char w) {
        // The table at 39+(dat-3) gives start offsets, and the next entry ends each range.
        // Characters sit at 41+offset.
        for(int i=0; i<(glyphIndexTable[39+(dat+1-3)]-glyphIndexTable[39+(dat-3)]); i++)
            if (glyphIndexTable[41+(glyphIndexTable[39+(dat-3)]+i)]==w) {
                return i;
            }
        // A missing character gives 0, the same as the first one.
        return 0;
    }

    private static int nextRandom() {
        if (randomSource==null) randomSource = new Random();
        // Clearing the sign bit keeps the result non-negative.
        return randomSource.nextInt() & 0x7fffffff;
    }
}
