/*
 * Drives a multi-page menu as a state machine keyed by the byte mode. switchMode runs the entry
 * setup for a new mode: choices through setChoices, cursor position, text layout and cached label
 * arrays. render picks a draw routine for the current mode, and handlePointer routes input to a
 * per-mode handler that usually calls navigate and then switchMode. handleKey subtracts its int
 * argument from the timers, advances background image loading through advanceTimer while
 * frameCounter is below 100, and moves the timed modes forward. All game data and drawing helpers
 * come from the MonkeyGameScreen instance fetched in initialize, which must run before any other
 * method because it builds every list the others index. Entering mode 33 sets finished2, after
 * which the next handleKey call leaves the menu through suspendGame or openScreen(pendingAction).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Lists built here are snapshots of MonkeyGameScreen data. The handlers that change inventory,
 * locale or progress rebuild the affected lists (initMenuCodes, initPages, prepareLabels,
 * initToggles) right after the change, and any new change of that data needs the same.
 */
public final class MonkeyMenuScreen extends GameThread {
  /**
   * Set only on entering mode 33. Once true, handleKey does nothing but leave the menu, and render
   * draws only the background and a header with progress 0.
   */
  private boolean finished2 = false;
  /**
   * Where handleKey sends control once finished2 is set: -1 calls suspendGame and any other value
   * is passed to openScreen. Mode 32 sets it to 1, and the exit question of mode 35 sets it back
   * to -1.
   */
  private int pendingAction = -1;
  /**
   * Shared game singleton assigned in initialize; every other method dereferences it, so nothing
   * else may run before initialize.
   */
  private MonkeyGameScreen state;
  /**
   * Current menu mode, -1 until initialize calls switchMode. It is written only at the end of
   * switchMode, so the entry code there still sees the mode being left.
   */
  private byte mode = -1;
  /**
   * Row selected in whichever list the current mode shows; switchMode resets or restores it per
   * mode. Being a byte, it limits lists to 127 entries.
   */
  private byte cursorIndex = 0;
  /**
   * Sub-state of mode 4: when true, mode 4 shows the reset question instead of the main list, and
   * its input goes to onConfirm.
   */
  private boolean confirming;
  /**
   * Countdown for the timed modes 2, 3 and 34; handleKey subtracts its argument from it.
   */
  private int timer;
  private short[] listIds;
  private short[] menuCodes;
  private short[] itemCodes;
  private short[] itemValues;
  private short[] fixedIds;
  private short[] toggleIds;
  private short[] buttonIds;
  private short[] rowIds;
  /**
   * Per listed tier, the slot ids shown as a menu bar in mode 16; its outer length equals that of
   * rowIds.
   */
  private short[][] rowSubIds;
  /**
   * Tier whose slots mode 16 shows. It is copied from the cursor on entering 16, and openPage
   * makes that cursor levelIndex.
   */
  private byte pageIndex;
  private short[] iconIds;
  private short[] lowerIds;
  private short[] upperIds;
  private short[] navIds;
  /**
   * Upgrade group from 0 to 3 opened from mode 12; it indexes subLists, detailLabels and the stage
   * tables.
   */
  private byte groupIndex;
  private short[] fieldIds;
  private short[] fieldCodes;
  private short[] statusCodes;
  /**
   * Per group, the spawn ids of the levels the current item has not reached yet; filled by
   * initSubLists.
   */
  private short[][] subLists;
  private int[][] subCosts;
  /**
   * Index of the item whose image is loaded for preview. -1 means none, so selectItem and release
   * skip releasing an image.
   */
  private short currentItem = -1;
  private short selectedIcon = -1;
  /**
   * Delay before advanceTimer loads the next image. It starts at 0, so the first call loads at
   * once.
   */
  private int holdTimer;
  /**
   * Next entry of idMaskTable that advanceTimer examines; it only moves forward.
   */
  private int scanIndex;
  /**
   * Three parts: a label, labelTitle and the score digits. Slot 2 is refreshed by switchMode for
   * the modes listed in refreshCodes.
   */
  private byte[][] headerLabels;
  private byte[][] footerLabels;
  private byte[][][][] detailLabels;
  /**
   * Slot 1 holds the digits of the previewed item's cost and is replaced each time the preview
   * changes in the buy and sell lists.
   */
  private byte[][] activeLabels;
  /**
   * Result header parts. Slots 1 and 3 start empty and receive the result position and the result
   * count when mode 25 is first entered with waypoints.
   */
  private byte[][] optionLabels;
  /**
   * Per waypoint, a label followed by the waypoint's 1-based number; built together with
   * subValues.
   */
  private byte[][][] subLabels;
  private byte[][][] subValues;
  /**
   * Zero-based page shown in mode 26; onDetails keeps it within 0 to pageCount - 1.
   */
  private int pageNo;
  private int pageCount;
  private int pageSize;
  /**
   * Page indicator parts: slot 0 is the current page number and slot 2 the page count, set in
   * initPagesFlags, with slot 0 reset again on each page change.
   */
  private byte[][] pageLabels;
  /**
   * Value texts of the summary rows, indexed by row position across all pages; built once.
   */
  private byte[][][] rowLabels;
  /**
   * Per summary row, true draws the highlighted row frame 250 instead of 249.
   */
  private boolean[] pageFlags;
  private byte[][] pageTitle;
  private byte[][] statLabels;
  private byte[][][] statDetails;
  private byte[][] statValues;
  /**
   * Modes whose entry refreshes the score digits in headerLabels.
   */
  private static byte[] refreshCodes;
  private static short[] rowCodesA;
  private static short[] rowCodesB;
  private static short[] rowCodesC;
  /**
   * Row labels of the summary pages. The extended table is used in challenge mode, and its last
   * three entries equal summaryIds.
   */
  private static short[] summaryIds;
  private static short[] summaryIdsExtended;
  
  static {
	  MultiME.classLoaded("bt");
	  MonkeyMenuScreen.refreshCodes = new byte[]{18, 11, 19, 21, 13};
	  MonkeyMenuScreen.summaryIds = new short[]{91, 92, 93};
	  MonkeyMenuScreen.summaryIdsExtended = new short[]{103, 105, 106, 91, 92, 93};
	  MonkeyMenuScreen.rowCodesA = new short[]{188, 189, 190};
	  MonkeyMenuScreen.rowCodesB = new short[]{191, 93};
	  MonkeyMenuScreen.rowCodesC = new short[]{192, 193};
  }
  
  /**
   * Repeats the work of the static initializer, assigning fresh copies of every table, so the
   * tables can be set back to their starting values while the class stays loaded.
   */
  public static void staticClinitSuperClone(){
	  MultiME.classLoaded("bt");
	  MonkeyMenuScreen.refreshCodes = new byte[]{18, 11, 19, 21, 13};
	  MonkeyMenuScreen.summaryIds = new short[]{91, 92, 93};
	  MonkeyMenuScreen.summaryIdsExtended = new short[]{103, 105, 106, 91, 92, 93};
	  MonkeyMenuScreen.rowCodesA = new short[]{188, 189, 190};
	  MonkeyMenuScreen.rowCodesB = new short[]{191, 93};
	  MonkeyMenuScreen.rowCodesC = new short[]{192, 193};
  }
  
  public static void staticSuperCleaningRoutine(){
  }
  

  /**
   * Linear scan from the end, returning false for an empty array. The int is compared with
   * sign-extended bytes, so only values from -128 to 127 can match.
   */
  private static final boolean contains(int value, byte[] codes) {
    for (int index = codes.length - 1; index >= 0; index--) {
      if (value == codes[index]) return true;
    }
    return false;
  }

  /**
   * Builds the label arrays that depend on strings or counters. It is called again after a locale
   * change and when freshStart is set, so the texts follow the new state.
   */
  private void prepareLabels() {
    // String 100 serves as the separator in the footer, the result header and the page indicator.
    byte[] bytes = this.state.getString(100).getBytes();
    this.headerLabels = new byte[][]{this.state.getString(115).getBytes(), MonkeyGameScreen.labelTitle, MonkeyGameScreen.digitsOf(this.state.score)};
    int playCount;
    // With no plays recorded, the footer shows glyphs N and A around the separator instead of the
    // perfectCount and playCount digits.
    if ((playCount = this.state.playCount) == 0) {
      this.footerLabels = new byte[][]{MonkeyGameScreen.toGlyphIndices("N"), bytes, MonkeyGameScreen.toGlyphIndices("A")};
    } else {
      this.footerLabels = new byte[][]{MonkeyGameScreen.digitsOf(this.state.perfectCount), bytes, MonkeyGameScreen.digitsOf(this.state.playCount)};
    }
    // Slot 1 starts empty and receives cost digits once an item is previewed in a buy or sell
    // list.
    this.activeLabels = new byte[][]{MonkeyGameScreen.labelTitle, MonkeyGameScreen.emptyBytes};
    this.optionLabels = new byte[][]{this.state.getString(101).getBytes(), MonkeyGameScreen.emptyBytes, bytes, MonkeyGameScreen.emptyBytes};
    byte[][] labelsS = {MonkeyGameScreen.labelTitle, MonkeyGameScreen.digitsOf(this.state.frameCount)};
    byte[][] labelsT = {MonkeyGameScreen.labelTitle, MonkeyGameScreen.digitsOf(this.state.bonusPoints)};
    byte[][] labelsST = {MonkeyGameScreen.labelTitle, MonkeyGameScreen.digitsOf(this.state.frameCount + this.state.bonusPoints)};
    // The middle slot is the separator; slots 0 and 2 are filled by initPagesFlags.
    this.pageLabels = new byte[][]{MonkeyGameScreen.emptyBytes, bytes, MonkeyGameScreen.emptyBytes};
  }

  /**
   * Must run first. It builds every list, then chooses the start mode: activeSlot when set,
   * otherwise mode 25 once the game is ready, mode 0 (locale list) when no locale is stored, and
   * mode 1 (sound question) in every other case.
   */
  public final void initialize() {
    this.state = MonkeyGameScreen.getInstance();
    // Five entries of the locale list; onPointer passes the cursor index straight to setLocale.
    this.listIds = new short[]{4, 5, 6, 7, 8};
    // Summary rows per page in mode 26. With three or six rows this gives one or two full pages.
    this.pageSize = 3;
    this.prepareLabels();
    // At this point currentItem is still -1, so initSubLists only allocates the group arrays and
    // leaves their entries null.
    this.initLists();
    this.initSubLists();
    // Image 252 is loaded only while the game is not ready yet; entering mode 4 directly from mode
    // 2 releases it.
    if (!this.state.ready) {
      this.openSelection();
    }
    if (activeSlot != -1) {
      this.switchMode(activeSlot);
    } else if (this.state.ready) {
      if (this.state.challengeMode) {
        this.switchMode((byte) 25);
      } else {
        this.switchMode((byte) 25);
      }
    } else {
      if (this.state.localeIndex < 0) {
        this.switchMode((byte) 0);
      } else {
        this.switchMode((byte) 1);
      }
    }
    this.state.saveProgress();
  }

  private void openSelection() {
    MonkeyGameScreen state;
    // Loads image 252 through the sprite renderer from the game's resource loader.
    PngImageLoader loader = (state = this.state).resources;
    MapRenderer renderer;
    (renderer = state.sprites).loadImage(loader, 252);
  }

  /**
   * Switches the previewed item: it releases the old item's image, loads the new one and records
   * its icon frame. Calling it with the current item does nothing, so cursor moves that land on
   * the same item cost no reload.
   */
  private void selectItem(short value) {
    if (value != this.currentItem) {
      if (this.currentItem != -1) {
        this.state.sprites.releaseImage(this.state.resources, ConstantTables.fontSizes[this.currentItem]);
      }
      int i = 0;
      // Tries the load up to eight times, calling sleep(20) after each failure. After eight
      // failures the item is still recorded as current.
      while (i < 8 && !this.state.sprites.loadImage(this.state.resources, ConstantTables.fontSizes[value])) {
        i++;
        MonkeyGameScreen.sleep(20);
      }
      // selectedIcon is the frame id that drawStatBars and drawMenu draw for this item.
      this.selectedIcon = ConstantTables.colorValues[value];
      this.currentItem = value;
    }
  }

  private void initLists() {
    this.initMenuCodes();
    // itemValues is indexed both by the mode 5 cursor and by currentItem, so currentItem must stay
    // below getLevelCount().
    this.itemValues = new short[this.state.getLevelCount()];
    for (int i = 0; i < this.itemValues.length; i++) {
      this.itemValues[i] = this.state.getLevelType(i);
    }
    // One entry per available item, showing getItemPrice of the index that findAvailable maps it
    // to; onGrid uses the same mapping when an entry is picked.
    this.itemCodes = new short[this.state.countAvailable()];
    for (int i = 0; i < this.itemCodes.length; i++) {
      byte found = this.state.findAvailable(i);
      this.itemCodes[i] = this.state.getItemPrice(found);
    }
    // Options rows. The first three are toggles matched by position with toggleIds; 186 opens the
    // reset question (mode 36) and 3 the locale list (mode 8).
    this.fixedIds = new short[]{77, 78, 79, 186, 3};
    this.initToggles();
    // Mode 11 buttons, matched by value in onPanel: 120 opens mode 12, 121 mode 17, 122 mode 15,
    // and 130 returns to mode 4.
    this.buttonIds = new short[4];
    this.buttonIds[0] = 120;
    this.buttonIds[1] = 121;
    this.buttonIds[2] = 122;
    this.buttonIds[3] = 130;
    // Unlocked tiers plus the next one are listed, capped at tierCount. For example, unlockedTier
    // 1 and tierCount 4 give two rows.
    int min = Math.min(this.state.unlockedTier + 1, this.state.tierCount);
    this.rowIds = new short[min];
    this.rowSubIds = new short[min][];
    for (byte tier = 0; tier < min; tier++) {
      this.rowIds[tier] = this.state.getTierType(tier);
      byte size = this.state.getTierSize(tier);
      this.rowSubIds[tier] = new short[size];
      for (byte slot = 0; slot < size; slot++) {
        this.rowSubIds[tier][slot] = this.state.getTierSlotId(tier, slot);
      }
    }
    // Mode 31 choices. onStatus treats 22 as playing again through mode 32 and 23 as going back.
    this.navIds = new short[2];
    this.navIds[0] = 23;
    this.navIds[1] = 22;
    this.initPages();
  }

