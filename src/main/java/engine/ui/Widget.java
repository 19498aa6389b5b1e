package engine.ui;

/**
 * A rectangular screen element. getType is its hit test: 1 when the point lies inside the
 * rectangle, 0 otherwise.
 */
public class Widget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    public Widget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public byte getType(int px, int py) {
        return (byte)(px >= x && px < x + width && py >= y && py < y + height ? 1 : 0);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
