/*
 * Checks FrontSpriteList against one registered sprite type: painting steps each sprite's frame,
 * moves it by that frame's step and calls updateMonster when an action ends. Walkers commits the
 * frame in updateEntity and logs finished actions, so tests can follow positions and action ends.
 * The tests cover mirrored steps and boxes for sprites facing left, queued actions against
 * setState, how killed slots are kept and then reused, and update emptying the list. The registry
 * is rebuilt before each test, so types registered in one test are gone in the next.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import game.engine.FrontSpriteList;
import game.engine.SpriteRegistry;

/**
 * The list against /im/t_walk.ani (test resources): 0 walks two frames into 1, 2 jabs into 0. It
 * has no image, since MicroEmulator finds images only for a running MIDlet, so nothing is drawn.
 */
class FrontSpriteListTest {
    /**
     * The type under which t_walk is registered; getType answers it for every sprite add creates.
     */
    private static final short WALKER = 900;
    private Graphics g;

    /** Moves by its frames in updateEntity and records each finished action. */
    static class Walkers extends FrontSpriteList {
        /**
         * Action numbers appended in the order they finish, e.g. "0" once the first action 0 has
         * ended.
         */
        String ended = "";

        public void updateEntity(int i) {
            // Applies the current frame's step to the sprite: from (10, 20), frame 0 moves it to
            // (13, 21) and frame 1 on to x 17.
            commitFrame(i);
        }

        /**
         * Called as an action ends, before its follow-up replaces it, so getAction still gives the
         * ending action.
         */
        public void updateMonster(int i) {
            ended += getAction(i);
        }
    }

    @BeforeAll
    static void boot() {
        Phone.boot();
    }

    @BeforeEach
    void load() {
        SpriteRegistry.init(2, 1);
        // Re-registered after init, since init rebuilds the registry before each test.
        SpriteRegistry.register(WALKER, "t_walk", 0);
        g = Image.createImage(8, 8).getGraphics();
    }

    /**
     * Every sprite starts at (10, 20) as WALKER; only its facing and first action differ, and the
     * other fields are zero or empty.
     */
    private void add(FrontSpriteList list, boolean facingLeft, int action) {
        list.addSprite(10, 20, WALKER, (byte)0, (byte)0, facingLeft, "", (byte)0, (byte)0, (byte)action);
    }

    @Test
    void paintingMovesBySteps() {
        Walkers list = new Walkers();
        // Four slots on layer 1; the removal test shows a fifth add would find no slot after three
        // adds and one more.
        list.init(4, (byte)1);
        add(list, false, 0);

        list.paint(g);
        assertEquals(13, list.getX(0));
        assertEquals(21, list.getY(0));
        assertEquals("", list.ended);

        // The second frame ends action 0: the hook sees it still in 0, then the follow-up 1 starts.
        list.paint(g);
        assertEquals(17, list.getX(0));
        assertEquals("0", list.ended);
        assertEquals(1, list.getAction(0));
        assertEquals(0, list.getAnimFrame(0));
    }

    @Test
    void facingLeftMirrorsStepAndBoxes() {
        Walkers list = new Walkers();
        list.init(4, (byte)1);
        add(list, true, 0);
        // Facing left turns the x step 3 into -3 and mirrors the x offsets of both boxes, while
        // the y step stays 1.
        assertEquals(-3, list.getSpeedX(0));
        assertEquals(1, list.getSpeedY(0));
        assertEquals(-4, list.getOffsetX(0));
        assertEquals(6, list.getBoxWidth(0));
        assertEquals(-6, list.getBodyOffsetX(0));
        assertEquals(5, list.getBodyWidth(0));

        list.paint(g);
        // The mirrored step of frame 0: 10 - 3 = 7.
        assertEquals(7, list.getX(0));
        // Frame 1 has no attack box.
        assertEquals(0, list.getBodyWidth(0));
    }

    @Test
    void queuedActionReplacesFollowUpUntilSetStateDropsIt() {
        Walkers list = new Walkers();
        list.init(4, (byte)1);
        add(list, false, 0);
        add(list, false, 0);
        // Both sprites queue action 2; setState on sprite 1 drops its queue, so when action 0 ends
        // sprite 0 takes 2 and sprite 1 falls back to its follow-up 1.
        list.setAction(0, (byte)2);
        list.setAction(1, (byte)2);
        list.setState(1, 0, 0);

        list.paint(g);
        list.paint(g);
        assertEquals(2, list.getAction(0));
        assertEquals(1, list.getAction(1));

        // Action 2 follows up into 0, and a restart from a hook takes precedence.
        FrontSpriteList restarting = new FrontSpriteList() {
            public void updateMonster(int i) {
                setState(i, 1, 2);
            }
        };
        restarting.init(1, (byte)1);
        add(restarting, false, 2);
        restarting.paint(g);
        assertEquals(1, restarting.getAction(0));
        assertEquals(2, restarting.getAnimFrame(0));
    }

    @Test
    void removedSlotsStayReadableUntilPaintedThenAreReusedLowestFirst() {
        FrontSpriteList list = new FrontSpriteList(false);
        list.init(4, (byte)1);
        add(list, false, 1);
        add(list, false, 1);
        add(list, false, 1);
        // get gives the slot's raw array; the 7 written here shows a killed slot keeps its data
        // until a paint.
        list.get(0)[5] = 7;
        list.kill(1, true);
        list.kill(0, true);

        // Killed slots 0 and 1 are still pending, so the new sprite takes slot 3 and slot 0 still
        // reads WALKER and 7.
        list.addSprite(1, 2, (short)50, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
        assertTrue(list.isRemoved(0));
        assertEquals(WALKER, list.getType(0));
        assertEquals(7, list.get(0)[5]);
        assertEquals(50, list.getType(3));

        list.paint(g);
        // After the paint, the lowest free slot, 0, is reused with its fields zeroed, while slot 1
        // stays removed.
        list.addSprite(1, 2, (short)50, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
        assertFalse(list.isRemoved(0));
        assertEquals(50, list.getType(0));
        assertEquals(0, list.get(0)[5]);
        assertTrue(list.isRemoved(1));
    }

    @Test
    void updateEmptiesTheListAndUnknownTypesAreEmpty() {
        Walkers list = new Walkers();
        list.init(2, (byte)3);
        add(list, false, 0);
        // Type 999 was never registered, so the sprite has zero width and painting leaves it at x
        // 5.
        list.addSprite(5, 5, (short)999, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
        list.paint(g);
        assertEquals(0, list.getWidth(1));
        assertEquals(5, list.getX(1));

        // Removes every sprite; the next add takes slot 0 again, and the layer set by init stays
        // 3.
        list.update();
        assertTrue(list.isRemoved(0));
        assertTrue(list.isRemoved(1));
        add(list, false, 1);
        assertFalse(list.isRemoved(0));
        assertEquals(3, list.getLayer());
    }
}
