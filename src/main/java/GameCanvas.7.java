import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the slot-grid and stats screens, and for the card and equipment actions behind them;
 * currentScreen selects what each paint shows.
 */
public final class GameCanvas extends Canvas {
    public boolean active;
    public static int counter = 0;
    public boolean running;
    public boolean isSaving;
    private int animTimer = 0;
    private byte[][] attrGrid;
    private boolean confirmDiscard = false;
    public boolean actionEnabled;
    public GameScreenRenderer hud;
    public int[] ammo;
    public boolean dirty;
    public short[] bufferA;
    public short[] bufferB;
    public int comboCount;
    public boolean paused;
    public boolean muted;
    public int lastTick;
    public boolean ended;
    public boolean inBattle = false;
    public Image backBuffer;
    public char[][][] dataTable;
    public byte animFrame4;
    public byte cursorIndex;
    public byte phase;
    public short[] stats = new short[17];
    public int[] counters = new int[3];
    public byte[] flags = new byte[7];
    public short[][] equipment = new short[6][11];
    public short[][] activeCards = new short[30][14];
    public short[][] actors = new short[100][6];
    public short[][] cardStats = new short[30][10];
    public short[][] bossTable;
    public char[][] buyNames;
    public char[][] monsterNames = new char[30][];
    public int lootCount = 0;
    public short[] itemList;
    public byte visibleCount;
    public int[] cameraPos;
    public short[][] currentItems;
    public char[][] currentFrames;
    public byte currentScreen;
    public char[][] creditText;
    public char[][] rankNames;

