import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import game.engine.Arena;

class ArenaTest {
    @BeforeAll
    static void load() throws Exception {
        Phone.boot();
        new Arena(240, 320, 16, true);
        // 20 x 24 tiles: 320 x 384 px.
        Arena.loadMap("test.map");
    }

    @Test
    void tilesAnswerAsTheMapSays() {
        assertEquals(0, Arena.getTile(100, 100));
        assertEquals(3, Arena.getTile(64, 288));
        assertEquals(3, Arena.getTile(127, 303));
        assertEquals(2, Arena.getTile(170, 340));
        assertEquals(4, Arena.getTile(300, 260));
        assertEquals(1, Arena.getTile(15, 336));
        assertEquals(0, Arena.getTile(16, 336));
        assertEquals(1, Arena.getTile(319, 383));
        // Off the map counts as solid.
        assertEquals(1, Arena.getTile(-1, 100));
        assertEquals(1, Arena.getTile(100, -1));
        assertEquals(1, Arena.getTile(320, 100));
        assertEquals(1, Arena.getTile(100, 384));
    }

    @Test
    void cameraFollowsTheHeroAndStaysInTheMap() {
        Arena.setCamera(0, 0);
        Arena.setScrollX(8);
        Arena.setScrollY(-8);
        Arena.advance();
        assertEquals(8, Arena.getCameraX());
        assertEquals(0, Arena.getCameraY());
        // The scroll is used up by the frame that applies it.
        Arena.advance();
        assertEquals(8, Arena.getCameraX());

        // What Hero.centerCamera asks each frame for a hero at x 200: outside the dead zone of
        // 10 px right of the view's centre, at most 8 px.
        for (int frame = 0; frame < 20; frame++) {
            Arena.setScrollX(Math.min(8, Math.max(0, 200 - Arena.getCameraX() - 130)));
            Arena.advance();
        }
        assertEquals(70, Arena.getCameraX());
        assertEquals(70, Arena.getScrollX());
        assertEquals(130, Arena.toScreenX(200));

        // Further than the map allows: the view stops at its right and bottom edges.
        for (int frame = 0; frame < 20; frame++) {
            Arena.setScrollX(8);
            Arena.setScrollY(8);
            Arena.advance();
        }
        assertEquals(80, Arena.getCameraX());
        assertEquals(64, Arena.getCameraY());
    }
}
