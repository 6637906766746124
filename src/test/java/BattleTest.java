/*
 * Fights battles on the client's battle screen (8) against monsters on map 2, which the hero
 * reaches by walking out of town. goOut() starts the server and the MIDlet and sets the hero down
 * beside two exits in turn. monsters() moves every wandering group, on the event thread, either
 * far away or onto the hero, so a battle starts only when a test asks for one. menu() and fight()
 * then drive the battle menu by keys until screen 5 returns, and the assertions read the client's
 * counters, stats and bag rows along with the player the server saved.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Solo battles against the monsters outside the town, and a team battle the stand-in runs. */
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

    /** A new user's hero, out of the town to the monsters' map 野外: set down by each exit, the user takes it. */
    private void goOut() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        g = Emulator.enterWorld(e, "tester", "pw1", "勇者");
        while (g.dialog != null) { // the welcome box
            e.key(-5);
            Emulator.sleep(100);
        }
        leave(62, 32, 1);
        leave(62, 50, 2);
        assertTrue(g.monsterTypeStats != null);
        monsters(e, g, 0, 0);
    }

    private void leave(int x, int y, int map) {
        // Puts the hero one tile left of exit tile (x, y), at 16 pixels per tile, setting both
        // position pairs alike; exit (62, 32) gives x 976 and y 512.
        g.actors[0][1] = g.actors[0][3] = (short) ((x - 1) * 16);
        g.actors[0][2] = g.actors[0][4] = (short) (y * 16);
        assertTrue(Emulator.waitFor(() -> g.nearExit, 3000));
        e.key(-5); // 离开
        // The server must record the new map, the canvas must be back on screen 5 with no fade
        // running, and nearExit must have cleared.
        assertTrue(Emulator.waitFor(() -> s.players.get("勇者").map == map && Emulator.on(5, 0) && !g.nearExit, 8000));
    }

    /** Puts the monsters far off (tile 50, 10), but one group of kind (0 野兔, 1 灰狼) and size on the hero when
     * size > 0; between two frames, as the game moves them. */
    static void monsters(Emulator e, GameCanvas g, int kind, int size) {
        // The change is run inside callSerially so it falls between two frames on the event
        // thread, and flush() waits until it has run.
        MainProg.display.callSerially(() -> {
            boolean met = false;
            for (short[] m : g.monsterSlots) {
                // Only the first group whose kind matches and whose m[5] equals size - 1 is put on
                // the hero. With size 0 nothing matches, so every group goes to tile (50, 10).
                // With kind 1 and size 2, the first group with m[0] 1 and m[5] 1 is chosen.
                boolean it = !met && size > 0 && m[0] == kind && m[5] == size - 1;
                m[1] = m[3] = it ? g.actors[0][1] : 50 * 16;
                m[2] = m[4] = it ? g.actors[0][2] : 10 * 16;
                met |= it;
            }
        });
        e.flush();
    }

    /** A wandering group walks into the hero. */
    private void meet(int kind, int size) {
        monsters(e, g, kind, size);
        assertTrue(Emulator.on(8, 5000));
        assertEquals(kind, g.monsterKind);
        assertEquals(size, g.enemyCount);
    }

    /** Waits for the battle menu; false once the battle is over. */
    private boolean menu() {
        // Ends when the menu is open with no action or damage showing, or when the screen has left
        // 8; && binds tighter than ||, so leaving screen 8 ends the wait on its own.
        assertTrue(Emulator.waitFor(() -> g.battleMenuOpen && !g.actionPlaying && !g.showingDamage || g.currentScreen != 8, 15000));
        return g.currentScreen == 8;
    }

    /** 攻击 on the first monster, turn after turn, until the battle ends. */
    private void fight() {
        while (menu()) {
            e.key(-3); // the top left button, 攻击
            e.key(-1);
            e.key(-5);
            assertTrue(g.choosingTarget); // choosing a target
            e.key(-5);
        }
        assertTrue(Emulator.on(5, 5000));
        // Sends the groups off again so that none meets the hero before the next meet().
        monsters(e, g, 0, 0);
    }

    /** Runs r on the event thread, as the emulator runs a key or a tap, and returns what it threw. */
    private Throwable thrown(Runnable r) {
        // The lambda can capture only effectively final locals, so an array holds the throwable;
        // flush() makes sure the lambda has run before t[0] is read.
        Throwable[] t = new Throwable[1];
        MainProg.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable x) {
                t[0] = x;
            }
        });
        e.flush();
        return t[0];
    }

    /** The bag row holding item word w, or -1. */
    private int bag(int w) {
        // Scans the 30 bag rows; the cast lets a word above 0x7fff match the negative short it is
        // stored as.
        for (int i = 0; i < 30; i++)
            if (g.activeCards[i][0] == (short) w)
                return i;
        return -1;
    }

    @Test
    public void soloBattlesWonLevelUpAndFlee() throws Exception {
        goOut();
        // herbs is the count in column 10 of the 红药 row, taken before any battle.
        int herb = bag(0x6401), herbs = g.activeCards[herb][10]; // 红药, restores 50 HP
        meet(0, 1);
        assertTrue(menu());
        e.key(-2); // 魔法: the skill list (screen 18), 治疗术 first
        e.key(-5);
        assertTrue(Emulator.on(18, 3000));
        for (int i = 0; i < 4; i++)
            e.key(-2); // the last page
        e.key(-4); // its second place, past the 25 skills listed
        // Calling keyPressed and pointerReleased directly on the event thread lets any exception
        // reach the test; the empty place must throw nothing and must leave the canvas on screen
        // 18.
        assertNull(thrown(() -> g.keyPressed(-5)));
        assertNull(thrown(() -> g.pointerReleased(170, 262))); // 使用
        assertEquals(18, g.currentScreen);
        e.key(-2); // the first page again
        e.key(-5);
        assertEquals(8, g.currentScreen);
        assertEquals(4 + 2, g.stats[9]); // its MP
        fight();
        assertEquals(60, g.counters[0]);
        assertEquals(500 + 15, g.counters[1]);
        assertTrue(Emulator.waitFor(() -> g.activeCards[herb][10] == herbs + 1, 5000)); // the drop (199 -> 200)
        assertTrue(Emulator.waitFor(() -> s.players.get("勇者").exp == 60, 5000)); // the save (-6)

        meet(0, 1);
        assertTrue(menu());
        e.key(-4); // 道具: the bag, where a 红药 is used
        e.key(-5);
        assertTrue(Emulator.on(10, 3000));
        for (int i = 0; i < herb; i++)
            e.key(-4);
        e.key(-5);
        assertEquals(8, g.currentScreen);
        assertEquals(herbs, g.activeCards[herb][10]);
        fight();
        assertEquals(2, g.attributes[2]); // 120 experience: level 2
        assertTrue(g.levelUpShown);
        assertTrue(Emulator.waitFor(() -> g.nextLevelExp == 300, 5000)); // 80: the next level at 300
        assertEquals(100, g.levelStartExp);

        int money = g.counters[1];
        meet(1, 2);
        // Getting away is left to chance, so the loop keeps trying until the battle ends;
        // experience and money must be the same afterwards.
        while (menu()) {
            e.key(-4); // the bottom right button, 逃跑: half of the tries get away
            e.key(-2);
            e.key(-5);
        }
        assertTrue(Emulator.on(5, 5000));
        assertEquals(11, g.banner); // banner: fled
        assertEquals(120, g.counters[0]);
        assertEquals(money, g.counters[1]);
    }
}
