/*
 * Drives the client through opening and closing its own stall against an in-process GameServer,
 * with an OtherPlayer as the buyer. openStall must run first in each stall test. It sets the level
 * property before any character exists, replaces the seller's bag so the rows are known, prices
 * the goods on screen 40 and opens the stall, then reads the serial from the buyer's view (51).
 * buy sends 54 with that serial and reads the flag of the 52 answer, which of picks out of the
 * packets received.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.After;
import org.junit.Test;

/** Opening and closing your own stall. */
public class StallTest {
    private Emulator e;
    private GameServer s;
    private GameCanvas g;
    private GameServer.Player seller;
    private OtherPlayer buyer;
    private int money;

    @After
    public void stop() {
        if (e != null)
            e.stop();
        if (s != null)
            s.stop();
        // The server reads this property every time it creates a character, so leaving it set
        // would start the next test's characters at level 11.
        System.clearProperty("gameserver.level");
    }

    /** Closes the welcome box, opens the main menu (OK), then entry `entry` of it and row `row` of its submenu. */
    static void menu(Emulator e, GameCanvas g, int entry, int row) {
        // At most ten presses, so a dialog that never closes cannot hang the test.
        for (int i = 0; g.dialog != null && i < 10; i++)
            e.key(-5); // the welcome text
        e.menu(entry, row);
    }

    /** Taps key d of the 0-9 pad under screen 40. */
    private void pad(int d) {
        // Keys lie 18 px apart from x 22, and the tap lands 8 px in: key 2 is tapped at 22 + 36 +
        // 8 = 66.
        e.tap(22 + d * 18 + 8, 287);
    }

    /** Goods and prices typed on screen 40 and the stall opened ("出摊"); returns the serial the buyer sees (51). */
    private int openStall() throws Exception {
        System.setProperty("gameserver.level", "11"); // stalls open from level 11: the stand-in's start setting
        s = Emulator.server();
        e = Emulator.start();
        g = Emulator.characters(e, "seller", "pw");
        Emulator.create(e, "卖家");
        seller = s.players.get("卖家"); // a sword, 5 potions
        // Cleared first so the sword is row 0 and the potions row 1, the indices the activeCards
        // checks below rely on; word 10 holds the sword's socket and the potions' count.
        seller.inventory.clear();
        seller.inventory.add(new GameServer.Row(new short[] {0x2501, 8, 0, 0, 0, 0, 0x7FFF, 1, 0, 10, 0x80}, "木剑"));
        seller.inventory.add(new GameServer.Row(new short[] {0x6401, 0, 50, 0, 0, 0, 0x7FFF, 1, 0, 10, 5}, "红药"));
        e.key(-5);
        assertTrue(Emulator.on(5, 10000));
        buyer = new OtherPlayer(s, "买家");
        money = g.counters[1];
        menu(e, g, 0, 3); // items, stall
        assertTrue(Emulator.waitFor(() -> g.currentScreen == 40, 3000));
        assertEquals(0x2501, g.activeCards[0][0]); // the sword, one
        e.key(-5);
        assertTrue(g.enteringPrice);
        pad(2);
        pad(5);
        assertEquals(25, g.buyPrice);
        e.tap(160, 250); // "确定"
        assertFalse(g.enteringPrice);
        assertEquals(25, g.activeCards[0][13]);
        e.key(-4); // the potions, five
        e.key(-5);
        assertTrue(g.enteringQuantity);
        e.key(51); // 3 of them
        e.key(-5);
        assertEquals(3, g.activeCards[1][11]);
        pad(2);
        pad(0);
        pad(0);
        e.key(-5);
        assertEquals(200, g.activeCards[1][13]);
        e.tap(60, 250); // "出摊"
        assertEquals(5, g.currentScreen);
        assertTrue((g.actors[0][5] & 0x4000) != 0);
        // The stall reaches the server only with the client's next request, so this polls instead
        // of checking at once.
        assertTrue(Emulator.waitFor(() -> s.stalls.containsKey(seller), 5000));

        DataInputStream in = of(51, buyer.toPlayer(50, "卖家"));
        // The 51 answer starts with the seller's name as a length byte and two bytes per char,
        // which are skipped here; the s32 serial and the number of goods follow, two for the sword
        // and the potions.
        in.skipBytes(in.readByte() * 2);
        int serial = in.readInt();
        assertEquals(2, in.readByte());
        return serial;
    }

