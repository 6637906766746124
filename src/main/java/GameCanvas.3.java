import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for a 240x320 display. A single paint draws whichever screen currentScreen
 * selects, plus the battle, dialog, ticker and fade overlays.
 */
public final class GameCanvas extends Canvas {
    public boolean ready;
    public static int counter = 0;
    public static int currentScreen2 = 0;
    public boolean busy2;
    public boolean dirty2;
    public boolean dirty;
    public short packedCell;
    /**
     * -1 until a row is chosen.
     */
    private int retireIndex = -1;
    private boolean confirmRetire = false;
    public boolean gameOver = false;
    private byte[][] attrGrid;
    private boolean dialogOpen2 = false;
    private boolean drawing = false;
    private byte animFrame2 = 0;
    /**
     * Slots 0-9 are unit spots, with 0-4 for the player side and 5-9 for the enemy side. 10 and 11
     * are the staging spots for each side.
     */
    public short[][] positions = new short[12][2];
    public char[][][] dialogText;
    public byte mode;
    public char[][] chatLines = new char[100][];
    public boolean actionEnabled;
    public char[][] classNames = new char[2][];
    public Hud hud;
    public int selectedIndex;
    public boolean running2 = true;
    public byte difficulty;
    private int animTick = 0;
    public boolean waiting;
    public boolean hitEnemySide;
    public char[] coordText;
    public byte blockIndex;
    public boolean hasKey;
    public int resultPower;
    public int expGained;
    public boolean rewardPopup;
    public int ageDays = 0;
    public boolean isSaving;
    public byte cardPhase = 0;
    public boolean switching;
    public boolean fadeOut;
    public short fadeAlpha2;
    public byte heroLevel;
    public Image[] images;
    public byte popupTick;
    public byte cooldown = -1;
    public char[][][] dialogBlocks;
    public int battleDelay = 0;
    public byte fontSize = 5;
    public short activeUnitTarget;
    public Image backgroundImage;
    public boolean refreshed;
    public boolean animating;
    /**
     * -2 marks an empty or fallen slot.
     */
    public short[] slotStates = new short[10];
    public short[][] unitStats;
    public boolean active;
    public byte activeUnit;
    public byte selectedUnit = -1;
    public byte chainCount;
    public int frameSkip = 0;
    public boolean battleEnded;
    public boolean dialogOpen3;
    public boolean busy3;
    public byte actingUnit;
    public byte targetUnit;
    public byte damageFrame;
    public short[] bonusValues = new short[5];
    public int rectOffset;
    public boolean canTalk = true;
    public boolean levelUpShown = false;
    private byte messageIndex = 0;
    public byte cursor;
    public byte enemyTier;
    public short[] dropQueue;
    public byte dropCount;
    public boolean autoPlay;
    public boolean flagB;
    public boolean flagC;
    public boolean ended;
    public byte alertLevel = -1;
    public char[][] dialogText2;
    public boolean inBattle = false;
    public boolean needsReload;
    public boolean hasWaitingEvent = true;
    public boolean exiting;
    public char[] messageText;
    public boolean detailsOpen;
    public Random random = new Random();
    public Connection audio = new Connection();
    public char[][] itemNames = new char[15][];
    public GraphicsWrapper currentLevel;
    public char[][] menuLabels;
    public char[][][] dataTable;
    public char[][][] dialog;
    public char[][][][] chapterScripts;
    /**
     * Pending ticker lines; the head is the one scrolling.
     */
    public char[][] chatQueue = new char[40][];
    /**
     * Ticker history, newest first, 40 entries.
     */
    public char[][] saveNames = new char[40][];
    public byte[][] chatColors = new byte[40][4];
    public byte[][] chatColors2 = new byte[40][4];
    public byte chatScrollIndex = -1;
    public String playerTitle;
    public short lastPowerup;
    public byte animFrame4;
    public byte cursorIndex;
    public byte cursorRow;
    public byte cursorCol;
    public byte dialogPage;
    public byte bonus;
    public byte bannerIndex;
    public byte nextMode;
    /**
     * 0-99 are actor animation counters; 100-119 are counters for the 20 doorTable rows.
     */
    public byte[] flagBits = new byte[120];
    /**
     * Indexed [slot][effect kind], holding {turns left, amount}. Row 2 is applied to damage and
     * row 3 to [5]; a row 8 turn count above 0 skips the unit's turn.
     */
    public short[][][] cellData = new short[10][12][2];
    public byte currentPage;
    public byte eventIndex;
    public short[] stats = new short[17];
    public int[] counters = new int[3];
    public byte[] flags = new byte[7];
    /**
     * 30 slots, paged 6 per page.
     */
    public short[][] goodsSlots = new short[30][14];
    /**
     * [0] is -100 for the end row. [1],[2] are the position, [3],[4] the drawn position, and bits
     * 13-15 of [5] are flags.
     */
    public short[][] actors = new short[100][6];
    public byte[][] entryFlags = new byte[100][3];
    public int extra;
    public byte[][] enemyPositions;
    public byte[][] mapObjects;
    public char[][] eventNames;
    public char[][][] eventLines;
    public short[][] chestTable;
    public byte nearbyIndex;
    public boolean nearExit;
    public boolean inSubMenu;
    public boolean awaitingSelect;
    /**
     * [0] is the id, or -1 to end the list. [1],[2] are the target, [3],[4] the position, and [5]
     * is the tier minus one.
     */
    public short[][] doorTable = new short[20][8];
    /**
     * The step per axis, either +16 or -16.
     */
    public byte[][] monsterDirs = new byte[20][2];
    public short[] activeCards;
    public int[] cameraPos;
    public int endTime;
    public byte lightLevel = 0;
    public byte fogLevel;
    public DataInputStream dataStream;
    public int buyPrice = 0;
    public byte chapterIndex;
    public char[][] ghostText;
    public boolean[] soundFlags = new boolean[3];
    public byte currentScreen;
    public char[][] creditText;
    public byte classIndex;
    public int elapsedTime;
    public int endTime2;
    public int lastTime;
    public boolean dirtyFlag;
    public byte[] keyBits = new byte[10];

