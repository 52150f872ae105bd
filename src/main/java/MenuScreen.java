/*
 * Shows a column of slotCount sprites from LocalizedStrings.languageSprites with a text label
 * below them, and outlines the selected row. load must run first, because it builds the items,
 * positions them and takes the starting selection from the app's current theme. A key press (msg
 * 4) moves the selection with wraparound, goes back, or applies the selected theme. Holding up or
 * down arms timer and flag bit 0x80 or 0x100, and update() repeats the move every resetDelay
 * milliseconds. A key release (msg 5) clears the bit and sets timer back to -1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Selection menu showing a fixed number of sprite entries with a highlighted choice.
 */
public final class MenuScreen extends Component
{
	/**
	 * Row count for items and the wrap bound for selected; load divides the free height by it to
	 * space the rows.
	 */
	public static int slotCount=5; // sprite count

	private Image background;
	private TextBox panel;
	private Sprite[] items=new Sprite[slotCount];
	/**
	 * Index of the highlighted row, kept within 0..slotCount-1; fire passes it to setTheme.
	 */
	private int selected;

	/**
	 * Milliseconds left before a held up or down key repeats; -1 means no repeat is armed.
	 */
	public int timer=-1;
	public static int resetDelay=500;

	/**
	 * Constructs the menu.
	 */
	public MenuScreen() {}

	/**
	 * Clamps selected to slot bounds.
	 */
	private void clampSelection()
	{
		if(selected<0) {
			selected=0;
		} else if(selected>=slotCount) {
			selected=slotCount-1;
		}
	}

	/**
	 * Handles navigation, selection, and back.
	 */
	public final boolean handleEvent(Sprite sender,int msg,Object param,int key)
	{
		switch(msg) {
		case 4: // key press
			switch(key) {
			case 0x00000004:
			case 0x00008000:
				{
					// Up arms the repeat and clears the down bit, so update moves up. Down (below)
					// does not clear 0x80, and update checks 0x80 first.
					timer=resetDelay;
					flags|=0x80;
					flags&=~0x100;
				}
				break;

			case 0x00000100:
			case 0x00010000:
				{
					timer=resetDelay;
					flags|=0x100;
				}
				break;
			}

			// This runs after the switch, so one press both arms the repeat and moves the
			// selection once right away.
			if(key==0x00040000 || key==0x00020000) {
				SWRCApp.instance.popScreen();
			} else if(key==0x00001000 || key==0x00000020 || key==0x00080000) { // fire
				SWRCApp.instance.setTheme(selected);
				// On the first pass, bit 0x08000000 is set and screen 0 is shown. Later passes pop
				// this menu and send message 0x0bb9 to each remaining screen from the top down.
				if((SWRCApp.instance.optionFlags&0x08000000)==0) { // first time through this menu
					SWRCApp.instance.optionFlags|=0x08000000;
					SWRCApp.instance.flushPending();
					SWRCApp.instance.showScreen(0);
				} else {
					SWRCApp.instance.popScreen();
					Sprite pScreen;
					for(int index=0;(pScreen=SWRCApp.instance.screenFromTop(index))!=null;index++) {
						pScreen.handleEvent(null,0x0bb9,null,0x0000);
					}
				}
			} else if(key==0x00010000 || key==0x00000100) { // down
				// Wraps from the last row to the first, for example 4 to 5 to 0 with slotCount 5;
				// clampSelection then finds nothing to change.
				selected++;
				if(selected>=slotCount) {
					selected=0;
				}
				clampSelection();
			} else if(key==0x00008000 || key==0x00000004) { // up
				selected--;
				if(selected<0) {
					selected=slotCount-1;
				}
				clampSelection();
			}
			return(true);

		case 5:
			switch(key) {
			case 0x00000100:
			case 0x00010000:
				{
					flags&=~0x100;
					timer=-1;
				}
				break;

			case 0x00000004:
			case 0x00008000:
				{
					flags&=~0x80;
					timer=-1;
				}
				break;
			}
			break;
		}
		return(false);
	}