    /**
     * Draws one page of six slots, then the detail of the selected slot. The page is animFrame4
     * and the selection is cursorIndex. Later checks override the table: screen 45 shows
     * equipment, 18 shows cardStats and 19 shows bossTable.
     */
    private void paintScreen(Graphics graphics, GraphicsWrapper wrapper) {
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
        graphics.drawString(animFrame4 + "", 167, 55, 0);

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
            if (currentScreen == 40 && attrGrid[animFrame4][i] == 1) {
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
            names = currentFrames;
        } else {
            rows = activeCards;
            names = dataTable[1];
        }

        if (currentScreen == 45) {
            rows = equipment;
            names = dataTable[0];
        }
        if (currentScreen == 18) {
            rows = cardStats;
            names = monsterNames;
        }
        if (currentScreen == 19) {
            rows = bossTable;
            names = buyNames;
        }

        for (byte i = 0; i < 6; i++) {
            // The row index is page times six plus slot, so page 2 slot 3 reads row 15. Screen 18
            // adds 5, so rows 0 to 4 of cardStats never show there.
            int filt = animFrame4 * 6 + i;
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
                if (bufferA != null) {
                    graphics.setClip(47, 112, 18, 18);
                    graphics.drawImage(backBuffer, 11, 58, 0x14);
                }
                if (bufferB != null) {
                    graphics.setClip(92, 112, 18, 18);

                    // The bits from 10 up pick one 18x18 cell of backBuffer. Values in the same
                    // case share a picture, and any other value draws nothing.
                    switch (bufferB[0] >> 10) {
                        case 0:
                        case 9:
                            graphics.drawImage(backBuffer, 56, 76, 0x14);
                            break;
                        case 1:
                        case 10:
                            graphics.drawImage(backBuffer, 74, 76, 0x14);
                            break;
                        case 2:
                        case 12:
                            graphics.drawImage(backBuffer, 56, 94, 0x14);
                            break;
                        case 3:
                        case 11:
                            graphics.drawImage(backBuffer, 92, 76, 0x14);
                            break;
                        case 17:
                        case 18:
                        case 19:
                            graphics.drawImage(backBuffer, 92, 94, 0x14);
                            break;
                        case 20:
                            graphics.drawImage(backBuffer, 74, 112, 0x14);
                            break;
                        case 21:
                            graphics.drawImage(backBuffer, 56, 112, 0x14);
                            break;
                        case 22:
                            graphics.drawImage(backBuffer, 92, 112, 0x14);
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
                        // backBuffer is drawn shifted so the 18x18 clip around the slot shows only
                        // the wanted cell; 0x14 is TOP | LEFT.
                        graphics.drawImage(backBuffer, 15 + i * 27 + 32 - getXE, 26, 0x14);

                    } else {
                        int getXE = 15 + i * 27 + 32;
                        switch (rows[filt][0] >> 10) {
                            case 0:
                            case 9:
                                graphics.drawImage(backBuffer, getXE - 36, 44, 0x14);
                                break;
                            case 1:
                            case 10:
                                graphics.drawImage(backBuffer, getXE - 18, 44, 0x14);
                                break;
                            case 2:
                            case 12:
                                graphics.drawImage(backBuffer, getXE - 36, 62, 0x14);
                                break;
                            case 3:
                            case 11:
                                graphics.drawImage(backBuffer, getXE, 44, 0x14);

                                break;
                            case 17:
                            case 18:
                            case 19:
                                graphics.drawImage(backBuffer, getXE, 62, 0x14);
                                break;
                            case 20:
                                graphics.drawImage(backBuffer, getXE - 18, 80, 0x14);

                                break;
                            case 21:
                                graphics.drawImage(backBuffer, getXE - 36, 80, 0x14);

                                break;
                            case 22:
                                graphics.drawImage(backBuffer, getXE, 80, 0x14);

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
        int filt = animFrame4 * 6 + cursorIndex;
        if (currentScreen == 18) {
            filt = animFrame4 * 6 + cursorIndex + 5;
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
                int valueAtk1 = (rows[filt][8] << 16) + (rows[filt][9] & 0x0000FFFF);
                if (currentScreen != 7) {
                    // Every screen but 7 shows a quarter, rounded down, so 98304 shows as 24576.
                    valueAtk1 = valueAtk1 / 4;
                }

                graphics.setColor(0x000000);
                // Red uses the same test that makes applyAction refuse to equip: bit flags[1] of
                // column 6 is clear.
                if ((rows[filt][0] >> 13 & 7) < 3 && (rows[filt][6] >> flags[1] & 1) == 0) {
                    graphics.setColor(0xff0000);
                }

                graphics.drawString(new String(names[filt], 0, names[filt].length), 37, 111 + offsetY, 0);
                if (kind < 3) {
                    this.drawHud(graphics, rows[filt], bufferA);
                }
                if (kind >= 3) {
                    if (kind == 3) {
                        // Kind 3 puts column 2 into ammo at 6 plus the subtype. ammo is zeroed
                        // again later in this paint.
                        ammo[(rows[filt][0] >> 10 & 7) + 6] = rows[filt][2];
                    }
                    if (kind == 5 && bufferB != null) {
                        // Kind 5 is compared against bufferB and the paint ends here. That skips
                        // the price, the slots, the ammo reset and the discard prompt.
                        this.drawHud(graphics, bufferB, rows[filt]);
                        return;
                    }
                }
                if (screen == 7 || screen == 21 || screen == 40 || screen == 9) {
                    if (currentScreen == 21) {
                        valueAtk1 = (rows[filt][12] << 16) + (rows[filt][13] & 0x0000FFFF);
                    }
                    // animTimer drops by one per paint while above zero. On screen 9 the number
                    // moves down 3 pixels each time; on 7 and 21 the negated number moves up 3.
                    if (animTimer > 0) {
                        if (screen == 9) {
                            hud.drawNumber(graphics, valueAtk1, 202, 146 - animTimer * 3 + 50, 1, 1);
                        } else if (screen == 7 || screen == 21) {
                            hud.drawNumber(graphics, -valueAtk1, 202, 146 - (15 - animTimer * 3) + 50, 1, 1);
                        }
                        animTimer--;
                    }
                }
                if (screen == 7 || screen == 9 || screen == 21) {
                    hud.drawNumber(graphics, valueAtk1, 86, 58, 0, 1);
                }
                if (screen == 7 || screen == 21) {
                    // panelStyle is 1 when the price is above counters[1], the amount a purchase
                    // takes from, and 2 otherwise.
                    if (valueAtk1 > counters[1]) {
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
                    // The last cardStats row from 5 up with the same column 1 raises the required
                    // level by five times its column 9.
                    for (int i = 5; i < cardStats.length; i++) {
                        if (cardStats[i][1] == bossTable[filt][1]) {
                            getEve = cardStats[i][9] * 5;
                        }
                    }
                    // 不足
                    if (counters[2] < lootCount || flags[2] < (bossTable[filt][1] >> 8 & 0x00FF) + getEve) {
                        // Red means counters[2] is below lootCount, or flags[2] is below the high
                        // byte of column 1 plus that extra.
                        graphics.setColor(0xff0000);
                    }
                }

                graphics.drawChars(names[filt], 0, names[filt].length, 37, 112, 0x14);
                graphics.setColor(0x66cc);
                // Each rank name must hold at least 3 chars.
                graphics.drawChars(this.rankNames[kind], 0, 3, 37, 166, 0x14);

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

                    // On screen 19 the figure drawn below is lootCount, replacing the sum.
                    getXE = lootCount;
                    hud.drawNumber(graphics, counters[2], 37, 210, 0, 1);
                }

                hud.drawNumber(graphics, getXE, 132, 136, 0, 1);
            }
            if (currentScreen != 18 && currentScreen != 19) {
                this.drawSlots(graphics);
            }
            for (int i = 0; i < ammo.length; i++) {
                ammo[i] = 0;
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
     * stats[8] of 30 shows 70 beside 100. creditText rows 0 to 3 label stats[10] to stats[13] by
     * their first 3 chars.
     */
    private void paintStats(Graphics graphics, GraphicsWrapper wrapper) {
        this.hud.drawTabPanel(graphics, 0);
        graphics.setColor(0x66cc);
        int noff = 41;
        graphics.drawString(new String(creditText[7]), 74, 35 + noff, 0);
        graphics.drawString(new String(creditText[8]), 74, 57 + noff, 0);
        this.hud.drawNumber(graphics, stats[14] - stats[8], 150, 38 + noff, 1, 1);
        this.hud.drawNumber(graphics, stats[14], 159, 38 + noff, 0, 1);
        this.hud.drawNumber(graphics, stats[15] - stats[9], 150, 60 + noff, 1, 1);
        this.hud.drawNumber(graphics, stats[15], 159, 60 + noff, 0, 1);
        int pey = 59;
        graphics.setColor(0x66cc);
        graphics.drawString("级别", 74, 61 + pey, Graphics.TOP | Graphics.LEFT);
        this.hud.drawNumber(graphics, flags[2], 114, 64 + pey, 0, 1);
        for (byte i = 0; i < 4; i++) {
            graphics.setColor(0x66cc);
            graphics.drawString(new String(creditText[i], 0, 3), 74, 61 + (22 * (i + 1)) + pey, 0);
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
            currentFrames = new char[count][];
            currentItems = new short[count][11];

            int m = 0;
            for (byte i = 0; i < count; i++) {
                this.readShorts(dais, currentItems[m], 10);
                currentFrames[m] = new char[dais.readByte()];
                readChars(dais, currentFrames[m]);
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
            // Otherwise both lists are dropped and paintScreen falls back to activeCards.
            if (p >= 0 && p <= 10 && currentItems[m][0] >> 13 != p
                    || currentItems[m][0] >> 13 == p && currentItems[m][9] <= 0) {
                currentFrames[m] = null;
                currentItems[m][0] = 0;
            } else {
                currentItems = null;
                currentFrames = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts card p with name t into the first empty slot. A card of kind 3 or more is stacked onto
     * a row with an equal type word instead. s charges the price. A full list sets phase 6 and
     * returns false.
     */
    private boolean addCard(short[] p, char[] t, boolean s) {
        for (int q = 0; q < activeCards.length; q++) {
            if (activeCards[q][0] == 0) {
                // Only the first 11 entries of p are copied; columns 11 to 13 are not.
                for (int w = 0; w < activeCards[q].length - 3; w++) {
                    activeCards[q][w] = p[w];
                }

                dataTable[1][q] = t;
                return useCard(activeCards[q], p, s);
            }
            // removeCard keeps used rows packed from index 0, so a matching row is reached before
            // any empty slot.
            if (activeCards[q][0] == p[0]) {
                if ((p[0] >> 13 & 7) >= 3) {
                    return useCard(activeCards[q], p, s);
                }
            }
        }
        phase = 6;
        return false;
    }

    /**
     * Kinds 3 and up gain one in column 10, capped at 100. At the cap nothing is charged, phase
     * becomes 6 and the result is false.
     */
    private boolean useCard(short[] q, short[] w, boolean s) {
        if ((q[0] >> 13 & 7) >= 3) {
            q[10]++;
            if (q[10] > 100) {
                q[10] = 100;
                phase = 6;
                return false;
            }
        }
        if (s) {
            // Uses the same two-short price that paintScreen shows. Screen 21 takes columns 12 and
            // 13 instead and also adds the price to lastTick. counters[1] and comboCount drop by
            // it with no lower bound.
            int TwoBytes = (w[8] << 16) + (w[9] & 0x0000FFFF);
            if (currentScreen == 21) {
                TwoBytes = (w[12] << 16) + (w[13] & 0x0000FFFF);
                this.lastTick = this.lastTick + TwoBytes;
            }
            counters[1] -= TwoBytes;
            comboCount -= TwoBytes;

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
                this.comboCount += (activeCards[a][9] & 0x0000FFFF) / 4;

                int kind;
                // Kinds 1 and 2 leave at once, kinds 3 and up lose one from the stack, and kind 0
                // stays.
                if ((kind = activeCards[a][0] >> 13 & 7) == 1 || kind == 2) {
                    this.removeCard(a);
                } else if (kind >= 3) {
                    --activeCards[a][10];
                    if (activeCards[a][10] <= 0) {
                        this.removeCard(a);
                    }
                }

                break;
            case 1:
            case 2:
                // Bits 7-9 choose the equipment slot. Values 1 to 7 map to 0, 1, 1, 2, 3, 4, 5, so
                // 2 and 3 share slot 1.
                int tp = ((activeCards[a][0] & 0x0380) >> 7) - 1;
                // The equip is refused, with phase 9, when column 7 is above the level in flags[2]
                // or bit flags[1] of column 6 is clear.
                if (activeCards[a][7] > flags[2] || (activeCards[a][6] >> flags[1] & 1) == 0) {
                    phase = 9;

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
                    char[] temp1 = dataTable[0][tp];
                    dataTable[0][tp] = dataTable[1][a];
                    dataTable[1][a] = temp1;
                }
                if (equipment[tp][0] == 0) {
                    for (int i = 0; i < 11; i++) {
                        equipment[tp][i] = activeCards[a][i];
                    }
                    dataTable[0][tp] = dataTable[1][a];
                    this.removeCard(a);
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
                                this.removeCard(a);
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
                                this.removeCard(a);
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
    private void removeCard(int fg) {
        for (int p = fg; p < activeCards.length - 1; p++) {
            for (int q = 0; q < activeCards[p].length; q++) {
                activeCards[p][q] = activeCards[p + 1][q];
            }
            dataTable[1][p] = dataTable[1][p + 1];
        }
        for (int p = 0; p < activeCards[0].length; p++) {
            activeCards[activeCards.length - 1][p] = 0;
        }
        dataTable[1][activeCards.length - 1] = null;
    }

    /**
     * Lists up to 24 actors inside the screen. itemList gets each actor's index and dataTable[14]
     * its name from dataTable[4], with -100 marking unused entries. Runs only when neither ended
     * nor actionEnabled is set.
     */
    private void buildVisibleList() {
        if (!this.ended && !this.actionEnabled) {
            itemList = new short[24];
            this.dataTable[14] = new char[24][];
            for (byte i = 0; i < itemList.length; i++) {
                itemList[i] = -100;
            }
            visibleCount = 0;
            // collect the actors that lie inside the visible screen area
            for (short i = 1; i < 100; i++) {
                // Actor 0 is never listed, and -100 in column 0 marks an unused actor.
                if (actors[i][0] == -100) {
                    continue;
                }
                // The bounds are strict, so an actor exactly on the left or top edge is left out.
                if (actors[i][3] - cameraPos[0] > 0 && actors[i][3] - cameraPos[0] < 240) {
                    if (actors[i][4] - cameraPos[1] > 0 && actors[i][4] - cameraPos[1] < 320) {
                        itemList[visibleCount] = i;
                        this.dataTable[14][visibleCount] = this.dataTable[4][i];
                        visibleCount++;
                    }
                }
            }
            // With nothing visible, both lists become null and phase becomes 3.
            if (visibleCount == 0) {
                this.dataTable[14] = null;
                itemList = null;
                phase = 3;
            }
        }
    }

}
