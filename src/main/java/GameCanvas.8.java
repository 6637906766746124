import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// class GameCanvas is an extension of the Canvas class used to draw graphics
// with MIDP.
public final class GameCanvas extends Canvas  {
    public boolean running;
    public static int currentScreen2 = 0;
    public static int counter = 0;
    public boolean busy2;
    public boolean loaded;
    public short packedCell;
    public boolean gameOver = false;
    private boolean exitRequested = false;
    public short[][] positions = new short[12][2];
    public short[] cellOffsets = {82, 166, 62, 186, 92, 156, 62, 186, 82, 166, 83, 165};
    public char[][][] dialogText;
    public GameScreenRenderer hud;
    public boolean isSaving;
    public char[] coordText;
    public int cameraX;
    public int cameraY;
    public boolean dirty2;
    public char[] hintText;
    public boolean[] discovered = new boolean[127];
    public byte[] colors = new byte[4];
    public byte[] collisionMask = null;
    public short bufferSize = 4096;
    public int screenHeight = 240;
    public int screenWidth = 320;
    private static int gridCols;
    private static int gridRows;
    public int offsetY;
    public int scrollY;
    public int rowStride;
    public int colStride;
    public int scrollX;
    public int scrollY2;
    public int prevTargetX;
    public int fadeAlpha;
    public byte[] mapData;
    public byte[] auxBytesA;
    public int[] hiScores = new int[2];
    public boolean detailsOpen;
    public Image[] tileImages = new Image[127];
    public byte[][][][] animFrames = new byte[6][][][];
    public Random random = new Random();
    public char[][][][] chapterScripts;
    public short[] stats = new short[17];
    public int[] counters = new int[3];
    public byte[] flags = new byte[7];
    public short[][] activeCards = new short[30][14];
    public byte[] packedTable = new byte[256];
    public byte[][] enemyPositions;
    public byte[][] mapObjects;
    public short cellIndex;
    public short coinBonus;
    public boolean blinkPhase;
    public short leverState;
    public short gateHp;
    public byte classIndex;
    public int elapsedTime;
    public Image[][] imageCache = new Image[3][241];
    public short anchorX1;
    public short anchorY1;

    // parseScript: This small private subroutine evaluates the conditions of the script
    // contained within s.
    private DataInputStream parseScript(byte[] s) {
        // Layout: a short, a byte, a block count, then per block a short and (op, test) pairs that
        // end at op -1.
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(s));
            dis.readShort();
            dis.readByte();

            byte blockCount = dis.readByte();

