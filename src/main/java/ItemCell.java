/*
 * A Widget whose drawCell gets a type for the given position through getType, moves itself there,
 * and switches on that type, whose only branch does nothing.
 */
import javax.microedition.lcdui.Graphics;

import engine.ui.Widget;

public class ItemCell extends Widget {
    GameCanvas listener;

    public ItemCell(int x, int y, int width, int height, GameCanvas listener) {
        super(x, y, width, height);
        this.listener = listener;
    }

    public void drawCell(Graphics g, int x, int y) {
        byte type = getType(x, y);
        setPosition(x, y);
        switch (type) {
        default:
            break;
        }
    }
}
