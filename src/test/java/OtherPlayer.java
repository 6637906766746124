/*
 * Plays a second client against a GameServer over HTTP, so tests can watch one client from another
 * player's side. Every exchange goes through request, which frames one packet, sends it
 * hex-encoded in the Content_Data header of a GET, and splits the reply into Packets that are both
 * returned and appended to received. The constructor must run first: it logs in, reads the session
 * id and then the 5-byte header that send puts before every later packet, and finally clears
 * received. await polls until a packet of a given type shows up and removes it from received.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The second player in a test: a small client of the stand-in game server (stubs/GameServer.java) that speaks the
 * protocol as ServerLink and GameCanvas do (one packet per GET, hex in the Content_Data header, the 5-byte session
 * header first in every world packet, texts as s8 length + chars). The constructor registers, logs in, creates the
 * character and enters the first map; every packet the server sends back is kept in {@link #received}.
 */
public final class OtherPlayer {
    public interface Fields {
        void write(DataOutputStream out) throws IOException;
    }

    /** One server packet: its type and body. */
    public static final class Packet {
        public final int type;
        public final byte[] body;

        Packet(int type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        /**
         * Each call opens a new stream at the body's start, so text and callers can each read from
         * byte 0.
         */
        public DataInputStream in() {
            return new DataInputStream(new ByteArrayInputStream(body));
        }

        /** The text of a 255 line or of 253 pages; empty for other packets. */
        public String text() throws IOException {
            DataInputStream in = in();
            // A 255 line has a length byte, 4 skipped bytes, then that many 2-byte chars; a 253
            // page has only the length byte and the chars. Example: a 255 body of 03, four bytes,
            // then 6 bytes reads 3 chars.
            int n = type == 255 || type == 253 ? in.readUnsignedByte() : 0;
            in.skipBytes(type == 255 ? 4 : 0); // colour and emote
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < n; i++)
                s.append(in.readChar());
            return s.toString();
        }
    }

    public final String name;
    public final List<Packet> received = new ArrayList<>();
    private final String url;
    private final byte[] header = new byte[5];
    /**
     * Each request takes the next number, starting at 1, the login requests included.
     */
    private int sequence = 1;

    /** A new account and character "name" (at most 4 chars) on the first map, at its start. */
    public OtherPlayer(GameServer server, String name) throws IOException {
        this.name = name;
        url = "http://127.0.0.1:" + server.port + "/";
        Fields login = o -> {
            // Pads the name with '\0' to 10 chars, which writeChars writes as 20 bytes; a space
            // inside the name also becomes '\0', and a longer name is written whole.
            o.writeChars(String.format("%-10s", name).replace(' ', '\0'));
            o.writeChars("pw\0\0\0\0\0\0\0\0");
            o.writeByte(1);
            o.writeShort(164);
        };
        request(1, true, login);
        // The login reply is looked up among this exchange's own packets; after a skipped s16, its
        // s32 is the session id used by the next two requests.
        DataInputStream in = take(-1, request(2, true, login)).in();
        in.readShort();
        int session = in.readInt();
        request(16, false, o -> {
            o.writeInt(-1);
            o.writeInt(session);
            o.writeChars(String.format("%-10s", name).replace(' ', '\0'));
        });
        request(-2, false, o -> {
            o.writeByte(0);
            text(o, name);
            text(o, name);
        });
        in = take(-55, request(-55, false, o -> {
            o.writeInt(session);
            o.writeByte(1);
            o.writeByte(0);
            text(o, name);
            text(o, name);
        })).in();
        // Two length-prefixed fields come before the header: the first length is rounded down to
        // even (7 skips 6 bytes), the second counts 2-byte units (3 skips 6 bytes).
        in.skipBytes(in.readByte() / 2 * 2);
        in.skipBytes(in.readByte() * 2);
        in.readFully(header);
        // Re-enters the current map; clearing received afterwards leaves tests only the packets
        // that arrive after setup.
        goToMap(-1);
        received.clear();
    }

    /** Sends a packet that starts with the session header, then the given fields; returns the packets received. */
    public List<Packet> send(int id, Fields fields) throws IOException {
        return request(id, false, o -> {
            o.write(header);
            fields.write(o);
        });
    }

