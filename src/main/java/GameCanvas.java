import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas for a 240x320 display. A single paint draws whichever screen currentScreen
 * selects, plus the battle, dialog, ticker and fade overlays.
 *
 * Canvas for the slot-grid and stats screens, and for the card and equipment actions behind them;
 * currentScreen selects what each paint shows.
 *
 * Canvas that holds the game state in public fields. pointerReleased routes each tap by
 * currentScreen and by the overlay flags.
 */
public final class GameCanvas extends Canvas {
    public boolean awaitingSkillList;
    public static int loginPresses = 0;
    public static int registerPresses = 0;
    public boolean registering;
    public boolean connecting;
    public boolean huntLocked;
    public short huntLockFrames;
    /**
     * -1 until a row is chosen.
     */
    private int selectedIndex = -1;
    private boolean confirmRetire = false;
    private byte slotAction = 0;
    private byte armedSlot = 0;
    public boolean actionPending;
    private int menuIndex;
    private int armedTarget = -1;
    private int animTimer = 0;
    public boolean textInputRequested = false;
    private boolean awaitingBattleStart;
    private byte[][] attrGrid;
    private boolean quitPromptOpen = false;
    private boolean drawing = false;
    private byte animStep = 0;
    private boolean confirmDiscard = false;
    private boolean exitRequested = false;
    private byte itemIndex = 0;
    private byte statusTextFrame = 0;
    /**
     * Slots 0-9 are unit spots, with 0-4 for the player side and 5-9 for the enemy side. 10 and 11
     * are the staging spots for each side.
     */
    public short[][] positions = new short[12][2];
    public short[] effectAnchorX = {82, 166, 62, 186, 92, 156, 62, 186, 82, 166, 83, 165};
    public short[] effectAnchorY = {138, 138, 147, 147, 163, 163, 176, 176, 187, 187, 163, 163};
    public char[][][] pages;
    public byte pageIndex;
    public char[][] actorNames = new char[100][];
    public boolean hunting;
    public byte consecutiveMisses;
    public char[][] factionNames = new char[2][];
    public GameScreenRenderer hud;
    public byte[] submenuSizes = new byte[7];
    public int buttonFocus;
    public boolean showingSplash = true;
    public byte splashFrames;
    public int[] statValues;
    public PathFinder pathFinder = new PathFinder(64, 64, this);
    public short[] path;
    public int pathIndex;
    private int armedEmote = -1;
    private int cardPage = 0;
    private int animTick = 0;
    public boolean scriptFollows;
    public byte[] itemData = new byte[125];
    public boolean hitEnemySide;
    public short[] gemToInlay;
    public short[] inlayTarget;
    public byte extra2;
    public char[] mapName;
    public byte spawnRange;
    public byte blockIndex;
    public int commandCount;
    public int commandIndex;
    public int tradeValue;
    public boolean emoteGridOpen;
    public int moneyGained;
    public int expGained;
    public boolean rewardPopup;
    public int ageDays = 0;
    public int moneyDelta;
    public boolean fleeChosen;
    public byte cardPhase = 0;
    public boolean switching;
    public boolean fadeOut;
    public short fadeLevel;
    public byte revealProgress;
    public byte chosenEntry;
    public Image[] images;
    public short receivedValue;
    public byte popupTick;
    public int battleId = 0;
    public byte overlayMode = -1;
    public char[][][] dialogBlocks;
    public int loadProgress = 0;
    public byte fontSize = 5;
    public short activeUnitTarget;
    public Image activityIcons;
    public boolean hasSpawns;
    public boolean fallReported;
    public int score;
    public char[] pendingNote;
    public boolean exitOnDone;
    public boolean[] discovered = new boolean[127];
    /**
     * -2 marks an empty or fallen slot.
     */
    public short[] slotStates = new short[10];
    public short[][] unitStats;
    public boolean actionPlaying;
    public byte activeUnit;
    public short turnNumber;
    public byte selectedUnit = -1;
    public boolean skillUsePending;
    public boolean itemUsePending;
    public byte winningSide;
    public int battleAnimFrame = 0;
    public boolean battleMenuOpen;
    public boolean choosingTarget;
    public boolean showingDamage;
    public byte actionTarget;
    public byte actorSlot;
    public byte damageFrame;
    public short[] hitAmounts = new short[5];
    public int rectOffset;
    public boolean canTriggerScript = true;
    public boolean levelUpShown = false;
    private byte levelUpCycle = 0;
    public byte cursor;
    public byte enemyCount;
    public short[] dropQueue;
    public byte dropCount;
    public boolean autoPlay;
    public boolean enteringPrice;
    public boolean enteringQuantity;
    public int totalPrice;
    public boolean tradePending;
    public boolean stallOpen;
    public char[] selectedName;
    public byte teamRole = -1;
    public byte[] colors = new byte[4];
    public char[][] className;
    public boolean inBattle = false;
    public boolean dialogOpen;
    public boolean collisionEnabled = true;
    public boolean exiting;
    public char[] messageText;
    public byte[] collisionMask = null;
    public short bufferSize = 4096;
    public int viewWidth = 240;
    public int viewHeight = 320;
    private static int viewRows;
    private static int viewCols;
    public int pixelOffsetX;
    public int pixelOffsetY;
    public int latestTargetX;
    public int latestTargetY;
    public int tileScrollY;
    public int tileScrollX;
    public int prevTargetX;
    public int prevTargetY;
    public byte[] mapData;
    public byte[] savedMapData;
    public byte[] blockedTiles;
    public int[] scrollPixels = new int[2];
    public boolean minimapOpen;
    public Image[] tileImages = new Image[127];
    public byte[][][][] animFrames = new byte[6][][][];
    public MIDlet midlet;
    public Random random = new Random();
    public boolean firstRun = true;
    public ServerLink serverLink = new ServerLink();
    public byte dirtyBlocks = 0;
    public short reportedStateIndex = 0;
    public byte reportedStateByte = 0;
    public char[][] noteTexts = new char[15][];
    public short[] noteIds = new short[15];
    public Thread loopThread;
    public GraphicsWrapper graphicsWrapper;
    public Image itemIcons;
    public char[][] menuLabels;
    public char[][][] textTables;
    public char[][][] dialog;
    public char[][][][] chapterScripts;
    /**
     * Pending ticker lines; the head is the one scrolling.
     * Chat keeps up to 40 lines, with four colour bytes per line in chatColors.
     */
    public char[][] chatQueue = new char[40][];
    /**
     * Ticker history, newest first, 40 entries.
     */
    public char[][] chatHistory = new char[40][];
    public byte[][] chatColors = new byte[40][4];
    public byte[][] chatHistoryColors = new byte[40][4];
    public byte chatIndex = -1;
    public String tickerText;
    public short tickerStep;
    public byte slotPage;
    public byte cursorIndex;
    public byte cursorRow;
    public byte listTop;
    public byte dialogPage;
    public byte bonus;
    public byte banner;
    public byte direction;
    public byte nextScreen;
    /**
     * 0-99 are actor animation counters; 100-119 are counters for the 20 monsterSlots rows.
     */
    public byte[] animCounters = new byte[120];
    /**
     * Indexed [slot][effect kind], holding {turns left, amount}. Row 2 is applied to damage and
     * row 3 to [5]; a row 8 turn count above 0 skips the unit's turn.
     */
    public short[][][] statusEffects = new short[10][12][2];
    public byte currentPage;
    public byte[] sessionHeader = new byte[5];
    public int userId;
    public byte monsterKind;
    public short[] stats = new short[17];
    public int[] counters = new int[3];
    public byte[] attributes = new byte[7];
    public short[][] equipment = new short[6][11];
    /**
     * 30 slots, paged 6 per page.
     */
    public short[][] activeCards = new short[30][14];
    public byte cardCount;
    public short[][] savedCards;
    public char[][] savedCardNames;
    /**
     * 256 bytes at four 2-bit states each hold 1024 positions.
     */
    public byte[] packedTable = new byte[256];
    /**
     * [0] is -100 for the end row. [1],[2] are the position, [3],[4] the drawn position, and bits
     * 13-15 of [5] are flags.
     * Slot 0 is the player. Slots 1 to 99 hold other actors, with -100 in field 0 marking a free
     * slot. Fields 1 and 2 hold received coordinates times 16.
     */
    public short[][] actors = new short[100][6];
    public byte[][] actorNameColors = new byte[100][3];
    public short[][] skillStats = new short[30][10];
    public short[][] learnableSkills;
    public char[][] learnableSkillNames;
    public char[][] skillNames = new char[30][];
    public int learnCost = 0;
    public int nextLevelExp;
    public byte[][] mapExits;
    public byte[][] mapObjects;
    public char[][] monsterTypeNames;
    public char[][][] monsterTexts;
    public short[][] monsterTypeStats;
    public byte portalIndex;
    public boolean nearExit;
    public boolean inSubMenu;
    public boolean awaitingSelect;
    /**
     * [0] is the id, or -1 to end the list. [1],[2] are the target, [3],[4] the position, and [5]
     * is the tier minus one.
     * Field 0 holds a monster index or -1. Field 5 holds a random value below spawnRange.
     */
    public short[][] monsterSlots = new short[20][8];
    /**
     * The step per axis, either +16 or -16.
     */
    public byte[][] monsterDirs = new byte[20][2];
    public short[] visibleActors;
    public byte visibleCount;
    public int[] cameraPos;
    public int levelStartExp;
    public byte wanderTimer = 0;
    public byte tileReportTimer;
    public byte selectedEntry;
    public DataInputStream dataStream;
    public int buyPrice = 0;
    public short[][] currentItems;
    public char[][] currentItemNames;
    public short currentPosition;
    public byte chapterIndex;
    public char[][] npcNames;
    public boolean[] settingToggles = new boolean[3];
    public boolean fleeSucceeded = false;
    public byte currentScreen;
    public short minimapPass;
    public boolean blinkPhase;
    public short mapWidth;
    public short mapHeight;
    public boolean canReply;
    public char[][] statLabels;
    public char[][] kindNames;
    public byte factionIndex;
    public byte secondOption;
    public int honor;
    public int winCount;
    public int lossCount;
    public boolean roundEndPending;
    public byte[] chosenActions = new byte[10];
    public short mirrorWidth = 240;
    public Image[] weaponImages = new Image[63];
    public Image[][] imageCache = new Image[3][241];
    public byte[][] partWidths = new byte[3][241];
    public byte[][] partHeights = new byte[3][241];
    public byte[] weaponWidths = new byte[64];
    public byte[] weaponHeights = new byte[64];
    public byte[] weaponAnchorX = new byte[64];
    public byte[] weaponAnchorY = new byte[64];
    public byte[][] animData = new byte[36][];
    public short[] animFramePos = new short[36];
    public short[] animFramesLeft = new short[36];
    public byte[][] scriptData = new byte[10][];
    public short[] scriptFrame = new short[10];
    public short[] scriptEventPos = new short[10];
    public short[] scriptEventsLeft = new short[10];
    public short[] scriptBaseSlot = new short[10];
    public byte[] scriptAnchor2 = new byte[10];
    public byte[] scriptAnchor1 = new byte[10];
    public short[] scriptDrawFlags = new short[10];
    public boolean[] scriptAltClips = new boolean[10];
    public byte[] animAnchor1 = new byte[36];
    public byte[] animAnchor2 = new byte[36];
    public short[] animDrawFlags = new short[36];
    public short nextScriptSlot = 0;
    public short anchor1X;
    public short anchor1Y;
    public short anchor2X;
    public short anchor2Y;

    /**
     * Everything below runs in one try block whose catch is empty. The first exception ends
     * construction silently, and every later step is skipped: the loop thread is never started,
     * and midlet, hud, statValues and attrGrid stay null.
     */
    public GameCanvas(MIDlet parent) {
        try {
            // The path is absolute, so any class's getResourceAsStream finds it. A missing file
            // returns null, and the first read then throws into the outer catch.
            InputStream in = imageCache.getClass().getResourceAsStream("/wp.dat");
            // Reads 128 bytes as interleaved pairs, x then y for each of the 64 entries. If the
            // file ends early, read() returns -1, which is stored as (byte) -1.
            for (byte i = 0; i < 64; i++) {
                weaponAnchorX[i] = (byte) in.read();
                weaponAnchorY[i] = (byte) in.read();
            }
            in.close();

            loadFrames("sk");
            loadFrames("mi");
            loadFrames("up");
            
            // 加载玩家帧（索引0、1、2）
            loadSprites("hero0", "hero", null, null, true, 0);
            loadSprites("hero1", "hero", null, null, true, 1);
            loadSprites("hero2", "hero", null, null, true, 2);
            
            menuLabels = loadTextTable("sm0", 2, 4, 0);
            
            loadWeaponImages();

            // Column 0 starts at -1 rather than Java's default 0, so a row never written can be
            // told apart from one holding 0.
            for (byte i = 0; i < monsterSlots.length; i++)
                monsterSlots[i][0] = -1;

            // Column 0 starts at -100 rather than 0 for every actor row, so an actor row that was
            // never filled is distinguishable from one set to 0.
            for (int i = 0; i < actors.length; i++)
                actors[i][0] = -100;

            serverLink.gameCanvas = this;

            // 每20毫秒驱动一次画面更新
            loopThread = new Thread() {

                public final void run() {
                    // Loops forever with no exit condition. Any exception from updateScreen is
                    // swallowed, so a failing frame never stops the loop; it just retries 20 ms
                    // later.
                    while (true)
                        try {
                            Thread.sleep(20);
                            GameCanvas.updateScreen(GameCanvas.this);
                        } catch (Exception e) {
                        }
                }
            };

            // 初始化视口尺寸（16像素图块数，向上取整后多留一块）
            viewRows = (viewHeight + 16 - 1) / 16 + 1;
            // With the 240x320 defaults this gives (320+15)/16+1 = 21 rows and (240+15)/16+1 =
            // 16 columns. Both fields are static, so the last canvas constructed sets them for every
            // instance.
            viewCols = (viewWidth + 16 - 1) / 16 + 1;

            for (byte i = 0; i < 10; i++) {
                slotStates[i] = -2;
            }

            settingToggles[1] = true;

            // 同步声音状态到ServerLink
            ServerLink.worldChatEnabled = settingToggles[1];

            // The thread starts before midlet, tileImages 120..126, the map and hud are set.
            // updateScreen can therefore run while those are still null or unloaded.
            loopThread.start();
            this.midlet = parent;

            // Loads /120.png through /126.png. Index 126 is the last slot of the 127-entry array.
            for (int i = 120; i < 127; i++) {
                tileImages[i] = Image.createImage("/" + i + ".png");
            }
            
            // 加载地图
            loadHelpPages(12, 12);

            hud = new GameScreenRenderer();

            submenuSizes[0] = 5;
            submenuSizes[1] = 5;
            submenuSizes[2] = 6;
            submenuSizes[3] = 6;
            submenuSizes[4] = 7;
            submenuSizes[5] = 3;
            submenuSizes[6] = 2;

            statValues = new int[9];
            for (int i = 0; i < statValues.length; i++) statValues[i] = 0;
            attrGrid = new byte[5][6];
            // The inner bound uses row 0's length, so this assumes every row has the same length
            // as row 0.
            for(int i=0;i<attrGrid.length;i++)
            for(int j=0;j<attrGrid[0].length;j++)attrGrid[i][j]=-1;
        } catch (Exception e) {
        }

    }

    private void refresh() {
        // serviceRepaints blocks until the pending paint has finished, so a caller sees the frame
        // drawn when this returns.
        repaint();
        serviceRepaints();
    }

    // 将装备代码与等级打包进0号角色的状态字
    private void packStatusBits() {
        // s stays 0 when equipment[1][0] is 0.
        short s = 0;
        if (equipment[1][0] != 0) {
            // Bits 10-12 minus one go to bits 4 and up, and the low 4 bits are kept. Subtraction
            // binds tighter than the shift. For example, 0x0C05 gives ((3 - 1) << 4) + 5 = 37.
            s = (short) (((equipment[1][0] >> 10 & 7) - 1 << 4) + (equipment[1][0] & 0xf));
        }
        // Keeps only bit 7 of attributes[5] and replaces the rest with the high byte of s.
        attributes[5] = (byte) (attributes[5] & 0x80 | s >> 8);
        // The byte cast keeps the low 8 bits of s. Values 128..255 become negative bytes.
        attributes[6] = (byte) ((s & 0xff) << 8 >> 8);
        // attributes[6] is sign-extended when promoted to int. Only values 0..127 leave the upper
        // byte equal to attributes[5].
        actors[0][5] = (short) (attributes[5] << 8 | attributes[6]);
        // factionIndex is ORed in from bit 11 upward, on top of the bits already packed.
        actors[0][5] |= factionIndex << 11;
        int i = 0;
        if (attributes[1] > 0) {
            // Groups attributes[1] in steps of 8, starting at 1. For example, 20 gives 20/8+1 = 3.
            // Zero or negative values leave i at 0.
            i = attributes[1] / 8 + 1;
        }
        // i is ORed in from bit 9 upward. For example, 3 adds 0x600.
        actors[0][5] |= i << 9;
    }

    /**
     * Single entry point for key presses. Key codes are normalised first. Overlays (page viewer,
     * dialog blocks, message box) then get the key and mostly consume it, and only after that does
     * the handler for currentScreen run. Several screen blocks do not return, so later blocks can
     * still see the same key.
     */
    public final void keyPressed(int key) {
        // swap the soft keys and map fire to the left soft key
        if(key == -7) {
            key = -6;
        } else if(key == -6) {
            key = -7;
        } else if(key == -5) {
            key = -6;
        }
        // This runs after the swap, so -10 ends up as the right soft key code -7 instead of being
        // swapped back.
        if(key == -10) {
            key = -7;
        }
        // In battle, input is ignored entirely while the selected unit's slot state is -2.
        if(this.inBattle && this.slotStates[this.selectedUnit] == -2) return;
        // Page viewer on screen 0. Left and right are folded into -1 and -2, so all four
        // directions turn pages, and any other key is swallowed while pages are shown.
        if(this.currentScreen == 0 && this.pages != null) {
            if(key == -3) {
                key = -1;
            }
            if(key == -4) {
                key = -2;
            }
            // 5 or a soft key closes the pages; like the page turns, it is consumed here.
            if(key == KEY_NUM5 || key == -7 || key == -6) {
                this.pages = null;
                this.levelUpShown = false;
            } else if((key == -2 || key == -4) && this.pageIndex < this.pages.length - 1) {
                this.hud.selectedIndex = 3;
                this.nudgeArrows(this.currentScreen, -2);
                this.pageIndex++;
                if(this.pageIndex >= this.pages.length) {
                    this.pageIndex = (byte) (this.pages.length - 1);
                }
            } else if((key == -1 || key == -3) && this.pageIndex > 0) {
                this.hud.selectedIndex = 2;
                this.nudgeArrows(this.currentScreen, -1);
                this.pageIndex--;
                if(this.pageIndex <= 0) {
                    this.pageIndex = 0;
                }
            }
            return;
        }
        // Screen 40 needs raw digits for price and quantity entry. Everywhere else, keypad 7 and 5
        // act as the soft keys and 2/8/4/6 as the direction codes -1/-2/-3/-4.
        if(this.currentScreen != 40) {
            if(key == KEY_NUM7) {
                key = -7;
            }
            if(key == KEY_NUM5) {
                key = -6;
            }
            if(key == KEY_NUM2) {
                key = -1;
            }
            if(key == KEY_NUM8) {
                key = -2;
            }
            if(key == KEY_NUM4) {
                key = -3;
            }
            if(key == KEY_NUM6) {
                key = -4;
            }
        }
        // Screen 15 keeps its own highlight, but setSpeedByKey still sees every soft key.
        if(key == -6 || key == -7) {
            if(this.currentScreen != 15) {
                if(key == -6) {
                    this.hud.selectedIndex = 1;
                }
                if(key == -7) {
                    this.hud.selectedIndex = 0;
                }
            }
            this.hud.setSpeedByKey(key);
        }
        if(this.actionPending && (key == -1 || key == -2)) {
            if(key == -1) {
                this.hud.selectedIndex = 4;
            } else if(key == -2) {
                this.hud.selectedIndex = 5;
            } else if(key != -6 && key == -7) {
                this.hud.selectedIndex = 6;
            }
        }
        // menuIndex cycles through 0..3 with wrap-around (left from 0 gives 3, right from 3 gives
        // 0), and each value opens a fixed mode.
        if(this.actionPending && (key == -3 || key == -4)) {
            if(key == -3) {
                this.menuIndex--;
                if(this.menuIndex < 0) {
                    this.menuIndex = 3;
                }
                this.hud.selectedIndex = 0;
            }
            if(key == -4) {
                this.menuIndex++;
                if(this.menuIndex > 3) {
                    this.menuIndex = 0;
                }
                this.hud.selectedIndex = 1;
            }
            switch(this.menuIndex) {
                case 0:
                    this.setMode(6);
                    break;
                case 1:
                    this.setMode(44);
                    break;
                case 2:
                    this.setMode(23);
                    break;
                case 3:
                    this.setMode(13);
                    break;
                default:
                    break;
            }
        }
        if(this.currentScreen == 45 || this.currentScreen == 7 || this.currentScreen == 21 || this.currentScreen == 9 || this.currentScreen == 10 || this.currentScreen == 11 || this.currentScreen == 12 || this.currentScreen == 40 || this.currentScreen == 18 || this.currentScreen == 19) {
            if(key == -1) {
                this.hud.selectedIndex = 2;
            }
            if(key == -2) {
                this.hud.selectedIndex = 3;
            }
        }
        // banner survives only on screen 8 or while talking is possible; anywhere else the next key
        // press clears it.
        if(this.banner != 0 && this.currentScreen != 8 && !this.nearExit) this.banner = 0;
        // Any key advances one dialog block. After the last block the overlay is cleared and, if
        // exitOnDone is set, the MIDlet is destroyed. The key never reaches the screens below.
        if(this.dialogBlocks != null) {
            this.blockIndex++;
            if(this.blockIndex >= this.dialogBlocks.length) {
                this.dialogBlocks = null;
                this.blockIndex = 0;
                if(this.exitOnDone) {
                    this.midlet.notifyDestroyed();
                }
            }
            return;
        }
        // While a message is shown, only the soft keys dismiss it. Left sends 129 and raises
        // teamRole to 1 only if it was negative; right sends 130. Every other key is swallowed.
        if(this.messageText != null) {
            if(key == -6) {
                if(this.teamRole < 0) {
                    this.teamRole = 1;
                    this.sendPacket((short) 129);
                }
                this.messageText = null;
            }
            if(key == -7) {
                this.sendPacket((short) 130);
                this.messageText = null;
            }
            return;
        }
        // Key 1 cycles overlayMode through -1, 0 and 1.
        if(key == KEY_NUM1 && this.currentScreen == 5) {
            this.overlayMode++;
            if(this.overlayMode > 1) {
                this.overlayMode = -1;
            }
        }
        if(key == KEY_NUM0 && this.currentScreen == 5) {
            this.buttonFocus = 5;
            this.cursorRow = 0;
            this.listTop = 0;
            this.cursorIndex = 0;
            this.awaitingSelect = true;
            this.inSubMenu = true;
            return;
        }
        // While a stall is open only the right soft key does anything here, and banner 5 blocks
        // repeats, so event 53 is sent once.
        if(this.stallOpen && this.currentScreen == 5 && !this.inSubMenu && !this.emoteGridOpen) {
            if(this.banner == 5) return;
            if(key == -7) {
                this.banner = 5;
                this.sendPacket((short) 53);
            }
            return;
        }
        if(this.hunting && this.currentScreen == 5 && !this.inSubMenu && !this.emoteGridOpen) {
            if(key == -7) {
                this.sendPacket((short) 56);
                this.banner = 14;
            }
            return;
        }
        // Screen 21 sets tradePending when it is left; every key stops here while the flag stays
        // set.
        if(this.tradePending) return;
        // Key # sends 132 in any team role, but only role 0 drops back to -1.
        if(this.teamRole >= 0 && key == KEY_POUND && this.currentScreen == 5) {
            this.sendPacket((short) 132);
            if(this.teamRole == 0) this.teamRole = -1;
        }
        if(this.teamRole > 0 && this.currentScreen == 5 && !this.emoteGridOpen && !this.inSubMenu && !this.awaitingSelect) {
            this.dialog = null;
            return;
        }
        if(this.teamRole > 0 && this.banner > 0) return;
        if(this.actionPlaying || this.showingDamage || this.switching || this.fadeOut) return;
        // During target selection every key goes to handleTargetKey first. Left soft then ends the
        // selected unit's turn; right soft cancels and reopens the battle menu with battleMenuOpen
        // set.
        if(this.choosingTarget) {
            this.selectNextSlot(key);
            if(key == -6) {
                this.endTurn(this.findSlotIndex(this.selectedUnit));
            }
            if(key == -7) {
                this.choosingTarget = false;
                this.battleMenuOpen = true;
                this.itemUsePending = false;
                this.skillUsePending = false;
            }
            return;
        }
        if(this.dialogOpen) return;
        if(this.currentScreen == -1) return;
        if(this.currentScreen == 5 && key == KEY_STAR) {
            if(this.stallOpen) return;
            this.setMode(20);
            return;
        }
        if(this.minimapOpen && !this.inSubMenu && this.currentScreen == 5 && (key == -6 || key == -7)) {
            this.minimapOpen = !this.minimapOpen;
            this.minimapPass = 0;
            return;
        }
        if(!this.inSubMenu && this.currentScreen == 5 && key == KEY_NUM9) {
            this.buildVisibleList();
            return;
        }
        // portalIndex is the row into mapExits, and column 0 of that row becomes cursorRow before the
        // talk event is sent.
        if(this.currentScreen == 5 && this.dialog == null && this.nearExit && key == -6) {
            this.dialogOpen = true;
            this.banner = 0;
            this.cursorRow = this.mapExits[this.portalIndex][0];
            this.sendPacket((short) 24);
            this.setMode(-1);
            return;
        }
        // On screen 0, left and right are shifted by 2 (-3 becomes -1, -4 becomes -2), so they
        // move the 4-item list like up and down; the highlight still tells them apart.
        if(this.currentScreen == 0) {
            if(key == -3 || key == -4) {
                key += 2;
                if(key == -1) {
                    this.hud.selectedIndex = 3;
                } else {
                    this.hud.selectedIndex = 4;
                }
            }
            this.moveListCursor(key, 4);
            this.cardPage = 0;
            // quitPromptOpen is tested before item 3 sets it. One press arms the exit, and only a
            // second left soft press destroys the MIDlet; right soft disarms it.
            if(key == -6) {
                if(this.quitPromptOpen) {
                    this.midlet.notifyDestroyed();
                } else {
                    this.hud.selectedIndex = 2;
                }
                if(this.cursorIndex == 0) {
                    MainProg.display.setCurrent(MainProg.loginForm);
                }
                if(this.cursorIndex == 3) {
                    this.quitPromptOpen = true;
                }
            }
            if(key == -7) {
                this.quitPromptOpen = false;
            }
        }
        if(this.currentScreen == 1) {
            this.moveListCursor(key, this.menuLabels.length);
            this.cardPage = 0;
            if(key == -6) {
                this.hud.triggerFlash();
            }
            return;
        }
        if(this.currentScreen == 2) {
            this.moveListCursor(key, this.textTables[this.currentPage].length);
            this.cardPage = 0;
            if(key == -6) {
                this.hud.triggerFlash();
            }
            if(key == -7) {
                this.currentPage = 0;
                this.setMode(1);
            }
            return;
        }
        // Left and right pick one of two label tables from the same resource, at offsets 24 and
        // 48.
        if(this.currentScreen == 42) {
            this.nudgeArrows(this.currentScreen, key);
            if(key == -3 || key == KEY_NUM4) {
                this.cursorIndex = 0;
                this.menuLabels = this.loadTextTable("sm0", 4, 6, 24);
            }
            if(key == -4 || key == KEY_NUM6) {
                this.cursorIndex = 1;
                this.menuLabels = this.loadTextTable("sm0", 4, 6, 48);
            }
            if(key == -6) {
                MainProg.textInputBox.inputMode = 1;
                this.currentScreen = -4;
                return;
            } else if(key == -7) {
                this.nextScreen = 41;
                this.switching = true;
            }
        }
        // Screen -4 is entered from screen 42 with the left soft key. Confirming limits the text
        // box to 4 characters.
        if(this.currentScreen == -4) {
            if(key == -6 || key == KEY_NUM5) {
                MainProg.textInputBox.inputMode = 1;
                ((TextBox) MainProg.textInputBox).setMaxSize(4);
                this.textInputRequested = true;
            }
            if(key == -7 || key == KEY_NUM7) {
                this.nextScreen = 41;
                this.currentScreen = 41;
                this.cursorIndex = 0;
                this.selectedIndex = -1;
            }
        }
        // Screen 41 has three slots (cursorIndex 0..2) backed by textTables[0]. selectedIndex -1
        // means no slot is picked. slotAction is 0 for an occupied slot, 1 for an empty one and 2
        // for the picked one, and armedSlot follows the highlighted index.
        if(this.currentScreen == 41) {
            if(key == -3 || key == KEY_NUM4) {
                if(this.selectedIndex != -1) {
                    this.cursorIndex = (byte) this.selectedIndex;
                    this.selectedIndex = -1;
                    if(this.textTables[0][this.cursorIndex] != null) {
                        this.slotAction = 0;
                    } else {
                        this.slotAction = 1;
                    }
                    this.armedSlot = this.cursorIndex;
                }
            }
            // Only an occupied slot can be picked.
            if(key == -4 || key == KEY_NUM6) {
                if(this.textTables[0][this.cursorIndex] != null) {
                    this.selectedIndex = this.cursorIndex;
                    this.slotAction = 2;
                    this.armedSlot = (byte) this.selectedIndex;
                }
            }
            if(key == -1 || key == KEY_NUM4) {
                if(this.selectedIndex == -1) {
                    this.cursorIndex--;
                    if(this.cursorIndex < 0) {
                        this.cursorIndex = 0;
                    }
                    if(this.textTables[0][this.cursorIndex] != null) {
                        this.slotAction = 0;
                    } else {
                        this.slotAction = 1;
                    }
                    this.armedSlot = this.cursorIndex;
                } else {
                    // A picked slot moves only onto an occupied neighbour, never onto an empty
                    // slot.
                    if(this.selectedIndex > 0 && this.textTables[0][this.selectedIndex - 1] != null) {
                        this.selectedIndex--;
                        this.slotAction = 2;
                        this.armedSlot = (byte) this.selectedIndex;
                    }
                }
            }
            if(key == -2 || key == KEY_NUM6) {
                if(this.selectedIndex == -1) {
                    this.cursorIndex++;
                    // Caps the cursor at slot 2 by stepping back.
                    if(this.cursorIndex > 2) {
                        this.cursorIndex--;
                    }
                    if(this.textTables[0][this.cursorIndex] != null) {
                        this.slotAction = 0;
                    } else {
                        this.slotAction = 1;
                    }
                    this.armedSlot = this.cursorIndex;
                } else if(this.selectedIndex != -1 && this.selectedIndex < 2 && this.textTables[0][this.selectedIndex + 1] != null) {
                    this.selectedIndex++;
                    this.slotAction = 2;
                    this.armedSlot = (byte) this.selectedIndex;
                }
            }
            if(this.currentScreen == 41) {
                if(this.selectedIndex == -1) {
                    if(key == -6) {
                        if(this.textTables[0][this.cursorIndex] != null) {
                            this.enterGame();
                        } else {
                            this.openCreateCharacter();
                        }
                    }
                } else {
                    // Removing the picked slot takes two presses: the first sets confirmRetire, the
                    // second calls deleteSelectedCharacter.
                    if(key == -6) {
                        if(this.slotAction == 2 && this.confirmRetire) {
                            this.deleteSelectedCharacter();
                            this.confirmRetire = false;
                        } else {
                            this.slotAction = 2;
                            this.confirmRetire = true;
                        }
                    }
                    if(key == -7) {
                        this.confirmRetire = false;
                        this.nextScreen = 41;
                        this.switching = true;
                    }
                }
            }
        }
        if(this.currentScreen == 5) {
            // Save grid of 4 columns by 3 rows: cursorIndex is the column, cursorRow the row.
            if(this.emoteGridOpen) {
                if(key == -3 || key == KEY_NUM4) {
                    this.cursorIndex--;
                    if(this.cursorIndex < 0) {
                        this.cursorIndex = 0;
                    }
                }
                if(key == -4 || key == KEY_NUM6) {
                    this.cursorIndex++;
                    if(this.cursorIndex > 3) {
                        this.cursorIndex = 3;
                    }
                }
                if(key == -1 || key == KEY_NUM2) {
                    this.cursorRow--;
                    if(this.cursorRow < 0) {
                        this.cursorRow = 0;
                    }
                }
                if(key == -2 || key == KEY_NUM8) {
                    this.cursorRow++;
                    if(this.cursorRow > 2) {
                        this.cursorRow = 2;
                    }
                }
                if(key == -6 || key == KEY_NUM5) {
                    this.emoteGridOpen = false;
                    // Maps the cell to a value in 6..17; for example, row 2, column 3 gives
                    // 2*4+3+6 = 17. The right soft key leaves cursorIndex as the bare column.
                    this.cursorIndex = (byte) (this.cursorRow * 4 + this.cursorIndex + 6);
                    this.textInputRequested = true;
                }
                if(key == -7) { // back closes the grid without opening the text box, as the tap on Cancel does
                    this.emoteGridOpen = false;
                }
                return;
            }
            // Entries below 0 in visibleActors cannot be chosen. Choosing or cancelling frees
            // textTables[14] together with the list.
            if(this.visibleActors != null) {
                this.moveListCursor(key, this.textTables[14].length);
                if(key == -6) {
                    if(this.visibleActors[this.slotPage * this.listTop + this.cursorIndex] >= 0) {
                        this.selectedName = this.textTables[4][this.visibleActors[this.cursorIndex]];
                        this.buttonFocus = 4;
                        this.cursorRow = 0;
                        this.listTop = 0;
                        this.cursorIndex = 0;
                        this.awaitingSelect = true;
                        this.inSubMenu = true;
                        this.visibleActors = null;
                        this.textTables[14] = null;
                    }
                    this.cardPage = 0;
                }
                if(key == -7) {
                    this.cursorRow = 0;
                    this.listTop = 0;
                    this.cursorIndex = 0;
                    this.visibleActors = null;
                    this.textTables[14] = null;
                    this.cardPage = 0;
                }
                return;
            }
            // revealProgress is the text reveal progress, with 100 meaning fully shown. Stream errors
            // in here are swallowed, which can leave the dialog state part way through an update.
            if(this.dialog != null) {
                try {
                    if(key == -6) {
                        // first press reveals the whole text, the next one turns the page
                        if(this.revealProgress < 100) {
                            this.revealProgress = 100;
                            return;
                        }
                        this.revealProgress = 0;
                        this.dialogPage++;
                        // When the pages run out, a missing chapter list, chapter 0 or the
                        // second-to-last chapter ends the sequence. The dialog is cleared, and
                        // then either a pending script is read from the stream or the stream is
                        // closed. Any other chapter moves on to the next one.
                        if(this.dialogPage >= this.dialog.length) {
                            if(this.chapterScripts == null || this.chapterIndex == 0 || this.chapterIndex == this.chapterScripts.length - 2) {
                                this.dialog = null;
                                this.chapterScripts = null;
                                if(this.scriptFollows) {
                                    this.runScriptCommands(this.dataStream);
                                } else {
                                    if(this.dataStream != null) {
                                        this.dataStream.close();
                                        this.dataStream = null;
                                    }
                                }
                                this.scriptFollows = false;
                                this.chapterIndex = 0;
                            } else {
                                // Moving on from chapter length-3 with an open stream first reads
                                // the next script header: a short that is discarded, then the
                                // script id byte.
                                if(this.chapterIndex == this.chapterScripts.length - 3 && this.dataStream != null) {
                                    this.dataStream.readShort();
                                    this.commandCount = this.dataStream.readByte();
                                    this.commandIndex = 0;
                                    this.runScriptCommands(this.dataStream);
                                }
                                this.chapterIndex++;
                                this.dialog = this.chapterScripts[this.chapterIndex];
                            }
                            this.dialogPage = 0;
                        }
                    }
                    if(key == -7) {
                        // Right soft skips the dialog. Only at chapter length-3 with an open
                        // stream does it rewind to chapter 0 instead: it skips the byte count
                        // given by the next short and reads the script after it. A count of 0 or
                        // less reads nothing.
                        if(this.chapterScripts == null || this.chapterIndex != this.chapterScripts.length - 3 || this.dataStream == null) {
                            this.dialog = null;
                            this.chapterScripts = null;
                            if(this.dataStream != null) {
                                this.dataStream.close();
                                this.dataStream = null;
                            }
                            this.chapterIndex = 0;
                        } else {
                            this.chapterIndex = 0;
                            if(this.scriptFollows) {
                                this.runScriptCommands(this.dataStream);
                            }
                            if(this.dataStream != null && !this.scriptFollows) {
                                short skipCount = this.dataStream.readShort();
                                if(skipCount > 0) {
                                    this.dataStream.skip(skipCount);
                                    this.commandCount = this.dataStream.readByte();
                                    this.commandIndex = 0;
                                    this.runScriptCommands(this.dataStream);
                                }
                            }
                            this.dialog = this.chapterScripts[this.chapterIndex];
                        }
                        this.dialogPage = 0;
                        this.scriptFollows = false;
                    }
                } catch(Exception e) {
                }
                return;
            }
            this.dataStream = null;
            if(this.inSubMenu) {
                // buttonFocus is 1-based: submenuSizes[buttonFocus - 1] holds the entry count, so focus
                // 7 reads submenuSizes[6]. Up and down wrap within that count.
                if(this.awaitingSelect) {
                    if(key == -1) {
                        this.cursorIndex--;
                        if(this.cursorIndex < 0) {
                            this.cursorIndex = (byte) (this.submenuSizes[this.buttonFocus - 1] - 1);
                        }
                    }
                    if(key == -2) {
                        this.cursorIndex++;
                        if(this.cursorIndex >= this.submenuSizes[this.buttonFocus - 1]) {
                            this.cursorIndex = 0;
                        }
                    }
                    if(key == -6) {
                        this.hud.triggerFlash();
                    }
                    if(key == -7) {
                        this.inSubMenu = false;
                        this.setMode(5);
                        this.awaitingSelect = false;
                        this.actionPending = false;
                        this.hud.flashCounter = -1;
                    }
                    return;
                }
                // Six entries in two columns of three: 0..2 on the left, 3..5 on the right. Left
                // and right move by 3 (for example 4 goes to 1), and up and down wrap over 0..5.
                if(key == -1 || key == KEY_NUM2) {
                    this.cursorIndex--;
                    if(this.cursorIndex < 0) {
                        this.cursorIndex = 5;
                    }
                }
                if(key == -2) {
                    this.cursorIndex++;
                    if(this.cursorIndex > 5) {
                        this.cursorIndex = 0;
                    }
                }
                if(key == -3) {
                    if(this.cursorIndex > 2 && this.cursorIndex < 6) {
                        this.cursorIndex -= 3;
                    }
                }
                if(key == -4) {
                    if(this.cursorIndex >= 0 && this.cursorIndex <= 2) {
                        this.cursorIndex += 3;
                    }
                }
                if(key == -6) {
                    this.hud.triggerFlash();
                }
                if(key == -7) {
                    this.inSubMenu = false;
                    this.cursorIndex = 0;
                    this.hud.flashCounter = -1;
                }
                return;
            }
            if(key == -6 && !this.quitPromptOpen) {
                this.drawing = true;
                this.cursorIndex = 0;
                return;
            } else {
                if(this.quitPromptOpen && this.currentScreen == 5) {
                    if(key == -6) {
                        this.sendPacket((short) 214);
                        this.quitPromptOpen = false;
                        this.setMode(-1);
                    }
                    if(key == -7) {
                        this.quitPromptOpen = false;
                    }
                    return;
                }
            }
            // bonus holds the last key code until release; keyReleased clears it on this screen.
            this.bonus = (byte) key;
            this.movePlayer(key);
        }
        if((this.currentScreen == 6 || this.currentScreen == 44) && key == -7) {
            this.setMode(5);
        }
        // moveCursor gets 0 pages here, so the cursor always stays on page 0. The first five
        // fields of the row and its name are cleared only when addItem succeeds.
        if(this.currentScreen == 45) {
            this.moveCursor(key, 0);
            if(key == -6) {
                if(this.addItem(this.equipment[this.cursorIndex], this.textTables[0][this.cursorIndex], false)) {
                    for(int yy = 0; yy < 5; yy++) {
                        this.equipment[this.cursorIndex][yy] = 0;
                    }
                    this.textTables[0][this.cursorIndex] = null;
                    this.updateStats(0);
                    this.packStatusBits();
                    // After list changes, dirtyBlocks is set to 0x0F before event -6 is sent; the same
                    // pair recurs wherever these lists are left.
                    this.dirtyBlocks = 0x0F;
                    this.sendPacket((short) -6);
                }
            }
            if(key == -7) {
                this.setMode(5);
            }
        }
        // Six entries per page. moveCursor is given length/6+1 pages, so 13 entries give 3 pages.
        // The entry is slotPage*6+cursorIndex (page 2, position 3 gives 15) and is range-checked
        // before use.
        if(this.currentScreen == 7 || this.currentScreen == 21) {
            this.moveCursor(key, this.currentItems.length / 6 + 1);
            byte entry = (byte) (this.slotPage * 6 + this.cursorIndex);
            if(key == -6) {
                if(entry < this.currentItems.length && this.currentItems[entry][0] != 0) {
                    if(this.currentScreen == 7) {
                        if(this.currentItems[entry][9] <= this.counters[1]) {
                            this.animTimer = 5;
                            this.addItem(this.currentItems[entry], this.currentItemNames[entry], true);
                        } else {
                            // banner 4 marks a purchase that costs more than counters[1].
                            this.banner = 4;
                        }
                    }
                    // Screen 21 also needs stock in field 11. Price example: high 1 and low -31072
                    // give 65536 + 34464 = 100000. Stock moves from field 11 to field 14 only when
                    // addItem succeeds.
                    if(this.currentScreen == 21 && this.currentItems[entry][11] > 0) {
                        // price is stored as two shorts: high and low 16 bits
                        if((this.currentItems[entry][12] << 16) + (this.currentItems[entry][13] & 65535) <= this.counters[1]) {
                            this.animTimer = 5;
                            if(this.addItem(this.currentItems[entry], this.currentItemNames[entry], true)) {
                                this.currentItems[entry][14]++;
                                this.currentItems[entry][11]--;
                            }
                        } else {
                            this.banner = 4;
                        }
                    }
                }
            }
            // Leaving screen 21 sends 54 and sets tradePending, so later keys are ignored while it
            // stays set.
            if(key == -7) {
                if(this.currentScreen == 21) {
                    this.sendPacket((short) 54);
                    this.banner = 5;
                    this.tradePending = true;
                    this.setMode(5);
                    return;
                }
                this.currentItems = null;
                this.currentItemNames = null;
                this.dirtyBlocks = 0x0F;
                this.sendPacket((short) -6);
                this.setMode(5);
            }
            return;
        }
        if(this.currentScreen == 9 || this.currentScreen == 10 || this.currentScreen == 11 || this.currentScreen == 12) {
            this.moveCursor(key, 5);
            byte entry = (byte) (this.slotPage * 6 + this.cursorIndex);
            if(entry >= this.activeCards.length) return;
            // Card type lives in bits 13..15 of field 0; for example, 0x6000 gives 3.
            int id = this.activeCards[entry][0] >> 13 & 7;
            if(key == -6) {
                if(this.currentScreen == 9) {
                    this.animTimer = 5;
                    this.applyAction(entry, 0);
                }
                if(this.currentScreen == 10) {
                    // A field 0 of zero or below counts as an empty entry.
                    if(entry >= 30 || this.activeCards[entry][0] <= 0) return;
                    if(this.inBattle) {
                        // In battle, types below 3 cannot be used from here, and banner 9 flags the
                        // refusal. A usable card hands over to the battle menu and ends the
                        // selected unit's turn.
                        if(id < 3) {
                            this.banner = 9;
                            return;
                        }
                        this.setMode(8);
                        this.cursorIndex = 1;
                        this.battleMenuOpen = false;
                        this.chosenEntry = entry;
                        this.cursor = this.selectedUnit;
                        this.itemUsePending = true;
                        this.endTurn(this.findSlotIndex(this.selectedUnit));
                    } else {
                        this.applyAction(entry, id);
                    }
                }
                if(this.currentScreen == 11) {
                    // Discarding takes two presses. hud.confirmingDiscard mirrors confirmDiscard.
                    if(!this.confirmDiscard) {
                        this.confirmDiscard = true;
                        this.hud.confirmingDiscard = this.confirmDiscard;
                        return;
                    }
                    this.removeItem(entry);
                    this.confirmDiscard = false;
                    this.hud.confirmingDiscard = this.confirmDiscard;
                }
                if(this.currentScreen == 12) {
                    // The first presses fill the two buffers. inlayTarget takes a type 1 or 2 entry
                    // whose field 10 has bit 7 set and low 7 bits zero; gemToInlay takes a type 5
                    // entry. Once both are set, moveCursor freezes the cursor and the next left
                    // soft applies gemToInlay to inlayTarget.
                    if(this.inlayTarget == null || this.gemToInlay == null) {
                        if(id < 3 && (this.activeCards[entry][10] & 128) == 128 && (this.activeCards[entry][10] & 127) == 0) {
                            this.inlayTarget = this.activeCards[entry];
                        }
                        if(id == 5) {
                            this.gemToInlay = this.activeCards[entry];
                            this.extra2 = entry;
                        }
                    } else {
                        // The table row is (gemToInlay[0] & 15) % 4 at stride 3 from 113, and the
                        // target kind picks entry 0, 1 or 2. The largest index is 113+3*3+2 = 124,
                        // the last byte of itemData. With low bits 6, for example, it reads
                        // itemData[119..121], and field 10 also gains 6/4+1 = 2.
                        if((this.inlayTarget[0] >> 13 & 7) == 1) {
                            this.inlayTarget[10] += this.itemData[113 + (this.gemToInlay[0] & 15) % 4 * 3] << 4;
                        }
                        if((this.inlayTarget[0] >> 13 & 7) == 2 && (this.inlayTarget[0] >> 10 & 7) == 1) {
                            this.inlayTarget[10] += this.itemData[113 + (this.gemToInlay[0] & 15) % 4 * 3 + 1] << 4;
                        }
                        if((this.inlayTarget[0] >> 13 & 7) == 2 && (this.inlayTarget[0] >> 10 & 7) > 1) {
                            this.inlayTarget[10] += this.itemData[113 + (this.gemToInlay[0] & 15) % 4 * 3 + 2] << 4;
                        }
                        this.inlayTarget[10] += (this.gemToInlay[0] & 15) / 4 + 1;
                        this.inlayTarget = null;
                        this.gemToInlay = null;
                        // Uses up one of the type 5 entry's count and removes it at 0.
                        this.activeCards[this.extra2][10]--;
                        if(this.activeCards[this.extra2][10] <= 0) this.removeItem(this.extra2);
                        return;
                    }
                }
            }
            // Right soft unwinds one level at a time: first a pending discard, then the buffer
            // selection, and only then does it leave the screen.
            if(key == -7) {
                if(this.currentScreen == 11 && this.confirmDiscard) {
                    this.confirmDiscard = false;
                    this.hud.confirmingDiscard = this.confirmDiscard;
                    return;
                }
                if(this.inlayTarget != null || this.gemToInlay != null) {
                    this.inlayTarget = null;
                    this.gemToInlay = null;
                    return;
                }
                if(!this.inBattle) {
                    this.setMode(5);
                } else {
                    this.setMode(8);
                    this.cursorIndex = 1;
                    this.battleMenuOpen = true;
                }
                this.dirtyBlocks = 0x0F;
                this.packStatusBits();
                this.sendPacket((short) -6);
                if(this.stallOpen) {
                    this.sendPacket((short) 51);
                    this.actors[0][5] |= 0x4000;
                }
            }
            return;
        }
        if(this.currentScreen == 40) {
            if(this.enteringPrice) {
                // Digits append decimal places: 12 followed by 3 gives 123. Capping after every
                // press keeps buyPrice*10 within int range (at most 299,999,990).
                if(key >= 48 && key < 58) {
                    this.buyPrice = this.buyPrice * 10 + (key - 48);
                }
                if(this.buyPrice > 29999999) {
                    this.buyPrice = 29999999;
                }
                // Split as the shop reads it. 29999999 stores high 457 and low (short) 0xC37F =
                // -15489, which reads back as 457*65536 + 50047. Both fields are written on every
                // key, so they track the typed value.
                this.activeCards[this.slotPage * 6 + this.cursorIndex][12] = (short) (this.buyPrice >> 16);
                this.activeCards[this.slotPage * 6 + this.cursorIndex][13] = (short) (this.buyPrice & 65535);
                if(key == -6) {
                    this.enteringPrice = false;
                    this.enteringQuantity = false;
                    this.stallOpen = true;
                    this.buyPrice = 0;
                }
                if(key == -7) {
                    this.enteringPrice = false;
                    this.enteringQuantity = false;
                    // Cancelling zeroes the quantity and both price halves (fields 11..13).
                    for(byte jj = 11; jj < 14; jj++) {
                        this.activeCards[this.slotPage * 6 + this.cursorIndex][jj] = 0;
                    }
                    this.buyPrice = 0;
                }
                return;
            }
            if(this.enteringQuantity) {
                if(key >= 48 && key < 58) {
                    this.activeCards[this.slotPage * 6 + this.cursorIndex][11] = (short) (this.activeCards[this.slotPage * 6 + this.cursorIndex][11] * 10 + (key - 48));
                }
                // Quantity is capped at the count in field 10 after every digit.
                if(this.activeCards[this.slotPage * 6 + this.cursorIndex][11] > this.activeCards[this.slotPage * 6 + this.cursorIndex][10]) {
                    this.activeCards[this.slotPage * 6 + this.cursorIndex][11] = this.activeCards[this.slotPage * 6 + this.cursorIndex][10];
                }
                if(key == -6) {
                    if(this.activeCards[this.slotPage * 6 + this.cursorIndex][11] == 0) {
                        // With quantity 0 the key becomes 7, which nothing below matches, so entry
                        // stays open.
                        key = 7;
                    } else {
                        this.enteringPrice = true;
                        this.buyPrice = 0;
                    }
                }
                if(key == -7) {
                    this.enteringQuantity = false;
                    this.activeCards[this.slotPage * 6 + this.cursorIndex][11] = 0;
                    this.buyPrice = 0;
                }
                return;
            }
            this.moveCursor(key, 5);
            byte entry = (byte) (this.slotPage * 6 + this.cursorIndex);
            if(key == -6) {
                // Listing is refused while in a team. Only an entry that is not
                // already listed (field 11 zero) and has type 1 or more qualifies. Types 3 and up
                // ask for a quantity first; the others list exactly one.
                if(this.teamRole >= 0) return;
                if(this.activeCards[entry][0] != 0 && this.activeCards[entry][11] == 0 && (this.activeCards[entry][0] >> 13 & 7) >= 1) {
                    if((this.activeCards[entry][0] >> 13 & 7) >= 3) {
                        this.enteringQuantity = true;
                        return;
                    }
                    this.enteringPrice = true;
                    this.activeCards[entry][11] = 1;
                }
                return;
            }
            if(key == -7) {
                // Resets every cell to -1, taking row 0's length as the length of every row.
                for(int rr = 0; rr < this.attrGrid.length; rr++) {
                    for(int nn = 0; nn < this.attrGrid[0].length; nn++) {
                        this.attrGrid[rr][nn] = -1;
                    }
                }
                if(this.stallOpen) {
                    this.sendPacket((short) 51);
                    this.actors[0][5] |= 0x4000;
                }
                this.setMode(5);
            }
        }
        if(this.currentScreen == 8) {
            // the battle menu is a 2x2 grid
            if(key == -3) {
                if(this.cursorIndex == 3) {
                    this.cursorIndex = 2;
                } else if(this.cursorIndex == 1) {
                    this.cursorIndex = 0;
                }
            } else if(key == -4) {
                if(this.cursorIndex == 0) {
                    this.cursorIndex = 1;
                } else if(this.cursorIndex == 2) {
                    this.cursorIndex = 3;
                }
            } else if(key == -1) {
                if(this.cursorIndex == 2) {
                    this.cursorIndex = 0;
                } else if(this.cursorIndex == 3) {
                    this.cursorIndex = 1;
                }
            } else if(key == -2) {
                if(this.cursorIndex == 0) {
                    this.cursorIndex = 2;
                } else if(this.cursorIndex == 1) {
                    this.cursorIndex = 3;
                }
            }
            // Cells are 0 1 on top and 2 3 below, and choices act only while battleMenuOpen is set. 0
            // fills the slot from the skillStats row given by bits 10..12 of equipment[1][0]. 1
            // opens screen 10. 2 opens screen 18 unless statusEffects[selectedUnit][7][0] is positive.
            if(key == -6 || key == KEY_NUM5) {
                byte heroIndex = this.findSlotIndex(this.selectedUnit);
                this.fleeChosen = false;
                if(this.battleMenuOpen) {
                    if(this.cursorIndex == 0) {
                        this.hud.selectedIndex = 2;
                        this.fillSlotStats(this.skillStats[(this.equipment[1][0] & 0x1C00) >> 10], heroIndex);
                        this.choosingTarget = true;
                    }
                    if(this.cursorIndex == 1) {
                        this.hud.selectedIndex = 3;
                        this.inBattle = true;
                        this.setMode(10);
                        return;
                    }
                    if(this.cursorIndex == 2) {
                        this.hud.selectedIndex = 4;
                        if(this.statusEffects[this.selectedUnit][7][0] > 0) return;
                        this.setMode(18);
                    }
                    if(this.cursorIndex == 3) {
                        this.hud.selectedIndex = 5;
                        if(this.teamRole < 0 && !this.autoPlay) {
                            // Math.abs of nextInt() % 10 gives 0..9, and 5..9 set fleeSucceeded:
                            // half the cases. The choice does nothing while in a team or
                            // autoPlay is on.
                            int roll = Math.abs(this.random.nextInt() % 10);
                            if(roll > 4) {
                                this.fleeSucceeded = true;
                            }
                            this.unitStats[heroIndex][9] = -1;
                            this.unitStats[heroIndex][11] = 0;
                            this.unitStats[heroIndex][10] = 0;
                            this.endTurn(heroIndex);
                            this.battleMenuOpen = false;
                            this.fleeChosen = true;
                            return;
                        }
                        return;
                    }
                    this.battleMenuOpen = false;
                    // Slots 0..4 and 5..9 are the two sides. The cursor jumps to the first slot on
                    // the side opposite selectedUnit whose state is not -2, and stays where it is
                    // if all five are -2.
                    int start = 5;
                    if(this.selectedUnit >= 5) {
                        start = 0;
                    }
                    for(byte slot = (byte) start; slot < start + 5; ++slot) {
                        if(this.slotStates[slot] != -2) {
                            this.cursor = slot;
                            return;
                        }
                    }
                }
            }
            return;
        }
        if(this.currentScreen == 13) {
            this.moveListCursor(key, 10);
            if(key == -6 || key == KEY_NUM5) {
                // Only non-null pages of textTables[2] open. The submenu then counts entries
                // through submenuSizes[6], via buttonFocus 7.
                if(this.textTables[2][this.cursorIndex] != null) {
                    this.currentPage = this.cursorIndex;
                    this.awaitingSelect = true;
                    this.inSubMenu = true;
                    this.setMode(5);
                    this.buttonFocus = 7;
                }
                this.cardPage = 0;
            }
            if(key == -7) {
                this.setMode(5);
                this.awaitingSelect = false;
                this.inSubMenu = false;
                this.cardPage = 0;
            }
        }
        if(this.currentScreen == 15) {
            this.moveListCursor(key, 3);
            this.cardPage = 0;
            if(this.cursorIndex == 0) {
                if(key == -4 || key == KEY_NUM6) {
                    this.hud.selectedIndex = 3;
                    // fontSize wraps around within 1..10.
                    this.fontSize++;
                    if(this.fontSize > 10) {
                        this.fontSize = 1;
                    }
                }
                if(key == -3 || key == KEY_NUM4) {
                    this.hud.selectedIndex = 2;
                    this.fontSize--;
                    if(this.fontSize < 1) {
                        this.fontSize = 10;
                    }
                }
            }
            if(key == -6 || key == KEY_NUM5) {
                // Rows 1 and 2 toggle settingToggles[0] and [1]. ServerLink.worldChatEnabled always follows
                // settingToggles[1], whichever row changed. Left soft on row 0 ends handling.
                if(this.cursorIndex != 0) {
                    this.settingToggles[this.cursorIndex - 1] = !this.settingToggles[this.cursorIndex - 1];
                    ServerLink.worldChatEnabled = this.settingToggles[1];
                } else {
                    return;
                }
            }
            if(key == -7 || key == KEY_NUM7) {
                this.setMode(5);
                this.inSubMenu = false;
            }
        }
        if(this.currentScreen == 18) {
            // Rows 0..4 of skillStats are not listed: position p shows row p+5, over
            // skillStats.length/6 pages (5 for 30 rows).
            this.moveCursor(key, this.skillStats.length / 6);
            byte entry = (byte) (this.slotPage * 6 + this.cursorIndex);
            if((key == -6 || key == KEY_NUM5) && this.inBattle) {
                int cardIndex = entry + 5;
                if(cardIndex >= this.skillStats.length || this.skillStats[cardIndex][0] == 0) return;
                int heroType = (this.equipment[1][0] & 0x1C00) >> 10;
                int cardType = this.skillStats[cardIndex][0] >> 13 & 7;
                // The card must be type 5 or match the hero's type from bits 10..12 of
                // equipment[1][0].
                if(heroType != cardType && cardType != 5) {
                    this.banner = 9;
                    return;
                }
                // Refused when stats[9] plus bits 7..15 of field 5 plus the low byte of field 8
                // times the level in field 9 exceeds stats[15]. For example, 20 + 10 + 3*4 = 42
                // must not exceed stats[15].
                if(this.stats[9] + (this.skillStats[cardIndex][5] >> 7 & 511) + (this.skillStats[cardIndex][8] & 255) * this.skillStats[cardIndex][9] > this.stats[15]) {
                    this.banner = 9;
                    return;
                }
                byte heroIndex = this.findSlotIndex(this.selectedUnit);
                this.skillUsePending = true;
                this.fillSlotStats(this.skillStats[cardIndex], heroIndex);
                // The low 3 bits of field 0 choose targeting. Values above 1 resolve at once, with
                // cursor on the unit itself, or on 10 for value 2. Values 0 and 1 enter target
                // selection, with chosenEntry holding the list position.
                if((this.skillStats[cardIndex][0] & 7) > 1) {
                    this.cursor = this.selectedUnit;
                    if((this.skillStats[cardIndex][0] & 7) == 2) {
                        this.cursor = 10;
                    }
                    this.endTurn(heroIndex);
                } else {
                    this.choosingTarget = true;
                    this.chosenEntry = entry;
                }
                // chosenActions records, per battle slot, the skillStats row that was used.
                this.chosenActions[heroIndex] = (byte) cardIndex;
                this.setMode(8);
                this.cursorIndex = 2;
            }
            if(key == -7 || key == KEY_NUM7) {
                if(this.inBattle) {
                    this.currentScreen = 8;
                    this.setMode(8);
                    this.cursorIndex = 2;
                    this.battleMenuOpen = true;
                } else {
                    this.setMode(5);
                }
            }
        }
        if(this.currentScreen == 19) {
            byte entry;
            this.moveCursor(key, this.learnableSkills.length / 6 + 1);
            if((entry = (byte) (this.slotPage * 6 + this.cursorIndex)) >= this.learnableSkills.length) return;
            // The cost is recomputed on every key. It starts from base field 3 and is scaled once
            // per owned level by (byte 1 of field 8)/10, with integer division at each step. For
            // example, 100 at factor 15 and level 2 gives 150, then 225.
            this.learnCost = this.learnableSkills[entry][3];
            int idx = 0;
            while(idx < this.skillStats.length) {
                if(this.skillStats[idx][1] != this.learnableSkills[entry][1]) {
                    idx++;
                    continue;
                }
                for(int level = 1; level <= this.skillStats[idx][9]; level++) {
                    this.learnCost = this.learnCost * (this.skillStats[idx][8] >> 8 & 255) / 10;
                }
                break;
            }
            if(key == -6) {
                // The level requirement is byte 1 of learnableSkills field 1 plus 5 per owned level,
                // checked against attributes[2]; counters[2] pays the cost.
                int need = this.learnableSkills[entry][1] >> 8 & 255;
                for(int row = 0; row < this.skillStats.length; row++) {
                    if(this.skillStats[row][1] == this.learnableSkills[entry][1]) {
                        need = (this.learnableSkills[entry][1] >> 8 & 255) + this.skillStats[row][9] * 5;
                    }
                }
                if(this.counters[2] < this.learnCost || this.attributes[2] < need) return;
                // The search starts at row 5. An owned entry levels up to at most 10. Otherwise
                // the first empty row gets columns 0..8 copied and its level raised by one. With
                // no match and no empty row, nothing happens.
                for(int row = 5; row < this.skillStats.length; row++) {
                    if(this.skillStats[row][1] == this.learnableSkills[entry][1]) {
                        if(this.skillStats[row][9] < 10) {
                            this.skillStats[row][9]++;
                            this.counters[2] -= this.learnCost;
                        }
                        return;
                    } else if(this.skillStats[row][0] == 0) {
                        for(int col = 0; col < 9; col++) {
                            this.skillStats[row][col] = this.learnableSkills[entry][col];
                        }
                        this.skillStats[row][9]++;
                        this.counters[2] -= this.learnCost;
                        this.skillNames[row] = this.learnableSkillNames[entry];
                        return;
                    }
                }
            }
            if(key == -7) {
                this.learnableSkills = null;
                this.learnableSkillNames = null;
                this.dirtyBlocks = 0x0F;
                this.sendPacket((short) -6);
                this.setMode(5);
            }
        }
        if(this.currentScreen == 20 || this.currentScreen == 23) {
            if(key == -1 || key == KEY_NUM2) {
                this.hud.selectedIndex = 2;
                this.cursorIndex--;
                if(this.cursorIndex < 0) {
                    this.cursorIndex = 0;
                }
            }
            if(key == -2 || key == KEY_NUM8) {
                this.hud.selectedIndex = 3;
                if(this.currentScreen == 20) {
                    this.cursorIndex++;
                    // Up and down stop at the first null entry; chatHistory has 40 rows and
                    // noteTexts 15.
                    if(this.cursorIndex > 39 || this.chatHistory[this.cursorIndex] == null) {
                        this.cursorIndex--;
                    }
                } else {
                    this.cursorIndex++;
                    if(this.cursorIndex >= this.noteTexts.length || this.noteTexts[this.cursorIndex] == null) {
                        this.cursorIndex--;
                    }
                }
            }
            if((key == -6 || key == KEY_NUM5) && this.currentScreen == 20 && this.canReply) {
                try {
                    MainProg.textInputBox.inputMode = 250;
                    // copy the sender part of the line, up to the separator
                    int end = 0;
                    for(int k = 0; k < this.chatHistory[this.cursorIndex].length; k++) {
                        if(this.chatHistory[this.cursorIndex][k] == ':' || this.chatHistory[this.cursorIndex][k] == '\u5bf9') {
                            end = k;
                            break;
                        }
                    }
                    // If no separator is found, end stays 0 and the prefix is just ":". For
                    // example, "abc:hi" gives "abc:".
                    char[] prefix = new char[end + 1];
                    for(int k = 0; k < end; k++) {
                        prefix[k] = this.chatHistory[this.cursorIndex][k];
                    }
                    prefix[end] = ':';
                    ((TextBox) MainProg.textInputBox).setString(new String(prefix));
                    this.textInputRequested = true;
                } catch(Exception e) {
                }
            }
            if((key == -7 || key == KEY_NUM7 || key == KEY_STAR) && this.currentScreen == 20) {
                this.hud.selectedIndex = 4;
                this.setMode(5);
            }
            if((key == -7 || key == KEY_NUM7) && this.currentScreen == 23) {
                this.hud.selectedIndex = 4;
                this.setMode(5);
            }
        }
    }

    public final void keyReleased(int key) {
        // Highlights 32..37 survive a release; any other is cleared.
        if(this.hud.selectedIndex < 32 || this.hud.selectedIndex > 37) {
            this.hud.selectedIndex = -1;
        }
        if(this.currentScreen == 5) {
            this.bonus = 0;
        }
    }

    /**
     * Six entries per page. cursorIndex wraps within 0..5, and page changes reset it to 0. Page up
     * stops at 0, page down wraps to 0 at totalItems, and negative counts act as 0. Nothing moves
     * while both buffers are set.
     */
    private void moveCursor(int key, int totalItems) {
        if(this.gemToInlay != null && this.inlayTarget != null) return;
        if(totalItems < 0) {
            totalItems = 0;
        }
        if(key == -3 || key == KEY_NUM4) {
            this.cursorIndex--;
            if(this.cursorIndex < 0) {
                this.cursorIndex = 5;
            }
        }
        if(key == -4 || key == KEY_NUM6) {
            this.cursorIndex++;
            if(this.cursorIndex > 5) {
                this.cursorIndex = 0;
            }
        }
        if(key == -1 || key == KEY_NUM2) {
            this.cursorIndex = 0;
            this.slotPage--;
            if(this.slotPage < 0) this.slotPage = 0;
        }
        if(key == -2 || key == KEY_NUM8) {
            this.cursorIndex = 0;
            this.slotPage++;
            if(this.slotPage >= totalItems) {
                this.slotPage = 0;
            }
        }
    }

    /**
     * paint both draws and advances state: frame counters, fades, battle resolution, drops and
     * network commands all change here. The order of blocks sets their layering, so later blocks
     * draw on top.
     */
    public final void paint(Graphics graphics) {
        try {
            // A new wrapper is built every call, around the Graphics passed to this paint.
            graphicsWrapper = new GraphicsWrapper(graphics);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            // While intro text is set, only its page and the skip buttons are drawn. Lines are 20
            // px apart at anchor 20 (TOP|LEFT).
            if (pages != null) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 255, 0);
                for (byte i = 0; i < pages[this.pageIndex].length; i++) {
                    graphics.drawChars(pages[this.pageIndex][i], 0, pages[this.pageIndex][i].length, 17, 20 + 20 * i, Graphics.TOP | Graphics.LEFT);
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
            // splashFrames counts splash frames here. Counting from 0, the 11th call clears showingSplash
            // and still returns.
            if (showingSplash) {
                hud.drawSplash(graphics);
                if (++splashFrames > 10) {
                    showingSplash = false;
                }
                return;
            }
            switch (currentScreen) {
                case -4:
                    {
                        // When text input is requested, the text box is shown instead and this frame stops.
                        if (textInputRequested && MainProg.display.getCurrent() != MainProg.textInputBox) {
                            MainProg.display.setCurrent(MainProg.textInputBox);
                            return;
                        }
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
                    // fadeLevel climbs by 1 per frame and holds at 255. It is placed in the alpha
                    // byte with the RGB part at zero.
                    if (++fadeLevel > 254) {
                        fadeLevel--;
                    }
                    graphicsWrapper.setColor(fadeLevel << 24);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(255, 255, 0);
                    graphics.drawString("正在连接服务器", 120, 30, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("请稍候", 120, 60, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 0:
                    if (quitPromptOpen) {
                        hud.drawBeveledBox(graphics, 37, 70, 164, 38, 0, false);
                        graphics.drawString("想要退出神役吗？", 47, 75, 0);
                        hud.drawDualButtons(graphics, 42, 196, 98, "返回", "退出", 2);
                        return;
                    }
                    // When either static flag equals 1, the main menu is replaced by the
                    // connecting screen.
                    if (loginPresses != 1 && registerPresses != 1) {
                        hud.drawMainMenu(graphics, cursorIndex);
                        break;
                    }
                    setMode(-1);
                    return;
                case 1:
                    {
                        hud.drawTitledBox(graphics, graphicsWrapper, 56, 40, 128, 208, "选择区域");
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
                        hud.drawTitledBox(graphics, graphicsWrapper, 56, 40, 128, 208, "选择服务器");
                        drawList(graphics, textTables[currentPage], 61);
                        if (hud.flashCounter == 0) {
                            // The chosen server's host comes from dialog, command 16 is sent, and
                            // the list is replaced by an empty 1x3 table.
                            serverLink.host = new String(dialog[currentPage][cursorIndex]);
                            sendPacket((short) 16);
                            setMode(-1);
                            textTables = new char[1][3][];
                            swapImageSet(0);
                            hud.flashCounter = -1;
                            break;
                        }
                        int length;
                        if ((length = textTables[currentPage].length) > 6) {
                            length = 6;
                        }
                        int i = 94 - length * 13 + cursorIndex * 30 + 50;
                        hud.drawFlash(graphics, 60, i - 6, 120, 30);
                        break;
                    }
                // Cases fall through on purpose: each group checks textInputRequested first, then all share
                // the map drawing below.
                case 5:
                    if (textInputRequested && MainProg.display.getCurrent() != MainProg.textInputBox) {
                        MainProg.display.setCurrent(MainProg.textInputBox);
                        return;
                    }
                case 6:
                case 13:
                case 14:
                case 15:
                case 20:
                case 30:
                case 44:
                    if (textInputRequested && MainProg.display.getCurrent() != MainProg.textInputBox) {
                        MainProg.display.setCurrent(MainProg.textInputBox);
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
                        // After the flag is set, huntLockFrames counts up to 301 frames and then
                        // clears it.
                        if (huntLocked && ++huntLockFrames > 300) {
                            huntLockFrames = 0;
                            huntLocked = false;
                        }
                        if (minimapOpen) {
                            drawMap(graphics, true);
                            return;
                        }
                        // The camera follows the player's drawn position [3],[4], raised 20 px.
                        cameraPos = setCameraTarget(actors[0][3], actors[0][4] - 20);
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
                                    // that, canTriggerScript re-arms only after every object has left the
                                    // screen, so each approach triggers at most one script.
                                    num = 0;
                                    // In byte 0, bit 7 hides the sprite, bits 4-6 choose one of 8
                                    // images, and the low bits choose the marker frame. Bit 3
                                    // marks an object that triggers a script.
                                    if ((mapObjects[i][0] & 0x80) == 0) {
                                        graphics.drawImage(images[mapObjects[i][0] >> 4 & 7], (mapObjects[i][1] << 4) - cameraPos[0],
                                                (mapObjects[i][2] << 4) - cameraPos[1], Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                    if (overlayMode == 0) {
                                        drawOutlinedText(graphics, npcNames[i], cellX - cameraPos[0], cellY - cameraPos[1] - 35, 0xffff00);
                                    }
                                    if ((mapObjects[i][0] & 7) < 2) {
                                        drawFrame(graphics, graphicsWrapper, cellX - cameraPos[0], cellY - cameraPos[1] - 15, 4, 0, 0, 0);
                                    }
                                    if ((mapObjects[i][0] & 7) == 2) {
                                        drawFrame(graphics, graphicsWrapper, cellX - cameraPos[0], cellY - cameraPos[1] - 15, 4, 0, 1, 0);
                                    }
                                    if ((mapObjects[i][0] & 0xf) == 6) {
                                        drawFrame(graphics, graphicsWrapper, cellX - cameraPos[0], cellY - cameraPos[1] - 15, 4, 0, 2, 0);
                                    }
                                    if (Math.abs(cellX - actors[0][1]) < 40 && Math.abs(cellY - actors[0][2]) < 40
                                            && (mapObjects[i][0] & 8) == 8 && canTriggerScript && teamRole == -1) {
                                        // canTriggerScript is cleared even when parseScript returns null.
                                        dataStream = parseScript(mapObjects[i]);
                                        if (dataStream != null) {
                                            openScriptDialog();
                                        }
                                        canTriggerScript = false;
                                    }
                                }
                            }
                            if (num != 0) {
                                canTriggerScript = true;
                            }
                        }
                        // actors ends at the first row whose [0] is -100. collisionEnabled is
                        // cleared whenever index 1 is reached, even if that row is the sentinel.
                        for (int i = 0; i < actors.length; i++) {
                            if (i > 0 || teamRole > 0) {
                                collisionEnabled = false;
                            }
                            if (actors[i][0] == -100) {
                                break;
                            }
                            // This reload runs only on the first pass. If the player's tile is
                            // blocked or the last reported tile y is negative, the player is
                            // placed again.
                            if (dialogOpen) {
                                if (monsterTypeStats != null) {
                                    swapImageSet(0);
                                } else {
                                    swapImageSet(-1);
                                }
                                dialogOpen = false;
                                if (isBlocked(actors[0][1], actors[0][2]) || attributes[4] < 0) {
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
                            if (overlayMode == 0) {
                                name = textTables[4][i];
                            }
                            if (overlayMode == 1) {
                                name = actorNames[i];
                            }
                            // A true return means the animation cycle ended, so the per-actor
                            // frame counter restarts. actorNameColors[i] packs three bytes into a
                            // 24-bit colour, and bit 15 of actors[i][5] goes in as a separate
                            // argument.
                            if (updateActor(graphics, graphicsWrapper, actors[i], name, animCounters[i], (byte) 6, actors[i][5] >> 15 & 1, actors[i][5],
                                    (byte) 0, (byte) 0, ((actorNameColors[i][0] & 0xff) << 16) + ((actorNameColors[i][1] & 0xff) << 8) + (actorNameColors[i][2] & 0xff))) {
                                animCounters[i] = 0;
                            } else {
                                animCounters[i]++;
                            }
                            // Bits 14 and 13 of actors[i][5] draw a clipped region of
                            // activityIcons over the actor. The clip is restored to the full
                            // screen because later drawing assumes it.
                            if ((actors[i][5] & 0x4000) == 16384) {
                                graphics.setClip(actors[i][3] - cameraPos[0] - 11, actors[i][4] - cameraPos[1] - 14, 15, 13);
                                graphics.drawImage(activityIcons, actors[i][3] - cameraPos[0] - 11, actors[i][4] - cameraPos[1] - 14, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 240, 320);
                            }
                            if ((actors[i][5] & 0x2000) == 8192) {
                                graphics.setClip(actors[i][3] - cameraPos[0] - 21, actors[i][4] - cameraPos[1] - 13, 40, 14);
                                graphics.drawImage(activityIcons, actors[i][3] - cameraPos[0] - 36, actors[i][4] - cameraPos[1] - 13, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 240, 320);
                            }
                        }
                        if (levelUpShown && !fadeOut && !rewardPopup && banner == 0) {
                            // The level-up animation plays three full cycles: levelUpCycle goes 0,
                            // 1, 2 before it clears.
                            if (drawFrame(graphics, graphicsWrapper, actors[0][3] - cameraPos[0], actors[0][4] - cameraPos[1], 5, 0, 0, cardPhase)) {
                                if (levelUpCycle++ >= 2) {
                                    levelUpShown = false;
                                    levelUpCycle = 0;
                                }
                                cardPhase = 0;
                            } else {
                                cardPhase++;
                            }
                        }
                        if (monsterTypeStats != null) {
                            collisionEnabled = true;
                            // monsterSlots rows are monsters until a row with id -1 or the 20th row.
                            // Their animation counters live in animCounters 100-119.
                            for (int i = 0; i < monsterSlots.length && monsterSlots[i][0] != -1; i++) {
                                char[] name = null;
                                if (overlayMode == 0) {
                                    name = monsterTypeNames[monsterSlots[i][0]];
                                }
                                if (updateActor(graphics, graphicsWrapper, monsterSlots[i], name, animCounters[100 + i], (byte) 3, 2, 0, monsterDirs[i][0],
                                        monsterDirs[i][1], 16777215)) {
                                    animCounters[100 + i] = 0;
                                } else {
                                    animCounters[100 + i]++;
                                }
                                // An encounter starts when a monster is within 16 px of the
                                // player's position and no dialog, menu, action or online state
                                // blocks it. The break allows at most one encounter per frame.
                                if (dialog == null && !stallOpen && !hunting && teamRole <= 0 && Math.abs(monsterSlots[i][3] - actors[0][1]) <= 16
                                        && Math.abs(monsterSlots[i][4] - actors[0][2]) <= 16 && !autoPlay && !inSubMenu) {
                                    monsterKind = (byte) monsterSlots[i][0];
                                    enemyCount = (byte) (monsterSlots[i][5] + 1);
                                    tryStartBattle();
                                    break;
                                }
                            }
                            // pick new random wander targets; monsters near the player head for the player
                            if (++wanderTimer > 20) {
                                for (int i = 0; i < 20; i++) {
                                    short s = (short) Math.abs(random.nextInt() % 1024);
                                    int axis = Math.abs(random.nextInt() % 2);
                                    if (s > monsterSlots[i][axis + 1]) {
                                        monsterDirs[i][axis] = 16;
                                    } else {
                                        monsterDirs[i][axis] = -16;
                                    }
                                    monsterSlots[i][axis + 1] = s;
                                    if (Math.abs(monsterSlots[i][3] - actors[0][1]) <= 64 && Math.abs(monsterSlots[i][4] - actors[0][2]) <= 64) {
                                        monsterSlots[i][1] = actors[0][1];
                                        monsterSlots[i][2] = actors[0][2];
                                    } else {
                                        monsterSlots[i][2] = monsterSlots[i][4];
                                        monsterSlots[i][1] = monsterSlots[i][3];
                                    }
                                }
                                wanderTimer = 0;
                            }
                        }
                        // The second drawMap pass comes after the sprites, so it covers them.
                        drawMap(graphics, true);
                        if (overlayMode == 0) {
                            // Age is split into 365-day years. For example, 800 days shows "2 岁 70
                            // 天".
                            drawOutlinedText(graphics,
                                    new String(new StringBuffer().append("").append(ageDays / 365).append(" 岁 ")
                                    .append(ageDays % 365).append(" 天").toString()).toCharArray(), 55, 37, 0xffff00);
                        }
                        hud.drawSideTabs(graphics);
                        if (visibleActors != null) {
                            hud.drawTabPanel(graphics, 5);
                            graphics.setColor(0);
                            // The page shown is listTop / 6, so listTop 13 shows 2.
                            graphics.drawString(new StringBuffer().append("").append(listTop / 6).toString(), 147, 58, 0);
                            drawList(graphics, textTables[14], 81);
                        }
                        if (currentScreen == 13) {
                            hud.drawTabPanel(graphics, 4);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.drawString(new StringBuffer().append("").append(listTop / 6).toString(), 147, 58, 0);
                            drawList(graphics, textTables[2], 81);
                        } else {
                            // The settings screen returns early. Dialogs, popups, player movement
                            // and the tile report do not run while it is shown.
                            if (currentScreen == 15) {
                                hud.drawSettingsPanel(graphics);
                                drawList(graphics, textTables[16], 80);
                                hud.drawNumber(graphics, fontSize, 139, 86, 0, 1);
                                graphics.setColor(0x66CC);
                                for (byte b1 = 0; b1 < 2; b1++) {
                                    if (settingToggles[b1]) {
                                        // Setting toggles 0 and 1 are drawn at y 112 and 142.
                                        graphics.drawString("开", 139, 57 + (b1 + 1) * 30 + 25, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        graphics.drawString("关", 139, 57 + (b1 + 1) * 30 + 25, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                return;
                            }
                            // Tile coordinates are pixel positions divided by 16. mapName is
                            // drawn twice in black at offsets and then in yellow, to give an
                            // outline.
                            if (overlayMode == 1) {
                                drawOutlinedText(graphics,
                                        new String(new StringBuffer().append("x:").append(actors[0][1] >> 4).append(" y:")
                                        .append(actors[0][2] >> 4).toString()).toCharArray(), 135, 36, 0xffff00);
                                if (mapName != null) {
                                    graphics.setColor(0);
                                    graphics.drawChars(mapName, 0, mapName.length, 3, 21, 0);
                                    graphics.drawChars(mapName, 0, mapName.length, 4, 20, 0);
                                    graphics.setColor(0xFFFF00);
                                    graphics.drawChars(mapName, 0, mapName.length, 3, 20, 0);
                                }
                            }
                            if (messageText != null) {
                                hud.drawBeveledBox(graphics, 0, 0, 240, 25, 0, false);
                                graphics.setColor(0);
                                graphics.drawChars(messageText, 0, messageText.length, 5, 5, Graphics.TOP | Graphics.LEFT);
                                hud.drawDualButtons(graphics, 25, 215, 266, "拒绝", "接受", 2);
                            }
                            if (drawing) {
                                animateMenuOpen(graphics, 26, 105, 188, 110, actors[0][3] - cameraPos[0] - 20, actors[0][4] - cameraPos[1] - 43, 40,
                                        52, 10);
                            }
                            if (inSubMenu) {
                                if (!awaitingSelect) {
                                    hud.drawListMenu(graphics, 0, cursorIndex, menuLabels);
                                    if (hud.flashCounter == 0) {
                                        confirmSelection();
                                    }
                                } else {
                                    // Submenu 7 reads textTables[6]; any other index n reads
                                    // textTables[n + 4], so 1 reads 5 and 3 reads 7.
                                    if (buttonFocus == 7) {
                                        hud.drawListMenu(graphics, buttonFocus, cursorIndex, textTables[buttonFocus - 1]);
                                    } else {
                                        hud.drawListMenu(graphics, buttonFocus, cursorIndex, textTables[5 + buttonFocus - 1]);
                                    }
                                    if (hud.flashCounter == 0) {
                                        handleMenuAction();
                                    }
                                }
                            }
                            // This early return also skips stepPlayer and the position report, so
                            // the player stands still while the exit prompt is open.
                            if (quitPromptOpen) {
                                hud.drawBeveledBox(graphics, 37, 70, 164, 38, 0, false);
                                graphics.drawString("想要退出神役吗？", 47, 75, 0);
                                hud.drawDualButtons(graphics, 42, 196, 98, "返回", "退出", 2);
                                return;
                            }
                            byte b1 = 0;
                            // An exit prompt appears when the player is within 25 px of an exit
                            // tile. With an empty array, nearExit keeps its previous value.
                            while (b1 < mapExits.length) {
                                if (Math.abs(actors[0][1] - mapExits[b1][1] * 16) >= 25
                                        || Math.abs(actors[0][2] - mapExits[b1][2] * 16) >= 25) {
                                    nearExit = false;
                                    b1++;
                                    continue;
                                }
                                drawBanner(graphics, 1);
                                hud.drawDualButtons(graphics, 69, 171, 80, "不想", "离开", 0);
                                portalIndex = b1;
                                nearExit = true;
                                break;
                            }
                            movePlayer(bonus);
                            // report the player's tile position when it changes
                            if (!nearExit && teamRole <= 0 && ++tileReportTimer >= 6) {
                                if (attributes[3] != actors[0][1] >> 4 || attributes[4] != actors[0][2] >> 4) {
                                    attributes[3] = (byte) (actors[0][1] >> 4);
                                    attributes[4] = (byte) (actors[0][2] >> 4);
                                    sendPacket((short) 19);
                                }
                                tileReportTimer = 0;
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
                                if (revealProgress < dialog[dialogPage].length * dialog[dialogPage][0].length - 1) {
                                    revealProgress++;
                                } else {
                                    revealProgress = 100;
                                }
                                if (revealProgress < 100) {
                                    for (byte b2 = 0; b2 < revealProgress / 8; b2++) {
                                        graphics.drawChars(dialog[dialogPage][b2], 0, 8, 50, 60 + b2 * 25, Graphics.TOP | Graphics.LEFT);
                                    }
                                    // The partial line shows revealProgress % 8 characters. For
                                    // example, 19 gives two full lines plus 3 characters of the
                                    // third.
                                    graphics.drawChars(dialog[dialogPage][revealProgress / 8], 0, revealProgress % 8, 50, 60 + revealProgress / 8 * 25, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    // A finished page always draws 3 rows of 8 characters, so
                                    // every page needs at least that much text.
                                    for (byte b2 = 0; b2 < 3; b2++) {
                                        graphics.drawChars(dialog[dialogPage][b2], 0, 8, 50, 60 + b2 * 25, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                // Confirm buttons show only for chapters after the first and
                                // before the last.
                                if (chapterScripts != null && chapterIndex != 0 && chapterIndex < chapterScripts.length - 1) {
                                    hud.drawDualButtons(graphics, 25, 215, 266, "取消", "确定", 2);
                                }
                            }
                            if (currentScreen == 6) {
                                paintStats(graphics, graphicsWrapper);
                            }
                            if (currentScreen == 20) {
                                drawChatRecord(graphics, graphicsWrapper, chatHistory, null);
                            }
                            if (currentScreen == 23) {
                                drawChatRecord(graphics, graphicsWrapper, null, noteTexts);
                            }
                            if (currentScreen == 40) {
                                drawSlotPage(graphics, graphicsWrapper);
                                // Goods are paged 6 per page across 30 slots, and attrGrid is
                                // indexed [page][row]. Page 2, row 3 is slot 15.
                                byte b2 = (byte) (slotPage * 6 + cursorIndex);
                                if (activeCards[b2][0] != 0) {
                                    if (activeCards[b2][11] == 0 && (activeCards[b2][0] >> 13 & 7) >= 1) {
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
                                    } else if (!enteringQuantity && !enteringPrice) {
                                        hud.drawDualButtons(graphics, 42, 202, 238, "出摊", "选货", 1);
                                        // Drawing this state marks the slot in attrGrid, and that
                                        // mark enables the "出摊" button later.
                                        attrGrid[slotPage][cursorIndex] = 1;
                                    } else {
                                        hud.drawDualButtons(graphics, 42, 202, 238, "取消", "确定", 2);
                                    }
                                } else {
                                    hud.drawDualButtons(graphics, 42, 202, 238, "出摊", "选货", 1);
                                }
                                graphics.setColor(255, 255, 255);
                                if (enteringQuantity || enteringPrice) {
                                    new String(statLabels[11]);
                                    int i = activeCards[slotPage * 6 + cursorIndex][11];
                                    if (enteringPrice) {
                                        new String(statLabels[9]);
                                        i = buyPrice;
                                    }
                                    hud.drawBeveledBox(graphics, 29, 110, 186, 38, 0, false);
                                    graphics.setColor(0x66CC);
                                    if (enteringPrice) {
                                        graphics.drawString("价格", 42, 120, 0);
                                    } else {
                                        graphics.drawString("数量", 42, 120, 0);
                                    }
                                    graphics.setColor(0xFFFFFF);
                                    hud.drawNumber(graphics, i, 102, 123, 0, 1);
                                    hud.drawBottomBar(graphics);
                                }
                            }
                            if (currentScreen == 44) {
                                hud.drawTabPanel(graphics, 1);
                                graphics.setColor(0);
                                // factionIndex is 1-based; 0 draws no faction name.
                                if (factionIndex > 0) {
                                    graphics.drawString(new String(factionNames[factionIndex - 1]), 91, 74, Graphics.TOP | Graphics.LEFT);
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
                                // 100*(counters[0]-levelStartExp)/(nextLevelExp-levelStartExp) px,
                                // so nextLevelExp must differ from levelStartExp. With 200, 400 and 300 it is 50 px.
                                graphics.fillRect(97, 232, 100 * (counters[0] - levelStartExp) / (nextLevelExp - levelStartExp), 6);
                                graphics.setColor(0);
                                graphics.drawRect(96, 231, 102, 8);
                                graphics.setColor(0);
                                graphics.drawString(new String(className[0]), 96, 96, 0);
                                hud.drawNumber(graphics, winCount, 177, 144, 1, 1);
                                hud.drawNumber(graphics, lossCount, 177, 166, 1, 1);
                                hud.drawNumber(graphics, honor, 96, 188, 0, 1);
                                hud.drawNumber(graphics, stats[5], 96, 210, 0, 1);
                            }
                            if ((currentScreen == 19 || currentScreen == 10) && !inBattle) {
                                drawSlotPage(graphics, graphicsWrapper);
                            }
                            if (currentScreen == 45 || currentScreen == 7 || currentScreen == 12 || currentScreen == 18 || currentScreen == 9
                                    || currentScreen == 21 || currentScreen == 11) {
                                drawSlotPage(graphics, graphicsWrapper);
                            }
                            if (rewardPopup) {
                                // The popup rises 8 px per frame for 21 frames and then clears
                                // itself.
                                hud.drawBeveledBox(graphics, 5, 80 - popupTick * 8, 120, 25, 0, false);
                                graphics.setColor(0);
                                graphics.drawString(new StringBuffer().append("金钱+　").append(moneyGained)
                                        .toString(), 9, 84 - popupTick * 8, Graphics.TOP | Graphics.LEFT);
                                hud.drawBeveledBox(graphics, 5, 105 - popupTick * 8, 120, 25, 0, false);
                                graphics.setColor(0);
                                graphics.drawString(new StringBuffer().append("经验+　").append(expGained)
                                        .toString(), 9, 109 - popupTick * 8, Graphics.TOP | Graphics.LEFT);
                                if (++popupTick > 20) {
                                    popupTick = 0;
                                    rewardPopup = false;
                                }
                            }
                            if (emoteGridOpen) {
                                hud.drawBeveledBox(graphics, 55, 77, 136, 150, 0, false);
                                graphics.setColor(0xCC0000);
                                graphics.drawString("选择表情", 60, 82, 0);
                                for (int i = 0; i < 3; i++) {
                                    for (int i1 = 0; i1 < 4; i1++) {
                                        // The emote grid has 3 rows of 4 using frames 6-17, spaced
                                        // 28 px apart. cursorIndex is the column and cursorRow the
                                        // row.
                                        drawFrame(graphics, graphicsWrapper, 75 + i1 * 28, 70 + i * 28 + 55, 3, 0, i * 4 + i1 + 6, 0);
                                    }
                                }
                                hud.drawCornerMarks(graphics, 72 + cursorIndex * 28, 67 + cursorRow * 28 + 55, 18, 18);
                                hud.drawDualButtons(graphics, 60, 186, 217, "返回", "确定", 2);
                            }
                        }
                    }
                    break;
                case 41:
                    drawCharacterList(graphics, graphicsWrapper);
                    // selectedIndex must be set to a valid row before confirmRetire is set, because
                    // it starts at -1.
                    if (confirmRetire) {
                        hud.drawDualButtons(graphics, 30, 210, 290, "取消", "确定", 2);
                        graphics.setColor(255, 255, 0);
                        graphics.setClip(0, 0, 240, 320);
                        hud.drawBeveledBox(graphics, 18, 123, 204, 43, 0, false);
                        graphics.drawString(new StringBuffer().append(new String(textTables[0][selectedIndex]))
                                .append("将告老还乡。").toString(), 120, 136, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    hud.drawDualButtons(graphics, 30, 210, 290, "取消", "确定", 0);
                    break;
                case 42:
                    if (textInputRequested && MainProg.display.getCurrent() != MainProg.textInputBox) {
                        MainProg.display.setCurrent(MainProg.textInputBox);
                        return;
                    }
                    drawCreateCharacter(graphics, graphicsWrapper);
                    break;
                default:
                    break;
            }
            if (inBattle && (currentScreen == 8 || currentScreen == 10 || currentScreen == 18)) {
                hud.drawBattleFrame(graphics);
                if (choosingTarget) {
                    hud.drawDualButtons(graphics, 10, 230, 290, "取消", "确定", 2);
                }
                graphics.setColor(0);
                graphics.drawString(new String(textTables[4][0], 0, textTables[4][0].length), 10, 8, Graphics.TOP | Graphics.LEFT);
                if (loadProgress > 0) {
                    loadProgress--;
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
                        // home spots, and only when actionTarget is above 9.
                        if (!this.actionPlaying || this.actionPlaying && actionTarget > 9 && i != actorSlot) {
                            drawFrame(graphics, graphicsWrapper, positions[i][0], positions[i][1], i1, slotStates[i], i2, 0);
                        }
                        // The unit being acted on, or the acting unit and its target during damage
                        // numbers, is drawn at staging spot 10 (player side) or 11 (enemy side).
                        if (this.actionPlaying && i == unitStats[this.activeUnit][1] || showingDamage && this.actionPlaying && (i == actionTarget || i == actorSlot)) {
                            int i3 = 11;
                            if (i < 5) {
                                i3 = 10;
                            }
                            drawFrame(graphics, graphicsWrapper, positions[i3][0], positions[i3][1], i1, slotStates[i], i2, 0);
                        }
                        if (i == selectedUnit && autoPlay) {
                            drawOutlinedText(graphics, textTables[4][0], positions[i][0], positions[i][1] - 35, 16777215);
                        }
                    }
                }
                if (hud.selectedIndex == 4) {
                    hud.drawBeveledBox(graphics, 7, 37, 22, 60, 0, true);
                    drawFrame(graphics, graphicsWrapper, 10, 39, 4, 0, 0, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("攻", 10, 58, 0);
                    graphics.drawString("击", 10, 78, 0);
                } else {
                    hud.drawBeveledBox(graphics, 6, 36, 22, 60, 0, false);
                    drawFrame(graphics, graphicsWrapper, 9, 38, 4, 0, 0, 0);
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
                    drawFrame(graphics, graphicsWrapper, 216, 39, 4, 0, 1, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("道", 216, 58, 0);
                    graphics.drawString("具", 216, 78, 0);
                } else {
                    hud.drawBeveledBox(graphics, 212, 36, 22, 60, 0, false);
                    drawFrame(graphics, graphicsWrapper, 215, 38, 4, 0, 1, 0);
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
                    drawFrame(graphics, graphicsWrapper, 10, 107, 4, 0, 2, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("魔", 10, 126, 0);
                    graphics.drawString("法", 10, 146, 0);
                } else {
                    hud.drawBeveledBox(graphics, 6, 104, 22, 60, 0, false);
                    drawFrame(graphics, graphicsWrapper, 9, 106, 4, 0, 2, 0);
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
                    drawFrame(graphics, graphicsWrapper, 216, 107, 4, 0, 3, 0);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("逃", 216, 126, 0);
                    graphics.drawString("跑", 216, 146, 0);
                } else {
                    hud.drawBeveledBox(graphics, 212, 104, 22, 60, 0, false);
                    drawFrame(graphics, graphicsWrapper, 215, 106, 4, 0, 3, 0);
                    if (cursorIndex == 3) {
                        graphics.setColor(0x66CC);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString("逃", 215, 125, 0);
                    graphics.drawString("跑", 215, 145, 0);
                }
                if (choosingTarget) {
                    graphics.setColor(255, 255 - battleAnimFrame * 50, 0);
                    if (++battleAnimFrame > 5) {
                        battleAnimFrame = 0;
                    }
                    graphics.drawRect(positions[cursor][0] - 12 + battleAnimFrame * 2, positions[cursor][1] - rectOffset - 7 + battleAnimFrame * 2 - 20,
                            24 - battleAnimFrame * 4, 25 - battleAnimFrame * 4);
                }
                // end-of-round effects: poison damage and paralysis
                if (roundEndPending && !showingDamage) {
                    if (++battleAnimFrame > 10) {
                        battleAnimFrame = 0;
                        roundEndPending = false;
                        if (statusEffects[0][8][0] > 0) {
                            endTurn((byte) -1);
                            return;
                        }
                        battleMenuOpen = true;
                        return;
                    }
                    for (int i = 0; i < 10; i++) {
                        if (statusEffects[i][2][1] > 0) {
                            drawOutlinedText(graphics,
                                    new String(new StringBuffer().append("毒 -").append(statusEffects[i][2][1]).toString())
                                    .toCharArray(), positions[i][0], positions[i][1] - battleAnimFrame * 10, 65280);
                        }
                        if (statusEffects[i][8][0] > 0) {
                            drawOutlinedText(graphics, new String("麻").toCharArray(), positions[i][0], positions[i][1] - battleAnimFrame * 10 - 14,
                                    11842740);
                        }
                    }
                    return;
                }
                // An action is applied only once runEffectScripts returns -1, and only while no damage
                // numbers are on screen. showingDamage then blocks a second application until the numbers
                // finish.
                if (this.actionPlaying && !showingDamage && runEffectScripts(graphics, graphicsWrapper) == -1) {
                    activeUnitTarget = unitStats[this.activeUnit][1];
                    // Fields of the acting row: [0] is the slot, [1] the target (above 9 means a
                    // whole side), and [11] the amount in its low 15 bits. [10] bits 6-10 hold the
                    // effect kind, and [9] bits 11-15 hold the turn count. Kinds 0 and 1 deal
                    // damage through applyAttack; any other kind is stored as a status effect in
                    // statusEffects[slot][kind].
                    if ((unitStats[this.activeUnit][11] & 0x7fff) >= 0 && activeUnitTarget > -1) {
                        int i = (unitStats[this.activeUnit][10] & 0x7c0) >> 6;
                        hitAmounts[0] = (short) (unitStats[this.activeUnit][11] & 0x7fff);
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
                                            statusEffects[unitStats[i2][0]][i][0] = (short) (unitStats[this.activeUnit][9] >> 11);
                                            statusEffects[unitStats[i2][0]][i][1] = (short) (hitAmounts[0] * i1);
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
                                statusEffects[unitStats[this.activeUnit][1]][i][0] = (short) (unitStats[this.activeUnit][9] >> 11);
                                statusEffects[unitStats[this.activeUnit][1]][i][1] = (short) (hitAmounts[0] * i1);
                            }
                        } else if (activeUnitTarget > 9) {
                            // b1 counts the enemies hit so far and is passed to applyAttack.
                            // hitEnemySide decides which five slots show damage numbers.
                            byte b1 = 0;
                            for (int i2 = 0; i2 < 10; i2++) {
                                if (unitStats[i2][0] != -1 && unitStats[i2][0] / 5 != unitStats[this.activeUnit][0] / 5) {
                                    applyAttack(b1, i, i2);
                                    if (i2 >= 5 || teamRole >= 0) {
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
                    showingDamage = true;
                    this.actionPlaying = false;
                }
                if (showingDamage) {
                    if (actionTarget < 5 && !fleeChosen) {
                        hud.drawNumber(graphics, Math.abs(hitAmounts[0]), positions[10][0] - 10, positions[10][1] - 32 - damageFrame * 15, 0, 1);
                    }
                    if (actionTarget >= 5 && actionTarget < 10) {
                        hud.drawNumber(graphics, Math.abs(hitAmounts[0]), positions[11][0] - 10, positions[11][1] - 32 - damageFrame * 15, 0, 1);
                    }
                    if (actionTarget > 9) {
                        int i = 0;
                        if (hitEnemySide) {
                            i = 5;
                        }
                        for (int i1 = i; i1 < i + 5; i1++) {
                            if (slotStates[i1] != -2) {
                                hud.drawNumber(graphics, Math.abs(hitAmounts[i1 % 5]), positions[i1][0] - 10, positions[i1][1] - 32 - damageFrame * 15, 0,
                                        1);
                            }
                        }
                    }
                    // Damage numbers rise 15 px per frame for 7 frames (damageFrame 0..6) before
                    // the action is resolved.
                    if (++damageFrame > 6) {
                        showingDamage = false;
                        damageFrame = 0;
                        hitEnemySide = false;
                        for (int i = 0; i < 10; i++) {
                            if (unitStats[i][11] == -2) {
                                slotStates[unitStats[i][0]] = -2;
                            }
                            // unitStats[i][3] accumulates damage taken and is floored at 0.
                            // Negative status amounts, which come from hostile effects, increase
                            // it. The unit falls once it exceeds [4]: with [4]=50, a value of 51
                            // removes it. Field [5] is handled the same way against statusEffects row
                            // 3.
                            if (unitStats[i][4] > 0) {
                                unitStats[i][3] -= statusEffects[unitStats[i][0]][2][1];
                                if (unitStats[i][3] < 0) {
                                    unitStats[i][3] = 0;
                                }
                                unitStats[i][5] -= statusEffects[unitStats[i][0]][3][1];
                                if (unitStats[i][5] < 0) {
                                    unitStats[i][5] = 0;
                                }
                                if (unitStats[i][3] > unitStats[i][4]) {
                                    // roll the monster's drops
                                    if (!autoPlay && slotStates[unitStats[i][0]] == 2) {
                                        for (byte b1 = 0; b1 < 3; b1++) {
                                            if (Math.abs(random.nextInt() % 65535)
                                                    < (monsterTypeStats[monsterKind][19 + b1 * 2] & 0xffff)) {
                                                dropQueue[dropCount] = monsterTypeStats[monsterKind][18 + b1 * 2];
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
                                    if (statusEffects[i][b1][0] <= 0) {
                                        statusEffects[i][b1][1] = 0;
                                    }
                                }
                            }
                        } else {
                            // Command 198 is sent at most once per loss, because fallReported stays
                            // set until resetBattle clears it. Setting stats[8] to stats[14]-1
                            // leaves the top health bar nearly empty.
                            if ((teamRole >= 0 || autoPlay) && !fallReported) {
                                sendPacket((short) 198);
                                fallReported = true;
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
                                // statusEffects[unit][8] turn count is 0 or less. If no unit qualifies,
                                // the end-of-round effects start, unless a 198 command is already
                                // pending.
                                if (unitStats[unit][0] >= 0 && (unitStats[unit][0] < 0 || slotStates[unitStats[unit][0]] != -2)
                                        && unitStats[unit][9] != -1 && statusEffects[unit][8][0] <= 0) {
                                    startUnitAction(unit);
                                    return;
                                }
                            }
                            if (!fallReported) {
                                roundEndPending = true;
                            }
                            return;
                        }
                        // winningSide 1 means the player side (slots 0-4) was wiped, and 0 means
                        // the enemy side was. If both sides are empty the enemy check runs last,
                        // so the result counts as a win. The banner is only set in offline manual
                        // battles.
                        if (b1 == 0) {
                            winningSide = 1;
                            if (!autoPlay && teamRole < 0) {
                                banner = 8;
                            }
                        }
                        if (b2 == 0) {
                            winningSide = 0;
                            if (!autoPlay && teamRole < 0) {
                                banner = 12;
                            }
                        }
                        // Command 199 is sent in online or auto battles, and also after an offline
                        // win that queued drops.
                        if (autoPlay || teamRole >= 0 || winningSide == 0 && dropCount > 0) {
                            cardPhase = 1;
                            roundEndPending = false;
                            sendPacket((short) 199);
                        }
                        // Offline win reward: each monsterTypeStats row field is scaled by enemyCount.
                        // For example, 30 with tier 2 gives 60. The encounter's script stream then
                        // runs once.
                        if (!autoPlay && teamRole < 0 && winningSide == 0) {
                            addRewards(monsterTypeStats[monsterKind][15] * enemyCount, monsterTypeStats[monsterKind][17] * enemyCount, monsterTypeStats[monsterKind][16] * enemyCount);
                            rewardPopup = true;
                            if (dataStream != null) {
                                runScriptCommands(dataStream);
                            }
                        }
                        if (winningSide == 1 && !autoPlay) {
                            loseExperience();
                        }
                        if (teamRole < 0 && !autoPlay) {
                            endBattle();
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
                // line from monsterTexts when chosenActions is below 5.
                if (this.actionPlaying || showingDamage) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(32, 36, 176, 42);
                    graphics.fillRect(32, 204, 176, 42);
                    graphics.setColor(0);
                    if (!autoPlay && this.actionPlaying) {
                        graphics.setColor(0);
                        if (this.activeUnit >= 5 && chosenActions[this.activeUnit] < 5) {
                            graphics.drawString(new String(monsterTexts[monsterKind][chosenActions[this.activeUnit]]), 120, 257, Graphics.TOP | Graphics.HCENTER);
                        }
                        graphics.drawChars(monsterTypeNames[monsterKind], 0, monsterTypeNames[monsterKind].length, 125, 283, Graphics.TOP | Graphics.LEFT);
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
                        if ((slot = findSlotIndex(i1)) != -1) {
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
                    drawSlotPage(graphics, graphicsWrapper);
                }
            }
            if (dialogBlocks != null) {
                graphics.setClip(0, 0, 240, 320);
                hud.drawBeveledBox(graphics, 32, 50, 176, 208, 0, false);
                graphics.setColor(0, 0, 0);
                for (byte b1 = 0; b1 < dialogBlocks[blockIndex].length; b1++) {
                    // Block lines are centred at x 120 (anchor 17 is TOP|HCENTER), spaced 30 px
                    // apart from y 102.
                    graphics.drawChars(dialogBlocks[blockIndex][b1], 0, dialogBlocks[blockIndex][b1].length, 120, 52 + 30 * b1 + 50, Graphics.TOP | Graphics.HCENTER);
                }
            }
            // loadProgress is the bar width in pixels and counts down once per battle frame.
            if (loadProgress > 0) {
                drawPanel(graphics, -1593835521, 69, 140, 102, 5);
                graphics.setColor(0, 0, 255);
                graphics.fillRect(70, 141, loadProgress, 3);
            }
            // banner is stored one higher than the title index, so 0 means no banner.
            if (banner != 0) {
                drawBanner(graphics, banner - 1);
            }
            try {
                // scrolling broadcast line; finished lines move into the chat history
                if (chatIndex >= 0 && tickerText != null && (currentScreen == 5 || currentScreen == 8) && !inSubMenu && !awaitingSelect && !this.actionPlaying) {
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
                    graphics.drawString(tickerText, 260 - tickerStep * (5 + fontSize * 3), textY, Graphics.TOP | Graphics.LEFT);
                    // A colour byte [3] of 6 or more draws an icon frame just left of the text.
                    if (chatColors[0][3] >= 6) {
                        drawFrame(graphics, graphicsWrapper, 260 - tickerStep * (5 + fontSize * 3) - 18, textY + 3, 3, 0, chatColors[0][3], 0);
                    }
                    // Once the line has fully left the screen, it is copied into chatHistory slot 0
                    // as a fresh array and the 40-entry history shifts down by one. The queue then
                    // shifts up, and the new head becomes tickerText.
                    if (++tickerStep * (5 + fontSize * 3) > tickerText.length() * (5 + fontSize * 3) + 260) {
                        tickerStep = 0;
                        chatIndex--;
                        if (chatHistory[0] != null) {
                            for (byte b1 = 39; b1 > 0; b1--) {
                                chatHistory[b1] = chatHistory[b1 - 1];
                                chatHistoryColors[b1][0] = chatHistoryColors[b1 - 1][0];
                                chatHistoryColors[b1][1] = chatHistoryColors[b1 - 1][1];
                                chatHistoryColors[b1][2] = chatHistoryColors[b1 - 1][2];
                                chatHistoryColors[b1][3] = chatHistoryColors[b1 - 1][3];
                            }
                            chatHistory[0] = new char[chatQueue[0].length];
                            for (int i1 = 0; i1 < chatHistory[0].length; i1++) {
                                chatHistory[0][i1] = chatQueue[0][i1];
                            }
                            chatHistoryColors[0][0] = chatColors[0][0];
                            chatHistoryColors[0][1] = chatColors[0][1];
                            chatHistoryColors[0][2] = chatColors[0][2];
                            chatHistoryColors[0][3] = chatColors[0][3];
                        } else {
                            for (int i1 = 39; i1 > 1; i1--) {
                                if (chatHistory[i1 - 1] != null) {
                                    chatHistory[i1] = chatHistory[i1 - 1];
                                    chatHistoryColors[i1][0] = chatColors[i1 - 1][0];
                                    chatHistoryColors[i1][1] = chatColors[i1 - 1][1];
                                    chatHistoryColors[i1][2] = chatColors[i1 - 1][2];
                                    chatHistoryColors[i1][3] = chatColors[i1 - 1][3];
                                }
                            }
                            chatHistory[0] = new char[chatQueue[0].length];
                            for (int i1 = 0; i1 < chatHistory[0].length; i1++) {
                                chatHistory[0][i1] = chatQueue[0][i1];
                            }
                            chatHistoryColors[0][0] = chatColors[0][0];
                            chatHistoryColors[0][1] = chatColors[0][1];
                            chatHistoryColors[0][2] = chatColors[0][2];
                            chatHistoryColors[0][3] = chatColors[0][3];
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
                            tickerText = new String(chatQueue[0]);
                        }
                    }
                }
            } catch (Exception e1) {}
            // The fade-in drops by 45 per frame. From 255 it passes 210, 165, 120, 75 and 30, then
            // ends at 0 on the 6th frame.
            if (fadeOut) {
                if (fadeLevel > 45) {
                    fadeLevel -= 45;
                } else {
                    fadeOut = false;
                    fadeLevel = 0;
                }
            }
            // fade to black, then switch to the queued mode and fade back in
            if (switching) {
                loadProgress = 0;
                if (fadeLevel < 225) {
                    fadeLevel += 30;
                } else {
                    setMode(nextScreen);
                    // Screen 3 starts with cursor 1 when the first entry of textTables[0] is empty.
                    if (currentScreen == 3 && textTables[0][0] == null) {
                        cursorIndex = 1;
                    }
                    fadeLevel = 255;
                    switching = false;
                    fadeOut = true;
                }
            }
            // The stall text grows every 4 frames. statusTextFrame runs 0..24 and then wraps, and at 24
            // the text is empty for one frame. This counter is shared with the hunting text below.
            if ((actors[0][5] & 0x4000) == 16384) {
                hud.drawDualButtons(graphics, 25, 215, 266, "撤摊", "继续", 1);
                hud.drawBeveledBox(graphics, 75, 277, 40, 7, 0, false);
                hud.drawBeveledBox(graphics, 115, 266, 100, 26, 0, false);
                String s = "";
                switch (statusTextFrame / 4) {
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
                if (statusTextFrame++ / 4 >= 6) {
                    statusTextFrame = 0;
                }
            }
            if ((actors[0][5] & 0x2000) == 8192) {
                hud.drawDualButtons(graphics, 25, 215, 266, "取消", "继续", 1);
                hud.drawBeveledBox(graphics, 75, 277, 40, 7, 0, false);
                hud.drawBeveledBox(graphics, 115, 266, 100, 26, 0, false);
                String s = "";
                switch (statusTextFrame / 4) {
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
                if (statusTextFrame++ / 4 >= 6) {
                    statusTextFrame = 0;
                }
            }
            if (levelUpShown && !fadeOut && !rewardPopup && banner == 0 && currentScreen == 5) {
                hud.drawBeveledBox(graphics, 37, 70, 164, 28, 0, false);
                graphics.setColor(0xFF0000);
                graphics.drawString("恭喜您　升级啦！！！", 47, 75, 0);
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public final void setMode(int currentScreen)
    {
        // Cleared first so that screens outside the list below never keep an old image. A failed
        // load also leaves it null.
        this.itemIcons = null;
        this.currentScreen = (byte)currentScreen;
        this.nextScreen = 0;
        this.direction = 0;
        this.dialogPage = 0;
        this.slotPage = 0;
        this.listTop = 0;
        this.cursorRow = 0;
        this.cursorIndex = 0;
        try
        {
            if (this.currentScreen == 3)
            {
                this.menuLabels = this.loadTextTable("sm0", 4, 4, 8);
            }
            if (this.currentScreen == 5)
            {
                this.inBattle = false;
                this.actionPending = false;
                // Markers are reset only once monsterTypeStats has been loaded.
                if (this.monsterTypeStats != null)
                {
                    for (int i = 0; i < this.monsterSlots.length; ++i)
                    {
                        this.initPosition(this.monsterSlots[i], -1, -1);
                    }
                }
            }
            if (this.currentScreen == 45 || this.currentScreen == 40 || this.currentScreen == 6 || this.currentScreen == 7 || this.currentScreen == 9 || this.currentScreen == 10 || this.currentScreen == 11 || this.currentScreen == 12 || this.currentScreen == 16 || this.currentScreen == 21)
            {
                this.itemIcons = Image.createImage("/b.png");
            }
            if (this.currentScreen == 8)
            {
                // Images are released and the sub-level is entered only on the first entry.
                // Re-entering while inBattle keeps them.
                if (!this.inBattle)
                {
                    this.swapImageSet(1);
                    this.enterBattleMap();
                }
                this.dialogOpen = false;
                this.inBattle = true;
                // Re-allocated with 14 slots per row, while the field starts with 12.
                this.statusEffects = new short[10][14][2];

                // Slot 10 repeats slot 0's coordinates and slot 11 repeats slot 5's.
                this.positions[0][0] = 77;
                this.positions[0][1] =
                        this.positions[5][1] =
                        this.positions[10][1] =
                        this.positions[11][1] = 163;
                this.positions[1][0] =
                        this.positions[4][0] = 74;
                this.positions[1][1] =
                        this.positions[6][1] = 198;
                this.positions[2][0] =
                        this.positions[3][0] = 51;
                this.positions[2][1] =
                        this.positions[7][1] = 185;
                this.positions[3][1] =
                        this.positions[8][1] = 147;
                this.positions[4][1] =
                        this.positions[9][1] = 128;
                this.positions[5][0] = 165;
                this.positions[6][0] =
                        this.positions[9][0] = 168;
                this.positions[7][0] =
                        this.positions[8][0] = 191;
                this.positions[10][0] = 77;
                this.positions[11][0] = 165;
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void moveListCursor(final int n, final int n2)
    {
        this.nudgeArrows(this.currentScreen, n);
        // -1 or KEY_NUM2 moves back; -2 or KEY_NUM8 moves forward.
        if (n == -1 || n == KEY_NUM2)
        {
            if (this.cardPage > 0)
            {
                this.cardPage--;
            }
            if (this.cursorIndex > 0)
            {
                this.cursorIndex--;
            }
            if (this.cursorRow > 0)
            {
                this.cursorRow--;
                this.listTop = (byte)(this.cardPage / 6 * 6);
                return;
            }
        }
        if (n == -2 || n == KEY_NUM8)
        {
            if (++this.cursorIndex > n2 - 1)
            {
                --this.cursorIndex;
            }
            // The row stays within 0-5 and below n2. cursorIndex stays below n2, and cardPage
            // stays within 0-9.
            if (++this.cursorRow > 5 || this.cursorRow > n2 - 1)
            {
                --this.cursorRow;
            }
            if (this.cardPage < 9)
            {
                ++this.cardPage;
            }
        }
        // The first visible entry is the start of cardPage's group of six, e.g. page 7 gives 6.
        this.listTop = (byte)(this.cardPage / 6 * 6);
    }

    private void drawList(final Graphics graphics, final char[][] array, int n)
    {
        int i = 0;
        int b2 = 50;

        if (this.currentScreen == 13 || this.visibleActors != null)
        {
            b2 = 70;
        }
        if (this.currentScreen == 15)
        {
            b2 = 27;
            n -= 8;
        }
        // at most six entries are visible at once
        if ((i = array.length) > 6)
        {
            i = 6;
        }

        graphics.setColor(0, 0, 0);
        for (byte b4 = 0; b4 < i; ++b4)
        {
            // Rows are 30 px apart and centred on the count, e.g. 6 rows with b2 50 start at y 66
            // and end at 216.
            final int n3 = 94 - i * 13 + b4 * 30 + b2;
            // Entries past the end of the array, like null entries, leave a gap.
            if (this.listTop + b4 < array.length && array[this.listTop + b4] != null)
            {
                if (this.cursorIndex == b4 + this.listTop)
                {
                    graphics.setColor(255, 0, 0);
                    if (this.currentScreen == 15)
                    {
                        // On screen 15 the selected entry is not shifted the extra 10 px.
                        graphics.drawChars(array[this.listTop + b4], 0, array[this.listTop + b4].length, n, n3, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        graphics.drawChars(array[this.listTop + b4], 0, array[this.listTop + b4].length, n + 10, n3, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(0);
                }
                else
                {
                    if (this.currentScreen == 15)
                    {
                        // 26316 is 0x0066CC in setColor's 0xRRGGBB form.
                        graphics.setColor(26316);
                    }
                    else
                    {
                        graphics.setColor(0);
                    }
                    graphics.drawChars(array[this.listTop + b4], 0, array[this.listTop + b4].length, n, n3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * The fill covers width by height, and the bevel lines sit on the far edge at x+width and
     * y+height. Yellow is left set for text drawn next.
     */
    private static void drawPanel(final Graphics graphics, final int argb, final int n, final int n2, final int n3, final int n4)
    {
        graphics.setColor(argb);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(208, 255, 255);
        graphics.drawLine(n, n2, n + n3, n2);
        graphics.drawLine(n, n2, n, n2 + n4);
        graphics.setColor(0);
        graphics.drawLine(n, n2 + n4, n + n3, n2 + n4);
        graphics.drawLine(n + n3, n2, n + n3, n2 + n4);
        graphics.setColor(255, 255, 0);
    }

    /**
     * Reads n rows of n2 chars from resource s after skipping n3 chars, i.e. 2×n3 bytes. It
     * returns null if any read fails.
     */
    private char[][] loadTextTable(final String s, final int n, final int n2, final int n3)
    {
        try
        {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            // skip the leading characters before the requested table
            for (int i = 0; i < n3; ++i)
            {
                dataInputStream.readChar();
            }
            final char[][] array = new char[n][n2];
            for (byte b = 0; b < n; ++b)
            {
                readChars(dataInputStream, array[b]);
            }
            // 173 is the offset used for kindNames. Only that call fills itemData, reading it 48
            // bytes after that table ends.
            if (n3 == 112 + 61)
            {
                dataInputStream.skip(48L);
                dataInputStream.read(this.itemData);
            }
            dataInputStream.close();
            return array;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * The order of the reads is the stream format. textTables must already hold at least 18
     * entries.
     */
    private void loadCharacter(final DataInputStream dataInputStream)
    {
        try
        {
            this.activityIcons = Image.createImage("/s.png");
            dataInputStream.read(this.attributes);
            for (byte b = 0; b < 3; ++b)
            {
                this.counters[b] = dataInputStream.readInt();
            }
            readShorts(dataInputStream, this.stats, 10);
            dataInputStream.read(this.packedTable);

            this.textTables[0] = new char[6][];
            this.textTables[1] = new char[30][];
            // The "m" tables are packed back to back. Each offset is the previous offset plus rows
            // times width, e.g. 137 + 12×3 = 173. The order in the file is not the order of the
            // textTables indices.
            this.menuLabels = this.loadTextTable("m", 6, 4, 0);
            this.textTables[5] = this.loadTextTable("m", 5, 3, 24);
            this.textTables[6] = this.loadTextTable("m", 5, 3, 39);
            this.textTables[7] = this.loadTextTable("m", 6, 3, 54);
            this.textTables[8] = this.loadTextTable("m", 5, 3, 102);
            this.textTables[9] = this.loadTextTable("m", 7, 3, 72);
            this.textTables[10] = this.loadTextTable("m", 3, 3, 93);
            this.textTables[16] = this.loadTextTable("m", 3, 4, 117);
            this.textTables[17] = this.loadTextTable("m", 2, 4, 129);
            this.statLabels = this.loadTextTable("m", 12, 3, 137);
            this.kindNames = this.loadTextTable("m", 10, 3, 173);
            this.factionNames = this.loadTextTable("c", 2, 4, 45);

            // The count is a signed byte, so a value of 128 or more is negative and skips the
            // loop. The same field is reused for every count below.
            this.slotPage = dataInputStream.readByte();
            if (this.slotPage > 0)
            {
                for (byte b2 = 0; b2 < this.slotPage; ++b2)
                {
                    short readShort;
                    int n;
                    // the slot index is held in bits 7-9 of the first word
                    if ((n = (((readShort = dataInputStream.readShort()) & 0x380) >> 7) - 1) > 1)
                    {
                        // Raw slot values map as 1 to 0, 2 and 3 both to 1, and 4-7 to 2-5. A raw
                        // 0 gives -1, and the exception ends the whole load.
                        --n;
                    }
                    this.equipment[n][0] = readShort;
                    for (byte b3 = 1; b3 < 11; ++b3)
                    {
                        this.equipment[n][b3] = dataInputStream.readShort();
                    }
                    this.textTables[0][n] = readChars(dataInputStream, 5);
                }
            }

            this.slotPage = dataInputStream.readByte();
            if (this.slotPage > 30)
            {
                this.slotPage = 30;
            }
            if (this.slotPage > 0)
            {
                for (byte b5 = 0; b5 < this.slotPage; ++b5)
                {
                    readShorts(dataInputStream, this.activeCards[b5], 11);
                    this.textTables[1][b5] = readChars(dataInputStream, 5);
                }
            }

            this.slotPage = dataInputStream.readByte();
            if (this.slotPage > this.skillStats.length)
            {
                this.slotPage = (byte)this.skillStats.length;
            }
            if (this.slotPage > 0)
            {
                for (byte b6 = 0; b6 < this.slotPage; ++b6)
                {
                    readShorts(dataInputStream, this.skillStats[b6], 10);
                    this.skillNames[b6] = readChars(dataInputStream, 10);
                }
            }

            this.slotPage = dataInputStream.readByte();
            this.textTables[2] = new char[10][];
            if (this.slotPage > this.textTables[2].length)
            {
                this.slotPage = (byte)this.textTables[2].length;
            }
            if (this.slotPage > 0)
            {
                for (byte b7 = 0; b7 < this.slotPage; ++b7)
                {
                    this.textTables[2][b7] = readChars(dataInputStream, 4);
                }
            }

            this.slotPage = dataInputStream.readByte();
            if (this.slotPage > this.noteTexts.length)
            {
                this.slotPage = (byte)this.noteTexts.length;
            }
            for (byte b8 = 0; b8 < this.slotPage; ++b8)
            {
                this.noteIds[b8] = dataInputStream.readShort();
                // The name length is an unsigned byte prefix, 0-255 chars.
                this.noteTexts[b8] = new char[dataInputStream.readUnsignedByte()];
                readChars(dataInputStream, this.noteTexts[b8]);
            }

            this.levelStartExp = dataInputStream.readInt();

            this.nextLevelExp = dataInputStream.readInt();

            this.colors[0] = dataInputStream.readByte();

            this.updateStats(0);

            // Three chars per class, so entry 14 ends at char 45, where factionNames begins.
            this.className = this.loadTextTable("c", 1, 3, this.attributes[1] * 3);
            this.textTables[12] = this.loadTextTable("msg1", 14, 6, 0);

            // This is set only when every read above succeeded. Any exception leaves the rest
            // unloaded.
            ServerLink.pollingEnabled = true;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * n scales the class bonuses from itemData: +1 adds them, -1 takes them off. With 0, only the
     * totals in stats[10-16] are rebuilt from the base values and the equipment.
     */
    private void updateStats(final int n)
    {
        // Per-class value for stats[4], indexed by attributes[1]. It is read only when n != 0, and
        // attributes[1] must then be 0-14.
        final byte[] array = {5, 6, 5, 5, 5, 7, 7, 7, 5, 5, 5, 5, 6, 6, 6};
        if (n != 0)
        {
            // Six itemData bytes per class start at 23, e.g. class 14 uses bytes 107-112.
            int n2 = 23 + attributes[1] * 6;
            for (byte b = 0; b < 4; ++b)
            {
                final short[] stats = this.stats;
                final int n3 = b;
                stats[n3] += n * itemData[n2 + b];
            }
            this.stats[4] = array[attributes[1]];
            this.stats[6] += n * itemData[n2 + 4];
            this.stats[7] += n * itemData[n2 + 5];

            this.stats[8] = 0;
            this.stats[9] = 0;
        }

        for (int n5 = 0; n5 < 7; ++n5)
        {
            this.stats[10 + n5] = 0;
        }
        // add the bonuses of every usable equipped item
        for (int n6 = 0; n6 < 6; ++n6)
        {
            // An item counts only if its slot is filled, word 7 is not above attributes[2], and word 6
            // has the bit for class attributes[1] set.
            if (this.equipment[n6][0] != 0 && this.equipment[n6][7] <= this.attributes[2] && (this.equipment[n6][6] >> this.attributes[1] & 0x1) != 0x0)
            {
                for (int n7 = 1; n7 < 6; ++n7)
                {
                    // Bits 13-15 pick stats[10+index], and index 7 is ignored. The low 13 bits are
                    // the amount, e.g. 0x4019 adds 25 to stats[12] and 1025 subtracts 25.
                    if (this.equipment[n6][n7] != 0 && (this.equipment[n6][n7] >> 13 & 0x7) < 7)
                    {
                        // values above 1000 are penalties
                        if ((this.equipment[n6][n7] & 0x1FFF) > 1000)
                        {
                            final short[] stats2 = this.stats;
                            final int n8 = 10 + (this.equipment[n6][n7] >> 13 & 0x7);
                            stats2[n8] -= (short)((this.equipment[n6][n7] & 0x1FFF) - 1000);
                        }
                        else
                        {
                            final short[] stats3 = this.stats;
                            final int n9 = 10 + (this.equipment[n6][n7] >> 13 & 0x7);
                            stats3[n9] += (short)(this.equipment[n6][n7] & 0x1FFF);
                        }
                    }
                }

                if ((this.equipment[n6][10] & 0x7F) > 0)
                {
                    int n10 = 5;
                    if ((this.equipment[n6][0] >> 13 & 0x7) == 0x2 && (this.equipment[n6][0] >> 10 & 0x7) > 1)
                    {
                        n10 = 2;
                    }
                    // The level in the low 3 bits is scaled by 5, or by 2 for that item kind.
                    // Targets 4 and 5 get eight times that, e.g. word 0x43 adds 5×3×8 = 120 to
                    // stats[14].
                    int n11 = n10 * (this.equipment[n6][10] & 0x7);
                    if ((this.equipment[n6][10] >> 4 & 0x7) == 0x4 || (this.equipment[n6][10] >> 4 & 0x7) == 0x5)
                    {
                        n11 *= 8;
                    }
                    final short[] stats4 = this.stats;
                    final int n13 = 10 + (this.equipment[n6][10] >> 4 & 0x7);
                    stats4[n13] += n11;
                }
            }
        }
        // The base values are added last, so bonuses and base sum into the same total.
        for (int n14 = 0; n14 < 4; ++n14)
        {
            final short[] stats5 = this.stats;
            final int n15 = 10 + n14;
            stats5[n15] += this.stats[n14];
        }
        final short[] stats6 = this.stats;
        final int n16 = 16;
        stats6[n16] += this.stats[4];
        final short[] stats7 = this.stats;
        final int n17 = 14;
        stats7[n17] += this.stats[6];
        final short[] stats8 = this.stats;
        final int n18 = 15;
        stats8[n18] += this.stats[7];
        // The clamp covers all 17 entries, the base values included.
        for (int n19 = 0; n19 < this.stats.length; ++n19)
        {
            if (this.stats[n19] < 0)
            {
                this.stats[n19] = 0;
            }
        }
    }

    /**
     * Always consumes n chars, or 2n bytes. Zero chars are dropped wherever they occur, e.g.
     * "AB\0\0\0" gives a 2-char array. It returns null on a read failure.
     */
    private static char[] readChars(final DataInputStream dataInputStream, final int n)
    {
        try
        {
            final StringBuffer sb = new StringBuffer(n);
            // read a fixed number of chars, dropping the zero padding
            for (int i = 0; i < n; ++i)
            {
                char char1;
                if ((char1 = dataInputStream.readChar()) != '\0')
                {
                    sb.append(char1);
                }
            }
            return sb.toString().toCharArray();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Canvas holding the client game state; handleResponse decodes server packets into these fields.
     */
    /** Reads every packet of a server response and updates the game state. */
    public final void handleResponse(byte[] data) {
        int remaining = data.length;
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            short size;
            // Each packet starts with a 2-byte size and a 2-byte type. The size only counts down
            // the total, and bodies are read field by field. Every case therefore has to read
            // exactly its own packet's bytes for the next header to line up.
            for (; remaining > 0; remaining -= size) {
                size = stream.readShort();
                switch (stream.readShort()) {
                    case -55:
                        {
                            // The count byte is halved before use, so 6 gives 3 pages.
                            dialog = readCharPages(stream.readByte() / 2, stream, null);
                            revealProgress = 0;
                            actorNames[0] = new char[stream.readByte()];
                            readChars(stream, actorNames[0]);
                            stream.read(sessionHeader);
                            stream.read(actorNameColors[0]);
                            loadCharacter(stream);
                            // The record key is "head" plus colors[0], e.g. "head2". Command 25 is
                            // sent only when that record is missing; otherwise the stored record
                            // is reused and 24 is sent directly.
                            if (readRecord(new StringBuffer().append("head").append(colors[0]).toString(), false) == null) {
                                sendPacket((short) 25);
                                break;
                            }
                            direction = -1;
                            cursorRow = -1;
                            sendPacket((short) 24);
                            loadProgress = 12;
                            break;
                        }
                    case -11:
                        ageDays = stream.readInt();
                        factionIndex = stream.readByte();
                        secondOption = stream.readByte();
                        honor = stream.readInt();
                        winCount = stream.readInt();
                        lossCount = stream.readInt();
                        stats[5] = stream.readShort();
                        // OR only adds bits, so bits set by an earlier faction stay set. Faction 3
                        // adds 0x1800.
                        actors[0][5] |= factionIndex << 11;
                        break;
                    case -8:
                        nextScreen = 5;
                        switching = true;
                        exitOnDone = true;
                        ServerLink.disablePolling();
                        dialogBlocks = readCharPages(stream.readByte(), stream, null);
                        break;
                    case -4:
                        // Removing an entry shifts later ones down. With bonus 0, entries
                        // 1 and 2 move to 0 and 1 and entry 2 is cleared. This needs the
                        // three-entry arrays created by packet -3.
                        if (stream.readByte() > 0) {
                            for (byte entry = bonus; entry < 2; entry++) {
                                textTables[0][entry] = textTables[0][entry + 1];
                                dropQueue[entry] = dropQueue[entry + 1];
                            }
                            textTables[0][2] = null;
                        }
                        nextScreen = 41;
                        dialogBlocks = readCharPages(stream.readByte(), stream, null);
                        break;
                    case -3:
                        {
                            if (stream.readByte() != 0) {
                                break;
                            }
                            // textTables[0] and dropQueue hold three entries, so a count above 3
                            // throws and ends processing.
                            byte count = stream.readByte();
                            textTables = new char[1][3][];
                            dropQueue = new short[3];
                            for (int index = 0; index < count; index++) {
                                textTables[0][index] = readChars(stream, 4);
                                stream.readByte();
                                dropQueue[index] = stream.readShort();
                            }
                            menuLabels = loadTextTable("sm0", 4, 4, 8);
                            nextScreen = 41;
                            switching = true;
                            break;
                        }
                    case -2:
                        if (stream.readByte() == 0) {
                            textTables[0][bonus] = null;
                        }
                        dialogBlocks = readCharPages(stream.readByte(), stream, null);
                        menuLabels = loadTextTable("sm0", 4, 4, 8);
                        setMode(41);
                        break;
                    case -1:
                        {
                            connecting = false;
                            registering = false;
                            // Past screen 3 the login reply is ignored, and the return also drops
                            // any later packets in the response.
                            if (currentScreen > 3) {
                                return;
                            }
                            byte kind = stream.readByte();
                            byte status = stream.readByte();
                            // Only kind 2 with status 0 counts as success. Success without list
                            // flag 1 just stores the session id and leaves the screen as it is.
                            if (kind == 2 && status == 0) {
                                userId = stream.readInt();
                                if (stream.readByte() == 1) {
                                    // Server list: group labels, server labels and their addresses
                                    byte groupCount = stream.readByte();
                                    dialog = new char[groupCount][][];
                                    textTables = new char[groupCount][][];
                                    menuLabels = new char[groupCount][4];
                                    for (int group = 0; group < groupCount; group++) {
                                        for (int column = 0; column < 4; column++) {
                                            menuLabels[group][column] = stream.readChar();
                                        }
                                        byte serverCount = stream.readByte();
                                        textTables[group] = new char[serverCount][6];
                                        dialog[group] = new char[serverCount][];
                                        for (int server = 0; server < serverCount; server++) {
                                            for (int column = 0; column < 6; column++) {
                                                textTables[group][server][column] = stream.readChar();
                                            }
                                            // Masking with 0xff prints each address byte unsigned,
                                            // e.g. 200 rather than -56.
                                            String address = new StringBuffer().append("").append(stream.readByte() & 0xff)
                                                    .append(".").append(stream.readByte() & 0xff).append(".")
                                                    .append(stream.readByte() & 0xff).append(".")
                                                    .append(stream.readByte() & 0xff).append(":")
                                                    .append(stream.readShort()).toString();
                                            dialog[group][server] = address.toCharArray();
                                            stream.readByte();
                                        }
                                        // Unused server entries are padded to ten per group
                                        for (int server = serverCount; server < 10; server++) {
                                            // Each unused entry takes 19 bytes: 6 chars (12
                                            // bytes), 4 address bytes, a 2-byte port and 1
                                            // trailing byte. A group therefore always takes 8 + 1
                                            // + 10 × 19 = 199 bytes.
                                            for (int skipped = 0; skipped < 19; skipped++) {
                                                stream.readByte();
                                            }
                                        }
                                    }
                                    setMode(1);
                                    MainProg.display.setCurrent(MainProg.gameManager);
                                    textInputRequested = false;
                                }
                                break;
                            }
                            stream.readInt();
                            stream.readByte();
                            dialogBlocks = readCharPages(stream.readByte(), stream, null);
                            // The refusal leads back to the title menu, where a press counter
                            // still at 1 would turn it into the connecting screen: clear both.
                            loginPresses = registerPresses = 0;
                            setMode(0);
                            MainProg.display.setCurrent(MainProg.gameManager);
                            textInputRequested = false;
                            break;
                        }
                    case 17:
                        {
                            short added = stream.readByte();
                            short removed = stream.readByte();
                            if (added > 0) {
                                for (int entry = 0; entry < added; entry++) {
                                    // Slot 0 is the player, so free slots are searched from 1.
                                    // Field 0 equal to -100 marks a free slot.
                                    int slot = 1;
                                    while (slot < 100) {
                                        if (actors[slot][0] != -100) {
                                            slot++;
                                            continue;
                                        }
                                        actors[slot][0] = stream.readByte();
                                        textTables[4][slot] = readChars(stream, 4);
                                        actorNames[slot] = new char[stream.readByte()];
                                        readChars(stream, actorNames[slot]);
                                        actors[slot][5] = stream.readShort();
                                        for (int axis = 1; axis < 3; axis++) {
                                            // Received coordinates are scaled by 16, so 5 becomes
                                            // 80.
                                            actors[slot][axis] = (short) (stream.readByte() << 4);
                                        }
                                        stream.read(actorNameColors[slot]);
                                        // Fields 3 and 4 start out equal to the position in fields
                                        // 1 and 2.
                                        actors[slot][3] = actors[slot][1];
                                        actors[slot][4] = actors[slot][2];
                                        break;
                                    }
                                }
                            }
                            if (removed > 0) {
                                for (int entry = 0; entry < removed; entry++) {
                                    byte id = stream.readByte();
                                    int slot = 1;
                                    while (slot < 100) {
                                        if (actors[slot][0] != id) {
                                            slot++;
                                            continue;
                                        }
                                        // Removal shifts later slots down, keeping occupied slots
                                        // together from slot 1 upward.
                                        for (int shift = slot; shift < 99; shift++) {
                                            for (int field = 0; field < actors[shift].length; field++) {
                                                actors[shift][field] = actors[shift + 1][field];
                                            }
                                            textTables[4][shift] = textTables[4][shift + 1];
                                            actorNames[shift] = actorNames[shift + 1];
                                            actorNameColors[shift] = actorNameColors[shift + 1];
                                        }
                                        // After the shift, the last slot is marked free.
                                        actors[99][0] = -100;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    case 18:
                        {
                            byte count = stream.readByte();
                            for (int entry = 0; entry < count; entry++) {
                                int slot = -1;
                                byte id = stream.readByte();
                                byte x = stream.readByte();
                                byte y = stream.readByte();
                                // The search starts at 1, so the player in slot 0 is never moved
                                // by this packet.
                                for (int index = 1; index < 100; index++) {
                                    if (actors[index][0] == id) {
                                        actors[index][1] = (short) ((x & 0x3f) << 4);
                                        actors[index][2] = (short) (y << 4);
                                        slot = index;
                                        break;
                                    }
                                }
                                // The state and name are read even when no slot matched, so the
                                // stream stays aligned with the next entry.
                                short state = stream.readShort();
                                byte nameLength = stream.readByte();
                                char[] name = null;
                                if (nameLength > 0) {
                                    name = new char[nameLength];
                                    readChars(stream, name);
                                }
                                if (slot > 0) {
                                    if (name != null) {
                                        textTables[4][slot] = name;
                                    }
                                    actors[slot][5] = state;
                                    // The top two bits of x go into bits 9 and 10 of the state,
                                    // e.g. x = 0xC5 adds 0x600.
                                    actors[slot][5] |= (x & 0xc0) << 3;
                                }
                            }
                            break;
                        }
                    case 24:
                        {
                            // Map data: releases the old map, stores its resources and builds the new one
                            if (currentScreen != -1) {
                                setMode(-1);
                            }
                            deleteAllRecords();
                            // Only tile images 0 to 119 are released here.
                            for (int i = 0; i < 120; i++) {
                                tileImages[i] = null;
                            }
                            // On the first map, while mapExits is still null, the start position
                            // comes from attributes[3] and attributes[4].
                            byte startX = attributes[3];
                            byte startY = attributes[4];
                            if (mapExits != null) {
                                startX = stream.readByte();
                                startY = stream.readByte();
                                // Actor names are cleared from slot 1 upward; the actor table is
                                // rebuilt further down.
                                for (byte slot = 1; slot < actors.length; slot++) {
                                    textTables[4][slot] = null;
                                }
                                actors = null;
                            } else {
                                // This consumes the same two bytes as the start position in the
                                // other branch, so both paths leave the stream at the font length.
                                stream.readShort();
                            }
                            mapData = null;
                            blockedTiles = null;
                            monsterTexts = null;
                            swapImageSet(3);
                            monsterTypeNames = null;
                            monsterTypeStats = null;
                            mapObjects = null;
                            npcNames = null;
                            savedMapData = null;
                            // Each System.gc() follows the release or consumption of large
                            // buffers, so memory is reclaimed before the next large allocation.
                            System.gc();
                            short fontLength;
                            if ((fontLength = stream.readShort()) > 0) {
                                byte[] font = new byte[fontLength];
                                stream.readFully(font);
                                writeRecord("ft", font, 0, fontLength);
                            }
                            loadProgress = 20;
                            // stream.read() returns -1 at the end of data. That counts as nonzero
                            // here, so the following readShort throws.
                            byte hasSprites = (byte) stream.read();
                            dialogOpen = true;
                            if (hasSprites != 0) {
                                byte[] first = new byte[stream.readShort()];
                                stream.readFully(first);
                                byte[] second = new byte[stream.readShort()];
                                stream.readFully(second);
                                loadSprites("mo0", "mo1", first, second, false, 0);
                                loadProgress = 30;
                                System.gc();
                                for (int i = 0; i < 3; i++) {
                                    short partLength;
                                    byte[] part = new byte[partLength = stream.readShort()];
                                    stream.readFully(part);
                                    writeRecord(new StringBuffer().append("h2").append(i).toString(), part, 0, partLength);
                                }
                                loadProgress = 40;
                                short effectLength;
                                byte[] effect = new byte[effectLength = stream.readShort()];
                                stream.readFully(effect);
                                writeRecord("s20", effect, 0, effectLength);
                                loadProgress = 47;
                                byte animationCount = stream.readByte();
                                for (int i = 0; i < animationCount; i++) {
                                    short animationLength;
                                    byte[] animation = new byte[animationLength = stream.readShort()];
                                    stream.readFully(animation);
                                    writeRecord(new StringBuffer().append("a").append(i).toString(), animation, 0, animationLength);
                                }
                                loadProgress = 58;
                                byte clipCount = stream.readByte();
                                for (int i = 0; i < clipCount; i++) {
                                    short clipLength;
                                    byte[] clip = new byte[clipLength = stream.readShort()];
                                    stream.readFully(clip);
                                    writeRecord(new StringBuffer().append("cl").append(i).toString(), clip, 0, clipLength);
                                }
                            }
                            loadProgress = 60;
                            System.gc();
                            byte objectCount;
                            if ((objectCount = stream.readByte()) == 0) {
                                // An empty object list still gets one blank row. That keeps
                                // mapExits non-null, so the next map packet reads its start
                                // position from the packet.
                                mapExits = new byte[1][5];
                                portalIndex = 0;
                            } else {
                                mapExits = new byte[objectCount][5];
                                for (int i = 0; i < objectCount; i++) {
                                    for (int field = 0; field < 5; field++) {
                                        mapExits[i][field] = stream.readByte();
                                    }
                                }
                            }
                            byte monsterCount = stream.readByte();
                            loadProgress = 70;
                            if (monsterCount > 0) {
                                monsterTypeStats = new short[monsterCount][24];
                                // All 20 spawn slots are reset to -1 first; slots not covered by
                                // the monsters' shares keep -1.
                                for (byte slot = 0; slot < monsterSlots.length; slot++) {
                                    monsterSlots[slot][0] = -1;
                                }
                                int filled = 0;
                                monsterTexts = new char[monsterCount][5][];
                                monsterTypeNames = new char[monsterCount][];
                                for (byte monster = 0; monster < monsterCount; monster++) {
                                    for (byte stat = 0; stat < 24; stat++) {
                                        monsterTypeStats[monster][stat] = stream.readShort();
                                    }
                                    monsterTypeNames[monster] = new char[stream.readByte()];
                                    for (byte c = 0; c < monsterTypeNames[monster].length; c++) {
                                        monsterTypeNames[monster][c] = stream.readChar();
                                    }
                                    for (byte line = 0; line < 5; line++) {
                                        byte lineLength;
                                        if ((lineLength = stream.readByte()) > 0) {
                                            monsterTexts[monster][line] = new char[lineLength];
                                            for (byte c = 0; c < lineLength; c++) {
                                                monsterTexts[monster][line][c] = stream.readChar();
                                            }
                                        }
                                    }
                                    // Each monster takes its percentage share of the 20 spawn slots
                                    int end = Math.min(filled + 20 * (monsterTypeStats[monster][3] & 0x7f) / 100, monsterSlots.length);
                                    for (int slot = filled; slot < end; slot++) {
                                        monsterSlots[slot][0] = monster;
                                    }
                                    filled = end;
                                }
                            }
                            images = null;
                            byte imageCount;
                            if ((imageCount = stream.readByte()) > 0) {
                                images = new Image[imageCount];
                                for (int i = 0; i < imageCount; i++) {
                                    short imageLength;
                                    byte[] imageData = new byte[imageLength = stream.readShort()];
                                    stream.read(imageData);
                                    images[i] = Image.createImage(imageData, 0, imageLength);
                                }
                            }
                            byte npcCount = stream.readByte();
                            loadProgress = 76;
                            if (npcCount > 0) {
                                npcNames = new char[npcCount][];
                                mapObjects = new byte[npcCount][];
                                for (byte npc = 0; npc < mapObjects.length; npc++) {
                                    byte nameLength = stream.readByte();
                                    npcNames[npc] = new char[nameLength];
                                    for (byte c = 0; c < nameLength; c++) {
                                        npcNames[npc][c] = stream.readChar();
                                    }
                                    byte[] header = new byte[4];
                                    for (byte field = 0; field < 4; field++) {
                                        header[field] = stream.readByte();
                                    }
                                    // A nonzero header[3] means a length short and that many extra
                                    // bytes follow. A length of 10 gives a 14-byte array, with the
                                    // header bytes first.
                                    if (header[3] != 0) {
                                        mapObjects[npc] = new byte[4 + stream.readShort()];
                                    } else {
                                        mapObjects[npc] = new byte[4];
                                    }
                                    for (byte field = 0; field < 4; field++) {
                                        mapObjects[npc][field] = header[field];
                                    }
                                    if (header[3] != 0) {
                                        stream.read(mapObjects[npc], 4, mapObjects[npc].length - 4);
                                    }
                                }
                            }
                            loadProgress = 85;
                            System.gc();
                            hasSpawns = false;
                            byte mapNameLength;
                            // With a zero length the previous map name is kept.
                            if ((mapNameLength = stream.readByte()) > 0) {
                                mapName = new char[mapNameLength];
                                readChars(stream, mapName);
                            }
                            spawnRange = stream.readByte();
                            if (spawnRange != 0) {
                                hasSpawns = true;
                            }
                            // monsterTypeStats was set to null above, so it is non-null here only if
                            // this packet sent monsters.
                            if (monsterTypeStats != null) {
                                for (int i = 0; i < 20; i++) {
                                    // If monsters were sent but spawnRange is 0, the modulo throws
                                    // ArithmeticException and the rest of the response is dropped.
                                    // A range of 8 gives values 0 to 7. Math.abs keeps the result
                                    // non-negative when the range is negative.
                                    monsterSlots[i][5] = (short) Math.abs(random.nextInt() % spawnRange);
                                }
                            }
                            System.gc();
                            mapData = loadLevel(stream);
                            blockedTiles = collisionMask;
                            System.gc();
                            loadProgress = 93;
                            loadTileImages();
                            // ServerLink.init() runs only once, on the first map that loads.
                            if (firstRun) {
                                ServerLink.enablePolling();
                                firstRun = false;
                            }
                            actors = new short[100][6];
                            // The table is rebuilt with every slot except the player's marked
                            // free.
                            for (byte slot = 1; slot < actors.length; slot++) {
                                actors[slot][0] = -100;
                            }
                            // Start coordinates are scaled by 16, so (12, 7) becomes (192, 112).
                            initPosition(actors[0], startX << 4, startY << 4);
                            actors[0][0] = 0;
                            endStallAndHunt();
                            loadProgress = 100;
                            nextScreen = 5;
                            switching = true;
                            textTables[12] = loadTextTable("msg1", 14, 6, 0);
                            exiting = false;
                            loadProgress = 0;
                            break;
                        }
                    case 25:
                        {
                            // Replaces the stored map resources with the ones sent in this packet
                            for (int i = 0; i < 120; i++) {
                                tileImages[i] = null;
                            }
                            // Row 0 of the cache is cleared from index 240 down to 101; entries up
                            // to 100 are kept.
                            for (int i = 240; i > 100; i--) {
                                imageCache[0][i] = null;
                            }
                            // Records head0 to head8 and mp00 to mp811 are all written with null
                            // before the new ones are stored.
                            for (int i = 0; i < 9; i++) {
                                writeRecord(new StringBuffer().append("head").append(i).toString(), null, 0, 0);
                                for (int part = 0; part < 12; part++) {
                                    writeRecord(new StringBuffer().append("mp").append(i).append(part).toString(), null, 0, 0);
                                }
                            }
                            writeRecord("mc", null, 0, 0);
                            writeRecord("shop", null, 0, 0);
                            deleteAllRecords();
                            // The colour block always has a fixed size of 384 bytes.
                            byte[] mapColors = new byte[384];
                            stream.readFully(mapColors);
                            writeRecord("mc", mapColors, 0, 384);
                            loadProgress = 6;
                            short shopLength;
                            byte[] shop = new byte[shopLength = stream.readShort()];
                            stream.readFully(shop);
                            writeRecord("shop", shop, 0, shopLength);
                            System.gc();
                            short headLength = stream.readShort();
                            // The head bytes are passed on from data by offset, so the stream only
                            // has to move past them. A negative length or a short skip throws
                            // EOFException, which ends processing.
                            if (headLength < 0 || stream.skip(headLength) != headLength) {
                                throw new EOFException();
                            }
                            // The head bytes are written straight from data, so this offset counts
                            // from the start of the whole response: 2 size + 2 type + 384 colour
                            // bytes + 2 shop length = 390, then the shop bytes, then 2 for the
                            // head length. With a 100-byte shop the head starts at byte 492. The
                            // sum is right only while this packet is the first one in the
                            // response.
                            int headOffset = 390 + shopLength + 2;
                            writeRecord(new StringBuffer().append("head").append(colors[0]).toString(), data, headOffset, headLength);
                            int offset = headOffset + headLength;
                            for (int part = 0; part < 12; part++) {
                                short partLength = stream.readShort();
                                if (partLength < 0 || stream.skip(partLength) != partLength) {
                                    throw new EOFException();
                                }
                                // Each map part is preceded by its own 2-byte length. With a
                                // 50-byte head at 492, the first part's length sits at 542 and its
                                // bytes start at 544.
                                offset += 2;
                                writeRecord(new StringBuffer().append("mp").append(colors[0]).append(part).toString(), data, offset,
                                        partLength);
                                offset += partLength;
                            }
                            loadProgress = 12;
                            direction = -1;
                            cursorRow = -1;
                            System.gc();
                            sendPacket((short) 24);
                            // This returns instead of breaking, so nothing after this packet in
                            // the same response is read.
                            return;
                        }
                    case 51:
                        {
                            byte titleLength;
                            if ((titleLength = stream.readByte()) == 0) {
                                tradePending = false;
                                break;
                            }
                            pendingNote = new char[titleLength];
                            readChars(stream, pendingNote);
                            tradeValue = stream.readInt();
                            cardCount = stream.readByte();
                            // A trade with no cards is dropped together with its title.
                            if (cardCount <= 0) {
                                pendingNote = null;
                                tradePending = false;
                                break;
                            }
                            // Rows are 15 wide but only 14 values are read, so field 14 stays 0.
                            currentItems = new short[cardCount][15];
                            currentItemNames = new char[cardCount][];
                            savedCards = new short[30][14];
                            savedCardNames = new char[30][];
                            // Keeps a copy of the own cards so a cancelled trade can restore them
                            for (int i = 0; i < 30 && textTables[1][i] != null; i++) {
                                for (int field = 0; field < 14; field++) {
                                    savedCards[i][field] = activeCards[i][field];
                                }
                                savedCardNames[i] = new char[textTables[1][i].length];
                                for (int c = 0; c < textTables[1][i].length; c++) {
                                    savedCardNames[i][c] = textTables[1][i][c];
                                }
                            }
                            setMode(21);
                            tradePending = false;
                            for (int i = 0; i < cardCount; i++) {
                                readShorts(stream, currentItems[i], 14);
                                // Bits 13 to 15 of field 0 give the card type; 0x6000 gives 3.
                                // Field 10 is zeroed for types 3 and up.
                                if ((currentItems[i][0] >> 13 & 7) >= 3) {
                                    currentItems[i][10] = 0;
                                }
                                currentItemNames[i] = new char[stream.readByte()];
                                readChars(stream, currentItemNames[i]);
                            }
                            break;
                        }
                    case 52:
                        // false restores the cards saved by packet 51. Without that earlier
                        // packet, savedCards is null and processing stops at the exception.
                        if (!stream.readBoolean()) {
                            for (byte slot = 0; slot < 30; slot++) {
                                for (byte field = 0; field < 14; field++) {
                                    activeCards[slot][field] = savedCards[slot][field];
                                }
                                // Each row gets back the name it had at packet 51, or none.
                                textTables[1][slot] = savedCardNames[slot];
                            }
                        }
                        banner = 0;
                        savedCards = null;
                        savedCardNames = null;
                        counters[1] = stream.readInt();
                        moneyDelta = 0;
                        tradePending = false;
                        dirtyBlocks = 15;
                        sendPacket((short) -6);
                        setMode(5);
                        break;
                    case 53:
                        {
                            byte count = stream.readByte();
                            for (int entry = 0; entry < count; entry++) {
                                int cardId = stream.readInt();
                                int newValue = stream.readInt();
                                int slot = 0;
                                while (slot < 30) {
                                    // Field 0 is a short compared against an int id, so only ids
                                    // that fit in a short can match.
                                    if (cardId != activeCards[slot][0]) {
                                        slot++;
                                        continue;
                                    }
                                    if ((cardId >> 13 & 7) >= 3) {
                                        // The change between field 11 and the new value is taken
                                        // off field 10. With 5, 3 and 1 this leaves 5 − (3 − 1) =
                                        // 3. The card is removed once field 10 reaches 0.
                                        activeCards[slot][10] = (short) (activeCards[slot][10] - (activeCards[slot][11] - newValue));
                                        if (activeCards[slot][10] == 0) {
                                            removeItem(slot);
                                        }
                                    } else if (newValue == 0) {
                                        removeItem(slot);
                                    } else {
                                        // Types below 3 keep the card when the new value is
                                        // nonzero, with fields 11 to 13 cleared.
                                        activeCards[slot][11] = 0;
                                        activeCards[slot][12] = 0;
                                        activeCards[slot][13] = 0;
                                    }
                                    break;
                                }
                            }
                            counters[1] = stream.readInt();
                            moneyDelta = 0;
                            endStallAndHunt();
                            break;
                        }
                    case 55:
                    case 216:
                        if (stream.readByte() == 1) {
                            endStallAndHunt();
                        }
                        break;
                    case 56:
                    case 200:
                        receiveItems(stream);
                        endStallAndHunt();
                        break;
                    case 80:
                        levelStartExp = stream.readInt();
                        nextLevelExp = stream.readInt();
                        break;
                    case 128:
                        selectedName = new char[stream.readByte()];
                        for (byte c = 0; c < selectedName.length; c++) {
                            selectedName[c] = stream.readChar();
                        }
                        // A fixed suffix is appended to the inviter's name.
                        messageText = new String(new StringBuffer().append(new String(selectedName))
                                .append("\u9080\u8bf7\u60a8\u7ec4\u961f").toString()).toCharArray();
                        break;
                    case 129:
                        teamRole = stream.readByte();
                        if (currentScreen == 8) {
                            endBattle();
                        }
                        break;
                    case 131:
                        // Coordinates are masked to 6 bits, giving 0 to 63, which scale to 0 to
                        // 1008.
                        actors[0][1] = (short) ((stream.readByte() & 0x3f) << 4);
                        actors[0][2] = (short) ((stream.readByte() & 0x3f) << 4);
                        break;
                    case 132:
                        teamRole = -1;
                        break;
                    case 196:
                        awaitingBattleStart = true;
                        if (messageText != null) {
                            sendPacket((short) 130);
                            messageText = null;
                        }
                        battleId = stream.readInt();
                        dialog = null;
                        if (stream.readByte() == 0) {
                            if (autoPlay) {
                                // When already joined, the rest of the packet is skipped: 1 tier
                                // byte plus 10 × (1 + 2) = 31 bytes, the same layout read below.
                                stream.readByte();
                                for (int i = 0; i < 10; i++) {
                                    stream.readByte();
                                    stream.readShort();
                                }
                                break;
                            }
                            if (inBattle) {
                                initSlots();
                                statusEffects = new short[10][14][2];
                            }
                            autoPlay = true;
                            MainProg.display.setCurrent(MainProg.gameManager);
                            textInputRequested = false;
                        }
                        enemyCount = stream.readByte();
                        for (int i = 0; i < 10; i++) {
                            byte state;
                            // States 0 and 1 discard their short. State 1 marks the player's own
                            // slot and takes the player's state from actors[0][5]. Any other state
                            // reads nothing more.
                            if ((state = stream.readByte()) == 0) {
                                stream.readShort();
                            }
                            if (state == 1) {
                                stream.readShort();
                                slotStates[i] = actors[0][5];
                                selectedUnit = (byte) i;
                            }
                            if (state == 2) {
                                slotStates[i] = stream.readShort();
                            }
                        }
                        // cursor follows selectedUnit only when the battle screen is being
                        // entered.
                        if (currentScreen != 8) {
                            nextScreen = 8;
                            switching = true;
                            exiting = false;
                            nearExit = false;
                            cursor = selectedUnit;
                        }
                        battleMenuOpen = true;
                        banner = 0;
                        // unitStats is allocated once here, before packet 197 fills it.
                        if (unitStats == null) {
                            initSlots();
                        }
                        sendPacket((short) 75);
                        awaitingBattleStart = false;
                        break;
                    case 197:
                        {
                            // Screens 10 and 18 are switched back to 8 before the new turn is
                            // applied.
                            if (currentScreen == 10 || currentScreen == 18) {
                                currentScreen = 8;
                            }
                            byte count = stream.readByte();
                            // Slots beyond count are set to -1. When count exceeds 10, only 10
                            // rows are read.
                            for (int i = 0; i < 10; i++) {
                                if (i < count) {
                                    readShorts(stream, unitStats[i], 12);
                                } else {
                                    for (int field = 0; field < unitStats[i].length; field++) {
                                        unitStats[i][field] = -1;
                                    }
                                }
                            }
                            loadUnitStats(findSlotIndex(selectedUnit));
                            turnNumber++;
                            banner = 0;
                            loadProgress = 0;
                            int slot;
                            // The first slot whose field 9 is not -1 is played. When none is
                            // found, the turn is marked finished.
                            for (slot = 0; slot < 10; slot++) {
                                if (unitStats[slot][9] != -1) {
                                    startUnitAction(slot);
                                    break;
                                }
                            }
                            if (slot >= 10) {
                                showingDamage = true;
                            }
                            break;
                        }
                    case 199:
                        {
                            byte result = stream.readByte();
                            byte status = stream.readByte();
                            if (result == 1) {
                                if (status != 0) {
                                    loseExperience();
                                }
                                if (currentScreen == 8) {
                                    endBattle();
                                }
                                break;
                            }
                            // Rewards and items are read only on status 0 while teamRole is set;
                            // packet 132 resets it to -1.
                            if (status == 0 && teamRole >= 0) {
                                addRewards(stream.readInt(), stream.readInt(), stream.readInt());
                                receiveItems(stream);
                            }
                            if (currentScreen == 8) {
                                endBattle();
                            }
                            break;
                        }
                    case 210:
                        {
                            byte count;
                            if ((count = stream.readByte()) <= 0) {
                                break;
                            }
                            learnableSkills = new short[count][9];
                            learnableSkillNames = new char[count][];
                            for (byte item = 0; item < count; item++) {
                                for (byte field = 0; field < learnableSkills[item].length; field++) {
                                    learnableSkills[item][field] = stream.readShort();
                                }
                                learnableSkillNames[item] = new char[stream.readByte()];
                                for (byte c = 0; c < learnableSkillNames[item].length; c++) {
                                    learnableSkillNames[item][c] = stream.readChar();
                                }
                            }
                            setMode(19);
                            awaitingSkillList = false;
                            break;
                        }
                    case 253:
                        dialog = readCharPages(stream.readByte(), stream, null);
                        revealProgress = 0;
                        break;
                    case 255:
                        {
                            // Chat keeps at most 40 lines and does not wrap. When full, the index
                            // stays at 39 and the rest of the response is dropped.
                            if (++chatIndex > 39) {
                                chatIndex = 39;
                                return;
                            }
                            byte length = stream.readByte();
                            chatColors[chatIndex][0] = stream.readByte();
                            chatColors[chatIndex][1] = stream.readByte();
                            chatColors[chatIndex][2] = stream.readByte();
                            chatColors[chatIndex][3] = stream.readByte();
                            // White messages are dropped unless that filter is switched on
                            if (!settingToggles[1] && (chatColors[chatIndex][0] & 0xff) == 255 && (chatColors[chatIndex][1] & 0xff) == 255
                                    && (chatColors[chatIndex][2] & 0xff) == 255) {
                                chatIndex--;
                                stream.skipBytes(length * 2);
                                break;
                            }
                            // Only colour indexes 0 to 17 are kept; anything else becomes 0.
                            if (chatColors[chatIndex][3] < 0 || chatColors[chatIndex][3] >= 18) {
                                chatColors[chatIndex][3] = 0;
                            }
                            chatQueue[chatIndex] = new char[length];
                            for (int i = 0; i < length; i++) {
                                chatQueue[chatIndex][i] = stream.readChar();
                            }
                            // tickerText always holds the first stored message.
                            tickerText = new String(chatQueue[0]);
                            break;
                        }
                    default:
                        break;
                }
            }
            stream.close();
        } catch (Exception ex) {
            // A malformed or truncated response stops processing here.
        }
    }

  public final void sendPacket(short packetId)
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      // Login packets 1, 2 and 101 carry a one-byte id; every other packet id is written as a
      // short.
      if ((packetId == 1) || (packetId == 2) || (packetId == 101)) {
        out.writeByte((byte)packetId);
      } else {
        out.writeShort(packetId);
      }
      switch (packetId)
      {
      case 1: 
      case 2: 
      case 101: 
        // A login is never sent while a session is open or being opened.
        if ((this.registering) || (this.connecting)) {
          return;
        }
        String[] login = getLoginData();
        if (login[0] == null) {
          return;
        }
        // Each field is padded with zero chars to 10 chars, 20 bytes: "abcd" gets 6 zeros. Longer
        // values are written in full, without truncation.
        out.writeChars(login[0]);
        int i = login[0].length();
        while (i < 10)
        {
          out.writeChar(0);
          i++;
        }
        out.writeChars(login[1]);
        i = login[1].length();
        while (i < 10)
        {
          out.writeChar(0);
          i++;
        }
        out.writeByte(1);
        out.writeShort(164);
        break;
      case 16: 
        out.writeInt(-1);
        out.writeInt(this.userId);
        writeName(out, getLoginData()[0]);
        break;
      case 20: 
      case 50: 
      case 106: 
      case 128: 
      case 129: 
      case 130: 
        out.write(this.sessionHeader);
        writeText(out, this.textTables[4][0]);
        writeText(out, this.selectedName);
        break;
      case -10: 
      case 25: 
      case 51: 
      case 53: 
      case 54: 
      case 55: 
      case 56: 
      case 75: 
      case 80: 
      case 81: 
      case 132: 
      case 196: 
      case 197: 
      case 198: 
      case 199: 
      case 210: 
      case 211: 
      case 213: 
      case 214: 
        out.write(this.sessionHeader);
        writeText(out, this.textTables[4][0]);
        if (packetId == 213) {
          out.writeShort(this.receivedValue);
        }
        if (packetId == 198) {
          out.writeInt(this.battleId);
        }
        if (packetId == 211) {
          for (int j = 0; j < 4; j++) {
            out.writeByte(this.colors[j]);
          }
        }
        if (packetId == 80) {
          out.writeByte(this.attributes[2]);
        }
        if (packetId == 81)
        {
          // The count assumes the non-null names fill slots 0..count-1 with no gaps, because the
          // loop below writes slots by index.
          i = 0;
          for (int k = 0; k < this.noteTexts.length; k++) {
            if (this.noteTexts[k] != null) {
              i++;
            }
          }
          out.writeByte(i);
          for (int k = 0; k < i; k++)
          {
            out.writeShort(this.noteIds[k]);
            writeText(out, this.noteTexts[k]);
          }
        }
        if (packetId == 210) {
          out.writeByte(this.attributes[1]);
        }
        if (packetId == -10)
        {
          // As with packet 81, the non-null texts must be packed at the front of texts[2].
          i = 0;
          for (int k = 0; k < 10; k++) {
            if (this.textTables[2][k] != null) {
              i++;
            }
          }
          out.writeByte(i);
          for (int k = 0; k < i; k++) {
            writeText(out, this.textTables[2][k]);
          }
        }
        if (packetId == 75)
        {
          // Elapsed time times 5 over 1000: a difference of 3000 gives 15.
          int k = (this.nextLevelExp - this.levelStartExp) * 5 / 1000;
          out.writeInt(k);
          out.writeShort(this.score);
        }
        if (packetId == 54)
        {
          writeText(out, this.pendingNote);
          out.writeInt(this.tradeValue);
          out.writeByte(this.cardCount);
          for (int k = 0; k < this.cardCount; k++)
          {
            out.writeInt(this.currentItems[k][0]);
            // currentItems rows need at least 15 columns.
            out.writeInt(this.currentItems[k][14]);
          }
          out.writeInt(this.totalPrice);
          // The trade is dropped once it is encoded, so it is sent only once.
          this.currentItems = null;
          this.currentItemNames = null;
        }
        if (packetId == 51)
        {
          // The count checks column 11 only, so a row marked in column 11 must also have a nonzero
          // id in column 0 for the count to match the rows written.
          i = 0;
          for (int k = 0; k < 30; k++) {
            if (this.activeCards[k][11] != 0) {
              i++;
            }
          }
          out.writeByte(i);
          for (int k = 0; k < 30; k++) {
            if ((this.activeCards[k][0] != 0) && (this.activeCards[k][11] != 0))
            {
              writeShorts(out, this.activeCards[k], this.activeCards[k].length);
              writeText(out, this.textTables[1][k]);
            }
          }
        }
        if (packetId == 199)
        {
          out.writeInt(this.battleId);
          out.writeShort(this.turnNumber);
          // Exactly one outcome byte is written: 1 aborted, 0 winner known, 2 no winner.
          if (this.autoPlay) {
            out.writeByte(1);
          }
          if ((this.teamRole >= 0) && (!this.autoPlay)) {
            out.writeByte(0);
          }
          if ((this.teamRole < 0) && (!this.autoPlay)) {
            out.writeByte(2);
          }
          out.writeByte(this.winningSide);
          // An aborted battle with no unit data always reports result 3.
          if ((this.autoPlay) && (this.monsterTypeStats == null)) {
            this.cardPhase = 3;
          }
          out.writeByte(this.cardPhase);
          if ((!this.autoPlay) && (this.winningSide == 0))
          {
            // Rewards are scaled by enemyCount, and monsterTypeStats must be non-null here.
            if (this.teamRole >= 0)
            {
              out.writeInt(this.monsterTypeStats[0][15] * this.enemyCount);
              out.writeInt(this.monsterTypeStats[0][17] * this.enemyCount);
              out.writeInt(this.monsterTypeStats[0][16] * this.enemyCount);
            }
            if (this.teamRole >= 0)
            {
              out.writeByte(0);
            }
            else
            {
              // The log goes only with a battle that has no winner and is released after sending.
              // Its length is reset in both branches.
              out.writeByte(this.dropCount);
              writeShorts(out, this.dropQueue, this.dropCount);
              this.dropQueue = null;
            }
            this.dropCount = 0;
          }
        }
        if (packetId == 197)
        {
          out.writeInt(this.battleId);
          out.writeShort(this.turnNumber);
          // The count covers only enemy slots 5..9. The player's unit is written in addition to
          // them and is not counted.
          i = 0;
          if (!this.autoPlay) {
            for (int k = 5; k < 10; k++) {
              if (this.slotStates[k] != -2) {
                i++;
              }
            }
          }
          out.writeByte(i);
          for (int j = 0; j < 10; j++) {
            // The player's row is the one whose column 0 equals selectedUnit. Only its first 12
            // shorts are sent.
            if (this.unitStats[j][0] == this.selectedUnit)
            {
              writeShorts(out, this.unitStats[j], 12);
              break;
            }
          }
          if (!this.autoPlay) {
            for (int k = 5; k < 10; k++) {
              if (this.slotStates[k] != -2)
              {
                int slot;
                // If no row is found for the slot, row k is reset and randomized and then sent in
                // its place.
                if ((slot = findSlotIndex(k)) == -1)
                {
                  resetUnit((short)k);
                  chooseEnemyAction((short)k);
                  slot = k;
                }
                writeShorts(out, this.unitStats[slot], 12);
              }
            }
          }
        }
        if (packetId == 196)
        {
          out.writeByte(this.enemyCount);
          for (int k = 0; k < this.enemyCount; k++) {
            out.writeByte(2);
          }
        }
        break;
      case -6: 
      case 218: 
        out.write(this.sessionHeader);
        writeText(out, this.textTables[4][0]);
        if (packetId == 218) {
          out.writeByte(this.extra2);
        }
        // Each set bit marks one block of changed data to send
        out.writeByte(this.dirtyBlocks);
        if ((this.dirtyBlocks & 1) != 0) {
          writeStats(out);
        }
        if ((this.dirtyBlocks & 2) != 0) {
          writeEntries(out, this.equipment);
        }
        if ((this.dirtyBlocks & 4) != 0) {
          writeEntries(out, this.activeCards);
        }
        if ((this.dirtyBlocks & 8) != 0) {
          writeEntries(out, this.skillStats);
        }
        out.writeInt(this.moneyDelta);
        // Cleared after encoding, so each change is sent once.
        this.dirtyBlocks = 0;
        break;
      case -4: 
      case -2: 
      case -55: 
        if (packetId == -55)
        {
          out.writeInt(this.userId);
          out.writeByte(1);
        }
        if ((packetId == -2) || (packetId == -55)) {
          out.writeByte(this.cursorIndex);
        }
        writeText(out, getLoginData()[0].toCharArray());
        writeText(out, this.textTables[0][this.bonus]);
        break;
      case 19: 
        out.write(this.sessionHeader);
        // Pixel to 16-pixel tile: x 200 becomes tile 12.
        out.writeByte((byte)(this.actors[0][1] >> 4));
        out.writeByte((byte)(this.actors[0][2] >> 4));
        out.writeBoolean(ServerLink.worldChatEnabled);
        break;
      case 217: 
      case 249: 
      case 250: 
      case 251: 
      case 252: 
      case 253: 
      case 254: 
      case 255: 
        out.write(this.sessionHeader);
        if (packetId == 217) {
          writeText(out, this.textTables[4][0]);
        }
        if (packetId == 254)
        {
          writeText(out, this.textTables[4][0]);
          writeText(out, this.selectedName);
        }
        writeText(out, MainProg.textInputBox.pendingText);
        if (packetId != 251) {
          out.writeByte(this.cursorIndex);
        }
        // Both choices are reset after every packet in this group, including 251, which does not
        // send choice.
        this.cursorIndex = 0;
        this.cursorRow = 0;
        break;
      case 24: 
        out.write(this.sessionHeader);
        out.writeByte(this.direction);
        out.writeByte(this.cursorRow);
        // With no valid portal selected, both portal bytes are 0.
        if ((this.mapExits == null) || (this.portalIndex >= this.mapExits.length))
        {
          out.writeByte(0);
          out.writeByte(0);
        }
        else
        {
          out.writeByte(this.mapExits[this.portalIndex][3]);
          out.writeByte(this.mapExits[this.portalIndex][4]);
        }
        break;
      case 212: 
        out.write(this.sessionHeader);
        writeText(out, this.textTables[4][0]);
        out.writeByte(this.factionIndex);
        out.writeByte(this.secondOption);
        break;
      default: 
        break;
      }
      // If encoding throws, queuePacket is never called, so no partial packet is passed on.
      out.close();
      byte[] data = buffer.toByteArray();
      this.serverLink.queuePacket(data);
    }
    catch (Exception e) {}
  }
  
  /**
   * Sends 7 attribute bytes, 3 ints, only the first 10 of the 17 stats, then the delta and flag.
   * The delta and flag are zeroed so each is reported once.
   */
  private void writeStats(DataOutputStream out)
  {
    try
    {
      for (int i = 0; i < this.attributes.length; i++) {
        out.writeByte(this.attributes[i]);
      }
      for (int i = 0; i < this.counters.length; i++) {
        out.writeInt(this.counters[i]);
      }
      writeShorts(out, this.stats, 10);
      out.writeShort(this.reportedStateIndex);
      out.writeByte(this.reportedStateByte);
      this.reportedStateIndex = 0;
      this.reportedStateByte = 0;
    }
    catch (Exception e) {}
  }
  
  /**
   * Rows with column 0 equal to 0 are empty and skipped. The count is one byte.
   */
  private void writeEntries(DataOutputStream out, short[][] entries)
  {
    try
    {
      byte count = 0;
      int i;
      if (entries != null) {
        for (i = 0; i < entries.length; i++) {
          if (entries[i][0] != 0) {
            count++;
          }
        }
      }
      out.writeByte(count);
      for (i = 0; i < entries.length; i++) {
        if (entries[i][0] != 0) {
          // The skills array is recognised by identity. It sends columns 1 and 9 plus a zero
          // short. Other tables send the id and column 10 as a byte.
          if (entries == this.skillStats)
          {
            out.writeShort(entries[i][1]);
            out.writeByte(entries[i][9]);
            out.writeShort(0);
          }
          else
          {
            out.writeShort(entries[i][0]);
            out.writeByte((byte)entries[i][10]);
          }
        }
      }
    }
    catch (Exception e) {}
  }
  
  public final void setServerHost(String host)
  {
    this.serverLink.host = host;
  }
  
  /**
   * pos holds a hide marker in [0] (-100 hides), the target in [1],[2], the current position in
   * [3],[4] and, for type 2, the number of trailing copies in [5].
   */
  private boolean updateActor(Graphics graphics, GraphicsWrapper wrapper, short[] pos, char[] label, byte frame, byte speed, int type, int drawFlags, byte stepX, byte stepY, int color)
  {
    int direction = 0;
    // Moves only when more than 3 px off target, so it stops close to the target instead of
    // oscillating around it.
    if (Math.abs(pos[4] - pos[2]) > 3)
    {
      if (pos[4] > pos[2])
      {
        direction = 3;
        if (this.collisionEnabled)
        {
          if (!isBlocked(pos[3], pos[4] - speed)) {
            pos[4] -= speed;
          }
        }
        else {
          pos[4] -= speed;
        }
      }
      else
      {
        direction = 2;
        if (this.collisionEnabled)
        {
          if (!isBlocked(pos[3], pos[4] + speed)) {
            if (this.collisionEnabled) {
              pos[4] += speed;
            }
          }
        }
        else {
          pos[4] += speed;
        }
      }
    }
    // Horizontal movement runs after vertical movement and overrides the direction set by it.
    if (Math.abs(pos[3] - pos[1]) > 3) {
      if (pos[3] > pos[1])
      {
        direction = 2;
        if (this.collisionEnabled)
        {
          if (!isBlocked(pos[3] - speed, pos[4])) {
            if (this.collisionEnabled) {
              pos[3] -= speed;
            }
          }
        }
        else {
          pos[3] -= speed;
        }
      }
      else
      {
        direction = 1;
        if (this.collisionEnabled)
        {
          if (!isBlocked(pos[3] + speed, pos[4])) {
            pos[3] += speed;
          }
        }
        else {
          pos[3] += speed;
        }
      }
    }
    // Only draw when visible on the 240x320 screen (with a small margin)
    if ((pos[0] != -100) && (pos[3] - this.cameraPos[0] > -15) && (pos[3] - this.cameraPos[0] < 245) && (pos[4] - this.cameraPos[1] > -15) && (pos[4] - this.cameraPos[1] < 325))
    {
      if (label != null) {
        // The label sits 35 px above the sprite.
        drawOutlinedText(graphics, label, pos[3] - this.cameraPos[0], pos[4] - this.cameraPos[1] - 35, color);
      }
      if (direction == 0)
      {
        drawFrame(graphics, wrapper, pos[3] - this.cameraPos[0], pos[4] - this.cameraPos[1], type, drawFlags, 0, 0);
        return true;
      }
      boolean drawn = drawFrame(graphics, wrapper, pos[3] - this.cameraPos[0], pos[4] - this.cameraPos[1], type, drawFlags, direction, frame);
      if (type == 2) {
        // Type 2 draws pos[5] extra copies, each stepX, stepY further along.
        for (int k = 1; k <= pos[5]; k++) {
          drawFrame(graphics, wrapper, pos[3] - this.cameraPos[0] + k * stepX, pos[4] - this.cameraPos[1] + stepY * k, type, drawFlags, direction, frame);
        }
      }
      return drawn;
    }
    // Off-screen objects count as drawn.
    return true;
  }
  
  /**
   * awaitingSkillList blocks both path following and key movement.
   */
  private void movePlayer(int key)
  {
    if (this.awaitingSkillList) {
      return;
    }
    // Path entries are pairs of tile row (compared with [2]) and tile column (compared with [1]).
    // The path must end with -1, -1 or the index runs past the array.
    if (this.path != null)
    {
      // Step toward the current waypoint; waypoints are tile pairs ended by -1, -1
      do
      {
        // The target is the tile centre, (tile << 4) + 8: tile 3 is 56. The player moves 6 px per
        // call and reaches the waypoint when within 5 px on both axes.
        if (this.actors[0][1] - ((this.path[this.pathIndex * 2 + 1] << 4) + 8) >= 6)
        {
          this.actors[0][1] -= 6;
          return;
        }
        if (this.actors[0][1] - ((this.path[this.pathIndex * 2 + 1] << 4) + 8) <= -6)
        {
          this.actors[0][1] += 6;
          return;
        }
        if (this.actors[0][2] - ((this.path[this.pathIndex * 2] << 4) + 8) >= 6)
        {
          this.actors[0][2] -= 6;
          return;
        }
        if (this.actors[0][2] - ((this.path[this.pathIndex * 2] << 4) + 8) <= -6)
        {
          this.actors[0][2] += 6;
          return;
        }
        this.pathIndex += 1;
      } while ((this.path[this.pathIndex * 2] != -1) || (this.path[this.pathIndex * 2 + 1] != -1));
      this.path = null;
      return;
    }
    // Left and up refuse to move once the coordinate reaches 0. Right and down are limited only by
    // isBlocked.
    if ((key == -3) && (this.actors[0][1] > 0) && (!isBlocked(this.actors[0][1] - 6, this.actors[0][2]))) {
      this.actors[0][1] -= 6;
    }
    if ((key == -4) && (!isBlocked(this.actors[0][1] + 6, this.actors[0][2]))) {
      this.actors[0][1] += 6;
    }
    if ((key == -1) && (this.actors[0][2] > 0) && (!isBlocked(this.actors[0][1], this.actors[0][2] - 6))) {
      this.actors[0][2] -= 6;
    }
    if ((key == -2) && (!isBlocked(this.actors[0][1], this.actors[0][2] + 6))) {
      this.actors[0][2] += 6;
    }
  }
  
  /**
   * Splits length chars into pages of 3 lines of 8 chars, rounding up and padding with spaces. For
   * length 50 this gives 3 pages, the last holding 2 chars. Chars come from in when source is
   * null.
   */
  private static char[][][] readCharPages(int length, DataInputStream in, char[] source)
  {
    try
    {
      char[][][] result;
      if ((length / 24) * 24 != length) {
        result = new char[length / 24 + 1][3][8];
      } else {
        result = new char[length / 24][3][8];
      }
      for (int i = 0; i < result.length; i++) {
        for (int j = 0; j < 3; j++) {
          for (int k = 0; k < 8; k++)
          {
            result[i][j][k] = ' ';
            if (i * 24 + j * 8 + k < length) {
              if (source == null) {
                result[i][j][k] = in.readChar();
              } else {
                result[i][j][k] = source[(i * 24 + j * 8 + k)];
              }
            }
          }
        }
      }
      return result;
    }
    catch (Exception e) {}
    // Any read error yields null rather than partial pages.
    return null;
  }

    /**
     * Draws one page of six slots, then the detail of the selected slot. The page is slotPage
     * and the selection is cursorIndex. Later checks override the table: screen 45 shows
     * equipment, 18 shows skillStats and 19 shows learnableSkills.
     */
    private void drawSlotPage(Graphics graphics, GraphicsWrapper wrapper) {
        int offsetY = 0;
        byte screen;
        switch ((screen = currentScreen)) {
            case 12:
                offsetY = 28;
                break;
        }
        this.hud.drawItemDetail(graphics, cursorIndex, screen);
        if (currentScreen == 18) {
            if (this.inBattle) {
                this.hud.drawDualButtons(graphics, 42, 202, 253, "返回", "使用", 2);
            } else {
                this.hud.drawDualButtons(graphics, 42, 202, 253, "返回", "查看", 2);
            }
        }
        if (currentScreen == 19) {
            this.hud.drawDualButtons(graphics, 42, 202, 253, "返回", "学习", 2);
        }

        graphics.setColor(0x000000);
        graphics.drawString(slotPage + "", 167, 55, 0);

        if (currentScreen != 18 && currentScreen != 19) {
            hud.drawNumber(graphics, counters[1], 202, 220 + offsetY, 1, 1);
        }
        // The slot frames need the whole 240x320 area, whatever clip was set before.
        graphics.setClip(0, 0, 240, 320);

        // slot frames of the current page
        for (int i = 0; i < 6; i++) {
            graphics.setColor(0x868686);
            graphics.fillRect(13 + i * 27 + 32, 78, 22, 22);
            graphics.setColor(0xffffff);
            graphics.drawRect(14 + i * 27 + 32, 79, 19, 19);

            // On screen 40, a 1 in attrGrid for this page and slot marks the slot in yellow.
            if (currentScreen == 40 && attrGrid[slotPage][i] == 1) {
                graphics.setColor(0xffff00);
            } else {
                graphics.setColor(0xc4c4c4);
            }
            graphics.fillRect(16 + i * 27 + 32, 81, 16, 16);

        }

        short[][] rows;
        char[][] names;
        if (currentItems != null) {
            rows = currentItems;
            names = currentItemNames;
        } else {
            rows = activeCards;
            names = textTables[1];
        }

        if (currentScreen == 45) {
            rows = equipment;
            names = textTables[0];
        }
        if (currentScreen == 18) {
            rows = skillStats;
            names = skillNames;
        }
        if (currentScreen == 19) {
            rows = learnableSkills;
            names = learnableSkillNames;
        }

        for (byte i = 0; i < 6; i++) {
            // The row index is page times six plus slot, so page 2 slot 3 reads row 15. Screen 18
            // adds 5, so rows 0 to 4 of skillStats never show there.
            int filt = slotPage * 6 + i;
            if (currentScreen == 18) {
                filt += 5;
            }
            if (currentScreen == 12) {
                graphics.setColor(0x868686);
                graphics.fillRect(45, 110, 22, 22);
                graphics.setColor(0xffffff);
                graphics.drawRect(46, 111, 19, 19);

                graphics.setColor(0xc4c4c4);
                graphics.fillRect(48, 113, 16, 16);
                graphics.setClip(75, 115, 7, 12);
                graphics.drawImage(hud.digitImage, -2, 115, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0x868686);
                graphics.fillRect(90, 110, 22, 22);
                graphics.setColor(0xffffff);
                graphics.drawRect(91, 111, 19, 19);
                graphics.setColor(0xc4c4c4);
                graphics.fillRect(93, 113, 16, 16);
                if (gemToInlay != null) {
                    graphics.setClip(47, 112, 18, 18);
                    graphics.drawImage(itemIcons, 11, 58, Graphics.TOP | Graphics.LEFT);
                }
                if (inlayTarget != null) {
                    graphics.setClip(92, 112, 18, 18);

                    // The bits from 10 up pick one 18x18 cell of itemIcons. Values in the same
                    // case share a picture, and any other value draws nothing.
                    switch (inlayTarget[0] >> 10) {
                        case 0:
                        case 9:
                            graphics.drawImage(itemIcons, 56, 76, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                        case 10:
                            graphics.drawImage(itemIcons, 74, 76, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                        case 12:
                            graphics.drawImage(itemIcons, 56, 94, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                        case 11:
                            graphics.drawImage(itemIcons, 92, 76, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 17:
                        case 18:
                        case 19:
                            graphics.drawImage(itemIcons, 92, 94, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 20:
                            graphics.drawImage(itemIcons, 74, 112, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 21:
                            graphics.drawImage(itemIcons, 56, 112, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 22:
                            graphics.drawImage(itemIcons, 92, 112, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (filt < rows.length) {
                // A zero type word marks an empty row, which gets neither icon nor count.
                if (rows[filt][0] == 0) {
                    continue;
                }
                if (currentScreen == 19 || currentScreen == 18) {
                    this.drawFrame(graphics, wrapper, 15 + i * 27 + 32 + 1, 81, 3, 0, rows[filt][0] >> 13 & 7, 0);
                } else {
                    graphics.setClip(15 + i * 27 + 32, 80, 18, 18);
                    // Bits 13-15 hold the kind and bits 10-12 the subtype. Kinds 3 and up come
                    // from the strip at y 26: kind 3 subtype 1 at offset 0, any other kind 3 at
                    // 18, higher kinds at 36.
                    if ((rows[filt][0] >> 13 & 7) >= 3) {
                        int getXE = 36;
                        if ((rows[filt][0] >> 13 & 7) == 3) {
                            if ((rows[filt][0] >> 10 & 7) == 1) {
                                getXE = 0;
                            } else {
                                getXE = 18;
                            }
                        }
                        // itemIcons is drawn shifted so the 18x18 clip around the slot shows only
                        // the wanted cell; 0x14 is TOP | LEFT.
                        graphics.drawImage(itemIcons, 15 + i * 27 + 32 - getXE, 26, Graphics.TOP | Graphics.LEFT);

                    } else {
                        int getXE = 15 + i * 27 + 32;
                        switch (rows[filt][0] >> 10) {
                            case 0:
                            case 9:
                                graphics.drawImage(itemIcons, getXE - 36, 44, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                            case 10:
                                graphics.drawImage(itemIcons, getXE - 18, 44, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                            case 12:
                                graphics.drawImage(itemIcons, getXE - 36, 62, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                            case 11:
                                graphics.drawImage(itemIcons, getXE, 44, Graphics.TOP | Graphics.LEFT);

                                break;
                            case 17:
                            case 18:
                            case 19:
                                graphics.drawImage(itemIcons, getXE, 62, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 20:
                                graphics.drawImage(itemIcons, getXE - 18, 80, Graphics.TOP | Graphics.LEFT);

                                break;
                            case 21:
                                graphics.drawImage(itemIcons, getXE - 36, 80, Graphics.TOP | Graphics.LEFT);

                                break;
                            case 22:
                                graphics.drawImage(itemIcons, getXE, 80, Graphics.TOP | Graphics.LEFT);

                                break;
                            default:
                                break;
                        }
                    }
                }

            }

            if (filt < rows.length) {
                // Only rows longer than 11 carry a stack count, in column 10, or column 11 on
                // screen 21. Counts of zero or below are not drawn.
                if (rows[filt].length > 11) {
                    short sby = rows[filt][10];
                    if (currentScreen == 21) {
                        sby = rows[filt][11];
                    }
                    if (sby > 0) {
                        hud.drawNumber(graphics, sby, 13 + i * 27 + 32 + 21, 94, 1, 0);
                    }
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Uses the same index rule as the slot loop, now for the selected slot.
        int filt = slotPage * 6 + cursorIndex;
        if (currentScreen == 18) {
            filt = slotPage * 6 + cursorIndex + 5;
        }
        if (filt < rows.length) {
            if (rows[filt][0] == 0) {
                return;
            }
            int kind = rows[filt][0] >> 13 & 7;

            if (currentScreen != 18 && currentScreen != 19) {
                // The price spans two shorts: column 8 is the high half and column 9 the low half.
                // The low half is masked so a negative short adds no sign bits. Column 8 of 1 and
                // column 9 of -32768 give 65536 + 32768 = 98304.
                int price = (rows[filt][8] << 16) + (rows[filt][9] & 0x0000FFFF);
                if (currentScreen != 7) {
                    // Every screen but 7 shows a quarter, rounded down, so 98304 shows as 24576.
                    price = price / 4;
                }

                graphics.setColor(0x000000);
                // Red uses the same test that makes applyAction refuse to equip: bit attributes[1] of
                // column 6 is clear.
                if ((rows[filt][0] >> 13 & 7) < 3 && (rows[filt][6] >> attributes[1] & 1) == 0) {
                    graphics.setColor(0xff0000);
                }

                graphics.drawString(new String(names[filt], 0, names[filt].length), 37, 111 + offsetY, 0);
                if (kind < 3) {
                    this.drawItemBonus(graphics, rows[filt], gemToInlay);
                }
                if (kind >= 3) {
                    if (kind == 3) {
                        // Kind 3 puts column 2 into statValues at 6 plus the subtype. statValues is zeroed
                        // again later in this paint.
                        statValues[(rows[filt][0] >> 10 & 7) + 6] = rows[filt][2];
                    }
                    if (kind == 5 && inlayTarget != null) {
                        // Kind 5 is compared against inlayTarget and the paint ends here. That skips
                        // the price, the slots, the statValues reset and the discard prompt.
                        this.drawItemBonus(graphics, inlayTarget, rows[filt]);
                        return;
                    }
                }
                if (screen == 7 || screen == 21 || screen == 40 || screen == 9) {
                    if (currentScreen == 21) {
                        price = (rows[filt][12] << 16) + (rows[filt][13] & 0x0000FFFF);
                    }
                    // animTimer drops by one per paint while above zero. On screen 9 the number
                    // moves down 3 pixels each time; on 7 and 21 the negated number moves up 3.
                    if (animTimer > 0) {
                        if (screen == 9) {
                            hud.drawNumber(graphics, price, 202, 146 - animTimer * 3 + 50, 1, 1);
                        } else if (screen == 7 || screen == 21) {
                            hud.drawNumber(graphics, -price, 202, 146 - (15 - animTimer * 3) + 50, 1, 1);
                        }
                        animTimer--;
                    }
                }
                if (screen == 7 || screen == 9 || screen == 21) {
                    hud.drawNumber(graphics, price, 86, 58, 0, 1);
                }
                if (screen == 7 || screen == 21) {
                    // panelStyle is 1 when the price is above counters[1], the amount a purchase
                    // takes from, and 2 otherwise.
                    if (price > counters[1]) {
                        hud.panelStyle = 1;
                    } else {
                        hud.panelStyle = 2;
                    }
                }
            }

            graphics.setClip(0, 0, 240, 320);
            if (currentScreen == 18 || currentScreen == 19) {
                if (rows[filt][0] == 0) {
                    return;
                }
                int getXE = rows[filt][5] >> 7;
                int maxxx = rows[filt][8] & 0x000FF;
                int getVamx;
                getXE = getXE + maxxx;
                if (currentScreen == 18) {
                    getVamx = rows[filt][8] & 0x000FF;
                    // On screen 18 the figure is column 5 shifted down 7, plus the low byte of
                    // column 8 times column 9. Values 640, 3 and 4 give 5 + 12 = 17. The colour
                    // turns green when stats[9] plus that figure passes stats[15].
                    getXE = (rows[filt][5] >> 7) + getVamx * rows[filt][9];

                    if (stats[9] + getXE > stats[15]) {
                        graphics.setColor(0, 255, 0);
                    }
                }
                int getEve = 0;
                if (currentScreen == 19) {
                    // The last skillStats row from 5 up with the same column 1 raises the required
                    // level by five times its column 9.
                    for (int i = 5; i < skillStats.length; i++) {
                        if (skillStats[i][1] == learnableSkills[filt][1]) {
                            getEve = skillStats[i][9] * 5;
                        }
                    }
                    // 不足
                    if (counters[2] < learnCost || attributes[2] < (learnableSkills[filt][1] >> 8 & 0x00FF) + getEve) {
                        // Red means counters[2] is below learnCost, or attributes[2] is below the high
                        // byte of column 1 plus that extra.
                        graphics.setColor(0xff0000);
                    }
                }

                graphics.drawChars(names[filt], 0, names[filt].length, 37, 112, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0x66cc);
                // Each rank name must hold at least 3 chars.
                graphics.drawChars(this.kindNames[kind], 0, 3, 37, 166, Graphics.TOP | Graphics.LEFT);

                int llc = (rows[filt][1] >> 8) + getEve;
                if (currentScreen == 18) {
                    short lc = rows[filt][9];
                    hud.drawNumber(graphics, lc, 202, 116, 1, 1);
                } else {
                    graphics.setColor(0x66cc);
                    graphics.drawString("限等级", 37, 186, 0);
                    hud.drawNumber(graphics, llc, 92, 190, 0, 1);
                }
                if (currentScreen == 19) {

                    // On screen 19 the figure drawn below is learnCost, replacing the sum.
                    getXE = learnCost;
                    hud.drawNumber(graphics, counters[2], 37, 210, 0, 1);
                }

                hud.drawNumber(graphics, getXE, 132, 136, 0, 1);
            }
            if (currentScreen != 18 && currentScreen != 19) {
                this.drawStatValues(graphics);
            }
            for (int i = 0; i < statValues.length; i++) {
                statValues[i] = 0;
            }
            if (currentScreen == 11) {
                if (confirmDiscard) {
                    this.hud.drawBeveledBox(graphics, 37, 70, 164, 38, 0, false);
                    graphics.drawString("确实要丢弃吗？", 47, 75, 0);
                    this.hud.drawDualButtons(graphics, 42, 196, 98, "取消", "丢弃", 2);
                }
            }
        }

    }

    /**
     * Current values are shown as the maximum minus the spent amount: stats[14] of 100 with
     * stats[8] of 30 shows 70 beside 100. statLabels rows 0 to 3 label stats[10] to stats[13] by
     * their first 3 chars.
     */
    private void paintStats(Graphics graphics, GraphicsWrapper wrapper) {
        this.hud.drawTabPanel(graphics, 0);
        graphics.setColor(0x66cc);
        int noff = 41;
        graphics.drawString(new String(statLabels[7]), 74, 35 + noff, 0);
        graphics.drawString(new String(statLabels[8]), 74, 57 + noff, 0);
        this.hud.drawNumber(graphics, stats[14] - stats[8], 150, 38 + noff, 1, 1);
        this.hud.drawNumber(graphics, stats[14], 159, 38 + noff, 0, 1);
        this.hud.drawNumber(graphics, stats[15] - stats[9], 150, 60 + noff, 1, 1);
        this.hud.drawNumber(graphics, stats[15], 159, 60 + noff, 0, 1);
        int pey = 59;
        graphics.setColor(0x66cc);
        graphics.drawString("级别", 74, 61 + pey, Graphics.TOP | Graphics.LEFT);
        this.hud.drawNumber(graphics, attributes[2], 114, 64 + pey, 0, 1);
        for (byte i = 0; i < 4; i++) {
            graphics.setColor(0x66cc);
            graphics.drawString(new String(statLabels[i], 0, 3), 74, 61 + (22 * (i + 1)) + pey, 0);
            this.hud.drawNumber(graphics, stats[10 + i], 114, 61 + (22 * (i + 1)) + 3 + pey, 0, 1);
        }
        graphics.setColor(0x66cc);
        graphics.drawString("技能点", 57, 230, 0);
        this.hud.drawNumber(graphics, counters[2], 114, 230 + 3, 0, 1);

    }

    // Loads the shop table; read errors leave the current lists as they are.
    private void loadItems(short p) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(readRecord("shop", true));
            DataInputStream dais = new DataInputStream(bais);
            // Record layout: a short count, then for each entry 10 shorts, a length byte and that
            // many chars. Column 10 of each row stays 0.
            short count = dais.readShort();
            // Both lists are replaced here, before any entry is read.
            currentItemNames = new char[count][];
            currentItems = new short[count][11];

            int m = 0;
            for (byte i = 0; i < count; i++) {
                this.readShorts(dais, currentItems[m], 10);
                currentItemNames[m] = new char[dais.readByte()];
                readChars(dais, currentItemNames[m]);
                // Only entries of kind p with column 9 above zero advance m. Any other entry is
                // overwritten by the next read.
                if (currentItems[m][0] >> 13 == p && currentItems[m][9] > 0) {
                    m++;
                }
                if (currentItems[m][0] == p) {
                    dais.close();
                    return;
                }
            }
            dais.close();

            // A slot at m holding an entry that was not kept is blanked so it draws as empty.
            // Otherwise both lists are dropped and drawSlotPage falls back to activeCards.
            if (p >= 0 && p <= 10 && currentItems[m][0] >> 13 != p
                    || currentItems[m][0] >> 13 == p && currentItems[m][9] <= 0) {
                currentItemNames[m] = null;
                currentItems[m][0] = 0;
            } else {
                currentItems = null;
                currentItemNames = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts card p with name t into the first empty slot. A card of kind 3 or more is stacked onto
     * a row with an equal type word instead. s charges the price. A full list sets banner 6 and
     * returns false.
     */
    private boolean addItem(short[] p, char[] t, boolean s) {
        for (int q = 0; q < activeCards.length; q++) {
            if (activeCards[q][0] == 0) {
                // Only the first 11 entries of p are copied; columns 11 to 13 are not.
                for (int w = 0; w < activeCards[q].length - 3; w++) {
                    activeCards[q][w] = p[w];
                }

                textTables[1][q] = t;
                return stackAndCharge(activeCards[q], p, s);
            }
            // removeItem keeps used rows packed from index 0, so a matching row is reached before
            // any empty slot.
            if (activeCards[q][0] == p[0]) {
                if ((p[0] >> 13 & 7) >= 3) {
                    return stackAndCharge(activeCards[q], p, s);
                }
            }
        }
        banner = 6;
        return false;
    }

    /**
     * Kinds 3 and up gain one in column 10, capped at 100. At the cap nothing is charged, banner
     * becomes 6 and the result is false.
     */
    private boolean stackAndCharge(short[] q, short[] w, boolean s) {
        if ((q[0] >> 13 & 7) >= 3) {
            q[10]++;
            if (q[10] > 100) {
                q[10] = 100;
                banner = 6;
                return false;
            }
        }
        if (s) {
            // Uses the same two-short price that drawSlotPage shows. Screen 21 takes columns 12 and
            // 13 instead and also adds the price to totalPrice. counters[1] and moneyDelta drop by
            // it with no lower bound.
            int TwoBytes = (w[8] << 16) + (w[9] & 0x0000FFFF);
            if (currentScreen == 21) {
                TwoBytes = (w[12] << 16) + (w[13] & 0x0000FFFF);
                this.totalPrice = this.totalPrice + TwoBytes;
            }
            counters[1] -= TwoBytes;
            moneyDelta -= TwoBytes;

        }
        return true;
    }

    /**
     * a is a row of activeCards and e picks the action: 0 returns a quarter of the price, 1 and 2
     * equip, 3 uses a kind-3 item. updateStats(0) follows every action except a refused equip.
     */
    private void applyAction(int a, int e) {
        switch (e) {
            case 0:
                // Only column 9 counts here, read unsigned: -1 gives 65535 / 4 = 16383.
                counters[1] += (activeCards[a][9] & 0x0000FFFF) / 4;
                this.moneyDelta += (activeCards[a][9] & 0x0000FFFF) / 4;

                int kind;
                // Kinds 0 to 2 leave at once, and kinds 3 and up lose one from the stack.
                if ((kind = activeCards[a][0] >> 13 & 7) <= 2) {
                    this.removeItem(a);
                } else if (kind >= 3) {
                    --activeCards[a][10];
                    if (activeCards[a][10] <= 0) {
                        this.removeItem(a);
                    }
                }

                break;
            case 1:
            case 2:
                // Bits 7-9 choose the equipment slot. Values 1 to 7 map to 0, 1, 1, 2, 3, 4, 5, so
                // 2 and 3 share slot 1.
                int tp = ((activeCards[a][0] & 0x0380) >> 7) - 1;
                // The equip is refused, with banner 9, when column 7 is above the level in attributes[2]
                // or bit attributes[1] of column 6 is clear.
                if (activeCards[a][7] > attributes[2] || (activeCards[a][6] >> attributes[1] & 1) == 0) {
                    banner = 9;

                    return;
                }
                if (tp > 1) {
                    tp--;
                }
                short[] temp0 = new short[11];
                // An occupied slot swaps its first 11 columns and its name with the card. For a
                // card with a nonzero type word the slot is then nonzero, so the move below runs
                // only for a slot that started empty.
                if (equipment[tp][0] > 0) {
                    for (int i = 0; i < 11; i++) {
                        temp0[i] = equipment[tp][i];
                        equipment[tp][i] = activeCards[a][i];
                        activeCards[a][i] = temp0[i];
                    }
                    char[] temp1 = textTables[0][tp];
                    textTables[0][tp] = textTables[1][a];
                    textTables[1][a] = temp1;
                }
                if (equipment[tp][0] == 0) {
                    for (int i = 0; i < 11; i++) {
                        equipment[tp][i] = activeCards[a][i];
                    }
                    textTables[0][tp] = textTables[1][a];
                    this.removeItem(a);
                }

                break;
            case 3:

                // Only kind 3 with a count left does anything. Subtype 1 lowers stats[8] and
                // subtype 2 lowers stats[9] by column 2, clamped at 0. In battle the item is used
                // up without changing stats here.
                if (activeCards[a][10] > 0 && ((activeCards[a][0] >> 13 & 7) == 3)) {
                    switch (activeCards[a][0] >> 10 & 7) {
                        case 1:
                            if (!inBattle) {
                                // With stats[14] of 100, stats[8] of 30 and column 2 of 50,
                                // stats[8] becomes 0, shown as 100 of 100.
                                stats[8] -= activeCards[a][2];
                                if (stats[8] < 0) {
                                    stats[8] = 0;
                                }
                            }
                            if (--activeCards[a][10] <= 0) {
                                this.removeItem(a);
                            }
                            break;
                        case 2:
                            if (!this.inBattle) {
                                stats[9] -= activeCards[a][2];
                                if (stats[9] < 0) {
                                    stats[9] = 0;
                                }
                            }
                            if (--activeCards[a][10] <= 0) {
                                this.removeItem(a);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        this.updateStats(0);
    }

    /**
     * Shifts every later row and its name up one and clears the last row. Used rows stay packed
     * from index 0, and indices above fg drop by one.
     */
    private void removeItem(int fg) {
        for (int p = fg; p < activeCards.length - 1; p++) {
            for (int q = 0; q < activeCards[p].length; q++) {
                activeCards[p][q] = activeCards[p + 1][q];
            }
            textTables[1][p] = textTables[1][p + 1];
        }
        for (int p = 0; p < activeCards[0].length; p++) {
            activeCards[activeCards.length - 1][p] = 0;
        }
        textTables[1][activeCards.length - 1] = null;
    }

    /**
     * Lists up to 24 actors inside the screen. visibleActors gets each actor's index and textTables[14]
     * its name from textTables[4], with -100 marking unused entries. Runs only when neither stallOpen
     * nor hunting is set.
     */
    private void buildVisibleList() {
        if (!this.stallOpen && !this.hunting) {
            visibleActors = new short[24];
            this.textTables[14] = new char[24][];
            for (byte i = 0; i < visibleActors.length; i++) {
                visibleActors[i] = -100;
            }
            visibleCount = 0;
            // collect the actors that lie inside the visible screen area
            for (short i = 1; i < 100 && visibleCount < visibleActors.length; i++) {
                // Actor 0 is never listed, and -100 in column 0 marks an unused actor.
                if (actors[i][0] == -100) {
                    continue;
                }
                // The bounds are strict, so an actor exactly on the left or top edge is left out.
                if (actors[i][3] - cameraPos[0] > 0 && actors[i][3] - cameraPos[0] < 240) {
                    if (actors[i][4] - cameraPos[1] > 0 && actors[i][4] - cameraPos[1] < 320) {
                        visibleActors[visibleCount] = i;
                        this.textTables[14][visibleCount] = this.textTables[4][i];
                        visibleCount++;
                    }
                }
            }
            // With nothing visible, both lists become null and banner becomes 3.
            if (visibleCount == 0) {
                this.textTables[14] = null;
                visibleActors = null;
                banner = 3;
            }
        }
    }

    // with MIDP.
    // parseScript: This small private subroutine evaluates the conditions of the script
    // contained within s.
    private DataInputStream parseScript(byte[] s) {
        // Layout: a short, a byte, a block count, then per block a short and (op, test) pairs that
        // end at op -1.
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(s));
            dis.readShort();
            dis.readByte();

            byte blockCount = dis.readByte();

            for (int i = 0; i < blockCount; i++) {
                dis.readShort();

                // result starts false and folds left to right. A block therefore needs an OR term
                // to pass, and an AND as the first term keeps it false.
                boolean result = false;
                byte op;
                for (; ((op = dis.readByte()) != -1);) {
                    boolean condition = false;
                    byte test = dis.readByte();

                    // The low 7 bits select the test and bit 7 negates it. Operands are a short
                    // for 0-2, a short and a byte for 4, an int for 8, 65, 66 and 67, and a byte
                    // for 16, 32 and 68. Other codes read no operand.
                    switch (test & 127) {
                        case 0:
                        case 1:
                        case 2:
                            condition = (unpackCell(dis.readShort()) == (test & 127));
                            break;
                        case 4:
                            short cardId = dis.readShort();
                            byte requiredLevel = dis.readByte();

                            condition = false;
                            for (int k = 0; k < 30; k++) {
                                // A card matches on its id when either its value at index 10
                                // reaches requiredLevel or bits 13-15 of its id are below 3; in
                                // the second case the level is not checked.
                                if (cardId == this.activeCards[k][0] && (this.activeCards[k][10] >= requiredLevel || ((this.activeCards[k][0] >> 13) & 7) < 3)) {
                                    condition = true;
                                    break;
                                }
                            }
                            break;
                        case 8:
                            condition = (this.counters[1] >= dis.readInt());
                            break;
                        case 16:
                            condition = (dis.readByte() <= this.attributes[2]);
                            break;
                        case 32:
                            condition = (dis.readByte() == this.attributes[1]);
                            break;
                        case 65:
                            condition = (dis.readInt() < this.honor);
                            break;
                        case 66:
                            condition = (dis.readInt() < this.stats[5]);
                            break;
                        case 67:
                            condition = (dis.readInt() > this.honor - this.stats[5]);
                            break;
                        case 68:
                            condition = (dis.readByte() == this.factionIndex);
                    }
                    if ((test & 128) != 0) {
                        condition = !condition;
                    }
                    switch (op) {
                        case 0:
                            result = (condition && result);
                            break;
                        case 1:
                            result = (condition || result);
                    }
                }
                // A failing block is skipped by its stored length. The first passing block ends
                // the scan.
                if (!result) {
                    dis.skip(dis.readShort());
                } else {
                    dis.readShort();

                    byte pageCount = dis.readByte();
                    if (pageCount < 0) {
                        this.scriptFollows = true;
                        pageCount = (byte) (pageCount * -1);
                    }
                    if (pageCount > 0) {
                        this.chapterScripts = new char[pageCount][][][];

                        // With more than 3 pages, the last page is hint text. chapterScripts then
                        // gets count - 1 filled entries and its final slot stays null.
                        if (pageCount > 3) {
                            for (byte p = 0; p < pageCount - 1; p = (byte) (p + 1)) {
                                this.chapterScripts[p] = readCharPages(dis.readByte() & 255, dis, null);
                            }
                            this.pendingNote = new char[dis.readByte() & 255];
                            readChars(dis, this.pendingNote);
                        } else {
                            for (byte p = 0; p < pageCount; p = (byte) (p + 1)) {
                                this.chapterScripts[p] = readCharPages(dis.readByte() & 255, dis, null);
                            }
                        }
                    }
                    if (this.scriptFollows) {
                        dis.readShort();
                        this.commandCount = dis.readByte();
                        this.commandIndex = 0;
                    }
                    // The stream is returned open and positioned after the block, so the caller
                    // can read on.
                    return dis;
                }
            }
            dis.close();
        } catch (Exception e) {
        }
        // null means that no block passed or the data was short or malformed.
        return null;
    }

    // Returns the 2-bit state stored for a packed cell reference.
    private int unpackCell(short idx)
    {
        // Bits 2-15 pick a byte of packedTable and bits 0-1 pick one of its four 2-bit fields,
        // lowest first. Example: idx 21 reads bits 2-3 of packedTable[5]. The byte index must stay
        // below 256.
        this.currentPosition = (short)(idx >> 2 & 16383);
        return this.packedTable[(idx >> 2 & 16383)] >> ((idx & 0x3) << 1) & 0x3;
    }


    private static void drawOutlinedText(Graphics g, char[] text,int x, int y, int color)
    {
        // Black copies one pixel left and one pixel up form the outline. Anchor 33 is BOTTOM |
        // HCENTER.
        g.setColor(0);
        g.drawChars(text, 0, text.length, x - 1, y, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawChars(text, 0, text.length, x, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(color);
        g.drawChars(text, 0, text.length, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // swapImageSet: Runs the garbage collector, then loads the "h" or "s" frame
    // set or drops cached images, depending on mode.
    private void swapImageSet(int mode)
    {
        try
        {
            System.gc();
            switch (mode)
            {
                case -1: case 0:
                    loadFrames("h");
                    break;
                case 1:
                    loadFrames("s");
                    break;
                case 3:
                    for (int i = 240; (i > 100) && (this.imageCache[0][i] != null); i--) {
                        this.imageCache[0][i] = null;
                    }
            }
        }
        catch (Exception e) {}
    }


    // drawFrame: Draws one frame of an animation group at (x, y); returns true when
    // the frame is the last one or out of range.
    private boolean drawFrame(Graphics g, GraphicsWrapper wrapper, int x, int y, int group, int drawFlags, int frameSet, int frame)
    {
        boolean flip = false;
        if ((group == 2) && (frameSet == 3)) {
            frameSet = 2;
        }
        // The second index is the set loaded from one file and the third is a block within it.
        // Group 2 uses set 2 in place of 3, and a missing set falls back to set 0.
        if (this.animFrames[group][frameSet] == null) {
            frameSet = 0;
        }
        if ((frame >= this.animFrames[group][frameSet].length - 1) || (frame < 0)) {
            flip = true;
        }
        this.anchor1X = (short)x;
        this.anchor1Y = (short)y;
        drawCommands(g, wrapper, this.animFrames[group][frameSet][frame], 0, x, y, true, drawFlags);

        return flip;
    }



    // loadFrames: Loads the animation frame data of a set from RMS, the sk3 stream
    // or the bundled .ac resources.
    private void loadFrames(String assetSuffix) throws IOException
    {
        // "h" and "s" fill groups 0-2 with 4 sets each. "sk", "mi" and "up" fill only group 3, 4
        // or 5.
        int group = 0;
        int maxGroups = 3;
        int frameCount = 4;
        // Load sprite frames from either RMS db or resources
        InputStream szPointer;

        byte[] frameData;

        if (assetSuffix.equals("sk"))
        {
            group = 3;
            maxGroups = 4;
            frameCount = 18;
        }

        if (assetSuffix.equals("mi"))
        {
            group = 4;
            maxGroups = 5;
            frameCount = 6;
        }

        if (assetSuffix.equals("up"))
        {
            group = 5;
            maxGroups = 6;
            frameCount = 1;
        }

        while(group < maxGroups)
        {
            this.animFrames[group] = new byte[frameCount][][];
            for (int i = 0; i < frameCount; i = (short)(i + 1))
            {

                String assetPath = "/" + assetSuffix + group + i + ".ac";
                // Group 2 comes from a record store such as "h20", group 3 from the "sk3" stream,
                // and the rest from resources such as "/h01.ac". A missing source leaves that slot
                // null.
                if (group == 2)
                {
                    frameData = readRecord(assetSuffix + group + i, true);
                    if (frameData == null)
                    {
                        continue;
                    }
                    szPointer = new ByteArrayInputStream(frameData);
                }
                else if (group == 3)
                {
                    if ((szPointer = openCaiStream("sk3", 0, i)) == null) {
                        continue;
                    }
                }
                else if ((szPointer = this.imageCache.getClass().getResourceAsStream(assetPath)) == null)
                {
                    continue;
                }

                // File layout: a block count byte, then per block a 2-byte big-endian length
                // followed by the bytes.
                int numBlocks = szPointer.read();
                this.animFrames[group][i] = new byte[numBlocks][];
                for (int j = 0; j < numBlocks; j++)
                {
                    int blockSize = szPointer.read() << 8 | szPointer.read() & 255;
                    this.animFrames[group][i][j] = new byte[blockSize];

                    szPointer.read(this.animFrames[group][i][j]);
                }
                szPointer.close();
            }
            group++;
        }
    }

    // Remembers the previous target and stores the new one, then recomputes the scroll.
    private int[] setCameraTarget(int x, int y)
    {
        // While the stride is negative, the new value also becomes the previous one. Otherwise
        // computeScroll works on the value from the call before, so the view trails by one call.
        if (this.latestTargetX >= 0)
        {
            this.prevTargetX = this.latestTargetX;
            this.latestTargetX = x;
        }
        else
        {
            this.latestTargetX = x;
            this.prevTargetX = this.latestTargetX;
        }
        if (this.latestTargetY >= 0)
        {
            this.prevTargetY = this.latestTargetY;
            this.latestTargetY = y;
        }
        else
        {
            this.latestTargetY = y;
            this.prevTargetY = this.latestTargetY;
        }
        return computeScroll();
    }

    // computeScroll: Calculates the tile scroll and pixel offset that centre the
    // target inside the 64x64 tile map, clamped to its edges.
    private int[] computeScroll()
    {
        int targetX = this.prevTargetX;
        int targetY = this.prevTargetY;
        // Pixels past half the screen become whole tiles plus a negative pixel remainder. Example:
        // target x 250 with width 240 leaves 130 px, which is 8 tiles and pixelOffsetX -2.
        if (targetX - this.viewWidth / 2 >= 0)
        {
            this.tileScrollX = ((targetX - this.viewWidth / 2) / 16);
            this.pixelOffsetX = (-((targetX - this.viewWidth / 2) % 16));
        }
        else
        {
            this.tileScrollX = 0;
            this.pixelOffsetX = 0;
        }
        // At the far edge the view is pinned to the last viewCols tiles and offset so the map edge
        // meets the screen edge; viewCols 16 gives -16.
        if (this.tileScrollX + viewCols >= 64)
        {
            this.tileScrollX = (64 - viewCols);
            this.pixelOffsetX = -(viewCols * 16 - this.viewWidth);
        }
        if (targetY - this.viewHeight / 2 >= 0)
        {
            this.tileScrollY = ((targetY - this.viewHeight / 2) / 16);
            this.pixelOffsetY = (-((targetY - this.viewHeight / 2) % 16));
        }
        else
        {
            this.tileScrollY = 0;
            this.pixelOffsetY = 0;
        }
        if (this.tileScrollY + viewRows >= 64)
        {
            this.tileScrollY = (64 - viewRows);
            this.pixelOffsetY = -(viewRows * 16 - this.viewHeight);
        }
        // Pixel scroll, e.g. 8*16 + 2 = 130. The same array is returned on every call, so values a
        // caller keeps get overwritten by later calls.
        this.scrollPixels[0] = (this.tileScrollX * 16 - this.pixelOffsetX);
        this.scrollPixels[1] = (this.tileScrollY * 16 - this.pixelOffsetY);
        return this.scrollPixels;
    }


    // loadTileImages: Builds PNG images for the tile types used by the current map
    // from the stored header and tile records.
    private void loadTileImages()
    {
        // Marks every tile id found on either map layer. -1 is an empty cell and bit 7 is ignored.
        boolean[] used = new boolean[128];
        for (int i = 0; i < this.mapHeight; i++) {
            for (int j = 0; j < this.mapWidth; j++) {
                for (int k = 0; k < 2; k++)
                {
                    byte id;
                    if (((id = this.mapData[(k * this.mapWidth * this.mapHeight + i * this.mapWidth + j + 2)]) != -1) && (!used[(id & 0x7F)])) {
                        used[(id & 0x7F)] = true;
                    }
                }
            }
        }
        try
        {
            this.discovered = new boolean[127];
            DataInputStream imgDis = null;
            int j;
            int count = 0;
            // buffer is assembled into a PNG file: signature and IHDR (33 bytes), the palette
            // chunk, an optional extra block, IDAT, then the 12 bytes of headerBuf as the closing
            // chunk.
            byte[] headerBuf = new byte[12];
            byte[] buffer = new byte[1024];
            byte[] tempBuf = new byte[1700];
            // Header record layout: one byte n, the 12 closing bytes, the first 33 + 3n + 12 image
            // bytes, then a 12 + n byte block that goes only into flagged tiles.
            readRecordInto("head" + this.colors[0],
                tempBuf, 0);
            imgDis = new DataInputStream(new ByteArrayInputStream(tempBuf));
            int paletteCount = imgDis.read() & 255;
            byte[] paletteBuf = new byte[12 + paletteCount];
            // A palette chunk is 3 bytes per entry plus 12 bytes of length, type and CRC; n = 16
            // gives 60.
            int paletteSize = 3 * paletteCount + 12;
            imgDis.read(headerBuf);
            imgDis.read(buffer, 0, 33 + paletteSize);
            imgDis.read(paletteBuf);
            // Ten tiles per record: tiles 0-9 come from "mp<c>0", tiles 10-19 from "mp<c>1", and
            // so on up to 120.
            for (int i = 0; i < 120; i++)
            {
                if (i % 10 == 0)
                {
                    imgDis.close();
                    readRecordInto(
                        "mp" + this.colors[0] + "" + (i / 10),
                        tempBuf, 0);

                    imgDis = new DataInputStream(new ByteArrayInputStream(tempBuf));
                }
                // A positive length marks a plain tile. A non-positive one carries a flag in bit
                // 15, gets the extra block and marks the tile as discovered.
                if ((j = imgDis.readShort()) > 0)
                {
                    count = 0;
                }
                else
                {
                    count = paletteBuf.length;
                    System.arraycopy(paletteBuf, 0, buffer, 33 + paletteSize, count);
                    j &= 32767;
                    this.discovered[i] = true;
                }
                // IDAT chunk length and type
                buffer[(33 + paletteSize + count)] = 0;
                buffer[(34 + paletteSize + count)] = 0;
                buffer[(35 + paletteSize + count)] = ((byte)(j >> 8));
                buffer[(36 + paletteSize + count)] = ((byte)(j & 0xFF));
                buffer[(37 + paletteSize + count)] = 73;
                buffer[(38 + paletteSize + count)] = 68;
                buffer[(39 + paletteSize + count)] = 65;
                buffer[(40 + paletteSize + count)] = 84;
                // Reads the IDAT data plus its 4-byte CRC. This read runs for every tile, used or
                // not, so the stream stays lined up with the next tile.
                imgDis.read(buffer, 41 + paletteSize + count, j + 4);
                // Each image is built only once; an existing one is kept even when the map
                // changes.
                if (used[i] && (this.tileImages[i] == null))
                {
                    // Example: with n = 16, j = 200 and no extra block, the closing chunk starts
                    // at 305 and the image is 317 bytes. Every image must fit the 1024-byte
                    // buffer.
                    System.arraycopy(headerBuf, 0, buffer, 45 + paletteSize + j + count, 12);

                    this.tileImages[i] = Image.createImage(buffer, 0, 57 + paletteSize + count + j);
                }
            }
            imgDis.close();
        }
        catch (Exception e) {}
    }

    // enterBattleMap: Swaps in the 15x20 map stored in "ft", keeping the current map
    // for exitBattleMap.
    private void enterBattleMap()
    {
        // Calls must alternate with exitBattleMap. The grid sizes are static and shift by one each
        // way, and a second enter would overwrite the kept map.
        this.savedMapData = this.mapData;
        this.mapData = readRecord("ft", true);
        this.mapWidth = 15;
        this.mapHeight = 20;
        this.minimapOpen = false;
        GameCanvas.viewRows -= 1;
        GameCanvas.viewCols -= 1;
        this.tileScrollX = 0;


        this.pixelOffsetX = 0;
        this.tileScrollY = 0;
        this.pixelOffsetY = 0;
    }

    // exitBattleMap: Restores the 64x64 map kept by enterBattleMap.
    private void exitBattleMap()
    {
        this.mapData = this.savedMapData;
        // The size is restored to 64x64 whatever it was before entering.
        this.mapWidth = 64;
        this.mapHeight = 64;
        GameCanvas.viewRows += 1;
        GameCanvas.viewCols += 1;
    }

    // decompress: Unpacks LZSS data: a little-endian length, then flag bytes that
    // select literal bytes or copies from the ring buffer. Ends on the first exception.
    private byte[] decompress(InputStream dataSet)
    {
        int pos = 0;
        int col = 0;

        byte[] dataFile = new byte[this.bufferSize];
        byte[] tempLevel = null;
        for (int k = 0; k < dataFile.length; k++) {
            dataFile[k] = 32;
        }
        // Matches may copy from the space-filled ring before it is written, so the packer must use
        // the same 4096-byte ring, the same fill and this start 16 bytes before the end.
        col = this.bufferSize - 16; // ring buffer write position
        try {
            // Output length is a 16-bit little-endian value, so one map unpacks to at most 65535
            // bytes. The loop below has no exit and ends only through an exception, normally when
            // a write goes past these n bytes.
            int n = (dataSet.read() & 0xFF) << 0 | (dataSet.read() & 0xFF) << 8;
            tempLevel = new byte[n];
            do {
                int cmdFlag = dataSet.read();
                // Each flag byte covers eight items, lowest bit first. A set bit means one literal
                // byte; a clear bit means a two-byte match.
                for (int j = 1; (j & 0xFF) != 0; j <<= 1) {
                    if ((cmdFlag & j) == 0) { // match
                        int b0 = dataSet.read() & 0xFF;
                        int b1 = dataSet.read() & 0xFF;
                        // The ring position has 12 bits: b0 is the low byte and the high nibble of
                        // b1 gives bits 8-11. The low nibble plus 3 is the length, 3 to 18.
                        // Example: b0=0x34, b1=0x25 copies 8 bytes from position 0x234 (564).
                        int pos2 = b0 + ((b1 & 0xF0) << 4);
                        int len = (b1 & 0xF) + 3;
                        while (len-- != 0) {
                            // Copying one byte at a time lets a match overlap its own output,
                            // which repeats a short run.
                            dataFile[col] = dataFile[pos2++];
                            tempLevel[(pos++)] = dataFile[col];
                            pos2 %= this.bufferSize;
                            col++;
                            col %= this.bufferSize;
                        }
                    } else {
                        dataFile[col] = (byte)(dataSet.read() & 0xFF);
                        tempLevel[(pos++)] = dataFile[col];
                        col++;
                        col %= this.bufferSize;
                    }
                }
            } while (true);
        }
        catch (Exception e) {
            try {
                dataSet.close();
            }
            catch (Exception ex) {
            }
        }
        System.gc();
        return tempLevel;
    }

    // loadLevel: Decompresses a map, reads its two dimensions and copies the
    // collision bitmap stored at offset 8194.
    private byte[] loadLevel(InputStream dataSet) {
        // 8194 is 2 header bytes plus two 64x64 layers of one byte per cell, so this offset fits a
        // 64x64 map.
        int idx = 8194;
        byte[] levelData = null;
        try {
            levelData = decompress(dataSet);
            // Bytes 0 and 1 hold the dimensions and the layers start at byte 2, which is why
            // drawMinimap adds 2 to its cell index.
            this.mapWidth = levelData[0];
            this.mapHeight = levelData[1];
            // One bit per cell, rounded up: 64x64 cells need 512 bytes.
            this.collisionMask = new byte[(this.mapHeight * this.mapWidth + 7) / 8];
            for (int k = 0; k < this.collisionMask.length; k++) {
                this.collisionMask[k] = levelData[(idx++)];
            }
        }
        catch (Exception ex) {
        }
        return levelData;
    }


    // deleteAllRecords: Deletes the saved record stores.
    private void deleteAllRecords()
    {
        writeRecord("ft", null, 0, 0);
        for (int i = 0; i < 5; i++)
        {
            writeRecord("h2" + i, null, 0, 0);
            writeRecord("a" + i, null, 0, 0);
            writeRecord("cl" + i, null, 0, 0);
        }
        writeRecord("s20", null, 0, 0);
    }


    // writeRecord: Deletes the record store and, if data is given, recreates it
    // holding that single record.
    private static boolean writeRecord(String name, byte[] data, int from, int length)
    {
        try
        {
            // Deletes until the store is gone. The exception that ends this loop is the normal
            // path into the write below.
            do { RecordStore.deleteRecordStore(name); } while (true);
        }
        catch (Exception ex) {
            try {
                if (data == null) {
                    // With null data the store stays deleted, which deleteAllRecords relies on.
                    return true;
                }
                RecordStore rs = RecordStore.openRecordStore(name, true);
                // The store ends up with one record, none if the write fails, and readers take the
                // first record.
                try {
                    rs.addRecord(data, from, length);
                } finally {
                    rs.closeRecordStore();
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    // readRecord: Returns the first record of a store (or a one-byte marker when
    // readBody is false), or null if there is none.
    private static byte[] readRecord(String name, boolean readBody)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                // With readBody false, the returned byte only signals that a record exists.
                byte[] retVal = readBody ? re.nextRecord() : new byte[1];
                re.destroy();
                rs.closeRecordStore();
                return retVal;
            }
            re.destroy();
            rs.closeRecordStore();
        } catch (Exception e) { }
        return null;
    }

    // readRecordInto: Copies the first record of a store into buffer and returns
    // its length, or -1.
    private static int readRecordInto(String name, byte[] buffer, int offset)
    {
        int size = -1;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                // getRecord throws when the record does not fit from offset, and size then stays
                // -1.
                size = rs.getRecord(re.nextRecordId(), buffer, offset);
            }
            re.destroy();
            rs.closeRecordStore();
        }
        catch (Exception e) {}
        return size;
    }


    // drawMinimap: Draws the scaled-down map overview with blinking markers for the
    // target position, map objects and enemies.
    private void drawMinimap(Graphics g)
    {
        byte[] palette = readRecord("mc", true);
        try
        {
            this.hud.drawMinimapFrame(g, this.exitRequested);
            if (this.mapName != null)
            {
                g.setColor(255);
                g.drawChars(this.mapName, 0, this.mapName.length, 120, 223, Graphics.TOP | Graphics.HCENTER);
            }
            // mapData[2], the first cell of layer 0, sets the background colour. "mc" holds 3 RGB
            // bytes per tile id.
            g.setColor(palette[((this.mapData[2] & 127) * 3)] & 255, palette[((this.mapData[2] & 127) * 3 + 1)] & 255, palette[((this.mapData[2] & 127) * 3 + 2)] & 255);

            g.fillRect(56, 90, 128, 128);

            for (this.minimapPass = 0; this.minimapPass < 8; this.minimapPass += 1) {
                for (int k = this.minimapPass; k < this.mapHeight; k += 8) {
                    for (int i = 0; i < this.mapWidth; i++)
                    {
                        // Layer 1 is checked first so it covers layer 0. Cells in the background
                        // colour are left to the fill.
                        for (int j = 1; j >= 0; j--) {
                            byte spriteId;
                            int colorIndex;
                            if (((spriteId = this.mapData[(j * this.mapWidth * this.mapHeight + k * this.mapWidth + i + 2)]) != -1) && ((colorIndex = spriteId & 0x7F) != (this.mapData[2] & 127)))
                            {
                                g.setColor(palette[(colorIndex * 3)] & 0xFF, palette[(colorIndex * 3 + 1)] & 0xFF, palette[(colorIndex * 3 + 2)] & 0xFF);

                                // Each tile becomes a 2x2 dot from (56, 90), so 64 tiles fill the
                                // 128-px square.
                                int x = i * 2 + 24 + 32;
                                int y = k * 2 + 40 + 50;
                                g.fillRect(x, y, 2, 2);
                                break;
                            }
                        }
                    }
                }
            }
            g.setColor(0, 0, 0);
            if (this.blinkPhase) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(100, 0, 0);
            }
            // Dividing a pixel position by 8 maps 16-px tiles onto 2-px dots. The -2 centres each
            // 5x5 marker.
            g.fillRect(this.latestTargetX / 8 - 2 + 24 + 32, this.latestTargetY / 8 - 2 + 40 + 50, 5, 5);
            if (this.blinkPhase) {
                g.setColor(0, 0, 255);
            } else {
                g.setColor(0, 0, 100);
            }
            for (int k = 0; (this.mapObjects != null) && (k < this.mapObjects.length); k++) {
                g.fillRect(this.mapObjects[k][1] * 2 - 2 + 24 + 32, this.mapObjects[k][2] * 2 - 2 + 40 + 50, 5, 5);
            }
            if (this.blinkPhase) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(100, 100, 100);
            }
            for (int k = 0; k < this.mapExits.length; k++) {
                g.fillArc(this.mapExits[k][1] * 2 - 2 + 24 + 32, this.mapExits[k][2] * 2 - 2 + 40 + 50, 5, 5, 0, 360);
            }
            // Any exception above stops drawing and leaves the phase unchanged.
            this.blinkPhase = (!this.blinkPhase);
        }
        catch (Exception ex) {}
    }


    // saveLoginData: Stores two strings in the "pi" record store.
    public final void saveLoginData(String first, String second)
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try
        {
            dataOut.writeUTF(first);
            dataOut.writeUTF(second);
            dataOut.close();
        }
        catch (Exception e) {}
        byte[] bytes;
        writeRecord("pi", bytes = byteOut.toByteArray(), 0, bytes.length);
    }

    public final String[] getLoginData()
    {
        String[] pair = new String[2];
        byte[] bytes;
        // Entries stay null when the store is missing or a string cannot be read.
        if ((bytes = readRecord("pi", true)) == null) {
            return pair;
        }
        ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        try
        {
            pair[0] = dataIn.readUTF();
            pair[1] = dataIn.readUTF();
            dataIn.close();
        }
        catch (Exception e) {}
        return pair;
    }

    // Places an entry at (x, y), or at a random free spot when x is negative.
    private void initPosition(short[] entry, int x, int y)
    {
        if (x < 0) {
            do
            {
                // Math.abs of a remainder in -1023..1023 gives 0..1023. New spots are drawn until
                // isBlocked rejects none.
                entry[1] = ((short)Math.abs(this.random.nextInt() % 1024));
                entry[2] = ((short)Math.abs(this.random.nextInt() % 1024));
            } while (isBlocked(entry[1], entry[2]));
        } else {
            entry[1] = ((short)x);
            entry[2] = ((short)y);
        }
        // Entries 3 and 4 start as copies of entries 1 and 2.
        entry[3] = entry[1];
        entry[4] = entry[2];
    }

    /**
     * Any exception ends the drawing silently. The first three bytes of a chat color entry are the
     * highlight RGB; canReply is set only for 255, 255, 0 and keeps its old value when chars is
     * null. A line in chars1 replaces the saved name.
     */
    private void drawChatRecord(Graphics graphics, GraphicsWrapper wrapper, char[][] chars, char[][] chars1) {
        try {
            if (currentScreen == 20) {
                if (chatHistoryColors[cursorIndex] != null) {
                    hud.setHighlightColor(chatHistoryColors[cursorIndex][0] & 255, chatHistoryColors[cursorIndex][1] & 255, chatHistoryColors[cursorIndex][2] & 255);
                } else {
                    hud.setHighlightColor(255, 255, 255);
                }

                hud.drawScrollPanel(graphics, currentScreen);
                graphics.setColor(13369344);
                graphics.drawString("聊天纪录", 44, 56, 0);
            } else {
                hud.drawTabPanel(graphics, 3);
            }

            graphics.setClip(0, 0, 240, 320);
            String string = null;
            if (chars != null && chatHistoryColors[cursorIndex] != null) {
                if ((chatHistoryColors[cursorIndex][0] & 255) == 255 && (chatHistoryColors[cursorIndex][1] & 255) == 255 && (chatHistoryColors[cursorIndex][2] & 255) == 0) {
                    canReply = true;
                } else {
                    canReply = false;
                }

                string = new String(chatHistory[cursorIndex]);
            }

            if (chars1 != null && chars1[cursorIndex] != null) {
                graphics.setColor(0);
                string = new String(chars1[cursorIndex]);
            }

            if (string != null) {
                string.length();
                int row;
                // Text wraps every 8 chars, 21 pixels apart: length 17 gives lines of 8, 8 and 1.
                if (string.length() / 8 * 8 == string.length()) {
                    row = string.length() / 8;
                } else {
                    row = string.length() / 8 + 1;
                }

                graphics.setColor(0);

                for(int i = 0; i < row - 1; ++i) {
                    graphics.drawString(string.substring(i * 8, (i + 1) * 8), 65, 14 + i * 21 + 9 + 60, Graphics.TOP | Graphics.LEFT);
                }

                graphics.drawString(string.substring((row - 1) * 8), 65, 14 + (row - 1) * 21 + 9 + 60, Graphics.TOP | Graphics.LEFT);
                if (canReply && currentScreen != 23) {
                    if (hud.selectedIndex == 1) {
                        hud.drawBeveledBox(graphics, 146, 228, 40, 23, 0, false);
                        GameScreenRenderer.drawOutlinedText(graphics, "回复", 149, 231, 0, 16776960, 0, 1);
                    } else {
                        hud.drawBeveledBox(graphics, 145, 227, 40, 23, 0, false);
                        GameScreenRenderer.drawOutlinedText(graphics, "回复", 148, 230, 0, 16776960, 0, 1);
                    }
                }

                if (chars != null && chatHistoryColors[cursorIndex][3] >= 6) {
                    this.drawFrame(graphics, wrapper, 47, 83, 3, 0, chatHistoryColors[cursorIndex][3], 0);
                }
            }

            if (currentScreen == 20) {
                graphics.setColor(0);
                // Screen 20 counts down from 40, the size of chatHistory.
                graphics.drawString("" + (40 - cursorIndex), 163, 58, 0);
            } else if (currentScreen == 23) {
                graphics.setColor(0);
                graphics.drawString("" + cursorIndex, 163, 58, 0);
            }

        } catch (Exception e) {
        }
    }

    private void drawMap(Graphics graphics, boolean overlayPass) {
        int offX = 0, offY = 0;
        if (currentScreen == 8) {
            viewRows = 13;
            viewCols = 11;
            mapWidth = 11;
            mapHeight = 13;
            offX = 32;
            offY = 37;
        } else {
            viewRows = 21;
            viewCols = 16;
        }

        // With details open only the minimap is drawn, once, on the odd pass.
        if (minimapOpen) {
            if (overlayPass) {
                drawMinimap(graphics);
            }
            return;
        }

        int extraCol = 0;
        int extraRow = 0;
        // the tile value carries over when an index falls outside the map data
        int iitem = 0;
        // A positive pixel offset exposes a strip at the edge, so one extra tile before the first
        // is drawn.
        if (pixelOffsetX > 0) {
            extraRow = -1;
        }

        if (pixelOffsetY > 0) {
            extraCol = -1;
        }

        for (int tileX = 0; tileX < viewRows; ++tileX) {
            for (int tileY = 0; tileY < viewCols; ++tileY) {
                for (int layer = 0; layer < 2; ++layer) {
                    // Each layer is a mapWidth by mapHeight plane after two leading bytes, with
                    // mapWidth bytes per tileX. On screen 8, layer 1 at tileX 0, tileY 0 reads
                    // 143 + 2 = 145. On other screens mapWidth and mapHeight are not set here and
                    // keep their current values.
                    int bOffset = layer * mapWidth * mapHeight + (tileScrollY + tileX + extraCol) * mapWidth + tileScrollX + tileY + extraRow + 2;
                    if (bOffset < mapData.length) {
                        iitem = mapData[bOffset];
                    }
                    if (iitem != -1) {
                        // Shift binds looser than addition, so this is (tileY + extraRow) * 16.
                        // tileY runs across the screen and tileX down it. With pixelOffsetX 5 and
                        // extraRow -1 the first tile lands at x = -11.
                        int drawX = pixelOffsetX + (tileY + extraRow << 4);
                        int drawY = pixelOffsetY + (tileX + extraCol << 4);
                        // The odd pass draws only tiles with bit 7 set. The other pass stops at
                        // such a tile, so later layers of that cell are skipped too.
                        if (overlayPass) {
                            if ((iitem & 128) != 128) {
                                continue;
                            }
                        } else if ((iitem & 128) == 128) {
                            break;
                        }
                        // 127 is excluded because tileImages has 127 entries.
                        iitem &= 127;
                        if (iitem < 127 && tileImages[iitem] != null) {
                            graphics.drawImage(tileImages[iitem], drawX + offX, drawY + offY, 0);
                        }
                    }
                }
            }
        }

        if (currentScreen == 8) {
            graphics.setColor(0);
            // 176 and 208 are 11 and 13 tiles of 16 pixels; the second rectangle makes the border
            // two pixels wide.
            graphics.drawRect(offX, offY, 176, 208);
            graphics.drawRect(offX, offY, 177, 209);
        }
    }

    /**
     * The length goes out as one byte and each char as two. receiveItems reads it with readByte, so
     * names over 127 chars do not read back.
     */
    private static void writeText(DataOutputStream dataOutputStream, char[] chars) {
        try {
            dataOutputStream.writeByte(chars.length);
            dataOutputStream.writeChars(new String(chars));
        } catch (Exception e) {
        }

    }

    /**
     * Column 0 holds the unit id, -1 when empty. The player's unit goes in the slot of its own
     * index; enemies fill from slot 5, so enemyCount must not exceed 5.
     */
    private void initSlots() {
        unitStats = new short[10][12];

        byte slot;
        for (slot = 0; slot < 10; ++slot) {
            unitStats[slot][0] = -1;
        }

        if (selectedUnit >= 0) {
            unitStats[selectedUnit][0] = selectedUnit;
            loadUnitStats(selectedUnit);
        }

        if (!autoPlay) {
            for (slot = 5; slot < 5 + enemyCount; ++slot) {
                resetUnit(slot);
            }
        }

    }

    /**
     * -1 stays -1 and values above 9 pass back unchanged; ids 0..9 map to the first slot whose
     * column 0 matches, or -1.
     */
    private byte findSlotIndex(int target) {
        if (target == -1) {
            return -1;
        } else if (target > 9) {
            return (byte) target;
        } else {
            for (byte slot = 0; slot < unitStats.length; ++slot) {
                if (unitStats[slot][0] == target) {
                    return slot;
                }
            }

            return -1;
        }
    }

    /**
     * -2 marks an empty slot. unitStats and statusEffects are nulled, so they must be rebuilt before
     * endTurn or fillSlotStats runs.
     */
    private void resetBattle() {
        activeUnitTarget = -1;
        fallReported = false;
        statusEffects = null;
        loadProgress = 0;
        unitStats = null;
        turnNumber = 0;
        score = 0;
        roundEndPending = false;
        cardPhase = 0;
        huntLocked = true;
        huntLockFrames = 0;

        for (byte slot = 0; slot < 10; ++slot) {
            slotStates[slot] = -2;
        }

        cursor = 0;
        actionPlaying = false;
        fleeSucceeded = false;
    }

    private void endBattle() {
        resetBattle();
        inBattle = false;
        dirtyBlocks = 7;
        sendPacket((short) -6);
        autoPlay = false;
        swapImageSet(0);
        exitBattleMap();
        setMode(5);
    }

    /**
     * -1 moves to the previous occupied slot, -2 to the next, -3 to the first occupied of 0-4 and
     * -4 of 5-9. Otherwise the cursor stays.
     */
    private void selectNextSlot(int key) {
        byte slot;
        if (key == -1) {
            for (slot = (byte) (cursor - 1); slot >= 0; --slot) {
                if (slotStates[slot] != -2) {
                    cursor = slot;
                    return;
                }
            }
        }

        if (key == -2) {
            for (slot = (byte) (cursor + 1); slot < 10; ++slot) {
                if (slotStates[slot] != -2) {
                    cursor = slot;
                    return;
                }
            }
        }

        if (key == -3) {
            for (slot = 0; slot < 5; ++slot) {
                if (slotStates[slot] != -2) {
                    cursor = slot;
                    return;
                }
            }
        }

        if (key == -4) {
            for (slot = 5; slot < 10; ++slot) {
                if (slotStates[slot] != -2) {
                    cursor = slot;
                    return;
                }
            }
        }

    }

    /**
     * Takes pixel coordinates, turns them into 16-pixel cells and reads a bitmap of 64 cells per
     * row, 8 per byte, high bit first. x 40 and x2 33 give byte 16, bit 5. Outside the bitmap
     * counts as not blocked.
     */
    private boolean isBlocked(int x, int y) {
        int row = y / 16;
        int col = x / 16;
        if ((row * 64 + col) / 8 >= 0 && (row * 64 + col) / 8 < blockedTiles.length) {
            // Adding 64 keeps the remainder non-negative for columns down to -64.
            if ((blockedTiles[(row * 64 + col) / 8] >> 7 - (col + 64) % 8 & 1) == 1) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Takes cell coordinates, x as row and x2 as column, on the same bitmap; outside it counts as
     * not free.
     */
    public final boolean isFree(int row, int col) {
        if ((row * 64 + col) / 8 >= 0 && (row * 64 + col) / 8 < blockedTiles.length) {
            if ((blockedTiles[(row * 64 + col) / 8] >> 7 - (col + 64) % 8 & 1) == 1) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Each record is 10 shorts, a one-byte name length, the name, and a copy count only when
     * hunting is set. A failure stops loading but keeps cards already added. Every copy gets
     * the same arrays.
     */
    private void receiveItems(DataInputStream dataInputStream) {
        try {
            byte cardCount = dataInputStream.readByte();
            short copies = 1;

            for (int cardIdx = 0; cardIdx < cardCount; ++cardIdx) {
                short[] shorts = new short[11];
                this.readShorts(dataInputStream, shorts, 10);
                char[] chars = new char[dataInputStream.readByte()];
                this.readChars(dataInputStream, chars);
                copies = 1;
                if (hunting) {
                    copies = dataInputStream.readShort();
                }

                if (Math.abs(random.nextInt() % 100) < 15 && (shorts[0] >> 13 & 7) < 3) {
                    // shorts[10] is never read from the stream; it is only set here.
                    shorts[10] = 128;
                }

                for (int copy = 0; copy < copies; ++copy) {
                    addItem(shorts, chars, false);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Experience and skill points stop accumulating once attributes[2] passes 75; money always
     * accumulates. Setting nextLevelExp to Integer.MAX_VALUE makes the threshold block run once until
     * nextLevelExp is set again.
     */
    private void addRewards(int expDelta, int skillPoints, int money) {
        if (attributes[2] <= 75) {
            counters[0] += expDelta;
            counters[2] += skillPoints;
        }

        counters[1] += money;//damage
        this.moneyGained = money;
        this.expGained = expDelta;
        this.moneyDelta += money;
        if (counters[0] >= nextLevelExp) {
            ++attributes[2];
            levelStartExp = nextLevelExp;
            nextLevelExp = Integer.MAX_VALUE;
            sendPacket((short) 80);
            stats[8] = 0;
            stats[9] = 0;
            levelUpShown = true;
            updateStats(1);
        }
    }

    /**
     * The stats parameter hides the field of the same name, reached here as this.stats. A negative
     * slotIdx, as findSlotIndex returns for no match, changes nothing.
     */
    private void fillSlotStats(short[] stats, int slotIdx) {
        if (slotIdx < 0) {
            return;
        }

        // kind is bits 6 to 10 of stats[0].
        int kind = (stats[0] & 1984) >> 6;
        unitStats[slotIdx][10] = stats[0];
        // stats[6] = 323 and stats[9] = 4 give 10 + 3 * 3 = 19.
        short power = (short) ((stats[6] >> 5) + (stats[6] & 31) * (stats[9] - 1));
        if (kind < 2) {
            short scale;
            if (power <= 10) {
                scale = 10;
            } else {
                scale = (short) (power / 10);
            }

            // Column 9 holds scale in its high byte plus stats[7].
            unitStats[slotIdx][9] = (short) ((scale << 8) + stats[7]);
            unitStats[slotIdx][11] = this.stats[10 + kind * 2];
            // nextInt() % 100 lies in -99..99, so the roll is 0..99. The compound assignment
            // narrows back to short, so 50 becomes -32718. Once two misses in a row have been
            // counted, the next roll always hits and resets the count.
            if (Math.abs(random.nextInt() % 100) >= (stats[5] & 127) && consecutiveMisses < 2) {
                unitStats[slotIdx][11] += -32768;
                ++consecutiveMisses;
                return;
            }

            consecutiveMisses = 0;
        } else if (Math.abs(random.nextInt() % 100) > (stats[5] & 127)) {
            unitStats[slotIdx][9] = stats[7];
        } else {
            // Kinds 4, 8 and 13 or more keep column 11 as it was.
            unitStats[slotIdx][9] = (short) ((stats[4] & '\uf800') + stats[7]);
            if (kind < 4) {
                unitStats[slotIdx][11] = power;
            } else if (kind == 4) {
                ;
            } else if (kind < 8) {
                unitStats[slotIdx][11] = power;
            } else if (kind == 8) {
                ;
            } else if (kind < 13) {
                unitStats[slotIdx][11] = power;
            }

        }
    }

    private void endTurn(byte unit) {
        byte slot;
        if (this.fleeSucceeded) {
            this.winningSide = 1;
            this.cardPhase = 2;
            if (this.autoPlay) {
                if (this.selectedUnit > 4) {
                    this.winningSide = 0;
                }

                this.sendPacket((short) 199);
            } else {
                this.endBattle();
                this.banner = 11;
            }
        } else {
            for (int slotIdx = 0; slotIdx < 10; ++slotIdx) {
                if (unitStats[slotIdx][4] > 0) {
                    // Column 0 indexes statusEffects here, so every slot with column 4 above zero must
                    // hold a unit id of 0 or more.
                    unitStats[slotIdx][3] -= statusEffects[unitStats[slotIdx][0]][2][1] - statusEffects[unitStats[slotIdx][0]][5][1] + statusEffects[unitStats[slotIdx][0]][6][1];
                }
            }

            this.stats[8] = unitStats[unit][3];
            this.stats[9] = unitStats[unit][5];

            byte cell;
            for (byte row = 0; row < 10; ++row) {
                for (cell = 0; cell < 14; ++cell) {
                    // Cell timers drop by one per turn and stop at zero.
                    if (this.statusEffects[row][cell][0] > 0) {
                        --this.statusEffects[row][cell][0];
                    }
                }
            }

            unitStats[unit][1] = cursor;
            if (itemUsePending) {
                // Addition binds tighter than &, so this is ((1 + (x >> 10)) & 7) << 6, placed in
                // the kind field fillSlotStats reads. x >> 10 = 2 gives 192.
                unitStats[unit][10] = (short) ((1 + (activeCards[this.chosenEntry][0] >> 10) & 7) << 6);
                unitStats[unit][9] = 20;
                unitStats[unit][11] = this.activeCards[this.chosenEntry][2];
                applyAction(this.chosenEntry, activeCards[this.chosenEntry][0] >> 13 & 7);
                cursorIndex = 0;
                slotPage = 0;
            }

            if (skillUsePending) {
                // Bits 7 and up of [5] plus the low byte of [8] times [9]: 640, 3 and 4 give 5 +
                // 12 = 17. The sum is capped at stats[15] and copied back to column 5.
                int restore = (this.skillStats[this.chosenEntry + 5][5] >> 7 & 511) + (this.skillStats[this.chosenEntry + 5][8] & 255) * this.skillStats[this.chosenEntry + 5][9];
                this.stats[9] = (short) (this.stats[9] + restore);
                if (this.stats[9] > this.stats[15]) {
                    this.stats[9] = this.stats[15];
                }

                this.unitStats[unit][5] = this.stats[9];
            }

            if (!this.autoPlay) {
                for (slot = 5; slot < 10; ++slot) {
                    if (unitStats[slot][0] != -1) {
                        chooseEnemyAction(slot);
                    }
                }
            }

            this.choosingTarget = false;
            // In a team or with auto play no action is started here; banner 7 and a delay of 100 are
            // set instead. Otherwise only the first slot with a unit and a column 9 other than -1
            // plays.
            if (this.teamRole >= 0 || this.autoPlay) {
                this.sendPacket((short) 197);
                this.skillUsePending = false;
                this.itemUsePending = false;
                this.banner = 7;
                this.loadProgress = 100;
            } else {
                for (slot = 0; slot < 10; ++slot) {
                    if (unitStats[slot][0] >= 0 && unitStats[slot][9] != -1) {
                        this.startUnitAction(slot);
                        break;
                    }
                }

                this.skillUsePending = false;
                this.itemUsePending = false;
            }
        }

    }

    private void startUnitAction(int slotIdx) {
        byte side;
        if (unitStats[slotIdx][0] < 5) {
            side = 11;
            // activeUnit still names the previous acting unit here; it changes only after the
            // script is queued.
            if (unitStats[slotIdx][1] < 5 || unitStats[slotIdx][1] > 9 && (unitStats[activeUnit][0] & 2048) == 2048) {
                side = 10;
            }

            // A negative slotStates value gives scriptKind 1, which marks the script for the alternate clips.
            // Player units use anchor 10, enemies 11.
            queueEffectScript(unitStats[slotIdx][9] & 255, this.slotStates[unitStats[slotIdx][0]] >> 15 & 1, this.slotStates[unitStats[slotIdx][0]], 10, side);
        } else {
            side = 10;
            if (unitStats[slotIdx][1] < 5 || unitStats[slotIdx][1] <= 9 || (unitStats[activeUnit][0] & 2048) != 2048) {
                if (unitStats[slotIdx][1] >= 5 && unitStats[slotIdx][1] < 10) {
                    side = 11;
                }
            } else {
                side = 11;
            }

            // An enemy slot state of 2 loads the script from a record instead of the a6 stream.
            if (slotStates[unitStats[slotIdx][0]] == 2) {
                queueEffectScript(unitStats[slotIdx][9] & 255, 2, (short) 0, 11, side);
            } else {
                queueEffectScript(unitStats[slotIdx][9] & 255, this.slotStates[unitStats[slotIdx][0]] >> 15 & 1, this.slotStates[unitStats[slotIdx][0]], 11, side);
            }
        }

        activeUnit = (byte) slotIdx;
        actionPlaying = true;
        actionTarget = (byte) unitStats[activeUnit][1];
        actorSlot = (byte) unitStats[activeUnit][0];
    }

    /**
     * Queues a script in the ten-slot ring at nextScriptSlot, overwriting the oldest. Byte 0 is the
     * mark count n, bytes 1..2n are (frame, result) pairs, byte 2n+1 is the event count, and
     * three-byte events (frame, clip, channel offset) start at 2n+2; with n = 2 they start at 6.
     * fromAnchor and toAnchor later index effectAnchorX and effectAnchorY in drawEffect, so both must
     * stay below 12.
     */
    private void queueEffectScript(int scriptId, int scriptKind, short drawFlags, int fromAnchor, int toAnchor) {
        byte[] bytes = null;
        InputStream inputStream;
        int length;
        if (scriptKind < 2) {
            try {
                length = (inputStream = this.openCaiStream("a6", 6, scriptId)).read() & 255;
                bytes = new byte[length];
                inputStream.read(bytes);
                inputStream.close();
            } catch (Exception e) {
            }

            this.scriptData[this.nextScriptSlot] = bytes;
        } else {
            this.scriptData[this.nextScriptSlot] = this.readRecord(new StringBuffer().append("a").append(scriptId).toString(), true);
        }

        this.scriptFrame[this.nextScriptSlot] = 0;
        this.scriptEventPos[this.nextScriptSlot] = (short) (this.scriptData[this.nextScriptSlot][0] * 2 + 2);
        this.scriptEventsLeft[this.nextScriptSlot] = this.scriptData[this.nextScriptSlot][this.scriptEventPos[this.nextScriptSlot] - 1];
        if (fromAnchor < 10) {
            // Anchor 7 gives 2 + 1 + 12 = 15; anchors 10 and 11 give 32 and 33.
            this.scriptBaseSlot[this.nextScriptSlot] = (short) (2 + fromAnchor / 5 + fromAnchor % 5 * 6);
        } else {
            this.scriptBaseSlot[this.nextScriptSlot] = (short) (32 + (fromAnchor & 1));
        }

        this.scriptAnchor2[this.nextScriptSlot] = (byte) toAnchor;
        this.scriptAnchor1[this.nextScriptSlot] = (byte) fromAnchor;
        this.scriptDrawFlags[this.nextScriptSlot] = drawFlags;
        if (scriptKind == 1) {
            this.scriptAltClips[this.nextScriptSlot] = true;
        } else {
            this.scriptAltClips[this.nextScriptSlot] = false;
        }

        ++this.nextScriptSlot;
        this.nextScriptSlot = (short) (this.nextScriptSlot % 10);
    }

    /**
     * Advances every queued script by one frame and draws every running effect. Returns the result
     * byte of the last mark matched, or -1 when no effect is running.
     */
    private int runEffectScripts(Graphics graphics, GraphicsWrapper wrapper) {
        boolean idle;
        byte result = 0;
        InputStream stream;

        for (int scriptIdx = 0; scriptIdx < 10; ++scriptIdx) {
            if (this.scriptData[scriptIdx] != null) {
                for (int mark = 0; mark < this.scriptData[scriptIdx][0]; ++mark) {
                    if (this.scriptData[scriptIdx][1 + mark * 2] == this.scriptFrame[scriptIdx]) {
                        result = this.scriptData[scriptIdx][1 + mark * 2 + 1];
                    }
                }

                if (this.scriptEventsLeft[scriptIdx] > 0) {
                    // An event fires only when its frame byte equals this script's frame counter,
                    // and scriptEventPos then moves three bytes on, so at most one event fires per script
                    // per frame.
                    if ((this.scriptData[scriptIdx][this.scriptEventPos[scriptIdx]] & 255) == this.scriptFrame[scriptIdx]) {
                        int clip;
                        int target;
                        byte[] bytes;
                        --this.scriptEventsLeft[scriptIdx];
                        clip = this.scriptData[scriptIdx][this.scriptEventPos[scriptIdx] + 1] & 255;
                        byte channelOffset;
                        // A non-negative offset is relative to the script's base slot, two indices
                        // per step; a negative one names an index directly. Base slot 15 with offset
                        // 2 gives 17; offset -4 gives 3. The result must be below 36.
                        if ((channelOffset = this.scriptData[scriptIdx][this.scriptEventPos[scriptIdx] + 2]) >= 0) {
                            target = this.scriptBaseSlot[scriptIdx] + (channelOffset - 1) * 2;
                        } else {
                            target = -1 * channelOffset - 1;
                        }

                        this.animAnchor1[target] = this.scriptAnchor1[scriptIdx];
                        this.animAnchor2[target] = this.scriptAnchor2[scriptIdx];
                        this.animDrawFlags[target] = this.scriptDrawFlags[scriptIdx];
                        if (clip >= 5) {
                            // A script of kind 1 moves low clips up by 64, so clip 10 becomes 74 and
                            // is read from the file based at 70.
                            if (clip < 64 && this.scriptAltClips[scriptIdx]) {
                                clip += 64;
                            }

                            bytes = null;

                            try {
                                short base = 6;
                                if (clip < 70) {
                                    base = 6;
                                } else if (clip < 128) {
                                    base = 70;
                                } else {
                                    base = 128;
                                }

                                stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(base).append(".cai").toString());
                                // Each .cai file starts with a two-byte entry per clip from its
                                // base, read low byte first, which is then skipped to reach the
                                // clip.
                                stream.skip(clip - base << 1);
                                stream.skip((stream.read() & 255) | stream.read() << 8);
                                byte first = (byte) stream.read();
                                bytes = new byte[(stream.read() << 8) | (stream.read() & 255)];
                                bytes[0] = first;
                                stream.read(bytes, 3, bytes.length - 3);
                                stream.close();
                            } catch (Exception e) {
                            }

                            this.animData[target] = bytes;
                        } else {
                            this.animData[target] = this.readRecord(new StringBuffer().append("cl").append(clip).toString(), true);
                        }

                        // Frame entries start at index 3 and take three bytes each: a big-endian
                        // offset into the same array and a duration. Byte 0 holds the number of
                        // entries.
                        this.animFramePos[target] = 3;
                        this.animFramesLeft[target] = this.animData[target][0];
                        scriptEventPos[scriptIdx] = (short) (scriptEventPos[scriptIdx] + 3);
                    }

                    ++this.scriptFrame[scriptIdx];
                }
            }
        }

        idle = true;

        for (int effectIdx = 0; effectIdx < 36; ++effectIdx) {
            if (animData[effectIdx] != null) {
                idle = false;
                int frameOffset = animData[effectIdx][animFramePos[effectIdx]] << 8 | animData[effectIdx][animFramePos[effectIdx] + 1] & 255;

                try {
                    this.drawEffect(graphics, wrapper, effectIdx, frameOffset);
                } catch (Exception e) {
                }

                // The duration is counted down inside the loaded array itself. At zero the next
                // entry begins, and the array is dropped once all entries have played.
                --this.animData[effectIdx][animFramePos[effectIdx] + 2];
                if (this.animData[effectIdx][animFramePos[effectIdx] + 2] <= 0) {
                    this.animFramePos[effectIdx] = (short) (this.animFramePos[effectIdx] + 3);
                    --this.animFramesLeft[effectIdx];
                    if (this.animFramesLeft[effectIdx] <= 0) {
                        this.animData[effectIdx] = null;
                    }
                }
            }
        }

        if (idle) {
            return -1;
        } else {
            return result;
        }
    }

    /**
     * Places the frame between two anchors taken from effectAnchorX and effectAnchorY by the effect's
     * two anchor indices. The offsets are fractions of 256: anchors 82 and 166 with xOffset 128 give
     * 82 + (84 * 128 >> 8) = 124.
     */
    private void drawEffect(Graphics graphics, GraphicsWrapper wrapper, int effectIdx, int frameOffset) {
        int offset = frameOffset;
        boolean odd = false;
        byte[] frameData = this.animData[effectIdx];
        // Even effect indices draw with odd set to true.
        if ((effectIdx & 1) == 0) {
            odd = true;
        }

        int xOffset = frameData[offset++] & 255;
        int yOffset = frameData[offset++] & 255;
        this.anchor1X = this.effectAnchorX[this.animAnchor1[effectIdx]];
        this.anchor1Y = this.effectAnchorY[this.animAnchor1[effectIdx]];
        this.anchor2X = this.effectAnchorX[this.animAnchor2[effectIdx]];
        this.anchor2Y = this.effectAnchorY[this.animAnchor2[effectIdx]];
        drawCommands(graphics, wrapper, frameData, offset, anchor1X + ((anchor2X - anchor1X) * xOffset >> 8), anchor1Y + ((anchor2Y - anchor1Y) * yOffset >> 8), odd, animDrawFlags[effectIdx]);
    }

    // Draws a figure built from image parts and primitive shapes; mirrored around mirrorWidth when unflipped is false.
    private void drawCommands(Graphics graphics, GraphicsWrapper renderer, byte[] data, int offset, int x, int y, boolean unflipped, int flags) {
        int palette = flags >> 9 & 3;
        try {
            // The anchor fields are mirrored in place and stay mirrored after this call returns.
            if (!unflipped) {
                anchor1X = (short) (mirrorWidth - anchor1X);
                anchor2X = (short) (mirrorWidth - anchor2X);
            }
            // count is a signed byte, so a count byte of 0x80 or more draws nothing.
            byte count = data[offset++];
            int endX = 0;
            int endY = 0;
            byte lastColorHigh = 0;
            byte lastColorLow = 0;
            for (int n = 0; n < count; n++) {
                int type;
                // Types 0..240 are image parts, 241..250 are weapon or anchor points, and 251..255
                // are primitives. A part record is 4 bytes: type, attr, x, y.
                if ((type = data[offset++] & 0xff) <= 250) {
                    byte attr = data[offset++];
                    int px = data[offset++];
                    int py = data[offset++];
                    // Low two bits pick the origin the coordinates are relative to
                    switch (attr & 3) {
                        case 0:
                            px += x;
                            py += y;
                            break;
                        case 1:
                            px += anchor1X;
                            py += anchor1Y;
                            break;
                        case 2:
                            px += anchor2X;
                            py += anchor2Y;
                            break;
                        default:
                            break;
                    }
                    // Bits 2-3 give the rotation in 90-degree steps. Bits 4-5, shifted by 9,
                    // become the 0x2000 and 0x4000 mirror flags that drawWeapon and toTransform
                    // read. Flipping toggles bit 4, which is the horizontal one.
                    int rotation = (attr >> 2 & 3) * 90;
                    if (!unflipped) {
                        attr ^= 0x10;
                        if (type == 250) {
                            px = mirrorWidth - px;
                        } else if (type <= 240) {
                            // At 90 or 270 degrees the part's drawn width is its stored height, so
                            // mirroring must subtract that instead.
                            if (rotation != 90 && rotation != 270) {
                                px = mirrorWidth - px - partWidths[palette][type];
                            } else {
                                px = mirrorWidth - px - partHeights[palette][type];
                            }
                        }
                    }
                    if (type > 240) {
                        drawWeapon(graphics, px, py, flags, rotation, (attr & 0x30) << 9);
                    } else {
                        if (type > 96) {
                            // palette is overwritten, not restored, so every later record in this
                            // shape also uses palette 0.
                            palette = 0;
                        }
                        try {
                            // Plain drawImage is used only when no rotation, mirror or bit 6-7
                            // flag is set.
                            if ((attr & 0xfc) == 0) {
                                graphics.drawImage(imageCache[palette][type], px, py, 0);
                            } else {
                                renderer.drawImageTransformed(imageCache[palette][type], px, py, 0, toTransform(rotation, (attr & 0x30) << 9));
                            }
                        } catch (Exception e) {}
                    }
                } else {
                    byte colorHigh = data[offset++];
                    byte colorLow = data[offset];
                    if (lastColorHigh != colorHigh || lastColorLow != colorLow) {
                        lastColorHigh = colorHigh;
                        lastColorLow = colorLow;
                        // Red and green are 4-bit levels times 17 (15 gives 255), and blue is a
                        // 3-bit level times 36 (7 gives 252). For example, a high byte of 0xF8
                        // gives red 255, green 136. setColor runs only when the bytes differ from
                        // the previous primitive's.
                        graphics.setColor((lastColorHigh >> 4 & 0xf) * 17, (lastColorHigh & 0xf) * 17, (lastColorLow >> 5 & 7) * 36);
                    }
                    byte style;
                    // The third primitive byte is read twice: bits 5-7 give the blue level above,
                    // bit 4 marks a filled shape, bits 2-3 pick the start origin and bits 0-1 the
                    // end origin.
                    byte filled = (byte) ((style = data[offset++]) >> 4 & 1);
                    int px = data[offset++];
                    int py = data[offset++];
                    switch (style & 0xc) {
                        case 0:
                            px += x;
                            py += y;
                            break;
                        case 4:
                            px += anchor1X;
                            py += anchor1Y;
                            break;
                        case 8:
                            px += anchor2X;
                            py += anchor2Y;
                            break;
                        default:
                            break;
                    }
                    // Arcs and ellipses mirror only their centre x.
                    if (type != 254 && type != 255) {
                        if (!unflipped) {
                            px = mirrorWidth - px;
                        }
                    } else {
                        endX = data[offset++];
                        endY = data[offset++];
                        switch (style & 3) {
                            case 0:
                                endX += x;
                                endY += y;
                                break;
                            case 1:
                                endX += anchor1X;
                                endY += anchor1Y;
                                break;
                            case 2:
                                endX += anchor2X;
                                endY += anchor2Y;
                                break;
                            default:
                                break;
                        }
                        if (!unflipped) {
                            // Swapping the x ends keeps the rectangle width positive after
                            // mirroring. A line also swaps its y ends so each x stays paired with
                            // its own y.
                            int oldEndX = endX;
                            endX = mirrorWidth - px;
                            px = mirrorWidth - oldEndX;
                            if (type == 255) {
                                int oldY = py;
                                py = endY;
                                endY = oldY;
                            }
                        }
                    }
                    switch (type) {
                        case 252:
                            {
                                byte radiusX = data[offset++];
                                byte radiusY = data[offset++];
                                // Angles are stored in 2-degree units, so a byte of 45 means 90
                                // degrees.
                                int startAngle = (data[offset++] & 0xff) << 1;
                                int arcAngle = (data[offset++] & 0xff) << 1;
                                if (!unflipped) {
                                    startAngle = 180 - startAngle;
                                    arcAngle = 180 - arcAngle;
                                }
                                if (filled == 0) {
                                    // The box grows by one pixel on each side. For example, radius
                                    // 5 around x 50 gives a box from 44, 12 wide.
                                    graphics.drawArc(px - radiusX - 1, py - radiusY - 1, (radiusX << 1) + 2, (radiusY << 1) + 2, startAngle, arcAngle);
                                    break;
                                }
                                graphics.fillArc(px - radiusX - 1, py - radiusY - 1, (radiusX << 1) + 2, (radiusY << 1) + 2, startAngle, arcAngle);
                                break;
                            }
                        case 253:
                            {
                                byte radiusX = data[offset++];
                                byte radiusY = data[offset++];
                                if (filled == 0) {
                                    graphics.drawArc(px - radiusX - 1, py - radiusY - 1, (radiusX << 1) + 2, (radiusY << 1) + 2, 0, 360);
                                    break;
                                }
                                graphics.fillArc(px - radiusX - 1, py - radiusY - 1, (radiusX << 1) + 2, (radiusY << 1) + 2, 0, 360);
                                break;
                            }
                        case 254:
                            if (filled == 0) {
                                graphics.drawRect(px, py, endX - px, endY - py);
                                break;
                            }
                            graphics.fillRect(px, py, endX - px, endY - py);
                            break;
                        case 255:
                            graphics.drawLine(px, py, endX, endY);
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawWeapon(Graphics graphics, int x, int y, int weaponFlags, int rotation, int transform) {
        int weapon;
        // The weapon id is the low six bits of the flags, and 0 means none. Masking with 0xf0
        // leaves only index 0, 16, 32 or 48. For example, id 0x11 uses index 16.
        if ((weapon = weaponFlags & 0x3f) == 0) {
            return;
        }
        int index = weapon & 0xf0;
        if (weaponImages[index] == null) {
            return;
        }
        short width = weaponWidths[index];
        short height = weaponHeights[index];
        short anchorX = weaponAnchorX[index];
        short anchorY = weaponAnchorY[index];
        short originalAnchorX = anchorX;
        // Move the anchor point along with the rotation
        switch (rotation) {
            case 90:
                {
                    anchorX = anchorY;
                    anchorY = (short) (width - originalAnchorX);
                    short swap = width;
                    width = height;
                    height = swap;
                    break;
                }
            case 180:
                anchorX = (short) (weaponWidths[index] - anchorX);
                anchorY = (short) (weaponHeights[index] - anchorY);
                break;
            case 270:
                {
                    anchorX = (short) (weaponHeights[index] - anchorY);
                    anchorY = originalAnchorX;
                    short swap = width;
                    width = height;
                    height = swap;
                    break;
                }
            default:
                break;
        }
        // Mirroring is applied after rotation, against the already swapped width and height.
        if ((transform & 0x2000) != 0) {
            anchorX = (short) (width - anchorX);
        }
        if ((transform & 0x4000) != 0) {
            anchorY = (short) (height - anchorY);
        }
        if (weaponImages[index] != null) {
            // Without rotation or mirroring the image is drawn directly, avoiding drawRegion.
            if (transform == 0 && rotation == 0) {
                graphics.drawImage(weaponImages[index], x - anchorX, y - anchorY, 0);
                return;
            }
            graphics.drawRegion(weaponImages[index], 0, 0, weaponImages[index].getWidth(), weaponImages[index].getHeight(), toTransform(rotation, transform), x - anchorX,
                    y - anchorY, 0);
        }
    }

    /**
     * Fills one palette row of the part tables from an image and a table of 5-byte records (id, x,
     * y, width, height) after a count byte.
     */
    private void loadSprites(String imageName, String tableName, byte[] imageData, byte[] tableData, boolean fromJar, int palette) throws IOException {
        try {
            Image image;
            InputStream stream;
            if (imageData != null) {
                image = Image.createImage(imageData, 0, imageData.length);
                stream = new ByteArrayInputStream(tableData);
            } else if (fromJar) {
                InputStream resourceAsStream;
                int length;
                // The image resource starts with its length as a big-endian 16-bit value
                byte[] buffer = new byte[length = (resourceAsStream = getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(imageName).toString())).read() << 8
                        | resourceAsStream.read() & 0xff];
                for (int n = 0; n < length; n++) {
                    buffer[n] = (byte) resourceAsStream.read();
                }
                image = Image.createImage(buffer, 0, length);
                resourceAsStream.close();
                stream = image.getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(tableName).append(".ct").toString());
            } else {
                byte[] buffer;
                // A missing image resource leaves this palette unchanged.
                if ((buffer = readRecord(imageName, true)) == null) {
                    return;
                }
                image = Image.createImage(buffer, 0, buffer.length);
                stream = new ByteArrayInputStream(readRecord(tableName, true));
            }
            // A count from an empty stream is -1, so no records are read.
            int count = stream.read();
            for (int n = 0; n < count; n++) {
                int id = stream.read() & 0xff;
                int srcX = stream.read() & 0xff;
                int srcY = stream.read() & 0xff;
                int width = stream.read() & 0xff;
                int height = stream.read() & 0xff;
                try {
                    // If cropping fails, that id's image is left as it was, but its size is still
                    // recorded.
                    imageCache[palette][id] = Image.createImage(image, srcX, srcY, width, height, 0);
                } catch (Exception e) {}
                partHeights[palette][id] = (byte) height;
                partWidths[palette][id] = (byte) width;
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void loadWeaponImages() {
        // A missing wpN.png leaves that slot null, and drawWeapon then draws nothing for it.
        for (int i = 0; i < 64; i++) {
            try {
                weaponImages[i] = Image.createImage(new StringBuffer().append("/wp").append(i).append(".png").toString());
                weaponWidths[i] = (byte) weaponImages[i].getWidth();
                weaponHeights[i] = (byte) weaponImages[i].getHeight();
            } catch (Exception e) {}
        }
    }

    private void tryStartBattle() {
        // The battle starts only on screen 5 with nothing loading, waiting or busy, and only
        // outside a script unless a command stream is open.
        if (!emoteGridOpen && !fadeOut && !switching && (dialog == null || dataStream != null) && currentScreen == 5 && !autoPlay && !awaitingBattleStart) {
            if (messageText != null) {
                sendPacket((short) 130);
                messageText = null;
            }
            bonus = 0;
            cursor = 0;
            banner = 0;
            bonus = 0;
            nearExit = false;
            dropQueue = new short[15];
            // Session state 0 reports event 196 after resetting the menu state but before the
            // battle is marked started, and waits (awaitingBattleStart) for the server's 196.
            if (teamRole == 0) {
                awaitingBattleStart = true;
                sendPacket((short) 196);
                return;
            }
            battleMenuOpen = true;
            // Party slots start at 5, so with 10 slot states a party holds at most 5.
            for (byte slot = 5; slot < 5 + enemyCount; slot++) {
                slotStates[slot] = 2;
            }
            slotStates[0] = actors[0][5];
            selectedUnit = 0;
            // Battle data is loaded once and kept across battles.
            if (unitStats == null) {
                initSlots();
            }
            setMode(8);
            return;
        }
    }

    private void runScriptCommands(DataInputStream stream) {
        try {
            // The local counter starts from the saved field so an interrupted run can resume.
            for (int commandIndex = this.commandIndex; commandIndex < commandCount; commandIndex++) {
                byte command;
                switch (command = stream.readByte()) {
                    case 0:
                        {
                            short position = stream.readShort();
                            byte state = stream.readByte();
                            // Each byte of packedTable packs four 2-bit states
                            // Position p lives in byte p >> 2 at bits 2 * (p & 3). For example, p
                            // = 6 is byte 1, bits 4-5. state must be 0..3 or it spills into the
                            // neighbouring positions' bits.
                            byte updated = (byte) (packedTable[position >> 2 & 0x3fff] & ~(3 << ((position & 3) << 1))
                                    | state << ((position & 3) << 1));
                            packedTable[position >> 2 & 0x3fff] = updated;
                            // State 1 files pendingNote under this position in the first empty
                            // slot and consumes it. With no empty slot the note stays pending.
                            if (state == 1) {
                                for (int i = 0; i < noteTexts.length; i++) {
                                    if (noteTexts[i] == null && pendingNote != null) {
                                        noteIds[i] = position;
                                        noteTexts[i] = pendingNote;
                                        pendingNote = null;
                                        sendPacket((short) 81);
                                        break;
                                    }
                                }
                            }
                            if (state == 2) {
                                // State 2 removes the first note with this id and shifts later
                                // notes down, so stored notes stay packed at the front.
                                for (int i = 0; i < noteIds.length; i++) {
                                    if (noteIds[i] == position) {
                                        for (int j = i; j < noteIds.length - 1; j++) {
                                            noteIds[j] = noteIds[j + 1];
                                            noteTexts[j] = noteTexts[j + 1];
                                        }
                                        noteTexts[noteTexts.length - 1] = null;
                                        sendPacket((short) 81);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    case 4:
                    case 74:
                    case 75:
                        {
                            if (activeCards[29][0] != 0 && (command == 74 || command == 75)) {
                                // Last item slot taken: skip the rest of this command
                                stream.skip(4L);
                                banner = 6;
                                currentItems = null;
                                currentItemNames = null;
                                break;
                            }
                            short itemId = stream.readShort();
                            byte amount = stream.readByte();
                            dirtyBlocks = 7;
                            // Commands 74 and 75 carry a percentage chance
                            if (command != 74 && command != 75 || Math.abs(random.nextInt() % 100) <= stream.readByte()) {
                                loadItems(itemId);
                                if (currentItems != null && amount > 0) {
                                    // A 15% roll marks the reward with bit 0x80 of field 10, which
                                    // drawStats highlights. Only kinds 0..2 (bits 13-15) qualify.
                                    if (Math.abs(random.nextInt() % 100) < 15 && (currentItems[0][0] >> 13 & 7) < 3) {
                                        currentItems[0][10] = 128;
                                    }
                                    for (byte n = 0; n < amount; n++) {
                                        addItem(currentItems[0], currentItemNames[0], false);
                                    }
                                }
                                if (amount < 0) {
                                    for (byte slot = 0; slot < 30; slot++) {
                                        if (itemId == activeCards[slot][0]) {
                                            if (((activeCards[slot][0] > 13 ? 1 : 0) & 0) != 0) {
                                                removeItem(slot);
                                            } else {
                                                // A negative amount lowers the stack count in every
                                                // matching slot, and a stack that reaches zero or
                                                // below is removed.
                                                activeCards[slot][10] += amount;
                                                if (activeCards[slot][10] <= 0) {
                                                    removeItem(slot);
                                                }
                                            }
                                        }
                                    }
                                }
                                currentItems = null;
                                currentItemNames = null;
                                if (command == 74) {
                                    extra2 = 1;
                                    sendPacket((short) 218);
                                    break;
                                }
                                sendPacket((short) -6);
                                break;
                            }
                            if (command == 74) {
                                extra2 = 0;
                                sendPacket((short) 218);
                            }
                            break;
                        }
                    case 8:
                        {
                            int amount = stream.readInt();
                            counters[1] += amount;
                            moneyDelta += amount;
                            break;
                        }
                    case 16:
                        {
                            stream.readByte();
                            stats[8] = 0;
                            stats[9] = 0;
                            break;
                        }
                    case 32:
                        attributes[1] = stream.readByte();
                        // Three rank texts per rank, so rank 2 starts at text 6.
                        className = loadTextTable("c", 1, 3, attributes[1] * 3);
                        break;
                    case 64:
                        counters[0] += stream.readInt();
                        break;
                    case 65:
                        counters[2] += stream.readInt();
                        break;
                    case 66:
                        if (teamRole >= 0) {
                            // This return leaves commandIndex and dataStream as they were.
                            return;
                        }
                        for (int i = 0; i < colors.length; i++) {
                            colors[i] = stream.readByte();
                        }
                        if (teamRole >= 0) {
                            break;
                        }
                        sendPacket((short) 211);
                        setMode(-1);
                        break;
                    case 67:
                        if (teamRole >= 0 || monsterTypeStats == null) {
                            break;
                        }
                        monsterKind = 0;
                        enemyCount = spawnRange;
                        tryStartBattle();
                        // Command 67 returns without reaching the close and reset below, so
                        // dataStream stays open and the next call resumes at the command after
                        // this one.
                        this.commandIndex = (byte) (commandIndex + 1);
                        return;
                    case 68:
                        receivedValue = stream.readShort();
                        sendPacket((short) 213);
                        break;
                    case 69:
                        cursorRow = stream.readByte();
                        portalIndex = 0;
                        mapExits[0][3] = stream.readByte();
                        mapExits[0][4] = stream.readByte();
                        if (teamRole >= 0) {
                            break;
                        }
                        sendPacket((short) 24);
                        setMode(-1);
                        break;
                    case 72:
                        factionIndex = stream.readByte();
                        sendPacket((short) 212);
                        // The faction is ORed into bits 11 and up, so bits from an earlier faction
                        // stay set.
                        actors[0][5] = (short) (actors[0][5] | factionIndex << 11);
                        break;
                    default:
                        break;
                }
            }
            // After the last command the position advances and the stream is closed and forgotten.
            reportedStateIndex = (short) (currentPosition + 1);
            reportedStateByte = packedTable[currentPosition];
            dirtyBlocks = 7;
            sendPacket((short) -6);
            stream.close();
            this.commandIndex = 0;
        } catch (Exception e) {}
        dataStream = null;
    }

    private void drawBanner(Graphics graphics, int index) {
        if (index == 1) {
            hud.drawBeveledBox(graphics, 64, 50, 112, 40, 0, false);
        } else {
            hud.drawBeveledBox(graphics, 64, 50, 112, 30, 0, false);
        }
        graphics.setColor(0, 0, 0);
        // Anchor 20 is TOP|LEFT.
        graphics.drawChars(textTables[12][index], 0, textTables[12][index].length, 70, 55, Graphics.TOP | Graphics.LEFT);
    }

    // Opens a .cai resource and positions it at the entry for index, using the little-endian offset table at its start
    private InputStream openCaiStream(String name, int first, int index) {
        InputStream stream = null;
        try {
            (stream = getClass()
                    .getResourceAsStream(new StringBuffer().append(name).append(".cai").toString())).skip(index - first << 1);
            stream.skip((stream.read() & 0xff) | stream.read() << 8);
        } catch (Exception e) {}
        return stream;
    }

    private void openScriptDialog() {
        if (chapterScripts != null) {
            if (chapterScripts.length > 1) {
                chapterIndex = 1;
            }
            // With more than one script, script 1 is always chosen. A single script uses whatever
            // chapterIndex already holds.
            dialog = chapterScripts[chapterIndex];
            dialogPage = 0;
        } else {
            try {
                dataStream.close();
            } catch (Exception e) {}
            dataStream = null;
        }
        inSubMenu = false;
    }

    private void loseExperience() {
        // One percent of the range is removed with integer division. For example, a range of 250
        // loses 2, and a range under 100 loses nothing. The result never drops below levelStartExp.
        counters[0] -= (nextLevelExp - levelStartExp) * 1 / 100;
        if (counters[0] < levelStartExp) {
            counters[0] = levelStartExp;
        }
    }

    private void drawItemBonus(Graphics graphics, short[] stats, short[] weapon) {
        int bonus = 0;
        int offsetY;
        if (currentScreen == 12) {
            offsetY = 28;
        } else {
            offsetY = 0;
        }
        if (weapon != null) {
            int column = 0;
            int multiplier = 5;
            if ((stats[0] >> 13 & 7) == 2) {
                if ((stats[0] >> 10 & 7) == 1) {
                    column = 1;
                } else {
                    column = 2;
                    multiplier = 2;
                }
            }
            // The grade is the low nibble, so grades 0-3 give 1x, 4-7 give 2x and 12-15 give 4x.
            // The itemData index peaks at 113 + 9 + 2 = 124, the last entry.
            bonus = multiplier * ((weapon[0] & 0xf) / 4 + 1);
            byte kind;
            if ((kind = itemData[113 + (weapon[0] & 0xf) % 4 * 3 + column]) == 4 || kind == 5) {
                // For example, multiplier 5 and grade 6 give 10, and kind 4 or 5 raises that to
                // 80.
                bonus *= 8;
            }
        } else if ((stats[0] >> 13 & 7) <= 2 && (stats[10] & 0x7f) > 0) {
            int multiplier = 5;
            // stats[10] holds the mark in bit 0x80, the kind in bits 4-6 and the level in bits
            // 0-2.
            int kind = stats[10] >> 4 & 7;
            if ((stats[0] >> 13 & 7) == 2 && (stats[0] >> 10 & 7) > 1) {
                multiplier = 2;
            }
            bonus = multiplier * (stats[10] & 7);
            if (kind == 4 || kind == 5) {
                bonus *= 8;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        for (byte slot = 1; slot < 6; slot++) {
            if (stats[slot] != 0) {
                int value;
                // Values above 1000 encode negative numbers
                if ((value = stats[slot] & 0x1fff) > 1000) {
                    value = -1 * (value - 1000);
                }
                if ((stats[10] & 0x80) == 128) {
                    graphics.setColor(178, 198, 232);
                    graphics.fillRect(120, 193 + offsetY - 2, 88, 21);
                    graphics.setColor(16777215);
                    graphics.drawRect(121, 193 + offsetY - 1, 85, 18);
                }
                if (bonus > 0 && (stats[10] & 0x80) == 128) {
                    if ((stats[10] & 0x7f) != 0) {
                        // The 7-pixel clip at x 162 over the strip drawn at 85 shows the strip's
                        // columns from 77.
                        graphics.setClip(162, 193 + offsetY + 2, 7, 12);
                        graphics.drawImage(hud.digitImage, 85, 193 + offsetY + 2, Graphics.TOP | Graphics.LEFT);
                        hud.drawNumber(graphics, bonus, 207, 193 + offsetY + 2, 1, 1);
                        drawStatLabel(graphics, stats[slot] >> 13 & 7, 0);
                    }
                    if (currentScreen == 12 && (stats[10] & 0x7f) == 0) {
                        graphics.setClip(162, 116, 7, 12);
                        graphics.drawImage(hud.digitImage, 85, 116, Graphics.TOP | Graphics.LEFT);
                        hud.drawNumber(graphics, bonus, 207, 116, 1, 1);
                        drawStatLabel(graphics, stats[slot] >> 13 & 7, 1);
                    }
                }
                // Kind bits 13-15 index statValues, so it needs at least 8 entries.
                statValues[stats[slot] >> 13 & 7] = value;
            }
        }
        hud.drawNumber(graphics, stats[7], 187, 62 + offsetY + 52 + 2, 0, 1);
        graphics.setClip(0, 0, 240, 320);
    }

    private static void readChars(DataInputStream stream, char[] chars) {
        try {
            // A read failure stops early and leaves the remaining entries unchanged.
            for (byte i = 0; i < chars.length; i++) {
                chars[i] = stream.readChar();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void readShorts(DataInputStream stream, short[] values, int count) {
        try {
            for (byte i = 0; i < count; i++) {
                values[i] = stream.readShort();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawCreateCharacter(Graphics g, GraphicsWrapper gw)
    {
	hud.drawCreateRole(g, gw, cursorIndex);
	
	if (cursorIndex == 0)
	{
	    drawFrame(g, gw, pixelOffsetX + 25 + 32, 90, 0, 0, 0, 0);
	    drawFrame(g, gw, pixelOffsetX + 102 + 10 + 48 + 32, 90, 1, 32768, 0, 0);
	}

	else
	{
	    drawFrame(g, gw, pixelOffsetX + 27 - 12 + 32, 90, 0, 0, 0, 0);
	    drawFrame(g, gw, pixelOffsetX + 105 + 16 - 15 + 48 + 32, 90, 1, 32768, 0, 0);
	}
	
	g.setColor(0);
	for (int i = 0; i < menuLabels.length; i++)
	    g.drawChars(menuLabels[i], 0, menuLabels[i].length, 72, 68 + i * 25 + 66, Graphics.TOP | Graphics.LEFT);
	
    }
    
    private void drawCharacterList(Graphics g, GraphicsWrapper gw)
    {
	hud.drawCharacterSelect(g, cursorIndex, selectedIndex, dropQueue, textTables[0]);
	
	for (byte i = 0; i < 3; i++)
	    if (textTables[0][i] != null)
	    {
		// Bit 15 of the entry chooses the frame variant.
		drawFrame(g, gw, 60, 80 + i * 50 + 33 - 23, dropQueue[i] >> 15 & 1, dropQueue[i], 0, 0);
		g.setColor(0);
		g.drawString(new String(textTables[0][i]), 90, 80 + i * 50 - 10, 0);
	    }
    }

    private void chooseEnemyAction(short i)
    {
	// A unit with a positive value here keeps its current stats.
	if (statusEffects[i][8][0] > 0)
		return;
	
	int unit;
		
	// This loops forever if all of slotStates[0..4] are -2, so at least one of them must be free.
	do
	    unit = Math.abs(random.nextInt() % 5);
	while (slotStates[unit] == -2);
	
	unitStats[i][1] = (short) unit;
	// The level is in the range 7..14. It is kept in the high byte, so 10 is stored as 2560.
	int level = Math.abs(random.nextInt() % 8) + 2 + 5;
		
	unitStats[i][9] = (short) (level << 8);
	// 2049 always sets bit 2048, which applyAttack tests. Bit 15 of column 4, shifted down to bit
	// 5, gives 2049 or 2081.
	unitStats[i][10] = (short) (2049 | (monsterTypeStats[monsterKind][4] & 32768) >> 10);
	
	// weighted pick: percentages in columns 10..14 choose one of columns 5..9
	int r = Math.abs(random.nextInt() % 100);
	// If the percentages add up to r or less, the pick falls back to column 5.
	int type = 5;
	int sum = 0;
	for (byte j = 0; j < 5; j++)
	{
	    sum += monsterTypeStats[monsterKind][j + 10];
	    if (r < sum)
	    {
		type = 5 + j;
		break;
	    }
	}
	chosenActions[i] = (byte) (type - 5);
	// Only the low 14 bits of the picked column are kept.
	unitStats[i][11] = (short) (monsterTypeStats[monsterKind][type] & 0x3fff);
    }

    private void resetUnit(short i)
    {
	// applyAttack uses column 0 as this unit's row in statusEffects.
	unitStats[i][0] = i;
	unitStats[i][2] = monsterTypeStats[monsterKind][5];
	unitStats[i][3] = 0;
	unitStats[i][4] = monsterTypeStats[monsterKind][0];
	unitStats[i][5] = 0;
	unitStats[i][6] = 0;
	unitStats[i][7] = monsterTypeStats[monsterKind][1];
	unitStats[i][8] = monsterTypeStats[monsterKind][2];
    }

    private void loadUnitStats(int i)
    {
	// A negative index means there is no unit, so nothing is copied.
	if (i < 0)
	    return;
	
	unitStats[i][2] = stats[16];
	unitStats[i][3] = stats[8];
	unitStats[i][4] = stats[14];
	unitStats[i][5] = stats[9];
	unitStats[i][6] = stats[15];
	unitStats[i][7] = stats[11];
	unitStats[i][8] = stats[13];
    }

    private static void writeShorts(DataOutputStream w, short[] value, int n)
    {
	try
	{
	    // The counter is a byte, so n must be below 128. An exception stops the writes partway
	    // through.
	    for (byte i = 0; i < n; i++)
		w.writeShort(value[i]);
	    
	} catch (Exception e)
	{
	    // write errors are ignored
	}
    }

    // writes the name padded with zero chars to 10 chars
    private static void writeName(DataOutputStream w, String s)
    {
	try
	{
	    // Names longer than 10 chars are not cut, so the record gets longer than 20 bytes.
	    w.writeChars(s);
	    for (int i = s.length(); i < 10; i++)
		w.writeChar(0);
	    
	} catch (Exception e)
	{
	    // write errors are ignored
	}
    }

    // splits the help text into pages of a rows by b columns, padding the last page with spaces
    private void loadHelpPages(int a, int b)
    {
	try
	{
	    DataInputStream stream;
	    short len;
	    // The page count rounds up: with a = 4, b = 10 and len = 95, 95 / 40 * 40 = 80 differs
	    // from 95, so 3 pages are made, and positions 95 to 119 of the last page stay spaces.
	    if ((len = (stream = new DataInputStream(getClass().getResourceAsStream("helpmo"))).readShort()) / (a * b) * (a * b) != len)
		pages = new char[len / (a * b) + 1][a][b];

	    else
		pages = new char[len / (a * b)][a][b];

	    // The counters are bytes, so a and b must stay below 128 and there must be fewer than 128
	    // pages.
	    for (byte i = 0; i < pages.length; i++)
	    {
		for (byte y = 0; y < a; y++)
		    for (byte x = 0; x < b; x++)
		    {
			pages[i][y][x] = ' ';
			// This is the flat position of the cell in the text, so chars are read strictly in
			// order and reading stops at len.
			if (i * a * b + y * b + x < len)
			    pages[i][y][x] = stream.readChar();
		    }
	    }
	    stream.close();

	} catch (Exception e)
	{
	    // a missing or short resource leaves the pages as far as they were read
	}
    }

    private void endStallAndHunt()
    {
	stallOpen = false;
	hunting = false;
	// 40959 clears bits 13 and 14 and keeps bit 15 and the low bits. This is done before the
	// status is packed.
	actors[0][5] &= 40959;
	packStatusBits();
	banner = 0;
	
	// Columns 11 to 13 of all 30 cards are zeroed for the new turn.
	for (int i = 0; i < 30; i++)
		activeCards[i][11] = (activeCards[i][12] = activeCards[i][13] = 0);
	
    }

    private void applyAttack(int idx, int atkIdx, int opp)
    {
	if ((unitStats[activeUnit][10] & 2048) == 2048)
	{
	    // The value is (base + attacker bonus - defender stat - defender cell bonus) * level / 10.
	    // For example, (20 + 5 - 8 - 2) * 10 / 10 = 15. hitAmounts[0] is read before it is
	    // written, even when idx is 0.
	    hitAmounts[idx] = (short) ((hitAmounts[0] + statusEffects[unitStats[activeUnit][0]][9 + atkIdx][1] - unitStats[opp][7 + atkIdx] - statusEffects[opp][11 + atkIdx][1]) * (unitStats[activeUnit][9] >> 8 & 255) / 10);
	    if (unitStats[activeUnit][11] < 0)
		hitAmounts[idx] = (short) (hitAmounts[idx] / 3);
	    // A negative result becomes 4, not 0.
	    if (hitAmounts[idx] < 0)
		hitAmounts[idx] = 4;
	    if (!autoPlay && teamRole < 0)
		hitAmounts[idx] = (short) (hitAmounts[idx] * (Math.abs(random.nextInt() % 8) + 2 + 5) / 10);
	} else
	    hitAmounts[idx] = (short) (-hitAmounts[0] * (unitStats[activeUnit][9] >> 8 & 255) / 10);
	
	unitStats[opp][3] += hitAmounts[idx];
    }

    // Touch			
    public final void pointerPressed(int x, int y)
    {
	// Branches are tried in order and most of them return, so an earlier match hides every later
	// one.
	this.cardPage = 0;
	if (this.currentScreen == 11 && this.confirmDiscard)
	{
	    if (this.isConfirmHit(x, y))
		this.hud.selectedIndex = 1;
	    
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	if (this.currentScreen == 0 && this.pages != null)
	{
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    
	    if (this.isConfirmHit(x, y))
		this.hud.selectedIndex = 1;
	    
	    if (this.isInside(x, y, 95, 282, 25, 15))
		this.hud.selectedIndex = 2;
	    
	    if (this.isInside(x, y, 122, 282, 25, 15))
		this.hud.selectedIndex = 3;
	    return;
	}
	
	if (this.inSubMenu && this.awaitingSelect && this.currentScreen == 5)
	{
	    // The list rows are 21 px tall below y = 105. For example, y = 150 gives row 2.
	    // buttonFocus must be at least 1.
	    if (this.isInside(x, y, 130, 100, 65, (this.submenuSizes[this.buttonFocus - 1] + 1) * 21 + 5))
	    {
		this.cursorIndex = (byte) ((y - 100 - 5) / 21);
		if (this.cursorIndex < 0)
		{
		    this.cursorIndex = 0;
		    return;
		}
		// The row is clamped to the last entry.
		if (this.cursorIndex >= this.submenuSizes[this.buttonFocus - 1] - 1)
		    this.cursorIndex = (byte) (this.submenuSizes[this.buttonFocus - 1] - 1);
	    }
	    return;
	}
	
	// This branch does not return, so a press can also reach the checks below it.
	if (this.actionPending)
	{
	    if (this.isInside(x, y, 94, 42, 25, 15))
		this.hud.selectedIndex = 0;
	    
	    if (this.isInside(x, y, 121, 42, 25, 15))
		this.hud.selectedIndex = 1;
	    
	    // The close button sits at x = 164 only when menuIndex is 4, and at x = 188 otherwise.
	    if (this.isInside(x, y, 164, 243, 20, 20) && this.menuIndex == 4 || this.menuIndex != 4 && this.isInside(x, y, 188, 243, 20, 20))
		this.hud.selectedIndex = 4;
	}
	
	if (this.messageText != null)
	{
	    if (this.isConfirmHit(x, y))
		this.hud.selectedIndex = 1;
	    
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	if (this.isInside(x, y, 221, 110, 20, 56) && this.currentScreen == 5)
	{
	    // Pressing a tab while anything is selected clears the selection instead of choosing the
	    // tab.
	    if (this.hud.selectedIndex != -1)
		this.hud.selectedIndex = -1;

	    else
		this.hud.selectedIndex = 32;
	    return;
	}
	
	if (this.isInside(x, y, 221, 168, 20, 56) && this.currentScreen == 5)
	{
	    if (this.hud.selectedIndex != -1)
		this.hud.selectedIndex = -1;

	    else
		this.hud.selectedIndex = 33;
	    return;
	}
	
	if (this.stallOpen && this.currentScreen == 5 && !this.inSubMenu && !this.emoteGridOpen)
	{
	    if (this.banner == 5)
		return;

	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	if (this.hunting && this.currentScreen == 5 && !this.inSubMenu && !this.emoteGridOpen)
	{
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	// This branch falls through to the checks below.
	if (!this.emoteGridOpen && this.dialog == null && !this.nearExit && this.visibleActors == null && this.isInside(x, y, -1, 226, 20, 56) && this.teamRole >= 0 && this.currentScreen == 5)
	{
	    if (this.hud.selectedIndex != -1)
		this.hud.selectedIndex = -1;
	    else
		this.hud.selectedIndex = 37;
	}
	
	if (this.choosingTarget)
	{
	    // When armedTarget equals cursor, any press counts as confirm.
	    if (!this.isConfirmHit(x, y) && this.armedTarget != this.cursor)
	    {
		if (this.isCancelHit(x, y))
		    this.hud.selectedIndex = 0;
		return;
	    }
	    this.hud.selectedIndex = 1;
	    return;
	}
	
	if (!this.emoteGridOpen && this.dialog == null && !this.nearExit && this.visibleActors == null && !this.inSubMenu && !this.minimapOpen && this.isInside(x, y, -1, 168, 20, 56) && this.currentScreen == 5)
	{
	    if (this.hud.selectedIndex != -1)
		this.hud.selectedIndex = -1;

	    else
		this.hud.selectedIndex = 36;
	    return;
	}
	
	if (!this.emoteGridOpen && this.dialog == null && !this.nearExit && this.visibleActors == null && this.isInside(x, y, 221, 226, 20, 56) && !this.inSubMenu && this.currentScreen == 5)
	{
	    if (this.hud.selectedIndex != -1)
		this.hud.selectedIndex = -1;

	    else
		this.hud.selectedIndex = 34;

	    // Closing through this tab while details are open also asks to leave.
	    if (this.minimapOpen)
		this.exitRequested = true;
	    return;
	}
	
	if (this.minimapOpen && this.isInside(x, y, 178, 232, 20, 20))
	{
	    this.exitRequested = true;
	    return;
	}
	
	if (!this.emoteGridOpen && this.dialog == null && !this.nearExit && this.isInside(x, y, -1, 110, 20, 56) && !this.inSubMenu && this.currentScreen == 5)
	{
	    if (this.hud.selectedIndex != -1)
		this.hud.selectedIndex = -1;

	    else
		this.hud.selectedIndex = 35;
	    return;
	}
	
	if (this.currentScreen == 5 && this.dialog == null && this.nearExit)
	{
	    if (this.isConfirmHit(x, y))
	    {
		this.hud.selectedIndex = 1;
		return;
	    }
	    if (this.isCancelHit(x, y))
	    {
		this.hud.selectedIndex = 0;
		return;
	    }
	}
	
	if (this.currentScreen == 0)
	{
	    if (this.quitPromptOpen)
	    {
		if (this.isCancelHit(x, y))
		    this.hud.selectedIndex = 0;
		
		if (this.isConfirmHit(x, y))
		    this.hud.selectedIndex = 1;
		return;
	    }
	    
	    if (this.isInside(x, y, 50, 255, 25, 15))
		this.hud.selectedIndex = 3;

	    else if (this.isInside(x, y, 165, 255, 25, 15))
		this.hud.selectedIndex = 4;

	    // This area is checked after the side buttons, so where they overlap it takes precedence.
	    if (this.isInside(x, y, 70, 250, 100, 25))
		this.hud.selectedIndex = 2;
	    return;
	}
	
	if (this.currentScreen == 42)
	{
	    if (this.isConfirmHit(x, y))
		this.hud.selectedIndex = 1;
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	if (this.currentScreen == -4)
	{
	    if (this.isConfirmHit(x, y))
		this.hud.selectedIndex = 1;
	    
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	if (this.currentScreen == 41)
	{
	    // A filled slot maps to 2 + i and an empty one to 5 + i. Confirm and cancel count for
	    // filled slots only once slotAction is 2.
	    for (byte i = 0; i < 3; i++)
		if (this.textTables[0][i] != null)
		{
		    if (this.isInside(x, y, 175, 80 + i * 50 - 4, 20, 20))
			this.hud.selectedIndex = 2 + i;
		    
		    if (this.slotAction == 2 && this.isConfirmHit(x, y))
			this.hud.selectedIndex = 1;
		    
		    if (this.slotAction == 2 && this.isCancelHit(x, y))
			this.hud.selectedIndex = 0;
		    
		} else
		{
		    if (this.isInside(x, y, 57, 80 + i * 50, 108, 25))
			this.hud.selectedIndex = 5 + i;
			    
		    if (this.isConfirmHit(x, y))
			this.hud.selectedIndex = 1;
		}
	    return;
	}
	
	if (this.emoteGridOpen && this.currentScreen == 5)
	{
	    if (this.isConfirmHit(x, y))
		this.hud.selectedIndex = 1;
	    
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	if (this.dialog != null)
	{
	    if (this.isInside(x, y, 185, 130, 20, 20))
	    {
		this.hud.selectedIndex = 8;
	    }
	    
	    if (this.isConfirmHit(x, y))
		this.hud.selectedIndex = 1;
	    
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	if (this.quitPromptOpen && this.currentScreen == 5)
	{
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    
	    if (this.isConfirmHit(x, y))
		this.hud.selectedIndex = 1;
	    return;
	}
	
	if (this.isInside(x, y, 29, 105, 182, 110) && this.currentScreen == 5)
	{
	    // The cells form two columns of three rows. The left column gives 0..2 and the right gives
	    // 3..5.
	    for (byte i = 0; i < 3; i++)
		if (this.isInside(x, y, 29, 105 + i * 38 + 4, 78, 25))
		{
		    this.cursorIndex = i;
		    
		} else if (this.isInside(x, y, 133, 105 + i * 38 + 4, 78, 25))
		    this.cursorIndex = (byte) (i + 3);
	    return;
	}
	
	// The screens listed here skip this block and are handled by the checks at the end.
	if (this.currentScreen != 45 && this.currentScreen != 7 && this.currentScreen != 21 && this.currentScreen != 9 && this.currentScreen != 10 && this.currentScreen != 11 && this.currentScreen != 12 && this.currentScreen != 40 && this.currentScreen != 18 && this.currentScreen != 19)
	{
	    if (this.currentScreen == 8)
	    {
		if (this.isInside(x, y, 7, 36, 20, 60))
		{
		    this.hud.selectedIndex = 4;
		    return;
		}
		if (this.isInside(x, y, 213, 36, 20, 60))
		{
		    this.hud.selectedIndex = 5;
		    return;
		}
		if (this.isInside(x, y, 7, 104, 20, 60))
		{
		    this.hud.selectedIndex = 6;
		    return;
		}
		if (this.isInside(x, y, 213, 104, 20, 60))
		{
		    this.hud.selectedIndex = 7;
		    return;
		}
		if (this.isConfirmHit(x, y) && this.choosingTarget)
		{
		    this.hud.selectedIndex = 1;
		    return;
		}
		if (this.isCancelHit(x, y) && this.choosingTarget)
		    this.hud.selectedIndex = 0;
		return;
	    }
	    
	    if (this.currentScreen != 13 && this.visibleActors == null)
	    {
		if (this.currentScreen == 15)
		{
		    this.selectListItem(3, x, y);
		    if (this.cursorIndex == 0)
		    {
			if (this.isInside(x, y, 121, 82, 14, 18))
			    this.hud.selectedIndex = 2;

			if (this.isInside(x, y, 157, 82, 14, 18))
			    this.hud.selectedIndex = 3;

		    }
		    if (this.isInside(x, y, 121, 110, 50, 23))
		    {
			this.cursorIndex = 1;
			this.hud.selectedIndex = 4;
		    }
		    if (this.isInside(x, y, 121, 140, 50, 23))
		    {
			this.cursorIndex = 2;
			this.hud.selectedIndex = 5;
		    }
		    if (this.isCancelHit(x, y))
		    {
			this.hud.selectedIndex = 0;
		    }
		    if (this.isConfirmHit(x, y))
		    {
			this.hud.selectedIndex = 1;
		    }
		    return;
		}
		
		// Only screens 20 and 23 have further hit areas.
		if (this.currentScreen != 20 && this.currentScreen != 23)
		    return;
		
		if (this.isInside(x, y, 183, 53, 15, 11))
		    this.hud.selectedIndex = 2;

		if (this.isInside(x, y, 183, 65, 15, 11))
		    this.hud.selectedIndex = 3;

		// The confirm area exists only on screen 20.
		if (this.isInside(x, y, 145, 227, 40, 23) && this.currentScreen == 20)
		    this.hud.selectedIndex = 1;

		if (this.isCancelHit(x, y) || this.isInside(x, y, 188, 243, 20, 20))
		{
		    this.hud.selectedIndex = 4;
		}
		return;
	    }
	    
	    if (this.isInside(x, y, 160, 54, 15, 11))
	    {
		this.hud.selectedIndex = 4;
		return;
	    }
	    if (this.isInside(x, y, 160, 66, 15, 11))
	    {
		this.hud.selectedIndex = 5;
		return;
	    }
	    if (this.isInside(x, y, 164, 253, 20, 20))
		this.hud.selectedIndex = 6;
	    return;
	}
	
	if (this.isInside(x, y, 187, 52, 15, 11))
	    this.hud.selectedIndex = 2;

	if (this.isInside(x, y, 187, 63, 15, 11))
	    this.hud.selectedIndex = 3;

	if (this.isConfirmHit(x, y))
	    this.hud.selectedIndex = 1;
	
	if (this.isCancelHit(x, y))
	    this.hud.selectedIndex = 0;
	
	if (this.currentScreen == 40)
	{
	    // This button is tested before the slot row and returns.
	    if (x >= 202 && x <= 218 && y >= 279 && y <= 295)
	    {
		this.hud.selectedIndex = 14;
		return;
	    }
	    
	    // row of ten 16x16 slots
	    for (byte i = 0; i < 10; i++)
		if (x >= 22 + i * 18 && x <= 22 + i * 18 + 16 && y >= 279 && y <= 295)
		    this.hud.selectedIndex = 4 + i;
	    
	}
    }

  /**
   * Checks run in a fixed order. Overlays such as messages, target choice and dialogs consume the
   * tap before the per-screen handlers, so moving a check changes which one wins. Most branches
   * return once they have handled the tap.
   */
  public final void pointerReleased(int pX, int pY)
  {
    this.cardPage = 0;
    // A cursorFrame in 32 to 37 survives the release; any other value is reset to -1.
    if ((this.hud.selectedIndex < 32) || (this.hud.selectedIndex > 37)) {
      this.hud.selectedIndex = -1;
    }
    if (this.currentScreen == 0)
    {
      if ((isCancelHit(pX, pY)) || (isConfirmHit(pX, pY)))
      {
        this.pages = null;
        this.levelUpShown = false;
      }
      else if ((this.pages != null) && (isInside(pX, pY, 122, 282, 25, 15)))
      {
        nudgeArrows(this.currentScreen, -2);
        this.pageIndex += 1;
        // The index is clamped to the last line so it stays valid.
        if (this.pageIndex >= this.pages.length) {
          this.pageIndex = ((byte)(this.pages.length - 1));
        }
      }
      else if (isInside(pX, pY, 95, 282, 25, 15))
      {
        nudgeArrows(this.currentScreen, -1);
        this.pageIndex -= 1;
        if (this.pageIndex <= 0) {
          this.pageIndex = 0;
        }
      }
      else if (this.pages != null) {
        return;
      }
    }
    // During battle, taps are ignored while the selected unit's slot is -2.
    if ((this.inBattle) && (this.slotStates[this.selectedUnit] == -2)) {
      return;
    }
    if ((this.currentScreen == 44) && (!isInside(pX, pY, 37, 40, 166, 218)))
    {
      setMode(5);
      return;
    }
    if (this.actionPending)
    {
      // Arrows that cycle through the tabbed screens
      if ((isInside(pX, pY, 94, 42, 25, 15)) || (isInside(pX, pY, 121, 42, 25, 15)))
      {
        if (isInside(pX, pY, 94, 42, 25, 15))
        {
          // menuIndex wraps within 0 to 3, and each value maps to one screen.
          this.menuIndex -= 1;
          if (this.menuIndex < 0) {
            this.menuIndex = 3;
          }
          nudgeArrows(this.currentScreen, -1);
        }
        if (isInside(pX, pY, 121, 42, 25, 15))
        {
          this.menuIndex += 1;
          if (this.menuIndex > 3) {
            this.menuIndex = 0;
          }
          nudgeArrows(this.currentScreen, -2);
        }
        switch (this.menuIndex)
        {
        case 0: 
          setMode(6);
          return;
        case 1: 
          setMode(44);
          return;
        case 2: 
          setMode(23);
          return;
        case 3: 
          setMode(13);
          break;
        default: 
          break;
        }
        return;
      }
      // While actionPending, screens 44 and 6 react only to the close button.
      if ((this.currentScreen == 44) || (this.currentScreen == 6))
      {
        if (isInside(pX, pY, 188, 243, 20, 20)) {
          setMode(5);
        }
        return;
      }
    }
    // Every tap clears banner, except on screen 8 or when talking is possible.
    if ((this.banner != 0) && (this.currentScreen != 8) && (!this.nearExit)) {
      this.banner = 0;
    }
    if (this.dialogBlocks != null)
    {
      // Each tap shows the next page. With three pages the third tap clears the message, and
      // exitOnDone then ends the MIDlet.
      if (++this.blockIndex >= this.dialogBlocks.length)
      {
        this.dialogBlocks = null;
        this.blockIndex = 0;
        if (this.exitOnDone) {
          this.midlet.notifyDestroyed();
        }
      }
      return;
    }
    if (this.messageText != null)
    {
      if (isConfirmHit(pX, pY))
      {
        // Confirm sets the team role to 1 before sending 129. Other taps leave the
        // message open.
        if (this.teamRole < 0) {
          this.teamRole = 1;
        }
        sendPacket((short)129);
        this.messageText = null;
      }
      if (isCancelHit(pX, pY))
      {
        sendPacket((short)130);
        this.messageText = null;
      }
      return;
    }
    if ((isInside(pX, pY, 221, 120, 20, 56)) && (this.currentScreen == 5))
    {
      if (this.overlayMode == 0) {
        this.overlayMode = -1;
      } else {
        this.overlayMode = 0;
      }
      return;
    }
    if ((isInside(pX, pY, 221, 178, 20, 56)) && (this.currentScreen == 5))
    {
      if (this.overlayMode == 1) {
        this.overlayMode = -1;
      } else {
        this.overlayMode = 1;
      }
      return;
    }
    if ((this.stallOpen) && (this.currentScreen == 5) && (!this.inSubMenu) && (!this.emoteGridOpen))
    {
      // Phase 5 marks command 53 as sent, so a second cancel cannot send it again.
      if (this.banner == 5) {
        return;
      }
      if (isCancelHit(pX, pY))
      {
        this.banner = 5;
        sendPacket((short)53);
      }
      return;
    }
    if ((this.hunting) && (this.currentScreen == 5) && (!this.inSubMenu) && (!this.emoteGridOpen))
    {
      if (isCancelHit(pX, pY))
      {
        sendPacket((short)56);
        this.banner = 14;
      }
      return;
    }
    if (this.tradePending) {
      return;
    }
    if ((this.actionPlaying) || (this.showingDamage) || (this.switching) || (this.fadeOut)) {
      return;
    }
    if (this.choosingTarget)
    {
      // Taps that hit no target and no button are ignored.
      if ((findSlotAt(pX, pY) == -1) && (!isConfirmHit(pX, pY)) && (!isCancelHit(pX, pY))) {
        return;
      }
      // The first tap on a target only arms it; a second tap or confirm commits
      if ((!isConfirmHit(pX, pY)) && (this.armedTarget != this.cursor))
      {
        if (isCancelHit(pX, pY))
        {
          this.choosingTarget = false;
          this.battleMenuOpen = true;
          this.itemUsePending = false;
          this.skillUsePending = false;
          this.armedTarget = -1;
          return;
        }
        this.armedTarget = this.cursor;
        return;
      }
      // armedTarget is cleared after committing, so the next choice starts unarmed.
      endTurn(findSlotIndex(this.selectedUnit));
      this.armedTarget = -1;
      return;
    }
    if (this.dialogOpen) {
      return;
    }
    if (this.currentScreen == -1) {
      return;
    }
    if ((this.dialog == null) && (this.visibleActors == null) && (!this.inSubMenu) && (!this.minimapOpen) && (isInside(pX, pY, -1, 178, 20, 56)) && (this.currentScreen == 5))
    {
      if ((this.nearExit) || (this.emoteGridOpen)) {
        return;
      }
      if (!this.stallOpen) {
        setMode(20);
      }
      return;
    }
    if ((this.dialog == null) && (this.visibleActors == null) && (isInside(pX, pY, -1, 236, 20, 56)) && (this.teamRole >= 0) && (this.currentScreen == 5))
    {
      if ((this.nearExit) || (this.emoteGridOpen)) {
        return;
      }
      sendPacket((short)132);
      // Level 0 hides the button after one use; higher levels keep it.
      if (this.teamRole == 0) {
        this.teamRole = -1;
      }
    }
    // The leave-team button area always consumes the tap on screen 5, even when the button is hidden or
    // blocked, so a tap there never starts a walk.
    if ((isInside(pX, pY, -1, 236, 20, 56)) && (this.currentScreen == 5)) {
      return;
    }
    // While teamRole is positive, a tap on screen 5 outside the sub menus only clears the
    // dialog.
    if ((this.teamRole > 0) && (this.currentScreen == 5) && (!this.emoteGridOpen) && (!this.inSubMenu) && (!this.awaitingSelect))
    {
      this.dialog = null;
      return;
    }
    if ((this.teamRole > 0) && (this.banner > 0)) {
      return;
    }
    if ((this.dialog == null) && (this.visibleActors == null) && (isInside(pX, pY, 221, 236, 20, 56)) && (!this.inSubMenu) && (this.currentScreen == 5))
    {
      if ((this.nearExit) || (this.emoteGridOpen)) {
        return;
      }
      if (this.minimapOpen) {
        this.exitRequested = false;
      }
      // Closing details clears exitRequested, and minimapPass resets on every toggle.
      this.minimapOpen = (!this.minimapOpen);
      this.minimapPass = 0;
      return;
    }
    if ((this.visibleActors == null) && (this.minimapOpen))
    {
      if ((isInside(pX, pY, 178, 232, 20, 20)) && (!this.inSubMenu) && (this.currentScreen == 5))
      {
        this.exitRequested = false;
        this.minimapOpen = false;
        this.minimapPass = 0;
      }
      return;
    }
    if ((this.dialog == null) && (isInside(pX, pY, -1, 120, 20, 56)) && (!this.inSubMenu) && (this.currentScreen == 5))
    {
      if ((this.nearExit) || (this.emoteGridOpen)) {
        return;
      }
      buildVisibleList();
      return;
    }
    if ((this.currentScreen == 5) && (this.dialog == null) && (this.nearExit))
    {
      if (isConfirmHit(pX, pY))
      {
        // After setMode(-1), later taps return at the screen -1 check.
        this.dialogOpen = true;
        this.banner = 0;
        this.cursorRow = this.mapExits[this.portalIndex][0];
        sendPacket((short)24);
        setMode(-1);
        return;
      }
      if (isCancelHit(pX, pY)) {
        return;
      }
    }
    if (this.currentScreen == 0)
    {
      // Exit confirmation on the title screen
      if (this.quitPromptOpen)
      {
        if (isConfirmHit(pX, pY)) {
          this.midlet.notifyDestroyed();
        }
        if (isCancelHit(pX, pY)) {
          this.quitPromptOpen = false;
        }
        return;
      }
      if (isInside(pX, pY, 50, 255, 25, 15))
      {
        nudgeArrows(this.currentScreen, -1);
        this.cursorIndex -= 1;
        if (this.cursorIndex < 0) {
          this.cursorIndex = 3;
        }
      }
      else if (isInside(pX, pY, 165, 255, 25, 15))
      {
        nudgeArrows(this.currentScreen, -2);
        this.cursorIndex += 1;
        if (this.cursorIndex > 3) {
          this.cursorIndex = 0;
        }
      }
      // Only indices 0 and 3 act on the centre button: 0 opens the login form and 3 opens the exit
      // prompt.
      if (isInside(pX, pY, 70, 250, 100, 25))
      {
        if (this.cursorIndex == 0) {
          MainProg.display.setCurrent(MainProg.loginForm);
        }
        if (this.cursorIndex == 3) {
          this.quitPromptOpen = true;
        }
      }
    }
    if (this.currentScreen == 1)
    {
      if (selectListItem(this.menuLabels.length, pX, pY)) {
        this.hud.triggerFlash();
      }
      return;
    }
    if (this.currentScreen == 2)
    {
      if (selectListItem(this.textTables[this.currentPage].length, pX, pY))
      {
        this.hud.triggerFlash();
        return;
      }
      // A tap outside the list returns to screen 1 at page 0.
      this.currentPage = 0;
      setMode(1);
      return;
    }
    if (this.currentScreen == 42)
    {
      if (isInside(pX, pY, 29, 60, 45, 36))
      {
        this.cursorIndex = 0;
        // Both choices load the same table, at offsets 24 and 48.
        this.menuLabels = loadTextTable("sm0", 4, 6, 24);
        nudgeArrows(this.currentScreen, -3);
      }
      else if (isInside(pX, pY, 176, 60, 35, 36))
      {
        this.cursorIndex = 1;
        this.menuLabels = loadTextTable("sm0", 4, 6, 48);
        nudgeArrows(this.currentScreen, -4);
      }
      if (isConfirmHit(pX, pY))
      {
        MainProg.textInputBox.inputMode = 1;
        this.currentScreen = -4;
        return;
      }
      if (isCancelHit(pX, pY))
      {
        this.nextScreen = 41;
        // Once switching is set, every later tap returns early until it is cleared.
        this.switching = true;
        this.slotAction = 0;
        this.armedSlot = 0;
      }
    }
    if (this.currentScreen == -4)
    {
      if (isConfirmHit(pX, pY))
      {
        MainProg.textInputBox.inputMode = 1;
        ((TextBox)MainProg.textInputBox).setMaxSize(4);
        this.textInputRequested = true;
      }
      if (isCancelHit(pX, pY))
      {
        this.nextScreen = 41;
        // The screen 41 code below handles this same tap next.
        this.currentScreen = 41;
        this.cursorIndex = 0;
        this.selectedIndex = -1;
        this.slotAction = 0;
        this.armedSlot = 0;
      }
    }
    if (this.currentScreen == 41)
    {
      // There are three save rows, 50 pixels apart from y 80. slotAction holds the pending action (0
      // runs enterGame, 1 runs openCreateCharacter on an empty row, 2 runs deleteSelectedCharacter), and
      // armedSlot holds the row it was armed on. A second tap on the same row carries the action
      // out. Because armedSlot starts at 0, the first tap on an occupied row 0 runs enterGame
      // at once.
      for (byte b = 0; b < 3; b = (byte)(b + 1))
      {
        if (this.textTables[0][b] != null)
        {
          if (isInside(pX, pY, 45, 80 + b * 50, 120, 16))
          {
            this.cursorIndex = b;
            this.selectedIndex = -1;
            if (this.slotAction == 2)
            {
              this.slotAction = 0;
              return;
            }
            if (this.slotAction != 0)
            {
              this.slotAction = 0;
              this.armedSlot = this.cursorIndex;
              return;
            }
            if (this.armedSlot != this.cursorIndex)
            {
              this.armedSlot = this.cursorIndex;
              return;
            }
            enterGame();
            this.slotAction = 0;
            this.armedSlot = 0;
            return;
          }
          // The icon to the right of an occupied row arms removal. Tapping it again on the same
          // row disarms it.
          if (isInside(pX, pY, 175, 80 + b * 50 - 4, 20, 20))
          {
            this.selectedIndex = b;
            this.cursorIndex = b;
            if (this.slotAction != 2)
            {
              this.slotAction = 2;
              this.armedSlot = this.cursorIndex;
              this.confirmRetire = true;
              return;
            }
            if (this.armedSlot != this.cursorIndex)
            {
              this.armedSlot = this.cursorIndex;
              this.confirmRetire = true;
              return;
            }
            this.slotAction = 0;
            this.armedSlot = 0;
            this.confirmRetire = false;
            return;
          }
        }
        else if (isInside(pX, pY, 57, 80 + b * 50, 108, 25))
        {
          this.cursorIndex = b;
          this.selectedIndex = -1;
          if (this.slotAction != 1)
          {
            this.slotAction = 1;
            this.armedSlot = this.cursorIndex;
            return;
          }
          if (this.armedSlot != this.cursorIndex)
          {
            this.armedSlot = this.cursorIndex;
            return;
          }
          openCreateCharacter();
          this.slotAction = 0;
          this.armedSlot = 0;
          return;
        }
      }
      if (isConfirmHit(pX, pY))
      {
        // Confirm acts on the armed row in armedSlot, not on the last tapped row.
        this.cursorIndex = this.armedSlot;
        if (this.slotAction == 0)
        {
          enterGame();
          return;
        }
        if (this.slotAction == 1)
        {
          openCreateCharacter();
          return;
        }
        if (this.slotAction == 2)
        {
          // Removal needs confirmRetire to be set. After arming from the icon, one confirm removes.
          // After any other tap, which clears confirmRetire below, two confirms are needed.
          if (!this.confirmRetire)
          {
            this.armedSlot = this.cursorIndex;
            this.confirmRetire = true;
            return;
          }
          deleteSelectedCharacter();
          this.slotAction = 0;
          this.armedSlot = 0;
          this.confirmRetire = false;
          return;
        }
        return;
      }
      if (this.slotAction == 2)
      {
        this.confirmRetire = false;
        return;
      }
    }
    if (this.currentScreen == 5)
    {
      if (this.emoteGridOpen)
      {
        // Grid of 4 columns starting at (75, 125), 28 pixels per cell
        if (((pX >= 75) && (pX <= 186) && (pY >= 125) && (pY <= 208)) || (isConfirmHit(pX, pY)))
        {
          if (!isConfirmHit(pX, pY))
          {
            if (pY >= 345)
            {
              this.cursorRow = 0;
              this.cursorIndex = 0;
            }
            else
            {
              this.cursorRow = ((byte)((pY - 125) / 28));
              this.cursorIndex = ((byte)((pX - 75) / 28));
            }
            // A cell is coded as row * 4 + column + 6, so a tap at (110, 160) is row 1, column 1,
            // code 11. The first tap only marks the cell. A second tap on the same cell, or
            // confirm, commits the code as cursorIndex and requests text input.
            if (this.armedEmote != this.cursorRow * 4 + this.cursorIndex + 6)
            {
              this.armedEmote = (this.cursorRow * 4 + this.cursorIndex + 6);
              return;
            }
          }
          this.emoteGridOpen = false;
          this.cursorIndex = ((byte)(this.cursorRow * 4 + this.cursorIndex + 6));
          this.textInputRequested = true;
          this.armedEmote = -1;
          return;
        }
        // Cancel, or a tap outside the 136 by 150 panel, closes the grid without choosing.
        if ((isCancelHit(pX, pY)) || (!isInside(pX, pY, 55, 77, 136, 150))) {
          this.emoteGridOpen = false;
        }
        return;
      }
      if (this.visibleActors != null)
      {
        // Taps inside the list panel, other than on its close button, are handled here. Any other
        // tap closes the list and drops textTables[14].
        if ((isInside(pX, pY, 61, 50, 118, 208)) && (!isInside(pX, pY, 164, 253, 20, 20)))
        {
          if (isInside(pX, pY, 160, 54, 15, 11))
          {
            this.listTop = ((byte)(this.listTop - 6));
            if (this.listTop < 0) {
              this.listTop = 0;
            }
          }
          else if (isInside(pX, pY, 160, 66, 15, 11))
          {
            this.listTop = ((byte)(this.listTop + 6));
            // listTop is capped at the start of the last page, so 14 entries give 12.
            if (this.listTop > this.textTables[14].length / 6 * 6) {
              this.listTop = ((byte)(this.textTables[14].length / 6 * 6));
            }
          }
          else if (isInside(pX, pY, 61, 50, 118, 208))
          {
            selectListItem(this.textTables[14].length, pX, pY);
            if (this.visibleActors[(this.slotPage * this.listTop + this.cursorIndex)] >= 0)
            {
              this.selectedName = this.textTables[4][this.visibleActors[this.cursorIndex]];
              this.buttonFocus = 4;
              this.cursorRow = 0;
              this.listTop = 0;
              this.cursorIndex = 0;
              this.awaitingSelect = true;
              this.inSubMenu = true;
              this.visibleActors = null;
              this.textTables[14] = null;
            }
            this.hud.flashCounter = -1;
          }
        }
        else
        {
          this.cursorRow = 0;
          this.listTop = 0;
          this.cursorIndex = 0;
          this.visibleActors = null;
          this.textTables[14] = null;
          this.hud.flashCounter = -1;
        }
        return;
      }
      if (this.dialog != null)
      {
        // Any exception from reading or closing the stream is dropped. The state stays as far as
        // it got, and the tap is still consumed.
        try
        {
          if ((isConfirmHit(pX, pY)) || (isInside(pX, pY, 185, 130, 20, 20)))
          {
            // The first tap reveals the whole line, the next one advances
            if (this.revealProgress < 100)
            {
              this.revealProgress = 100;
              return;
            }
            this.revealProgress = 0;
            if (++this.dialogPage >= this.dialog.length)
            {
              // Chapter 0 and the second-to-last chapter end the script. Before the third-to-last
              // chapter is left, the stream supplies a short that is read and ignored, the camera
              // X byte and the next script.
              if ((this.chapterScripts != null) && (this.chapterIndex != 0) && (this.chapterIndex != this.chapterScripts.length - 2))
              {
                if ((this.chapterIndex == this.chapterScripts.length - 3) && (this.dataStream != null))
                {
                  this.dataStream.readShort();
                  this.commandCount = this.dataStream.readByte();
                  this.commandIndex = 0;
                  runScriptCommands(this.dataStream);
                }
                this.chapterIndex += 1;
                this.dialog = this.chapterScripts[this.chapterIndex];
              }
              else
              {
                this.dialog = null;
                this.chapterScripts = null;
                // While scriptFollows is set, the stream stays open for runScriptCommands; otherwise it is
                // closed and dropped.
                if (this.scriptFollows) {
                  runScriptCommands(this.dataStream);
                }
                else if (this.dataStream != null)
                {
                  this.dataStream.close();
                  this.dataStream = null;
                }
                this.scriptFollows = false;
                this.chapterIndex = 0;
              }
              this.dialogPage = 0;
            }
          }
          else if ((isCancelHit(pX, pY)) || (!isInside(pX, pY, 40, 50, 164, 99)))
          {
            // Skipping the dialog
            if ((this.chapterScripts != null) && (this.chapterIndex == this.chapterScripts.length - 3) && (this.dataStream != null))
            {
              this.chapterIndex = 0;
              if (this.scriptFollows) {
                runScriptCommands(this.dataStream);
              }
              if ((this.dataStream != null) && (!this.scriptFollows))
              {
                // When skipping from the third-to-last chapter, the short is a byte count to skip.
                // A count of 0 or less leaves the camera and script unchanged. The dialog then
                // restarts at chapter 0.
                short skipLength = this.dataStream.readShort();
                if (skipLength > 0)
                {
                  this.dataStream.skip(skipLength);
                  this.commandCount = this.dataStream.readByte();
                  this.commandIndex = 0;
                  runScriptCommands(this.dataStream);
                }
              }
              this.dialog = this.chapterScripts[this.chapterIndex];
            }
            else
            {
              this.dialog = null;
              this.chapterScripts = null;
              if (this.dataStream != null)
              {
                this.dataStream.close();
                this.dataStream = null;
              }
              this.chapterIndex = 0;
            }
            this.dialogPage = 0;
            this.scriptFollows = false;
          }
        }
        catch (Exception localException) {}
        return;
      }
      // No dialog is active at this point, so the stream reference is dropped.
      this.dataStream = null;
      if (this.quitPromptOpen)
      {
        if (isConfirmHit(pX, pY))
        {
          sendPacket((short)214);
          this.quitPromptOpen = false;
          setMode(-1);
        }
        if (isCancelHit(pX, pY)) {
          this.quitPromptOpen = false;
        }
        return;
      }
      if (this.inSubMenu)
      {
        if (this.awaitingSelect)
        {
          if (isInside(pX, pY, 130, 100, 65, (this.submenuSizes[(this.buttonFocus - 1)] + 1) * 21 + 5))
          {
            // Rows are 21 pixels high and start 5 pixels below y 100, so pY 150 gives (150 - 105)
            // / 21 = 2. The result is clamped to the range 0 to count - 1. buttonFocus is a
            // one-based index into submenuSizes.
            this.cursorIndex = ((byte)((pY - 100 - 5) / 21));
            if (this.cursorIndex < 0) {
              this.cursorIndex = 0;
            } else if (this.cursorIndex >= this.submenuSizes[(this.buttonFocus - 1)] - 1) {
              this.cursorIndex = ((byte)(this.submenuSizes[(this.buttonFocus - 1)] - 1));
            }
            this.hud.triggerFlash();
          }
          else
          {
            this.inSubMenu = false;
            setMode(5);
            this.awaitingSelect = false;
            this.actionPending = false;
            this.hud.flashCounter = -1;
          }
        }
        else if (this.inSubMenu)
        {
          // Two columns of three buttons
          for (byte b = 0; b < 3; b = (byte)(b + 1))
          {
            // Buttons are 78 by 25, with rows 38 pixels apart from y 109. The left column gives 0
            // to 2 and the right column 3 to 5.
            if (isInside(pX, pY, 29, 105 + b * 38 + 4, 78, 25))
            {
              this.cursorIndex = b;
              break;
            }
            if (isInside(pX, pY, 133, 105 + b * 38 + 4, 78, 25))
            {
              this.cursorIndex = ((byte)(b + 3));
              break;
            }
            // A tap that misses every button closes the menu once the last row has been checked.
            if (b == 2)
            {
              this.inSubMenu = false;
              this.cursorIndex = 0;
              this.hud.flashCounter = -1;
              return;
            }
          }
          this.hud.triggerFlash();
        }
        return;
      }
      // Tap on the player sprite
      if ((isInside(pX, pY, this.actors[0][3] - this.cameraPos[0] - 20, this.actors[0][4] - this.cameraPos[1] - 43, 40, 52)) && (!this.nearExit) && (!this.quitPromptOpen))
      {
        this.drawing = true;
        this.cursorIndex = 0;
        return;
      }
      // Otherwise walk towards the tapped tile
      this.bonus = 0;
      try
      {
        this.pathFinder.reset();
        // findPath takes row, then column, for both start and target. The start is actor 0's
        // position minus the camera. If it throws, path keeps its previous path.
        this.pathFinder.findPath(toTileY(this.actors[0][2] - this.cameraPos[1]), toTileX(this.actors[0][1] - this.cameraPos[0]), toTileY(pY), toTileX(pX));
        this.path = this.pathFinder.getPathPoints();
        this.pathIndex = 0;
      }
      catch (Exception localException2) {}
    }
    if (this.currentScreen == 45)
    {
      handleScrollClick(0, pX, pY);
      // The equipment slot is cleared only when addItem accepts it, both fields 0 to 4 and its
      // name.
      if ((isConfirmHit(pX, pY)) && (addItem(this.equipment[this.cursorIndex], this.textTables[0][this.cursorIndex], false)))
      {
        for (int field = 0; field < 5; field++) {
          this.equipment[this.cursorIndex][field] = 0;
        }
        this.textTables[0][this.cursorIndex] = null;
        updateStats(0);
        packStatusBits();
        this.dirtyBlocks = 15;
        sendPacket((short)-6);
      }
      if (isCancelHit(pX, pY)) {
        setMode(5);
      }
    }
    // Shop screens 7 and 21 skip to the shop code at the end. Screens 9 to 12 skip to the card
    // list code.
    if ((this.currentScreen != 7) && (this.currentScreen != 21))
    {
      if ((this.currentScreen != 9) && (this.currentScreen != 10) && (this.currentScreen != 11) && (this.currentScreen != 12))
      {
        if (this.currentScreen == 40)
        {
          // Entering the price on the keypad
          if (this.enteringPrice)
          {
            this.buyPrice = GameScreenRenderer.keypadDigit(pX, pY, this.buyPrice);
            // At the cap the high half is 457, which fits a short.
            if (this.buyPrice > 29999999) {
              this.buyPrice = 29999999;
            }
            // The price is split over two shorts. 100000 stores 1 in field 12 and 34464 in field
            // 13; the second reads back as a negative short until it is masked with 0xFFFF.
            this.activeCards[(this.slotPage * 6 + this.cursorIndex)][12] = ((short)(this.buyPrice >> 16));
            this.activeCards[(this.slotPage * 6 + this.cursorIndex)][13] = ((short)(this.buyPrice & 0xFFFF));
            if (isConfirmHit(pX, pY))
            {
              this.enteringPrice = false;
              this.enteringQuantity = false;
              this.stallOpen = true;
              this.buyPrice = 0;
            }
            if (isCancelHit(pX, pY))
            {
              this.enteringPrice = false;
              this.enteringQuantity = false;
              // Cancelling the price clears the quantity and both price halves, fields 11 to 13.
              for (byte b = 11; b < 14; b = (byte)(b + 1)) {
                this.activeCards[(this.slotPage * 6 + this.cursorIndex)][b] = 0;
              }
              this.buyPrice = 0;
            }
            return;
          }
          // Entering the quantity on the keypad
          if (this.enteringQuantity)
          {
            this.activeCards[(this.slotPage * 6 + this.cursorIndex)][11] = ((short)GameScreenRenderer.keypadDigit(pX, pY, this.activeCards[(this.slotPage * 6 + this.cursorIndex)][11]));
            // The quantity in field 11 may not exceed the stock in field 10.
            if (this.activeCards[(this.slotPage * 6 + this.cursorIndex)][11] > this.activeCards[(this.slotPage * 6 + this.cursorIndex)][10]) {
              this.activeCards[(this.slotPage * 6 + this.cursorIndex)][11] = this.activeCards[(this.slotPage * 6 + this.cursorIndex)][10];
            }
            // A zero quantity cannot be confirmed. A confirmed quantity starts price entry from 0.
            if ((isConfirmHit(pX, pY)) && (this.activeCards[(this.slotPage * 6 + this.cursorIndex)][11] != 0))
            {
              this.enteringPrice = true;
              this.buyPrice = 0;
            }
            if (isCancelHit(pX, pY))
            {
              this.enteringQuantity = false;
              this.activeCards[(this.slotPage * 6 + this.cursorIndex)][11] = 0;
              this.buyPrice = 0;
            }
            return;
          }
          handleScrollClick(5, pX, pY);
          byte entry = (byte)(this.slotPage * 6 + this.cursorIndex);
          if (isConfirmHit(pX, pY))
          {
            // Nothing can be listed while teamRole is 0 or above.
            if (this.teamRole >= 0) {
              return;
            }
            // Only a card with data, no quantity set yet and a type of at least 1 can be listed.
            // Types 3 and up ask for a quantity first. Types 1 and 2 are fixed at one and go
            // straight to price entry.
            if ((this.activeCards[entry][0] != 0) && (this.activeCards[entry][11] == 0) && ((this.activeCards[entry][0] >> 13 & 0x7) >= 1))
            {
              if ((this.activeCards[entry][0] >> 13 & 0x7) >= 3)
              {
                this.enteringQuantity = true;
                return;
              }
              this.enteringPrice = true;
              this.activeCards[entry][11] = 1;
            }
            return;
          }
          if (isCancelHit(pX, pY))
          {
            // Leaving this screen resets every attrGrid cell to -1.
            for (int row = 0; row < this.attrGrid.length; row++) {
              for (int col = 0; col < this.attrGrid[0].length; col++) {
                this.attrGrid[row][col] = -1;
              }
            }
            if (this.stallOpen)
            {
              sendPacket((short)51);
              this.actors[0][5] = ((short)(this.actors[0][5] | 0x4000));
            }
            setMode(5);
          }
        }
        if (this.currentScreen == 8)
        {
          if (isInside(pX, pY, 7, 36, 20, 60)) {
            this.cursorIndex = 0;
          } else if (isInside(pX, pY, 213, 36, 20, 60)) {
            this.cursorIndex = 1;
          } else if (isInside(pX, pY, 7, 104, 20, 60)) {
            this.cursorIndex = 2;
          } else if (isInside(pX, pY, 213, 104, 20, 60)) {
            this.cursorIndex = 3;
          } else {
            return;
          }
          // This always holds here, because every unmatched tap returned above.
          if ((this.cursorIndex >= 0) && (this.cursorIndex <= 3))
          {
            byte slot = findSlotIndex(this.selectedUnit);
            this.fleeChosen = false;
            if (this.battleMenuOpen)
            {
              if (this.cursorIndex == 0)
              {
                // Bits 10 to 12 of equipment[1][0] pick the card entry; 0x0C00 selects entry 3.
                fillSlotStats(this.skillStats[((this.equipment[1][0] & 0x1C00) >> 10)], slot);
                this.choosingTarget = true;
              }
              if (this.cursorIndex == 1)
              {
                this.inBattle = true;
                setMode(10);
                return;
              }
              if (this.cursorIndex == 2)
              {
                // Card use is refused while statusEffects[selectedUnit][7][0] is positive.
                if (this.statusEffects[this.selectedUnit][7][0] > 0) {
                  return;
                }
                setMode(18);
              }
              if (this.cursorIndex == 3)
              {
                // Flee: only from a solo battle, as by key
                if ((this.teamRole >= 0) || (this.autoPlay)) {
                  return;
                }
                if (Math.abs(this.random.nextInt() % 10) > 4) {
                  this.fleeSucceeded = true;
                }
                this.unitStats[slot][9] = -1;
                this.unitStats[slot][11] = 0;
                this.unitStats[slot][10] = 0;
                endTurn(slot);
                this.battleMenuOpen = false;
                this.fleeChosen = true;
                return;
              }
              this.battleMenuOpen = false;
              // Units 0 to 4 face slots 5 to 9, and the other way round. The cursor moves to the
              // first opposing slot not marked -2. If every such slot is -2, the cursor stays
              // where it was.
              int firstSlot = 5;
              if (this.selectedUnit >= 5) {
                firstSlot = 0;
              }
              for (byte b2 = (byte)firstSlot; b2 < firstSlot + 5; b2 = (byte)(b2 + 1)) {
                if (this.slotStates[b2] != -2)
                {
                  this.cursor = b2;
                  return;
                }
              }
            }
          }
          return;
        }
        if (this.currentScreen == 13)
        {
          if (isInside(pX, pY, 164, 253, 20, 20))
          {
            setMode(5);
            this.awaitingSelect = false;
            this.inSubMenu = false;
            this.hud.flashCounter = -1;
          }
          else
          {
            if (isInside(pX, pY, 160, 54, 15, 11))
            {
              if (this.listTop > 0)
              {
                this.listTop = ((byte)(this.listTop - 6));
                if (this.listTop < 0) {
                  this.listTop = 0;
                }
                // cardPage ends up equal to cursorIndex.
                this.cardPage = (this.cursorIndex = (byte)(this.cursorIndex - 6));
              }
              return;
            }
            if (isInside(pX, pY, 160, 66, 15, 11))
            {
              if (this.listTop < 9)
              {
                this.listTop = ((byte)(this.listTop + 6));
                if (this.listTop >= 9) {
                  this.listTop = 9;
                }
                this.cardPage = (this.cursorIndex = (byte)(this.cursorIndex + 6));
              }
              return;
            }
            if (!isInside(pX, pY, 61, 50, 118, 208)) {
              return;
            }
            selectListItem(this.textTables[2].length, pX, pY);
            if (this.textTables[2][this.cursorIndex] != null)
            {
              // currentPage records the chosen entry for sub menu kind 7.
              this.currentPage = this.cursorIndex;
              this.awaitingSelect = true;
              this.inSubMenu = true;
              setMode(5);
              this.buttonFocus = 7;
            }
            this.hud.flashCounter = -1;
          }
        }
        if (this.currentScreen == 15)
        {
          selectListItem(3, pX, pY);
          if (this.cursorIndex == 0)
          {
            // fontSize wraps within 1 to 10.
            if ((isInside(pX, pY, 157, 82, 14, 18)) && (++this.fontSize > 10)) {
              this.fontSize = 1;
            }
            if ((isInside(pX, pY, 121, 82, 14, 18)) && (--this.fontSize < 1)) {
              this.fontSize = 10;
            }
          }
          if (isInside(pX, pY, 121, 110, 50, 23))
          {
            this.cursorIndex = 1;
            this.settingToggles[(this.cursorIndex - 1)] = (!this.settingToggles[(this.cursorIndex - 1)]);
            // worldChatEnabled always follows settingToggles[1], whichever toggle was tapped.
            ServerLink.worldChatEnabled = this.settingToggles[1];
          }
          if (isInside(pX, pY, 121, 140, 50, 23))
          {
            this.cursorIndex = 2;
            this.settingToggles[(this.cursorIndex - 1)] = (!this.settingToggles[(this.cursorIndex - 1)]);
            ServerLink.worldChatEnabled = this.settingToggles[1];
          }
          if ((isCancelHit(pX, pY)) || (isConfirmHit(pX, pY)))
          {
            setMode(5);
            this.inSubMenu = false;
          }
        }
        if (this.currentScreen == 18)
        {
          handleScrollClick(this.skillStats.length / 6, pX, pY);
          byte entry = (byte)(this.slotPage * 6 + this.cursorIndex);
          if ((isConfirmHit(pX, pY)) && (this.inBattle))
          {
            // The first five entries are reserved
            int cardIndex = entry + 5;
            if (cardIndex >= this.skillStats.length || this.skillStats[cardIndex][0] == 0) {
              return;
            }
            int heroType = (this.equipment[1][0] & 0x1C00) >> 10;
            int cardType = this.skillStats[cardIndex][0] >> 13 & 0x7;
            // The card type must match the hero type in bits 10 to 12 of equipment[1][0], except
            // type 5, which any hero may use.
            if ((heroType != cardType) && (cardType != 5))
            {
              this.banner = 9;
              return;
            }
            // The cost is stats[9] plus field 5 >> 7 plus the low byte of field 8 times the level
            // in field 9, and it must not exceed stats[15]. With stats[9] at 10, field 5 at 640, a
            // low byte of 3 and level 2 this is 10 + 5 + 6 = 21.
            if (this.stats[9] + (this.skillStats[cardIndex][5] >> 7) + (this.skillStats[cardIndex][8] & 0xFF) * this.skillStats[cardIndex][9] > this.stats[15])
            {
              this.banner = 9;
              return;
            }
            byte slot = findSlotIndex(this.selectedUnit);
            this.skillUsePending = true;
            fillSlotStats(this.skillStats[cardIndex], slot);
            // The low three bits of field 0 set the targeting. Values above 1 end the turn at
            // once, aimed at the user, or at cursor 10 for value 2, which is past the unit slots 0
            // to 9. Values 0 and 1 need a target to be chosen.
            if ((this.skillStats[cardIndex][0] & 0x7) > 1)
            {
              this.cursor = this.selectedUnit;
              if ((this.skillStats[cardIndex][0] & 0x7) == 2) {
                this.cursor = 10;
              }
              endTurn(slot);
            }
            else
            {
              this.choosingTarget = true;
              this.chosenEntry = entry;
            }
            // chosenActions stores the index from before the swap below.
            this.chosenActions[slot] = ((byte)cardIndex);
            // Move the used card to the front of the list
            if (cardIndex != 5)
            {
              short[] tmpStats = this.skillStats[cardIndex];
              char[] tmpName = this.skillNames[cardIndex];
              this.skillStats[cardIndex] = this.skillStats[5];
              this.skillNames[cardIndex] = this.skillNames[5];
              this.skillStats[5] = tmpStats;
              this.skillNames[5] = tmpName;
            }
            setMode(8);
            this.cursorIndex = 2;
          }
          if (isCancelHit(pX, pY)) {
            if (this.inBattle)
            {
              this.currentScreen = 8;
              setMode(8);
              this.cursorIndex = 2;
              this.battleMenuOpen = true;
            }
            else
            {
              setMode(5);
            }
          }
        }
        if (this.currentScreen == 19)
        {
          handleScrollClick(this.learnableSkills.length / 6 + 1, pX, pY);
          byte entry = (byte)(this.slotPage * 6 + this.cursorIndex);
          // The last page can hold fewer than six entries, so taps past the end are ignored.
          if (entry >= this.learnableSkills.length) {
            return;
          }
          this.learnCost = this.learnableSkills[entry][3];
          int owned = 0;
          while (owned < this.skillStats.length)
          {
            if (this.skillStats[owned][1] != this.learnableSkills[entry][1])
            {
              owned++;
              continue;
            }
            for (int level = 1; level <= this.skillStats[owned][9]; level++) {
              // The cost starts from field 3 and is multiplied once per owned level by (field 8 >>
              // 8 & 0xFF) / 10, truncating at each step. Base 100 with factor 15 at level 2 gives
              // 150, then 225.
              this.learnCost = (this.learnCost * (this.skillStats[owned][8] >> 8 & 0xFF) / 10);
            }
            break;
          }
          if (isConfirmHit(pX, pY))
          {
            int requiredLevel = this.learnableSkills[entry][1] >> 8 & 0xFF;
            for (int index = 0; index < this.skillStats.length; index++) {
              if (this.skillStats[index][1] == this.learnableSkills[entry][1]) {
                // The level needed is the high byte of field 1 plus five per owned level.
                requiredLevel = (this.learnableSkills[entry][1] >> 8 & 0xFF) + this.skillStats[index][9] * 5;
              }
            }
            // counters[2] must cover the cost and attributes[2] must reach the level; otherwise the tap
            // does nothing.
            if ((this.counters[2] < this.learnCost) || (this.attributes[2] < requiredLevel)) {
              return;
            }
            // As in the card list, the search starts at index 5. An owned card goes up one level,
            // to a cap of 10. Otherwise the first empty slot receives fields 0 to 8 and the name.
            // A full list leaves everything unchanged.
            for (int index = 5; index < this.skillStats.length; index++)
            {
              if (this.skillStats[index][1] == this.learnableSkills[entry][1])
              {
                if (this.skillStats[index][9] < 10)
                {
                  this.skillStats[index][9] += 1;
                  this.counters[2] -= this.learnCost;
                }
                return;
              }
              if (this.skillStats[index][0] == 0)
              {
                for (int field = 0; field < 9; field++) {
                  this.skillStats[index][field] = this.learnableSkills[entry][field];
                }
                this.skillStats[index][9] += 1;
                this.counters[2] -= this.learnCost;
                this.skillNames[index] = this.learnableSkillNames[entry];
                return;
              }
            }
          }
          if ((isCancelHit(pX, pY)) || (!isInside(pX, pY, 32, 50, 176, 208)))
          {
            this.learnableSkills = null;
            this.learnableSkillNames = null;
            this.dirtyBlocks = 15;
            sendPacket((short)-6);
            setMode(5);
          }
        }
        if ((this.currentScreen == 20) || (this.currentScreen == 23))
        {
          int colonIndex = 0;
          if (this.currentScreen == 23)
          {
            if (isInside(pX, pY, 183, 53, 15, 11))
            {
              this.cursorIndex = ((byte)(this.cursorIndex - 1));
              if (this.cursorIndex < 0) {
                this.cursorIndex = 0;
              }
            }
            else if (isInside(pX, pY, 183, 65, 15, 11))
            {
              this.cursorIndex = ((byte)(this.cursorIndex + 1));
              // Scrolling down stops at the last non-null name.
              if ((this.cursorIndex >= this.noteTexts.length) || (this.noteTexts[this.cursorIndex] == null)) {
                this.cursorIndex = ((byte)(this.cursorIndex - 1));
              }
            }
          }
          else if (this.currentScreen == 20)
          {
            if (isInside(pX, pY, 183, 53, 15, 11))
            {
              this.cursorIndex = ((byte)(this.cursorIndex - 1));
              if (this.cursorIndex < 0) {
                this.cursorIndex = 0;
              }
            }
            else if (isInside(pX, pY, 183, 65, 15, 11))
            {
              this.cursorIndex = ((byte)(this.cursorIndex + 1));
              // Scrolling is bounded by the 40 entries of chatHistory and by the first null entry.
              if ((this.cursorIndex > 39) || (this.chatHistory[this.cursorIndex] == null)) {
                this.cursorIndex = ((byte)(this.cursorIndex - 1));
              }
            }
          }
          // Reply: prefill the text box with the sender part of the line
          if ((isInside(pX, pY, 145, 227, 40, 23)) && (this.currentScreen == 20) && (this.canReply))
          {
            try
            {
              MainProg.textInputBox.inputMode = 250;
              colonIndex = 0;
              for (int index = 0; index < this.chatHistory[this.cursorIndex].length; index++) {
                if ((this.chatHistory[this.cursorIndex][index] == ':') || (this.chatHistory[this.cursorIndex][index] == '\u5bf9'))
                {
                  colonIndex = index;
                  break;
                }
              }
              char[] prefix = new char[colonIndex + 1];
              for (int index = 0; index < colonIndex; index++) {
                prefix[index] = this.chatHistory[this.cursorIndex][index];
              }
              prefix[colonIndex] = ':';
              ((TextBox)MainProg.textInputBox).setString(new String(prefix));
              this.textInputRequested = true;
            }
            catch (Exception localException3) {}
          }
          if (isInside(pX, pY, 188, 243, 20, 20)) {
            setMode(5);
          }
        }
        return;
      }
      // Confirmation before discarding a card
      if ((this.currentScreen == 11) && (this.confirmDiscard))
      {
        if (isConfirmHit(pX, pY))
        {
          removeItem(this.itemIndex);
          this.confirmDiscard = false;
          // confirmingDiscard always mirrors confirmDiscard.
          this.hud.confirmingDiscard = this.confirmDiscard;
          return;
        }
        if (isCancelHit(pX, pY))
        {
          this.itemIndex = 0;
          this.confirmDiscard = false;
          this.hud.confirmingDiscard = this.confirmDiscard;
          return;
        }
        return;
      }
      handleScrollClick(5, pX, pY);
      byte entry = (byte)(this.slotPage * 6 + this.cursorIndex);
      if (entry >= this.activeCards.length) {
        return;
      }
      // The type is bits 13 to 15 of field 0. The mask keeps it in 0 to 7 even when the short is
      // negative, so 0xA000 gives 5.
      int cardType = this.activeCards[entry][0] >> 13 & 0x7;
      if (isConfirmHit(pX, pY))
      {
        if (this.currentScreen == 9)
        {
          this.animTimer = 5;
          applyAction(entry, 0);
        }
        if (this.currentScreen == 10)
        {
          // Field 0 must be positive, so bit 15 is clear and the type decoded above is 0 to 3. In
          // battle only type 3 gets past the next check.
          if ((entry >= 30) || (this.activeCards[entry][0] <= 0)) {
            return;
          }
          if (this.inBattle)
          {
            if (cardType < 3)
            {
              this.banner = 9;
              return;
            }
            setMode(8);
            this.cursorIndex = 1;
            this.battleMenuOpen = false;
            this.chosenEntry = entry;
            this.cursor = this.selectedUnit;
            this.itemUsePending = true;
            endTurn(findSlotIndex(this.selectedUnit));
          }
          else
          {
            applyAction(entry, cardType);
          }
        }
        if ((this.currentScreen == 11) && (!this.confirmDiscard))
        {
          this.confirmDiscard = true;
          this.hud.confirmingDiscard = this.confirmDiscard;
          this.itemIndex = entry;
          return;
        }
        if (this.currentScreen == 12)
        {
          // Apply the selected enhancement to the selected card
          if ((this.inlayTarget != null) && (this.gemToInlay != null))
          {
            if ((this.inlayTarget[0] >> 13 & 0x7) == 1) {
              // The grade is the low four bits of gemToInlay[0]. grade % 4 picks a group of three
              // itemData bytes starting at 113, and the target kind picks one byte in that group.
              // Grade 6 reads 119, 120 or 121, and grade 15 reaches 124, the last of the 125
              // bytes. The byte is shifted left by 4 so it lands above the low four bits.
              this.inlayTarget[10] = ((short)(this.inlayTarget[10] + (this.itemData[(113 + (this.gemToInlay[0] & 0xF) % 4 * 3)] << 4)));
            }
            if (((this.inlayTarget[0] >> 13 & 0x7) == 2) && ((this.inlayTarget[0] >> 10 & 0x7) == 1)) {
              this.inlayTarget[10] = ((short)(this.inlayTarget[10] + (this.itemData[(113 + (this.gemToInlay[0] & 0xF) % 4 * 3 + 1)] << 4)));
            }
            if (((this.inlayTarget[0] >> 13 & 0x7) == 2) && ((this.inlayTarget[0] >> 10 & 0x7) > 1)) {
              this.inlayTarget[10] = ((short)(this.inlayTarget[10] + (this.itemData[(113 + (this.gemToInlay[0] & 0xF) % 4 * 3 + 2)] << 4)));
            }
            // The low bits grow by grade / 4 + 1, so grade 6 adds 2.
            this.inlayTarget[10] = ((short)(this.inlayTarget[10] + ((this.gemToInlay[0] & 0xF) / 4 + 1)));
            this.inlayTarget = null;
            this.gemToInlay = null;
            // Each use takes one from the enhancement card's count in field 10, and the card is
            // removed when that count reaches zero.
            if (--this.activeCards[this.extra2][10] <= 0) {
              removeItem(this.extra2);
            }
            return;
          }
          // A card can be the target only when its type is below 3, bit 0x80 of field 10 is set
          // and the low seven bits of field 10 are still zero.
          if ((cardType < 3) && ((this.activeCards[entry][10] & 0x80) == 128) && ((this.activeCards[entry][10] & 0x7F) == 0)) {
            this.inlayTarget = this.activeCards[entry];
          }
          // Type 5 entries are picked as the enhancement. extra2 keeps their index for the count
          // decrement.
          if (cardType == 5)
          {
            this.gemToInlay = this.activeCards[entry];
            this.extra2 = entry;
          }
        }
      }
      if (isCancelHit(pX, pY))
      {
        // Cancel backs out one step at a time: first the discard prompt, then the enhancement
        // picks, then the screen itself.
        if ((this.currentScreen == 11) && (this.confirmDiscard))
        {
          this.confirmDiscard = false;
          this.hud.confirmingDiscard = this.confirmDiscard;
          return;
        }
        if ((this.inlayTarget != null) || (this.gemToInlay != null))
        {
          this.inlayTarget = null;
          this.gemToInlay = null;
          return;
        }
        if (!this.inBattle)
        {
          setMode(5);
        }
        else
        {
          setMode(8);
          this.cursorIndex = 1;
          this.battleMenuOpen = true;
        }
        this.dirtyBlocks = 15;
        // packStatusBits runs before command -6 is sent with dirtyBlocks 15.
        packStatusBits();
        sendPacket((short)-6);
        if (this.stallOpen)
        {
          sendPacket((short)51);
          this.actors[0][5] = ((short)(this.actors[0][5] | 0x4000));
        }
      }
      return;
    }
    // Shop screens
    handleScrollClick(this.currentItems.length / 6 + 1, pX, pY);
    byte entry = (byte)(this.slotPage * 6 + this.cursorIndex);
    if ((isConfirmHit(pX, pY)) && (entry < this.currentItems.length) && (this.currentItems[entry][0] != 0))
    {
      if (this.currentScreen == 7)
      {
        // On screen 7 field 9 is the price, and counters[1] must cover it; otherwise banner 4 is
        // set.
        if (this.currentItems[entry][9] <= this.counters[1])
        {
          this.animTimer = 5;
          addItem(this.currentItems[entry], this.currentItemNames[entry], true);
        }
        else
        {
          this.banner = 4;
        }
      }
      if ((this.currentScreen == 21) && (this.currentItems[entry][11] > 0))
      {
        // The price is split over two shorts
        if ((this.currentItems[entry][12] << 16) + (this.currentItems[entry][13] & 0xFFFF) <= this.counters[1])
        {
          this.animTimer = 5;
          if (addItem(this.currentItems[entry], this.currentItemNames[entry], true))
          {
            // Only a successful addItem counts the sale in field 14 and lowers the stock in field
            // 11.
            this.currentItems[entry][14] += 1;
            this.currentItems[entry][11] -= 1;
          }
        }
        else
        {
          this.banner = 4;
        }
      }
    }
    if (isCancelHit(pX, pY))
    {
      if (this.currentScreen == 21)
      {
        sendPacket((short)54);
        this.banner = 5;
        // Once tradePending is set, every later tap returns early.
        this.tradePending = true;
        setMode(5);
        return;
      }
      this.currentItems = null;
      this.currentItemNames = null;
      this.dirtyBlocks = 15;
      sendPacket((short)-6);
      setMode(5);
    }
  }

    /**
     * Draws the game and routes pointer input; currentScreen selects the layout that every hit test
     * uses.
     */
    private void handleScrollClick(int pageCount, int x, int y) {
        // Scrolling is ignored while both gemToInlay and inlayTarget exist.
        if (gemToInlay != null && inlayTarget != null) {
            return;
        }
        if (pageCount < 0) {
            pageCount = 0;
        }
        int idx;
        for (idx = 0; idx < 6; ++idx) {
            // Six 22-px buttons sit at a 27-px pitch starting at x 45, between y 78 and 100.
            // Button 5 covers x 180-202.
            if (x < 13 + idx * 27 + 32 || x > 13 + idx * 27 + 32 + 22 || y < 78 || y > 100) continue;
            cursorIndex = (byte)idx;
            return;
        }
        // The arrows are reached only when no button was hit. Up stops at 0, while down wraps to 0
        // at pageCount, so with pageCount 0 the frame stays at 0.
        if (GameCanvas.isInside(x, y, 187, 52, 15, 11)) {
            cursorIndex = 0;
            --slotPage;
            if (slotPage < 0) {
                slotPage = 0;
            }
            return;
        }
        if (GameCanvas.isInside(x, y, 187, 63, 15, 11)) {
            cursorIndex = 0;
            ++slotPage;
            if (slotPage >= pageCount) {
                slotPage = 0;
            }
            return;
        }
    }

    private boolean selectListItem(int offset, int x, int y) {
        int xOffset = 0;
        int yOffset = 0;
        int width = 118;
        int count = 0;
        byte idx = -1;
        // cursorIndex is cleared before the hit test, so a miss still leaves it at 0.
        cursorIndex = 0;
        if (this.currentScreen == 1) {
            yOffset = 50;
            xOffset = 56;
            width = 128;
            count = this.menuLabels.length;
        }
        if (this.currentScreen == 2) {
            yOffset = 50;
            xOffset = 56;
            width = 128;
            count = this.textTables[this.currentPage].length;
        }
        if (this.currentScreen == 13) {
            yOffset = 70;
            xOffset = 61;
            width = 118;
            count = this.textTables[2].length;
        }
        if (this.currentScreen == 15) {
            yOffset = 25;
            xOffset = 60;
            width = 120;
            count = this.textTables[16].length;
        }
        // This is checked last, so a non-null visibleActors overrides the layout picked for any screen
        // above.
        if (this.visibleActors != null) {
            yOffset = 70;
            xOffset = 61;
            width = 128;
            count = this.textTables[14].length;
        }
        // At most six rows are hit-tested, even when the table holds more entries.
        if (count > 6) {
            count = 6;
        }
        byte i = 0;
        while (i < count) {
            // Rows are 30 px tall, and the block is raised 13 px per row. For example, screen 1
            // with four labels puts row 0 at y 86 and row 1 at y 116.
            if (GameCanvas.isInside(x, y, xOffset, 94 - count * 13 + i * 30 + yOffset - 6, width, 30)) {
                idx = i;
                break;
            }
            ++i;
        }
        // The step count uses the column held before the cursor starts moving.
        byte startCol = this.listTop;
        int step = 0;
        // With no row hit, idx is -1, so this loop runs startCol - 1 times. With startCol 0 or 1
        // it does not run at all.
        while (step < idx + startCol) {
            moveListCursor(-2, offset + this.listTop);
            ++step;
        }
        // The result reports only whether a row was hit; the cursor moves above can happen either
        // way.
        if (idx > -1) {
            return true;
        }
        return false;
    }

    private static boolean isInside(int x, int y, int left, int top, int width, int height) {
        // Strict comparisons exclude the edge pixels, so a press exactly on left or top misses.
        if (x > left && x < left + width && y > top && y < top + height) {
            return true;
        }
        return false;
    }

    private void drawStatValues(Graphics g) {
        int yOffset = 0;
        if (this.currentScreen == 12) {
            yOffset = 28;
        }
        // Indices 4 and 5 have no case and draw nothing. statValues needs at least nine entries.
        for (int i = 0; i < 9; ++i) {
            switch (i) {
                case 0: 
                case 1: 
                case 2: 
                case 3: {
                    // An empty count draws a bar in place of the icon and number. Rows are 20 px
                    // apart from y 135, plus 28 on screen 12.
                    if (this.statValues[i] == 0) {
                        GameCanvas.drawEmptyValueBar(g, 77, 88 + i * 20 + yOffset + 50, 43);
                        break;
                    }
                    g.setClip(77, 85 + i * 20 + yOffset + 50, 7, 12);
                    // The image is offset so that image column 77 always lands in the 7-px clip:
                    // 77 - 0 here and 162 - 85 in the right column. Anchor 20 is TOP | LEFT.
                    g.drawImage(this.hud.digitImage, 0, 85 + i * 20 + yOffset + 50, Graphics.TOP | Graphics.LEFT);
                    this.hud.drawNumber(g, this.statValues[i], 117, 85 + i * 20 + yOffset + 50, 1, 1);
                    break;
                }
                case 6: {
                    if (this.statValues[6] == 0) {
                        GameCanvas.drawEmptyValueBar(g, 162, 128 + yOffset + 50, 43);
                        break;
                    }
                    g.setClip(162, 125 + yOffset + 50, 7, 12);
                    g.drawImage(this.hud.digitImage, 85, 125 + yOffset + 50, Graphics.TOP | Graphics.LEFT);
                    this.hud.drawNumber(g, this.statValues[6], 207, 125 + yOffset + 50, 1, 1);
                    break;
                }
                case 7: {
                    if (this.statValues[7] == 0) {
                        GameCanvas.drawEmptyValueBar(g, 162, 88 + yOffset + 50, 43);
                        break;
                    }
                    g.setClip(162, 85 + yOffset + 50, 7, 12);
                    g.drawImage(this.hud.digitImage, 85, 85 + yOffset + 50, Graphics.TOP | Graphics.LEFT);
                    this.hud.drawNumber(g, this.statValues[7], 207, 85 + yOffset + 50, 1, 1);
                    break;
                }
                case 8: {
                    if (this.statValues[8] == 0) {
                        GameCanvas.drawEmptyValueBar(g, 162, 108 + yOffset + 50, 43);
                        break;
                    }
                    g.setClip(162, 105 + yOffset + 50, 7, 12);
                    g.drawImage(this.hud.digitImage, 85, 105 + yOffset + 50, Graphics.TOP | Graphics.LEFT);
                    this.hud.drawNumber(g, this.statValues[8], 207, 105 + yOffset + 50, 1, 1);
                }
            }
        }
    }

    // Converts a rotation angle and flip flags into a sprite transform index.
    private static int toTransform(int angle, int flags) {
        int idx = Sprite.TRANS_NONE;
        // Any flags value or angle not listed leaves the index at 0. Each flags case maps the four
        // right angles to four different indices.
        switch (flags) {
            case 0: {
                if (angle == 0) {
                    idx = Sprite.TRANS_NONE;
                }
                if (angle == 90) {
                    idx = Sprite.TRANS_ROT270;
                }
                if (angle == 180) {
                    idx = Sprite.TRANS_ROT180;
                }
                if (angle != 270) break;
                idx = Sprite.TRANS_ROT90;
                break;
            }
            case 8192: {
                if (angle == 0) {
                    idx = Sprite.TRANS_MIRROR;
                }
                if (angle == 90) {
                    idx = Sprite.TRANS_MIRROR_ROT90;
                }
                if (angle == 180) {
                    idx = Sprite.TRANS_MIRROR_ROT180;
                }
                if (angle != 270) break;
                idx = Sprite.TRANS_MIRROR_ROT270;
                break;
            }
            case 16384: {
                if (angle == 0) {
                    idx = Sprite.TRANS_MIRROR_ROT180;
                }
                if (angle == 90) {
                    idx = Sprite.TRANS_MIRROR_ROT270;
                }
                if (angle == 180) {
                    idx = Sprite.TRANS_MIRROR;
                }
                if (angle != 270) break;
                idx = Sprite.TRANS_MIRROR_ROT90;
                break;
            }
            case 24576: {
                if (angle == 0) {
                    idx = Sprite.TRANS_ROT180;
                }
                if (angle == 90) {
                    idx = Sprite.TRANS_ROT90;
                }
                if (angle == 180) {
                    idx = Sprite.TRANS_NONE;
                }
                if (angle != 270) break;
                idx = Sprite.TRANS_ROT270;
            }
        }
        return idx;
    }

    private boolean isConfirmHit(int x, int y) {
        int cx = 171;
        int cy = 266;
        // Conditions are tested in order, so the screen checks win over emoteGridOpen, then
        // pages/choosingTarget, then quitPromptOpen. isCancelHit uses the same order, so both buttons
        // move together.
        if (this.currentScreen == 15) {
            cx = 131;
            cy = 170;
        } else if (this.currentScreen == -4 || this.currentScreen == 41 || this.currentScreen == 42) {
            cx = 166;
            cy = 290;
        } else if (this.currentScreen == 12) {
            cx = 152;
            cy = 268;
        } else if (this.currentScreen == 18 || this.currentScreen == 19) {
            cx = 152;
            cy = 253;
        } else if (this.currentScreen == 45 || this.currentScreen == 7 || this.currentScreen == 21 || this.currentScreen == 9 || this.currentScreen == 10 || this.currentScreen == 11 || this.currentScreen == 40) {
            // Screen 11 with confirmDiscard shares the position used by quitPromptOpen.
            if (this.currentScreen == 11 && this.confirmDiscard) {
                cx = 146;
                cy = 98;
            } else {
                cx = 139;
                cy = 238;
            }
        } else if (this.currentScreen == 5 && this.dialog == null && this.nearExit) {
            cx = 121;
            cy = 80;
        } else if (this.emoteGridOpen) {
            cx = 142;
            cy = 217;
        } else if (this.pages != null || this.choosingTarget) {
            cx = 186;
            cy = 290;
        } else if (this.quitPromptOpen) {
            cx = 146;
            cy = 98;
        }
        // Inclusive bounds give a 51 by 27 px box. The default box spans x 171-221 and y 266-292.
        if (x >= cx && x <= cx + 50 && y >= cy && y <= cy + 26) {
            return true;
        }
        return false;
    }

    private boolean isCancelHit(int x, int y) {
        int cx = 25;
        int cy = 266;
        if (this.currentScreen == 15) {
            cx = 65;
            cy = 170;
        } else if (this.currentScreen == -4 || this.currentScreen == 41 || this.currentScreen == 42) {
            cx = 30;
            cy = 290;
        } else if (this.currentScreen == 12) {
            cx = 42;
            cy = 268;
        } else if (this.currentScreen == 18 || this.currentScreen == 19) {
            cx = 42;
            cy = 253;
        } else if (this.currentScreen == 45 || this.currentScreen == 7 || this.currentScreen == 21 || this.currentScreen == 9 || this.currentScreen == 10 || this.currentScreen == 11 || this.currentScreen == 40) {
            if (this.currentScreen == 11 && this.confirmDiscard) {
                cx = 42;
                cy = 98;
            } else {
                cx = 42;
                cy = 238;
            }
        } else if (this.currentScreen == 5 && this.dialog == null && this.nearExit) {
            cx = 69;
            cy = 80;
        } else if (this.emoteGridOpen) {
            cx = 60;
            cy = 217;
        } else if (this.pages != null || this.choosingTarget) {
            cx = 10;
            cy = 290;
        } else if (this.quitPromptOpen) {
            cx = 42;
            cy = 98;
        }
        if (x >= cx && x <= cx + 50 && y >= cy && y <= cy + 26) {
            return true;
        }
        return false;
    }

    private int findSlotAt(int x, int y) {
        byte i = 0;
        // Only the first ten positions are tested, in index order, and the first match wins. The
        // box is 20 by 32 with its bottom at the slot's y and its left 11 px left of its x. Slots
        // in state -2 are skipped, and a hit also stores the index in cursor.
        while (i < 10) {
            if (GameCanvas.isInside(x, y, this.positions[i][0] - 11, this.positions[i][1] - 32, 20, 32) && this.slotStates[i] != -2) {
                this.cursor = i;
                return this.cursor;
            }
            ++i;
        }
        return -1;
    }

    private static void drawEmptyValueBar(Graphics g, int x, int y, int width) {
        g.setColor(0);
        g.fillRect(x, y, width, 3);
        g.setColor(255, 222, 99);
        // The highlight is inset one pixel at each end: width 43 from x 77 draws from x 78 to 118.
        g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
    }

    private void nudgeArrows(int screen, int keyCode) {
        // Layout 0 responds to up/down and layout 42 to left/right. While actionPending, -1 and -2 apply
        // under any layout, and keys matching neither test leave the offsets unchanged.
        if (screen == 0 && (keyCode == -1 || keyCode == KEY_NUM2) || screen == 42 && (keyCode == -3 || keyCode == KEY_NUM4) || keyCode == -1 && this.actionPending) {
            this.hud.leftArrowOffset = -5;
            this.hud.rightArrowOffset = 0;
        }
        if (screen == 0 && (keyCode == -2 || keyCode == KEY_NUM8) || screen == 42 && (keyCode == -4 || keyCode == KEY_NUM6) || keyCode == -2 && this.actionPending) {
            this.hud.leftArrowOffset = 0;
            this.hud.rightArrowOffset = 5;
        }
    }

    public final void pointerDragged(int x, int y) {
        int part1 = 0;
        int part2 = 0;
        int count = 0;
        if (this.currentScreen == 1 || this.currentScreen == 2 || this.currentScreen == 13 || this.currentScreen == 15 || this.visibleActors != null) {
            if (this.currentScreen == 1) {
                part2 = 50;
                part1 = 76;
                count = this.menuLabels.length;
            }
            if (this.currentScreen == 2) {
                part2 = 50;
                part1 = 76;
                count = this.textTables[this.currentPage].length;
            }
            if (this.currentScreen == 13) {
                part2 = 70;
                part1 = 81;
                count = this.textTables[2].length;
            }
            if (this.currentScreen == 15) {
                part2 = 25;
                part1 = 80;
                count = this.textTables[16].length;
            }
            if (this.visibleActors != null) {
                part2 = 70;
                part1 = 81;
                count = this.textTables[14].length;
            }
            if (count > 6) {
                count = 6;
            }
            byte i = 0;
            while (i < count) {
                // These are the same 30-px rows as in selectListItem, but from y 90, 130 px wide
                // and starting 10 px left of part1. For example, screen 13 with two rows puts row
                // 0 at x 71, y 128.
                if (GameCanvas.isInside(x, y, part1 - 10, 90 - count * 13 + i * 30 + part2 - 6, 130, 30)) {
                    this.cursorIndex = i;
                    break;
                }
                ++i;
            }
        }
        if (this.currentScreen == 5 && this.emoteGridOpen) {
            if (x >= 75 && x <= 187 && y >= 125 && y <= 209 || this.isConfirmHit(x, y)) {
                if (y >= 345) {
                    this.cursorRow = 0;
                    this.cursorIndex = 0;
                } else {
                    // 28-pixel grid cells starting at (75, 125)
                    this.cursorRow = (byte)((y - 125) / 28);
                    this.cursorIndex = (byte)((x - 75) / 28);
                }
            }
            // Clamps to 4 columns and 3 rows. x 187 gives (187 - 75) / 28 = 4, clamped to 3; y 209
            // gives 3, clamped to 2.
            if (this.cursorIndex > 3) {
                this.cursorIndex = 3;
            }
            if (this.cursorRow > 2) {
                this.cursorRow = 2;
            }
            // Always returns here, so the submenu handling below never runs on screen 5 while
            // emoteGridOpen is set.
            return;
        }
        if (this.inSubMenu && this.currentScreen == 5) {
            if (this.awaitingSelect) {
                byte i = 0;
                // There are submenuSizes[buttonFocus - 1] + 1 rows of 21 px from y 105, so buttonFocus
                // must be at least 1.
                while (i < this.submenuSizes[this.buttonFocus - 1] + 1) {
                    if (GameCanvas.isInside(x, y, 130, 105 + i * 21, 65, 21)) {
                        this.cursorIndex = i;
                        return;
                    }
                    ++i;
                }
                return;
            }
            if (GameCanvas.isInside(x, y, 29, 105, 182, 110)) {
                // Two columns of three buttons at a 38-px pitch: the left column gives 0-2 and the
                // right column 3-5.
                byte i = 0;
                while (i < 3) {
                    if (GameCanvas.isInside(x, y, 29, 105 + i * 38 + 4, 78, 25)) {
                        this.cursorIndex = i;
                    } else if (GameCanvas.isInside(x, y, 133, 105 + i * 38 + 4, 78, 25)) {
                        this.cursorIndex = (byte)(i + 3);
                    }
                    ++i;
                }
            }
        }
    }

    private int toTileY(int screenY) {
        final int TILE_SIZE = 16;
        // Java division truncates toward zero, so sums from -15 to -1 give tile 0, not -1.
        return (screenY + this.cameraPos[1]) / TILE_SIZE;
    }

    private int toTileX(int screenX) {
        final int TILE_SIZE = 16;
        return (screenX + this.cameraPos[0]) / TILE_SIZE;
    }

    private void confirmSelection() {
        final int DAY_MODE = 1;
        byte entryIndex = 0;
        int actorIndex = 0;
        if (this.mapObjects != null) {
            entryIndex = 0;
            while (entryIndex < this.mapObjects.length) {
                // Map object coordinates are shifted by 4 (times 16) and compared with actor 0's
                // position. Both axes must be within 24. The last matching object becomes
                // selectedEntry.
                if (Math.abs((this.mapObjects[entryIndex][1] << 4) - this.actors[0][1]) < 25 && Math.abs((this.mapObjects[entryIndex][2] << 4) - this.actors[0][2]) < 25) {
                    actorIndex = 1;
                    this.selectedEntry = entryIndex;
                }
                ++entryIndex;
            }
        }
        // Entry 3 closes the submenu without touching buttonFocus.
        if (this.cursorIndex == 3) {
            this.buildVisibleList();
            this.inSubMenu = false;
            this.hud.flashCounter = -1;
            this.cursorIndex = 0;
            return;
        }
        // Entry 1 opens its submenu only when an object is in range; otherwise spawnRange is set
        // instead. buttonFocus is stored one higher, so buttonFocus - 1 in handleMenuAction gives
        // back the chosen entry.
        if (this.cursorIndex == DAY_MODE && actorIndex != 0 || this.cursorIndex != DAY_MODE) {
            this.buttonFocus = this.cursorIndex + 1;
            this.cursorIndex = 0;
            this.awaitingSelect = true;
        } else {
            this.spawnRange = DAY_MODE;
        }
        this.cursorIndex = 0;
        this.hud.flashCounter = -1;
    }

    private void handleMenuAction() {
        switch (this.buttonFocus - 1) {
            case 0: {
                if (this.stallOpen || this.hunting) break;
                if (this.cursorIndex == 0) {
                    this.setMode(10);
                }
                if (this.cursorIndex == 1) {
                    this.setMode(11);
                }
                if (this.cursorIndex == 2) {
                    this.setMode(12);
                }
                if (this.cursorIndex == 3) {
                    if (this.spawnRange != 0 || this.attributes[2] <= 10) break;
                    this.setMode(40);
                }
                if (this.cursorIndex != 4) break;
                // This return skips the reset at the end, leaving inSubMenu, awaitingSelect
                // and the cursor as they are.
                if (this.huntLocked) return;
                if (this.monsterTypeStats != null) {
                    this.hunting = true;
                    this.sendPacket((short)55);
                    // Sets bit 0x2000 in actor 0's field 5 and keeps the other bits.
                    this.actors[0][5] = (short)(this.actors[0][5] | 0x2000);
                    break;
                }
                this.banner = 13;
                break;
            }
            case 1: {
                if (this.cursorIndex == 0 && this.teamRole == -1) {
                    this.dataStream = this.parseScript(this.mapObjects[this.selectedEntry]);
                    if (this.dataStream != null) {
                        this.openScriptDialog();
                    }
                }
                if (this.cursorIndex == 1) {
                    // The low three bits pick the table: values 0-2 load tables 1-3, and anything
                    // else sets banner 10.
                    if ((this.mapObjects[this.selectedEntry][0] & 7) < 3) {
                        this.loadItems((short)((this.mapObjects[this.selectedEntry][0] & 7) + 1));
                        this.setMode(7);
                    } else {
                        this.banner = 10;
                    }
                }
                if (this.cursorIndex == 2) {
                    if ((this.mapObjects[this.selectedEntry][0] & 7) < 3) {
                        this.setMode(9);
                    } else {
                        this.banner = 10;
                    }
                }
                if (this.cursorIndex != 4) break;
                // Here the low four bits are compared, not three.
                if ((this.mapObjects[this.selectedEntry][0] & 0xF) == 6) {
                    this.awaitingSkillList = true;
                    this.sendPacket((short)210);
                    break;
                }
                this.banner = 10;
                break;
            }
            case 2: {
                // Entries 0, 2, 3 and 4 set actionPending. The early return below keeps it set
                // rather than clearing it at the end.
                if (this.cursorIndex < 5 && this.cursorIndex != 1) {
                    this.actionPending = true;
                    this.menuIndex = this.cursorIndex;
                }
                if (this.cursorIndex == 0) {
                    this.setMode(6);
                }
                if (this.cursorIndex == 1) {
                    this.setMode(45);
                }
                if (this.cursorIndex == 2) {
                    this.setMode(44);
                }
                if (this.cursorIndex == 3) {
                    this.setMode(23);
                }
                if (this.cursorIndex == 4) {
                    this.setMode(13);
                }
                if (this.cursorIndex == 5) {
                    this.setMode(18);
                }
                this.cursorIndex = 0;
                this.inSubMenu = false;
                this.awaitingSelect = false;
                this.hud.flashCounter = -1;
                return;
            }
            case 3: {
                if (this.cursorIndex == 5) {
                    this.sendPacket((short)106);
                }
                if (this.cursorIndex == 4) {
                    int i = 0;
                    // The name goes into the first free slot of the first ten. When all ten are
                    // taken, nothing is stored and the mode is unchanged.
                    while (i < 10) {
                        if (this.textTables[2][i] == null) {
                            this.textTables[2][i] = this.selectedName;
                            this.sendPacket((short)-10);
                            break;
                        }
                        ++i;
                    }
                }
                if (this.cursorIndex == 2 && !this.autoPlay && this.hasSpawns) {
                    this.sendPacket((short)20);
                }
                if (this.cursorIndex == 1) {
                    this.sendPacket((short)50);
                    this.tradePending = true;
                }
                if (this.cursorIndex != 0) break;
                MainProg.textInputBox.inputMode = 2;
                this.cursorRow = 0;
                this.cursorIndex = 0;
                this.emoteGridOpen = true;
                break;
            }
            case 4: {
                if (this.cursorIndex == 0) {
                    MainProg.textInputBox.inputMode = 255;
                }
                if (this.cursorIndex == 1) {
                    MainProg.textInputBox.inputMode = 253;
                }
                if (this.cursorIndex == 3) {
                    MainProg.textInputBox.inputMode = 250;
                }
                if (this.cursorIndex == 4) {
                    MainProg.textInputBox.inputMode = 251;
                }
                if (this.cursorIndex == 5) {
                    MainProg.textInputBox.inputMode = 252;
                }
                // Entry 2 returns before emoteGridOpen is set. It opens mode 13 only when the list has a
                // first entry.
                if (this.cursorIndex == 2) {
                    if (this.textTables[2][0] != null) {
                        this.setMode(13);
                    }
                    this.hud.flashCounter = -1;
                    this.cursorIndex = 0;
                    return;
                }
                if (this.cursorIndex == 6) {
                    MainProg.textInputBox.inputMode = 249;
                }
                this.emoteGridOpen = true;
                this.cursorIndex = 0;
                this.cursorRow = 0;
                break;
            }
            case 5: {
                if (this.cursorIndex == 0) {
                    this.setMode(15);
                }
                if (this.cursorIndex == 1) {
                    this.quitPromptOpen = true;
                }
                if (this.cursorIndex != 2) break;
                MainProg.textInputBox.inputMode = 217;
                ((TextBox)MainProg.textInputBox).setString("对方手机号");
                this.textInputRequested = true;
                break;
            }
            case 6: {
                if (this.cursorIndex == 1) {
                    int i = this.currentPage;
                    // Shifts the entries after currentPage down by one and clears slot 9.
                    // textTables[2] needs at least ten entries.
                    while (i < 9) {
                        this.textTables[2][i] = this.textTables[2][i + 1];
                        ++i;
                    }
                    this.textTables[2][9] = null;
                    this.sendPacket((short)-10);
                }
                if (this.cursorIndex != 0) break;
                MainProg.textInputBox.inputMode = 3;
                this.selectedName = this.textTables[2][this.currentPage];
                this.cursorRow = 0;
                this.cursorIndex = 0;
                this.emoteGridOpen = true;
            }
        }
        this.inSubMenu = false;
        this.awaitingSelect = false;
        this.actionPending = false;
        this.cursorIndex = 0;
        this.hud.flashCounter = -1;
    }

    private void animateMenuOpen(Graphics g, int targetX, int targetY, int targetW, int targetH, int startX, int startY, int startW, int startH, int steps) {
        int scaleX1 = 0;
        int scaleY1 = 0;
        int scaleW1 = 0;
        int scaleH1 = 0;
        if (startX < targetX) {
            // Per-step deltas are kept times 100 to hold fractions. From x 0 to 50 in 10 steps
            // gives 500, so step 3 draws at 3 * 500 / 100 = 15. steps must be non-zero.
            scaleX1 = (targetX - startX) * 100 / steps;
        }
        if (startX >= targetX) {
            scaleX1 = -(startX - targetX) * 100 / steps;
        }
        if (startY < targetY) {
            scaleY1 = (targetY - startY) * 100 / steps;
        }
        if (startY >= targetY) {
            scaleY1 = -(startY - targetY) * 100 / steps;
        }
        scaleW1 = (targetW - startW) * 100 / steps;
        scaleH1 = (targetH - startH) * 100 / steps;
        g.setColor(0xFF0000);
        if (this.animStep < steps) {
            g.drawRect(startX + this.animStep * scaleX1 / 100, startY + this.animStep * scaleY1 / 100, startW + scaleW1 * this.animStep / 100, startH + scaleH1 * this.animStep / 100);
            ++this.animStep;
        } else {
            // Finishing the animation opens the submenu.
            this.inSubMenu = true;
            this.drawing = false;
            this.animStep = 0;
        }
    }

    private void enterGame() {
        this.bonus = this.cursorIndex;
        this.sendPacket((short)-55);
        MainProg.loginForm = null;
        // The chosen name must be read before textTables is replaced, since the new table is empty
        // apart from slot 4.
        char[] tmpName = this.textTables[0][this.cursorIndex];
        this.textTables = new char[18][][];
        // Slot 4 gets 100 entries, with the kept name first.
        this.textTables[4] = new char[100][];
        this.textTables[4][0] = tmpName;
        this.menuLabels = null;
        this.setMode(-1);
        this.activityIcons = null;
        this.swapImageSet(3);
    }

    private void openCreateCharacter() {
        this.nextScreen = 42;
        this.menuLabels = this.loadTextTable("sm0", 4, 6, 24);
        this.switching = true;
    }

    private void deleteSelectedCharacter() {
        // bonus records the index before it is decremented.
        this.bonus = (byte)this.selectedIndex;
        this.sendPacket((short)-4);
        this.textTables[0][this.selectedIndex] = null;
        --this.selectedIndex;
        --this.cursorIndex;
        // When the first entry was removed, the cursor goes back to 0 instead of -1.
        if (this.selectedIndex < 0) {
            this.cursorIndex = 0;
        }
        this.slotAction = 0;
    }

    private static void drawStatLabel(Graphics g, int statIdx, int slot) {
        final int BASE_X = 122;
        int baseY = 221;
        // A full-screen clip keeps a clip left by earlier drawing from cutting the label.
        g.setClip(0, 0, 240, 320);
        // 26316 is 0x0066CC.
        g.setColor(26316);
        if (slot == 0) {
            baseY = 221;
        } else if (slot == 1) {
            baseY = 114;
        }
        // A statIdx outside 0-6 draws nothing.
        switch (statIdx) {
            case 0: {
                g.drawString("物攻", BASE_X, baseY, 0);
                break;
            }
            case 1: {
                g.drawString("物防", BASE_X, baseY, 0);
                break;
            }
            case 2: {
                g.drawString("魔功", BASE_X, baseY, 0);
                break;
            }
            case 3: {
                g.drawString("魔防", BASE_X, baseY, 0);
                break;
            }
            case 4: {
                g.drawString("增血", BASE_X, baseY, 0);
                break;
            }
            case 5: {
                g.drawString("增魔", BASE_X, baseY, 0);
                break;
            }
            case 6: {
                g.drawString("敏捷", BASE_X, baseY, 0);
            }
        }
    }

    public static void updateScreen(GameCanvas canvas) {
        canvas.refresh();
    }
}
