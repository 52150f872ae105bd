/*
 * Generates every resource file the game loads and writes each under its bare numeric id. The
 * files are a bitmap font rendered from DejaVu Sans, a string table per language plus a shared
 * menu table, one-colour images, box sprites, a palette package, AMR and MIDI sounds, and per
 * level a tile strip and a three-stage map. main creates the directory and runs the generators in
 * turn; each builds bytes in memory and passes them to write, which refuses data over a given cap.
 * Sprites and the font are 4-bit indexed PNGs with an mANM animation chunk that png pads to an
 * exact length.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes the game's resource files, named as SWRCApp.openResource and loadImage look them up: the
 * font, the string and menu tables of the five languages, the images, sprites, palette package and
 * sounds. All art is a plain placeholder (one-colour boxes); the font is drawn from DejaVu Sans.
 *
 * Run from the project root (needs the Debian package fonts-dejavu-core):
 *   java -Dfile.encoding=UTF-8 tools/MakeResources.java
 */
public class MakeResources {

    /**
     * Output directory for every write; main replaces it with its first argument, so it must be
     * set before any generator runs.
     */
    static File out = new File("src/main/resources");

    // Resource ids: the low 16 bits of the Assets constants; the high 16 bits are the byte lengths
    // that Sprite.load, SoundPlayer and Sprite.loadPalette read.
    static final int FONT = 56, FONT_LENGTH = 9040;
    /**
     * Indexed by language in TEXTS column order (English, French, Italian, German, Spanish); texts
     * writes STRING_TABLES[i] and an identical menu table MENU_TABLES[i] for each language.
     */
    static final int[] STRING_TABLES = { 44, 46, 48, 50, 52 }, MENU_TABLES = { 45, 47, 49, 51, 53 };
    /**
     * Both go to write only as upper bounds: these tables are never padded, so a shorter table is
     * written at its own length.
     */
    static final int STRING_TABLE_MAX = 5209, MENU_TABLE_LENGTH = 488;
    /**
     * Pairs of {resource id, exact byte length} for the language chooser's five entries, in the
     * same language order; sprite pads each file to that length.
     */
    static final int[][] LANGUAGE_SPRITES = { { 16, 243 }, { 17, 150 }, { 18, 149 }, { 19, 150 }, { 20, 188 } };
    /**
     * Plain images, written with no length limit (maxLength 0).
     */
    static final int MENU_BACKGROUND = 42, INTRO_FIRST = 32, INTRO_SECOND = 80, HIGH_SCORES_IMAGE = 81;
    /**
     * Banner and marker are sprites, so these lengths are exact sizes that png pads to, not just
     * caps.
     */
    static final int BANNER = 41, BANNER_LENGTH = 979, MARKER = 31, MARKER_LENGTH = 275;
    /**
     * Only a cap: nine 60-byte entries behind a 19-byte header come to 559 bytes.
     */
    static final int PALETTES = 79, PALETTES_LENGTH = 561;
    /**
     * Sound lengths are only caps; the AMR and MIDI files are written at their natural size.
     */
    static final int SHOT_SOUND = 75, SHOT_SOUND_LENGTH = 998, SELECT_SOUND = 76, SELECT_SOUND_LENGTH = 139;
    static final int MENU_MUSIC = 77, MENU_MUSIC_LENGTH = 7736;

    /** Assets.lineHeight: every glyph box is a whole text line high, its baseline at row 9. */
    static final int LINE_HEIGHT = 11, BASELINE = 9;

    /**
     * The generators share no state but out and write disjoint resource ids, so their order does
     * not change the files.
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            out = new File(args[0]);
        }
        // Creates the directory and any missing parents before the first write; an existing
        // directory is left as it is.
        out.mkdirs();
        font();
        texts();
        menuArt();
        sounds();
        gameArt();
        maps();
    }

    // ---------------------------------------------------------------------------------------------
    // Files

    static void write(int id, byte[] data, int maxLength) throws IOException {
        // A maxLength of 0 turns the check off; otherwise only oversize data fails and shorter
        // data is written as is, so exact sizes come from png's padding, not from here.
        if (maxLength > 0 && data.length > maxLength) {
            throw new IllegalStateException("resource " + id + " is " + data.length + " bytes, over " + maxLength);
        }
        // The file name is the bare decimal id, for example 56 for the font, with no extension.
        try (FileOutputStream stream = new FileOutputStream(new File(out, String.valueOf(id)))) {
            stream.write(data);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // PNG with the mANM chunk that Sprite.parseData reads

    /** One frame of a sprite: a box in the image strip, and the anchor that posX/posY sit on. */
    static final class Frame {
        /**
         * x is the frame's left column in the strip and is stored as two bytes. Width, height and
         * the anchor take one byte each in mANM, so values outside 0-255 keep only their low 8
         * bits; an anchorY of -5 is stored as 251.
         */
        int x, width, height, anchorX, anchorY;

        Frame(int x, int width, int height, int anchorX, int anchorY) {
            this.x = x;
            this.width = width;
            this.height = height;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    /**
     * Standard PNG chunk: big-endian data length, the 4-byte type, the data, then a CRC-32 over
     * type and data but not the length. type must be 4 ASCII letters, since exactly 4 bytes of it
     * are written.
     */
    static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CRC32 crc = new CRC32();
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(name);
        crc.update(data);
        writeInt(b, data.length);
        b.write(name, 0, 4);
        b.write(data, 0, data.length);
        writeInt(b, (int) crc.getValue());
        return b.toByteArray();
    }

    /**
     * Big-endian 32-bit write; ByteArrayOutputStream.write keeps only the low 8 bits of each
     * shifted value, so no masking is needed.
     */
    static void writeInt(ByteArrayOutputStream b, int v) {
        b.write(v >>> 24);
        b.write(v >>> 16);
        b.write(v >>> 8);
        b.write(v);
    }

    /** A PLTE chunk of the given colours. */
    static byte[] palette(int... rgb) {
        // Three bytes per colour (red, green, blue) from a 0xRRGGBB int. The first argument
        // becomes index 0, which every caller here passes as 0 and which png makes transparent
        // when a pixel uses it.
        byte[] data = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            data[i * 3] = (byte) (rgb[i] >> 16);
            data[i * 3 + 1] = (byte) (rgb[i] >> 8);
            data[i * 3 + 2] = (byte) rgb[i];
        }
        return chunk("PLTE", data);
    }

    /**
     * A 16-entry PLTE chunk: the form a sprite loaded with a palette index needs, since
     * Sprite.parseData copies a 60-byte package entry over it.
     */
    static byte[] palette16(int... rgb) {
        // copyOf pads with zeros (black) up to 16 entries or cuts a longer list, giving 48 data
        // bytes and a 60-byte chunk once length, type and CRC are added.
        return palette(Arrays.copyOf(rgb, 16));
    }

    /**
     * A 4-bit indexed PNG of the given pixels (palette indices, 0 transparent). With frames, an
     * mANM chunk is added after IHDR: sequence i holds counts[i] frames from firsts[i], shown
     * 1000 / delays[i] ms each. The mANM chunk is padded so the file is exactly length bytes.
     */
    static byte[] png(int[][] pixels, byte[] plte, Frame[] frames, int[] counts, int[] firsts, int[] delays,
            int length) throws IOException {
        // Every row must be as wide as the first, and each value is a 4-bit palette index, 0 to
        // 15.
        int height = pixels.length, width = pixels[0].length;
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        // IHDR tail: bit depth 4, colour type 3 (indexed), then default compression and filter
        // method and no interlace.
        ihdr.write(new byte[] { 4, 3, 0, 0, 0 }, 0, 5);

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int[] row : pixels) {
            // Each scanline starts with filter type 0 (none) and packs two pixels per byte, the
            // left one in the high nibble. An odd width fills the last low nibble with 0, so width
            // 5 gives 3 bytes plus the filter byte.
            raw.write(0);
            for (int x = 0; x < width; x += 2) {
                raw.write((row[x] << 4) | (x + 1 < width ? row[x + 1] : 0));
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream with its default Deflater writes the zlib stream that IDAT needs;
        // closing it in try-with-resources finishes the stream before z is read.
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }

        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(plte);
        // A one-entry tRNS gives index 0 alpha 0 and leaves every other index opaque. It is added
        // only when some pixel uses index 0, so the one-colour images and the tile strips carry
        // none.
        if (Arrays.stream(pixels).flatMapToInt(Arrays::stream).anyMatch(p -> p == 0)) {
            rest.write(chunk("tRNS", new byte[] { 0 }));
        }
        rest.write(chunk("IDAT", z.toByteArray()));
        rest.write(chunk("IEND", new byte[0]));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The fixed 8-byte PNG signature, then IHDR, which has to be the first chunk.
        file.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        file.write(chunk("IHDR", ihdr.toByteArray()));
        // mANM goes right after IHDR and before PLTE; its lower-case first letter marks it
        // ancillary in PNG chunk naming, so ordinary decoders skip it.
        if (frames != null) {
            int s = counts.length, t = frames.length;
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            // Width and height are capped at 255 because each gets one byte, and the sequence
            // count also takes one byte, so the font's 255 sequences are the most that fit.
            m.write(0);
            m.write(width > 255 ? 255 : width);
            m.write(height > 255 ? 255 : height);
            m.write(s);
            m.write(1);
            m.write(0);
            // Then one byte per sequence for its frame count, first frame and delay, as three
            // separate runs rather than interleaved.
            for (int c : counts) {
                m.write(c);
            }
            for (int f : firsts) {
                m.write(f);
            }
            for (int dl : delays) {
                m.write(dl);
            }
            // Frame columns follow as five parallel runs: x as big-endian 16 bits, so a strip may
            // be wider than 255, then width, height, anchorX and anchorY one byte each.
            for (Frame f : frames) {
                m.write(f.x >> 8);
                m.write(f.x);
            }
            for (Frame f : frames) {
                m.write(f.width);
            }
            for (Frame f : frames) {
                m.write(f.height);
            }
            for (Frame f : frames) {
                m.write(f.anchorX);
            }
            for (Frame f : frames) {
                m.write(f.anchorY);
            }
            // Size of the whole file before padding: the 33 bytes already in file (8-byte
            // signature plus the 25-byte IHDR chunk), mANM's 12 bytes of length, type and CRC, its
            // data, and the rest.
            int used = file.size() + 12 + m.size() + rest.size();
            if (length > 0) {
                if (used > length) {
                    throw new IllegalStateException("sprite needs " + used + " bytes, over " + length);
                }
                // The zero padding goes inside the mANM data before the chunk is built, so its
                // length field and CRC cover it and the file comes out exactly length bytes.
                m.write(new byte[length - used]);
            }
            file.write(chunk("mANM", m.toByteArray()));
        }
        // rest holds PLTE, the optional tRNS, IDAT and IEND, in that order.
        file.write(rest.toByteArray());
        return file.toByteArray();
    }

