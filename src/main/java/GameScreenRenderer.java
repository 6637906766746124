/*
 * Draws the menus, dialogs and on-screen controls of a fixed 240x320 screen with MIDP Graphics,
 * using five images loaded once in the constructor. Small pieces are cut from widgetSheet and
 * digitImage by narrowing the clip to the piece's size and drawing the whole image shifted so that
 * the wanted region falls inside the clip. That is why most methods reset the clip to the full
 * screen afterwards. The public selectedIndex field picks which control a screen draws pressed:
 * shifted one pixel right and down with no drop shadow. Its meaning differs from screen to screen.
 * leftArrowOffset, rightArrowOffset, flashCounter and cornerPhase hold small animations that
 * advance once per draw call, so they move only as often as the screens are redrawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreenRenderer {
    public Image backgroundImage;
    public Image logoImage;
    /**
     * Sprite sheet that supplies the arrows, frame strips, corner marks, background tile and
     * ornaments, each picked out as a region by clip and offset.
     */
    public Image widgetSheet;
    public Image tabIconImage;
    /**
     * Digit strip: style 1 glyphs are 7x12 cells starting at row 0, and style 0 glyphs are 6x10
     * cells starting at row 12. drawNumber uses glyph 10 as the minus sign.
     */
    public Image digitImage;
    /**
     * -1 and 0 both mean idle, since drawing happens only while the value is positive.
     * triggerFlash sets it to 9, and each drawFlash call (or the inline copy in drawListMenu)
     * lowers it by one.
     */
    public int flashCounter = -1;
    /**
     * Ranges 0..3 and is shared by every drawCornerMarks call, so all corner marks on screen pulse
     * on one common cycle.
     */
    private byte cornerPhase = 0;
    
    /**
     * Read only by drawItemDetail for menuType 11, where true greys out both buttons.
     */
    public boolean confirmingDiscard = false;
    
    /**
     * Style passed to drawBeveledBox for the main body of drawItemDetail in every layout except
     * 12, 18 and 19.
     */
    public int panelStyle = 2;
    /**
     * Fill colour for style-3 boxes, set through setHighlightColor. drawBeveledBox turns all-zero
     * values back to white.
     */
    private int highlightR = 255;
    private int highlightG = 255;
    private int highlightB = 255;
    /**
     * -1 matches none of the indices compared on any screen here, so nothing is drawn pressed.
     */
    public int selectedIndex = -1;
    
    /**
     * Entries 0 and 1 are set by setSpeedByKey.
     */
    private int[] bobOffsets = {0, 0, 0, -3, 3};
    
    /**
     * Temporary horizontal nudges of the arrow glyphs. tickOffsets moves a negative left offset
     * and a positive right offset back toward 0 by one pixel per call, so a left offset of -3
     * returns to rest after three calls.
     */
    public byte leftArrowOffset = 0;
    public byte rightArrowOffset = 0;

    public GameScreenRenderer() {
        // One catch covers all five loads, so an exception on any image leaves it and every image
        // after it null. For example, a failed logo load also leaves widgetSheet, tabIconImage and
        // digitImage null, while backgroundImage is already set.
        try {
            this.backgroundImage = Image.createImage("/back.png");
            this.logoImage = Image.createImage("/logo.png");
            this.widgetSheet = Image.createImage("/src.png");
            this.tabIconImage = Image.createImage("/r2.png");
            this.digitImage = Image.createImage("/num.png");
        } catch (Exception e) {
        }

    }

    /**
     * Clears the screen to black and anchors the logo's bottom centre at the screen centre, so the
     * logo sits entirely in the upper half.
     */
    public final void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.logoImage, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * option picks the label 0 to 3, and any other value draws no label. Labels 1 and 2 always
     * come out grey, because their cases set the colour after the pressed-red choice.
     */
    public final void drawMainMenu(Graphics g, int option) {
        int x = 86;
        int y = 253;
        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // selectedIndex 2 presses the central 100x25 label button, and 3 and 4 press the small
        // left and right arrow buttons.
        if (this.selectedIndex == 2) {
            this.drawBeveledBox(g, 71, 251, 100, 25, 0, true);
        } else {
            this.drawBeveledBox(g, 70, 250, 100, 25, 0, false);
        }
        if (this.selectedIndex == 3) {
            this.drawBeveledBox(g, 51, 256, 25, 15, 0, true);
            // The arrow x adds leftArrowOffset, so a negative offset slides the arrow left until
            // tickOffsets brings it back.
            this.drawArrow(g, 60 + this.leftArrowOffset + 1, 260, 2);
        } else {
            this.drawBeveledBox(g, 50, 255, 25, 15, 0, false);
            this.drawArrow(g, 60 + this.leftArrowOffset, 259, 2);
        }
        if (this.selectedIndex == 4) {
            this.drawBeveledBox(g, 166, 256, 25, 15, 0, true);
            this.drawArrow(g, 175 + this.rightArrowOffset + 1, 260, 3);
        } else {
            this.drawBeveledBox(g, 165, 255, 25, 15, 0, false);
            this.drawArrow(g, 175 + this.rightArrowOffset, 259, 3);
        }
        // Selection 2 or 5 turns the label red and moves it one pixel with its pressed button.
        if (this.selectedIndex != 2 && this.selectedIndex != 5) {
            g.setColor(0);
        } else {
            g.setColor(16711680);
            x = x + 1;
            y = y + 1;
        }

        switch (option) {
            case 0:
                g.drawString("开始游戏", x, y, 0);
                break;
            case 1:
                g.setColor(12303291);
                g.drawString("游戏指南", x, y, 0);
                break;
            case 2:
                g.setColor(12303291);
                g.drawString("制作人员", x, y, 0);
                break;
            case 3:
                g.drawString("退出游戏", x, y, 0);
        }

        // The arrow nudges advance one step per menu frame. The final clip reset is repeated here,
        // although drawArrow already resets it.
        this.tickOffsets();
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Both buttons are 50x26: the left one starts at x1 and the right one ends at x2. state 0
     * greys the left button and blocks its pressed look, 1 does the same to the right button, 3 to
     * both, and 2 to neither. selectedIndex 0 and 1 press the left and right buttons.
     */
    public final void drawDualButtons(Graphics g, int x1, int x2, int y, String leftLabel, String rightLabel, int state) {
        if (this.selectedIndex == 0 && state != 0 && state != 3) {
            this.drawBeveledBox(g, x1 + 1, y + 1, 50, 26, 0, true);
            if (state != 0 && state != 3) {
                g.setColor(16711680);
            } else {
                g.setColor(12303291);
            }
            g.drawString(leftLabel, x1 + 9, y + 4, 0);
        } else {
            this.drawBeveledBox(g, x1, y, 50, 26, 0, false);
            if (state != 0 && state != 3) {
                g.setColor(0);
            } else {
                g.setColor(12303291);
            }
            g.drawString(leftLabel, x1 + 8, y + 3, 0);
        }

        if (this.selectedIndex == 1 && state != 1 && state != 3) {
            this.drawBeveledBox(g, x2 - 50 + 1, y + 1, 50, 26, 0, true);
            if (state != 1 && state != 3) {
                g.setColor(16711680);
            } else {
                g.setColor(12303291);
            }
            g.drawString(rightLabel, x2 - 40, y + 4, 0);
        } else {
            this.drawBeveledBox(g, x2 - 50, y, 50, 26, 0, false);
            if (state != 1 && state != 3) {
                g.setColor(0);
            } else {
                g.setColor(12303291);
            }
            g.drawString(rightLabel, x2 - 41, y + 3, 0);
        }

        // Connecting bar from one pixel past the left button, x2 - x1 - 102 wide. With x1 30 and
        // x2 210 it runs from x 81, 78 wide, at y+11. The spans used by drawItemDetail give 58 and
        // drawSettingsPanel gives 8.
        this.drawBeveledBox(g, x1 + 51, y + 11, x2 - x1 - 102, 7, 0, false);
    }

    /**
     * Layers a fill, an inner border, horizontal stripes and an optional shadow. Style 0 is white
     * and grey, 1 gold, 2 green, and 3 uses the highlight colour with a white border and a black
     * outline. A style outside 0 to 3 matches no case, so those steps use whatever colour was
     * current.
     */
    public final void drawBeveledBox(Graphics g, int x, int y, int width, int height, int style, boolean pressed) {
        // All-zero highlight values are treated as unset and replaced with white. The replacement
        // is written back to the fields, so pure black can never be a style-3 fill.
        if (this.highlightR == 0 && this.highlightG == 0 && this.highlightB == 0) {
            this.highlightR = 255;
            this.highlightB = 255;
            this.highlightG = 255;
        }

        switch (style) {
            case 0:
                g.setColor(255, 255, 255);
                break;
            case 1:
                g.setColor(255, 205, 0);
                break;
            case 2:
                g.setColor(191, 255, 191);
                break;
            case 3:
                g.setColor(this.highlightR, this.highlightG, this.highlightB);
        }

        g.fillRect(x, y, width, height);
        switch (style) {
            case 0:
                g.setColor(148, 148, 148);
                break;
            case 1:
                g.setColor(148, 119, 0);
                break;
            case 2:
                g.setColor(111, 148, 111);
                break;
            case 3:
                g.setColor(16777215);
        }

        // Inset by one pixel. Because drawRect covers width+1 pixels, the border spans x+1 to
        // x+width-1.
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        if (style == 3) {
            g.setColor(0);
            g.drawRect(x, y, width, height);
        }
        switch (style) {
            case 0:
                g.setColor(220, 220, 220);
                break;
            case 1:
                g.setColor(228, 183, 0);
                break;
            case 2:
                g.setColor(171, 228, 171);
                break;
            case 3:
                g.setColor(220, 220, 220);
        }

        // Stripes fall on every second row from y+3 to y+height-2. A height of 25 gives eleven
        // lines (rows 3, 5 … 23), and heights under 5 give none.
        for(int i = 3; i <= height - 2; i += 2) {
            g.drawLine(x + 2, y + i, x + width - 2, y + i);
        }

        // Unpressed boxes get a drop shadow on the right and bottom edges
        if (!pressed) {
            // The shadow lies just outside the box, at column x+width and row y+height. Pressed
            // callers draw the box one pixel right and down instead, so it occupies that spot.
            g.setColor(0);
            g.drawLine(x + width, y + 1, x + width, y + height + 1);
            g.drawLine(x + 1, y + height, x + width, y + height);
        }

    }

    /**
     * Draws the backdrop, a white box and a centred title. Two 37x10 ornament pieces then sit just
     * left and right of centre, 23 px below the box top. The left piece is sheet columns 37 to 73
     * at row 0. The right piece goes through gw2d with TRANS_MIRROR into its own clip.
     */
    public final void drawTitledBox(Graphics g, GraphicsWrapper gw2d, int x, int y, int width, int height, String title) {
        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawBeveledBox(g, x, y, width, height, 0, false);
        g.setColor(0);
        g.drawString(title, x + width / 2, y + 6, Graphics.TOP | Graphics.HCENTER);
        g.setClip(x + width / 2 - 44, y + 23, 37, 10);
        g.drawImage(this.widgetSheet, x + width / 2 - 44 - 37, y + 23, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width / 2 + 7, y + 23, 37, 10);
        gw2d.drawImageTransformed(this.widgetSheet, x + width / 2 + 7 - 8, y + 23, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Stretches a fixed-height frame to any width. Each middle column is clipped to one pixel and
     * shows sheet column 18+style*6, while the 2-px end caps come from columns 16+shift and
     * 19+shift, all starting at sheet row 29. Style 1 gives middle column 24 with caps 22-23 and
     * 25-26. Widths under 5 get no middle columns. The clip is left on the right cap, so callers
     * reset it.
     */
    private void drawTiledFrame(Graphics g, int x, int y, int width, int height, int style) {
        int columnShift = style * 6;
        int k;
        for(k = 0; k < width - 4; ++k) {
            g.setClip(x + 2 + k, y, 1, height);
            g.drawImage(this.widgetSheet, x + 2 + k - (18 + columnShift), y - 29, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(x, y, 2, height);
        g.drawImage(this.widgetSheet, x - (16 + columnShift), y - 29, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width - 2, y, 2, height);
        g.drawImage(this.widgetSheet, x + width - 2 - (19 + columnShift), y - 29, Graphics.TOP | Graphics.LEFT);
        
    }

    /**
     * Repeats the 8x8 sheet tile at (45,30) in a 25x40 grid covering x 20 to 219 over the full
     * height. Black 5-px bands then cover columns 20-24 and 215-219, the outer tile edges.
     */
    public final void drawBackgroundTiles(Graphics g) {
        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int xOffset = 20;
        int yOffset = 0;
        int x;
        int y;
        for(y = 0; y < 40; ++y) {
            for(x = 0; x < 25; ++x) {
                g.setClip(xOffset + x * 8, yOffset + y * 8, 8, 8);
                g.drawImage(this.widgetSheet, xOffset + x * 8 - 45, yOffset + y * 8 - 30, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(20, 0, 5, 320);
        g.fillRect(215, 0, 5, 320);
    }

    /**
     * Selection 0 shifts both name frames 10 px right compared with the other choice.
     */
    public final void drawCreateRole(Graphics g, GraphicsWrapper gw2d, int selection) {
        this.drawBackgroundTiles(g);
        drawOutlinedText(g, "创建角色", 120, 10, 17, 16770432, 10040064, 2);
        if (selection == 0) {
            this.drawTiledFrame(g, 39, 80, 35, 16, 1);
            this.drawTiledFrame(g, 176, 80, 35, 16, 2);
        } else {
            this.drawTiledFrame(g, 29, 80, 35, 16, 1);
            this.drawTiledFrame(g, 166, 80, 35, 16, 2);
        }

        // The left arrow is the 16x17 sheet region at column 0, row 29 (79 minus 50), and it moves
        // with leftArrowOffset. The right arrow is drawn through gw2d with TRANS_MIRROR and
        // follows rightArrowOffset.
        g.setClip(100 + this.leftArrowOffset, 79, 16, 17);
        g.drawImage(this.widgetSheet, 100 + this.leftArrowOffset, 50, Graphics.TOP | Graphics.LEFT);
        g.setClip(124 + this.rightArrowOffset, 79, 16, 17);
        gw2d.drawImageTransformed(this.widgetSheet, 58 + this.rightArrowOffset, 50, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
        
        g.setClip(0, 0, 240, 320);
        this.drawBeveledBox(g, 49, 121, 142, 126, 0, false);
        this.drawDualButtons(g, 30, 210, 290, "返回", "创建", 2);
        g.setClip(0, 0, 240, 320);
        
        this.tickOffsets();
    }

    /**
     * Three slots sit 50 px apart from y 80, so characterNames and statusFlags need at least three
     * entries. A null portrait shows a create button (selectedIndex 5+i); otherwise the slot shows
     * a frame and a close icon (selectedIndex 2+i).
     */
    public final void drawCharacterSelect(Graphics g, int selection, int highlighted, short[] statusFlags, char[][] characterNames) {
        this.drawBackgroundTiles(g);
        drawOutlinedText(g, "创建选择角色", 120, 10, 17, 16770432, 10040064, 2);

        for(byte i = 0; i < 3; ++i) {
            if (characterNames[i] != null) {
                // Bit 15 of the slot's flags chooses frame style 2 and the label strip at sheet
                // row 20. Otherwise the slot gets style 1 and row 10. Both strips are 48x10 from
                // sheet column 34.
                if ((statusFlags[i] >> 15 & 1) == 0) {
                    this.drawTiledFrame(g, 45, 80 + i * 50, 120, 16, 1);
                    g.setClip(110, 80 + i * 50 + 3, 48, 10);
                    g.drawImage(this.widgetSheet, 76, 80 + i * 50 + 3 - 10, Graphics.TOP | Graphics.LEFT);
                } else {
					this.drawTiledFrame(g, 45, 80 + i * 50, 120, 16, 2);
                    g.setClip(110, 80 + i * 50 + 3, 48, 10);
                    g.drawImage(this.widgetSheet, 76, 80 + i * 50 + 3 - 20, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(0, 0, 240, 320);
				
                // Each filled slot has a close icon 125 px right of its frame, pressed when
                // selectedIndex is i+2.
                if (this.selectedIndex == i + 2) {
                    this.drawCloseIcon(g, 176, 80 + i * 50 - 4 + 1, 20, 20, true);
                } else {
                    this.drawCloseIcon(g, 175, 80 + i * 50 - 4, 20, 20, false);
                }

				// With highlighted -1, the corner marks frame the selected slot. Otherwise they
				// frame only the close icon of the highlighted slot. Each drawn set advances the
				// shared cornerPhase.
				if (highlighted == -1) {
                    if (selection == i) {
                        this.drawCornerMarks(g, 45, 80 + i * 50, 120, 16);
                    }
                } else if (highlighted == i) {
                    this.drawCornerMarks(g, 175, 80 + i * 50 - 4, 20, 20);
                }

            } else {
                if (this.selectedIndex == 5 + i) {
                    this.drawBeveledBox(g, 58, 80 + i * 50 + 1, 108, 25, 0, true);
                } else {
                    this.drawBeveledBox(g, 57, 80 + i * 50, 108, 25, 0, false);
                }

                g.setColor(0);
                g.drawString("创建角色", 77, 80 + i * 50 + 4, 0);
				// Empty slots take the selection marks only while no close icon is highlighted.
				if (selection == i && highlighted == -1) {
                    this.drawCornerMarks(g, 57, 80 + i * 50, 108, 25);
                }
            }
        }
        g.setClip(0, 0, 240, 320);
    }
    
    /**
     * Centres four 6x6 marks on the rectangle's corners. They come from a 2x2 block of sheet
     * cells: top-left at (54,30), top-right (60,30), bottom-left (54,36) and bottom-right (60,36).
     */
    public final void drawCornerMarks(Graphics g, int x, int y, int width, int height) {
        // Pulse: the marks spread out by one pixel for part of the cycle
        if (this.cornerPhase < 3) {
            --x;
            --y;
            width += 2;
            height += 2;
        } 
        // Phases 0, 1 and 2 expand the marks by one pixel on each side, and phase 3 draws them at
        // the given size and then wraps to 0. Three of every four calls are therefore expanded. A
        // screen that draws two sets per frame advances the cycle twice.
        if (this.cornerPhase++ >= 3) {
            this.cornerPhase = 0;
        }
        g.setClip(x - 3, y - 3, 6, 6);
        g.drawImage(this.widgetSheet, x - 57, y - 33, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width - 3, y - 3, 6, 6);
		g.drawImage(this.widgetSheet, x + width - 63, y - 33, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 3, y + height - 3, 6, 6);
		g.drawImage(this.widgetSheet, x - 57, y + height - 39, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width - 3, y + height - 3, 6, 6);
		g.drawImage(this.widgetSheet, x + width - 63, y + height - 39, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Layout depends on menuType. 18 and 19 use a style-1 box and no buttons. 12 adds a style-2
     * strip and moves the stats down 28 px. 40 has no buttons. 11 with confirmingDiscard greys both
     * buttons (state 3). Other bodies use panelStyle.
     */
    public final void drawItemDetail(Graphics g, int selection, int menuType) {
        // The 180x56 header box holds the title, the two arrow buttons and the slot marks.
        this.drawBeveledBox(g, 32, 50, 180, 56, 0, false);
        if (menuType != 18 && menuType != 19) {
			if (menuType == 12) {
                this.drawBeveledBox(g, 32, 106, 180, 30, 2, false);
                this.drawBeveledBox(g, 32, 136, 180, 107, 0, false);
                this.drawBeveledBox(g, 32, 243, 180, 35, 0, false);
                this.drawDualButtons(g, 42, 202, 268, "取消", "确定", 2);
                // The same 25x6 sheet region at (8,12) is drawn rotated or mirrored into 6x25
                // vertical ornaments at the panel corners.
                g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_ROT90, 35, 109, 0);
                g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_MIRROR_ROT270, 204, 109, 0);
                g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_MIRROR_ROT180, 35, 246, 0);
            } else {
                this.drawBeveledBox(g, 32, 106, 180, 107, this.panelStyle, false);
                this.drawBeveledBox(g, 32, 213, 180, 35, 0, false);
				if (menuType == 11 && this.confirmingDiscard) {
                    this.drawDualButtons(g, 42, 202, 238, "取消", "确定", 3);
                } else if (menuType != 40) {
                    this.drawDualButtons(g, 42, 202, 238, "取消", "确定", 2);
                }

                g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_MIRROR_ROT180, 35, 216, 0);
            }
		} else {
			this.drawBeveledBox(g, 32, 106, 180, 50, 1, false);
			this.drawBeveledBox(g, 32, 156, 180, 107, 0, false);
		}

        // Titles exist only for the listed menu types. Any other value leaves the header without a
        // title.
        g.setColor(13369344);
        switch (menuType) {
            case 7:
                g.drawString("购买", 37, 55, 0);
                break;
            case 9:
                g.drawString("贩卖", 37, 55, 0);
                break;
            case 10:
                g.drawString("使用", 37, 55, 0);
                break;
            case 11:
                g.drawString("丢弃", 37, 55, 0);
                break;
            case 12:
                g.drawString("镶嵌", 37, 55, 0);
                break;
            case 18:
                g.drawString("技能", 37, 55, 0);
                break;
            case 19:
                g.drawString("学习", 37, 55, 0);
                break;
            case 21:
                g.drawString("交易", 37, 55, 0);
                break;
            case 40:
                g.drawString("销售", 37, 55, 0);
                break;
            case 45:
                g.drawString("装备", 37, 55, 0);
        }


        // selectedIndex 2 and 3 press the two small arrow boxes at the right of the header, and
        // the arrows follow their boxes.
        if (this.selectedIndex == 2) {
            this.drawBeveledBox(g, 188, 53, 15, 11, 0, true);
        } else {
            this.drawBeveledBox(g, 187, 52, 15, 11, 0, false);
        }

        if (this.selectedIndex == 3) {
            this.drawBeveledBox(g, 188, 64, 15, 11, 0, true);
        } else {
            this.drawBeveledBox(g, 187, 63, 15, 11, 0, false);
        }

        if (this.selectedIndex == 2) {
            this.drawArrow(g, 192, 56, 0);
        } else {
            this.drawArrow(g, 191, 55, 0);
        }

        if (this.selectedIndex == 3) {
            this.drawArrow(g, 192, 68, 1);
        } else {
            this.drawArrow(g, 191, 67, 1);
        }

        g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_MIRROR_ROT270, 204, 53, 0);
        g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_ROT270, 204, 78, 0);
        g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_MIRROR_ROT90, 35, 78, 0);
		
		 if (menuType != 18 && menuType != 19) {
            // In menuType 12 the stat labels move down 28 px, matching the 30-px strip that pushes
            // the body box from y 106 to 136.
            int yOffset = menuType == 12 ? 28 : 0;
            g.setColor(26316);
            g.drawString("Lv", 162, 112 + yOffset, 0);
            g.drawString("物攻", 37, 131 + yOffset, 0);
            g.drawString("物防", 37, 151 + yOffset, 0);
            g.drawString("魔功", 37, 171 + yOffset, 0);
            g.drawString("魔防", 37, 191 + yOffset, 0);
            g.drawString("增血", 122, 131 + yOffset, 0);
            g.drawString("增魔", 122, 151 + yOffset, 0);
            g.drawString("敏捷", 122, 171 + yOffset, 0);
            g.setColor(213909504);
			g.drawString("金钱", 64, 216 + yOffset, 0);
        } else {
			g.setColor(26316);
			g.drawString("Lv", 162, 112, 0);
			g.drawString("需技能点", 54, 133, 0);
		}

		// Slots sit 27 px apart, so the 21x21 marks go at x 45 + 27*selection, giving x 45 for
		// slot 0 and 126 for slot 3.
		this.drawCornerMarks(g, 13 + selection * 27 + 32, 78, 21, 21);
        g.setClip(0, 0, 240, 320);
    }

    public final void drawTabPanel(Graphics g, int menuId) {
        // closePressed draws the close icon pressed: it is set by selectedIndex 6 for menus 4 and 5 and by
        // 4 otherwise.
        boolean closePressed = false;
        // In menus 4 and 5, indices 4 and 5 press the scroll arrows, so the close icon uses 6
        // there.
        if (menuId != 4 && menuId != 5) {
            if (this.selectedIndex == 4) {
                closePressed = true;
            }
        } else if (this.selectedIndex == 6) {
            closePressed = true;
        }

        if (menuId == 0 || menuId == 1) {
            this.drawBeveledBox(g, 37, 50, 166, 208, 0, false);
            g.setColor(13369344);
            if (menuId == 0) {
                g.drawString("状态", 44, 56, 0);
            }
            if (menuId == 1) {
                g.drawString("属性", 44, 56, 0);
            }
            if (menuId == 0) {
                // Both clips show the 7x12 cell at digitImage column 84, stacked at y 80 and 102.
                // That column lies past the cells for 0-9 and the minus sign (columns 0 to 76)
                // that drawNumber uses.
                g.setClip(152, 80, 7, 12);
                g.drawImage(this.digitImage, 68, 80, Graphics.TOP | Graphics.LEFT);
                g.setClip(152, 102, 7, 12);
                g.drawImage(this.digitImage, 68, 102, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
            }
        }

        if (menuId == 3) {
            this.drawScrollPanel(g, 23);
            g.setColor(13369344);
            g.drawString("任务纪录", 40, 56, 0);
        }

        if (menuId == 4 || menuId == 5) {
			this.drawBeveledBox(g, 61, 50, 118, 218, 0, false);
            g.setColor(13369344);
            if (menuId == 5) {
                g.drawString("附近玩家", 68, 56, 0);
            } else {
                g.drawString("好友", 68, 56, 0);
            }

            if (this.selectedIndex == 4) {
                this.drawBeveledBox(g, 160, 54, 15, 11, 0, true);
                this.drawArrow(g, 165, 57, 0);
            } else {
                this.drawBeveledBox(g, 159, 53, 15, 11, 0, false);
                this.drawArrow(g, 164, 56, 0);
            }

            if (this.selectedIndex == 5) {
                this.drawBeveledBox(g, 160, 66, 15, 11, 0, true);
                this.drawArrow(g, 165, 70, 1);
            } else {
                this.drawBeveledBox(g, 159, 65, 15, 11, 0, false);
                this.drawArrow(g, 164, 69, 1);
            }
        }

        // The tab arrows are pressed by indices 0 and 1. The offsets advance only here, so they
        // stay frozen while menu 5 is shown.
        if (menuId != 5) {
            if (this.selectedIndex == 0) {
                this.drawBeveledBox(g, 95, 43, 25, 15, 0, true);
                this.drawArrow(g, 105 + this.leftArrowOffset, 47, 2);
            } else {
                this.drawBeveledBox(g, 94, 42, 25, 15, 0, false);
                this.drawArrow(g, 104 + this.leftArrowOffset, 46, 2);
            }

            if (this.selectedIndex == 1) {
                this.drawBeveledBox(g, 122, 43, 25, 15, 0, true);
                this.drawArrow(g, 133 + this.rightArrowOffset, 47, 3);
            } else {
                this.drawBeveledBox(g, 121, 42, 25, 15, 0, false);
                this.drawArrow(g, 132 + this.rightArrowOffset, 46, 3);
            }
            
            this.tickOffsets();
        }

        if (menuId != 4 && menuId != 5) {
            // Menu 3 already gets its close icon from drawScrollPanel, so none is drawn here.
            if (menuId != 3) {
                this.drawCloseIcon(g, 188, 243, 20, 20, closePressed);
            }
        } else {
            this.drawCloseIcon(g, 164, 253, 20, 20, closePressed);
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * menuType 0 is a fixed two-column grid, 4 a six-row list, 7 a two-entry list, and anything
     * else a list of items.length rows. The selected row turns red and is indented 10 px.
     */
    public final void drawListMenu(Graphics g, int menuType, int selection, char[][] items) {
        int row;
        int col;
        if (menuType == 0) {
            // Two columns of three entries; the last entry is always the settings item
            for (int i = 0; i < 6; ++i) {
                col = 26;
                row = 0;
                // Entries above 2 move to the right column. The -114 cancels 3*38, so entry 3
                // lines up with entry 0 at y 105, followed by 143 and 181.
                if (i > 2) {
                    col = 130;
                    row = -114;
                }

                // The selected cell is drawn larger (84x33 at a one-pixel inset) than the others
                // (78x25 inset by 3 and 4).
                if (i == selection) {
                    this.drawBeveledBox(g, col + 1, row + 105 + i * 38 + 1, 84, 33, 0, false);
                } else {
					this.drawBeveledBox(g, col + 3, row + 105 + i * 38 + 4, 78, 25, 0, false);
				}
                if (i == selection) {
                    g.setColor(16711680);
                } else {
                    g.setColor(26316);
                }

                if (i == 5) {
                    g.drawString("系统设置", col + 8, row + 105 + i * 38 + 8, 0);
                } else {
                    // items needs at least five entries here, because entry 5 always shows the
                    // fixed settings label instead.
                    g.drawString(new String(items[i], 0, items[i].length), col + 8, row + 105 + i * 38 + 8, 0);
                }
            }

            // Same flash as drawFlash, around the selected cell. The rectangle shows only at
            // counts 9, 6 and 3, where the % 3 terms are zero, so it sits at col+5 with size
            // 76x25. Its colour runs (111,93,255), (108,96,255), (105,99,255), and one step per
            // draw makes the flash last nine draws.
            if (this.flashCounter > 0) {
                col = 26;
                row = 0;
                if (selection > 2) {
                    col = 130;
                    row = -114;
                }

                if (this.flashCounter % 3 == 0) {
                    g.setColor(102 + this.flashCounter, 102 - this.flashCounter, 255);
                    g.drawRect(col + 5 - this.flashCounter % 3, row + 105 + selection * 38 + 5 - this.flashCounter % 3, 76 + this.flashCounter % 3 * 2, 25 + this.flashCounter % 3 * 2);
                }

                --this.flashCounter;
                if (this.flashCounter <= 0) {
                    this.flashCounter = 0;
                }
            }
		} 
        else if (menuType == 4) {
            this.drawBeveledBox(g, 130, 100, 75, 136, 0, false);
            g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_ROT270, 197, 209, 0);
            // col acts as the row index here. Row 5 is a fixed label, so items needs five entries.
            for(col = 0; col < 6; ++col) {
                if (col == 5) {
                    if (col == selection) {
                        g.setColor(16711680);
                        g.drawString("打　探", 145, 105 + col * 21, 0);
                    } else {
                        g.setColor(26316);
                        g.drawString("打　探", 135, 105 + col * 21, 0);
                    }
                } else if (col == selection) {
                    g.setColor(16711680);
                    g.drawString(new String(items[col], 0, items[col].length), 145, 105 + col * 21, 0);
                } else {
                    g.setColor(26316);
                    g.drawString(new String(items[col], 0, items[col].length), 135, 105 + col * 21, 0);
                }
            }

			// The flash rectangle is 69x21 and starts 2 px above the selected row's text.
			this.drawFlash(g, 133, 105 + selection * 21 - 2, 69, 21);
        } 
		else if (menuType == 7) {
            this.drawBeveledBox(g, 130, 100, 75, 52, 0, false);
            g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_ROT270, 196, 124, 0);
            // A selection other than 0 or 1 draws neither label.
            if (selection == 0) {
                g.setColor(16711680);
                g.drawString("私聊", 145, 105, 0);
                g.setColor(26316);
                g.drawString("删除", 135, 126, 0);
            } else if (selection == 1) {
                g.setColor(26316);
                g.drawString("私聊", 135, 105, 0);
                g.setColor(16711680);
                g.drawString("删除", 145, 126, 0);
            }

            this.drawFlash(g, 133, 105 + selection * 21 - 2, 69, 21);
        } 
		else {
            // Box height is 10 + 21 per item, so three items give 73 px. The ornament is placed
            // from the bottom at 83 + 21n, which is y 146 for three items.
            this.drawBeveledBox(g, 130, 100, 75, 10 + items.length * 21 - 5 + 5, 0, false);
            g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_ROT270, 197, 100 + items.length * 21 - 22 + 5, 0);
            for(col = 0; col < items.length; ++col) {
                if (col == selection) {
                    g.setColor(16711680);
                    g.drawString(new String(items[col], 0, items[col].length), 145, 105 + col * 21, 0);
                } else {
                    g.setColor(26316);
                    g.drawString(new String(items[col], 0, items[col].length), 135, 105 + col * 21, 0);
                }
            }

            this.drawFlash(g, 133, 105 + selection * 21 - 2, 69, 21);
        }
    }

    /**
     * Alignment 0 treats startX as the left edge, 1 as the right edge, and any other value draws
     * nothing. Digits step 6 px in style 0 and 7 px otherwise.
     */
    public final void drawNumber(Graphics g, int number, int startX, int y, int alignment, int style) {
        boolean isNegative = false;
        if (number < 0) {
            isNegative = true;
            number *= -1;
        }

        int pos;
        if (alignment == 0) {
            // Left-aligned: digits are drawn from the most significant one
            int len = (new StringBuffer().append("").append(number)).length();
            pos = 1;
            if (isNegative) {
                // The minus sign is always glyph 10 at style-1 size. For style 0 it is raised 3
                // px, and either way the digits start 7 px further right.
                if (style == 1) {
                    drawDigit(g, this.digitImage, 10, startX, y, 1);
                } else {
                    drawDigit(g, this.digitImage, 10, startX, y - 3, 1);
                }

                startX += 7;
            }

            int j;
            for(j = 1; j < len; ++j) {
                pos *= 10;
            }

            j = 0;
            do {
                int d = number / pos;
                number %= pos;
                pos /= 10;
                if (style == 0) {
                    drawDigit(g, this.digitImage, d, startX + j * 6, y, style);
                } else {
                    drawDigit(g, this.digitImage, d, startX + j * 7, y, style);
                }
                ++j;
            } while(pos > 0);
        } else if (alignment == 1) {
            // Right-aligned: digits are drawn leftwards from startX
            pos = 0;

            // Digits go out least significant first. 42 in style 0 at startX 100 puts 2 at 94 and
            // 4 at 88. A value of 0 draws no digits on this path.
            while(number > 0) {
                if (style == 0) {
                    drawDigit(g, this.digitImage, number % 10, startX - (pos + 1) * 6, y, style);
                } else {
                    drawDigit(g, this.digitImage, number % 10, startX - (pos + 1) * 7, y, style);
                }

                ++pos;
                number /= 10;
            }

            // The minus sign goes one cell left of the last digit drawn.
            if (isNegative) {
                if (style == 1) {
                    drawDigit(g, this.digitImage, 10, startX - (pos + 1) * 7, y, 1);
                } else {
                    drawDigit(g, this.digitImage, 10, startX - (pos + 1) * 6, y - 3, 1);
                }
            }
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Style 0 shows the 6x10 cell at column digit*6, row 12. Any other style shows the 7x12 cell
     * at column digit*7, row 0. The clip is left narrowed; drawNumber resets it.
     */
    private static void drawDigit(Graphics g, Image image, int digit, int x, int y, int style) {
        if (style == 0) {
            g.setClip(x, y, 6, 10);
            g.drawImage(image, x - digit * 6, y - 12, 0);
        } else {
            g.setClip(x, y, 7, 12);
            g.drawImage(image, x - digit * 7, y, 0);
        }

    }

    /**
     * Directions 0 and 1 are 7x4 glyphs from sheet (71,30) and (67,38). Directions 2 and 3 are 4x7
     * glyphs from (67,30) and (74,38). Directions 4 and 5 are 8-px-wide pieces from (0,13) and
     * (0,17). Other values draw nothing, but the clip is still reset.
     */
    public final void drawArrow(Graphics g, int x, int y, int direction) {
        switch (direction) {
            case 0:
                g.setClip(x, y, 7, 4);
                g.drawImage(this.widgetSheet, x - 71, y - 30, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.setClip(x, y, 7, 4);
                g.drawImage(this.widgetSheet, x - 67, y - 38, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setClip(x, y, 4, 7);
                g.drawImage(this.widgetSheet, x - 67, y - 30, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.setClip(x, y, 4, 7);
                g.drawImage(this.widgetSheet, x - 74, y - 38, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                g.setClip(x, y, 8, 4);
                g.drawImage(this.widgetSheet, x, y - 13, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                g.setClip(x, y, 8, 5);
                g.drawImage(this.widgetSheet, x, y - 17, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * menuType 20 fills the panel with the highlight colour (style 3). selectedIndex 2 and 3 press
     * the scroll arrows and 4 presses the close icon.
     */
    public final void drawScrollPanel(Graphics g, int menuType) {
        if (menuType == 20) {
            this.drawBeveledBox(g, 37, 50, 166, 208, 3, false);
        } else {
            this.drawBeveledBox(g, 37, 50, 166, 208, 0, false);
        }

        if (this.selectedIndex == 2) {
            this.drawBeveledBox(g, 184, 54, 15, 11, 0, true);
            this.drawArrow(g, 189, 57, 0);
        } else {
            this.drawBeveledBox(g, 183, 53, 15, 11, 0, false);
            this.drawArrow(g, 188, 56, 0);
        }

        if (this.selectedIndex == 3) {
            this.drawBeveledBox(g, 184, 66, 15, 11, 0, true);
            this.drawArrow(g, 189, 70, 1);
        } else {
            this.drawBeveledBox(g, 183, 65, 15, 11, 0, false);
            this.drawArrow(g, 188, 69, 1);
        }

        if (this.selectedIndex == 4) {
            this.drawCloseIcon(g, 189, 244, 20, 20, true);
        } else {
            this.drawCloseIcon(g, 188, 243, 20, 20, false);
        }

    }

    /**
     * Covers the whole screen with the same 8x8 tile drawBackgroundTiles uses. It then draws three
     * 234-wide boxes: a top bar, a central area and a bottom bar, with two white 140x10 strips
     * inside the top bar.
     */
    public final void drawBattleFrame(Graphics g) {
        for(int i = 0; i < 30; ++i) {
            for(int j = 0; j < 40; ++j) {
                g.setClip(i * 8, j * 8, 8, 8);
                g.drawImage(this.widgetSheet, i * 8 - 45, j * 8 - 30, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, 240, 320);
        int boxWidth = 234;
        this.drawBeveledBox(g, 3, 3, boxWidth, 27, 0, false);
        this.drawBeveledBox(g, 3, 252, boxWidth, 27, 0, false);
        g.setColor(255, 255, 255);
        g.fillRect(88, 6, 140, 10);
        g.fillRect(88, 17, 140, 10);
        this.drawBeveledBox(g, 3, 33, boxWidth, 216, 0, false);
        g.setClip(0, 0, 240, 320);
    }

    public final void drawSideTabs(Graphics g) {
        int xOffset = 221;

        // Tabs 0 to 2 hang on the right edge at x 221 and tabs 3 to 5 on the left at x -1. Each is
        // 20x56, stacked 58 px apart from y 120, and pressed when selectedIndex is 32+i.
        for(byte i = 0; i < 6; ++i) {
            if (i >= 3) {
                xOffset = -1;
            }

            g.setClip(0, 0, 240, 320);
            if (this.selectedIndex == i + 32) {
                if (i >= 3) {
                    this.drawBeveledBox(g, xOffset + 1, 120 + i % 3 * 58 + 1, 20, 56, 0, true);
                } else {
                    this.drawBeveledBox(g, xOffset - 1, 120 + i % 3 * 58 + 1, 20, 56, 0, true);
                }
            } else {
                this.drawBeveledBox(g, xOffset, 120 + i % 3 * 58, 20, 56, 0, false);
            }

            // This clip is replaced in every branch below before anything is drawn.
            g.setClip(xOffset + 4, 120 + i % 3 * 58 + 5, 12, 48);
            if (this.selectedIndex == i + 32) {
                if (i >= 3) {
                    g.setClip(xOffset + 5, 120 + i % 3 * 58 + 6, 12, 48);
                    // Tab i shows the 12-px tabIconImage column at index 5-i, so tab 0 uses the last
                    // icon and tab 5 the first. Pressed tabs and icons shift one pixel toward the
                    // screen centre.
                    g.drawImage(this.tabIconImage, xOffset + 4 - (5 - i) * 12 + 1, 120 + i % 3 * 58 + 5 + 1, 0);
                } else {
                    g.setClip(xOffset + 3, 120 + i % 3 * 58 + 6, 12, 48);
                    g.drawImage(this.tabIconImage, xOffset + 4 - (5 - i) * 12 - 1, 120 + i % 3 * 58 + 6, 0);
                }
            } else {
                g.setClip(xOffset + 4, 120 + i % 3 * 58 + 5, 12, 48);
                g.drawImage(this.tabIconImage, xOffset + 4 - (5 - i) * 12, 120 + i % 3 * 58 + 5, 0);
            }
        }

        g.setClip(0, 0, 240, 320);
    }

    public final void drawBottomBar(Graphics g) {
        // Ten 16x16 keys labelled 0 to 9 sit 18 px apart from x 22. Key i is pressed when
        // selectedIndex is 4+i, and the delete key at x 202 when it is 14. These rectangles are
        // the ones keypadDigit hit-tests.
        for(byte i = 0; i < 10; ++i) {
            if (this.selectedIndex == i + 4) {
                this.drawBeveledBox(g, 22 + i * 18 + 1, 280, 16, 16, 0, true);
                this.drawNumber(g, i, 22 + i * 18 + 6, 282, 0, 1);
            } else {
                this.drawBeveledBox(g, 22 + i * 18, 279, 16, 16, 0, false);
                this.drawNumber(g, i, 22 + i * 18 + 5, 281, 0, 1);
            }
        }

        if (this.selectedIndex == 14) {
            this.drawBeveledBox(g, 203, 280, 16, 16, 0, true);
            this.drawArrow(g, 209, 285, 2);
        } else {
            this.drawBeveledBox(g, 202, 279, 16, 16, 0, false);
            this.drawArrow(g, 208, 284, 2);
        }

    }

    /**
     * Tests a point against the unpressed key rectangles of drawBottomBar, with inclusive bounds.
     * A tap at x 60 hits key 2 (58 to 74) and turns 12 into 122. The delete key turns 122 into 12.
     * Points in the 1-px gaps (x 39, for example) or off the bar return currentValue unchanged.
     */
    public static int keypadDigit(int x, int y, int currentValue) {
        int newValue = currentValue;
        
        // The key at the right end of the bar deletes the last digit
        if (x >= 202 && x <= 218 && y >= 279 && y <= 295) {
            newValue = currentValue / 10;
        } else {
            for(byte i = 0; i < 10; ++i) {
                if (x >= 22 + i * 18 && x <= 22 + i * 18 + 16 && y >= 279 && y <= 295) {
                    newValue = currentValue * 10 + i;
                }
            }
        }

        return newValue;
    }

    /**
     * -6 sets entries 0 and 1 to 4 and 2, and -7 sets them to 2 and 4. Any other key code leaves
     * the array as it is.
     */
    public final void setSpeedByKey(int keyCode) {
        if (keyCode == -6) {
            this.bobOffsets[0] = 4;
            this.bobOffsets[1] = 2;
        }

        if (keyCode == -7) {
            this.bobOffsets[1] = 4;
            this.bobOffsets[0] = 2;
        }
    }
    
    /**
     * One step per call moves each arrow nudge toward rest: a negative left offset rises and a
     * positive right offset falls. Offsets of the opposite sign are left alone.
     */
    public final void tickOffsets() {
        if (this.leftArrowOffset < 0) {
            ++this.leftArrowOffset;
        }
        if (this.rightArrowOffset > 0) {
            --this.rightArrowOffset;
        }
    }
    
    /**
     * Draws the outline colour at the first passes offsets, in the order right, down, left, up,
     * then a (1,1) shadow, then the fill on top. passes above 1 uses all four offsets, 1 uses two,
     * 0 uses one, and negative values use none. The callers' anchor 17 is TOP|HCENTER.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor, int passes) {
        int[] offsets = new int[]{1, 0, 0, 1, -1, 0, 0, -1};
        if (passes > 1) {
            passes = 4;
        } else {
            ++passes;
        }

        g.setColor(outlineColor);

        int k;
        for(k = 0; k < passes; ++k) {
            g.drawString(text, x + offsets[k * 2], y + offsets[k * 2 + 1], anchor);
        }

        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * Draws the box, then a grey X of three parallel lines per diagonal, inset 4 px. When pressed,
     * the X moves with the box.
     */
    public final void drawCloseIcon(Graphics g, int x, int y, int width, int height, boolean pressed) {
        if (pressed) {
            this.drawBeveledBox(g, x + 1, y + 1, width, height, 0, pressed);
        } else {
            this.drawBeveledBox(g, x, y, width, height, 0, pressed);
        }

        if (pressed) {
            ++x;
            ++y;
        }

        g.setColor(100, 100, 100);
        g.drawLine(x + 4, y + 4, x + width - 4, y + height - 4);
        g.drawLine(x + 5, y + 3, x + width - 4 + 1, y + height - 4 - 1);
        g.drawLine(x + 3, y + 5, x + width - 4 - 1, y + height - 4 + 1);
        g.drawLine(x + 4, y + height - 4, x + width - 4, y + 4);
        g.drawLine(x + 3, y + height - 4 - 1, x + width - 4 - 1, y + 3);
        g.drawLine(x + 5, y + height - 4 + 1, x + width - 4 + 1, y + 5);
    }
    
    /**
     * selectedIndex 2 and 3 press the left and right arrow boxes, and 4 and 5 press the two 50x23
     * buttons. The bottom pair spans x 65 to 175, so its connecting bar is only 8 px wide.
     */
    public final void drawSettingsPanel(Graphics g) {
        this.drawBeveledBox(g, 60, 50, 120, 130, 0, false);
        g.setColor(213909504);
        g.drawString("设置", 66, 56, 0);
        // Rotating the 25x6 sheet region makes it 6x25, the exact size of this clip.
        g.setClip(170, 54, 6, 25);
        g.drawRegion(this.widgetSheet, 8, 12, 25, 6, Sprite.TRANS_MIRROR_ROT270, 170, 54, 0);
        g.setClip(0, 0, 240, 320);
        if (this.selectedIndex == 2) {
            this.drawBeveledBox(g, 121, 82, 14, 18, 0, true);
            this.drawArrow(g, 126, 87, 2);
        } else {
            this.drawBeveledBox(g, 120, 81, 14, 18, 0, false);
            this.drawArrow(g, 125, 86, 2);
        }

        if (this.selectedIndex == 3) {
            this.drawBeveledBox(g, 157, 82, 14, 18, 0, true);
            this.drawArrow(g, 162, 87, 3);
        } else {
            this.drawBeveledBox(g, 156, 81, 14, 18, 0, false);
            this.drawArrow(g, 161, 86, 3);
        }

        if (this.selectedIndex == 4) {
            this.drawBeveledBox(g, 121, 110, 50, 23, 0, true);
        } else {
            this.drawBeveledBox(g, 120, 109, 50, 23, 0, false);
        }

        if (this.selectedIndex == 5) {
            this.drawBeveledBox(g, 121, 140, 50, 23, 0, true);
        } else {
            this.drawBeveledBox(g, 120, 139, 50, 23, 0, false);
        }
        this.drawDualButtons(g, 65, 175, 170, "返回", "确定", 2);
    }
    
    /**
     * Starting at 9 gives three visible rectangles, at counts 9, 6 and 3, spread over the next
     * nine flash draws.
     */
    public final void triggerFlash() {
        this.flashCounter = 9;
    }
    
    public final void drawMinimapFrame(Graphics g, boolean pressed) {
        this.drawBeveledBox(g, 46, 65, 148, 183, 0, false);
        // Both ornaments use the 37x10 sheet region at column 37, row 0: the left one as it is,
        // the right one mirrored.
        g.setClip(71, 72, 37, 10);
		g.drawImage(this.widgetSheet, 34, 72, Graphics.TOP | Graphics.LEFT);
        g.setClip(125, 72, 37, 10);
        g.drawRegion(this.widgetSheet, 37, 0, 37, 10, Sprite.TRANS_MIRROR, 125, 72, 0);
        g.setClip(0, 0, 240, 320);
        this.drawCloseIcon(g, 178, 232, 20, 20, pressed);
        g.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws only at counts divisible by 3. At those counts the % 3 adjustments are zero, so the
     * rectangle matches the given bounds. The colour drifts from (111,93,255) toward (105,99,255),
     * and the counter drops by one per call, settling at 0.
     */
    public final void drawFlash(Graphics g, int x, int y, int width, int height) {
        if (this.flashCounter > 0) {
            if (this.flashCounter % 3 == 0) {
                g.setColor(102 + this.flashCounter, 102 - this.flashCounter, 255);
                g.drawRect(x - this.flashCounter % 3, y - this.flashCounter % 3, width + this.flashCounter % 3 * 2, height + this.flashCounter % 3 * 2);
            }

            --this.flashCounter;
            if (this.flashCounter <= 0) {
                this.flashCounter = 0;
            }
        }

    }
    
    /**
     * Takes effect on the next style-3 box. (0,0,0) is replaced there by white.
     */
    public final void setHighlightColor(int r, int g, int b) {
        this.highlightR = r;
        this.highlightG = g;
        this.highlightB = b;
    }
}
