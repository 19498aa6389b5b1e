package game.core;

/**
 * Settings of this build of the game, read through GameUtil.
 */
public class GameScreen {
    /** 1 for an operator build, whose menu texts come from GameUtil.loadIntro; 0 otherwise. */
    public static byte mode = 0;
    /** 1 for an operator logo screen in state 7; 0 otherwise. */
    public static byte screenMode = 0;
    /** Spending cap in yuan shown in the shop; 0 for none. */
    public static int priceLimit = 0;
}
