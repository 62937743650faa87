/*
 * Plays the second seat in tests over its own socket to the local game server, using the client's
 * MessagePacket. A reader thread collects every incoming packet, and await takes from that list in
 * order. On the wire, each packet is an int length followed by that many bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * Test helper: a second player that speaks the game protocol to the stand-in server directly, with the
 * client's own MessagePacket, so that the emulated client has someone to play with.
 */
final class Bot {
    private final Socket socket;
    private final DataOutputStream out;
    private final Vector received = new Vector();

    Bot(String name, String password) throws Exception {
        this.socket = new Socket("127.0.0.1", Emulator.port);
        this.out = new DataOutputStream(this.socket.getOutputStream());
        final DataInputStream in = new DataInputStream(this.socket.getInputStream());
        // Opening exchange: an int and a short go out, then the server's length-prefixed reply is
        // read and discarded before packet framing begins.
        this.out.writeInt(2);
        this.out.writeShort(1);
        in.readFully(new byte[in.readInt()]);
        // The reader starts before login so the login answer cannot be missed; it ends quietly
        // when the socket closes and readInt throws.
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        MessagePacket packet = new MessagePacket(in.readInt());
                        in.readFully(packet.data);
                        synchronized (received) {
                            received.addElement(packet);
                            received.notifyAll();
                        }
                    }
                } catch (IOException ex) {
                }
            }
        }.start();
        // Login packet of 92 bytes, with the name bytes at offset 20 and the password bytes at 60;
        // the constructor returns only once the answer code has arrived.
        MessagePacket login = new MessagePacket(92);
        login.setInt(0, 0x03000002);
        byte[] bytes = UiHelper.toUnicodeBytes(name);
        login.setBytes(20, bytes, bytes.length);
        bytes = UiHelper.toUnicodeBytes(password);
        login.setBytes(60, bytes, bytes.length);
        send(login);
        await(0x83000002);
    }

    void send(MessagePacket packet) throws IOException {
        // Locked so packets sent from different threads do not interleave their lengths and bytes.
        synchronized (this.out) {
            this.out.writeInt(packet.size());
            this.out.write(packet.data);
            this.out.flush();
        }
    }

    /** Sends a packet of the given code with ints from offset 8 on. */
    void send(int code, int... values) throws IOException {
        // Example: send(0x80008007, 1) builds 12 bytes, with the code at 0, 4 at offset 4 and 1 at
        // offset 8.
        MessagePacket packet = new MessagePacket(8 + 4 * values.length);
        packet.setInt(0, code);
        packet.setInt(4, 4 * values.length);
        for (int i = 0; i < values.length; i++) {
            packet.setInt(8 + 4 * i, values[i]);
        }
        send(packet);
    }

    /** Waits up to 15 s for a packet with this code, dropping those before it. */
    MessagePacket await(int code) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000L;
        synchronized (this.received) {
            while (System.currentTimeMillis() < end) {
                while (!this.received.isEmpty()) {
                    MessagePacket packet = (MessagePacket) this.received.elementAt(0);
                    this.received.removeElementAt(0);
                    if (packet.getInt(0) == code) {
                        return packet;
                    }
                }
                // Waits in 200 ms slices so the deadline is checked even when nothing arrives.
                this.received.wait(200L);
            }
        }
        throw new AssertionError("no packet " + Integer.toHexString(code));
    }

    void close() throws IOException {
        this.socket.close();
    }
}
