package game.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A list of animated sprites. Each slot holds a position, a type whose animation comes from
 * SpriteRegistry, the current action and frame, a facing flag and the ten addSprite values.
 * <p>
 * paint is the list's whole update. For each live sprite, in slot order, it calls the per-frame
 * hooks updateEntity and updateHero, draws the current frame at world position minus the camera,
 * calls paintEffects and moves on to the next frame. When the last frame of the action has been
 * shown it calls updateMonster and updateWander, still in the finished action; unless they called
 * setState, the action queued with setAction plays next, else the data's follow-up, else the same
 * action again. Frames only move a sprite through commitFrame (or animate), which the hooks call.
 * A list made with false calls no hooks, so it never moves its sprites.
 * <p>
 * A removed slot keeps its data and can be read until the list has been painted; from then on
 * addSprite may reuse it, lowest slot first.
 */
public class FrontSpriteList {
    private static final byte FREE = 0;
    private static final byte LIVE = 1;
    private static final byte REMOVED = 2;

    private boolean hooks;
    private int capacity;
    private byte layer;
    private byte[] life;
    private int[] x;
    private int[] y;
    private int[] originX;
    private int[] originY;
    private short[] type;
    private byte[] slot;
    private byte[] sub;
    private byte[] param;
    private byte[] variant;
    private String[] text;
    private boolean[] left;
    private byte[] action;
    private short[] frame;
    private byte[] queued;
    private boolean[] restarted;
    private short[][] data;

    public FrontSpriteList() {
        this(true);
    }

    /** selfAware false makes a plain list that only draws and animates its sprites. */
    public FrontSpriteList(boolean selfAware) {
        hooks = selfAware;
    }

    public void init(int capacity, byte layer) {
        this.capacity = capacity;
        this.layer = layer;
        life = new byte[capacity];
        x = new int[capacity];
        y = new int[capacity];
        originX = new int[capacity];
        originY = new int[capacity];
        type = new short[capacity];
        slot = new byte[capacity];
        sub = new byte[capacity];
        param = new byte[capacity];
        variant = new byte[capacity];
        text = new String[capacity];
        left = new boolean[capacity];
        action = new byte[capacity];
        frame = new short[capacity];
        queued = new byte[capacity];
        restarted = new boolean[capacity];
        data = new short[capacity][12];
    }

    public void allocate(int capacity, byte layer) {
        init(capacity, layer);
    }

    public void release() {
        capacity = 0;
        life = null;
        x = null;
        y = null;
        originX = null;
        originY = null;
        type = null;
        slot = null;
        sub = null;
        param = null;
        variant = null;
        text = null;
        left = null;
        action = null;
        frame = null;
        queued = null;
        restarted = null;
        data = null;
    }

    /** Empties the list for the next map; capacity and layer stay. */
    public void update() {
        for (int i = 0; i < capacity; i++) {
            life[i] = FREE;
        }
    }

    /** The number of slots, live or not. */
    public int getCount() {
        return capacity;
    }

    /** The layer byte given to init. */
    public byte getLayer() {
        return layer;
    }

    /**
     * Puts a sprite in the lowest free slot, with zeroed data, starting action at frame 0. A full
     * list drops the request.
     */
    public void addSprite(int x, int y, short type, byte sub, byte unused, boolean facingLeft, String text,
            byte param, byte variant, byte action) {
        for (int i = 0; i < capacity; i++) {
            if (life[i] == FREE) {
                life[i] = LIVE;
                this.x[i] = x;
                this.y[i] = y;
                originX[i] = x;
                originY[i] = y;
                this.type[i] = type;
                slot[i] = (byte)SpriteRegistry.slotOf(type);
                this.sub[i] = sub;
                this.param[i] = param;
                this.variant[i] = variant;
                this.text[i] = text;
                left[i] = facingLeft;
                for (int k = 0; k < 12; k++) {
                    data[i][k] = 0;
                }
                setState(i, action, 0);
                return;
            }
        }
    }

    public void spawn(int x, int y, short type, byte sub, byte unused, boolean facingLeft, String text,
            byte param, byte variant, byte action) {
        addSprite(x, y, type, sub, unused, facingLeft, text, param, variant, action);
    }

    public void addItem(int x, int y, short type, byte sub, byte unused, boolean facingLeft, String text,
            byte param, byte variant, byte action) {
        addSprite(x, y, type, sub, unused, facingLeft, text, param, variant, action);
    }

