// Stand-in for the operator's SMS centre behind the phone's sms:// connection (JSR-120), for MicroEmulator.
// MicroEmulator's own sms connection (microemu-jsr-120) opens nothing, so the emulator is started with
// "--impl SmsCentre": MicroEmulator then calls registerImplementation, which registers this class with
// ImplFactory.registerGCF for the scheme "sms". javax.microedition.io.Connector asks ImplFactory for the
// scheme before it falls back to ConnectorImpl, so no class of the jar is replaced or copied.
// Each message sent is kept in SENT (number, port, text), printed to stdout and appended as the line
// "number<TAB>port<TAB>text" to the file named by the system property sms.out (default target/sms-sent.txt).
// Billing is not simulated: a message sent marks no account paid.

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsCentre extends ConnectorAdapter implements ImplementationInitialization {
    /** Every message sent, as {number, port, text}. */
    public static final List<String[]> SENT = new ArrayList<String[]>();

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Link(name);
    }

    static synchronized void deliver(String address, String text) throws IOException {
        if (address == null || !address.startsWith("sms://")) {
            throw new IllegalArgumentException("no sms:// address: " + address);
        }
        String target = address.substring("sms://".length());
        int colon = target.indexOf(':');
        String number = colon < 0 ? target : target.substring(0, colon);
        String port = colon < 0 ? "" : target.substring(colon + 1);
        if (number.length() == 0) {
            throw new IOException("no recipient number: " + address);
        }
        SENT.add(new String[] {number, port, text});
        System.out.println("[SMS centre stand-in] to " + number + " port " + port + ": " + text);
        File file = new File(System.getProperty("sms.out", "target/sms-sent.txt"));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        try {
            out.write(number + "\t" + port + "\t" + text + "\n");
        } finally {
            out.close();
        }
    }

    /** The client side of an sms:// connection opened by the MIDlet. */
    static class Link implements MessageConnection {
        private final String address;

        Link(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            // This stub accepts only TEXT_MESSAGE and throws IllegalArgumentException for anything
            // else, whereas JSR-120 also creates binary messages for BINARY_MESSAGE and rejects
            // only other types.
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("the stand-in sends text messages only: " + type);
            }
            Text message = new Text();
            message.setAddress(to);
            return message;
        }

        public void send(Message message) throws IOException {
            deliver(message.getAddress(), ((TextMessage) message).getPayloadText());
        }

        /**
         * This stub throws UnsupportedOperationException, unlike JSR-120, where numberOfSegments
         * returns how many SMS segments the message needs, or 0 if it cannot be sent.
         */
        public int numberOfSegments(Message message) {
            throw new UnsupportedOperationException();
        }

        public Message receive() throws IOException {
            throw new IOException("the SMS centre stand-in delivers nothing to the phone");
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("the SMS centre stand-in delivers nothing to the phone");
        }

        public void close() {
        }
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
