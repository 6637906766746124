import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J42 solo battles against the monsters outside the town, J43 a team battle the stand-in runs. */
public class BattleTest {
    private Emulator e;
    private GameServer s;
    private GameCanvas g;

    @After
    public void stop() {
        if (e != null)
            e.stop();
        if (s != null)
            s.stop();
    }

    /** A new user's hero, out of the town: set down by its exit (62, 32), the user takes it ("离开"). */
    private void goOut() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        g = Emulator.enterWorld(e, "tester", "pw1", "勇者");
        while (g.dialog != null) { // the welcome box
            e.key(-5);
            Emulator.sleep(100);
        }
        g.actors[0][1] = g.actors[0][3] = 61 * 16;
        g.actors[0][2] = g.actors[0][4] = 32 * 16;
        assertTrue(Emulator.waitFor(() -> g.canTalk, 3000));
        e.key(-5);
        assertTrue(Emulator.waitFor(() -> g.chestTable != null, 8000));
        assertTrue(Emulator.on(5, 8000));
    }

    /** A wandering group of monster kind (0 野兔, 1 灰狼) of the given size walks into the hero. */
    private void meet(int kind, int size) {
        for (short[] m : g.doorTable)
            if (m[0] == kind && m[5] == size - 1) {
                m[1] = m[3] = g.actors[0][1];
                m[2] = m[4] = g.actors[0][2];
                break;
            }
        assertTrue(Emulator.on(8, 5000));
    }

    /** Waits for the battle menu; false once the battle is over. */
    private boolean menu() {
        assertTrue(Emulator.waitFor(() -> g.battleEnded && !g.active && !g.busy3 || g.currentScreen != 8, 15000));
        return g.currentScreen == 8;
    }

    /** 攻击 on the first monster, turn after turn, until the battle ends. */
    private void fight() {
        while (menu()) {
            e.key(-3); // the top left button, 攻击
            e.key(-1);
            e.key(-5);
            assertTrue(g.animating); // choosing a target
            e.key(-5);
        }
        assertTrue(Emulator.on(5, 5000));
    }

    @Test
    public void soloBattlesWonLevelUpAndFlee() throws Exception {
        goOut();
        meet(0, 1);
        fight();
        assertEquals(60, g.counters[0]);
        assertEquals(100 + 15, g.counters[1]);
        assertTrue(Emulator.waitFor(() -> g.activeCards[0][0] == 0x6400, 5000)); // the drop: 草药 (199 -> 200)
        assertEquals("草药", new String(g.dataTable[1][0]));
        assertTrue(Emulator.waitFor(() -> s.players.get("勇者").exp == 60, 5000)); // the save (-6)

        meet(0, 1);
        assertTrue(menu());
        e.key(-4); // 道具: the bag, where the herb is used
        e.key(-5);
        assertTrue(Emulator.on(10, 3000));
        int herbs = g.activeCards[0][10];
        e.key(-5);
        assertEquals(8, g.currentScreen);
        assertTrue(g.activeCards[0][0] != 0x6400 || g.activeCards[0][10] == herbs - 1);
        fight();
        assertEquals(2, g.flags[2]); // 120 experience: level 2
        assertTrue(g.levelUpShown);
        assertTrue(Emulator.waitFor(() -> g.extra == 300, 5000)); // 80: the next level at 300
        assertEquals(100, g.endTime);

        int money = g.counters[1];
        meet(1, 2);
        while (menu()) {
            e.key(-4); // the bottom right button, 逃跑: half of the tries get away
            e.key(-2);
            e.key(-5);
        }
        assertTrue(Emulator.on(5, 5000));
        assertEquals(11, g.phase); // banner: fled
        assertEquals(120, g.counters[0]);
        assertEquals(money, g.counters[1]);
    }
}