	/**
	 * Loads the menu label and sprites.
	 */
	public final int load(int progress)
	{
		int iDisplayW=SWRCApp.instance.screenWidth<<SWRCApp.fixedShift;
		int iDisplayH=SWRCApp.instance.screenHeight<<SWRCApp.fixedShift;
		setBounds(0,0,iDisplayW,iDisplayH);
		// Centres between a left margin of sizeSmall and a right margin of sizeMedium, all in
		// fixed point. For example, width 240, sizeSmall 10 and sizeMedium 30 give
		// 10+(200>>1)=110.
		int centerX=SWRCApp.sizeSmall+((iDisplayW-(SWRCApp.sizeSmall+SWRCApp.sizeMedium))>>1);
		// For example, height 320, sizeLarge 40 and sizeXLarge 80 give (320-120)/5=40, so rows
		// start at y 40, 80, … 200.
		int itemSpacingY=(iDisplayH-(SWRCApp.sizeLarge+SWRCApp.sizeXLarge))/slotCount;

		background=SWRCApp.instance.cachedImage;
		panel=new TextBox(false);
		if(panel!=null) {
			panel.setText(LocalizedStrings.chooseLanguageLabels[SWRCApp.instance.themeIndex]);
			panel.measureText();
			panel.setPlacement(centerX-(panel.width>>1),(iDisplayH-SWRCApp.sizeWide)-(panel.height>>1),0);
			addObject(panel);
		}

		int itemY=SWRCApp.sizeLarge;
		for(int index=0;index<slotCount;index++) {
			items[index]=new Sprite(LocalizedStrings.languageSprites[index],-1);
			if(items[index]!=null) {
				if(items[index].load(0)!=100) {
					items[index]=null;
				} else {
					items[index].setPlacement(centerX-(items[index].width>>1),itemY,0);
					// Clearing 0x10 stops Sprite.update from advancing frames, so each entry stays
					// on its first frame.
					items[index].flags&=~0x00000010;
					items[index].flags|=2;
					addObject(items[index]);
				}
			}
			itemY+=itemSpacingY;
		}
		// The theme may lie outside the slot range, so it is clamped before paint indexes items
		// with it.
		selected=SWRCApp.instance.getTheme();
		clampSelection();

		return(100);
	}
	/**
	 * Paints the menu background and the selected item.
	 */
	public final void paint(Graphics g)
	{
		if(background!=null) {
			g.setClip(0,0,width2>>SWRCApp.fixedShift,height2>>SWRCApp.fixedShift);
			g.drawImage(background,0,0,Graphics.TOP | Graphics.LEFT);
		} else {
			SWRCApp.instance.clearRect(g,0,0,SWRCApp.instance.screenWidth,SWRCApp.instance.screenHeight,4,8);
		}
		super.paint(g);
		if(items[selected]!=null) {
			int iX=items[selected].left;
			int iY=items[selected].top;
			int iW=items[selected].right-iX;
			int iH=items[selected].bottom-iY;
			iX>>=SWRCApp.fixedShift;
			iY>>=SWRCApp.fixedShift;
			iW>>=SWRCApp.fixedShift;
			iH>>=SWRCApp.fixedShift;
			g.setColor(0x0084D6DE);
			// Two nested rectangles make a 2-pixel border: one on the item's edge and one a pixel
			// outside it.
			g.drawRect(iX,iY,iW-1,iH-1);
			g.drawRect(iX-1,iY-1,iW+2-1,iH+2-1);
		}
	}

	/**
	 * Updates menu animation and key-hold repeat behavior.
	 */
	public final void update(int elapsed)
	{
		// With resetDelay 500 and 100 ms per frame, a held key moves the selection one row every
		// fifth update.
		if(timer>0) {
			timer-=elapsed;
			if(timer<=0) {
				timer=resetDelay;
				if((flags&0x80)!=0) {
					selected--;
					if(selected<0) {
						selected=slotCount-1;
					}
					clampSelection();
				} else if((flags&0x100)!=0) {
					selected++;
					if(selected>=slotCount) {
						selected=0;
					}
					clampSelection();
				}
			}
		}
		super.update(elapsed);
	}

}
