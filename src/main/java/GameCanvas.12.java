import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that holds the game state in public fields. pointerReleased routes each tap by
 * currentScreen and by the overlay flags.
 */
public final class GameCanvas
  extends Canvas
{
  public boolean running;
  public static int counter = 0;
  public boolean loaded;
  public boolean dirty;
  private int selectedIndex = -1;
  private boolean dragging = false;
  private byte fadeStep = 0;
  private byte fadeDir = 0;
  public boolean actionPending;
  private int menuIndex;
  private int armedTarget = -1;
  private int menuState = 0;
  public boolean textInputRequested = false;
  private byte[][] attrGrid;
  private boolean dialogOpen2 = false;
  private boolean drawing = false;
  private boolean confirmDiscard = false;
  private boolean exitRequested = false;
  private byte itemIndex = 0;
  public short[] priceTable = {138, 138, 147, 147, 163, 163, 176, 176, 187, 187, 163, 163};
  public char[][][] dialogText;
  public byte currentCharIndex;
  public boolean actionEnabled;
  public byte subMode;
  public GameScreenRenderer hud;
  public byte[] counts = new byte[7];
  public int subMenuKind;
  public PathFinder buffer = new PathFinder(64, 64, this);
  public short[] enemyHp;
  public int coins;
  private int subState = -1;
  private int keyRepeatCount = 0;
  public boolean isSaving;
  public byte[] itemData = new byte[125];
  public short[] bufferA;
  public short[] bufferB;
  public byte extra2;
  public byte messagePage;
  public int cameraX;
  public int cameraY;
  public boolean hasKey;
  public boolean turnFinished;
  public boolean gameOver;
  public boolean dead;
  public byte revealProgress;
  public byte heroClass;
  public byte selectedItem = -1;
  public char[][][] message1;
  public byte fontSize = 5;
  public boolean exitOnDone;
  public short[] slotStates = new short[10];
  public short[][] unitStats;
  public boolean active;
  public byte selectedUnit = -1;
  public boolean hasWaitingEvent;
  public boolean attackPending;
  public boolean battleEnded;
  public boolean choosingTarget;
  public boolean animating;
  public boolean introPlaying = false;
  public byte cursor;
  public boolean flagB;
  public boolean flagC;
  public boolean flagD;
  public boolean ended;
  public char[] selectedName;
  public byte alertLevel = -1;
  public boolean inBattle = false;
  public boolean dialogOpen;
  public char[] messageText;
  public boolean detailsOpen;
  public MIDlet midlet;
  public Random random = new Random();
  public byte mask = 0;
  public char[][] itemNames = new char[15][];
  public char[][] menuLabels;
  public char[][][] dataTable;
  public char[][][] dialog;
  public char[][][][] chapterScripts;
  public char[][] saveNames = new char[40][];
  public byte animFrame4;
  public byte cursorIndex;
  public byte cursorRow;
  public byte cursorCol;
  public byte animFrame;
  public byte bonus;
  public byte phase;
  public byte nextScreen;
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
  public byte[][] enemyPositions;
  public byte cooldown;
  public boolean canTalk;
  public boolean inSubMenu;
  public boolean awaitingSelect;
  public short[] itemList;
  public int[] cameraPos;
  public DataInputStream dataStream;
  public int buyPrice = 0;
  public short[][] shopItems;
  public char[][] shopItemNames;
  public byte chapterIndex;
  public boolean[] soundFlags = new boolean[3];
  public boolean bonusGranted = false;
  public byte currentScreen;
  public short coinBonus;
  public boolean chatEnabled;
  public byte[] keyBits = new byte[10];
  
  /**
   * Checks run in a fixed order. Overlays such as messages, target choice and dialogs consume the
   * tap before the per-screen handlers, so moving a check changes which one wins. Most branches
   * return once they have handled the tap.
   */
  public final void pointerReleased(int pX, int pY)
  {
    this.keyRepeatCount = 0;
    // A cursorFrame in 32 to 37 survives the release; any other value is reset to -1.
    if ((this.hud.cursorFrame < 32) || (this.hud.cursorFrame > 37)) {
      this.hud.cursorFrame = -1;
    }
    if (this.currentScreen == 0)
    {
      if ((isCancelHit(pX, pY)) || (isConfirmHit(pX, pY)))
      {
        this.dialogText = null;
        this.introPlaying = false;
      }
      else if (isInside(pX, pY, 122, 282, 25, 15))
      {
        updateCursorOffset(this.currentScreen, -2);
        this.currentCharIndex += 1;
        // The index is clamped to the last line so it stays valid.
        if (this.currentCharIndex >= this.dialogText.length) {
          this.currentCharIndex = ((byte)(this.dialogText.length - 1));
        }
      }
      else if (isInside(pX, pY, 95, 282, 25, 15))
      {
        updateCursorOffset(this.currentScreen, -1);
        this.currentCharIndex -= 1;
        if (this.currentCharIndex <= 0) {
          this.currentCharIndex = 0;
        }
      }
      else if (this.dialogText != null) {
        return;
      }
    }
    // During battle, taps are ignored while the selected unit's slot is -2.
    if ((this.inBattle) && (this.slotStates[this.selectedUnit] == -2)) {
      return;
    }
    if ((this.currentScreen == 44) && (!isInside(pX, pY, 37, 40, 166, 218)))
    {
      setMode(5);
      return;
    }
    if (this.actionPending)
    {
      // Arrows that cycle through the tabbed screens
      if ((isInside(pX, pY, 94, 42, 25, 15)) || (isInside(pX, pY, 121, 42, 25, 15)))
      {
        if (isInside(pX, pY, 94, 42, 25, 15))
        {
          // menuIndex wraps within 0 to 3, and each value maps to one screen.
          this.menuIndex -= 1;
          if (this.menuIndex < 0) {
            this.menuIndex = 3;
          }
          updateCursorOffset(this.currentScreen, -1);
        }
        if (isInside(pX, pY, 121, 42, 25, 15))
        {
          this.menuIndex += 1;
          if (this.menuIndex > 3) {
            this.menuIndex = 0;
          }
          updateCursorOffset(this.currentScreen, -2);
        }
        switch (this.menuIndex)
        {
        case 0: 
          setMode(6);
          return;
        case 1: 
          setMode(44);
          return;
        case 2: 
          setMode(23);
          return;
        case 3: 
          setMode(13);
          break;
        default: 
          break;
        }
        return;
      }
      // While actionPending, screens 44 and 6 react only to the close button.
      if ((this.currentScreen == 44) || (this.currentScreen == 6))
      {
        if (isInside(pX, pY, 188, 243, 20, 20)) {
          setMode(5);
        }
        return;
      }
    }
    // Every tap clears phase, except on screen 8 or when talking is possible.
    if ((this.phase != 0) && (this.currentScreen != 8) && (!this.canTalk)) {
      this.phase = 0;
    }
    if (this.message1 != null)
    {
      // Each tap shows the next page. With three pages the third tap clears the message, and
      // exitOnDone then ends the MIDlet.
      if (++this.messagePage >= this.message1.length)
      {
        this.message1 = null;
        this.messagePage = 0;
        if (this.exitOnDone) {
          this.midlet.notifyDestroyed();
        }
      }
      return;
    }
    if (this.messageText != null)
    {
      if (isConfirmHit(pX, pY))
      {
        // Confirm raises a hidden alert to level 1 before sending 129. Other taps leave the
        // message open.
        if (this.alertLevel < 0) {
          this.alertLevel = 1;
        }
        encodeCommand((short)129);
        this.messageText = null;
      }
      if (isCancelHit(pX, pY))
      {
        encodeCommand((short)130);
        this.messageText = null;
      }
      return;
    }
    if ((isInside(pX, pY, 221, 120, 20, 56)) && (this.currentScreen == 5))
    {
      if (this.selectedItem == 0) {
        this.selectedItem = -1;
      } else {
        this.selectedItem = 0;
      }
      return;
    }
    if ((isInside(pX, pY, 221, 178, 20, 56)) && (this.currentScreen == 5))
    {
      if (this.selectedItem == 1) {
        this.selectedItem = -1;
      } else {
        this.selectedItem = 1;
      }
      return;
    }
    if ((this.ended) && (this.currentScreen == 5) && (!this.inSubMenu) && (!this.hasKey))
    {
      // Phase 5 marks command 53 as sent, so a second cancel cannot send it again.
      if (this.phase == 5) {
        return;
      }
      if (isCancelHit(pX, pY))
      {
        this.phase = 5;
        encodeCommand((short)53);
      }
      return;
    }
    if ((this.actionEnabled) && (this.currentScreen == 5) && (!this.inSubMenu) && (!this.hasKey))
    {
      if (isCancelHit(pX, pY))
      {
        encodeCommand((short)56);
        this.phase = 14;
      }
      return;
    }
    if (this.flagD) {
      return;
    }
    if ((this.active) || (this.animating) || (this.gameOver) || (this.dead)) {
      return;
    }
    if (this.choosingTarget)
    {
      // Taps that hit no target and no button are ignored.
      if ((findTargetAt(pX, pY) == -1) && (!isConfirmHit(pX, pY)) && (!isCancelHit(pX, pY))) {
        return;
      }
      // The first tap on a target only arms it; a second tap or confirm commits
      if ((!isConfirmHit(pX, pY)) && (this.armedTarget != this.cursor))
      {
        if (isCancelHit(pX, pY))
        {
          this.choosingTarget = false;
          this.battleEnded = true;
          this.attackPending = false;
          this.hasWaitingEvent = false;
          this.armedTarget = -1;
          return;
        }
        this.armedTarget = this.cursor;
        return;
      }
      // armedTarget is cleared after committing, so the next choice starts unarmed.
      endTurn(findSlotIndex(this.selectedUnit));
      this.armedTarget = -1;
      return;
    }
    if (this.dialogOpen) {
      return;
    }
    if (this.currentScreen == -1) {
      return;
    }
    if ((this.dialog == null) && (this.itemList == null) && (!this.inSubMenu) && (!this.detailsOpen) && (isInside(pX, pY, -1, 178, 20, 56)) && (this.currentScreen == 5))
    {
      if ((this.canTalk) || (this.hasKey)) {
        return;
      }
      if (!this.ended) {
        setMode(20);
      }
      return;
    }
    if ((this.dialog == null) && (this.itemList == null) && (isInside(pX, pY, -1, 236, 20, 56)) && (this.alertLevel >= 0) && (this.currentScreen == 5))
    {
      if ((this.canTalk) || (this.hasKey)) {
        return;
      }
      encodeCommand((short)132);
      // Level 0 hides the button after one use; higher levels keep it.
      if (this.alertLevel == 0) {
        this.alertLevel = -1;
      }
    }
    // The alert button area always consumes the tap on screen 5, even when the button is hidden or
    // blocked, so a tap there never starts a walk.
    if ((isInside(pX, pY, -1, 236, 20, 56)) && (this.currentScreen == 5)) {
      return;
    }
    // While alertLevel is positive, a tap on screen 5 outside the sub menus only clears the
    // dialog.
    if ((this.alertLevel > 0) && (this.currentScreen == 5) && (!this.hasKey) && (!this.inSubMenu) && (!this.awaitingSelect))
    {
      this.dialog = null;
      return;
    }
    if ((this.alertLevel > 0) && (this.phase > 0)) {
      return;
    }
    if ((this.dialog == null) && (this.itemList == null) && (isInside(pX, pY, 221, 236, 20, 56)) && (!this.inSubMenu) && (this.currentScreen == 5))
    {
      if ((this.canTalk) || (this.hasKey)) {
        return;
      }
      if (this.detailsOpen) {
        this.exitRequested = false;
      }
      // Closing details clears exitRequested, and coinBonus resets on every toggle.
      this.detailsOpen = (!this.detailsOpen);
      this.coinBonus = 0;
      return;
    }
    if ((this.itemList == null) && (this.detailsOpen))
    {
      if ((isInside(pX, pY, 178, 232, 20, 20)) && (!this.inSubMenu) && (this.currentScreen == 5))
      {
        this.exitRequested = false;
        this.detailsOpen = false;
        this.coinBonus = 0;
      }
      return;
    }
    if ((this.dialog == null) && (isInside(pX, pY, -1, 120, 20, 56)) && (!this.inSubMenu) && (this.currentScreen == 5))
    {
      if ((this.canTalk) || (this.hasKey)) {
        return;
      }
      buildVisibleList();
      return;
    }
    if ((this.currentScreen == 5) && (this.dialog == null) && (this.canTalk))
    {
      if (isConfirmHit(pX, pY))
      {
        // After setMode(-1), later taps return at the screen -1 check.
        this.dialogOpen = true;
        this.phase = 0;
        this.cursorRow = this.enemyPositions[this.cooldown][0];
        encodeCommand((short)24);
        setMode(-1);
        return;
      }
      if (isCancelHit(pX, pY)) {
        return;
      }
    }
    if (this.currentScreen == 0)
    {
      // Exit confirmation on the title screen
      if (this.dialogOpen2)
      {
        if (isConfirmHit(pX, pY)) {
          this.midlet.notifyDestroyed();
        }
        if (isCancelHit(pX, pY)) {
          this.dialogOpen2 = false;
        }
        return;
      }
      if (isInside(pX, pY, 50, 255, 25, 15))
      {
        updateCursorOffset(this.currentScreen, -1);
        this.cursorIndex -= 1;
        if (this.cursorIndex < 0) {
          this.cursorIndex = 3;
        }
      }
      else if (isInside(pX, pY, 165, 255, 25, 15))
      {
        updateCursorOffset(this.currentScreen, -2);
        this.cursorIndex += 1;
        if (this.cursorIndex > 3) {
          this.cursorIndex = 0;
        }
      }
      // Only indices 0 and 3 act on the centre button: 0 opens the login form and 3 opens the exit
      // prompt.
      if (isInside(pX, pY, 70, 250, 100, 25))
      {
        if (this.cursorIndex == 0) {
          MainProg.display.setCurrent(MainProg.loginForm);
        }
        if (this.cursorIndex == 3) {
          this.dialogOpen2 = true;
        }
      }
    }
    if (this.currentScreen == 1)
    {
      if (selectListItem(this.menuLabels.length, pX, pY)) {
        this.hud.triggerFlash();
      }
      return;
    }
    if (this.currentScreen == 2)
    {
      if (selectListItem(this.dataTable[this.currentPage].length, pX, pY))
      {
        this.hud.triggerFlash();
        return;
      }
      // A tap outside the list returns to screen 1 at page 0.
      this.currentPage = 0;
      setMode(1);
      return;
    }
    if (this.currentScreen == 42)
    {
      if (isInside(pX, pY, 29, 60, 45, 36))
      {
        this.cursorIndex = 0;
        // Both choices load the same table, at offsets 24 and 48.
        this.menuLabels = loadTextTable("sm0", 4, 6, 24);
        updateCursorOffset(this.currentScreen, -3);
      }
      else if (isInside(pX, pY, 176, 60, 35, 36))
      {
        this.cursorIndex = 1;
        this.menuLabels = loadTextTable("sm0", 4, 6, 48);
        updateCursorOffset(this.currentScreen, -4);
      }
      if (isConfirmHit(pX, pY))
      {
        MainProg.board.state = 1;
        this.currentScreen = -4;
        return;
      }
      if (isCancelHit(pX, pY))
      {
        this.nextScreen = 41;
        // Once gameOver is set, every later tap returns early until it is cleared.
        this.gameOver = true;
        this.fadeStep = 0;
        this.fadeDir = 0;
      }
    }
    if (this.currentScreen == -4)
    {
      if (isConfirmHit(pX, pY))
      {
        MainProg.board.state = 1;
        ((TextBox)MainProg.board).setMaxSize(4);
        this.textInputRequested = true;
      }
      if (isCancelHit(pX, pY))
      {
        this.nextScreen = 41;
        // The screen 41 code below handles this same tap next.
        this.currentScreen = 41;
        this.cursorIndex = 0;
        this.selectedIndex = -1;
        this.fadeStep = 0;
        this.fadeDir = 0;
      }
    }
    if (this.currentScreen == 41)
    {
      // There are three save rows, 50 pixels apart from y 80. fadeStep holds the pending action (0
      // runs resetSelection, 1 runs loadSaveMenu on an empty row, 2 runs removeSelectedItem), and
      // fadeDir holds the row it was armed on. A second tap on the same row carries the action
      // out. Because fadeDir starts at 0, the first tap on an occupied row 0 runs resetSelection
      // at once.
      for (byte b = 0; b < 3; b = (byte)(b + 1))
      {
        if (this.dataTable[0][b] != null)
        {
          if (isInside(pX, pY, 45, 80 + b * 50, 120, 16))
          {
            this.cursorIndex = b;
            this.selectedIndex = -1;
            if (this.fadeStep == 2)
            {
              this.fadeStep = 0;
              return;
            }
            if (this.fadeStep != 0)
            {
              this.fadeStep = 0;
              this.fadeDir = this.cursorIndex;
              return;
            }
            if (this.fadeDir != this.cursorIndex)
            {
              this.fadeDir = this.cursorIndex;
              return;
            }
            resetSelection();
            this.fadeStep = 0;
            this.fadeDir = 0;
            return;
          }
          // The icon to the right of an occupied row arms removal. Tapping it again on the same
          // row disarms it.
          if (isInside(pX, pY, 175, 80 + b * 50 - 4, 20, 20))
          {
            this.selectedIndex = b;
            this.cursorIndex = b;
            if (this.fadeStep != 2)
            {
              this.fadeStep = 2;
              this.fadeDir = this.cursorIndex;
              this.dragging = true;
              return;
            }
            if (this.fadeDir != this.cursorIndex)
            {
              this.fadeDir = this.cursorIndex;
              this.dragging = true;
              return;
            }
            this.fadeStep = 0;
            this.fadeDir = 0;
            this.dragging = false;
            return;
          }
        }
        else if (isInside(pX, pY, 57, 80 + b * 50, 108, 25))
        {
          this.cursorIndex = b;
          this.selectedIndex = -1;
          if (this.fadeStep != 1)
          {
            this.fadeStep = 1;
            this.fadeDir = this.cursorIndex;
            return;
          }
          if (this.fadeDir != this.cursorIndex)
          {
            this.fadeDir = this.cursorIndex;
            return;
          }
          loadSaveMenu();
          this.fadeStep = 0;
          this.fadeDir = 0;
          return;
        }
      }
      if (isConfirmHit(pX, pY))
      {
        // Confirm acts on the armed row in fadeDir, not on the last tapped row.
        this.cursorIndex = this.fadeDir;
        if (this.fadeStep == 0)
        {
          resetSelection();
          return;
        }
        if (this.fadeStep == 1)
        {
          loadSaveMenu();
          return;
        }
        if (this.fadeStep == 2)
        {
          // Removal needs dragging to be set. After arming from the icon, one confirm removes.
          // After any other tap, which clears dragging below, two confirms are needed.
          if (!this.dragging)
          {
            this.fadeDir = this.cursorIndex;
            this.dragging = true;
            return;
          }
          removeSelectedItem();
          this.fadeStep = 0;
          this.fadeDir = 0;
          this.dragging = false;
          return;
        }
        return;
      }
      if (this.fadeStep == 2)
      {
        this.dragging = false;
        return;
      }
    }
    if (this.currentScreen == 5)
    {
      if (this.hasKey)
      {
        // Grid of 4 columns starting at (75, 125), 28 pixels per cell
        if (((pX >= 75) && (pX <= 187) && (pY >= 125) && (pY <= 209)) || (isConfirmHit(pX, pY)))
        {
          if (!isConfirmHit(pX, pY))
          {
            if (pY >= 345)
            {
              this.cursorRow = 0;
              this.cursorIndex = 0;
            }
            else
            {
              this.cursorRow = ((byte)((pY - 125) / 28));
              this.cursorIndex = ((byte)((pX - 75) / 28));
            }
            // A cell is coded as row * 4 + column + 6, so a tap at (110, 160) is row 1, column 1,
            // code 11. The first tap only marks the cell. A second tap on the same cell, or
            // confirm, commits the code as cursorIndex and requests text input.
            if (this.subState != this.cursorRow * 4 + this.cursorIndex + 6)
            {
              this.subState = (this.cursorRow * 4 + this.cursorIndex + 6);
              return;
            }
          }
          this.hasKey = false;
          this.cursorIndex = ((byte)(this.cursorRow * 4 + this.cursorIndex + 6));
          this.textInputRequested = true;
          this.subState = -1;
          return;
        }
        // Cancel, or a tap outside the 136 by 150 panel, closes the grid without choosing.
        if ((isCancelHit(pX, pY)) || (!isInside(pX, pY, 55, 77, 136, 150))) {
          this.hasKey = false;
        }
        return;
      }
      if (this.itemList != null)
      {
        // Taps inside the list panel, other than on its close button, are handled here. Any other
        // tap closes the list and drops dataTable[14].
        if ((isInside(pX, pY, 61, 50, 118, 208)) && (!isInside(pX, pY, 164, 253, 20, 20)))
        {
          if (isInside(pX, pY, 160, 54, 15, 11))
          {
            this.cursorCol = ((byte)(this.cursorCol - 6));
            if (this.cursorCol < 0) {
              this.cursorCol = 0;
            }
          }
          else if (isInside(pX, pY, 160, 66, 15, 11))
          {
            this.cursorCol = ((byte)(this.cursorCol + 6));
            // cursorCol is capped at the start of the last page, so 14 entries give 12.
            if (this.cursorCol > this.dataTable[14].length / 6 * 6) {
              this.cursorCol = ((byte)(this.dataTable[14].length / 6 * 6));
            }
          }
          else if (isInside(pX, pY, 61, 50, 118, 208))
          {
            selectListItem(this.dataTable[14].length, pX, pY);
            if (this.itemList[(this.animFrame4 * this.cursorCol + this.cursorIndex)] >= 0)
            {
              this.selectedName = this.dataTable[4][this.itemList[this.cursorIndex]];
              this.subMenuKind = 4;
              this.cursorRow = 0;
              this.cursorCol = 0;
              this.cursorIndex = 0;
              this.awaitingSelect = true;
              this.inSubMenu = true;
              this.itemList = null;
              this.dataTable[14] = null;
            }
            this.hud.flashCounter = -1;
          }
        }
        else
        {
          this.cursorRow = 0;
          this.cursorCol = 0;
          this.cursorIndex = 0;
          this.itemList = null;
          this.dataTable[14] = null;
          this.hud.flashCounter = -1;
        }
        return;
      }
      if (this.dialog != null)
      {
        // Any exception from reading or closing the stream is dropped. The state stays as far as
        // it got, and the tap is still consumed.
        try
        {
          if ((isConfirmHit(pX, pY)) || (isInside(pX, pY, 185, 130, 20, 20)))
          {
            // The first tap reveals the whole line, the next one advances
            if (this.revealProgress < 100)
            {
              this.revealProgress = 100;
              return;
            }
            this.revealProgress = 0;
            if (++this.animFrame >= this.dialog.length)
            {
              // Chapter 0 and the second-to-last chapter end the script. Before the third-to-last
              // chapter is left, the stream supplies a short that is read and ignored, the camera
              // X byte and the next script.
              if ((this.chapterScripts != null) && (this.chapterIndex != 0) && (this.chapterIndex != this.chapterScripts.length - 2))
              {
                if ((this.chapterIndex == this.chapterScripts.length - 3) && (this.dataStream != null))
                {
                  this.dataStream.readShort();
                  this.cameraX = this.dataStream.readByte();
                  this.cameraY = 0;
                  readScript(this.dataStream);
                }
                this.chapterIndex += 1;
                this.dialog = this.chapterScripts[this.chapterIndex];
              }
              else
              {
                this.dialog = null;
                this.chapterScripts = null;
                // While isSaving is set, the stream stays open for readScript; otherwise it is
                // closed and dropped.
                if (this.isSaving) {
                  readScript(this.dataStream);
                }
                else if (this.dataStream != null)
                {
                  this.dataStream.close();
                  this.dataStream = null;
                }
                this.isSaving = false;
                this.chapterIndex = 0;
              }
              this.animFrame = 0;
            }
          }
          else if ((isCancelHit(pX, pY)) || (!isInside(pX, pY, 40, 50, 164, 99)))
          {
            // Skipping the dialog
            if ((this.chapterScripts != null) && (this.chapterIndex == this.chapterScripts.length - 3) && (this.dataStream != null))
            {
              this.chapterIndex = 0;
              if (this.isSaving) {
                readScript(this.dataStream);
              }
              if ((this.dataStream != null) && (!this.isSaving))
              {
                // When skipping from the third-to-last chapter, the short is a byte count to skip.
                // A count of 0 or less leaves the camera and script unchanged. The dialog then
                // restarts at chapter 0.
                short skipLength = this.dataStream.readShort();
                if (skipLength > 0)
                {
                  this.dataStream.skip(skipLength);
                  this.cameraX = this.dataStream.readByte();
                  this.cameraY = 0;
                  readScript(this.dataStream);
                }
              }
              this.dialog = this.chapterScripts[this.chapterIndex];
            }
            else
            {
              this.dialog = null;
              this.chapterScripts = null;
              if (this.dataStream != null)
              {
                this.dataStream.close();
                this.dataStream = null;
              }
              this.chapterIndex = 0;
            }
            this.animFrame = 0;
            this.isSaving = false;
          }
        }
        catch (Exception localException) {}
        return;
      }
      // No dialog is active at this point, so the stream reference is dropped.
      this.dataStream = null;
      if (this.dialogOpen2)
      {
        if (isConfirmHit(pX, pY))
        {
          encodeCommand((short)214);
          setMode(-1);
        }
        if (isCancelHit(pX, pY)) {
          this.dialogOpen2 = false;
        }
        return;
      }
      if (this.inSubMenu)
      {
        if (this.awaitingSelect)
        {
          if (isInside(pX, pY, 130, 100, 65, (this.counts[(this.subMenuKind - 1)] + 1) * 21 + 5))
          {
            // Rows are 21 pixels high and start 5 pixels below y 100, so pY 150 gives (150 - 105)
            // / 21 = 2. The result is clamped to the range 0 to count - 1. subMenuKind is a
            // one-based index into counts.
            this.cursorIndex = ((byte)((pY - 100 - 5) / 21));
            if (this.cursorIndex < 0) {
              this.cursorIndex = 0;
            } else if (this.cursorIndex >= this.counts[(this.subMenuKind - 1)] - 1) {
              this.cursorIndex = ((byte)(this.counts[(this.subMenuKind - 1)] - 1));
            }
            this.hud.triggerFlash();
          }
          else
          {
            this.inSubMenu = false;
            setMode(5);
            this.awaitingSelect = false;
            this.actionPending = false;
            this.hud.flashCounter = -1;
          }
        }
        else if (this.inSubMenu)
        {
          // Two columns of three buttons
          for (byte b = 0; b < 3; b = (byte)(b + 1))
          {
            // Buttons are 78 by 25, with rows 38 pixels apart from y 109. The left column gives 0
            // to 2 and the right column 3 to 5.
            if (isInside(pX, pY, 29, 105 + b * 38 + 4, 78, 25))
            {
              this.cursorIndex = b;
              break;
            }
            if (isInside(pX, pY, 133, 105 + b * 38 + 4, 78, 25))
            {
              this.cursorIndex = ((byte)(b + 3));
              break;
            }
            // A tap that misses every button closes the menu once the last row has been checked.
            if (b == 2)
            {
              this.inSubMenu = false;
              this.cursorIndex = 0;
              this.hud.flashCounter = -1;
              return;
            }
          }
          this.hud.triggerFlash();
        }
        return;
      }
      // Tap on the player sprite
      if ((isInside(pX, pY, this.actors[0][3] - this.cameraPos[0] - 20, this.actors[0][4] - this.cameraPos[1] - 43, 40, 52)) && (!this.canTalk) && (!this.dialogOpen2))
      {
        this.drawing = true;
        this.cursorIndex = 0;
        return;
      }
      // Otherwise walk towards the tapped tile
      this.bonus = 0;
      try
      {
        this.buffer.reset();
        // findPath takes row, then column, for both start and target. The start is actor 0's
        // position minus the camera. If it throws, enemyHp keeps its previous path.
        this.buffer.findPath(toTileY(this.actors[0][2] - this.cameraPos[1]), toTileX(this.actors[0][1] - this.cameraPos[0]), toTileY(pY), toTileX(pX));
        this.enemyHp = this.buffer.getPathPoints();
        this.coins = 0;
      }
      catch (Exception localException2) {}
    }
    if (this.currentScreen == 45)
    {
      handleScrollClick(0, pX, pY);
      // The equipment slot is cleared only when addCard accepts it, both fields 0 to 4 and its
      // name.
      if ((isConfirmHit(pX, pY)) && (addCard(this.equipment[this.cursorIndex], this.dataTable[0][this.cursorIndex], false)))
      {
        for (int field = 0; field < 5; field++) {
          this.equipment[this.cursorIndex][field] = 0;
        }
        this.dataTable[0][this.cursorIndex] = null;
        updateStats(0);
        packStatusBits();
        this.mask = 15;
        encodeCommand((short)-6);
      }
      if (isCancelHit(pX, pY)) {
        setMode(5);
      }
    }
    // Shop screens 7 and 21 skip to the shop code at the end. Screens 9 to 12 skip to the card
    // list code.
    if ((this.currentScreen != 7) && (this.currentScreen != 21))
    {
      if ((this.currentScreen != 9) && (this.currentScreen != 10) && (this.currentScreen != 11) && (this.currentScreen != 12))
      {
        if (this.currentScreen == 40)
        {
          // Entering the price on the keypad
          if (this.flagB)
          {
            this.buyPrice = GameScreenRenderer.keypadDigit(pX, pY, this.buyPrice);
            // At the cap the high half is 457, which fits a short.
            if (this.buyPrice > 29999999) {
              this.buyPrice = 29999999;
            }
            // The price is split over two shorts. 100000 stores 1 in field 12 and 34464 in field
            // 13; the second reads back as a negative short until it is masked with 0xFFFF.
            this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][12] = ((short)(this.buyPrice >> 16));
            this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][13] = ((short)(this.buyPrice & 0xFFFF));
            if (isConfirmHit(pX, pY))
            {
              this.flagB = false;
              this.flagC = false;
              this.ended = true;
              this.buyPrice = 0;
            }
            if (isCancelHit(pX, pY))
            {
              this.flagB = false;
              this.flagC = false;
              // Cancelling the price clears the quantity and both price halves, fields 11 to 13.
              for (byte b = 11; b < 14; b = (byte)(b + 1)) {
                this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][b] = 0;
              }
              this.buyPrice = 0;
            }
            return;
          }
          // Entering the quantity on the keypad
          if (this.flagC)
          {
            this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][11] = ((short)GameScreenRenderer.keypadDigit(pX, pY, this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][11]));
            // The quantity in field 11 may not exceed the stock in field 10.
            if (this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][11] > this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][10]) {
              this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][11] = this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][10];
            }
            // A zero quantity cannot be confirmed. A confirmed quantity starts price entry from 0.
            if ((isConfirmHit(pX, pY)) && (this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][11] != 0))
            {
              this.flagB = true;
              this.buyPrice = 0;
            }
            if (isCancelHit(pX, pY))
            {
              this.flagC = false;
              this.activeCards[(this.animFrame4 * 6 + this.cursorIndex)][11] = 0;
              this.buyPrice = 0;
            }
            return;
          }
          handleScrollClick(5, pX, pY);
          byte entry = (byte)(this.animFrame4 * 6 + this.cursorIndex);
          if (isConfirmHit(pX, pY))
          {
            // Nothing can be listed while alertLevel is 0 or above.
            if (this.alertLevel >= 0) {
              return;
            }
            // Only a card with data, no quantity set yet and a type of at least 1 can be listed.
            // Types 3 and up ask for a quantity first. Types 1 and 2 are fixed at one and go
            // straight to price entry.
            if ((this.activeCards[entry][0] != 0) && (this.activeCards[entry][11] == 0) && ((this.activeCards[entry][0] >> 13 & 0x7) >= 1))
            {
              if ((this.activeCards[entry][0] >> 13 & 0x7) >= 3)
              {
                this.flagC = true;
                return;
              }
              this.flagB = true;
              this.activeCards[entry][11] = 1;
            }
            return;
          }
          if (isCancelHit(pX, pY))
          {
            // Leaving this screen resets every attrGrid cell to -1.
            for (int row = 0; row < this.attrGrid.length; row++) {
              for (int col = 0; col < this.attrGrid[0].length; col++) {
                this.attrGrid[row][col] = -1;
              }
            }
            if (this.ended)
            {
              encodeCommand((short)51);
              this.actors[0][5] = ((short)(this.actors[0][5] | 0x4000));
            }
            setMode(5);
          }
        }
        if (this.currentScreen == 8)
        {
          if (isInside(pX, pY, 7, 36, 20, 60)) {
            this.cursorIndex = 0;
          } else if (isInside(pX, pY, 213, 36, 20, 60)) {
            this.cursorIndex = 1;
          } else if (isInside(pX, pY, 7, 104, 20, 60)) {
            this.cursorIndex = 2;
          } else if (isInside(pX, pY, 213, 104, 20, 60)) {
            this.cursorIndex = 3;
          } else {
            return;
          }
          // This always holds here, because every unmatched tap returned above.
          if ((this.cursorIndex >= 0) && (this.cursorIndex <= 3))
          {
            byte slot = findSlotIndex(this.selectedUnit);
            this.turnFinished = false;
            if (this.battleEnded)
            {
              if (this.cursorIndex == 0)
              {
                // Bits 10 to 12 of equipment[1][0] pick the card entry; 0x0C00 selects entry 3.
                fillSlotStats(this.cardStats[((this.equipment[1][0] & 0x1C00) >> 10)], slot);
                this.choosingTarget = true;
              }
              if (this.cursorIndex == 1)
              {
                this.inBattle = true;
                setMode(10);
                return;
              }
              if (this.cursorIndex == 2)
              {
                // Card use is refused while cellData[selectedUnit][7][0] is positive.
                if (this.cellData[this.selectedUnit][7][0] > 0) {
                  return;
                }
                setMode(18);
              }
              if (this.cursorIndex == 3)
              {
                // Flee
                if (Math.abs(this.random.nextInt() % 10) > 4) {
                  this.bonusGranted = true;
                }
                this.unitStats[slot][9] = -1;
                this.unitStats[slot][11] = 0;
                this.unitStats[slot][10] = 0;
                endTurn(slot);
                this.battleEnded = false;
                this.turnFinished = true;
                return;
              }
              this.battleEnded = false;
              // Units 0 to 4 face slots 5 to 9, and the other way round. The cursor moves to the
              // first opposing slot not marked -2. If every such slot is -2, the cursor stays
              // where it was.
              int firstSlot = 5;
              if (this.selectedUnit >= 5) {
                firstSlot = 0;
              }
              for (byte b2 = (byte)firstSlot; b2 < firstSlot + 5; b2 = (byte)(b2 + 1)) {
                if (this.slotStates[b2] != -2)
                {
                  this.cursor = b2;
                  return;
                }
              }
            }
          }
          return;
        }
        if (this.currentScreen == 13)
        {
          if (isInside(pX, pY, 164, 253, 20, 20))
          {
            setMode(5);
            this.awaitingSelect = false;
            this.inSubMenu = false;
            this.hud.flashCounter = -1;
          }
          else
          {
            if (isInside(pX, pY, 160, 54, 15, 11))
            {
              if (this.cursorCol > 0)
              {
                this.cursorCol = ((byte)(this.cursorCol - 6));
                if (this.cursorCol < 0) {
                  this.cursorCol = 0;
                }
                // keyRepeatCount ends up equal to cursorIndex.
                this.keyRepeatCount = (this.cursorIndex = (byte)(this.cursorIndex - 0));
              }
              return;
            }
            if (isInside(pX, pY, 160, 66, 15, 11))
            {
              if (this.cursorCol < 9)
              {
                this.cursorCol = ((byte)(this.cursorCol + 6));
                if (this.cursorCol >= 9) {
                  this.cursorCol = 9;
                }
                this.keyRepeatCount = (this.cursorIndex = (byte)(this.cursorIndex + 6));
              }
              return;
            }
            if (!isInside(pX, pY, 61, 50, 118, 208)) {
              return;
            }
            selectListItem(this.dataTable[2].length, pX, pY);
            if (this.dataTable[2][this.cursorIndex] != null)
            {
              // currentPage records the chosen entry for sub menu kind 7.
              this.currentPage = this.cursorIndex;
              this.awaitingSelect = true;
              this.inSubMenu = true;
              setMode(5);
              this.subMenuKind = 7;
            }
            this.hud.flashCounter = -1;
          }
        }
        if (this.currentScreen == 15)
        {
          selectListItem(3, pX, pY);
          if (this.cursorIndex == 0)
          {
            // fontSize wraps within 1 to 10.
            if ((isInside(pX, pY, 157, 82, 14, 18)) && (++this.fontSize > 10)) {
              this.fontSize = 1;
            }
            if ((isInside(pX, pY, 121, 82, 14, 18)) && (--this.fontSize < 1)) {
              this.fontSize = 10;
            }
          }
          if (isInside(pX, pY, 121, 110, 50, 23))
          {
            this.cursorIndex = 1;
            this.soundFlags[(this.cursorIndex - 1)] = (!this.soundFlags[(this.cursorIndex - 1)]);
            // sessionFlag always follows soundFlags[1], whichever toggle was tapped.
            ServerLink.sessionFlag = this.soundFlags[1];
          }
          if (isInside(pX, pY, 121, 140, 50, 23))
          {
            this.cursorIndex = 2;
            this.soundFlags[(this.cursorIndex - 1)] = (!this.soundFlags[(this.cursorIndex - 1)]);
            ServerLink.sessionFlag = this.soundFlags[1];
          }
          if ((isCancelHit(pX, pY)) || (isConfirmHit(pX, pY)))
          {
            setMode(5);
            this.inSubMenu = false;
          }
        }
        if (this.currentScreen == 18)
        {
          handleScrollClick(this.cardStats.length / 6, pX, pY);
          byte entry = (byte)(this.animFrame4 * 6 + this.cursorIndex);
          if ((isConfirmHit(pX, pY)) && (this.inBattle))
          {
            // The first five entries are reserved
            int cardIndex = entry + 5;
            if (this.cardStats[cardIndex][0] == 0) {
              return;
            }
            int heroType = (this.equipment[1][0] & 0x1C00) >> 10;
            int cardType = this.cardStats[cardIndex][0] >> 13 & 0x7;
            // The card type must match the hero type in bits 10 to 12 of equipment[1][0], except
            // type 5, which any hero may use.
            if ((heroType != cardType) && (cardType != 5))
            {
              this.phase = 9;
              return;
            }
            // The cost is stats[9] plus field 5 >> 7 plus the low byte of field 8 times the level
            // in field 9, and it must not exceed stats[15]. With stats[9] at 10, field 5 at 640, a
            // low byte of 3 and level 2 this is 10 + 5 + 6 = 21.
            if (this.stats[9] + (this.cardStats[cardIndex][5] >> 7) + (this.cardStats[cardIndex][8] & 0xFF) * this.cardStats[cardIndex][9] > this.stats[15])
            {
              this.phase = 9;
              return;
            }
            byte slot = findSlotIndex(this.selectedUnit);
            this.hasWaitingEvent = true;
            fillSlotStats(this.cardStats[cardIndex], slot);
            // The low three bits of field 0 set the targeting. Values above 1 end the turn at
            // once, aimed at the user, or at cursor 10 for value 2, which is past the unit slots 0
            // to 9. Values 0 and 1 need a target to be chosen.
            if ((this.cardStats[cardIndex][0] & 0x7) > 1)
            {
              this.cursor = this.selectedUnit;
              if ((this.cardStats[cardIndex][0] & 0x7) == 2) {
                this.cursor = 10;
              }
              endTurn(slot);
            }
            else
            {
              this.choosingTarget = true;
              this.heroClass = entry;
            }
            // keyBits stores the index from before the swap below.
            this.keyBits[slot] = ((byte)cardIndex);
            // Move the used card to the front of the list
            if (cardIndex != 5)
            {
              short[] tmpStats = this.cardStats[cardIndex];
              char[] tmpName = this.monsterNames[cardIndex];
              this.cardStats[cardIndex] = this.cardStats[5];
              this.monsterNames[cardIndex] = this.monsterNames[5];
              this.cardStats[5] = tmpStats;
              this.monsterNames[5] = tmpName;
            }
            setMode(8);
            this.cursorIndex = 2;
          }
          if (isCancelHit(pX, pY)) {
            if (this.inBattle)
            {
              this.currentScreen = 8;
              setMode(8);
              this.cursorIndex = 2;
              this.battleEnded = true;
            }
            else
            {
              setMode(5);
            }
          }
        }
        if (this.currentScreen == 19)
        {
          handleScrollClick(this.bossTable.length / 6 + 1, pX, pY);
          byte entry = (byte)(this.animFrame4 * 6 + this.cursorIndex);
          // The last page can hold fewer than six entries, so taps past the end are ignored.
          if (entry >= this.bossTable.length) {
            return;
          }
          this.lootCount = this.bossTable[entry][3];
          int owned = 0;
          while (owned < this.cardStats.length)
          {
            if (this.cardStats[owned][1] != this.bossTable[entry][1])
            {
              owned++;
              continue;
            }
            for (int level = 1; level <= this.cardStats[owned][9]; level++) {
              // The cost starts from field 3 and is multiplied once per owned level by (field 8 >>
              // 8 & 0xFF) / 10, truncating at each step. Base 100 with factor 15 at level 2 gives
              // 150, then 225.
              this.lootCount = (this.lootCount * (this.cardStats[owned][8] >> 8 & 0xFF) / 10);
            }
            break;
          }
          if (isConfirmHit(pX, pY))
          {
            int requiredLevel = 0;
            for (int index = 0; index < this.cardStats.length; index++) {
              if (this.cardStats[index][1] == this.bossTable[entry][1]) {
                // The level needed is the high byte of field 1 plus five per owned level.
                requiredLevel = (this.bossTable[entry][1] >> 8 & 0xFF) + this.cardStats[index][9] * 5;
              }
            }
            // counters[2] must cover the cost and flags[2] must reach the level; otherwise the tap
            // does nothing.
            if ((this.counters[2] < this.lootCount) || (this.flags[2] < requiredLevel)) {
              return;
            }
            // As in the card list, the search starts at index 5. An owned card goes up one level,
            // to a cap of 10. Otherwise the first empty slot receives fields 0 to 8 and the name.
            // A full list leaves everything unchanged.
            for (int index = 5; index < this.cardStats.length; index++)
            {
              if (this.cardStats[index][1] == this.bossTable[entry][1])
              {
                if (this.cardStats[index][9] < 10)
                {
                  this.cardStats[index][9] += 1;
                  this.counters[2] -= this.lootCount;
                }
                return;
              }
              if (this.cardStats[index][0] == 0)
              {
                for (int field = 0; field < 9; field++) {
                  this.cardStats[index][field] = this.bossTable[entry][field];
                }
                this.cardStats[index][9] += 1;
                this.counters[2] -= this.lootCount;
                this.monsterNames[index] = this.buyNames[entry];
                return;
              }
            }
          }
          if ((isCancelHit(pX, pY)) || (!isInside(pX, pY, 32, 50, 176, 208)))
          {
            this.bossTable = null;
            this.buyNames = null;
            this.mask = 15;
            encodeCommand((short)-6);
            setMode(5);
          }
        }
        if ((this.currentScreen == 20) || (this.currentScreen == 23))
        {
          int colonIndex = 0;
          if (this.currentScreen == 23)
          {
            if (isInside(pX, pY, 183, 53, 15, 11))
            {
              this.cursorIndex = ((byte)(this.cursorIndex - 1));
              if (this.cursorIndex < 0) {
                this.cursorIndex = 0;
              }
            }
            else if (isInside(pX, pY, 183, 65, 15, 11))
            {
              this.cursorIndex = ((byte)(this.cursorIndex + 1));
              // Scrolling down stops at the last non-null name.
              if ((this.cursorIndex >= this.itemNames.length) || (this.itemNames[this.cursorIndex] == null)) {
                this.cursorIndex = ((byte)(this.cursorIndex - 1));
              }
            }
          }
          else if (this.currentScreen == 20)
          {
            if (isInside(pX, pY, 183, 53, 15, 11))
            {
              this.cursorIndex = ((byte)(this.cursorIndex - 1));
              if (this.cursorIndex < 0) {
                this.cursorIndex = 0;
              }
            }
            else if (isInside(pX, pY, 183, 65, 15, 11))
            {
              this.cursorIndex = ((byte)(this.cursorIndex + 1));
              // Scrolling is bounded by the 40 entries of saveNames and by the first null entry.
              if ((this.cursorIndex > 39) || (this.saveNames[this.cursorIndex] == null)) {
                this.cursorIndex = ((byte)(this.cursorIndex - 1));
              }
            }
          }
          // Reply: prefill the text box with the sender part of the line
          if ((isInside(pX, pY, 145, 227, 40, 23)) && (this.currentScreen == 20) && (this.chatEnabled))
          {
            try
            {
              MainProg.board.state = 250;
              colonIndex = 0;
              for (int index = 0; index < this.saveNames[this.cursorIndex].length; index++) {
                if ((this.saveNames[this.cursorIndex][index] == ':') || (this.saveNames[this.cursorIndex][index] == '\u5bf9'))
                {
                  colonIndex = index;
                  break;
                }
              }
              char[] prefix = new char[colonIndex + 1];
              for (int index = 0; index < colonIndex; index++) {
                prefix[index] = this.saveNames[this.cursorIndex][index];
              }
              prefix[colonIndex] = ':';
              ((TextBox)MainProg.board).setString(new String(prefix));
              this.textInputRequested = true;
            }
            catch (Exception localException3) {}
          }
          if (isInside(pX, pY, 188, 243, 20, 20)) {
            setMode(5);
          }
        }
        return;
      }
      // Confirmation before discarding a card
      if ((this.currentScreen == 11) && (this.confirmDiscard))
      {
        if (isConfirmHit(pX, pY))
        {
          removeCard((int)this.itemIndex);
          this.confirmDiscard = false;
          // canCancelUse always mirrors confirmDiscard.
          this.hud.canCancelUse = this.confirmDiscard;
          return;
        }
        if (isCancelHit(pX, pY))
        {
          this.itemIndex = 0;
          this.confirmDiscard = false;
          this.hud.canCancelUse = this.confirmDiscard;
          return;
        }
        return;
      }
      handleScrollClick(5, pX, pY);
      byte entry = (byte)(this.animFrame4 * 6 + this.cursorIndex);
      if (entry >= this.activeCards.length) {
        return;
      }
      // The type is bits 13 to 15 of field 0. The mask keeps it in 0 to 7 even when the short is
      // negative, so 0xA000 gives 5.
      int cardType = this.activeCards[entry][0] >> 13 & 0x7;
      if (isConfirmHit(pX, pY))
      {
        if (this.currentScreen == 9)
        {
          this.menuState = 5;
          applyAction(entry, 0);
        }
        if (this.currentScreen == 10)
        {
          // Field 0 must be positive, so bit 15 is clear and the type decoded above is 0 to 3. In
          // battle only type 3 gets past the next check.
          if ((entry >= 30) || (this.activeCards[entry][0] <= 0)) {
            return;
          }
          if (this.inBattle)
          {
            if (cardType < 3)
            {
              this.phase = 9;
              return;
            }
            setMode(8);
            this.cursorIndex = 1;
            this.battleEnded = false;
            this.heroClass = entry;
            this.cursor = this.selectedUnit;
            this.attackPending = true;
            endTurn(findSlotIndex(this.selectedUnit));
          }
          else
          {
            applyAction(entry, cardType);
          }
        }
        if ((this.currentScreen == 11) && (!this.confirmDiscard))
        {
          this.confirmDiscard = true;
          this.hud.canCancelUse = this.confirmDiscard;
          this.itemIndex = entry;
          return;
        }
        if (this.currentScreen == 12)
        {
          // Apply the selected enhancement to the selected card
          if ((this.bufferB != null) && (this.bufferA != null))
          {
            if ((this.bufferB[0] >> 13 & 0x7) == 1) {
              // The grade is the low four bits of bufferA[0]. grade % 4 picks a group of three
              // itemData bytes starting at 113, and the target kind picks one byte in that group.
              // Grade 6 reads 119, 120 or 121, and grade 15 reaches 124, the last of the 125
              // bytes. The byte is shifted left by 4 so it lands above the low four bits.
              this.bufferB[10] = ((short)(this.bufferB[10] + (this.itemData[(113 + (this.bufferA[0] & 0xF) % 4 * 3)] << 4)));
            }
            if (((this.bufferB[0] >> 13 & 0x7) == 2) && ((this.bufferB[0] >> 10 & 0x7) == 1)) {
              this.bufferB[10] = ((short)(this.bufferB[10] + (this.itemData[(113 + (this.bufferA[0] & 0xF) % 4 * 3 + 1)] << 4)));
            }
            if (((this.bufferB[0] >> 13 & 0x7) == 2) && ((this.bufferB[0] >> 10 & 0x7) > 1)) {
              this.bufferB[10] = ((short)(this.bufferB[10] + (this.itemData[(113 + (this.bufferA[0] & 0xF) % 4 * 3 + 2)] << 4)));
            }
            // The low bits grow by grade / 4 + 1, so grade 6 adds 2.
            this.bufferB[10] = ((short)(this.bufferB[10] + ((this.bufferA[0] & 0xF) / 4 + 1)));
            this.bufferB = null;
            this.bufferA = null;
            // Each use takes one from the enhancement card's count in field 10, and the card is
            // removed when that count reaches zero.
            if (--this.activeCards[this.extra2][10] <= 0) {
              removeCard((int)this.extra2);
            }
            return;
          }
          // A card can be the target only when its type is below 3, bit 0x80 of field 10 is set
          // and the low seven bits of field 10 are still zero.
          if ((cardType < 3) && ((this.activeCards[entry][10] & 0x80) == 128) && ((this.activeCards[entry][10] & 0x7F) == 0)) {
            this.bufferB = this.activeCards[entry];
          }
          // Type 5 entries are picked as the enhancement. extra2 keeps their index for the count
          // decrement.
          if (cardType == 5)
          {
            this.bufferA = this.activeCards[entry];
            this.extra2 = entry;
          }
        }
      }
      if (isCancelHit(pX, pY))
      {
        // Cancel backs out one step at a time: first the discard prompt, then the enhancement
        // picks, then the screen itself.
        if ((this.currentScreen == 11) && (this.confirmDiscard))
        {
          this.confirmDiscard = false;
          this.hud.canCancelUse = this.confirmDiscard;
          return;
        }
        if ((this.bufferB != null) || (this.bufferA != null))
        {
          this.bufferB = null;
          this.bufferA = null;
          return;
        }
        if (!this.inBattle)
        {
          setMode(5);
        }
        else
        {
          setMode(8);
          this.cursorIndex = 1;
          this.battleEnded = true;
        }
        this.mask = 15;
        // packStatusBits runs before command -6 is sent with mask 15.
        packStatusBits();
        encodeCommand((short)-6);
        if (this.ended)
        {
          encodeCommand((short)51);
          this.actors[0][5] = ((short)(this.actors[0][5] | 0x4000));
        }
      }
      return;
    }
    // Shop screens
    handleScrollClick(this.shopItems.length / 6 + 1, pX, pY);
    byte entry = (byte)(this.animFrame4 * 6 + this.cursorIndex);
    if ((isConfirmHit(pX, pY)) && (entry < this.shopItems.length) && (this.shopItems[entry][0] != 0))
    {
      if (this.currentScreen == 7)
      {
        // On screen 7 field 9 is the price, and counters[1] must cover it; otherwise phase 4 is
        // set.
        if (this.shopItems[entry][9] <= this.counters[1])
        {
          this.menuState = 5;
          addCard(this.shopItems[entry], this.shopItemNames[entry], true);
        }
        else
        {
          this.phase = 4;
        }
      }
      if ((this.currentScreen == 21) && (this.shopItems[entry][11] > 0))
      {
        // The price is split over two shorts
        if ((this.shopItems[entry][12] << 16) + (this.shopItems[entry][13] & 0xFFFF) <= this.counters[1])
        {
          this.menuState = 5;
          if (addCard(this.shopItems[entry], this.shopItemNames[entry], true))
          {
            // Only a successful addCard counts the sale in field 14 and lowers the stock in field
            // 11.
            this.shopItems[entry][14] += 1;
            this.shopItems[entry][11] -= 1;
          }
        }
        else
        {
          this.phase = 4;
        }
      }
    }
    if (isCancelHit(pX, pY))
    {
      if (this.currentScreen == 21)
      {
        encodeCommand((short)54);
        this.phase = 5;
        // Once flagD is set, every later tap returns early.
        this.flagD = true;
        setMode(5);
        return;
      }
      this.shopItems = null;
      this.shopItemNames = null;
      this.mask = 15;
      encodeCommand((short)-6);
      setMode(5);
    }
  }
}
