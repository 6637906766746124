/*
 * MIDlet entry point that creates one display, game canvas, text input box, login form and payment
 * form and publishes them as static fields, so the other classes reach each other through this
 * class.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MainProg extends MIDlet {
    public static Display display;
    public static GameCanvas gameManager;
    public static LoginForm loginForm;
    public static TextInputBox textInputBox;
    public static PaymentForm paymentForm;

    public MainProg() {
        display = Display.getDisplay(this);
        gameManager = new GameCanvas(this);
        textInputBox = new TextInputBox(null, null, 30, TextField.ANY);
        // Must come after gameManager is assigned, because the LoginForm constructor reads stored
        // credentials from it.
        loginForm = new LoginForm("神役注册", this);
        paymentForm = new PaymentForm("支付说明");
    }

    public void startApp() {
        // The game canvas is always the first screen shown.
        display.setCurrent(gameManager);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    }
}
