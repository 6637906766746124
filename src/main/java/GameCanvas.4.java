import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
    public boolean running;
    public static int counter = 0;
    public boolean actionPending;
    public short[][] positions = new short[12][2];
    public char[][] classTexts = new char[2][];
    private int cardPage = 0;
    public boolean visible;
    public byte[] itemData = new byte[125];
    public Image backgroundImage;
    public byte[] colors = new byte[4];
    public char[][] classText;
    public boolean inBattle = false;
    public boolean dialogOpen;
    public char[][] itemNames = new char[15][];
    public short[] keyItems = new short[15];
    public Image backBuffer;
    public char[][] menuLabels;
    public char[][][] textTables;
    public byte animFrame4;
    public byte cursorIndex;
    public byte cursorRow;
    public byte cursorCol;
    public byte animFrame;
    public byte bombCount;
    public byte arrowCount;
    public short[][][] battlePositions = new short[10][12][2];
    public short[] stats = new short[17];
    public int[] pullCounters = new int[3];
    public byte[] flags = new byte[7];
    public short[][] equipment = new short[6][11];
    public short[][] activeCards = new short[30][14];
    public byte[] packedTable = new byte[256];
    public short[][] cardStats = new short[30][10];
    public char[][] monsterNames = new char[30][];
    public int extra;
    public short[][] cardTable;
    public short[][] markers = new short[20][8];
    public short[] itemList;
    public int endTime;
    public byte currentScreen;
    public char[][] creditText;
    public char[][] rankNames;

    public final void setMode(int currentScreen)
    {
        // Cleared first so that screens outside the list below never keep an old image. A failed
        // load also leaves it null.
        this.backBuffer = null;
        this.currentScreen = (byte)currentScreen;
        this.arrowCount = 0;
        this.bombCount = 0;
        this.animFrame = 0;
        this.animFrame4 = 0;
        this.cursorCol = 0;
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
                // Markers are reset only once cardTable has been loaded.
                if (this.cardTable != null)
                {
                    for (int i = 0; i < this.markers.length; ++i)
                    {
                        this.resetEntry(this.markers[i], -1, -1);
                    }
                }
            }
            if (this.currentScreen == 45 || this.currentScreen == 40 || this.currentScreen == 6 || this.currentScreen == 7 || this.currentScreen == 9 || this.currentScreen == 10 || this.currentScreen == 11 || this.currentScreen == 12 || this.currentScreen == 16 || this.currentScreen == 21)
            {
                this.backBuffer = Image.createImage("/b.png");
            }
            if (this.currentScreen == 8)
            {
                // Images are released and the sub-level is entered only on the first entry.
                // Re-entering while inBattle keeps them.
                if (!this.inBattle)
                {
                    this.releaseImages(1);
                    this.enterSubLevel();
                }
                this.dialogOpen = false;
                this.inBattle = true;
                // Re-allocated with 14 slots per row, while the field starts with 12.
                this.battlePositions = new short[10][14][2];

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

    private void moveCursor2(final int n, final int n2)
    {
        this.handleMenuKey(this.currentScreen, n);
        // -1 or the '2' key code (50) moves back; -2 or the '8' key code (56) moves forward.
        if (n == -1 || n == 50)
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
                this.cursorCol = (byte)(this.cardPage / 6 * 6);
                return;
            }
        }
        if (n == -2 || n == 56)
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
        this.cursorCol = (byte)(this.cardPage / 6 * 6);
    }

    private void drawList(final Graphics graphics, final char[][] array, int n)
    {
        int i = 0;
        int b2 = 50;

        if (this.currentScreen == 13 || this.itemList != null)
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
            // The array must hold at least cursorCol + i entries. Null entries leave a gap.
            if (array[this.cursorCol + b4] != null)
            {
                if (this.cursorIndex == b4 + this.cursorCol)
                {
                    graphics.setColor(255, 0, 0);
                    if (this.currentScreen == 15)
                    {
                        // On screen 15 the selected entry is not shifted the extra 10 px.
                        graphics.drawChars(array[this.cursorCol + b4], 0, array[this.cursorCol + b4].length, n, n3, 20);
                    }
                    else
                    {
                        graphics.drawChars(array[this.cursorCol + b4], 0, array[this.cursorCol + b4].length, n + 10, n3, 20);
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
                    graphics.drawChars(array[this.cursorCol + b4], 0, array[this.cursorCol + b4].length, n, n3, 20);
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
                readCharsInto(dataInputStream, array[b]);
            }
            // 173 is the offset used for rankNames. Only that call fills itemData, reading it 48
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
    private void loadData(final DataInputStream dataInputStream)
    {
        try
        {
            this.backgroundImage = Image.createImage("/s.png");
            dataInputStream.read(this.flags);
            for (byte b = 0; b < 3; ++b)
            {
                this.pullCounters[b] = dataInputStream.readInt();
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
            this.creditText = this.loadTextTable("m", 12, 3, 137);
            this.rankNames = this.loadTextTable("m", 10, 3, 173);
            this.classTexts = this.loadTextTable("c", 2, 4, 45);

            // The count is a signed byte, so a value of 128 or more is negative and skips the
            // loop. The same field is reused for every count below.
            this.animFrame4 = dataInputStream.readByte();
            if (this.animFrame4 > 0)
            {
                for (byte b2 = 0; b2 < this.animFrame4; ++b2)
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

            this.animFrame4 = dataInputStream.readByte();
            if (this.animFrame4 > 30)
            {
                this.animFrame4 = 30;
            }
            if (this.animFrame4 > 0)
            {
                for (byte b5 = 0; b5 < this.animFrame4; ++b5)
                {
                    readShorts(dataInputStream, this.activeCards[b5], 11);
                    this.textTables[1][b5] = readChars(dataInputStream, 5);
                }
            }

            this.animFrame4 = dataInputStream.readByte();
            if (this.animFrame4 > this.cardStats.length)
            {
                this.animFrame4 = (byte)this.cardStats.length;
            }
            if (this.animFrame4 > 0)
            {
                for (byte b6 = 0; b6 < this.animFrame4; ++b6)
                {
                    readShorts(dataInputStream, this.cardStats[b6], 10);
                    this.monsterNames[b6] = readChars(dataInputStream, 10);
                }
            }

            this.animFrame4 = dataInputStream.readByte();
            this.textTables[2] = new char[10][];
            if (this.animFrame4 > this.textTables[2].length)
            {
                this.animFrame4 = (byte)this.textTables[2].length;
            }
            if (this.animFrame4 > 0)
            {
                for (byte b7 = 0; b7 < this.animFrame4; ++b7)
                {
                    this.textTables[2][b7] = readChars(dataInputStream, 4);
                }
            }

            this.animFrame4 = dataInputStream.readByte();
            if (this.animFrame4 > this.itemNames.length)
            {
                this.animFrame4 = (byte)this.itemNames.length;
            }
            for (byte b8 = 0; b8 < this.animFrame4; ++b8)
            {
                this.keyItems[b8] = dataInputStream.readShort();
                // The name length is an unsigned byte prefix, 0-255 chars.
                this.itemNames[b8] = new char[dataInputStream.readUnsignedByte()];
                readCharsInto(dataInputStream, this.itemNames[b8]);
            }

            this.endTime = dataInputStream.readInt();

            this.extra = dataInputStream.readInt();

            this.colors[0] = dataInputStream.readByte();

            this.updateStats(0);

            // Three chars per class, so entry 14 ends at char 45, where classTexts begins.
            this.classText = this.loadTextTable("c", 1, 3, this.flags[1] * 3);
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
        // Per-class value for stats[4], indexed by flags[1]. It is read only when n != 0, and
        // flags[1] must then be 0-14.
        final byte[] array = {5, 6, 5, 5, 5, 7, 7, 7, 5, 5, 5, 5, 6, 6, 6};
        if (n != 0)
        {
            // Six itemData bytes per class start at 23, e.g. class 14 uses bytes 107-112.
            int n2 = 23 + flags[1] * 6;
            for (byte b = 0; b < 4; ++b)
            {
                final short[] stats = this.stats;
                final int n3 = b;
                stats[n3] += n * itemData[n2 + b];
            }
            this.stats[4] = array[flags[1]];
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
            // An item counts only if its slot is filled, word 7 is not above flags[2], and word 6
            // has the bit for class flags[1] set.
            if (this.equipment[n6][0] != 0 && this.equipment[n6][7] <= this.flags[2] && (this.equipment[n6][6] >> this.flags[1] & 0x1) != 0x0)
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
}
