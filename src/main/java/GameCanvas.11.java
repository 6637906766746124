import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
    public boolean running;
    
    public static int counter = 0;
    
    public boolean loaded,
	    dirty;
    
    private int selectedIndex = -1;
    
    private byte fadeStep = 0;
    
    public boolean actionPending;
    
    private int menuIndex;
    
    private int lastChoice = -1;
    
    private boolean dialogOpen2 = false,
	    confirmDiscard = false,
	    exitRequested = false;
    
    public char[][][] dialogText;
    
    public boolean actionEnabled;
    
    public GameScreenRenderer hud;
    
    public byte[] counts = new byte[7];
    
    public int buttonFocus,
	    capacity;
    
    private int keyRepeatCount = 0;
    
    public boolean dead,
	    hasKey,
	    isSaving,
	    dirty2;
    
    public short[] slotStates = new short[10];
    
    public short[][] unitStats;
    
    public byte activeUnit;
    
    public boolean animating;
    
    public short[] bonusValues = new short[5];
    
    public byte cursor;
    
    public short[] dropQueue;
    
    public boolean autoPlay,
	    ended;
    
    public byte alertLevel = -1;
    
    public char[] messageText;
    
    public int offsetY;
    
    public boolean detailsOpen;
    
    public Random random = new Random();
    
    public char[][] menuLabels;
    
    public char[][][] dataTable,
	    dialog;
    
    public byte cursorIndex,
	    phase;
    
    public short[][][] cellData = new short[10][12][2];
    
    public byte eventIndex;
    
    public short[] stats = new short[17];
    
    public short[][] activeCards = new short[30][14],
	    defeated = new short[100][6];
    
    public short[][] chestTable;
    
    public boolean canTalk,
	    inSubMenu,
	    awaitingSelect;
    
    public short[] itemList;
    
    public byte currentScreen;
    
    public byte[] keyBits = new byte[10];

    private void drawInfoPanel(Graphics g, GraphicsWrapper gw)
    {
	hud.drawCreateRole(g, gw, cursorIndex);
	
	if (cursorIndex == 0)
	{
	    drawFrame(g, gw, offsetY + 25 + 32, 90, 0, 0, 0, 0);
	    drawFrame(g, gw, offsetY + 102 + 10 + 48 + 32, 90, 1, 32768, 0, 0);
	}

	else
	{
	    drawFrame(g, gw, offsetY + 27 - 12 + 32, 90, 0, 0, 0, 0);
	    drawFrame(g, gw, offsetY + 105 + 16 - 15 + 48 + 32, 90, 1, 32768, 0, 0);
	}
	
	g.setColor(0);
	for (int i = 0; i < menuLabels.length; i++)
	    g.drawChars(menuLabels[i], 0, menuLabels[i].length, 72, 68 + i * 25 + 66, 20);
	
    }
    
    private void drawMenuNames(Graphics g, GraphicsWrapper gw)
    {
	hud.drawCharacterSelect(g, cursorIndex, selectedIndex, dropQueue, dataTable[0]);
	
	for (byte i = 0; i < 3; i++)
	    if (dataTable[0][i] != null)
	    {
		// Bit 15 of the entry chooses the frame variant.
		drawFrame(g, gw, 60, 80 + i * 50 + 33 - 23, dropQueue[i] >> 15 & 1, dropQueue[i], 0, 0);
		g.setColor(0);
		g.drawString(new String(dataTable[0][i]), 90, 80 + i * 50 - 10, 0);
	    }
    }

    private void randomizeUnit(short i)
    {
	// A unit with a positive value here keeps its current stats.
	if (cellData[i][8][0] > 0)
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
	unitStats[i][10] = (short) (2049 | (chestTable[eventIndex][4] & 32768) >> 10);
	
	// weighted pick: percentages in columns 10..14 choose one of columns 5..9
	int r = Math.abs(random.nextInt() % 100);
	// If the percentages add up to r or less, the pick falls back to column 5.
	int type = 5;
	int sum = 0;
	for (byte j = 0; j < 5; j++)
	{
	    sum += chestTable[eventIndex][j + 10];
	    if (r < sum)
	    {
		type = 5 + j;
		break;
	    }
	}
	keyBits[i] = (byte) (type - 5);
	// Only the low 14 bits of the picked column are kept.
	unitStats[i][11] = (short) (chestTable[eventIndex][type] & 0x3fff);
    }

    private void resetUnit(short i)
    {
	// applyAttack uses column 0 as this unit's row in cellData.
	unitStats[i][0] = i;
	unitStats[i][2] = chestTable[eventIndex][5];
	unitStats[i][3] = 0;
	unitStats[i][4] = chestTable[eventIndex][0];
	unitStats[i][5] = 0;
	unitStats[i][6] = 0;
	unitStats[i][7] = chestTable[eventIndex][1];
	unitStats[i][8] = chestTable[eventIndex][2];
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
    private void loadMap(int a, int b)
    {
	try
	{
	    DataInputStream stream;
	    short len;
	    // The page count rounds up: with a = 4, b = 10 and len = 95, 95 / 40 * 40 = 80 differs
	    // from 95, so 3 pages are made, and positions 95 to 119 of the last page stay spaces.
	    if ((len = (stream = new DataInputStream(((Object) this).getClass().getResourceAsStream("helpmo"))).readShort()) / (a * b) * (a * b) != len)
		dialogText = new char[len / (a * b) + 1][a][b];

	    else
		dialogText = new char[len / (a * b)][a][b];

	    // The counters are bytes, so a and b must stay below 128 and there must be fewer than 128
	    // pages.
	    for (byte i = 0; i < dialogText.length; i++)
	    {
		for (byte y = 0; y < a; y++)
		    for (byte x = 0; x < b; x++)
		    {
			dialogText[i][y][x] = ' ';
			// This is the flat position of the cell in the text, so chars are read strictly in
			// order and reading stops at len.
			if (i * a * b + y * b + x < len)
			    dialogText[i][y][x] = stream.readChar();
		    }
	    }

	} catch (Exception e)
	{
	    // a missing or short resource leaves the pages as far as they were read
	}
    }

    private void resetTurn()
    {
	ended = false;
	actionEnabled = false;
	// 40959 clears bits 13 and 14 and keeps bit 15 and the low bits. This is done before the
	// status is packed.
	defeated[0][5] &= 40959;
	packStatusBits();
	phase = 0;
	
	// Columns 11 to 13 of all 30 cards are zeroed for the new turn.
	for (int i = 0; i < 30; i++)
		activeCards[i][11] = (activeCards[i][12] = activeCards[i][13] = 0);
	
    }

    private void applyAttack(int idx, int atkIdx, int opp)
    {
	if ((unitStats[activeUnit][10] & 2048) == 2048)
	{
	    // The value is (base + attacker bonus - defender stat - defender cell bonus) * level / 10.
	    // For example, (20 + 5 - 8 - 2) * 10 / 10 = 15. bonusValues[0] is read before it is
	    // written, even when idx is 0.
	    bonusValues[idx] = (short) ((bonusValues[0] + cellData[unitStats[activeUnit][0]][9 + atkIdx][1] - unitStats[opp][7 + atkIdx] - cellData[opp][11 + atkIdx][1]) * (unitStats[activeUnit][9] >> 8 & 255) / 10);
	    if (unitStats[activeUnit][11] < 0)
		bonusValues[idx] = (short) (bonusValues[idx] / 3);
	    // A negative result becomes 4, not 0.
	    if (bonusValues[idx] < 0)
		bonusValues[idx] = 4;
	    if (!autoPlay && alertLevel < 0)
		bonusValues[idx] = (short) (bonusValues[idx] * (Math.abs(random.nextInt() % 8) + 2 + 5) / 10);
	} else
	    bonusValues[idx] = (short) (-bonusValues[0] * (unitStats[activeUnit][9] >> 8 & 255) / 10);
	
	unitStats[opp][3] += bonusValues[idx];
    }

    // Touch			
    public final void pointerPressed(int x, int y)
    {
	// Branches are tried in order and most of them return, so an earlier match hides every later
	// one.
	this.keyRepeatCount = 0;
	if (this.currentScreen == 11 && this.confirmDiscard)
	{
	    if (this.isConfirmHit(x, y))
		this.hud.selectedIndex = 1;
	    
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	if (this.currentScreen == 0 && this.dialogText != null)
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
	    int click = 0;
	    // The list rows are 21 px tall below y = 105. For example, y = 150 gives row 2.
	    // buttonFocus must be at least 1.
	    if (this.isInside(x, y, 130, 100, 65, (this.counts[this.buttonFocus - 1] + 1) * 21 + 5))
	    {
		this.cursorIndex = (byte) ((y - 100 - 5) / 21);
		if (this.cursorIndex < 0)
		{
		    this.cursorIndex = 0;
		    return;
		}
		// The row is clamped to the last entry.
		if (this.cursorIndex >= this.counts[this.buttonFocus - 1] - 1)
		    this.cursorIndex = (byte) (this.counts[this.buttonFocus - 1] - 1);
	    }
	    return;
	}
	
	// This branch does not return, so a press can also reach the checks below it.
	if (this.actionPending)
	{
	    int click = 0;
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
	
	if (this.ended && this.currentScreen == 5 && !this.inSubMenu && !this.hasKey)
	{
	    if (this.phase == 5)
		return;

	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	if (this.actionEnabled && this.currentScreen == 5 && !this.inSubMenu && !this.hasKey)
	{
	    if (this.isCancelHit(x, y))
		this.hud.selectedIndex = 0;
	    return;
	}
	
	// This branch falls through to the checks below.
	if (!this.hasKey && this.dialog == null && !this.canTalk && this.itemList == null && this.isInside(x, y, -1, 226, 20, 56) && this.alertLevel >= 0 && this.currentScreen == 5)
	{
	    if (this.hud.selectedIndex != -1)
		this.hud.selectedIndex = -1;
	    else
		this.hud.selectedIndex = 37;
	}
	
	if (this.animating)
	{
	    // When lastChoice equals cursor, any press counts as confirm.
	    if (!this.isConfirmHit(x, y) && this.lastChoice != this.cursor)
	    {
		if (this.isCancelHit(x, y))
		    this.hud.selectedIndex = 0;
		return;
	    }
	    this.hud.selectedIndex = 1;
	    return;
	}
	
	if (!this.hasKey && this.dialog == null && !this.canTalk && this.itemList == null && !this.inSubMenu && !this.detailsOpen && this.isInside(x, y, -1, 168, 20, 56) && this.currentScreen == 5)
	{
	    if (this.hud.selectedIndex != -1)
		this.hud.selectedIndex = -1;

	    else
		this.hud.selectedIndex = 36;
	    return;
	}
	
	if (!this.hasKey && this.dialog == null && !this.canTalk && this.itemList == null && this.isInside(x, y, 221, 226, 20, 56) && !this.inSubMenu && this.currentScreen == 5)
	{
	    if (this.hud.selectedIndex != -1)
		this.hud.selectedIndex = -1;

	    else
		this.hud.selectedIndex = 34;

	    // Closing through this tab while details are open also asks to leave.
	    if (this.detailsOpen)
		this.exitRequested = true;
	    return;
	}
	
	if (this.detailsOpen && this.isInside(x, y, 178, 232, 20, 20))
	{
	    this.exitRequested = true;
	    return;
	}
	
	if (!this.hasKey && this.dialog == null && !this.canTalk && this.isInside(x, y, -1, 110, 20, 56) && !this.inSubMenu && this.currentScreen == 5)
	{
	    if (this.hud.selectedIndex != -1)
		this.hud.selectedIndex = -1;

	    else
		this.hud.selectedIndex = 35;
	    return;
	}
	
	if (this.currentScreen == 5 && this.dialog == null && this.canTalk)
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
	    if (this.dialogOpen2)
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
	    // filled slots only once fadeStep is 2.
	    for (byte i = 0; i < 3; i++)
		if (this.dataTable[0][i] != null)
		{
		    if (this.isInside(x, y, 175, 80 + i * 50 - 4, 20, 20))
			this.hud.selectedIndex = 2 + i;
		    
		    if (this.fadeStep == 2 && this.isConfirmHit(x, y))
			this.hud.selectedIndex = 1;
		    
		    if (this.fadeStep == 2 && this.isCancelHit(x, y))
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
	
	if (this.hasKey && this.currentScreen == 5)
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
	
	if (this.dialogOpen2 && this.currentScreen == 5)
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
		if (this.isConfirmHit(x, y) && this.animating)
		{
		    this.hud.selectedIndex = 1;
		    return;
		}
		if (this.isCancelHit(x, y) && this.animating)
		    this.hud.selectedIndex = 0;
		return;
	    }
	    
	    if (this.currentScreen != 13 && this.itemList == null)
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
}
