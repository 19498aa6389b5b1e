package game.engine;

/**
 * Maps sprite types to their loaded animations (skeleton: members only, behaviour to follow).
 */
public class SpriteRegistry {
    public static void init(int capacity, int count) {
    }

    public static void register(short type, String name, int slot) {
    }

    public static void setPaused(boolean release) {
    }
}
