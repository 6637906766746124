/*
 * Checks buying from another player's stall end to end. OtherPlayer opens a stall with 51, the
 * client picks it from the nearby list and buys with OK, and Back settles the purchase; afterwards
 * the client's and the server's money and stock are compared with the values read before buying.
 * The client takes the money and adds the goods as each item is picked; the server's answer to
 * Back either confirms that or, once the stall is closed, puts the bag back. The emulator and the
 * server are stopped after the test only if they were started.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Buying from another player's stall. */
public class StallBuyTest {
    private Emulator e;
    private GameServer s;

    @After
    public void stop() {
        if (e != null)
            e.stop();
        if (s != null)
            s.stop();
    }

    /** How many potions (0x6401) the bag holds. */
    private static int potions(GameCanvas g) {
        int n = 0;
        for (short[] c : g.activeCards)
            n += c[0] == 0x6401 ? c[10] : 0;
        return n;
    }

    /** Screen 21 with all the stall's goods read: 51 shows it before it reads them. */
    private static boolean shown(GameCanvas g) {
        return Emulator.waitFor(() -> g.currentScreen == 21 && g.currentItemNames != null
                && g.currentItemNames[g.currentItemNames.length - 1] != null, 8000);
    }

    /** One stall row of 51: the bag row (word, count), how many are for sale, the price each, the name. */
    static void goods(java.io.DataOutputStream o, int word, int count, int forSale, int price, String name)
            throws java.io.IOException {
        short[] w = new short[14];
        w[0] = (short) word;
        w[10] = (short) count;
        w[11] = (short) forSale;
        // The price is split over two shorts, high half first: 100000 gives 1 and 34464 as an
        // unsigned low half.
        w[12] = (short) (price >> 16);
        w[13] = (short) price;
        for (short x : w)
            o.writeShort(x);
        OtherPlayer.text(o, name);
    }

    /** Another player's stall picked from the nearby list (9, the player menu's "view stall": 50 -> 51,
     * screen 21); two potions bought, a sword refused for want of money (banner 4); Back pays (54 -> 52). A
     * purchase from a stall closed meanwhile is refused, and leaves each row with the name it had. */
    @Test
    public void buyFromAnotherPlayersStall() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        GameCanvas g = Emulator.enterWorld(e, "buyer", "pw", "买家");
        OtherPlayer seller = new OtherPlayer(s, "摊主");
        seller.send(51, o -> {
            OtherPlayer.text(o, "摊主");
            o.writeByte(2);
            goods(o, 0x6401, 5, 3, 30, "红药");
            goods(o, 0x2503, 0, 1, 100000, "铁剑");
        });
        // Fire closes the welcome text one page at a time, with at most 10 presses.
        for (int i = 0; g.dialog != null && i < 10; i++)
            e.key(-5); // the welcome text
        assertTrue(Emulator.waitFor(() -> g.textTables[4][1] != null, 10000)); // the seller comes (17)
        // The starting money and potion count are the baseline for every later check.
        int money = g.counters[1], potions = potions(g);
        e.key(57); // 9: the players nearby
        e.key(-5); // the seller: the player menu
        e.key(-2);
        e.key(-5); // "view stall"
        assertTrue(shown(g));
        assertEquals(2, g.currentItems.length);
        e.key(-5);
        e.key(-5); // two potions
        e.key(-4);
        e.key(-5); // the sword: too dear
        assertEquals(4, g.banner);
        // The 60 for two potions at 30 each is taken on the client before Back pays.
        assertEquals(money - 60, g.counters[1]);
        e.key(-6); // back: pay
        assertTrue(Emulator.waitFor(() -> !g.tradePending && g.currentScreen == 5, 8000));
        assertEquals(money - 60, g.counters[1]);
        assertEquals(potions + 2, potions(g));
        assertEquals(money - 60, s.players.get("买家").money);
        assertEquals(money + 60, s.players.get("摊主").money);
        // Of the 3 potions for sale, 1 is left.
        assertEquals(1, s.stalls.get(s.players.get("摊主")).goods.get(0).w[11]);

        seller.moveTo(5, 5); // still there (the stand-in forgets a player silent for 20 s)
        e.key(57); // again: the last potion, but the seller closes the stall (53) before it is paid for
        e.key(-5);
        e.key(-2);
        e.key(-5);
        assertTrue(shown(g));
        e.key(-5);
        // The last potion enters the bag right away, before the closed stall refuses it.
        assertEquals(potions + 3, potions(g));
        StallTest.of(53, seller.send(53, o -> OtherPlayer.text(o, "摊主")));
        e.key(-6);
        assertTrue(Emulator.waitFor(() -> !g.tradePending && g.currentScreen == 5, 8000));
        assertEquals(potions + 2, potions(g)); // refused (52): the bag and the money as they were
        assertEquals(money - 60, g.counters[1]);

        for (String sword : new String[] {"剑", "长柄铁剑"}) { // twice a sword in a row of its own, refused
            seller.send(51, o -> {
                OtherPlayer.text(o, "摊主");
                o.writeByte(1);
                goods(o, 0x2502, 0, 1, 10, sword);
            });
            e.key(57);
            e.key(-5);
            e.key(-2);
            e.key(-5);
            assertTrue(shown(g));
            e.key(-5);
            StallTest.of(53, seller.send(53, o -> OtherPlayer.text(o, "摊主")));
            e.key(-6);
            assertTrue(Emulator.waitFor(() -> !g.tradePending && g.currentScreen == 5, 8000));
        }
        for (int i = 0; i < 30; i++) // each row named as it was: an empty one has no name
            assertEquals(g.activeCards[i][0] == 0, g.textTables[1][i] == null);
        assertEquals(money - 60, g.counters[1]);
    }
}
