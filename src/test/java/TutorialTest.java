import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Plays the tutorial (jx.map) from New game to stage select with the keys a player uses. */
class TutorialTest {
    static Hero hero;

    @Test
    void eachStepsTextShowsAndTheStepAdvancesByPlayingUntilStageSelectSaves() throws Exception {
        Phone.toTitleMenu();
        Phone.key(Phone.FIRE);
        assertEquals(MenuScreen.STATE_INTRO, MenuScreen.state);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameCanvas.state == 1 && !GameCanvas.loading && GameCanvas.stageScreen.textShown));
        hero = GameCanvas.gameScreen;
        text(0);
        // walk right past the first trigger and the crate to the ledge
        walkUntil(Phone.RIGHT, () -> GameCanvas.stageScreen.textShown);
        text(1);
        walkUntil(Phone.RIGHT, () -> GameCanvas.stageScreen.textShown);
        text(2);
        // jump onto the ledge and walk to the pit
        jumpRightUntil(() -> GameCanvas.stageScreen.textShown);
        text(3);
        // jump to the hang bar, hang along it over the pit and let go
        Phone.key(Phone.UP);
        assertTrue(Phone.waitFor(() -> hero.getState(0) == 9));
        walkUntil(Phone.RIGHT, () -> hero.getX(0) > 525);
        Phone.key(Phone.DOWN);
        walkUntil(Phone.RIGHT, () -> GameCanvas.stageScreen.textShown);
        text(4);
        // a jump and a second one in the air clear the wall
        Phone.key(Phone.UP);
        Phone.waitFor(() -> hero.getSpeedY(0) >= -2);
        jumpRightUntil(() -> GameCanvas.stageScreen.textShown);
        text(5);
        // weaken the creature, then catch it with the puzzle's marked cells
        for (int i = 0; hero.itemCounts[1] == 0; i++) {
            assertTrue(i < 100, "no capture");
            int m = creature();
            if (GameCanvas.stageScreen.textShown) {
                // teacher6 on the first weakening; hints keep the step: 20 defeated, 22 door hit
                assertNotEquals(21, GameCanvas.stageScreen.dialogValue, "wrong cells");
                text(GameCanvas.stageScreen.dialogValue);
            } else if (m != -1 && GameCanvas.spriteList.getAction(m) == 7) {
                walkUntil(toward(m), () -> hero.focusedSprite != -1 || GameCanvas.stageScreen.textShown);
                Phone.key('0');
                if (hero.puzzleActive) {
                    for (int cell : markedCells()) {
                        Phone.key('1' + cell);
                    }
                }
            } else if (m != -1) {
                walkUntil(toward(m), () -> Math.abs(GameCanvas.spriteList.getX(m) - hero.getX(0)) < 36 || GameCanvas.stageScreen.textShown);
                Phone.key(Phone.FIRE);
            } else {
                Phone.waitFor(() -> creature() != -1);
            }
        }
        text(7);
        // summon it with 3 and ride it to the door; fire makes it bite the door open
        Phone.key('3');
        text(8);
        walkUntil(Phone.RIGHT, () -> GameCanvas.spriteList.getX(hero.carriedSprite) > 860);
        Phone.key(Phone.FIRE);
        text(9);
        // the bag, a second one if the opened door left one too, then the exit
        walkUntil(Phone.RIGHT, () -> GameCanvas.stageScreen.textShown);
        text(23);
        walkUntil(Phone.RIGHT, () -> GameCanvas.stageScreen.textShown);
        if (GameCanvas.stageScreen.dialogValue == 23) {
            text(23);
            walkUntil(Phone.RIGHT, () -> GameCanvas.stageScreen.textShown);
        }
        text(10);
        assertTrue(Phone.waitFor(() -> GameUtil.midiPrefix.equals("gmenu") && !GameCanvas.loading));
        assertEquals(11, hero.teacherStep);
        // stage select saved the game: its item stocks follow the stage records
        byte[] save = GameCanvas.saveRecord.getRecordBytes((byte) 0, (short) 200);
        assertArrayEquals(hero.itemCounts, Arrays.copyOfRange(save, 7 + 12 * 7, 7 + 12 * 7 + 4));
        assertTrue(hero.itemCounts[0] > 0);
    }

    /** Checks the shown text's value, closes it page by page and sees the step advance (hints keep it). */
    static void text(int value) throws Exception {
        // The script thread sets the text's value just after textShown.
        assertTrue(Phone.waitFor(() -> GameCanvas.stageScreen.textShown && GameCanvas.stageScreen.dialogValue == value), "text " + value);
        int step = hero.teacherStep;
        for (int i = 0; i < 5 && GameCanvas.stageScreen.textShown; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals(value < 20 ? value + 1 : step, hero.teacherStep);
    }

    static void walkUntil(int key, Phone.Condition until) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(key);
        Phone.waitFor(until);
        display.keyReleased(key);
    }

    /** Up first: a walk (state 4) takes no jump, so right is held once the jump has started. */
    static void jumpRightUntil(Phone.Condition until) throws Exception {
        Phone.key(Phone.UP);
        walkUntil(Phone.RIGHT, until);
    }

    static int creature() {
        for (int i = 0; i < GameCanvas.spriteList.getCount(); i++) {
            if (!GameCanvas.spriteList.isRemoved(i) && GameCanvas.spriteList.getType(i) == 301) {
                return i;
            }
        }
        return -1;
    }

    static int toward(int m) {
        return GameCanvas.spriteList.getX(m) < hero.getX(0) ? Phone.LEFT : Phone.RIGHT;
    }

    /** The puzzle's marked cells as drawn: the reddest cell centre of each row, read between frames. */
    static int[] markedCells() throws Exception {
        int[] red = new int[10];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            for (int i = 0; i < 9; i++) {
                red[i] = Phone.pixel((240 - hero.puzzleImage.getWidth()) / 2 + 22 + i % 3 * 32,
                    (320 - hero.puzzleImage.getHeight()) / 2 + 22 + i / 3 * 32) >> 16;
            }
            red[9] = 1;
        });
        assertTrue(Phone.waitFor(() -> red[9] == 1));
        int[] cells = {0, 3, 6};
        for (int i = 0; i < 9; i++) {
            if (red[i] > red[cells[i / 3]]) {
                cells[i / 3] = i;
            }
        }
        return cells;
    }
}
