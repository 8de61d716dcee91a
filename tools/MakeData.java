/*
 * Generates every data file the game loads, plus placeholder art and music, writing all multi-byte
 * values big-endian through DataOutputStream. main runs the writers in a set order, and font comes
 * first because it scans the .prop files already in the output folder. The static tables fill
 * before main runs: sheet sizes, per-type behaviour, traits and sheet, and the animation styles,
 * which animation fills before writing. game and animation both write from these tables. Level
 * objects build a tile grid and actor records that levels writes into map.bin and one levelN.bin
 * per level.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's data and placeholder art into src/main/resources/bin/:
 * font.bin (from the characters of the text files), game.bin, animation.bin, map.bin,
 * level0.bin .. level7.bin, one-colour PNG placeholders and the music KINGOFHADES_GAME.mid.
 * Run from the project's root: java tools/MakeData.java
 * (the font needs DejaVu Sans and WenQuanYi Zen Hei: apt-get install fonts-dejavu-core fonts-wqy-zenhei).
 */
public class MakeData {

    /**
     * A relative path, so the tool must be run from the project root or the files land elsewhere.
     */
    static final File OUT = new File("src/main/resources/bin");

    public static void main(String[] args) throws IOException {
        // Creates the folder if needed; the writers open files in it without checking.
        OUT.mkdirs();
        // Must run before anything else writes here, and only picks up characters from .prop files
        // already present.
        font();
        images();
        sheets();
        game();
        animation();
        levels();
        music();
    }

    // ------------------------------------------------------------------ font

    /** The game's bitmap font: 12 pixels high, half-width below 127, full-width above. */
    static void font() throws IOException {
        // A TreeSet keeps the characters sorted and without duplicates, so the code table and the
        // glyphs follow in the same ascending order.
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        // Control characters below 32, such as line breaks inside the texts, are left out.
        for (File f : OUT.listFiles()) {
            if (f.getName().endsWith(".prop")) {
                for (char c : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).toCharArray()) {
                    if (c >= 32) {
                        chars.add(c);
                    }
                }
            }
        }
        // language names (MenuStrings) and the About title (AboutState)
        for (char c : "Française Español \u5173\u4e8e".toCharArray()) {
            chars.add(c);
        }
        int h = 12;
        // Bytes per glyph row: ((12 - 1) >> 3) + 1 = 2, so each glyph takes 12 × 2 = 24 bytes.
        int rowBytes = ((h - 1) >> 3) + 1;
        Font latin = new Font("DejaVu Sans", Font.PLAIN, 10);
        Font cjk = new Font("WenQuanYi Zen Hei", Font.PLAIN, 12);
        // Layout: height byte, character count, the sorted char codes, then each glyph's rows in
        // the same order. StartTest reads this header back.
        DataOutputStream out = open("font.bin");
        out.writeByte(h);
        out.writeShort(chars.size());
        for (char c : chars) {
            out.writeShort(c);
        }
        for (char c : chars) {
            BufferedImage img = new BufferedImage(16, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setColor(Color.WHITE);
            // Characters below 0x2e80 use the Latin font at size 10 with baseline 10; the rest use
            // the CJK font with baseline 11.
            Font f = c < 0x2e80 ? latin : cjk;
            g.setFont(f);
            // Cell width: ASCII gets (12 >> 1) + 2 = 8 pixels, anything else 12. The glyph is
            // centred in it, or left-aligned when it is wider than the cell.
            int w = c < 127 ? (h >> 1) + 2 : h;
            int cw = g.getFontMetrics().charWidth(c);
            // Drawn white on black, so a pixel counts as set when its low (blue) byte is above
            // 128.
            g.drawString(String.valueOf(c), Math.max(0, (w - cw) / 2), c < 0x2e80 ? 10 : 11);
            g.dispose();
            for (int y = 0; y < h; y++) {
                for (int b = 0; b < rowBytes; b++) {
                    int bits = 0;
                    // Bits are packed most significant first: pixel x of byte b sets 0x80 >> x.
                    // Pixels at or past the cell width stay 0, so an 8-wide ASCII glyph leaves its
                    // second byte of each row empty.
                    for (int x = 0; x < 8; x++) {
                        int px = b * 8 + x;
                        if (px < w && (img.getRGB(px, y) & 0xff) > 128) {
                            bits |= 0x80 >> x;
                        }
                    }
                    out.writeByte(bits);
                }
            }
        }
        out.close();
    }

    // ------------------------------------------------------------------ art

    static void png(String name, int w, int h, int rgb) throws IOException {
        png(name, w, h, rgb, false);
    }

