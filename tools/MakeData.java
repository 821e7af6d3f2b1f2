/*
 * Writes the game's data into src/main/resources, where the game loads it from the class path:
 * blank placeholder images (one flat colour each, at the size the code cuts them) packed the way
 * RspImageLoader reads them, the animation sets (anj/), the config and the levels (sce/), in the
 * formats LevelRenderer reads. What it writes is committed. Run from the repository root:
 *     java tools/MakeData.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class MakeData {
    static final String OUT = "src/main/resources/";

    // Property ids, as the loaders in LevelRenderer read them (shared/NAMES.md).
    static final int NAME = -2779, DESC = -3010, SLOT = -20306, ID = 835, PRICE = 28069, DEFENSE = -6348,
            ATTACK_BONUS = 11410, MAX_HP_BONUS = -1842, EVASION = -9940, MP = -9723, HP = 10649,
            MAX_MP_BONUS = 28698, DAMAGE = -2710, AREA = -24023, KIND = 31114, GOLD = 11174, DROPS = 6658,
            CHANCES = -3165, EVENT = 783, GROUP = -32697, SPAWN = -24822, TYPE = -753, MODE = -1051,
            TARGET = 19520, STAGE = -19286, WIDTH = -292, HEIGHT = -10322, SHOP = 6658, PARAMS = 29761,
            SET = -13858, CLEAR = -21655, ARMED = 13912, FRAME = 26636, LAYER = -12069;

    static final String[] DIRECTIONS = {"none", "normal", "movedown", "moveup", "moveright", "moveleft",
            "normalup", "normalleft", "normalright"};

    public static void main(String[] args) throws IOException {
        image("Logo1", 96, 48, 0x2040a0);
        image("Logo3", 96, 48, 0xa04020);
        image("title", 128, 128, 0x402010);
        image("kuang1", 48, 48, 0x303080);
        image("ZD", 128, 16, 0xc0c040);
        image("Action1", 48, 32, 0xe0e0e0);
        image("Action2", 24, 24, 0xe0c000);
        image("Action3", 32, 32, 0xa06030);
        image("Action6", 32, 32, 0x808080);
        image("Action7", 32, 32, 0x606060);
        image("Action8", 32, 32, 0xc02020);
        image("xg1", 16, 16, 0xffffff);
        image("xg2", 16, 16, 0xff8000);

        animation("hero", 16, 24, 0xe02020, true);
        animation("keep", 16, 24, 0x2020e0, false);
        animation("npc1", 16, 24, 0x20a0a0, false);
        animation("npc2", 16, 24, 0xa020a0, false);
        animation("npc3", 16, 24, 0x808020, false);
        animation("mogu", 16, 16, 0xf0a0a0, false);
        animation("npc4", 16, 24, 0x20e020, false);
        animation("npc5", 16, 24, 0xe0a020, false);
        animation("zs", 16, 24, 0x404040, false);
        animation("sb", 16, 24, 0x603030, false);

        config();
        level1();
        level2();
        level6();
        level9();
        level12();
        level13();
        level14();
        // kind, attack, defence, HP, evasion, experience, gold, drops and their chances in %
        battleMap(15, enemy(2, 10, 2, 20, 10, 15, 10, "000,", "030,"),
                enemy(3, 13, 4, 30, 5, 20, 15, "002,", "020,"));
        battleMap(18, enemy(6, 8, 0, 15, 0, 0, 0, "000,", "000,"));
        // Type 0 is the town's scripted battle, type 1 the town's random one.
        battleMap(17, enemy(8, 15, 5, 40, 0, 30, 50, "010,", "050,"),
                enemy(7, 12, 4, 25, 5, 18, 20, "001,", "020,"));
        // Level 13 keeps the battle map it finds, 0 after any victory; its return level loads no
        // enemy images, so its enemy kind is one drawSprite leaves out.
        battleMap(0, enemy(4, 12, 4, 25, 5, 18, 20, "001,", "020,"));
    }

    /** The hero (record 0), the 23 items of DIALOG_TEXTS[17] (records 30), the 4 spells (34). */
    static void config() throws IOException {
        Level c = new Level(0, 0, null);
        c.rec(0, 96, 176, 2, EVASION, 5, GOLD, 12, PRICE, 0, DAMAGE, 20, DEFENSE, 6, HP, 120, MP, 20,
                FRAME, b(1), LAYER, b(0));
        int[][] items = {
                // slot, price, attack, defence, evasion (the status page's "Luck"), hp and mp restored
                {0, 10, 0, 0, 0, 50, 0}, {0, 30, 0, 0, 0, 100, 0}, {0, 20, 0, 0, 0, 0, 30},
                {0, 50, 0, 0, 0, 0, 70}, {0, 100, 0, 0, 0, 9999, 9999},
                {1, 50, 3, 0, 0, 0, 0}, {1, 150, 8, 0, 0, 0, 0}, {1, 400, 14, 0, 0, 0, 0},
                {1, 1000, 28, 0, 0, 0, 0},
                {2, 40, 0, 2, 0, 0, 0}, {2, 100, 0, 5, 0, 0, 0}, {2, 300, 0, 20, -12, 0, 0},
                {2, 500, 0, 18, 0, 0, 0}, {2, 1200, 0, 28, 5, 0, 0},
                {3, 20, 0, 1, 0, 0, 0}, {3, 60, 0, 2, 1, 0, 0}, {3, 200, 0, 5, 2, 0, 0},
                {4, 30, 0, 0, 1, 0, 0}, {4, 120, 0, 0, 4, 0, 0}, {4, 300, 0, 0, 7, 0, 0},
                {5, 40, 0, 2, 0, 0, 0}, {5, 100, 0, 3, 1, 0, 0}, {5, 500, 0, 8, 10, 0, 0}};
        for (int i = 0; i < items.length; i++) {
            int[] t = items[i];
            c.rec(30, 0, 0, 0, NAME, b(2 * i), DESC, b(2 * i + 1), ID, b(i), SLOT, b(t[0]), PRICE, t[1],
                    ATTACK_BONUS, t[2], DEFENSE, t[3], EVASION, t[4], HP, t[5], MP, t[6]);
        }
        // The spell list shows the first skillCount slots, so slots run in the order they are
        // learnt: Sword Wave, Fire Sea, Thousands of Swords, Thunder Storm.
        int[][] spells = {{0, 40, 2, 4, 0}, {2, 50, 3, 3, 1}, {1, 80, 4, 6, 0}, {3, 50, 5, 8, 1}};
        for (int i = 0; i < spells.length; i++) {
            int[] t = spells[i];
            c.rec(34, 0, 0, 0, NAME, b(46 + 2 * t[0]), DESC, b(47 + 2 * t[0]), ID, b(i), DAMAGE, t[1],
                    PRICE, t[2], MP, t[3], AREA, b(t[4]));
        }
        c.write("config");
    }

    /** The master's yard. */
    static void level1() throws IOException {
        Level l = new Level(24, 16, "tiles1");
        l.border();
        l.open(2, 0, 2, 1); // top gate: event 49, the end of the walk home
        l.open(23, 7, 1, 2); // right gate: warp to the field
        l.open(16, 15, 2, 1); // bottom gate: warp to level 2
        l.wall(12, 8, 4, 2);
        l.arrival(0, 340, 136);
        l.arrival(1, 272, 216);
        // The opening exchange, one line a frame once the fade is over, then the three-step walk.
        l.line(40, 1, 3, 0, "041,", "040,");
        l.line(41, 0, 3, 1, "042,", "041,");
        l.line(42, 0, 3, 2, "043,", "042,");
        l.event(31, 43, 0, 0, 0, 0, 5, PARAMS, "001,003,", SET, "000,", CLEAR, "043,");
        // The master: the kill quest, its check, its answer and its reward.
        l.event(31, 71, 0, 96, 120, 2, 6, WIDTH, 40, HEIGHT, 40);
        l.npc(1, 52, 1, 96, 120, 2, 5, PARAMS, "002,000,008,", SET, "071,", CLEAR, "052,");
        l.line(53, 0, 2, 9, "054,", "053,");
        l.event(31, 54, 0, 0, 0, 0, 5, PARAMS, "003,010,", SET, "000,", CLEAR, "054,");
        // A neighbour whose name is the line event type 1 shows.
        l.npc(2, 45, 1, 200, 60, 2, 1, NAME, b(11));
        l.npc(3, 63, 1, 300, 60, 2, 5, PARAMS, "002,000,007,", STAGE, 1);
        l.event(31, 55, 1, 300, 96, 1, 5, WIDTH, 48, HEIGHT, 16, PARAMS, "003,006,", SET, "000,", CLEAR, "055,");
        l.npc(4, 47, 1, 300, 200, 2, 2, SHOP, "000,005,009,014,017,020,");
        l.event(31, 46, 1, 40, 200, 2, 7, WIDTH, 32, HEIGHT, 32);
        l.warp(10, 1, 376, 128, 16, 48, 6, 0);
        l.warp(11, 1, 272, 248, 32, 16, 2, 0);
        l.warp(49, 0, 48, 8, 32, 16, 2, 1);
        l.write("lv1");
    }

    /** Back home: event 51 ends the game. */
    static void level2() throws IOException {
        Level l = new Level(16, 12, "tiles2");
        l.border();
        l.open(7, 11, 2, 1);
        l.arrival(0, 128, 160);
        l.arrival(1, 150, 160);
        l.npc(1, 51, 1, 114, 50, 2, 5, PARAMS, "002,000,000,");
        l.warp(13, 1, 128, 184, 32, 16, 1, 1);
        l.write("lv2");
    }

    /** The field: random battles and five mushrooms. */
    static void level6() throws IOException {
        Level l = new Level(24, 24, "tiles6");
        l.border();
        l.open(0, 11, 1, 2);
        l.wall(10, 6, 3, 3);
        l.arrival(0, 48, 200);
        int[][] mushrooms = {{110, 200}, {180, 200}, {250, 200}, {250, 270}, {250, 340}};
        for (int i = 0; i < 5; i++) {
            int id = 90 + i;
            l.npc(8, id, 1, mushrooms[i][0], mushrooms[i][1], 1, 5, GROUP, i + 1, PARAMS, "004,000,",
                    SET, "000,", CLEAR, pad(id));
        }
        l.open(23, 11, 1, 2);
        l.arrival(1, 340, 200);
        l.warp(12, 1, 8, 192, 16, 48, 1, 0);
        l.warp(14, 1, 376, 192, 16, 48, 9, 0);
        l.write("lv6");
    }

    /** The ferry: a seller whose "Buy?" opens a shop once, a save point, random battles. */
    static void level9() throws IOException {
        Level l = new Level(20, 16, "tiles9");
        l.border();
        l.open(19, 7, 1, 2);
        l.open(0, 7, 1, 2);
        l.arrival(0, 270, 136);
        l.arrival(1, 50, 136);
        l.npc(5, 3, 1, 160, 60, 2, 5, PARAMS, "002,000,001,", SET, "000,", CLEAR, "003,");
        l.event(31, 72, 0, 0, 0, 0, 2, SHOP, "000,001,002,003,", SET, "000,", CLEAR, "072,");
        l.event(31, 48, 1, 160, 200, 2, 7, WIDTH, 32, HEIGHT, 32);
        l.warp(15, 1, 312, 128, 16, 48, 6, 1);
        l.warp(16, 1, 8, 128, 16, 48, 14, 0);
        l.write("lv9");
    }

    /** Outside the town: the soldier who walks off at story stage 4. */
    static void level12() throws IOException {
        Level l = new Level(20, 12, "tiles12");
        l.border();
        l.open(19, 5, 1, 2);
        l.open(0, 5, 1, 2);
        l.arrival(0, 270, 104);
        l.arrival(1, 50, 104);
        l.rec(84, 60, 150, 0, FRAME, b(1), LAYER, b(0), GROUP, 4);
        l.line(81, 0, 3, 0, "079,082,", "081,");
        l.event(31, 76, 1, 160, 60, 2, 7, WIDTH, 32, HEIGHT, 32);
        l.warp(17, 1, 312, 96, 16, 48, 14, 1);
        l.warp(18, 1, 8, 96, 16, 48, 13, 0);
        l.write("lv12");
    }

    /** A road with random battles at story stage 5. */
    static void level13() throws IOException {
        Level l = new Level(20, 12, "tiles13");
        l.border();
        l.open(19, 5, 1, 2);
        l.arrival(0, 270, 104);
        l.warp(19, 1, 312, 96, 16, 48, 12, 1);
        l.write("lv13");
    }

    /** The town: shop, the provender ("Buy?"), and at stage 5 the Qin soldier's battle. */
    static void level14() throws IOException {
        Level l = new Level(24, 16, "tiles14");
        l.border();
        l.open(23, 7, 1, 2);
        l.open(0, 7, 1, 2);
        l.arrival(0, 340, 136);
        l.arrival(1, 48, 136);
        l.npc(4, 83, 1, 100, 60, 2, 2, SHOP, "005,006,010,015,018,021,");
        l.npc(5, 84, 1, 200, 60, 2, 5, PARAMS, "002,000,003,", SET, "000,", CLEAR, "084,");
        l.line(74, 0, 3, 5, "000,", "074,");
        l.npc(6, 86, 1, 280, 200, 2, 1, NAME, b(2));
        l.event(31, 82, 0, 0, 0, 2, 0);
        l.rec(10, 200, 180, 0, FRAME, b(0), LAYER, b(0));
        l.event(31, 79, 0, 200, 180, 2, 5, WIDTH, 32, HEIGHT, 32, PARAMS, "002,000,007,", SET, "000,",
                CLEAR, "079,");
        l.event(31, 75, 1, 330, 220, 2, 7, WIDTH, 32, HEIGHT, 32);
        l.warp(20, 1, 376, 128, 16, 48, 9, 1);
        l.warp(21, 1, 8, 128, 16, 48, 12, 0);
        l.write("lv14");
    }

    static Object[] enemy(int kind, int attack, int defence, int hp, int evasion, int exp, int gold,
            String drops, String chances) {
        return new Object[] {KIND, kind, DAMAGE, attack, DEFENSE, defence, HP, hp, EVASION, evasion,
                PRICE, exp, GOLD, gold, DROPS, drops, CHANCES, chances};
    }

    /** A battle map: only its enemy types (record 13) are used. */
    static void battleMap(int n, Object[]... enemies) throws IOException {
        Level l = new Level(8, 8, null);
        for (Object[] e : enemies) {
            l.rec(13, 0, 0, 0, e);
        }
        l.write("lv" + n);
    }

    static Byte b(int v) {
        return (byte) v;
    }

    static String pad(int id) {
        return String.format("%03d,", id);
    }

    /** A level file: header, tile layer 0, collision bytes and entity records. */
    static class Level {
        final int cols, rows;
        final String sheet;
        final byte[][] blocked;
        final Bytes records = new Bytes();
        int count;

        Level(int cols, int rows, String sheet) {
            this.cols = cols;
            this.rows = rows;
            this.sheet = sheet;
            blocked = new byte[rows][cols];
        }

        void wall(int col, int row, int w, int h) {
            set(col, row, w, h, 1);
        }

        void open(int col, int row, int w, int h) {
            set(col, row, w, h, 0);
        }

        void set(int col, int row, int w, int h, int v) {
            for (int r = row; r < row + h; r++) {
                for (int c = col; c < col + w; c++) {
                    blocked[r][c] = (byte) v;
                }
            }
        }

        void border() {
            wall(0, 0, cols, 1);
            wall(0, rows - 1, cols, 1);
            wall(0, 0, 1, rows);
            wall(cols - 1, 0, 1, rows);
        }

        /** A record: type, the 44-byte head (x, y, a byte, padding), then id and value pairs. */
        void rec(int type, int x, int y, int level, Object... props) {
            records.le(type, 2).le(x, 4).le(y, 4).le(level, 1).pad(35).le(props.length / 2, 4);
            for (int i = 0; i < props.length; i += 2) {
                int id = (Integer) props[i];
                Object v = props[i + 1];
                if (v instanceof Byte) {
                    records.le(0, 2).le(id, 2).le((Byte) v, 1);
                } else if (v instanceof Integer) {
                    records.le(2, 2).le(id, 2).le((Integer) v, 4);
                } else {
                    byte[] s = ((String) v).getBytes(StandardCharsets.UTF_8);
                    records.le(s.length + 3, 2).le(id, 2).raw(s);
                }
            }
            count++;
        }

        /** An arrival point: spawn-point row, the hero standing ("normal") at x, y. */
        void arrival(int row, int x, int y) {
            rec(32, x, y, 0, SPAWN, b(row), FRAME, b(1));
        }

        /** An event object: record 31 (untyped) or an entity type 1..9 (drawn). */
        void event(int type, int id, int armed, int x, int y, int mode, int eventType, Object... more) {
            Object[] p = new Object[8 + more.length];
            Object[] head = {EVENT, id, ARMED, b(armed), MODE, b(mode), TYPE, b(eventType)};
            System.arraycopy(head, 0, p, 0, 8);
            System.arraycopy(more, 0, p, 8, more.length);
            rec(type, x, y, 0, p);
        }

        /** A drawn entity carrying an event; it starts standing, on draw layer 0, 32 px square. */
        void npc(int type, int id, int armed, int x, int y, int mode, int eventType, Object... more) {
            Object[] p = new Object[8 + more.length];
            Object[] head = {FRAME, b(1), LAYER, b(0), WIDTH, 32, HEIGHT, 32};
            System.arraycopy(head, 0, p, 0, 8);
            System.arraycopy(more, 0, p, 8, more.length);
            event(type, id, armed, x, y, mode, eventType, p);
        }

        /** A line of the level's strings (event type 5), firing at once when armed. */
        void line(int id, int armed, int kind, int line, String set, String clear) {
            String params = kind == 2 ? "002,000," + pad(line) : pad(kind) + pad(line);
            event(31, id, armed, 0, 0, 0, 5, PARAMS, params, SET, set, CLEAR, clear);
        }

        /** A warp (event type 3) on touch, to spawn-point row spawn of level target. */
        void warp(int id, int armed, int x, int y, int w, int h, int target, int spawn) {
            event(31, id, armed, x, y, 1, 3, WIDTH, w, HEIGHT, h, TARGET, target, SPAWN, b(spawn));
        }

        void write(String name) throws IOException {
            Bytes out = new Bytes();
            boolean tiles = sheet != null;
            out.le(cols * 16, 4).le(rows * 16, 4).le(16, 1).le(16, 1).le(tiles ? 0x31 : 0x10, 2);
            out.le(tiles ? 1 : 0, 4);
            if (tiles) {
                out.str(sheet + ".png", 32);
            }
            out.le(tiles ? 16 : 0, 2);
            if (tiles) {
                image(sheet, 256, 16, 0x206020 + 0x1010 * cols);
                out.le(cols, 4).le(rows, 4);
                for (int i = 0; i < cols * rows; i++) {
                    out.le(0, 2);
                }
                for (byte[] row : blocked) {
                    out.raw(row);
                }
            }
            out.le(count, 4).raw(records.toByteArray());
            save("sce/" + name + ".sce", out.toByteArray());
        }
    }

    /**
     * An animation set: one frame covering the image, a visible cell (drawn so that x, y is the
     * middle of the feet, with a 12x8 body box there) and an empty one; "none" shows the empty
     * cell, every other animation the visible one, walking ones for two steps.
     */
    static void animation(String name, int w, int h, int rgb, boolean hero) throws IOException {
        image(name, w, h, rgb);
        Bytes a = new Bytes();
        a.str(name, 32).str(name + ".png", 32).le(0, 4);
        a.le(1, 4).le(0, 4).le(0, 4).le(w, 4).le(h, 4);
        a.le(2, 4);
        a.str("show", 32).le(-w / 2, 2).le(-h, 2).le(-6, 4).le(-8, 4).le(6, 4).le(0, 4).pad(16).le(1, 4);
        a.le(0, 2).le(0, 2).le(0, 2).le(0, 2);
        a.str("hide", 32).le(0, 2).le(0, 2).le(-6, 4).le(-8, 4).le(6, 4).le(0, 4).pad(16).le(0, 4);
        String[] names = hero ? DIRECTIONS : new String[] {"normal", "none"};
        a.le(names.length, 4);
        for (String n : names) {
            int length = n.startsWith("move") ? 2 : 1;
            a.str(n, 32).le(0, 2).le(length, 4);
            for (int i = 0; i < length; i++) {
                a.le(n.equals("none") ? 1 : 0, 2);
            }
        }
        save("anj/" + name + ".anj", a.toByteArray());
    }

    /** A blank placeholder of one colour, packed: "01.1", payload length, the PNG from byte 16. */
    static void image(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        byte[] p = png.toByteArray();
        Bytes out = new Bytes();
        out.raw("01.1".getBytes(StandardCharsets.US_ASCII)).le(p.length - 16, 4);
        for (int i = 16; i < p.length; i++) {
            out.write((~p[i] + 170) & 0xFF);
        }
        save(name + ".rsp", out.toByteArray());
    }

    static void save(String path, byte[] data) throws IOException {
        java.io.File f = new java.io.File(OUT + path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** Little-endian writer. */
    static class Bytes extends ByteArrayOutputStream {
        Bytes le(int v, int n) {
            for (int i = 0; i < n; i++) {
                write(v >> (8 * i));
            }
            return this;
        }

        Bytes pad(int n) {
            return raw(new byte[n]);
        }

        Bytes raw(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Bytes str(String s, int n) {
            byte[] b = new byte[n];
            byte[] src = s.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(src, 0, b, 0, Math.min(n, src.length));
            return raw(b);
        }
    }
}
