package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * A list of animated sprites (skeleton: members only, behaviour to follow).
 */
public class FrontSpriteList {
    public FrontSpriteList() {
    }

    public FrontSpriteList(boolean selfAware) {
    }

    public void init(int capacity, byte layer) {
    }

    public void allocate(int capacity, byte layer) {
        init(capacity, layer);
    }

    public void release() {
    }

    public void update() {
    }

    public int getCount() {
        return 0;
    }

    public byte getFlag() {
        return 0;
    }

    public void addSprite(int x, int y, short type, byte sub, byte unused, boolean facingLeft, String text,
            byte param, byte variant, byte action) {
    }

    public void spawn(int x, int y, short type, byte sub, byte unused, boolean facingLeft, String text,
            byte param, byte variant, byte action) {
        addSprite(x, y, type, sub, unused, facingLeft, text, param, variant, action);
    }

    public void addItem(int x, int y, short type, byte sub, byte unused, boolean facingLeft, String text,
            byte param, byte variant, byte action) {
        addSprite(x, y, type, sub, unused, facingLeft, text, param, variant, action);
    }

    public void spawnAt(int a, int b, int c) {
    }

    public void paint(Graphics g) {
    }

    public void paintSprites(Graphics g) {
        paint(g);
    }

    public void paintSprite(Graphics g, int i) {
    }

    public void commitFrame(int i) {
    }

    public void animate(int i) {
        commitFrame(i);
    }

    public void remove(int i) {
    }

    public int getX(int i) { return 0; }
    public int getY(int i) { return 0; }
    public int getPosition(int i) { return getX(i); }
    public int getSpeed(int i) { return getY(i); }
    public int getOriginX(int i) { return 0; }
    public int getOriginY(int i) { return 0; }
    public void setPosition(int i, int x, int y) { }
    public void moveTo(int i, int x, int y) { setPosition(i, x, y); }
    public int getSpeedX(int i) { return 0; }
    public int getSpeedY(int i) { return 0; }

    public int getOffsetX(int i) { return 0; }
    public int getOffsetY(int i) { return 0; }
    public int getWidth(int i) { return 0; }
    public int getHeight(int i) { return 0; }
    public int getBoxX(int i) { return getOffsetX(i); }
    public int getBoxY(int i) { return getOffsetY(i); }
    public byte getBoxWidth(int i) { return (byte)getWidth(i); }
    public byte getBoxHeight(int i) { return (byte)getHeight(i); }
    public int getHitOffsetX(int i) { return getOffsetX(i); }
    public int getHitOffsetY(int i) { return getOffsetY(i); }
    public int getHitWidth(int i) { return getWidth(i); }
    public int getHitHeight(int i) { return getHeight(i); }
    public int getBoxOffsetX(int i) { return 0; }
    public int getBoxOffsetY(int i) { return 0; }
    public int getBodyOffsetX(int i) { return getBoxOffsetX(i); }
    public int getBodyOffsetY(int i) { return getBoxOffsetY(i); }
    public int getBodyWidth(int i) { return 0; }
    public int getBodyHeight(int i) { return 0; }

    public int getState(int i) { return 0; }
    public int getAction(int i) { return getState(i); }
    public int getValue(int i) { return getState(i); }
    public int getSlot(int i) { return getState(i); }
    public int getAnimFrame(int i) { return 0; }
    public void setState(int i, int action, int frame) { }
    public void setValue(int i, int action, int frame) { setState(i, action, frame); }
    public void setSlotValue(int i, int action, int frame) { setState(i, action, frame); }
    public void setAction(int i, byte action) { }
    public void setNextState(int i, byte action) { setAction(i, action); }

    public boolean isFacingLeft(int i) { return false; }
    public boolean isFlipped(int i) { return isFacingLeft(i); }
    public boolean isFacingRight(int i) { return isFacingLeft(i); }
    public void setFacingLeft(int i, boolean left) { }
    public void setFlipped(int i, boolean left) { setFacingLeft(i, left); }
    public void setDirection(int i, boolean left) { setFacingLeft(i, left); }
    public boolean isRemoved(int i) { return true; }
    public boolean isDead(int i) { return isRemoved(i); }
    public boolean isActive(int i) { return !isRemoved(i); }
    public void kill(int i, boolean removed) { }
    public void setRemoved(int i, boolean removed) { kill(i, removed); }

    public short getType(int i) { return 0; }
    public short getKind(int i) { return getType(i); }
    public int getId(int i) { return getType(i); }
    public int getIndex(int i) { return 0; }
    public int getParam(int i) { return 0; }
    public int getVariant(int i) { return 0; }
    public String getText(int i) { return ""; }
    public String getValueText(int i) { return getText(i); }
    public short[] get(int i) { return new short[12]; }
    public short getHp(int i) { return get(i)[5]; }
    public void setHp(int i, int hp) { get(i)[5] = (short)hp; }
    public short getDataIndex(int i) { return get(i)[7]; }
    public short getItemCode(int i) { return getDataIndex(i); }

    public void updateEntity(int i) { }
    public void updateMonster(int i) { }
    public void paintEffects(Graphics g, int i) { }
    public void updateHero(int i) { }
    public void updateWander(int i) { }
}