            for (int i = 0; i < blockCount; i++) {
                dis.readShort();

                // result starts false and folds left to right. A block therefore needs an OR term
                // to pass, and an AND as the first term keeps it false.
                boolean result = false;
                byte op;
                for (; ((op = dis.readByte()) != -1);) {
                    boolean condition = false;
                    byte test = dis.readByte();

                    // The low 7 bits select the test and bit 7 negates it. Operands are a short
                    // for 0-2, a short and a byte for 4, an int for 8, 65, 66 and 67, and a byte
                    // for 16, 32 and 68. Other codes read no operand.
                    switch (test & 127) {
                        case 0:
                        case 1:
                        case 2:
                            condition = (unpackCell(dis.readShort()) == (test & 127));
                            break;
                        case 4:
                            short cardId = dis.readShort();
                            byte requiredLevel = dis.readByte();

                            condition = false;
                            for (int k = 0; k < 30; k++) {
                                // A card matches on its id when either its value at index 10
                                // reaches requiredLevel or bits 13-15 of its id are below 3; in
                                // the second case the level is not checked.
                                if (cardId == this.activeCards[k][0] && (this.activeCards[k][10] >= requiredLevel || ((this.activeCards[k][0] >> 13) & 7) < 3)) {
                                    condition = true;
                                    break;
                                }
                            }
                            break;
                        case 8:
                            condition = (this.counters[1] >= dis.readInt());
                            break;
                        case 16:
                            condition = (dis.readByte() <= this.flags[2]);
                            break;
                        case 32:
                            condition = (dis.readByte() == this.flags[1]);
                            break;
                        case 65:
                            condition = (dis.readInt() < this.elapsedTime);
                            break;
                        case 66:
                            condition = (dis.readInt() < this.stats[5]);
                            break;
                        case 67:
                            condition = (dis.readInt() > this.elapsedTime - this.stats[5]);
                            break;
                        case 68:
                            condition = (dis.readByte() == this.classIndex);
                    }
                    if ((test & 128) != 0) {
                        condition = !condition;
                    }
                    switch (op) {
                        case 0:
                            result = (condition && result);
                            break;
                        case 1:
                            result = (condition || result);
                    }
                }
                // A failing block is skipped by its stored length. The first passing block ends
                // the scan.
                if (!result) {
                    dis.skip(dis.readShort());
                } else {
                    dis.readShort();

                    byte pageCount = dis.readByte();
                    if (pageCount < 0) {
                        this.isSaving = true;
                        pageCount = (byte) (pageCount * -1);
                    }
                    if (pageCount > 0) {
                        this.chapterScripts = new char[pageCount][][][];

                        // With more than 3 pages, the last page is hint text. chapterScripts then
                        // gets count - 1 filled entries and its final slot stays null.
                        if (pageCount > 3) {
                            for (byte p = 0; p < pageCount - 1; p = (byte) (p + 1)) {
                                this.chapterScripts[p] = readCharPages(dis.readByte() & 255, dis, null);
                            }
                            this.hintText = new char[dis.readByte() & 255];
                            readChars(dis, this.hintText);
                        } else {
                            for (byte p = 0; p < pageCount; p = (byte) (p + 1)) {
                                this.chapterScripts[p] = readCharPages(dis.readByte() & 255, dis, null);
                            }
                        }
                    }
                    if (this.isSaving) {
                        dis.readShort();
                        this.cameraX = dis.readByte();
                        this.cameraY = 0;
                    }
                    // The stream is returned open and positioned after the block, so the caller
                    // can read on.
                    return dis;
                }
            }
            dis.close();
        } catch (Exception e) {
        }
        // null means that no block passed or the data was short or malformed.
        return null;
    }

    // Returns the 2-bit state stored for a packed cell reference.
    private int unpackCell(short idx)
    {
        // Bits 2-15 pick a byte of packedTable and bits 0-1 pick one of its four 2-bit fields,
        // lowest first. Example: idx 21 reads bits 2-3 of packedTable[5]. The byte index must stay
        // below 256.
        this.cellIndex = (short)(idx >> 2 & 16383);
        return this.packedTable[(idx >> 2 & 16383)] >> ((idx & 0x3) << 1) & 0x3;
    }


    private static void drawOutlinedText(Graphics g, char[] text,int x, int y, int color)
    {
        // Black copies one pixel left and one pixel up form the outline. Anchor 33 is BOTTOM |
        // HCENTER.
        g.setColor(0);
        g.drawChars(text, 0, text.length, x - 1, y, 33);
        g.drawChars(text, 0, text.length, x, y - 1, 33);
        g.setColor(color);
        g.drawChars(text, 0, text.length, x, y, 33);
    }

    // releaseImages: Runs the garbage collector, then loads the "h" or "s" frame
    // set or drops cached images, depending on mode.
    private void releaseImages(int mode)
    {
        try
        {
            System.gc();
            switch (mode)
            {
                case -1: case 0:
                    loadFrames("h");
                    break;
                case 1:
                    loadFrames("s");
                    break;
                case 3:
                    for (int i = 240; (i > 100) && (this.imageCache[i] != null); i--) {
                        this.imageCache[i] = null;
                    }
            }
        }
        catch (Exception e) {}
    }


    // drawFrame: Draws one frame of an animation group at (x, y); returns true when
    // the frame is the last one or out of range.
    private boolean drawFrame(Graphics g, GraphicsWrapper graphics, int x, int y, int group, int z, int trans, int frame)
    {
        boolean flip = false;
        if ((group == 2) && (trans == 3)) {
            trans = 2;
        }
        // The second index is the set loaded from one file and the third is a block within it.
        // Group 2 uses set 2 in place of 3, and a missing set falls back to set 0.
        if (this.animFrames[group][trans] == null) {
            trans = 0;
        }
        if ((frame >= this.animFrames[group][trans].length - 1) || (frame < 0)) {
            flip = true;
        }
        this.anchorX1 = (short)x;
        this.anchorY1 = (short)y;
        drawCommands(g, graphics, this.animFrames[group][trans][frame], 0, x, y, true, z);

        return flip;
    }



    // loadFrames: Loads the animation frame data of a set from RMS, the sk3 stream
    // or the bundled .ac resources.
    private void loadFrames(String assetSuffix) throws IOException
    {
        // "h" and "s" fill groups 0-2 with 4 sets each. "sk", "mi" and "up" fill only group 3, 4
        // or 5.
        int group = 0;
        int maxGroups = 3;
        int frameCount = 4;
        // Load sprite frames from either RMS db or resources
        InputStream szPointer;

        byte[] frameData;

        if (assetSuffix.equals("sk"))
        {
            group = 3;
            maxGroups = 4;
            frameCount = 18;
        }

        if (assetSuffix.equals("mi"))
        {
            group = 4;
            maxGroups = 5;
            frameCount = 6;
        }

        if (assetSuffix.equals("up"))
        {
            group = 5;
            maxGroups = 6;
            frameCount = 1;
        }

        while(group < maxGroups)
        {
            this.animFrames[group] = new byte[frameCount][][];
            for (int i = 0; i < frameCount; i = (short)(i + 1))
            {

                String assetPath = "/" + assetSuffix + group + i + ".ac";
                // Group 2 comes from a record store such as "h20", group 3 from the "sk3" stream,
                // and the rest from resources such as "/h01.ac". A missing source leaves that slot
                // null.
                if (group == 2)
                {
                    frameData = readRecord(assetSuffix + group + i, true);
                    if (frameData == null)
                    {
                        continue;
                    }
                    szPointer = new ByteArrayInputStream(frameData);
                }
                else if (group == 3)
                {
                    if ((szPointer = openCaiStream("sk3", 0, i)) == null) {
                        continue;
                    }
                }
                else if ((szPointer = this.imageCache.getClass().getResourceAsStream(assetPath)) == null)
                {
                    continue;
                }

                // File layout: a block count byte, then per block a 2-byte big-endian length
                // followed by the bytes.
                int numBlocks = szPointer.read();
                this.animFrames[group][i] = new byte[numBlocks][];
                for (int j = 0; j < numBlocks; j++)
                {
                    int blockSize = szPointer.read() << 8 | szPointer.read() & 255;
                    this.animFrames[group][i][j] = new byte[blockSize];

                    szPointer.read(this.animFrames[group][i][j]);
                }
                szPointer.close();
            }
            group++;
        }
    }

    // Remembers the previous target and stores the new one, then recomputes the scroll.
    private int[] setTarget(int x, int y)
    {
        // While the stride is negative, the new value also becomes the previous one. Otherwise
        // computeScroll works on the value from the call before, so the view trails by one call.
        if (this.rowStride >= 0)
        {
            this.prevTargetX = this.rowStride;
            this.rowStride = x;
        }
        else
        {
            this.rowStride = x;
            this.prevTargetX = this.rowStride;
        }
        if (this.colStride >= 0)
        {
            this.fadeAlpha = this.colStride;
            this.colStride = y;
        }
        else
        {
            this.colStride = y;
            this.fadeAlpha = this.colStride;
        }
        return computeScroll();
    }

    // computeScroll: Calculates the tile scroll and pixel offset that centre the
    // target inside the 64x64 tile map, clamped to its edges.
    private int[] computeScroll()
    {
        int targetX = this.prevTargetX;
        int targetY = this.fadeAlpha;
        // Pixels past half the screen become whole tiles plus a negative pixel remainder. Example:
        // target 250 with height 240 leaves 130 px, which is 8 tiles and offsetY -2.
        if (targetX - this.screenHeight / 2 >= 0)
        {
            this.scrollY2 = ((targetX - this.screenHeight / 2) / 16);
            this.offsetY = (-((targetX - this.screenHeight / 2) % 16));
        }
        else
        {
            this.scrollY2 = 0;
            this.offsetY = 0;
        }
        // At the far edge the view is pinned to the last gridRows tiles and offset so the map edge
        // meets the screen edge; gridRows 16 gives -16.
        if (this.scrollY2 + gridRows >= 64)
        {
            this.scrollY2 = (64 - gridRows);
            this.offsetY = -(gridRows * 16 - this.screenHeight);
        }
        if (targetY - this.screenWidth / 2 >= 0)
        {
            this.scrollX = ((targetY - this.screenWidth / 2) / 16);
            this.scrollY = (-((targetY - this.screenWidth / 2) % 16));
        }
        else
        {
            this.scrollX = 0;
            this.scrollY = 0;
        }
        if (this.scrollX + gridCols >= 64)
        {
            this.scrollX = (64 - gridCols);
            this.scrollY = -(gridCols * 16 - this.screenWidth);
        }
        // Pixel scroll, e.g. 8*16 + 2 = 130. The same array is returned on every call, so values a
        // caller keeps get overwritten by later calls.
        this.hiScores[0] = (this.scrollY2 * 16 - this.offsetY);
        this.hiScores[1] = (this.scrollX * 16 - this.scrollY);
        return this.hiScores;
    }


    // loadTileImages: Builds PNG images for the tile types used by the current map
    // from the stored header and tile records.
    private void loadTileImages()
    {
        // Marks every tile id found on either map layer. -1 is an empty cell and bit 7 is ignored.
        boolean[] used = new boolean[128];
        for (int i = 0; i < this.gateHp; i++) {
            for (int j = 0; j < this.leverState; j++) {
                for (int k = 0; k < 2; k++)
                {
                    byte id;
                    if (((id = this.mapData[(k * this.leverState * this.gateHp + i * this.leverState + j)]) != -1) && (!used[(id & 0x7F)])) {
                        used[(id & 0x7F)] = true;
                    }
                }
            }
        }
        try
        {
            this.discovered = new boolean[127];
            DataInputStream imgDis = null;
            int j;
            int count = 0;
            // buffer is assembled into a PNG file: signature and IHDR (33 bytes), the palette
            // chunk, an optional extra block, IDAT, then the 12 bytes of headerBuf as the closing
            // chunk.
            byte[] headerBuf = new byte[12];
            byte[] buffer = new byte[1024];
            byte[] tempBuf = new byte[1700];
            // Header record layout: one byte n, the 12 closing bytes, the first 33 + 3n + 12 image
            // bytes, then a 12 + n byte block that goes only into flagged tiles.
            readRecordInto("head" + this.colors[0],
                tempBuf, 0);
            imgDis = new DataInputStream(new ByteArrayInputStream(tempBuf));
            int paletteCount = imgDis.read() & 255;
            byte[] paletteBuf = new byte[12 + paletteCount];
            // A palette chunk is 3 bytes per entry plus 12 bytes of length, type and CRC; n = 16
            // gives 60.
            int paletteSize = 3 * paletteCount + 12;
            imgDis.read(headerBuf);
            imgDis.read(buffer, 0, 33 + paletteSize);
            imgDis.read(paletteBuf);
            // Ten tiles per record: tiles 0-9 come from "mp<c>0", tiles 10-19 from "mp<c>1", and
            // so on up to 120.
            for (int i = 0; i < 120; i++)
            {
                if (i % 10 == 0)
                {
                    imgDis.close();
                    readRecordInto(
                        "mp" + this.colors[0] + "" + (i / 10),
                        tempBuf, 0);

                    imgDis = new DataInputStream(new ByteArrayInputStream(tempBuf));
                }
                // A positive length marks a plain tile. A non-positive one carries a flag in bit
                // 15, gets the extra block and marks the tile as discovered.
                if ((j = imgDis.readShort()) > 0)
                {
                    count = 0;
                }
                else
                {
                    count = paletteBuf.length;
                    System.arraycopy(paletteBuf, 0, buffer, 33 + paletteSize, count);
                    j &= 32767;
                    this.discovered[i] = true;
                }
                // IDAT chunk length and type
                buffer[(33 + paletteSize + count)] = 0;
                buffer[(34 + paletteSize + count)] = 0;
                buffer[(35 + paletteSize + count)] = ((byte)(j >> 8));
                buffer[(36 + paletteSize + count)] = ((byte)(j & 0xFF));
                buffer[(37 + paletteSize + count)] = 73;
                buffer[(38 + paletteSize + count)] = 68;
                buffer[(39 + paletteSize + count)] = 65;
                buffer[(40 + paletteSize + count)] = 84;
                // Reads the IDAT data plus its 4-byte CRC. This read runs for every tile, used or
                // not, so the stream stays lined up with the next tile.
                imgDis.read(buffer, 41 + paletteSize + count, j + 4);
                // Each image is built only once; an existing one is kept even when the map
                // changes.
                if (used[i] && (this.tileImages[i] == null))
                {
                    // Example: with n = 16, j = 200 and no extra block, the closing chunk starts
                    // at 305 and the image is 317 bytes. Every image must fit the 1024-byte
                    // buffer.
                    System.arraycopy(headerBuf, 0, buffer, 45 + paletteSize + j + count, 12);

                    this.tileImages[i] = Image.createImage(buffer, 0, 57 + paletteSize + count + j);
                }
            }
            imgDis.close();
        }
        catch (Exception e) {}
    }

    // enterSubLevel: Swaps in the 15x20 map stored in "ft", keeping the current map
    // for exitSubLevel.
    private void enterSubLevel()
    {
        // Calls must alternate with exitSubLevel. The grid sizes are static and shift by one each
        // way, and a second enter would overwrite the kept map.
        this.auxBytesA = this.mapData;
        this.mapData = readRecord("ft", true);
        this.leverState = 15;
        this.gateHp = 20;
        this.detailsOpen = false;
        GameCanvas.gridCols -= 1;
        GameCanvas.gridRows -= 1;
        this.scrollY2 = 0;


        this.offsetY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    // exitSubLevel: Restores the 64x64 map kept by enterSubLevel.
    private void exitSubLevel()
    {
        this.mapData = this.auxBytesA;
        // The size is restored to 64x64 whatever it was before entering.
        this.leverState = 64;
        this.gateHp = 64;
        GameCanvas.gridCols += 1;
        GameCanvas.gridRows += 1;
    }

    // decompress: Unpacks LZSS data: a little-endian length, then flag bytes that
    // select literal bytes or copies from the ring buffer. Ends on the first exception.
    private byte[] decompress(InputStream dataSet)
    {
        int pos = 0;
        int col = 0;

        byte[] dataFile = new byte[this.bufferSize];
        byte[] tempLevel = null;
        for (int k = 0; k < dataFile.length; k++) {
            dataFile[k] = 32;
        }
        // Matches may copy from the space-filled ring before it is written, so the packer must use
        // the same 4096-byte ring, the same fill and this start 16 bytes before the end.
        col = this.bufferSize - 16; // ring buffer write position
        try {
            // Output length is a 16-bit little-endian value, so one map unpacks to at most 65535
            // bytes. The loop below has no exit and ends only through an exception, normally when
            // a write goes past these n bytes.
            int n = (dataSet.read() & 0xFF) << 0 | (dataSet.read() & 0xFF) << 8;
            tempLevel = new byte[n];
            do {
                int cmdFlag = dataSet.read();
                // Each flag byte covers eight items, lowest bit first. A set bit means one literal
                // byte; a clear bit means a two-byte match.
                for (int j = 1; (j & 0xFF) != 0; j <<= 1) {
                    if ((cmdFlag & j) == 0) { // match
                        int b0 = dataSet.read() & 0xFF;
                        int b1 = dataSet.read() & 0xFF;
                        // The ring position has 12 bits: b0 is the low byte and the high nibble of
                        // b1 gives bits 8-11. The low nibble plus 3 is the length, 3 to 18.
                        // Example: b0=0x34, b1=0x25 copies 8 bytes from position 0x234 (564).
                        int pos2 = b0 + ((b1 & 0xF0) << 4);
                        int len = (b1 & 0xF) + 3;
                        while (len-- != 0) {
                            // Copying one byte at a time lets a match overlap its own output,
                            // which repeats a short run.
                            dataFile[col] = dataFile[pos2++];
                            tempLevel[(pos++)] = dataFile[col];
                            pos2 %= this.bufferSize;
                            col++;
                            col %= this.bufferSize;
                        }
                    } else {
                        dataFile[col] = (byte)(dataSet.read() & 0xFF);
                        tempLevel[(pos++)] = dataFile[col];
                        col++;
                        col %= this.bufferSize;
                    }
                }
            } while (true);
        }
        catch (Exception e) {
            try {
                dataSet.close();
            }
            catch (Exception ex) {
            }
        }
        System.gc();
        return tempLevel;
    }

    // loadLevel: Decompresses a map, reads its two dimensions and copies the
    // collision bitmap stored at offset 8194.
    private byte[] loadLevel(InputStream dataSet) {
        // 8194 is 2 header bytes plus two 64x64 layers of one byte per cell, so this offset fits a
        // 64x64 map.
        int idx = 8194;
        byte[] levelData = null;
        try {
            levelData = decompress(dataSet);
            // Bytes 0 and 1 hold the dimensions and the layers start at byte 2, which is why
            // drawMinimap adds 2 to its cell index.
            this.leverState = (short)(levelData[0]);
            this.gateHp = (short)(levelData[1]);
            // One bit per cell, rounded up: 64x64 cells need 512 bytes.
            this.collisionMask = new byte[(this.gateHp * this.leverState + 7) / 8];
            for (int k = 0; k < this.collisionMask.length; k++) {
                this.collisionMask[k] = levelData[(idx++)];
            }
        }
        catch (Exception ex) {
        }
        return levelData;
    }


    // deleteAllRecords: Deletes the saved record stores.
    private void deleteAllRecords()
    {
        writeRecord("ft", null, 0, 0);
        for (int i = 0; i < 5; i++)
        {
            writeRecord("h2" + i, null, 0, 0);
            writeRecord("a" + i, null, 0, 0);
            writeRecord("cl" + i, null, 0, 0);
        }
        writeRecord("s20", null, 0, 0);
    }


    // writeRecord: Deletes the record store and, if data is given, recreates it
    // holding that single record.
    private static boolean writeRecord(String name, byte[] data, int from, int length)
    {
        try
        {
            // Deletes until the store is gone. The exception that ends this loop is the normal
            // path into the write below.
            do { RecordStore.deleteRecordStore(name); } while (true);
        }
        catch (Exception ex) {
            try {
                if (data == null) {
                    // With null data the store stays deleted, which deleteAllRecords relies on.
                    return true;
                }
                RecordStore rs = RecordStore.openRecordStore(name, true);
                // The store always ends up with one record, and readers take the first record.
                rs.addRecord(data, from, length);
                rs.closeRecordStore();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    // readRecord: Returns the first record of a store (or a one-byte marker when
    // readBody is false), or null if there is none.
    private static byte[] readRecord(String name, boolean readBody)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                // With readBody false, the returned byte only signals that a record exists.
                byte[] retVal = readBody ? re.nextRecord() : new byte[1];
                re.destroy();
                rs.closeRecordStore();
                return retVal;
            }
            re.destroy();
            rs.closeRecordStore();
        } catch (Exception e) { }
        return null;
    }

    // readRecordInto: Copies the first record of a store into buffer and returns
    // its length, or -1.
    private static int readRecordInto(String name, byte[] buffer, int offset)
    {
        int size = -1;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                // getRecord throws when the record does not fit from offset, and size then stays
                // -1.
                size = rs.getRecord(re.nextRecordId(), buffer, offset);
            }
            re.destroy();
            rs.closeRecordStore();
        }
        catch (Exception e) {}
        return size;
    }


    // drawMinimap: Draws the scaled-down map overview with blinking markers for the
    // target position, map objects and enemies.
    private void drawMinimap(Graphics g)
    {
        byte[] palette = readRecord("mc", true);
        try
        {
            this.hud.drawConfirmDialog(g, this.exitRequested);
            if (this.coordText != null)
            {
                g.setColor(255);
                g.drawChars(this.coordText, 0, this.coordText.length, 120, 223, 17);
            }
            // mapData[2], the first cell of layer 0, sets the background colour. "mc" holds 3 RGB
            // bytes per tile id.
            g.setColor(palette[((this.mapData[2] & 127) * 3)] & 255, palette[((this.mapData[2] & 127) * 3 + 1)] & 255, palette[((this.mapData[2] & 127) * 3 + 2)] & 255);

            g.fillRect(56, 90, 128, 128);

            for (this.coinBonus = 0; this.coinBonus < 8; this.coinBonus += 1) {
                for (int k = this.coinBonus; k < this.gateHp; k += 8) {
                    for (int i = 0; i < this.leverState; i++)
                    {
                        // Layer 1 is checked first so it covers layer 0. Cells in the background
                        // colour are left to the fill.
                        for (int j = 1; j >= 0; j--) {
                            byte spriteId;
                            int colorIndex;
                            if (((spriteId = this.mapData[(j * this.leverState * this.gateHp + k * this.leverState + i + 2)]) != -1) && ((colorIndex = spriteId & 0x7F) != (this.mapData[2] & 127)))
                            {
                                g.setColor(palette[(colorIndex * 3)] & 0xFF, palette[(colorIndex * 3 + 1)] & 0xFF, palette[(colorIndex * 3 + 2)] & 0xFF);

                                // Each tile becomes a 2x2 dot from (56, 90), so 64 tiles fill the
                                // 128-px square.
                                int x = i * 2 + 24 + 32;
                                int y = k * 2 + 40 + 50;
                                g.fillRect(x, y, 2, 2);
                                break;
                            }
                        }
                    }
                }
            }
            g.setColor(0, 0, 0);
            if (this.blinkPhase) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(100, 0, 0);
            }
            // Dividing a pixel position by 8 maps 16-px tiles onto 2-px dots. The -2 centres each
            // 5x5 marker.
            g.fillRect(this.rowStride / 8 - 2 + 24 + 32, this.colStride / 8 - 2 + 40 + 50, 5, 5);
            if (this.blinkPhase) {
                g.setColor(0, 0, 255);
            } else {
                g.setColor(0, 0, 100);
            }
            for (int k = 0; (this.mapObjects != null) && (k < this.mapObjects.length); k++) {
                g.fillRect(this.mapObjects[k][1] * 2 - 2 + 24 + 32, this.mapObjects[k][2] * 2 - 2 + 40 + 50, 5, 5);
            }
            if (this.blinkPhase) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(100, 100, 100);
            }
            for (int k = 0; k < this.enemyPositions.length; k++) {
                g.fillArc(this.enemyPositions[k][1] * 2 - 2 + 24 + 32, this.enemyPositions[k][2] * 2 - 2 + 40 + 50, 5, 5, 0, 360);
            }
            // Any exception above stops drawing and leaves the phase unchanged.
            this.blinkPhase = (!this.blinkPhase);
        }
        catch (Exception ex) {}
    }


    // savePair: Stores two strings in the "pi" record store.
    public final void savePair(String first, String second)
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try
        {
            dataOut.writeUTF(first);
            dataOut.writeUTF(second);
            dataOut.close();
        }
        catch (Exception e) {}
        byte[] bytes;
        writeRecord("pi", bytes = byteOut.toByteArray(), 0, bytes.length);
    }

    public final String[] loadPair()
    {
        String[] pair = new String[2];
        byte[] bytes;
        // Entries stay null when the store is missing or a string cannot be read.
        if ((bytes = readRecord("pi", true)) == null) {
            return pair;
        }
        ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        try
        {
            pair[0] = dataIn.readUTF();
            pair[1] = dataIn.readUTF();
            dataIn.close();
        }
        catch (Exception e) {}
        return pair;
    }

    // Places an entry at (x, y), or at a random free spot when x is negative.
    private void initPosition(short[] entry, int x, int y)
    {
        if (x < 0) {
            do
            {
                // Math.abs of a remainder in -1023..1023 gives 0..1023. New spots are drawn until
                // isBlocked rejects none.
                entry[1] = ((short)Math.abs(this.random.nextInt() % 1024));
                entry[2] = ((short)Math.abs(this.random.nextInt() % 1024));
            } while (isBlocked(entry[1], entry[2]));
        } else {
            entry[1] = ((short)x);
            entry[2] = ((short)y);
        }
        // Entries 3 and 4 start as copies of entries 1 and 2.
        entry[3] = entry[1];
        entry[4] = entry[2];
    }
}