    /** A plain image of one colour, for loadImage. */
    static byte[] image(int width, int height, int rgb) throws IOException {
        // Every pixel is index 1, the given colour, so no tRNS is added and the image is fully
        // opaque. With no frames there is no mANM and no padding.
        int[][] pixels = new int[height][width];
        for (int[] row : pixels) {
            Arrays.fill(row, 1);
        }
        return png(pixels, palette(0, rgb), null, null, null, null, 0);
    }

    // ---------------------------------------------------------------------------------------------
    // Font: TextBox draws glyph frameData[indexBase + c] of SWRCApp.font for char c

    static void font() throws IOException {
        Font face;
        try {
            // 9-point DejaVu Sans read from the Debian font path; any load failure is rethrown as
            // an IOException that names the package.
            face = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))
                    .deriveFont(9f);
        } catch (Exception e) {
            throw new IOException("DejaVu Sans is needed (Debian package fonts-dejavu-core)", e);
        }
        List<Integer> chars = new ArrayList<>();
        // '?' goes in first so it is frame 0, the glyph that every character without one falls
        // back to (a firsts entry of 0).
        chars.add((int) '?');
        for (int c = 33; c < 256; c++) {
            // Skips DEL and the C1 range 127-160, 0xA7 (whose character TEXTS uses as the version
            // marker), 0xAD (soft hyphen) and '?', already added. The rest of 33-255 gets a glyph,
            // 187 frames in all.
            if ((c < 127 || c > 160) && c != 0xA7 && c != 0xAD && c != '?') {
                chars.add(c);
            }
        }
        // One 16 by 11 cell is reused for every character and cleared to transparent before each
        // draw.
        BufferedImage cell = new BufferedImage(16, LINE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        List<int[][]> glyphs = new ArrayList<>();
        int stripWidth = 0;
        // Each character gets a fresh Graphics on the shared cell, disposed after drawing, so
        // settings never carry over between glyphs.
        for (int c : chars) {
            Graphics2D g = cell.createGraphics();
            g.setBackground(new Color(0, 0, 0, 0));
            g.clearRect(0, 0, 16, LINE_HEIGHT);
            // Anti-aliasing off keeps edges hard, so the alpha test below can treat any non-zero
            // alpha as ink.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(face);
            g.setColor(Color.WHITE);
            // Drawn at x 2 on baseline row 9; the column scan below trims the empty columns, so
            // the 2-pixel offset does not end up in the glyph.
            g.drawString(String.valueOf((char) c), 2, BASELINE);
            g.dispose();
            // Finds the leftmost and rightmost columns with any ink. Rows are not trimmed, so
            // every glyph keeps the full line height with its baseline at row 9.
            int left = 16, right = -1;
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < LINE_HEIGHT; y++) {
                    // The top byte of the ARGB value is alpha.
                    if ((cell.getRGB(x, y) >>> 24) != 0) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            // Cuts the inked columns into a one-bit glyph: index 1 (white) where inked, 0
            // (transparent) elsewhere.
            int[][] glyph = new int[LINE_HEIGHT][right - left + 1];
            for (int y = 0; y < LINE_HEIGHT; y++) {
                for (int x = left; x <= right; x++) {
                    glyph[y][x - left] = (cell.getRGB(x, y) >>> 24) != 0 ? 1 : 0;
                }
            }
            glyphs.add(glyph);
            // The glyph widths add up to the width of the single strip they are packed into.
            stripWidth += glyph[0].length;
        }
        int[][] pixels = new int[LINE_HEIGHT][stripWidth];
        Frame[] frames = new Frame[glyphs.size()];
        // Lays the glyphs side by side in list order, so frame i is chars.get(i) and its x is the
        // sum of the widths before it.
        for (int i = 0, x = 0; i < frames.length; i++) {
            int[][] glyph = glyphs.get(i);
            for (int y = 0; y < LINE_HEIGHT; y++) {
                System.arraycopy(glyph[y], 0, pixels[y], x, glyph[y].length);
            }
            // Anchor at the left column of the bottom row, (0, 10), so a glyph is placed by its
            // lower-left corner.
            frames[i] = new Frame(x, glyph[0].length, LINE_HEIGHT, 0, LINE_HEIGHT - 1);
            x += glyph[0].length;
        }
        // Sequence c starts at the glyph of char c, '?' (frame 0) where there is none. Char 255
        // reads the first delay byte, so that byte holds its frame. The counts only have to add
        // up to the number of frames.
        int[] counts = new int[255], firsts = new int[255], delays = new int[255];
        for (int c = 0; c < 255; c++) {
            // indexOf gives -1 for a character without a glyph, which max turns into frame 0, the
            // '?'.
            firsts[c] = Math.max(0, chars.indexOf(c));
            // '?' sits at index 0, so a firsts test alone would miss it, which is why it is named
            // here; characters without a glyph get a count of 0.
            counts[c] = firsts[c] > 0 || c == '?' ? 1 : 0;
        }
        delays[0] = chars.indexOf(255);
        // Sequence 0 (char 0, which has no glyph) takes whatever is left, so the counts total the
        // frame count: 186 glyphs below 255 count 1 each and there are 187 frames, so counts[0] is
        // 1.
        counts[0] = frames.length - Arrays.stream(counts).sum();
        // FONT_LENGTH is both the exact size png pads to and the cap that write checks.
        write(FONT, png(pixels, palette(0, 0xffffff), frames, counts, firsts, delays, FONT_LENGTH), FONT_LENGTH);
    }

    // ---------------------------------------------------------------------------------------------
    // String and menu tables

    /**
     * The texts, one row per string id (id = row + 1), in LocalizedStrings' language order:
     * English, French, Italian, German, Spanish. '|' breaks a line; '\u00a7' shows MIDlet-Version.
     */
    static final String[][] TEXTS = {
        { "MAIN", "Main Menu", "Menu principal", "Menu principale", "Hauptmenü", "Menú principal" },
        { "CAMPAIGN", "Campaign", "Campagne", "Campagna", "Kampagne", "Campaña" },
        { "LEVELS", "Level Select", "Choix du niveau", "Scelta livello", "Levelauswahl", "Elegir nivel" },
        { "OPTIONS", "Options", "Options", "Opzioni", "Optionen", "Opciones" },
        { "SCORES", "High Scores", "Meilleurs scores", "Punteggi", "Bestenliste", "Récords" },
        { "HELP", "Help", "Aide", "Guida", "Hilfe", "Ayuda" },
        { "EXIT", "Exit", "Quitter", "Esci", "Beenden", "Salir" },
        { "SELECT", "Select", "Choisir", "Scegli", "Wählen", "Elegir" },
        { "BACK", "Back", "Retour", "Indietro", "Zurück", "Volver" },
        { "NEW", "New Campaign", "Nouvelle campagne", "Nuova campagna", "Neue Kampagne", "Nueva campaña" },
        { "CONTINUE", "Continue", "Continuer", "Continua", "Fortsetzen", "Continuar" },
        { "LEVEL1", "Level 1: Outpost", "Niveau 1 : Avant-poste", "Livello 1: Avamposto", "Level 1: Posten", "Nivel 1: Puesto" },
        { "LEVEL2", "Level 2: Canyon", "Niveau 2 : Canyon", "Livello 2: Canyon", "Level 2: Schlucht", "Nivel 2: Cañón" },
        { "LEVEL3", "Level 3: Foundry", "Niveau 3 : Fonderie", "Livello 3: Fonderia", "Level 3: Gießerei", "Nivel 3: Fundición" },
        { "LEVEL4", "Level 4: Causeway", "Niveau 4 : Chaussée", "Livello 4: Argine", "Level 4: Damm", "Nivel 4: Calzada" },
        { "LEVEL5", "Level 5: Keep", "Niveau 5 : Donjon", "Livello 5: Rocca", "Level 5: Festung", "Nivel 5: Torreón" },
        { "SOUND", "Sound", "Son", "Suoni", "Ton", "Sonido" },
        { "MUSIC", "Music", "Musique", "Musica", "Musik", "Música" },
        { "VIBRATION", "Vibration", "Vibreur", "Vibrazione", "Vibration", "Vibración" },
        { "LANGUAGE", "Language", "Langue", "Lingua", "Sprache", "Idioma" },
        { "OFF", "Off", "Non", "No", "Aus", "No" },
        { "ON", "On", "Oui", "Sì", "An", "Sí" },
        { "HOWTO", "How to Play", "Comment jouer", "Come giocare", "Spielanleitung", "Cómo jugar" },
        { "CONTROLS", "Controls", "Commandes", "Comandi", "Steuerung", "Controles" },
        { "ABOUT", "About", "À propos", "Informazioni", "Info", "Acerca de" },
        { "PAUSED", "Paused", "Pause", "Pausa", "Pause", "Pausa" },
        { "RESUME", "Resume", "Reprendre", "Riprendi", "Weiter", "Reanudar" },
        { "QUIT", "Quit", "Abandonner", "Abbandona", "Aufgeben", "Abandonar" },
        { "LOST", "Squad Lost", "Escouade perdue", "Squadra persa", "Trupp verloren", "Escuadra perdida" },
        { "RETRY", "Retry", "Réessayer", "Riprova", "Nochmal", "Reintentar" },
        { "CHANGE", "Change Squad", "Changer d'escouade", "Cambia squadra", "Trupp wechseln", "Cambiar escuadra" },
        { "QUIT_ASK", "Quit the game?", "Quitter le jeu ?", "Uscire dal gioco?", "Spiel beenden?", "¿Salir del juego?" },
        { "CLEAR_ASK", "Clear all scores?", "Effacer les scores ?", "Cancellare i punteggi?", "Punkte löschen?", "¿Borrar los récords?" },
        { "YES", "Yes", "Oui", "Sì", "Ja", "Sí" },
        { "NO", "No", "Non", "No", "Nein", "No" },
        { "ORDERS", "Orders", "Ordres", "Ordini", "Befehl", "Órdenes" },
        { "REPORT", "Report", "Rapport", "Rapporto", "Bericht", "Informe" },
        { "OBJECTIVE", "Objective", "Objectif", "Obiettivo", "Ziel", "Objetivo" },
        { "INTRO_PAGE",
            "Five sectors stand between your squad and home. Pick three troopers, then fight through each sector's three areas.",
            "Cinq secteurs séparent votre escouade du retour. Choisissez trois soldats, puis traversez les trois zones de chaque secteur.",
            "Cinque settori separano la squadra da casa. Scegli tre soldati e attraversa le tre aree di ogni settore.",
            "Fünf Sektoren trennen deinen Trupp von der Heimat. Wähle drei Soldaten und kämpfe dich durch die drei Gebiete jedes Sektors.",
            "Cinco sectores separan a tu escuadra de casa. Elige tres soldados y cruza las tres zonas de cada sector." },
        { "BRIEF1",
            "Outpost: clear the patrols along the road and reach the gate.",
            "Avant-poste : éliminez les patrouilles sur la route et atteignez la porte.",
            "Avamposto: elimina le pattuglie sulla strada e raggiungi il cancello.",
            "Posten: schalte die Streifen an der Straße aus und erreiche das Tor.",
            "Puesto: elimina las patrullas del camino y llega a la puerta." },
        { "BRIEF2",
            "Canyon: push through the pass. Watch the slopes for gunners.",
            "Canyon : franchissez le col. Méfiez-vous des tireurs.",
            "Canyon: supera il passo. Attenzione ai tiratori.",
            "Schlucht: durchquere den Pass. Achte auf Schützen.",
            "Cañón: cruza el paso. Cuidado con los tiradores." },
        { "BRIEF3",
            "Foundry: the works are guarded by walkers. Take them down.",
            "Fonderie : des marcheurs gardent l'usine. Abattez-les.",
            "Fonderia: dei camminatori sorvegliano la fabbrica. Abbattili.",
            "Gießerei: Läufer bewachen das Werk. Schalte sie aus.",
            "Fundición: unos andadores vigilan la fábrica. Derríbalos." },
        { "BRIEF4",
            "Causeway: hold the crossing and stop the convoy.",
            "Chaussée : tenez le passage et arrêtez le convoi.",
            "Argine: tieni il passaggio e ferma il convoglio.",
            "Damm: halte den Übergang und stoppe den Konvoi.",
            "Calzada: defiende el paso y detén el convoy." },
        { "BRIEF5",
            "Keep: storm the last stronghold and destroy its guardian.",
            "Donjon : prenez la dernière forteresse et détruisez son gardien.",
            "Rocca: espugna l'ultima fortezza e distruggi il suo guardiano.",
            "Festung: stürme die letzte Burg und zerstöre ihren Wächter.",
            "Torreón: asalta la última fortaleza y destruye a su guardián." },
        { "END1", "The outpost is ours. On to the canyon.", "L'avant-poste est à nous. En route pour le canyon.",
            "L'avamposto è nostro. Ora il canyon.", "Der Posten ist unser. Weiter zur Schlucht.",
            "El puesto es nuestro. Ahora, el cañón." },
        { "END2", "The pass is open. The foundry lies ahead.", "Le col est ouvert. La fonderie vous attend.",
            "Il passo è aperto. Avanti verso la fonderia.", "Der Pass ist frei. Voraus liegt die Gießerei.",
            "El paso está abierto. Sigue la fundición." },
        { "END3", "The foundry is silent. Head for the causeway.", "La fonderie se tait. Direction la chaussée.",
            "La fonderia tace. Verso l'argine.", "Die Gießerei schweigt. Auf zum Damm.",
            "La fundición calla. Rumbo a la calzada." },
        { "END4", "The crossing holds. Only the keep remains.", "Le passage tient. Reste le donjon.",
            "Il passaggio regge. Resta la rocca.", "Der Übergang hält. Nur die Festung bleibt.",
            "El paso resiste. Solo queda el torreón." },
        { "END5", "The keep has fallen. Your squad goes home.", "Le donjon est tombé. L'escouade rentre.",
            "La rocca è caduta. La squadra torna a casa.", "Die Festung ist gefallen. Dein Trupp kehrt heim.",
            "El torreón ha caído. Tu escuadra vuelve a casa." },
        { "OBJ1", "Destroy the armoured target. Its health shows at the top.",
            "Détruisez la cible blindée. Sa santé s'affiche en haut.",
            "Distruggi il bersaglio corazzato. La sua salute è in alto.",
            "Zerstöre das gepanzerte Ziel. Seine Energie steht oben.",
            "Destruye el objetivo blindado. Su salud se ve arriba." },
        { "OBJ2", "Bring down the gun walker before it reaches you.",
            "Abattez le marcheur avant qu'il vous atteigne.",
            "Abbatti il camminatore prima che ti raggiunga.",
            "Bring den Läufer zu Fall, bevor er dich erreicht.",
            "Derriba al andador antes de que te alcance." },
        { "OBJ3", "Destroy the foundry guardian and its escort.",
            "Détruisez le gardien de la fonderie et son escorte.",
            "Distruggi il guardiano della fonderia e la scorta.",
            "Zerstöre den Wächter der Gießerei und seine Eskorte.",
            "Destruye al guardián de la fundición y su escolta." },
        { "OBJ4", "Stop the command carrier on the causeway.",
            "Arrêtez le transport de commandement sur la chaussée.",
            "Ferma il mezzo di comando sull'argine.",
            "Stoppe den Kommandoträger auf dem Damm.",
            "Detén el transporte de mando en la calzada." },
        { "OBJ5", "Destroy the guardian of the keep. Its reserves revive its guards.",
            "Détruisez le gardien du donjon. Ses réserves relèvent ses gardes.",
            "Distruggi il guardiano della rocca. Le sue riserve rianimano le guardie.",
            "Zerstöre den Wächter der Festung. Seine Reserven beleben die Wachen.",
            "Destruye al guardián del torreón. Sus reservas reviven a los guardias." },
        { "SQUAD_HELP",
            "Move over the troopers and press 5 to pick one. Pick three. 0 or Back undoes a pick. Then press 5 to start.",
            "Déplacez-vous sur les soldats et appuyez sur 5 pour en choisir un. Choisissez-en trois. 0 ou Retour annule. Puis appuyez sur 5.",
            "Spostati sui soldati e premi 5 per sceglierne uno. Scegline tre. 0 o Indietro annulla. Poi premi 5.",
            "Wähle mit den Pfeilen einen Soldaten und drücke 5. Wähle drei. 0 oder Zurück macht rückgängig. Dann 5 drücken.",
            "Muévete por los soldados y pulsa 5 para elegir. Elige tres. 0 o Volver deshace. Luego pulsa 5." },
        { "SCORE_HELP", "The best campaign scores. Press 0 to clear the table.",
            "Les meilleurs scores de campagne. Appuyez sur 0 pour les effacer.",
            "I migliori punteggi della campagna. Premi 0 per cancellarli.",
            "Die besten Kampagnenpunkte. Drücke 0 zum Löschen.",
            "Los mejores récords de campaña. Pulsa 0 para borrarlos." },
        { "HOWTO_PAGE",
            "Lead three troopers up through each area. Shoot enemies for points. Supplies heal the squad, add points or give a bonus; 0 spends a bonus. Reach the exit of each area; in the last one, destroy the target. A downed trooper can be revived by a living one beside it, who shares some health. The squad is lost when all three are down.",
            "Menez trois soldats à travers chaque zone. Tirez sur les ennemis pour marquer des points. Le ravitaillement soigne l'escouade, rapporte des points ou un bonus ; 0 utilise un bonus. Atteignez la sortie de chaque zone ; dans la dernière, détruisez la cible. Un soldat à terre peut être relevé par un voisin, qui lui donne de sa santé. L'escouade est perdue quand les trois sont à terre.",
            "Guida tre soldati attraverso ogni area. Spara ai nemici per fare punti. I rifornimenti curano la squadra, danno punti o un bonus; 0 usa un bonus. Raggiungi l'uscita di ogni area; nell'ultima distruggi il bersaglio. Un soldato a terra può essere rianimato da uno vicino, che gli cede salute. La squadra è persa quando tutti e tre sono a terra.",
            "Führe drei Soldaten durch jedes Gebiet. Triff Gegner für Punkte. Vorräte heilen den Trupp, bringen Punkte oder einen Bonus; 0 setzt einen Bonus ein. Erreiche den Ausgang jedes Gebiets; im letzten zerstöre das Ziel. Ein gefallener Soldat kann von einem Nachbarn wiederbelebt werden, der Energie abgibt. Der Trupp ist verloren, wenn alle drei gefallen sind.",
            "Guía a tres soldados por cada zona. Dispara a los enemigos para sumar puntos. Los suministros curan a la escuadra, dan puntos o un bonus; 0 usa un bonus. Llega a la salida de cada zona; en la última, destruye el objetivo. Un soldado caído puede ser reanimado por uno vecino, que le cede salud. La escuadra se pierde cuando caen los tres." },
        { "CONTROLS_PAGE",
            "2 4 6 8: move|1 3 7 9: diagonals|5: fire, tap twice for auto-fire|*: formation|#: rotate squad|0: revive or bonus|Right key: pause",
            "2 4 6 8 : déplacer|1 3 7 9 : diagonales|5 : tirer, deux fois : tir auto|* : formation|# : rotation|0 : relever ou bonus|Touche droite : pause",
            "2 4 6 8: muovi|1 3 7 9: diagonali|5: spara, due volte: fuoco auto|*: formazione|#: ruota squadra|0: rianima o bonus|Tasto destro: pausa",
            "2 4 6 8: bewegen|1 3 7 9: diagonal|5: feuern, zweimal: Dauerfeuer|*: Formation|#: Trupp drehen|0: beleben oder Bonus|Rechte Taste: Pause",
            "2 4 6 8: mover|1 3 7 9: diagonales|5: disparar, dos veces: automático|*: formación|#: rotar escuadra|0: reanimar o bonus|Tecla derecha: pausa" },
        { "ABOUT_PAGE", "Squad Shooter|Version \u00a7|A top-down squad shooter for MIDP 2.0 phones.",
            "Squad Shooter|Version \u00a7|Un jeu de tir en escouade vu de dessus pour téléphones MIDP 2.0.",
            "Squad Shooter|Versione \u00a7|Uno sparatutto di squadra dall'alto per telefoni MIDP 2.0.",
            "Squad Shooter|Version \u00a7|Ein Trupp-Shooter von oben für MIDP-2.0-Handys.",
            "Squad Shooter|Versión \u00a7|Un juego de disparos de escuadra visto desde arriba para móviles MIDP 2.0." },
    };

    /**
     * Linear search of column 0. Ids start at 1 so that 0 can mean no text (see textId), and an
     * unknown key throws, so a mistyped key in the screen list stops the run.
     */
    static int id(String key) {
        for (int i = 0; i < TEXTS.length; i++) {
            if (TEXTS[i][0].equals(key)) {
                return i + 1;
            }
        }
        throw new IllegalArgumentException(key);
    }

    // Item kinds: 0 opens a screen (-1 goes back), 1 shows a page, 2 cycles values, 3 sends a
    // command to SWRCApp.handleEvent.
    static Object[] item(int kind, String label, Object... rest) {
        // Lays out the kind, the label key, then the kind's own arguments, which screenRecord
        // reads back by position.
        Object[] all = new Object[rest.length + 2];
        all[0] = kind;
        all[1] = label;
        System.arraycopy(rest, 0, all, 2, rest.length);
        return all;
    }

    /**
     * Flattens the items into one array, losing their boundaries. screenRecord finds them again
     * from each item's kind, so every item must carry exactly the arguments its kind reads.
     */
    static Object[] items(Object[]... list) {
        List<Object> all = new ArrayList<>();
        for (Object[] item : list) {
            for (Object o : item) {
                all.add(o);
            }
        }
        return all.toArray();
    }

    /**
     * Builds the language-independent menu table once, then writes each language's string table
     * alongside a copy of it.
     */
    static void texts() throws IOException {
        // Menu table: little-endian words; word 0 the screen count, word 1 + i the byte offset of
        // screen i's record. Screens as SWRCApp.handleEvent and its show* calls expect them.
        Object[][] screens = {
            { "MAIN", "EXIT", "SELECT", items(item(0, "CAMPAIGN", 1), item(0, "LEVELS", 2), item(0, "OPTIONS", 3),
                item(3, "SCORES", 1000), item(0, "HELP", 4), item(0, "EXIT", -1)) },
            { "CAMPAIGN", "BACK", "SELECT", items(item(3, "NEW", 101), item(3, "CONTINUE", 102), item(0, "BACK", -1)) },
            { "LEVELS", "BACK", "SELECT", items(item(3, "LEVEL1", 201), item(3, "LEVEL2", 202), item(3, "LEVEL3", 203),
                item(3, "LEVEL4", 204), item(3, "LEVEL5", 205), item(0, "BACK", -1)) },
            { "OPTIONS", "BACK", "SELECT", items(item(2, "SOUND", 2, "OFF", "ON"), item(2, "MUSIC", 2, "OFF", "ON"),
                item(2, "VIBRATION", 2, "OFF", "ON"), item(3, "LANGUAGE", 2000), item(0, "BACK", -1)) },
            { "HELP", "BACK", "SELECT", items(item(1, "HOWTO", "HOWTO_PAGE"), item(1, "CONTROLS", "CONTROLS_PAGE"),
                item(1, "ABOUT", "ABOUT_PAGE"), item(0, "BACK", -1)) },
            { "PAUSED", "BACK", "SELECT", items(item(0, "RESUME", -1), item(3, "QUIT", 501)) },
            { "LOST", null, "SELECT", items(item(3, "RETRY", 601), item(3, "CHANGE", 602), item(3, "QUIT", 603)) },
            { null, null, null, items(item(1, "CAMPAIGN", "INTRO_PAGE"),
                item(1, "LEVEL1", "BRIEF1"), item(1, "REPORT", "END1"), item(1, "LEVEL2", "BRIEF2"), item(1, "REPORT", "END2"),
                item(1, "LEVEL3", "BRIEF3"), item(1, "REPORT", "END3"), item(1, "LEVEL4", "BRIEF4"), item(1, "REPORT", "END4"),
                item(1, "LEVEL5", "BRIEF5"), item(1, "REPORT", "END5")) },
            { "QUIT_ASK", "BACK", "SELECT", items(item(3, "YES", 801), item(0, "NO", -1)) },
            { null, null, null, items(item(1, "SQUAD_HELP", "SQUAD_HELP"), item(1, "SCORES", "SCORE_HELP")) },
            { null, null, null, items(item(1, "OBJECTIVE", "OBJ1"), item(1, "OBJECTIVE", "OBJ2"), item(1, "OBJECTIVE", "OBJ3"),
                item(1, "OBJECTIVE", "OBJ4"), item(1, "OBJECTIVE", "OBJ5")) },
            { "CLEAR_ASK", "BACK", "SELECT", items(item(3, "YES", 1101), item(0, "NO", -1)) },
        };
        // Screen records are gathered as 16-bit words; offsets[i] is where screen i starts,
        // counted in words from the first record.
        List<Short> records = new ArrayList<>();
        int[] offsets = new int[screens.length];
        for (int i = 0; i < screens.length; i++) {
            Object[] s = screens[i];
            // Taken before the screen's words are added, so it points at the screen's first word.
            offsets[i] = records.size();
            records.addAll(screenRecord(i, (String) s[0], (String) s[1], (String) s[2], (Object[]) s[3]));
        }
        ByteArrayOutputStream menu = new ByteArrayOutputStream();
        // With twelve screens the header is 1 + 12 = 13 words, so screen 0's record starts at word
        // 13, byte 26.
        int header = 1 + screens.length;
        short[] all = new short[header + records.size()];
        // Word 0: the number of screens.
        all[0] = (short) screens.length;
        for (int i = 0; i < screens.length; i++) {
            // Offsets are stored in bytes from the start of the table: (header + word offset) * 2.
            all[1 + i] = (short) ((header + offsets[i]) * 2);
        }
        for (int i = 0; i < records.size(); i++) {
            all[header + i] = records.get(i);
        }
        // Little-endian words, low byte first; write keeps the low 8 bits of w >> 8, so a -1 item
        // comes out as FF FF.
        for (short w : all) {
            menu.write(w);
            menu.write(w >> 8);
        }

        // Language l reads column 1 + l of TEXTS.
        for (int language = 0; language < 5; language++) {
            // String table: byte 0 the count N, then N + 1 big-endian offsets (entry k's text runs
            // from offset k to offset k + 1), then the Latin-1 texts. Entry 0 is unused.
            int n = TEXTS.length + 1;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int[] starts = new int[n + 1];
            // Texts begin after the count byte and the n + 1 two-byte offsets: 1 + 2 * 61 = 123
            // for 59 texts.
            int base = 1 + 2 * (n + 1);
            // starts[0] and starts[1] are equal, so the unused entry 0 is empty, and TEXTS row i
            // lands in entry i + 1, matching id().
            starts[0] = starts[1] = base;
            for (int i = 0; i < TEXTS.length; i++) {
                // getBytes replaces any character outside ISO-8859-1 with '?', so every text must
                // stay within Latin-1, one byte per character, the range the font's glyphs cover.
                byte[] b = TEXTS[i][1 + language].getBytes(StandardCharsets.ISO_8859_1);
                text.write(b, 0, b.length);
                // starts[i + 2] is where entry i + 1 ends and the next begins, so each text's
                // length is the difference of neighbouring offsets.
                starts[i + 2] = base + text.size();
            }
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            // n as one byte, then each offset big-endian, high byte first, unlike the menu table's
            // little-endian words.
            table.write(n);
            for (int s : starts) {
                table.write(s >> 8);
                table.write(s);
            }
            table.write(text.toByteArray());
            // The string table is only capped; the menu table bytes are the same for every
            // language.
            write(STRING_TABLES[language], table.toByteArray(), STRING_TABLE_MAX);
            write(MENU_TABLES[language], menu.toByteArray(), MENU_TABLE_LENGTH);
        }
    }

    /** A screen record: screenId, title, top (right soft key) and bottom (left) banner, items. */
    static List<Short> screenRecord(int screenId, String title, String top, String bottom, Object[] items) {
        List<Short> body = new ArrayList<>();
        int count = 0;
        // count rises in the for update, once per item, while i is advanced inside the body by
        // however many slots that item used.
        for (int i = 0; i < items.length; count++) {
            int kind = (Integer) items[i++];
            body.add((short) kind);
            body.add((short) id((String) items[i++]));
            // Kind 2 (cycling values) adds its value count and then one text id per value, so
            // Sound on the options screen becomes the words 2, 17, 2, 21, 22.
            if (kind == 2) {
                int values = (Integer) items[i++];
                body.add((short) values);
                for (int v = 0; v < values; v++) {
                    body.add((short) id((String) items[i++]));
                }
            } else if (kind == 1) {
                // Kind 1 (page) takes the text id of its page.
                body.add((short) id((String) items[i++]));
            } else {
                // Kinds 0 and 3 carry a plain number (a screen, -1 for back, or a command) stored
                // as is.
                body.add((short) (int) (Integer) items[i++]);
            }
        }
        List<Short> record = new ArrayList<>();
        // Five-word header: screen id, title id, top and bottom banner ids (0 where null), and the
        // item count found above.
        for (int w : new int[] { screenId, textId(title), textId(top), textId(bottom), count }) {
            record.add((short) w);
        }
        // The body follows the header directly with no per-item length, so a reader has to step
        // through the items by kind.
        record.addAll(body);
        return record;
    }

    /**
     * Null keys map to 0, the empty entry 0 of every string table.
     */
    static int textId(String key) {
        return key == null ? 0 : id(key);
    }

    // ---------------------------------------------------------------------------------------------
    // Menu images and sprites, palette package

    static void menuArt() throws IOException {
        // Full-screen 176 by 220 one-colour images, not capped.
        write(MENU_BACKGROUND, image(176, 220, 0x1c2a38), 0);
        write(INTRO_FIRST, image(176, 220, 0x20402a), 0);
        write(INTRO_SECOND, image(176, 220, 0x40281c), 0);
        write(HIGH_SCORES_IMAGE, image(176, 220, 0x2a1c38), 0);
        // The language chooser's entries, top to bottom: English, French, Italian, German, Spanish.
        int[] colours = { 0x3a6ea5, 0x5a8f3c, 0xb08a2e, 0x8c3b3b, 0x7b4fa0 };
        for (int i = 0; i < 5; i++) {
            // Each chooser entry is a one-sequence sprite with a single held 60 by 12 box in
            // palette index 1, padded to its listed length.
            sprite(LANGUAGE_SPRITES[i][0], LANGUAGE_SPRITES[i][1], palette(0, colours[i]), q(0, b(60, 12, 1)));
        }
        sprite(BANNER, BANNER_LENGTH, palette(0, 0xc8a040), q(0, b(100, 14, 1)));
        // A 5 by 11 box, anchored at (2, 5) by b's integer halving.
        sprite(MARKER, MARKER_LENGTH, palette(0, 0xe74242), q(0, b(5, 11, 1)));

        // Palette package: byte 0 the count, big-endian offsets, then whole 16-entry PLTE chunks.
        // 0: a formation leader and its vehicle; 1-4: trooper types 4, 0, 1, 2 (type 3 keeps the
        // unit sprite's own); 5-8: the squad grid's greyed-out slots.
        byte[][] entries = { sequencePalette(0x902418), sequencePalette(TROOPERS[4]), sequencePalette(TROOPERS[0]),
            sequencePalette(TROOPERS[1]), sequencePalette(TROOPERS[2]), sequencePalette(0x505050),
            sequencePalette(0x585858), sequencePalette(0x606060), sequencePalette(0x686868) };
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // Package layout: a count byte, one big-endian offset per entry with no end offset, then
        // the entries back to back.
        pack.write(entries.length);
        // at starts past the header at 1 + 2 * 9 = 19 and grows by the previous entry's length
        // once i has moved on, so entry i sits at 19 + 60 * i and the package ends at 559 bytes.
        for (int i = 0, at = 1 + 2 * entries.length; i < entries.length; i++, at += entries[i - 1].length) {
            pack.write(at >> 8);
            pack.write(at);
        }
        for (byte[] entry : entries) {
            pack.write(entry);
        }
        write(PALETTES, pack.toByteArray(), PALETTES_LENGTH);
    }

    /**
     * The colours of a box sprite's sequences (index i + 1 for sequence i): standing, moving,
     * down, hit, then two more for the longer sprites.
     */
    static byte[] sequencePalette(int rgb) {
        // Halves each channel and adds 0x80, the point halfway to white. Masking with 0xfefefe
        // first clears each channel's low bit so the halving cannot shift a bit into the channel
        // below; 0x902418 gives 0xc8928c.
        int lighter = (rgb & 0xfefefe) / 2 + 0x808080 & 0xffffff;
        // Indices 1 to 6 hold the colour, its lighter shade, dark grey, white, then the colour and
        // shade again; palette16 pads the rest with black.
        return palette16(0, rgb, lighter, 0x383838, 0xffffff, rgb, lighter);
    }

    // ---------------------------------------------------------------------------------------------
    // Game sprites: plain boxes, a colour family per kind (troopers blue, enemies red, vehicles
    // brown, shots yellow, supplies green, gold and magenta)

    /** A frame box: size, palette index of its colour, anchor; outline draws the border only. */
    static int[] b(int width, int height, int colour) {
        // Box layout: width, height, palette index, anchorX, anchorY, outline flag. The default
        // anchor is the centre by integer halving, so a 5-wide box anchors at 2.
        return new int[] { width, height, colour, width / 2, height / 2, 0 };
    }

    static int[] b(int width, int height, int colour, int anchorX, int anchorY) {
        return new int[] { width, height, colour, anchorX, anchorY, 0 };
    }

    static int[] outline(int width, int height, int colour) {
        // Flag 1: sprite colours only the border and leaves the inside at index 0, transparent.
        return new int[] { width, height, colour, width / 2, height / 2, 1 };
    }

    /** A sequence: its frames shown 1000 / delay ms each (0 holds). */
    static Object[] q(int delay, int[]... frames) {
        // frames stays an int[][] of boxes, and sprite reads the delay and the frames back by
        // position.
        return new Object[] { delay, frames };
    }

    /** A sequence of count copies of one frame. */
    static Object[] q(int delay, int count, int[] frame) {
        int[][] frames = new int[count][];
        // All count entries are the same array; sprite still lists count frames but draws one
        // strip look for them.
        Arrays.fill(frames, frame);
        return new Object[] { delay, frames };
    }

    /** A box sprite of the given sequences, exactly length bytes long; boxes of equal look share a strip slot. */
    static void sprite(int id, int length, byte[] plte, Object[]... sequences) throws IOException {
        // looks holds the distinct boxes drawn into the strip and lookX their left columns; frames
        // gets one entry per listed box, and several entries may share a look.
        List<int[]> looks = new ArrayList<>();
        List<Integer> lookX = new ArrayList<>();
        List<Frame> frames = new ArrayList<>();
        int[] counts = new int[sequences.length], firsts = new int[sequences.length], delays = new int[sequences.length];
        // stripHeight starts at 1 so the pixel array always has a row.
        int stripWidth = 0, stripHeight = 1;
        for (int s = 0; s < sequences.length; s++) {
            int[][] boxes = (int[][]) sequences[s][1];
            // One delay byte per sequence: frames show 1000 / delay ms each, and 0 holds one
            // frame.
            delays[s] = (Integer) sequences[s][0];
            counts[s] = boxes.length;
            // Frames run on across sequences, so sequence s covers frames firsts[s] to firsts[s] +
            // counts[s] - 1.
            firsts[s] = frames.size();
            for (int[] box : boxes) {
                int look = -1;
                for (int i = 0; i < looks.size(); i++) {
                    int[] o = looks.get(i);
                    // Boxes count as the same look when size, colour and outline flag match. The
                    // anchor is left out, since it goes into each Frame and not into the pixels.
                    if (o[0] == box[0] && o[1] == box[1] && o[2] == box[2] && o[5] == box[5]) {
                        look = i;
                    }
                }
                if (look < 0) {
                    look = looks.size();
                    looks.add(box);
                    lookX.add(stripWidth);
                    stripWidth += box[0];
                    // Looks go left to right, and the strip is as tall as the tallest look; rows
                    // below a shorter look stay 0, transparent.
                    stripHeight = Math.max(stripHeight, box[1]);
                }
                // Example: unit sprite 58 lists 1 + 2 + 3 + 3 = 9 frames but only 4 looks, so its
                // strip is 40 wide and 14 high.
                frames.add(new Frame(lookX.get(look), box[0], box[1], box[3], box[4]));
            }
        }
        // The array starts all 0, so every pixel that no look paints stays transparent.
        int[][] pixels = new int[stripHeight][stripWidth];
        for (int i = 0; i < looks.size(); i++) {
            int[] box = looks.get(i);
            for (int y = 0; y < box[1]; y++) {
                for (int x = 0; x < box[0]; x++) {
                    boolean edge = x == 0 || y == 0 || x == box[0] - 1 || y == box[1] - 1;
                    // Each look writes only inside its own columns, starting at lookX, so looks
                    // never overlap.
                    pixels[y][lookX.get(i) + x] = box[5] == 0 || edge ? box[2] : 0;
                }
            }
        }
        // length is both png's exact target and write's cap, so the sprite file is exactly that
        // size or the run fails.
        write(id, png(pixels, plte, frames.toArray(new Frame[0]), counts, firsts, delays, length), length);
    }

    // Trooper types 0-5: the unit sprite's own palette is type 3's; the package gives the others.
    static final int[] TROOPERS = { 0x4a8cff, 0x30c8d8, 0xa8d8ff, 0x8070ff, 0x5058c0, 0xe8e8ff };

    static void gameArt() throws IOException {
        // Two plain images with no cap: 2 is 10 by 10, and 30 is a full 176 by 220 screen.
        write(2, image(10, 10, 0xd040d0), 0);
        write(30, image(176, 220, 0x1a2430), 0);

        // Troopers (unit types 0-4: 58 with palettes; type 5: 4): standing, moving, down, hit.
        Object[][] unit = { q(4, b(10, 14, 1)), q(8, 2, b(10, 14, 2)), q(6, 3, b(10, 14, 3)), q(8, 3, b(10, 14, 4)) };
        // sequencePalette gives it 16 entries, the form needed for a package palette to be copied
        // over it.
        sprite(58, 618, sequencePalette(TROOPERS[3]), unit);
        // Type 5's own sprite, 12 by 16 boxes, with the same four sequences as the unit sprite.
        sprite(4, 594, sequencePalette(TROOPERS[5]), q(4, b(12, 16, 1)), q(8, 2, b(12, 16, 2)), q(6, 3, b(12, 16, 3)),
                q(8, 3, b(12, 16, 4)));
        // The weapon on each trooper's head: one sequence per type (66), and type 5's blade (69),
        // whose second sequence is its spinning strike.
        sprite(66, 259, palette(0, 0x28406a, 0x1c6470, 0x587088, 0x40387a, 0x282c60),
                q(0, b(6, 8, 1, 3, 11)), q(0, b(6, 8, 2, 3, 11)), q(0, b(6, 8, 3, 3, 11)), q(0, b(6, 8, 4, 3, 11)),
                q(0, b(6, 8, 5, 3, 11)));
        // A held 8 by 8 box anchored below its centre at (4, 12), then three copies of a 22 by 22
        // hollow square at delay 10.
        sprite(69, 342, palette(0, 0x8080a0, 0xf0f0ff), q(0, b(8, 8, 1, 4, 12)), q(10, 3, outline(22, 22, 2)));
        sprite(9, 162, palette(0, 0xa8d8ff), q(0, outline(5, 5, 1)));
        sprite(40, 184, palette(0, 0x101010), q(0, b(12, 4, 1, 6, -5)));
        sprite(65, 253, palette(0, 0x80c0ff), q(0, outline(20, 22, 1)));

        // Enemies: 8 and 9 (5, 43), the flyer 10, the heavy 11 (3), the charger 16 (38).
        sprite(5, 421, palette(0, 0xd04030, 0xe06050), q(4, b(12, 12, 1)), q(6, 2, b(12, 12, 2)));
        // Same layout as 5 with 14-pixel boxes: a held frame and two identical moving frames, so
        // two looks.
        sprite(43, 525, palette(0, 0xff7040, 0xff9060), q(4, b(14, 14, 1)), q(6, 2, b(14, 14, 2)));
        // Sequences 2 and 3 list the same box, so the strip holds two 26 by 14 looks, 52 wide.
        sprite(10, 809, palette(0, 0xff4080, 0xff70a0), q(4, b(26, 14, 1)), q(6, b(26, 14, 2)), q(6, b(26, 14, 2)));
        sprite(3, 526, palette(0, 0x903020), q(4, b(26, 30, 1)));
        // As with 10, sequences 2 and 3 share one look, which leaves two 30-wide looks.
        sprite(38, 1011, palette(0, 0xc02020, 0xe04040), q(4, b(30, 22, 1)), q(6, b(30, 22, 2)), q(6, b(30, 22, 2)));

        // Enemy squads (22 for 12-14 and 22-24, 26 for 17, 28 for 19, 35 for 18, 72 for 20, 8 for
        // 21): idle, moving, attacking, destroyed; palette 0 marks a formation's leader.
        sprite(22, 740, sequencePalette(0xe06030), q(4, b(16, 16, 1)), q(6, 2, b(16, 16, 2)), q(6, 2, b(16, 16, 5)),
                q(6, 3, b(16, 16, 3)));
        // The fourth sequence uses index 3, the same dark grey that sequencePalette puts at index
        // 3.
        sprite(26, 658, palette(0, 0xc05000, 0xd87020, 0x383838), q(4, b(20, 20, 1)), q(6, 2, b(20, 20, 2)),
                q(6, 2, b(20, 20, 2)), q(6, 3, b(20, 20, 3)));
        sprite(28, 706, palette(0, 0xa04060, 0xc06080, 0x383838), q(4, b(20, 20, 1)), q(6, 2, b(20, 20, 2)),
                q(6, 2, b(20, 20, 2)), q(6, 3, b(20, 20, 3)));
        sprite(35, 637, palette(0, 0xd08020, 0xe0a040, 0x383838), q(4, b(20, 20, 1)), q(6, 2, b(20, 20, 2)),
                q(6, 2, b(20, 20, 2)), q(6, 3, b(20, 20, 3)));
        sprite(72, 310, palette(0, 0xb03030, 0xd05050, 0x383838), q(4, b(16, 16, 1)), q(6, 2, b(16, 16, 2)),
                q(6, 2, b(16, 16, 2)), q(6, 3, b(16, 16, 3)));
        sprite(8, 676, palette(0, 0xff3030, 0xff6060, 0x383838), q(4, b(22, 22, 1)), q(6, 2, b(22, 22, 2)),
                q(6, 2, b(22, 22, 2)), q(6, 3, b(22, 22, 3)));
        // Their vehicles: idle, two attacks, deployed, deflecting, firing (18 only).
        Object[][] vehicle = { q(0, b(22, 8, 1, 11, -4)), q(8, 3, b(26, 10, 2, 13, -4)), q(8, 3, b(26, 10, 2, 13, -4)),
            q(0, b(22, 8, 3, 11, -4)), q(8, 3, b(22, 8, 4, 11, -4)) };
        // Among the vehicles only 12 gets a 16-entry palette; the others keep short PLTE chunks.
        sprite(12, 626, palette16(0, 0x806040, 0xa07850, 0x504030, 0xffffff), vehicle);
        // 27 and 29 reuse the five vehicle sequences unchanged, with their own colours.
        sprite(27, 658, palette(0, 0x705030, 0x906840, 0x483420, 0xffffff), vehicle);
        sprite(29, 552, palette(0, 0x604838, 0x806050, 0x403028, 0xffffff), vehicle);
        // 36 repeats the five vehicle sequences and adds a sixth held one in the fifth colour.
        sprite(36, 784, palette(0, 0x8a6a40, 0xaa8a58, 0x5a4428, 0xffffff, 0xffa040), vehicle[0], vehicle[1], vehicle[2],
                vehicle[3], vehicle[4], q(0, b(26, 10, 5, 13, -4)));
        // 73 has only two sequences, with smaller boxes than the vehicle set.
        sprite(73, 412, palette(0, 0x5a4030, 0x7a5a40), q(0, b(20, 8, 1, 10, -4)), q(8, 3, b(24, 10, 2, 12, -4)));

        // Shots: the pool's first sequence holds one frame per phase, upright then sideways.
        sprite(39, 454, palette(0, 0xffff60, 0xffc040, 0xff5050, 0xff9040, 0xffffff, 0xff60ff),
                q(0, b(2, 6, 1), b(3, 7, 2), b(3, 3, 3), b(4, 4, 4), b(6, 2, 1), b(7, 3, 2), b(3, 3, 3), b(4, 4, 4)),
                q(0, b(4, 4, 5)), q(0, b(5, 5, 6)), q(0, b(4, 4, 3)));
        // A held 6 by 6 box, two 6 by 6 frames in a second colour, then three 12 by 12 frames:
        // three looks side by side, 24 wide and 12 high.
        sprite(57, 649, palette(0, 0x808080, 0xff9040, 0xff6020), q(0, b(6, 6, 1)), q(8, 2, b(6, 6, 2)),
                q(8, 3, b(12, 12, 3)));
        // Blasts: the world's hit effect (11) and the three splash pools (13, 14, 15).
        sprite(11, 292, palette(0, 0xffffff), q(8, 2, b(8, 8, 1)));
        // Each splash is three identical frames at delay 8, so each strip holds a single look.
        sprite(13, 653, palette(0, 0xff9020), q(8, 3, b(16, 16, 1)));
        sprite(14, 527, palette(0, 0xffd040), q(8, 3, b(12, 12, 1)));
        sprite(15, 340, palette(0, 0xff4020), q(8, 3, b(10, 10, 1)));

        // Supplies 32-38: heal, heal, points (three), bonus, and an empty crate.
        sprite(37, 418, palette(0, 0x30d040, 0x80f080, 0xe0c020, 0xf0e060, 0xffb020, 0xe040e0, 0x909090),
                q(0, b(10, 10, 1)), q(0, b(10, 10, 2)), q(0, b(10, 10, 3)), q(0, b(10, 10, 4)), q(0, b(10, 10, 5)),
                q(0, b(10, 10, 6)), q(0, b(10, 10, 7)));
        // Structures: bunker 25 (two tiles), tower 26 (intact, damaged), the bonus sweep (1),
        // the hazard (21, entity 144) and the reserve post (23, entity 29).
        sprite(71, 456, palette(0, 0x8c8c8c, 0x4a4a4a), q(0, b(32, 16, 1, 8, 8)), q(0, b(32, 16, 2, 8, 8)));
        // The second sequence lists two looks, so it cycles two frames at delay 8, while the first
        // holds one.
        sprite(70, 524, palette(0, 0x9a9a9a, 0x6a6a6a, 0x3a3a3a), q(0, b(16, 16, 1)), q(8, b(16, 16, 2), b(16, 16, 3)));
        // A 176-wide bar, as wide as the full-screen images.
        sprite(1, 671, palette(0, 0xffa040), q(0, b(176, 4, 1)));
        sprite(21, 353, palette(0, 0xff5a20), q(0, b(14, 14, 1)));
        sprite(23, 302, palette(0, 0x8040c0), q(0, b(10, 10, 1)));

        // The squad grid's slots, one per trooper type (62, 63, 64, 61, 60, 59), placed by their
        // top-left corner; those a palette can grey out need 16-entry palettes.
        int[] slots = { 62, 63, 64, 61, 60, 59 };
        // lengths[t] is the exact file size for slots[t], by trooper type.
        int[] lengths = { 458, 387, 432, 411, 394, 400 };
        // Types run 0 to 5, matching TROOPERS, slots and lengths by position.
        for (int type = 0; type < 6; type++) {
            sprite(slots[type], lengths[type], palette16(0, TROOPERS[type]), q(0, b(32, 32, 1, 0, 0)));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Tilesets and maps: per level (GameWorld.unitSpriteIds) a map of three stages and a strip of
    // 16-pixel tiles

    /** Tile ids 1-8: ground, wall, chasm, mud, exit, hazard floor, path, slide. */
    static final int[][] TILESETS = {
        { 7, 0xb8a070, 0x5a5040, 0x203850, 0x6a5a30, 0x40c060, 0xa05030, 0xc8b890, 0xd8d0a0 },
        { 34, 0xa06848, 0x4a2818, 0x301810, 0x6a4020, 0x40c060, 0xb04020, 0xc09070, 0xd0a080 },
        { 68, 0x787878, 0x303030, 0x181818, 0x505030, 0x40c060, 0xc05020, 0x9a9a9a, 0xb0b0a0 },
        { 25, 0x6a8a5a, 0x2a3a2a, 0x2050a0, 0x4a5a2a, 0x40c060, 0xa04020, 0x8aaa7a, 0xa0c090 },
        { 55, 0x8080a0, 0x3a3a50, 0x1a1a30, 0x505040, 0x40c060, 0xa04040, 0xa0a0c0, 0xb8b8d0 },
    };
    /**
     * Indexed by level: MAPS[l] is the map file for TILESETS[l], and MAP_LENGTHS[l] is only its
     * cap, with no padding.
     */
    static final int[] MAPS = { 6, 33, 67, 24, 54 }, MAP_LENGTHS = { 5541, 5937, 5733, 6717, 5529 };

    /**
     * Map legend: tile id, kind (0 walkable), flag. Flags below 128 and 0x90 place entities
     * (GameWorld.placeEntity); the others are markers.
     */
    static final String LEGEND = "# 2 1 0|. 1 0 0|~ 3 0 133|m 4 0 160|E 5 0 238|x 6 0 144|p 7 0 146|f 8 0 179|"
            + "w 1 0 176|a 1 0 180|1 1 0 177|2 1 0 178|t 1 0 147|S 1 0 1|g 1 0 8|G 1 0 9|F 1 0 10|B 1 0 11|"
            + "W 1 0 12|T 1 0 13|Q 1 0 14|K 1 0 16|L 1 0 17|M 1 0 18|N 1 0 19|R 1 0 20|Z 1 0 21|A 1 0 22|"
            + "C 1 0 23|D 1 0 24|H 1 0 25|h 1 0 26|o 1 0 27|r 1 0 29|+ 1 0 32|* 1 0 33|$ 1 0 34|% 1 0 35|"
            + "& 1 0 36|b 1 0 37|? 1 0 38";

    /**
     * The fifteen stages, three per level; the squad starts at S and leaves at E. Each level's last
     * stage holds its target; in level 4 the carrier that ends the round flies from the path box
     * straight up off the map, so that column stays open to the top, and is no exit: the squad
     * follows it there.
     */
    static final String[][][] STAGES = {
        {
            { "###########", "####EEE####", "#.........#", "#..g...g..#", "#.........#", "#...+.....#",
              "#.###..##.#", "#.........#", "#..g......#", "#......g..#", "#.........#", "#..$......#",
              "#.##...##.#", "#.........#", "#.g.....g.#", "#.........#", "#.....b...#", "#.##...##.#",
              "#.........#", "#...g.....#", "#.........#", "#.........#", "#....S....#", "#.........#",
              "#.........#", "###########" },
            { "###########", "#EEE.....##", "#.........#", "#..G...G..#", "#.........#", "#~~~..~~~~#",
              "#.........#", "#.h...W...#", "#.........#", "#...*.....#", "#..x...x..#", "#.........#",
              "#g.....g..#", "#.........#", "###...#####", "#.........#", "#..G......#", "#......x..#",
              "#.........#", "#....g....#", "#.........#", "#.........#", "#..S......#", "#.........#",
              "#.........#", "###########" },
            { "###########", "####EEE####", "#.........#", "#....K....#", "#.........#", "#.........#",
              "#..g...g..#", "#.........#", "#.........#", "#..%......#", "#.........#", "#.##...##.#",
              "#.........#", "#.g.....g.#", "#.........#", "#....+....#", "#.........#", "#.........#",
              "#.........#", "#....S....#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
        },
        {
            { "###########", "######EEE##", "#.........#", "#..G...F..#", "#.........#", "#.H.......#",
              "#.........#", "#mmmm.....#", "#mmmm..&..#", "#.........#", "#...G.....#", "#.........#",
              "#.....H...#", "#.........#", "#..mmmmm..#", "#..mmmmm..#", "#.........#", "#g.......g#",
              "#.........#", "#.........#", "#.........#", "#...S.....#", "#.........#", "#.........#",
              "#.........#", "###########" },
            { "###########", "##EEE######", "#.........#", "#.........#", "#ttttttttt#", "#....B....#",
              "#.........#", "#.........#", "#ttttttttt#", "#.........#", "#ff.....?.#", "####......#",
              "#.........#", "#...W.....#", "#.........#", "#.g.....g.#", "#.........#", "#.........#",
              "#.........#", "#....S....#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
            { "###########", "####EEE####", "#.........#", "#.w.....w.#", "#.........#", "#....L....#",
              "#.........#", "#.w.....w.#", "#.........#", "#...Q.....#", "#....a....#", "#.........#",
              "#.g.....g.#", "#.........#", "#.........#", "#...G.....#", "#.........#", "#.........#",
              "#....S....#", "#.........#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
        },
        {
            { "###########", "#EEE......#", "#.........#", "#...T.....#", "#.........#", "#.........#",
              "#.h.....h.#", "#.........#", "#.........#", "#..g...g..#", "#.........#", "##..###..##",
              "#.........#", "#...*.....#", "#.........#", "#.G.....G.#", "#.........#", "#.........#",
              "#.........#", "#....S....#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
            { "###########", "######EEE##", "#.........#", "#....F....#", "#.........#", "#..x...x..#",
              "#.........#", "#tttttttt.#", "#...B.....#", "#.........#", "#tttttttt.#", "#.........#",
              "#.mmm..$..#", "#.mmm.....#", "#.........#", "#.x.....x.#", "#.........#", "#...g.g...#",
              "#.........#", "#....S....#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
            { "###########", "#EEE......#", "#.........#", "#.....ppp.#", "#.....ppp.#", "#.........#",
              "#.o.....o.#", "#.........#", "#.........#", "#......M..#", "#.........#", "#.o.....o.#",
              "#.........#", "#....+....#", "#.........#", "#.........#", "#.........#", "#....S....#",
              "#.........#", "#.........#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
        },
        {
            { "###########", "####EEE####", "#.........#", "#..G...G..#", "#.........#", "#.H.......#",
              "#.........#", "#~~~~..~~~#", "#.........#", "#.....W...#", "#.........#", "#.$.......#",
              "#.........#", "#~~..~~~~~#", "#.........#", "#.g.....g.#", "#.........#", "#.........#",
              "#.........#", "#....S....#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
            { "###########", "##EEE######", "#.........#", "#.....F...#", "#.........#", "#...T.....#",
              "#.........#", "#.........#", "#..&...*..#", "#.........#", "#.g.....g.#", "#.........#",
              "#.........#", "#...G.....#", "#.........#", "#.........#", "#.........#", "#....S....#",
              "#.........#", "#.........#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
            { "#####.#####", "#EE.......#", "#....p....#", "#....p....#", "#1.......1#", "#....N....#",
              "#1.......1#", "#.........#", "#2..R....2#", "#.........#", "#2.......2#", "#.........#",
              "#.........#", "#.........#", "#....+....#", "#.........#", "#.........#", "#.........#",
              "#....S....#", "#.........#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
        },
        {
            { "###########", "#EEE......#", "#.........#", "#..G...G..#", "#.........#", "#..x...x..#",
              "#.........#", "#....B....#", "#.........#", "#.h.....h.#", "#.........#", "#.........#",
              "#..g...g..#", "#.........#", "#..%......#", "#.........#", "#.........#", "#.........#",
              "#....S....#", "#.........#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
            { "###########", "######EEE##", "#.........#", "#..T......#", "#.........#", "#......W..#",
              "#.........#", "#....F....#", "#.........#", "#.........#", "#.G.....G.#", "#.........#",
              "#...b.....#", "#.........#", "#.........#", "#.........#", "#.........#", "#....S....#",
              "#.........#", "#.........#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
            { "###########", "####EEE####", "#.........#", "#....Z....#", "#.........#", "#..A.C.D..#",
              "#.........#", "#.........#", "#.r.....r.#", "#.........#", "#.........#", "#....*....#",
              "#.........#", "#.........#", "#.........#", "#.........#", "#.........#", "#....S....#",
              "#.........#", "#.........#", "#.........#", "#.........#", "#.........#", "#.........#",
              "#.........#", "###########" },
        },
    };

    static void maps() throws IOException {
        // Legend rows indexed by character code: legend[c] is {tile id, kind, flag}, the three
        // layers that block writes in that order.
        int[][] legend = new int[128][];
        // Entries split on '|' and fields on single spaces, so each entry needs exactly one space
        // between its four fields.
        for (String entry : LEGEND.split("\\|")) {
            String[] p = entry.split(" ");
            // Indexed by the character's code, so legend characters must be below 128.
            legend[p[0].charAt(0)] = new int[] { Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]) };
        }
        // One tile strip and one map file per level, five of each.
        for (int level = 0; level < 5; level++) {
            int[] tiles = TILESETS[level];
            // The 16-row strip holds 8 tiles of 16 pixels; every pixel of tile k (k = 1 + x / 16)
            // holds palette index k, so tile id and palette index match.
            int[][] strip = new int[16][16 * 8];
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16 * 8; x++) {
                    strip[y][x] = 1 + x / 16;
                }
            }
            // The palette puts TILESETS[level][k] at index k, and with no index-0 pixel the strip
            // gets no tRNS; tiles[0] is the strip's file id.
            write(tiles[0], png(strip, palette(0, tiles[1], tiles[2], tiles[3], tiles[4], tiles[5], tiles[6], tiles[7],
                    tiles[8]), null, null, null, null, 0), 0);

            // Map: byte 0 the number of blocks (one per stage), then big-endian offsets of each
            // block and of the end. A block starts with 4 bytes GameWorld.loadMap skips.
            List<byte[]> blocks = new ArrayList<>();
            for (int stage = 0; stage < 3; stage++) {
                // Block names run from L1S1 to L5S3.
                blocks.add(block("L" + (level + 1) + "S" + (stage + 1), STAGES[level][stage], legend));
            }
            ByteArrayOutputStream map = new ByteArrayOutputStream();
            map.write(blocks.size());
            // Three blocks take four offsets, the last marking the end, so the first block starts
            // at 1 + 2 * 4 = 9 and each later offset adds the previous block's length.
            int at = 1 + 2 * (blocks.size() + 1);
            for (int i = 0; i <= blocks.size(); i++) {
                map.write(at >> 8);
                map.write(at);
                // The final pass, with i equal to the block count, writes the end offset without
                // adding to it.
                at += i < blocks.size() ? blocks.get(i).length : 0;
            }
            for (byte[] block : blocks) {
                map.write(block);
            }
            write(MAPS[level], map.toByteArray(), MAP_LENGTHS[level]);
        }
    }

    /**
     * One stage: after the 4 skipped bytes, the strip width (LE), the tile size at bytes 4 and 5,
     * the name at byte 20 padded to 4, 4 unused bytes, columns and rows (LE), 12 unused bytes, then
     * the tile-id, kind and flag layers, each padded to 4.
     */
    static byte[] block(String name, String[] rows, int[][] legend) {
        // cols comes from the first row; every row is checked against it below, so a ragged stage
        // stops the run.
        int cols = rows[0].length();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The 4 leading bytes are zero; all later positions and the layer padding count from after
        // them.
        b.write(new byte[4], 0, 4);
        byte[] head = new byte[20];
        // The strip width 8 * 16 = 128 fits in the low byte, so byte 1 stays 0; bytes 4 and 5 both
        // hold the tile size 16.
        head[0] = (byte) (16 * 8);
        head[4] = 16;
        head[5] = 16;
        b.write(head, 0, 20);
        // The name starts at offset 20 from after the skipped bytes, straight after the 20-byte
        // head.
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        b.write(n, 0, n.length);
        // Pads to the next multiple of 4 strictly past the name, so at least one zero follows it:
        // L1S1 gets 4 zero bytes.
        b.write(new byte[(n.length + 4) / 4 * 4 - n.length], 0, (n.length + 4) / 4 * 4 - n.length);
        b.write(new byte[4], 0, 4);
        b.write(cols);
        b.write(cols >> 8);
        b.write(rows.length);
        b.write(rows.length >> 8);
        // 12 zero bytes bring the header to 48 bytes past the skipped 4 for a 4-letter name,
        // already a multiple of 4.
        b.write(new byte[12], 0, 12);
        // Layer 0 writes every cell's tile id, layer 1 its kind and layer 2 its flag, each
        // row-major from the top row.
        for (int layer = 0; layer < 3; layer++) {
            for (String row : rows) {
                if (row.length() != cols) {
                    throw new IllegalStateException(name + ": row " + row + " is not " + cols + " wide");
                }
                for (char c : row.toCharArray()) {
                    // Each legend value is written as one byte.
                    b.write(legend[c][layer]);
                }
            }
            // Pads each layer to a multiple of 4 counted from after the skipped bytes. An 11 by 26
            // stage starts its layers at 48 and, after 2 bytes of padding each, ends them at 336,
            // 624 and 912, so the block is 916 bytes.
            while ((b.size() - 4) % 4 != 0) {
                b.write(0);
            }
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Sounds

    static void sounds() throws IOException {
        // AMR-NB: the magic line, then one second of NO_DATA frames.
        byte[] amr = new byte[6 + 50];
        // The 6-byte AMR magic is copied over the start, which leaves 50 bytes for frames.
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, amr, 0, 6);
        // A NO_DATA frame is this single header byte with no speech data, so the 50 bytes are 50
        // frames of 20 ms.
        Arrays.fill(amr, 6, amr.length, (byte) 0x7c);
        // The shot sound is 56 bytes, far under its cap.
        write(SHOT_SOUND, amr, SHOT_SOUND_LENGTH);
        // One note, key 84, one eighth long, on program 115 and channel 0.
        write(SELECT_SOUND, midi(115, 0, new int[] { 84, 1 }), SELECT_SOUND_LENGTH);
        // A short loop of our own: a rising figure and its answer.
        write(MENU_MUSIC, midi(48, 0, new int[] { 57, 2, 60, 2, 64, 2, 62, 2, 60, 4, 55, 4, 57, 2, 60, 2, 62, 2,
                64, 2, 62, 4, 60, 4 }), MENU_MUSIC_LENGTH);
    }

    /** A format-0 MIDI file: notes as (key, length in eighths) pairs on one channel. */
    static byte[] midi(int program, int channel, int[] notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then the tempo meta event; 0x07a120 is 500000 microseconds per quarter note.
        track.write(new byte[] { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20 }, 0, 7);
        // Program change on the channel before any note, so every note uses the given instrument.
        track.write(new byte[] { 0, (byte) (0xc0 | channel), (byte) program }, 0, 3);
        // notes holds (key, eighths) pairs, so its length must be even.
        for (int i = 0; i < notes.length; i += 2) {
            // The header division is 96 ticks per quarter, so an eighth is 48 ticks, and a length
            // of 4 gives 192.
            int ticks = notes[i + 1] * 48;
            // Each note-on has delta 0 after the previous note-off, so notes follow with no gap,
            // all at velocity 100.
            track.write(new byte[] { 0, (byte) (0x90 | channel), (byte) notes[i], 100 }, 0, 4);
            // The delta as a two-byte variable-length number, high 7 bits first with the
            // continuation bit set: 192 ticks become 0x81 0x40. Two bytes cover up to 16383 ticks.
            track.write(0x80 | (ticks >> 7));
            track.write(ticks & 0x7f);
            // A full note-off status for the same key, velocity 0.
            track.write(new byte[] { (byte) (0x80 | channel), (byte) notes[i], 0 }, 0, 3);
        }
        // End-of-track meta event, which closes every track.
        track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 }, 0, 4);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // MThd: header length 6, format 0, one track, 96 ticks per quarter note.
        file.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 }, 0, 14);
        file.write(new byte[] { 'M', 'T', 'r', 'k' }, 0, 4);
        // The track length is known only once all events are written, so the track is built first
        // and copied in after its big-endian length.
        writeInt(file, track.size());
        file.write(track.toByteArray(), 0, track.size());
        return file.toByteArray();
    }
}
