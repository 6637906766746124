/*
 * Works the item, shop and trainer screens with a fresh character from the test GameServer. Each
 * test enters the world as a new user through start(), opens screens through main-menu entries,
 * and moves between slots by keys or taps. The client's stats, counters and bag are checked at
 * once; the server's Player is checked afterwards with waitFor, since it changes only when the
 * save sent on leaving a screen arrives.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Items, the NPC shop and the trainer, with the stand-in's new character (GameServer.Player). */
public class ItemsTest {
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

    /** A new character in the world, standing by the shop. */
    private GameServer.Player start() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        g = Emulator.enterWorld(e, "tester", "pw1", "勇者");
        e.key(-6); // closes the welcome box
        assertNull(g.dialog);
        return s.players.get("勇者");
    }

    /** Opens main-menu button main, then its sub-menu row sub. */
    private void menu(int main, int sub) {
        e.menu(main, sub);
        // The main menu must close, which happens once the chosen row opens its screen.
        assertTrue(Emulator.waitFor(() -> !g.inSubMenu, 3000));
    }

    /** Moves the slot cursor right n times. */
    private void right(int n) {
        for (int i = 0; i < n; i++)
            e.key(-4);
    }

    /**
     * Finds a bag row by its name in textTables[1], trimmed before comparing; returns -1 when
     * there is none.
     */
    private int bag(String name) {
        for (int i = 0; i < 30; i++)
            if (g.textTables[1][i] != null && new String(g.textTables[1][i]).trim().equals(name))
                return i;
        return -1;
    }

    private static GameServer.Row row(java.util.List<GameServer.Row> rows, String name) {
        for (GameServer.Row r : rows)
            if (r.name.equals(name))
                return r;
        return null;
    }

    /** Equip the sword from the bag (10), unequip it on 45; the saves reach the server. Too low a level refuses. */
    @Test
    public void equipAndUnequip() throws Exception {
        GameServer.Player p = start();
        // Attack before equipping; the sword must add 8 to it.
        short attack = g.stats[10];
        menu(0, 0);
        assertEquals(10, g.currentScreen);
        e.key(-5); // the sword in slot 0
        assertEquals("木剑", new String(g.textTables[0][1]).trim());
        assertEquals(-1, bag("木剑"));
        assertEquals(attack + 8, g.stats[10]);
        e.key(-6); // back: the save
        assertTrue(Emulator.waitFor(() -> row(p.equipment, "木剑") != null, 5000));
        assertNull(row(p.inventory, "木剑"));
        menu(2, 1);
        assertEquals(45, g.currentScreen);
        right(1); // the weapon slot
        e.key(-5);
        // A 0 in column 0 of the weapon slot means the slot is empty.
        assertEquals(0, g.equipment[1][0]);
        assertTrue(bag("木剑") >= 0);
        assertEquals(attack, g.stats[10]);
        assertTrue(Emulator.waitFor(() -> p.equipment.isEmpty() && row(p.inventory, "木剑") != null, 5000));
        assertEquals(0x80, row(p.inventory, "木剑").w[10]); // its socket kept
        e.key(-6);
        menu(1, 1);
        right(3);
        e.key(-5); // 钢刀, for level 5
        e.key(-6);
        menu(0, 0);
        // The row number bag() returns is also the number of RIGHT presses needed from slot 0.
        right(bag("钢刀"));
        e.key(-5);
        assertEquals(9, g.banner); // banner 9: cannot equip
        assertTrue(bag("钢刀") >= 0);
        assertEquals(0, g.equipment[1][0]);
    }

    /** A potion heals and leaves the stack one shorter. */
    @Test
    public void usePotion() throws Exception {
        GameServer.Player p = start();
        // Only the client's value is set here; the save on leaving carries it to the server.
        g.stats[8] = 70; // 70 HP lost, as after a fight
        menu(0, 0);
        right(2);
        e.key(-5);
        // Each potion takes 50 off the HP lost: 70 becomes 20, then 20 becomes 0 and goes no
        // lower.
        assertEquals(20, g.stats[8]);
        assertEquals(4, g.activeCards[bag("红药")][10]);
        e.key(-5);
        assertEquals(0, g.stats[8]); // no more than the HP lost
        e.key(-6);
        // The stack goes from 5 to 4 to 3 over the two uses.
        assertTrue(Emulator.waitFor(() -> row(p.inventory, "红药").w[10] == 3, 5000));
        assertEquals(0, p.stats[8]);
    }

    /** By touch: discard asks first; "取消" keeps the item, "丢弃" drops it. */
    @Test
    public void discard() throws Exception {
        GameServer.Player p = start();
        menu(0, 1);
        assertEquals(11, g.currentScreen);
        // Slot 1 lies 27 px to the right of slot 0.
        e.tap(45 + 27 + 10, 89); // slot 1: the armour
        e.tap(164, 251); // "确定": the question
        e.tap(67, 111); // its "取消"
        assertTrue(bag("布衣") >= 0);
        e.tap(164, 251);
        e.tap(171, 111); // "丢弃"
        assertEquals(-1, bag("布衣"));
        e.tap(67, 251); // "取消": leaves with the save
        assertEquals(5, g.currentScreen);
        assertTrue(Emulator.waitFor(() -> row(p.inventory, "布衣") == null, 5000));
        // Three of the four starting rows are left.
        assertEquals(3, p.inventory.size());
    }

    /** The gem goes into the sword's empty socket; armour without one is not taken. */
    @Test
    public void inlayGem() throws Exception {
        GameServer.Player p = start();
        menu(0, 2);
        assertEquals(12, g.currentScreen);
        right(1);
        e.key(-5); // armour: no socket
        assertNull(g.inlayTarget);
        e.key(-3);
        e.key(-5); // the sword
        assertNotNull(g.inlayTarget);
        right(3);
        e.key(-5); // the gem
        assertNotNull(g.gemToInlay);
        e.key(-5); // inlay
        // Column 10 of the sword holds its socket: bit 0x80 marks it and the low 3 bits hold its
        // level.
        int socket = g.activeCards[bag("木剑")][10];
        assertEquals(0x80, socket & 0x80);
        assertEquals(1, socket & 7); // gem grade 1 gives level 1
        assertEquals(1, g.activeCards[bag("红宝石")][10]);
        e.key(-6);
        assertTrue(Emulator.waitFor(() -> row(p.inventory, "木剑").w[10] == socket, 5000));
        assertEquals(1, row(p.inventory, "红宝石").w[10]);
    }

    /** Buy at the shop; too dear is refused; a full bag is refused and costs nothing. */
    @Test
    public void buy() throws Exception {
        GameServer.Player p = start();
        menu(1, 1);
        assertEquals(7, g.currentScreen);
        right(1);
        e.key(-5); // 铜剑 80
        // 500 - 80 = 420.
        assertEquals(420, g.counters[1]);
        assertTrue(bag("铜剑") >= 0);
        right(1);
        e.key(-5); // 铁剑 2000
        assertEquals(4, g.banner); // banner 4: not enough money
        assertEquals(420, g.counters[1]);
        assertEquals(-1, bag("铁剑"));
        e.key(-3);
        e.key(-3);
        // Five rows are already taken, so 25 swords fill the bag to 30 rows: 420 - 25 * 10 = 170.
        for (int i = 0; i < 25; i++)
            e.key(-5); // 木剑 10 each, until the bag's 30 rows are full
        assertEquals(170, g.counters[1]);
        e.key(-5);
        assertEquals(6, g.banner); // banner 6: bag full
        assertEquals(170, g.counters[1]);
        e.key(-6);
        assertTrue(Emulator.waitFor(() -> p.money == 170 && p.inventory.size() == 30, 5000));
    }

    /** Selling pays a quarter of the price once; a stack loses one. */
    @Test
    public void sell() throws Exception {
        GameServer.Player p = start();
        menu(1, 2);
        assertEquals(9, g.currentScreen);
        right(1);
        e.key(-5); // 布衣 30
        // A quarter of 30 is 7 in integer division, so 500 + 7 = 507; a potion at 10 then pays 2,
        // which gives 509.
        assertEquals(507, g.counters[1]);
        assertEquals(-1, bag("布衣"));
        e.key(-5); // now the potions (10)
        assertEquals(509, g.counters[1]);
        assertEquals(4, g.activeCards[bag("红药")][10]);
        int letter = 3; // a kind-0 item for 40 in the first empty row, after the sword, potions and gems
        // Writes the row straight into the client's arrays: word 0x0101 >> 13 is 0, and column 9
        // holds the price, so selling it pays 40 / 4 = 10.
        g.activeCards[letter][0] = 0x0101;
        g.activeCards[letter][9] = 40;
        g.textTables[1][letter] = "信".toCharArray();
        // The cursor is still on row 1, so letter - 1 presses reach row 3.
        right(letter - 1);
        e.key(-5);
        e.key(-5); // the row is empty now
        assertEquals(519, g.counters[1]);
        assertEquals(-1, bag("信"));
        e.key(-6);
        assertTrue(Emulator.waitFor(() -> p.money == 519 && row(p.inventory, "布衣") == null, 5000));
    }

    /**
     * At the trainer (packet 210) learn a skill; too low a level or too few skill points is refused. The shopkeeper
     * teaches nothing (banner 10), and the hero still walks after asking him.
     */
    @Test
    public void learnSkill() throws Exception {
        GameServer.Player p = start();
        menu(1, 4); // the shopkeeper
        assertEquals(10, g.banner);
        // Screen position is world position minus cameraPos, so this taps tile column 5, 12 px
        // into tile row 8, which sets the hero walking there.
        e.tap(5 * 16 - g.cameraPos[0], 8 * 16 + 12 - g.cameraPos[1]); // walk down to the trainer
        // A y of 128 is 8 * 16, the top of tile row 8.
        assertTrue(Emulator.waitFor(() -> g.actors[0][4] > 128, 5000));
        assertEquals(5, g.currentScreen); // no 210 was sent
        menu(1, 4);
        assertTrue(Emulator.waitFor(() -> g.currentScreen == 19, 5000));
        assertEquals("治疗术", new String(g.learnableSkillNames[0]));
        right(1);
        // Adds 4 << 8 to the word, raising its high byte by 4; the same amount is taken off again
        // after the refusal.
        g.learnableSkills[1][1] += 4 << 8; // 火球术 for level 5: the level 1 hero is refused
        e.key(-5);
        assertEquals(0, g.skillStats[6][0]);
        // The refused lesson leaves the skill points at 3.
        assertEquals(3, g.counters[2]);
        g.learnableSkills[1][1] -= 4 << 8;
        e.key(-5); // 火球术 for 2 of 3 points
        assertEquals("火球术", new String(g.skillNames[6]).trim());
        assertEquals(1, g.skillStats[6][9]);
        assertEquals(1, g.counters[2]);
        right(1);
        e.key(-5); // 冰箭术 costs 2
        assertEquals(0, g.skillStats[7][0]);
        assertEquals(1, g.counters[2]);
        e.key(-6);
        assertTrue(Emulator.waitFor(() -> row(p.skills, "火球术") != null, 5000));
        assertEquals(1, p.skillPoints);
    }

    /** The skills screen lists the known skills, not the plain attacks. */
    @Test
    public void viewSkills() throws Exception {
        start();
        menu(2, 5);
        assertEquals(18, g.currentScreen);
        // 0xc4c4c4 is what an empty slot shows here; x 15 + 32 + 9 falls inside slot 0's icon, and
        // 27 px further on is slot 1.
        assertNotEquals(0xc4c4c4, e.pixel(15 + 32 + 9, 89)); // slot 0: 治疗术's icon
        assertEquals(0xc4c4c4, e.pixel(15 + 27 + 32 + 9, 89)); // slot 1 empty
        e.key(-6);
        assertEquals(5, g.currentScreen);
    }

    /** What was bought and equipped is still there at the next log-in. */
    @Test
    public void boughtItemKept() throws Exception {
        GameServer.Player p = start();
        menu(0, 0);
        e.key(-5); // equip the sword
        e.key(-6);
        menu(1, 1);
        right(1);
        e.key(-5); // buy 铜剑
        e.key(-6);
        assertTrue(Emulator.waitFor(() -> row(p.inventory, "铜剑") != null, 5000));
        // A new MIDlet against the same server, so only what reached the server can come back;
        // this is why the test waited for 铜剑 on the server first.
        e.stop();
        e = Emulator.start();
        g = Emulator.characters(e, "tester", "pw1");
        e.key(-5); // the character in slot 0
        assertTrue(Emulator.on(5, 10000));
        assertTrue(bag("铜剑") >= 0);
        assertEquals(420, g.counters[1]);
        assertEquals("木剑", new String(g.textTables[0][1]).trim());
        assertEquals(-1, bag("木剑"));
        // The first learned skill sits in slot 5 of skillNames.
        assertEquals("治疗术", new String(g.skillNames[5]).trim());
    }
}