  /**
   * Rebuilds, for each of the four upgrade groups of currentItem, the levels above the item's
   * current level in that group. With no item selected the entries stay null, so mode 13 is only
   * valid after an item has been selected.
   */
  private void initSubLists() {
    MonkeyGameScreen state = this.state;
    short currentItem = this.currentItem;
    this.fieldIds = state.stageTypeA;
    this.fieldCodes = state.stageTypeB;
    this.statusCodes = state.stageTypeC;
    this.subLists = new short[4][];
    this.detailLabels = new byte[4][][][];
    this.subCosts = new int[4][];
    if (currentItem > -1) {
      for (int i = 0; i < 4; i++) {
        int level = state.getItemLevel(currentItem, i);
        short[] spawns = state.stageSpawns[i];
        int[] times = state.stageTimes[i];
        int[] limits = state.stageLimits[i];
        // One row per remaining level. With stageLimits of length 5 and a current level of 2, the
        // group holds rows for levels 2, 3 and 4.
        this.subLists[i] = new short[limits.length - level];
        this.detailLabels[i] = new byte[limits.length - level][][];
        this.subCosts[i] = new int[limits.length - level];
        int row = 0;
        for (; level < limits.length; level++) {
          this.subLists[i][row] = spawns[level];
          this.detailLabels[i][row] = new byte[2][];
          this.detailLabels[i][row][0] = MonkeyGameScreen.labelTitle;
          // The displayed cost is the stageTimes entry of that level; onFields and handleKey
          // compare the score against the same entry.
          this.detailLabels[i][row][1] = MonkeyGameScreen.digitsOf(times[level]);
          // subCosts keeps the stageLimits value of each row beside the displayed cost.
          this.subCosts[i][row] = limits[level];
          row++;
        }
      }
    }
  }

  /**
   * Main menu codes in display order: 31, then 32 when freshStart is set, 33, 34, 1 when unlocked
   * is set, 36 and 37. With both flags false the array is 31, 33, 34, 36, 37; with both set it has
   * seven entries.
   */
  private void initMenuCodes() {
    boolean unlocked = MonkeyGameScreen.unlocked;
    int count = 5 + (unlocked ? 1 : 0) + 0;
    if (this.state.freshStart) {
      count++;
    }
    this.menuCodes = new short[count];
    int index = 0;
    short[] menuCodes = this.menuCodes;
    // index is advanced alongside the fixed writes to slots 0 and 1, so the later writes continue
    // at the right slot.
    index++;
    menuCodes[0] = 31;
    if (this.state.freshStart) {
      short[] menuCodes1 = this.menuCodes;
      index++;
      menuCodes1[1] = 32;
    }
    this.menuCodes[index++] = 33;
    this.menuCodes[index++] = 34;
    if (unlocked) {
      this.menuCodes[index++] = 1;
    }
    this.menuCodes[index++] = 36;
    this.menuCodes[index] = 37;
  }

  private void initPages() {
    int index = 0;
    if (this.state.equippedCount > 1 && this.state.equippedCount < this.state.getLevelCount()) {
      // 139 always comes first. 141 follows while some items are unequipped, and 138 comes last
      // when more than one is equipped. For example, 1 of 4 equipped gives 139, 141; 2 of 4 gives
      // 139, 141, 138; 4 of 4 gives 139, 138.
      this.iconIds = new short[3];
    } else {
      this.iconIds = new short[2];
    }
    short[] ids = this.iconIds;
    index++;
    ids[0] = 139;
    if (this.state.equippedCount < this.state.getLevelCount()) {
      short[] ids2 = this.iconIds;
      index++;
      ids2[1] = 141;
    }
    if (this.state.equippedCount > 1) {
      this.iconIds[index] = 138;
    }
    // lowerIds holds the level types of unequipped items in getInventoryItem order, and upperIds
    // those of equipped items in getEquipped order.
    this.lowerIds = new short[this.state.getLevelCount() - this.state.equippedCount];
    for (byte slot = 0; slot < this.lowerIds.length; slot++) {
      this.lowerIds[slot] = this.state.getLevelType(this.state.getInventoryItem(slot));
    }
    this.upperIds = new short[this.state.equippedCount];
    for (byte slot = 0; slot < this.upperIds.length; slot++) {
      this.upperIds[slot] = this.state.getLevelType(this.state.getEquipped(slot));
    }
  }

  /**
   * Maps sound, vibration and hints to 80 when enabled or 81 when not. The array is allocated once
   * and refreshed in place after each toggle.
   */
  private void initToggles() {
    if (this.toggleIds == null) {
      this.toggleIds = new short[3];
    }
    this.toggleIds[0] = this.state.soundEnabled ? (short) 80 : (short) 81;
    this.toggleIds[1] = this.state.vibrateEnabled ? (short) 80 : (short) 81;
    this.toggleIds[2] = this.state.hintsEnabled ? (short) 80 : (short) 81;
  }

public final void update() {
  }

  /**
   * Unloads the assets whose mask has the same flag that advanceTimer tests, releases the
   * previewed item's image, and then calls requestGc.
   */
  public final void release() {
    this.state.unloadAssets(2305843009213693952L);
    if (this.currentItem != -1) {
      this.state.sprites.releaseImage(this.state.resources, ConstantTables.fontSizes[this.currentItem]);
    }
    this.state.requestGc(false);
  }

  /**
   * Per-call update. Its argument is subtracted from every timer, so it acts as the time elapsed
   * since the last call.
   */
  public final void handleKey(int key) {
    // After mode 33 nothing else runs: every call hands control to suspendGame or openScreen.
    if (this.finished2) {
      if (this.pendingAction == -1) {
        this.state.suspendGame();
      } else {
        this.state.openScreen(this.pendingAction);
      }
      return;
    }
    // Mode 1 waits on the sound question, so loading and timers pause until it is answered.
    if (this.mode == 1) {
      return;
    }
    // Image loading continues in the background through every mode until frameCounter reaches 100.
    if (frameCounter < 100) {
      this.advanceTimer(key);
    }
    this.state.updateScrolls((long) key);
    switch (this.mode) {
      case 2: {
        // Mode 2 shows the splash until its 3000 countdown runs out, then mode 3 follows.
        if (this.timer > 0) {
          this.timer -= key;
          if (this.timer <= 0) {
            this.enterMode((byte) 3);
          }
        }
        break;
      }
      case 3: {
        // Mode 3 only counts down once loading is complete, so it stays up at least until then.
        // When its countdown runs out, a musicLevel below 3 is raised by one and mode 34 shows its
        // text; otherwise the main menu opens.
        if (this.timer > 0 && frameCounter >= 100) {
          this.timer -= key;
          if (this.timer <= 0) {
            byte musicLevel;
            if ((musicLevel = this.state.musicLevel) < 3) {
              this.state.setMusicLevel(musicLevel + 1);
              this.enterMode((byte) 34);
              break;
            }
            this.enterMode((byte) 4);
          }
        }
        break;
      }
      case 4:
      case 6:
      case 7:
      case 11:
      case 15:
      case 16: {
        // These modes only advance the sprite slots by the elapsed time.
        this.state.sprites.stopSlots(key);
        break;
      }
      case 5:
      case 14:
      case 17:
      case 18:
      case 20:
      case 22:
      case 23:
      case 24: {
        this.tickSlots(key);
        break;
      }
      case 12:
      case 13: {
        // Mode 13 passes 6, the code navigate treats as select, to setChoices only when a level
        // remains and the score covers its stageTimes cost; otherwise the choice is 0.
        if (this.mode == 13) {
          int offset = this.currentOffset();
          if (this.subLists[this.groupIndex].length != 0 && this.state.score >= this.state.stageTimes[this.groupIndex][offset]) {
            this.state.setChoices(3, 6);
          } else {
            this.state.setChoices(3, 0);
          }
        }
        this.state.sprites.stopSlots(key);
        break;
      }
      case 19:
      case 21: {
        // The buy lists follow the same rule, using the cost of the previewed item.
        if (this.mode == 21 || this.mode == 19) {
          if (this.state.score >= this.state.getLevelCost(this.currentItem)) {
            this.state.setChoices(3, 6);
          } else {
            this.state.setChoices(3, 0);
          }
        }
        this.tickSlots(key);
        break;
      }
      case 34: {
        // Mode 34 returns to the main menu when its 5000 countdown runs out.
        this.timer -= key;
        if (this.timer <= 0) {
          this.enterMode((byte) 4);
        }
      }
    }
    // Mode 32 lasts a single call: it sets pendingAction to 1 and finishes the menu, so the next
    // call runs openScreen(1).
    if (this.mode == 32) {
      this.pendingAction = 1;
      this.enterMode((byte) 33);
    }
  }

  // Loads the next flagged image and updates the loading percentage.
  private void advanceTimer(int key) {
    // Acts only once holdTimer has run out; otherwise the call just counts holdTimer down by the
    // elapsed time.
    if (this.holdTimer <= 0 && frameCounter < 100) {
      int loaded = 0;
      // Loads at most one image per call. Entries whose mask lacks the flag bit are skipped
      // without counting as a load. A failed load keeps scanIndex in place and ends this call, so
      // the same entry is tried again on a later call.
      while (loaded < 1 && this.scanIndex < this.state.levelCount) {
        // idMaskTable stores pairs: the image id at 2*i and its mask at 2*i+1.
        int entry = this.scanIndex << 1;
        int imageId = (int) MonkeyGameScreen.idMaskTable[entry + 0];
        long mask = MonkeyGameScreen.idMaskTable[entry + 1];
        int pending = 0;
        // Only entries carrying the same flag bit that release later unloads are loaded here.
        if ((mask & 2305843009213693952L) != 0L) {
          if (this.state.sprites.loadImage(this.state.resources, imageId)) {
            pending = 0;
            loaded++;
          } else {
            pending = 1;
            break;
          }
        }
        if (pending == 0) {
          this.scanIndex++;
        }
        // Progress runs from 15 to 100 across levelCount entries. With levelCount 10, scanIndex 4
        // and one load in this call: 15 + 85*5/10 = 15 + 42 = 57. Passing the last entry makes the
        // result at least 100, which stops the loading.
        frameCounter = 15 + 85 * (loaded + this.scanIndex) / this.state.levelCount;
      }
      // Waits 64 before the next load. When loading is done, holdTimer is set to Integer.MAX_VALUE
      // so it never runs out again.
      if (frameCounter < 100) {
        this.holdTimer = 64;
        return;
      }
      this.holdTimer = Integer.MAX_VALUE;
      return;
    }
    this.holdTimer -= key;
  }

  /**
   * Maps the cursor row in the current group to an absolute level index, because rows start at the
   * first level not yet reached. With 5 spawns and 3 remaining rows, cursor 0 gives level 2.
   */
  private int currentOffset() {
    int i;
    return i = this.cursorIndex + this.state.stageSpawns[this.groupIndex].length - this.subLists[this.groupIndex].length;
  }

  private void tickSlots(int key) {
    this.state.sprites.stopSlots(key);
  }

