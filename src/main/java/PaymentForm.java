/*
 * Shows the payment instructions with Pay and Back commands. Pay sends a text message made of "1 "
 * followed by the user name, but only when the login form holds a non-empty name. Every failure
 * during sending is swallowed. After either command the display returns to the login form, so
 * MainProg.loginForm must already exist when a command fires.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PaymentForm extends Form {
    public StringItem infoItem;
    public Command payCommand;
    public Command backCommand;
    public MessageConnection connection = null;
    /**
     * Text of the most recent message built for sending.
     */
    public String smsText = null;
    public String port = "5000";
    /**
     * Built once from port during field initialisation, so changing port later does not change the
     * address.
     */
    public String smsAddress = "sms://100000000001:" + port;

    public PaymentForm(String title) {
        super(title);
        infoItem = new StringItem("",
                "1)本游戏收费标准为8元30天。 " +
                        "2)有三种方式可以购买本游戏，一是在登陆时选择“支付”按钮；二是直接发短信“1 帐号”到100000000001；三是手机登陆<http://wap.paygate.example>，到本游戏的支付系统里利用手机钱包购买。 " +
                        "3)游戏支付是通过发送短信购买的，如果手机提示您发送短信，请确定。购买游戏首先会自动定制明远提供的信息发布业务，这个定购是免费的。所以您可能会收到来自1862的短信提示成功订制由明远提供的信息发布业务，1元/条。 " +
                        "这条短信是免费的。 " +
                        "4)购买游戏同时会开通手机钱包，开通手机钱包是免费的。所以您可能会收到短信告知您的钱包密码。这条短信也是免费的。 " +
                        "5)\t如果您发送短信后没有收到任何短信回复。可能是因为您所属地区的短信服务出现故障，请用手机登陆http://wap.paygate.example，找到本游戏的专区的支付系统里购买。");
        payCommand = new Command("支付", Command.OK, 1);
        backCommand = new Command("返回", Command.OK, 1);
        append(infoItem);
        addCommand(payCommand);
        addCommand(backCommand);
        setCommandListener(new CommandListener() {
            public final void commandAction(Command command, Displayable displayable) {
                if (command == payCommand) {
                    try {
                        // Reads the credentials array that LoginForm filled in when its own
                        // commands ran. An empty or unset name sends nothing.
                        if (MainProg.loginForm.credentials[0] != null && MainProg.loginForm.credentials[0].length() > 0) {
                            // Example: a user name of abc gives the text "1 abc".
                            smsText = "1 " + MainProg.loginForm.credentials[0];
                            sendSms(connection, smsText);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Runs for both commands, and also after a failed send.
                MainProg.display.setCurrent(MainProg.loginForm);
            }
        });
    }

    private void sendSms(MessageConnection connection, String text) throws IOException, InterruptedIOException {
        MessageConnection conn = (MessageConnection) Connector.open(smsAddress);
        TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText(text);
        conn.send(message);
    }
}
