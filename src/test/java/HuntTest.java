/*
 * Checks automatic hunting from end to end: it is refused in town, then run on the monsters' map
 * until the user cancels it. Afterwards the bag the client shows must match, row by row, the
 * inventory the server holds. The hero reaches map 2 by being set beside each exit as in
 * BattleTest, and the items menu is opened with StallTest.menu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Automatic hunting. */
public class HuntTest {
    private Emulator e;
    private GameServer s;

    @After
    public void stop() {
        if (e != null)
            e.stop();
        if (s != null)
            s.stop();
    }

    /** The items menu's "hunt" is refused in the town (banner 13); out of it, where monsters live, it runs (55)
     * until the user cancels it ("取消", 56), and the stand-in answers with what the map's monsters dropped (200). */
    @Test
    public void huntAndReceiveItems() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        GameCanvas g = Emulator.enterWorld(e, "hunter", "pw", "猎人");
        StallTest.menu(e, g, 0, 4); // items, hunt
        assertTrue(Emulator.waitFor(() -> g.banner == 13, 3000)); // no monsters here
        assertFalse(g.hunting);
        for (int[] exit : new int[][] {{62, 32, 1}, {62, 50, 2}}) { // out of the town, through 城外 to 野外
            g.actors[0][1] = g.actors[0][3] = (short) ((exit[0] - 1) * 16); // set down by the exit
            g.actors[0][2] = g.actors[0][4] = (short) (exit[1] * 16);
            assertTrue(Emulator.waitFor(() -> g.nearExit, 3000));
            e.key(-5); // "离开"
            assertTrue(Emulator.waitFor(() -> s.players.get("猎人").map == exit[2] && Emulator.on(5, 0) && !g.nearExit, 8000));
        }
        assertNotNull(g.monsterTypeStats); // monsters live here
        BattleTest.monsters(e, g, 0, 0); // but far off, so that none walks into the hero before the hunt
        int before = items(g);
        StallTest.menu(e, g, 0, 4);
        assertTrue(Emulator.waitFor(() -> g.hunting, 3000));
        // Bit 0x2000 of the hero's field 5 is set while the hunt runs, and it is checked as
        // cleared once the hunt stops.
        assertTrue((g.actors[0][5] & 0x2000) != 0);
        Emulator.sleep(5 * GameServer.HUNT_MS + 500); // 4 or more monsters: none drops once in 5000
        e.tap(50, 280); // "取消"
        assertEquals(14, g.banner);
        assertTrue(Emulator.waitFor(() -> !g.hunting, 8000));
        assertEquals(0, g.actors[0][5] & 0x2000);
        assertTrue(items(g) > before);
        java.util.List<GameServer.Row> bag = s.players.get("猎人").inventory; // as the stand-in keeps it
        for (int i = 0; i < 30; i++) {
            // Rows past the end of the server's list must be 0 on the client.
            assertEquals(i < bag.size() ? bag.get(i).w[0] : 0, g.activeCards[i][0]);
            assertEquals(i < bag.size() ? bag.get(i).w[10] : 0, g.activeCards[i][10]);
        }
    }

    /** Items in the bag: a stack counts its pieces. */
    private static int items(GameCanvas g) {
        int n = 0;
        for (short[] c : g.activeCards)
            n += c[0] == 0 ? 0 : (c[0] >> 13 & 7) >= 3 ? c[10] : 1;
        return n;
    }
}
