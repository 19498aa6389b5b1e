package game.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Maps sprite types to their loaded animations. register loads /im/NAME.ani and /im/NAME.png
 * into a slot of the table; FrontSpriteList.addSprite looks the sprite's type up here.
 * <p>
 * NAME.ani is plain text: whitespace-separated integers, '#' starts a comment to the end of the
 * line. It holds the action count, then for each action in id order (0, 1, 2 ...):
 * <pre>
 * LINES NEXT                  LINES frame lines follow; NEXT is the action played when this
 *                             one ends (-1 = repeat this action)
 * N  SX SY W H  OX OY  DX DY  CX CY CW CH  AX AY AW AH
 *                             one frame line, shown for N updates:
 *                             SX SY W H  region of NAME.png; W 0 draws nothing
 *                             OX OY      where the region's top-left goes, from the sprite's x, y
 *                             DX DY      step that commitFrame applies on each of the N updates
 *                             CX CY CW CH  collision box, from x, y (CW, CH at most 127)
 *                             AX AY AW AH  attack box, from x, y; AW 0 = no attack
 * </pre>
 * Frames are numbered in updates: a line with N 3 is frames k, k+1 and k+2 (getAnimFrame,
 * setState's start frame). Everything is authored facing right; facing left draws the region
 * mirrored at x - OX - W, turns each box's x into -(X + W) and negates DX. The game's files put
 * x, y at the middle of the bottom edge (hero.ani, xx.ani) or at the centre of small effects.
 */
public class SpriteRegistry {
    /** Numbers per frame in the loaded tables, one frame line less its count N. */
    static final int FIELDS = 16;
    static final int SX = 0, SY = 1, W = 2, H = 3, OX = 4, OY = 5, DX = 6, DY = 7;
    static final int CX = 8, CY = 9, CW = 10, CH = 11, AX = 12, AY = 13, AW = 14, AH = 15;

    /** Slots 0..count-1 take GameCanvas's fixed registrations; Arena registers from count on. */
    static int count;
    /** Per slot: the type mapped to it (-1 none), its image, per action its frames and next. */
    static short[] types;
    static Image[] images;
    static short[][][] frames;
    static byte[][] next;

    public static void init(int capacity, int count) {
        SpriteRegistry.count = count;
        types = new short[capacity];
        images = new Image[capacity];
        frames = new short[capacity][][];
        next = new byte[capacity][];
        for (int i = 0; i < capacity; i++) {
            types[i] = -1;
        }
    }

    /**
     * Loads the animation and image of name into slot and maps type to it. A missing or broken
     * file leaves that part empty, so the sprite draws nothing and has zero-sized boxes.
     */
    public static void register(short type, String name, int slot) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                types[i] = -1;
            }
        }
        types[slot] = type;
        frames[slot] = null;
        next[slot] = null;
        images[slot] = null;
        try {
            String[] t = readTokens("/im/" + name + ".ani");
            int p = 0;
            int actions = Integer.parseInt(t[p++]);
            short[][] f = new short[actions][];
            byte[] n = new byte[actions];
            for (int a = 0; a < actions; a++) {
                int lines = Integer.parseInt(t[p++]);
                n[a] = (byte)Integer.parseInt(t[p++]);
                Vector v = new Vector();
                for (int l = 0; l < lines; l++) {
                    int repeat = Integer.parseInt(t[p++]);
                    short[] frame = new short[FIELDS];
                    for (int k = 0; k < FIELDS; k++) {
                        frame[k] = (short)Integer.parseInt(t[p++]);
                    }
                    for (int r = 0; r < repeat; r++) {
                        v.addElement(frame);
                    }
                }
                f[a] = new short[v.size() * FIELDS];
                for (int k = 0; k < v.size(); k++) {
                    System.arraycopy((short[])v.elementAt(k), 0, f[a], k * FIELDS, FIELDS);
                }
            }
            frames[slot] = f;
            next[slot] = n;
        } catch (Exception ex) {
            System.out.println("LoadAni " + name + ":" + ex.toString());
        }
        try {
            images[slot] = Image.createImage("/im/" + name + ".png");
        } catch (IOException ex) {
            System.out.println("LoadPng " + name + ":" + ex.toString());
        }
    }

    /** true releases every loaded animation and image; false leaves the table as it is. */
    public static void setPaused(boolean release) {
        if (release) {
            types = null;
            images = null;
            frames = null;
            next = null;
        }
    }

    /** The slot the type is mapped to, or -1. */
    static int slotOf(short type) {
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                if (types[i] == type) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The whitespace-separated tokens of a text resource; '#' starts a comment that runs to the
     * end of its line.
     */
    static String[] readTokens(String path) throws IOException {
        InputStream is = SpriteRegistry.class.getResourceAsStream(path);
        if (is == null) {
            throw new IOException("no resource " + path);
        }
        Vector tokens = new Vector();
        StringBuffer token = new StringBuffer();
        boolean comment = false;
        try {
            for (int c = is.read(); ; c = is.read()) {
                if (c == '\n') {
                    comment = false;
                }
                if (c < 0 || c <= ' ' || c == '#') {
                    if (token.length() > 0) {
                        tokens.addElement(token.toString());
                        token.setLength(0);
                    }
                    if (c < 0) {
                        break;
                    }
                    comment |= c == '#';
                } else if (!comment) {
                    token.append((char)c);
                }
            }
        } finally {
            is.close();
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }
}
