/*
 * Shows the high-score list. load builds a centred header, a name box and a score box for each
 * ranked entry, and a hidden box covering the list, then fetches the backdrop image. Geometry is
 * worked in fixed point, with pixel sizes shifted left by SWRCApp.fixedShift. handleEvent acts as
 * a small state machine on mode: mode 0 handles the event 4 values for leaving, showing a message
 * and clearing scores, while modes 2, 4, 6 and 7 return to mode 0 and show the rows again.
 * releaseRows and focusRows change the row flag bits that hasFocusedRow reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen2 extends Component
{
    private Image backdrop;
    private int mode;
    private int visibleRows;
    private TextBox headerSprite;
    private TextBox selectionBar;
    /**
     * Ten rows of two boxes each: index 0 holds the left-aligned name and index 1 the
     * right-aligned score. An entry is null where no row was built or after releaseRows.
     */
    private TextBox rowSprites[][];
    public int scrollOffset;

    public MenuScreen2()
    {
		rowSprites = new TextBox[10][2];
        resourceId = 9876;
    }

    public final void hideSelection()
    {
        if(selectionBar != null)
            selectionBar.flags &= -3;
    }

    public final void focusRows()
    {
        int screenWidth = SWRCApp.instance.screenWidth << SWRCApp.fixedShift;
        int screenHeight = SWRCApp.instance.screenHeight << SWRCApp.fixedShift;
        // x is the centre of the band between a left margin of sizeSmall and a right margin of
        // sizeMedium. Example: screenWidth 1000, sizeSmall 100 and sizeMedium 200 give 100 + 350 =
        // 450.
        int x = SWRCApp.sizeSmall + ((screenWidth - (SWRCApp.sizeSmall + SWRCApp.sizeMedium)) >> 1);
        if(headerSprite != null)
        {
            // The text is reset and measured again so the header follows a themeIndex change
            // before it is recentred.
            headerSprite.setText(LocalizedStrings.highScoreLabels[SWRCApp.instance.themeIndex]);
            headerSprite.measureText();
            headerSprite.setPlacement(x - (headerSprite.width >> 1), (screenHeight - SWRCApp.sizeWide) - (headerSprite.height >> 1), 0);
            headerSprite.flags |= 2;
        }
        for(int i = 0; i < 10; i++)
        {
            if(rowSprites[i][0] != null)
                rowSprites[i][0].flags |= 2;
            if(rowSprites[i][1] != null)
                rowSprites[i][1].flags |= 2;
        }

        SWRCApp.instance.setBottomBanner( LocalizedStrings.helpLabels[SWRCApp.instance.themeIndex]);
    }

    public final void releaseRows()
    {
        for(int i = 0; i < 10; i++)
        {
            if(rowSprites[i][0] != null)
            {
                rowSprites[i][0].flags &= -3;
                rowSprites[i][0].flags |= 1;
                // References are dropped after the flags change, so later focusRows and
                // hasFocusedRow calls skip these rows.
                rowSprites[i][0] = null;
            }
            if(rowSprites[i][1] != null)
            {
                rowSprites[i][1].flags &= -3;
                rowSprites[i][1].flags |= 1;
                rowSprites[i][1] = null;
            }
        }

    }

    public final boolean hasFocusedRow()
    {
        // Only the score box at index 1 is tested; any row whose score box has flag bit 2 set
        // makes this true.
        for(int i = 0; i < 10; i++)
            if(rowSprites[i][1] != null && (rowSprites[i][1].flags & 2) != 0)
                return true;

        return false;
    }

    public final boolean handleEvent(Sprite sprite, int eventId, Object param, int value)
    {
        switch(eventId)
        {
        // Events 0 and 9 are handled the same way in every mode and are not passed to the
        // superclass.
        case 0:
        case 9:
            SWRCApp.instance.setTopBanner(LocalizedStrings.backLabels[SWRCApp.instance.themeIndex]);
            if(mode == 0)
                SWRCApp.instance.setBottomBanner(LocalizedStrings.helpLabels[SWRCApp.instance.themeIndex]);
            else
                SWRCApp.instance.setBottomBanner(null);
            return true;
        }
        switch(mode)
        {
        case 0:
            switch(eventId)
            {
            // Every event 4 in mode 0 is consumed, even when value matches none of the cases
            // below.
            case 4:
                if(value == 524288)
                {
                    SWRCApp.instance.showMessageId(1);
                    return true;
                }
                if(value == 131072 || value == 262144)
                {
                    SWRCApp.instance.popScreen();
                    return true;
                }
                // Short-circuit order matters here: showMenuAt(11) runs only while a row is shown,
                // and scores are cleared only if it returns false. The rows are then released, so
                // a repeated value of 1 does nothing.
                if(value == 1 && hasFocusedRow() && !SWRCApp.instance.showMenuAt(11))
                {
                    SWRCApp.instance.clearScores();
                    releaseRows();
                }
                return true;

            // Releases the row boxes, then lets the superclass handle the event as well.
            case 3002:
                releaseRows();
                break;
            }
            break;

        case 2:
            if(eventId == 4 && (value == 131072 || value == 262144))
            {
                focusRows();
                mode = 0;
                return true;
            }
            break;

        case 4:
        case 6:
            if(eventId == 4 && (value == 131072 || value == 262144))
            {
                // Modes 4 and 6 also hide the selection box and, unlike mode 2, still pass the
                // event on to the superclass.
                hideSelection();
                focusRows();
                mode = 0;
            }
            break;

        case 7:
            if(eventId == 4 && (value == 131072 || value == 262144))
            {
                focusRows();
                mode = 0;
            }
            break;
        }
        return super.handleEvent(sprite, eventId, param, value);
    }

    public final int load(int progress)
    {
		int rowHeight = SWRCApp.tenUnits;
        int rowY = SWRCApp.sizeLarge;
        int screenWidth = SWRCApp.instance.screenWidth << SWRCApp.fixedShift;
        int screenHeight = SWRCApp.instance.screenHeight << SWRCApp.fixedShift;
        int contentWidth = screenWidth - (SWRCApp.sizeSmall + SWRCApp.sizeMedium);
        int centerX = SWRCApp.sizeSmall + (contentWidth >> 1);
        headerSprite = new TextBox(false);
        if(headerSprite != null)
        {
            headerSprite.setText(LocalizedStrings.highScoreLabels[SWRCApp.instance.themeIndex]);
            headerSprite.measureText();
            headerSprite.setPlacement(centerX - (headerSprite.width >> 1), screenHeight - SWRCApp.sizeWide - (headerSprite.height >> 1), 0);
		    addObject(headerSprite);
            // Rows switch from the tenUnits default to the text line height in fixed point.
            rowHeight = TextBox.lineHeight << SWRCApp.fixedShift;
        }
        int listHeight = screenHeight - (SWRCApp.sizeLarge + SWRCApp.sizeXLarge);
        // Example: a list height of 1000 with rows of 90 plus a margin of 10 fits 10 rows.
        visibleRows = listHeight / (rowHeight + SWRCApp.margin);
        int rowX = SWRCApp.sizeSmall;
        // Stops at the first score that is zero or less, so any positive entries after it are
        // never shown.
        for(int row = 0; row < 10 && SWRCApp.instance.scoreValues[row] > 0 && row < visibleRows; row++)
        {
            // name on the left, score on the right of the same row
            rowSprites[row][0] = new TextBox(false);
            if(rowSprites[row][0] != null)
            {
                rowSprites[row][0].setPlacement(rowX, rowY, 0);
                rowSprites[row][0].setSize(contentWidth, rowHeight);
                rowSprites[row][0].hAlign = 0;
                rowSprites[row][0].setText(SWRCApp.instance.scoreNames[row]);
		        addObject(rowSprites[row][0]);
            }
            rowSprites[row][1] = new TextBox(false);
            if(rowSprites[row][1] != null)
            {
                rowSprites[row][1].setPlacement(rowX, rowY, 0);
                rowSprites[row][1].setSize(contentWidth, rowHeight);
                rowSprites[row][1].hAlign = 2;
                rowSprites[row][1].setText(String.valueOf(SWRCApp.instance.scoreValues[row]));
		        addObject(rowSprites[row][1]);
            }
            rowY += rowHeight + SWRCApp.margin;
        }

        selectionBar = new TextBox(true);
        if(selectionBar != null)
        {
            selectionBar.setPlacement(SWRCApp.sizeSmall, SWRCApp.sizeLarge, 0);
            selectionBar.setSize(contentWidth, listHeight);
            selectionBar.hAlign = 1;
            selectionBar.vAlign = 1;
            // Starts hidden by clearing flag bit 2, the same bit that hideSelection clears.
            selectionBar.flags &= -3;
		    addObject(selectionBar);
        }
        mode = 0;
        backdrop = SWRCApp.instance.getImage(Assets.highScoresImage);
        return 100;
    }

    public final void update(int dt)
    {
        switch(mode)
        {
        case 3:
            // In modes 3 and 5, scrollOffset falls by the elapsed dt before the children update.
            scrollOffset -= dt;
            break;

        case 5:
            scrollOffset -= dt;
            break;
        }
        super.update(dt);
    }

    public final void paint(Graphics g)
    {
        if(backdrop != null)
        {
            // width2 and height2 are in fixed point, so they are shifted back to pixels for the
            // clip; anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.setClip(0, 0, width2 >> SWRCApp.fixedShift, height2 >> SWRCApp.fixedShift);
            g.drawImage(backdrop, 0, 0, 20);
        } else
        {
            SWRCApp.instance.clearRect(g, 0, 0, SWRCApp.instance.screenWidth, SWRCApp.instance.screenHeight, 4, 8);
        }
        // Child boxes are drawn after the background so they appear on top of it.
        super.paint(g);
    }
}
