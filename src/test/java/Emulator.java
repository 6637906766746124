/*
 * Hosts the game MIDlet headless in MicroEmulator and drives it as a user would, for the tests.
 * The constructor builds an EmulatorContext around a NoUiDisplayComponent and a J2SEInputMethod,
 * resets the game's statics and starts the MIDlet. Every input method after that posts through the
 * input method or the DisplayAccess and then calls flush(), which queues a marker with
 * callSerially and waits for it, so the next line of a test sees what the event did. The static
 * helpers chain logIn, characters, create and enterWorld to reach a given screen, polling the
 * canvas's public fields with waitFor and failing through check(), which reports the screen
 * number.
 */
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet inside MicroEmulator in this JVM, headless, on the device the start command uses
 * (src/test/resources/device/touch240x320.xml: a 240x320 touch screen). Keys and pointer events go
 * through MicroEmulator's input method and the Display's event queue, as in the windowed run.
 * The MIDlet is loaded by the system class loader, so tests may read its statics directly.
 */
public final class Emulator {
    /**
     * These match the touch device's screen, and they are the size of every image screen()
     * returns.
     */
    public static final int W = 240, H = 320;

    public final MIDlet midlet;
    private final DisplayAccess da;
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final J2SEInputMethod input = new J2SEInputMethod();
    /**
     * A field initializer, so it runs before the constructor starts the MIDlet; stop() uses it to
     * tell the game's threads apart from those that already existed.
     */
    private final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    /**
     * volatile because notifyDestroyed may run on a MIDlet thread while the test thread reads the
     * flag in flush() and destroyed().
     */
    private volatile boolean destroyed;

    /**
     * Starts the stand-in game server (stubs/GameServer.java) on a free loopback port at most 32767, as
     * the README's start command does, and points the client's gateway setting at it.
     */
    public static GameServer server() throws java.io.IOException {
        java.util.Random r = new java.util.Random();
        // Picks a random port from 20000 to 31999 and tries again on BindException; the 22nd
        // failure is thrown.
        for (int tries = 0; ; tries++) {
            try {
                GameServer s = new GameServer(20000 + r.nextInt(12000));
                // Set only after the bind has worked, so the property always names a port that is
                // listening.
                System.setProperty("gateway", "127.0.0.1:" + s.port);
                return s;
            } catch (java.net.BindException e) {
                if (tries > 20)
                    throw e;
            }
        }
    }

    /** Starts MainProg. */
    public static Emulator start() {
        return start("MainProg");
    }

    public static Emulator start(String midletClass) {
        return new Emulator(midletClass);
    }

