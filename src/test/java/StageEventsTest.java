/*
 * Checks that stage 0's opening script, run from the stage data as the map comes up, has moved one
 * unit, removed another and hidden a third. It then checks that the hidden unit shows once the
 * first round is over.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class StageEventsTest {
    @Test
    void stageZeroOpeningRunsFromItsData() throws Exception {
        Phone.newGameOnMap();
        Role walker = Role.findById(2);
        assertEquals(5, walker.map_x);
        assertEquals(8, walker.map_y);
        // The pixel position is the tile column times 24, so column 5 gives 120.
        assertEquals(5 * 24, walker.pixelX);
        assertTrue(walker.visible);
        assertNull(Role.findById(9), "the villager left the map");
        Role hidden = Role.findById(23);
        assertFalse(hidden.visible);
        // Fixes the next four randomRange draws before ending the turn through the pause menu, so
        // the other side's phase runs on known dice.
        Phone.dice(CombatTest.MISS, CombatTest.MISS, CombatTest.MISS, CombatTest.MISS);
        Phone.press(Phone.PAUSE);
        Phone.choose(Phone.text(29));
        // Round 2 counts as begun only when the counter reads 2, mapState is back to 0 and nothing
        // is pending.
        Phone.waitFor("round 2", () -> GameCanvas.round_hui_he == 2 && GameCanvas.mapState == 0 && !GameCanvas.pending());
        assertTrue(hidden.visible, "the hidden bandit shows after round 1");
    }
}
