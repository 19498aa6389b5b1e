package game.engine;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map, its camera and its collision codes. Every member is static, so Hero, MonsterAi
 * and GameCanvas share one map and one camera; the instance GameCanvas keeps only marks that a
 * map is set up.
 *
 * A map (/im/NAME, plain text as SpriteRegistry.readTokens reads it) holds its width and height in
 * tiles, then one token per row with one digit per cell: 0 air, 1 solid, 2 water, 3 one-way
 * platform, 4 hang bar. Its objects follow, ten tokens each: list (b back, s sprites, f front),
 * x, y, type, sub-id, facing (1 = left), param, variant, initial action and text ("-" for none).
 * A cell with code c is drawn with /im/tileC.png; air is not drawn.
 */
public class Arena {
    private static int viewWidth;
    private static int viewHeight;
    private static int tileSize = 16;
    private static int columns;
    private static int rows;
    private static byte[] cells;
    private static Image[] tiles;
    private static String[] mapTokens;
    private static int firstObject;
    private static int cameraX;
    private static int cameraY;
    private static int scrollX;
    private static int scrollY;
    // The exp table: the animation name of each type that maps place.
    private static short[] expTypes;
    private static String[] expNames;

    public Arena(int viewWidth, int viewHeight, int tileSize, boolean flag) {
        Arena.viewWidth = viewWidth;
        Arena.viewHeight = viewHeight;
        Arena.tileSize = tileSize;
    }

    /**
     * Reads /im/NAME: pairs of type and animation name (/im/NAME.ani and /im/NAME.png).
     */
    public static void loadExpTable(String name) throws IOException {
        String[] tokens = SpriteRegistry.readTokens("/im/" + name);
        expTypes = new short[tokens.length / 2];
        expNames = new String[tokens.length / 2];
        for (int i = 0; i < expTypes.length; i++) {
            expTypes[i] = Short.parseShort(tokens[i * 2]);
            expNames[i] = tokens[i * 2 + 1];
        }
    }

    public static void loadMap(String name) throws IOException {
        mapTokens = SpriteRegistry.readTokens("/im/" + name);
        columns = Integer.parseInt(mapTokens[0]);
        rows = Integer.parseInt(mapTokens[1]);
        cells = new byte[columns * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                cells[r * columns + c] = (byte)(mapTokens[2 + r].charAt(c) - '0');
            }
        }
        firstObject = 2 + rows;
        if (tiles == null) {
            tiles = new Image[5];
            for (int i = 1; i < tiles.length; i++) {
                tiles[i] = Image.createImage("/im/tile" + i + ".png");
            }
        }
        cameraX = 0;
        cameraY = 0;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Places the map's objects into their lists. The first time a type from the exp table is
     * placed, its animation is registered in the next slot after GameCanvas's own.
     */
    public static void setLayers(FrontSpriteList hero, FrontSpriteList back, FrontSpriteList sprites, FrontSpriteList front) {
        boolean[] registered = new boolean[expTypes.length];
        int slot = SpriteRegistry.count;
        for (int i = firstObject; i + 9 < mapTokens.length; i += 10) {
            FrontSpriteList list = front;
            if (mapTokens[i].equals("b")) {
                list = back;
            } else if (mapTokens[i].equals("s")) {
                list = sprites;
            }
            short type = Short.parseShort(mapTokens[i + 3]);
            for (int k = 0; k < expTypes.length; k++) {
                if (expTypes[k] == type && !registered[k]) {
                    SpriteRegistry.register(type, expNames[k], slot);
                    slot++;
                    registered[k] = true;
                }
            }
            String text = mapTokens[i + 9];
            if (text.equals("-")) {
                text = "";
            }
            list.addSprite(Integer.parseInt(mapTokens[i + 1]), Integer.parseInt(mapTokens[i + 2]), type,
                    Byte.parseByte(mapTokens[i + 4]), (byte)0, mapTokens[i + 5].equals("1"), text,
                    Byte.parseByte(mapTokens[i + 6]), Byte.parseByte(mapTokens[i + 7]), Byte.parseByte(mapTokens[i + 8]));
        }
    }

    /**
     * true drops the map and its tile images at teardown; loadMap loads them again.
     */
    public static void setPaused(boolean paused) {
        if (paused) {
            cells = null;
            tiles = null;
            mapTokens = null;
        }
    }

    public static void draw(Graphics g) {
        int lastColumn = Math.min(columns - 1, (cameraX + viewWidth - 1) / tileSize);
        int lastRow = Math.min(rows - 1, (cameraY + viewHeight - 1) / tileSize);
        for (int r = cameraY / tileSize; r <= lastRow; r++) {
            for (int c = cameraX / tileSize; c <= lastColumn; c++) {
                int code = cells[r * columns + c];
                if (code != 0) {
                    g.drawImage(tiles[code], c * tileSize - cameraX, r * tileSize - cameraY, 0);
                }
            }
        }
    }

    /**
     * The map over a mid-tone backdrop, for the help and about pages, so that both their black
     * and their white text can be read where the map has air.
     */
    public static void paintMap(Graphics g) {
        g.setColor(0xb7722f);
        g.fillRect(0, 0, viewWidth, viewHeight);
        draw(g);
    }

    /**
     * The per-frame step: moves the camera by the scroll Hero asked for.
     */
    public static void advance() {
        updateCamera();
    }

    /**
     * Moves the camera by the pending scroll at once, uses the scroll up and keeps the view
     * inside the map.
     */
    public static void updateCamera() {
        cameraX += scrollX;
        cameraY += scrollY;
        scrollX = 0;
        scrollY = 0;
        if (cameraX > getMapWidth() - viewWidth) {
            cameraX = getMapWidth() - viewWidth;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY > getMapHeight() - viewHeight) {
            cameraY = getMapHeight() - viewHeight;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    public static void setScrollX(int dx) {
        scrollX = dx;
    }

    public static void setScrollY(int dy) {
        scrollY = dy;
    }

    /**
     * The view position, as the parallax strip in GameCanvas.paint reads it.
     */
    public static int getScrollX() {
        return cameraX;
    }

    public static int getScrollY() {
        return cameraY;
    }

    public static int getMapWidth() {
        return columns * tileSize;
    }

    public static int getMapHeight() {
        return rows * tileSize;
    }

    public static int getViewWidth() {
        return viewWidth;
    }

    public static int getViewHeight() {
        return viewHeight;
    }

    /**
     * The collision code of the cell under world pixel (x, y); off the map counts as solid.
     */
    public static int getTile(int x, int y) {
        if (x < 0 || y < 0 || x >= getMapWidth() || y >= getMapHeight()) {
            return 1;
        }
        return cells[y / tileSize * columns + x / tileSize];
    }

    public static int toScreenX(int x) {
        return x - cameraX;
    }

    public static int toScreenY(int y) {
        return y - cameraY;
    }

    public static int toTile(long px) {
        return (int)(px / tileSize);
    }
}
