package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * The tile map, its camera and its collision codes (skeleton: members only, behaviour to follow).
 */
public class Arena {
    public Arena(int viewWidth, int viewHeight, int tileSize, boolean flag) {
    }

    public static void loadExpTable(String name) { }
    public static void loadMap(String name) { }
    public static void setLayers(FrontSpriteList hero, FrontSpriteList back, FrontSpriteList sprites, FrontSpriteList front) { }
    public static void setPaused(boolean paused) { }
    public static void draw(Graphics g) { }
    public static void paintMap(Graphics g) { draw(g); }
    public static void advance() { }
    public static void updateCamera() { }
    public static void setCamera(int x, int y) { }
    public static int getCameraX() { return 0; }
    public static int getCameraY() { return 0; }
    public static void setScrollX(int dx) { }
    public static void setScrollY(int dy) { }
    public static int getScrollX() { return 0; }
    public static int getScrollY() { return 0; }
    public static int getMapWidth() { return 0; }
    public static int getMapHeight() { return 0; }
    public static int getViewWidth() { return 0; }
    public static int getViewHeight() { return 0; }
    public static int getTile(int x, int y) { return 1; }
    public static int toScreenX(int x) { return x - getCameraX(); }
    public static int toScreenY(int y) { return y - getCameraY(); }
    public static int toTile(long px) { return (int)(px / 16); }
}
