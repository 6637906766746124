import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the client game state; handleResponse decodes server packets into these fields.
 */
public final class GameCanvas extends Canvas {
    public boolean running;
    public static int currentScreen2 = 0;
    public static int counter = 0;
    public boolean awaitingLogin;
    public boolean connecting;
    public boolean dirty;
    public boolean gameOver = false;
    private boolean busy;
    public byte mode;
    public char[][] actorNames = new char[100][];
    public boolean active;
    public boolean enabled;
    public char[] mapName;
    public byte spawnRange;
    public int tradeValue;
    public int gold = 0;
    public int cardCursor;
    public boolean fadeOut;
    public boolean overlayShown;
    public byte pageIndex;
    public Image[] images;
    public int battleId = 0;
    public char[][][] dialogBlocks;
    public int loadProgress = 0;
    public boolean hasSpawns;
    public char[] tradeTitle;
    public boolean exitOnDone;
    public short[] slotStates = new short[10];
    public short[][] unitStats;
    public boolean soundEnabled;
    public short turnCount;
    public byte selectedUnit = -1;
    public boolean battleEnded;
    public boolean turnFinished;
    public byte classIndex;
    public byte enemyTier;
    public short[] dropQueue;
    public boolean battleJoined;
    public boolean tradePending;
    public char[] inviterName;
    public byte alertLevel = -1;
    public byte[] colors = new byte[4];
    public boolean inBattle = false;
    public boolean worldLoaded;
    public boolean dialogOpen;
    public char[] inviteMessage;
    public byte[] collisionMask = null;
    public byte[] mapData;
    public byte[] auxBytesA;
    public byte[] auxBytesB;
    public Image[] tileImages = new Image[127];
    public Random random = new Random();
    public boolean firstRun = true;
    public byte cooldown = 0;
    public char[][] menuLabels;
    public char[][][] dataTable;
    public char[][][] dialog;
    /**
     * Chat keeps up to 40 lines, with four colour bytes per line in chatColors.
     */
    public char[][] chatMessages = new char[40][];
    public byte[][] chatColors = new byte[40][4];
    public byte chatIndex = -1;
    public String lastChat;
    public byte cursorRow;
    public byte selectedEntry;
    public byte phase;
    public byte cursorColumn;
    public byte nextScreen;
    public short[][][] cellData = new short[10][12][2];
    public byte[] equipSlots = new byte[5];
    public int sessionId;
    public short[] stats = new short[17];
    public int[] counters = new int[3];
    public byte[] flags = new byte[7];
    public short[][] activeCards = new short[30][14];
    public byte cardCount;
    public short[][] savedCards;
    public char[][] savedCardNames;
    /**
     * Slot 0 is the player. Slots 1 to 99 hold other actors, with -100 in field 0 marking a free
     * slot. Fields 1 and 2 hold received coordinates times 16.
     */
    public short[][] actors = new short[100][6];
    public byte[][] entryFlags = new byte[100][3];
    public short[][] buyItems;
    public char[][] buyNames;
    public int extra;
    public byte[][] mapObjects;
    public byte[][] npcData;
    public char[][] monsterNames;
    public char[][][] monsterTexts;
    public short[][] monsterStats;
    public byte mapObjectIndex;
    public boolean canTalk;
    /**
     * Field 0 holds a monster index or -1. Field 5 holds a random value below spawnRange.
     */
    public short[][] spawnSlots = new short[20][8];
    public int endTime;
    public short[][] tradeCards;
    public char[][] tradeCardNames;
    public char[][] npcNames;
    public boolean[] chatFilters = new boolean[3];
    public byte currentScreen;
    public byte playerFaction;
    public byte playerRank;
    public int currentExp;
    public int expToNext;
    public int reputation;
    public Image[][] imageCache = new Image[3][241];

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
                            pageIndex = 0;
                            actorNames[0] = new char[stream.readByte()];
                            readChars(stream, actorNames[0]);
                            stream.read(equipSlots);
                            stream.read(entryFlags[0]);
                            loadData(stream);
                            // The record key is "head" plus colors[0], e.g. "head2". Command 25 is
                            // sent only when that record is missing; otherwise the stored record
                            // is reused and 24 is sent directly.
                            if (readRecord(new StringBuffer().append("head").append(colors[0]).toString(), false) == null) {
                                encodeCommand((short) 25);
                                break;
                            }
                            cursorColumn = -1;
                            cursorRow = -1;
                            encodeCommand((short) 24);
                            loadProgress = 12;
                            break;
                        }
                    case -11:
                        gold = stream.readInt();
                        playerFaction = stream.readByte();
                        playerRank = stream.readByte();
                        currentExp = stream.readInt();
                        expToNext = stream.readInt();
                        reputation = stream.readInt();
                        stats[5] = stream.readShort();
                        // OR only adds bits, so bits set by an earlier faction stay set. Faction 3
                        // adds 0x1800.
                        actors[0][5] |= playerFaction << 11;
                        break;
                    case -8:
                        nextScreen = 5;
                        fadeOut = true;
                        exitOnDone = true;
                        ServerLink.disablePolling();
                        dialogBlocks = readCharPages(stream.readByte(), stream, null);
                        break;
                    case -4:
                        // Removing an entry shifts later ones down. With selectedEntry 0, entries
                        // 1 and 2 move to 0 and 1 and entry 2 is cleared. This needs the
                        // three-entry arrays created by packet -3.
                        if (stream.readByte() > 0) {
                            for (byte entry = selectedEntry; entry < 2; entry++) {
                                dataTable[0][entry] = dataTable[0][entry + 1];
                                dropQueue[entry] = dropQueue[entry + 1];
                            }
                            dataTable[0][2] = null;
                        }
                        nextScreen = 41;
                        dialogBlocks = readCharPages(stream.readByte(), stream, null);
                        break;
                    case -3:
                        {
                            if (stream.readByte() != 0) {
                                break;
                            }
                            // dataTable[0] and dropQueue hold three entries, so a count above 3
                            // throws and ends processing.
                            byte count = stream.readByte();
                            dataTable = new char[1][3][];
                            dropQueue = new short[3];
                            for (int index = 0; index < count; index++) {
                                dataTable[0][index] = readCharArray(stream, 4);
                                stream.readByte();
                                dropQueue[index] = stream.readShort();
                            }
                            menuLabels = loadTextTable("sm0", 4, 4, 8);
                            nextScreen = 41;
                            fadeOut = true;
                            break;
                        }
                    case -2:
                        if (stream.readByte() == 0) {
                            dataTable[0][selectedEntry] = null;
                        }
                        dialogBlocks = readCharPages(stream.readByte(), stream, null);
                        menuLabels = loadTextTable("sm0", 4, 4, 8);
                        setMode(41);
                        break;
                    case -1:
                        {
                            connecting = false;
                            awaitingLogin = false;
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
                                sessionId = stream.readInt();
                                if (stream.readByte() == 1) {
                                    // Server list: group labels, server labels and their addresses
                                    byte groupCount = stream.readByte();
                                    dialog = new char[groupCount][][];
                                    dataTable = new char[groupCount][][];
                                    menuLabels = new char[groupCount][4];
                                    for (int group = 0; group < groupCount; group++) {
                                        for (int column = 0; column < 4; column++) {
                                            menuLabels[group][column] = stream.readChar();
                                        }
                                        byte serverCount = stream.readByte();
                                        dataTable[group] = new char[serverCount][6];
                                        dialog[group] = new char[serverCount][];
                                        for (int server = 0; server < serverCount; server++) {
                                            for (int column = 0; column < 6; column++) {
                                                dataTable[group][server][column] = stream.readChar();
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
                                    gameOver = false;
                                }
                                break;
                            }
                            stream.readInt();
                            stream.readByte();
                            dialogBlocks = readCharPages(stream.readByte(), stream, null);
                            setMode(0);
                            MainProg.display.setCurrent(MainProg.gameManager);
                            gameOver = false;
                            break;
                        }
                    case 17:
                        {
                            short added = (short) stream.readByte();
                            short removed = (short) stream.readByte();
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
                                        actors[slot][0] = (short) stream.readByte();
                                        dataTable[4][slot] = readCharArray(stream, 4);
                                        actorNames[slot] = new char[stream.readByte()];
                                        readChars(stream, actorNames[slot]);
                                        actors[slot][5] = stream.readShort();
                                        for (int axis = 1; axis < 3; axis++) {
                                            // Received coordinates are scaled by 16, so 5 becomes
                                            // 80.
                                            actors[slot][axis] = (short) (stream.readByte() << 4);
                                        }
                                        stream.read(entryFlags[slot]);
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
                                            dataTable[4][shift] = dataTable[4][shift + 1];
                                            actorNames[shift] = actorNames[shift + 1];
                                            entryFlags[shift] = entryFlags[shift + 1];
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
                                        actors[index][1] = (short) (x << 4);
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
                                        dataTable[4][slot] = name;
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
                            clearScene();
                            // Only tile images 0 to 119 are released here.
                            for (int i = 0; i < 120; i++) {
                                tileImages[i] = null;
                            }
                            // On the first map, while mapObjects is still null, the start position
                            // comes from flags[3] and flags[4].
                            byte startX = flags[3];
                            byte startY = flags[4];
                            if (mapObjects != null) {
                                startX = stream.readByte();
                                startY = stream.readByte();
                                // Actor names are cleared from slot 1 upward; the actor table is
                                // rebuilt further down.
                                for (byte slot = 1; slot < actors.length; slot++) {
                                    dataTable[4][slot] = null;
                                }
                                actors = null;
                            } else {
                                // This consumes the same two bytes as the start position in the
                                // other branch, so both paths leave the stream at the font length.
                                stream.readShort();
                            }
                            mapData = null;
                            auxBytesB = null;
                            monsterTexts = null;
                            releaseImages(3);
                            monsterNames = null;
                            monsterStats = null;
                            npcData = null;
                            npcNames = null;
                            auxBytesA = null;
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
                            worldLoaded = true;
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
                                // mapObjects non-null, so the next map packet reads its start
                                // position from the packet.
                                mapObjects = new byte[1][5];
                                mapObjectIndex = 0;
                            } else {
                                mapObjects = new byte[objectCount][5];
                                for (int i = 0; i < objectCount; i++) {
                                    for (int field = 0; field < 5; field++) {
                                        mapObjects[i][field] = stream.readByte();
                                    }
                                }
                            }
                            byte monsterCount = stream.readByte();
                            loadProgress = 70;
                            if (monsterCount > 0) {
                                monsterStats = new short[monsterCount][24];
                                // All 20 spawn slots are reset to -1 first; slots not covered by
                                // the monsters' shares keep -1.
                                for (byte slot = 0; slot < spawnSlots.length; slot++) {
                                    spawnSlots[slot][0] = -1;
                                }
                                int filled = 0;
                                monsterTexts = new char[monsterCount][5][];
                                monsterNames = new char[monsterCount][];
                                for (byte monster = 0; monster < monsterCount; monster++) {
                                    for (byte stat = 0; stat < 24; stat++) {
                                        monsterStats[monster][stat] = stream.readShort();
                                    }
                                    monsterNames[monster] = new char[stream.readByte()];
                                    for (byte c = 0; c < monsterNames[monster].length; c++) {
                                        monsterNames[monster][c] = stream.readChar();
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
                                    int end = Math.min(filled + 20 * (monsterStats[monster][3] & 0x7f) / 100, spawnSlots.length);
                                    for (int slot = filled; slot < end; slot++) {
                                        spawnSlots[slot][0] = (short) monster;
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
                                npcData = new byte[npcCount][];
                                for (byte npc = 0; npc < npcData.length; npc++) {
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
                                        npcData[npc] = new byte[4 + stream.readShort()];
                                    } else {
                                        npcData[npc] = new byte[4];
                                    }
                                    for (byte field = 0; field < 4; field++) {
                                        npcData[npc][field] = header[field];
                                    }
                                    if (header[3] != 0) {
                                        stream.read(npcData[npc], 4, npcData[npc].length - 4);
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
                            // monsterStats was set to null above, so it is non-null here only if
                            // this packet sent monsters.
                            if (monsterStats != null) {
                                for (int i = 0; i < 20; i++) {
                                    // If monsters were sent but spawnRange is 0, the modulo throws
                                    // ArithmeticException and the rest of the response is dropped.
                                    // A range of 8 gives values 0 to 7. Math.abs keeps the result
                                    // non-negative when the range is negative.
                                    spawnSlots[i][5] = (short) Math.abs(random.nextInt() % spawnRange);
                                }
                            }
                            System.gc();
                            mapData = loadLevel(stream);
                            auxBytesB = collisionMask;
                            System.gc();
                            loadProgress = 93;
                            loadTileImages();
                            // ServerLink.init() runs only once, on the first map that loads.
                            if (firstRun) {
                                ServerLink.init();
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
                            startMap();
                            loadProgress = 100;
                            nextScreen = 5;
                            fadeOut = true;
                            dataTable[12] = loadTextTable("msg1", 14, 6, 0);
                            dialogOpen = false;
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
                            clearScene();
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
                            cursorColumn = -1;
                            cursorRow = -1;
                            System.gc();
                            encodeCommand((short) 24);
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
                            tradeTitle = new char[titleLength];
                            readChars(stream, tradeTitle);
                            tradeValue = stream.readInt();
                            cardCount = stream.readByte();
                            // A trade with no cards is dropped together with its title.
                            if (cardCount <= 0) {
                                tradeTitle = null;
                                tradePending = false;
                                break;
                            }
                            // Rows are 15 wide but only 14 values are read, so field 14 stays 0.
                            tradeCards = new short[cardCount][15];
                            tradeCardNames = new char[cardCount][];
                            savedCards = new short[30][14];
                            savedCardNames = new char[30][];
                            // Keeps a copy of the own cards so a cancelled trade can restore them
                            for (int i = 0; i < 30 && dataTable[1][i] != null; i++) {
                                for (int field = 0; field < 14; field++) {
                                    savedCards[i][field] = activeCards[i][field];
                                }
                                savedCardNames[i] = new char[dataTable[1][i].length];
                                for (int c = 0; c < dataTable[1][i].length; c++) {
                                    savedCardNames[i][c] = dataTable[1][i][c];
                                }
                            }
                            setMode(21);
                            tradePending = false;
                            for (int i = 0; i < cardCount; i++) {
                                readShorts(stream, tradeCards[i], 14);
                                // Bits 13 to 15 of field 0 give the card type; 0x6000 gives 3.
                                // Field 10 is zeroed for types 3 and up.
                                if ((tradeCards[i][0] >> 13 & 7) >= 3) {
                                    tradeCards[i][10] = 0;
                                }
                                tradeCardNames[i] = new char[stream.readByte()];
                                readChars(stream, tradeCardNames[i]);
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
                                if (savedCardNames[slot] != null) {
                                    // Names are copied into the existing arrays in place, so each
                                    // saved name must have the same length as the current one.
                                    for (byte c = 0; c < dataTable[1][slot].length; c++) {
                                        dataTable[1][slot][c] = savedCardNames[slot][c];
                                    }
                                }
                            }
                        }
                        phase = 0;
                        savedCards = null;
                        savedCardNames = null;
                        counters[1] = stream.readInt();
                        cardCursor = 0;
                        tradePending = false;
                        cooldown = 15;
                        encodeCommand((short) -6);
                        setMode(5);
                        break;
                    case 53:
                        {
                            byte count = stream.readByte();
                            for (int entry = 0; entry < count; entry++) {
                                int cardId = stream.readInt();
                                int slot = 0;
                                while (slot < 30) {
                                    // Field 0 is a short compared against an int id, so only ids
                                    // that fit in a short can match.
                                    if (cardId != activeCards[slot][0]) {
                                        slot++;
                                        continue;
                                    }
                                    int newValue = stream.readInt();
                                    if ((cardId >> 13 & 7) >= 3) {
                                        // The change between field 11 and the new value is taken
                                        // off field 10. With 5, 3 and 1 this leaves 5 − (3 − 1) =
                                        // 3. The card is removed once field 10 reaches 0.
                                        activeCards[slot][10] = (short) (activeCards[slot][10] - (activeCards[slot][11] - newValue));
                                        if (activeCards[slot][10] == 0) {
                                            removeCard(slot);
                                        }
                                    } else if (newValue == 0) {
                                        removeCard(slot);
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
                            cardCursor = 0;
                            refreshInventory();
                            break;
                        }
                    case 55:
                    case 216:
                        if (stream.readByte() == 1) {
                            refreshInventory();
                        }
                        break;
                    case 56:
                    case 200:
                        loadCards(stream);
                        refreshInventory();
                        break;
                    case 80:
                        endTime = stream.readInt();
                        extra = stream.readInt();
                        break;
                    case 128:
                        inviterName = new char[stream.readByte()];
                        for (byte c = 0; c < inviterName.length; c++) {
                            inviterName[c] = stream.readChar();
                        }
                        // A fixed suffix is appended to the inviter's name.
                        inviteMessage = new String(new StringBuffer().append(new String(inviterName))
                                .append("\u9080\u8bf7\u60a8\u7ec4\u961f").toString()).toCharArray();
                        break;
                    case 129:
                        alertLevel = stream.readByte();
                        if (currentScreen == 8) {
                            startBattle();
                        }
                        break;
                    case 131:
                        // Coordinates are masked to 6 bits, giving 0 to 63, which scale to 0 to
                        // 1008.
                        actors[0][1] = (short) ((stream.readByte() & 0x3f) << 4);
                        actors[0][2] = (short) ((stream.readByte() & 0x3f) << 4);
                        break;
                    case 132:
                        alertLevel = -1;
                        break;
                    case 196:
                        busy = true;
                        if (inviteMessage != null) {
                            encodeCommand((short) 130);
                            inviteMessage = null;
                        }
                        battleId = stream.readInt();
                        dialog = null;
                        if (stream.readByte() == 0) {
                            if (battleJoined) {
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
                                cellData = new short[10][14][2];
                            }
                            battleJoined = true;
                            MainProg.display.setCurrent(MainProg.gameManager);
                            gameOver = false;
                        }
                        enemyTier = stream.readByte();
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
                        // classIndex follows selectedUnit only when the battle screen is being
                        // entered.
                        if (currentScreen != 8) {
                            nextScreen = 8;
                            fadeOut = true;
                            dialogOpen = false;
                            canTalk = false;
                            classIndex = selectedUnit;
                        }
                        battleEnded = true;
                        phase = 0;
                        // unitStats is allocated once here, before packet 197 fills it.
                        if (unitStats == null) {
                            initUnitStats();
                        }
                        encodeCommand((short) 75);
                        busy = false;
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
                            turnCount++;
                            phase = 0;
                            loadProgress = 0;
                            int slot;
                            // The first slot whose field 9 is not -1 is played. When none is
                            // found, the turn is marked finished.
                            for (slot = 0; slot < 10; slot++) {
                                if (unitStats[slot][9] != -1) {
                                    playCard(slot);
                                    break;
                                }
                            }
                            if (slot >= 10) {
                                turnFinished = true;
                            }
                            break;
                        }
                    case 199:
                        {
                            byte result = stream.readByte();
                            byte status = stream.readByte();
                            if (result == 1) {
                                if (status != 0) {
                                    decayStat();
                                }
                                if (currentScreen == 8) {
                                    startBattle();
                                }
                                break;
                            }
                            // Score and cards are read only on status 0 while alertLevel is set;
                            // packet 132 resets it to -1.
                            if (status == 0 && alertLevel >= 0) {
                                addScore(stream.readInt(), stream.readInt(), stream.readInt());
                                loadCards(stream);
                            }
                            if (currentScreen == 8) {
                                startBattle();
                            }
                            break;
                        }
                    case 210:
                        {
                            byte count;
                            if ((count = stream.readByte()) <= 0) {
                                break;
                            }
                            buyItems = new short[count][9];
                            buyNames = new char[count][];
                            for (byte item = 0; item < count; item++) {
                                for (byte field = 0; field < buyItems[item].length; field++) {
                                    buyItems[item][field] = stream.readShort();
                                }
                                buyNames[item] = new char[stream.readByte()];
                                for (byte c = 0; c < buyNames[item].length; c++) {
                                    buyNames[item][c] = stream.readChar();
                                }
                            }
                            setMode(19);
                            running = false;
                            break;
                        }
                    case 253:
                        dialog = readCharPages(stream.readByte(), stream, null);
                        pageIndex = 0;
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
                            if (!chatFilters[1] && (chatColors[chatIndex][0] & 0xff) == 255 && (chatColors[chatIndex][1] & 0xff) == 255
                                    && (chatColors[chatIndex][2] & 0xff) == 255) {
                                chatIndex--;
                                return;
                            }
                            // Only colour indexes 0 to 17 are kept; anything else becomes 0.
                            if (chatColors[chatIndex][3] < 0 || chatColors[chatIndex][3] >= 18) {
                                chatColors[chatIndex][3] = 0;
                            }
                            chatMessages[chatIndex] = new char[length];
                            for (int i = 0; i < length; i++) {
                                chatMessages[chatIndex][i] = stream.readChar();
                            }
                            // lastChat always holds the first stored message.
                            lastChat = new String(chatMessages[0]);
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
}
