/**
 * Holds only static integer constants, with no state or methods. They are packed resource ids
 * whose low half is a file number and whose high half is a read length, plain image numbers,
 * bounds of the AMR and MIDI sound number ranges, indices into the SPRITE_PALETTE package and two
 * FONT_SPRITE metrics.
 */
public class Assets {
	
	/**
	 * A resource's low 16 bits are its file number and its high 16 bits the byte length the game
	 * reads. MENU_BACKGROUND is negative: images are loaded by number alone.
	 */
	public static final int BONUS_STRIKE_SPRITE = 43974657;
	/**
	 * Worked split: 13959170 is 213 × 65536 + 2, so HUD_ICON's low half is 2 and its high half is
	 * 213. BONUS_STRIKE_SPRITE and ENEMY11_SPRITE have low halves 1 and 3. Once a high half
	 * exceeds 32767, taking it out needs an unsigned shift (>>>) or a mask.
	 */
	public static final int HUD_ICON = 13959170;
	public static final int ENEMY11_SPRITE = 34471939;
	public static final int UNIT5_SPRITE = 38928388;
	public static final int ENEMY8_SPRITE = 27590661;
	public static final int LEVEL0_MAP = 363134982;
	public static final int LEVEL0_TILES = 253100039;
	public static final int SQUAD21_SPRITE = 44302344;
	public static final int UNIT4_THIRD_PART = 10616841;
	public static final int ENEMY10_SPRITE = 53018634;
	public static final int HIT_EFFECT_SPRITE = 19136523;
	public static final int SQUAD_BODY_SPRITE = 41025548;
	public static final int DEBRIS_BLAST_SPRITE = 42795021;
	public static final int STRIKE_BLAST_SPRITE = 34537486;
	public static final int DEATH_BLAST_SPRITE = 22282255;
	public static final int LANGUAGE_SPRITE_ENGLISH = 15925264;
	public static final int LANGUAGE_SPRITE_FRENCH = 9830417;
	public static final int LANGUAGE_SPRITE_ITALIAN = 9764882;
	public static final int LANGUAGE_SPRITE_GERMAN = 9830419;
	public static final int LANGUAGE_SPRITE_SPANISH = 12320788;
	public static final int HAZARD_SPRITE = 23134229;
	public static final int SQUAD_SPRITE = 48496662;
	public static final int ENTITY29_SPRITE = 19791895;
	public static final int LEVEL3_MAP = 440205336;
	public static final int LEVEL3_TILES = 432799769;
	public static final int SQUAD17_SPRITE = 43122714;
	public static final int SQUAD17_BODY_SPRITE = 43122715;
	public static final int SQUAD19_SPRITE = 46268444;
	public static final int SQUAD19_BODY_SPRITE = 36175901;
	public static final int UNIT_GRID_BACKGROUND = 123469854;
	public static final int SELECTION_MARKER_SPRITE = 18022431;
	public static final int INTRO_IMAGE_FIRST = 174653472;
	public static final int LEVEL1_MAP = 389087265;
	public static final int LEVEL1_TILES = 277544994;
	public static final int SQUAD18_SPRITE = 41746467;
	public static final int SQUAD18_BODY_SPRITE = 51380260;
	public static final int PICKUP_SPRITE = 27394085;
	public static final int ENEMY16_SPRITE = 66256934;
	public static final int MISSILE_SPRITE = 29753383;
	public static final int SHADOW_SPRITE = 12058664;
	public static final int OBJECTIVE_BANNER = 64159785;
	/**
	 * The value is 33497 × 65536 + 42, read as a signed int. A high half above 32767 sets bit 31,
	 * which makes the int negative, while its low half is still 42.
	 */
	public static final int MENU_BACKGROUND = -2099707862;
	public static final int ENEMY9_SPRITE = 34406443;
	public static final int STRING_TABLE_ENGLISH = 335806508;
	public static final int MENU_TABLE_ENGLISH = 31981613;
	public static final int STRING_TABLE_FRENCH = 303693870;
	public static final int MENU_TABLE_FRENCH = 31981615;
	public static final int STRING_TABLE_ITALIAN = 341377072;
	public static final int MENU_TABLE_ITALIAN = 31981617;
	public static final int STRING_TABLE_GERMAN = 337575986;
	public static final int MENU_TABLE_GERMAN = 31981619;
	public static final int STRING_TABLE_SPANISH = 328138804;
	public static final int MENU_TABLE_SPANISH = 31981621;
	public static final int LEVEL4_MAP = 362348598;
	public static final int LEVEL4_TILES = 404095031;
	public static final int FONT_SPRITE = 592445496;
	public static final int ENTITY27_MISSILE_SPRITE = 42532921;
	public static final int UNIT_SPRITE = 40501306;
	public static final int UNIT5_SLOT_SPRITE = 26214459;
	public static final int UNIT4_SLOT_SPRITE = 25821244;
	public static final int UNIT3_SLOT_SPRITE = 26935357;
	public static final int UNIT0_SLOT_SPRITE = 30015550;
	public static final int UNIT1_SLOT_SPRITE = 25362495;
	public static final int UNIT2_SLOT_SPRITE = 28311616;
	public static final int SHIELD_SPRITE = 16580673;
	public static final int UNIT_MAIN_PART = 16973890;
	public static final int LEVEL2_MAP = 375717955;
	public static final int LEVEL2_TILES = 355336260;
	public static final int UNIT5_MAIN_PART = 22413381;
	public static final int BUILDING26_SPRITE = 34340934;
	public static final int BUILDING25_SPRITE = 29884487;
	public static final int SQUAD20_SPRITE = 20316232;
	public static final int SQUAD20_BODY_SPRITE = 27000905;
	/**
	 * These small values are bounds of sound resource numbers: AMR sounds lie in 74..75 and MIDI
	 * sounds in 76..78.
	 */
	public static final int FIRST_AMR_SOUND = 74;
	/**
	 * 65405003 is 998 × 65536 + 75, so SHOT_SOUND's low half is 75, the top of the AMR range.
	 */
	public static final int SHOT_SOUND = 65405003;
	public static final int LAST_AMR_SOUND = 75;
	public static final int FIRST_MIDI_SOUND = 76;
	/**
	 * 139 × 65536 + 76 here, and 7736 × 65536 + 77 for MENU_MUSIC. Their low halves, 76 and 77,
	 * both lie in the MIDI range 76..78.
	 */
	public static final int SELECT_SOUND = 9109580;
	public static final int MENU_MUSIC = 506986573;
	public static final int LAST_MIDI_SOUND = 78;
	public static final int SPRITE_PALETTE = 36765775;

