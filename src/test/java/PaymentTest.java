/*
 * Runs the login form's payment commands inside the emulator and checks what leaves the phone: the
 * texts recorded in SmsCentre.SENT for SMS payment, and the URLs passed to platformRequest for WAP
 * payment. Each test starts on the login form, and choose fires a command only after checking
 * which screen is showing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Paying from the LoginForm, through the WAP page and by SMS (stubs/SmsCentre.java). */
public class PaymentTest {
    private Emulator emu;

    @Before
    public void openLoginForm() {
        // SENT is static and shared by every test, so it is emptied before the counts below.
        SmsCentre.SENT.clear();
        emu = Emulator.start();
        // fire closes the help pages; after the splash, fire on "开始游戏" opens the LoginForm
        assertTrue(Emulator.waitFor(() -> {
            emu.key(-5);
            return emu.current() == MainProg.loginForm;
        }, 10000));
    }

    @After
    public void stop() {
        emu.stop();
    }

    private void choose(Displayable on, Command command) {
        assertSame(on, emu.current());
        // Delivers the command as a user's pick would; flush then runs before the caller reads the
        // current screen.
        MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess().commandAction(command, on);
        emu.flush();
    }

    @Test
    public void smsPayFromLoginScreenSendsAccountThenBackReturns() {
        MainProg.loginForm.userField.setString("alice");
        choose(MainProg.loginForm, MainProg.loginForm.payCommand);
        assertSame(MainProg.paymentForm, emu.current());
        choose(MainProg.paymentForm, MainProg.paymentForm.payCommand);
        assertEquals(1, SmsCentre.SENT.size());
        assertArrayEquals(new String[] {"100000000001", "5000", "1 alice"}, SmsCentre.SENT.get(0));
        assertSame(MainProg.loginForm, emu.current());

        choose(MainProg.loginForm, MainProg.loginForm.payCommand);
        // Going back sends nothing, so the count stays at one.
        choose(MainProg.paymentForm, MainProg.paymentForm.backCommand);
        assertSame(MainProg.loginForm, emu.current());
        assertEquals(1, SmsCentre.SENT.size());
    }

    @Test
    public void noSmsWithoutAccount() {
        // With the user field left untouched, paying sends no SMS and still returns to the login
        // form.
        choose(MainProg.loginForm, MainProg.loginForm.payCommand);
        choose(MainProg.paymentForm, MainProg.paymentForm.payCommand);
        assertEquals(0, SmsCentre.SENT.size());
        assertSame(MainProg.loginForm, emu.current());
    }

    @Test
    public void wapPayHandsTheHostTheUrlWithTheAccount() {
        List<String> urls = new ArrayList<>();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Wraps the emulator host in a proxy that records each platformRequest argument and
        // forwards every call to the original host.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("platformRequest"))
                        urls.add((String) a[0]);
                    return m.invoke(host, a);
                }));
        MainProg.loginForm.userField.setString("bob");
        choose(MainProg.loginForm, MainProg.loginForm.wapPayCommand);
        assertEquals(1, urls.size());
        assertTrue(urls.get(0), urls.get(0).startsWith("http://wap.paygate.example/payment/"));
        assertTrue(urls.get(0), urls.get(0).endsWith("&uid=bob"));
    }
}
