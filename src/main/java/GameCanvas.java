import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {
    public boolean active;
    public static int counter = 0;
    public static int sharedCounter = 0;
    public boolean visible;
    public boolean paused;
    public boolean dirty;
    public short stateCode;
    private int lastKey = -1;
    private boolean keyHeld = false;
    private byte keyRepeat = 0;
    private byte keyDelay = 0;
    public boolean exitRequested;
    private int holdTicks;
    private int pendingKey = -1;
    private int keyTimer = 0;
    public boolean loaded = false;
    private boolean redrawAll;
    private byte[][] attrGrid;
    private boolean dialogOpen = false;
    private boolean menuOpen = false;
    private byte menuIndex = 0;
    private boolean confirmOpen = false;
    private boolean confirmResult = false;
    private byte confirmIndex = 0;
    private byte pageIndex = 0;
    public short[][] vertsBuffer = new short[12][2];
    public short[] slotX = {82, 166, 62, 186, 92, 156, 62, 186, 82, 166, 83, 165};
    public short[] itemIds = {138, 138, 147, 147, 163, 163, 176, 176, 187, 187, 163, 163};
    public char[][][] textPages;
    public byte textPageIndex;
    public char[][] stringTable = new char[100][];
    public boolean textReady;
    public byte lineIndex;
    public char[][] titleLines = new char[2][];
    public GameScreenRenderer hud;
    public byte[] counts = new byte[7];
    public int frameCount;
    public boolean isFirstFrame = true;
    public byte heroClass;
    public int[] ammo;
    public PathFinder pathFinder = new PathFinder(64, 64, this);
    public short[] pathBuffer;
    public int pathLength;
    private int targetIndex = -1;
    private int scrollX = 0;
    private int scrollY = 0;
    public boolean inBattle;
    public byte[] itemData = new byte[125];
    public boolean battleOver;
    public short[] enemyIds;
    public short[] enemyHp;
    public byte enemyCount;
    public char[] messageText;
    public byte difficulty;
    public byte stance;
    public int cameraX;
    public int cameraY;
    public int score;
    public boolean canInteract;
    public int gateHp;
    public int lastTime;
    public boolean dead;
    public int delayTimer = 0;
    public int endTime;
    public boolean bossAlive;
    public byte alertLevel = 0;
    public boolean detailsOpen;
    public boolean isSaving;
    public short animTimer;
    public byte defense;
    public byte actingUnit;
    public Image[] images;
    public short moveDelay;
    public byte activeUnit;
    public int lootCount = 0;
    public byte selectedItem = -1;
    public char[][][] dialogText;
    public int delayTimer2 = 0;
    public byte fontSize = 5;
    public short mask;
    public Image backBuffer;
    public boolean canTalk;
    public boolean hasKey;
    public int scrollOffset;
    public char[] selectedName;
    public boolean battleStarted;
    public boolean[] tileLoaded = new boolean[127];
    public short[] slotStates = new short[10];
    public short[][] cardStats;
    public boolean autoPlay;
    public byte cooldown;
    public short experience;
    public byte selectedTarget = -1;
    public boolean transitionEnabled;
    public boolean dirtyFlag;
    public byte itemIndex;
    public int autoSaveTimer = 0;
    public boolean immortal;
    public boolean horseFollow;
    public boolean useCustomVs;
    public byte mode;
    public byte pending;
    public byte maxHp;
    public short[] eventTable = new short[5];
    public int overworldId;
    public boolean isFirstLoad = true;
    public boolean canRunAway = false;
    private byte headerPhase = 0;
    public byte extra;
    public byte bestTime;
    public short[] targetQueue;
    public byte colorIndex;
    public boolean active2;
    public boolean isDead;
    public boolean inEncounter;
    public int focusX;
    public boolean hasItem;
    public boolean isLoaded;
    public char[] coordText;
    public byte lastCardType = -1;
    public byte[] hitTimer = new byte[4];
    public char[][] rankNames;
    public boolean flag = false;
    public boolean nightMode;
    public boolean showPopHint = true;
    public boolean isFirstBattle;
    public char[] selectedName2;
    public byte[] mirrorData = null;
    public short bufferSize = 4096;
    public int screenHeight = 240;
    public int screenWidth = 320;
    private static int tileCols;
    private static int tileRows;
    public int anchorX1;
    public int anchorY1;
    public int anchorX2;
    public int anchorY2;
    public int viewWidth;
    public int viewHeight;
    public int mapX;
    public int mapY;
    public byte[] flagBits;
    public byte[] flagBytes;
    public byte[] unitStates;
    public int[] hiScores = new int[2];
    public boolean lastPressedUp;
    public Image[] tileImages = new Image[127];
    public byte[][][][] animFrames = new byte[6][][][];
    public MIDlet midlet;
    public Random random = new Random();
    public boolean soundEnabled = true;
    public ServerLink serverLink = new ServerLink();
    public byte lastAction = 0;
    public short tickSkipValue = 0;
    public byte messageIndex = 0;
    public char[][] messageLines = new char[15][];
    public short[] messageTimes = new short[15];
    public Thread loopThread;
    public Entity currentEntity;
    public Image backgroundImage;
    public char[][] menuLabels;
    public char[][][] eventData;
    public char[][][] dialogPages;
    public char[][][][] mapFiles;
    public char[][] equipPrefixes = new char[40][];
    public char[][] chestPrefixes = new char[40][];
    public byte[][] unitA = new byte[40][4];
    public byte[][] unitB = new byte[40][4];
    public byte chainDepth = -1;
    public String statusText;
    public short stageCode;
    public byte equippedSword;
    public byte equippedShield;
    public byte equippedArmor;
    public byte equippedRing;
    public byte equippedCloak;
    public byte attackBonus;
    public byte defenseBonus;
    public byte tileShape;
    public byte tileTag;
    public byte[] saveData = new byte[120];
    public short[][][] badgeGrid = new short[10][12][2];
    public byte moveStep;
    public byte[] attrib = new byte[5];
    public int buttonFocus;
    public byte skillId;
    public short[] cardModes = new short[17];
    public int[] counters = new int[3];
    public byte[] heroStats = new byte[7];
    public short[][] equipSlots = new short[6][11];
    public short[][] mapTable = new short[30][14];
    public byte enemyTier;
    public short[][] cellGrid1;
    public char[][] hintLines2;
    public byte[] packedTable = new byte[256];
    public short[][] actors = new short[100][6];
    public byte[][] actorFlags = new byte[100][3];
    public short[][] eventGrid = new short[30][10];
    public short[][] cellGrid2;
    public char[][] inputFields;
    public char[][] questionPool = new char[30][];
    public int visitedCellsCount = 0;
    public int elapsedTicks;
    public byte[][] hitScore;
    public byte[][] buttonRects;
    public char[][] monsterNames;
    public char[][][] propertyTexts;
    public short[][] dialogData;
    public byte menuDepth;
    public boolean showUpgradeButton;
    public boolean inSubMenu;
    public boolean waitingConfirm;
    public short[][] doorTable = new short[20][8];
    public byte[][] doorFlags = new byte[20][2];
    public short[] rewardItems;
    public byte itemCount;
    public int[] frameDelays;
    public int frameDelay;
    public byte animOver = 0;
    public byte skillLevel;
    public byte skillCost;
    public DataInputStream dataStream;
    public int leaveTimer = 0;
    public short[][] mapGrid;
    public char[][] propertyNames;
    public short finalDamage;
    public byte skillType;
    public char[][] propertyValues;
    public boolean[] soundFlags = new boolean[3];
    public boolean buyShop = false;
    public byte hue;
    public short dropCount;
    public boolean canAttack;
    public short bgmVolume;
    public short sfxVolume;
    public boolean ignoreStatusCheck;
    public char[][] pauseMessage;
    public char[][] dialogTexts;
    public byte heroRank;
    public byte turnPhase;
    public int warZoneX;
    public int warZoneHeight;
    public int popupStartY;
    public boolean autoDirty;
    public byte[] levelThresholds = new byte[10];
    public short viewLimit = 240;
    public Image[] spriteImages = new Image[63];
    public Image[][] imageCache = new Image[3][241];
    public byte[][] imageOffsetX = new byte[3][241];
    public byte[][] imageOffsetY = new byte[3][241];
    public byte[] waveX = new byte[64];
    public byte[] waveY = new byte[64];
    public byte[] paletteR = new byte[64];
    public byte[] paletteG = new byte[64];
    public byte[][] animData = new byte[36][];
    public short[] animX = new short[36];
    public short[] animY = new short[36];
    public byte[][] effectData = new byte[10][];
    public short[] effectX = new short[10];
    public short[] effectY = new short[10];
    public short[] effectDx = new short[10];
    public short[] effectDy = new short[10];
    public byte[] effectFrame = new byte[10];
    public byte[] effectType = new byte[10];
    public short[] effectTimer = new short[10];
    public boolean[] effectActive = new boolean[10];
    public byte[] animVisible = new byte[36];
    public byte[] animDirection = new byte[36];
    public short[] animTimers = new short[36];
    public short waterAnimTick = 0;
    public short reliveMapX;
    public short reliveMapY;
    public short poisonDot;
    public short floorHp;

    /**
     * Everything below runs in one try block whose catch is empty. The first exception ends
     * construction silently, and every later step is skipped: the loop thread is never started,
     * and midlet, hud, ammo and attrGrid stay null.
     */
    public GameCanvas(MIDlet parent) {
        try {
            // The path is absolute, so any class's getResourceAsStream finds it. A missing file
            // returns null, and the first read then throws into the outer catch.
            InputStream in = imageCache.getClass().getResourceAsStream("/wp.dat");
            // Reads 128 bytes as interleaved pairs, R then G for each of the 64 entries. If the
            // file ends early, read() returns -1, which is stored as (byte) -1.
            for (byte i = 0; i < 64; i++) {
                paletteR[i] = (byte) in.read();
                paletteG[i] = (byte) in.read();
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
            
            loadWallImages();

            // Column 0 starts at -1 rather than Java's default 0, so a row never written can be
            // told apart from one holding 0.
            for (byte i = 0; i < doorTable.length; i++)
                doorTable[i][0] = -1;

            // Column 0 starts at -100 rather than 0 for every actor row, so an actor row that was
            // never filled is distinguishable from one set to 0.
            for (int i = 0; i < actors.length; i++)
                actors[i][0] = -100;

            serverLink.manager = this;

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
            tileCols = (screenWidth + 16 - 1) / 16 + 1;
            // With the 320x240 defaults this gives (320+15)/16+1 = 21 columns and (240+15)/16+1 =
            // 16 rows. Both fields are static, so the last canvas constructed sets them for every
            // instance.
            tileRows = (screenHeight + 16 - 1) / 16 + 1;

            for (byte i = 0; i < 10; i++) {
                slotStates[i] = -2;
            }

            soundFlags[1] = true;

            // 同步声音状态到ServerLink
            ServerLink.sessionFlag = soundFlags[1];

            // The thread starts before midlet, tileImages 120..126, the map and hud are set.
            // updateScreen can therefore run while those are still null or unloaded.
            loopThread.start();
            this.midlet = parent;

            // Loads /120.png through /126.png. Index 126 is the last slot of the 127-entry array.
            for (int i = 120; i < 127; i++) {
                tileImages[i] = Image.createImage("/" + i + ".png");
            }
            
            // 加载地图
            loadMap(12, 12);

            hud = new GameScreenRenderer();

            counts[0] = 5;
            counts[1] = 5;
            counts[2] = 6;
            counts[3] = 6;
            counts[4] = 7;
            counts[5] = 3;
            counts[6] = 2;

            ammo = new int[9];
            for (int i = 0; i < ammo.length; i++) ammo[i] = 0;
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
    private void packHeroStatus() {
        // s stays 0 when equipSlots[1][0] is 0.
        short s = 0;
        if (equipSlots[1][0] != 0) {
            // Bits 10-12 minus one go to bits 4 and up, and the low 4 bits are kept. Subtraction
            // binds tighter than the shift. For example, 0x0C05 gives ((3 - 1) << 4) + 5 = 37.
            s = (short) (((equipSlots[1][0] >> 10 & 7) - 1 << 4) + (equipSlots[1][0] & 0xf));
        }
        // Keeps only bit 7 of heroStats[5] and replaces the rest with the high byte of s.
        heroStats[5] = (byte) (heroStats[5] & 0x80 | s >> 8);
        // The byte cast keeps the low 8 bits of s. Values 128..255 become negative bytes.
        heroStats[6] = (byte) ((s & 0xff) << 8 >> 8);
        // heroStats[6] is sign-extended when promoted to int. Only values 0..127 leave the upper
        // byte equal to heroStats[5].
        actors[0][5] = (short) (heroStats[5] << 8 | heroStats[6]);
        // heroRank is ORed in from bit 11 upward, on top of the bits already packed.
        actors[0][5] |= heroRank << 11;
        int i = 0;
        if (heroStats[1] > 0) {
            // Groups heroStats[1] in steps of 8, starting at 1. For example, 20 gives 20/8+1 = 3.
            // Zero or negative values leave i at 0.
            i = heroStats[1] / 8 + 1;
        }
        // i is ORed in from bit 9 upward. For example, 3 adds 0x600.
        actors[0][5] |= i << 9;
    }

}
