import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {
    public boolean running;
    public static int globalCounter = 0;
    public boolean loaded;
    public boolean ready;
    private int selectedIndex = -1;
    private boolean dragging = false;
    private byte fadeStep = 0;
    private byte fadeDir = 0;
    public boolean actionPending;
    private int menuIndex;
    private int animTimer = 0;
    public boolean gameOver = false;
    private byte[][] attrGrid;
    private boolean dialogOpen2 = false;
    private boolean drawing = false;
    private boolean confirmDiscard = false;
    public char[][][] pages;
    public byte pageIndex;
    public boolean actionEnabled;
    public GameScreenRenderer hud;
    public byte[] counts = new byte[7];
    public int buttonFocus;
    private int counter = 0;
    public boolean scriptPending;
    public byte[] itemData = new byte[125];
    public short[] bufferA;
    public short[] bufferB;
    public byte extra2;
    public byte animFrame3;
    public int scriptId;
    public int scriptOffset;
    public boolean isSaving;
    public boolean turnDone;
    public boolean dead;
    public boolean fadeOut;
    public byte heroLevel;
    public byte heroClass;
    public byte selectedItem = -1;
    public char[][][] dialogBlocks;
    public byte fontSize = 5;
    public boolean exitOnDone;
    public short[] slotStates = new short[10];
    public short[][] unitStats;
    public boolean active;
    public byte selectedUnit = -1;
    public boolean attackSelected;
    public boolean attackPending;
    public boolean battleEnded;
    public boolean animating;
    public boolean busy3;
    public boolean pagesVisible = false;
    public byte cursor;
    public boolean autoPlay;
    public boolean enteringPrice;
    public boolean enteringQuantity;
    public boolean inputLocked;
    public boolean ended;
    public char[] selectedName;
    public byte alertLevel = -1;
    public boolean inBattle = false;
    public boolean dialogOpen;
    public char[] messageText;
    public boolean bonusNotice;
    public MIDlet midlet;
    public Random random = new Random();
    public byte mask = 0;
    public char[][] itemNames = new char[15][];
    public char[][] menuLabels;
    public char[][][] dataTable;
    public char[][][] dialog;
    public char[][][][] chapterScripts;
    public char[][] saveNames = new char[40][];
    public byte cursorPage;
    public byte cursorIndex;
    public byte cursorRow;
    public byte cursorCol;
    public byte animFrame;
    public byte bonus;
    public byte phase;
    public byte arrowCount;
    public short[][][] cellData = new short[10][12][2];
    public byte currentPage;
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
    public byte[][] npcTable;
    public byte cooldown;
    public boolean canTalk;
    public boolean inSubMenu;
    public boolean awaitingSelect;
    public short[] itemList;
    public DataInputStream dataStream;
    public int buyPrice = 0;
    public short[][] currentItems;
    public char[][] currentFrames;
    public byte chapterIndex;
    public boolean[] soundFlags = new boolean[3];
    public boolean bonusGranted = false;
    public byte currentScreen2;
    public short coinBonus;
    public boolean canSave;
    public byte[] keyBits = new byte[10];

    /**
     * Single entry point for key presses. Key codes are normalised first. Overlays (page viewer,
     * dialog blocks, message box) then get the key and mostly consume it, and only after that does
     * the handler for currentScreen2 run. Several screen blocks do not return, so later blocks can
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
        if(this.currentScreen2 == 0 && this.pages != null) {
            if(key == -3) {
                key = -1;
            }
            if(key == -4) {
                key = -2;
            }
            // Closing does not consume the key: the same 5 or soft key carries on through the rest
            // of the method with pages now null.
            if(key == 53 || key == -7 || key == -6) {
                this.pages = (char[][][]) null;
                this.pagesVisible = false;
            } else if((key == -2 || key == -4) && this.pageIndex < this.pages.length - 1) {
                this.hud.selectedIndex = 3;
                this.updateCursorOffset(this.currentScreen2, -2);
                this.pageIndex++;
                if(this.pageIndex >= this.pages.length) {
                    this.pageIndex = (byte) (this.pages.length - 1);
                }
            } else if((key == -1 || key == -3) && this.pageIndex > 0) {
                this.hud.selectedIndex = 2;
                this.updateCursorOffset(this.currentScreen2, -1);
                this.pageIndex--;
                if(this.pageIndex <= 0) {
                    this.pageIndex = 0;
                }
            } else if(this.pages != null) {
                return;
            }
        }
        // Screen 40 needs raw digits for price and quantity entry. Everywhere else, keypad 7 and 5
        // act as the soft keys and 2/8/4/6 as the direction codes -1/-2/-3/-4.
        if(this.currentScreen2 != 40) {
            if(key == 55) {
                key = -7;
            }
            if(key == 53) {
                key = -6;
            }
            if(key == 50) {
                key = -1;
            }
            if(key == 56) {
                key = -2;
            }
            if(key == 52) {
                key = -3;
            }
            if(key == 54) {
                key = -4;
            }
        }
        // Screen 15 keeps its own highlight, but setSpeedByKey still sees every soft key.
        if(key == -6 || key == -7) {
            if(this.currentScreen2 != 15) {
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
        if(this.currentScreen2 == 45 || this.currentScreen2 == 7 || this.currentScreen2 == 21 || this.currentScreen2 == 9 || this.currentScreen2 == 10 || this.currentScreen2 == 11 || this.currentScreen2 == 12 || this.currentScreen2 == 40 || this.currentScreen2 == 18 || this.currentScreen2 == 19) {
            if(key == -1) {
                this.hud.selectedIndex = 2;
            }
            if(key == -2) {
                this.hud.selectedIndex = 3;
            }
        }
        // phase survives only on screen 8 or while talking is possible; anywhere else the next key
        // press clears it.
        if(this.phase != 0 && this.currentScreen2 != 8 && !this.canTalk) this.phase = 0;
        // Any key advances one dialog block. After the last block the overlay is cleared and, if
        // exitOnDone is set, the MIDlet is destroyed. The key never reaches the screens below.
        if(this.dialogBlocks != null) {
            this.animFrame3++;
            if(this.animFrame3 >= this.dialogBlocks.length) {
                this.dialogBlocks = (char[][][]) null;
                this.animFrame3 = 0;
                if(this.exitOnDone) {
                    this.midlet.notifyDestroyed();
                }
            }
            return;
        }
        // While a message is shown, only the soft keys dismiss it. Left sends 129 and raises
        // alertLevel to 1 only if it was negative; right sends 130. Every other key is swallowed.
        if(this.messageText != null) {
            if(key == -6) {
                if(this.alertLevel < 0) {
                    this.alertLevel = 1;
                    this.sendEvent((short) 129);
                }
                this.messageText = null;
            }
            if(key == -7) {
                this.sendEvent((short) 130);
                this.messageText = null;
            }
            return;
        }
        // Key 1 cycles selectedItem through -1, 0 and 1.
        if(key == 49 && this.currentScreen2 == 5) {
            this.selectedItem++;
            if(this.selectedItem > 1) {
                this.selectedItem = -1;
            }
        }
        if(key == 48 && this.currentScreen2 == 5) {
            this.buttonFocus = 5;
            this.cursorRow = 0;
            this.cursorCol = 0;
            this.cursorIndex = 0;
            this.awaitingSelect = true;
            this.inSubMenu = true;
            return;
        }
        // After the game has ended only the right soft key does anything here, and phase 5 blocks
        // repeats, so event 53 is sent once.
        if(this.ended && this.currentScreen2 == 5 && !this.inSubMenu && !this.isSaving) {
            if(this.phase == 5) return;
            if(key == -7) {
                this.phase = 5;
                this.sendEvent((short) 53);
            }
            return;
        }
        if(this.actionEnabled && this.currentScreen2 == 5 && !this.inSubMenu && !this.isSaving) {
            if(key == -7) {
                this.sendEvent((short) 56);
                this.phase = 14;
            }
            return;
        }
        // Screen 21 sets inputLocked when it is left; every key stops here while the flag stays
        // set.
        if(this.inputLocked) return;
        // Key # sends 132 at any non-negative alert level, but only level 0 drops back to -1.
        if(this.alertLevel >= 0 && key == 35 && this.currentScreen2 == 5) {
            this.sendEvent((short) 132);
            if(this.alertLevel == 0) this.alertLevel = -1;
        }
        if(this.alertLevel > 0 && this.currentScreen2 == 5 && !this.isSaving && !this.inSubMenu && !this.awaitingSelect) {
            this.dialog = (char[][][]) null;
            return;
        }
        if(this.alertLevel > 0 && this.phase > 0) return;
        if(this.active || this.busy3 || this.dead || this.fadeOut) return;
        // During target selection every key goes to handleTargetKey first. Left soft then ends the
        // selected unit's turn; right soft cancels and reopens the battle menu with battleEnded
        // set.
        if(this.animating) {
            this.handleTargetKey(key);
            if(key == -6) {
                this.endTurn(this.findSlotIndex(this.selectedUnit));
            }
            if(key == -7) {
                this.animating = false;
                this.battleEnded = true;
                this.attackPending = false;
                this.attackSelected = false;
            }
            return;
        }
        if(this.dialogOpen) return;
        if(this.currentScreen2 == -1) return;
        if(this.currentScreen2 == 5 && key == 42) {
            if(this.ended) return;
            this.setMode(20);
            return;
        }
        if(this.bonusNotice && !this.inSubMenu && this.currentScreen2 == 5 && (key == -6 || key == -7)) {
            this.bonusNotice = !this.bonusNotice;
            this.coinBonus = 0;
            return;
        }
        if(!this.inSubMenu && this.currentScreen2 == 5 && key == 57) {
            this.buildVisibleList();
            return;
        }
        // cooldown is the row into npcTable, and column 0 of that row becomes cursorRow before the
        // talk event is sent.
        if(this.currentScreen2 == 5 && this.dialog == null && this.canTalk && key == -6) {
            this.dialogOpen = true;
            this.phase = 0;
            this.cursorRow = this.npcTable[this.cooldown][0];
            this.sendEvent((short) 24);
            this.setMode(-1);
            return;
        }
        // On screen 0, left and right are shifted by 2 (-3 becomes -1, -4 becomes -2), so they
        // move the 4-item list like up and down; the highlight still tells them apart.
        if(this.currentScreen2 == 0) {
            if(key == -3 || key == -4) {
                key += 2;
                if(key == -1) {
                    this.hud.selectedIndex = 3;
                } else {
                    this.hud.selectedIndex = 4;
                }
            }
            this.moveCursor2(key, 4);
            this.counter = 0;
            // dialogOpen2 is tested before item 3 sets it. One press arms the exit, and only a
            // second left soft press destroys the MIDlet; right soft disarms it.
            if(key == -6) {
                if(this.dialogOpen2) {
                    this.midlet.notifyDestroyed();
                } else {
                    this.hud.selectedIndex = 2;
                }
                if(this.cursorIndex == 0) {
                    MainProg.display.setCurrent(MainProg.loginForm);
                }
                if(this.cursorIndex == 3) {
                    this.dialogOpen2 = true;
                }
            }
            if(key == -7) {
                this.dialogOpen2 = false;
            }
        }
        if(this.currentScreen2 == 1) {
            this.moveCursor2(key, this.menuLabels.length);
            this.counter = 0;
            if(key == -6) {
                this.hud.triggerFlash();
            }
            return;
        }
        if(this.currentScreen2 == 2) {
            this.moveCursor2(key, this.dataTable[this.currentPage].length);
            this.counter = 0;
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
        if(this.currentScreen2 == 42) {
            this.updateCursorOffset(this.currentScreen2, key);
            if(key == -3 || key == 52) {
                this.cursorIndex = 0;
                this.menuLabels = this.loadTextTable("sm0", 4, 6, 24);
            }
            if(key == -4 || key == 54) {
                this.cursorIndex = 1;
                this.menuLabels = this.loadTextTable("sm0", 4, 6, 48);
            }
            if(key == -6) {
                MainProg.board.inputMode = 1;
                this.currentScreen2 = -4;
                return;
            } else if(key == -7) {
                this.arrowCount = 41;
            }
        }
        // Screen -4 is entered from screen 42 with the left soft key. Confirming limits the text
        // box to 4 characters.
        if(this.currentScreen2 == -4) {
            if(key == -6 || key == 53) {
                MainProg.board.inputMode = 1;
                ((TextBox) MainProg.board).setMaxSize(4);
                this.gameOver = true;
            }
            if(key == -7 || key == 55) {
                this.arrowCount = 41;
                this.currentScreen2 = 41;
                this.cursorIndex = 0;
                this.selectedIndex = -1;
            }
        }
        // Screen 41 has three slots (cursorIndex 0..2) backed by dataTable[0]. selectedIndex -1
        // means no slot is picked. fadeStep is 0 for an occupied slot, 1 for an empty one and 2
        // for the picked one, and fadeDir follows the highlighted index.
        if(this.currentScreen2 == 41) {
            if(key == -3 || key == 52) {
                if(this.selectedIndex != -1) {
                    this.cursorIndex = (byte) this.selectedIndex;
                    this.selectedIndex = -1;
                    if(this.dataTable[0][this.cursorIndex] != null) {
                        this.fadeStep = 0;
                    } else {
                        this.fadeStep = 1;
                    }
                    this.fadeDir = this.cursorIndex;
                }
            }
            // Only an occupied slot can be picked.
            if(key == -4 || key == 54) {
                if(this.dataTable[0][this.cursorIndex] != null) {
                    this.selectedIndex = this.cursorIndex;
                    this.fadeStep = 2;
                    this.fadeDir = (byte) this.selectedIndex;
                }
            }
            if(key == -1 || key == 52) {
                if(this.selectedIndex == -1) {
                    this.cursorIndex--;
                    if(this.cursorIndex < 0) {
                        this.cursorIndex = 0;
                    }
                    if(this.dataTable[0][this.cursorIndex] != null) {
                        this.fadeStep = 0;
                    } else {
                        this.fadeStep = 1;
                    }
                    this.fadeDir = this.cursorIndex;
                } else {
                    // A picked slot moves only onto an occupied neighbour, never onto an empty
                    // slot.
                    if(this.selectedIndex > 0 && this.dataTable[0][this.selectedIndex - 1] != null) {
                        this.selectedIndex--;
                        this.fadeStep = 2;
                        this.fadeDir = (byte) this.selectedIndex;
                    }
                }
            }
            if(key == -2 || key == 54) {
                if(this.selectedIndex == -1) {
                    this.cursorIndex++;
                    // Caps the cursor at slot 2 by stepping back.
                    if(this.cursorIndex > 2) {
                        this.cursorIndex--;
                    }
                    if(this.dataTable[0][this.cursorIndex] != null) {
                        this.fadeStep = 0;
                    } else {
                        this.fadeStep = 1;
                    }
                    this.fadeDir = this.cursorIndex;
                } else if(this.selectedIndex != -1 && this.selectedIndex < 2 && this.dataTable[0][this.selectedIndex + 1] != null) {
                    this.selectedIndex++;
                    this.fadeStep = 2;
                    this.fadeDir = (byte) this.selectedIndex;
                }
            }
            if(this.currentScreen2 == 41) {
                if(this.selectedIndex == -1) {
                    if(key == -6) {
                        if(this.dataTable[0][this.cursorIndex] != null) {
                            this.resetSelection();
                        } else {
                            this.loadSaveMenu();
                        }
                    }
                } else {
                    // Removing the picked slot takes two presses: the first sets dragging, the
                    // second calls removeSelectedItem.
                    if(key == -6) {
                        if(this.fadeStep == 2 && this.dragging) {
                            this.removeSelectedItem();
                            this.dragging = false;
                        } else {
                            this.fadeStep = 2;
                            this.dragging = true;
                        }
                    }
                    if(key == -7) {
                        this.dragging = false;
                        this.arrowCount = 41;
                        this.dead = true;
                    }
                }
            }
        }
        if(this.currentScreen2 == 5) {
            // Save grid of 4 columns by 3 rows: cursorIndex is the column, cursorRow the row.
            if(this.isSaving) {
                if(key == -3 || key == 52) {
                    this.cursorIndex--;
                    if(this.cursorIndex < 0) {
                        this.cursorIndex = 0;
                    }
                }
                if(key == -4 || key == 54) {
                    this.cursorIndex++;
                    if(this.cursorIndex > 3) {
                        this.cursorIndex = 3;
                    }
                }
                if(key == -1 || key == 50) {
                    this.cursorRow--;
                    if(this.cursorRow < 0) {
                        this.cursorRow = 0;
                    }
                }
                if(key == -2 || key == 56) {
                    this.cursorRow++;
                    if(this.cursorRow > 2) {
                        this.cursorRow = 2;
                    }
                }
                if(key == -6 || key == 53) {
                    this.isSaving = false;
                    // Maps the cell to a value in 6..17; for example, row 2, column 3 gives
                    // 2*4+3+6 = 17. The right soft key leaves cursorIndex as the bare column.
                    this.cursorIndex = (byte) (this.cursorRow * 4 + this.cursorIndex + 6);
                    this.gameOver = true;
                }
                if(key == -7) {
                    this.isSaving = false;
                    this.gameOver = true;
                }
                return;
            }
            // Entries below 0 in itemList cannot be chosen. Choosing or cancelling frees
            // dataTable[14] together with the list.
            if(this.itemList != null) {
                this.moveCursor2(key, this.dataTable[14].length);
                if(key == -6) {
                    if(this.itemList[this.cursorPage * this.cursorCol + this.cursorIndex] >= 0) {
                        this.selectedName = this.dataTable[4][this.itemList[this.cursorIndex]];
                        this.buttonFocus = 4;
                        this.cursorRow = 0;
                        this.cursorCol = 0;
                        this.cursorIndex = 0;
                        this.awaitingSelect = true;
                        this.inSubMenu = true;
                        this.itemList = null;
                        this.dataTable[14] = (char[][]) null;
                    }
                    this.counter = 0;
                }
                if(key == -7) {
                    this.cursorRow = 0;
                    this.cursorCol = 0;
                    this.cursorIndex = 0;
                    this.itemList = null;
                    this.dataTable[14] = (char[][]) null;
                    this.counter = 0;
                }
                return;
            }
            // heroLevel is the text reveal progress, with 100 meaning fully shown. Stream errors
            // in here are swallowed, which can leave the dialog state part way through an update.
            if(this.dialog != null) {
                try {
                    if(key == -6) {
                        // first press reveals the whole text, the next one turns the page
                        if(this.heroLevel < 100) {
                            this.heroLevel = 100;
                            return;
                        }
                        this.heroLevel = 0;
                        this.animFrame++;
                        // When the pages run out, a missing chapter list, chapter 0 or the
                        // second-to-last chapter ends the sequence. The dialog is cleared, and
                        // then either a pending script is read from the stream or the stream is
                        // closed. Any other chapter moves on to the next one.
                        if(this.animFrame >= this.dialog.length) {
                            if(this.chapterScripts == null || this.chapterIndex == 0 || this.chapterIndex == this.chapterScripts.length - 2) {
                                this.dialog = (char[][][]) null;
                                this.chapterScripts = (char[][][][]) null;
                                if(this.scriptPending) {
                                    this.readScript(this.dataStream);
                                } else {
                                    if(this.dataStream != null) {
                                        this.dataStream.close();
                                        this.dataStream = null;
                                    }
                                }
                                this.scriptPending = false;
                                this.chapterIndex = 0;
                            } else {
                                // Moving on from chapter length-3 with an open stream first reads
                                // the next script header: a short that is discarded, then the
                                // script id byte.
                                if(this.chapterIndex == this.chapterScripts.length - 3 && this.dataStream != null) {
                                    this.dataStream.readShort();
                                    this.scriptId = this.dataStream.readByte();
                                    this.scriptOffset = 0;
                                    this.readScript(this.dataStream);
                                }
                                this.chapterIndex++;
                                this.dialog = this.chapterScripts[this.chapterIndex];
                            }
                            this.animFrame = 0;
                        }
                    }
                    if(key == -7) {
                        // Right soft skips the dialog. Only at chapter length-3 with an open
                        // stream does it rewind to chapter 0 instead: it skips the byte count
                        // given by the next short and reads the script after it. A count of 0 or
                        // less reads nothing.
                        if(this.chapterScripts == null || this.chapterIndex != this.chapterScripts.length - 3 || this.dataStream == null) {
                            this.dialog = (char[][][]) null;
                            this.chapterScripts = (char[][][][]) null;
                            if(this.dataStream != null) {
                                this.dataStream.close();
                                this.dataStream = null;
                            }
                            this.chapterIndex = 0;
                        } else {
                            this.chapterIndex = 0;
                            if(this.scriptPending) {
                                this.readScript(this.dataStream);
                            }
                            if(this.dataStream != null && !this.scriptPending) {
                                short skipCount = this.dataStream.readShort();
                                if(skipCount > 0) {
                                    this.dataStream.skip(skipCount);
                                    this.scriptId = this.dataStream.readByte();
                                    this.scriptOffset = 0;
                                    this.readScript(this.dataStream);
                                }
                            }
                            this.dialog = this.chapterScripts[this.chapterIndex];
                        }
                        this.animFrame = 0;
                        this.scriptPending = false;
                    }
                } catch(Exception e) {
                }
                return;
            }
            this.dataStream = null;
            if(this.inSubMenu) {
                // buttonFocus is 1-based: counts[buttonFocus - 1] holds the entry count, so focus
                // 7 reads counts[6]. Up and down wrap within that count.
                if(this.awaitingSelect) {
                    if(key == -1) {
                        this.cursorIndex--;
                        if(this.cursorIndex < 0) {
                            this.cursorIndex = (byte) (this.counts[this.buttonFocus - 1] - 1);
                        }
                    }
                    if(key == -2) {
                        this.cursorIndex++;
                        if(this.cursorIndex >= this.counts[this.buttonFocus - 1]) {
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
                if(key == -1 || key == 50) {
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
            if(key == -6 && !this.dialogOpen2) {
                this.drawing = true;
                this.cursorIndex = 0;
                return;
            } else {
                if(this.dialogOpen2 && this.currentScreen2 == 5) {
                    if(key == -6) {
                        this.sendEvent((short) 214);
                        this.setMode(-1);
                    }
                    if(key == -7) {
                        this.dialogOpen2 = false;
                    }
                    return;
                }
            }
            // bonus holds the last key code until release; keyReleased clears it on this screen.
            this.bonus = (byte) key;
            this.movePlayer(key);
        }
        if((this.currentScreen2 == 6 || this.currentScreen2 == 44) && key == -7) {
            this.setMode(5);
        }
        // moveCursor gets 0 pages here, so the cursor always stays on page 0. The first five
        // fields of the row and its name are cleared only when addCard succeeds.
        if(this.currentScreen2 == 45) {
            this.moveCursor(key, 0);
            if(key == -6) {
                if(this.addCard(this.equipment[this.cursorIndex], this.dataTable[0][this.cursorIndex], false)) {
                    for(int yy = 0; yy < 5; yy++) {
                        this.equipment[this.cursorIndex][yy] = 0;
                    }
                    this.dataTable[0][this.cursorIndex] = null;
                    this.updateStats(0);
                    this.packStatusBits();
                    // After list changes, mask is set to 0x0F before event -6 is sent; the same
                    // pair recurs wherever these lists are left.
                    this.mask = 0x0F;
                    this.sendEvent((short) -6);
                }
            }
            if(key == -7) {
                this.setMode(5);
            }
        }
        // Six entries per page. moveCursor is given length/6+1 pages, so 13 entries give 3 pages.
        // The entry is cursorPage*6+cursorIndex (page 2, position 3 gives 15) and is range-checked
        // before use.
        if(this.currentScreen2 == 7 || this.currentScreen2 == 21) {
            this.moveCursor(key, this.currentItems.length / 6 + 1);
            byte heroIndex = (byte) (this.cursorPage * 6 + this.cursorIndex);
            if(key == -6) {
                if(heroIndex < this.currentItems.length && this.currentItems[heroIndex][0] != 0) {
                    if(this.currentScreen2 == 7) {
                        if(this.currentItems[heroIndex][9] <= this.counters[1]) {
                            this.animTimer = 5;
                            this.addCard(this.currentItems[heroIndex], this.currentFrames[heroIndex], true);
                        } else {
                            // phase 4 marks a purchase that costs more than counters[1].
                            this.phase = 4;
                        }
                    }
                    // Screen 21 also needs stock in field 11. Price example: high 1 and low -31072
                    // give 65536 + 34464 = 100000. Stock moves from field 11 to field 14 only when
                    // addCard succeeds.
                    if(this.currentScreen2 == 21 && this.currentItems[heroIndex][11] > 0) {
                        // price is stored as two shorts: high and low 16 bits
                        if((this.currentItems[heroIndex][12] << 16) + (this.currentItems[heroIndex][13] & 65535) <= this.counters[1]) {
                            this.animTimer = 5;
                            if(this.addCard(this.currentItems[heroIndex], this.currentFrames[heroIndex], true)) {
                                this.currentItems[heroIndex][14]++;
                                this.currentItems[heroIndex][11]--;
                            }
                        } else {
                            this.phase = 4;
                        }
                    }
                }
            }
            // Leaving screen 21 sends 54 and sets inputLocked, so later keys are ignored while it
            // stays set.
            if(key == -7) {
                if(this.currentScreen2 == 21) {
                    this.sendEvent((short) 54);
                    this.phase = 5;
                    this.inputLocked = true;
                    this.setMode(5);
                    return;
                }
                this.currentItems = (short[][]) null;
                this.currentFrames = (char[][]) null;
                this.mask = 0x0F;
                this.sendEvent((short) -6);
                this.setMode(5);
            }
            return;
        }
        if(this.currentScreen2 == 9 || this.currentScreen2 == 10 || this.currentScreen2 == 11 || this.currentScreen2 == 12) {
            this.moveCursor(key, 5);
            byte heroIndex = (byte) (this.cursorPage * 6 + this.cursorIndex);
            if(heroIndex >= this.activeCards.length) return;
            // Card type lives in bits 13..15 of field 0; for example, 0x6000 gives 3.
            int id = this.activeCards[heroIndex][0] >> 13 & 7;
            if(key == -6) {
                if(this.currentScreen2 == 9) {
                    this.animTimer = 5;
                    this.applyAction(heroIndex, 0);
                }
                if(this.currentScreen2 == 10) {
                    // A field 0 of zero or below counts as an empty entry.
                    if(heroIndex >= 30 || this.activeCards[heroIndex][0] <= 0) return;
                    if(this.inBattle) {
                        // In battle, types below 3 cannot be used from here, and phase 9 flags the
                        // refusal. A usable card hands over to the battle menu and ends the
                        // selected unit's turn.
                        if(id < 3) {
                            this.phase = 9;
                            return;
                        }
                        this.setMode(8);
                        this.cursorIndex = 1;
                        this.battleEnded = false;
                        this.heroClass = heroIndex;
                        this.cursor = this.selectedUnit;
                        this.attackPending = true;
                        this.endTurn(this.findSlotIndex(this.selectedUnit));
                    } else {
                        this.applyAction(heroIndex, id);
                    }
                }
                if(this.currentScreen2 == 11) {
                    // Discarding takes two presses. hud.canCancelUse mirrors confirmDiscard.
                    if(!this.confirmDiscard) {
                        this.confirmDiscard = true;
                        this.hud.canCancelUse = this.confirmDiscard;
                        return;
                    }
                    this.removeCard((int) heroIndex);
                    this.confirmDiscard = false;
                    this.hud.canCancelUse = this.confirmDiscard;
                }
                if(this.currentScreen2 == 12) {
                    // The first presses fill the two buffers. bufferB takes a type 1 or 2 entry
                    // whose field 10 has bit 7 set and low 7 bits zero; bufferA takes a type 5
                    // entry. Once both are set, moveCursor freezes the cursor and the next left
                    // soft applies bufferA to bufferB.
                    if(this.bufferB == null || this.bufferA == null) {
                        if(id < 3 && (this.activeCards[heroIndex][10] & 128) == 128 && (this.activeCards[heroIndex][10] & 127) == 0) {
                            this.bufferB = this.activeCards[heroIndex];
                        }
                        if(id == 5) {
                            this.bufferA = this.activeCards[heroIndex];
                            this.extra2 = heroIndex;
                        }
                    } else {
                        // The table row is (bufferA[0] & 15) % 4 at stride 3 from 113, and the
                        // target kind picks entry 0, 1 or 2. The largest index is 113+3*3+2 = 124,
                        // the last byte of itemData. With low bits 6, for example, it reads
                        // itemData[119..121], and field 10 also gains 6/4+1 = 2.
                        if((this.bufferB[0] >> 13 & 7) == 1) {
                            this.bufferB[10] += this.itemData[113 + (this.bufferA[0] & 15) % 4 * 3] << 4;
                        }
                        if((this.bufferB[0] >> 13 & 7) == 2 && (this.bufferB[0] >> 10 & 7) == 1) {
                            this.bufferB[10] += this.itemData[113 + (this.bufferA[0] & 15) % 4 * 3 + 1] << 4;
                        }
                        if((this.bufferB[0] >> 13 & 7) == 2 && (this.bufferB[0] >> 10 & 7) > 1) {
                            this.bufferB[10] += this.itemData[113 + (this.bufferA[0] & 15) % 4 * 3 + 2] << 4;
                        }
                        this.bufferB[10] += (this.bufferA[0] & 15) / 4 + 1;
                        this.bufferB = null;
                        this.bufferA = null;
                        // Uses up one of the type 5 entry's count and removes it at 0.
                        this.activeCards[this.extra2][10]--;
                        if(this.activeCards[this.extra2][10] <= 0) this.removeCard((int) this.extra2);
                        return;
                    }
                }
            }
            // Right soft unwinds one level at a time: first a pending discard, then the buffer
            // selection, and only then does it leave the screen.
            if(key == -7) {
                if(this.currentScreen2 == 11 && this.confirmDiscard) {
                    this.confirmDiscard = false;
                    this.hud.canCancelUse = this.confirmDiscard;
                    return;
                }
                if(this.bufferB != null || this.bufferA != null) {
                    this.bufferB = null;
                    this.bufferA = null;
                    return;
                }
                if(!this.inBattle) {
                    this.setMode(5);
                } else {
                    this.setMode(8);
                    this.cursorIndex = 1;
                    this.battleEnded = true;
                }
                this.mask = 0x0F;
                this.packStatusBits();
                this.sendEvent((short) -6);
                if(this.ended) {
                    this.sendEvent((short) 51);
                    this.actors[0][5] |= 0x4000;
                }
            }
            return;
        }
        if(this.currentScreen2 == 40) {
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
                this.activeCards[this.cursorPage * 6 + this.cursorIndex][12] = (short) (this.buyPrice >> 16);
                this.activeCards[this.cursorPage * 6 + this.cursorIndex][13] = (short) (this.buyPrice & 65535);
                if(key == -6) {
                    this.enteringPrice = false;
                    this.enteringQuantity = false;
                    this.ended = true;
                    this.buyPrice = 0;
                }
                if(key == -7) {
                    this.enteringPrice = false;
                    this.enteringQuantity = false;
                    // Cancelling zeroes the quantity and both price halves (fields 11..13).
                    for(byte jj = 11; jj < 14; jj++) {
                        this.activeCards[this.cursorPage * 6 + this.cursorIndex][jj] = 0;
                    }
                    this.buyPrice = 0;
                }
                return;
            }
            if(this.enteringQuantity) {
                if(key >= 48 && key < 58) {
                    this.activeCards[this.cursorPage * 6 + this.cursorIndex][11] = (short) (this.activeCards[this.cursorPage * 6 + this.cursorIndex][11] * 10 + (key - 48));
                }
                // Quantity is capped at the count in field 10 after every digit.
                if(this.activeCards[this.cursorPage * 6 + this.cursorIndex][11] > this.activeCards[this.cursorPage * 6 + this.cursorIndex][10]) {
                    this.activeCards[this.cursorPage * 6 + this.cursorIndex][11] = this.activeCards[this.cursorPage * 6 + this.cursorIndex][10];
                }
                if(key == -6) {
                    if(this.activeCards[this.cursorPage * 6 + this.cursorIndex][11] == 0) {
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
                    this.activeCards[this.cursorPage * 6 + this.cursorIndex][11] = 0;
                    this.buyPrice = 0;
                }
                return;
            }
            this.moveCursor(key, 5);
            byte heroIndex = (byte) (this.cursorPage * 6 + this.cursorIndex);
            if(key == -6) {
                // Listing is refused while an alert level is set. Only an entry that is not
                // already listed (field 11 zero) and has type 1 or more qualifies. Types 3 and up
                // ask for a quantity first; the others list exactly one.
                if(this.alertLevel >= 0) return;
                if(this.activeCards[heroIndex][0] != 0 && this.activeCards[heroIndex][11] == 0 && (this.activeCards[heroIndex][0] >> 13 & 7) >= 1) {
                    if((this.activeCards[heroIndex][0] >> 13 & 7) >= 3) {
                        this.enteringQuantity = true;
                        return;
                    }
                    this.enteringPrice = true;
                    this.activeCards[heroIndex][11] = 1;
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
                if(this.ended) {
                    this.sendEvent((short) 51);
                    this.actors[0][5] |= 0x4000;
                }
                this.setMode(5);
            }
        }
        if(this.currentScreen2 == 8) {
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
            // Cells are 0 1 on top and 2 3 below, and choices act only while battleEnded is set. 0
            // fills the slot from the cardStats row given by bits 10..12 of equipment[1][0]. 1
            // opens screen 10. 2 opens screen 18 unless cellData[selectedUnit][7][0] is positive.
            if(key == -6 || key == 53) {
                byte heroIndex = this.findSlotIndex(this.selectedUnit);
                this.turnDone = false;
                if(this.battleEnded) {
                    if(this.cursorIndex == 0) {
                        this.hud.selectedIndex = 2;
                        this.fillSlotStats(this.cardStats[(this.equipment[1][0] & 0x1C00) >> 10], heroIndex);
                        this.animating = true;
                    }
                    if(this.cursorIndex == 1) {
                        this.hud.selectedIndex = 3;
                        this.inBattle = true;
                        this.setMode(10);
                        return;
                    }
                    if(this.cursorIndex == 2) {
                        this.hud.selectedIndex = 4;
                        if(this.cellData[this.selectedUnit][7][0] > 0) return;
                        this.setMode(18);
                    }
                    if(this.cursorIndex == 3) {
                        this.hud.selectedIndex = 5;
                        if(this.alertLevel < 0 && !this.autoPlay) {
                            // Math.abs of nextInt() % 10 gives 0..9, and 5..9 set bonusGranted:
                            // half the cases. The choice does nothing while an alert is active or
                            // autoPlay is on.
                            int roll = Math.abs(this.random.nextInt() % 10);
                            if(roll > 4) {
                                this.bonusGranted = true;
                            }
                            this.unitStats[heroIndex][9] = -1;
                            this.unitStats[heroIndex][11] = 0;
                            this.unitStats[heroIndex][10] = 0;
                            this.endTurn(heroIndex);
                            this.battleEnded = false;
                            this.turnDone = true;
                            return;
                        }
                        return;
                    }
                    this.battleEnded = false;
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
        if(this.currentScreen2 == 13) {
            this.moveCursor2(key, 10);
            if(key == -6 || key == 53) {
                // Only non-null pages of dataTable[2] open. The submenu then counts entries
                // through counts[6], via buttonFocus 7.
                if(this.dataTable[2][this.cursorIndex] != null) {
                    this.currentPage = this.cursorIndex;
                    this.awaitingSelect = true;
                    this.inSubMenu = true;
                    this.setMode(5);
                    this.buttonFocus = 7;
                }
                this.counter = 0;
            }
            if(key == -7) {
                this.setMode(5);
                this.awaitingSelect = false;
                this.inSubMenu = false;
                this.counter = 0;
            }
        }
        if(this.currentScreen2 == 15) {
            this.moveCursor2(key, 3);
            this.counter = 0;
            if(this.cursorIndex == 0) {
                if(key == -4 || key == 54) {
                    this.hud.selectedIndex = 3;
                    // fontSize wraps around within 1..10.
                    this.fontSize++;
                    if(this.fontSize > 10) {
                        this.fontSize = 1;
                    }
                }
                if(key == -3 || key == 52) {
                    this.hud.selectedIndex = 2;
                    this.fontSize--;
                    if(this.fontSize < 1) {
                        this.fontSize = 10;
                    }
                }
            }
            if(key == -6 || key == 53) {
                // Rows 1 and 2 toggle soundFlags[0] and [1]. ServerLink.sessionFlag always follows
                // soundFlags[1], whichever row changed. Left soft on row 0 ends handling.
                if(this.cursorIndex != 0) {
                    this.soundFlags[this.cursorIndex - 1] = !this.soundFlags[this.cursorIndex - 1];
                    ServerLink.sessionFlag = this.soundFlags[1];
                } else {
                    return;
                }
            }
            if(key == -7 || key == 55) {
                this.setMode(5);
                this.inSubMenu = false;
            }
        }
        if(this.currentScreen2 == 18) {
            // Rows 0..4 of cardStats are not listed: position p shows row p+5, over
            // cardStats.length/6 pages (5 for 30 rows).
            this.moveCursor(key, this.cardStats.length / 6);
            byte heroIndex = (byte) (this.cursorPage * 6 + this.cursorIndex);
            if((key == -6 || key == 53) && this.inBattle) {
                int cardIndex = heroIndex + 5;
                if(this.cardStats[cardIndex][0] == 0) return;
                int heroType = (this.equipment[1][0] & 0x1C00) >> 10;
                int cardType = this.cardStats[cardIndex][0] >> 13 & 7;
                // The card must be type 5 or match the hero's type from bits 10..12 of
                // equipment[1][0].
                if(heroType != cardType && cardType != 5) {
                    this.phase = 9;
                    return;
                }
                // Refused when stats[9] plus bits 7..15 of field 5 plus the low byte of field 8
                // times the level in field 9 exceeds stats[15]. For example, 20 + 10 + 3*4 = 42
                // must not exceed stats[15].
                if(this.stats[9] + (this.cardStats[cardIndex][5] >> 7 & 511) + (this.cardStats[cardIndex][8] & 255) * this.cardStats[cardIndex][9] > this.stats[15]) {
                    this.phase = 9;
                    return;
                }
                byte heroIndex2 = this.findSlotIndex(this.selectedUnit);
                this.attackSelected = true;
                this.fillSlotStats(this.cardStats[cardIndex], heroIndex2);
                // The low 3 bits of field 0 choose targeting. Values above 1 resolve at once, with
                // cursor on the unit itself, or on 10 for value 2. Values 0 and 1 enter target
                // selection, with heroClass holding the list position.
                if((this.cardStats[cardIndex][0] & 7) > 1) {
                    this.cursor = this.selectedUnit;
                    if((this.cardStats[cardIndex][0] & 7) == 2) {
                        this.cursor = 10;
                    }
                    this.endTurn(heroIndex2);
                } else {
                    this.animating = true;
                    this.heroClass = heroIndex;
                }
                // keyBits records, per battle slot, the cardStats row that was used.
                this.keyBits[heroIndex2] = (byte) cardIndex;
                this.setMode(8);
                this.cursorIndex = 2;
            }
            if(key == -7 || key == 55) {
                if(this.inBattle) {
                    this.currentScreen2 = 8;
                    this.setMode(8);
                    this.cursorIndex = 2;
                    this.battleEnded = true;
                } else {
                    this.setMode(5);
                }
            }
        }
        if(this.currentScreen2 == 19) {
            byte heroIndex;
            this.moveCursor(key, this.bossTable.length / 6 + 1);
            if((heroIndex = (byte) (this.cursorPage * 6 + this.cursorIndex)) >= this.bossTable.length) return;
            // The cost is recomputed on every key. It starts from base field 3 and is scaled once
            // per owned level by (byte 1 of field 8)/10, with integer division at each step. For
            // example, 100 at factor 15 and level 2 gives 150, then 225.
            this.lootCount = this.bossTable[heroIndex][3];
            int idx = 0;
            while(idx < this.cardStats.length) {
                if(this.cardStats[idx][1] != this.bossTable[heroIndex][1]) {
                    idx++;
                    continue;
                }
                for(int level = 1; level <= this.cardStats[idx][9]; level++) {
                    this.lootCount = this.lootCount * (this.cardStats[idx][8] >> 8 & 255) / 10;
                }
                break;
            }
            if(key == -6) {
                // The level requirement is byte 1 of bossTable field 1 plus 5 per owned level,
                // checked against flags[2]; counters[2] pays the cost.
                int need = 0;
                for(int row = 0; row < this.cardStats.length; row++) {
                    if(this.cardStats[row][1] == this.bossTable[heroIndex][1]) {
                        need = (this.bossTable[heroIndex][1] >> 8 & 255) + this.cardStats[row][9] * 5;
                    }
                }
                if(this.counters[2] < this.lootCount || this.flags[2] < need) return;
                // The search starts at row 5. An owned entry levels up to at most 10. Otherwise
                // the first empty row gets columns 0..8 copied and its level raised by one. With
                // no match and no empty row, nothing happens.
                for(int row = 5; row < this.cardStats.length; row++) {
                    if(this.cardStats[row][1] == this.bossTable[heroIndex][1]) {
                        if(this.cardStats[row][9] < 10) {
                            this.cardStats[row][9]++;
                            this.counters[2] -= this.lootCount;
                        }
                        return;
                    } else if(this.cardStats[row][0] == 0) {
                        for(int col = 0; col < 9; col++) {
                            this.cardStats[row][col] = this.bossTable[heroIndex][col];
                        }
                        this.cardStats[row][9]++;
                        this.counters[2] -= this.lootCount;
                        this.monsterNames[row] = this.buyNames[heroIndex];
                        return;
                    }
                }
            }
            if(key == -7) {
                this.bossTable = (short[][]) null;
                this.buyNames = (char[][]) null;
                this.mask = 0x0F;
                this.sendEvent((short) -6);
                this.setMode(5);
            }
        }
        if(this.currentScreen2 == 20 || this.currentScreen2 == 23) {
            if(key == -1 || key == 50) {
                this.hud.selectedIndex = 2;
                this.cursorIndex--;
                if(this.cursorIndex < 0) {
                    this.cursorIndex = 0;
                }
            }
            if(key == -2 || key == 56) {
                this.hud.selectedIndex = 3;
                if(this.currentScreen2 == 20) {
                    this.cursorIndex++;
                    // Up and down stop at the first null entry; saveNames has 40 rows and
                    // itemNames 15.
                    if(this.cursorIndex > 39 || this.saveNames[this.cursorIndex] == null) {
                        this.cursorIndex--;
                    }
                } else {
                    this.cursorIndex++;
                    if(this.cursorIndex >= this.itemNames.length || this.itemNames[this.cursorIndex] == null) {
                        this.cursorIndex--;
                    }
                }
            }
            if((key == -6 || key == 53) && this.currentScreen2 == 20 && this.canSave) {
                try {
                    MainProg.board.inputMode = 250;
                    // copy the sender part of the line, up to the separator
                    int end = 0;
                    for(int k = 0; k < this.saveNames[this.cursorIndex].length; k++) {
                        if(this.saveNames[this.cursorIndex][k] == ':' || this.saveNames[this.cursorIndex][k] == '\u5bf9') {
                            end = k;
                            break;
                        }
                    }
                    // If no separator is found, end stays 0 and the prefix is just ":". For
                    // example, "abc:hi" gives "abc:".
                    char[] prefix = new char[end + 1];
                    for(int k = 0; k < end; k++) {
                        prefix[k] = this.saveNames[this.cursorIndex][k];
                    }
                    prefix[end] = ':';
                    ((TextBox) MainProg.board).setString(new String(prefix));
                    this.gameOver = true;
                } catch(Exception e) {
                }
            }
            if((key == -7 || key == 55 || key == 42) && this.currentScreen2 == 20) {
                this.hud.selectedIndex = 4;
                this.setMode(5);
            }
            if((key == -7 || key == 55) && this.currentScreen2 == 23) {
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
        if(this.currentScreen2 == 5) {
            this.bonus = 0;
        }
    }

    /**
     * Six entries per page. cursorIndex wraps within 0..5, and page changes reset it to 0. Page up
     * stops at 0, page down wraps to 0 at totalItems, and negative counts act as 0. Nothing moves
     * while both buffers are set.
     */
    private void moveCursor(int key, int totalItems) {
        if(this.bufferA != null && this.bufferB != null) return;
        if(totalItems < 0) {
            totalItems = 0;
        }
        if(key == -3 || key == 52) {
            this.cursorIndex--;
            if(this.cursorIndex < 0) {
                this.cursorIndex = 5;
            }
        }
        if(key == -4 || key == 54) {
            this.cursorIndex++;
            if(this.cursorIndex > 5) {
                this.cursorIndex = 0;
            }
        }
        if(key == -1 || key == 50) {
            this.cursorIndex = 0;
            this.cursorPage--;
            if(this.cursorPage < 0) this.cursorPage = 0;
        }
        if(key == -2 || key == 56) {
            this.cursorIndex = 0;
            this.cursorPage++;
            if(this.cursorPage >= totalItems) {
                this.cursorPage = 0;
            }
        }
    }
}
