/*
 * Builds the sign-in screen: two text fields prefilled from the stored credentials returned by
 * getLoginData, plus four commands. Every command first copies both fields into the shared
 * credentials array, saves them and sets the server host, and only then acts. Register and login
 * send a packet once and raise a flag on the game manager. WAP pay opens a payment page with the
 * user name appended, and pay shows the payment form, which later reads credentials[0] from this
 * same array.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class LoginForm extends Form {
    public MIDlet midlet;
    public TextField userField;
    public TextField passwordField;
    public Command loginCommand;
    public Command registerCommand;
    public Command wapPayCommand;
    public Command payCommand;
    /**
     * Array returned by getLoginData: index 0 is the user name and index 1 the password. The
     * listener overwrites both slots in place, so the array needs at least two elements.
     */
    public String[] credentials;

    public LoginForm(String title, MIDlet midlet) {
        super(title);
        this.midlet = midlet;
        credentials = MainProg.gameManager.getLoginData();
        // Only the user-name slot is checked; when it is set, the password slot is used as it is.
        // Both fields accept at most 10 characters.
        if (credentials[0] != null) {
            userField = new TextField("用户名：（禁用中文）", credentials[0], 10, TextField.ANY);
            passwordField = new TextField("密码：（禁用中文）", credentials[1], 10, TextField.ANY);
        } else {
            userField = new TextField("用户名：（禁用中文）", "", 10, TextField.ANY);
            passwordField = new TextField("密码：（禁用中文）", "", 10, TextField.ANY);
        }
        StringItem hint = new StringItem("", "编辑好上两项再选操作");
        loginCommand = new Command("登陆（先注册）", Command.OK, 1);
        registerCommand = new Command("注册（禁空名）", Command.OK, 1);
        wapPayCommand = new Command("WAP快速支付", Command.OK, 1);
        payCommand = new Command("支付", Command.OK, 1);
        append(userField);
        append(passwordField);
        append(hint);
        addCommand(loginCommand);
        addCommand(registerCommand);
        addCommand(wapPayCommand);
        addCommand(payCommand);
        setCommandListener(new CommandListener() {
            public final void commandAction(Command command, Displayable displayable) {
                // This runs before any command check, so every command, pay included, saves
                // whatever is currently typed.
                credentials[0] = userField.getString();
                credentials[1] = passwordField.getString();
                MainProg.gameManager.saveLoginData(credentials[0], credentials[1]);
                MainProg.gameManager.setServerHost("203.0.113.76:7778");
                if (command == registerCommand) {
                    // Only the first press, while the static counter is 0, sends packet type 1 and
                    // sets registering; later presses only increment the counter.
                    if (GameCanvas.registerPresses == 0) {
                        MainProg.gameManager.sendPacket((short) 1);
                        MainProg.gameManager.registering = true;
                    }
                    GameCanvas.registerPresses++;
                }
                if (command == loginCommand) {
                    // Same pattern as register: packet type 2 is sent and connecting is set only
                    // while loginPresses is still 0.
                    if (GameCanvas.loginPresses == 0) {
                        MainProg.gameManager.sendPacket((short) 2);
                        MainProg.gameManager.connecting = true;
                    }
                    GameCanvas.loginPresses++;
                }
                if (command == wapPayCommand) {
                    try {
                        // platformRequest hands the URL to the device; any exception it throws is
                        // swallowed, and the form stays on screen.
                        LoginForm.this.midlet.platformRequest("http://wap.paygate.example/payment/08A.jsp?cid=10&aid=YOUR_APP_ID&uid=" + credentials[0]);
                    } catch (Exception ignored) {
                    }
                }
                if (command == payCommand) {
                    // Shows the shared payment form; its listener always returns to this login
                    // form.
                    MainProg.display.setCurrent(MainProg.paymentForm);
                }
            }
        });
    }
}