	/**
	 * Entries of the SPRITE_PALETTE package.
	 */
	public static final int LEADER_PALETTE = 0;
	/**
	 * Each index from 0 through 8 is used exactly once, so no two names select the same palette
	 * entry.
	 */
	public static final int UNIT4_PALETTE = 1;
	public static final int UNIT0_PALETTE = 2;
	public static final int UNIT1_PALETTE = 3;
	public static final int UNIT2_PALETTE = 4;
	public static final int UNIT5_SLOT_PALETTE = 5;
	public static final int UNIT4_SLOT_PALETTE = 6;
	public static final int UNIT3_SLOT_PALETTE = 7;
	public static final int UNIT2_SLOT_PALETTE = 8;

	/**
	 * Images loaded by id alone, so no byte length is packed into them.
	 */
	public static final int INTRO_IMAGE_SECOND = 80;
	/**
	 * Together with INTRO_IMAGE_SECOND, this continues after 79, the low half of SPRITE_PALETTE
	 * (561 × 65536 + 79). INTRO_IMAGE_FIRST is a packed id instead, with low half 32.
	 */
	public static final int highScoresImage = 81;

	/**
	 * Metrics of the FONT_SPRITE font, in pixels: the height of a text line and the advance of a
	 * space.
	 */
	public static final int lineHeight = 11;
	/**
	 * Worked numbers: three stacked text lines take 3 × 11 = 33 pixels, and two spaces advance 8
	 * pixels.
	 */
	public static final int spaceWidth = 4;

}