    /** The stall opened, seen and bought from by another player, then closed ("撤摊"): the sold sword leaves
     * the bag and its price comes in. */
    @Test
    public void openAndCloseOwnStall() throws Exception {
        int serial = openStall();
        // One sword and three potions cost 25 + 3 x 200 = 625; the server refuses a total above
        // the buyer's money and leaves that money unchanged.
        assertFalse("625 is more than the buyer has", buy(buyer, serial, 1, 3));
        assertEquals(money, s.players.get("买家").money);
        assertTrue(buy(buyer, serial, 1, 0));
        assertEquals(money - 25, s.players.get("买家").money);

        e.key(-6); // "撤摊"
        assertTrue(Emulator.waitFor(() -> !g.stallOpen, 8000));
        assertEquals(0, g.actors[0][5] & 0x4000);
        // The seller's counter gains the 25 through the 53 answer to closing, which carries the
        // server's record of the seller's money.
        assertEquals(money + 25, g.counters[1]);
        // The sword (kind 0x2501 >> 13 = 1) had a row of its own and left with the sale; the
        // potions (kind 3) stack, and none of them were sold.
        assertEquals(0x6401, g.activeCards[0][0]); // the sword is gone, the potions all stay
        assertEquals(5, g.activeCards[0][10]);
        assertEquals(1, seller.inventory.size());
        assertFalse(s.stalls.containsKey(seller));
    }

    /** Over a restart: the stall stays open on the server and sells out; its news (53) names the sword the bag
     * no longer holds, and the money after it is read all the same. */
    @Test
    public void stallSellsOutAfterTheSellerCameBack() throws Exception {
        int serial = openStall();
        assertTrue(buy(buyer, serial, 1, 0));
        // The server keys the stall by its Player, not by the client's session, so the stall
        // outlives this stop.
        e.stop();
        e = Emulator.start();
        g = Emulator.characters(e, "seller", "pw");
        e.key(-5); // 卖家 again
        assertTrue(Emulator.on(5, 10000));
        assertEquals(0x6401, g.activeCards[0][0]); // the sword was sold
        // Raised so that the buyer can pay 3 x 200 = 600 for the potions.
        s.players.get("买家").money = 1000;
        // The first sale already took the sword's count for sale down to 0, so buying three
        // potions leaves every count at 0.
        assertTrue(buy(buyer, serial, 0, 3)); // sold out: the stand-in tells the seller (53)
        assertTrue(Emulator.waitFor(() -> g.counters[1] == money + 25 + 600, 8000));
        assertEquals(seller.money, g.counters[1]);
    }

    /** The stall refused: below level 11 "摆摊" opens nothing and closes the menu, so the next key opens no other screen. */
    @Test
    public void stallRefusedBelowLevel11() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        GameCanvas g = Emulator.enterWorld(e, "novice", "pw", "新手");
        menu(e, g, 0, 3); // items, stall
        assertTrue(Emulator.waitFor(() -> !g.inSubMenu, 3000));
        e.key(-1); // up: on the menu it would be 镶嵌 (screen 12)
        Emulator.sleep(500);
        assertEquals(5, g.currentScreen);
    }

    /** 54 from the other player: weapons and potions bought from the stall "卖家"; returns 52's ok. */
    private static boolean buy(OtherPlayer buyer, int serial, int weapons, int potions) throws Exception {
        return of(52, buyer.send(54, o -> {
            OtherPlayer.text(o, "买家");
            OtherPlayer.text(o, "卖家");
            o.writeInt(serial);
            o.writeByte(2);
            o.writeInt(0x2501);
            o.writeInt(weapons);
            o.writeInt(0x6401);
            o.writeInt(potions);
            // The stated total; the server works out its own total from the counts and prices.
            o.writeInt(0);
        })).readBoolean();
    }

    /** The body of the packet of this type among those received. */
    static DataInputStream of(int type, java.util.List<OtherPlayer.Packet> received) {
        for (OtherPlayer.Packet p : received)
            if (p.type == type)
                return p.in();
        throw new AssertionError("no " + type);
    }
}
