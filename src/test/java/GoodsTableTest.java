import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** goods.dat as MonsterAi and Hero read it: a sprite's row is its type's first row plus its sub-id. */
class GoodsTableTest {
    @BeforeAll
    static void load() {
        Phone.boot();
        GameUtil.loadTable("/im/goods.dat");
    }

    private static int row(int type) {
        return GameUtil.findRowByShort(0, (short)type, 0);
    }

    @Test
    void everyPlacedOrSummonedTypeHasItsFullHpAndDamage() {
        int[] types = {301, 303, 304, 305, 306, 307, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 500};
        for (int type : types) {
            int row = row(type);
            assertTrue(row >= 0, "row of " + type);
            assertEquals(type, GameUtil.getShortCell(row, 0));
            assertEquals(0, GameUtil.getShortCell(row, 1));
            assertTrue(GameUtil.getShortCell(row, 2) > 0, "full HP of " + type);
            assertTrue(GameUtil.getShortCell(row, 3) > 0 && GameUtil.getShortCell(row, 3) <= 127, "damage of " + type);
        }
        assertEquals(60, GameUtil.getShortCell(row(405), 2));
        assertEquals(20, GameUtil.getShortCell(row(405), 3));
        assertEquals(600, GameUtil.getShortCell(row(500), 2));

        // MonsterAi weakens 301, 305 and 307, to be captured, when a hit leaves them below a
        // quarter of full HP: blows of 30 (or 60 with the doubled attack) get there alive.
        for (int type : new int[] {301, 305, 307}) {
            int full = GameUtil.getShortCell(row(type), 2);
            for (int blow : new int[] {30, 60}) {
                int hp = full;
                while (hp >= full / 4) {
                    hp -= blow;
                }
                assertTrue(hp > 0, type + " under blows of " + blow);
            }
        }
    }
}
