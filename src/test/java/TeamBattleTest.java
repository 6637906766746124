import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J43: a team battle the stand-in runs (196, 75, 197 turn by turn, 199): the hero leads, a second player follows. */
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

    /** Whether the client was told of the player (17). */
    private boolean seen(String name) {
        for (int i = 1; i < 100; i++)
            if (g.actors[i][0] != -100 && g.dataTable[4][i] != null && name.equals(new String(g.dataTable[4][i])))
                return true;
        return false;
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

        OtherPlayer mate = new OtherPlayer(s, "队友");
        mate.goToMap(2);
        assertTrue(Emulator.waitFor(() -> g.itemList == null && seen("队友"), 15000));
        assertTrue(Emulator.on(5, 5000));
        e.key(57); // 9: the players nearby; OK on 队友, then its 3rd row: invite (20)
        assertNotNull("nearby list " + g.currentScreen + " " + g.inBattle, g.dataTable[14]);
        for (int i = 0; !"队友".equals(new String(g.dataTable[14][i])); i++)
            e.key(-2);
        e.key(-5);
        e.key(-2);
        e.key(-2);
        e.key(-5);
        assertNotNull(mate.await(128, 10000));
        mate.toPlayer(129, "勇者"); // accepted: the hero leads (129 role 0)
        assertTrue(Emulator.waitFor(() -> g.alertLevel == 0, 15000));

        MainProg.display.callSerially(() -> { // between two frames: two 野兔 on the hero, the others far off
            boolean met = false;
            for (short[] m : g.doorTable) {
                boolean it = !met && m[0] == 0 && m[5] == 1;
                m[1] = m[3] = it ? g.actors[0][1] : 50 * 16;
                m[2] = m[4] = it ? g.actors[0][2] : 10 * 16;
                met |= it;
            }
        });
        int battle = mate.await(196, 15000).in().readInt();
        assertTrue(Emulator.waitFor(() -> g.currentScreen == 8 && g.autoPlay, 15000));
        assertEquals(0, g.selectedUnit); // the hero in slot 0, 队友 in 1, the monsters in 5 and 6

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
            mate.send(197, o -> { // 队友 attacks monster 5 (or the next one standing)
                OtherPlayer.text(o, mate.name);
                o.writeInt(battle);
                o.writeShort(turn);
                o.writeByte(0);
                for (int w : new int[] {1, 5, 5, 0, 100, 0, 30, 5, 5, 10 << 8 | 6, 2048, 5})
                    o.writeShort(w);
            });
            assertTrue(Emulator.waitFor(() -> g.enemyId > turn || g.currentScreen != 8, 15000));
        }
        assertTrue(turns > 1);
        assertTrue(mate.received.stream().filter(p -> p.type == 197).count() >= turns - 1); // 队友 saw the turns too
        assertEquals(2 * 60, g.counters[0]); // 199: the rewards for two 野兔
        assertEquals(500 + 2 * 15, g.counters[1]);
        assertEquals(2, g.flags[2]);
    }
}