  /**
   * Draws the current mode. Until loading reaches 100, or once the menu is finished, every mode
   * other than 1, 2, 3 and 34 shows only the background and a progress header.
   */
  public final void render(Graphics graphics) {
    if (this.mode != 1 && this.mode != 2 && this.mode != 3 && this.mode != 34 && (frameCounter < 100 || this.finished2) && this.mode != 2) {
      this.drawBackground(graphics);
      // Progress 0 is passed once finished2 is set.
      this.state.drawHeader(graphics, this.finished2 ? 0 : frameCounter);
      return;
    }
    switch (this.mode) {
      case 0:
      case 8: {
        this.drawHeader(graphics);
        return;
      }
      case 1: {
        this.drawDialog(graphics);
        return;
      }
      case 2: {
        this.drawLoading(graphics);
        return;
      }
      case 3: {
        this.drawNotice(graphics);
        return;
      }
      case 4: {
        this.drawConfirm(graphics);
        return;
      }
      case 5: {
        this.drawSelect(graphics);
        return;
      }
      case 6: {
        this.drawItemList(graphics);
        return;
      }
      case 7: {
        this.drawOptions(graphics);
        return;
      }
      case 9: {
        this.drawInfo(graphics);
        return;
      }
      case 10: {
        this.drawDetails(graphics);
        return;
      }
      case 11: {
        this.drawMenu(graphics);
        return;
      }
      case 12:
      case 13:
      case 14: {
        this.drawGrid(graphics);
        return;
      }
      case 15: {
        this.drawRows(graphics);
        return;
      }
      case 16: {
        this.drawSlots(graphics);
        return;
      }
      case 17: {
        this.drawIcons(graphics);
        return;
      }
      case 18: {
        this.drawItems(graphics);
        return;
      }
      case 19:
      case 21: {
        this.drawStatus(graphics);
        return;
      }
      case 20:
      case 22: {
        this.drawPrompt(graphics, 141);
        return;
      }
      case 23: {
        this.drawAction(graphics);
        return;
      }
      case 24: {
        this.drawPrompt(graphics, 138);
        return;
      }
      case 25: {
        this.drawResults(graphics);
        return;
      }
      case 26: {
        this.drawPager(graphics);
        return;
      }
      case 27: {
        this.drawCarousel(graphics);
        return;
      }
      case 28: {
        this.drawSkills(graphics);
        return;
      }
      case 29: {
        this.drawSummary(graphics);
        return;
      }
      case 30: {
        this.drawStats(graphics);
        return;
      }
      case 31: {
        this.drawChoice(graphics);
        return;
      }
      case 34: {
        this.drawBlank(graphics);
        return;
      }
      // Mode 35 draws the exit question in a titled box.
      case 35: {
        this.drawBackground(graphics);
        this.drawTitled(graphics, 20);
        break;
      }
      case 36: {
        this.drawBackground(graphics);
        this.drawTitled(graphics, 186);
        return;
      }
    }
  }

  /**
   * Draws full-screen frame 206 once image 162 is loaded, and otherwise fills the screen black so
   * nothing from the previous frame shows.
   */
  private void drawBackground(Graphics graphics) {
    boolean loaded;
    if (loaded = this.state.sprites.isLoaded(162)) {
      this.state.sprites.drawFrame(graphics, 206, 0, 0, 0);
      return;
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.state.getWidth(), this.state.getHeight());
  }

  /**
   * Banner frame 251 with a centered caption in font 3, both at y 14.
   */
  private void drawCaption(Graphics graphics, short caption) {
    this.state.sprites.drawFrame(graphics, 251, 0, this.state.getHalfWidth(), 14);
    this.state.drawLabel(graphics, caption, this.state.getFont(3), this.state.getHalfWidth(), 14, 3);
  }

  /**
   * Title bar at y 32. With center set, arrow frames 213 and 212 sit 66 to either side and the
   * text area shrinks: its width is 132 - 2*inset, which is 122 with arrows and 142 without. The
   * text scrolls in slot 0.
   */
  private void drawCaptionBar(Graphics graphics, short label, boolean center) {
    int centerX = this.state.getHalfWidth();
    this.state.sprites.drawFrame(graphics, 251, 0, centerX, 32);
    int inset;
    if (center) {
      inset = 5;
      this.state.sprites.drawFrame(graphics, 213, 0, centerX - 66, 32);
      this.state.sprites.drawFrame(graphics, 212, 0, centerX + 66, 32);
    } else {
      inset = -5;
    }
    BitmapFont font = this.state.getFont(1);
    int right;
    int textWidth = (right = centerX + 66 - inset) - (centerX - 66 + inset);
    this.state.drawScrollingText(0, graphics, label, font, centerX, 32, textWidth, 3);
  }

  private void drawHeader(Graphics graphics) {
    this.drawBackground(graphics);
    this.state.drawMenuBar(graphics, 0, 50, this.listIds, this.cursorIndex);
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 1 draws a full-screen fill, then a centered box sized to string 46 plus 10, with a
   * 5-pixel black border and a 20-pixel inner band in palette color 14.
   */
  private void drawDialog(Graphics graphics) {
    MonkeyGameScreen state;
    (state = this.state).sprites.setPaletteColor(graphics, 0);
    graphics.fillRect(0, 0, state.getWidth(), state.getHeight());
    int centerX = state.getHalfWidth();
    int centerY = state.getHalfHeight();
    int width = state.measureString(46, state.getFont(1)) + 10;
    int x = centerX - (width >> 1);
    int y = centerY - 10;
    graphics.setColor(0);
    graphics.fillRect(x - 5, y - 5, width + 10, 30);
    state.sprites.setPaletteColor(graphics, 14);
    graphics.fillRect(x, y, width, 20);
    state.drawLabel(graphics, 46, state.getFont(1), centerX, centerY, 3);
    this.state.drawOverlay(graphics);
  }

  /**
   * Splash for mode 2: frame 125 centered on a black screen.
   */
  private void drawLoading(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.state.getWidth(), this.state.getHeight());
    this.state.sprites.drawFrame(graphics, 125, 0, this.state.getHalfWidth(), this.state.getHalfHeight());
  }

