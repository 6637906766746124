import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J43: a team battle the stand-in runs (196, 75, 197 turn by turn, 199), for a team of one. */
public class TeamBattleTest {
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

    @Test
    public void teamBattleFoughtTurnByTurnToItsEnd() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        g = Emulator.enterWorld(e, "tester", "pw1", "勇者");
        while (g.dialog != null) { // the welcome box
            e.key(-5);
            Emulator.sleep(100);
        }
        for (int[] exit : new int[][] {{62, 32, 1}, {62, 50, 2}}) { // by each exit on the way to 野外: the user takes it
            g.actors[0][1] = g.actors[0][3] = (short) ((exit[0] - 1) * 16);
            g.actors[0][2] = g.actors[0][4] = (short) (exit[1] * 16);
            assertTrue(Emulator.waitFor(() -> g.canTalk, 3000));
            e.key(-5);
            assertTrue(Emulator.waitFor(() -> s.players.get("勇者").map == exit[2] && Emulator.on(5, 0) && !g.canTalk, 8000));
        }

        g.alertLevel = 0; // leads a team (the server's 129 makes a leader; no second player here)
        MainProg.display.callSerially(() -> { // between two frames: two 野兔 on the hero, the others far off
            boolean met = false;
            for (short[] m : g.doorTable) {
                boolean it = !met && m[0] == 0 && m[5] == 1;
                m[1] = m[3] = it ? g.actors[0][1] : 50 * 16;
                m[2] = m[4] = it ? g.actors[0][2] : 10 * 16;
                met |= it;
            }
        });
        assertTrue(Emulator.waitFor(() -> g.currentScreen == 8 && g.autoPlay, 15000));

        int turns = 0;
        while (true) {
            assertTrue(Emulator.waitFor(() -> g.battleEnded && !g.active && !g.busy3 || g.currentScreen != 8, 20000));
            if (g.currentScreen != 8)
                break;
            if (turns == 0) {
                e.tap(222, 130); // 逃跑: not from a team battle
                assertTrue(g.battleEnded);
            }
            e.key(-3); // 攻击 on the first monster
            e.key(-1);
            e.key(-5);
            e.key(-5);
            int turn = turns++;
            assertTrue(Emulator.waitFor(() -> g.enemyId > turn || g.currentScreen != 8, 15000)); // the server's 197
        }
        assertTrue(turns > 1);
        assertEquals(2 * 60, g.counters[0]); // 199: the rewards for two 野兔
        assertEquals(500 + 2 * 15, g.counters[1]);
        assertEquals(2, g.flags[2]);
    }
}