    /** A one-colour placeholder (blank for a negative colour); hollow draws only a 2-pixel frame. */
    static void png(String name, int w, int h, int rgb, boolean hollow) throws IOException {
        // ARGB with every pixel starting at 0, so pixels not set stay fully transparent.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The frame is two pixels thick on every side; a hollow image fills only those
                // pixels.
                boolean edge = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                if (!hollow || edge) {
                    // A negative colour writes 0, so the image stays blank; otherwise alpha is
                    // forced to opaque.
                    img.setRGB(x, y, rgb < 0 ? 0 : 0xff000000 | rgb);
                }
            }
        }
        ImageIO.write(img, "png", new File(OUT, name + ".png"));
    }

    static void images() throws IOException {
        png("logo", 120, 60, 0x3f51b5);
        png("mainMenu", 176, 220, 0xfff4c2);
        png("en_240", 150, 50, 0x3f51b5);
        png("it_240", 150, 50, 0x2e7d32);
        png("sp_240", 150, 50, 0xc62828);
        png("cha", 24, 24, 0x1e88e5);
        png("gou", 24, 24, 0x43a047);
        png("hp", 60, 8, 0xe53935);
        png("hpTile", 16, 16, 0xe53935);
        png("score", 16, 16, 0xfdd835);
        png("time", 16, 16, 0x8e24aa);
        png("bestscore", 40, 16, 0xff8f00);
        png("pause", 30, 14, 0x546e7a);
        png("start", 30, 14, 0x00897b);
        png("selectLine", 100, 3, 0xd81b60);
        png("a_left", 12, 12, 0x6d4c41);
        png("a_right", 12, 12, 0x6d4c41);
        png("opened", 16, 16, 0x43a047);
        png("select", 22, 22, 0xd81b60, true);
        png("bg", 16, 16, 0xeeeeee);
    }

    // ------------------------------------------------------------------ sprite sheets

    /** name, width, height, colour, kind (1 level, 2 effect) */
    static final Object[][] SHEETS = {
        {"s_hero", 16, 24, 0x1e88e5, 1},
        {"s_effect", 10, 10, 0xfdd835, 2},
        {"s_walker", 18, 20, 0xe53935, 1},
        {"s_bigwalker", 28, 32, 0x8e0000, 1},
        {"s_shuttle", 16, 12, 0xfb8c00, 1},
        {"s_carrier", 40, 12, 0x6d4c41, 1},
        {"s_shooter", 16, 20, 0x8e24aa, 1},
        {"s_shot", 6, 6, 0x212121, 2},
        {"s_platform", 48, 8, 0x757575, 1},
        {"s_spring", 24, 8, 0xd81b60, 1},
        {"s_gate", 16, 48, 0x424242, 1},
        {"s_spikes", 12, 12, 0xb71c1c, 1},
        {"s_rail", 4, 8, 0x2e7d32, 1},
        {"s_switcher", 24, 8, 0x00acc1, 1},
        {"s_ledge", 32, 8, 0x827717, 1},
        {"s_coin", 10, 10, 0xffc107, 1},
        {"s_panel", 16, 16, 0x00897b, 1},
        {"s_powerup", 12, 12, 0xf06292, 1},
        {"s_goal", 16, 48, 0x76ff03, 1},
        {"s_deco", 20, 20, 0x81d4fa, 2},
        {"s_marker", 8, 8, -1, 1},
        {"s_popup", 14, 8, 0xffeb3b, 2},
        {"s_dialog", 40, 24, 0xffffff, 2},
    };

    /**
     * Every sheet becomes a one-colour PNG of its size; s_marker's -1 gives an empty image.
     */
    static void sheets() throws IOException {
        for (Object[] s : SHEETS) {
            png((String) s[0], (Integer) s[1], (Integer) s[2], (Integer) s[3]);
        }
    }

    /**
     * Linear search for a sheet's position in SHEETS, which is the sheet index animation.bin
     * stores. An unknown name throws, so SHEET_OF may only hold names listed in SHEETS.
     */
    static int sheet(String name) {
        for (int i = 0; i < SHEETS.length; i++) {
            if (SHEETS[i][0].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException(name);
    }

    // ------------------------------------------------------------------ actor types

    // type index = animation style index
    static final int HERO = 0, EFFECT = 1, ZONE = 2, SCROLLER = 3, TRIGGER = 4, GATE = 5, SPIKES = 6,
            PLATFORM = 7, SPRING = 8, RAIL = 9, SWITCHER = 10, LEDGE = 11, COIN = 12, PANEL = 13,
            POWERUP = 14, GOAL = 15, DECO = 16, WALKER = 17, SHUTTLE = 18, CARRIER = 19, SHOOTER = 20,
            SHOT = 21, DIALOG = 22, BIGWALKER = 23, SHOES_POPUP = 26, SHIELD_POPUP = 27, INK_POPUP = 29;

    /**
     * Types run 0 to 29; 24, 25 and 28 have no name and keep the defaults set below.
     */
    static final int TYPES = 30;

    /** behaviour id per type (activateActor, ScriptedActor and Monster switch on it); 2 is a plain actor */
    static final int[] BEHAVIOUR = new int[TYPES];
    /** traits: 1 enemy, 4 stompable, 8 placed on the ground, 16 hurts on contact, 32 platform */
    static final int[] TRAITS = new int[TYPES];
    /**
     * Sheet name per type, resolved to an index when animation.bin is written.
     */
    static final String[] SHEET_OF = new String[TYPES];

    static void type(int t, int behaviour, int traits, String sheet) {
        BEHAVIOUR[t] = behaviour;
        TRAITS[t] = traits;
        SHEET_OF[t] = sheet;
    }

    static {
        // Every type first gets behaviour 2, no traits and the effect sheet, so the calls below
        // only overwrite the types they name. This loop must stay first.
        for (int t = 0; t < TYPES; t++) {
            type(t, 2, 0, "s_effect");
        }
        type(HERO, 1, 0, "s_hero");
        type(ZONE, 3, 0, "s_marker");
        type(SCROLLER, 4, 0, "s_marker");
        type(TRIGGER, 5, 0, "s_marker");
        type(GATE, 31, 32, "s_gate");
        type(SPIKES, 32, 0, "s_spikes");
        type(PLATFORM, 33, 32, "s_platform");
        type(SPRING, 34, 32, "s_spring");
        type(RAIL, 36, 0, "s_rail");
        type(SWITCHER, 37, 32, "s_switcher");
        type(LEDGE, 42, 32, "s_ledge");
        type(COIN, 44, 0, "s_coin");
        type(PANEL, 60, 0, "s_panel");
        type(POWERUP, 81, 0, "s_powerup");
        type(GOAL, 103, 0, "s_goal");
        type(DECO, 104, 0, "s_deco");
        // Both walkers share behaviour 52; only the small one carries trait 4, so only it is
        // stompable.
        type(WALKER, 52, 1 | 4 | 8 | 16, "s_walker");
        type(BIGWALKER, 52, 1 | 8 | 16, "s_bigwalker");
        type(SHUTTLE, 53, 1 | 16, "s_shuttle");
        type(CARRIER, 57, 32, "s_carrier");
        type(SHOOTER, 58, 8, "s_shooter");
        type(SHOT, 59, 0, "s_shot");
        type(DIALOG, 2, 0, "s_dialog");
        type(SHOES_POPUP, 2, 0, "s_popup");
        type(SHIELD_POPUP, 2, 0, "s_popup");
        type(INK_POPUP, 2, 0, "s_popup");
    }

    /**
     * Layout: type count, all behaviour ids, then all trait masks. Next come the sheet count and a
     * level count of 8, each level listing every sheet index 0..n-1. Last are the text styles and
     * the dialog type id. The 8 must match the number of levels levels writes.
     */
    static void game() throws IOException {
        DataOutputStream out = open("game.bin");
        out.writeShort(TYPES);
        for (int t = 0; t < TYPES; t++) {
            out.writeShort(BEHAVIOUR[t]);
        }
        for (int t = 0; t < TYPES; t++) {
            out.writeShort(TRAITS[t]);
        }
        out.writeShort(SHEETS.length);
        out.writeByte(8);
        for (int level = 0; level < 8; level++) {
            out.writeShort(SHEETS.length);
            for (int i = 0; i < SHEETS.length; i++) {
                out.writeShort(i);
            }
        }
        // text styles: colour index, font (0 small, 1 medium, 2 large)
        int[][] styles = {{0, 0}, {1, 0}, {11, 1}, {15, 2}};
        out.writeShort(styles.length);
        for (int[] s : styles) {
            out.writeShort(s[0]);
            out.writeShort(s[1]);
        }
        out.writeShort(DIALOG);
        out.close();
    }

    // ------------------------------------------------------------------ animations

    /** frame flags: 1 action frame, 2 sets the X velocity, 4 sets the Y velocity (1/16 px a frame) */
    static int[] frame(int duration, int flags, int vx, int vy) {
        // Eight slots: duration, flags, X and Y velocity, then an attack box left at zero.
        return new int[] {duration, flags, vx, vy, 0, 0, 0, 0};
    }

    /** a frame with an attack box (relative to the actor's feet, facing right) */
    static int[] strike(int duration, int flags, int x1, int y1, int x2, int y2) {
        // Same eight slots with no velocity and the attack box x1, y1, x2, y2 filled in.
        return new int[] {duration, flags, 0, 0, x1, y1, x2, y2};
    }

    /**
     * Animation lists indexed by actor type; animation looks up every type from 0 to TYPES - 1, so
     * each type needs an anims call first or the write fails.
     */
    static final List<List<int[][]>> STYLES = new ArrayList<>();

    static void anims(int type, int[][]... anims) {
        // Pads with nulls up to the type's index, so types can be registered in any order.
        while (STYLES.size() <= type) {
            STYLES.add(null);
        }
        List<int[][]> list = new ArrayList<>();
        for (int[][] a : anims) {
            list.add(a);
        }
        STYLES.set(type, list);
    }

    static int[][] a(int[]... frames) {
        return frames;
    }

    /**
     * A single 8-tick frame, shared by many styles as a still pose.
     */
    static final int[][] STILL = a(frame(8, 0, 0, 0));

    static void animation() throws IOException {
        // Flag 2 with a zero X velocity: one 10-tick frame that also sets the hero's X velocity to
        // 0.
        int[][] stop = a(frame(10, 2, 0, 0));
        // A style's position in this list is the animation index the game refers to, so entries
        // must not be reordered or removed.
        anims(HERO,
                stop,                                            // 0 stand
                a(frame(6, 0, 0, 0), frame(6, 0, 0, 0)),         // 1 glance
                a(frame(4, 2, 48, 0), frame(4, 2, 48, 0)),       // 2 walk
                a(frame(3, 2, 80, 0), frame(3, 2, 80, 0)),       // 3 run
                a(frame(2, 2, 0, 0), strike(2, 0, 6, -22, 22, -4), strike(3, 0, 6, -22, 22, -4)), // 4 attack
                a(frame(8, 2, 0, 0), frame(8, 0, 0, 0)),         // 5 die
                a(frame(8, 6, -32, -48)),                        // 6 hurt
                a(frame(20, 4, 0, -112)),                        // 7 jump
                a(frame(10, 0, 0, 0)),                           // 8 fall
                a(frame(3, 2, 0, 0)),                            // 9 land
                STILL,                                           // 10 spring
                a(frame(2, 2, 0, 0)),                            // 11 turn
                a(frame(12, 4, 0, -64), frame(1, 2, -1, 0)),    // 12 launched, then eases off
                a(frame(4, 0, 0, 0)),                            // 13 stomp bounce
                a(frame(4, 2, 0, 0)),                            // 14 slam prep
                STILL,                                           // 15 slam
                a(frame(20, 4, 0, -112)),                        // 16 rise
                a(frame(20, 6, 80, -96)),                        // 17 thrown sideways
                a(frame(6, 2, 0, 0)),                            // 18 switch prep
                STILL, a(frame(6, 0, 0, 0)), a(frame(6, 0, 0, 0)), a(frame(6, 0, 0, 0)), a(frame(6, 0, 0, 0)), // 19..23 swing
                STILL);                                          // 24 carry
        anims(EFFECT, a(frame(4, 0, 0, 0), frame(4, 0, 0, 0)), STILL, a(frame(5, 0, 0, 0)), STILL, a(frame(5, 0, 0, 0)));
        int[][] walk = a(frame(4, 0, 0, 0), frame(4, 0, 0, 0));
        int[][] bite = a(frame(3, 0, 0, 0), strike(3, 1, 4, -16, 20, -2), frame(3, 0, 0, 0));
        int[][] hurt = a(frame(6, 0, 0, 0));
        int[][] die = a(frame(6, 0, 0, 0), frame(6, 0, 0, 0));
        // Both walkers share the same seven animations; hurt and die each fill two slots.
        anims(WALKER, STILL, walk, bite, hurt, hurt, die, die);
        anims(BIGWALKER, STILL, walk, bite, hurt, hurt, die, die);
        anims(SHUTTLE, STILL, die);
        int[][] roll = a(frame(4, 2, 24, 0), frame(4, 2, 24, 0));
        anims(CARRIER, roll, hurt, hurt, a(frame(4, 2, 40, 0)), die, die);
        anims(SHOOTER, STILL, a(frame(4, 0, 0, 0), strike(4, 1, 8, -14, 10, -12), frame(4, 0, 0, 0)));
        anims(SHOT, STILL, die);
        // Every remaining type with no movement of its own, the unnamed 24, 25 and 28 among them,
        // gets the same four animations.
        for (int t : new int[] {ZONE, SCROLLER, TRIGGER, RAIL, PANEL, GOAL, POWERUP, COIN, DIALOG,
                SHOES_POPUP, SHIELD_POPUP, INK_POPUP, 24, 25, 28}) {
            anims(t, STILL, a(frame(6, 0, 0, 0), frame(6, 0, 0, 0)), STILL, STILL);
        }
        anims(GATE, STILL, a(frame(6, 0, 0, 0)), STILL);
        anims(SPIKES, STILL, STILL, a(frame(6, 0, 0, 0)), STILL);
        anims(PLATFORM, STILL, STILL);
        anims(SPRING, STILL, a(frame(4, 0, 0, 0), frame(4, 0, 0, 0)));
        anims(SWITCHER, STILL, a(frame(6, 0, 0, 0)), STILL, a(frame(6, 0, 0, 0)), STILL, a(frame(6, 0, 0, 0)));
        anims(LEDGE, STILL, a(frame(5, 0, 0, 0), frame(5, 0, 0, 0)));
        anims(DECO, a(frame(6, 0, 0, 0), frame(6, 0, 0, 0), frame(6, 0, 0, 0)));

        // Layout: sheet count, each sheet's name and kind, then type count. Each type has its
        // sheet index and animation count, and each animation its frame count and frames.
        DataOutputStream out = open("animation.bin");
        out.writeShort(SHEETS.length);
        for (Object[] s : SHEETS) {
            out.writeUTF((String) s[0]);
            out.writeByte((Integer) s[4]);
        }
        out.writeShort(TYPES);
        for (int t = 0; t < TYPES; t++) {
            // The frame rectangle is the whole sheet image, taken from the sheet the type uses.
            int sh = sheet(SHEET_OF[t]);
            int w = (Integer) SHEETS[sh][1];
            int h = (Integer) SHEETS[sh][2];
            out.writeShort(sh);
            List<int[][]> style = STYLES.get(t);
            out.writeByte(style.size());
            for (int[][] anim : style) {
                out.writeByte(anim.length);
                for (int[] f : anim) {
                    // srcX, srcY, w, h, offX, offY
                    out.writeShort(0);
                    out.writeShort(0);
                    out.writeShort(w);
                    out.writeShort(h);
                    // Offsets put the image's bottom centre on the actor's position: for the 16×24
                    // hero, -8 and -24.
                    out.writeShort(-w / 2);
                    out.writeShort(-h);
                    // duration, dx, dy, flags
                    out.writeByte(f[0]);
                    out.writeByte(f[2]);
                    out.writeByte(f[3]);
                    out.writeByte(f[1]);
                    // body box, attack box, image edges
                    out.writeShort(-w / 2);
                    out.writeShort(-h);
                    out.writeShort(w - w / 2);
                    out.writeShort(0);
                    // Slots 4 to 7 are the attack box, all zero for frames made by frame.
                    for (int k = 4; k < 8; k++) {
                        out.writeShort(f[k]);
                    }
                    out.writeShort(-w / 2);
                    out.writeShort(w - w / 2);
                }
            }
        }
        out.close();
    }

    // ------------------------------------------------------------------ levels

    static final int COLS = 96;

    /** Actor attributes: 1 faces left, 8 visible (recomputed each frame from the view), 0x20 frozen, 0x40 counted in an arena. */
    static final int LEFT = 1, VISIBLE = 8, FROZEN = 0x20, ARENA = 0x40;

    /** Record flags: 2 only activated when forced (templates), 4 always active. */
    static final int TEMPLATE = 2, ALWAYS = 4;

    /**
     * One level: a 96-column tile grid of bytes and a list of actor records whose list index is
     * the actor's id.
     */
    static class Level {
        final int rows;
        final int ground;
        final byte[] tiles;
        final List<short[]> actors = new ArrayList<>();

        Level(int rows) {
            this.rows = rows;
            // Ground is the top of the two floor rows, in pixels at 16 per tile: 14 rows give 192.
            ground = (rows - 2) * 16;
            tiles = new byte[COLS * rows];
            // Tile 1 covers the two bottom rows and the left and right columns, closing the level
            // in.
            fill(0, rows - 2, COLS, 2, 1);
            fill(0, 0, 1, rows, 1);
            fill(COLS - 1, 0, 1, rows, 1);
        }

        /**
         * Row-major with COLS per row and no bounds check: x + w must stay within COLS, and y + h
         * within rows.
         */
        void fill(int x, int y, int w, int h, int tile) {
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    tiles[j * COLS + i] = (byte) tile;
                }
            }
        }

        /** Adds an actor and returns its id. Record: 0 type, 1 length, 2 flags, 3 x, 4 y, 5 first animation,
         *  6 layer, 7 attributes, 8 hp, 9 attack, 10..13 area, 14 lifetime, 15.. parameters. */
        int add(int type, int x, int y, int flags, int attrs, int anim, int[] area, int life, int... params) {
            // Fixed fields take slots 0 to 14, parameters follow, and slot 1 holds the record's
            // own length.
            short[] r = new short[15 + params.length];
            r[0] = (short) type;
            r[1] = (short) r.length;
            r[2] = (short) flags;
            r[3] = (short) x;
            r[4] = (short) y;
            r[5] = (short) anim;
            // The hero gets layer 5, 10 hp and attack 2; every other type gets 1 for all three.
            r[6] = (short) (type == HERO ? 5 : 1);
            r[7] = (short) attrs;
            r[8] = (short) (type == HERO ? 10 : 1);
            r[9] = (short) (type == HERO ? 2 : 1);
            if (area == null) {
                // The default area reaches 24 pixels either side, 48 up and 8 down: an actor at
                // 460, 192 gets 436, 144, 484, 200.
                area = new int[] {x - 24, y - 48, x + 24, y + 8};
            }
            for (int i = 0; i < 4; i++) {
                r[10 + i] = (short) area[i];
            }
            r[14] = (short) life;
            for (int i = 0; i < params.length; i++) {
                r[15 + i] = (short) params[i];
            }
            actors.add(r);
            // The id is the record's index, which other records pass as a parameter to refer to
            // it.
            return actors.size() - 1;
        }

        int add(int type, int x, int y, int... params) {
            // Visible, no flags, first animation 0, the default area and no lifetime; remaining
            // arguments become parameters.
            return add(type, x, y, 0, VISIBLE, 0, null, 0, params);
        }

        int template(int type, int attrs, int life, int... params) {
            // Templates sit at 0, 0 with an empty area and are marked TEMPLATE.
            return add(type, 0, 0, TEMPLATE, attrs, 0, new int[] {0, 0, 0, 0}, life, params);
        }

        void coins(int x, int y, int count) {
            for (int i = 0; i < count; i++) {
                // Coins sit 20 pixels apart, each with parameter 50.
                add(COIN, x + i * 20, y, 50);
            }
        }

        /** A walker: 3 hp, then its behaviour parameters (see Monster case 52). */
        int walker(int type, int x, int y, int flags, int attrs) {
            // A template walker gets an empty area, a placed one the default.
            int[] area = flags == TEMPLATE ? new int[] {0, 0, 0, 0} : null;
            return add(type, x, y, flags, attrs, 0, area, 0,
                    type == BIGWALKER ? 6 : 3, 1, // 0x400f hp, 0x4010 attack
                    30, 0, 0,       // 0x4011 approach chance, 0x4012/0x4013 attack modes
                    50, 70, 0,      // 0x4014 walk, 0x4015 run, 0x4016 unused
                    85, 85,         // 0x4017 stand, 0x4018 special (none)
                    16,             // 0x4019 move speed (1/16 px)
                    0, 0, 0,        // 0x401a..0x401c unused
                    40,             // 0x401d turn chance
                    0, 0,           // unused
                    20, 30, 20,     // 0x4020 chase, 0x4021 run, 0x4022 wait ticks
                    48, 60,         // 0x4023 attack range, 0x4024 dash range
                    10, 10, 40,     // 0x4025 recover, 0x4026 escape, 0x4027 attack distance
                    0, 1,           // 0x4028 bonus, 0x4029 attack value
                    0, 0, 0,        // unused
                    10, 100);       // 0x402d stun, 0x402e reward score
        }

        int walker(int type, int x) {
            // A visible walker standing on the ground at the given x.
            return walker(type, x, ground, 0, VISIBLE);
        }

        void goal() {
            // The goal stands 48 pixels before the right edge: 96 × 16 - 48 = 1488, with an area 8
            // pixels either side and 48 high.
            int x = COLS * 16 - 48;
            add(GOAL, x, ground, 0, VISIBLE, 0, new int[] {x - 8, ground - 48, x + 8, ground}, 0);
        }
    }

    /** Every level starts with the hero (id 0) and the effect template (id 1). */
    static Level level(int rows, int heroY) {
        Level l = new Level(rows);
        // The hero is created first and the effect template second, so their ids are always 0 and
        // 1.
        l.add(HERO, 32, heroY, ALWAYS, VISIBLE, 0, null, 0, 1);
        l.template(EFFECT, VISIBLE, 30);
        return l;
    }

    /**
     * Appended to by levels, whose position in the list becomes the level number in the file
     * names.
     */
    static List<Level> LEVELS = new ArrayList<>();

    static void levels() throws IOException {
        Level l;
        // 1: coins, walkers, a block to jump over, a thin floor
        l = level(14, 192);
        // With rows 14 and a hero at y 192, the hero starts on the ground.
        l.fill(20, 10, 6, 2, 1);
        l.fill(40, 9, 8, 1, 17);
        l.coins(120, l.ground - 16, 4);
        l.walker(WALKER, 460);
        l.walker(WALKER, 900);
        l.goal();
        LEVELS.add(l);

        // 2: shuttles, a spring up to a ledge, sweeping spikes
        l = level(14, 192);
        // Each shuttle gets its own area box rather than the default one.
        l.add(SHUTTLE, 300, l.ground - 40, 0, VISIBLE, 0, new int[] {240, l.ground - 60, 400, l.ground}, 0, 0, 2, 0, 0);
        l.add(SHUTTLE, 520, l.ground - 60, 0, VISIBLE, 0, new int[] {500, l.ground - 120, 540, l.ground - 24}, 0, 1, 1, 0, 0);
        // The short form of add, so the trailing numbers become parameters.
        l.add(SPRING, 700, l.ground, 0, -10, 0, -12);
        l.fill(46, 6, 7, 1, 1);
        l.coins(740, 80, 4);
        l.add(SPIKES, 960, l.ground - 8, 0, VISIBLE, 1, null, 0, 0, 40, 10, 0, 0, 0, 0, 0, 2);
        l.walker(WALKER, 1150);
        l.goal();
        LEVELS.add(l);

        // 3: moving platforms, a gate, a carrier
        l = level(14, 192);
        l.add(PLATFORM, 300, l.ground - 40, 0, VISIBLE, 0, new int[] {270, 0, 430, l.ground}, 0,
                1, 1, 96, 3, 30, -1, -1, -1, -1);
        l.add(PLATFORM, 560, l.ground - 24, 0, VISIBLE, 0, new int[] {530, 0, 590, l.ground}, 0,
                0, 1, 64, 0, 10, -1, -1, -1, -1);
        l.add(PLATFORM, 0, 0, 0, VISIBLE, 0, new int[] {700, 0, 900, l.ground}, 0, 2, 2, 0, 0, 20, 45, 9, 55, 9);
        l.add(GATE, 1000, l.ground, 0, 40, 20, 0);
        l.add(CARRIER, 1150, l.ground, ALWAYS, VISIBLE, 0, new int[] {1100, l.ground - 32, 1300, l.ground}, 0, 30);
        l.coins(1200, l.ground - 48, 3);
        l.goal();
        LEVELS.add(l);

        // 4: a shooter and its shots, a spike trigger with its linked coin, a crumbling ledge, decorations
        l = level(14, 192);
        // Ids here: hero 0, effect 1, shot template 2, deco template 3, deco 4, shooter 5, frozen
        // coin 6, trigger 7. The shooter holds the shot template's id and the trigger holds 3 and
        // 6.
        int shot = l.template(SHOT, VISIBLE, 60, 0, 0, 3);
        int deco = l.template(DECO, VISIBLE, 0);
        l.add(DECO, 100, l.ground - 60);
        l.add(SHOOTER, 480, l.ground, 0, VISIBLE | LEFT, 0, new int[] {260, 0, 490, l.ground + 16}, 0, 30, shot);
        int frozen = l.add(COIN, 700, l.ground - 40, ALWAYS, VISIBLE | FROZEN, 0, null, 0, 200);
        l.add(TRIGGER, 640, l.ground, 0, 0, 0, null, 0, deco, frozen);
        l.add(LEDGE, 900, l.ground - 40);
        l.coins(880, l.ground - 64, 3);
        l.walker(WALKER, 1150);
        l.goal();
        LEVELS.add(l);

        // 5: a zone that locks the camera, an arena that holds the view until its walkers are gone,
        //    a zone that steers the camera, a big walker
        l = level(14, 192);
        l.add(ZONE, 300, l.ground, 0, 0, 0, new int[] {250, 0, 600, l.ground + 32}, 0,
                0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 0, -1, 0, -1, 0, -1, 0, 0, -1);
        // The arena walker is a template with id 3, after hero 0, effect 1 and zone 2; the zone
        // that follows names it in its parameters.
        int arenaWalker = l.walker(WALKER, 820, l.ground, TEMPLATE, VISIBLE | ARENA);
        l.add(ZONE, 760, l.ground, 0, 0, 0, null, 0,
                0, 0, 0, 0, 0, 64, 0, 1, 0, 0, 0, 0, 0, arenaWalker, 1, arenaWalker, 30, -1, 0, 3, -1);
        l.add(ZONE, 1200, 100, 0, 0, 0, new int[] {1150, 0, 1300, l.ground + 32}, 0, 1, 1, 0, 0, 0);
        l.walker(BIGWALKER, 1350);
        l.goal();
        LEVELS.add(l);

        // 6: the view scrolls down the shaft, then right to the goal; who falls behind is lost
        l = level(28, 192);
        // This level is 28 rows deep, so the ground is at 416; the block in rows 12 and 13 is what
        // the hero, starting at y 192, stands on.
        l.fill(1, 12, 15, 2, 1);
        l.add(SCROLLER, 300, 200, 0, 0, 0, new int[] {256, 0, 600, 448}, 0, 2, 0, 2, 0);
        l.add(SCROLLER, 700, 400, 0, 0, 0, new int[] {660, 0, 1536, 448}, 0, 3, 1, 0, 0);
        l.coins(800, l.ground - 16, 5);
        l.walker(WALKER, 1100);
        l.goal();
        LEVELS.add(l);

        // 7: a rail to swing on, switchers that throw the hero, a panel that wakes a shooter
        l = level(14, 192);
        l.add(RAIL, 300, l.ground - 64, 0, VISIBLE, 0, new int[] {290, l.ground - 64, 310, l.ground - 32}, 0, 0);
        l.add(SWITCHER, 600, l.ground, 0, VISIBLE, 0, null, 0);
        l.add(SWITCHER, 700, l.ground, 0, VISIBLE, 2, null, 0);
        l.add(SWITCHER, 800, l.ground, 0, VISIBLE, 4, null, 0);
        // Ids here: rails 2, switchers 3 to 5, shot template 6 and turret 7, which the panel gets
        // as a parameter.
        shot = l.template(SHOT, VISIBLE, 60, 0, 0, 3);
        int turret = l.add(SHOOTER, 1150, l.ground, ALWAYS, VISIBLE | LEFT | FROZEN, 0,
                new int[] {1000, 0, 1160, l.ground + 16}, 0, 30, shot);
        l.add(PANEL, 1000, l.ground - 40, 90, turret);
        l.goal();
        LEVELS.add(l);

        // 8: power-ups, rotating spikes, spike shooters, walkers
        l = level(14, 192);
        l.add(POWERUP, 200, l.ground - 8, 0, 100);
        l.add(POWERUP, 400, l.ground - 8, 1, 150);
        l.add(POWERUP, 600, l.ground - 8, 2, 0, 6, 0);
        l.add(POWERUP, 800, l.ground - 8, 3, 150);
        l.walker(WALKER, 900);
        l.add(SPIKES, 1000, l.ground - 48, 0, VISIBLE, 1, null, 0, 2, 0, 0, 3, 0, 4, 0, 0, 1);
        l.add(SPIKES, 1200, l.ground - 10, 0, VISIBLE | LEFT, 1, null, 0, 3, 0, 0, 0, 0, 0, 20, 10, 1);
        l.add(SPIKES, 1300, l.ground - 120, 0, VISIBLE, 1, null, 0, 4, 0, 0, 0, 0, 0, 30, 10, 1);
        l.walker(BIGWALKER, 1400);
        l.goal();
        LEVELS.add(l);

        DataOutputStream map = open("map.bin");
        // map.bin holds the level count, then for each level its width, height and raw tile bytes,
        // in the same order as the levelN.bin files.
        map.writeByte(LEVELS.size());
        for (int n = 0; n < LEVELS.size(); n++) {
            l = LEVELS.get(n);
            map.writeShort(COLS);
            map.writeShort(l.rows);
            map.write(l.tiles);
            DataOutputStream out = open("level" + n + ".bin");
            // Each level file is a leading 0 and the actor count. Every record follows as its
            // length and then its shorts, the length appearing again in slot 1. A trailing 0
            // closes the file.
            out.writeShort(0);
            out.writeShort(l.actors.size());
            for (short[] r : l.actors) {
                out.writeShort(r.length);
                for (short v : r) {
                    out.writeShort(v);
                }
            }
            out.writeShort(0);
            out.close();
        }
        map.close();
    }

    // ------------------------------------------------------------------ music

    /** A short placeholder tune: a type-0 MIDI file with eight quarter notes. */
    static void music() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = {60, 64, 67, 72, 67, 64, 60, 55};
        // Track events each start with a delta time: a program change to program 0 on channel 0 at
        // time 0.
        track.write(new byte[] {0, (byte) 0xc0, 0});
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 80});
            // Note-on with velocity 80 at delta 0, then note-off after 0x83 0x60, the
            // variable-length delta (3 << 7) + 0x60 = 480 ticks, one quarter note at the division
            // below.
            track.write(new byte[] {(byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0});
        }
        // The end-of-track event. The track comes to 3 + 8 × 9 + 4 = 79 bytes.
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        DataOutputStream out = open("KINGOFHADES_GAME.mid");
        // Header: chunk length 6, format 0, one track, 480 ticks per quarter note, followed by the
        // track chunk with its byte length.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        out.close();
    }

    /**
     * Creates or overwrites a file in the output folder; each caller closes the stream when done.
     */
    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(OUT, name)));
    }
}
