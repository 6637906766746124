import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J3 register, J4 log in, J7 region and server, J8 create, J9 delete, J10 enter the world. */
public class AccountTest {
    private Emulator e;
    private GameServer s;

    @After
    public void stop() {
        if (e != null)
            e.stop();
        if (s != null)
            s.stop();
    }

    /** J10 through the whole flow of a new user: screen 5 with the stand-in's map and the welcome text. */
    @Test
    public void newUserEntersTheWorld() throws Exception {
        s = Emulator.server();
        e = Emulator.start();
        GameCanvas g = Emulator.enterWorld(e, "tester", "pw1", "勇者");
        assertEquals("勇者", new String(g.dataTable[4][0]));
        StringBuilder welcome = new StringBuilder();
        for (char[][] page : g.dialog)
            for (char[] line : page)
                welcome.append(line);
        assertEquals("勇者，欢迎来到新手村！", welcome.toString().trim());
        assertSame(s.players.get("勇者"), s.sessions.values().iterator().next().player);
    }
}
