/*
 * Background link that exchanges one packet per HTTP GET with the game server through a gateway.
 * Callers hand packets to queuePacket. The thread started by the constructor picks one per round
 * in priority order: priorityPacket, then the four-slot ring queue, then pendingPacket, and
 * otherwise a default packet built from sessionHeader and worldChatEnabled. The framed request is
 * hex-encoded into a header, and the length-prefixed reply goes to GameCanvas.handleResponse. The
 * instance monitor guards the single-slot packets and packetQueue guards the ring.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerLink implements Runnable {
    /**
     * When true, an idle round waits at most 5 seconds and then sends the default packet. When
     * false, the thread waits until queuePacket notifies it.
     */
    public static boolean pollingEnabled;
    public String host;
    public GameCanvas gameCanvas;
    public static boolean worldChatEnabled;
    /**
     * Single slot where a newer packet overwrites an older one; it is cleared as soon as it is
     * written into a request.
     */
    public byte[] pendingPacket;
    /**
     * Cleared only after a full reply is read, so a failed round sends it again.
     */
    public byte[] priorityPacket;
    /**
     * Ring of four slots: queueTail is the next free slot, queueHead the oldest packet, and
     * queuedCount how many are held.
     */
    public byte[][] packetQueue = new byte[4][];
    public int queuedCount = 0;
    public int queueTail = 0;
    public int queueHead = 0;
    /**
     * Increments after each completed exchange and restarts at 1 if it overflows to a non-positive
     * value.
     */
    public int sequence = 1;
    private static byte[] hexDigits = new byte[]{
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70
    };

    private static void writeHexByte(byte[] dest, byte[] src, int index) {
        int value;
        // Turns the signed byte into 0..255; for example -1 becomes 255.
        if ((value = src[index]) < 0) {
            value = 256 + value;
        }
        // Splits the value into two table indices. Example: 171 gives 10 and 11, written to
        // positions 2*index and 2*index+1.
        int high = value / 16;
        int low = value % 16;
        dest[index * 2] = hexDigits[high];
        dest[index * 2 + 1] = hexDigits[low];
    }

    public final void queuePacket(byte[] packet) {
        try {
            // The first two bytes select the slot. Types 19, 1 and 2 replace pendingPacket, so
            // only the latest of them is kept.
            if (packet[0] == 0 && packet[1] == 19) {
                synchronized (this) {
                    pendingPacket = packet;
                }
            } else if (packet[0] == 0 && packet[1] == 1) {
                synchronized (this) {
                    pendingPacket = packet;
                }
            } else if (packet[0] == 0 && packet[1] == 2) {
                synchronized (this) {
                    pendingPacket = packet;
                }
            } else if (packet[0] == 0 && packet[1] == 24) {
                // Type 24 drops any pending packet and takes the priority slot.
                synchronized (this) {
                    pendingPacket = null;
                    priorityPacket = packet;
                }
            } else if (packet[0] == 0 && packet[1] == 211) {
                synchronized (this) {
                    pendingPacket = null;
                    priorityPacket = packet;
                }
            } else {
                synchronized (packetQueue) {
                    if (queuedCount < 4) {
                        // Masking with 3 wraps the index, so slot 3 is followed by slot 0. When
                        // four packets are already held, the new one is dropped.
                        packetQueue[queueTail++] = packet;
                        queueTail &= 3;
                        queuedCount++;
                    }
                }
            }
            synchronized (this) {
                // Wakes the sender thread if it is waiting for work.
                notify();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each round waits for work if there is none, builds and sends one request, reads the reply,
     * and sleeps a second before the next round. Errors also lead to a one-second pause and a
     * retry.
     */
    public final void run() {
        HttpConnection connection = null;
        InputStream stream = null;
        while (true) {
            retry:
            {
                try {
                    try {
                        int needWait = 0;
                        synchronized (packetQueue) {
                            if (queuedCount <= 0) {
                                needWait = 1;
                            }
                        }
                        if (needWait != 0) {
                            synchronized (this) {
                                if (priorityPacket != null) {
                                    needWait = 0;
                                } else if (pendingPacket != null) {
                                    needWait = 0;
                                }
                            }
                        }
                        if (needWait != 0) {
                            synchronized (this) {
                                if (pollingEnabled) {
                                    // The timeout lets an idle link still send the default packet
                                    // every few seconds.
                                    wait(5000L);
                                } else {
                                    wait();
                                }
                            }
                        }
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(buffer);
                        int needPacket = 1;
                        int packetKind = 0;
                        // Frame: a type byte 2, the int sequence, then a short length that counts
                        // its own two bytes plus the packet. Example: a 10-byte packet gives
                        // length 12.
                        out.write(2);
                        out.writeInt(sequence);
                        synchronized (this) {
                            if (priorityPacket != null) {
                                out.writeShort(2 + priorityPacket.length);
                                out.write(priorityPacket);
                                needPacket = 0;
                                packetKind = 1;
                            }
                        }
                        if (needPacket != 0) {
                            synchronized (packetQueue) {
                                if (queuedCount > 0) {
                                    out.writeShort(2 + packetQueue[queueHead].length);
                                    out.write(packetQueue[queueHead]);
                                    needPacket = 0;
                                    packetKind = 2;
                                }
                            }
                        }
                        if (needPacket != 0) {
                            synchronized (this) {
                                if (pendingPacket != null) {
                                    out.writeShort(2 + pendingPacket.length);
                                    out.write(pendingPacket);
                                    pendingPacket = null;
                                    needPacket = 0;
                                    packetKind = 3;
                                }
                            }
                        }
                        // No packet was waiting: sends the default packet holding sessionHeader
                        // and the world-chat flag.
                        if (needPacket != 0) {
                            out.writeShort(12);
                            out.writeShort(1);
                            out.write(MainProg.gameManager.sessionHeader);
                            out.writeBoolean(worldChatEnabled);
                            out.writeShort(11);
                            packetKind = 4;
                        }
                        out.close();
                        // The request body is sent hex-encoded in a request header.
                        byte[] raw = buffer.toByteArray();
                        // Each raw byte becomes two bytes, so hex is twice as long as raw.
                        byte[] hex = new byte[raw.length * 2];
                        for (int j = 0; j < raw.length; j++) {
                            writeHexByte(hex, raw, j);
                        }
                        String encoded = new String(hex);
                        // Connects to the gateway named by the gateway system property, or to a
                        // fixed default. The real server goes in X-Online-Host, and the third
                        // argument asks for timeout exceptions.
                        connection = (HttpConnection) Connector.open("http://" + (System.getProperty("gateway") != null ? System.getProperty("gateway") : "10.0.0.172:80"), Connector.READ, true);
                        connection.setRequestProperty("X-Online-Host", host);
                        connection.setRequestProperty("Content_Data", encoded);
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestMethod("GET");
                        int responseCode;
                        // A status other than 200 goes to the retry path, with priority and queued
                        // packets still in place.
                        if ((responseCode = connection.getResponseCode()) != 200) {
                            throw new IOException(new StringBuffer()
                                    .append("HTTP response code: ").append(responseCode).toString());
                        }
                        stream = connection.openInputStream();
                        int offset = 0;
                        connection.getLength();
                        // The response starts with a two-byte big-endian payload length.
                        int length;
                        // Example: first bytes 0x01 0x02 give a payload length of 258.
                        byte[] data = new byte[length = stream.read() << 8 | stream.read()];

                        int count;
                        // An empty payload (length 0) is a complete answer, not a failed read.
                        while (offset < length) {
                            // A read that returns no bytes before the payload is complete is
                            // treated as a failed round.
                            if ((count = stream.read(data, offset, length - offset)) <= 0) {
                                throw new IOException(new StringBuffer()
                                        .append("HTTP READ ERROR: ").append(responseCode).toString());
                            }
                            offset += count;
                        }
                        sequence++;
                        if (sequence <= 0) {
                            sequence = 1;
                        }
                        // Slots are freed only now, after the whole reply has arrived, so a failed
                        // round sends the same packet again.
                        if (packetKind == 1) {
                            synchronized (this) {
                                priorityPacket = null;
                            }
                        } else if (packetKind == 2) {
                            synchronized (packetQueue) {
                                packetQueue[queueHead] = null;
                                queueHead++;
                                queueHead &= 3;
                                queuedCount--;
                            }
                        }
                        // Empty replies are not passed on.
                        if (data.length > 0) {
                            gameCanvas.handleResponse(data);
                        }
                    } catch (Exception ignored) {
                        // Leaves the labelled block for the cleanup after it: both resources are
                        // closed, the thread pauses a second, and the loop retries.
                        break retry;
                    }
                } catch (Throwable ex) {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                        if (connection != null) {
                            connection.close();
                        }
                        Thread.sleep(1000L);
                    } catch (Exception ignored) {
                    }
                    throw ex;
                }
                // Normal completion: both resources are closed, and the one-second pause spaces
                // out the rounds.
                try {
                    if (stream != null) {
                        stream.close();
                        stream = null;
                    }
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    Thread.sleep(1000L);
                    continue;
                } catch (Exception ignored) {
                    continue;
                }
            }
            // Cleanup for a failed round. The references are nulled so the next round does not
            // close them again.
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Takes effect at the next idle wait.
     */
    public static void enablePolling() {
        pollingEnabled = true;
    }

    /**
     * After this, an idle sender waits until a packet is queued.
     */
    public static void disablePolling() {
        pollingEnabled = false;
    }

    public ServerLink() {
        // The sender thread starts at construction and blocks until there is work, or until the
        // polling timeout if polling is on.
        new Thread(this).start();
    }
}
