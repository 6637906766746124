import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public boolean running;
    public static int counter = 0;
    public boolean busy2;
    public boolean dirty;
    public boolean loaded;

    public short packedCell;
    public boolean enabled = false;

    public short[] cellOffsets = new short[]{82, 166, 62, 186, 92, 156, 62, 186, 82, 166, 83, 165};
    public short[] priceTable = new short[]{138, 138, 147, 147, 163, 163, 176, 176, 187, 187, 163, 163};
    public byte mode;

    public char[][] chatLines = new char[100][];
    public boolean actionEnabled;
    public byte consecutiveMisses;
    public GameScreenRenderer hud;
    public boolean isSaving;
    public boolean gameOver2;
    public int damageTaken;
    public int expGained;
    public int comboCount;
    public boolean dirty2;
    public byte cardPhase = 0;
    public byte heroClass;
    public int delayTimer = 0;
    public short dropChance;
    public boolean dialogOpen3;
    public int kills;
    public short[] slotStates = new short[10];
    public short[][] unitStats;
    public boolean active;
    public byte activeUnit;
    public short level;
    public byte selectedUnit = -1;
    public boolean attackPending;
    public boolean attackSelected;
    public byte chainCount;
    public boolean animating;
    public byte actingUnit;
    public byte defense;
    public boolean hasWaitingEvent = false;
    public byte cursor;
    public byte enemyTier;
    public boolean autoPlay;
    public byte alertLevel = -1;
    public boolean inBattle = false;
    private static int gridCols;
    private static int gridRows;
    public int offsetY;
    public int scrollY;
    public int scrollX;
    public int scrollY2;
    public byte[] mapData;
    public byte[] auxBytesB;
    public boolean detailsOpen;
    public Image[] tileImages = new Image[127];
    public Random random = new Random();
    public byte mask = 0;
    public char[][] saveNames = new char[40][];
    public byte[][] chatColors2 = new byte[40][4];
    public byte animFrame4;
    public byte cursorIndex;
    public byte phase;
    public short[][][] cellData = new short[10][12][2];
    public short[] stats = new short[17];
    public int[] counters = new int[3];
    public byte[] flags = new byte[7];
    public short[][] activeCards = new short[30][14];
    public short[][] cardStats = new short[30][10];
    public int extra;
    public int endTime;
    public boolean bonusGranted = false;
    public byte currentScreen;
    public short leverState;
    public short gateHp;
    public boolean canSave;
    public boolean dirtyFlag;
    public byte[][] animData = new byte[36][];
    public short[] animX = new short[36];
    public short[] animY = new short[36];
    public byte[][] soundData = new byte[10][];
    public short[] soundLen = new short[10];
    public short[] soundEnd = new short[10];
    public short[] soundRemaining = new short[10];
    public short[] soundChannel = new short[10];
    public byte[] soundLoop2 = new byte[10];
    public byte[] soundPriority = new byte[10];
    public short[] soundPitch = new short[10];
    public boolean[] soundLoop = new boolean[10];
    public byte[] animPhase = new byte[36];
    public byte[] animSpeed = new byte[36];
    public short[] animTimer2 = new short[36];
    public short soundSlot = 0;
    public short anchorX1;
    public short anchorY1;
    public short anchorX2;
    public short anchorY2;

    /**
     * Any exception ends the drawing silently. The first three bytes of a chat color entry are the
     * highlight RGB; canSave is set only for 255, 255, 0 and keeps its old value when chars is
     * null. A line in chars1 replaces the saved name.
     */
    private void drawChatRecord(Graphics graphics, GraphicsWrapper wrapper, char[][] chars, char[][] chars1) {
        try {
            if (currentScreen == 20) {
                if (chatColors2[cursorIndex] != null) {
                    hud.setHighlightColor(chatColors2[cursorIndex][0] & 255, chatColors2[cursorIndex][1] & 255, chatColors2[cursorIndex][2] & 255);
                } else {
                    hud.setHighlightColor(255, 255, 255);
                }

                hud.drawCharacterTab(graphics, currentScreen);
                graphics.setColor(13369344);
                graphics.drawString("聊天纪录", 44, 56, 0);
            } else {
                hud.drawTabPanel(graphics, 3);
            }

            graphics.setClip(0, 0, 240, 320);
            String string = null;
            if (chars != null && chatColors2[cursorIndex] != null) {
                if ((chatColors2[cursorIndex][0] & 255) == 255 && (chatColors2[cursorIndex][1] & 255) == 255 && (chatColors2[cursorIndex][2] & 255) == 0) {
                    canSave = true;
                } else {
                    canSave = false;
                }

                string = new String(saveNames[cursorIndex]);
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
                    graphics.drawString(string.substring(i * 8, (i + 1) * 8), 65, 14 + i * 21 + 9 + 60, 20);
                }

                graphics.drawString(string.substring((row - 1) * 8), 65, 14 + (row - 1) * 21 + 9 + 60, 20);
                if (canSave && currentScreen != 23) {
                    if (hud.selectedIndex == 1) {
                        hud.drawBeveledBox(graphics, 146, 228, 40, 23, 0, false);
                        GameScreenRenderer.drawOutlinedText(graphics, "回复", 149, 231, 0, 16776960, 0, 1);
                    } else {
                        hud.drawBeveledBox(graphics, 145, 227, 40, 23, 0, false);
                        GameScreenRenderer.drawOutlinedText(graphics, "回复", 148, 230, 0, 16776960, 0, 1);
                    }
                }

                if (chars != null && chatColors2[cursorIndex][3] >= 6) {
                    this.drawFrame(graphics, wrapper, 47, 83, 3, 0, chatColors2[cursorIndex][3], 0);
                }
            }

            if (currentScreen == 20) {
                graphics.setColor(0);
                // Screen 20 counts down from 40, the size of saveNames.
                graphics.drawString("" + (40 - cursorIndex), 163, 58, 0);
            } else if (currentScreen == 23) {
                graphics.setColor(0);
                graphics.drawString("" + cursorIndex, 163, 58, 0);
            }

        } catch (Exception e) {
        }
    }

    private void drawMap(Graphics graphics, boolean odd) {
        int offX = 0, offY = 0;
        if (currentScreen == 8) {
            gridCols = 13;
            gridRows = 11;
            leverState = 11;
            gateHp = 13;
            offX = 32;
            offY = 37;
        } else {
            gridCols = 21;
            gridRows = 16;
        }

        // With details open only the minimap is drawn, once, on the odd pass.
        if (detailsOpen) {
            if (odd) {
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
        if (offsetY > 0) {
            extraRow = -1;
        }

        if (scrollY > 0) {
            extraCol = -1;
        }

        for (int tileX = 0; tileX < gridCols; ++tileX) {
            for (int tileY = 0; tileY < gridRows; ++tileY) {
                for (int layer = 0; layer < 2; ++layer) {
                    // Each layer is a leverState by gateHp plane after two leading bytes, with
                    // leverState bytes per tileX. On screen 8, layer 1 at tileX 0, tileY 0 reads
                    // 143 + 2 = 145. On other screens leverState and gateHp are not set here and
                    // keep their current values.
                    int bOffset = layer * leverState * gateHp + (scrollX + tileX + extraCol) * leverState + scrollY2 + tileY + extraRow + 2;
                    if (bOffset < mapData.length) {
                        iitem = mapData[bOffset];
                    }
                    if (iitem != -1) {
                        // Shift binds looser than addition, so this is (tileY + extraRow) * 16.
                        // tileY runs across the screen and tileX down it. With offsetY 5 and
                        // extraRow -1 the first tile lands at x = -11.
                        int drawX = offsetY + (tileY + extraRow << 4);
                        int drawY = scrollY + (tileX + extraCol << 4);
                        // The odd pass draws only tiles with bit 7 set. The other pass stops at
                        // such a tile, so later layers of that cell are skipped too.
                        if (odd) {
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
     * The length goes out as one byte and each char as two. loadCards reads it with readByte, so
     * names over 127 chars do not read back.
     */
    private static void writeChars(DataOutputStream dataOutputStream, char[] chars) {
        try {
            dataOutputStream.writeByte(chars.length);
            dataOutputStream.writeChars(new String(chars));
        } catch (Exception e) {
        }

    }

    /**
     * Column 0 holds the unit id, -1 when empty. The player's unit goes in the slot of its own
     * index; enemies fill from slot 5, so enemyTier must not exceed 5.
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
            for (slot = 5; slot < 5 + enemyTier; ++slot) {
                resetUnit((short) slot);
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
     * -2 marks an empty slot. unitStats and cellData are nulled, so they must be rebuilt before
     * endTurn or fillSlotStats runs.
     */
    private void resetBattle() {
        dropChance = -1;
        dialogOpen3 = false;
        cellData = (short[][][]) null;
        delayTimer = 0;
        unitStats = (short[][]) null;
        level = 0;
        kills = 0;
        dirtyFlag = false;
        cardPhase = 0;
        loaded = true;
        packedCell = 0;

        for (byte slot = 0; slot < 10; ++slot) {
            slotStates[slot] = -2;
        }

        cursor = 0;
        active = false;
        bonusGranted = false;
    }

    private void startBattle() {
        resetBattle();
        inBattle = false;
        mask = 7;
        encodeCommand((short) -6);
        autoPlay = false;
        releaseImages(0);
        exitSubLevel();
        setMode(5);
    }

    /**
     * -1 moves to the previous occupied slot, -2 to the next, -3 to the first occupied of 0-4 and
     * -4 of 5-9. Otherwise the cursor stays.
     */
    private void selectNextSlot(int jobType) {
        byte slot;
        if (jobType == -1) {
            for (slot = (byte) (cursor - 1); slot >= 0; --slot) {
                if (slotStates[slot] != -2) {
                    cursor = slot;
                    return;
                }
            }
        }

        if (jobType == -2) {
            for (slot = (byte) (cursor + 1); slot < 10; ++slot) {
                if (slotStates[slot] != -2) {
                    cursor = slot;
                    return;
                }
            }
        }

        if (jobType == -3) {
            for (slot = 0; slot < 5; ++slot) {
                if (slotStates[slot] != -2) {
                    cursor = slot;
                    return;
                }
            }
        }

        if (jobType == -4) {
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
    private boolean isBlocked(int x, int x2) {
        int row = x2 / 16;
        int col = x / 16;
        if ((row * 64 + col) / 8 >= 0 && (row * 64 + col) / 8 < auxBytesB.length) {
            // Adding 64 keeps the remainder non-negative for columns down to -64.
            if ((auxBytesB[(row * 64 + col) / 8] >> 7 - (col + 64) % 8 & 1) == 1) {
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
    public final boolean isFree(int x, int x2) {
        if ((x * 64 + x2) / 8 >= 0 && (x * 64 + x2) / 8 < auxBytesB.length) {
            if ((auxBytesB[(x * 64 + x2) / 8] >> 7 - (x2 + 64) % 8 & 1) == 1) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Each record is 10 shorts, a one-byte name length, the name, and a copy count only when
     * actionEnabled is set. A failure stops loading but keeps cards already added. Every copy gets
     * the same arrays.
     */
    private void loadCards(DataInputStream dataInputStream) {
        try {
            byte cardCount = dataInputStream.readByte();
            short copies = 1;

            for (int cardIdx = 0; cardIdx < cardCount; ++cardIdx) {
                short[] shorts = new short[11];
                this.readShorts(dataInputStream, shorts, 10);
                char[] chars = new char[dataInputStream.readByte()];
                this.readChars(dataInputStream, chars);
                copies = 1;
                if (actionEnabled) {
                    copies = dataInputStream.readShort();
                }

                if (Math.abs(random.nextInt() % 100) < 15 && (shorts[0] >> 13 & 7) < 3) {
                    // shorts[10] is never read from the stream; it is only set here.
                    shorts[10] = 128;
                }

                for (int copy = 0; copy < copies; ++copy) {
                    addCard(shorts, chars, false);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Experience and hits stop accumulating once flags[2] passes 75; damage always accumulates.
     * Setting extra to Integer.MAX_VALUE makes the threshold block run once until extra is set
     * again.
     */
    private void addScore(int expDelta, int hits, int damage) {
        if (flags[2] <= 75) {
            counters[0] += expDelta;
            counters[2] += hits;
        }

        counters[1] += damage;//damage
        this.damageTaken = damage;
        this.expGained = expDelta;
        this.comboCount += damage;
        if (counters[0] >= extra) {
            ++flags[2];
            endTime = extra;
            extra = Integer.MAX_VALUE;
            encodeCommand((short) 80);
            stats[8] = 0;
            stats[9] = 0;
            hasWaitingEvent = true;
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
        if (this.bonusGranted) {
            this.chainCount = 1;
            this.cardPhase = 2;
            if (this.autoPlay) {
                if (this.selectedUnit > 4) {
                    this.chainCount = 0;
                }

                this.encodeCommand((short) 199);
            } else {
                this.startBattle();
                this.phase = 11;
            }
        } else {
            for (int slotIdx = 0; slotIdx < 10; ++slotIdx) {
                if (unitStats[slotIdx][4] > 0) {
                    // Column 0 indexes cellData here, so every slot with column 4 above zero must
                    // hold a unit id of 0 or more.
                    unitStats[slotIdx][3] -= cellData[unitStats[slotIdx][0]][2][1] - cellData[unitStats[slotIdx][0]][5][1] + cellData[unitStats[slotIdx][0]][6][1];
                }
            }

            this.stats[8] = unitStats[unit][3];
            this.stats[9] = unitStats[unit][5];

            byte cell;
            for (byte row = 0; row < 10; ++row) {
                for (cell = 0; cell < 14; ++cell) {
                    // Cell timers drop by one per turn and stop at zero.
                    if (this.cellData[row][cell][0] > 0) {
                        --this.cellData[row][cell][0];
                    }
                }
            }

            unitStats[unit][1] = (short) cursor;
            if (attackSelected) {
                // Addition binds tighter than &, so this is ((1 + (x >> 10)) & 7) << 6, placed in
                // the kind field fillSlotStats reads. x >> 10 = 2 gives 192.
                unitStats[unit][10] = (short) ((1 + (activeCards[this.heroClass][0] >> 10) & 7) << 6);
                unitStats[unit][9] = 20;
                unitStats[unit][11] = this.activeCards[this.heroClass][2];
                applyAction(this.heroClass, activeCards[this.heroClass][0] >> 13 & 7);
                cursorIndex = 0;
                animFrame4 = 0;
            }

            if (attackPending) {
                // Bits 7 and up of [5] plus the low byte of [8] times [9]: 640, 3 and 4 give 5 +
                // 12 = 17. The sum is capped at stats[15] and copied back to column 5.
                int restore = (this.cardStats[this.heroClass + 5][5] >> 7 & 511) + (this.cardStats[this.heroClass + 5][8] & 255) * this.cardStats[this.heroClass + 5][9];
                this.stats[9] = (short) (this.stats[9] + restore);
                if (this.stats[9] > this.stats[15]) {
                    this.stats[9] = this.stats[15];
                }

                this.unitStats[unit][5] = this.stats[9];
            }

            if (!this.autoPlay) {
                for (slot = 5; slot < 10; ++slot) {
                    if (unitStats[slot][0] != -1) {
                        randomizeUnit((short) slot);
                    }
                }
            }

            this.animating = false;
            // With an alert or auto play no card is played here; phase 7 and a delay of 100 are
            // set instead. Otherwise only the first slot with a unit and a column 9 other than -1
            // plays.
            if (this.alertLevel >= 0 || this.autoPlay) {
                this.encodeCommand((short) 197);
                this.attackPending = false;
                this.attackSelected = false;
                this.phase = 7;
                this.delayTimer = 100;
            } else {
                for (slot = 0; slot < 10; ++slot) {
                    if (unitStats[slot][0] >= 0 && unitStats[slot][9] != -1) {
                        this.playCard(slot);
                        break;
                    }
                }

                this.attackPending = false;
                this.attackSelected = false;
            }
        }

    }

    private void playCard(int slotIdx) {
        byte side;
        if (unitStats[slotIdx][0] < 5) {
            side = 11;
            // activeUnit still names the previous acting unit here; it changes only after the
            // sound is queued.
            if (unitStats[slotIdx][1] < 5 || unitStats[slotIdx][1] > 9 && (unitStats[activeUnit][0] & 2048) == 2048) {
                side = 10;
            }

            // A negative slotStates value gives soundType 1, which marks the script as looping.
            // Player units use priority 10, enemies 11.
            loadSound(unitStats[slotIdx][9] & 255, this.slotStates[unitStats[slotIdx][0]] >> 15 & 1, this.slotStates[unitStats[slotIdx][0]], 10, side);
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
                loadSound(unitStats[slotIdx][9] & 255, 2, (short) 0, 11, side);
            } else {
                loadSound(unitStats[slotIdx][9] & 255, this.slotStates[unitStats[slotIdx][0]] >> 15 & 1, this.slotStates[unitStats[slotIdx][0]], 11, side);
            }
        }

        activeUnit = (byte) slotIdx;
        active = true;
        actingUnit = (byte) unitStats[activeUnit][1];
        defense = (byte) unitStats[activeUnit][0];
    }

    /**
     * Queues a script in the ten-slot ring at soundSlot, overwriting the oldest. Byte 0 is the
     * mark count n, bytes 1..2n are (frame, result) pairs, byte 2n+1 is the event count, and
     * three-byte events (frame, clip, channel offset) start at 2n+2; with n = 2 they start at 6.
     * priority and loopFlag later index cellOffsets and priceTable in drawEffect, so both must
     * stay below 12.
     */
    private void loadSound(int sfxId, int soundType, short loopCount, int priority, int loopFlag) {
        byte[] bytes = null;
        InputStream inputStream;
        int length;
        if (soundType < 2) {
            try {
                length = (inputStream = this.openCaiStream("a6", 6, sfxId)).read() & 255;
                bytes = new byte[length];
                inputStream.read(bytes);
                inputStream.close();
            } catch (Exception e) {
            }

            this.soundData[this.soundSlot] = bytes;
        } else {
            this.soundData[this.soundSlot] = this.readRecord(new StringBuffer().append("a").append(sfxId).toString(), true);
        }

        this.soundLen[this.soundSlot] = 0;
        this.soundEnd[this.soundSlot] = (short) (this.soundData[this.soundSlot][0] * 2 + 2);
        this.soundRemaining[this.soundSlot] = (short) this.soundData[this.soundSlot][this.soundEnd[this.soundSlot] - 1];
        if (priority < 10) {
            // Priority 7 gives 2 + 1 + 12 = 15; priorities 10 and 11 give 32 and 33.
            this.soundChannel[this.soundSlot] = (short) (2 + priority / 5 + priority % 5 * 6);
        } else {
            this.soundChannel[this.soundSlot] = (short) (32 + (priority & 1));
        }

        this.soundLoop2[this.soundSlot] = (byte) loopFlag;
        this.soundPriority[this.soundSlot] = (byte) priority;
        this.soundPitch[this.soundSlot] = loopCount;
        if (soundType == 1) {
            this.soundLoop[this.soundSlot] = true;
        } else {
            this.soundLoop[this.soundSlot] = false;
        }

        ++this.soundSlot;
        this.soundSlot = (short) (this.soundSlot % 10);
    }

    /**
     * Advances every queued script by one frame and draws every running effect. Returns the result
     * byte of the last mark matched, or -1 when no effect is running.
     */
    private int playSounds(Graphics graphics, GraphicsWrapper wrapper) {
        boolean idle;
        byte result = 0;
        InputStream stream;

        for (int soundIdx = 0; soundIdx < 10; ++soundIdx) {
            if (this.soundData[soundIdx] != null) {
                for (int mark = 0; mark < this.soundData[soundIdx][0]; ++mark) {
                    if (this.soundData[soundIdx][1 + mark * 2] == this.soundLen[soundSlot]) {
                        result = this.soundData[soundIdx][1 + mark * 2 + 1];
                    }
                }

                if (this.soundRemaining[soundIdx] > 0) {
                    // An event fires only when its frame byte equals this sound's frame counter,
                    // and soundEnd then moves three bytes on, so at most one event fires per sound
                    // per frame.
                    if ((this.soundData[soundIdx][this.soundEnd[soundIdx]] & 255) == this.soundLen[soundIdx]) {
                        int clip;
                        int target;
                        byte[] bytes;
                        --this.soundRemaining[soundIdx];
                        clip = this.soundData[soundIdx][this.soundEnd[soundIdx] + 1] & 255;
                        byte channelOffset;
                        // A non-negative offset is relative to the sound's channel, two indices
                        // per step; a negative one names an index directly. Channel 15 with offset
                        // 2 gives 17; offset -4 gives 3. The result must be below 36.
                        if ((channelOffset = this.soundData[soundIdx][this.soundEnd[soundIdx] + 2]) >= 0) {
                            target = this.soundChannel[soundIdx] + (channelOffset - 1) * 2;
                        } else {
                            target = -1 * channelOffset - 1;
                        }

                        this.animPhase[target] = this.soundPriority[soundIdx];
                        this.animSpeed[target] = this.soundLoop2[soundIdx];
                        this.animTimer2[target] = this.soundPitch[soundIdx];
                        if (clip >= 5) {
                            // A looping sound moves low clips up by 64, so clip 10 becomes 74 and
                            // is read from the file based at 70.
                            if (clip < 64 && this.soundLoop[soundIdx]) {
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
                                stream.skip((long) (clip - base << 1));
                                stream.skip((long) ((stream.read() & 255) | stream.read() << 8));
                                byte first = (byte) stream.read();
                                bytes = new byte[(stream.read() << 8) | (stream.read() | 255)];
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
                        this.animX[target] = 3;
                        this.animY[target] = (short) this.animData[target][0];
                        soundEnd[soundIdx] = (short) (soundEnd[soundIdx] + 3);
                    }

                    ++this.soundLen[soundIdx];
                }
            }
        }

        idle = true;

        for (int effectIdx = 0; effectIdx < 36; ++effectIdx) {
            if (animData[effectIdx] != null) {
                idle = false;
                int frameOffset = animData[effectIdx][animX[effectIdx]] << 8 | animData[effectIdx][animX[effectIdx] + 1] & 255;

                try {
                    this.drawEffect(graphics, wrapper, effectIdx, frameOffset);
                } catch (Exception e) {
                }

                // The duration is counted down inside the loaded array itself. At zero the next
                // entry begins, and the array is dropped once all entries have played.
                --this.animData[effectIdx][animX[effectIdx] + 2];
                if (this.animData[effectIdx][animX[effectIdx] + 2] <= 0) {
                    this.animX[effectIdx] = (short) (this.animX[effectIdx] + 3);
                    --this.animY[effectIdx];
                    if (this.animY[effectIdx] <= 0) {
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
     * Places the frame between two anchors taken from cellOffsets and priceTable by the effect's
     * phase and speed indices. The offsets are fractions of 256: anchors 82 and 166 with xOffset
     * 128 give 82 + (84 * 128 >> 8) = 124.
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
        this.anchorX1 = this.cellOffsets[this.animPhase[effectIdx]];
        this.anchorY1 = this.priceTable[this.animPhase[effectIdx]];
        this.anchorX2 = this.cellOffsets[this.animSpeed[effectIdx]];
        this.anchorY2 = this.priceTable[this.animSpeed[effectIdx]];
        drawCommands(graphics, wrapper, frameData, offset, anchorX1 + ((anchorX2 - anchorX1) * xOffset >> 8), anchorY1 + ((anchorY2 - anchorY1) * yOffset >> 8), odd, animTimer2[effectIdx]);
    }
}
