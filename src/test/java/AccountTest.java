/*
 * Drives the game client inside MicroEmulator against a local GameServer through the account
 * flows: registering and logging in on the LoginForm, picking a region and server, creating and
 * deleting characters, and entering the world. Each test gets a fresh server and MIDlet from
 * start(), and stop() ends both afterwards. The assertions read the client's GameCanvas fields and
 * also the server's accounts, players and sessions maps, so each step is checked on both ends of
 * the connection.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Register, log in, region and server, create, delete, enter the world. */
public class AccountTest {
    private Emulator e;
    private GameServer s;

    @Before
    public void start() throws Exception {
        // The server starts first because server() sets the gateway property that the MIDlet
        // started on the next line is pointed at.
        s = Emulator.server();
        e = Emulator.start();
    }

    @After
    public void stop() {
        // The null checks cover a @Before that threw partway through: if server() fails to bind, e
        // is never assigned.
        if (e != null)
            e.stop();
        if (s != null)
            s.stop();
    }

    /**
     * Flattens the dialog pages into one string by appending every line of every page in order,
     * then trimming only the two ends; pages {{"ab ", "c"}} give "ab c".
     */
    static String text(char[][][] pages) {
        StringBuilder b = new StringBuilder();
        for (char[][] page : pages)
            for (char[] line : page)
                b.append(line);
        return b.toString().trim();
    }

    /** Register; a wrong password gets the server's refusal and the title menu; the right one the regions. */
    @Test
    public void registerThenLogIn() {
        GameCanvas g = MainProg.gameManager;
        LoginForm form = MainProg.loginForm;
        // Key -6 closes the help pages shown at start, and showingSplash clears once the title
        // menu is up.
        e.key(-6);
        assertTrue(Emulator.waitFor(() -> !g.showingSplash, 5000));
        e.key(-5); // "开始游戏"
        assertTrue(Emulator.waitFor(() -> e.current() == form, 3000));
        e.type(form.userField, "alice");
        e.type(form.passwordField, "secret");
        e.command("注册");
        // Waits on both ends: the server's accounts map must hold the name and the client must
        // have cleared its registering flag.
        assertTrue(Emulator.waitFor(() -> s.accounts.containsKey("alice") && !g.registering, 5000));
        assertSame(form, e.current()); // registered: the form stays for "登陆"
        e.type(form.passwordField, "wrong");
        e.command("登陆");
        // The refusal text arrives from the server in dialogBlocks, and the canvas then takes the
        // place of the form.
        assertTrue(Emulator.waitFor(() -> g.dialogBlocks != null, 5000));
        assertEquals("用户名或密码错误", text(g.dialogBlocks));
        assertTrue(Emulator.waitFor(() -> e.current() == g, 3000));
        e.key(-5); // closes the message
        e.screen();
        assertEquals(0, g.currentScreen); // the title menu, not the connecting screen
        e.key(-5); // "开始游戏" again: a second attempt is sent
        assertTrue(Emulator.waitFor(() -> e.current() == form, 3000));
        e.type(form.passwordField, "secret");
        e.command("登陆");
        // Screen 1 is the region list, as in Emulator.logIn, and its first label is the region 本机.
        assertTrue(Emulator.on(1, 5000));
        assertEquals("本机", new String(g.menuLabels[0]).trim());
        // kept in the record store "pi", which fills the form at the next start
        assertArrayEquals(new String[] {"alice", "secret"}, g.getLoginData());
    }

    /** Region and server by taps: a region row, a tap beside the server list goes back, a server row gives the empty character list. */
    @Test
    public void regionAndServerByTaps() {
        // logIn leaves the canvas on screen 1; taps use the device's 240x320 pixel coordinates, so
        // y 140 hits the first row and y 300 hits no row.
        GameCanvas g = Emulator.logIn(e, "bob", "pw");
        e.tap(120, 140); // region "本机"
        assertTrue(Emulator.on(2, 5000));
        assertEquals("本机服务器", new String(g.textTables[0][0]).trim());
        e.tap(120, 300); // beside the list: back to the regions
        // Checked without waiting, so going back must already have happened by the time tap() has
        // flushed its events.
        assertEquals(1, g.currentScreen);
        e.tap(120, 140);
        assertTrue(Emulator.on(2, 5000));
        e.tap(120, 140); // server "本机服务器": 16, then the character list
        assertTrue(Emulator.on(41, 5000));
        // A new account has no characters, so all three name slots of table 0 are null, which
        // equals new char[3][].
        assertArrayEquals(new char[3][], g.textTables[0]);
    }