  /**
   * Mode 3: frame 248 centered on black, with the overlay on top.
   */
  private void drawNotice(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.state.getWidth(), this.state.getHeight());
    this.state.sprites.drawFrame(graphics, 248, 0, this.state.getHalfWidth(), this.state.getHalfHeight());
    this.state.drawOverlay(graphics);
  }

  private void drawMenuBackground(Graphics graphics) {
    this.state.sprites.drawFrame(graphics, 208, 0, 0, 0);
  }

  /**
   * Mode 4 shows either the reset question set up by enterConfirm or the main menu list.
   */
  private void drawConfirm(Graphics graphics) {
    if (this.confirming) {
      this.drawBackground(graphics);
      this.drawTitled(graphics, 33);
      this.state.drawOverlay(graphics);
      return;
    }
    this.drawMenuBackground(graphics);
    // Centers the list vertically, with (rows*12 + 15) >> 1 as half its height. Five entries give
    // 37, so the list starts 37 above the middle.
    int halfList = this.menuCodes.length * 12 + 10 + 5 >> 1;
    int top = this.state.getHalfHeight() - halfList;
    this.state.drawList(graphics, 0, top, this.menuCodes, this.cursorIndex, MonkeyGameScreen.menuWidth, 12, 5, 5, 5, 5, 25, true);
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 6 item list, centered the same way as the main menu.
   */
  private void drawItemList(Graphics graphics) {
    this.state.sprites.drawFrame(graphics, 206, 0, 0, 0);
    this.drawCaption(graphics, (short) 135);
    int halfList = this.itemCodes.length * 12 + 10 + 5 >> 1;
    int top = this.state.getHalfHeight() - halfList;
    this.state.drawScrollList(graphics, 0, top, this.itemCodes, 8, this.cursorIndex, 144, 12, 5, 5, 5, 5, 16, true);
    this.state.drawOverlay(graphics);
  }

  /**
   * Draws one stat bar on the right side with its label at x 4. Frame and fill ids step up with
   * level when showNext is set; otherwise the base frames 223 and 228 are used.
   */
  private void drawBar(Graphics graphics, int x, int y, int labelId, int level, int value, boolean showNext) {
    int right;
    int clipLeft = (right = this.state.getWidth() - 4) - 93;
    int frameX = right - 93;
    this.state.drawLabel(graphics, labelId, this.state.getFont(1), 4, y, 6);
    int frameId;
    int fillId;
    if (showNext) {
      frameId = 223 + level;
      fillId = 228 + level;
    } else {
      frameId = 223;
      fillId = 228;
    }
    this.state.sprites.drawFrame(graphics, 233, 0, right, y);
    graphics.setClip(clipLeft, 0, this.state.getWidth() - clipLeft, this.state.getHeight());
    // 6094848 is 93 << 16, the same 93-pixel span that separates clipLeft from right. The fill is
    // offset by the product of value and that span inside a clip starting at clipLeft, and the
    // clip is reset afterward so later drawing is not cut.
    int fillOffset = FixedMath.multiply(value, 6094848) >> 16;
    this.state.sprites.drawFrame(graphics, fillId, 0, fillOffset + clipLeft, y);
    graphics.setClip(0, 0, this.state.getWidth(), this.state.getHeight());
    this.state.sprites.drawFrame(graphics, frameId, 0, frameX, y);
  }

  /**
   * Draws the four bars for currentItem at y 50, 63, 76 and 89, then its icon 56 above the bottom,
   * then optionally the cost box. With showNext false each compute call gets level 0; with it set,
   * each bar uses its own group level.
   */
  private void drawStatBars(Graphics graphics, boolean showCost, boolean showNext, boolean showBars) {
    int centerX = this.state.getHalfWidth();
    if (showBars) {
      byte level = 0;
      if (showNext) {
        level = this.state.getItemLevel(this.currentItem, 0);
      }
      this.drawBar(graphics, centerX, 50, 172, this.state.getItemLevel(this.currentItem, 0), this.state.computeReward(this.currentItem, level), showNext);
      if (showNext) {
        level = this.state.getItemLevel(this.currentItem, 1);
      }
      this.drawBar(graphics, centerX, 63, 173, this.state.getItemLevel(this.currentItem, 1), this.state.computeTimeBonus(this.currentItem, level), showNext);
      if (showNext) {
        level = this.state.getItemLevel(this.currentItem, 2);
      }
      this.drawBar(graphics, centerX, 76, 174, this.state.getItemLevel(this.currentItem, 2), this.state.computeLockBonus(this.currentItem, level), showNext);
      if (showNext) {
        level = this.state.getItemLevel(this.currentItem, 3);
      }
      this.drawBar(graphics, centerX, 89, 175, this.state.getItemLevel(this.currentItem, 3), this.state.computeMultiplier(this.currentItem, level), showNext);
    }
    int iconY = this.state.getHeight() - 56;
    this.state.sprites.drawFrame(graphics, this.selectedIcon, 0, this.state.getHalfWidth(), iconY);
    // Cost box at halfWidth + 50, y 120, showing activeLabels.
    if (showCost) {
      int costX = this.state.getHalfWidth() + 50;
      this.state.sprites.drawFrame(graphics, 210, 0, costX, 120);
      this.state.drawTextLines(graphics, this.activeLabels, this.state.getFont(1), costX, 120, 33);
    }
  }

  /**
   * Mode 5 item chooser. The name follows the cursor, while the bars and icon follow currentItem,
   * which onDirection updates on every cursor move.
   */
  private void drawSelect(Graphics graphics) {
    this.state.sprites.drawFrame(graphics, 207, 0, 0, 0);
    this.drawCaption(graphics, (short) 134);
    this.drawCaptionBar(graphics, this.itemValues[this.cursorIndex], true);
    this.drawStatBars(graphics, false, false, true);
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 7 options. The box is as wide as frame 236 and centered; rows start 22 below the 16-pixel
   * title strip and step by 13.
   */
  private void drawOptions(Graphics graphics) {
    this.drawMenuBackground(graphics);
    MapRenderer renderer;
    int boxWidth = (renderer = this.state.sprites).measureWidth(236, 0);
    int left;
    int textLeft;
    int titleX = (textLeft = (left = this.state.getWidth() - boxWidth >> 1) + 5) + 2;
    BitmapFont font = this.state.getFont(1);
    int centerX = this.state.getHalfWidth();
    int y = 51;
    renderer.setPaletteColor(graphics, 0);
    graphics.fillRect(left, 51, boxWidth, 16);
    this.state.drawLabel(graphics, 34, this.state.getFont(3), titleX, 59, 6);
    y += 22;
    for (int row = 0; row < this.fixedIds.length; row++) {
      renderer.drawFrame(graphics, 237, 0, centerX, y);
      if (row == this.cursorIndex) {
        renderer.drawFrame(graphics, 213, 0, centerX + 56, y);
      }
      int textWidth;
      // Toggle rows leave 64 pixels for the on/off box on the right; other rows leave only 29.
      if (row < this.toggleIds.length) {
        textWidth = boxWidth - 64;
      } else {
        textWidth = boxWidth - 29;
      }
      // The selected row scrolls text that does not fit. Other rows are clipped to the same width,
      // and the previous clip is restored so later drawing is not cut.
      if (row == this.cursorIndex) {
        this.state.drawScrollingText(0, graphics, this.fixedIds[row], font, centerX - 54, y, textWidth, 6);
      } else {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(centerX - 54, clipY, textWidth, clipHeight);
        this.state.drawLabel(graphics, this.fixedIds[row], font, centerX - 54, y, 6);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
      if (row < this.toggleIds.length) {
        renderer.drawFrame(graphics, 238, 0, centerX + 46, y);
        this.state.drawLabel(graphics, this.toggleIds[row], font, centerX + 46, y, 10);
      }
      y += 13;
    }
    // The footer frame sits 10 below the last row, one 13-pixel step minus 3.
    y -= 3;
    renderer.drawFrame(graphics, 236, 0, centerX, y);
    this.state.drawOverlay(graphics);
  }

  /**
   * Modes 9 and 10 draw panels 37 and 36, whose page state resetPage and refreshPage prepare on
   * entry.
   */
  private void drawInfo(Graphics graphics) {
    this.drawBackground(graphics);
    this.state.drawPanel(graphics, 37);
    this.state.drawOverlay(graphics);
  }

  private void drawDetails(Graphics graphics) {
    this.drawBackground(graphics);
    this.state.drawPanel(graphics, 36);
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 11 hub: score header, footer counts, the current level name scrolling in slot 1, the four
   * buttons at y 121 and the item icon at y 91.
   */
  private void drawMenu(Graphics graphics) {
    this.state.sprites.drawFrame(graphics, 206, 0, 0, 0);
    this.drawCaption(graphics, (short) 114);
    MonkeyGameScreen state;
    BitmapFont font = (state = this.state).getFont(1);
    int centerX = state.getHalfWidth();
    int leftX = centerX - 72;
    int rightX = centerX + 72;
    state.sprites.drawFrame(graphics, 209, 0, centerX, 70);
    state.drawTextLines(graphics, this.headerLabels, font, leftX, 27, 20);
    state.drawLabel(graphics, 116, font, leftX, 38, 20);
    state.drawTextLines(graphics, this.footerLabels, font, rightX, 38, 24);
    state.drawLabel(graphics, 119, font, leftX, 49, 20);
    int textWidth = MonkeyGameScreen.menuWidth + 10;
    state.drawScrollingText(1, graphics, state.getLevelType(state.currentLevel), font, leftX, 60, textWidth, 20);
    state.drawMenuBar(graphics, 0, 121, this.buttonIds, this.cursorIndex);
    state.sprites.drawFrame(graphics, this.selectedIcon, 0, centerX, 91);
    state.drawOverlay(graphics);
  }

  /**
   * Modes 12 to 14 handle upgrades. Mode 12 shows the four group icons, mode 13 lists the
   * remaining levels of groupIndex with a bar for the next one, and mode 14 adds the purchase
   * question over that list.
   */
  private void drawGrid(Graphics graphics) {
    MonkeyGameScreen state;
    BitmapFont font = (state = this.state).getFont(1);
    MapRenderer renderer = this.state.sprites;
    this.state.getHalfWidth();
    this.state.getHalfHeight();
    this.state.sprites.drawFrame(graphics, 206, 0, 0, 0);
    this.state.getHalfWidth();
    this.state.getHalfHeight();
    this.state.sprites.drawFrame(graphics, 207, 0, 0, 0);
    this.drawStatBars(graphics, false, false, false);
    this.drawTitleBar(graphics);
    if (this.mode == 12) {
      this.drawCaption(graphics, (short) 120);
      this.drawCaptionBar(graphics, this.fieldIds[this.cursorIndex], true);
      for (int group = 0; group < 4; group++) {
        int iconX = this.state.getHalfWidth() - 57;
        // Icons start 57 left of center and step by 38, so they sit at -57, -19, 19 and 57 from
        // the center.
        renderer.drawFrame(graphics, this.statusCodes[group], 0, iconX + group * 38, 60);
        if (group == this.cursorIndex) {
          renderer.drawFrame(graphics, 257, 0, iconX + group * 38, 60);
        }
      }
    } else {
      this.drawCaption(graphics, (short) 120);
      this.drawCaptionBar(graphics, this.fieldCodes[this.groupIndex], false);
      int centerX = this.state.getHalfWidth();
      short[] names = this.subLists[this.groupIndex];
      byte[][][] costs;
      // With no levels left, this shows the text laid out from string 167 when mode 13 was
      // entered.
      if ((costs = this.detailLabels[this.groupIndex]).length == 0) {
        this.state.drawLines(graphics, font, 10, centerX, 60, 17);
      } else {
        int leftX = centerX - 74;
        int rightX = centerX + 74;
        int y = 53;
        for (int row = 0; row < costs.length; row++) {
          this.state.sprites.drawFrame(graphics, 234, 0, centerX, y);
          this.state.drawLabel(graphics, names[row], this.state.getFont(1), leftX, y - 3, 36);
          this.state.drawTextLines(graphics, costs[row], this.state.getFont(1), rightX, y - 3, 40);
          if (row == this.cursorIndex) {
            this.state.sprites.drawFrame(graphics, 259, 0, centerX, y);
          }
          y += 13;
        }
        // The next level is one past the cursor's level index, and the bar shows its computeByType
        // value.
        int nextLevel = this.currentOffset() + 1;
        int barY = y;
        int value = this.state.computeByType(this.currentItem, this.groupIndex, nextLevel);
        this.drawBar(graphics, 0, barY, this.fieldIds[this.groupIndex], nextLevel, value, true);
        if (this.mode == 14) {
          y += 13;
          // The question box is centered in the space between the list and a point 17 above the
          // bottom. With height 220, y 105 and 3 lines: boxHeight is 28 and boxY = 105 + ((220 -
          // 105 - 17 - 28) >> 1) = 140.
          int boxHeight = state.lineCount * 8 + 4;
          int boxX = centerX - 70;
          int boxY = y + (this.state.getHeight() - y - 17 - boxHeight >> 1);
          graphics.setColor(0);
          graphics.fillRect(boxX - 5, boxY - 5, 150, boxHeight + 10);
          state.sprites.setPaletteColor(graphics, 14);
          graphics.fillRect(boxX, boxY, 140, boxHeight);
          state.drawLines(graphics, font, 8, state.getHalfWidth(), boxY + (boxHeight >> 1), 3);
        }
      }
    }
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 15 draws one row per listed tier, 39 apart from y 59, using the getTierCostA frame. The
   * selected row scrolls its name within 120 pixels and gets highlight frame 136.
   */
  private void drawRows(Graphics graphics) {
    MonkeyGameScreen state;
    MapRenderer renderer = (state = this.state).sprites;
    BitmapFont font = state.getFont(1);
    this.state.sprites.drawFrame(graphics, 206, 0, 0, 0);
    this.drawCaption(graphics, (short) 122);
    int min = Math.min(state.unlockedTier + 1, state.tierCount);
    for (int tier = 0; tier < min; tier++) {
      renderer.drawFrame(graphics, state.getTierCostA((byte) tier), 0, 9, 59 + tier * 39);
      if (tier == this.cursorIndex) {
        state.drawScrollingText(0, graphics, this.rowIds[tier], font, 9, 59 + tier * 39, 120, 6);
      } else {
        state.drawLabel(graphics, this.rowIds[tier], font, 9, 59 + tier * 39, 6);
      }
      if (tier == this.cursorIndex) {
        renderer.drawFrame(graphics, 136, 0, 9, 59 + tier * 39);
      }
    }
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 16 shows the slots of tier pageIndex as a menu bar. Frame 178 marks each slot that
   * isGoalCompleted reports, one rowHeight apart from y 75.
   */
  private void drawSlots(Graphics graphics) {
    MonkeyGameScreen state;
    (state = this.state).sprites.drawFrame(graphics, 206, 0, 0, 0);
    int labelX = state.getHalfWidth() - 73;
    this.drawCaption(graphics, (short) 122);
    state.sprites.drawFrame(graphics, state.getTierCostB(this.pageIndex), 0, state.getHalfWidth(), 40);
    state.drawLabel(graphics, 123, state.getFont(3), labelX, 40, 6);
    state.drawMenuBar(graphics, 0, 65, this.rowSubIds[this.pageIndex], this.cursorIndex);
    int y = 75;
    for (byte slot = 0; slot < (byte) this.rowSubIds[this.pageIndex].length; slot++) {
      if (state.isGoalCompleted(this.pageIndex, slot)) {
        state.sprites.drawFrame(graphics, 178, 0, 16, y);
      }
      y += MonkeyGameScreen.rowHeight;
    }
    state.drawOverlay(graphics);
  }

  /**
   * Black 80 by 14 strip 16 above the bottom, with the score header centered in it.
   */
  private void drawTitleBar(Graphics graphics) {
    int centerX = this.state.getHalfWidth();
    int bottom = this.state.getHeight() - 16;
    int left = centerX - 40;
    this.state.sprites.setPaletteColor(graphics, 0);
    graphics.fillRect(left, bottom - 14, 80, 14);
    this.state.drawTextLines(graphics, this.headerLabels, this.state.getFont(1), centerX, bottom - 7, 3);
  }

  /**
   * Mode 17 shop choices; the bar's top moves up by one rowHeight for each entry beyond the first.
   */
  private void drawIcons(Graphics graphics) {
    this.state.sprites.drawFrame(graphics, 207, 0, 0, 0);
    this.drawCaption(graphics, (short) 121);
    int top = this.state.getHalfHeight() - (this.iconIds.length - 1) * MonkeyGameScreen.rowHeight - MonkeyGameScreen.padding - MonkeyGameScreen.cellSpacing;
    this.state.drawMenuBar(graphics, 0, top, this.iconIds, this.cursorIndex);
    this.state.drawOverlay(graphics);
  }

  /**
   * Modes 20, 22 and 24 draw the item icon, then the question laid out by switchMode inside a box
   * titled titleId.
   */
  private void drawPrompt(Graphics graphics, int titleId) {
    this.state.sprites.drawFrame(graphics, 207, 0, 0, 0);
    this.drawStatBars(graphics, false, false, false);
    this.drawTitled(graphics, titleId);
    this.state.drawOverlay(graphics);
  }

  /**
   * Modes 19 and 21 show the previewed item with bars, cost box and score; the drawHint frame
   * appears while the score is below the item's cost.
   */
  private void drawStatus(Graphics graphics) {
    this.state.sprites.drawFrame(graphics, 207, 0, 0, 0);
    this.drawCaption(graphics, (short) 137);
    this.drawCaptionBar(graphics, this.itemValues[this.currentItem], true);
    this.drawStatBars(graphics, true, true, true);
    this.drawTitleBar(graphics);
    if (this.state.score < this.state.getLevelCost(this.currentItem)) {
      this.drawHint(graphics);
    }
    this.state.drawOverlay(graphics);
  }

  private void drawAction(Graphics graphics) {
    this.state.sprites.drawFrame(graphics, 207, 0, 0, 0);
    this.drawCaption(graphics, (short) 138);
    this.drawCaptionBar(graphics, this.itemValues[this.currentItem], true);
    this.drawStatBars(graphics, true, true, true);
    this.drawTitleBar(graphics);
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 18 shows arrows on the title bar only when more than one item is equipped.
   */
  private void drawItems(Graphics graphics) {
    this.state.sprites.drawFrame(graphics, 207, 0, 0, 0);
    this.drawCaption(graphics, this.iconIds[0]);
    boolean several = this.state.equippedCount > 1;
    this.drawCaptionBar(graphics, this.itemValues[this.currentItem], several);
    this.drawStatBars(graphics, false, true, true);
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 25 results: a framed list with one 11-pixel row per waypoint, or a single row with string
   * 176 when there are no waypoints.
   */
  private void drawResults(Graphics graphics) {
    this.drawBackground(graphics);
    MonkeyGameScreen state;
    MapRenderer renderer = (state = this.state).sprites;
    BitmapFont font = state.getFont(1);
    int[] waypoints;
    int rowCount;
    int listHeight = (rowCount = (waypoints = this.state.waypoints) == null ? 1 : waypoints.length) * 11;
    int innerWidth = 146;
    if (waypoints == null) {
      innerWidth = state.measureString(176, font) + 10;
    }
    int outerWidth = innerWidth + 10;
    int top;
    int listTop;
    // Vertical layout is a 16-pixel header, the rows and an 8-pixel footer, centered on screen.
    // With 3 waypoints and height 208: listHeight 33, top = (208 - 57) >> 1 = 75, listTop 91,
    // bottom 124.
    int bottom = (listTop = (top = state.getHeight() - (listHeight + 16 + 8) >> 1) + 16) + listHeight;
    int left;
    int innerLeft;
    int right = (innerLeft = (left = this.state.getHalfWidth() - (innerWidth >> 1) - 5) + 5) + innerWidth;
    int textLeft = innerLeft + 6;
    int textRight = right - 21;
    renderer.setPaletteColor(graphics, 0);
    graphics.fillRect(left, top, outerWidth, 16);
    graphics.fillRect(left, listTop, 5, listHeight);
    graphics.fillRect(right, listTop, 5, listHeight);
    graphics.fillRect(left, bottom, outerWidth, 8);
    renderer.setPaletteColor(graphics, 2);
    graphics.fillRect(innerLeft, listTop, innerWidth, listHeight);
    if (waypoints == null) {
      state.drawLabel(graphics, 176, font, this.state.getHalfWidth(), listTop + 3 + 2, 3);
    } else {
      state.drawTextLines(graphics, this.optionLabels, this.state.getFont(3), right - 2, top + 8, 10);
      for (int row = 0; row < waypoints.length; row++) {
        // The row at lastResult gets highlight frame 215.
        if (row == this.state.lastResult) {
          renderer.drawFrame(graphics, 215, 0, left, listTop + row * 11);
        }
        int y = listTop + row * 11 + 3;
        state.drawTextLines(graphics, this.subLabels[row], font, textLeft, y, 20);
        state.drawTextLines(graphics, this.subValues[row], font, textRight, y, 24);
      }
    }
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 31 draws the navIds bar with a label banner 23 pixels above it.
   */
  private void drawChoice(Graphics graphics) {
    this.drawBackground(graphics);
    this.drawCaption(graphics, (short) 88);
    int top = this.state.getHalfHeight() - MonkeyGameScreen.rowHeight - MonkeyGameScreen.padding - MonkeyGameScreen.cellSpacing;
    this.state.drawMenuBar(graphics, 0, top, this.navIds, this.cursorIndex);
    int labelY = top - 23;
    MonkeyGameScreen state;
    (state = this.state).sprites.drawFrame(graphics, 251, 0, state.getHalfWidth(), labelY);
    state.drawLabel(graphics, 107, state.getFont(1), state.getHalfWidth(), labelY, 3);
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 26 summary pages of pageSize rows. Header frame 241 supplies the title, name and time
   * anchors, and frame 249 supplies the row layout.
   */
  private void drawPager(Graphics graphics) {
    this.drawBackground(graphics);
    MonkeyGameScreen state;
    MapRenderer renderer = (state = this.state).sprites;
    BitmapFont font = state.getFont(1);
    BitmapFont labelFont = state.getFont(3);
    short[] ids;
    // The last page holds the remainder of ids over pageSize, or a full page when that remainder
    // is 0; 3 or 6 ids give 3 rows either way.
    int lastPageRows = (ids = this.state.challengeMode ? summaryIdsExtended : summaryIds).length % this.pageSize == 0 ? this.pageSize : ids.length % this.pageSize;
    int rows = this.pageNo == this.pageCount - 1 ? lastPageRows : this.pageSize;
    int rowHeight = renderer.measureHeight(249, 0);
    int rowWidth = renderer.measureWidth(249, 0);
    int listHeight = rows * rowHeight;
    int headerHeight;
    // Total height is the header, the rows, a 21-pixel page strip and an 8-pixel footer.
    int totalHeight = (headerHeight = renderer.measureHeight(241, 0)) + listHeight + 21 + 8;
    int totalWidth = rowWidth + 10;
    int top;
    int listTop = (top = this.state.getHeight() - totalHeight >> 1) + headerHeight;
    int left;
    int innerLeft;
    int centerX = (innerLeft = (left = this.state.getWidth() - totalWidth >> 1) + 5) + (rowWidth >> 1);
    int titleY = top + renderer.getAnchorY(241, 0, 0);
    int nameY = top + renderer.getAnchorY(241, 0, 1);
    int timeY = top + renderer.getAnchorY(241, 0, 2);
    int pageX;
    int pageLabelX = (pageX = innerLeft + rowWidth - 26) - 26;
    int pageY = listTop + listHeight + 21 - 9;
    int labelX = centerX + renderer.getAnchorX(249, 0, 0);
    int valueX = centerX + renderer.getAnchorX(249, 0, 1);
    int labelY = listTop + renderer.getAnchorY(249, 0, 0);
    int valueY = listTop + renderer.getAnchorY(249, 0, 1);
    renderer.drawFrame(graphics, 241, 0, centerX, top);
    renderer.setPaletteColor(graphics, 0);
    graphics.fillRect(left, listTop, 5, listHeight + 21);
    graphics.fillRect(innerLeft + rowWidth, listTop, 5, listHeight + 21);
    graphics.fillRect(left, listTop + listHeight + 21, totalWidth, 8);
    renderer.setPaletteColor(graphics, 14);
    graphics.fillRect(innerLeft, listTop + listHeight, rowWidth, 21);
    state.drawLabel(graphics, 90, font, centerX, titleY, 17);
    state.drawLabel(graphics, state.getItemPrice(state.selectedIndex), labelFont, centerX, nameY, 17);
    state.drawScrollingLines(0, graphics, this.pageTitle, font, centerX, timeY, valueX - labelX, 17);
    state.drawTextLines(graphics, this.pageLabels, labelFont, pageX, pageY, 3);
    state.drawLabel(graphics, 99, labelFont, pageLabelX, pageY, 10);
    // Arrow frames appear only when an earlier or later page exists.
    if (this.pageNo > 0) {
      renderer.drawFrame(graphics, 240, 0, pageX - 16, pageY);
    }
    if (this.pageNo < this.pageCount - 1) {
      renderer.drawFrame(graphics, 239, 0, pageX + 16, pageY);
    }
    for (int row = 0; row < rows; row++) {
      // Rows are indexed across all pages, so row 0 of page 1 is entry 3.
      int index = row + this.pageSize * this.pageNo;
      renderer.drawFrame(graphics, this.pageFlags[index] ? 250 : 249, 0, centerX, listTop + row * rowHeight);
      state.drawLabel(graphics, ids[index], font, labelX, labelY + row * rowHeight, 20);
      state.drawTextLines(graphics, this.rowLabels[index], font, valueX, valueY + row * rowHeight, 24);
    }
    this.state.drawOverlay(graphics);
  }

  /**
   * Resets paging for mode 26 and builds the row texts only on first use; later entries keep the
   * texts built the first time.
   */
  private void initPagesFlags() {
    short[] ids = this.state.challengeMode ? summaryIdsExtended : summaryIds;
    this.pageNo = 0;
    // Whole-page division: both tables divide evenly by pageSize 3, giving one or two pages.
    this.pageCount = ids.length / this.pageSize;
    this.pageLabels[0] = MonkeyGameScreen.digitsOf(this.pageNo + 1);
    this.pageLabels[2] = MonkeyGameScreen.digitsOf(this.pageCount);
    if (this.rowLabels == null) {
      int item = this.state.selectedIndex;
      byte[] bytes = this.state.getString(94).getBytes();
      this.pageTitle = new byte[][]{this.state.getString(30).getBytes(), MonkeyGameScreen.toGlyphIndices(FixedMath.formatFixed(this.state.totalTime << 3)), this.state.getString(111).getBytes()};
      int bestA = this.state.getBestA(item);
      int bestB = this.state.getBestB(item);
      int bestC = this.state.getBestC(item);
      int bonus = this.state.bonusPoints;
      int frames = this.state.frameCount;
      int total = bonus + frames;
      this.rowLabels = new byte[ids.length][][];
      int offset = 0;
      // The extended table adds three leading rows for bonus, frames and their sum. The best
      // values therefore move down by three, and the first three flags stay false.
      if (this.rowLabels.length > 3) {
        offset = 3;
        this.rowLabels[0] = new byte[][]{MonkeyGameScreen.labelTitle, MonkeyGameScreen.digitsOf(bonus)};
        this.rowLabels[1] = new byte[][]{MonkeyGameScreen.labelTitle, MonkeyGameScreen.digitsOf(frames)};
        this.rowLabels[2] = new byte[][]{MonkeyGameScreen.labelTitle, MonkeyGameScreen.digitsOf(total)};
        this.pageFlags = new boolean[]{false, false, false, this.state.bestAChanged, this.state.bestBChanged, this.state.bestCChanged};
      } else {
        this.pageFlags = new boolean[]{this.state.bestAChanged, this.state.bestBChanged, this.state.bestCChanged};
      }
      // A best value of 0 shows string 94 instead of a number. A and B are formatted as times, and
      // C as a plain number.
      if (bestA == 0) {
        this.rowLabels[0 + offset] = new byte[][]{bytes};
      } else {
        this.rowLabels[0 + offset] = MonkeyGameScreen.formatTime(bestA);
      }
      if (bestB == 0) {
        this.rowLabels[1 + offset] = new byte[][]{bytes};
      } else {
        this.rowLabels[1 + offset] = MonkeyGameScreen.formatTime(bestB);
      }
      if (bestC == 0) {
        this.rowLabels[2 + offset] = new byte[][]{bytes};
      } else {
        this.rowLabels[2 + offset] = new byte[][]{MonkeyGameScreen.labelTitle, MonkeyGameScreen.digitsOf(bestC)};
      }
    }
  }

  /**
   * Mode 27 shows tier levelIndex at the top and the next tier at the bottom, each with its icon
   * from keyCodesSecondary at twice the tier index. levelIndex + 1 must be a valid index of
   * rowIds.
   */
  private void drawCarousel(Graphics graphics) {
    this.drawBackground(graphics);
    MonkeyGameScreen state;
    MapRenderer renderer = (state = this.state).sprites;
    BitmapFont font = state.getFont(1);
    BitmapFont labelFont = state.getFont(3);
    int centerX;
    int iconX = (centerX = state.getHalfWidth()) - 75;
    int bottomY;
    int nextY = (bottomY = state.getHeight() - 20) - 30;
    byte level = state.levelIndex;
    int titleY = 9 + renderer.getAnchorY(252, 0, 0);
    int textY = 9 + renderer.getAnchorY(252, 0, 1);
    int nextTitleY = bottomY + renderer.getAnchorY(253, 0, 0);
    renderer.drawFrame(graphics, 252, 0, centerX, 9);
    renderer.drawFrame(graphics, KeyCodeTables.keyCodesSecondary[level << 1], 0, iconX, 59);
    state.drawLabel(graphics, 124, labelFont, centerX, titleY, 17);
    state.drawLines(graphics, font, 9, centerX, textY, 17);
    state.drawLabel(graphics, this.rowIds[level], font, iconX, 59, 6);
    renderer.drawFrame(graphics, 253, 0, centerX, bottomY);
    // level + 1 << 1 parses as (level + 1) << 1, the next tier's entry.
    renderer.drawFrame(graphics, KeyCodeTables.keyCodesSecondary[level + 1 << 1], 0, iconX, nextY);
    state.drawLabel(graphics, 126, labelFont, centerX, nextTitleY, 17);
    state.drawLabel(graphics, this.rowIds[level + 1], font, iconX, nextY, 6);
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 28: a framed box with text 194 at the top, text 195 at the bottom, and a highlighted
   * strip between them naming the unlocked tier.
   */
  private void drawSkills(Graphics graphics) {
    this.drawBackground(graphics);
    int boxWidth = this.state.getWidth() - 20;
    int boxHeight = this.state.getHeight() - 50;
    int boxX = (this.state.getWidth() >> 1) - (boxWidth >> 1);
    int boxY = (this.state.getHeight() >> 1) - (boxHeight >> 1);
    int textWidth = boxWidth - 10 - 10;
    BitmapFont font;
    int lineHeight = (font = this.state.getFont(1)).cellHeight + 4;
    int topX;
    int labelX = topX = this.state.getWidth() >> 1;
    this.state.getHeight();
    int bottomX = topX;
    int bottomY = this.state.getHeight() - 25 - 5 - 5;
    this.state.sprites.setPaletteColor(graphics, 0);
    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
    this.state.sprites.setPaletteColor(graphics, 14);
    graphics.fillRect(boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10);
    // layoutText replaces the shared lines, so each drawLines must follow its own layout, and
    // lineCount must be read before the next layout.
    this.state.layoutText(194, font, textWidth);
    this.state.drawLines(graphics, font, lineHeight, topX, 35, 17);
    int topHeight = this.state.lineCount * lineHeight;
    this.state.layoutText(195, font, textWidth);
    this.state.drawLines(graphics, font, lineHeight, bottomX, bottomY, 33);
    int bottomHeight = this.state.lineCount * lineHeight;
    // Centers the strip in the gap between the end of the top text and the start of the bottom
    // text. With height 208, line height 12, three top lines and two bottom lines: 35 + 36 = 71,
    // the bottom text starts at 173 - 24 = 149, and labelY = 71 + ((149 - 71) >> 1) = 110.
    int labelY = 35 + topHeight + (this.state.getHeight() - (this.state.getHeight() - bottomY + bottomHeight) - (35 + topHeight) >> 1);
    this.state.sprites.setPaletteColor(graphics, 3);
    graphics.fillRect(15, labelY - 2, boxWidth - 10, lineHeight);
    // Tiers 1 and 2 have their own strings; any other value shows 198.
    switch (this.state.unlockedTier) {
      case 1: {
        this.state.drawLabel(graphics, 196, font, labelX, labelY, 17);
        break;
      }
      case 2: {
        this.state.drawLabel(graphics, 197, font, labelX, labelY, 17);
        break;
      }
      default: {
        this.state.drawLabel(graphics, 198, font, labelX, labelY, 17);
        break;
      }
    }
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 29: frames 218 and 217 with title labels, plus the text laid out from string 128 on
   * entry.
   */
  private void drawSummary(Graphics graphics) {	
    this.drawBackground(graphics);
    MonkeyGameScreen state;
    MapRenderer renderer = (state = this.state).sprites;
    BitmapFont font = state.getFont(1);
    BitmapFont labelFont = state.getFont(3);
    int centerX = state.getHalfWidth();
    int titleY = 6 + renderer.getAnchorY(218, 0, 0);
    int subtitleY = 6 + renderer.getAnchorY(218, 0, 1);
    int bottomY;
    int textY = (bottomY = this.state.getHeight() - 18) + renderer.getAnchorY(217, 0, 0);
    renderer.drawFrame(graphics, 218, 0, centerX, 6);
    state.drawLabel(graphics, 124, labelFont, centerX, titleY, 17);
    state.drawLabel(graphics, 127, labelFont, centerX, subtitleY, 17);
    renderer.drawFrame(graphics, 217, 0, centerX, bottomY);
    state.drawLines(graphics, font, 9, centerX, textY - 10, 17);
    this.state.drawOverlay(graphics);
  }

  /**
   * Mode 30 stats in three groups anchored on frame 216: three count rows 11 apart, two score rows
   * 10 apart, then the equipped count and the most used entry.
   */
  private void drawStats(Graphics graphics) {
    this.drawBackground(graphics);
    MonkeyGameScreen state;
    MapRenderer renderer = (state = this.state).sprites;
    BitmapFont font = state.getFont(1);
    BitmapFont labelFont = state.getFont(3);
    int centerX = state.getHalfWidth();
    int titleY = 6 + renderer.getAnchorY(216, 0, 0);
    int firstLabelX = centerX + renderer.getAnchorX(216, 0, 1);
    int firstY = 6 + renderer.getAnchorY(216, 0, 1);
    int labelX = centerX + renderer.getAnchorX(216, 0, 2);
    int secondY = 6 + renderer.getAnchorY(216, 0, 2);
    int valueX = centerX + renderer.getAnchorX(216, 0, 3);
    int thirdY = 6 + renderer.getAnchorY(216, 0, 3);
    renderer.drawFrame(graphics, 216, 0, centerX, 6);
    state.drawLabel(graphics, 129, labelFont, centerX, titleY, 17);
    for (int row = 0; row < rowCodesA.length; row++) {
      state.drawLabel(graphics, rowCodesA[row], font, firstLabelX, firstY + row * 11, 20);
      state.drawTextLine(graphics, this.statLabels[row], font, valueX, firstY + row * 11, 24);
    }
    for (int row = 0; row < rowCodesB.length; row++) {
      state.drawLabel(graphics, rowCodesB[row], font, labelX, secondY + row * 10, 20);
      state.drawTextLines(graphics, this.statDetails[row], font, valueX, secondY + row * 10, 24);
    }
    for (int row = 0; row < rowCodesC.length; row++) {
      state.drawLabel(graphics, rowCodesC[row], font, labelX, thirdY + row * 10, 20);
      if (row == 0) {
        state.drawTextLine(graphics, this.statValues[row], font, valueX, thirdY + row * 10 + (row == 1 ? 10 : 0), 24);
      } else {
        // Only row 1 reaches this branch. It sits 10 further down and scrolls within 150 pixels.
        state.drawScrollingText(row, graphics, ConstantTables.keyCodes[state.mostUsed], font, valueX, thirdY + row * 10 + (row == 1 ? 10 : 0), 150, 24);
      }
    }
    this.state.drawOverlay(graphics);
  }

  /**
   * Caches the stat texts when mode 30 is entered, so they reflect the state at that moment.
   */
  private void initStats() {
    MonkeyGameScreen state = this.state;
    this.statLabels = new byte[][]{MonkeyGameScreen.digitsOf(state.playCount), MonkeyGameScreen.digitsOf(state.completedCount), MonkeyGameScreen.digitsOf(state.perfectCount)};
    this.statDetails = new byte[][][]{{MonkeyGameScreen.labelTitle, MonkeyGameScreen.digitsOf(state.totalScore)}, {MonkeyGameScreen.labelTitle, MonkeyGameScreen.digitsOf(state.getMaxBestC())}};
    this.statValues = new byte[][]{MonkeyGameScreen.digitsOf(state.equippedCount), {0}};
  }

  /**
   * Draws a question box scaled to the screen, with title titleId and the currently laid-out lines
   * centered in its body.
   */
  private void drawTitled(Graphics graphics, int titleId) {
    MapRenderer renderer = this.state.sprites;
    // 41123/65536 and 58089/65536 scale the height and width; a 176 by 208 screen gives a box 156
    // wide and 130 high.
    int boxHeight = this.state.getHeight() * 41123 >> 16;
    int boxWidth = this.state.getWidth() * 58089 >> 16;
    int top;
    int bodyTop = (top = this.state.getHeight() - boxHeight >> 1) + 16;
    int bodyHeight = boxHeight - 16 - 8;
    int left;
    int bodyLeft = (left = this.state.getWidth() - boxWidth >> 1) + 5;
    int bodyWidth = boxWidth - 10;
    int titleX = bodyLeft + 2;
    int titleY = top + 8;
    int textX = bodyLeft + (bodyWidth >> 1);
    int textY = bodyTop + (bodyHeight >> 1);
    renderer.setPaletteColor(graphics, 0);
    graphics.fillRect(left, top, boxWidth, 16);
    graphics.fillRect(left, bodyTop, 5, bodyHeight);
    graphics.fillRect(bodyLeft + bodyWidth, bodyTop, 5, bodyHeight);
    graphics.fillRect(left, bodyTop + bodyHeight, boxWidth, 8);
    renderer.setPaletteColor(graphics, 14);
    graphics.fillRect(bodyLeft, bodyTop, bodyWidth, bodyHeight);
    this.state.drawLabel(graphics, titleId, this.state.getFont(3), titleX, titleY, 6);
    this.state.drawLines(graphics, this.state.getFont(1), 10, textX, textY, 3);
    this.state.drawOverlay(graphics);
  }

  /**
   * Routes input to the handler of the current mode. mask holds key bits tested by navigate, and
   * keyCode a single code. Modes 2, 3 and 32 to 34 act on no input.
   */
  public final void handlePointer(int mask, int keyCode) {
    switch (this.mode) {
      case 0:
      case 8: {
        this.onPointer(mask, keyCode);
        return;
      }
      case 1: {
        this.onSelect(mask, keyCode);
        return;
      }
      case 2: {
        if (frameCounter >= 100) {
          return;
        }
        break;
      }
      case 3: {
        return;
      }
      case 4: {
        if (this.confirming) {
          this.onConfirm(mask, keyCode);
          return;
        }
        this.onOptions(mask, keyCode);
        return;
      }
      case 5: {
        this.onDirection(mask, keyCode);
        return;
      }
      case 6: {
        this.onGrid(mask, keyCode);
        return;
      }
      case 7: {
        this.onSlot(mask, keyCode);
        return;
      }
      case 9:
      case 10: {
        this.onList(mask, keyCode);
        return;
      }
      case 11: {
        this.onPanel(mask, keyCode);
        return;
      }
      case 12: {
        this.onIcon(mask, keyCode);
        return;
      }
      case 13: {
        this.onFields(mask, keyCode);
        return;
      }
      case 14: {
        this.onTags(mask, keyCode);
        return;
      }
      case 15: {
        this.onPager(mask, keyCode);
        return;
      }
      case 16: {
        this.onCarousel(mask, keyCode);
        return;
      }
      case 17: {
        this.onChoice(mask, keyCode);
        return;
      }
      case 18: {
        this.onItems(mask, keyCode);
        return;
      }
      case 19:
      case 21: {
        this.onSelectRow(mask, keyCode);
        return;
      }
      case 20:
      case 22: {
        this.onAction(mask, keyCode);
        return;
      }
      case 23: {
        this.onTable(mask, keyCode);
        return;
      }
      case 24: {
        this.onBack(mask, keyCode);
        return;
      }
      case 25: {
        this.onSetup(mask, keyCode);
        return;
      }
      case 26: {
        this.onDetails(mask, keyCode);
        return;
      }
      case 27: {
        this.onStats(mask, keyCode);
        return;
      }
      case 28: {
        this.onSummary(mask, keyCode);
        return;
      }
      case 29: {
        this.onNext(mask, keyCode);
        return;
      }
      case 30: {
        this.onHint(mask, keyCode);
        return;
      }
      case 31: {
        this.onStatus(mask, keyCode);
        return;
      }
      case 35: {
        this.onClose(mask, keyCode);
        break;
      }
      case 36: {
        this.onHelp(mask, keyCode);
        return;
      }
    }
  }

  /**
   * Modes 0 and 8 show the locale list. Selecting stores the locale, saves, and rebuilds the
   * labels from getString. From mode 8 it then goes to options; on first start it goes to the
   * sound question. Back works only from mode 8.
   */
  private void onPointer(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.listIds.length, 0)) {
      case 1: {
        this.state.setLocale(this.cursorIndex);
        this.state.saveSettings();
        this.prepareLabels();
        if (this.mode == 8) {
          this.switchMode((byte) 7);
        } else {
          this.switchMode((byte) 1);
        }
        return;
      }
      case 2: {
        if (this.mode == 8) {
          this.switchMode((byte) 7);
        }
        break;
      }
    }
  }

  /**
   * Mode 1: code 9 turns sound on and 10 turns it off. Either way the toggle labels are refreshed
   * and the splash begins.
   */
  private void onSelect(int mask, int keyCode) {
    if (keyCode == 9) {
      this.state.clearPendingFlags();
      this.state.setSoundEnabled(true);
      this.initToggles();
      this.enterMode((byte) 2);
    } else if (keyCode == 10) {
      this.state.clearPendingFlags();
      this.state.setSoundEnabled(false);
      this.initToggles();
      this.enterMode((byte) 2);
    }
  }

  /**
   * The main menu acts on the code under the cursor rather than its position, because entries
   * shift with freshStart and unlocked. Back opens the exit question, mode 35.
   */
  private void onOptions(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.menuCodes.length, 0)) {
      case 1: {
        switch (this.menuCodes[this.cursorIndex]) {
          case 1: {
            this.state.exitGame();
            break;
          }
          case 31: {
            this.enterMode((byte) 5);
            break;
          }
          case 32: {
            this.enterMode((byte) 11);
            break;
          }
          case 33: {
            // With freshStart set, code 33 first asks for confirmation inside mode 4; otherwise it
            // goes straight to mode 19, whose entry resets progress.
            if (this.state.freshStart) {
              this.enterConfirm();
              break;
            }
            this.enterMode((byte) 19);
            break;
          }
          case 34: {
            this.enterMode((byte) 7);
            break;
          }
          case 36: {
            this.enterMode((byte) 10);
            break;
          }
          case 37: {
            this.enterMode((byte) 9);
            break;
          }
        }
        return;
      }
      case 2: {
        this.switchMode((byte) 35);
        break;
      }
    }
  }

  /**
   * Puts mode 4 into its question sub-state without changing the mode, laying out string 133 at
   * width 130 and offering codes 10 and 9, the ones onConfirm handles.
   */
  private void enterConfirm() {
    this.confirming = true;
    this.state.layoutText(133, this.state.getFont(1), 130);
    this.state.setChoices(10, 9);
  }

  /**
   * Restores the choices that mode 4's entry sets.
   */
  private void leaveConfirm() {
    this.confirming = false;
    this.state.setChoices(7, 6);
  }

  /**
   * Accepting goes to mode 19, which resets progress on entry; 10 or 3 returns to the main list.
   */
  private void onConfirm(int mask, int keyCode) {
    if (keyCode == 9) {
      this.state.clearPendingFlags();
      this.state.sound.play(-1);
      this.enterMode((byte) 19);
    } else if (keyCode == 10 || keyCode == 3) {
      this.state.clearPendingFlags();
      this.state.sound.play(-1);
      this.leaveConfirm();
    }
  }

  // Returns 1 on select, 2 on back, 3 after moving the cursor, 4 on toggle, 0 otherwise.
  private byte navigate(int mask, int keyCode, int count, int flags) {
    // Select takes priority: any bit of 4128 in mask, or code 6, 9 or 2. Codes 3, 10 and 7 mean
    // back. Both paths clear the pending flags so the same press is not seen again.
    if ((mask & 4128) == 0 && keyCode != 6 && keyCode != 9 && keyCode != 2) {
      if (keyCode != 3 && keyCode != 10 && keyCode != 7) {
        // Bit 0 of flags switches to a second set of next, previous and toggle masks.
        int nextMask = (flags & 1) != 0 ? 65600 : 16640;
        int prevMask = (flags & 1) != 0 ? 32784 : 8196;
        int toggleMask = (flags & 1) != 0 ? 24836 : 98384;
        int next = (mask & nextMask) != 0 ? 1 : 0;
        int prev = (mask & prevMask) != 0 ? 1 : 0;
        int toggle = (mask & toggleMask) != 0 ? 1 : 0;
        if (next != 0) {
          this.state.clearKeyFlags(nextMask);
          // Bit 1 of flags clamps at the ends; otherwise the cursor wraps. With count 5 and cursor
          // 4, next gives 0, or stays at 4 when clamped.
          if (++this.cursorIndex >= count) {
            if ((flags & 2) != 0) {
              this.cursorIndex = (byte) (count - 1);
            } else {
              this.cursorIndex = 0;
            }
          }
          this.state.sound.stopCurrent();
          this.state.sound.prepare(3, 1, 100);
          this.state.sound.play(3);
          return 3;
        }
        if (prev != 0) {
          this.state.clearKeyFlags(prevMask);
          if (--this.cursorIndex < 0) {
            if ((flags & 2) != 0) {
              this.cursorIndex = 0;
            } else {
              this.cursorIndex = (byte) (count - 1);
            }
          }
          this.state.sound.stopCurrent();
          this.state.sound.prepare(3, 1, 100);
          this.state.sound.play(3);
          return 3;
        }
        if (toggle != 0) {
          this.state.clearKeyFlags(toggleMask);
          this.state.sound.play(-1);
          return 4;
        }
        return 0;
      }
      this.state.clearPendingFlags();
      this.state.sound.play(-1);
      return 2;
    }
    this.state.clearPendingFlags();
    this.state.clearKeyFlags(4128);
    this.state.sound.play(-1);
    return 1;
  }

  /**
   * Mode 5 previews each item as the cursor moves, and selecting opens the level list of mode 6.
   * On leaving, switchMode stores the cursor as currentLevel.
   */
  private void onDirection(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.itemValues.length, 1)) {
      case 1: {
        this.enterMode((byte) 6);
        return;
      }
      case 2: {
        this.enterMode((byte) 4);
        return;
      }
      case 3: {
        this.selectItem((short) this.cursorIndex);
        break;
      }
    }
  }

  /**
   * Mode 6 uses a clamped list. Picking an entry stores its findAvailable index as selectedIndex,
   * sets pendingLevel to 3, clears the challenge settings and enters mode 32, so the next
   * handleKey opens screen 1.
   */
  private void onGrid(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.state.countAvailable(), 2)) {
      case 1: {
        byte item = this.state.findAvailable(this.cursorIndex);
        this.state.selectedIndex = item;
        this.state.pendingLevel = 3;
        this.state.setChallenge(false, (byte) -1, (byte) -1);
        this.enterMode((byte) 32);
        return;
      }
      case 2: {
        this.enterMode((byte) 5);
        break;
      }
    }
  }

  /**
   * Options. Selecting acts only on 186 and 3. Toggling (navigate result 4) flips the setting
   * under the cursor, gives sound or vibration feedback, refreshes the on/off labels and saves.
   */
  private void onSlot(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.fixedIds.length, 0)) {
      case 1: {
        short s;
        if ((s = this.fixedIds[this.cursorIndex]) == 186) {
          this.switchMode((byte) 36);
          return;
        }
        if (s == 3) {
          this.switchMode((byte) 8);
          return;
        }
        break;
      }
      case 2: {
        this.enterMode((byte) 4);
        break;
      }
      case 4: {
        short s;
        if ((s = this.fixedIds[this.cursorIndex]) == 77) {
          this.state.setSoundEnabled(!this.state.soundEnabled);
          this.state.sound.stopCurrent();
          this.state.sound.prepare(2, 1, 100);
          this.state.sound.play(2);
        } else if (s == 78) {
          this.state.vibrateEnabled = !this.state.vibrateEnabled;
          this.state.vibrate(400);
        } else if (s == 79) {
          this.state.hintsEnabled = !this.state.hintsEnabled;
        }
        this.initToggles();
        this.state.saveSettings();
        return;
      }
    }
  }

  /**
   * Mode 36 is the reset question.
   */
  private void onHelp(int mask, int keyCode) {
    if (keyCode == 9) {
      this.state.clearPendingFlags();
      // Accepting resets the saved data, rebuilds the menu's entries from it and returns to menu
      // mode 4.
      this.state.resetSaveData();
      this.initMenuCodes();
      this.initPages();
      this.enterMode((byte) 4);
    } else if (keyCode == 10 || keyCode == 3) {
      this.state.clearPendingFlags();
      this.switchMode((byte) 7);
      // switchMode(7) puts the cursor on row 0, so it is moved afterward to row 3, the reset
      // entry.
      this.cursorIndex = 3;
    }
  }

  /**
   * Modes 9 and 10 pass paging input to handlePageNav; code 3 returns to the main menu.
   */
  private void onList(int mask, int keyCode) {
    this.state.handlePageNav(mask, keyCode);
    if (keyCode == 3) {
      this.state.clearPendingFlags();
      this.state.sound.play(-1);
      this.enterMode((byte) 4);
    }
  }

  private void onPanel(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.buttonIds.length, 0)) {
      case 1: {
        switch (this.buttonIds[this.cursorIndex]) {
          case 120: {
            this.enterMode((byte) 12);
            break;
          }
          case 121: {
            this.enterMode((byte) 17);
            break;
          }
          case 122: {
            this.enterMode((byte) 15);
            break;
          }
          case 130: {
            this.enterMode((byte) 4);
            break;
          }
        }
        return;
      }
      case 2: {
        this.enterMode((byte) 4);
        break;
      }
    }
  }

  /**
   * Mode 12 group chooser; selecting opens mode 13 for the group under the cursor, and back
   * returns to the hub.
   */
  private void onIcon(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.fieldIds.length, 1)) {
      case 1: {
        this.switchMode((byte) 13);
        return;
      }
      case 2: {
        this.enterMode((byte) 11);
        break;
      }
    }
  }

  /**
   * Mode 13. With no levels left, navigate could move the cursor off the empty list, so it is
   * pinned at 0. Selecting asks to buy only when the score covers the stageTimes cost of the level
   * under the cursor. Back returns to mode 12 with the group reselected.
   */
  private void onFields(int mask, int keyCode) {
    byte result = this.navigate(mask, keyCode, this.subLists[this.groupIndex].length, 0);
    if (this.subLists[this.groupIndex].length == 0) {
      this.cursorIndex = 0;
    }
    switch (result) {
      case 1: {
        if (this.subLists[this.groupIndex].length != 0) {
          int offset = this.currentOffset();
          int cost = this.state.stageTimes[this.groupIndex][offset];
          if (this.state.score >= cost) {
            this.switchMode((byte) 14);
            return;
          }
        }
        break;
      }
      case 2: {
        this.switchMode((byte) 12);
        break;
      }
    }
  }

  /**
   * Mode 14: code 9 buys level currentOffset() + 1 of the group. Both answers return to mode 13,
   * which rebuilds the lists.
   */
  private void onTags(int mask, int keyCode) {
    if (keyCode == 9) {
      this.state.clearPendingFlags();
      byte level = (byte) (this.currentOffset() + 1);
      this.state.buyUpgrade(this.currentItem, this.groupIndex, level);
      this.state.sound.play(-1);
      this.switchMode((byte) 13);
    } else if (keyCode == 10) {
      this.state.clearPendingFlags();
      this.state.sound.play(-1);
      this.switchMode((byte) 13);
    }
  }

  /**
   * Mode 15 over the listed tiers; selecting opens that tier's slots.
   */
  private void onPager(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, Math.min(this.state.unlockedTier + 1, this.state.tierCount), 0)) {
      case 1: {
        this.enterMode((byte) 16);
        return;
      }
      case 2: {
        this.enterMode((byte) 11);
        break;
      }
    }
  }

  /**
   * Mode 16: selecting starts a challenge at the slot's level, passing the tier and slot to
   * setChallenge, then leaves through mode 32.
   */
  private void onCarousel(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.rowSubIds[this.pageIndex].length, 0)) {
      case 1: {
        byte level = this.state.getTierSlotLevel(this.pageIndex, this.cursorIndex);
        this.state.selectedIndex = (byte) level;
        this.state.pendingLevel = 3;
        this.state.setChallenge(true, this.pageIndex, this.cursorIndex);
        this.enterMode((byte) 32);
        return;
      }
      case 2: {
        this.enterMode((byte) 15);
        break;
      }
    }
  }

  /**
   * Mode 17 shop choices, matched by id: 138 opens mode 23, 139 or 140 opens 18, and 141 opens 21.
   */
  private void onChoice(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.iconIds.length, 0)) {
      case 1: {
        switch (this.iconIds[this.cursorIndex]) {
          case 138: {
            this.enterMode((byte) 23);
            break;
          }
          case 139:
          case 140: {
            this.enterMode((byte) 18);
            break;
          }
          case 141: {
            this.enterMode((byte) 21);
            break;
          }
        }
        return;
      }
      case 2: {
        this.enterMode((byte) 11);
        break;
      }
    }
  }

  /**
   * Modes 19 and 21 over the unequipped items. Select asks to buy only if the item is affordable.
   * Back from 19 rebuilds the main menu codes before returning to the menu, while back from 21
   * returns to the shop. Moving previews the item and its cost.
   */
  private void onSelectRow(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.state.getLevelCount() - this.state.equippedCount, 1)) {
      case 1: {
        if (this.state.score >= this.state.getLevelCost(this.currentItem)) {
          this.switchMode(this.mode == 21 ? (byte) 22 : (byte) 20);
          return;
        }
        break;
      }
      case 2: {
        if (this.mode == 19) {
          this.initMenuCodes();
          this.enterMode((byte) 4);
          return;
        }
        this.enterMode((byte) 17);
        return;
      }
      case 3: {
        this.selectItem((short) this.state.getInventoryItem(this.cursorIndex));
        this.activeLabels[1] = MonkeyGameScreen.digitsOf(this.state.getLevelCost(this.currentItem));
        break;
      }
    }
  }

  /**
   * Modes 20 and 22 confirm an affordable buy. From mode 20, freshStart is set first and the
   * labels are rebuilt. After buyItem, the menu codes and shop lists are rebuilt. With more than
   * one item equipped the equipped list opens; otherwise the new item becomes active and the hub
   * opens. Cancel returns to the list the question came from.
   */
  private void onAction(int mask, int keyCode) {
    if (keyCode == 9) {
      this.state.clearPendingFlags();
      if (this.state.score >= this.state.getLevelCost(this.currentItem)) {
        if (this.mode == 20) {
          this.state.freshStart = true;
          this.prepareLabels();
        }
        byte item = this.state.getInventoryItem(this.cursorIndex);
        this.state.buyItem(item);
        this.initMenuCodes();
        this.initPages();
        if (this.state.equippedCount > 1) {
          this.enterMode((byte) 18);
          return;
        }
        this.state.activeItem = item;
        this.enterMode((byte) 11);
        return;
      }
    } else if (keyCode == 10 || keyCode == 3) {
      this.state.clearPendingFlags();
      this.switchMode(this.mode == 22 ? (byte) 21 : (byte) 19);
    }
  }

  /**
   * Mode 23 over the equipped items; selecting asks to sell. The preview changes only when more
   * than one item is equipped.
   */
  private void onTable(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.state.equippedCount, 1)) {
      case 1: {
        this.switchMode((byte) 24);
        return;
      }
      case 2: {
        this.enterMode((byte) 17);
        return;
      }
      case 3: {
        int single;
        if ((single = this.state.equippedCount == 1 ? 1 : 0) == 0) {
          this.selectItem((short) this.state.getEquipped(this.cursorIndex));
          this.activeLabels[1] = MonkeyGameScreen.digitsOf(this.state.computeLevelCost(this.currentItem));
        }
        break;
      }
    }
  }

  /**
   * Mode 24: code 9 sells the item under the cursor and rebuilds the shop lists; if only one item
   * remains equipped, that item becomes active. Cancel returns to mode 23, whose entry keeps the
   * cursor when coming from 24.
   */
  private void onBack(int mask, int keyCode) {
    if (keyCode == 9) {
      this.state.clearPendingFlags();
      byte item = this.state.getEquipped(this.cursorIndex);
      this.state.sellItem(item);
      this.initPages();
      if (this.state.equippedCount > 1) {
        this.enterMode((byte) 18);
        return;
      }
      this.state.activeItem = this.state.getEquipped((byte) 0);
      this.enterMode((byte) 17);
    } else if (keyCode == 10 || keyCode == 3) {
      this.state.clearPendingFlags();
      this.switchMode((byte) 23);
    }
  }

  /**
   * Mode 18: selecting makes the equipped item under the cursor active, unless iconIds[0] is 140.
   */
  private void onItems(int mask, int keyCode) {
    byte result;
    switch (result = this.navigate(mask, keyCode, this.state.equippedCount, 1)) {
      case 1: {
        int locked;
        if ((locked = this.iconIds[0] == 140 ? 1 : 0) == 0) {
          this.state.activeItem = this.state.getEquipped(this.cursorIndex);
          this.enterMode((byte) 11);
          return;
        }
        break;
      }
      case 2: {
        this.enterMode((byte) 17);
        return;
      }
      case 3: {
        this.selectItem((short) this.state.getEquipped(this.cursorIndex));
        break;
      }
    }
  }

  /**
   * Mode 35 exit question: code 9 ends the menu with pendingAction -1, so the next handleKey calls
   * suspendGame.
   */
  private void onClose(int mask, int keyCode) {
    if (keyCode == 9) {
      this.state.clearPendingFlags();
      this.pendingAction = -1;
      this.enterMode((byte) 33);
    } else if (keyCode == 10 || keyCode == 3) {
      this.state.clearPendingFlags();
      this.switchMode((byte) 4);
    }
  }

  /**
   * Mode 25 results. On select, a new run returns to the hub in challenge mode or to the main menu
   * otherwise; when no new run is flagged, the summary pages open.
   */
  private void onSetup(int mask, int keyCode) {
    if ((mask & 4128) != 0 || keyCode == 2) {
      this.state.clearPendingFlags();
      this.state.clearKeyFlags(4128);
      this.state.sound.play(-1);
      if (this.state.newRun) {
        if (this.state.challengeMode) {
          this.enterMode((byte) 11);
        } else {
          this.enterMode((byte) 4);
        }
      } else {
        this.enterMode((byte) 26);
      }
    }
  }

  /**
   * Mode 31: choice 22 plays again through mode 32. Choice 23 returns to the slots of the tier
   * just played in challenge mode, or to the main menu otherwise.
   */
  private void onStatus(int mask, int keyCode) {
    byte result;
    if ((result = this.navigate(mask, keyCode, this.navIds.length, 0)) == 1) {
      if (this.navIds[this.cursorIndex] == 22) {
        this.state.clearPendingFlags();
        this.state.sound.play(-1);
        this.enterMode((byte) 32);
      } else {
        this.state.clearPendingFlags();
        this.state.sound.play(-1);
        if (this.state.challengeMode) {
          this.openPage();
        } else {
          this.enterMode((byte) 4);
        }
      }
    }
  }

  /**
   * Mode 26. Paging uses the same masks as navigate's flag-1 set, moves only within 0 to pageCount
   * - 1, and refreshes the page number label. Select continues through checkNext; code 3 goes back
   * to the results.
   */
  private void onDetails(int mask, int keyCode) {
    if ((mask & 32784) != 0 && this.pageNo > 0) {
      this.state.clearKeyFlags(32784);
      this.pageNo--;
      this.pageLabels[0] = MonkeyGameScreen.digitsOf(this.pageNo + 1);
      return;
    }
    if ((mask & 65600) != 0 && this.pageNo < this.pageCount - 1) {
      this.state.clearKeyFlags(65600);
      this.pageNo++;
      this.pageLabels[0] = MonkeyGameScreen.digitsOf(this.pageNo + 1);
      return;
    }
    if ((mask & 4128) != 0 || keyCode == 2) {
      this.state.clearPendingFlags();
      this.state.clearKeyFlags(4128);
      this.state.sound.play(-1);
      this.checkNext();
    } else if (keyCode == 3) {
      this.state.clearPendingFlags();
      this.state.sound.play(-1);
      this.enterMode((byte) 25);
    }
  }

  /**
   * Modes 27 to 30 form a chain of info screens closed by select or code 4. Mode 27 goes to 28 if
   * the level was cleared; 28 goes to 30 once every tier is unlocked; 29 goes to 28 or 30; and 30
   * returns to the hub.
   */
  private void onStats(int mask, int keyCode) {
    if ((mask & 4128) != 0 || keyCode == 4) {
      this.state.clearPendingFlags();
      this.state.clearKeyFlags(4128);
      if (this.state.levelCleared) {
        this.enterMode((byte) 28);
      } else {
        this.enterMode((byte) 11);
      }
    }
  }

  private void onSummary(int mask, int keyCode) {
    if ((mask & 4128) != 0 || keyCode == 4) {
      this.state.clearPendingFlags();
      this.state.clearKeyFlags(4128);
      if (this.state.unlockedTier == this.state.tierCount) {
        this.enterMode((byte) 30);
      } else {
        this.enterMode((byte) 11);
      }
    }
  }

  private void onNext(int mask, int keyCode) {
    if ((mask & 4128) != 0 || keyCode == 4) {
      this.state.clearPendingFlags();
      this.state.clearKeyFlags(4128);
      if (this.state.levelCleared) {
        this.enterMode((byte) 28);
      } else {
        this.enterMode((byte) 30);
      }
    }
  }

  private void onHint(int mask, int keyCode) {
    if ((mask & 4128) != 0 || keyCode == 4) {
      this.state.clearPendingFlags();
      this.state.clearKeyFlags(4128);
      this.enterMode((byte) 11);
    }
  }

  private void enterMode(byte newMode) {
    this.switchMode(newMode);
  }

  /**
   * Runs the leave actions of the old mode, then the entry setup of newMode, then records it.
   * Entering the current mode again does nothing, so entry setup never repeats.
   */
  private void switchMode(byte newMode) {
    if (this.mode == newMode) {
      return;
    }
    // Leaving mode 5 commits the chosen item as currentLevel.
    if (this.mode == 5) {
      this.state.currentLevel = this.cursorIndex;
    }
    // Leaving the splash marks the game ready, so later calls to initialize start at mode 25.
    if (this.mode == 2) {
      this.state.ready = true;
    }
    if (MonkeyMenuScreen.contains(newMode, MonkeyMenuScreen.refreshCodes)) {
      this.headerLabels[2] = MonkeyGameScreen.digitsOf(this.state.score);
    }
    this.state.resetScrollSlots();
    switch (newMode) {
      case 0: {
        this.state.setChoices(0, 6);
        this.cursorIndex = 0;
        break;
      }
      case 1: {
        this.state.setChoices(10, 9);
        break;
      }
      case 2: {
        this.timer = 3000;
        this.state.setChoices(0, 0);
        break;
      }
      case 3: {
        this.timer = 2000;
        this.state.setChoices(0, 0);
        break;
      }
      case 4: {
        // Image 252 is released only when mode 4 is entered straight from mode 2.
        if (this.mode == 2) {
          this.state.sprites.releaseImage(this.state.resources, 252);
        }
        this.confirming = false;
        this.cursorIndex = 0;
        this.state.setChoices(7, 6);
        break;
      }
      case 5:
      case 6: {
        this.state.setChoices(3, 6);
        if (newMode == 5) {
          // Restores the cursor to the stored currentLevel and previews that item.
          this.cursorIndex = this.state.currentLevel;
          if (this.currentItem != this.cursorIndex) {
            this.selectItem((short) this.cursorIndex);
          }
        } else {
          this.cursorIndex = 0;
          this.state.sprites.activateSlot(177, true, true);
          this.state.sprites.activateSlot(176, true, true);
        }
        break;
      }
      case 7: {
        this.cursorIndex = 0;
        this.state.setChoices(3, 0);
        break;
      }
      case 8: {
        this.cursorIndex = this.state.localeIndex;
        this.state.setChoices(3, 6);
        break;
      }
      case 9: {
        this.state.resetPage();
        this.state.setChoices(3, 0);
        break;
      }
      case 10: {
        this.state.refreshPage();
        this.state.setChoices(3, 0);
        break;
      }
      case 11: {
        this.cursorIndex = 0;
        this.state.currentLevel = this.state.activeItem;
        this.selectItem((short) this.state.activeItem);
        this.state.setChoices(3, 6);
        break;
      }
      case 12: {
        // Returning from mode 13 puts the cursor back on the group that was open.
        if (this.mode == 13) {
          this.cursorIndex = this.groupIndex;
        }
        this.state.setChoices(3, 6);
        break;
      }
      case 13: {
        // Rebuilds the remaining levels first, since a purchase in mode 14 may have changed them.
        this.initSubLists();
        if (this.mode == 12) {
          this.groupIndex = this.cursorIndex;
        }
        // The cursor is kept only when coming back from mode 14 and still inside the rebuilt list.
        if (this.mode != 14 || this.cursorIndex >= this.subLists[this.groupIndex].length) {
          this.cursorIndex = 0;
        }
        // 6 is the select code. With nothing left it is withheld, and string 167 is laid out at
        // full screen width instead.
        int softKey = 6;
        if (this.subLists[this.groupIndex].length == 0) {
          softKey = 0;
          this.state.layoutText(167, this.state.getFont(1), this.state.getWidth());
        }
        this.state.setChoices(3, softKey);
        break;
      }
      case 14: {
        this.state.layoutText(145, this.state.getFont(1), 130);
        this.state.setChoices(10, 9);
        break;
      }
      case 15: {
        this.cursorIndex = 0;
        this.pageIndex = 0;
        this.state.setChoices(3, 6);
        break;
      }
      case 16: {
        // Opening a tier takes its index from the cursor on mode 15's list.
        this.pageIndex = this.cursorIndex;
        this.cursorIndex = 0;
        this.state.setChoices(3, 6);
        break;
      }
      case 17: {
        this.state.setChoices(3, 6);
        this.cursorIndex = 0;
        this.selectItem((short) this.state.activeItem);
        break;
      }
      case 18: {
        // When iconIds[0] is 140 the select choice is withheld, matching onItems, which ignores
        // select in that case.
        if (this.iconIds[0] == 140) {
          this.state.setChoices(3, 0);
        } else {
          this.state.setChoices(3, 6);
        }
        this.cursorIndex = 0;
        // Puts the cursor on the active item's equipped slot, or on 0 if the active item is not
        // equipped.
        for (byte slot = 0; slot < this.state.equippedCount; slot++) {
          if (this.state.getEquipped(slot) == this.state.activeItem) {
            this.cursorIndex = slot;
          }
        }
        this.selectItem((short) this.state.activeItem);
        break;
      }
      case 19: {
        // Entering 19 resets progress and refreshes the score text, then falls through into the
        // setup for 21.
        this.state.resetProgress();
        this.headerLabels[2] = MonkeyGameScreen.digitsOf(this.state.score);
      }
      case 21: {
        this.state.setChoices(3, 6);
        // Coming back from a cancelled question (20 or 22) keeps the cursor and preview; otherwise
        // the first unequipped item is previewed.
        if (this.mode != 22 && this.mode != 20) {
          this.cursorIndex = 0;
          this.selectItem((short) this.state.getInventoryItem(this.cursorIndex));
          this.activeLabels[1] = MonkeyGameScreen.digitsOf(this.state.getLevelCost(this.currentItem));
        }
        break;
      }
      case 20:
      case 22: {
        this.state.setChoices(10, 9);
        this.state.layoutText(143, this.state.getFont(1), 114);
        break;
      }
      case 23: {
        this.state.setChoices(3, 6);
        if (this.mode != 24) {
          this.cursorIndex = 0;
          this.selectItem((short) this.state.getEquipped(this.cursorIndex));
          this.activeLabels[1] = MonkeyGameScreen.digitsOf(this.state.computeLevelCost(this.currentItem));
        }
        break;
      }
      case 24: {
        this.state.setChoices(10, 9);
        this.state.layoutText(144, this.state.getFont(1), 114);
        break;
      }
      case 25: {
        // Result rows are built only once, on the first entry with waypoints present.
        if (this.subLabels == null && this.state.waypoints != null) {
          MonkeyGameScreen state;
          int[] waypoints = (state = this.state).waypoints;
          this.optionLabels[1] = MonkeyGameScreen.digitsOf(state.lastResult + 1);
          this.optionLabels[3] = MonkeyGameScreen.digitsOf(waypoints.length);
          this.subLabels = new byte[waypoints.length][][];
          this.subValues = new byte[waypoints.length][][];
          for (int i = 0; i < waypoints.length; i++) {
            this.subLabels[i] = new byte[2][];
            this.subLabels[i][0] = state.getString(108).getBytes();
            this.subLabels[i][1] = MonkeyGameScreen.digitsOf(i + 1);
            this.subValues[i] = MonkeyGameScreen.formatTime(waypoints[i]);
          }
        }
        // 2 is a code that onSetup accepts as select.
        this.state.setChoices(0, 2);
        break;
      }
      case 26: {
        this.initPagesFlags();
        this.state.setChoices(3, 2);
        break;
      }
      case 27: {
        this.state.layoutText(125, this.state.getFont(1), 140);
        // 4 is the code that onStats, onSummary, onNext and onHint accept.
        this.state.setChoices(0, 4);
        break;
      }
      case 28: {
        this.state.setChoices(0, 4);
        break;
      }
      case 29: {
        this.state.layoutText(128, this.state.getFont(1), 114);
        this.state.setChoices(0, 4);
        break;
      }
      case 30: {
        this.initStats();
        this.state.setChoices(0, 4);
        break;
      }
      case 31: {
        this.cursorIndex = 0;
        this.state.setChoices(0, 6);
        break;
      }
      case 32: {
        this.state.setChoices(0, 0);
        break;
      }
      case 33: {
        this.state.setChoices(0, 0);
        this.finished2 = true;
        break;
      }
      case 34: {
        // Lays the text out at a width scaled from the screen width; handleKey counts the 5000
        // timer down before moving to mode 4.
        int width = FixedMath.multiply(this.state.getWidth() << 16, 55706) >> 16;
        this.state.layoutText(185, this.state.getFont(1), width);
        this.timer = 5000;
        this.state.setChoices(0, 0);
        break;
      }
      case 35: {
        this.state.setChoices(10, 9);
        this.state.layoutText(47, this.state.getFont(1), 114);
        break;
      }
      case 36: {
        this.state.setChoices(10, 9);
        this.state.layoutText(187, this.state.getFont(1), 114);
        break;
      }
    }
    // Recorded last so the entry code above can still test the old mode. Key flags are cleared so
    // the press that caused the change is not handled again by the new mode.
    this.mode = newMode;
    this.state.clearAllKeyFlags();
    this.state.clearPendingFlags();
  }

  /**
   * Runs after the summary pages. In challenge mode, a cleared level leads to mode 29 when all
   * tiers are unlocked and to 27 otherwise, and a perfect but uncleared run returns to the tier's
   * slots. Every other case offers the play-again choice of mode 31.
   */
  private void checkNext() {
    if (this.state.challengeMode) {
      if (this.state.levelCleared) {
        if (this.state.unlockedTier == this.state.tierCount) {
          this.enterMode((byte) 29);
        } else {
          this.enterMode((byte) 27);
        }
      } else if (this.state.perfectRun) {
        this.openPage();
      } else {
        this.enterMode((byte) 31);
      }
    } else {
      this.enterMode((byte) 31);
    }
  }

  /**
   * Sets the cursor to levelIndex as well, because entering mode 16 copies the cursor into
   * pageIndex before resetting the cursor to 0.
   */
  private void openPage() {
    this.pageIndex = this.state.levelIndex;
    this.cursorIndex = this.pageIndex;
    this.enterMode((byte) 16);
  }

  /**
   * Frame 175 centered horizontally, at a height scaled from the screen height.
   */
  private void drawHint(Graphics graphics) {
    int x = this.state.getWidth() >> 1;
    int y = FixedMath.multiply(this.state.getHeight() << 16, 41288) >> 16;
    this.state.sprites.drawFrame(graphics, 175, 0, x, y);
  }

  /**
   * Mode 34: setColor ignores the top byte, so this fills the screen black. The lines laid out
   * from string 185 are then centered.
   */
  private void drawBlank(Graphics graphics) {
    graphics.setColor(-16777216);
    graphics.fillRect(0, 0, state.getWidth(), state.getHeight());
    state.drawLines(graphics, state.getFont(1), 10, state.getHalfWidth(), state.getHalfHeight(), 3);
  }
 }
