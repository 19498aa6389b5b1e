import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** The capture puzzle on lv1's creature (type 301), weakened by the hero's blows. */
class CaptureTest {
    private Hero hero;
    private MonsterAi monsters;

    @Test
    void aWrongPickEndsThePuzzleAndThreeRightPicksCaptureTheCreatureEvenWithTheHeroPushedAway() throws Exception {
        Phone.toLevel(0);
        hero = GameCanvas.gameScreen;
        monsters = GameCanvas.spriteList;

        // A wrong cell ends the puzzle at once; the creature leaves its weakened state.
        int c = startPuzzle();
        byte[] cells = cells();
        int wrong = 0;
        while (cells[wrong] == 1) {
            wrong++;
        }
        Phone.key('1' + wrong);
        assertFalse(hero.puzzleActive);
        assertTrue(monsters.getAction(c) != 7);
        assertEquals(0, hero.itemCounts[1]);

        // It kept its low HP, so the next blow kills it; it comes back at full HP and is weakened
        // again. The hero moved out of range, as a blow pushes him, leaves the puzzle its creature.
        // Each row has one marked cell, and picking all three captures it.
        c = startPuzzle();
        hero.moveTo(0, monsters.getX(c) - 60, monsters.getY(c) - 2);
        Thread.sleep(200);
        cells = cells();
        for (int i = 0; i < 9; i++) {
            if (cells[i] == 1) {
                Phone.key('1' + i);
            }
        }
        assertFalse(hero.puzzleActive);
        assertEquals(1, hero.itemCounts[1]);
        assertTrue(monsters.isRemoved(c));
        boolean card = false;
        for (int i = 0; i < GameCanvas.effectList.getCount(); i++) {
            card |= !GameCanvas.effectList.isRemoved(i) && GameCanvas.effectList.getType(i) == 115;
        }
        assertTrue(card);
    }

    /**
     * Strikes the live 301 from its left until it is weakened (one the blows kill comes back 200
     * frames later at full HP), walks into it and presses '0'.
     */
    private int startPuzzle() throws Exception {
        while (true) {
            int[] c = {-1};
            assertTrue(Phone.waitFor(() -> (c[0] = find()) >= 0));
            while (monsters.getAction(c[0]) != 7 && !monsters.isRemoved(c[0])) {
                hero.moveTo(0, monsters.getX(c[0]) + monsters.getOffsetX(c[0]) - 16, monsters.getY(c[0]) - 2);
                hero.setFlipped(0, false);
                assertTrue(Phone.waitFor(() -> hero.getState(0) < 5 || hero.getState(0) == 20));
                int hp = monsters.getHealth(c[0]);
                Phone.key(Phone.FIRE);
                Phone.waitFor(() -> monsters.getHealth(c[0]) < hp || monsters.isRemoved(c[0]) || hero.getState(0) != 13);
            }
            if (!monsters.isRemoved(c[0])) {
                hero.moveTo(0, monsters.getX(c[0]) - 8, monsters.getY(c[0]) - 2);
                assertTrue(Phone.waitFor(() -> hero.focusedSprite == c[0] && (hero.getState(0) < 5 || hero.getState(0) == 20)));
                Phone.key('0');
                assertTrue(hero.puzzleActive);
                return c[0];
            }
        }
    }

    private int find() {
        for (int i = 0; i < monsters.getCount(); i++) {
            if (!monsters.isRemoved(i) && monsters.getType(i) == 301) {
                return i;
            }
        }
        return -1;
    }

    /** The cells the puzzle marks (1), as the board shows them. */
    private byte[] cells() throws Exception {
        Field state = Hero.class.getDeclaredField("puzzleState");
        state.setAccessible(true);
        return ((byte[][]) state.get(hero))[0];
    }
}
