// Stand-in for the game's server, for running and testing the client on this machine (loopback only).
// The client's ServerLink sends each packet as an HTTP GET to the gateway (the client's system property
// "gateway", host:port) with the request hex-encoded in the header Content_Data; any path or query is
// accepted and the X-Online-Host header is ignored. The reply body is a 2-byte length followed by the
// server's packets, each exactly as GameCanvas.handleResponse reads it.
// Start: java stubs/GameServer.java [port]   (default 8080), then run the client with
// -Dgateway=127.0.0.1:PORT. The port must be at most 32767: the server list carries it as a signed short.
// -Dgameserver.level=N (before stubs/) makes new characters begin at level N (default 1).
// All state (accounts, characters, sessions, positions) lives in memory and comes from what clients send.
// Telling clients apart: there is no cookie and X-Online-Host is the same for everyone, so
//  - login and register (1, 2) carry the account name and password; a login opens a Session whose s32 id
//    goes back in -1 and which the client echoes as userId in 16 and -55;
//  - create and delete (-2, -4) carry only the account name, which picks the account;
//  - -55 hands the client a 5-byte session header (s32 session id + character slot), which it echoes at
//    the start of every later packet (19, 24, 25, the poll, chat, saves ...), so those find their Session.
// Each Session has an outbox: packets queued with send() for that client go out with its next reply
// (every poll, about 5 s apart), before the reply itself; 25 goes alone and keeps the outbox.
// Between players: each reply tells the client of the others on its map (17 arrive/leave, 18 move, from their
// position reports 19); chat, private messages, invites and team moves go to the other side's outbox.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler {
    static final boolean LOG = Boolean.getBoolean("gameserver.log");
    static final byte[] LOOPBACK = {127, 0, 0, 1};
    static final byte[] NAME_RGB = {(byte) 255, (byte) 255, 0};
    static final int NOTICE = 0x80C0FF; // the stand-in's own lines in the ticker
    /** stats[4] per class, as the client's updateStats sets it. */
    static final byte[] CLASS_STAT = {5, 6, 5, 5, 5, 7, 7, 7, 5, 5, 5, 5, 6, 6, 6};

    /** The world: {name, tile set, start x, start y}, blocks {x, y, w, h, tile}, exits {target, x, y, arrival x, y}. */
    static final MapDef[] MAPS = {
        new MapDef("新手村", 0, 5, 5,
            new int[][] {{8, 6, 6, 4, 2}, {20, 6, 6, 4, 2}, {8, 20, 10, 5, 2}, {30, 14, 4, 12, 2}, {12, 34, 30, 1, 1},
                {44, 40, 8, 8, 2}},
            new int[][] {{1, 62, 32, 4, 32}}),
        new MapDef("城外", 0, 6, 32,
            new int[][] {{20, 20, 8, 8, 2}, {40, 10, 3, 30, 2}, {10, 45, 30, 2, 1}},
            new int[][] {{0, 1, 32, 58, 32}, {2, 62, 50, 4, 50}}),
        new MapDef("野外", 0, 4, 50, // where the monsters are (MONSTERS)
            new int[][] {{16, 12, 6, 6, 2}, {36, 30, 8, 4, 2}, {24, 56, 20, 1, 1}},
            new int[][] {{1, 1, 50, 61, 50}}),
    };

    final HttpServer http;
    final int port;
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<String, Player> players = new HashMap<String, Player>();
    final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    final java.util.Set<String> recommended = new java.util.HashSet<String>(); // phone numbers (217)
    int nextSession = 1 + new Random().nextInt(1 << 20);

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("GameServer listening on 127.0.0.1:" + server.port
                + "  (client: -Dgateway=127.0.0.1:" + server.port + ")");
        if (server.port > 32767) {
            System.out.println("warning: the server list carries the port as a signed short");
        }
    }

    public GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(LOOPBACK), port), 0);
        http.createContext("/", this);
        http.start();
        this.port = http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- state ----

    static final class Account {
        final String name, password;
        final int id;
        final List<Player> players = new ArrayList<Player>(); // the character slots, at most 3

        Account(String name, String password, int id) {
            this.name = name;
            this.password = password;
            this.id = id;
        }
    }

    /** A character, with everything -55 sends (loadCharacter's layout). */
    static final class Player {
        final Account account;
        final String name;
        final int figure;
        int cls, level, map, x, y, exp, money = 500, skillPoints = 3;
        final short[] stats = new short[10];
        final byte[] flags = new byte[256];
        final List<Row> equipment = new ArrayList<Row>(), inventory = new ArrayList<Row>(), skills = new ArrayList<Row>();
        final List<String> friends = new ArrayList<String>();
        final List<Row> notes = new ArrayList<Row>();
        final long born = System.currentTimeMillis(); // its age (-11) counts a day per minute from here

        Player(Account account, String name, int figure) {
            this.account = account;
            this.name = name;
            this.figure = figure;
            level = Integer.getInteger("gameserver.level", 1); // the operator's start setting (README), with its experience
            exp = threshold(level);
            x = MAPS[0].startX;
            y = MAPS[0].startY;
            stats[0] = stats[1] = stats[2] = stats[3] = 5;
            stats[4] = CLASS_STAT[cls];
            stats[6] = 100; // max HP; stats[8] is HP lost
            stats[7] = 30; // max MP; stats[9] is MP used
            inventory.add(copy(find(ITEMS, 0x2501), 0x80)); // a weapon with an empty socket
            inventory.add(copy(find(ITEMS, 0x4601), 0));
            inventory.add(copy(find(ITEMS, 0x6401), 5)); // a stack of 5 potions
            inventory.add(copy(find(ITEMS, 0xA001), 2));
            for (Row s : SKILLS) {
                if (s.w[1] <= 5 || s.w[1] == 0x10C) { // the 5 plain attacks, then one skill at level 1
                    skills.add(copy(s, 1));
                }
            }
        }

        /** Experience at which level l starts. */
        static int threshold(int l) {
            return 50 * l * (l - 1);
        }
    }

    /** A list entry: its words and its name (or a note: its id in w[0] and its text). */
    static final class Row {
        final short[] w;
        final String name;

        Row(short[] w, String name) {
            this.w = w;
            this.name = name;
        }
    }

    /** Items: w0 kind (bits 13-15), subtype (10-12), equipment slot (7-9); w1-w5 bonuses (stat << 13 | amount);
     * w6 the classes that use it, w7 level, w8 w9 price, w10 count or socket. All of them go in record "shop" (25),
     * from which a shop NPC of type t sells kind t + 1; a save names items by w0 and w10 alone. */
    static final Row[] ITEMS = {
        row("木剑", 0x2501, 8, 0, 0, 0, 0, 0x7FFF, 1, 0, 10, 0),
        row("铜剑", 0x2502, 15, 0, 0, 0, 0, 0x7FFF, 1, 0, 80, 0),
        row("铁剑", 0x2503, 30, 0, 0, 0, 0, 0x7FFF, 5, 0, 2000, 0),
        row("钢刀", 0x2902, 25, 0, 0, 0, 0, 0x7FFF, 5, 0, 300, 0),
        row("布衣", 0x4601, 1 << 13 | 6, 0, 0, 0, 0, 0x7FFF, 1, 0, 30, 0),
        row("红药", 0x6401, 0, 50, 0, 0, 0, 0x7FFF, 1, 0, 10, 0),
        row("红宝石", 0xA001, 0, 0, 0, 0, 0, 0x7FFF, 1, 0, 100, 0),
    };
    /** Skills: w0 kind and target, w1 id (high byte: level needed), w3 cost in skill points, w5 MP and hit %,
     * w6 power, w7 effect, w8 cost factor and MP per level; here w9 holds the classes a trainer teaches it to
     * (a character's w9 is its level). The first 5, the plain attack of each weapon type, are taught to nobody. */
    static final Row[] SKILLS = {
        row("攻击", 2048 | 1, 1, 0, 0, 0, 90, 10 << 5, 6, 0, 0), row("攻击", 1 << 13 | 2048 | 1, 2, 0, 0, 0, 90, 10 << 5, 6, 0, 0),
        row("攻击", 2 << 13 | 2048 | 1, 3, 0, 0, 0, 90, 10 << 5, 6, 0, 0), row("攻击", 3 << 13 | 2048 | 1, 4, 0, 0, 0, 90, 10 << 5, 6, 0, 0),
        row("攻击", 4 << 13 | 2048 | 1, 5, 0, 0, 0, 90, 10 << 5, 6, 0, 0),
        row("治疗术", 5 << 13 | 2 << 6 | 3, 0x10C, 0, 3, 0, 4 << 7 | 100, 30 << 5 | 10, 8, 15 << 8 | 2, 0x7FFF),
        row("火球术", 5 << 13 | 2048 | 1 << 6 | 1, 0x10B, 0, 2, 0, 5 << 7 | 95, 150 << 5 | 10, 7, 15 << 8 | 2, 0x7FFF),
        row("冰箭术", 5 << 13 | 2048 | 1 << 6 | 1, 0x10E, 0, 2, 0, 5 << 7 | 95, 130 << 5 | 10, 9, 15 << 8 | 2, 0x7FFF),
    };
    /** NPCs: {map, name, type (low bits: below 3 a shop, 6 a trainer, 3 neither), tile x, tile y[, script]}. */
    static final Object[][] NPCS = {{0, "武器商", 0, 6, 5}, {0, "武师", 6, 5, 8}, {0, "村长", 3, 10, 14, elderScript()}};

    static Row row(String name, int... w) {
        short[] s = new short[w.length];
        for (int i = 0; i < w.length; i++) {
            s[i] = (short) w[i];
        }
        return new Row(s, name);
    }

    /** The catalogue entry whose key word (w0 of an item, w1 of a skill) is key, or null. */
    static Row find(Row[] catalogue, int key) {
        for (Row r : catalogue) {
            if (r.w[catalogue == SKILLS ? 1 : 0] == (short) key) {
                return r;
            }
        }
        return null;
    }

    /** A copy with the last word (count, socket or level) set. */
    static Row copy(Row r, int last) {
        short[] w = r.w.clone();
        w[w.length - 1] = (short) last;
        return new Row(w, r.name);
    }

    /** One logged-in client. */
    static final class Session {
        final int id;
        final Account account;
        Player player;
        int slot;
        boolean chatFlag = true, entered; // entered: on a map (sent 24)
        final byte tag; // the id other clients know this character by (17, 18, s8)
        long lastSeen;
        final Map<Session, int[]> known = new HashMap<Session, int[]>(); // others it was told of, at {x, y}
        Session invitedBy, leader; // leader: the team's leader (itself when leading), or null
        int role; // in the team: 0 leader, 1.. followers
        final List<byte[]> outbox = new ArrayList<byte[]>();
        Battle battle; // the team battle this client fights in, or null

        Session(int id, Account account) {
            this.id = id;
            this.account = account;
            tag = (byte) (1 + id % 127);
        }
    }

    /** Queues a whole server packet for a client's next reply. */
    void send(Session to, byte[] packet) {
        to.outbox.add(packet);
    }

    // ---- HTTP ----

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = null;
        try {
            String hex = exchange.getRequestHeaders().getFirst("Content_Data");
            if (hex != null) {
                byte[] payload;
                try {
                    payload = respond(unhex(hex.trim()));
                } catch (IOException e) { // a packet shorter than its fields: answer nothing, or it is resent forever
                    payload = new byte[0];
                    if (LOG) {
                        e.printStackTrace();
                    }
                }
                body = new byte[2 + payload.length];
                body[0] = (byte) (payload.length >> 8);
                body[1] = (byte) payload.length;
                System.arraycopy(payload, 0, body, 2, payload.length);
            }
        } catch (RuntimeException e) { // no request in the header: 400
            if (LOG) {
                e.printStackTrace();
            }
        }
        exchange.sendResponseHeaders(body == null ? 400 : 200, body == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        }
        out.close();
    }

    static byte[] unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Decoded request: u8 2, s32 sequence, s16 2 + length, packet. Returns the reply payload. */
    synchronized byte[] respond(byte[] request) throws IOException {
        int length = ((request[5] & 0xFF) << 8 | request[6] & 0xFF) - 2;
        byte first = request[7];
        boolean oneByteId = first == 1 || first == 2 || first == 101;
        int id = oneByteId ? first : (short) (first << 8 | request[8] & 0xFF);
        int skip = oneByteId ? 8 : 9;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request, skip, length - (skip - 7)));
        if (LOG) {
            System.out.println("packet " + id + (oneByteId ? " (login)" : "") + ", " + length + " bytes");
        }
        Out reply = new Out();
        Session session = null;
        if (oneByteId) {
            account(id, in, reply);
        } else if (id == 16) {
            chooseServer(in, reply);
        } else if (id == -2) {
            create(in, reply);
        } else if (id == -4) {
            delete(in, reply);
        } else if (id == -55) {
            session = select(in, reply);
        } else {
            session = sessions.get(in.readInt()); // the 5-byte header: session id, slot
            in.readByte();
            if (session != null && session.player != null) {
                if (id == 25) {
                    reply.write(tileSetPacket(MAPS[session.player.map].tileSet));
                    return reply.bytes(); // alone: the client reads 25 only at offset 0
                }
                world(session, id, in, reply);
            }
        }
        if (session == null) {
            return reply.bytes();
        }
        Out all = new Out();
        for (byte[] packet : session.outbox) {
            all.write(packet);
        }
        session.outbox.clear();
        all.write(reply.bytes()); // the reply last, since 24 must end the payload
        return all.bytes();
    }

    // ---- account, server, characters ----

    /** 1 register, 2 login: name20 user, name20 password, u8 1, s16 164. Reply -1. */
    void account(int id, DataInputStream in, Out reply) throws IOException {
        String name = chars(in, 10), password = chars(in, 10);
        Account account = accounts.get(name);
        String refusal = null;
        if (id != 1 && id != 2) {
            return;
        } else if (name.length() == 0) {
            refusal = "用户名不能为空";
        } else if (id == 1 && account != null && !account.password.equals(password)) {
            refusal = "该用户名已被注册";
        } else if (id == 2 && (account == null || !account.password.equals(password))) {
            refusal = "用户名或密码错误";
        }
        Out b = new Out();
        b.writeByte(2);
        b.writeByte(refusal == null ? 0 : 1);
        if (refusal != null) {
            b.writeInt(0);
            b.writeByte(0);
            b.pages(refusal);
        } else if (id == 1) {
            if (account == null) {
                account = new Account(name, password, accounts.size() + 1);
                accounts.put(name, account);
            }
            b.writeInt(account.id);
            b.writeByte(0); // no server list: the login form stays for 登陆
        } else {
            Session session = new Session(nextSession++, account);
            sessions.put(session.id, session);
            b.writeInt(session.id);
            b.writeByte(1);
            serverList(b);
        }
        reply.packet(-1, b);
    }

    /** One region with one server: this stand-in. Every region takes 8 + 1 + 10 x 19 bytes. */
    void serverList(Out b) throws IOException {
        b.writeByte(1);
        b.fixed("本机", 4);
        b.writeByte(1);
        b.fixed("本机服务器", 6);
        b.write(LOOPBACK);
        b.writeShort(port);
        b.writeByte(0);
        b.write(new byte[9 * 19]);
    }

    /** 16: s32 -1, s32 session id, name20 user. Reply -3, the character slots. */
    void chooseServer(DataInputStream in, Out reply) throws IOException {
        in.readInt();
        Session session = sessions.get(in.readInt());
        String user = chars(in, 10);
        Out b = new Out();
        if (session == null || !session.account.name.equals(user)) {
            b.writeByte(1); // not 0: the client reads no list
        } else {
            b.writeByte(0);
            b.writeByte(session.account.players.size());
            for (Player p : session.account.players) {
                b.fixed(p.name, 4, '\0');
                b.writeByte(p.level);
                b.writeShort(p.figure != 0 ? 0x8000 : 0);
            }
        }
        reply.packet(-3, b);
    }

    /** -2: u8 figure, text user, text name. Reply -2: u8 ok, message. */
    void create(DataInputStream in, Out reply) throws IOException {
        int figure = in.readByte();
        Account account = accounts.get(text(in));
        String name = text(in);
        String message = null;
        if (account == null) {
            message = "帐号不存在";
        } else if (name.length() == 0 || name.length() > 4 || name.indexOf('\0') >= 0) {
            message = "名字无效";
        } else if (account.players.size() >= 3) {
            message = "角色已满";
        } else if (players.containsKey(name)) {
            message = "该名字已被使用";
        } else {
            Player p = new Player(account, name, figure != 0 ? 1 : 0);
            account.players.add(p);
            players.put(name, p);
        }
        reply.message(-2, message == null, message == null ? "角色创建成功" : message);
    }

    /** -4: text user, text name. Reply -4: u8 ok (the client then shifts later slots down), message. */
    void delete(DataInputStream in, Out reply) throws IOException {
        Account account = accounts.get(text(in));
        Player p = players.get(text(in));
        boolean ok = p != null && p.account == account;
        if (ok) {
            account.players.remove(p);
            players.remove(p.name);
        }
        reply.message(-4, ok, ok ? "角色已删除" : "没有这个角色");
    }

    /** -55: s32 session id, u8 1, u8 slot, text user, text name. Reply -55 with the character data. */
    Session select(DataInputStream in, Out reply) throws IOException {
        Session session = sessions.get(in.readInt());
        in.readByte();
        int slot = in.readByte();
        String user = text(in);
        Player p = players.get(text(in));
        if (session == null || !session.account.name.equals(user) || p == null || p.account != session.account) {
            Out b = new Out();
            b.pages("没有这个角色"); // -8: message, then the client exits
            reply.packet(-8, b);
            return null;
        }
        session.player = p;
        session.slot = slot;
        Out b = new Out();
        String welcome = p.name + "，欢迎来到" + MAPS[p.map].name + "！";
        b.writeByte(2 * welcome.length()); // a byte count: the client halves it
        b.writeChars(welcome);
        String label = p.level + "级";
        b.writeByte(label.length());
        b.writeChars(label);
        b.writeInt(session.id); // the session header the client echoes from now on
        b.writeByte(slot);
        b.write(NAME_RGB);
        characterData(p, b);
        reply.packet(-55, b);
        Out profile = new Out(); // -11: s32 age in days, u8 side (1 east, 2 west), then u8 rank, s32 honour, wins,
        profile.writeInt((int) ((System.currentTimeMillis() - p.born) / 60000)); // losses and s16 crime, of which
        profile.writeByte(1 + p.figure); // the stand-in keeps no record: 0
        profile.write(new byte[15]);
        reply.packet(-11, profile);
        return session;
    }

    /** loadCharacter's layout. */
    static void characterData(Player p, Out b) throws IOException {
        b.write(new byte[] {0, (byte) p.cls, (byte) p.level, (byte) p.x, (byte) p.y, (byte) (p.figure << 7), 0});
        b.writeInt(p.exp);
        b.writeInt(p.money);
        b.writeInt(p.skillPoints);
        for (int i = 0; i < 10; i++) {
            b.writeShort(p.stats[i]);
        }
        b.write(p.flags);
        b.rows(p.equipment, 5);
        b.rows(p.inventory, 5);
        b.rows(p.skills, 10);
        b.writeByte(p.friends.size());
        for (String f : p.friends) {
            b.fixed(f, 4, '\0');
        }
        b.writeByte(p.notes.size());
        for (Row note : p.notes) {
            b.writeShort(note.w[0]);
            b.writeByte(note.name.length());
            b.writeChars(note.name);
        }
        b.writeInt(Player.threshold(p.level));
        b.writeInt(Player.threshold(p.level + 1));
        b.writeByte(MAPS[p.map].tileSet);
    }

    // ---- in the world: every packet starts with the session header ----

    void world(Session session, int id, DataInputStream in, Out reply) throws IOException {
        Player p = session.player;
        session.lastSeen = System.currentTimeMillis();
        if (id == 24) { // s8 A, s8 B (target map, -1 = enter the world), u8 arrival x, y
            in.readByte();
            int target = in.readByte();
            int x = in.readUnsignedByte(), y = in.readUnsignedByte();
            if (target >= 0 && target < MAPS.length) {
                MapDef map = MAPS[target];
                boolean free = x < 64 && y < 64 && !map.blocked(x, y);
                leave(session); // a team stays on one map
                p.map = target;
                p.x = free ? x : map.startX;
                p.y = free ? y : map.startY;
            }
            session.entered = true;
            session.known.clear(); // the client rebuilds its actors with the map
            reply.write(mapPacket(MAPS[p.map], p.x, p.y));
            return;
        } else if (id == 19) { // u8 x, u8 y, bool flag
            int x = in.readUnsignedByte(), y = in.readUnsignedByte();
            if (x < 64 && y < 64) {
                p.x = x;
                p.y = y;
                for (Session f : sessions.values()) { // followers move with their leader (131)
                    if (f.leader == session && f != session) {
                        follow(f, p);
                    }
                }
            }
            session.chatFlag = in.readBoolean();
        } else if (id == 80 || id >= 196 && id <= 199) {
            battle(session, id, in, reply);
        } else if (id == 1) { // the poll: bool flag, s16 11
            session.chatFlag = in.readBoolean();
        } else if (id == 81) { // me, u8 n, n x (s16 id, text): the quest notes, after a script filed or dropped one
            text(in);
            p.notes.clear();
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                p.notes.add(new Row(new short[] {in.readShort()}, text(in)));
            }
        } else if (id == 214) { // me: logging out; -8 says goodbye, and the client exits after its last page
            leave(session);
            sessions.remove(session.id);
            Out b = new Out();
            b.pages(p.name + "已在" + MAPS[p.map].name + "(" + p.x + "," + p.y + ")下线，欢迎再来！");
            reply.packet(-8, b);
        } else if (id == 210) { // me, u8 class: the skills a trainer teaches that class
            text(in);
            int cls = in.readByte();
            Out b = new Out();
            List<Row> taught = new ArrayList<Row>();
            for (Row s : SKILLS) {
                if ((s.w[9] >> cls & 1) != 0) {
                    taught.add(s);
                }
            }
            b.writeByte(taught.size());
            for (Row s : taught) {
                for (int i = 0; i < 9; i++) {
                    b.writeShort(s.w[i]);
                }
                b.writeByte(s.name.length());
                b.writeChars(s.name);
            }
            reply.packet(210, b);
        } else if (id == -6 || id == 218) { // me, [218: u8 result], the save
            text(in);
            if (id == 218) {
                in.readByte();
            }
            save(p, in);
        } else if (id == -10) { // text me, u8 n, n x text: the whole friends list
            text(in);
            p.friends.clear();
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                p.friends.add(text(in));
            }
        } else if (id >= 249 && id <= 255 || id == 217) {
            chat(session, id, in);
        } else if (id == 20 || id == 106 || id == 129 || id == 130) { // text me, text the other player
            text(in);
            toPlayer(session, id, text(in));
        } else if (id == 132) { // text me
            if (session.leader == null) {
                send(session, new byte[] {0, 4, 0, (byte) 132});
            }
            leave(session);
        } else if (id >= 50 && id <= 56) { // text me, then the stall or hunt
            text(in);
            trade(session, id, in, reply);
        }
        if (session.entered) {
            others(session, reply);
        }
    }

    /** The session of a character on a map now (the latest, if it logged in twice), or null. */
    Session online(String name) {
        Session found = null;
        for (Session s : sessions.values()) {
            if (s.entered && s.player.name.equals(name) && System.currentTimeMillis() - s.lastSeen < 20000
                    && (found == null || s.lastSeen > found.lastSeen)) {
                found = s;
            }
        }
        return found;
    }

    /** 17 for the others that came onto or left this client's map, 18 for those that moved, since it was last told. */
    void others(Session s, Out reply) throws IOException {
        Out add = new Out(), del = new Out(), move = new Out();
        int adds = 0, dels = 0, moves = 0;
        for (Session o : new ArrayList<Session>(s.known.keySet())) {
            if (online(o.player.name) != o || o.player.map != s.player.map) {
                s.known.remove(o);
                del.writeByte(o.tag);
                dels++;
            }
        }
        for (Session o : sessions.values()) {
            Player q = o.player;
            int[] seen = s.known.get(o);
            if (o == s || q == null || online(q.name) != o || q.map != s.player.map
                    || seen != null && seen[0] == q.x && seen[1] == q.y) {
                continue;
            }
            String label = q.level + "级";
            Out b = seen == null ? add : move;
            b.writeByte(o.tag);
            if (seen == null) {
                b.fixed(q.name, 4, '\0');
                b.writeByte(label.length());
                b.writeChars(label);
                b.writeShort(q.figure << 15);
                b.writeByte(q.x);
                b.writeByte(q.y);
                b.write(NAME_RGB);
                adds++;
            } else {
                b.writeByte(q.x);
                b.writeByte(q.y);
                b.writeShort(q.figure << 15);
                b.writeByte(0); // the name stays
                moves++;
            }
            s.known.put(o, new int[] {q.x, q.y});
        }
        if (adds + dels > 0) {
            Out b = new Out();
            b.writeByte(adds);
            b.writeByte(dels);
            b.write(add.bytes());
            b.write(del.bytes());
            reply.packet(17, b);
        }
        if (moves > 0) {
            Out b = new Out();
            b.writeByte(moves);
            b.write(move.bytes());
            reply.packet(18, b);
        }
    }

    /** 20 invite, 129 accept and 130 refuse an invite (name: the inviter), 106 inquire about a player. */
    void toPlayer(Session s, int id, String name) throws IOException {
        Session o = online(name);
        if (id == 106) {
            Player q = o != null ? o.player : players.get(name);
            say(s, q == null ? "没有" + name + "这个角色" : q.name + "，" + q.level + "级，" + (o == null ? "不在线"
                    : "在" + MAPS[q.map].name + "（" + q.x + "，" + q.y + "）" + (o.leader != null ? "，队伍中" : "")));
        } else if (id == 20) {
            String refusal = o == null || o == s || o.player.map != s.player.map ? name + "不在附近"
                    : s.leader != null && s.leader != s ? "只有队长可以邀请" : o.leader != null ? name + "已有队伍"
                    : members(s) >= 5 ? "队伍已满" : null;
            if (refusal != null) {
                line(s, NOTICE, 0, refusal);
                return;
            }
            o.invitedBy = s;
            Out b = new Out(), p = new Out();
            b.writeByte(s.player.name.length());
            b.writeChars(s.player.name);
            p.packet(128, b);
            send(o, p.bytes());
        } else if (o == null || s.invitedBy != o) {
            if (id == 129) { // the client made itself a follower on accepting: undo
                send(s, new byte[] {0, 4, 0, (byte) 132});
            }
        } else if (id == 130) {
            s.invitedBy = null;
            line(o, NOTICE, 0, s.player.name + "拒绝了您的组队邀请");
        } else if (s.leader == null && (o.leader == null || o.leader == o) && members(o) < 5) {
            s.invitedBy = null;
            if (o.leader == null) {
                o.leader = o;
                o.role = 0;
                send(o, new byte[] {0, 5, 0, (byte) 129, 0});
            }
            s.leader = o;
            s.role = members(o) - 1;
            send(s, new byte[] {0, 5, 0, (byte) 129, (byte) s.role});
            follow(s, o.player);
        } else {
            s.invitedBy = null;
            send(s, new byte[] {0, 4, 0, (byte) 132});
        }
    }

    /** How many are in the team that s leads (1 when it leads none). */
    int members(Session s) {
        int n = 0;
        for (Session o : sessions.values()) {
            n += o.leader == s && o != s ? 1 : 0;
        }
        return n + 1;
    }

    /** A follower goes where its leader is (131). */
    void follow(Session f, Player leader) {
        f.player.x = leader.x;
        f.player.y = leader.y;
        send(f, new byte[] {0, 6, 0, (byte) 131, (byte) leader.x, (byte) leader.y});
    }

    /** Leaves the team: a leader breaks it up, and a leader left alone is out of it too (132 to each). */
    void leave(Session s) {
        Session leader = s.leader;
        boolean pair = leader != null && members(leader) <= 2;
        for (Session o : sessions.values()) {
            if (leader != null && o.leader == leader && (o == s || leader == s || o == leader && pair)) {
                o.leader = null;
                send(o, new byte[] {0, 4, 0, (byte) 132});
            }
        }
    }

    /** A line in the client's ticker and chat log (255): colour, emote, text. */
    void line(Session to, int rgb, int emote, String text) throws IOException {
        Out b = new Out(), p = new Out();
        b.writeByte(text.length());
        b.writeByte(rgb >> 16);
        b.writeByte(rgb >> 8);
        b.writeByte(rgb);
        b.writeByte(emote);
        b.writeChars(text);
        p.packet(255, b);
        send(to, p.bytes());
    }

    /** Text pages in a box on the client's map (253). */
    void say(Session to, String text) throws IOException {
        Out b = new Out(), p = new Out();
        b.pages(text);
        p.packet(253, b);
        send(to, p.bytes());
    }

    /**
     * Chat, each line "sender:text" as its text box sends it, to the players its channel reaches: 255 world
     * (white, only to those whose world-messages switch is on), 249 horn and 252 sect (everyone: the stand-in has
     * one sect), 253 this map, 251 the team, 250 "sender:name:text" and 254 (text me, text name first) to that
     * player alone, in yellow so it can be answered from the chat log. 217 recommends the game to a phone number.
     */
    void chat(Session s, int id, DataInputStream in) throws IOException {
        String to = null;
        if (id == 254 || id == 217) {
            text(in);
        }
        if (id == 254) {
            to = text(in);
        }
        String line = text(in);
        int emote = id == 251 ? 0 : in.readUnsignedByte();
        String body = line.substring(line.indexOf(':') + 1);
        if (id == 217) {
            boolean ok = body.matches("1[0-9]{10}") && recommended.add(body);
            say(s, ok ? "已向" + body + "推荐本游戏，谢谢！" : body + (body.matches("1[0-9]{10}") ? "已被推荐过" : "不是手机号码"));
            return;
        }
        if (id == 250) {
            to = body.indexOf(':') > 0 ? body.substring(0, body.indexOf(':')) : "";
        }
        Session target = to == null ? null : online(to);
        if (to != null && target == null) {
            line(s, NOTICE, 0, to.length() == 0 ? "私聊请写 名字:内容" : to + "不在线");
        } else if (target != null) {
            line(target, 0xFFFF00, emote, line);
        }
        for (Session o : to != null ? new ArrayList<Session>() : sessions.values()) {
            if (online(o.player == null ? "" : o.player.name) == o
                    && (id == 255 ? o.chatFlag : id == 253 ? o.player.map == s.player.map
                    : id != 251 || o == s || s.leader != null && o.leader == s.leader)) {
                line(o, id == 255 ? 0xFFFFFF : id == 253 ? 0x00FF00 : id == 251 ? 0x00FFFF : id == 249 ? 0xFF8000 : 0xFF00FF,
                        emote, line);
            }
        }
    }

    /** The blocks of a save that its first byte names (PROTOCOL.md 2.1), then s32 statValue. */
    static void save(Player p, DataInputStream in) throws IOException {
        int dirty = in.readByte();
        if ((dirty & 1) != 0) {
            byte[] a = new byte[7];
            in.readFully(a);
            p.cls = a[1];
            p.level = a[2];
            p.x = a[3];
            p.y = a[4];
            p.exp = in.readInt();
            p.money = in.readInt();
            p.skillPoints = in.readInt();
            for (int i = 0; i < 10; i++) {
                p.stats[i] = in.readShort();
            }
            int cell = in.readShort() - 1; // 1 + the byte of the script flag table a script changed last, or 0
            byte value = in.readByte();
            if (cell >= 0 && cell < p.flags.length) {
                p.flags[cell] = value;
            }
        }
        if ((dirty & 2) != 0) {
            saved(in, p.equipment, ITEMS);
        }
        if ((dirty & 4) != 0) {
            saved(in, p.inventory, ITEMS);
        }
        if ((dirty & 8) != 0) {
            saved(in, p.skills, SKILLS);
        }
        in.readInt();
    }

    /** u8 n, n x (item w0, u8 w10) or (skill id, u8 level, s16 0): the list rebuilt from the catalogue. */
    static void saved(DataInputStream in, List<Row> list, Row[] catalogue) throws IOException {
        list.clear();
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            Row r = find(catalogue, in.readShort());
            int last = in.readUnsignedByte();
            if (catalogue == SKILLS) {
                in.readShort();
            }
            if (r != null) {
                list.add(copy(r, last));
            }
        }
    }

    // ---- stalls and hunting ----

    /** An open stall (51): the goods as the seller listed them (14 words: the bag row, [11] how many are for sale,
     * [12] [13] the price each, high and low half) and their names; serial names this opening in a buyer's 54. */
    static final class Stall {
        final int serial;
        final List<Row> goods = new ArrayList<Row>();

        Stall(int serial) {
            this.serial = serial;
        }
    }

    static final int HUNT_MS = 2000; // a hunt beats one of the map's monsters every 2 s
    final Map<Player, Stall> stalls = new HashMap<Player, Stall>();
    final Map<Player, Long> hunts = new HashMap<Player, Long>(); // when each hunt began
    final Random random = new Random();
    int nextStall = 1;

    /** 50 view a stall (text seller), 51 open one, 53 close it, 54 buy from one; 55 start a hunt, 56 end it. */
    void trade(Session s, int id, DataInputStream in, Out reply) throws IOException {
        Player p = s.player;
        Out b = new Out();
        if (id == 51) { // u8 n, n x (14 words, text name); no reply
            Stall stall = new Stall(nextStall++);
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                short[] w = new short[14];
                for (int i = 0; i < 14; i++) {
                    w[i] = in.readShort();
                }
                stall.goods.add(new Row(w, text(in)));
            }
            stalls.put(p, stall);
        } else if (id == 50) { // 51: u8 0 (no stall), or the seller's name, s32 serial, u8 n, n x (14 words, name)
            Player seller = players.get(text(in));
            Stall stall = seller == null ? null : stalls.get(seller);
            if (stall == null) {
                b.writeByte(0);
            } else {
                b.pages(seller.name);
                b.writeInt(stall.serial);
                b.writeByte(stall.goods.size());
                for (Row r : stall.goods) {
                    for (short w : r.w) {
                        b.writeShort(w);
                    }
                    b.pages(r.name);
                }
            }
            reply.packet(51, b);
        } else if (id == 53) {
            reply.write(sales(p, stalls.remove(p)));
        } else if (id == 54) { // text seller, s32 serial, u8 n, n x (s32 word, s32 count bought) in 51's order, s32 total
            Player seller = players.get(text(in));
            Stall stall = seller == null ? null : stalls.get(seller);
            boolean ok = stall != null && in.readInt() == stall.serial & in.readUnsignedByte() == stall.goods.size();
            int[] counts = new int[ok ? stall.goods.size() : 0];
            long total = 0;
            for (int i = 0; i < counts.length; i++) {
                short[] w = stall.goods.get(i).w;
                ok &= (short) in.readInt() == w[0];
                counts[i] = in.readInt();
                ok &= counts[i] >= 0 && counts[i] <= w[11];
                total += (long) counts[i] * (w[12] << 16 | w[13] & 0xFFFF);
            }
            if (ok && total <= p.money) { // the client's own total (the last s32) is not trusted
                p.money -= total;
                seller.money += total;
                boolean left = false;
                for (int i = 0; i < counts.length; i++) {
                    Row r = stall.goods.get(i);
                    r.w[11] -= counts[i];
                    left |= r.w[11] > 0;
                    take(seller.inventory, r.w[0], counts[i]);
                    add(p.inventory, r.w, r.name, counts[i]);
                }
                Session other = online(seller.name);
                byte[] sold = left ? null : sales(seller, stalls.remove(seller)); // sold out: the stall closes
                if (sold != null && other != null) {
                    send(other, sold);
                }
            } else {
                ok = false;
            }
            b.writeBoolean(ok);
            b.writeInt(p.money);
            reply.packet(52, b);
        } else if (id == 55) { // 216 u8 1 ends it at once where no monster lives
            if (monstersOf(MAPS[p.map]).length == 0) {
                b.writeByte(1);
                reply.packet(216, b);
            } else {
                hunts.put(p, System.currentTimeMillis());
            }
        } else if (id == 56) { // 200: the items found, u8 n, n x (10 words, u8 m, m chars, s16 copies)
            Long since = hunts.remove(p);
            Map<Integer, Integer> found = new java.util.LinkedHashMap<Integer, Integer>();
            Monster[] monsters = monstersOf(MAPS[p.map]);
            for (long t = since == null ? 0 : (System.currentTimeMillis() - since) / HUNT_MS; t > 0 && monsters.length > 0; t--) {
                int roll = random.nextInt(100), m = 0; // a monster by its share of the map's spawns
                for (int sum = monsters[0].w[3] & 0x7F; roll >= sum && m + 1 < monsters.length; ) {
                    sum += monsters[++m].w[3] & 0x7F;
                }
                for (int d = 18; d < 24; d += 2) { // its drop table: item word, chance in 65535ths
                    int word = monsters[m].w[d] & 0xFFFF;
                    if (find(ITEMS, word) != null && random.nextInt(65535) < (monsters[m].w[d + 1] & 0xFFFF)) {
                        found.put(word, found.containsKey(word) ? found.get(word) + 1 : 1);
                    }
                }
            }
            b.writeByte(found.size());
            for (Map.Entry<Integer, Integer> f : found.entrySet()) {
                Row item = find(ITEMS, f.getKey());
                for (int i = 0; i < 10; i++) {
                    b.writeShort(item.w[i]);
                }
                b.pages(item.name);
                b.writeShort(f.getValue());
                add(p.inventory, item.w, item.name, f.getValue());
            }
            reply.packet(200, b);
        }
    }

    /** 53: u8 n, n x (s32 word, s32 how many are left on the stall), s32 the seller's money. */
    static byte[] sales(Player p, Stall stall) throws IOException {
        Out b = new Out(), packet = new Out();
        b.writeByte(stall == null ? 0 : stall.goods.size());
        for (Row r : stall == null ? new ArrayList<Row>() : stall.goods) {
            b.writeInt(r.w[0]);
            b.writeInt(r.w[11]);
        }
        b.writeInt(p.money);
        packet.packet(53, b);
        return packet.bytes();
    }

    /** Puts k of an item in a bag (at most 30 rows of 11 words): kinds 3 and up stack in word 10, the others take a row each. */
    static void add(List<Row> bag, short[] w, String name, int k) {
        boolean stacks = (w[0] >> 13 & 7) >= 3;
        for (Row r : bag) {
            if (stacks && r.w[0] == w[0] && k > 0) {
                r.w[10] = (short) Math.min(100, r.w[10] + k);
                return;
            }
        }
        for (int i = 0; i < (stacks ? 1 : k) && k > 0 && bag.size() < 30; i++) {
            short[] row = java.util.Arrays.copyOf(w, 11);
            row[10] = stacks ? (short) k : w[10];
            bag.add(new Row(row, name));
        }
    }

    /** Takes k of an item out of a bag. */
    static void take(List<Row> bag, short word, int k) {
        boolean stacks = (word >> 13 & 7) >= 3;
        for (int i = 0; i < bag.size() && k > 0; i++) {
            Row r = bag.get(i);
            if (r.w[0] == word) {
                int n = stacks ? Math.min(k, r.w[10]) : 1;
                r.w[10] -= stacks ? n : 0;
                k -= n;
                if (!stacks || r.w[10] <= 0) {
                    bag.remove(i--);
                }
            }
        }
    }

    // ---- maps (packet 24) ----

    static final class MapDef {
        final String name;
        final int tileSet, startX, startY;
        final int[][] exits;
        /** Decompressed layout: width, height, 2 layers of 64 x 64 cells (row y, column x), collision bits. */
        final byte[] cells = new byte[2 + 2 * 4096 + 512];
        final byte[] packed;

        MapDef(String name, int tileSet, int startX, int startY, int[][] blocks, int[][] exits) {
            this.name = name;
            this.tileSet = tileSet;
            this.startX = startX;
            this.startY = startY;
            this.exits = exits;
            cells[0] = 64;
            cells[1] = 64;
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    set(x, y, x == 0 || y == 0 || x == 63 || y == 63 ? 1 : 0);
                    cells[2 + 4096 + y * 64 + x] = -1;
                }
            }
            for (int[] b : blocks) {
                for (int y = b[1]; y < b[1] + b[3]; y++) {
                    for (int x = b[0]; x < b[0] + b[2]; x++) {
                        set(x, y, b[4]);
                    }
                }
            }
            for (int[] e : exits) {
                set(e[1], e[2], 3);
            }
            packed = lzss(cells);
        }

        /** Tiles 1 (wall) and 2 (block) are solid. */
        void set(int x, int y, int tile) {
            cells[2 + y * 64 + x] = (byte) tile;
            int bit = y * 64 + x;
            if (tile == 1 || tile == 2) {
                cells[8194 + bit / 8] |= 0x80 >> bit % 8;
            } else {
                cells[8194 + bit / 8] &= ~(0x80 >> bit % 8);
            }
        }

        boolean blocked(int x, int y) {
            int bit = y * 64 + x;
            return (cells[8194 + bit / 8] & 0x80 >> bit % 8) != 0;
        }
    }

    static byte[] mapPacket(MapDef map, int x, int y) throws IOException {
        Out b = new Out();
        b.writeByte(x); // start tile; the client ignores it on its first map and uses -55's
        b.writeByte(y);
        Monster[] monsters = monstersOf(map);
        monsterData(monsters, b); // the battle scene "ft" and the monsters' sprites
        b.writeByte(map.exits.length);
        for (int[] e : map.exits) {
            for (int i = 0; i < 5; i++) {
                b.writeByte(e[i]);
            }
        }
        monsters(monsters, b);
        List<Object[]> npcs = new ArrayList<Object[]>();
        for (Object[] n : NPCS) {
            if (MAPS[(Integer) n[0]] == map) {
                npcs.add(n);
            }
        }
        b.writeByte(npcs.isEmpty() ? 0 : 1); // NPC images: one figure
        if (!npcs.isEmpty()) {
            byte[] png = npcImage();
            b.writeShort(png.length);
            b.write(png);
        }
        b.writeByte(npcs.size());
        for (Object[] n : npcs) {
            b.writeByte(((String) n[1]).length());
            b.writeChars((String) n[1]);
            byte[] script = n.length > 5 ? (byte[]) n[5] : null; // u8 blocks, then s16 L + the blocks
            b.write(new byte[] {(byte) (int) (Integer) n[2], (byte) (int) (Integer) n[3], (byte) (int) (Integer) n[4],
                script == null ? 0 : script[0]});
            if (script != null) {
                b.writeShort(script.length - 1);
                b.write(script, 1, script.length - 1);
            }
        }
        b.writeByte(map.name.length());
        b.writeChars(map.name);
        b.writeByte(monsters.length > 0 ? SPAWN_RANGE : 0); // monsters come in groups of 1 to SPAWN_RANGE
        b.write(map.packed); // last: the client's decoder runs until it overruns
        Out p = new Out();
        p.packet(24, b);
        return p.bytes();
    }

    /** A 16 x 24 figure, image 0 of the NPCs. */
    static byte[] npcImage() throws IOException {
        BufferedImage img = new BufferedImage(16, 24, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 16; x++) {
                int dx = 2 * x - 15, dy = 2 * y - 9;
                if (y < 9 && dx * dx + dy * dy < 64) {
                    img.setRGB(x, y, 0xFFE0C0A0); // head
                } else if (y >= 9 && y < 19 && x >= 3 && x < 13) {
                    img.setRGB(x, y, 0xFF3060C0); // robe
                } else if (y >= 19 && (x >= 4 && x < 7 || x >= 9 && x < 12)) {
                    img.setRGB(x, y, 0xFF505050); // legs
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** LZSS as the client unpacks it: u16 little-endian length, flag bytes (LSB first, 1 = literal), matches of
     * 3..18 bytes as 12-bit ring position + length, a 4096-byte ring whose writing starts at 4080. */
    static byte[] lzss(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data.length & 0xFF);
        out.write(data.length >> 8 & 0xFF);
        byte[] group = new byte[16];
        int flags = 0, used = 0, items = 0;
        for (int k = 0; k < data.length; ) {
            int best = 0, from = 0;
            for (int j = k - 1; j >= 0 && j > k - 4096 && best < 18; j--) {
                int n = 0;
                while (n < 18 && k + n < data.length && data[j + n] == data[k + n]) {
                    n++;
                }
                if (n > best) {
                    best = n;
                    from = j;
                }
            }
            if (best >= 3) {
                int pos = (4080 + from) & 4095;
                group[used++] = (byte) pos;
                group[used++] = (byte) ((pos >> 4 & 0xF0) | (best - 3));
                k += best;
            } else {
                flags |= 1 << items;
                group[used++] = data[k++];
            }
            if (++items == 8 || k == data.length) {
                out.write(flags);
                out.write(group, 0, used);
                flags = used = items = 0;
            }
        }
        return out.toByteArray();
    }

    // ---- monsters and battles ----

    /** A monster kind: packet 24's 24 words, its name and the five lines shown with its five attacks. */
    static final class Monster {
        final short[] w = new short[24];
        final String name;
        final String[] texts;

        /** w: [0] HP, [1] [2] defences, [3] share of the map's 20 monsters in %, [5..9] attacks, [10..14] their
         * weights in %, [15] experience, [16] money, [17] skill points, [18..23] drops as (item word, chance in 65535ths). */
        Monster(String name, int hp, int defence, int share, int[] attacks, int[] weights, int exp, int money, int skill,
                int[] drops, String[] texts) {
            this.name = name;
            this.texts = texts;
            w[0] = (short) hp;
            w[1] = w[2] = (short) defence;
            w[3] = (short) share;
            for (int i = 0; i < attacks.length; i++) {
                w[5 + i] = (short) attacks[i];
                w[10 + i] = (short) weights[i];
            }
            w[15] = (short) exp;
            w[16] = (short) money;
            w[17] = (short) skill;
            for (int i = 0; i < drops.length; i++) {
                w[18 + i] = (short) drops[i];
            }
        }
    }

    static final int SPAWN_RANGE = 2;
    /** The monsters of each map, by its index in MAPS. */
    static final Monster[][] MONSTERS = {{}, {}, {
        new Monster("野兔", 12, 1, 60, new int[] {7, 9}, new int[] {70, 30}, 60, 15, 2, new int[] {0x6401, 65535, 0xA001, 20000},
            new String[] {"野兔扑了过来", "野兔咬了一口", "野兔在发抖", "野兔在发抖", "野兔在发抖"}),
        new Monster("灰狼", 30, 2, 40, new int[] {10, 14}, new int[] {60, 40}, 90, 30, 3, new int[] {0x6401, 30000, 0xA001, 30000},
            new String[] {"灰狼扑了过来", "灰狼狠狠一咬", "灰狼在嚎叫", "灰狼在嚎叫", "灰狼在嚎叫"})}};

    static Monster[] monstersOf(MapDef map) {
        int i = Arrays.asList(MAPS).indexOf(map);
        return i < MONSTERS.length ? MONSTERS[i] : new Monster[0];
    }

    /** Monster part 100 (24 x 24) and its one-frame sets: the part drawn with its feet at the unit's spot. */
    static final int PART = 100;
    static final byte[] FRAME = {1, 0, 5, 1, (byte) PART, 0, -12, -24};
    static byte[] sprite;

    static synchronized byte[] sprite() throws IOException {
        if (sprite == null) {
            BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x8A6A3A));
            g.fillOval(2, 8, 20, 15);
            g.fillOval(4, 1, 5, 10);
            g.fillOval(15, 1, 5, 10);
            g.setColor(Color.WHITE);
            g.fillOval(6, 11, 5, 5);
            g.fillOval(13, 11, 5, 5);
            g.setColor(Color.BLACK);
            g.fillRect(8, 13, 2, 2);
            g.fillRect(15, 13, 2, 2);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            sprite = png.toByteArray();
        }
        return sprite;
    }

    /** The battle scene "ft" (2 bytes, then 2 layers of 13 rows x 11 columns: grass with a path and two stones) and,
     * when the map has monsters, their image, crop table, frame sets h20-h22 (on the map) and s20 (in battle), attack
     * script a0 (no marks, one event: frame 0, clip 0 on the target's channel) and effect clip cl0 (two red circles). */
    static void monsterData(Monster[] monsters, Out b) throws IOException {
        if (monsters.length == 0) {
            b.writeShort(0);
            b.writeByte(0);
            return;
        }
        byte[] scene = new byte[2 + 2 * 143];
        scene[0] = 11;
        scene[1] = 13;
        for (int i = 0; i < 143; i++) {
            scene[2 + i] = (byte) (i / 11 == 8 ? 3 : i == 25 || i == 118 ? 2 : 0);
            scene[2 + 143 + i] = -1;
        }
        b.writeShort(scene.length);
        b.write(scene);
        b.writeByte(1);
        byte[] png = sprite();
        b.writeShort(png.length);
        b.write(png);
        b.writeShort(6);
        b.write(new byte[] {1, (byte) PART, 0, 0, 24, 24});
        for (int i = 0; i < 4; i++) { // h20, h21, h22, s20
            b.writeShort(FRAME.length);
            b.write(FRAME);
        }
        byte[] script = {0, 1, 0, 0, 1};
        b.writeByte(1);
        b.writeShort(script.length);
        b.write(script);
        byte[] clip = {2, 0, 29, 0, 9, 3, 0, 19, 3,
            -1, -1, 1, (byte) 253, (byte) 0xE0, 0x10, 0, -15, 5, 5,
            -1, -1, 1, (byte) 253, (byte) 0xE0, 0x10, 0, -15, 9, 9};
        b.writeByte(1);
        b.writeShort(clip.length);
        b.write(clip);
    }

    /** nMon x (24 words, name, 5 texts). */
    static void monsters(Monster[] monsters, Out b) throws IOException {
        b.writeByte(monsters.length);
        for (Monster m : monsters) {
            for (short w : m.w) {
                b.writeShort(w);
            }
            b.pages(m.name);
            for (String t : m.texts) {
                b.pages(t);
            }
        }
    }

    /** A team battle the stand-in runs: the team in slots 0-4, the monsters in 5-9. */
    static final class Battle {
        final int id;
        final Monster kind;
        final List<Session> members;
        final int enemies;
        /** Each unit's 12-word row (PROTOCOL.md 3.6) by slot; null = nobody there. */
        final short[][] units = new short[10][];
        final List<Session> moved = new ArrayList<Session>();
        final Random random = new Random();

        Battle(int id, Monster kind, List<Session> members, int enemies) {
            this.id = id;
            this.kind = kind;
            this.members = members;
            this.enemies = enemies;
            for (int k = 0; k < members.size(); k++) {
                short[] s = members.get(k).player.stats;
                units[k] = new short[] {(short) k, -1, 0, s[8], s[6], s[9], s[7], s[1], s[3], -1, 0, 0};
            }
            for (int k = 5; k < 5 + enemies; k++) {
                units[k] = new short[] {(short) k, -1, kind.w[5], 0, kind.w[0], 0, 0, kind.w[1], kind.w[2], -1, 0, 0};
            }
        }

        boolean alive(int slot) {
            return units[slot] != null && units[slot][3] <= units[slot][4];
        }

        int left(int from) {
            int n = 0;
            for (int k = from; k < from + 5; k++) {
                n += alive(k) ? 1 : 0;
            }
            return n;
        }

        /** The monsters choose (a random living member; an attack by its weight, at level 7-14 like the client's own
         * monsters), then every living unit acts in slot order as the client plays it. Returns the rows as they stood
         * before, with this turn's actions. */
        List<short[]> turn() {
            for (int k = 5; k < 10; k++) {
                if (alive(k)) {
                    int target;
                    do {
                        target = random.nextInt(5);
                    } while (!alive(target));
                    int roll = random.nextInt(100), pick = 0;
                    for (int sum = 0, j = 0; j < 5; j++) {
                        sum += kind.w[10 + j];
                        if (roll < sum) {
                            pick = j;
                            break;
                        }
                    }
                    units[k][1] = (short) target;
                    units[k][9] = (short) ((7 + random.nextInt(8)) << 8); // action 0: attack script a0
                    units[k][10] = 2049;
                    units[k][11] = (short) (kind.w[5 + pick] & 0x3fff);
                }
            }
            List<short[]> rows = new ArrayList<short[]>();
            for (int k = 0; k < 10; k++) {
                if (alive(k) && units[k][1] >= 0 && units[k][1] < 10 && !alive(units[k][1]) && units[k][1] / 5 != k / 5) {
                    for (int t = 9 - k / 5 * 5; !alive(units[k][1] = (short) t); t--) { // one who has fallen: the next
                    }
                }
                if (alive(k)) {
                    rows.add(units[k].clone());
                }
            }
            for (short[] r : rows) {
                if (alive(r[0]) && left(0) > 0 && left(5) > 0 && r[9] != -1 && r[1] >= 0) {
                    int kind = (r[10] & 0x7c0) >> 6;
                    for (int t = 0; t < 10 && kind < 2; t++) {
                        if (r[1] == t || r[1] > 9 && t / 5 != r[0] / 5 && alive(t)) {
                            hit(r, units[t], kind);
                        }
                    }
                }
            }
            moved.clear();
            return rows;
        }

        /** The client's applyAttack, without its random spread (which it skips in these battles). */
        static void hit(short[] by, short[] on, int kind) {
            int power = by[11] & 0x7fff, level = by[9] >> 8 & 255, damage;
            if ((by[10] & 2048) != 0) {
                damage = (power - on[7 + kind]) * level / 10;
                damage = by[11] < 0 ? damage / 3 : damage;
                damage = damage < 0 ? 4 : damage;
            } else {
                damage = -power * level / 10;
            }
            on[3] = (short) Math.max(0, on[3] + damage);
        }
    }

    int nextBattle = 1;

    /** The leader's team, the leader first. */
    List<Session> team(Session leader) {
        List<Session> team = new ArrayList<Session>();
        team.add(leader);
        for (Session f : sessions.values()) { // its followers on the same map
            if (f.leader == leader && f != leader && f.player != null && f.player.map == leader.player.map) {
                team.add(f);
            }
        }
        return team;
    }

    /** Packets that start with "me" after the header: 80 level-up, 196/197/199 battle start, turn, end, 198 unit fell. */
    void battle(Session session, int id, DataInputStream in, Out reply) throws IOException {
        Player p = session.player;
        text(in);
        Out b = new Out();
        if (id == 80) { // u8 the new level: reply the experience at which it starts and the next one starts
            p.level = in.readUnsignedByte();
            b.writeInt(Player.threshold(p.level));
            b.writeInt(Player.threshold(p.level + 1));
            reply.packet(80, b);
        } else if (id == 196) { // the team's leader met monsters: u8 n, n x u8 2
            Monster[] monsters = monstersOf(MAPS[p.map]);
            if (monsters.length == 0 || session.battle != null) {
                return;
            }
            List<Session> team = team(session);
            Battle battle = new Battle(nextBattle++, monsters[0], team, Math.max(1, Math.min(5, in.readUnsignedByte())));
            for (Session m : team) {
                m.battle = battle;
                Out s = new Out();
                s.writeInt(battle.id);
                s.writeByte(0);
                s.writeByte(battle.enemies);
                for (int k = 0; k < 10; k++) { // u8 state (0 empty, 1 the receiver, 2 a unit) + s16 look (2: a monster)
                    s.writeByte(k < team.size() && team.get(k) == m ? 1 : battle.units[k] != null ? 2 : 0);
                    s.writeShort(k < team.size() ? team.get(k).player.figure << 15 : battle.units[k] != null ? 2 : 0);
                }
                Out packet = new Out();
                packet.packet(196, s);
                if (m == session) {
                    reply.write(packet.bytes());
                } else {
                    send(m, packet.bytes());
                }
            }
        } else if ((id == 197 || id == 198) && session.battle != null) { // s32 battle, then:
            Battle battle = session.battle;
            int slot = battle.members.indexOf(session);
            in.readInt();
            if (id == 198) { // its unit fell: out of the turns, and lost (199); the others' moves may have waited for it
                battle.units[slot][3] = (short) Math.max(battle.units[slot][3], battle.units[slot][4] + 1);
                session.battle = null;
                Out end = new Out();
                end.writeByte(1);
                end.writeByte(1);
                reply.packet(199, end);
            } else { // 197: s16 turn, u8 0, the member's row with its move
                in.readShort();
                in.readByte();
                short[] row = new short[12];
                for (int i = 0; i < 12; i++) {
                    row[i] = in.readShort();
                }
                row[0] = (short) slot;
                battle.units[slot] = row;
                if (!battle.moved.contains(session)) {
                    battle.moved.add(session);
                }
            }
            for (Session m : battle.members) { // the turn waits for the move of each member still in the battle, and
                // for the 198 of one whose unit fell; a battle fought out has no more turns
                if (m.battle == battle && !battle.moved.contains(m) || battle.left(0) * battle.left(5) == 0) {
                    return;
                }
            }
            List<short[]> rows = battle.turn();
            b.writeByte(rows.size());
            for (short[] r : rows) {
                for (short w : r) {
                    b.writeShort(w);
                }
            }
            Out packet = new Out();
            packet.packet(197, b);
            for (Session m : battle.members) {
                if (m == session && id == 197) {
                    reply.write(packet.bytes());
                } else if (m.battle == battle) {
                    send(m, packet.bytes());
                }
            }
        } else if (id == 199) { // s32 battle, s16 turn, u8 mode (2 solo), u8 lost, u8 result; solo won: drops
            in.readInt();
            in.readShort();
            int mode = in.readUnsignedByte(), lost = in.readUnsignedByte();
            in.readUnsignedByte();
            List<Row> items = new ArrayList<Row>();
            Battle battle = session.battle;
            if (mode == 2 && lost == 0) { // u8 n, n x s16 item word: what this map's monsters drop is granted (200)
                int n = in.readUnsignedByte();
                for (int i = 0; i < n; i++) {
                    int item = in.readShort();
                    for (Monster m : monstersOf(MAPS[p.map])) {
                        if (item != 0 && (item == m.w[18] || item == m.w[20] || item == m.w[22])) {
                            items.add(find(ITEMS, item));
                            break;
                        }
                    }
                }
                if (!items.isEmpty()) {
                    give(p, items, b);
                    reply.packet(200, b);
                }
            } else if (battle != null) { // a team battle ends for this member: the outcome as the stand-in saw it
                session.battle = null;
                boolean won = battle.left(5) == 0;
                b.writeByte(won ? 0 : 1);
                b.writeByte(won ? 0 : 1);
                if (won) { // s32 exp, s32 skill points, s32 money, item list
                    Monster m = battle.kind;
                    b.writeInt(m.w[15] * battle.enemies);
                    b.writeInt(m.w[17] * battle.enemies);
                    b.writeInt(m.w[16] * battle.enemies);
                    for (int i = 18; i < 24; i += 2) {
                        if (m.w[i] != 0 && battle.random.nextInt(65535) < (m.w[i + 1] & 0xFFFF)) {
                            items.add(find(ITEMS, m.w[i]));
                        }
                    }
                    give(p, items, b);
                }
                reply.packet(199, b);
            }
        }
    }

    /** Puts items into the bag (kind 3 and up stack) and writes them as an item list: u8 n, n x (10 words, name). */
    static void give(Player p, List<Row> items, Out b) throws IOException {
        b.writeByte(items.size());
        for (Row item : items) {
            Row stack = null;
            for (Row r : p.inventory) {
                stack = r.w[0] == item.w[0] && (item.w[0] >> 13 & 7) >= 3 ? r : stack;
            }
            if (stack == null && p.inventory.size() < 30) {
                p.inventory.add(stack = new Row(item.w.clone(), item.name));
            }
            if (stack != null) {
                stack.w[10]++;
            }
            for (int i = 0; i < 10; i++) {
                b.writeShort(item.w[i]);
            }
            b.pages(item.name);
        }
    }

    // ---- tile set (packet 25) ----

    static final int[] PALETTE = {0x000000, 0x4A9A3A, 0x3A7A2A, 0x9A4A3A, 0xC8C0B0, 0xA0A0A0, 0x505050, 0x787878,
        0xD8C080, 0xA89060, 0x3060C0, 0x80B0F0, 0xE0E040, 0xC04040, 0x40A0A0, 0xFFFFFF};
    static final Map<Integer, byte[]> TILE_SETS = new HashMap<Integer, byte[]>();

    /** Palette index of pixel (x, y) of tile t: 0 grass, 1 brick wall, 2 stone block, 3 path (exits); the rest plain. */
    static int pixel(int t, int x, int y) {
        switch (t) {
            case 0:
                return (x * 5 + y * 3) % 7 == 0 ? 2 : 1;
            case 1:
                return y % 4 == 3 || (x + y / 4 % 2 * 4) % 8 == 7 ? 4 : 3;
            case 2:
                return x == 0 || y == 0 ? 5 : x == 15 || y == 15 || (x * y) % 5 == 0 ? 6 : 7;
            case 3:
                return (x + y) % 6 == 0 ? 9 : 8;
            default:
                return 1 + t % 15;
        }
    }

    /** 384 bytes minimap colours, "shop", "head" (PNG pieces: IEND, signature + IHDR + PLTE, tRNS) and 12 "mp"
     * records of 10 tiles each (s16 IDAT length, bit 15 = uses the transparent colour, IDAT data and CRC). */
    static byte[] tileSetPacket(int tileSet) throws IOException {
        byte[] cached = TILE_SETS.get(tileSet);
        if (cached != null) {
            return cached;
        }
        Out b = new Out();
        Out[] records = new Out[12];
        byte[] colours = new byte[384];
        for (int t = 0; t < 120; t++) {
            byte[] raw = new byte[16 * 17];
            int[] sum = new int[3];
            boolean clear = false;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int i = pixel(t, x, y);
                    raw[y * 17 + 1 + x] = (byte) i;
                    clear |= i == 0;
                    for (int c = 0; c < 3; c++) {
                        sum[c] += PALETTE[i] >> 16 - 8 * c & 0xFF;
                    }
                }
            }
            for (int c = 0; c < 3; c++) {
                colours[3 * t + c] = (byte) (sum[c] / 256);
            }
            Deflater deflater = new Deflater(9);
            deflater.setInput(raw);
            deflater.finish();
            byte[] idat = new byte[512];
            int n = deflater.deflate(idat);
            deflater.end();
            if (records[t / 10] == null) {
                records[t / 10] = new Out();
            }
            Out r = records[t / 10];
            r.writeShort(clear ? n | 0x8000 : n);
            r.write(idat, 0, n);
            r.writeInt(crc("IDAT", idat, n));
        }
        b.write(colours);
        Out shop = new Out(); // "shop": s16 n, n x (10 words, u8 length, name)
        shop.writeShort(ITEMS.length);
        for (Row r : ITEMS) {
            for (int i = 0; i < 10; i++) {
                shop.writeShort(r.w[i]);
            }
            shop.writeByte(r.name.length());
            shop.writeChars(r.name);
        }
        b.writeShort(shop.size());
        b.write(shop.bytes());
        Out head = new Out();
        head.writeByte(PALETTE.length);
        head.chunk("IEND", new byte[0]);
        head.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        head.chunk("IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 3, 0, 0, 0});
        byte[] plte = new byte[3 * PALETTE.length], trns = new byte[PALETTE.length];
        for (int i = 0; i < PALETTE.length; i++) {
            plte[3 * i] = (byte) (PALETTE[i] >> 16);
            plte[3 * i + 1] = (byte) (PALETTE[i] >> 8);
            plte[3 * i + 2] = (byte) PALETTE[i];
            trns[i] = (byte) (i == 0 ? 0 : 255);
        }
        head.chunk("PLTE", plte);
        head.chunk("tRNS", trns);
        b.writeShort(head.size());
        b.write(head.bytes());
        for (Out r : records) {
            b.writeShort(r.size());
            b.write(r.bytes());
        }
        Out p = new Out();
        p.packet(25, b);
        TILE_SETS.put(tileSet, p.bytes());
        return p.bytes();
    }

    static int crc(String type, byte[] data, int n) {
        CRC32 crc = new CRC32();
        for (int i = 0; i < 4; i++) {
            crc.update(type.charAt(i));
        }
        crc.update(data, 0, n);
        return (int) crc.getValue();
    }

    // ---- the elder's script (packet 24) ----

    /** The script cell (2 bits of the flag table -55 sends) where the elder remembers that he gave his letter. */
    static final int ELDER_CELL = 8;

    /** u8 blocks; per block s16 0, conditions (u8 op 1 = or, u8 test 0-2 = "cell is test", s16 cell) ended by -1,
     * s16 length of the rest, u8 chapters and each as u8 n + n chars. With 4 chapters: 0 the answer to "no", 1 the
     * question, 2 the answer to "yes", 3 the quest note; then s16 length of what follows up to the "no" commands,
     * u8 n + the "yes" commands, u8 n + the "no" commands (command 0: s16 cell, u8 value, 1 files the note; 8: s32
     * money). The elder gives 100 money and the note once (the letter is only in his words), then only reminds. */
    static byte[] elderScript() {
        try {
            Out yes = new Out();
            yes.writeByte(0);
            yes.writeShort(ELDER_CELL);
            yes.writeByte(1);
            yes.writeByte(8);
            yes.writeInt(100);
            Out first = new Out();
            first.writeByte(4);
            first.pages("那就不勉强了，想好了再来找我吧。");
            first.pages("年轻人，我有一封信要送给城外的守卫。村东头的路就通到城外，你愿意帮我跑一趟吗？");
            first.pages("太好了！信你收好，这一百两银子拿去路上用。");
            first.pages("把村长的信送到城外的守卫手里。");
            first.writeShort(1 + yes.size());
            first.writeByte(2);
            first.write(yes.bytes());
            first.writeByte(0);
            Out reminder = new Out();
            reminder.writeByte(1);
            reminder.pages("信送到了吗？出村往东走就是城外。");
            Out s = new Out();
            s.writeByte(2);
            for (Out block : new Out[] {first, reminder}) {
                s.writeShort(0);
                s.writeByte(1);
                s.writeByte(block == first ? 0 : 1);
                s.writeShort(ELDER_CELL);
                s.writeByte(-1);
                s.writeShort(block.size());
                s.write(block.bytes());
            }
            return s.bytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reading and writing ----

    /** n UTF-16BE chars, zero chars dropped. */
    static String chars(DataInputStream in, int n) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            char c = in.readChar();
            if (c != 0) {
                s.append(c);
            }
        }
        return s.toString();
    }

    /** s8 length + chars, as the client's writeText. */
    static String text(DataInputStream in) throws IOException {
        return chars(in, in.readByte());
    }

    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        /** Appends a server packet: s16 size (4 + body), s16 type, body. */
        void packet(int type, Out body) throws IOException {
            writeShort(4 + body.size());
            writeShort(type);
            write(body.bytes());
        }

        /** u8 ok, u8 length, chars: the -2 / -4 answer. */
        void message(int type, boolean ok, String text) throws IOException {
            Out b = new Out();
            b.writeByte(ok ? 1 : 0);
            b.pages(text);
            packet(type, b);
        }

        /** u8 length + chars, which the client splits into pages. */
        void pages(String text) throws IOException {
            writeByte(text.length());
            writeChars(text);
        }

        void fixed(String s, int n) throws IOException {
            fixed(s, n, ' ');
        }

        /** Exactly n chars: cut or padded. */
        void fixed(String s, int n, char pad) throws IOException {
            for (int i = 0; i < n; i++) {
                writeChar(i < s.length() ? s.charAt(i) : pad);
            }
        }

        /** u8 n, n x (words, name in a fixed number of chars). */
        void rows(List<Row> rows, int nameChars) throws IOException {
            writeByte(rows.size());
            for (Row r : rows) {
                for (short w : r.w) {
                    writeShort(w);
                }
                fixed(r.name, nameChars, '\0');
            }
        }

        void chunk(String type, byte[] data) throws IOException {
            writeInt(data.length);
            writeBytes(type);
            write(data);
            writeInt(crc(type, data, data.length));
        }
    }
}
