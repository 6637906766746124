import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Draws the game and routes pointer input; currentScreen selects the layout that every hit test
 * uses.
 */
public final class GameCanvas extends Canvas {
    public boolean running;
    public static int currentScreen2 = 0;
    public static int counter = 0;
    public boolean dirty;
    public boolean loaded;
    private int selectedIndex = -1;
    private byte fadeStep = 0;
    public boolean actionPending;
    private int menuIndex;
    public boolean gameOver = false;
    private boolean dialogOpen2 = false;
    private boolean drawing = false;
    private byte animStep = 0;
    private boolean confirmDiscard = false;
    public short[][] positions = new short[12][2];
    public short[] priceTable = new short[]{138, 138, 147, 147, 163, 163, 176, 176, 187, 187, 163, 163};
    public char[][][] dialogText;
    public boolean actionEnabled;
    public byte consecutiveMisses;
    public GameScreenRenderer hud;
    public byte[] counts = new byte[7];
    public int buttonFocus;
    public int[] ammo;
    public PathFinder buffer = new PathFinder(64, 64, this);
    public int coins;
    public short[] bufferA;
    public short[] bufferB;
    public byte jumpPhase;
    public boolean hasKey;
    public boolean dirty2;
    public boolean fadeOut;
    public Image backgroundImage;
    public boolean canAttack;
    public boolean dialogOpen3;
    public boolean exitOnDone;
    public short[] slotStates = new short[10];
    public boolean active;
    public boolean attackSelected;
    public boolean animating;
    public byte cursor;
    public boolean autoPlay;
    public boolean flagD;
    public boolean ended;
    public char[] selectedName;
    public byte alertLevel = -1;
    public char[][] menuLabels;
    public char[][][] dataTable;
    public char[][][] dialog;
    public byte animFrame4;
    public byte cursorIndex;
    public byte cursorRow;
    public byte cursorCol;
    public byte bonus;
    public byte phase;                     
    public byte arrowCount;

    public byte currentPage;
    public byte[] flags = new byte[7];
    public short[][] actors = new short[100][6];
    public byte[][] mapObjects;
    public short[][] chestTable;
    public boolean canTalk;
    public boolean inSubMenu;
    public boolean awaitingSelect;
    public short[] itemList;
    public int[] cameraPos;
    public byte selectedEntry;
    public DataInputStream dataStream;
    public byte currentScreen;

