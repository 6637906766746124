import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public boolean ready;
    public static int sharedState = 0;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    private boolean busy;
    private byte[][] rawTables;
    public Hud hud;
    public int[] statValues;
    public boolean suspended;
    public byte[] itemData = new byte[125];
    public byte lastResult;
    public byte nextPartySize;
    public int commandCount;
    public int commandIndex;
    public boolean loading;
    public boolean menuVisible;
    public int totalGained;
    public boolean keyLocked;
    public boolean transitioning;
    public boolean dialogActive;
    public short receivedValue;
    public char[] pendingNote;
    public short[] slotStates = new short[10];
    public short[][] battleData;
    public byte turnIndex = -1;
    public boolean battleStarted;
    public byte selection;
    public byte partySize;
    public short[] turnBuffer;
    public boolean waiting;
    public byte sessionState = -1;
    public byte[] remoteCode = new byte[4];
    public char[][] rankText;
    public char[] pendingMessage;
    public Random random = new Random();
    public byte refreshFrames = 0;
    public short nextPosition = 0;
    public byte currentCell = 0;
    public char[][] notes = new char[15][];
    public short[] noteIds = new short[15];
    public char[][][] texts;
    public char[][][] currentScript;
    public char[][][][] scripts;
    public byte receivedLevel;
    public byte scriptLine;
    public byte battleMenu;
    public byte battleResult;
    public byte retryCount;
    public short[] playerStats = new short[17];
    public int[] resources = new int[3];
    public byte[] progress = new byte[7];
    public short[][] items = new short[30][14];
    /**
     * 256 bytes at four 2-bit states each hold 1024 positions.
     */
    public byte[] flagBits = new byte[256];
    public short[][] characters = new short[100][6];
    public int upperBound;
    public byte[][] partyData;
    public short[][] enemyData;
    public byte levelProgress;
    public boolean escaped;
    public boolean scriptPending;
    public int lowerBound;
    public DataInputStream commandStream;
    public short[][] rewardStats;
    public char[][] rewardNames;
    public short currentPosition;
    public byte scriptIndex;
    public byte screen;
    public byte titleId;
    public short mirrorWidth = 240;
    public Image[] weaponImages = new Image[63];
    public Image[][] partImages = new Image[3][241];
    public byte[][] partWidths = new byte[3][241];
    public byte[][] partHeights = new byte[3][241];
    public byte[] weaponWidths = new byte[64];
    public byte[] weaponHeights = new byte[64];
    public byte[] weaponAnchorX = new byte[64];
    public byte[] weaponAnchorY = new byte[64];
    public short anchor1X;
    public short anchor1Y;
    public short anchor2X;
    public short anchor2Y;

    // Draws a figure built from image parts and primitive shapes; mirrored around mirrorWidth when unflipped is false.
    private void drawShape(Graphics graphics, ImageRenderer renderer, byte[] data, int offset, int x, int y, boolean unflipped, int flags) {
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
                                graphics.drawImage(partImages[palette][type], px, py, 0);
                            } else {
                                renderer.drawImage(partImages[palette][type], px, py, 0, toTransform(rotation, (attr & 0x30) << 9));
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
        short width = (short) weaponWidths[index];
        short height = (short) weaponHeights[index];
        short anchorX = (short) weaponAnchorX[index];
        short anchorY = (short) weaponAnchorY[index];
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
    private void loadPartImages(String imageName, String tableName, byte[] imageData, byte[] tableData, boolean fromJar, int palette) throws IOException {
        Object placeholder = null;
        try {
            Image image;
            InputStream stream;
            if (imageData != null) {
                image = Image.createImage(imageData, 0, imageData.length);
                stream = new ByteArrayInputStream(tableData);
            } else if (fromJar) {
                int position = 0;
                InputStream resourceAsStream;
                int high;
                int length;
                // The image resource starts with its length as a big-endian 16-bit value
                byte[] buffer = new byte[length = (high = (resourceAsStream = ((Object) this).getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(imageName).toString())).read()) << 8
                        | resourceAsStream.read() & 0xff];
                for (int n = 0; n < length; n++) {
                    buffer[n] = (byte) resourceAsStream.read();
                }
                image = Image.createImage(buffer, 0, length);
                resourceAsStream.close();
                stream = ((Object) image).getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(tableName).append(".ct").toString());
            } else {
                byte[] buffer;
                // A missing image resource leaves this palette unchanged.
                if ((buffer = readResource(imageName, true)) == null) {
                    return;
                }
                image = Image.createImage(buffer, 0, buffer.length);
                stream = new ByteArrayInputStream(readResource(tableName, true));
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
                    partImages[palette][id] = Image.createImage(image, srcX, srcY, width, height, 0);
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

    private void startBattle() {
        // The battle starts only on screen 5 with nothing loading, waiting or busy, and only
        // outside a script unless a command stream is open.
        if (!loading && !dialogActive && !transitioning && (currentScript == null || commandStream != null) && screen == 5 && !waiting && !busy) {
            if (pendingMessage != null) {
                postEvent((short) 130);
                pendingMessage = null;
            }
            battleMenu = 0;
            selection = 0;
            battleResult = 0;
            battleMenu = 0;
            escaped = false;
            turnBuffer = new short[15];
            // Session state 0 reports event 196 after resetting the menu state but before the
            // battle is marked started.
            if (sessionState == 0) {
                postEvent((short) 196);
                return;
            }
            battleStarted = true;
            // Party slots start at 5, so with 10 slot states a party holds at most 5.
            for (byte slot = 5; slot < 5 + partySize; slot++) {
                slotStates[slot] = 2;
            }
            slotStates[0] = characters[0][5];
            turnIndex = 0;
            // Battle data is loaded once and kept across battles.
            if (battleData == null) {
                loadBattleData();
            }
            postEvent(8);
            return;
        }
    }

    private void processCommands(DataInputStream stream) {
        try {
            // The local counter starts from the saved field so an interrupted run can resume.
            for (int commandIndex = this.commandIndex; commandIndex < commandCount; commandIndex++) {
                byte command;
                switch (command = stream.readByte()) {
                    case 0:
                        {
                            short position = stream.readShort();
                            byte state = stream.readByte();
                            // Each byte of flagBits packs four 2-bit states
                            byte cell;
                            // Position p lives in byte p >> 2 at bits 2 * (p & 3). For example, p
                            // = 6 is byte 1, bits 4-5. state must be 0..3 or it spills into the
                            // neighbouring positions' bits.
                            byte updated = (byte) ((cell = flagBits[position >> 2 & 0x3fff]) & ~(3 << ((position & 3) << 1))
                                    | state << ((position & 3) << 1));
                            flagBits[position >> 2 & 0x3fff] = updated;
                            // State 1 files pendingNote under this position in the first empty
                            // slot and consumes it. With no empty slot the note stays pending.
                            if (state == 1) {
                                for (int i = 0; i < notes.length; i++) {
                                    if (notes[i] == null && pendingNote != null) {
                                        noteIds[i] = position;
                                        notes[i] = pendingNote;
                                        pendingNote = null;
                                        postEvent((short) 81);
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
                                            notes[j] = notes[j + 1];
                                        }
                                        notes[notes.length - 1] = null;
                                        postEvent((short) 81);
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
                            if (items[29][0] != 0 && (command == 74 || command == 75)) {
                                // Last item slot taken: skip the rest of this command
                                stream.skip(4L);
                                battleResult = 6;
                                rewardStats = null;
                                rewardNames = null;
                                break;
                            }
                            short itemId = stream.readShort();
                            byte amount = stream.readByte();
                            refreshFrames = 7;
                            // Commands 74 and 75 carry a percentage chance
                            if (command != 74 && command != 75 || Math.abs(random.nextInt() % 100) <= stream.readByte()) {
                                loadReward(itemId);
                                if (rewardStats != null && amount > 0) {
                                    // A 15% roll marks the reward with bit 0x80 of field 10, which
                                    // drawStats highlights. Only kinds 0..2 (bits 13-15) qualify.
                                    if (Math.abs(random.nextInt() % 100) < 15 && (rewardStats[0][0] >> 13 & 7) < 3) {
                                        rewardStats[0][10] = 128;
                                    }
                                    for (byte n = 0; n < amount; n++) {
                                        addItem(rewardStats[0], rewardNames[0], false);
                                    }
                                }
                                if (amount < 0) {
                                    for (byte slot = 0; slot < 30; slot++) {
                                        if (itemId == items[slot][0]) {
                                            if (((items[slot][0] > 13 ? 1 : 0) & 0) != 0) {
                                                removeItem((int) slot);
                                            } else {
                                                // A negative amount lowers the stack count in every
                                                // matching slot, and a stack that reaches zero or
                                                // below is removed.
                                                items[slot][10] += amount;
                                                if (items[slot][10] <= 0) {
                                                    removeItem((int) slot);
                                                }
                                            }
                                        }
                                    }
                                }
                                rewardStats = null;
                                rewardNames = null;
                                if (command == 74) {
                                    lastResult = 1;
                                    postEvent((short) 218);
                                    break;
                                }
                                postEvent((short) -6);
                                break;
                            }
                            if (command == 74) {
                                lastResult = 0;
                                postEvent((short) 218);
                            }
                            break;
                        }
                    case 8:
                        {
                            int amount = stream.readInt();
                            resources[1] += amount;
                            totalGained += amount;
                            break;
                        }
                    case 16:
                        {
                            stream.readByte();
                            playerStats[8] = 0;
                            playerStats[9] = 0;
                            break;
                        }
                    case 32:
                        progress[1] = stream.readByte();
                        // Three rank texts per rank, so rank 2 starts at text 6.
                        rankText = loadTexts("c", 1, 3, progress[1] * 3);
                        break;
                    case 64:
                        resources[0] += stream.readInt();
                        break;
                    case 65:
                        resources[2] += stream.readInt();
                        break;
                    case 66:
                        if (sessionState >= 0) {
                            // This return leaves commandIndex and commandStream as they were.
                            return;
                        }
                        for (int i = 0; i < remoteCode.length; i++) {
                            remoteCode[i] = stream.readByte();
                        }
                        if (sessionState >= 0) {
                            break;
                        }
                        postEvent((short) 211);
                        postEvent(-1);
                        break;
                    case 67:
                        if (sessionState >= 0 || enemyData == null) {
                            break;
                        }
                        retryCount = 0;
                        partySize = nextPartySize;
                        startBattle();
                        // Command 67 returns without reaching the close and reset below, so
                        // commandStream stays open and the next call resumes at the command after
                        // this one.
                        this.commandIndex = (byte) (commandIndex + 1);
                        return;
                    case 68:
                        receivedValue = stream.readShort();
                        postEvent((short) 213);
                        break;
                    case 69:
                        receivedLevel = stream.readByte();
                        levelProgress = 0;
                        partyData[0][3] = stream.readByte();
                        partyData[0][4] = stream.readByte();
                        if (sessionState >= 0) {
                            break;
                        }
                        postEvent((short) 24);
                        postEvent(-1);
                        break;
                    case 72:
                        titleId = stream.readByte();
                        postEvent((short) 212);
                        // The title is ORed into bits 11 and up, so bits from an earlier title
                        // stay set.
                        characters[0][5] = (short) (characters[0][5] | titleId << 11);
                        break;
                    default:
                        break;
                }
            }
            // After the last command the position advances and the stream is closed and forgotten.
            nextPosition = (short) (currentPosition + 1);
            currentCell = flagBits[currentPosition];
            refreshFrames = 7;
            postEvent((short) -6);
            stream.close();
            this.commandIndex = 0;
        } catch (Exception e) {}
        commandStream = null;
    }

    private void drawPrompt(Graphics graphics, int index) {
        if (index == 1) {
            hud.drawPanel(graphics, 64, 50, 112, 40, 0, false);
        } else {
            hud.drawPanel(graphics, 64, 50, 112, 30, 0, false);
        }
        graphics.setColor(0, 0, 0);
        // Anchor 20 is TOP|LEFT.
        graphics.drawChars(texts[12][index], 0, texts[12][index].length, 70, 55, 20);
    }

    // Opens a .cai resource and positions it at the entry for index, using the little-endian offset table at its start
    private InputStream openResource(String name, int first, int index) {
        InputStream stream = null;
        try {
            (stream = ((Object) this).getClass()
                    .getResourceAsStream(new StringBuffer().append(name).append(".cai").toString())).skip(index - first << 1);
            int low;
            stream.skip((low = stream.read() & 0xff) | stream.read() << 8);
        } catch (Exception e) {}
        return stream;
    }

    private void selectScript() {
        if (scripts != null) {
            if (scripts.length > 1) {
                scriptIndex = 1;
            }
            // With more than one script, script 1 is always chosen. A single script uses whatever
            // scriptIndex already holds.
            currentScript = scripts[scriptIndex];
            scriptLine = 0;
        } else {
            try {
                commandStream.close();
            } catch (Exception e) {}
            commandStream = null;
        }
        scriptPending = false;
    }

    private void decayResource() {
        // One percent of the range is removed with integer division. For example, a range of 250
        // loses 2, and a range under 100 loses nothing. The result never drops below lowerBound.
        resources[0] -= (upperBound - lowerBound) * 1 / 100;
        if (resources[0] < lowerBound) {
            resources[0] = lowerBound;
        }
    }

    private void drawStats(Graphics graphics, short[] stats, short[] weapon) {
        int start = 0;
        int bonus = 0;
        int offsetY;
        if (screen == 12) {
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
                        graphics.drawImage(hud.iconStrip, 85, 193 + offsetY + 2, 20);
                        hud.drawNumber(graphics, bonus, 207, 193 + offsetY + 2, 1, 1);
                        drawTypeIcon(graphics, stats[slot] >> 13 & 7, 0);
                    }
                    if (screen == 12 && (stats[10] & 0x7f) == 0) {
                        graphics.setClip(162, 116, 7, 12);
                        graphics.drawImage(hud.iconStrip, 85, 116, 20);
                        hud.drawNumber(graphics, bonus, 207, 116, 1, 1);
                        drawTypeIcon(graphics, stats[slot] >> 13 & 7, 1);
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
}
