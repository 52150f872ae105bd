/**
 * Holds int constants only, with no state or behaviour. As compile-time constants they are copied
 * into every class that uses them, so a changed value takes effect only where those classes are
 * recompiled.
 */
public class Assets {
	
	/**
	 * The suffix is only the declaration order. The values are not sequential, and TOKEN_42 is
	 * negative, so no token can be derived from its position.
	 */
	public static final int TOKEN_1 = 43974657;
	public static final int TOKEN_2 = 13959170;
	public static final int TOKEN_3 = 34471939;
	public static final int TOKEN_4 = 38928388;
	public static final int TOKEN_5 = 27590661;
	public static final int TOKEN_6 = 363134982;
	public static final int TOKEN_7 = 253100039;
	public static final int TOKEN_8 = 44302344;
	public static final int TOKEN_9 = 10616841;
	public static final int TOKEN_10 = 53018634;
	public static final int TOKEN_11 = 19136523;
	public static final int TOKEN_12 = 41025548;
	public static final int TOKEN_13 = 42795021;
	public static final int TOKEN_14 = 34537486;
	public static final int TOKEN_15 = 22282255;
	public static final int soundIndexEnglish = 15925264;
	public static final int soundIndexFrench = 9830417;
	public static final int soundIndexItalian = 9764882;
	public static final int soundIndexGerman = 9830419;
	public static final int soundIndexSpanish = 12320788;
	public static final int TOKEN_21 = 23134229;
	public static final int TOKEN_22 = 48496662;
	public static final int TOKEN_23 = 19791895;
	public static final int TOKEN_24 = 440205336;
	public static final int TOKEN_25 = 432799769;
	public static final int TOKEN_26 = 43122714;
	public static final int TOKEN_27 = 43122715;
	public static final int TOKEN_28 = 46268444;
	public static final int TOKEN_29 = 36175901;
	public static final int TOKEN_30 = 123469854;
	public static final int TOKEN_31 = 18022431;
	public static final int INTRO_IMAGE_FIRST = 174653472;
	public static final int TOKEN_33 = 389087265;
	public static final int TOKEN_34 = 277544994;
	public static final int TOKEN_35 = 41746467;
	public static final int TOKEN_36 = 51380260;
	public static final int TOKEN_37 = 27394085;
	public static final int TOKEN_38 = 66256934;
	public static final int TOKEN_39 = 29753383;
	public static final int TOKEN_40 = 12058664;
	public static final int HIGH_SCORE_BANNER = 64159785;
	public static final int MENU_BACKGROUND = -2099707862;
	public static final int TOKEN_43 = 34406443;
	public static final int effectSoundEnglish = 335806508;
	public static final int ambientSoundEnglish = 31981613;
	public static final int effectSoundFrench = 303693870;
	public static final int ambientSoundFrench = 31981615;
	public static final int effectSoundItalian = 341377072;
	public static final int ambientSoundItalian = 31981617;
	public static final int effectSoundGerman = 337575986;
	public static final int ambientSoundGerman = 31981619;
	public static final int effectSoundSpanish = 328138804;
	public static final int ambientSoundSpanish = 31981621;
	public static final int TOKEN_54 = 362348598;
	public static final int TOKEN_55 = 404095031;
	public static final int TITLE_SPRITE = 592445496;
	public static final int TOKEN_57 = 42532921;
	public static final int TOKEN_58 = 40501306;
	public static final int TOKEN_59 = 26214459;
	public static final int TOKEN_60 = 25821244;
	public static final int TOKEN_61 = 26935357;
	public static final int TOKEN_62 = 30015550;
	public static final int TOKEN_63 = 25362495;
	public static final int TOKEN_64 = 28311616;
	public static final int TOKEN_65 = 16580673;
	public static final int TOKEN_66 = 16973890;
	public static final int TOKEN_67 = 375717955;
	public static final int TOKEN_68 = 355336260;
	public static final int TOKEN_69 = 22413381;
	public static final int TOKEN_70 = 34340934;
	public static final int TOKEN_71 = 29884487;
	public static final int TOKEN_72 = 20316232;
	public static final int TOKEN_73 = 27000905;
	/**
	 * These small values are bounds of sound resource numbers: AMR sounds lie in 74..75 and MIDI
	 * sounds in 76..78.
	 */
	public static final int FIRST_AMR_SOUND = 74;
	public static final int COMPLETION_SOUND = 65405003;
	public static final int LAST_AMR_SOUND = 75;
	public static final int FIRST_MIDI_SOUND = 76;
	public static final int SELECT_SOUND = 9109580;
	public static final int MENU_MUSIC = 506986573;
	public static final int LAST_MIDI_SOUND = 78;
	public static final int SPRITE_PALETTE = 36765775;

	/**
	 * Each INDEX_n equals n, from 0 to 8.
	 */
	public static final int INDEX_0 = 0;
	public static final int INDEX_1 = 1;
	public static final int INDEX_2 = 2;
	public static final int INDEX_3 = 3;
	public static final int INDEX_4 = 4;
	public static final int INDEX_5 = 5;
	public static final int INDEX_6 = 6;
	public static final int INDEX_7 = 7;
	public static final int INDEX_8 = 8;

	/**
	 * Images loaded by id alone, so no byte length is packed into them.
	 */
	public static final int INTRO_IMAGE_SECOND = 80;
	public static final int highScoresImage = 81;

	/**
	 * Metrics of the TITLE_SPRITE font, in pixels: the height of a text line and the advance of a
	 * space.
	 */
	public static final int lineHeight = 11;
	public static final int spaceWidth = 4;

}
