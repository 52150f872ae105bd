/*
 * Runs a menu screen built from a binary table of little-endian shorts. load() is called
 * repeatedly as a staged loader: each call moves `state` through 0, 20, 30, 50, 60, 80 and 99
 * until it returns 100, reading the table, creating the title panel and the scrollable text box,
 * and building the first screen. Each screen record becomes a list of FrameCycler items, and the
 * application filters them through SWRCApp.handleEvent. Key events reach handleKey, which moves
 * the selection, cycles option values, opens submenus (saving position on stateStack) or shows a
 * scrolling text page; layoutItems then places the visible items and paint draws the box,
 * highlight and arrows. Held direction keys set flag bits that update() replays every repeatDelay.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu extends Component {

    /**
     * Tile counts passed to SWRCApp.clearRect when there is no background image.
     */
    public static int                  tileCols = 4;
    public static int                  tileRows = 8;

    /**
     * Loader stage returned by load(); key presses are acted on only once it reaches 100.
     */
    private int                  state;
    /**
     * Resource holding the menu table; -1 until assigned, and replaced by menuTableId on event
     * 3001.
     */
    public int                  resourceId;
    public int                  imageId;
    /**
     * Record index that load stage 80 opens, either plainly or through restoreAndActivate when
     * restorePending is set.
     */
    public int                  restoreScreen;
    public boolean              restorePending;
    public int                  restoreItem;
    public Image                background;
    public Sprite               selectionMarker;
    /**
     * The menu table as shorts, filled from rawBuffer two bytes at a time; loadItems indexes
     * screen records through it.
     */
    public short[]              recordData;
    public byte[]               rawBuffer;
    public int                  screenId;
    public TextBox              listPanel;
    public int                  panelIndex;
    public int                  topBannerId;
    public int                  bottomBannerId;
    public int                  visibleRows;
    public int                  firstVisible;
    /**
     * Number of items currently placed on screen by layoutItems; zero while a screen is loading,
     * which makes handleKey ignore list navigation.
     */
    public int                  visibleCount3;
    public int                  itemCount;
    /**
     * Index into items, not into the screen record, because rejected records are never added.
     */
    public int                  selected;
    /**
     * Highlight rectangle in whole pixels, drawn only when there is no selection marker.
     */
    public int                  highlightX;
    public int                  highlightY;
    public int                  highlightW;
    public int                  highlightH;
    public static int                  margin = 4;
    /**
     * Fixed-point spacing added below every item row, in the same units as rowHeight in
     * layoutItems.
     */
    public static final int                  gap = SWRCApp.oneUnit;
    public static int                  arrowSize = 3;
    /**
     * Saved menu positions, one packed int per submenu level; the array has 16 entries.
     */
    public int                  stateStack[] = new int[16];
    public int                  stackTop;
    public Vector               items = new Vector();
    public TextBox              cursor;
    /**
     * Scroll range of the text page in pixels: line count times line pitch.
     */
    public int                  scrollMax;
    /**
     * Pixels moved per scroll key, a whole number of text lines; set in load stage 60.
     */
    public int                  scrollStep;
    public int                  scrollOffset;
    /**
     * True while a text page is shown instead of the item list; switches handleKey, layoutItems
     * and paint to their page modes.
     */
    public boolean              scrolling;
    public int                  boxX;
    public int                  boxY;
    public int                  boxW;
    public int                  boxH;
    public boolean              boxedLayout;
    /**
     * These three flags and boxedLayout choose the event argument sent when a key closes a text
     * page in handleKey.
     */
    public boolean              isRootMenu;
    public boolean              isSubMenu;
    public boolean              isDialog;
    public Sprite              bannerFrame;
    public int                  bannerId = -1;
    public int                  boxColor;
    public String               title;
    /**
     * Time left before a held direction key repeats; -1 means no key is held.
     */
    public int                  repeatTimer;
    public static int                  repeatDelay = 500;

    /**
     * Ids set to -1 mean none; bannerId already has -1 from its initializer.
     */
    public OptionMenu() {
        resourceId = -1;
        imageId = -1;
        bannerId = -1;
        repeatTimer = -1;
    }

    /**
     * Builds the item list for the screen record at index i, then lays it out and reports the kept
     * count to the application with event 4.
     */
    private void loadItems(int i) {
        int j = 0;
        // Entry 1+i of the record table is a byte offset, so shifting right by one turns it into
        // an index into the short array. The screen record then holds screenId, panelIndex,
        // topBannerId, bottomBannerId and itemCount, followed by one entry per item.
        j = recordData[1 + i] >> 1;
        screenId = recordData[j++];
        panelIndex = recordData[j++];
        listPanel.setTextFromResource(panelIndex);
        topBannerId = recordData[j++];
        SWRCApp.instance.setTopBannerId(topBannerId);
        bottomBannerId = recordData[j++];
        SWRCApp.instance.setBottomBannerId(bottomBannerId);
        itemCount = recordData[j++];
        // k keeps the original record count because itemCount is decremented for each rejected
        // item, and the loop must still read every item's words to stay aligned.
        int k = itemCount;
        visibleCount3 = 0;
        int l = 0;
        do {
            if (l >= k) {
                break;
            }
            FrameCycler menuitem = new FrameCycler();
            short kind = recordData[j++];
            menuitem.kind = kind;
            menuitem.textId = recordData[j++];
            // Kinds 0, 1 and 3 each carry one target word after kind and textId.
            switch (kind) {
                case 0: // '\0'
                    menuitem.targetId = recordData[j++];
                    break;

                case 1: // '\001'
                    menuitem.targetId = recordData[j++];
                    break;

                case 2: // '\002'
                    short frameCount;
                    // A kind-2 item stores a count followed by that many frame values. Kinds
                    // outside 0..3 carry no words past kind and textId.
                    for (frameCount = recordData[j++]; frameCount > 0; j++) {
                        menuitem.addFrame(recordData[j]);
                        frameCount--;
                    }

                    break;

                case 3: // '\003'
                    menuitem.targetId = recordData[j++];
                    break;
            }
            // The application sees event 5 with the record position l; a negative result drops the
            // item, otherwise for a kind-2 item the result becomes its starting frame index.
            int result;
            if ((result = SWRCApp.instance.handleEvent(5, screenId, l, 0)) >= 0) {
                if (menuitem.kind == 2) {
                    menuitem.currentIndex = result;
                }
                menuitem.init(this);
                // Every item loaded here fills one row slot; the layout and scrolling code sums
                // slotCount to fit rows.
                menuitem.slotCount = 1;
                items.addElement(menuitem);
            } else {
                itemCount--;
            }
            l++;
        } while (true);
        // Layout must run before event 4 so visibleCount3 and the item placement reflect the kept
        // items.
        layoutItems();
        SWRCApp.instance.handleEvent(4, screenId, itemCount, 0);
    }

    /**
     * Applies one key code to the text page or the item list. Returns true when the key is
     * consumed, which is always for the page's select and back keys and for the list's back keys,
     * and otherwise only for key 131072. j holds a sound id, played at the end when set.
     */
    private boolean handleKey(int i) {
        int j = -1;
        // Text page mode: up and down move scrollOffset by scrollStep. Down only moves while the
        // next step stays below scrollMax, e.g. with scrollMax 120 and step 48 the offsets are 0,
        // 48 and 96, and 96+48 is not below 120.
        if (scrolling) {
            switch (i) {
                case 4: // '\004'
                case 32768:
                    if (scrollOffset > 0) {
                        scrollOffset -= scrollStep;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                    break;

                case 256:
                case 65536:
                    if (scrollOffset + scrollStep < scrollMax) {
                        scrollOffset += scrollStep;
                    }
                    break;

                case 32: // ' '
                case 4096:
                case 131072:
                case 262144:
                case 524288:
                    // k is the event argument for this menu kind; 131072 and 262144 act as back
                    // keys and the rest as select keys. In a dialog or boxed menu, 262144 is
                    // swallowed without any event.
                    int k = -1;
                    if (isRootMenu) {
                        if (i == 131072 || i == 262144) {
                            k = 713;
                        } else {
                            k = 710;
                        }
                    } else if (isSubMenu) {
                        if (i == 131072 || i == 262144) {
                            k = 710;
                        } else {
                            k = 711;
                        }
                    } else if (isDialog) {
                        if (i == 262144) {
                            return true;
                        }
                        k = 712;
                    } else if (boxedLayout) {
                        if (i == 262144) {
                            return true;
                        }
                        k = 0;
                    }
                    // A non-negative reply to event 3 means the application took over, so the page
                    // stays as it is.
                    if (k != -1 && SWRCApp.instance.handleEvent(3, screenId, selected, k) >= 0) {
                        return true;
                    }
                    // Back keys close the page: event 13 reports the target, scrolling stops and
                    // the panel text and banners from the screen record come back. Select keys
                    // whose event 3 was refused leave the page open.
                    if (i == 131072 || i == 262144) {
                        FrameCycler item = (FrameCycler) items.elementAt(selected);
                        SWRCApp.instance.handleEvent(13, screenId, selected, item.targetId);
                        scrollOffset = 0;
                        scrollMax = 0;
                        scrolling = false;
                        listPanel.setTextFromResource(panelIndex);
                        SWRCApp.instance.setTopBannerId(topBannerId);
                        SWRCApp.instance.setBottomBannerId(bottomBannerId);
                    }
                    return true;
            }
        } else if (visibleCount3 != 0) {
            switch (i) {
                case 2: // '\002'
                    // Keys 2, 8 and 128 append "1", "3" and "7" to statusText while it is shorter
                    // than unlockCode, outside demo mode.
                    if (!SWRCApp.demoMode && SWRCApp.statusText.length() < SWRCApp.unlockCode.length()) {
                        SWRCApp.statusText = SWRCApp.statusText.concat("1");
                    }
                    break;

                case 4: // '\004'
                case 32768:
                    // upFrom keeps the old index so the event fires only on a real change.
                    int upFrom = selected--;
                    // Moving up from the first item wraps to the last one and scrolls to the final
                    // page. The loop sums slotCount from the end until it exceeds visibleRows;
                    // firstVisible is the item after that point, e.g. five one-slot items with
                    // visibleRows 3 give sums 1, 2, 3, 4 and firstVisible 2.
                    if (selected < 0) {
                        firstVisible = 0;
                        selected = itemCount - 1;
                        if (itemCount > visibleCount3) {
                            int slots = 0;
                            for (int l1 = items.size() - 1; l1 >= 0; l1--) {
                                if ((slots += ((FrameCycler) items.elementAt(l1)).slotCount) > visibleRows) {
                                    firstVisible = l1 + 1;
                                    break;
                                }
                            }

                        }
                    }
                    // Keeps the new selection from sitting above the window.
                    if (firstVisible > selected) {
                        firstVisible = selected;
                    }
                    // With one item the wrap lands on the same index, so no event 0 is sent.
                    if (upFrom != selected) {
                        SWRCApp.instance.handleEvent(0, screenId, selected, 0);
                    }
                    break;

                case 256:
                case 65536:
                    // Moving down past the last item wraps to the top of the list.
                    int downFrom = selected++;
                    if (selected >= itemCount) {
                        selected = 0;
                        firstVisible = 0;
                    }
                    int slots;
                    // Advances firstVisible until the slots from firstVisible to selected fit in
                    // visibleRows, e.g. visibleRows 3 and selected 3 sum to 4, so firstVisible
                    // becomes 1 and the sum is 3.
                    do {
                        slots = 0;
                        for (int i3 = firstVisible; i3 <= selected; i3++) {
                            slots += ((FrameCycler) items.elementAt(i3)).slotCount;
                        }

                        if (slots <= visibleRows) {
                            break;
                        }
                        firstVisible++;
                    } while (true);
                    if (downFrom != selected) {
                        SWRCApp.instance.handleEvent(1, screenId, selected, 0);
                    }
                    break;

                case 8: // '\b'
                    if (!SWRCApp.demoMode) {
                        if (SWRCApp.statusText.length() < SWRCApp.unlockCode.length()) {
                            SWRCApp.statusText = SWRCApp.statusText.concat("3");
                        }
                        // When statusText matches unlockCode exactly, demo mode turns on,
                        // savedDifficulty resets to 0 and screen 0, if shown, is rebuilt from the
                        // top.
                        if (SWRCApp.statusText.length() == SWRCApp.unlockCode.length() && SWRCApp.statusText.equals(SWRCApp.unlockCode)) {
                            SWRCApp.demoMode = true;
                            SWRCApp.instance.savedDifficulty = 0;
                            if (screenId == 0) {
                                firstVisible = 0;
                                selected = 0;
                                clearItems();
                                loadItems(0);
                            }
                        }
                    }
                    break;

                case 16: // '\020'
                case 8192:
                    FrameCycler menuitem;
                    // Left cycles only kind-2 items, backwards, reporting the new index with event
                    // 7.
                    if ((menuitem = (FrameCycler) items.elementAt(selected)).kind == 2) {
                        menuitem.previous();
                        SWRCApp.instance.handleEvent(7, screenId, selected, menuitem.currentIndex);
                    }
                    break;

                case 32: // ' '
                case 4096:
                case 524288:
                    FrameCycler chosen;
                    switch ((chosen = (FrameCycler) items.elementAt(selected)).kind) {
                        case 0: // '\0'
                            // A kind-0 item with target -1 behaves like back: event 3 must return
                            // non-negative before the menu pops. Any other target opens that
                            // record as a submenu with sound 1.
                            if (chosen.targetId == -1) {
                                if (SWRCApp.instance.handleEvent(3, screenId, selected, 0) >= 0) {
                                    popMenu();
                                }
                                break;
                            }
                            SWRCApp.instance.handleEvent(2, screenId, selected, chosen.targetId);
                            enterSubmenu(chosen.targetId);
                            j = 1;
                            break;

                        case 1: // '\001'
                            // A kind-1 item opens a text page: the panel shows the item text, the
                            // cursor box loads the target text, and scrollMax is its line count
                            // times the line pitch.
                            if (chosen.targetId >= 0) {
                                SWRCApp.instance.handleEvent(12, screenId, selected, chosen.targetId);
                                scrollOffset = 0;
                                scrolling = true;
                                listPanel.setTextFromResource(chosen.textId);
                                SWRCApp.instance.setTopBanner(LocalizedStrings.backLabels[SWRCApp.instance.themeIndex]);
                                SWRCApp.instance.setBottomBanner((String) null);
                                cursor.setTextFromResource(chosen.targetId);
                                scrollMax = cursor.lineCount * (TextBox.lineHeight + 1);
                                j = 1;
                            }
                            break;

                        case 2: // '\002'
                            chosen.next();
                            SWRCApp.instance.handleEvent(6, screenId, selected, chosen.currentIndex);
                            break;

                        case 3: // '\003'
                            SWRCApp.instance.handleEvent(8, screenId, selected, chosen.targetId);
                            j = 1;
                            break;
                    }
                    break;

                // Key 1024 clears statusText outside demo mode.
                case 1024:
                    if (!SWRCApp.demoMode) {
                        SWRCApp.statusText = new String();
                    }
                    break;

                case 128: // '\200'
                    if (!SWRCApp.demoMode && SWRCApp.statusText.length() < SWRCApp.unlockCode.length()) {
                        SWRCApp.statusText = SWRCApp.statusText.concat("7");
                    }
                    break;

                case 64: // '@'
                case 16384:
                    FrameCycler rightItem;
                    if ((rightItem = (FrameCycler) items.elementAt(selected)).kind == 2) {
                        rightItem.next();
                        SWRCApp.instance.handleEvent(6, screenId, selected, rightItem.currentIndex);
                    }
                    break;

                case 131072:
                // List back keys always return true, whether or not the application allowed the
                // pop through event 3.
                case 262144:
                    if (SWRCApp.instance.handleEvent(3, screenId, selected, 0) >= 0) {
                        popMenu();
                    }
                    return true;
            }
        }
        if (j != -1) {
            SWRCApp.instance.playSound(j, 50, false);
        }
        // Only key 131072 is reported as consumed on this path.
        if (i == 131072) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Places the title panel, items and selection marker in fixed-point units shifted by
     * fixedShift. i and j are the left and top of the item column, listW and listH its size; boxed
     * menus replace them with a centred box sized to fit. In text page mode it only offsets and
     * frames the cursor box and hides the list.
     */
    private void layoutItems() {
        int i = SWRCApp.sizeSmall;
        int j = SWRCApp.sizeLarge;
        int k = SWRCApp.instance.screenWidth << SWRCApp.fixedShift;
        int l = SWRCApp.instance.screenHeight << SWRCApp.fixedShift;
        int listW = k - (SWRCApp.sizeSmall + SWRCApp.sizeMedium);
        listPanel.measureText();
        // The panel is centred across the list width and vertically on sizeWide above the screen
        // bottom.
        listPanel.setPlacement((i + (listW >> 1)) - (listPanel.width >> 1), (l - SWRCApp.sizeWide) - (listPanel.height >> 1), 0);
        int listH = l - (SWRCApp.sizeLarge + SWRCApp.sizeXLarge);
        if (!scrolling) {
            int usedSlots = 0;
            int rowHeight = 0;
            rowHeight = (TextBox.lineHeight + 1) << SWRCApp.fixedShift;
            // The box height grows one row per item from firstVisible while under maxH, plus a
            // header row and margin. Its width is the widest of the panel and every item text,
            // including items above the window, plus the marker, capped at maxW.
            if (boxedLayout) {
                int maxW = (SWRCApp.instance.screenWidth - (margin << 1)) << SWRCApp.fixedShift;
                int maxH = (SWRCApp.instance.screenHeight - (margin << 1)) << SWRCApp.fixedShift;
                boxW = listPanel.width;
                boxH = rowHeight + (margin << SWRCApp.fixedShift);
                for (int i3 = 0; i3 < items.size(); i3++) {
                    FrameCycler item = (FrameCycler) items.elementAt(i3);
                    if (i3 >= firstVisible) {
                        int itemHeight = item.slotCount * rowHeight + gap;
                        if (boxH + itemHeight < maxH) {
                            boxH += itemHeight;
                        }
                    }
                    if (item.primarySprite != null) {
                        item.primarySprite.measureText();
                        if (item.primarySprite.width > boxW) {
                            boxW = item.primarySprite.width;
                        }
                    }
                }

                if (selectionMarker != null) {
                    boxW += selectionMarker.width + SWRCApp.oneUnit;
                }
                if (boxW > maxW) {
                    boxW = maxW;
                }
                listW = boxW;
                // The item area is the box height less the header row.
                listH = boxH - (rowHeight + (margin << SWRCApp.fixedShift));
                // The box is converted to pixels, centred on screen, and then widened by margin on
                // each side for paint's fill and border.
                boxW >>= SWRCApp.fixedShift;
                boxH >>= SWRCApp.fixedShift;
                boxX = (SWRCApp.instance.screenWidth - boxW) >> 1;
                boxY = (SWRCApp.instance.screenHeight - boxH) >> 1;
                i = boxX << SWRCApp.fixedShift;
                int boxTop = boxY << SWRCApp.fixedShift;
                boxX -= margin;
                boxY -= margin;
                boxW += margin << 1;
                boxH += margin << 1;
                listPanel.setPlacement(i, boxTop, 0);
                // Items start one header row plus margin below the box top where the panel sits.
                j = boxTop + (rowHeight + (margin << SWRCApp.fixedShift));
            }
            // Number of item slots that fit in the list height. Each slot costs one text line plus
            // spacing (rowHeight) plus gap.
            visibleRows = SWRCApp.divFixed(listH, rowHeight + gap) >> SWRCApp.fixedShift;
            // Holds the full count so the list stays enabled, until the real number placed is
            // stored below.
            visibleCount3 = itemCount;
            // The marker takes a column to the left of the item text.
            if (selectionMarker != null) {
                i += selectionMarker.width + SWRCApp.oneUnit;
                listW -= selectionMarker.width + SWRCApp.oneUnit;
            }
            int index = firstVisible;
            do {
                if (index >= items.size()) {
                    break;
                }
                FrameCycler menuitem = (FrameCycler) items.elementAt(index);
                // Stops at the first item whose slots would exceed visibleRows; items before
                // firstVisible are not touched.
                if ((usedSlots += menuitem.slotCount) > visibleRows) {
                    break;
                }
                if (menuitem.primarySprite != null) {
                    // Bit 2 is set on sprites laid out here and cleared on those hidden in page
                    // mode.
                    menuitem.primarySprite.flags |= 2;
                    menuitem.primarySprite.setPlacement(i, j, 0);
                    menuitem.primarySprite.setSize(listW, rowHeight * menuitem.slotCount);
                    menuitem.primarySprite.wrapText();
                }
                if (menuitem.secondarySprite != null) {
                    menuitem.secondarySprite.flags |= 2;
                    menuitem.secondarySprite.setPlacement(i, j, 0);
                    menuitem.secondarySprite.setSize(listW, rowHeight * menuitem.slotCount);
                    menuitem.secondarySprite.wrapText();
                }
                // The selected row gets the marker just to its left, or a pixel highlight one
                // pixel larger than its text on every side, or an empty highlight when it has no
                // text.
                if (selected == index) {
                    if (selectionMarker != null) {
                        selectionMarker.flags |= 2;
                        selectionMarker.setPlacement(i - selectionMarker.width, j, 1);
                    } else if (menuitem.primarySprite != null) {
                        highlightX = (menuitem.primarySprite.posX >> SWRCApp.fixedShift) - 1;
                        highlightY = (menuitem.primarySprite.posY >> SWRCApp.fixedShift) - 1;
                        highlightW = (menuitem.primarySprite.width >> SWRCApp.fixedShift) + 2;
                        highlightH = (menuitem.primarySprite.height >> SWRCApp.fixedShift) + 2;
                    } else {
                        highlightX = highlightY = highlightW = highlightH = 0;
                    }
                }
                j += menuitem.slotCount * rowHeight + gap;
                index++;
            } while (true);
            // Items actually placed in this layout pass.
            visibleCount3 = index - firstVisible;
            cursor.flags &= -3;
        } else {
            // Page mode: the text box moves up by scrollOffset. A boxed menu frames the cursor
            // box, adds room for the scroll arrows on both sides, and extends upward over the
            // banner.
            cursor.setOffset(0, -scrollOffset);
            cursor.flags |= 2;
            if (boxedLayout) {
                listPanel.flags &= -3;
                boxX = (cursor.posX >> SWRCApp.fixedShift) - margin;
                boxY = (cursor.posY >> SWRCApp.fixedShift) - margin;
                boxW = (cursor.width >> SWRCApp.fixedShift) + (margin << 1);
                boxH = (cursor.height >> SWRCApp.fixedShift) + (margin << 1);
                boxW += arrowSize << 1;
                if (bannerFrame != null) {
                    boxY -= (bannerFrame.height >> SWRCApp.fixedShift) + margin;
                    boxH += (bannerFrame.height >> SWRCApp.fixedShift) + margin;
                }
            }
            int index = firstVisible;
            do {
                if (index >= items.size()) {
                    break;
                }
                FrameCycler item = (FrameCycler) items.elementAt(index);
                if (item.primarySprite != null) {
                    item.primarySprite.flags &= -3;
                }
                if (item.secondarySprite != null) {
                    item.secondarySprite.flags &= -3;
                }
                index++;
            } while (true);
            if (selectionMarker != null) {
                selectionMarker.flags &= -3;
            }
        }
    }

    /**
     * Saves screenId, firstVisible and selected as one byte each in the top three bytes, e.g. 3, 1
     * and 2 pack to 0x03010200; values above 255 are cut to their low byte. The new record is then
     * loaded from the top.
     */
    public final void enterSubmenu(int i) {
        int j = (screenId & 0xff) << 24 | (firstVisible & 0xff) << 16 | (selected & 0xff) << 8;
        stateStack[stackTop++] = j;
        firstVisible = 0;
        selected = 0;
        clearItems();
        loadItems(i);
    }

    /**
     * Restores the last saved position and reloads the record whose index equals the saved
     * screenId; with nothing saved the whole screen is popped from the application.
     */
    public final void popMenu() {
        if (stackTop > 0) {
            int i = stateStack[--stackTop];
            screenId = i >> 24 & 0xff;
            firstVisible = i >> 16 & 0xff;
            selected = i >> 8 & 0xff;
            clearItems();
            loadItems(screenId);
        } else {
            SWRCApp.instance.popScreen();
        }
    }

    /**
     * Sets bit 1 on each item's sprites, drops them and empties each item's frames, then the list.
     */
    public final void clearItems() {
        int i = 0;
        do {
            if (i >= items.size()) {
                break;
            }
            FrameCycler menuitem;
            if ((menuitem = (FrameCycler) items.elementAt(i)).primarySprite != null) {
                menuitem.primarySprite.flags |= 1;
                menuitem.primarySprite = null;
            }
            if (menuitem.secondarySprite != null) {
                menuitem.secondarySprite.flags |= 1;
                menuitem.secondarySprite = null;
            }
            menuitem.frames.removeAllElements();
            i++;
        } while (true);
        items.removeAllElements();
    }

    /**
     * Must be called before load stage 80 to take effect there.
     */
    public final void setRestorePoint(int i, int j) {
        restoreScreen = i;
        restoreItem = j;
        restorePending = true;
    }

    /**
     * Loads record i and activates its item j as a select key would, then lays out. j indexes the
     * kept items. Most events send the current screenId and selected rather than i and j; the
     * kind-1 event 12 sends i and j.
     */
    public final void restoreAndActivate(int i, int j) {
        loadItems(i);
        FrameCycler menuitem;
        switch ((menuitem = (FrameCycler) items.elementAt(j)).kind) {
            case 0: // '\0'
                if (menuitem.targetId == -1) {
                    if (SWRCApp.instance.handleEvent(3, screenId, selected, 0) >= 0) {
                        popMenu();
                    }
                } else {
                    SWRCApp.instance.handleEvent(2, screenId, selected, menuitem.targetId);
                    enterSubmenu(menuitem.targetId);
                }
                break;

            case 1: // '\001'
                if (menuitem.targetId >= 0) {
                    SWRCApp.instance.handleEvent(12, i, j, menuitem.targetId);
                    scrollOffset = 0;
                    scrolling = true;
                    listPanel.setTextFromResource(menuitem.textId);
                    // Boxed and dialog menus show no top banner on the text page; the bottom
                    // banner shows the OK label.
                    if (boxedLayout || isDialog) {
                        SWRCApp.instance.setTopBanner((String) null);
                    } else {
                        SWRCApp.instance.setTopBanner(LocalizedStrings.backLabels[SWRCApp.instance.themeIndex]);
                    }
                    SWRCApp.instance.setBottomBanner(LocalizedStrings.okLabels[SWRCApp.instance.themeIndex]);
                    cursor.setTextFromResource(menuitem.targetId);
                    scrollMax = cursor.lineCount * (TextBox.lineHeight + 1);
                }
                break;

            case 2: // '\002'
                menuitem.next();
                SWRCApp.instance.handleEvent(6, screenId, selected, menuitem.currentIndex);
                break;

            case 3: // '\003'
                SWRCApp.instance.handleEvent(8, screenId, selected, menuitem.targetId);
                break;
        }
        layoutItems();
    }

    /**
     * Reuses the first deferred sprite carrying bit 0x100000 and removes it from deferredObjects;
     * if none has it, a new TextBox is made. The result is marked with that bit and added as a
     * child.
     */
    public final Sprite obtainFrame() {
        Sprite frame = null;
        int i;
        int j = deferredObjects.size;
        for (i = 0; i < j; i++) {
            if ((( frame = (Sprite) deferredObjects.elements[i]).flags & 0x100000) != 0) {
                break;
            }
        }

        if (i < deferredObjects.size) {
            deferredObjects.removeAt(i);
        } else {
            frame = new TextBox(false);
        }
        if (frame != null) {
            frame.flags |= 0x100000;
            addObject(frame);
        }
        return frame;
    }

    /**
     * Runs one loader stage and returns the next stage; 100 means ready and -1 a failure. Callers
     * repeat the call until it returns 100 or -1.
     */
    public final int load(int i) {
        switch (i) {
            case 0: // '\0'
                // Boxed menus draw their own box, so the background and marker are only loaded for
                // full-screen menus; a marker whose load(0) does not return 100 is dropped.
                if (!boxedLayout) {
                    background = SWRCApp.instance.getImage(imageId);
                    selectionMarker = new Sprite(Assets.SELECTION_MARKER_SPRITE, -1);
                    if (selectionMarker != null) {
                        if (selectionMarker.load(0) != 100) {
                            selectionMarker = null;
                        } else {
                            addObject(selectionMarker);
                        }
                    }
                }
                state = 20;
                break;

            case 20: // '\024'
                // Both buffers are sized from maxTableSize and reused when the table is reloaded
                // on event 3001.
                rawBuffer = new byte[SWRCApp.instance.maxTableSize];
                recordData = new short[SWRCApp.instance.maxTableSize >> 1];
                state = 30;
                break;

            case 30: // '\036'
                try {
                    InputStream inputstream;
                    // A missing resource fails the load; read errors are caught and loading goes
                    // on with whatever was decoded.
                    if ((inputstream = SWRCApp.openResource(resourceId)) == null) {
                        return -1;
                    }
                    int j;
                    if ((j = SWRCApp.readResource(inputstream, rawBuffer, rawBuffer.length)) != -1) {
                        // Each pair of bytes is little-endian, e.g. bytes 0x34 then 0x12 give
                        // 0x1234.
                        for (int k = 0; k < j; k += 2) {
                            recordData[k >> 1] = (short) ((rawBuffer[k + 1] << 8) & 0xff00);
                            recordData[k >> 1] |= (short) (rawBuffer[k] & 0xff);
                        }

                    }
                    inputstream.close();
                } catch (Exception exception) {
                    if (SWRCApp.debugLog) {
                        exception.printStackTrace();
                    }
                }
                state = 50;
                break;

            case 50: // '2'
                // The title panel is centred horizontally.
                listPanel = new TextBox(false);
                if (listPanel == null) {
                    return -1;
                }
                listPanel.hAlign = 1;
                addObject(listPanel);
                state = 60;
                break;

            case 60: // '<'
                // The text box for pages starts hidden; the default frame is drawn around the list
                // area.
                cursor = new TextBox(true);
                if (cursor == null) {
                    return -1;
                }
                addObject(cursor);
                cursor.flags &= -3;
                int k = SWRCApp.sizeSmall;
                int l = SWRCApp.sizeLarge;
                int screenW = SWRCApp.instance.screenWidth << SWRCApp.fixedShift;
                int screenH = SWRCApp.instance.screenHeight << SWRCApp.fixedShift;
                int areaW = screenW - (SWRCApp.sizeSmall + SWRCApp.sizeMedium);
                int areaH = screenH - (SWRCApp.sizeLarge + SWRCApp.sizeXLarge);
                boxX = (k >> SWRCApp.fixedShift) - margin;
                boxY = (l >> SWRCApp.fixedShift) - margin;
                boxW = (areaW >> SWRCApp.fixedShift) + (margin << 1);
                boxH = (areaH >> SWRCApp.fixedShift) + (margin << 1);
                // A banner, when it loads, sits centred at the top of the area and pushes the text
                // box down by its height plus margin.
                if (bannerId != -1) {
                    bannerFrame = new Sprite(bannerId, -1);
                    if (bannerFrame != null) {
                        if (bannerFrame.load(0) != 100) {
                            bannerFrame = null;
                        } else {
                            addObject(bannerFrame);
                            bannerFrame.setPlacement(k + (areaW >> 1), l + (bannerFrame.height >> 1), 0);
                            l = l + bannerFrame.height + (margin << SWRCApp.fixedShift);
                            areaH = areaH - (bannerFrame.height + (margin << SWRCApp.fixedShift));
                        }
                    }
                }
                // Room for a scroll arrow is kept on each side of the text.
                int textW = areaW - (arrowSize << 1 << SWRCApp.fixedShift);
                cursor.setPlacement(k, l, 0);
                cursor.setSize(textW, areaH);
                cursor.flags |= 0x40;
                // scrollStep is the area height in pixels rounded down to whole lines, e.g. 100
                // pixels with a pitch of 12 gives 8 lines and a step of 96.
                scrollStep = areaH >> SWRCApp.fixedShift;
                scrollStep /= TextBox.lineHeight + 1;
                scrollStep *= TextBox.lineHeight + 1;
                state = 80;
                break;

            case 80: // 'P'
                // Builds the first screen, activating a saved item when a restore point was set.
                if (restorePending) {
                    restoreAndActivate(restoreScreen, restoreItem);
                } else {
                    loadItems(restoreScreen);
                }
                if (title != null) {
                    cursor.setText(title);
                }
                state = 99;
                break;

            case 99: // 'c'
                state = 100;
                break;
        }
        return state;
    }

    /**
     * The parent handles events first. Event 4 is a key press: with loading done, and the game not
     * completed or the menu boxed, a direction key arms repeatTimer and sets its one flag bit
     * (0x80 up, 0x100 down, 0x200 left, 0x400 right) while clearing the others. Event 4 always
     * returns true, and every other event returns false.
     */
    public final boolean handleEvent(Sprite sprite, int i, Object params, int j) {
        if (super.handleEvent(sprite, i, params, j)) {
            return true;
        }
        if (i == 4) {
            if (state == 100 && (!SWRCApp.instance.gameCompleted || boxedLayout)) {
                switch (j) {
                    case 4: // '\004'
                    case 32768:
                        repeatTimer = repeatDelay;
                        flags |= 0x80;
                        flags &= 0xfffffeff;
                        flags &= 0xfffffbff;
                        flags &= 0xfffffdff;
                        break;

                    case 16: // '\020'
                    case 8192:
                        repeatTimer = repeatDelay;
                        flags |= 0x200;
                        flags &= 0xfffffbff;
                        flags &= 0xffffff7f;
                        flags &= 0xfffffeff;
                        break;

                    case 64: // '@'
                    case 16384:
                        repeatTimer = repeatDelay;
                        flags |= 0x400;
                        flags &= 0xfffffdff;
                        flags &= 0xffffff7f;
                        flags &= 0xfffffeff;
                        break;

                    case 256:
                    case 65536:
                        repeatTimer = repeatDelay;
                        flags |= 0x100;
                        flags &= 0xffffff7f;
                        flags &= 0xfffffbff;
                        flags &= 0xfffffdff;
                        break;
                }
                handleKey(j);
                if (!SWRCApp.instance.gameCompleted || boxedLayout) {
                    layoutItems();
                }
            }
            return true;
        }
        if (i == 5) {
            // Event 5 is a key release: it clears that direction's bit and stops the repeat.
            if (state == 100) {
                switch (j) {
                    case 4: // '\004'
                    case 32768:
                        flags &= 0xffffff7f;
                        repeatTimer = -1;
                        break;

                    case 16: // '\020'
                    case 8192:
                        flags &= 0xfffffdff;
                        repeatTimer = -1;
                        break;

                    case 64: // '@'
                    case 16384:
                        flags &= 0xfffffbff;
                        repeatTimer = -1;
                        break;

                    case 256:
                    case 65536:
                        flags &= 0xfffffeff;
                        repeatTimer = -1;
                        break;
                }
            }
        } else if (i == 0) {
            // Event 0 is shown as a menu becoming active; full-screen menus also refresh music,
            // prefetch sound 1 and clear gameCompleted.
            if (!boxedLayout) {
                SWRCApp.instance.updateMusic();
                SWRCApp.instance.prefetchSound(1);
                SWRCApp.instance.gameCompleted = false;
            }
            SWRCApp.instance.useAllKeys();
        } else if (i == 9) {
            SWRCApp.instance.setTopBannerId(topBannerId);
            SWRCApp.instance.setBottomBannerId(bottomBannerId);
        } else if (i == 3001) {
            if (resourceId != SWRCApp.instance.menuTableId) {
                resourceId = SWRCApp.instance.menuTableId;
                try {
                    InputStream inputstream;
                    if ((inputstream = SWRCApp.openResource(resourceId)) != null) {
                        int k;
                        if ((k = SWRCApp.readResource(inputstream, rawBuffer, rawBuffer.length)) != -1) {
                            for (int l = 0; l < k; l += 2) {
                                recordData[l >> 1] = (short) ((rawBuffer[l + 1] << 8) & 0xff00);
                                recordData[l >> 1] |= (short) (rawBuffer[l] & 0xff);
                            }

                        }
                        inputstream.close();
                    }
                } catch (Exception exception) {
                    if (SWRCApp.debugLog) {
                        exception.printStackTrace();
                    }
                }
                clearItems();
                loadItems(screenId);
            }
        } else if (SWRCApp.debugLog) {
            System.err.println((new StringBuffer()).append("Menu does not handle this event: ").append(i).toString());
        }
        return false;
    }

    /**
     * Boxed menus fill the box in boxColor and draw a white border inset by half the margin; below
     * the header line they keep the content top in j, height in l and width in i. Full-screen
     * menus draw the background clipped to the component, or clear the screen with tiles.
     */
    public final void paint(Graphics g) {
        SWRCApp.instance.introIndex = -1;
        int i;
        int j;
        int k;
        int l;
        int areaX;
        if (boxedLayout) {
            i = boxX;
            j = boxY;
            k = boxW;
            l = boxH;
            g.setColor(boxColor);
            g.fillRect(i, j, k, l);
            i += margin >> 1;
            j += margin >> 1;
            k -= margin + 1;
            l -= margin + 1;
            g.setColor(0xffffff);
            g.drawRect(i, j, k, l);
            areaX = i;
            j += TextBox.lineHeight + margin;
            i = k;
            l -= TextBox.lineHeight + margin;
        } else {
            areaX = SWRCApp.sizeSmall >> SWRCApp.fixedShift;
            j = (SWRCApp.sizeLarge >> SWRCApp.fixedShift) + 1;
            i = SWRCApp.instance.screenWidth - (((SWRCApp.sizeSmall + SWRCApp.sizeMedium))>> SWRCApp.fixedShift);
            l = SWRCApp.instance.screenHeight - (((SWRCApp.sizeLarge + SWRCApp.sizeXLarge) >> SWRCApp.fixedShift));
            if (background != null) {
                g.setClip(0, 0, width2 >> SWRCApp.fixedShift, height2 >> SWRCApp.fixedShift);
                g.drawImage(background, 0, 0, 20);
            } else {
                SWRCApp.instance.clearRect(g, 0, 0, SWRCApp.instance.screenWidth, SWRCApp.instance.screenHeight, tileCols, tileRows);
            }
        }
        int j1;
        int k1;
        // Arrows are triangles of arrowSize lines, each one pixel further left and two pixels
        // wider, e.g. arrowSize 3 draws widths 1, 3 and 5. The up arrow, with its apex on top, is
        // shown when the page is scrolled; the down arrow, apex at bottom, while more text lies
        // below.
        if (scrolling) {
            if (scrollOffset > 0) {
                g.setColor(0xffffff);
                j1 = arrowSize;
                k1 = (cursor.right >> SWRCApp.fixedShift) + j1;
                int i3 = (cursor.top >> SWRCApp.fixedShift);
                int k3 = 0;
                do {
                    if (j1 <= 0) {
                        break;
                    }
                    g.drawLine(k1, i3, k1 + k3, i3);
                    k1--;
                    i3++;
                    k3 += 2;
                    j1--;
                } while (true);
            }
            if (scrollOffset + scrollStep < scrollMax) {
                g.setColor(0xffffff);
                j1 = arrowSize;
                k1 = (cursor.right >> SWRCApp.fixedShift) + j1;
                int j3 = (cursor.bottom >> SWRCApp.fixedShift) - 1;
                int l3 = 0;
                do {
                    if (j1 <= 0) {
                        break;
                    }
                    g.drawLine(k1, j3, k1 + l3, j3);
                    k1--;
                    j3--;
                    l3 += 2;
                    j1--;
                } while (true);
            }
        } else {
            // List mode fills the highlight behind the selected row when there is no marker.
            if (selectionMarker == null) {
                g.setColor(0xe74242);
                g.fillRect(highlightX, highlightY, highlightW, highlightH);
            }
            // Arrows at the right edge of the item area: the up arrow ends just above the top when
            // items are hidden above, the down arrow starts just below the bottom when
            // firstVisible plus visibleRows is short of itemCount.
            if (firstVisible > 0) {
                g.setColor(0xffffff);
                j1 = arrowSize;
                k1 = areaX + i - j1;
                int k2 = j - j1;
                int i4 = 0;
                do {
                    if (j1 <= 0) {
                        break;
                    }
                    g.drawLine(k1, k2, k1 + i4, k2);
                    k1--;
                    k2++;
                    i4 += 2;
                    j1--;
                } while (true);
            }
            if (firstVisible + visibleRows < itemCount) {
                g.setColor(0xffffff);
                j1 = arrowSize;
                k1 = areaX + i - j1;
                int l2 = j + l + j1;
                int j4 = 0;
                do {
                    if (j1 <= 0) {
                        break;
                    }
                    g.drawLine(k1, l2, k1 + j4, l2);
                    k1--;
                    l2--;
                    j4 += 2;
                    j1--;
                } while (true);
            }
        }
        // Children such as the panel, items and marker are drawn after the box and highlight, so
        // they appear on top.
        super.paint(g);
    }

    /**
     * i is subtracted from repeatTimer; when it runs out the timer re-arms and the held direction
     * replays once, checked up, down, left, then right, followed by a new layout.
     */
    public final void update(int i) {
        if (repeatTimer > 0) {
            repeatTimer -= i;
            if (repeatTimer <= 0) {
                repeatTimer = repeatDelay;
                if ((flags & 0x80) != 0) {
                    handleKey(32768);
                    layoutItems();
                } else if ((flags & 0x100) != 0) {
                    handleKey(65536);
                    layoutItems();
                } else if ((flags & 0x200) != 0) {
                    handleKey(8192);
                    layoutItems();
                } else if ((flags & 0x400) != 0) {
                    handleKey(16384);
                    layoutItems();
                }
            }
        }
        super.update(i);
    }

}