    /** Places sprite i at (x, y), as Hero.setSpawnPoint places the hero. */
    public void spawnAt(int x, int y, int i) {
        setPosition(i, x, y);
    }

    /** Updates, draws and animates every live sprite (see the class comment). */
    public void paint(Graphics g) {
        for (int i = 0; i < capacity; i++) {
            if (life[i] != LIVE) {
                continue;
            }
            if (hooks) {
                updateEntity(i);
                updateHero(i);
            }
            if (life[i] != LIVE) {
                continue;
            }
            paintSprite(g, i);
            if (hooks) {
                paintEffects(g, i);
            }
            nextFrame(i);
        }
        for (int i = 0; i < capacity; i++) {
            if (life[i] == REMOVED) {
                life[i] = FREE;
            }
        }
    }

    public void paintSprites(Graphics g) {
        paint(g);
    }

    /** Draws sprite i's current frame without updating it. */
    public void paintSprite(Graphics g, int i) {
        Image image = SpriteRegistry.images == null || slot[i] < 0 ? null : SpriteRegistry.images[slot[i]];
        int w = field(i, SpriteRegistry.W);
        if (image == null || w <= 0) {
            return;
        }
        int sx = field(i, SpriteRegistry.SX);
        int sy = field(i, SpriteRegistry.SY);
        int h = field(i, SpriteRegistry.H);
        int top = y[i] + field(i, SpriteRegistry.OY) - Arena.getCameraY();
        if (left[i]) {
            g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_MIRROR,
                    x[i] - field(i, SpriteRegistry.OX) - w - Arena.getCameraX(), top, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE,
                    x[i] + field(i, SpriteRegistry.OX) - Arena.getCameraX(), top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Applies the current frame's step. */
    public void commitFrame(int i) {
        x[i] += getSpeedX(i);
        y[i] += getSpeedY(i);
    }

    public void animate(int i) {
        commitFrame(i);
    }

    /**
     * Applies the current frame's step of the carried type 305, which GameCanvas calls before the
     * lists paint because MonsterAi skips commitFrame for that sprite.
     */
    public void remove(int i) {
        commitFrame(i);
    }

    public int getX(int i) { return x[i]; }
    public int getY(int i) { return y[i]; }
    public int getPosition(int i) { return getX(i); }
    public int getOriginX(int i) { return originX[i]; }
    public int getOriginY(int i) { return originY[i]; }
    public void setPosition(int i, int x, int y) { this.x[i] = x; this.y[i] = y; }
    public void moveTo(int i, int x, int y) { setPosition(i, x, y); }
    public int getSpeedX(int i) { return left[i] ? -field(i, SpriteRegistry.DX) : field(i, SpriteRegistry.DX); }
    public int getSpeedY(int i) { return field(i, SpriteRegistry.DY); }

    public int getOffsetX(int i) { return boxX(i, SpriteRegistry.CX); }
    public int getOffsetY(int i) { return field(i, SpriteRegistry.CY); }
    public int getWidth(int i) { return field(i, SpriteRegistry.CW); }
    public int getHeight(int i) { return field(i, SpriteRegistry.CH); }
    public int getBoxX(int i) { return getOffsetX(i); }
    public int getBoxY(int i) { return getOffsetY(i); }
    public byte getBoxWidth(int i) { return (byte)getWidth(i); }
    public byte getBoxHeight(int i) { return (byte)getHeight(i); }
    public int getHitOffsetX(int i) { return getOffsetX(i); }
    public int getHitOffsetY(int i) { return getOffsetY(i); }
    public int getHitWidth(int i) { return getWidth(i); }
    public int getHitHeight(int i) { return getHeight(i); }
    public int getBoxOffsetX(int i) { return boxX(i, SpriteRegistry.AX); }
    public int getBoxOffsetY(int i) { return field(i, SpriteRegistry.AY); }
    public int getBodyOffsetX(int i) { return getBoxOffsetX(i); }
    public int getBodyOffsetY(int i) { return getBoxOffsetY(i); }
    public int getBodyWidth(int i) { return field(i, SpriteRegistry.AW); }
    public int getBodyHeight(int i) { return field(i, SpriteRegistry.AH); }

    public int getState(int i) { return action[i]; }
    public int getAction(int i) { return getState(i); }
    public int getValue(int i) { return getState(i); }
    public int getAnimFrame(int i) { return frame[i]; }

    /** Starts action at frame, even when it is the current action, and drops a queued action. */
    public void setState(int i, int action, int frame) {
        this.action[i] = (byte)action;
        this.frame[i] = (short)frame;
        queued[i] = -1;
        restarted[i] = true;
    }

    public void setValue(int i, int action, int frame) { setState(i, action, frame); }
    public void setSlotValue(int i, int action, int frame) { setState(i, action, frame); }

    /** Queues action to play when the current action ends. */
    public void setAction(int i, byte action) {
        queued[i] = action;
    }

    public void setNextState(int i, byte action) { setAction(i, action); }

    public boolean isFacingLeft(int i) { return left[i]; }
    public boolean isFlipped(int i) { return isFacingLeft(i); }
    public void setFacingLeft(int i, boolean left) { this.left[i] = left; }
    public void setFlipped(int i, boolean left) { setFacingLeft(i, left); }
    public void setDirection(int i, boolean left) { setFacingLeft(i, left); }
    public boolean isRemoved(int i) { return life[i] != LIVE; }
    public boolean isDead(int i) { return isRemoved(i); }

    /** Live and with its position inside the camera's view. */
    public boolean isActive(int i) {
        return !isRemoved(i) && x[i] >= Arena.getCameraX() && x[i] < Arena.getCameraX() + Arena.getViewWidth()
                && y[i] >= Arena.getCameraY() && y[i] < Arena.getCameraY() + Arena.getViewHeight();
    }

    /** Only flags the slot; its data stays readable. */
    public void kill(int i, boolean removed) {
        life[i] = removed ? REMOVED : LIVE;
    }

    public void setRemoved(int i, boolean removed) { kill(i, removed); }

    public short getType(int i) { return type[i]; }
    public short getKind(int i) { return getType(i); }
    /** The type of a live sprite, which scripts look sprites up by, and -1 for any other slot. */
    public int getId(int i) { return isRemoved(i) ? -1 : getType(i); }
    public int getIndex(int i) { return sub[i]; }
    public int getParam(int i) { return param[i]; }
    public int getVariant(int i) { return variant[i]; }
    public String getText(int i) { return text[i]; }
    public String getValueText(int i) { return getText(i); }
    public short[] get(int i) { return data[i]; }
    public short getHp(int i) { return get(i)[5]; }
    public void setHp(int i, int hp) { get(i)[5] = (short)hp; }
    public short getDataIndex(int i) { return get(i)[7]; }
    public short getItemCode(int i) { return getDataIndex(i); }

    public void updateEntity(int i) { }
    public void updateMonster(int i) { }
    public void paintEffects(Graphics g, int i) { }
    public void updateHero(int i) { }
    public void updateWander(int i) { }

    /** Moves sprite i to its next frame, and past the last one to the next action. */
    private void nextFrame(int i) {
        if (frame[i] + 1 < frameCount(i)) {
            frame[i]++;
            return;
        }
        restarted[i] = false;
        if (hooks) {
            updateMonster(i);
            updateWander(i);
        }
        if (restarted[i] || life[i] != LIVE) {
            return;
        }
        int a = queued[i];
        if (a < 0 && slot[i] >= 0 && SpriteRegistry.next != null && SpriteRegistry.next[slot[i]] != null
                && action[i] < SpriteRegistry.next[slot[i]].length) {
            a = SpriteRegistry.next[slot[i]][action[i]];
        }
        setState(i, a < 0 ? action[i] : a, 0);
    }

    private short[] frames(int i) {
        if (slot[i] < 0 || SpriteRegistry.frames == null) {
            return null;
        }
        short[][] actions = SpriteRegistry.frames[slot[i]];
        return actions == null || action[i] < 0 || action[i] >= actions.length ? null : actions[action[i]];
    }

    private int frameCount(int i) {
        short[] f = frames(i);
        return f == null ? 0 : f.length / SpriteRegistry.FIELDS;
    }

    /** One number of the current frame, 0 when there is no such frame. */
    private int field(int i, int k) {
        short[] f = frames(i);
        if (f == null || frame[i] < 0 || frame[i] >= f.length / SpriteRegistry.FIELDS) {
            return 0;
        }
        return f[frame[i] * SpriteRegistry.FIELDS + k];
    }

    /** A box's left edge from x, mirrored when facing left. */
    private int boxX(int i, int k) {
        return left[i] ? -(field(i, k) + field(i, k + 2)) : field(i, k);
    }
}