    /** Creating a character by taps: empty row, figure 1, "创建", "确定"; an empty name is refused by the text box; [BACK] on 42. */
    @Test
    public void createCharacterByTaps() {
        // characters() brings a fresh account to the character list on screen 41.
        GameCanvas g = Emulator.characters(e, "carol", "pw");
        e.tap(110, 92); // the empty row 0: armed
        e.tap(110, 92); // again: create
        assertTrue(Emulator.on(42, 5000));
        e.key(-6); // [BACK]: the list again
        assertTrue(Emulator.on(41, 5000));
        e.tap(110, 92);
        e.tap(110, 92);
        assertTrue(Emulator.on(42, 5000));
        e.tap(193, 78); // figure 1
        // cursorIndex follows the figure that was tapped.
        assertEquals(1, g.cursorIndex);
        e.tap(190, 303); // "创建": the nickname prompt
        assertEquals(-4, g.currentScreen);
        e.tap(190, 303); // "确定": the text box
        assertTrue(Emulator.waitFor(() -> e.current() == MainProg.textInputBox, 3000));
        e.command("确定"); // empty: refused, the box stays
        assertSame(MainProg.textInputBox, e.current());
        e.type(MainProg.textInputBox, "大侠");
        e.command("确定");
        // The reply brings back screen 41 and also opens a message; waiting for both keeps the
        // list from being read before it is refilled.
        assertTrue(Emulator.waitFor(() -> g.currentScreen == 41 && g.dialogBlocks != null, 5000));
        assertEquals("角色创建成功", text(g.dialogBlocks));
        assertEquals("大侠", new String(g.textTables[0][0]));
        // On the server, the new player keeps figure 1 and belongs to carol's own account object,
        // which is why assertSame is used.
        assertEquals(1, s.players.get("大侠").figure);
        assertSame(s.accounts.get("carol"), s.players.get("大侠").account);
        e.key(-5); // closes the message
        Emulator.create(e, "大侠"); // a name taken: the server's refusal, and the new slot is cleared again
        assertNull(g.textTables[0][1]);
        // The server still counts only the first character.
        assertEquals(1, s.accounts.get("carol").players.size());
        // Key -2 moves the cursor down to slot 1, the free one, and [OK] on it opens creation
        // again.
        e.key(-2);
        e.key(-5);
        assertTrue(Emulator.on(42, 5000)); // the slot is free to create in
    }

    /** Retire a character by keys (RIGHT, OK, OK), the next one moves up; then the other by its icon and OK. */
    @Test
    public void deleteCharacters() {
        // Each create() fills the first free slot, so 甲 goes into slot 0 and 乙 into slot 1.
        GameCanvas g = Emulator.characters(e, "dave", "pw");
        Emulator.create(e, "甲");
        Emulator.create(e, "乙");
        e.key(-4); // arm slot 0
        e.key(-5); // the prompt
        e.key(-5); // -4
        assertTrue(Emulator.waitFor(() -> g.dialogBlocks != null, 5000));
        assertEquals("角色已删除", text(g.dialogBlocks));
        // The deletion closes the gap: 乙 moves up to slot 0 and slot 1 is left empty.
        assertEquals("乙", new String(g.textTables[0][0]));
        assertNull(g.textTables[0][1]);
        assertFalse(s.players.containsKey("甲"));
        e.key(-5); // closes the message
        // A tap on row 0's icon does the work of RIGHT and the first OK, so one tap on 确定 finishes
        // the deletion.
        e.tap(185, 86); // the icon of row 0
        e.tap(190, 303); // "确定"
        assertTrue(Emulator.waitFor(() -> g.dialogBlocks != null, 5000));
        assertNull(g.textTables[0][0]);
        assertTrue(s.accounts.get("dave").players.isEmpty());
    }

    /** Entering the world by keys: screen 5 with the stand-in's map and the welcome text. */
    @Test
    public void newUserEntersTheWorld() {
        // enterWorld leaves the welcome box open, so g.dialog still holds its text.
        GameCanvas g = Emulator.enterWorld(e, "tester", "pw1", "勇者");
        assertEquals("勇者", new String(g.textTables[4][0]));
        assertEquals("勇者，欢迎来到新手村！", text(g.dialog));
        // This test makes the only log-in, so the server's first session must carry this same
        // Player object.
        assertSame(s.players.get("勇者"), s.sessions.values().iterator().next().player);
        assertNotEquals(0, e.pixel(120, 300)); // the map drawn
    }

    /** Entering the world by a tap on the name of a character made earlier. */
    @Test
    public void enterTheWorldByTap() {
        GameCanvas g = Emulator.characters(e, "erin", "pw");
        Emulator.create(e, "游侠");
        // The point (100, 88) lies on row 0's name, the character just made; a tap there enters
        // the world.
        e.tap(100, 88);
        // Entering the world loads a map, so this gets more time than a plain screen change.
        assertTrue(Emulator.on(5, 10000));
        assertNotNull(g.mapData);
    }
}