    /** 24: onto a map (-1: back onto the current one), at its start. */
    public List<Packet> goToMap(int map) throws IOException {
        // The map id is cast to one byte, so -1 goes out as 0xFF.
        return send(24, o -> o.write(new byte[] {0, (byte) map, 0, 0}));
    }

    /** 19: the position report after a walk to tile (x, y). */
    public List<Packet> moveTo(int x, int y) throws IOException {
        return send(19, o -> o.write(new byte[] {(byte) x, (byte) y, 1}));
    }

    /** 249-255: a line on a chat channel, "name:text" as the text box sends it. */
    public List<Packet> chat(int channel, String text, int emote) throws IOException {
        return send(channel, o -> {
            text(o, name + ":" + text);
            // Lines on channel 251 carry no emote byte.
            if (channel != 251)
                o.writeByte(emote);
        });
    }

    /** 254: a private message to a player. */
    public List<Packet> tell(String to, String text, int emote) throws IOException {
        return send(254, o -> {
            text(o, name);
            text(o, to);
            text(o, name + ":" + text);
            o.writeByte(emote);
        });
    }

    /** 20 invite, 129 accept, 130 refuse (other: the inviter), 106 inquire, 50 view a stall: about another player. */
    public List<Packet> toPlayer(int id, String other) throws IOException {
        return send(id, o -> {
            text(o, name);
            text(o, other);
        });
    }

    /** 132: leave the team. */
    public List<Packet> leaveTeam() throws IOException {
        return send(132, o -> text(o, name));
    }

    /** Polls (as ServerLink does when idle) until a packet of this type has come, and takes it; null after ms. */
    public Packet await(int type, long ms) throws IOException {
        // This is a do-while, so even with ms 0 there is one check and one poll.
        long end = System.currentTimeMillis() + ms;
        do {
            for (Packet p : received)
                if (p.type == type)
                    return take(type, received);
            // The poll's reply packets also land in received, where the next pass looks for them.
            send(1, o -> { // the idle poll
                o.writeBoolean(true);
                o.writeShort(11);
            });
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Removes and returns the first packet of this type, or null; later duplicates stay in the
     * list.
     */
    private static Packet take(int type, List<Packet> packets) {
        for (Packet p : packets)
            if (p.type == type) {
                packets.remove(p);
                return p;
            }
        return null;
    }

    static void text(DataOutputStream o, String s) throws IOException {
        // The length is one byte, so a string of more than 255 chars wraps; each char then takes 2
        // bytes, e.g. "乙" is 01 followed by two bytes.
        o.writeByte(s.length());
        o.writeChars(s);
    }

    /** One exchange: u8 2, s32 sequence, s16 2 + length, the packet (a 1-byte id for 1 and 2), hex in Content_Data. */
    private List<Packet> request(int id, boolean oneByteId, Fields fields) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream po = new DataOutputStream(p);
        if (oneByteId)
            po.writeByte(id);
        else
            po.writeShort(id);
        fields.write(po);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(r);
        o.writeByte(2);
        o.writeInt(sequence++);
        // The length counts its own 2 bytes plus the packet: an s16 id and 12 bytes of fields give
        // 16.
        o.writeShort(2 + p.size());
        o.write(p.toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte b : r.toByteArray())
            hex.append(String.format("%02X", b));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Content_Data", hex.toString());
        List<Packet> got = new ArrayList<>();
        try (InputStream body = c.getInputStream()) {
            DataInputStream in = new DataInputStream(body);
            // The reply starts with a u16 total; each packet then has a u16 size that counts its
            // own 4 header bytes, an s16 type and the body. Example: a total of 20 with sizes 12
            // and 8 gives bodies of 8 and 4 bytes.
            for (int left = in.readUnsignedShort(); left > 0; ) {
                int size = in.readUnsignedShort(), type = in.readShort();
                // Math.min keeps the last read within the total when a size exceeds what is left.
                byte[] b = new byte[Math.min(size, left) - 4];
                in.readFully(b);
                got.add(new Packet(type, b));
                left -= size;
            }
        }
        // received keeps everything for await, while the return value holds only this exchange's
        // packets.
        received.addAll(got);
        return got;
    }
}
