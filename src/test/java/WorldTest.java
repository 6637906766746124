/*
 * Checks the client's world screen against an in-process GameServer, whose map 0 has a wall round
 * its border, solid blocks and an exit at (62, 32). enter logs a new user in, waits for the map to
 * settle and closes the welcome text. The helpers turn actor pixels into tiles (16 px each), tap
 * tiles through the camera offset and step through menus and dialog pages. Each test then walks,
 * taps or uses menus, and checks both the client's fields and what the server recorded from the
 * client's reports.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The world (screen 5) against the stand-in, by keys and taps. */
public class WorldTest {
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

    /** A new user on the first map, the welcome text read and closed. */
    private GameServer.Player enter() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        g = Emulator.enterWorld(e, "walker", "pw", "阿明");
        assertTrue(Emulator.waitFor(() -> !g.switching && !g.fadeOut && !g.dialogOpen, 5000));
        while (g.dialog != null)
            e.key(-5);
        return s.players.get("阿明");
    }

    private void hold(int key, int ms) {
        e.press(key);
        Emulator.sleep(ms);
        e.release(key);
    }

    private int tileX() {
        // Tiles are 16 px, so a hero at x 88 stands on tile 88 >> 4 = 5.
        return g.actors[0][1] >> 4;
    }

    private int tileY() {
        return g.actors[0][2] >> 4;
    }

    /** At the centre of the tile, as a walk along a path ends: within the 6 px of a step. */
    private boolean at(int tx, int ty) {
        // The centre of tile 11 is 11 x 16 + 8 = 184; the null path makes sure the walk has ended
        // rather than just passed through.
        return Math.abs(g.actors[0][1] - tx * 16 - 8) < 6 && Math.abs(g.actors[0][2] - ty * 16 - 8) < 6 && g.path == null;
    }

    /** Taps the centre of a tile. */
    private void tapTile(int tx, int ty) {
        // Subtracting the camera position turns map pixels into screen pixels.
        e.tap(tx * 16 + 8 - g.cameraPos[0], ty * 16 + 8 - g.cameraPos[1]);
    }

    /** OK, then down to entry row of the main menu, OK, down to sub, OK: as the flashes let it. */
    private void menu(int row, int sub) {
        e.menu(row, sub);
        assertTrue(Emulator.waitFor(() -> !g.awaitingSelect, 3000));
    }

    /** When the dialog's page is typed out, OK: the next page (or chapter, or the end). */
    private void next() {
        assertTrue(Emulator.waitFor(() -> g.revealProgress == 100, 5000));
        e.key(-5);
    }

    /** Arrows walk 6 px a frame while held; the top wall stops the hero; the new tile reaches the server (19). */
    @Test
    public void walkByKeysIntoTheWall() throws Exception {
        GameServer.Player p = enter();
        // The hero starts on map 0's start tile (5, 5).
        assertEquals(5, tileX());
        hold(-4, 500); // right
        assertTrue(tileX() > 6);
        e.press(-1); // up, into the wall of row 0
        // Row 1 spans y 16 to 31; from 20, one more 6 px step would reach 14, which lies in row 0.
        assertTrue(Emulator.waitFor(() -> g.actors[0][2] == 20, 5000)); // one more step would end in row 0
        Emulator.sleep(300);
        e.release(-1);
        assertEquals(20, g.actors[0][2]);
        assertTrue(GameServer.MAPS[0].blocked(tileX(), 0));
        hold(50, 100); // key 2 is up too: still the wall
        assertEquals(20, g.actors[0][2]);
        // The server takes the tile from the client's 19 report, which goes with a later request.
        assertTrue(Emulator.waitFor(() -> p.x == tileX() && p.y == 1, 5000));
    }

    /** A tap on a free tile behind a block: the hero walks the path found around it, never on a solid tile. */
    @Test
    public void walkToTappedTile() throws Exception {
        GameServer.Player p = enter();
        // Blocks are {x, y, w, h, tile}: {8, 6, 6, 4, 2} covers columns 8 to 13 and rows 6 to 9.
        assertTrue(GameServer.MAPS[0].blocked(10, 8)); // the block 8..13 x 6..9 stands between (5,5) and (11,11)
        tapTile(11, 11);
        assertNotNull(g.path);
        long end = System.currentTimeMillis() + 5000;
        while (!at(11, 11) && System.currentTimeMillis() < end)
            assertFalse(GameServer.MAPS[0].blocked(tileX(), tileY()));
        assertTrue(at(11, 11));
        assertTrue(Emulator.waitFor(() -> p.x == 11 && p.y == 11, 5000));
        tapTile(10, 8); // a solid tile: the hero walks to the nearest free one beside it
        assertTrue(Emulator.waitFor(() -> g.path == null, 5000));
        assertFalse(GameServer.MAPS[0].blocked(tileX(), tileY()));
    }

    /** At the exit "离开" (OK) sends 24 with its target; the stand-in's other map comes, at the far side; and back. */
    @Test
    public void exitToTheOtherMapAndBack() throws Exception {
        GameServer.Player p = enter();
        e.press(-2); // down, to row 32 where the exit is (row 34 is a wall further right)
        assertTrue(Emulator.waitFor(() -> tileY() >= 32, 10000));
        e.release(-2);
        e.press(-4); // right to the exit (62,32): its prompt
        assertTrue(Emulator.waitFor(() -> g.nearExit, 20000));
        e.release(-4);
        // A planted entry in the map's image cache, which the switch must drop.
        g.imageCache[0][240] = javax.microedition.lcdui.Image.createImage(1, 1); // a picture of this map's
        e.tap(140, 90); // "离开"
        assertTrue(Emulator.waitFor(() -> g.currentScreen == 5 && !g.switching && !g.fadeOut && p.map == 1, 10000));
        assertNull(g.imageCache[0][240]); // released for the new map
        assertEquals("城外", new String(g.mapName));
        // Map 0's exit {1, 62, 32, 4, 32} names map 1 and the arrival tile (4, 32).
        assertEquals(4, tileX());
        assertEquals(32, tileY());
        assertFalse(g.nearExit);
        e.press(-3); // left to the exit (1,32)
        assertTrue(Emulator.waitFor(() -> g.nearExit, 5000));
        e.release(-3);
        e.key(-5); // OK: "离开"
        assertTrue(Emulator.waitFor(() -> g.currentScreen == 5 && !g.switching && !g.fadeOut && p.map == 0, 10000));
        assertEquals("新手村", new String(g.mapName));
        // 城外's exit {0, 1, 32, 58, 32} brings the hero back to (58, 32).
        assertEquals(58, tileX());
        assertEquals(32, tileY());
    }

    /** Key 1 cycles none, names, coordinates; the right-hand tabs toggle each. */
    @Test
    public void overlays() throws Exception {
        enter();
        assertEquals(-1, g.overlayMode);
        e.key(49);
        assertEquals(0, g.overlayMode);
        e.key(49);
        assertEquals(1, g.overlayMode);
        assertTrue(yellow(0, 18, 60, 16)); // the map name at the top left
        e.key(49);
        assertEquals(-1, g.overlayMode);
        assertFalse(yellow(0, 18, 60, 16));
        e.tap(230, 150); // right tab 1: names
        assertEquals(0, g.overlayMode);
        e.tap(230, 150);
        assertEquals(-1, g.overlayMode);
        e.tap(230, 200); // right tab 2: coordinates
        assertEquals(1, g.overlayMode);
    }

    private boolean yellow(int x0, int y0, int w, int h) {
        java.awt.image.BufferedImage img = e.screen();
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++) {
                int c = img.getRGB(x, y);
                // Yellow as judged here: red and green above 200 and blue under 80; the method
                // returns at the first such pixel.
                if ((c >> 16 & 255) > 200 && (c >> 8 & 255) > 200 && (c & 255) < 80)
                    return true;
            }
        return false;
    }

    /** Right tab 3 opens the minimap in the stand-in's colours ("mc"); OK, its ✕ or the tab close it. */
    @Test
    public void minimap() throws Exception {
        enter();
        byte[] mc = GameServer.tileSetPacket(0); // s16 size, s16 25, then 128 x RGB
        // After the 4-byte packet header come 3 colour bytes per tile, each the average over the
        // tile's pixels: tile 0 (grass) at bytes 4 to 6, tile 1 (wall) at bytes 7 to 9.
        int wall = (mc[7] & 255) << 16 | (mc[8] & 255) << 8 | mc[9] & 255;
        int grass = (mc[4] & 255) << 16 | (mc[5] & 255) << 8 | mc[6] & 255;
        e.tap(230, 260);
        assertTrue(g.minimapOpen);
        // Each map cell is drawn 2 px wide from (56, 90); cell (0, 0) lies in map 0's wall border,
        // and (30, 30) is clear of every block.
        assertEquals(wall, e.pixel(57, 91)); // cell (0,0)
        assertEquals(grass, e.pixel(56 + 2 * 30, 90 + 2 * 30)); // cell (30,30)
        e.key(-5);
        assertFalse(g.minimapOpen);
        e.tap(230, 260);
        e.tap(188, 242); // ✕
        assertFalse(g.minimapOpen);
        e.tap(230, 260);
        e.tap(230, 260);
        assertFalse(g.minimapOpen);
    }

    /** The elder's script: "no" gets its answer only; "yes" runs its commands (the flag, the quest note, 100
     * money); after that his other block, the reminder; all kept by the stand-in for the next login. */
    @Test
    public void npcScript() throws Exception {
        enter();
        tapTile(10, 15); // below the elder at (10,14)
        assertTrue(Emulator.waitFor(() -> at(10, 15), 5000));
        int money = g.counters[1];
        menu(1, 0); // 人物对话, talk
        assertEquals('年', g.dialog[0][0][0]); // the question, 2 pages
        next();
        e.key(-6); // "取消" (BACK): the answer to "no"
        assertEquals('那', g.dialog[0][0][0]);
        next();
        assertNull(g.dialog);
        assertEquals(money, g.counters[1]);
        menu(1, 0);
        next();
        next(); // "确定": the commands run
        assertEquals('太', g.dialog[0][0][0]);
        assertEquals(money + 100, g.counters[1]);
        assertEquals("把村长的信送到城外的守卫手里。", new String(g.noteTexts[0]));
        // The flag table holds four 2-bit cells per byte, so cell 8 is in byte 8 >> 2 = 2; the yes
        // command set that cell to 1.
        assertEquals(1, g.packedTable[GameServer.ELDER_CELL >> 2] & 3);
        next();
        // With the cell at 1, the elder's first block no longer matches its condition, and his
        // second block, the reminder, runs.
        menu(1, 0);
        assertEquals('信', g.dialog[0][0][0]); // the reminder
        next();
        assertNull(g.dialog);
        assertEquals(money + 100, g.counters[1]);
        // The client is stopped only once this queue is empty, so no save is lost with it.
        assertTrue(Emulator.waitFor(() -> g.serverLink.queuedCount == 0, 8000)); // the saves went, answered with nothing
        e.stop(); // the next login: the stand-in kept the flag (-6) and the note (81)
        e = Emulator.start();
        g = Emulator.characters(e, "walker", "pw");
        e.key(-5);
        assertTrue(Emulator.on(5, 10000));
        assertEquals(1, g.packedTable[GameServer.ELDER_CELL >> 2] & 3);
        assertEquals("把村长的信送到城外的守卫手里。", new String(g.noteTexts[0]));
        assertEquals(money + 100, g.counters[1]);
    }

    /** A tap on the hero opens the menu, a tap beside it closes it; OK opens it and its sub-menus, BACK
     * closes them; 角色信息 opens status, attributes, quest log and friends, which ◄/► and Left/Right cycle; BACK or
     * ✕ return to the map, where Right walks again. */
    @Test
    public void menuAndStatusScreens() throws Exception {
        GameServer.Player p = enter();
        // The hero's screen position: words 3 and 4 of its actor minus the camera, with the tap 17
        // px higher.
        int heroX = g.actors[0][3] - g.cameraPos[0], heroY = g.actors[0][4] - g.cameraPos[1] - 17;
        e.tap(heroX, heroY);
        assertTrue(Emulator.waitFor(() -> g.inSubMenu, 3000));
        e.tap(120, 290);
        assertFalse(g.inSubMenu);
        // Rows 0, 2, 4 and 5 of the main menu, each reached by that many Down presses before OK.
        for (int row : new int[] {0, 2, 4, 5}) { // 物品道具, 角色信息, 聊天交流, 系统设置: each sub-menu, BACK closes it
            e.key(-5);
            assertTrue(Emulator.waitFor(() -> g.inSubMenu, 3000));
            for (int i = 0; i < row; i++)
                e.key(-2);
            e.key(-5);
            assertTrue(Emulator.waitFor(() -> g.awaitingSelect, 3000));
            // buttonFocus counts from 1, so row 2 shows as 3.
            assertEquals(row + 1, g.buttonFocus);
            e.key(-6);
            assertFalse(g.inSubMenu);
            assertEquals(5, g.currentScreen);
        }
        e.tap(heroX, heroY);
        assertTrue(Emulator.waitFor(() -> g.inSubMenu, 3000));
        e.tap(68, 197); // 角色信息
        assertTrue(Emulator.waitFor(() -> g.awaitingSelect, 3000));
        e.tap(160, 115); // 状态
        assertTrue(Emulator.waitFor(() -> g.currentScreen == 6, 3000));
        e.tap(133, 49); // ►
        assertEquals(44, g.currentScreen);
        // The server's -11 sends the side as 1 + figure: 1 for figure 0 and 2 for figure 1.
        assertEquals(1 + p.figure, g.factionIndex); // the side from -11
        e.key(-4);
        assertEquals(23, g.currentScreen);
        e.key(-4);
        assertEquals(13, g.currentScreen);
        for (int i = 0; i < 6; i++)
            e.key(-2); // the friends list's second page
        assertEquals(6, g.listTop);
        int box = e.pixel(40, 60);
        g.dialogBlocks = new char[][][] {{"测".toCharArray()}}; // drawn over the screen, after the list
        // Polled because the change shows only after the next repaint.
        assertTrue(Emulator.waitFor(() -> e.pixel(40, 60) != box, 3000));
        g.dialogBlocks = null;
        e.key(-4);
        assertEquals(6, g.currentScreen);
        e.key(-6);
        assertEquals(5, g.currentScreen);
        int x = g.actors[0][1];
        hold(-4, 100);
        assertEquals(5, g.currentScreen);
        assertTrue(g.actors[0][1] > x);
        menu(2, 3); // 任务, its ✕
        assertEquals(23, g.currentScreen);
        e.tap(195, 250);
        assertEquals(5, g.currentScreen);
        e.key(-4);
        assertEquals(5, g.currentScreen);
    }

    /** Settings (系统设置, 设置): the ticker speed, and the world-message switch that the reports carry. */
    @Test
    public void settingsReachTheServer() throws Exception {
        GameServer.Player p = enter();
        GameServer.Session session = s.sessions.values().iterator().next();
        assertTrue(Emulator.waitFor(() -> session.chatFlag, 8000));
        menu(5, 0);
        assertEquals(15, g.currentScreen);
        int speed = g.fontSize;
        e.key(-4);
        // The speed cycles from 1 to 10: from 10 it wraps to 10 % 10 + 1 = 1.
        assertEquals(speed % 10 + 1, g.fontSize);
        e.key(-2);
        e.key(-2);
        e.key(-5); // 世界消息: off
        assertFalse(g.settingToggles[1]);
        e.tap(140, 150); // its box: on
        assertTrue(g.settingToggles[1]);
        e.key(-5); // off again
        e.tap(150, 183); // "确定"
        assertEquals(5, g.currentScreen);
        // Walking sends 19 reports, which carry the switch; the server takes chatFlag from them.
        hold(-2, 300);
        assertTrue(Emulator.waitFor(() -> !session.chatFlag && p.y == tileY(), 5000));
    }

    /** 系统设置, 退出, "退出": 214; the stand-in's goodbye (-8) shows, and after its last page the MIDlet ends. */
    @Test
    public void quit() throws Exception {
        enter();
        menu(5, 1);
        e.tap(170, 110); // "退出"
        assertTrue(Emulator.waitFor(() -> g.dialogBlocks != null, 5000));
        // 214 removed the session on the server before the goodbye reached the client.
        assertTrue(s.sessions.isEmpty());
        int pages = g.dialogBlocks.length;
        Emulator.sleep(2000);
        int rgb = e.pixel(120, 240); // inside the white page box, below its lines (the quit prompt drew none)
        // The mask keeps the top 4 bits of each channel, so only a pixel with every channel at
        // 0xF0 or more passes; the message shows the value on failure.
        assertTrue("the goodbye page is drawn: " + Integer.toHexString(rgb), (rgb & 0xF0F0F0) == 0xF0F0F0);
        // Each of the first pages - 1 taps turns a page without ending the MIDlet; the tap on the
        // last page ends it.
        for (int i = 1; i < pages; i++) {
            e.tap(120, 160);
            assertFalse(e.destroyed());
        }
        e.tap(120, 160);
        assertTrue(e.destroyed());
    }
}
