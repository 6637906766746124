/*
 * Runs the client from launch, with no server involved: the help pages come first, then a splash,
 * then the title menu on screen 0. The first test pages by keys and checks the menu cursor's
 * bounds; the second skips the pages by a tap and quits through the exit prompt.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Start: help pages, splash, title menu; quit from the title menu. */
public class StartTest {
    private Emulator e;

    @After
    public void stop() {
        if (e != null)
            e.stop();
    }

    /** Help pages shown, paged and skipped; splash; the title menu whose choice Left/Right move. */
    @Test
    public void startShowsHelpThenTitleMenu() {
        e = Emulator.start();
        GameCanvas g = MainProg.gameManager;
        assertSame(g, e.current());
        assertNotNull("help pages loaded from helpmo", g.pages);
        // 0 at (5, 5) is black; the same pixel is checked again once the title menu is drawn.
        assertEquals(0, e.pixel(5, 5)); // the page is drawn on black
        e.key(-4);
        assertEquals(1, g.pageIndex);
        e.key(-3);
        assertEquals(0, g.pageIndex);
        e.key(-5); // fire closes the pages and does nothing else
        assertNull(g.pages);
        assertTrue(Emulator.waitFor(() -> !g.showingSplash, 3000)); // the splash passes
        assertSame(g, e.current());
        assertEquals(0, g.currentScreen);
        assertEquals(0, g.cursorIndex);
        assertNotEquals(0, e.pixel(5, 5)); // back.png of the title menu, no longer black
        e.key(-4);
        assertEquals(1, g.cursorIndex);
        e.key(-3);
        assertEquals(0, g.cursorIndex);
        e.key(-3); // keys stop at 0
        assertEquals(0, g.cursorIndex);
    }

    /** Taps skip the help pages, and their ► is gone with them; "退出游戏" and its "退出" end the MIDlet, "返回" keeps it. */
    @Test
    public void quitFromTitleMenu() {
        e = Emulator.start();
        GameCanvas g = MainProg.gameManager;
        e.tap(35, 302); // "跳过"
        assertNull(g.pages);
        assertTrue(Emulator.waitFor(() -> !g.showingSplash, 3000));
        // Read after the pages have closed, so the tap below can be shown to leave it unchanged.
        byte page = g.pageIndex;
        e.tap(134, 290); // where the pages' ► was: nothing to turn now
        assertEquals(page, g.pageIndex);
        e.tap(60, 262); // ◄ wraps from 0 to 3, "退出游戏"
        assertEquals(3, g.cursorIndex);
        e.tap(120, 262); // the centre button: the exit prompt
        e.tap(60, 110); // "返回" closes it
        assertFalse(e.destroyed());
        // Fire opens the prompt again, with the cursor still on 退出游戏.
        e.key(-5); // OK (fire): the prompt again
        e.key(-7); // OK (the right soft key): "退出"
        assertTrue(e.destroyed());
    }
}
