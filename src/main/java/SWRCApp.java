/*
 * Runs the game as a MIDlet: a background thread calls updateFrame about every 100 ms and then
 * repaints the canvas, which calls back into paint. Screens are Component objects kept on a stack.
 * pushScreen queues a screen, and updateFrame loads it a step per frame before adding it to the
 * stack. popScreen queues screens for removal, and updateFrame completes the removal on the next
 * frame. Key changes, menu callbacks (handleEvent) and options, progress and high scores stored in
 * three record stores all act on the state held by the single instance. Static helpers provide
 * fixed-point math with fixedShift fractional bits.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class SWRCApp extends MIDlet implements CommandListener, Runnable
{	
	public static boolean skipIntro = false;
	
	/**
	 * When set, getMaxLevels reports 6, the level-lock checks in handleEvent are skipped and
	 * command 711 starts at savedDifficulty.
	 */
	public static boolean demoMode = false;
	/**
	 * When set, updateFrame calls System.gc after it has removed the screens queued in pendingPop.
	 */
	public static boolean forceGc = false;
	
	/**
	 * Pixel rows kept at the bottom of the display: initialize subtracts them from screenHeight,
	 * and paint fills them with hudColor.
	 */
	public static int statusBarHeight = 14;
	/**
	 * Fractional bits of every fixed-point value here, so one unit is 1 << 12 = 4096.
	 */
	public static int fixedShift = 12;
	
	public static String statusText = "";
	public static String unlockCode = "317173";
	
	/**
	 * Fixed-point sizes, e.g. sizeSmall is 22 << 12 = 90112.
	 */
	public static int sizeSmall = 22 << fixedShift;
	public static int sizeMedium = 24 << fixedShift;
	public static int sizeLarge = 30 << fixedShift;
	public static int sizeXLarge = 48 << fixedShift;
	
	public static int sizeWide = 34 << fixedShift;
	
	public static final int oneUnit = 1 << fixedShift;
	public static final int margin = oneUnit << 1;
	public static final int threeUnits = 3 << fixedShift;
	
	public static final int fourUnits = 4 << fixedShift;
	public static final int fiveUnits = 5 << fixedShift;
	public static final int tenUnits = 10 << fixedShift;
	
	/**
	 * 12868 is π with 12 fractional bits (12868 / 4096 ≈ 3.1416), the same half period cosFixed
	 * uses. So this holds 180 / π ≈ 57.3 degrees per radian: (180 << 24) / 12868 = 234682.
	 */
	public static final int degreesPerRadian = (int)(((180L) << (fixedShift << 1)) / 12868L);
	
	/**
	 * Copied into optionFlags by the constructor; bits 1, 2 and 4 gate sound effects, music and
	 * vibration, so 7 turns all three on.
	 */
	public static int initialFlags = 7;
	/**
	 * Each stored name takes nameLength << 1 = 20 bytes in the record layouts below.
	 */
	public static int nameLength = 10;
	
	public static boolean debugLog = false;
	
	/**
	 * Prefix of every resource name that loadImage and openResource build.
	 */
	public static String resourcePath = "/";
	
	/**
	 * Tells initialize whether it is the first start or a resume.
	 */
	public boolean initialized = false;
	/**
	 * Set once a screen has begun loading, so updateFrame calls destroyApp only after the stack
	 * has held something and has then emptied.
	 */
	public boolean exiting = false;
	/**
	 * Live screens, bottom first; only the first stackDepth entries count, because popped screens
	 * stay here until updateFrame removes them.
	 */
	public ObjectList screenStack = new ObjectList();
	/**
	 * Screens waiting to be loaded, taken one at a time in queue order by updateFrame.
	 */
	public ObjectList pendingPush = new ObjectList();
	/**
	 * Screens to be removed on the next updateFrame; the stack and activeScreen feed into it.
	 */
	public ObjectList pendingPop = new ObjectList();
	
	/**
	 * Screen currently being loaded; while it is set, it gets the input, paint draws it with
	 * renderLayer, and the stack is neither updated nor drawn.
	 */
	public Component activeScreen;
	public Thread gameThread;
	public SoundManager device;
	private boolean vibrationSupported;
	
	/**
	 * Load progress of activeScreen; the value 100 marks it as loaded.
	 */
	public int activeProgress;
	/**
	 * Count of live screens; popScreen lowers it at once, while screenStack shrinks only when the
	 * pop is processed.
	 */
	public int stackDepth;
	public GameCanvas canvas = new GameCanvas(this);
	public int screenHeight;
	public int screenWidth;
	public int hudColor;
	public static SWRCApp instance;
	
	/**
	 * Masks that updateKeys checks, each pointing to either allKeyMasks or savedKeys.
	 */
	public int[] activeKeys;
	public int activeKeyCount;
	public int[] allKeyMasks;
	public int allKeyCount;
	public int[] savedKeys;
	public int savedKeyCount;
	/**
	 * Union of the masks whose press has been delivered to screens; a press sets all bits of its
	 * mask, a release clears them.
	 */
	public int keyState;
	/**
	 * Raw input state for this frame; updateFrame passes it to updateKeys and also checks it
	 * during the intro.
	 */
	public int frameFlags;
	/**
	 * Raw state seen by the last updateKeys call, used to skip frames where nothing changed.
	 */
	public int lastKeyState;
	
	/**
	 * Milliseconds left on the current intro image; a positive value keeps updateFrame and paint
	 * in the intro phase.
	 */
	public int introTimer;
	public int introIndex;
	public Image introImage;
	public int[] introIds;
	public int[] introDurations;
	
	/**
	 * One-entry image cache used by getImage.
	 */
	public int cachedImageId;
	public Image cachedImage;
	
	/**
	 * Set by the retry command (602) so that the next showBriefing restarts the level instead of
	 * showing the briefing.
	 */
	private boolean retryPending;
	/**
	 * Bits 1, 2 and 4 are sound, music and vibration; bit 134217728 skips the language menu after
	 * the intro; the top four bits hold the theme.
	 */
	public int optionFlags;
	
	private int wasIdle;
	
	/**
	 * Index 0 is the menu music, 1 the select sound and 2 the shot sound, as set by initSounds.
	 */
	private SoundPlayer[] sounds = new SoundPlayer[3];
	
	public int levelIndex;
	public int stageIndex;
	
	public int score;
	/**
	 * Snapshots taken by startLevel; menu 6 restores score and bonus from them before a restart or
	 * retry.
	 */
	public int scoreAtStart;
	public int bonusAtStart;
	
	public int bonus;
	public boolean inCampaign;
	/**
	 * When true, startLevel keeps the current score and bonus instead of resetting them.
	 */
	public boolean resumeFromSave;
	
	/**
	 * Blocks a second showScreen(5) until handleEvent menu 5 clears it.
	 */
	public boolean quitRequested;
	public boolean gameCompleted;
	/**
	 * Highest level unlocked; level select locks items at or above it.
	 */
	public int maxLevelReached;
	/**
	 * Campaign save point; -1 in savedLevel, savedBonus and savedScore means no campaign is in
	 * progress.
	 */
	public int savedLevel;
	public int savedBonus;
	public int savedScore;
	public boolean dirtyFlag;
	
	/**
	 * Copied into the new GameWorld's unitTypes by startLevel, up to GridMenu.maxSelected entries.
	 */
	public int[] savedStats = new int[3];
	
	public String profileName;
	public String secondName;
	/**
	 * Parallel high-score arrays sorted by score, highest first; a null name marks the end of the
	 * table.
	 */
	public String[] scoreTags = new String[10];
	public String[] scoreNames = new String[10];
	public int[] scoreValues = new int[10];
	
	public int themeIndex;
	public int menuTableId;
	/**
	 * Scratch for the largest table size found in initialize.
	 */
	public int maxTableSize;
	public int savedDifficulty;
	public Random random;
	public Sprite font;
	
	/**
	 * Characters cycled by each digit key, indexed by the digit: letters first, then the digit
	 * itself.
	 */
	public char[][] keypadChars = new char[10][];
	public String appVersion;
	
	private Command leftCommand = null;
	private Command rightCommand = null;
	
	private int frameDelta;
	/**
	 * Start time of the previous frame; run subtracts it from the current time to get frameDelta.
	 */
	private long lastFrameTime = System.currentTimeMillis();
	
	/**
	 * Sprites registered with addActor so that mergeActor can copy data from a matching one.
	 */
	private ObjectList actorList = new ObjectList();
	
	/**
	 * Labels drawn over the stacked screens by paint; both sit on the bottom edge in opposite
	 * corners.
	 */
	private TextBox topBanner;
	private TextBox bottomBanner;
	
	static 
	{
		buildCrcTable();
	}
	
	/**
	 * Switches input to the 20 single-bit masks, so each input bit is reported on its own.
	 */
	public final void useAllKeys()
	{
		activeKeys = allKeyMasks;
		activeKeyCount = allKeyCount;
	}
	
	/**
	 * Switches input to the 13 combined masks from initialize, where any bit in a mask counts as
	 * that key.
	 */
	public final void useSavedKeys()
	{
		activeKeys = savedKeys;
		activeKeyCount = savedKeyCount;
	}
	
	/**
	 * Clears both key states so that bits delivered under the old masks are not compared against
	 * the new ones.
	 */
	public final void setKeyMasks(int[] masks, int count)
	{
		savedKeys = masks;
		savedKeyCount = count;
		keyState = 0;
		lastKeyState = 0;
	}
	
	/**
	 * Sets the shared instance before anything else, so code reached later through
	 * SWRCApp.instance finds this object.
	 */
	public SWRCApp()
	{
		if (debugLog)
		{
			System.err.println("Free Mem at VERY START: " + Runtime.getRuntime().freeMemory());
		}
		
		instance = this;
		
		// A timer of 1 with index -1 makes the first updateFrame expire it at once and load intro
		// image 0 for 4000 ms.
		introTimer = 1;
		introIndex = -1;
		introImage = null;
		
		introIds = new int[] { Assets.INTRO_IMAGE_FIRST, Assets.INTRO_IMAGE_SECOND };
		introDurations = new int[] { 4000, 4000 };
		
		cachedImageId = -1;
		cachedImage = null;
		
		optionFlags = initialFlags;
		
		if (demoMode)
		{
			savedDifficulty = 0;
		}
		
		keypadChars[0] = new char[] { '0' };
		keypadChars[1] = new char[] { '1' };
		keypadChars[2] = new char[] { 'a', 'b', 'c', '2' };
		keypadChars[3] = new char[] { 'd', 'e', 'f', '3' };
		keypadChars[4] = new char[] { 'g', 'h', 'i', '4' };
		keypadChars[5] = new char[] { 'j', 'k', 'l', '5' };
		keypadChars[6] = new char[] { 'm', 'n', 'o', '6' };
		keypadChars[7] = new char[] { 'p', 'q', 'r', 's', '7' };
		keypadChars[8] = new char[] { 't', 'u', 'v', '8' };
		keypadChars[9] = new char[] { 'w', 'x', 'y', 'z', '9' };
	}
	
	/**
	 * Compares, for each active mask, the delivered bits with the new state's bits and sends press
	 * (4) or release (5). For example, with mask 32772 = 4 | 32768, pressing bit 4 sends a press
	 * and sets both bits. Adding 32768 then sends nothing. Releasing 4 while 32768 is still held
	 * sends a release, and on the next change check the mask is pressed again.
	 */
	public final void updateKeys(int newState)
	{
		int changed = lastKeyState ^ newState;
		int depth = SWRCApp.instance.stackDepth;
		
		// With no screen to receive input, lastKeyState is left unchanged, so keys held now are
		// reported once a screen exists.
		if (depth <= 0 && activeScreen == null)
		{
			return;
		}
		
		if (changed == 0)
		{
			return;
		}
		
		for (int key = 0; key < activeKeyCount; key++)
		{
			int held = keyState & activeKeys[key];
			
			if (held != (newState & activeKeys[key]))
			{
				if (activeScreen == null)
				{
					int index = depth - 1;
					Sprite screen;
					
					// pass the key down the stack while screens let input through
					do
					{
						screen = (Component) screenStack.elements[index--];
						
						if (held == 0)
						{
							keyState |= activeKeys[key];
							
							screen.handleEvent(activeScreen, 4, null, activeKeys[key]);
						}
						else
						{
							keyState &= ~activeKeys[key];
							
							screen.handleEvent(screen, 5, null, activeKeys[key]);
						}
					}
					while ((screen.flags & 64) != 0 && index >= 0);
					
					continue;
				}
				
				if (held == 0)
				{
					keyState |= activeKeys[key];
					
					activeScreen.handleEvent(activeScreen, 4, null, activeKeys[key]);
				}
				else
				{
					keyState &= ~activeKeys[key];
					
					activeScreen.handleEvent(activeScreen, 5, null, activeKeys[key]);
				}
			}
		}
		
		lastKeyState = newState;
	}
	
	
	/**
	 * Themes out of range fall back to 0. The index is written into the top four bits of
	 * optionFlags so that saveOptions keeps it, e.g. theme 2 gives 0x20000000 there.
	 */
	public final void setTheme(int theme)
	{
		if (theme >= LocalizedStrings.menuTableIds.length)
		{
			theme = 0;
		}
		
		themeIndex = theme;
		
		menuTableId = LocalizedStrings.menuTableIds[theme];
		TextBox.loadResource(LocalizedStrings.stringTableIds[theme]);
		
		optionFlags &= 0xfffffff;
		optionFlags |= (theme << 28) & 0xf0000000;
	}
	
	/**
	 * Reads back the index that setTheme stored, e.g. 0x20000000 gives 2.
	 */
	public final int getTheme()
	{
		return (optionFlags & 0xf0000000) >> 28;
	}
	
	/**
	 * Inserts the current score and profile name into the sorted table and drops the tenth entry.
	 */
	public final void insertScore()
	{
		int position;
		
		// Stops at the first entry below the score, so equal scores stay ahead of the new one. For
		// example, [500, 300, 300, 0, ...] with 300 gives position 3, and a score no higher than
		// all ten gives 10 and no change.
		for (position = 0; position < 10 && score <= scoreValues[position]; position++)
		{
		}
		
		if (position < 10)
		{
			if (scoreTags[9] != null)
			{
				scoreTags[9] = null;
			}
			if (scoreNames[9] != null)
			{
				scoreNames[9] = null;
			}
			
			for (int i = 8; i >= position; i--)
			{
				scoreTags[i + 1] = scoreTags[i];
				scoreNames[i + 1] = scoreNames[i];
				scoreValues[i + 1] = scoreValues[i];
			}
			
			scoreTags[position] = null;
			scoreNames[position] = new String(profileName);
			scoreValues[position] = score;
		}
	}
	
	public final void clearScores()
	{
		for (int i = 0; i < 10; i++)
		{
			if (scoreTags[i] != null)
			{
				scoreTags[i] = null;
			}
			
			if (scoreNames[i] != null)
			{
				scoreNames[i] = null;
			}
			
			scoreValues[i] = 0;
		}
	}
	
	/**
	 * Opens the language menu as a new screen and returns it so that callers can work with it.
	 */
	public final Component showLanguageMenu()
	{
		MenuScreen screen = new MenuScreen();
		
		pushScreen(screen);
		
		return screen;
	}
	
	/**
	 * Opens the option menu with restore screen index; index 5 is refused while quitRequested is
	 * set, and indexes 0 and 6 get the background image.
	 */
	public final boolean showScreen(int index)
	{
		if (index == 5 && quitRequested)
		{
			return false;
		}
		
		OptionMenu menu = new OptionMenu();
		
		menu.resourceId = menuTableId;
		
		if (index == 0 || index == 6)
		{
			menu.imageId = Assets.MENU_BACKGROUND;
		}
		else
		{
			menu.imageId = -1;
		}
		
		menu.restoreScreen = index;
		
		pushScreen(menu);
		
		if (index == 5)
		{
			quitRequested = true;
		}
		
		return true;
	}
	
	/**
	 * Opens the root menu at restore point (7, 0), whose commands handleEvent case 7 handles.
	 */
	public final void showCampaignIntro()
	{
		OptionMenu menu = new OptionMenu();
		
		menu.isRootMenu = true;
		
		menu.resourceId = menuTableId;
		menu.imageId = Assets.MENU_BACKGROUND;
		
		menu.setRestorePoint(7, 0);
		
		pushScreen(menu);
	}
	
	/**
	 * Clears every screen first so that the briefing or the restarted level is the only one left.
	 */
	public final void showBriefing(int level)
	{
		flushPending();
		
		if (retryPending)
		{
			retryPending = false;
			
			resumeFromSave = true;
			
			startLevel(levelIndex, stageIndex);
			
			return;
		}
		
		OptionMenu menu = new OptionMenu();
		
		menu.isSubMenu = true;
		
		menu.resourceId = menuTableId;
		menu.imageId = Assets.MENU_BACKGROUND;
		
		// Level n opens restore point 2(n + 1) - 1 here and 2(n + 1) in showLevelReport, so level
		// 0 gives 1 and 2, and level 2 gives 5 and 6.
		menu.setRestorePoint(7, ((level + 1) << 1) - 1);
		
		pushScreen(menu);
	}
	
	/**
	 * Clears all screens and opens the report dialog at restore point (7, 2(level + 1)).
	 */
	public final void showLevelReport(int level)
	{
		flushPending();
		
		OptionMenu menu = new OptionMenu();
		
		menu.isDialog = true;

		menu.resourceId = menuTableId;
		menu.imageId = Assets.MENU_BACKGROUND;

		menu.setRestorePoint(7, ((level + 1) << 1));
		
		pushScreen(menu);
	}

	/**
	 * Opens a boxed menu with restore screen index and item 1 preselected.
	 */
	public final boolean showMenuAt(int index)
	{
		OptionMenu menu = new OptionMenu();
		
		menu.boxedLayout = true;
		menu.boxColor = 0x404040;
		
		menu.resourceId = menuTableId;
		
		menu.restoreScreen = index;
		menu.selected = 1;
		
		pushScreen(menu);
		
		return true;
	}
	
	/**
	 * Shows a boxed message for messageId as menu 9, which handleEvent pops when it closes (event
	 * 3).
	 */
	public final void showMessageId(int messageId)
	{
		OptionMenu menu = new OptionMenu();
		
		menu.boxedLayout = true;
		menu.boxColor = 0x404040;
		
		menu.resourceId = menuTableId;
		
		menu.setRestorePoint(9, messageId);
		
		pushScreen(menu);
	}
	
	/**
	 * Same boxed menu 9 as showMessageId, with the given text as its title.
	 */
	public final void showText(String text)
	{
		OptionMenu menu = new OptionMenu();
		
		menu.boxedLayout = true;
		menu.boxColor = 0x404040;
		
		menu.resourceId = menuTableId;
		
		menu.setRestorePoint(9, 0);
		
		menu.title = text;
		
		pushScreen(menu);
	}
	
	/**
	 * Shows the objective box as menu 10; when it closes, handleEvent pops it and switches to the
	 * saved key masks.
	 */
	public final void showObjective(int index)
	{
		OptionMenu menu = new OptionMenu();
		
		menu.boxedLayout = true;
		menu.boxColor = 0xa1224;
		
		menu.bannerId = Assets.OBJECTIVE_BANNER;
		
		menu.resourceId = menuTableId;
		
		menu.setRestorePoint(10, index);
		
		pushScreen(menu);
	}
	
	/**
	 * Clears all screens and queues a GameWorld for level and stage. The score comes from the
	 * current values on a resume, from the campaign save in a campaign, and is 0 otherwise, and is
	 * then snapshotted for retries.
	 */
	public final Component startLevel(int level, int stage)
	{
		flushPending();
		
		GameWorld world = new GameWorld();
		
		world.levelIndex = level;
		world.difficulty = stage;
		
		levelIndex = level;
		stageIndex = stage;
		
		if (!resumeFromSave)
		{
			if (inCampaign)
			{
				score = savedScore;
				bonus = savedBonus;
			}
			else
			{
				bonus = 0;
				score = 0;
			}
		}
		
		scoreAtStart = score;
		bonusAtStart = bonus;
		
		for (int i = 0; i < GridMenu.maxSelected; i++)
		{
			world.unitTypes[i] = savedStats[i];
		}
		
		pushScreen(world);
		
		return world;
	}
	
	/**
	 * In a campaign, moves to the next level and raises maxLevelReached when needed. Below level 5
	 * it saves the campaign point and opens GridMenu. At level 5 it records the score and clears
	 * the save to -1. Both that case and any game outside a campaign end on the main menu.
	 */
	public final void advanceLevel()
	{
		flushPending();
		
		if (inCampaign)
		{
			levelIndex++;
			
			if (levelIndex > maxLevelReached)
			{
				maxLevelReached = levelIndex;
			}
			
			if (levelIndex < 5)
			{
				savedLevel = levelIndex;
				savedBonus = bonus;
				savedScore = score;
				
				pushScreen(new GridMenu());
				
				return;
			}
			
			insertScore();
			
			savedLevel = -1;
			savedBonus = -1;
			savedScore = -1;
		}
		
		showScreen(0);
	}
	
	/**
	 * Number of levels offered: 6 in demo mode, otherwise one past the save or the highest level
	 * reached, at least 2. For example, savedLevel 3 gives 5, and savedLevel -1 gives 2.
	 */
	public final int getMaxLevels()
	{
		if (demoMode)
		{
			return 6;
		}

		if (inCampaign)
		{
			return Math.max(savedLevel + 2, 2);
		}
		
		return Math.max(maxLevelReached + 1, 2);
	}

	/**
	 * Applies the Default-Sound property first, then lets a stored record replace all of
	 * optionFlags. The 44-byte record holds the flags as 4 big-endian bytes, then two 20-byte
	 * names cut at their first zero byte; a zero first byte leaves that name unchanged. A missing
	 * store makes openRecordStore throw, so false is returned with the defaults kept.
	 */
	public final boolean loadOptions()
	{
		String soundProperty = this.getAppProperty("Default-Sound");
		
		if (soundProperty != null)
		{
			if (soundProperty.toUpperCase().equals("OFF"))
			{
				optionFlags &= ~7;
			}
			else
			{
				optionFlags |= 7;
			}
		}

		// Default name, kept when no record holds one.
		profileName = new String("player1");
		
		try
		{
			int recordSize = 0;
			int count = 0;
			
			RecordStore recordStore = null;
			
			byte[] recordData = null;

			recordSize += 4;
			recordSize += nameLength << 1;
			recordSize += nameLength << 1;

			recordStore = RecordStore.openRecordStore("options.sav", false);

			if (recordStore != null)
			{
				count = recordStore.getNumRecords();
				
				if (count == 1)
				{
					recordData = new byte[recordSize];
					
					if (recordStore.getRecord(1, recordData, 0) != -1)
					{
						optionFlags = (recordData[0] << 24) & 0xff000000;
						optionFlags |= (recordData[1] << 16) & 0xff0000;
						optionFlags |= (recordData[2] << 8) & 0xff00;
						optionFlags |= (recordData[3] << 0) & 0xff;
						
						if (((char) recordData[4]) != 0)
						{
							profileName = new String(recordData, 4, nameLength << 1);
							profileName = profileName.substring(0, profileName.indexOf(0));
						}
						
						int secondOffset = 4 + (nameLength << 1);
						
						if (((char) recordData[secondOffset]) != 0)
						{
							secondName = new String(recordData, secondOffset, nameLength << 1);
							secondName = secondName.substring(0, secondName.indexOf(0));
						}
					}
				}
				
				recordStore.closeRecordStore();
			}
			
			return true;
		}
		catch (Exception e)
		{
			if (debugLog)
			{
				System.err.println("loadOptions(): catch exception");
				e.printStackTrace();
			}
			
			return false;
		}
	}

	/**
	 * Writes the layout that loadOptions reads; names are cut to 20 bytes, and the rest of the
	 * fresh zeroed buffer serves as their terminator. Record 1 is replaced, or added if the store
	 * is empty.
	 */
	public final boolean saveOptions()
	{
		int recordSize = 0;
		
		byte[] recordData = null;
		RecordStore recordStore = null;

		try
		{
			recordSize += 4;
			recordSize += nameLength << 1;
			recordSize += nameLength << 1;
			
			recordData = new byte[recordSize];

			recordStore = RecordStore.openRecordStore("options.sav", true);
			
			recordData[0] = (byte) ((optionFlags >> 24) & 0xff);
			recordData[1] = (byte) ((optionFlags >> 16) & 0xff);
			recordData[2] = (byte) ((optionFlags >> 8) & 0xff);
			recordData[3] = (byte) ((optionFlags >> 0) & 0xff);
			
			if (profileName != null && profileName.length() > 0)
			{
				System.arraycopy(profileName.getBytes(), 0, recordData, 4, Math.min(profileName.getBytes().length, nameLength << 1));
			}
			
			int recordPtr = 4 + (nameLength << 1);
			
			if (secondName != null && secondName.length() > 0)
			{
				System.arraycopy(secondName.getBytes(), 0, recordData, recordPtr, Math.min(secondName.getBytes().length, nameLength << 1));
			}

			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(recordData, 0, recordData.length);
			}
			else
			{
				recordStore.setRecord(1, recordData, 0, recordData.length);
			}

			recordStore.closeRecordStore();
			
			return true;
		}
		catch (Exception e)
		{
			if (debugLog)
			{
				System.err.println("saveOptions(): catch exception");
				e.printStackTrace();
			}
			
			return false;
		}
	}
	
	/**
	 * The -1 defaults are set before the read, so a missing or empty store means no saved
	 * campaign. The record is 7 bytes: maxLevelReached, savedLevel and savedBonus as signed bytes,
	 * so a stored 0xFF reads back as -1, followed by the score in readInt32 order.
	 */
	public final boolean loadProgress()
	{
		savedLevel = -1;
		savedBonus = -1;
		savedScore = -1;
		
		try
		{
			int recordSize = 0;
			int count = 0;
			
			byte[] recordData = null;
			RecordStore recordStore = null;
			
			recordSize += 7;
			
			recordStore = RecordStore.openRecordStore("progress.sav", false);
			
			if (recordStore != null)
			{
				count = recordStore.getNumRecords();
				
				if (count == 1)
				{
					recordData = new byte[recordSize];
					
					if (recordStore.getRecord(1, recordData, 0) != -1)
					{
						maxLevelReached = recordData[0];
						savedLevel = recordData[1];
						savedBonus = recordData[2];
						savedScore = readInt32(recordData, 3);
					}
				}
				
				recordStore.closeRecordStore();
			}

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Stores the first three values as one byte each, so they only survive in the range -128 to
	 * 127.
	 */
	public final boolean saveProgress()
	{
		int recordSize;
		byte[] recordData;
		RecordStore recordStore;
		
		try
		{
			recordSize = 0;
			recordSize += 7;
			
			recordData = new byte[recordSize];
			
			recordStore = RecordStore.openRecordStore("progress.sav", true);
			
			recordData[0] = (byte) maxLevelReached;
			recordData[1] = (byte) savedLevel;
			recordData[2] = (byte) savedBonus;
			
			writeInt32(savedScore, recordData, 3);
			
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(recordData, 0, recordData.length);
			}
			else
			{
				recordStore.setRecord(1, recordData, 0, recordData.length);
			}

			recordStore.closeRecordStore();
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Writes low byte first, e.g. 0x01020304 becomes 04 03 02 01; this differs from the big-endian
	 * order used for flags and score entries.
	 */
	public static final void writeInt32(int value, byte[] buffer, int offset)
	{
		for (int i = 0; i < 4; i++)
		{
			buffer[offset] = (byte) (value & 0xff);
			
			value >>= 8;
			offset++;
		}
	}
	
	/**
	 * Walks from offset + 3 down to offset, shifting each byte in, so bytes 04 03 02 01 give
	 * 0x01020304 again.
	 */
	public static final int readInt32(byte[] buffer, int offset)
	{
		int value = 0;
		
		offset += 4;
		
		for (int i = 0; i < 4; i++)
		{
			offset--;
			
			value <<= 8;
			
			value |= buffer[offset] & 0xff;
		}

		return value;
	}

	/**
	 * Reads up to 10 entries of 44 bytes each (20-byte name, 20-byte tag, big-endian score) from
	 * one 440-byte record. Reading stops at the first entry whose name starts with a zero byte,
	 * and later slots keep their current values.
	 */
	public final boolean loadScores()
	{
		try
		{
			int entrySize = 0;
			
			byte[] recordData = null;
			RecordStore recordStore = null;
			
			entrySize += nameLength << 1;
			entrySize += nameLength << 1;
			entrySize += 4;
			
			recordStore = RecordStore.openRecordStore("scores.sav", false);
			
			if (recordStore != null)
			{
				recordData = new byte[entrySize * 10];

				int offset = 0;
				
				if (recordStore.getNumRecords() > 0)
				{
					recordStore.getRecord(1, recordData, 0);
					
					for (int i = 0; i < 10; i++)
					{
						if ((char) recordData[offset] == 0)
						{
							break;
						}
						
						scoreNames[i] = new String(recordData, offset, nameLength << 1);
						scoreNames[i] = scoreNames[i].substring(0, scoreNames[i].indexOf(0));
						
						offset += nameLength << 1;
						
						if ((char) recordData[offset] != 0)
						{
							scoreTags[i] = new String(recordData, offset, nameLength << 1);
							scoreTags[i] = scoreTags[i].substring(0, scoreTags[i].indexOf(0));
						}
						
						offset += nameLength << 1;
						
						scoreValues[i] = (recordData[offset++] << 24) & 0xff000000;
						scoreValues[i] |= (recordData[offset++] << 16) & 0xff0000;
						scoreValues[i] |= (recordData[offset++] << 8) & 0xff00;
						scoreValues[i] |= (recordData[offset++] << 0) & 0xff;
					}
				}

				recordStore.closeRecordStore();
			}
			
			return true;
		}
		catch (Exception e)
		{
			if (debugLog)
			{
				System.err.println("loadScores(): catch exception");
				e.printStackTrace();
			}
			
			return false;
		}
	}

	/**
	 * Writes entries until the first null or empty name; the zeroed remainder of the 440-byte
	 * buffer makes loadScores stop at that point.
	 */
	public final boolean saveScores()
	{
		int entrySize;
		byte[] recordData;
		RecordStore recordStore;
		
		try
		{
			recordStore = RecordStore.openRecordStore("scores.sav", true);
			
			if (recordStore != null)
			{
				entrySize = 0;
				entrySize += nameLength << 1;
				entrySize += nameLength << 1;
				entrySize += 4;
				
				int totalSize = entrySize * 10;
				
				recordData = new byte[totalSize];
				
				int offset = 0;
				
				for (int i = 0; i < 10; i++)
				{
					if (scoreNames[i] == null)
					{
						break;
					}
					
					if (scoreNames[i].length() <= 0)
					{
						break;
					}

					System.arraycopy(scoreNames[i].getBytes(), 0, recordData, offset, Math.min(scoreNames[i].getBytes().length, nameLength << 1));
					
					offset += nameLength << 1;
					
					if (scoreTags[i] != null && scoreTags[i].length() > 0)
					{
						System.arraycopy(scoreTags[i].getBytes(), 0, recordData, offset, Math.min(scoreTags[i].getBytes().length, nameLength << 1));
					}
					
					offset += nameLength << 1;
					
					recordData[offset++] = (byte) ((scoreValues[i] >> 24) & 0xff);
					recordData[offset++] = (byte) ((scoreValues[i] >> 16) & 0xff);
					recordData[offset++] = (byte) ((scoreValues[i] >> 8) & 0xff);
					recordData[offset++] = (byte) ((scoreValues[i] >> 0) & 0xff);
				}

				if (recordStore.getNumRecords() > 0)
				{
					recordStore.setRecord(1, recordData, 0, totalSize);
				}
				else
				{
					recordStore.addRecord(recordData, 0, totalSize);
				}

				recordStore.closeRecordStore();
			}
			
			return true;
		}
		catch (Exception e)
		{
			if (debugLog)
			{
				System.err.println("saveScores(): catch exception");
				e.printStackTrace();
			}
			
			return false;
		}
	}
	
	/**
	 * Fills the rectangle with black.
	 */
	public final void clearRect(Graphics g, int x, int y, int w, int h, int dw, int dh)
	{
		g.setColor(0);
		g.fillRect(x, y, w, h);
	}
	
	/**
	 * Keeps only one image: asking for another id drops the cached one and loads the new one, and
	 * -1 leaves the cache empty.
	 */
	public final Image getImage(int imageId)
	{
		if (cachedImageId != imageId)
		{
			cachedImage = null;
			
			if (imageId != -1)
			{
				cachedImage = loadImage(imageId);
			}
			
			cachedImageId = imageId;
		}
		
		return cachedImage;
	}
	
	/**
	 * Vibrates for 750 ms when a device exists and option bit 4 is set.
	 */
	public final void vibrate()
	{
		if (device != null)
		{
			if ((optionFlags & 4) != 0)
			{
				device.vibrate(750);
			}
		}
	}
	
	/**
	 * Returns true only when the effect was handed to the device, which requires option bit 1 and
	 * the device not being in ambient mode.
	 */
	public final boolean playSound(int soundIndex, int keyCode, boolean doPlay)
	{
		if (device != null)
		{
			if ((optionFlags & 1) != 0)
			{
				if (!device.ambient)
				{
					device.playSound(sounds[soundIndex]);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Plays sounds[0] as ambient music only while option bit 2 is set and the canvas is shown; in
	 * every other case any ambient sound is stopped.
	 */
	public final void updateMusic()
	{
		if (device != null)
		{
			if ((optionFlags & 2) != 0)
			{
				if (canvas.isShown())
				{
					device.stopSound();
					
					device.playAmbient(sounds[0]);
					
					return;
				}
			}
			
			device.stopAmbient();
		}
	}
	
	public final void stopMusic()
	{
		if (device != null)
		{
			device.stopAmbient();
		}
	}
	
	/**
	 * Only the shot sound (index 2) is fetched in advance.
	 */
	public final void prefetchSound(int index)
	{
		if (device != null)
		{
			if (index != 2)
			{
				return;
			}
			
			device.fetchSound(sounds[index]);
		}
	}
	
	/**
	 * Creates the three players and sets each one's length field to its asset constant.
	 */
	public final boolean initSounds()
	{
		for (int i = 0; i < 3; i++)
		{
			sounds[i] = new SoundPlayer();
		}
		
		sounds[1].length = Assets.SELECT_SOUND;
		sounds[2].length = Assets.SHOT_SOUND;
		
		sounds[0].length = Assets.MENU_MUSIC;
		
		return true;
	}
	
	/**
	 * The first call builds the key tables, loads saved data, sets up text, sound and random
	 * numbers, and starts the frame thread. Later calls act as a resume: they clear input and send
	 * event 7 to the top screen.
	 */
	public final void initialize() throws MIDletStateChangeException
	{
		int index = 0;
		int[] keyMasks;
		
		if (!initialized)
		{
			allKeyCount = 20;
			allKeyMasks = new int[allKeyCount];

			allKeyMasks[0] = 1;
			allKeyMasks[1] = 2;
			allKeyMasks[2] = 4;
			allKeyMasks[3] = 8;
			allKeyMasks[4] = 16;
			
			allKeyMasks[5] = 32;
			allKeyMasks[6] = 64;
			allKeyMasks[7] = 128;
			allKeyMasks[8] = 256;
			allKeyMasks[9] = 512;
			
			allKeyMasks[10] = 131072;
			allKeyMasks[11] = 262144;
			allKeyMasks[12] = 524288;
			allKeyMasks[13] = 2048;
			allKeyMasks[14] = 1024;
			allKeyMasks[15] = 4096;
			
			allKeyMasks[16] = 8192;
			allKeyMasks[17] = 16384;
			allKeyMasks[18] = 32768;
			allKeyMasks[19] = 65536;
			
			useAllKeys();
			
			appVersion = this.getAppProperty("MIDlet-Version");

			if (appVersion == null)
			{
				appVersion = "1.0.0";
			}

			// Each saved mask joins entries of allKeyMasks, e.g. 32772 = 32768 | 4 and 393216 =
			// 131072 | 262144, so either bit counts as the same key.
			keyMasks = new int[13];

			keyMasks[0] = 32772;
			keyMasks[1] = 65792;
			keyMasks[2] = 2;
			keyMasks[3] = 8;
			keyMasks[4] = 128;
			keyMasks[5] = 512;
			keyMasks[6] = 8208;
			keyMasks[7] = 16448;
			keyMasks[8] = 4128;
			keyMasks[9] = 2048;
			keyMasks[10] = 1024;
			keyMasks[11] = 1;
			keyMasks[12] = 393216;
			
			setKeyMasks(keyMasks, 13);
			
			if (canvas != null)
			{
				Display.getDisplay(this).setCurrent(canvas);
				
				// Reserves the status bar rows at the bottom of the screen height.
				screenHeight -= statusBarHeight;
			}

			// Options must be loaded before setTheme(getTheme()) below, because the theme is read
			// from the loaded flags.
			loadOptions();
			loadProgress();
			loadScores();
			
			font = new Sprite(Assets.FONT_SPRITE, -1);
			
			if (font != null)
			{
				font.load(0);
			}
			
			index = LocalizedStrings.stringTableIds.length;
            
			while (--index >= 0)
			{
				// Both loops use menuTableId as scratch, so setTheme below must run after them to
				// set it properly. allocateBuffer receives the largest upper half of
				// stringTableIds.
				menuTableId = (LocalizedStrings.stringTableIds[index] & 0xffff0000) >>> 16;
                
				if (menuTableId > maxTableSize)
				{
					maxTableSize = menuTableId;
				}
			}

			TextBox.allocateBuffer(maxTableSize);
			maxTableSize = 0;

			index = LocalizedStrings.menuTableIds.length;
            
			while (--index >= 0)
			{
				menuTableId = (LocalizedStrings.menuTableIds[index] & 0xffff0000) >>> 16;
                
				if (menuTableId > maxTableSize)
				{
					maxTableSize = menuTableId;
				}
			}

			setTheme(getTheme());
			
			device = new SoundManager();
			
			if (device != null)
			{
				// A 1 ms vibration is used as a test; when it returns false, the vibration option
				// is turned off for good.
				vibrationSupported = device.vibrate(1);
				
				if (!vibrationSupported)
				{
					optionFlags &= ~4;
				}
			}
			
			initSounds();
			
			random = new Random();
			
			lastKeyState = 0;
			
			if (instance == null)
			{
				instance = this;
			}
			
			Sprite.loadPalette(Assets.SPRITE_PALETTE);
			
			gameThread = new Thread(this);
			gameThread.start();
		}
		else
		{
			if (debugLog)
			{
				System.err.println("app resuming");
			}
			
			frameFlags = 0;
			
			keyState = 0;
			lastKeyState = 0;

			Sprite top = null;
			
			if (screenStack != null && screenStack.size != 0)
			{
				top = (Component) screenStack.peekLast();
			}
			
			if (top != null)
			{
				top.handleEvent(top, 7, null, 0);
			}
		}
		
		System.currentTimeMillis();
		
		initialized = true;
	}
	
	/**
	 * Clears input so that no key counts as held after a resume, tells the top and loading screens
	 * about the pause (event 6), and stops all sound.
	 */
	public final void pauseApp()
	{
		if (debugLog)
		{
			System.err.println("app pausing");
		}
		
		frameFlags = 0;
		
		keyState = 0;
		lastKeyState = 0;

		Sprite top = null;
		
		if (screenStack != null && screenStack.size != 0)
		{
			top = (Component) screenStack.peekLast();
		}
		
		if (top != null)
		{
			top.handleEvent(top, 6, null, 0);
		}
		
		if (activeScreen != null)
		{
			activeScreen.handleEvent(activeScreen, 6, null, 0);
		}
		
		if (device != null)
		{
			device.stopSound();
		}
		
		stopMusic();
	}
	
	/**
	 * Stops sound and writes all three record stores before notifying the platform; updateFrame
	 * also calls this once the last screen is gone.
	 */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		if (device != null)
		{
			device.stopSound();
		}
		
		stopMusic();
		
		saveOptions();
		saveProgress();
		saveScores();
		
		this.notifyDestroyed();
	}
	
	/**
	 * The left command reaches the top screen as a key press with mask 131072; the right command
	 * is ignored.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		Sprite top = null;
		
		if (screenStack.size != 0)
		{
			top = (Component) screenStack.peekLast();
		}

		if (command == rightCommand)
		{
			return;
		}

		if (command == leftCommand)
		{
			if (top != null)
			{
				top.handleEvent(top, 4, null, 131072);
				
				return;
			}
		}
	}
	
	/**
	 * Callback from menus: menuId selects the menu and eventType the event. For event 5 the result
	 * gives an item's state: -1 where a level or choice is not available, and 1 or 0 for the
	 * option toggles. Most other events return 0.
	 */
	public final int handleEvent(int eventType, int menuId, int itemIndex, int commandId)
	{
		switch (menuId)
		{
		case 0:
			
			if (eventType == 3)
			{
				if (showMenuAt(8))
				{
					return -1;
				}
				
				break;
			}
			
			if (eventType == 8)
			{
				if (commandId == 1000)
				{
					pushScreen(new MenuScreen2());
				}
				
				break;
			}
			
			// Item 1 stays locked until at least one level has been reached.
			if (!demoMode && eventType == 5 && itemIndex == 1 && maxLevelReached < 1)
			{
				return -1;
			}
			
			break;
		case 1:
			
			if (eventType == 8)
			{
				inCampaign = true;
				
				// Command 101 starts a new campaign from level 0 with score and bonus at 0; 102
				// continues from the saved values.
				if (commandId == 101)
				{
					score = 0;
					savedScore = 0;
					
					bonus = 0;
					savedBonus = 0;

					levelIndex = 0;
					savedLevel = 0;
					
					showCampaignIntro();
					
					break;
				}
				
				if (commandId == 102)
				{
					score = savedScore;
					bonus = savedBonus;
					
					levelIndex = savedLevel;
					
					GridMenu gridMenu = new GridMenu();
					
					flushPending();
					pushScreen(gridMenu);
				}
				
				break;
			}
			
			// Continue (item 1) is locked unless the save is past level 0.
			if (eventType == 5 && itemIndex == 1 && savedLevel < 1)
			{
				return -1;
			}
			
			break;
		case 2:
			
			if (eventType == 8)
			{
				inCampaign = false;
				levelIndex = itemIndex;
				
				GridMenu gridMenu = new GridMenu();
				
				flushPending();
				pushScreen(gridMenu);
				
				break;
			}
			
			// With maxLevelReached 2, items 0 and 1 are open and items 2 to 4 return -1; items 5
			// and above are never locked here.
			if (!demoMode && eventType == 5 && itemIndex < 5 && itemIndex >= maxLevelReached)
			{
				return -1;
			}
			
			break;
		case 3:

			switch (eventType)
			{
			case 5:
				
				switch (itemIndex)
				{
				case 0:
					
					if ((optionFlags & 1) != 0)
					{
						return 1;
					}
					
					return 0;
				case 1:
					
					if ((optionFlags & 2) != 0)
					{
						return 1;
					}
					
					return 0;
				case 2:
					
					if (!vibrationSupported)
					{
						return -1;
					}
					
					if ((optionFlags & 4) != 0)
					{
						return 1;
					}
					return 0;
				default:
					
					break;
				}
				
				break;
			// Events 6 and 7 both flip the chosen option bit and give immediate feedback when it
			// is turned on.
			case 6:
			case 7:
				
				switch (itemIndex)
				{
				case 0:
					
					optionFlags ^= 1; //toggles sound effects
					
					if ((optionFlags & 1) != 0)
					{
						playSound(1, 0, true);
					}
					
					break;
				case 1:
					
					optionFlags ^= 2; //toggles music
					
					if ((optionFlags & 2) != 0)
					{
						updateMusic();
						
						break;
					}
					
					stopMusic();
					prefetchSound(1);
					
					break;
				case 2:
					
					optionFlags ^= 4; //toggles vibration
					
					if ((optionFlags & 4) != 0)
					{
						vibrate();
					}
					
					break;
				default:
					
					break;
				}
				
				break;
			case 8:
				
				if (commandId == 2000)
				{
					showLanguageMenu();
				}
				
				break;
			default:
				
				break;
			}
			
			break;
		case 5:
			
			if (eventType == 8)
			{
				if (commandId == 501)
				{
					quitRequested = false;
					
					flushPending();
					showScreen(0);
				}
				
				break;
			}
			
			// Event 3 here silences the music, prepares the shot sound, switches to the saved key
			// masks and marks the game as completed.
			if (eventType == 3)
			{
				stopMusic();
				
				prefetchSound(2);
				
				useSavedKeys();
				
				gameCompleted = true;
				quitRequested = false;
			}
			
			break;
		case 6:
			
			if (eventType == 8)
			{
				if (commandId == 603)
				{
					flushPending();
					showScreen(0);
					
					break;
				}
				
				// Restart (601) and retry (602) both start again from the score and bonus that
				// were current when the level began.
				score = scoreAtStart;
				bonus = bonusAtStart;
				
				if (commandId == 601)
				{
					resumeFromSave = true;
					
					startLevel(levelIndex, stageIndex);
					
					break;
				}
				
				if (commandId == 602)
				{
					// The next showBriefing sees this flag and restarts the same level
					// directly.
					retryPending = true;
					
					GridMenu gridMenu = new GridMenu();
					
					flushPending();
					pushScreen(gridMenu);
				}
				
				break;
			}
			
			if (eventType == 3)
			{
				return -1;
			}
			
			break;
		case 7:
			
			if (eventType == 3)
			{
				// Commands from the restore-point menus: 713 closes the menu, 710 opens GridMenu,
				// 711 starts the level, and 712 moves on to the next level.
				if (commandId == 713)
				{
					popScreen();
				}
				else if (commandId == 710)
				{
					GridMenu gridMenu = new GridMenu();
					
					flushPending();
					pushScreen(gridMenu);
				}
				else if (commandId == 711)
				{
					resumeFromSave = false;

					if (demoMode)
					{
						startLevel(levelIndex, savedDifficulty);
						
						savedDifficulty = 0;
					}
					else
					{
						startLevel(levelIndex, 0);
					}
				}
				else if (commandId == 712)
				{
					advanceLevel();
				}
			}
			
			break;
		case 8:
			
			if (eventType == 8)
			{
				flushPending();
			}
			
			break;
		case 9:
			
			if (eventType == 3)
			{
				popScreen();
			}
			
			break;
		case 10:
			
			if (eventType == 3)
			{
				popScreen();
				
				useSavedKeys();
			}
			
			break;
		case 11:
			
			if (eventType == 8)
			{
				popScreen();
				clearScores();
				
				// popScreen has already lowered stackDepth, so this is the screen under the closed
				// menu, which is told about the clearing with event 3002.
				Sprite top = SWRCApp.instance.topScreen();
				
				if (top != null)
				{
					top.handleEvent(null, 3002, null, 0);
				}
			}
			
			break;
		default:
			
			break;
		}
		
		return 0;
	}
	
	/**
	 * Measures the real time since the last frame, runs one update and asks for a repaint; the 100
	 * ms sleep limits the loop to about ten frames per second.
	 */
	public final void run()
	{
		while (true)
		{
			frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
			
			lastFrameTime = System.currentTimeMillis();
			
			updateFrame(frameDelta);
			
			canvas.repaint();
			
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception e)
			{
				if (debugLog)
				{
					System.err.println("SWRCApp.run(): thread yield or sleep exception");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * First plays the intro images, then runs the screen stack. Each frame does one of these:
	 * finish a pop, load step by step, take the next push, or update the stack.
	 */
	public final void updateFrame(int elapsed)
	{
		if (introTimer > 0)
		{
			// Input bits 393216 hold the intro timer; bit 4096 ends the current image early by
			// zeroing the timer.
			if ((frameFlags & 393216) != 0)
			{
				return;
			}
			
			if ((frameFlags & 4096) != 0)
			{
				frameFlags = 0;
				introTimer = 0;
			}
			
			introTimer -= elapsed;
			
			if (introTimer <= 0)
			{
				if (introImage != null)
				{
					introImage = null;
				}
				
				introIndex++;
				
				if (introIndex < introIds.length)
				{
					introTimer = introDurations[introIndex];
					introImage = loadImage(introIds[introIndex]);
					
					return;
				}
				
				introTimer = 0;
				
				// With more than one theme and bit 134217728 clear, the language menu and its
				// labels come first; otherwise the main menu opens.
				if (LocalizedStrings.menuTableIds.length > 1 && (optionFlags & 134217728) == 0)
				{
					getImage(Assets.MENU_BACKGROUND);
					
					showLanguageMenu();
					
					setTopBanner(LocalizedStrings.exitLabels[themeIndex]);
					
					setBottomBanner(LocalizedStrings.selectLabels[themeIndex]);
					
					return;
				}
				
				showScreen(0);
				
				return;
			}
		}
		else
		{
			Component screen = null;
			
			// A gap of 2000 ms is treated as 500, so screens never advance by more than half a
			// second in one frame.
			if (frameDelta > 500)
			{
				frameDelta = 500;
			}

			if (pendingPop.size != 0)
			{
				while (pendingPop.size != 0)
				{
					// Each removed screen gets event 1, and the screen beneath it gets event 9
					// unless it is also being removed. The screen is then taken off the stack and
					// purged, and any load in progress for it is cancelled.
					screen = (Component) pendingPop.elements[0];
					
					if (screen != null)
					{
						pendingPop.removeAt(0);
						
						screen.handleEvent(screen, 1, null, 0);
						
						if (screenStack.indexOf(screen, 0) > 0)
						{
							Sprite below = (Component) screenStack.elements[screenStack.indexOf(screen, 0) - 1];
							
							if (!pendingPop.contains(below))
							{
								below.handleEvent(below, 9, null, 0);
							}
						}
						
						screenStack.remove(screen);
						screen.purgeObjects();
						
						if (screen == activeScreen)
						{
							activeScreen = null;
							activeProgress = 0;
						}
						
						screen = null;
					}
				}
				
				if (forceGc)
				{
					System.gc();
				}
			}

			if (activeScreen != null)
			{
				exiting = true;
				
				updateKeys(frameFlags);
				
				// A loading screen queued for removal is not loaded further; the next frame
				// removes it.
				if (!pendingPop.contains(activeScreen))
				{
					activeProgress = activeScreen.load(activeProgress);

					// A fully loaded screen joins the stack, becomes live through stackDepth and
					// receives event 0.
					if (activeProgress == 100)
					{
						screenStack.add(activeScreen);
						
						stackDepth++;
						
						activeScreen.handleEvent(screen, 0, null, 0);
						
						activeScreen = null;
						activeProgress = 0;
					}
				}
			}
			else if (pendingPush.size != 0)
			{
				// Taking a screen only makes it active; its loading starts on the next frame.
				activeScreen = (Component) pendingPush.elements[0];
				pendingPush.remove(activeScreen);
			}
			else if (screenStack.size != 0)
			{
				int index = stackDepth - 1;

				updateKeys(frameFlags);
				
				Component current;
				
				// update screens from the top down while they let the ones below run
				do
				{
					current = (Component) screenStack.elements[index--];
					current.update(frameDelta);
				}
				while ((current.flags & 64) != 0 && index >= 0);
			}
			
			// The app ends once a screen has been shown and the stack, the pop queue and the
			// loading slot are all empty.
			if (exiting && screenStack.size == 0 && pendingPop.size == 0 && activeScreen == null)
			{
				try
				{
					destroyApp(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if (wasIdle != 0 && device != null)
			{
				wasIdle = 0;
			}
		}
	}
	
	/**
	 * During the intro only the current image is drawn, centred over the full height including the
	 * status bar; anchor 20 is TOP | LEFT. After the intro, paint draws either the loading screen
	 * with its progress or the visible part of the stack, then the status bar and banners.
	 */
	public final void paint(Graphics graphics)
	{
		if (introTimer > 0)
		{
			if (introImage != null)
			{
				int x = (screenWidth >> 1) - (introImage.getWidth() >> 1);
				int y = (screenHeight + statusBarHeight >> 1) - (introImage.getHeight() >> 1);
				
				graphics.drawImage(introImage, x, y, 20);
				
				return;
			}
		}
		else
		{
			if (activeScreen != null)
			{
				activeScreen.renderLayer(graphics, activeProgress);
				graphics.setClip(0, 0, screenWidth, screenHeight + statusBarHeight);
				
				if (statusBarHeight > 0 && introIndex < 0)
				{
					graphics.setColor(hudColor);
					graphics.fillRect(0, screenHeight, screenWidth, statusBarHeight);
				}
			}
			else if (screenStack.size != 0)
			{
				int depth = stackDepth;
				int index = depth - 1;
				
				int fullWidth = screenWidth << fixedShift;
				int fullHeight = screenHeight << fixedShift;
				
				if (index < 0)
				{
					return;
				}

				Component layer;
				
				// start drawing from the topmost screen that covers the whole display
				while (index > 0)
				{
					layer = (Component) screenStack.elements[index];
					
					// Widths and heights are fixed-point, so a layer counts as covering when it is
					// at least screenWidth << 12 by screenHeight << 12. For example, [world, small
					// dialog] starts at world and draws the dialog on top.
					if (layer.width2 >= fullWidth && layer.height2 >= fullHeight)
					{
						break;
					}
					
					index--;
				}
				
				do
				{
					layer = (Component) screenStack.elements[index++];
					
					graphics.setClip(layer.left2 >> fixedShift, layer.top2 >> fixedShift, layer.width2 >> fixedShift, layer.height2 >> fixedShift);
					layer.paint(graphics);
				}
				while (index < depth);
				
				graphics.setClip(0, 0, screenWidth, screenHeight + statusBarHeight);
				
				if (statusBarHeight > 0)
				{
					graphics.setColor(hudColor);
					graphics.fillRect(0, screenHeight, screenWidth, statusBarHeight);
				}
				
				if (topBanner != null)
				{
					topBanner.paint(graphics);
				}
				
				if (bottomBanner != null)
				{
					bottomBanner.paint(graphics);
				}
			}
			
			// Leaves the clip without the status bar rows for any drawing that follows.
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}
	
	/**
	 * Top live screen; stackDepth must be at least 1, and screens already popped but not yet
	 * removed are skipped.
	 */
	public final Component topScreen()
	{
		return (Component) screenStack.elements[stackDepth - 1];
	}
	
	/**
	 * Counts down from the top, so pos 0 is the top screen; it returns null once pos reaches the
	 * depth.
	 */
	public final Component screenFromTop(int pos)
	{
		if (pos < stackDepth)
		{
			return (Component) screenStack.elements[(stackDepth - 1) - pos];
		}
		
		return null;
	}
	
	/**
	 * Clearing the key state makes keys held during the change arrive as fresh presses. A screen
	 * already on the stack is moved to the end at once and counted again; any other screen is
	 * queued and loaded by updateFrame over the next frames.
	 */
	public final void pushScreen(Component screen)
	{
		keyState = 0;
		lastKeyState = 0;
		
		int position = screenStack.indexOf(screen, 0);
		
		if (position != -1)
		{
			screenStack.removeAt(position);
			screenStack.add(screen);
			
			stackDepth++;
		}
		else
		{
			pendingPush.add(screen);
		}
	}
	
	/**
	 * Cancels a screen that is still loading first, if any. Otherwise it queues the top live
	 * screen and lowers stackDepth. It returns true while live screens remain and false once none
	 * are left, which is what flushPending loops on.
	 */
	public final boolean popScreen()
	{
		keyState = 0;
		lastKeyState = 0;
		
		Component top = null;
		
		if (activeScreen != null)
		{
			if (!pendingPop.contains(activeScreen))
			{
				pendingPop.add(activeScreen);
				
				return true;
			}
		}
		
		if (stackDepth > 0)
		{
			top = (Component) screenStack.elements[stackDepth - 1];
			
			stackDepth--;
			
			pendingPop.add(top);
			
			if (stackDepth == 0)
			{
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Queued pushes go into pendingPop so they are never loaded, then every live screen is popped.
	 * updateFrame handles pops before pushes, so a screen pushed right after this call starts
	 * loading only after the old ones are gone.
	 */
	public final void flushPending()
	{
		Component screen = null;

		for (; pendingPush.size != 0; )
		{
			screen = (Component) pendingPush.elements[0];
			
			pendingPop.add(screen);
			
			pendingPush.remove(screen);
		}

		for (; popScreen(); );
	}
	
	/**
	 * Searches the registered sprites from newest to oldest for one with the same resourceId and
	 * paletteIndex, copies it into local and returns true; with null or no match it returns false.
	 */
	public final boolean mergeActor(Sprite local)
	{
		Sprite actor = null;
		
		if (local != null)
		{
			for (int i = actorList.size - 1; i >= 0; i--)
			{
				actor = (Sprite) actorList.elements[i];
				
				if (actor != null)
				{
					if (actor.resourceId == local.resourceId)
					{
						if (actor.paletteIndex == local.paletteIndex)
						{
							local.copyFrom(actor);
							
							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Registers local once; adding a sprite that is already registered changes nothing.
	 */
	public final void addActor(Sprite local)
	{
		if (local != null)
		{
			if (!actorList.contains(local))
			{
				actorList.add(local);
			}
		}
	}
	
	public final boolean removeActor(Sprite local)
	{
		boolean found = false;
		
		if (local != null)
		{
			found = actorList.remove(local);
		}
		
		return found;
	}
	
	public final boolean containsActor(Sprite local)
	{
		boolean found = false;
		
		if (local != null)
		{
			found = actorList.contains(local);
		}
		
		return found;
	}
	
	/**
	 * Passing null removes the banner. Otherwise the text is measured and placed in fixed point on
	 * the bottom edge, at the right corner, or the left when LocalizedStrings.enabled. Since +
	 * binds tighter than <<, a height of 306 plus 14 gives 320 << 12 = 1310720 before the banner
	 * height and margin are subtracted.
	 */
	public final void setBottomBanner(String text)
	{
		if (text == null)
		{
			bottomBanner = null;
		}
		else
		{
			if (bottomBanner == null)
			{
				bottomBanner = new TextBox(false);
				bottomBanner.setMaxWidth(0);
			}
			
			bottomBanner.setText(text);
			bottomBanner.measureText();
			
			if (LocalizedStrings.enabled)
			{
				bottomBanner.setPlacement(margin, (screenHeight + statusBarHeight << fixedShift) - bottomBanner.height - margin, 0);
			}
			else
			{
				bottomBanner.setPlacement((screenWidth << fixedShift) - bottomBanner.width - margin, (screenHeight + statusBarHeight << fixedShift) - bottomBanner.height - margin, 0);
			}
		}
	}
	
	/**
	 * Same placement as setBottomBanner, with the text loaded from a resource id and the banner
	 * created when missing.
	 */
	public final void setBottomBannerId(int imageId)
	{
		if (bottomBanner == null)
		{
			bottomBanner = new TextBox(false);
			bottomBanner.setMaxWidth(0);
		}
		
		bottomBanner.setTextFromResource(imageId);
		bottomBanner.measureText();
		
		if (LocalizedStrings.enabled)
		{
			bottomBanner.setPlacement(margin, (screenHeight + statusBarHeight << fixedShift) - bottomBanner.height - margin, 0);
		}
		else
		{
			bottomBanner.setPlacement((screenWidth << fixedShift) - bottomBanner.width - margin, (screenHeight + statusBarHeight << fixedShift) - bottomBanner.height - margin, 0);
		}
	}
	
	/**
	 * Mirror of setBottomBanner: the same bottom line, placed at the opposite corner.
	 */
	public final void setTopBanner(String text)
	{
		if (text == null)
		{
			topBanner = null;
		}
		else
		{
			if (topBanner == null)
			{
				topBanner = new TextBox(false);
				topBanner.setMaxWidth(0);
			}
			
			topBanner.setText(text);
			topBanner.measureText();
			
			if (LocalizedStrings.enabled)
			{
				topBanner.setPlacement((screenWidth << fixedShift) - topBanner.width - margin, (screenHeight + statusBarHeight << fixedShift) - topBanner.height - margin, 0);
			}
			else
			{
				topBanner.setPlacement(margin, (screenHeight + statusBarHeight << fixedShift) - topBanner.height - margin, 0);
			}
		}
	}
	
	/**
	 * Resource-id form of setTopBanner with the same placement.
	 */
	public final void setTopBannerId(int imageId)
	{
		if (topBanner == null)
		{
			topBanner = new TextBox(false);
			topBanner.setMaxWidth(0);
		}
		
		topBanner.setTextFromResource(imageId);
		topBanner.measureText();
		
		if (LocalizedStrings.enabled)
		{
			topBanner.setPlacement((screenWidth << fixedShift) - topBanner.width - margin, (screenHeight + statusBarHeight << fixedShift) - topBanner.height - margin, 0);
		}
		else
		{
			topBanner.setPlacement(margin, (screenHeight + statusBarHeight << fixedShift) - topBanner.height - margin, 0);
		}
	}

	/**
	 * The resource name is resourcePath plus the low 16 bits in decimal, so id 0x10005 loads "/5";
	 * any failure returns null.
	 */
	public static final Image loadImage(int id)
	{
		try
		{
			return Image.createImage(resourcePath + String.valueOf(id & 65535));
		}
		catch (Exception e)
		{
			if (debugLog)
			{
				System.err.println("Error creating/loading image " + id);
				e.printStackTrace();
			}
			
			return null;
		}
	}

	/**
	 * Uses the same naming as loadImage and needs instance to be set.
	 */
	public static final InputStream openResource(int id)
	{
		return instance.getClass().getResourceAsStream(resourcePath + String.valueOf(id & 65535));
	}
	
	/**
	 * Reads until length bytes are in the buffer or the stream ends, since one read call may
	 * return fewer bytes. Returns the number of bytes read.
	 */
	public static final int readResource(InputStream in, byte[] buffer, int length) throws java.io.IOException
	{
		int count = 0, n;
		
		while (count < length && (n = in.read(buffer, count, length - count)) > 0)
		{
			count += n;
		}
		
		return count;
	}
	
	/**
	 * Builds the usual reflected CRC-32 lookup table for polynomial 0xEDB88320, one entry per byte
	 * value.
	 */
	private static final long[] buildCrcTable()
	{
		long[] table = new long[256];
		
		for (int i = 0; i < 256; i++)
		{
			long crc = i;
			
			for (int j = 0; j < 8; j++)
			{
				if ((crc & 1L) != 0L)
				{
					crc = 0xedb88320L ^ (crc >> 1);
				}
				else
				{
					crc >>= 1;
				}
			}
			
			table[i] = crc;
		}
		
		return table;
	}

	/**
	 * Multiplies in 64 bits before shifting, e.g. 1.5 * 2.0 is 6144 * 8192 >> 12 = 12288, which is
	 * 3.0.
	 */
	public static final int mulFixed(int x, int y)
	{
		return (int) (((long) x * (long) y) >> fixedShift);
	}
	
	/**
	 * Pre-shifts in 64 bits, e.g. 3.0 / 2.0 is (12288 << 12) / 8192 = 6144, which is 1.5; y of 0
	 * throws ArithmeticException.
	 */
	public static final int divFixed(int x, int y)
	{
		return (int) (((long) x << fixedShift) / (long) y);
	}
	
	// bit-by-bit integer square root of a fixed-point value
	public static final int sqrtFixed(int x)
	{
		int root = 0;
		int remainder = 0;
		
		int num = x;
		// The loop runs 22 times and takes 2 bits each time, 32 bits of x plus 12 zero bits. It
		// therefore returns sqrt(x << 12), the fixed-point root: x = 16384 (4.0) gives 8192 (2.0).
		int i = 15 + (fixedShift >> 1);

		do
		{
			remainder = (remainder << 2) | ((num >> 30) & 3);
			num <<= 2;
			
			root <<= 1;
			
			int trial = (root << 1) + 1;

			// Compared as unsigned 32-bit values, so a remainder past the int range is still
			// ordered correctly.
			if ((remainder & 0xffffffffL) >= (trial & 0xffffffffL))
			{
				remainder -= trial;
				root++;
			}
		}
		while (i-- != 0);

		return root;
	}

	// polynomial approximation; the angle is in fixed point with a period of 25736
	public static final int cosFixed(int k)
	{
		int coeff0 = 16767201;
		int coeff2 = -8314464;
		int coeff4 = 617261;
		
		int reduced = 0;
		
		// Folds any angle, negative ones included, into [0, 25736).
		int angle = k % 25736;

		if (angle < 0)
		{
			angle += 25736;
		}

		// Quadrant is angle / 6434 (a quarter period) rounded down, so it is always 0 to 3.
		int quadrant = divFixed(angle, 6434) >> fixedShift;
		
		switch (quadrant)
		{
		case 0:
			
			reduced = angle;
			
			break;
		case 1:
			
			reduced = 12868 - angle;
			
			break;
		case 2:
			
			reduced = angle - 12868;
			
			break;
		case 3:
			
			reduced = 25736 - angle;
			
			break;
		default:
			
			break;
		}
		
		// Moves the folded angle to 24 fractional bits and evaluates c0 + x²(c2 + c4·x²). For k =
		// 0 the result is 16767201 >> 12 = 4093, just under 1.0, and k = 12868 falls in quadrant 2
		// and gives -4093.
		int scaled = reduced << (24 - fixedShift);
		int squared = (int) ((long) scaled * scaled >> 24);
		int value = (int) (coeff0 + (squared * (coeff2 + ((long) coeff4 * squared >> 24)) >> 24));
		
		int result = value >> (24 - fixedShift);

		if (quadrant == 1 || quadrant == 2)
		{
			result = -result;
		}
		
		return result;
	}
	
	/**
	 * Prepares key handling for this MIDlet, then initialize handles both the first start and any
	 * resume.
	 */
	public final void startApp() throws MIDletStateChangeException
	{
		KeyUtil.initDisplay(this);
		
		initialize();
	}
}
