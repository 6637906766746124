/*
 * Tests what the client shows of another player and what it sends to them. Each test logs in as 我
 * on a fresh server and emulator, closes the welcome box and adds 乙 through OtherPlayer. The
 * client is then driven by key codes and checked through GameCanvas fields, while 乙's side is
 * driven by OtherPlayer calls and checked with await. The helpers rest on until, which waits up to
 * 15 s and reports a message on failure; slot finds a player among the actors, and nearby and row
 * walk the menus.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Other players, each test with a second player (OtherPlayer) on the stand-in. */
public class PlayersTest {
    private GameServer s;
    private Emulator e;
    private GameCanvas g;
    private OtherPlayer other;

    @Before
    public void enter() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        g = Emulator.enterWorld(e, "me", "pw", "我");
        e.key(-6); // closes the welcome box
        other = new OtherPlayer(s, "乙");
    }

    @After
    public void stop() {
        e.stop();
        s.stop();
    }

    private static String text(char[][][] pages) {
        StringBuilder b = new StringBuilder();
        for (char[][] page : pages)
            for (char[] line : page)
                b.append(line);
        // trim also drops trailing '\0' and every other char up to a space, so padded lines
        // compare as plain text.
        return b.toString().trim();
    }

    private static String str(char[] c) {
        return c == null ? null : new String(c);
    }

    /** The actor slot of a player the client was told of (17), or -1. */
    private int slot(String name) {
        // Slot 0 is skipped, since the team test reads it as this client's own actor; a slot whose
        // first value is -100 is empty.
        for (int i = 1; i < 100; i++)
            if (g.actors[i][0] != -100 && name.equals(str(g.textTables[4][i])))
                return i;
        return -1;
    }

    private void until(String what, java.util.function.BooleanSupplier cond) {
        assertTrue(what, Emulator.waitFor(cond, 15000));
    }

    /** OK on the world, down to main menu entry main, OK, down to row, OK: runs the submenu's action. */
    private void menu(int main, int row) {
        e.menu(main, row);
        until("submenu action", () -> !g.awaitingSelect);
    }

    private void row(int row) {
        for (int i = 0; i < row; i++)
            e.key(-2);
        e.key(-5);
        until("submenu action", () -> !g.awaitingSelect);
    }

    /** Key 9: the nearby list; OK on the named player opens its submenu (D). */
    private void nearby(String name) {
        until(name + " on the map", () -> slot(name) > 0);
        e.key(57);
        assertNotNull("nearby list", g.visibleActors);
        // Steps down once per row until the row holding the name.
        for (int i = 0; !name.equals(str(g.textTables[14][i])); i++)
            e.key(-2);
        e.key(-5);
        assertEquals(name, str(g.selectedName));
        assertTrue(g.awaitingSelect && g.buttonFocus == 4);
    }

    /** Picks the first emote in the grid, types text into the text box that opens and confirms it. */
    private void write(String text) {
        until("emote grid", () -> g.emoteGridOpen);
        e.key(-5);
        until("text box", () -> e.current() == MainProg.textInputBox);
        e.type(MainProg.textInputBox, text);
        e.command("确定");
        assertSame(g, e.current());
    }

    @Test
    public void otherPlayerAppearsMovesAndLeaves() throws Exception {
        until("乙 appears", () -> slot("乙") > 0);
        int i = slot("乙");
        // Positions are tiles times 16, so tile 5 is 80 and (7, 12) is (112, 192).
        assertEquals(5 << 4, g.actors[i][1]);
        other.moveTo(7, 12);
        until("乙 walks to (7, 12)", () -> g.actors[i][1] == 7 << 4 && g.actors[i][2] == 12 << 4);
        other.goToMap(1);
        until("乙 leaves", () -> slot("乙") < 0);
    }

    @Test
    public void nearbyListShowsTheOtherPlayer() {
        nearby("乙");
        assertNull(g.visibleActors);
        e.key(-6);
        assertFalse(g.inSubMenu);
    }

    /** A crowd on the screen: the list takes the first 24, from the main menu's 附近玩家 as well. */
    @Test
    public void nearbyListHoldsTwentyFour() {
        until("乙 appears", () -> slot("乙") > 0);
        int i = slot("乙");
        // callSerially runs the change on the display's event thread, where the canvas handles its
        // own events.
        MainProg.display.callSerially(() -> {
            // Copies 乙 into up to 25 empty slots, each with its own cloned row and an id of 100,
            // 101 and so on; with 乙 that makes 26 players, of which the list keeps 24.
            for (int j = 1, n = 0; j < 100 && n < 25; j++)
                if (g.actors[j][0] == -100) { // 25 more beside 乙
                    g.actors[j] = g.actors[i].clone();
                    g.actors[j][0] = (short) (100 + n++);
                    g.textTables[4][j] = g.textTables[4][i];
                    g.actorNames[j] = g.actorNames[i];
                    g.actorNameColors[j] = g.actorNameColors[i];
                }
        });
        e.key(-5);
        until("main menu", () -> g.inSubMenu);
        // Three steps down from the first entry reach 附近玩家.
        for (int k = 0; k < 3; k++)
            e.key(-2);
        e.key(-5);
        until("the list", () -> !g.inSubMenu && g.visibleActors != null);
        assertEquals(24, g.visibleCount);
    }

    @Test
    public void addAndDeleteAFriend() {
        nearby("乙");
        row(4);
        // The first friend row holds the name as soon as the pick runs; the server's list is
        // awaited separately.
        assertEquals("乙", str(g.textTables[2][0]));
        until("the server keeps the friend", () -> s.players.get("我").friends.equals(Arrays.asList("乙")));
        menu(2, 4);
        // Screen 13 is the friends list; OK on the friend opens its submenu with focus 7, and row
        // 1 deletes.
        assertEquals(13, g.currentScreen);
        e.key(-5);
        assertTrue(g.awaitingSelect && g.buttonFocus == 7);
        row(1);
        assertNull(g.textTables[2][0]);
        until("the server drops the friend", () -> s.players.get("我").friends.isEmpty());
    }

    @Test
    public void privateMessageReachesTheOtherSideOnly() throws Exception {
        OtherPlayer third = new OtherPlayer(s, "丙");
        nearby("乙");
        row(0);
        // One step down picks the second row of the emote grid.
        e.key(-2);
        until("emote grid", () -> g.emoteGridOpen);
        e.key(-5); // second row, first emote: 10
        until("text box", () -> e.current() == MainProg.textInputBox);
        e.type(MainProg.textInputBox, "你好");
        e.command("确定");
        OtherPlayer.Packet line = other.await(255, 10000);
        assertEquals("我:你好", line.text());
        // Bytes 1 to 4 follow the length byte; they are the colour and emote bytes that text
        // skips.
        assertArrayEquals(new byte[] {(byte) 255, (byte) 255, 0, 10}, Arrays.copyOfRange(line.body, 1, 5));
        // 丙 polls for 3 s and gets no line, so the message went to 乙 alone.
        assertNull(third.await(255, 3000));
    }

    @Test
    public void privateMessageToAFriend() throws Exception {
        nearby("乙");
        row(4);
        menu(2, 4); // the friends list
        e.key(-5);
        row(0);
        write("好久不见");
        assertEquals("我:好久不见", other.await(255, 10000).text());
    }

    @Test
    public void backInTheEmoteGridOpensNoTextBox() {
        e.key(48); // chat channels
        row(0);
        until("emote grid", () -> g.emoteGridOpen);
        e.key(-6);
        assertFalse(g.emoteGridOpen);
        // The pause gives a text box time to open late, if one were going to.
        Emulator.sleep(300);
        assertSame(g, e.current());
    }

    @Test
    public void channelLineComesBackInTickerAndChatLog() throws Exception {
        e.key(48); // chat channels: row 0 is the world channel (255)
        row(0);
        write("大家好");
        // The line shows in the ticker and as the newest chat log entry, and 乙 also gets it as a
        // 255 line.
        until("ticker", () -> "我:大家好".equals(g.tickerText));
        until("chat log", () -> "我:大家好".equals(str(g.chatHistory[0])));
        assertEquals("我:大家好", other.await(255, 10000).text());
        e.key(42);
        // Key * opens the chat log, which is screen 20.
        assertEquals(20, g.currentScreen);
    }

    /** With the world-message switch just turned off, a white line still on its way is skipped, not what follows. */
    @Test
    public void whiteLineSkippedWhileTheSwitchIsOff() throws Exception {
        until("乙 appears", () -> slot("乙") > 0);
        // The switch is turned off only on the client, and the 255 line follows at once, so it may
        // already be on its way; the 249 line after it must still come through.
        g.settingToggles[1] = false; // the server learns it at the next report
        other.chat(255, "白", 0);
        other.chat(249, "号角", 0);
        until("the horn's line", () -> "乙:号角".equals(str(g.chatHistory[0])));
        assertEquals("乙:号角", g.tickerText);
    }

    @Test
    public void replyFromTheChatLog() throws Exception {
        other.tell("我", "在吗", 6);
        until("the message in the chat log", () -> "乙:在吗".equals(str(g.chatHistory[0])));
        e.key(42);
        e.screen();
        e.key(-5);
        until("text box", () -> e.current() == MainProg.textInputBox);
        // The reply box starts with the sender's name and a colon; 乙 receives the sent text as a
        // 255 line.
        assertEquals("乙:", MainProg.textInputBox.getString());
        e.type(MainProg.textInputBox, "乙:在");
        e.command("确定");
        assertEquals("我:乙:在", other.await(255, 10000).text());
    }

    @Test
    public void teamFormedFollowedAndLeft() throws Exception {
        until("乙 appears", () -> slot("乙") > 0);
        other.toPlayer(20, "我");
        until("invite", () -> "乙邀请您组队".equals(str(g.messageText)));
        e.key(-5); // 接受
        // 乙's accept reply starts with a 0 byte.
        assertEquals(0, other.await(129, 10000).body[0]);
        until("follower", () -> g.teamRole == 1);
        other.moveTo(6, 12);
        // As a follower, the client's own actor in slot 0 moves with 乙's walk.
        until("moved with the leader", () -> g.actors[0][1] == 6 << 4 && g.actors[0][2] == 12 << 4);
        e.key(35); // # leaves the team
        until("out of the team", () -> g.teamRole == -1);
        assertNotNull(other.await(132, 10000));
    }

    @Test
    public void teamInviteDeclined() throws Exception {
        until("乙 appears", () -> slot("乙") > 0);
        other.toPlayer(20, "我");
        until("invite", () -> g.messageText != null);
        e.key(-6); // 拒绝
        assertNull(g.messageText);
        // Refusing sends 乙 a line on 255 and leaves the client outside any team (-1).
        assertEquals("我拒绝了您的组队邀请", other.await(255, 10000).text());
        assertEquals(-1, g.teamRole);
    }

    @Test
    public void inquiryAnswered() {
        nearby("乙");
        row(5);
        until("answer", () -> g.dialog != null);
        assertEquals("乙，1级，在新手村（5，5）", text(g.dialog));
    }

    @Test
    public void recommendationSentAndEmptyTextRefused() {
        menu(5, 2);
        until("text box", () -> e.current() == MainProg.textInputBox);
        assertEquals("对方手机号", MainProg.textInputBox.getString());
        e.type(MainProg.textInputBox, "");
        e.command("确定");
        // An empty text keeps the box current; a phone number then closes it.
        assertSame(MainProg.textInputBox, e.current());
        e.type(MainProg.textInputBox, "13812345678");
        e.command("确定");
        until("answer", () -> g.dialog != null);
        assertEquals("已向13812345678推荐本游戏，谢谢！", text(g.dialog));
    }
}