    /**
     * paint both draws and advances state: frame counters, fades, battle resolution, drops and
     * network commands all change here. The order of blocks sets their layering, so later blocks
     * draw on top.
     */
    public final void paint(Graphics graphics) {
        try {
            // A new wrapper is built every call, around the Graphics passed to this paint.
            currentLevel = new GraphicsWrapper(graphics);
            graphics.setFont(Font.getFont(0, 0, 0));
            // While intro text is set, only its page and the skip buttons are drawn. Lines are 20
            // px apart at anchor 20 (TOP|LEFT).
            if (dialogText != null) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 255, 0);
                for (byte i = 0; i < dialogText[this.mode].length; i++) {
                    graphics.drawChars(dialogText[this.mode][i], 0, dialogText[this.mode][i].length, 17, 20 + 20 * i, 20);
                }
                hud.drawDualButtons(graphics, 10, 230, 290, "跳过", "跳过", 2);
                // The selected button is drawn 1 px lower and further right, in its pressed style.
                if (hud.selectedIndex == 2) {
                    hud.drawBeveledBox(graphics, 95, 283, 25, 15, 0, true);
                    hud.drawArrow(graphics, 105 + hud.leftArrowOffset, 287, 2);
                } else {
                    hud.drawBeveledBox(graphics, 94, 282, 25, 15, 0, false);
                    hud.drawArrow(graphics, 104 + hud.leftArrowOffset, 286, 2);
                }
                if (hud.selectedIndex == 3) {
                    hud.drawBeveledBox(graphics, 122, 283, 25, 15, 0, true);
                    hud.drawArrow(graphics, 133 + hud.rightArrowOffset, 287, 3);
                } else {
                    hud.drawBeveledBox(graphics, 121, 282, 25, 15, 0, false);
                    hud.drawArrow(graphics, 132 + hud.rightArrowOffset, 286, 3);
                }
                hud.tickOffsets();
                return;
            }
            // difficulty counts splash frames here. Counting from 0, the 11th call clears running2
            // and still returns.
            if (running2) {
                hud.drawSplash(graphics);
                if (++difficulty > 10) {
                    running2 = false;
                }
                return;
            }
            switch (currentScreen) {
                case -4:
                    {
                        // When the game is over, the board is shown instead and this frame stops.
                        if (gameOver && MainProg.display.getCurrent() != MainProg.board) {
                            MainProg.display.setCurrent(MainProg.board);
                            return;
                        }
                        int width = 0;
                        int height = 0;
                        hud.drawBackgroundTiles(graphics);
                        graphics.setColor(255, 255, 0);
                        graphics.drawString("请输入四字符内昵称如：", 37, 78, 0);
                        graphics.drawString("1. 1234", 57, 118, 0);
                        graphics.drawString("2. AaBb", 57, 148, 0);
                        graphics.drawString("3. 雄霸天下", 57, 178, 0);
                        graphics.drawString("4. ￥＋-×", 57, 208, 0);
                        hud.drawDualButtons(graphics, 30, 210, 290, "取消", "确定", 2);
                        break;
                    }
                case -1:
                    // fadeAlpha2 climbs by 1 per frame and holds at 255. It is placed in the alpha
                    // byte with the RGB part at zero.
                    if (++fadeAlpha2 > 254) {
                        fadeAlpha2--;
                    }
                    currentLevel.setColor(fadeAlpha2 << 24);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(255, 255, 0);
                    graphics.drawString("正在连接服务器", 120, 30, 17);
                    graphics.drawString("请稍候", 120, 60, 17);
                    break;
                case 0:
                    if (dialogOpen2) {
                        hud.drawBeveledBox(graphics, 37, 70, 164, 38, 0, false);
                        graphics.drawString("想要退出神役吗？", 47, 75, 0);
                        hud.drawDualButtons(graphics, 42, 196, 98, "返回", "退出", 2);
                        return;
                    }
                    // When either static flag equals 1, the main menu is replaced by the
                    // connecting screen.
                    if (counter != 1 && currentScreen2 != 1) {
                        hud.drawMainMenu(graphics, cursorIndex);
                        break;
                    }
                    setMode(-1);
                    return;
                case 1:
                    {
                        hud.drawTitledBox(graphics, currentLevel, 56, 40, 128, 208, "选择区域");
                        drawList(graphics, menuLabels, 74);
                        // A flashCounter of 0 means the highlight flash finished, so the choice is
                        // committed. Setting it to -1 makes the commit happen once.
                        if (hud.flashCounter == 0) {
                            currentPage = 0;
                            setMode(2);
                            hud.flashCounter = -1;
                            break;
                        }
                        int length;
                        if ((length = menuLabels.length) > 6) {
                            length = 6;
                        }
                        // The highlight y is 144 - 13*rows + 30*cursor, with rows capped at 6.
                        // Four rows with cursor 1 give 122.
                        int i = 94 - length * 13 + cursorIndex * 30 + 50;
                        hud.drawFlash(graphics, 60, i - 6, 120, 30);
                        break;
                    }
                case 2:
                    {
                        hud.drawTitledBox(graphics, currentLevel, 56, 40, 128, 208, "选择服务器");
                        drawList(graphics, dataTable[currentPage], 61);
                        if (hud.flashCounter == 0) {
                            // The chosen server's host comes from dialog, command 16 is sent, and
                            // the list is replaced by an empty 1x3 table.
                            audio.host = new String(dialog[currentPage][cursorIndex]);
                            encodeCommand((short) 16);
                            setMode(-1);
                            dataTable = new char[1][3][];
                            releaseImages(0);
                            hud.flashCounter = -1;
                            break;
                        }
                        int length;
                        if ((length = dataTable[currentPage].length) > 6) {
                            length = 6;
                        }
                        int i = 94 - length * 13 + cursorIndex * 30 + 50;
                        hud.drawFlash(graphics, 60, i - 6, 120, 30);
                        break;
                    }
                // Cases fall through on purpose: each group checks gameOver first, then all share
                // the map drawing below.
                case 5:
                    if (gameOver && MainProg.display.getCurrent() != MainProg.board) {
                        MainProg.display.setCurrent(MainProg.board);
                        return;
                    }
                case 6:
                case 13:
                case 14:
                case 15:
                case 20:
                case 30:
                case 44:
                    if (gameOver && MainProg.display.getCurrent() != MainProg.board) {
                        MainProg.display.setCurrent(MainProg.board);
                        return;
                    }
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 18:
                case 19:
                case 21:
                case 23:
                case 40:
                case 45:
                    if (!exiting && !inBattle) {
                        // After the flag is set, packedCell counts up to 301 frames and then
                        // clears it.
                        if (dirty && ++packedCell > 300) {
                            packedCell = 0;
                            dirty = false;
                        }
                        if (detailsOpen) {
                            drawMap(graphics, true);
                            return;
                        }
                        // The camera follows the player's drawn position [3],[4], raised 20 px.
                        cameraPos = setTarget(actors[0][3], actors[0][4] - 20);
                        drawMap(graphics, false);
                        if (mapObjects != null) {
                            int num = 1;
                            for (byte i = 0; i < mapObjects.length; i++) {
                                // Object positions are in 16 px tiles, so << 4 converts them to
                                // pixels. The visibility window reaches 5 px past the 240x320
                                // screen because sprites are anchored at the bottom centre (33).
                                if ((mapObjects[i][1] << 4) - cameraPos[0] > 0 && (mapObjects[i][1] << 4) - cameraPos[0] < 245
                                        && (mapObjects[i][2] << 4) - cameraPos[1] > 0 && (mapObjects[i][2] << 4) - cameraPos[1] < 325) {
                                    int cellX = mapObjects[i][1] << 4;
                                    int cellY = mapObjects[i][2] << 4;
                                    // num is cleared when any object is on screen. Because of
                                    // that, canTalk re-arms only after every object has left the
                                    // screen, so each approach triggers at most one script.
                                    num = 0;
                                    // In byte 0, bit 7 hides the sprite, bits 4-6 choose one of 8
                                    // images, and the low bits choose the marker frame. Bit 3
                                    // marks an object that triggers a script.
                                    if ((mapObjects[i][0] & 0x80) == 0) {
                                        graphics.drawImage(images[mapObjects[i][0] >> 4 & 7], (mapObjects[i][1] << 4) - cameraPos[0],
                                                (mapObjects[i][2] << 4) - cameraPos[1], 33);
                                    }
                                    if (cooldown == 0) {
                                        drawOutlinedText(graphics, ghostText[i], cellX - cameraPos[0], cellY - cameraPos[1] - 35, 0xffff00);
                                    }
                                    if ((mapObjects[i][0] & 7) < 2) {
                                        drawFrame(graphics, currentLevel, cellX - cameraPos[0], cellY - cameraPos[1] - 15, 4, 0, 0, 0);
                                    }
                                    if ((mapObjects[i][0] & 7) == 2) {
                                        drawFrame(graphics, currentLevel, cellX - cameraPos[0], cellY - cameraPos[1] - 15, 4, 0, 1, 0);
                                    }
                                    if ((mapObjects[i][0] & 0xf) == 6) {
                                        drawFrame(graphics, currentLevel, cellX - cameraPos[0], cellY - cameraPos[1] - 15, 4, 0, 2, 0);
                                    }
                                    if (Math.abs(cellX - actors[0][1]) < 40 && Math.abs(cellY - actors[0][2]) < 40
                                            && (mapObjects[i][0] & 8) == 8 && canTalk && alertLevel == -1) {
                                        // canTalk is cleared even when parseScript returns null.
                                        dataStream = parseScript(mapObjects[i]);
                                        if (dataStream != null) {
                                            selectLayer();
                                        }
                                        canTalk = false;
                                    }
                                }
                            }
                            if (num != 0) {
                                canTalk = true;
                            }
                        }
                        // actors ends at the first row whose [0] is -100. hasWaitingEvent is
                        // cleared whenever index 1 is reached, even if that row is the sentinel.
                        for (int i = 0; i < actors.length; i++) {
                            if (i > 0 || alertLevel > 0) {
                                hasWaitingEvent = false;
                            }
                            if (actors[i][0] == -100) {
                                break;
                            }
                            // This reload runs only on the first pass. If the player's tile is
                            // blocked or the last reported tile y is negative, the player is
                            // placed again.
                            if (needsReload) {
                                if (chestTable != null) {
                                    releaseImages(0);
                                } else {
                                    releaseImages(-1);
                                }
                                needsReload = false;
                                if (isBlocked(actors[0][1], actors[0][2]) || flags[4] < 0) {
                                    initPosition(actors[0], -1, -1);
                                }
                            }
                            // keep off-screen actors just outside the visible area
                            if (i > 0) {
                                if (actors[i][3] - cameraPos[0] < -40) {
                                    actors[i][3] = (short) (cameraPos[0] - 40);
                                }
                                if (actors[i][3] - cameraPos[0] > 250) {
                                    actors[i][3] = (short) (cameraPos[0] + 250);
                                }
                                if (actors[i][4] - cameraPos[1] < -40) {
                                    actors[i][4] = (short) (cameraPos[1] - 40);
                                }
                                if (actors[i][4] - cameraPos[1] > 330) {
                                    actors[i][4] = (short) (cameraPos[1] + 330);
                                }
                            }
                            char[] name = null;
                            if (cooldown == 0) {
                                name = dataTable[4][i];
                            }
                            if (cooldown == 1) {
                                name = chatLines[i];
                            }
                            // A true return means the animation cycle ended, so the per-actor
                            // frame counter restarts. entryFlags[i] packs three bytes into a
                            // 24-bit colour, and bit 15 of actors[i][5] goes in as a separate
                            // argument.
                            if (updateActor(graphics, currentLevel, actors[i], name, flagBits[i], (byte) 6, actors[i][5] >> 15 & 1, actors[i][5],
                                    (byte) 0, (byte) 0, (entryFlags[i][0] << 16) + (entryFlags[i][1] << 8) + (entryFlags[i][2] & 0xff))) {
                                flagBits[i] = 0;
                            } else {
                                flagBits[i]++;
                            }
                            // Bits 14 and 13 of actors[i][5] draw a clipped region of
                            // backgroundImage over the actor. The clip is restored to the full
                            // screen because later drawing assumes it.
                            if ((actors[i][5] & 0x4000) == 16384) {
                                graphics.setClip(actors[i][3] - cameraPos[0] - 11, actors[i][4] - cameraPos[1] - 14, 15, 13);
                                graphics.drawImage(backgroundImage, actors[i][3] - cameraPos[0] - 11, actors[i][4] - cameraPos[1] - 14, 20);
                                graphics.setClip(0, 0, 240, 320);
                            }
                            if ((actors[i][5] & 0x2000) == 8192) {
                                graphics.setClip(actors[i][3] - cameraPos[0] - 21, actors[i][4] - cameraPos[1] - 13, 40, 14);
                                graphics.drawImage(backgroundImage, actors[i][3] - cameraPos[0] - 36, actors[i][4] - cameraPos[1] - 13, 20);
                                graphics.setClip(0, 0, 240, 320);
                            }
                        }
                        if (levelUpShown && !fadeOut && !rewardPopup && bannerIndex == 0) {
                            // The level-up animation plays three full cycles: messageIndex goes 0,
                            // 1, 2 before it clears.
                            if (drawFrame(graphics, currentLevel, actors[0][3] - cameraPos[0], actors[0][4] - cameraPos[1], 5, 0, 0, cardPhase)) {
                                if (messageIndex++ >= 2) {
                                    levelUpShown = false;
                                    messageIndex = 0;
                                }
                                cardPhase = 0;
                            } else {
                                cardPhase++;
                            }
                        }
                        if (chestTable != null) {
                            hasWaitingEvent = true;
                            // doorTable rows are monsters until a row with id -1 or the 20th row.
                            // Their animation counters live in flagBits 100-119.
                            for (int i = 0; i < doorTable.length && doorTable[i][0] != -1; i++) {
                                char[] name = null;
                                if (cooldown == 0) {
                                    name = eventNames[doorTable[i][0]];
                                }
                                if (updateActor(graphics, currentLevel, doorTable[i], name, flagBits[100 + i], (byte) 3, 2, 0, monsterDirs[i][0],
                                        monsterDirs[i][1], 16777215)) {
                                    flagBits[100 + i] = 0;
                                } else {
                                    flagBits[100 + i]++;
                                }
                                // An encounter starts when a monster is within 16 px of the
                                // player's position and no dialog, menu, action or online state
                                // blocks it. The break allows at most one encounter per frame.
                                if (dialog == null && !ended && !actionEnabled && alertLevel <= 0 && Math.abs(doorTable[i][3] - actors[0][1]) <= 16
                                        && Math.abs(doorTable[i][4] - actors[0][2]) <= 16 && !autoPlay && !inSubMenu) {
                                    eventIndex = (byte) doorTable[i][0];
                                    enemyTier = (byte) (doorTable[i][5] + 1);
                                    tryStartLevel();
                                    break;
                                }
                            }
                            // pick new random wander targets; monsters near the player head for the player
                            if (++lightLevel > 20) {
                                for (int i = 0; i < 20; i++) {
                                    short s = (short) Math.abs(random.nextInt() % 1024);
                                    int axis = Math.abs(random.nextInt() % 2);
                                    if (s > doorTable[i][axis + 1]) {
                                        monsterDirs[i][axis] = 16;
                                    } else {
                                        monsterDirs[i][axis] = -16;
                                    }
                                    doorTable[i][axis + 1] = s;
                                    if (Math.abs(doorTable[i][3] - actors[0][1]) <= 64 && Math.abs(doorTable[i][4] - actors[0][2]) <= 64) {
                                        doorTable[i][1] = actors[0][1];
                                        doorTable[i][2] = actors[0][2];
                                    } else {
                                        doorTable[i][2] = doorTable[i][4];
                                        doorTable[i][1] = doorTable[i][3];
                                    }
                                }
                                lightLevel = 0;
                            }
                        }
                        // The second drawMap pass comes after the sprites, so it covers them.
                        drawMap(graphics, true);
                        if (cooldown == 0) {
                            // Age is split into 365-day years. For example, 800 days shows "2 岁 70
                            // 天".
                            drawOutlinedText(graphics,
                                    new String(new StringBuffer().append("").append(ageDays / 365).append(" 岁 ")
                                    .append(ageDays % 365).append(" 天").toString()).toCharArray(), 55, 37, 0xffff00);
                        }
                        hud.drawStatusBar(graphics);
                        if (activeCards != null) {
                            hud.drawTabPanel(graphics, 5);
                            graphics.setColor(0);
                            // The page shown is cursorCol / 6, so cursorCol 13 shows 2.
                            graphics.drawString(new StringBuffer().append("").append(cursorCol / 6).toString(), 147, 58, 0);
                            drawList(graphics, dataTable[14], 81);
                        }
                        if (currentScreen == 13) {
                            hud.drawTabPanel(graphics, 4);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.drawString(new StringBuffer().append("").append(cursorCol / 6).toString(), 147, 58, 0);
                            drawList(graphics, dataTable[2], 81);
                        } else {
                            // The settings screen returns early. Dialogs, popups, player movement
                            // and the tile report do not run while it is shown.
                            if (currentScreen == 15) {
                                int i = 0;
                                hud.drawSettings(graphics);
                                drawList(graphics, dataTable[16], 80);
                                hud.drawNumber(graphics, fontSize, 139, 86, 0, 1);
                                graphics.setColor(0x66CC);
                                for (byte b1 = 0; b1 < 2; b1++) {
                                    if (soundFlags[b1]) {
                                        // Sound flags 0 and 1 are drawn at y 112 and 142.
                                        graphics.drawString("开", 139, 57 + (b1 + 1) * 30 + 25, 20);
                                    } else {
                                        graphics.drawString("关", 139, 57 + (b1 + 1) * 30 + 25, 20);
                                    }
                                }
                                return;
                            }
                            // Tile coordinates are pixel positions divided by 16. coordText is
                            // drawn twice in black at offsets and then in yellow, to give an
                            // outline.
                            if (cooldown == 1) {
                                drawOutlinedText(graphics,
                                        new String(new StringBuffer().append("x:").append(actors[0][1] >> 4).append(" y:")
                                        .append(actors[0][2] >> 4).toString()).toCharArray(), 135, 36, 0xffff00);
                                if (coordText != null) {
                                    graphics.setColor(0);
                                    graphics.drawChars(coordText, 0, coordText.length, 3, 21, 0);
                                    graphics.drawChars(coordText, 0, coordText.length, 4, 20, 0);
                                    graphics.setColor(0xFFFF00);
                                    graphics.drawChars(coordText, 0, coordText.length, 3, 20, 0);
                                }
                            }
                            if (messageText != null) {
                                hud.drawBeveledBox(graphics, 0, 0, 240, 25, 0, false);
                                graphics.setColor(0);
                                graphics.drawChars(messageText, 0, messageText.length, 5, 5, 20);
                                hud.drawDualButtons(graphics, 25, 215, 266, "拒绝", "接受", 2);
                            }
                            if (drawing) {
                                drawBubble(graphics, 26, 105, 188, 110, actors[0][3] - cameraPos[0] - 20, actors[0][4] - cameraPos[1] - 43, 40,
                                        52, 10);
                            }
                            if (inSubMenu) {
                                if (!awaitingSelect) {
                                    hud.drawListMenu(graphics, 0, cursorIndex, menuLabels);
                                    if (hud.flashCounter == 0) {
                                        confirmSelection();
                                    }
                                } else {
                                    // Submenu 7 reads dataTable[6]; any other index n reads
                                    // dataTable[n + 4], so 1 reads 5 and 3 reads 7.
                                    if (selectedIndex == 7) {
                                        hud.drawListMenu(graphics, selectedIndex, cursorIndex, dataTable[selectedIndex - 1]);
                                    } else {
                                        hud.drawListMenu(graphics, selectedIndex, cursorIndex, dataTable[5 + selectedIndex - 1]);
                                    }
                                    if (hud.flashCounter == 0) {
                                        handleMenuAction();
                                    }
                                }
                            }
                            // This early return also skips stepPlayer and the position report, so
                            // the player stands still while the exit prompt is open.
                            if (dialogOpen2) {
                                hud.drawBeveledBox(graphics, 37, 70, 164, 38, 0, false);
                                graphics.drawString("想要退出神役吗？", 47, 75, 0);
                                hud.drawDualButtons(graphics, 42, 196, 98, "返回", "退出", 2);
                                return;
                            }
                            byte b1 = 0;
                            // An exit prompt appears when the player is within 25 px of an exit
                            // tile. With an empty array, nearExit keeps its previous value.
                            while (b1 < enemyPositions.length) {
                                if (Math.abs(actors[0][1] - enemyPositions[b1][1] * 16) >= 25
                                        || Math.abs(actors[0][2] - enemyPositions[b1][2] * 16) >= 25) {
                                    nearExit = false;
                                    b1++;
                                    continue;
                                }
                                drawTitle(graphics, 1);
                                hud.drawDualButtons(graphics, 69, 171, 80, "不想", "离开", 0);
                                nearbyIndex = b1;
                                nearExit = true;
                                break;
                            }
                            stepPlayer((int) bonus);
                            // report the player's tile position when it changes
                            if (!nearExit && alertLevel <= 0 && ++fogLevel >= 6) {
                                if (flags[3] != actors[0][1] >> 4 || flags[4] != actors[0][2] >> 4) {
                                    flags[3] = (byte) (actors[0][1] >> 4);
                                    flags[4] = (byte) (actors[0][2] >> 4);
                                    encodeCommand((short) 19);
                                }
                                fogLevel = 0;
                            }
                            if (dialog != null) {
                                hud.drawBeveledBox(graphics, 40, 50, 160, 95, 0, false);
                                if (dialogPage < dialog.length - 1) {
                                    if (hud.selectedIndex == 8) {
                                        hud.drawBeveledBox(graphics, 187, 132, 16, 16, 0, true);
                                    } else {
                                        hud.drawBeveledBox(graphics, 186, 131, 16, 16, 0, false);
                                    }
                                    if (hud.selectedIndex == 8) {
                                        hud.drawArrow(graphics, 192, 138 + animTick - 2, 1);
                                    } else {
                                        hud.drawArrow(graphics, 191, 137 + animTick - 2, 1);
                                    }
                                } else if (hud.selectedIndex == 8) {
                                    hud.drawCloseIcon(graphics, 185, 130, 20, 20, true);
                                } else {
                                    hud.drawCloseIcon(graphics, 184, 129, 20, 20, false);
                                }
                                // animTick cycles 0..4, moving the arrow from -2 to +2 px.
                                if (animTick++ == 4) {
                                    animTick = 0;
                                }
                                graphics.setColor(0, 0, 0);
                                // reveal the page one character per frame, 8 characters per line
                                if (heroLevel < dialog[dialogPage].length * dialog[dialogPage][0].length - 1) {
                                    heroLevel++;
                                } else {
                                    heroLevel = 100;
                                }
                                if (heroLevel < 100) {
                                    for (byte b2 = 0; b2 < heroLevel / 8; b2++) {
                                        graphics.drawChars(dialog[dialogPage][b2], 0, 8, 50, 60 + b2 * 25, 20);
                                    }
                                    // The partial line shows heroLevel % 8 characters. For
                                    // example, 19 gives two full lines plus 3 characters of the
                                    // third.
                                    graphics.drawChars(dialog[dialogPage][heroLevel / 8], 0, heroLevel % 8, 50, 60 + heroLevel / 8 * 25, 20);
                                } else {
                                    // A finished page always draws 3 rows of 8 characters, so
                                    // every page needs at least that much text.
                                    for (byte b2 = 0; b2 < 3; b2++) {
                                        graphics.drawChars(dialog[dialogPage][b2], 0, 8, 50, 60 + b2 * 25, 20);
                                    }
                                }
                                // Confirm buttons show only for chapters after the first and
                                // before the last.
                                if (chapterScripts != null && chapterIndex != 0 && chapterIndex < chapterScripts.length - 1) {
                                    hud.drawDualButtons(graphics, 25, 215, 266, "取消", "确定", 2);
                                }
                            }
                            if (currentScreen == 6) {
                                paintStats(graphics, currentLevel);
                            }
                            if (currentScreen == 20) {
                                drawChatRecord(graphics, currentLevel, saveNames, (char[][]) null);
                            }
                            if (currentScreen == 23) {
                                drawChatRecord(graphics, currentLevel, (char[][]) null, itemNames);
                            }
                            if (currentScreen == 40) {
                                paintScreen(graphics, currentLevel);
                                // Goods are paged 6 per page across 30 slots, and attrGrid is
                                // indexed [page][row]. Page 2, row 3 is slot 15.
                                byte b2 = (byte) (animFrame4 * 6 + cursorIndex);
                                if (goodsSlots[b2][0] != 0) {
                                    if (goodsSlots[b2][11] == 0 && (goodsSlots[b2][0] >> 13 & 7) >= 1) {
                                        int i = 0;
                                        for (int i1 = 0; i1 < 30; i1++) {
                                            if (attrGrid[i1 / 6][i1 % 6] == 1) {
                                                i = 1;
                                                break;
                                            }
                                        }
                                        if (i != 0) {
                                            hud.drawDualButtons(graphics, 42, 202, 238, "出摊", "选货", 2);
                                        } else {
                                            hud.drawDualButtons(graphics, 42, 202, 238, "返回", "选货", 2);
                                        }
                                    } else if (!flagC && !flagB) {
                                        hud.drawDualButtons(graphics, 42, 202, 238, "出摊", "选货", 1);
                                        // Drawing this state marks the slot in attrGrid, and that
                                        // mark enables the "出摊" button later.
                                        attrGrid[animFrame4][cursorIndex] = 1;
                                    } else {
                                        hud.drawDualButtons(graphics, 42, 202, 238, "取消", "确定", 2);
                                    }
                                } else {
                                    hud.drawDualButtons(graphics, 42, 202, 238, "出摊", "选货", 1);
                                }
                                graphics.setColor(255, 255, 255);
                                if (flagC || flagB) {
                                    new String(creditText[11]);
                                    int i = goodsSlots[animFrame4 * 6 + cursorIndex][11];
                                    int i1 = 0;
                                    if (flagB) {
                                        new String(creditText[9]);
                                        i = buyPrice;
                                    }
                                    hud.drawBeveledBox(graphics, 29, 110, 186, 38, 0, false);
                                    graphics.setColor(0x66CC);
                                    if (flagB) {
                                        graphics.drawString("价格", 42, 120, 0);
                                    } else {
                                        graphics.drawString("数量", 42, 120, 0);
                                    }
                                    graphics.setColor(0xFFFFFF);
                                    hud.drawNumber(graphics, i, 102, 123, 0, 1);
                                    hud.drawSideTabs(graphics);
                                }
                            }
                            if (currentScreen == 44) {
                                int i = 0;
                                hud.drawTabPanel(graphics, 1);
                                graphics.setColor(0);
                                // classIndex is 1-based; 0 draws no class name.
                                if (classIndex > 0) {
                                    graphics.drawString(new String(classNames[classIndex - 1]), 91, 74, 20);
                                }
                                graphics.setColor(0x66CC);
                                graphics.drawString("归属", 57, 74, 0);
                                graphics.drawString("职业", 57, 96, 0);
                                graphics.drawString("封号", 57, 118, 0);
                                graphics.drawString("战绩", 57, 140, 0);
                                graphics.drawString("胜", 182, 140, 0);
                                graphics.drawString("负", 182, 162, 0);
                                graphics.drawString("荣誉", 57, 184, 0);
                                graphics.drawString("罪恶", 57, 206, 0);
                                graphics.drawString("经验", 57, 228, 0);
                                graphics.setColor(0, 51, 102);
                                graphics.fillRect(96, 231, 102, 8);
                                graphics.setColor(0, 169, 255);
                                // The experience bar width is
                                // 100*(counters[0]-endTime)/(extra-endTime) px, so extra must
                                // differ from endTime. With 200, 400 and 300 it is 50 px.
                                graphics.fillRect(97, 232, 100 * (counters[0] - endTime) / (extra - endTime), 6);
                                graphics.setColor(0);
                                graphics.drawRect(96, 231, 102, 8);
                                graphics.setColor(0);
                                graphics.drawString(new String(dialogText2[0]), 96, 96, 0);
                                hud.drawNumber(graphics, endTime2, 177, 144, 1, 1);
                                hud.drawNumber(graphics, lastTime, 177, 166, 1, 1);
                                hud.drawNumber(graphics, elapsedTime, 96, 188, 0, 1);
                                hud.drawNumber(graphics, stats[5], 96, 210, 0, 1);
                            }
                            if ((currentScreen == 19 || currentScreen == 10) && !inBattle) {
                                paintScreen(graphics, currentLevel);
                            }
                            if (currentScreen == 45 || currentScreen == 7 || currentScreen == 12 || currentScreen == 18 || currentScreen == 9
                                    || currentScreen == 21 || currentScreen == 11) {
                                paintScreen(graphics, currentLevel);
                            }
                            if (rewardPopup) {
                                // The popup rises 8 px per frame for 21 frames and then clears
                                // itself.
                                hud.drawBeveledBox(graphics, 5, 80 - popupTick * 8, 120, 25, 0, false);
                                graphics.setColor(0);
                                graphics.drawString(new StringBuffer().append("金钱+　").append(resultPower)
                                        .toString(), 9, 84 - popupTick * 8, 20);
                                hud.drawBeveledBox(graphics, 5, 105 - popupTick * 8, 120, 25, 0, false);
                                graphics.setColor(0);
                                graphics.drawString(new StringBuffer().append("经验+　").append(expGained)
                                        .toString(), 9, 109 - popupTick * 8, 20);
                                if (++popupTick > 20) {
                                    popupTick = 0;
                                    rewardPopup = false;
                                }
                            }
                            if (hasKey) {
                                hud.drawBeveledBox(graphics, 55, 77, 136, 150, 0, false);
                                graphics.setColor(0xCC0000);
                                graphics.drawString("选择表情", 60, 82, 0);
                                for (int i = 0; i < 3; i++) {
                                    for (int i1 = 0; i1 < 4; i1++) {
                                        // The emote grid has 3 rows of 4 using frames 6-17, spaced
                                        // 28 px apart. cursorIndex is the column and cursorRow the
                                        // row.
                                        drawFrame(graphics, currentLevel, 75 + i1 * 28, 70 + i * 28 + 55, 3, 0, i * 4 + i1 + 6, 0);
                                    }
                                }
                                hud.drawCornerMarks(graphics, 72 + cursorIndex * 28, 67 + cursorRow * 28 + 55, 18, 18);
                                hud.drawDualButtons(graphics, 60, 186, 217, "返回", "确定", 2);
                            }
                        }
                    }
                    break;
                case 41:
                    drawMenuNames(graphics, currentLevel);
                    // retireIndex must be set to a valid row before confirmRetire is set, because
                    // it starts at -1.
                    if (confirmRetire) {
                        hud.drawDualButtons(graphics, 30, 210, 290, "取消", "确定", 2);
                        graphics.setColor(255, 255, 0);
                        graphics.setClip(0, 0, 240, 320);
                        hud.drawBeveledBox(graphics, 18, 123, 204, 43, 0, false);
                        graphics.drawString(new StringBuffer().append(new String(dataTable[0][retireIndex]))
                                .append("将告老还乡。").toString(), 120, 136, 17);
                        break;
                    }
                    hud.drawDualButtons(graphics, 30, 210, 290, "取消", "确定", 0);
                    break;
                case 42:
                    if (gameOver && MainProg.display.getCurrent() != MainProg.board) {
                        MainProg.display.setCurrent(MainProg.board);
                        return;
                    }
                    drawInfoPanel(graphics, currentLevel);
                    break;
                default:
                    break;
            }
            if (inBattle && (currentScreen == 8 || currentScreen == 10 || currentScreen == 18)) {
                hud.drawBottomBar(graphics);
                if (dialogOpen3) {
                    hud.drawDualButtons(graphics, 10, 230, 290, "取消", "确定", 2);
                }
                graphics.setColor(0);
                graphics.drawString(new String(dataTable[4][0], 0, dataTable[4][0].length), 10, 8, 20);
                if (battleDelay > 0) {
                    battleDelay--;
                }
                if (currentScreen == 8) {
                    drawMap(graphics, false);
                }
                for (int i = 0; i < 10; i++) {
                    if (slotStates[i] != -2) {
                        int i1 = 2;
                        int i2 = 1;
                        // Frame set 2 is used only for enemy slots in state 2 outside auto play;
                        // otherwise bit 15 of the state picks the set.
                        if (slotStates[i] != 2 || autoPlay || i < 5) {
                            i1 = slotStates[i] >> 15 & 1;
                        }
                        if (i >= 5) {
                            i2 = 0;
                        }
                        // While an action plays, only units other than the target stay at their
                        // home spots, and only when actingUnit is above 9.
                        if (!this.active || this.active && actingUnit > 9 && i != targetUnit) {
                            drawFrame(graphics, currentLevel, positions[i][0], positions[i][1], i1, slotStates[i], i2, 0);
                        }
                        // The unit being acted on, or the acting unit and its target during damage
                        // numbers, is drawn at staging spot 10 (player side) or 11 (enemy side).
                        if (this.active && i == unitStats[this.activeUnit][1] || busy3 && this.active && (i == actingUnit || i == targetUnit)) {
                            int i3 = 11;
                            if (i < 5) {
                                i3 = 10;
                            }
                            drawFrame(graphics, currentLevel, positions[i3][0], positions[i3][1], i1, slotStates[i], i2, 0);
                        }
                        if (i == selectedUnit && autoPlay) {
                            drawOutlinedText(graphics, dataTable[4][0], positions[i][0], positions[i][1] - 35, 16777215);
                        }
                    }
                }
                if (hud.selectedIndex == 4) {
                    hud.drawBeveledBox(graphics, 7, 37, 22, 60, 0, true);
                    drawFrame(graphics, currentLevel, 10, 39, 4, 0, 0, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("攻", 10, 58, 0);
                    graphics.drawString("击", 10, 78, 0);
                } else {
                    hud.drawBeveledBox(graphics, 6, 36, 22, 60, 0, false);
                    drawFrame(graphics, currentLevel, 9, 38, 4, 0, 0, 0);
                    if (cursorIndex == 0) {
                        graphics.setColor(0x66CC);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString("攻", 9, 57, 0);
                    graphics.drawString("击", 9, 77, 0);
                }
                if (hud.selectedIndex == 5) {
                    hud.drawBeveledBox(graphics, 213, 37, 22, 60, 0, true);
                    drawFrame(graphics, currentLevel, 216, 39, 4, 0, 1, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("道", 216, 58, 0);
                    graphics.drawString("具", 216, 78, 0);
                } else {
                    hud.drawBeveledBox(graphics, 212, 36, 22, 60, 0, false);
                    drawFrame(graphics, currentLevel, 215, 38, 4, 0, 1, 0);
                    if (cursorIndex == 1) {
                        graphics.setColor(0x66CC);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString("道", 215, 57, 0);
                    graphics.drawString("具", 215, 77, 0);
                }
                if (hud.selectedIndex == 6) {
                    hud.drawBeveledBox(graphics, 7, 105, 22, 60, 0, true);
                    drawFrame(graphics, currentLevel, 10, 107, 4, 0, 2, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("魔", 10, 126, 0);
                    graphics.drawString("法", 10, 146, 0);
                } else {
                    hud.drawBeveledBox(graphics, 6, 104, 22, 60, 0, false);
                    drawFrame(graphics, currentLevel, 9, 106, 4, 0, 2, 0);
                    if (cursorIndex == 2) {
                        graphics.setColor(0x66CC);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString("魔", 9, 125, 0);
                    graphics.drawString("法", 9, 145, 0);
                }
                if (hud.selectedIndex == 7) {
                    hud.drawBeveledBox(graphics, 213, 105, 22, 60, 0, true);
                    drawFrame(graphics, currentLevel, 216, 107, 4, 0, 3, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("逃", 216, 126, 0);
                    graphics.drawString("跑", 216, 146, 0);
                } else {
                    hud.drawBeveledBox(graphics, 212, 104, 22, 60, 0, false);
                    drawFrame(graphics, currentLevel, 215, 106, 4, 0, 3, 0);
                    if (cursorIndex == 3) {
                        graphics.setColor(0x66CC);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString("逃", 215, 125, 0);
                    graphics.drawString("跑", 215, 145, 0);
                }
                if (dialogOpen3) {
                    graphics.setColor(255, 255 - frameSkip * 50, 0);
                    if (++frameSkip > 5) {
                        frameSkip = 0;
                    }
                    graphics.drawRect(positions[cursor][0] - 12 + frameSkip * 2, positions[cursor][1] - rectOffset - 7 + frameSkip * 2 - 20,
                            24 - frameSkip * 4, 25 - frameSkip * 4);
                }
                // end-of-round effects: poison damage and paralysis
                if (dirtyFlag && !busy3) {
                    if (++frameSkip > 10) {
                        frameSkip = 0;
                        dirtyFlag = false;
                        if (cellData[0][8][0] > 0) {
                            endTurn((byte) -1);
                            return;
                        }
                        battleEnded = true;
                        return;
                    }
                    for (int i = 0; i < 10; i++) {
                        if (cellData[i][2][1] > 0) {
                            drawOutlinedText(graphics,
                                    new String(new StringBuffer().append("毒 -").append(cellData[i][2][1]).toString())
                                    .toCharArray(), positions[i][0], positions[i][1] - frameSkip * 10, 65280);
                        }
                        if (cellData[i][8][0] > 0) {
                            drawOutlinedText(graphics, new String("麻").toCharArray(), positions[i][0], positions[i][1] - frameSkip * 10 - 14,
                                    11842740);
                        }
                    }
                    return;
                }
                // An action is applied only once playSounds returns -1, and only while no damage
                // numbers are on screen. busy3 then blocks a second application until the numbers
                // finish.
                if (this.active && !busy3 && playSounds(graphics, currentLevel) == -1) {
                    activeUnitTarget = unitStats[this.activeUnit][1];
                    // Fields of the acting row: [0] is the slot, [1] the target (above 9 means a
                    // whole side), and [11] the amount in its low 15 bits. [10] bits 6-10 hold the
                    // effect kind, and [9] bits 11-15 hold the turn count. Kinds 0 and 1 deal
                    // damage through applyAttack; any other kind is stored as a status effect in
                    // cellData[slot][kind].
                    if ((unitStats[this.activeUnit][11] & 0x7fff) >= 0 && activeUnitTarget > -1) {
                        int i = (unitStats[this.activeUnit][10] & 0x7c0) >> 6;
                        bonusValues[0] = (short) (unitStats[this.activeUnit][11] & 0x7fff);
                        int i1 = 1;
                        if (i != 0 && i != 1) {
                            // status effect: applied to the target side, or to one unit
                            if ((unitStats[this.activeUnit][10] & 0x800) == 2048) {
                                i1 = -1;
                            }
                            if (activeUnitTarget > 9) {
                                for (int i2 = 0; i2 < 10; i2++) {
                                    int i3 = 0;
                                    if (unitStats[i2][0] != -1) {
                                        if (i1 == -1 && unitStats[i2][0] / 5 != unitStats[this.activeUnit][0] / 5) {
                                            i3 = 1;
                                        }
                                        if (i1 == 1 && unitStats[i2][0] / 5 == unitStats[this.activeUnit][0] / 5) {
                                            i3 = 1;
                                        }
                                        if (i3 != 0) {
                                            cellData[unitStats[i2][0]][i][0] = (short) (unitStats[this.activeUnit][9] >> 11);
                                            cellData[unitStats[i2][0]][i][1] = (short) (bonusValues[0] * i1);
                                            if (unitStats[i2][0] >= 5) {
                                                hitEnemySide = true;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A single-target status effect uses the target value directly as
                                // the slot index, while a single-target attack converts it through
                                // findSlotIndex.
                                cellData[unitStats[this.activeUnit][1]][i][0] = (short) (unitStats[this.activeUnit][9] >> 11);
                                cellData[unitStats[this.activeUnit][1]][i][1] = (short) (bonusValues[0] * i1);
                            }
                        } else if (activeUnitTarget > 9) {
                            // b1 counts the enemies hit so far and is passed to applyAttack.
                            // hitEnemySide decides which five slots show damage numbers.
                            byte b1 = 0;
                            for (int i2 = 0; i2 < 10; i2++) {
                                if (unitStats[i2][0] != -1 && unitStats[i2][0] / 5 != unitStats[this.activeUnit][0] / 5) {
                                    applyAttack(b1, i, i2);
                                    if (i2 >= 5 || alertLevel >= 0) {
                                        hitEnemySide = true;
                                    }
                                    b1++;
                                }
                            }
                        } else {
                            applyAttack(0, i, findSlotIndex(activeUnitTarget));
                        }
                    }
                    // activeUnit walks the 10 turn-order rows and stops at 9.
                    if (this.activeUnit <= 8) {
                        this.activeUnit++;
                    }
                    busy3 = true;
                    this.active = false;
                }
                if (busy3) {
                    if (actingUnit < 5 && !isSaving) {
                        hud.drawNumber(graphics, Math.abs(bonusValues[0]), positions[10][0] - 10, positions[10][1] - 32 - damageFrame * 15, 0, 1);
                    }
                    if (actingUnit >= 5 && actingUnit < 10) {
                        hud.drawNumber(graphics, Math.abs(bonusValues[0]), positions[11][0] - 10, positions[11][1] - 32 - damageFrame * 15, 0, 1);
                    }
                    if (actingUnit > 9) {
                        int i = 0;
                        if (hitEnemySide) {
                            i = 5;
                        }
                        for (int i1 = i; i1 < i + 5; i1++) {
                            if (slotStates[i1] != -2) {
                                hud.drawNumber(graphics, Math.abs(bonusValues[i1 % 5]), positions[i1][0] - 10, positions[i1][1] - 32 - damageFrame * 15, 0,
                                        1);
                            }
                        }
                    }
                    // Damage numbers rise 15 px per frame for 7 frames (damageFrame 0..6) before
                    // the action is resolved.
                    if (++damageFrame > 6) {
                        busy3 = false;
                        damageFrame = 0;
                        hitEnemySide = false;
                        for (int i = 0; i < 10; i++) {
                            if (unitStats[i][11] == -2) {
                                slotStates[unitStats[i][0]] = -2;
                            }
                            // unitStats[i][3] accumulates damage taken and is floored at 0.
                            // Negative status amounts, which come from hostile effects, increase
                            // it. The unit falls once it exceeds [4]: with [4]=50, a value of 51
                            // removes it. Field [5] is handled the same way against cellData row
                            // 3.
                            if (unitStats[i][4] > 0) {
                                unitStats[i][3] -= cellData[unitStats[i][0]][2][1];
                                if (unitStats[i][3] < 0) {
                                    unitStats[i][3] = 0;
                                }
                                unitStats[i][5] -= cellData[unitStats[i][0]][3][1];
                                if (unitStats[i][5] < 0) {
                                    unitStats[i][5] = 0;
                                }
                                if (unitStats[i][3] > unitStats[i][4]) {
                                    // roll the monster's drops
                                    if (!autoPlay && slotStates[unitStats[i][0]] == 2) {
                                        for (byte b1 = 0; b1 < 3; b1++) {
                                            int roll;
                                            if ((roll = Math.abs(random.nextInt() % 65535))
                                                    < (chestTable[eventIndex][19 + b1 * 2] & 0xffff)) {
                                                dropQueue[dropCount] = chestTable[eventIndex][18 + b1 * 2];
                                                dropCount++;
                                            }
                                        }
                                    }
                                    slotStates[unitStats[i][0]] = -2;
                                }
                            }
                        }
                        // While the player's own unit lives, its damage and mana are mirrored into
                        // stats[8] and stats[9] for the top bars. Expired effects (turn count 0 or
                        // less) lose their amount here.
                        byte slot = findSlotIndex(selectedUnit);
                        if (slotStates[selectedUnit] != -2) {
                            stats[8] = unitStats[slot][3];
                            stats[9] = unitStats[slot][5];
                            for (int i = 0; i < 10; i++) {
                                for (byte b1 = 0; b1 < 14; b1++) {
                                    if (cellData[i][b1][0] <= 0) {
                                        cellData[i][b1][1] = 0;
                                    }
                                }
                            }
                        } else {
                            // Command 198 is sent at most once per loss, because animating stays
                            // set until other code clears it. Setting stats[8] to stats[14]-1
                            // leaves the top health bar nearly empty.
                            if ((alertLevel >= 0 || autoPlay) && !animating) {
                                encodeCommand((short) 198);
                                animating = true;
                            }
                            stats[8] = (short) (stats[14] - 1);
                            stats[9] = unitStats[slot][5];
                        }
                        byte b1 = 0;
                        byte b2 = 0;
                        for (int i = 0; i < 5; i++) {
                            if (slotStates[i] != -2) {
                                b1++;
                            }
                            if (slotStates[i + 5] != -2) {
                                b2++;
                            }
                        }
                        if (b1 != 0 && b2 != 0) {
                            for (int unit = this.activeUnit; unit < 10; unit++) {
                                // The round continues with the first unit from activeUnit onward
                                // whose slot is filled and alive, whose [9] is not -1, and whose
                                // cellData[unit][8] turn count is 0 or less. If no unit qualifies,
                                // the end-of-round effects start, unless a 198 command is already
                                // pending.
                                if (unitStats[unit][0] >= 0 && (unitStats[unit][0] < 0 || slotStates[unitStats[unit][0]] != -2)
                                        && unitStats[unit][9] != -1 && cellData[unit][8][0] <= 0) {
                                    nextTurn(unit);
                                    return;
                                }
                            }
                            if (!animating) {
                                dirtyFlag = true;
                            }
                            return;
                        }
                        // chainCount 1 means the player side (slots 0-4) was wiped, and 0 means
                        // the enemy side was. If both sides are empty the enemy check runs last,
                        // so the result counts as a win. The banner is only set in offline manual
                        // battles.
                        if (b1 == 0) {
                            chainCount = 1;
                            if (!autoPlay && alertLevel < 0) {
                                bannerIndex = 8;
                            }
                        }
                        if (b2 == 0) {
                            chainCount = 0;
                            if (!autoPlay && alertLevel < 0) {
                                bannerIndex = 12;
                            }
                        }
                        // Command 199 is sent in online or auto battles, and also after an offline
                        // win that queued drops.
                        if (autoPlay || alertLevel >= 0 || chainCount == 0 && dropCount > 0) {
                            cardPhase = 1;
                            dirtyFlag = false;
                            encodeCommand((short) 199);
                        }
                        // Offline win reward: each chestTable row field is scaled by enemyTier.
                        // For example, 30 with tier 2 gives 60. The encounter's script stream then
                        // runs once.
                        if (!autoPlay && alertLevel < 0 && chainCount == 0) {
                            addScore(chestTable[eventIndex][15] * enemyTier, chestTable[eventIndex][17] * enemyTier, chestTable[eventIndex][16] * enemyTier);
                            rewardPopup = true;
                            if (dataStream != null) {
                                readScript(dataStream);
                            }
                        }
                        if (chainCount == 1 && !autoPlay) {
                            decayStat();
                        }
                        if (alertLevel < 0 && !autoPlay) {
                            startBattle();
                        }
                        // The script stream is dropped after the battle, so it can never run for a
                        // second battle.
                        if (dataStream != null) {
                            dataStream = null;
                        }
                        return;
                    }
                }
                if (currentScreen == 8) {
                    drawMap(graphics, true);
                }
                // Black bands cover the top and bottom while an action plays. Enemy rows show a
                // line from eventLines when keyBits is below 5.
                if (this.active || busy3) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(32, 36, 176, 42);
                    graphics.fillRect(32, 204, 176, 42);
                    graphics.setColor(0);
                    if (!autoPlay && this.active) {
                        graphics.setColor(0);
                        if (this.activeUnit >= 5 && keyBits[this.activeUnit] < 5) {
                            graphics.drawString(new String(eventLines[eventIndex][keyBits[this.activeUnit]]), 120, 257, 17);
                        }
                        graphics.drawChars(eventNames[eventIndex], 0, eventNames[eventIndex].length, 125, 283, 20);
                    }
                }
                graphics.setColor(255, 0, 0);
                // Bars are skipped when the maximum is 0, which avoids dividing by it, or when the
                // scaled loss rounds to 0. With a maximum of 200 and stats[8]=50, the red bar is
                // 105 px.
                if (stats[14] > 0 && 43 * (stats[14] - stats[8]) / stats[14] > 0) {
                    graphics.fillRect(89, 7, 140 * (stats[14] - stats[8]) / stats[14], 8);
                }
                graphics.setColor(0, 0, 255);
                if (stats[15] > 0 && 43 * (stats[15] - stats[9]) / stats[15] > 0) {
                    graphics.fillRect(89, 18, 140 * (stats[15] - stats[9]) / stats[15], 8);
                }
                // small health/mana bars above the selected unit's teammates
                int i = selectedUnit / 5 * 5;
                for (int i1 = i; i1 < 5 + i; i1++) {
                    int i2 = positions[i1][0] - 8;
                    int i3 = positions[i1][1] - 40;
                    if (i1 != selectedUnit && slotStates[i1] != -2) {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(i2, i3, 16, 5);
                        graphics.setColor(226, 216, 255);
                        graphics.drawLine(i2 + 1, i3 + 1, i2 + 14, i3 + 1);
                        graphics.drawLine(i2 + 1, i3 + 3, i2 + 14, i3 + 3);
                        graphics.setColor(255, 0, 0);
                        byte slot;
                        if ((slot = findSlotIndex(currentPage)) != -1) {
                            if (unitStats[slot][4] >= unitStats[slot][3]) {
                                graphics.drawLine(i2 + 1, i3 + 1,
                                        i2 + 14 * (unitStats[slot][4] - unitStats[slot][3]) / unitStats[slot][4], i3 + 1);
                            }
                            graphics.setColor(0, 0, 255);
                            graphics.drawLine(i2 + 1, i3 + 3, i2 + 14 * (unitStats[slot][6] - unitStats[slot][5]) / unitStats[slot][6],
                                    i3 + 3);
                        }
                    }
                }
                if ((currentScreen == 10 || currentScreen == 18) && inBattle) {
                    paintScreen(graphics, currentLevel);
                }
            }
            if (dialogBlocks != null) {
                graphics.setClip(0, 0, 240, 320);
                hud.drawBeveledBox(graphics, 32, 50, 176, 208, 0, false);
                graphics.setColor(0, 0, 0);
                for (byte b1 = 0; b1 < dialogBlocks[blockIndex].length; b1++) {
                    // Block lines are centred at x 120 (anchor 17 is TOP|HCENTER), spaced 30 px
                    // apart from y 102.
                    graphics.drawChars(dialogBlocks[blockIndex][b1], 0, dialogBlocks[blockIndex][b1].length, 120, 52 + 30 * b1 + 50, 17);
                }
            }
            // battleDelay is the bar width in pixels and counts down once per battle frame.
            if (battleDelay > 0) {
                drawPanel(graphics, -1593835521, 69, 140, 102, 5);
                graphics.setColor(0, 0, 255);
                graphics.fillRect(70, 141, battleDelay, 3);
            }
            // bannerIndex is stored one higher than the title index, so 0 means no banner.
            if (bannerIndex != 0) {
                drawTitle(graphics, bannerIndex - 1);
            }
            try {
                // scrolling broadcast line; finished lines move into the chat history
                if (chatScrollIndex >= 0 && playerTitle != null && (currentScreen == 5 || currentScreen == 8) && !inSubMenu && !awaitingSelect && !this.active) {
                    int textY = 0;
                    // White messages (255,255,255) scroll in a gradient band at the bottom (y
                    // 300-319); every other colour scrolls at the top.
                    if ((chatColors[0][0] & 0xff) == 255 && (chatColors[0][1] & 0xff) == 255 && (chatColors[0][2] & 0xff) == 255) {
                        textY = 300;
                        for (int i1 = 0; i1 < 20; i1++) {
                            graphics.setColor(0, 25 + i1 * 5, 76 + i1 * 5);
                            graphics.drawLine(-2, 300 + i1, 244, 300 + i1);
                        }
                    } else {
                        for (int i1 = 20; i1 >= 0; i1--) {
                            graphics.setColor(0, 25 + i1 * 5, 76 + i1 * 5);
                            graphics.drawLine(-2, 20 - i1, 244, 20 - i1);
                        }
                    }
                    graphics.setColor(chatColors[0][0] & 0xff, chatColors[0][1] & 0xff, chatColors[0][2] & 0xff);
                    // The ticker moves 5 + 3*fontSize px per frame, which is 20 px at fontSize 5.
                    // It starts 20 px beyond the right edge.
                    graphics.drawString(playerTitle, 260 - lastPowerup * (5 + fontSize * 3), textY, 20);
                    // A colour byte [3] of 6 or more draws an icon frame just left of the text.
                    if (chatColors[0][3] >= 6) {
                        drawFrame(graphics, currentLevel, 260 - lastPowerup * (5 + fontSize * 3) - 18, textY + 3, 3, 0, chatColors[0][3], 0);
                    }
                    // Once the line has fully left the screen, it is copied into saveNames slot 0
                    // as a fresh array and the 40-entry history shifts down by one. The queue then
                    // shifts up, and the new head becomes playerTitle.
                    if (++lastPowerup * (5 + fontSize * 3) > playerTitle.length() * (5 + fontSize * 3) + 260) {
                        lastPowerup = 0;
                        chatScrollIndex--;
                        if (saveNames[0] != null) {
                            for (byte b1 = 39; b1 > 0; b1--) {
                                saveNames[b1] = saveNames[b1 - 1];
                                chatColors2[b1][0] = chatColors2[b1 - 1][0];
                                chatColors2[b1][1] = chatColors2[b1 - 1][1];
                                chatColors2[b1][2] = chatColors2[b1 - 1][2];
                                chatColors2[b1][3] = chatColors2[b1 - 1][3];
                            }
                            saveNames[0] = new char[chatQueue[0].length];
                            for (int i1 = 0; i1 < saveNames[0].length; i1++) {
                                saveNames[0][i1] = chatQueue[0][i1];
                            }
                            chatColors2[0][0] = chatColors[0][0];
                            chatColors2[0][1] = chatColors[0][1];
                            chatColors2[0][2] = chatColors[0][2];
                            chatColors2[0][3] = chatColors[0][3];
                        } else {
                            for (int i1 = 39; i1 > 1; i1--) {
                                if (saveNames[i1 - 1] != null) {
                                    saveNames[i1] = saveNames[i1 - 1];
                                    chatColors2[i1][0] = chatColors[i1 - 1][0];
                                    chatColors2[i1][1] = chatColors[i1 - 1][1];
                                    chatColors2[i1][2] = chatColors[i1 - 1][2];
                                    chatColors2[i1][3] = chatColors[i1 - 1][3];
                                }
                            }
                            saveNames[0] = new char[chatQueue[0].length];
                            for (int i1 = 0; i1 < saveNames[0].length; i1++) {
                                saveNames[0][i1] = chatQueue[0][i1];
                            }
                            chatColors2[0][0] = chatColors[0][0];
                            chatColors2[0][1] = chatColors[0][1];
                            chatColors2[0][2] = chatColors[0][2];
                            chatColors2[0][3] = chatColors[0][3];
                        }
                        for (byte b1 = 0; b1 < 39; b1++) {
                            chatQueue[b1] = chatQueue[b1 + 1];
                            chatColors[b1][0] = chatColors[b1 + 1][0];
                            chatColors[b1][1] = chatColors[b1 + 1][1];
                            chatColors[b1][2] = chatColors[b1 + 1][2];
                            chatColors[b1][3] = chatColors[b1 + 1][3];
                        }
                        chatQueue[39] = null;
                        if (chatQueue[0] != null) {
                            playerTitle = new String(chatQueue[0]);
                        }
                    }
                }
            } catch (Exception e1) {}
            // The fade-in drops by 45 per frame. From 255 it passes 210, 165, 120, 75 and 30, then
            // ends at 0 on the 6th frame.
            if (fadeOut) {
                if (fadeAlpha2 > 45) {
                    fadeAlpha2 -= 45;
                } else {
                    fadeOut = false;
                    fadeAlpha2 = 0;
                }
            }
            // fade to black, then switch to the queued mode and fade back in
            if (switching) {
                battleDelay = 0;
                if (fadeAlpha2 < 225) {
                    fadeAlpha2 += 30;
                } else {
                    setMode((int) nextMode);
                    // Screen 3 starts with cursor 1 when the first entry of dataTable[0] is empty.
                    if (currentScreen == 3 && dataTable[0][0] == null) {
                        cursorIndex = 1;
                    }
                    fadeAlpha2 = 255;
                    switching = false;
                    fadeOut = true;
                }
            }
            // The stall text grows every 4 frames. animFrame2 runs 0..24 and then wraps, and at 24
            // the text is empty for one frame. This counter is shared with the hunting text below.
            if ((actors[0][5] & 0x4000) == 16384) {
                hud.drawDualButtons(graphics, 25, 215, 266, "撤摊", "继续", 1);
                hud.drawBeveledBox(graphics, 75, 277, 40, 7, 0, false);
                hud.drawBeveledBox(graphics, 115, 266, 100, 26, 0, false);
                String s = "";
                switch (animFrame2 / 4) {
                    case 0:
                        s = "摆";
                        break;
                    case 1:
                        s = "摆摊";
                        break;
                    case 2:
                        s = "摆摊中 ";
                        break;
                    case 3:
                        s = "摆摊中 .";
                        break;
                    case 4:
                        s = "摆摊中 . .";
                        break;
                    case 5:
                        s = "摆摊中 . . .";
                        break;
                    default:
                        break;
                }
                graphics.setColor(10066329);
                graphics.drawString(s, 125, 270, 0);
                if (animFrame2++ / 4 >= 6) {
                    animFrame2 = 0;
                }
            }
            if ((actors[0][5] & 0x2000) == 8192) {
                hud.drawDualButtons(graphics, 25, 215, 266, "取消", "继续", 1);
                hud.drawBeveledBox(graphics, 75, 277, 40, 7, 0, false);
                hud.drawBeveledBox(graphics, 115, 266, 100, 26, 0, false);
                String s = "";
                switch (animFrame2 / 4) {
                    case 0:
                        s = "捕";
                        break;
                    case 1:
                        s = "捕猎";
                        break;
                    case 2:
                        s = "捕猎中";
                        break;
                    case 3:
                        s = "捕猎中 .";
                        break;
                    case 4:
                        s = "捕猎中 . .";
                        break;
                    case 5:
                        s = "捕猎中 . . .";
                        break;
                    default:
                        break;
                }
                graphics.setColor(10066329);
                graphics.drawString(s, 125, 270, 0);
                if (animFrame2++ / 4 >= 6) {
                    animFrame2 = 0;
                }
            }
            if (levelUpShown && !fadeOut && !rewardPopup && bannerIndex == 0 && currentScreen == 5) {
                hud.drawBeveledBox(graphics, 37, 70, 164, 28, 0, false);
                graphics.setColor(0xFF0000);
                graphics.drawString("恭喜您　升级啦！！！", 47, 75, 0);
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }
}