    private void handleScrollClick(int pageCount, int x, int y) {
        // Scrolling is ignored while both bufferA and bufferB exist.
        if (bufferA != null && bufferB != null) {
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
            --animFrame4;
            if (animFrame4 < 0) {
                animFrame4 = 0;
            }
            return;
        }
        if (GameCanvas.isInside(x, y, 187, 63, 15, 11)) {
            cursorIndex = 0;
            ++animFrame4;
            if (animFrame4 >= pageCount) {
                animFrame4 = 0;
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
            count = this.dataTable[this.currentPage].length;
        }
        if (this.currentScreen == 13) {
            yOffset = 70;
            xOffset = 61;
            width = 118;
            count = this.dataTable[2].length;
        }
        if (this.currentScreen == 15) {
            yOffset = 25;
            xOffset = 60;
            width = 120;
            count = this.dataTable[16].length;
        }
        // This is checked last, so a non-null itemList overrides the layout picked for any screen
        // above.
        if (this.itemList != null) {
            yOffset = 70;
            xOffset = 61;
            width = 128;
            count = this.dataTable[14].length;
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
        byte startCol = this.cursorCol;
        int step = 0;
        // With no row hit, idx is -1, so this loop runs startCol - 1 times. With startCol 0 or 1
        // it does not run at all.
        while (step < idx + startCol) {
            moveCursor2(-2, offset + this.cursorCol);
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

    private void drawSlots(Graphics g) {
        int yOffset = 0;
        if (this.currentScreen == 12) {
            yOffset = 28;
        }
        // Indices 4 and 5 have no case and draw nothing. ammo needs at least nine entries.
        for (int i = 0; i < 9; ++i) {
            switch (i) {
                case 0: 
                case 1: 
                case 2: 
                case 3: {
                    // An empty count draws a bar in place of the icon and number. Rows are 20 px
                    // apart from y 135, plus 28 on screen 12.
                    if (this.ammo[i] == 0) {
                        GameCanvas.drawProgressBar(g, 77, 88 + i * 20 + yOffset + 50, 43);
                        break;
                    }
                    g.setClip(77, 85 + i * 20 + yOffset + 50, 7, 12);
                    // The image is offset so that image column 77 always lands in the 7-px clip:
                    // 77 - 0 here and 162 - 85 in the right column. Anchor 20 is TOP | LEFT.
                    g.drawImage(this.hud.digitImage, 0, 85 + i * 20 + yOffset + 50, 20);
                    this.hud.drawNumber(g, this.ammo[i], 117, 85 + i * 20 + yOffset + 50, 1, 1);
                    break;
                }
                case 6: {
                    if (this.ammo[6] == 0) {
                        GameCanvas.drawProgressBar(g, 162, 128 + yOffset + 50, 43);
                        break;
                    }
                    g.setClip(162, 125 + yOffset + 50, 7, 12);
                    g.drawImage(this.hud.digitImage, 85, 125 + yOffset + 50, 20);
                    this.hud.drawNumber(g, this.ammo[6], 207, 125 + yOffset + 50, 1, 1);
                    break;
                }
                case 7: {
                    if (this.ammo[7] == 0) {
                        GameCanvas.drawProgressBar(g, 162, 88 + yOffset + 50, 43);
                        break;
                    }
                    g.setClip(162, 85 + yOffset + 50, 7, 12);
                    g.drawImage(this.hud.digitImage, 85, 85 + yOffset + 50, 20);
                    this.hud.drawNumber(g, this.ammo[7], 207, 85 + yOffset + 50, 1, 1);
                    break;
                }
                case 8: {
                    if (this.ammo[8] == 0) {
                        GameCanvas.drawProgressBar(g, 162, 108 + yOffset + 50, 43);
                        break;
                    }
                    g.setClip(162, 105 + yOffset + 50, 7, 12);
                    g.drawImage(this.hud.digitImage, 85, 105 + yOffset + 50, 20);
                    this.hud.drawNumber(g, this.ammo[8], 207, 105 + yOffset + 50, 1, 1);
                }
            }
        }
    }

    // Converts a rotation angle and flip flags into a sprite transform index.
    private static int rotationIndex(int angle, int flags) {
        int idx = 0;
        // Any flags value or angle not listed leaves the index at 0. Each flags case maps the four
        // right angles to four different indices.
        switch (flags) {
            case 0: {
                if (angle == 0) {
                    idx = 0;
                }
                if (angle == 90) {
                    idx = 6;
                }
                if (angle == 180) {
                    idx = 3;
                }
                if (angle != 270) break;
                idx = 5;
                break;
            }
            case 8192: {
                if (angle == 0) {
                    idx = 2;
                }
                if (angle == 90) {
                    idx = 7;
                }
                if (angle == 180) {
                    idx = 1;
                }
                if (angle != 270) break;
                idx = 4;
                break;
            }
            case 16384: {
                if (angle == 0) {
                    idx = 1;
                }
                if (angle == 90) {
                    idx = 4;
                }
                if (angle == 180) {
                    idx = 2;
                }
                if (angle != 270) break;
                idx = 7;
                break;
            }
            case 24576: {
                if (angle == 0) {
                    idx = 3;
                }
                if (angle == 90) {
                    idx = 5;
                }
                if (angle == 180) {
                    idx = 0;
                }
                if (angle != 270) break;
                idx = 6;
            }
        }
        return idx;
    }

    private boolean isConfirmHit(int x, int y) {
        int cx = 171;
        int cy = 266;
        // Conditions are tested in order, so the screen checks win over hasKey, then
        // dialogText/animating, then dialogOpen2. isCancelHit uses the same order, so both buttons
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
            // Screen 11 with confirmDiscard shares the position used by dialogOpen2.
            if (this.currentScreen == 11 && this.confirmDiscard) {
                cx = 146;
                cy = 98;
            } else {
                cx = 139;
                cy = 238;
            }
        } else if (this.currentScreen == 5 && this.dialog == null && this.canTalk) {
            cx = 121;
            cy = 80;
        } else if (this.hasKey) {
            cx = 142;
            cy = 217;
        } else if (this.dialogText != null || this.animating) {
            cx = 186;
            cy = 290;
        } else if (this.dialogOpen2) {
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
        } else if (this.currentScreen == 5 && this.dialog == null && this.canTalk) {
            cx = 69;
            cy = 80;
        } else if (this.hasKey) {
            cx = 60;
            cy = 217;
        } else if (this.dialogText != null || this.animating) {
            cx = 10;
            cy = 290;
        } else if (this.dialogOpen2) {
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

    private static void drawProgressBar(Graphics g, int x, int y, int width) {
        g.setColor(0);
        g.fillRect(x, y, width, 3);
        g.setColor(255, 222, 99);
        // The highlight is inset one pixel at each end: width 43 from x 77 draws from x 78 to 118.
        g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
    }

    private void updateCursorOffset(int layout, int keyCode) {
        // Layout 0 responds to up/down and layout 42 to left/right. 50, 56, 52 and 54 are the
        // KEY_NUM2, KEY_NUM8, KEY_NUM4 and KEY_NUM6 codes. While actionPending, -1 and -2 apply
        // under any layout, and keys matching neither test leave the offsets unchanged.
        if (layout == 0 && (keyCode == -1 || keyCode == 50) || layout == 42 && (keyCode == -3 || keyCode == 52) || keyCode == -1 && this.actionPending) {
            this.hud.leftArrowOffset = -5;
            this.hud.rightArrowOffset = 0;
        }
        if (layout == 0 && (keyCode == -2 || keyCode == 56) || layout == 42 && (keyCode == -4 || keyCode == 54) || keyCode == -2 && this.actionPending) {
            this.hud.leftArrowOffset = 0;
            this.hud.rightArrowOffset = 5;
        }
    }

    public final void pointerDragged(int x, int y) {
        int part1 = 0;
        int part2 = 0;
        int count = 0;
        if (this.currentScreen == 1 || this.currentScreen == 2 || this.currentScreen == 13 || this.currentScreen == 15 || this.itemList != null) {
            if (this.currentScreen == 1) {
                part2 = 50;
                part1 = 76;
                count = this.menuLabels.length;
            }
            if (this.currentScreen == 2) {
                part2 = 50;
                part1 = 76;
                count = this.dataTable[this.currentPage].length;
            }
            if (this.currentScreen == 13) {
                part2 = 70;
                part1 = 81;
                count = this.dataTable[2].length;
            }
            if (this.currentScreen == 15) {
                part2 = 25;
                part1 = 80;
                count = this.dataTable[16].length;
            }
            if (this.itemList != null) {
                part2 = 70;
                part1 = 81;
                count = this.dataTable[14].length;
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
        if (this.currentScreen == 5 && this.hasKey) {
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
            // hasKey is set.
            return;
        }
        if (this.inSubMenu && this.currentScreen == 5) {
            if (this.awaitingSelect) {
                byte i = 0;
                // There are counts[buttonFocus - 1] + 1 rows of 21 px from y 105, so buttonFocus
                // must be at least 1.
                while (i < this.counts[this.buttonFocus - 1] + 1) {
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
        int cameraY = 0;
        // Java division truncates toward zero, so sums from -15 to -1 give tile 0, not -1.
        return (screenY + this.cameraPos[1]) / TILE_SIZE;
    }

    private int toTileX(int screenX) {
        final int TILE_SIZE = 16;
        int cameraX = 0;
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
        // Entry 1 opens its submenu only when an object is in range; otherwise jumpPhase is set
        // instead. buttonFocus is stored one higher, so buttonFocus - 1 in handleMenuAction gives
        // back the chosen entry.
        if (this.cursorIndex == DAY_MODE && actorIndex != 0 || this.cursorIndex != DAY_MODE) {
            this.buttonFocus = this.cursorIndex + 1;
            this.cursorIndex = 0;
            this.awaitingSelect = true;
        } else {
            this.jumpPhase = DAY_MODE;
        }
        this.cursorIndex = 0;
        this.hud.flashCounter = -1;
    }

    private void handleMenuAction() {
        switch (this.buttonFocus - 1) {
            case 0: {
                if (this.ended || this.actionEnabled) break;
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
                    // These returns skip the reset at the end, leaving inSubMenu, awaitingSelect
                    // and the cursor as they are.
                    if (this.jumpPhase != 0 || this.flags[2] <= 10) return;
                    this.setMode(40);
                }
                if (this.cursorIndex != 4) break;
                if (this.loaded) return;
                if (this.chestTable != null) {
                    this.actionEnabled = true;
                    this.setMode((short)55);
                    // Sets bit 0x2000 in actor 0's field 5 and keeps the other bits.
                    this.actors[0][5] = (short)(this.actors[0][5] | 0x2000);
                    break;
                }
                this.phase = 13;
                break;
            }
            case 1: {
                if (this.cursorIndex == 0 && this.alertLevel == -1) {
                    this.dataStream = this.parseScript(this.mapObjects[this.selectedEntry]);
                    if (this.dataStream != null) {
                        this.selectLayer();
                    }
                }
                if (this.cursorIndex == 1) {
                    // The low three bits pick the table: values 0-2 load tables 1-3, and anything
                    // else sets phase 10.
                    if ((this.mapObjects[this.selectedEntry][0] & 7) < 3) {
                        this.loadItems((short)((this.mapObjects[this.selectedEntry][0] & 7) + 1));
                        this.setMode(7);
                    } else {
                        this.phase = 10;
                    }
                }
                if (this.cursorIndex == 2) {
                    if ((this.mapObjects[this.selectedEntry][0] & 7) < 3) {
                        this.setMode(9);
                    } else {
                        this.phase = 10;
                    }
                }
                if (this.cursorIndex != 4) break;
                this.running = true;
                // Here the low four bits are compared, not three.
                if ((this.mapObjects[this.selectedEntry][0] & 0xF) == 6) {
                    this.setMode((short)210);
                    break;
                }
                this.phase = 10;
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
                    this.setMode((short)106);
                }
                if (this.cursorIndex == 4) {
                    int i = 0;
                    // The name goes into the first free slot of the first ten. When all ten are
                    // taken, nothing is stored and the mode is unchanged.
                    while (i < 10) {
                        if (this.dataTable[2][i] == null) {
                            this.dataTable[2][i] = this.selectedName;
                            this.setMode((short)-10);
                            break;
                        }
                        ++i;
                    }
                }
                if (this.cursorIndex == 2 && !this.autoPlay && this.canAttack) {
                    this.setMode((short)20);
                }
                if (this.cursorIndex == 1) {
                    this.setMode((short)50);
                    this.flagD = true;
                }
                if (this.cursorIndex != 0) break;
                MainProg.board.state = 2;
                this.cursorRow = 0;
                this.cursorIndex = 0;
                this.hasKey = true;
                break;
            }
            case 4: {
                if (this.cursorIndex == 0) {
                    MainProg.board.state = 255;
                }
                if (this.cursorIndex == 1) {
                    MainProg.board.state = 253;
                }
                if (this.cursorIndex == 3) {
                    MainProg.board.state = 250;
                }
                if (this.cursorIndex == 4) {
                    MainProg.board.state = 251;
                }
                if (this.cursorIndex == 5) {
                    MainProg.board.state = 252;
                }
                // Entry 2 returns before hasKey is set. It opens mode 13 only when the list has a
                // first entry.
                if (this.cursorIndex == 2) {
                    if (this.dataTable[2][0] != null) {
                        this.setMode(13);
                    }
                    this.hud.flashCounter = -1;
                    this.cursorIndex = 0;
                    return;
                }
                if (this.cursorIndex == 6) {
                    MainProg.board.state = 249;
                }
                this.hasKey = true;
                this.cursorIndex = 0;
                this.cursorRow = 0;
                break;
            }
            case 5: {
                if (this.cursorIndex == 0) {
                    this.setMode(15);
                }
                if (this.cursorIndex == 1) {
                    this.dialogOpen2 = true;
                }
                if (this.cursorIndex != 2) break;
                MainProg.board.state = 217;
                ((TextBox)MainProg.board).setString("对方手机号");
                this.gameOver = true;
                break;
            }
            case 6: {
                if (this.cursorIndex == 1) {
                    int i = this.currentPage;
                    // Shifts the entries after currentPage down by one and clears slot 9.
                    // dataTable[2] needs at least ten entries.
                    while (i < 9) {
                        this.dataTable[2][i] = this.dataTable[2][i + 1];
                        ++i;
                    }
                    this.dataTable[2][9] = null;
                    this.setMode((short)-10);
                }
                if (this.cursorIndex != 0) break;
                MainProg.board.state = 3;
                this.selectedName = this.dataTable[2][this.currentPage];
                this.cursorRow = 0;
                this.cursorIndex = 0;
                this.hasKey = true;
            }
        }
        this.inSubMenu = false;
        this.awaitingSelect = false;
        this.actionPending = false;
        this.cursorIndex = 0;
        this.hud.flashCounter = -1;
    }

    private void animateRect(Graphics g, int targetX, int targetY, int targetW, int targetH, int startX, int startY, int startW, int startH, int steps) {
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
        ++this.animStep;
    }

    private void resetSelection() {
        this.bonus = this.cursorIndex;
        this.setMode((short)-55);
        MainProg.loginForm = null;
        // The chosen name must be read before dataTable is replaced, since the new table is empty
        // apart from slot 4.
        char[] tmpName = this.dataTable[0][this.cursorIndex];
        this.dataTable = new char[18][][];
        // Slot 4 gets 100 entries, with the kept name first.
        this.dataTable[4] = new char[100][];
        this.dataTable[4][0] = tmpName;
        this.menuLabels = (char[][])null;
        this.setMode(-1);
        this.backgroundImage = null;
        this.releaseImages(3);
    }

    private void loadSaveMenu() {
        this.arrowCount = 42;
        this.menuLabels = this.loadTextTable("sm0", 4, 6, 24);
        this.fadeOut = true;
    }

    private void removeSelectedItem() {
        // bonus records the index before it is decremented.
        this.bonus = (byte)this.selectedIndex;
        this.setMode((short)-4);
        this.dataTable[0][this.selectedIndex] = null;
        --this.selectedIndex;
        --this.cursorIndex;
        // When the first entry was removed, the cursor goes back to 0 instead of -1.
        if (this.selectedIndex < 0) {
            this.cursorIndex = 0;
        }
        this.fadeStep = 0;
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
