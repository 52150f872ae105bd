/**
 * Holds the game's fixed interface text and per-language asset ids as parallel five-entry arrays,
 * read by indexing with SWRCApp.instance.themeIndex as the high-score screen does. Every array
 * uses the same language order: English, French, Italian, German, Spanish. The sprite and table id
 * lists in the static block confirm this order, so themeIndex must stay between 0 and 4. The
 * static block runs once at class initialisation, fills the arrays declared without a value and
 * sets the mutable defaults.
 */
public final class LocalizedStrings extends Assets
{
	/**
	 * Entry order here fixes what each index means in every other array, from 0 for English to 4
	 * for Spanish. A new language needs an entry at the same position in every array.
	 */
	public static final String standardLabels[] = {
        "Standard", "Standard", "Standard", "Standard", "Estándar"
    };
    public static final String spreadshotLabels[] = {
        "Spreadshot", "Polyvalent", "Avanzato", "Streuschuss", "Triple disparo"
    };
    public static final String tacticalLabels[] = {
        "Tactical", "Latéral", "Tattico", "Taktisch", "Táctico"
    };
    public static final String heavyLabels[] = {
        "Heavy", "Lourd", "Potente", "Schwer", "Pesado"
    };
    public static final String arcLabels[] = {
        "ARC", "ARC", "ARC", "ARC", "ARC"
    };
    public static final String anakinLabels[] = {
        "Anakin", "Anakin", "Anakin", "Anakin", "Anakin"
    };
    public static final String pressOkHints[] = {
        "Press OK", "Appuie sur OK", "Premi OK", "OK drücken", "Pulsa OK"
    };
    public static final String okLabels[] = {
        "OK", "OK", "OK", "OK", "OK"
    };
    public static final String backLabels[] = {
        "Back", "Retour", "Indietro", "Zurück", "Volver"
    };
    public static final String helpLabels[] = {
        "Help", "Aide", "Guida", "Hilfe", "Ayuda"
    };
    public static final String loadingLabels[] = {
        "Loading...", "Chargement en cours...", "Caricamento in corso...", "Ladevorgang...", "Cargando..."
    };
    public static final String loadingAreaLabels[] = {
        "Loading next area...", "Chargement zone suivante...", "Caricamento in corso area successiva...", "Lade nächstes Gebiet...", "Cargando siguiente área..."
    };
    public static final String selectLabels[] = {
        "Select", "Sélectionner", "Scegli", "Auswählen", "Elegir"
    };
    public static final String highScoreLabels[] = {
        "High Scores", "Meilleurs scores", "Classifica", "Punktbeste", "Récord"
    };
    /**
     * These are declared final without a value, so each must be assigned exactly once in the
     * static block below.
     */
    public static final String chooseLanguageLabels[];
    public static final String autoFireLabels[];
    public static final String pauseLabels[];
    public static final String exitLabels[];
    public static final int languageSprites[];
    /**
     * Not final, so the array reference can be replaced at run time; its index order matches the
     * label arrays.
     */
    public static int menuTableIds[];
    public static int stringTableIds[];
    public static boolean enabled;
    public static int maxItems;
    public static short difficulty;

    static 
    {
        String nameLabels[] = {
            "Name:", "Nom :", "Nome:", "Name:", "Nombre:"
        };
        String connectingLabels[] = {
            "Connecting...", "Connexion...", "Connessione in corso...", "Verbindungsaufbau...", "Conectando..."
        };
        String leaderBoardLabels[] = {
            "Leader Board", "Tableau des Leaders", "I leader", "Rangliste", "Clasificación"
        };
        chooseLanguageLabels = new String[] {
            "Choose A Language", "Choisir une langue", "Scegli lingua", "Sprache auswählen", "Elige un idioma"
        };
        autoFireLabels = new String[] {
            "AUTO-FIRE", "TIR AUTOMATIQUE", "FUOCO AUTOMATICO", "AUTOMATISCHES FEUERN", "DISPARO AUTOMÁTICO"
        };
        pauseLabels = new String[] {
            "Pause", "Pause", "Pausa", "Pause", "Pausa"
        };
        exitLabels = new String[] {
            "Exit", "Quitter", "Esci", "Beenden", "Salir"
        };
        // Ordered like the label arrays, so one index selects the sprite and the text of the same
        // language.
        languageSprites = new int[] {
            Assets.LANGUAGE_SPRITE_ENGLISH, Assets.LANGUAGE_SPRITE_FRENCH, Assets.LANGUAGE_SPRITE_ITALIAN, Assets.LANGUAGE_SPRITE_GERMAN, Assets.LANGUAGE_SPRITE_SPANISH
        };
        int languageOrder[] = {
            0, 1, 2, 3, 4
        };
        menuTableIds = new int[] {
            Assets.MENU_TABLE_ENGLISH, Assets.MENU_TABLE_FRENCH, Assets.MENU_TABLE_ITALIAN, Assets.MENU_TABLE_GERMAN, Assets.MENU_TABLE_SPANISH
        };
        stringTableIds = new int[] {
            Assets.STRING_TABLE_ENGLISH, Assets.STRING_TABLE_FRENCH, Assets.STRING_TABLE_ITALIAN, Assets.STRING_TABLE_GERMAN, Assets.STRING_TABLE_SPANISH
        };
        // These are the values in effect when the class is first initialised; because they are not
        // final, other code may change them afterwards.
        enabled = true;
        maxItems = 10;
        difficulty = 3;
    }
}
