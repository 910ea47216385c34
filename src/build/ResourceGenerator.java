import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's resource files into one folder, the root of the class path:
 *
 *   java -Djava.awt.headless=true src/build/ResourceGenerator.java target/classes
 *
 * All content is placeholder: every text is its own id number, every sprite part is an outlined
 * rectangle, tables follow plain formulas, music is a few notes. Layouts follow the readers:
 * I and PACK (TextEngine), archives fn, s, ar, q, sv (DataReader), fonts (TextEngine), sprite
 * descriptors (SpriteSet.load), image entries (FrameRenderer), tables (GameState, BattleController,
 * ItemData, MenuScreens.loadTopics). No saves.dat and no c.p are written (both are optional).
 */
public final class ResourceGenerator {
    // Archive split tables, as in TextEngine: file j holds entries split[j] .. split[j+1]-1.
    static final int[] FN = {0, 2, 4, 5};
    static final int[] S = {0, 1, 2, 5, 6, 7, 8, 13, 15, 21, 22, 24, 33, 43, 53, 59, 65, 73, 83, 95, 107,
            117, 129, 139, 149, 159, 169, 181, 194};
    static final int[] AR = {0, 30, 38};
    static final int[] Q = {0, 52, 73};

    // Text parts: {part, first id, last id}, the parts the program loads. Part 0 is empty (the
    // language check opens it, and the title music and sounds outside the ranges below load it);
    // 2 and 4 are loaded at start-up and kept (4 also holds the quest texts 1573+ the journal
    // shows), 3 for help and tutorial, 6..8 and 16..19 by id when needed.
    static final int[][] PARTS = {{0, 0, -1}, {2, 0, 533}, {3, 534, 582}, {4, 583, 3882},
            {6, 1227, 1233}, {7, 1234, 1239}, {8, 1240, 1455},
            {16, 3883, 3903}, {17, 3904, 4036}, {18, 4037, 4102}, {19, 4103, 4169}};

    // Sprite sheets: {id, frame width, height, frames, sequences, anchor at centre 1 / top left 0,
    // then optional (frame, width, height) for frames of another size}. Every frame is one
    // outlined rectangle; sheets not listed get DEFAULT_SHEET.
    static final int[][] SHEETS = {
        {0, 64, 32, 4, 2, 1}, {4, 64, 32, 4, 2, 1}, {6, 64, 32, 4, 2, 1},  // splash, sequence 0
        {2, 8, 8, 16, 4, 1},        // loading animation (sequence 0); ItemData value icons 5..9
        {8, 116, 36, 2, 1, 0},      // logo, frame 0 at (6, 10)
        {10, 10, 10, 16, 1, 0},     // 10x10 icons in 12x12 frames, 0..5
        {12, 2, 2, 64, 4, 1, 23, 5, 5, 24, 6, 14, 25, 2, 14, 26, 6, 14, 27, 2, 14, 31, 2, 14, 32, 2, 14,
                38, 4, 10, 39, 4, 10, 47, 5, 5, 48, 5, 5, 49, 5, 5, 50, 5, 5, 51, 5, 5},
                // box parts 0..51: edges 2x2, marks 23/51, row ends 24..27 (24 = row height) and
                // 38..41 (with/without cursor), row middles 31/32 filled, arrows 47..50
        {192, 2, 2, 32, 2, 0},      // box parts of box types 4 and 5, 0..17
        {20, 60, 40, 100, 2, 1},    // pictures 89..93, centred
        {22, 8, 8, 64, 4, 0},       // battle and item icons 7..39
        {50, 10, 10, 128, 2, 0}};   // item icons
    static final int[] DEFAULT_SHEET = {-1, 16, 16, 64, 16, 0};
    static final int PORTRAIT_W = 32, OPPONENT_W = 40;   // ids 34..48 and 52..182

