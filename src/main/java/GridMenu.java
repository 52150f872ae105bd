/*
 * Unit-selection screen: up to six slot sprites sit in a 3-by-2 grid inside a centred panel, and
 * the player fills a row of maxSelected picks beneath it. handleEvent moves the cursor with
 * direction or digit keys, pushes the slot under the cursor on select, and pops on 0 or back. Once
 * the row is full, confirming copies the picks into savedStats and opens the briefing. load must
 * run before painting because it builds the sprites, cell positions and preview TextBox. update
 * repeats a held direction every repeatDelay, and slot 5 may be picked only once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridMenu extends Component {
	// Cell size
  public static final int slotDepth = 5 << SWRCApp.fixedShift;
  // Top margin
  public static final int margin = SWRCApp.sizeLarge >> SWRCApp.fixedShift;
  // Spacing
  public static  int gap = 6;
  // Maximum selection count
  public static final int maxSelected =  GameWorld.squadSize;
  private Image background;
  // Slot sprites (per mode)
  public Sprite slots[][] = new Sprite[6][2];
  // Visible slot ids
  public int slotIds[] = new int[6];
  // Variants for slot frames
  public int slotVariants[] = new int[6];
  // Slot cell size
  public int slotSize[] = new int[2];
  // Width of panel background
  public int panelWidth;
  // Height of panel background
  public int panelHeight;
  // X position of panel
  public int panelX;
  
  /**
   * Count of unlocked slots taken from getMaxLevels. Slots at or above it cannot be picked, and
   * clampCursor keeps the cursor below it.
   */
  private int visibleSlots;
  private int selectionCount;
  /**
   * Set while slot 5 is in selectionSlots, so it is pushed at most once and paint draws it with
   * its variant.
   */
  private boolean slot5Selected;
  private int[][] slotPositions;
  private int[][] selectionPositions;
  /**
   * Grid index row*3+column: 0 to 2 are the top row and 3 to 5 the bottom row.
   */
  private int cursor;
  /**
   * Picked slot indices, used as a stack; only the first selectionCount entries are live.
   */
  private int[] selectionSlots;
  private TextBox preview;
  /**
   * -1 when no direction is held; otherwise the time left before the next repeat step, in the same
   * units as deltaTime.
   */
  public int repeatTimer;
  public static int repeatDelay = 500;

  public GridMenu() {
    slotPositions = new int[6][2];
    selectionPositions = new int[maxSelected][2];
    selectionSlots = new int[maxSelected];
    visibleSlots = 6;
    slotIds[0] = Assets.UNIT0_SLOT_SPRITE;
    slotVariants[0] = -1;
    slotIds[1] = Assets.UNIT1_SLOT_SPRITE;
    slotVariants[1] = -1;
    slotIds[2] = Assets.UNIT2_SLOT_SPRITE;
    slotVariants[2] = Assets.UNIT2_SLOT_PALETTE;
    slotIds[3] = Assets.UNIT3_SLOT_SPRITE;
    slotVariants[3] = Assets.UNIT3_SLOT_PALETTE;
    slotIds[4] = Assets.UNIT4_SLOT_SPRITE;
    slotVariants[4] = Assets.UNIT4_SLOT_PALETTE;
    slotIds[5] = Assets.UNIT5_SLOT_SPRITE;
    slotVariants[5] = Assets.UNIT5_SLOT_PALETTE;
    repeatTimer = -1;
  }

  /**
   * Unlocked slots get their plain sprite, and slot 5 also gets its variant for when it is picked.
   * Locked slots get only the variant sprite.
   */
  private void fillSlot(int slot) {
    if (0 <= slot && slot < 6) {
      if (slot < visibleSlots) {
        slots[slot][0] = new Sprite(slotIds[slot], -1);
        if (slot == 5) {
          slots[slot][1] = new Sprite(slotIds[slot], slotVariants[slot]);
        }
      }
      else {
        // Dimmed item
        slots[slot][1] = new Sprite(slotIds[slot], slotVariants[slot]);
      }

      // Load assets
      for (int variant = 0; variant < 2; variant++) {
        if (slots[slot][variant] != null) {
          // A sprite whose load does not return 100 is dropped, so all later code has to handle
          // null entries.
          if (slots[slot][variant].load(0) != 100) {
            // Failed
            slots[slot][variant] = null;
          }
        }
      }
    }
  }

  private void placeSlot(int slot) {
    for (int variant = 0; variant < 2; variant++) {
      if (slots[slot][variant] != null) {
        slots[slot][variant].setPlacement(slotPositions[slot][0] << SWRCApp.fixedShift, slotPositions[slot][1] << SWRCApp.fixedShift, slotDepth);
      }
    }
  }

  /**
   * The push is ignored when the row is full, the slot is locked, or slot 5 is already picked.
   * layoutPreview runs either way, so the hint switches to the confirm prompt as soon as the last
   * pick lands.
   */
  public final void pushSelection(int slot) {
    // Maximum number of selections
    if (selectionCount >= 0 && selectionCount < maxSelected) {
      if (0 <= slot && slot < visibleSlots) {
        if (slot != 5 || !slot5Selected)  {
          selectionSlots[selectionCount++] = slot;
          if (slot == 5)
            slot5Selected = true;
        }
      }
    }

    layoutPreview();
  }

  /**
   * Popping slot 5 makes it pickable again.
   */
  public final void popSelection() {
    if (selectionCount > 0) {
      --selectionCount;
      if (selectionSlots[selectionCount] == 5)
        slot5Selected = false;
    }

    layoutPreview();
  }

  /**
   * Moving right can step past the last visible slot. With visibleSlots 4, going right from
   * cursor 3 gives 4, which is pulled back to 3.
   */
  public final void clampCursor() {
    if (cursor >= visibleSlots)
      cursor = visibleSlots - 1;
    layoutPreview();
  }

  /**
   * While picks remain it shows the label for the slot under the cursor, and otherwise the confirm
   * hint. The box is centred halfway across the span from sizeSmall to screenWidth minus
   * sizeMedium, all in fixed point. If that span were 100 units wide, previewX is sizeSmall + 50
   * and the box's left edge is previewX minus half its width. Vertically it is centred sizeWide
   * above the bottom.
   */
  public final void layoutPreview() {
    if (preview != null) {
      if (selectionCount < maxSelected) {
        if (cursor == 0)
          preview.setText(LocalizedStrings.standardLabels[SWRCApp.instance.themeIndex]);
        if (cursor == 1)
          preview.setText(LocalizedStrings.spreadshotLabels[SWRCApp.instance.themeIndex]);
        else if (cursor == 2)
          preview.setText(LocalizedStrings.tacticalLabels[SWRCApp.instance.themeIndex]);
        else if (cursor == 3)
          preview.setText(LocalizedStrings.heavyLabels[SWRCApp.instance.themeIndex]);
        else if (cursor == 4)
          preview.setText(LocalizedStrings.arcLabels[SWRCApp.instance.themeIndex]);
        else if (cursor == 5)
          preview.setText(LocalizedStrings.anakinLabels[SWRCApp.instance.themeIndex]);
      }
      else {
        preview.setText(LocalizedStrings.pressOkHints[SWRCApp.instance.themeIndex]);
      }

      int screenWidth = SWRCApp.instance.screenWidth << SWRCApp.fixedShift;
      int screenHeight = SWRCApp.instance.screenHeight << SWRCApp.fixedShift;
      int previewX = SWRCApp.sizeSmall + ((screenWidth - SWRCApp.sizeSmall - SWRCApp.sizeMedium) >> 1);
      int previewY = screenHeight - SWRCApp.sizeWide;
      // Measuring must come first because the placement uses the new text's width and height.
      preview.measureText();
      preview.setPlacement(previewX - (preview.width >> 1), previewY - (preview.height >> 1), 0);
    }
  }
  
  // Handle event callbacks
  public final boolean handleEvent(Sprite sender, int eventType, Object params, int key) {
    // The key bit arrives in the key parameter, using the bits from GameCanvas.mapKey.
    switch (eventType) {
    case 4:
      // Key pressed: start auto-repeat (0x80 up, 0x100 down, 0x200 left, 0x400 right)
      switch (key) {
      case 4:
      case 32768:
        repeatTimer = repeatDelay;
        flags |= 0x80;
        flags &= ~0x100;
        flags &= ~0x400;
        flags &= ~0x200;
        break;
      case 16:
      case 8192:
        repeatTimer = repeatDelay;
        flags |= 0x200;
        flags &= ~0x400;
        flags &= ~0x80;
        flags &= ~0x100;
        break;
      case 64:
      case 16384:
        repeatTimer = repeatDelay;
        flags |= 0x400;
        flags &= ~0x200;
        flags &= ~0x80;
        flags &= ~0x100;
        break;
      case 256:
      case 65536:
        repeatTimer = repeatDelay;
        flags |= 0x100;
        flags &= ~0x80;
        flags &= ~0x400;
        flags &= ~0x200;
        break;
      }

      // Check help
      if (key == 524288) {
        SWRCApp.instance.showMessageId(0);
        return true;
      }

      // Check back
      if (key == 262144 || key == 131072) {
        // Back first undoes the last pick. Only with an empty row does it leave, through
        // flushPending and screen 0.
        if (selectionCount > 0)
          popSelection();
        else {
          SWRCApp.instance.flushPending();
          SWRCApp.instance.showScreen(0);
        }
        return true;
      }
      else if (key == 1) {
        if (selectionCount > 0)
          popSelection();
      }
      else if (key == 32768 || key == 65536 || key == 4 || key == 256) {
        // Up moves from the bottom row to the top row. Down moves only when the target cell is
        // unlocked: with visibleSlots 5, cursor 2 cannot go down because 5 is not below 5.
        if (key == 32768 || key == 4) {
          if (cursor > 2) {
            cursor -= 3;
            clampCursor();
          }
        }
        else if (cursor < 3 && cursor + 3 < visibleSlots) {
          cursor += 3;
          clampCursor();
        }
      }
      else if (key == 8192 || key == 16384 || key == 16 || key == 64) {
        // Right stops at the last column and left at the first, by checking cursor % 3. A right
        // step can still land past visibleSlots, and clampCursor pulls it back.
        if (key == 16384 || key == 64) {
          if (cursor % 3 != 2) {
            ++cursor;
            clampCursor();
          }
        }
        else if (cursor % 3 != 0) {
          --cursor;
          clampCursor();
        }
      }
      else if (SWRCApp.demoMode && key == 2) {
        // Make sure it's complete
        if (selectionCount >= maxSelected) {
          // In demo mode, digit 1 confirms a full row with savedDifficulty 1. Digit 3 below gives
          // 2, and the select keys give 0.
          for (int slot = 0; slot < maxSelected; ++slot) {
            SWRCApp.instance.savedStats[slot] = selectionSlots[slot];
          }
          SWRCApp.instance.savedDifficulty = 1;
          SWRCApp.instance.showBriefing(SWRCApp.instance.levelIndex);
        }
      }
      else if (SWRCApp.demoMode && key == 8) {
        // Make sure it's complete
        if (selectionCount >= maxSelected) {
          for (int slot = 0; slot < maxSelected; ++slot) {
            SWRCApp.instance.savedStats[slot] = selectionSlots[slot];
          }
          SWRCApp.instance.savedDifficulty = 2;
          SWRCApp.instance.showBriefing(SWRCApp.instance.levelIndex);
        }
      }
      else if (key == 4096 || key == 32) {
        // Make sure it's complete
        if (selectionCount >= maxSelected) {
          // Select or digit 5 confirms when the row is full and otherwise pushes the slot under
          // the cursor. savedDifficulty is written here only in demo mode.
          for (int slot = 0; slot < maxSelected; ++slot) {
            SWRCApp.instance.savedStats[slot] = selectionSlots[slot];
          }
          if (SWRCApp.demoMode)
            SWRCApp.instance.savedDifficulty = 0;
          SWRCApp.instance.showBriefing(SWRCApp.instance.levelIndex);
        }
        else {
          pushSelection(cursor);
        }
      }
      // Every press is reported as handled, even keys that match nothing above.
      return true;

    case 5:
      // Key released: stop auto-repeat
      switch (key) {
      case 4:
      case 32768:
        flags &= ~0x80;
        repeatTimer = -1;
        break;
      case 16:
      case 8192:
        flags &= ~0x200;
        repeatTimer = -1;
        break;
      case 64:
      case 16384:
        flags &= ~0x400;
        repeatTimer = -1;
        break;
      case 256:
      case 65536:
        flags &= ~0x100;
        repeatTimer = -1;
        break;
      }
      break;

    case 0:
      // Event 0 also calls useAllKeys and then falls into case 9, so both events set the top and
      // bottom banners.
      SWRCApp.instance.useAllKeys();
    case 9:
      // Load banner state
      SWRCApp.instance.setTopBanner(LocalizedStrings.backLabels[SWRCApp.instance.themeIndex]);
      SWRCApp.instance.setBottomBanner(LocalizedStrings.helpLabels[SWRCApp.instance.themeIndex]);
      return true;
    }
    return false;
  }

  public final int load(int progress) {
    int screenWidth = SWRCApp.instance.screenWidth << SWRCApp.fixedShift;
    int screenHeight = SWRCApp.instance.screenHeight << SWRCApp.fixedShift;

    visibleSlots = SWRCApp.instance.getMaxLevels();

    setBounds(0, 0, screenWidth, screenHeight);
    background = SWRCApp.instance.getImage(Assets.UNIT_GRID_BACKGROUND);

    // Fill slots
    for (int slot = 0; slot < 6; ++slot) {
      fillSlot(slot);
    }

    // Cell size comes from slot 0's plain sprite. If that sprite failed to load, slotSize keeps
    // its earlier value, which is 0 on the first load.
    if (slots[0][0] != null) {
      slotSize[0] = slots[0][0].width >> SWRCApp.fixedShift;
      slotSize[1] = slots[0][0].height >> SWRCApp.fixedShift;
    }

    // The panel holds three cells and four gaps. With 40-pixel cells and gap 6 it is 24 + 120 =
    // 144 wide, so on a 176-pixel screen panelX is 16 and the top-row x positions are 22, 68 and
    // 114.
    panelWidth = (gap << 2) + slotSize[0] * 3;
    panelHeight = panelWidth;
    panelX = (SWRCApp.instance.screenWidth - panelWidth) >> 1;
    slotPositions[0][0] = panelX + gap;
    slotPositions[0][1] = margin + gap;
    slotPositions[1][0] = slotPositions[0][0] + slotSize[0] + gap;
    slotPositions[1][1] = slotPositions[0][1];
    slotPositions[2][0] = slotPositions[1][0] + slotSize[0] + gap;
    slotPositions[2][1] = slotPositions[0][1];
    slotPositions[3][0] = slotPositions[0][0];
    slotPositions[3][1] = slotPositions[0][1] + slotSize[0] + gap;
    slotPositions[4][0] = slotPositions[1][0];
    slotPositions[4][1] = slotPositions[3][1];
    slotPositions[5][0] = slotPositions[2][0];
    slotPositions[5][1] = slotPositions[3][1];

    // The picked row sits one cell plus one gap below the bottom grid row, in the same three
    // columns.
    selectionPositions[0][0] = slotPositions[3][0];
    selectionPositions[0][1] = slotPositions[3][1] + slotSize[0] + gap;
    selectionPositions[1][0] = slotPositions[4][0];
    selectionPositions[1][1] = selectionPositions[0][1];
    selectionPositions[2][0] = slotPositions[5][0];
    selectionPositions[2][1] = selectionPositions[0][1];

    for (int slot = 0; slot < 6; ++slot) {
      placeSlot(slot);
    }

    // Position preview text
    int previewX = SWRCApp.sizeSmall + ((screenWidth - SWRCApp.sizeSmall - SWRCApp.sizeMedium) >> 1);
    preview = new TextBox(false);
    if (preview != null) {
      preview.setText(LocalizedStrings.standardLabels[SWRCApp.instance.themeIndex]);
      preview.measureText();
      preview.setPlacement(previewX - (preview.width >> 1), screenHeight - SWRCApp.sizeWide - (preview.height >> 1), 0);
      addObject(preview);
    }
    // Always reports 100 after a single call; progress is not read.
    return 100;
  }

  public final void paint(Graphics g) {
    if (background != null) {
      g.setClip(0, 0, width2 >> SWRCApp.fixedShift, height2 >> SWRCApp.fixedShift);
      g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    else {
      SWRCApp.instance.clearRect(g, 0, 0, SWRCApp.instance.screenWidth, SWRCApp.instance.screenHeight, 4, 8);
    }
    
    // Cursor
    Sprite cursorSprite = null;

    // Draw panel background
    g.setColor(0x426B94);
    g.fillRect(panelX, margin, panelWidth, panelHeight);

    // Draw slots
    for (int slot = 0; slot < 6; ++slot) {
      int frame;
      // Frame 0 is the plain sprite unless slot 5 is already picked, in which case the variant is
      // used. A slot with neither sprite is skipped and cannot carry the cursor outline.
      if (slots[slot][0] != null && (slot != 5 || !slot5Selected)) {
        frame = 0;
      }
      else if (slots[slot][1] != null) {
        frame = 1;
      }
      else {
        continue;
      }

      // Configure slot and paint
      slots[slot][frame].setPlacement(slotPositions[slot][0] << SWRCApp.fixedShift, slotPositions[slot][1] << SWRCApp.fixedShift, slotDepth);
      slots[slot][frame].paint(g);

      // Add cursor
      if (slot == cursor)
        cursorSprite = slots[slot][frame];
    }

    // Draw cursor
    if (cursorSprite != null) {
      // The outline is hidden once the row is full. Two nested rectangles give a 2-pixel border
      // around the sprite's bounds, shifted from fixed point to pixels.
      if (selectionCount < maxSelected) {
        int left = cursorSprite.left;
        int top = cursorSprite.top;
        int width = (cursorSprite.right - left);
        int height = (cursorSprite.bottom - top);
        left >>= SWRCApp.fixedShift;
        top >>= SWRCApp.fixedShift;
        width >>= SWRCApp.fixedShift;
        height >>= SWRCApp.fixedShift;
        g.setColor(0x84D6DE);
        g.drawRect(left, top, width - 1, height - 1);
        g.drawRect(left - 1, top - 1, width + 1, height + 1);
      }
    }

    // Draw selected
    int slot;
    // slot carries over into the next loop, so cells from selectionCount up to maxSelected-1 are
    // drawn as empty black boxes.
    for (slot = 0; slot < selectionCount; ++slot) {
      g.setColor(0x84D6DE);
      g.drawRect(selectionPositions[slot][0] - 1, selectionPositions[slot][1] - 1, slotSize[0] + 1, slotSize[1] + 1);
      g.drawRect(selectionPositions[slot][0] - 2, selectionPositions[slot][1] - 2, slotSize[0] + 3, slotSize[1] + 3);

      if (slots[selectionSlots[slot]][0] != null) {
        slots[selectionSlots[slot]][0].setPlacement(selectionPositions[slot][0] << SWRCApp.fixedShift, selectionPositions[slot][1] << SWRCApp.fixedShift, slotDepth);
        slots[selectionSlots[slot]][0].paint(g);
      }
    }

    // Draw unselected
    for (; slot < maxSelected; ++slot) {
      g.setColor(0x84D6DE);
      g.drawRect(selectionPositions[slot][0] - 1, selectionPositions[slot][1] - 1, slotSize[0] + 1, slotSize[1] + 1);
      g.drawRect(selectionPositions[slot][0] - 2, selectionPositions[slot][1] - 2, slotSize[0] + 3, slotSize[1] + 3);
      g.setColor(0);
      g.fillRect(selectionPositions[slot][0], selectionPositions[slot][1], slotSize[0], slotSize[1]);
    }

    // Paint contents
    super.paint(g);
  }

  /**
   * With repeatDelay 500 and deltaTime 50, a held direction first repeats after 10 updates and
   * then every 10 more. Up is checked before down, left and right.
   */
  public final void update(int deltaTime) {
    if (repeatTimer > 0) {
      repeatTimer -= deltaTime;
      if (repeatTimer <= 0) {
        repeatTimer = repeatDelay;
        if ((flags & 0x80) != 0) {
          if (cursor > 2) {
            cursor -= 3;
            clampCursor();
          }
        }
        else if ((flags & 0x100) != 0) {
          if (cursor < 3 && cursor + 3 < visibleSlots) {
            cursor += 3;
            clampCursor();
          }
        }
        else if ((flags & 0x200) != 0) {
          if (cursor % 3 != 0) {
            --cursor;
            clampCursor();
          }
        }
        else if ((flags & 0x400) != 0) {
          if (cursor % 3 != 2) {
            ++cursor;
            clampCursor();
          }
        }
      }
    }

    // Update children
    super.update(deltaTime);
  }
}
