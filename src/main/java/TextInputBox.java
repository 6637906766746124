/*
 * Shows a text entry screen over the game canvas and turns confirmed input into game state or
 * outgoing packets. Commands are ignored while inputMode is negative, so a caller must set a mode
 * first. Back returns to the canvas. Confirm with mode 1 fills a free slot in textTables[0]; any
 * other mode prefixes the sender name and sends the text. Both paths reset the length limit to 20.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextInputBox extends TextBox {

    /**
     * Mode 1 fills a slot, 2 and 3 send code 254, and any other non-negative value is itself the
     * packet code.
     */
    public short inputMode;
    public GameCanvas gameCanvas;
    /**
     * Set to sender:text just before each send outside mode 1.
     */
    public char[] pendingText;
    public Command confirmCommand;

    public Command backCommand;

    public TextInputBox(String title, String initialText, int maxLength, int constraints) {
        super(title, initialText, maxLength, constraints);
        this.gameCanvas = MainProg.gameManager;
        this.inputMode = -1;
        this.confirmCommand = new Command("确定", Command.OK, 1);
        this.backCommand = new Command("返回游戏", Command.OK, 1);
        this.addCommand(this.confirmCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(new CommandListener() {
            @Override
            public final void commandAction(Command cmd, Displayable disp) {
                if (inputMode < 0) {
                    return;
                }
                if (cmd == backCommand) {
                    MainProg.gameManager.textInputRequested = false;
                    MainProg.display.setCurrent(MainProg.gameManager);
                    // Back keeps inputMode and the typed text.
                    setMaxSize(20);
                    MainProg.gameManager.cursorIndex = 0;
                }
                if (cmd == confirmCommand) {
                    // Empty input leaves the box open and sends nothing.
                    if (getString() == null || getString().equals("")) {
                        return;
                    }
                    if (inputMode == 1) { // store the entered text in the first free slot
                        // With all three slots full nothing is stored, yet the packet still goes
                        // out.
                        for (byte i = 0; i < 3; ++i) {
                            if (gameCanvas.textTables[0][i] == null) {
                                gameCanvas.textTables[0][i] = getString().toCharArray();
                                gameCanvas.bonus = i;
                                // cursorIndex 0 gives 0 and 1 gives -32768; other values leave the
                                // entry as it was.
                                if (gameCanvas.cursorIndex == 0) {
                                    gameCanvas.dropQueue[i] = 0;
                                }
                                if (gameCanvas.cursorIndex == 1) {
                                    gameCanvas.dropQueue[i] = -32768;
                                }
                                break;
                            }
                        }
                        setMaxSize(20);
                        gameCanvas.sendPacket((short) -2);
                        MainProg.gameManager.setMode(-1);
                        MainProg.display.setCurrent(MainProg.gameManager);
                        MainProg.gameManager.textInputRequested = false;
                        inputMode = -1;
                        return;
                    }

                    // textTables[4][0] must be non-null, since new String of a null array throws.
                    String senderName = new String(MainProg.gameManager.textTables[4][0]);
                    // For example, mode 5 sends packet 5 while mode 3 sends 254.
                    if (inputMode != 2 && inputMode != 3) {
                        String message = senderName + ":" + getString();
                        pendingText = message.toCharArray();
                        MainProg.gameManager.sendPacket(inputMode);
                    } else {
                        String message = senderName + ":" + getString();
                        pendingText = message.toCharArray();
                        MainProg.gameManager.sendPacket((short) 254);
                    }
                    // Cleared before the canvas shows, or a paint in between shows the box again.
                    MainProg.gameManager.textInputRequested = false;
                    MainProg.display.setCurrent(MainProg.gameManager);
                    // Cleared so the next request starts empty; inputMode -1 then disables the
                    // commands again.
                    setString("");
                    setMaxSize(20);
                    inputMode = -1;
                }
            }
        });
    }
}