    // Palettes 0..5: text colours of the font sheets, outline colours of the sprite sheets.
    static final int[] TEXT = {0xFFFFFF, 0xFFD040, 0xA0A0A0, 0xFF6060, 0x60FF60, 0x60C0FF};
    static final int[] LINE = {0xFF9020, 0x40C0FF, 0x60FF60, 0xFF6060, 0xFFD040, 0xC060FF};

    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "target/classes");
        dir.mkdirs();
        write("I", new byte[] {1, 0, 0, 0, 2, 'E', 'N'});   // one language, id 0, named "EN"
        texts();
        fonts();
        sprites();
        tables();
        quests();
        templates();
        for (int n = 0; n < 6; n++)
            write("a" + n, midi(n));
    }

    // ---- files and byte helpers ------------------------------------------------------------

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(dir, name));
        f.write(data);
        f.close();
    }

    /**
     * Archive files base0, base1...: per file the u32le sizes of its entries, then the entries. A
     * null entry, one the program never reads, is written empty where its file holds one it reads;
     * a file of null entries only is not written.
     */
    static void archive(String base, int[] split, byte[][] entries) throws IOException {
        for (int j = 0; j + 1 < split.length; j++) {
            boolean read = false;
            for (int k = split[j]; k < split[j + 1]; k++)
                read |= entries[k] != null;
            if (!read)
                continue;
            Buf b = new Buf();
            for (int k = split[j]; k < split[j + 1]; k++)
                b.le32(entries[k] == null ? 0 : entries[k].length);
            for (int k = split[j]; k < split[j + 1]; k++)
                if (entries[k] != null)
                    b.write(entries[k]);
            write(base + j, b.toByteArray());
        }
    }

    static final class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf le16(int v) { write(v); write(v >> 8); return this; }
        Buf le32(int v) { le16(v); return le16(v >> 16); }
        Buf bytes(int n, int v) { for (int i = 0; i < n; i++) write(v); return this; }
        Buf be16(int v) { write(v >> 8); write(v); return this; }
        Buf be32(int v) { be16(v >> 16); return be16(v); }
    }

    // ---- texts -----------------------------------------------------------------------------

    /** Font character table: space, no-break space, then printable ASCII; the code is the index. */
    static final String CHARS = " \u00a0" + ascii();

    static String ascii() {
        StringBuilder s = new StringBuilder();
        for (char c = 0x21; c < 0x7f; c++)
            s.append(c);
        return s.toString();
    }

    /** PACK0_part: s16be first id, s16be count, per text s16be length and u16be codes. */
    static void texts() throws IOException {
        for (int[] p : PARTS) {
            int part = p[0], first = p[1], last = p[2];
            Buf b = new Buf().be16(first).be16(last - first + 1);
            for (int id = first; id <= last; id++) {
                String t = Integer.toString(id);
                // The About text carries insert 8, the version label built from the JAD.
                boolean version = id == 534;
                b.be16(t.length() + (version ? 3 : 0));
                for (char c : t.toCharArray())
                    b.be16(CHARS.indexOf(c));
                if (version)
                    b.be16(0).be16(0xFFFF).be16(8);
            }
            write("PACK0_" + part, b.toByteArray());
        }
    }

    // ---- fonts -----------------------------------------------------------------------------

    /**
     * fn entry 0 = character table (u16le count, u16le characters), 1 + 2k = metrics of font page
     * k, 2 + 2k = its glyph sheet. The program reads page 0 only, so entry 3 is empty and fn2
     * (entry 4) is not written.
     */
    static void fonts() throws IOException {
        Buf table = new Buf().le16(CHARS.length());
        for (char c : CHARS.toCharArray())
            table.le16(c);
        byte[][] e = new byte[5][];
        e[0] = table.toByteArray();
        byte[][] f = font(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        e[1] = f[0];
        e[2] = f[1];
        archive("fn", FN, e);
    }

    /**
     * Draws the glyphs of CHARS (from index 2) without smoothing into one sheet, each in a cell
     * as wide as its ink and as tall as the ink of the whole font (rows above the baseline =
     * baseline offset, plus rows below). Metrics: "FAC", line height, baseline offset, space width,
     * spacing 1, glyph count, 0 composites, 0, then per glyph u16le index, width, height, sheet
     * x, sheet y and the height of the cell top above the baseline.
     */
    static byte[][] font(Font font) {
        int n = CHARS.length(), w = 128, top = 0, below = 0;
        int[][] ink = new int[n][];
        for (int i = 2; i < n; i++) {
            ink[i] = ink(font, CHARS.charAt(i));
            top = Math.max(top, -ink[i][2]);
            below = Math.max(below, ink[i][3] + 1);
        }
        int line = top + below;
        BufferedImage sheet = new BufferedImage(w, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(sheet, font);
        Buf m = new Buf().u8('F').u8('A').u8('C').u8(line).u8(top);
        m.u8(g.getFontMetrics().charWidth(' ')).u8(1).le16(n - 2).le16(0).le16(0);
        int x = 0, y = 0;
        for (int i = 2; i < n; i++) {
            int gw = ink[i][1] - ink[i][0] + 1;
            if (x + gw > w) { x = 0; y += line + 1; }
            g.drawString(CHARS.substring(i, i + 1), x - ink[i][0], y + top);
            m.le16(i).u8(gw).u8(line).u8(x).u8(y).u8(top);
            x += gw + 1;
        }
        g.dispose();
        int h = y + line;
        byte[] idx = new byte[w * h];
        for (int p = 0; p < idx.length; p++)
            idx[p] = (byte) ((sheet.getRGB(p % w, p / w) >>> 24) > 127 ? 1 : 0);
        return new byte[][] {m.toByteArray(), image(w, h, TEXT, idx)};
    }

    static Graphics2D graphics(BufferedImage img, Font font) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        return g;
    }

    /** Ink box of c drawn at the origin: first and last column, first and last row (baseline 0). */
    static int[] ink(Font font, char c) {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img, font);
        g.drawString(String.valueOf(c), 8, 24);
        g.dispose();
        int[] box = {40, -1, 40, -1};
        for (int px = 0; px < 40; px++)
            for (int py = 0; py < 40; py++)
                if ((img.getRGB(px, py) >>> 24) > 127) {
                    box[0] = Math.min(box[0], px);
                    box[1] = Math.max(box[1], px);
                    box[2] = Math.min(box[2], py);
                    box[3] = Math.max(box[3], py);
                }
        return new int[] {box[0] - 8, box[1] - 8, box[2] - 24, box[3] - 24};
    }

    /**
     * Image entry read by FrameRenderer: u16le width, u16le height, u8 palette count, u8 colours
     * per palette (3), the palettes as u32le ARGB (colour 0 transparent, colour 1 = rgb[palette],
     * colour 2 the dark fill of the row middles),
     * then (run 1..255, index) pairs covering the pixels row by row.
     */
    static byte[] image(int w, int h, int[] rgb, byte[] idx) {
        Buf b = new Buf().le16(w).le16(h).u8(rgb.length).u8(3);
        for (int c : rgb)
            b.le32(0).le32(0xFF000000 | c).le32(0xFF15100D);
        for (int p = 0; p < idx.length; ) {
            int run = 1;
            while (run < 255 && p + run < idx.length && idx[p + run] == idx[p])
                run++;
            b.u8(run).u8(idx[p]);
            p += run;
        }
        return b.toByteArray();
    }

    // ---- sprites ---------------------------------------------------------------------------

    /** Sprite id i (even) = descriptor in entry i and image in entry i + 1, for ids 0..192. */
    static void sprites() throws IOException {
        byte[][] e = new byte[194][];
        for (int id = 0; id < 194; id += 2) {
            int[] s = DEFAULT_SHEET;
            if (id >= 34 && id <= 48)
                s = new int[] {id, PORTRAIT_W, PORTRAIT_W, 4, 2, 0};
            else if (id >= 52 && id <= 182)
                s = new int[] {id, OPPONENT_W, OPPONENT_W, 4, 2, 0};
            for (int[] t : SHEETS)
                if (t[0] == id) s = t;
            sheet(e, id, s);
        }
        archive("s", S, e);
    }

    /**
     * Descriptor in SpriteSet.load's layout with flags 0x80 (frame sizes present, u16le fields):
     * one part per frame size, side by side in the image (part 0 has the sheet's size; each
     * (frame, width, height) after the sixth value of the spec adds a part for that frame), every
     * frame one part at (0, 0), anchored at its centre or top left, sequence n one step showing
     * frame n % frames for 2 ticks, and the trailing byte.
     */
    static void sheet(byte[][] e, int id, int[] s) {
        int f = s[3], parts = 1 + (s.length - 6) / 3, width = 0, height = 0;
        int[] px = new int[parts], pw = new int[parts], ph = new int[parts], part = new int[f];
        for (int p = 0; p < parts; p++) {
            pw[p] = p == 0 ? s[1] : s[4 + 3 * p];
            ph[p] = p == 0 ? s[2] : s[5 + 3 * p];
            if (p > 0)
                part[s[3 + 3 * p]] = p;
            px[p] = width;
            width += pw[p];
            height = Math.max(height, ph[p]);
        }
        Buf b = new Buf().le16(0x80).u8(parts);
        for (int p = 0; p < parts; p++)
            b.u8(px[p]);
        b.bytes(parts, 0);
        for (int p = 0; p < parts; p++)
            b.u8(pw[p]);
        for (int p = 0; p < parts; p++)
            b.u8(ph[p]);
        b.u8(f);
        for (int k = 0; k < 4; k++)    // frame widths, heights, then anchor x, y
            for (int i = 0; i < f; i++) {
                int v = (k % 2 == 0 ? pw : ph)[part[i]];
                b.u8(k < 2 ? v : s[5] != 0 ? v / 2 : 0);
            }
        for (int i = 0; i < f; i++)
            b.le16(1);
        for (int i = 0; i < f; i++)
            b.le16(part[i]);
        b.bytes(2 * f, 0).u8(s[4]).bytes(s[4], 1);
        for (int n = 0; n < s[4]; n++)
            b.u8(n % f);
        e[id] = b.bytes(s[4], 2).u8(0).toByteArray();
        byte[] idx = new byte[width * height];
        for (int p = 0; p < parts; p++) {
            // The row middles of the box parts are opaque, so a redrawn list row covers the old one.
            boolean fill = s[0] == 12 && p > 0 && (s[3 + 3 * p] == 31 || s[3 + 3 * p] == 32);
            for (int y = 0; y < ph[p]; y++)
                for (int x = 0; x < pw[p]; x++)
                    idx[y * width + px[p] + x] = (byte) (fill ? 2 : x == 0 || y == 0 || x == pw[p] - 1 || y == ph[p] - 1 ? 1 : 0);
        }
        e[id + 1] = image(width, height, LINE, idx);
    }

    // ---- tables (ar) -----------------------------------------------------------------------

    static byte[] byteGrid(int rows, int cols, int[] v) {
        Buf b = new Buf().u8(rows).u8(cols);
        for (int x : v)
            b.u8(x);
        return b.toByteArray();
    }

    static byte[] array(int n, int[] v, boolean shorts) {
        Buf b = new Buf().u8(n).u8(0);
        for (int x : v)
            if (shorts) b.le16(x); else b.u8(x);
        return b.toByteArray();
    }

    /**
     * ar entries the program reads: 13 spells x 7 (costs in gem kinds 0..4, then the two turn
     * values), 14 arena opponents {type, -1 = offered by level or 0 = offered by campaign
     * progress}, 15 experience per level, 16 class spells {spell, level}, 17 upgrade cost factors
     * per item slot and counter, 18 equip slot kind, 19 class restriction, 20 price, 21 base value,
     * 22 lowest level, 23 highest level, 24 stat base (per item slot 0..99), 37 shop pools
     * (182 rows of category, row, tier, chance; row and tier 9 = rolled). Entries 0..12 and
     * 25..36 are empty.
     */
    static void tables() throws IOException {
        byte[][] e = new byte[38][];
        int[] spells = new int[133 * 7];
        for (int s = 0; s < 133; s++) {
            spells[s * 7 + s % 5] = 3 + s % 8;
            spells[s * 7 + (s + 2) % 5] += s % 4;
            spells[s * 7 + 5] = spells[s * 7 + 6] = s % 4;
        }
        e[13] = byteGrid(133, 7, spells);
        int[] arena = new int[72 * 2];
        for (int t = 0; t < 72; t++) {
            arena[2 * t] = t;
            arena[2 * t + 1] = t == 15 || t == 35 || t == 44 || t == 51 || t == 52 || t == 65 ? 0 : -1;
        }
        e[14] = byteGrid(72, 2, arena);
        Buf exp = new Buf().u8(50).u8(0);
        for (int l = 0; l < 50; l++)
            exp.le32(50 * l * (l + 1));
        e[15] = exp.toByteArray();
        Buf skills = new Buf().u8(68).u8(2);
        for (int r = 0; r < 68; r++)
            skills.le16(r).le16(1 + 3 * (r % 17));
        e[16] = skills.toByteArray();
        int[] costs = new int[1000];
        for (int s = 0; s < 100; s++) {
            costs[s * 10 + s % 7] = 1 + s % 3;
            costs[s * 10 + 7 + s % 3] = 1;
        }
        e[17] = byteGrid(100, 10, costs);
        int[][] slot = new int[7][100];
        for (int s = 0; s < 100; s++) {
            // equip kind by ItemData's slot ranges: 51 = slot 2 or 3, 50 = both, else the slot
            slot[0][s] = s < 33 ? 51 : s < 38 ? 50 : s < 54 ? 5 : s < 62 ? 0 : s < 68 ? 1 : s < 74 ? 4 : 5;
            // class restriction: the weapons 54..61 are bound two to a class, the rest fit any
            slot[1][s] = s >= 54 && s < 62 ? s % 4 : -1;
            slot[2][s] = 20 + 5 * s;
            slot[3][s] = 2 + s % 8;
            slot[4][s] = 1;
            slot[5][s] = 50;
            slot[6][s] = 5 + s % 5;
        }
        for (int t = 0; t < 7; t++)
            e[18 + t] = array(100, slot[t], t == 0 || t == 2);
        Buf pools = new Buf().u8(182).u8(0);
        for (int r = 0; r < 182; r++)
            pools.le16(80 + r % 7).le16(9).le16(9).le16(60);
        e[37] = pools.toByteArray();
        archive("ar", AR, e);
    }

    // ---- quests and enemies (q) ------------------------------------------------------------

    /**
     * q entry 0: 55 quests, each {id, category, region, prerequisite = the quest before, one
     * step of type 0 (opponent, target 1, message item 1..21, none for entry 9, the first
     * campaign quest, so its step shows the first-visit message; three zero bytes), two reward
     * items (slot, row, tier), rewards of type 6 and 7, gold, experience, no follow-up}. Entries 1..72:
     * the 52-byte record of enemy type t, levels rising with t.
     */
    static void quests() throws IOException {
        byte[][] e = new byte[73][];
        Buf q = new Buf().u8(55);
        for (int n = 0; n < 55; n++) {
            q.u8(n).u8(n % 4).u8(n % 3).u8(n == 0 ? 0 : 1);
            if (n > 0)
                q.u8(n - 1);
            q.u8(1).u8(0).le16(n % 72).le16(1).u8(n == 9 ? 0 : 1 + n % 21).bytes(3, 0);
            q.u8(2).u8(2).u8(10 + n).u8(20 + n);
            q.u8(n % 77).u8(n % 7).u8(n % 5).u8((n + 40) % 77).u8(0).u8(0);
            q.u8(6).le16(10 + n).u8(7).le16(5 + n).u8(0);
        }
        e[0] = q.toByteArray();
        for (int t = 0; t < 72; t++) {
            // stats, HP base, HP per level roll, spread, resistances, levels (min, max, below,
            // above), six spells (id, rate), five drops, experience, gold, unused, sprite id (0: the
            // program takes portraits from BattleController.hpTable), behaviour, flags (1 = rewards)
            int min = 1 + t * 49 / 71;
            Buf b = new Buf();
            for (int i = 0; i < 5; i++)
                b.u8(2 + min / 2 + (t + i) % 3);
            b.u8(4 + t % 4).u8(1 + t % 3).u8(t / 24);
            for (int i = 0; i < 5; i++)
                b.u8((t + i) % 3);
            b.u8(min).u8(Math.min(50, min + 5)).u8(2).u8(2);
            for (int i = 0; i < 6; i++)
                b.le16((t * 3 + i * 11) % 133).u8(20 + 10 * (i % 3));
            for (int i = 0; i < 5; i++)
                b.le16((t + 13 * i) % 77);
            b.u8(10 + t).u8(5 + t / 2).u8(0).le16(0).u8(t % 4).u8(1);
            e[1 + t] = b.toByteArray();
        }
        archive("q", Q, e);
    }

    // ---- chapter templates (sv) ------------------------------------------------------------

    /**
     * sv0..sv54: one character per chapter k in GameState.loadCharacter's order (DataOutputStream,
     * big-endian): class k % 4, face, name, level rising with k, the spells of its class up to
     * that level (first five active), campaign progress k * 286 / 54 (chapter 54 is the last
     * step), empty shop lists.
     */
    static void templates() throws IOException {
        byte[][] e = new byte[55][];
        for (int k = 0; k < 55; k++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            int cls = k % 4, level = 1 + k * 49 / 54, known = Math.min(17, (level + 2) / 3);
            String name = "SV" + k;
            o.writeByte(cls);
            o.writeByte(k / 4 % 2);
            o.writeByte(name.length());
            o.write((name + "          ").substring(0, 10).getBytes("US-ASCII"));
            o.writeByte(level);
            o.writeInt(100 * k);
            o.writeInt(50 * (level - 1) * level);
            o.writeInt(28 + 5 * level);
            o.writeInt(28 + 5 * level);
            o.writeInt(2);
            for (int i = 0; i < 5; i++)
                o.writeByte(1 + level / 5 + (i + cls) % 3);
            for (int i = 0; i < 6; i++)
                o.writeByte(-1);
            for (int i = 0; i < 24; i++)
                o.writeInt(0);
            o.writeByte(0);
            for (int i = 0; i < 10; i++)
                o.writeInt(5 * k);
            for (int i = 0; i < 5; i++)
                o.writeByte(i < Math.min(5, known) ? i : -1);
            o.writeByte(Math.min(5, known));
            for (int i = 0; i < 20; i++)
                o.writeInt(i < known ? cls * 17 + i : 0);
            o.writeByte(known);
            for (int i = 0; i < 20; i++)
                o.writeByte(i < Math.min(5, known) ? 1 : 0);
            o.writeShort(k * 286 / 54);
            o.writeBoolean(false);
            o.writeShort(k == 0 ? 0 : 1);
            o.writeInt(0);
            o.writeInt(0);
            o.writeByte(0);
            o.writeShort(0);
            for (int i = 0; i < 500; i++)
                o.writeShort(-1);
            o.write(new byte[20]);
            e[k] = bytes.toByteArray();
        }
        int[] split = new int[56];
        for (int j = 0; j < 56; j++)
            split[j] = j;
        archive("sv", split, e);
    }

    // ---- music -----------------------------------------------------------------------------

    /** Format 0 MIDI, 96 ticks a quarter: four quarter notes rising from 60 + 2n, then the end. */
    static byte[] midi(int n) {
        Buf t = new Buf();
        for (int i = 0; i < 4; i++) {
            int note = 60 + 2 * n + 2 * i;
            t.u8(0).u8(0x90).u8(note).u8(80).u8(0x60).u8(0x80).u8(note).u8(0);
        }
        t.u8(0).u8(0xFF).u8(0x2F).u8(0);
        Buf b = new Buf();
        b.write("MThd".getBytes(), 0, 4);
        b.be32(6).be16(0).be16(1).be16(96);
        b.write("MTrk".getBytes(), 0, 4);
        b.be32(t.size());
        b.write(t.toByteArray(), 0, t.size());
        return b.toByteArray();
    }
}
