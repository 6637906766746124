/*
 * Fights team battles on 野外 against an in-process GameServer, which plays every turn itself.
 * toTheWild walks the hero through two exits onto map 2, the only map with monsters. The first
 * test leads a team of one and attacks until the battle ends, then checks the rewards of 199. In
 * the second, an OtherPlayer invites the hero and leads, sends its move each turn through row, and
 * finishes alone once the hero has fallen.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** A team battle the stand-in runs (196, 75, 197 turn by turn, 199), for a team of one and of two. */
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

    /** The hero 勇者, on 野外 (by each exit on the way there: the user takes it). */
    private void toTheWild() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        g = Emulator.enterWorld(e, "tester", "pw1", "勇者");
        while (g.dialog != null) { // the welcome box
            e.key(-5);
            Emulator.sleep(100);
        }
        // Each entry is {exit x, exit y, target map}: 新手村's exit at (62, 32) leads to map 1, and
        // 城外's exit at (62, 50) leads to map 2.
        for (int[] exit : new int[][] {{62, 32, 1}, {62, 50, 2}}) {
            // One tile left of the exit, in pixels: (62 - 1) x 16 = 976.
            g.actors[0][1] = g.actors[0][3] = (short) ((exit[0] - 1) * 16);
            g.actors[0][2] = g.actors[0][4] = (short) (exit[1] * 16);
            assertTrue(Emulator.waitFor(() -> g.nearExit, 3000));
            e.key(-5);
            // Done once the server has the hero on the target map, the client is back on screen 5
            // and the exit prompt is gone.
            assertTrue(Emulator.waitFor(() -> s.players.get("勇者").map == exit[2] && Emulator.on(5, 0) && !g.nearExit, 8000));
        }
    }

    @Test
    public void teamBattleFoughtTurnByTurnToItsEnd() throws Exception {
        toTheWild();
        g.teamRole = 0; // leads a team (the server's 129 makes a leader; no second player here)
        BattleTest.monsters(e, g, 0, 2); // two 野兔 on the hero, the others far off
        assertTrue(Emulator.waitFor(() -> g.currentScreen == 8 && g.autoPlay, 15000));

        int turns = 0;
        while (true) {
            assertTrue(Emulator.waitFor(() -> g.battleMenuOpen && !g.actionPlaying && !g.showingDamage || g.currentScreen != 8, 20000));
            if (g.currentScreen != 8)
                break;
            if (turns == 0) {
                e.tap(222, 130); // 逃跑: not from a team battle
                assertTrue(g.battleMenuOpen);
            }
            e.key(-3); // 攻击 on the first monster
            e.key(-1);
            e.key(-5);
            e.key(-5);
            int turn = turns++;
            // The server sends 197 only after every member still in the battle has moved, which
            // here is the hero alone.
            assertTrue(Emulator.waitFor(() -> g.turnNumber > turn || g.currentScreen != 8, 15000)); // the server's 197
        }
        assertTrue(turns > 1);
        // Each 野兔 gives 60 experience and 15 money, times the two that were met.
        assertEquals(2 * 60, g.counters[0]); // 199: the rewards for two 野兔
        assertEquals(500 + 2 * 15, g.counters[1]);
        // 120 experience lies between threshold(2) = 100 and threshold(3) = 300, so word 2, the
        // level byte that the server sends and saves, reads 2.
        assertEquals(2, g.attributes[2]);
    }

    /** 队长's 197: its row, with no move (-1) or an attack on every monster (target 10, 99 damage each). */
    private static OtherPlayer.Fields row(OtherPlayer mate, int battle, int turn, int move) {
        return o -> {
            OtherPlayer.text(o, mate.name);
            o.writeInt(battle);
            o.writeShort(turn);
            o.writeByte(0);
            // Target 10 in word 1 makes the server's hit strike every living unit on the other
            // side. A word 9 of -1 means no action, while 10 << 8 | 6 carries level 10, so power
            // 100 against a 野兔's defence of 1 does (100 - 1) x 10 / 10 = 99.
            for (int w : new int[] {0, 10, 5, 0, 100, 0, 30, 5, 5, move, 2048, 100})
                o.writeShort(w);
        };
    }

    @Test
    public void fallenMemberLeavesAsLostWhileTheOtherFightsOn() throws Exception {
        toTheWild();
        OtherPlayer mate = new OtherPlayer(s, "队长");
        mate.goToMap(2);
        mate.toPlayer(20, "勇者");
        assertTrue(Emulator.waitFor(() -> g.messageText != null, 10000)); // the invite (128)
        e.key(-5); // accepted: 队长 leads in slot 0, the hero follows in slot 1
        assertNotNull(mate.await(129, 10000));
        MainProg.display.callSerially(() -> g.stats[8] = g.stats[14]); // the hero's HP bar empty: one more hit fells it
        mate.send(196, o -> {
            OtherPlayer.text(o, mate.name);
            o.writeByte(5); // five 野兔
        });
        int battle = mate.await(196, 5000).in().readInt();
        assertTrue(Emulator.waitFor(() -> g.currentScreen == 8 && g.autoPlay, 15000));

        // Each turn 队长 moves first and waits, so the turn after the hero's fall has to wait for the hero's 198; the
        // hero attacks the first monster, and the monsters hit either of them.
        int turns = 0;
        while (true) {
            int turn = turns++;
            // The leader moves first each turn; the server holds the turn until the hero's 197
            // arrives, or the hero's 198 once it has fallen.
            mate.send(197, row(mate, battle, turn, -1));
            assertTrue(Emulator.waitFor(() -> g.battleMenuOpen && !g.actionPlaying && !g.showingDamage || g.slotStates[1] == -2, 20000));
            if (g.slotStates[1] == -2)
                break;
            assertTrue(turns < 12);
            if (turn == 0) { // no bar over 队长 shows another unit, whatever row the friends list was left on
                g.currentPage = 1;
                assertEquals(0xE2D8FF, e.pixel(g.positions[0][0] - 8 + 12, g.positions[0][1] - 40 + 3)); // no MP line yet
            }
            e.key(-3);
            e.key(-1);
            e.key(-5);
            e.key(-4);
            e.key(-5);
            assertTrue(Emulator.waitFor(() -> g.turnNumber > turn || g.slotStates[1] == -2, 15000));
        }
        assertTrue(Emulator.on(5, 15000)); // the stand-in's 199 (lost): out of the battle, on the map again
        assertFalse(g.autoPlay);
        assertEquals(0, g.counters[0]);

        int last = turns;
        // Cleared so that await finds the 197 answering this move rather than one from an earlier
        // turn.
        mate.received.clear();
        // The hero's 198 took it out of the battle, so the leader's row alone completes this turn.
        mate.send(197, row(mate, battle, last, 10 << 8 | 6)); // 队长 fights on alone: every 野兔 falls
        assertNotNull(mate.await(197, 5000));
        mate.send(199, o -> {
            OtherPlayer.text(o, mate.name);
            o.writeInt(battle);
            o.writeShort(last + 1);
            // Mode, lost and result: mode 0 is not the solo case, so the server answers from its
            // own battle, which counts as won once every monster is down.
            o.write(new byte[] {0, 0, 0});
        });
        java.io.DataInputStream end = mate.await(199, 5000).in();
        assertEquals(0, end.readShort()); // won
        assertEquals(5 * 60, end.readInt()); // and rewarded for five 野兔
    }
}
