import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends Canvas
{
  public boolean moveLocked;
  public boolean connected;
  public boolean connecting;
  public boolean busy;
  public char[][][] pages;
  public byte mode;
  public short[] path;
  public int pathIndex;
  public boolean initialized;
  public byte actionType;
  public int amount;
  public int statValue;
  public boolean menuOpen;
  public byte battleResult = 0;
  public short itemId;
  public int battleId = 0;
  public int score;
  public char[] message;
  public short[] unitSlots = new short[10];
  public short[][] units;
  public short enemyId;
  public byte playerUnitId = -1;
  public byte battleState;
  public byte unitCount;
  public short[] battleLog;
  public byte battleLogLength;
  public boolean battleAborted;
  public int totalPrice;
  public char[] inputText;
  public byte winner = -1;
  public byte[] options = new byte[4];
  public boolean collisionEnabled = true;
  public ServerLink serverLink = new ServerLink();
  public byte dirtyFlags = 0;
  public short statDelta = 0;
  public byte statFlag = 0;
  public char[][] entryNames = new char[15][];
  public short[] entryIds = new short[15];
  public char[][][] texts;
  public byte choice;
  public byte secondChoice;
  public byte textIndex;
  public byte direction;
  public byte[] sessionHeader = new byte[5];
  public int userId;
  public short[] stats = new short[17];
  public int[] counters = new int[3];
  public byte[] attributes = new byte[7];
  public short[][] equipment = new short[6][11];
  public short[][] inventory = new short[30][14];
  public byte tradeCount;
  public short[][] objects = new short[100][6];
  public short[][] skills = new short[30][10];
  public int currentTime;
  public byte[][] portals;
  public short[][] battleUnits;
  public byte portalIndex;
  public int[] camera;
  public int startTime;
  public short[][] tradeItems;
  public char[][] tradeNames;
  public byte firstOption;
  public byte secondOption;
  
  public final void sendPacket(short packetId)
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      // Login packets 1, 2 and 101 carry a one-byte id; every other packet id is written as a
      // short.
      if ((packetId == 1) || (packetId == 2) || (packetId == 101)) {
        out.writeByte((byte)packetId);
      } else {
        out.writeShort(packetId);
      }
      switch (packetId)
      {
      case 1: 
      case 2: 
      case 101: 
        // A login is never sent while a session is open or being opened.
        if ((this.connected) || (this.connecting)) {
          return;
        }
        String[] login = getLoginData();
        if (login[0] == null) {
          return;
        }
        // Each field is padded with zero chars to 10 chars, 20 bytes: "abcd" gets 6 zeros. Longer
        // values are written in full, without truncation.
        out.writeChars(login[0]);
        int i = login[0].length();
        while (i < 10)
        {
          out.writeChar(0);
          i++;
        }
        out.writeChars(login[1]);
        i = login[1].length();
        while (i < 10)
        {
          out.writeChar(0);
          i++;
        }
        out.writeByte(1);
        out.writeShort(164);
        break;
      case 16: 
        out.writeInt(-1);
        out.writeInt(this.userId);
        writeString(out, getLoginData()[0]);
        break;
      case 20: 
      case 50: 
      case 106: 
      case 128: 
      case 129: 
      case 130: 
        out.write(this.sessionHeader);
        writeText(out, this.texts[4][0]);
        writeText(out, this.inputText);
        break;
      case -10: 
      case 25: 
      case 51: 
      case 53: 
      case 54: 
      case 55: 
      case 56: 
      case 75: 
      case 80: 
      case 81: 
      case 132: 
      case 196: 
      case 197: 
      case 198: 
      case 199: 
      case 210: 
      case 211: 
      case 213: 
      case 214: 
        out.write(this.sessionHeader);
        writeText(out, this.texts[4][0]);
        if (packetId == 213) {
          out.writeShort(this.itemId);
        }
        if (packetId == 198) {
          out.writeInt(this.battleId);
        }
        if (packetId == 211) {
          for (int j = 0; j < 4; j++) {
            out.writeByte(this.options[j]);
          }
        }
        if (packetId == 80) {
          out.writeByte(this.attributes[2]);
        }
        if (packetId == 81)
        {
          // The count assumes the non-null names fill slots 0..count-1 with no gaps, because the
          // loop below writes slots by index.
          i = 0;
          for (int k = 0; k < this.entryNames.length; k++) {
            if (this.entryNames[k] != null) {
              i++;
            }
          }
          out.writeByte(i);
          for (int k = 0; k < i; k++)
          {
            out.writeShort(this.entryIds[k]);
            writeText(out, this.entryNames[k]);
          }
        }
        if (packetId == 210) {
          out.writeByte(this.attributes[1]);
        }
        if (packetId == -10)
        {
          // As with packet 81, the non-null texts must be packed at the front of texts[2].
          i = 0;
          for (int k = 0; k < 10; k++) {
            if (this.texts[2][k] != null) {
              i++;
            }
          }
          out.writeByte(i);
          for (int k = 0; k < i; k++) {
            writeText(out, this.texts[2][k]);
          }
        }
        if (packetId == 75)
        {
          // Elapsed time times 5 over 1000: a difference of 3000 gives 15.
          int k = (this.currentTime - this.startTime) * 5 / 1000;
          out.writeInt(k);
          out.writeShort(this.score);
        }
        if (packetId == 54)
        {
          writeText(out, this.message);
          out.writeInt(this.amount);
          out.writeByte(this.tradeCount);
          for (int k = 0; k < this.tradeCount; k++)
          {
            out.writeInt(this.tradeItems[k][0]);
            // tradeItems rows need at least 15 columns.
            out.writeInt(this.tradeItems[k][14]);
          }
          out.writeInt(this.totalPrice);
          // The trade is dropped once it is encoded, so it is sent only once.
          this.tradeItems = ((short[][])null);
          this.tradeNames = ((char[][])null);
        }
        if (packetId == 51)
        {
          // The count checks column 11 only, so a row marked in column 11 must also have a nonzero
          // id in column 0 for the count to match the rows written.
          i = 0;
          for (int k = 0; k < 30; k++) {
            if (this.inventory[k][11] != 0) {
              i++;
            }
          }
          out.writeByte(i);
          for (int k = 0; k < 30; k++) {
            if ((this.inventory[k][0] != 0) && (this.inventory[k][11] != 0))
            {
              writeShorts(out, this.inventory[k], this.inventory[k].length);
              writeText(out, this.texts[1][k]);
            }
          }
        }
        if (packetId == 199)
        {
          out.writeInt(this.battleId);
          out.writeShort(this.enemyId);
          // Exactly one outcome byte is written: 1 aborted, 0 winner known, 2 no winner.
          if (this.battleAborted) {
            out.writeByte(1);
          }
          if ((this.winner >= 0) && (!this.battleAborted)) {
            out.writeByte(0);
          }
          if ((this.winner < 0) && (!this.battleAborted)) {
            out.writeByte(2);
          }
          out.writeByte(this.battleState);
          // An aborted battle with no unit data always reports result 3.
          if ((this.battleAborted) && (this.battleUnits == null)) {
            this.battleResult = 3;
          }
          out.writeByte(this.battleResult);
          if ((!this.battleAborted) && (this.battleState == 0))
          {
            // Rewards are scaled by unitCount, and battleUnits must be non-null here.
            if (this.winner >= 0)
            {
              out.writeInt(this.battleUnits[0][15] * this.unitCount);
              out.writeInt(this.battleUnits[0][17] * this.unitCount);
              out.writeInt(this.battleUnits[0][16] * this.unitCount);
            }
            if (this.winner >= 0)
            {
              out.writeByte(0);
            }
            else
            {
              // The log goes only with a battle that has no winner and is released after sending.
              // Its length is reset in both branches.
              out.writeByte(this.battleLogLength);
              writeShorts(out, this.battleLog, this.battleLogLength);
              this.battleLog = null;
            }
            this.battleLogLength = 0;
          }
        }
        if (packetId == 197)
        {
          out.writeInt(this.battleId);
          out.writeShort(this.enemyId);
          // The count covers only enemy slots 5..9. The player's unit is written in addition to
          // them and is not counted.
          i = 0;
          if (!this.battleAborted) {
            for (int k = 5; k < 10; k++) {
              if (this.unitSlots[k] != -2) {
                i++;
              }
            }
          }
          out.writeByte(i);
          for (int j = 0; j < 10; j++) {
            // The player's row is the one whose column 0 equals playerUnitId. Only its first 12
            // shorts are sent.
            if (this.units[j][0] == this.playerUnitId)
            {
              writeShorts(out, this.units[j], 12);
              break;
            }
          }
          if (!this.battleAborted) {
            for (int k = 5; k < 10; k++) {
              if (this.unitSlots[k] != -2)
              {
                int slot;
                // If no row is found for the slot, row k is reset and randomized and then sent in
                // its place.
                if ((slot = findSlotIndex(k)) == -1)
                {
                  resetUnit((short)k);
                  randomizeUnit((short)k);
                  slot = k;
                }
                writeShorts(out, this.units[slot], 12);
              }
            }
          }
        }
        if (packetId == 196)
        {
          out.writeByte(this.unitCount);
          for (int k = 0; k < this.unitCount; k++) {
            out.writeByte(2);
          }
        }
        break;
      case -6: 
      case 218: 
        out.write(this.sessionHeader);
        writeText(out, this.texts[4][0]);
        if (packetId == 218) {
          out.writeByte(this.actionType);
        }
        // Each set bit marks one block of changed data to send
        out.writeByte(this.dirtyFlags);
        if ((this.dirtyFlags & 1) != 0) {
          writeStats(out);
        }
        if ((this.dirtyFlags & 2) != 0) {
          writeEntries(out, this.equipment);
        }
        if ((this.dirtyFlags & 4) != 0) {
          writeEntries(out, this.inventory);
        }
        if ((this.dirtyFlags & 8) != 0) {
          writeEntries(out, this.skills);
        }
        out.writeInt(this.statValue);
        // Cleared after encoding, so each change is sent once.
        this.dirtyFlags = 0;
        break;
      case -4: 
      case -2: 
      case -55: 
        if (packetId == -55)
        {
          out.writeInt(this.userId);
          out.writeByte(1);
        }
        if ((packetId == -2) || (packetId == -55)) {
          out.writeByte(this.choice);
        }
        writeText(out, getLoginData()[0].toCharArray());
        writeText(out, this.texts[0][this.textIndex]);
        break;
      case 19: 
        out.write(this.sessionHeader);
        // Pixel to 16-pixel tile: x 200 becomes tile 12.
        out.writeByte((byte)(this.objects[0][1] >> 4));
        out.writeByte((byte)(this.objects[0][2] >> 4));
        out.writeBoolean(ServerLink.sessionFlag);
        break;
      case 217: 
      case 249: 
      case 250: 
      case 251: 
      case 252: 
      case 253: 
      case 254: 
      case 255: 
        out.write(this.sessionHeader);
        if (packetId == 217) {
          writeText(out, this.texts[4][0]);
        }
        if (packetId == 254)
        {
          writeText(out, this.texts[4][0]);
          writeText(out, this.inputText);
        }
        writeText(out, MainProg.board.name);
        if (packetId != 251) {
          out.writeByte(this.choice);
        }
        // Both choices are reset after every packet in this group, including 251, which does not
        // send choice.
        this.choice = 0;
        this.secondChoice = 0;
        break;
      case 24: 
        out.write(this.sessionHeader);
        out.writeByte(this.direction);
        out.writeByte(this.secondChoice);
        // With no valid portal selected, both portal bytes are 0.
        if ((this.portals == null) || (this.portalIndex >= this.portals.length))
        {
          out.writeByte(0);
          out.writeByte(0);
        }
        else
        {
          out.writeByte(this.portals[this.portalIndex][3]);
          out.writeByte(this.portals[this.portalIndex][4]);
        }
        break;
      case 212: 
        out.write(this.sessionHeader);
        writeText(out, this.texts[4][0]);
        out.writeByte(this.firstOption);
        out.writeByte(this.secondOption);
        break;
      default: 
        break;
      }
      // If encoding throws, receive is never called, so no partial packet is passed on.
      out.close();
      byte[] data = buffer.toByteArray();
      this.serverLink.receive(data);
    }
    catch (Exception e) {}
  }
  
  /**
   * Sends 7 attribute bytes, 3 ints, only the first 10 of the 17 stats, then the delta and flag.
   * The delta and flag are zeroed so each is reported once.
   */
  private void writeStats(DataOutputStream out)
  {
    try
    {
      for (int i = 0; i < this.attributes.length; i++) {
        out.writeByte(this.attributes[i]);
      }
      for (int i = 0; i < this.counters.length; i++) {
        out.writeInt(this.counters[i]);
      }
      writeShorts(out, this.stats, 10);
      out.writeShort(this.statDelta);
      out.writeByte(this.statFlag);
      this.statDelta = 0;
      this.statFlag = 0;
    }
    catch (Exception e) {}
  }
  
  /**
   * Rows with column 0 equal to 0 are empty and skipped. The count is one byte.
   */
  private void writeEntries(DataOutputStream out, short[][] entries)
  {
    try
    {
      byte count = 0;
      int i;
      if (entries != null) {
        for (i = 0; i < entries.length; i++) {
          if (entries[i][0] != 0) {
            count++;
          }
        }
      }
      out.writeByte(count);
      for (i = 0; i < entries.length; i++) {
        if (entries[i][0] != 0) {
          // The skills array is recognised by identity. It sends columns 1 and 9 plus a zero
          // short. Other tables send the id and column 10 as a byte.
          if (entries == this.skills)
          {
            out.writeShort(entries[i][1]);
            out.writeByte(entries[i][9]);
            out.writeShort(0);
          }
          else
          {
            out.writeShort(entries[i][0]);
            out.writeByte((byte)entries[i][10]);
          }
        }
      }
    }
    catch (Exception e) {}
  }
  
  public final void setHost(String host)
  {
    this.serverLink.host = host;
  }
  
  /**
   * pos holds a hide marker in [0] (-100 hides), the target in [1],[2], the current position in
   * [3],[4] and, for type 2, the number of trailing copies in [5].
   */
  private boolean moveAndDraw(Graphics graphics, GraphicsWrapper sprite, short[] pos, char[] label, byte frame, byte speed, int type, int frameIndex, byte stepX, byte stepY, int color)
  {
    int direction = 0;
    // Moves only when more than 3 px off target, so it stops close to the target instead of
    // oscillating around it.
    if (Math.abs(pos[4] - pos[2]) > 3)
    {
      if (pos[4] > pos[2])
      {
        direction = 3;
        if (this.collisionEnabled)
        {
          if (!isBlocked(pos[3], pos[4] - speed)) {
            pos[4] -= speed;
          }
        }
        else {
          pos[4] -= speed;
        }
      }
      else
      {
        direction = 2;
        if (this.collisionEnabled)
        {
          if (!isBlocked(pos[3], pos[4] + speed)) {
            if (this.collisionEnabled) {
              pos[4] += speed;
            }
          }
        }
        else {
          pos[4] += speed;
        }
      }
    }
    // Horizontal movement runs after vertical movement and overrides the direction set by it.
    if (Math.abs(pos[3] - pos[1]) > 3) {
      if (pos[3] > pos[1])
      {
        direction = 2;
        if (this.collisionEnabled)
        {
          if (!isBlocked(pos[3] - speed, pos[4])) {
            if (this.collisionEnabled) {
              pos[3] -= speed;
            }
          }
        }
        else {
          pos[3] -= speed;
        }
      }
      else
      {
        direction = 1;
        if (this.collisionEnabled)
        {
          if (!isBlocked(pos[3] + speed, pos[4])) {
            pos[3] += speed;
          }
        }
        else {
          pos[3] += speed;
        }
      }
    }
    // Only draw when visible on the 240x320 screen (with a small margin)
    if ((pos[0] != -100) && (pos[3] - this.camera[0] > -15) && (pos[3] - this.camera[0] < 245) && (pos[4] - this.camera[1] > -15) && (pos[4] - this.camera[1] < 325))
    {
      if (label != null) {
        // The label sits 35 px above the sprite.
        drawLabel(graphics, label, pos[3] - this.camera[0], pos[4] - this.camera[1] - 35, color);
      }
      if (direction == 0)
      {
        drawSprite(graphics, sprite, pos[3] - this.camera[0], pos[4] - this.camera[1], type, frameIndex, 0, 0);
        return true;
      }
      boolean drawn = drawSprite(graphics, sprite, pos[3] - this.camera[0], pos[4] - this.camera[1], type, frameIndex, direction, frame);
      if (type == 2) {
        // Type 2 draws pos[5] extra copies, each stepX, stepY further along.
        for (int k = 1; k <= pos[5]; k++) {
          drawSprite(graphics, sprite, pos[3] - this.camera[0] + k * stepX, pos[4] - this.camera[1] + stepY * k, type, frameIndex, direction, frame);
        }
      }
      return drawn;
    }
    // Off-screen objects count as drawn.
    return true;
  }
  
  /**
   * moveLocked blocks both path following and key movement.
   */
  private void movePlayer(int key)
  {
    if (this.moveLocked) {
      return;
    }
    // Path entries are pairs of tile row (compared with [2]) and tile column (compared with [1]).
    // The path must end with -1, -1 or the index runs past the array.
    if (this.path != null)
    {
      // Step toward the current waypoint; waypoints are tile pairs ended by -1, -1
      do
      {
        // The target is the tile centre, (tile << 4) + 8: tile 3 is 56. The player moves 6 px per
        // call and reaches the waypoint when within 5 px on both axes.
        if (this.objects[0][1] - ((this.path[this.pathIndex * 2 + 1] << 4) + 8) >= 6)
        {
          this.objects[0][1] -= 6;
          return;
        }
        if (this.objects[0][1] - ((this.path[this.pathIndex * 2 + 1] << 4) + 8) <= -6)
        {
          this.objects[0][1] += 6;
          return;
        }
        if (this.objects[0][2] - ((this.path[this.pathIndex * 2] << 4) + 8) >= 6)
        {
          this.objects[0][2] -= 6;
          return;
        }
        if (this.objects[0][2] - ((this.path[this.pathIndex * 2] << 4) + 8) <= -6)
        {
          this.objects[0][2] += 6;
          return;
        }
        this.pathIndex += 1;
      } while ((this.path[this.pathIndex * 2] != -1) || (this.path[this.pathIndex * 2 + 1] != -1));
      this.path = null;
      return;
    }
    // Left and up refuse to move once the coordinate reaches 0. Right and down are limited only by
    // isBlocked.
    if ((key == -3) && (this.objects[0][1] > 0) && (!isBlocked(this.objects[0][1] - 6, this.objects[0][2]))) {
      this.objects[0][1] -= 6;
    }
    if ((key == -4) && (!isBlocked(this.objects[0][1] + 6, this.objects[0][2]))) {
      this.objects[0][1] += 6;
    }
    if ((key == -1) && (this.objects[0][2] > 0) && (!isBlocked(this.objects[0][1], this.objects[0][2] - 6))) {
      this.objects[0][2] -= 6;
    }
    if ((key == -2) && (!isBlocked(this.objects[0][1], this.objects[0][2] + 6))) {
      this.objects[0][2] += 6;
    }
  }
  
  /**
   * Splits length chars into pages of 3 lines of 8 chars, rounding up and padding with spaces. For
   * length 50 this gives 3 pages, the last holding 2 chars. Chars come from in when source is
   * null.
   */
  private static char[][][] splitIntoPages(int length, DataInputStream in, char[] source)
  {
    try
    {
      char[][][] result;
      if ((length / 24) * 24 != length) {
        result = new char[length / 24 + 1][3][8];
      } else {
        result = new char[length / 24][3][8];
      }
      for (int i = 0; i < result.length; i++) {
        for (int j = 0; j < 3; j++) {
          for (int k = 0; k < 8; k++)
          {
            result[i][j][k] = ' ';
            if (i * 24 + j * 8 + k < length) {
              if (source == null) {
                result[i][j][k] = in.readChar();
              } else {
                result[i][j][k] = source[(i * 24 + j * 8 + k)];
              }
            }
          }
        }
      }
      return result;
    }
    catch (Exception e) {}
    // Any read error yields null rather than partial pages.
    return (char[][][])null;
  }
}