    private Emulator(String midletClass) {
        // Set before the emulator classes are built, so AWT, once loaded, runs without a window.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, which the system
                // class loader loaded (--appclassloader system).
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every platformRequest is refused with false.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context) {
            // Records the MIDlet's own exit, so flush() stops queuing markers to its Display and
            // stop() does not destroy it a second time.
            public void notifyDestroyed(MIDletContext c) {
                destroyed = true;
                super.notifyDestroyed(c);
            }
        };
        // Options in the form MicroEmulator's command line takes: the device file, the system
        // class loader, record stores kept in memory, and the MIDlet class last.
        List<String> args = new ArrayList<>(Arrays.asList("--device", "device/touch240x320.xml",
                "--appclassloader", "system", "--impl", "SmsCentre", "--rms", "memory", midletClass));
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // a phone starts each MIDlet in a fresh VM: the game's statics start afresh, as a new JVM would have them
        GameCanvas.loginPresses = GameCanvas.registerPresses = 0;
        // Set before initMIDlet, so the MIDlet starts with polling already off.
        ServerLink.pollingEnabled = false;
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // The MIDlet now current must be the one asked for; if it is not, the start failed and the
        // log holds the reason.
        if (m == null || !m.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see log above)");
        midlet = m;
        da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        // Lets the events the MIDlet queued while starting run before the constructor returns.
        flush();
    }

    /** The Displayable now shown (a Canvas, Form, TextBox...), or null. */
    public Displayable current() {
        return da.getCurrent();
    }

    /** True once the MIDlet called notifyDestroyed. */
    public boolean destroyed() {
        return destroyed;
    }

    /** Waits until every event queued so far (keys, pointer, repaints, callSerially) has run. */
    public void flush() {
        // Once the MIDlet is gone the marker might never run, so this returns at once instead of
        // waiting the full 5 s.
        if (destroyed)
            return;
        CountDownLatch done = new CountDownLatch(1);
        // The marker runs after everything queued before it, so the latch reaches zero only once
        // those events are done; after 5 s the wait gives up without an error.
        da.getDisplay().callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns null when the device has no button with this key code; press() and release() then go
     * straight to the Display.
     */
    private J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == keyCode)
                return (J2SEButton) b;
        return null;
    }

    /** Presses a key by its J2ME key code (48..57 digits, 42 '*', 35 '#', -1..-4 arrows, -5 fire, -6/-7 soft keys). */
    public void press(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null)
            input.buttonPressed(b, '\0');
        else
            da.keyPressed(keyCode);
        flush();
    }

    /** Releases a key. The emulator delivers key releases 50 ms late; this waits for it. */
    public void release(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null) {
            input.buttonReleased(b, '\0');
            // A button's release arrives late, so sleeping 80 ms lets it be queued before flush()
            // adds its marker; without this the marker could run ahead of the release.
            sleep(80);
        } else {
            da.keyReleased(keyCode);
        }
        flush();
    }

    public void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    public void pointerPress(int x, int y) {
        input.pointerPressed(x, y);
        flush();
    }

    public void pointerRelease(int x, int y) {
        input.pointerReleased(x, y);
        flush();
    }

    public void tap(int x, int y) {
        // Press and release at the same point, each one flushed, so the game sees a tap and not a
        // drag.
        pointerPress(x, y);
        pointerRelease(x, y);
    }

    private static org.microemu.device.impl.SoftButton softButton(String label) {
        for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
            org.microemu.device.impl.SoftButton b = (org.microemu.device.impl.SoftButton) o;
            // Matches by prefix, so the first soft button in device order whose label starts with
            // label wins.
            if (b.getCommand() != null && b.getCommand().getLabel().startsWith(label))
                return b;
        }
        return null;
    }

    /**
     * Fires the current Form's or TextBox's command whose label starts with label as a user does: by the soft
     * key that shows it, or else by MicroEmulator's soft-key "Menu" list (down to the entry, then "Select").
     */
    public void command(String label) {
        org.microemu.device.impl.SoftButton b = softButton(label);
        if (b == null) {
            // No soft key shows the command, so this opens MicroEmulator's command list with the
            // key of the button labelled Menu.
            key(((J2SEButton) softButton("Menu")).getKeyCode());
            check(waitFor(() -> entry(current(), label) >= 0, 3000), "command menu with " + label);
            javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) current();
            int i = entry(menu, label);
            // Moves down from the current selection with -2, one entry per press.
            for (int k = menu.getSelectedIndex(); k < i; k++)
                key(-2);
            check(waitFor(() -> menu.getSelectedIndex() == i, 3000), "menu entry " + label); // the list settled
            b = softButton("Select");
        }
        key(((J2SEButton) b).getKeyCode());
    }

    /** The place of the entry that starts with label in the soft-key menu d, or -1 (none, or d is no such list). */
    private static int entry(Displayable d, String label) {
        if (d instanceof javax.microedition.lcdui.List)
            for (int i = 0; i < ((javax.microedition.lcdui.List) d).size(); i++)
                if (((javax.microedition.lcdui.List) d).getString(i).startsWith(label))
                    return i;
        return -1;
    }

    /** Types into a Form's TextField (or a TextBox) as its editor leaves it: the whole new string. */
    public void type(javax.microedition.lcdui.TextField field, String text) {
        // setString runs on the event thread and flush() waits for it; the field gets the whole
        // string at once, with no key events.
        da.getDisplay().callSerially(() -> field.setString(text));
        flush();
    }

    public void type(javax.microedition.lcdui.TextBox box, String text) {
        da.getDisplay().callSerially(() -> box.setString(text));
        flush();
    }

    /** Waits until the game's canvas is shown at screen n (GameCanvas.currentScreen) with no fade running. */
    public static boolean on(int n, long ms) {
        GameCanvas g = MainProg.gameManager;
        // switching and fadeOut must also be false, so a caller never acts on a screen that is
        // still changing.
        return waitFor(() -> g.isShown() && g.currentScreen == n && !g.switching && !g.fadeOut, ms);
    }

    /**
     * Takes a fresh MainProg (just started, help pages showing) to the world as a new user does, by keys and the
     * forms' commands, against the running stand-in (server()): characters(), then create(hero) in slot 0, then
     * [OK] on it. Returns when screen 5 shows with the map loaded; the welcome box (GameCanvas.dialog) is still
     * open: [BACK] (key -6) closes it ([OK] first shows all its text, then turns its page).
     */
    public static GameCanvas enterWorld(Emulator e, String account, String password, String hero) {
        GameCanvas g = characters(e, account, password);
        create(e, hero);
        // [OK] on slot 0, where create() left the cursor, enters the world with that hero.
        e.key(-5);
        check(on(5, 10000) && g.mapData != null, "world (screen 5) with its map");
        return g;
    }

    /**
     * From a fresh MainProg to its character list (screen 41): logIn(), then region 0 and server 0 by [OK].
     */
    public static GameCanvas characters(Emulator e, String account, String password) {
        GameCanvas g = logIn(e, account, password);
        // The first [OK] picks region 0 and leads to the server list; ok() presses again when a
        // press was lost.
        ok(e, 2, "server list (screen 2)");
        e.key(-5);
        check(on(41, 5000), "character list (screen 41)");
        return g;
    }

    /** [OK] until screen n shows, as a user presses again when a press was lost (three tries). */
    private static void ok(Emulator e, int n, String what) {
        // At most three presses, each given 3 s; if all fail, check() throws.
        for (int i = 0; i < 3; i++) {
            e.key(-5);
            if (on(n, 3000))
                return;
        }
        check(false, what);
    }

    /**
     * From a fresh MainProg to the region list (screen 1): skips the help pages, registers account and logs in
     * on the LoginForm (its fields typed, its commands fired by the soft keys).
     */
    public static GameCanvas logIn(Emulator e, String account, String password) {
        GameCanvas g = MainProg.gameManager;
        e.key(-6); // closes the help pages
        check(waitFor(() -> !g.showingSplash, 5000), "title menu");
        e.key(-5); // "开始游戏"
        check(waitFor(() -> e.current() == MainProg.loginForm, 3000), "LoginForm");
        e.type(MainProg.loginForm.userField, account);
        e.type(MainProg.loginForm.passwordField, password);
        e.command("注册");
        // Only the end of registering is awaited, not whether it was accepted; the log-in follows
        // either way.
        check(waitFor(() -> !g.registering, 5000), "register reply");
        e.command("登陆");
        check(on(1, 5000), "region list (screen 1)");
        return g;
    }

    /**
     * On screen 41, creates hero (at most 4 chars) with figure 0 in the first free slot by keys (41 -> 42 -> -4 ->
     * text box "确定"), closes the server's message and returns on 41 with the cursor on slot 0.
     */
    public static void create(Emulator e, String hero) {
        GameCanvas g = MainProg.gameManager;
        // Moves down with -2 past each filled slot from the top, so the cursor stops on the first
        // empty one; with only slot 0 filled, one press reaches slot 1.
        for (int i = 0; g.textTables[0][i] != null; i++)
            e.key(-2);
        e.key(-5);
        check(on(42, 5000), "create character (screen 42)");
        e.key(-5);
        check(on(-4, 5000), "nickname prompt (screen -4)");
        e.key(-5);
        check(waitFor(() -> e.current() == MainProg.textInputBox, 3000), "text box");
        e.type(MainProg.textInputBox, hero);
        e.command("确定");
        check(waitFor(() -> g.currentScreen == 41 && g.dialogBlocks != null, 5000), "create reply");
        // Presses [OK] until every page of the message is closed.
        while (g.dialogBlocks != null)
            e.key(-5);
        check(on(41, 5000), "character list after creating");
    }

    /**
     * On the map: the main menu by [OK], down to its entry, [OK], down to row of that entry's submenu, [OK], each as
     * the menu's flashes let it. The caller waits for what the row does.
     */
    public void menu(int entry, int row) {
        GameCanvas g = MainProg.gameManager;
        key(-5);
        // Waits for inSubMenu after the first [OK] and for awaitingSelect after the second,
        // because each menu takes keys only once its flash is over.
        check(waitFor(() -> g.inSubMenu, 3000), "main menu");
        for (int i = 0; i < entry; i++)
            key(-2);
        key(-5);
        check(waitFor(() -> g.awaitingSelect, 3000), "submenu");
        for (int i = 0; i < row; i++)
            key(-2);
        key(-5);
    }

    private static void check(boolean ok, String what) {
        // The message names the screen the canvas is on, for example "no LoginForm, screen 0".
        if (!ok)
            throw new AssertionError("no " + what + ", screen " + MainProg.gameManager.currentScreen);
    }

    /** Repaints the current Displayable on the event thread and returns a copy of the 240x320 screen. */
    public BufferedImage screen() {
        BufferedImage out = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        da.repaint();
        CountDownLatch done = new CountDownLatch(1);
        // The copy is queued on the event thread after the repaint request and reads the display
        // image there.
        da.getDisplay().callSerially(() -> {
            J2SEMutableImage img = (J2SEMutableImage) screen.getDisplayImage();
            // With no display image, the copy stays black, since a new TYPE_INT_RGB image starts
            // with all pixels at zero.
            if (img != null) {
                Graphics g = out.getGraphics();
                g.drawImage(img.getImage(), 0, 0, null);
                g.dispose();
            }
            done.countDown();
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out;
    }

    /** RGB (0xRRGGBB) of one screen pixel after a fresh repaint. */
    public int pixel(int x, int y) {
        // Masked to 24 bits, so a black pixel reads as 0.
        return screen().getRGB(x, y) & 0xffffff;
    }

    /** Polls cond every 20 ms until it holds or ms pass; returns its last value. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Even with ms at 0 the condition is tested at least once, so on(n, 0) works as a check
        // made on the spot.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            sleep(20);
        }
        return true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Destroys the MIDlet, closes its Display and stops the non-daemon threads started since start()
     * (the game's loop never ends by itself), so a test can start a fresh MIDlet afterwards.
     */
    @SuppressWarnings({"deprecation", "removal"})
    public void stop() {
        try {
            // Skipped when the MIDlet has already exited; any failure in destroyApp is ignored so
            // that the cleanup goes on.
            if (!destroyed)
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable ignored) {
        }
        da.clean();
        // Stops every thread that was not alive at construction and is not a daemon, not the
        // calling thread, and not one of AWT's or Java2D's; Thread.stop is deprecated and can
        // throw, so its failures are ignored.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && !t.isDaemon() && t != Thread.currentThread()
                    && !t.getName().startsWith("AWT") && !t.getName().startsWith("Java2D"))
                try {
                    t.stop();
                } catch (Throwable ignored) {
                }
    }
}
