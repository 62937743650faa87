/*
 * Opens a stream connection to the Game-Server address, sends a handshake frame and starts a
 * reader thread. That thread waits for the first reply frame, then starts the writer thread and
 * passes each later frame to received. Every frame is a big-endian int length followed by that
 * many bytes, and the handshake and write share this object's lock so their frames do not
 * interleave. Callers block in awaitReply until the reader thread marks the reply, and awaitReply
 * reopens the connection when disconnect has cleared the streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * 到游戏服务器的socket连接，地址取自应用属性Game-Server（如socket://127.0.0.1:5210）。
 * 线路上每个消息包前有4字节的长度（高字节在前）。连接建立后先握手：发出一个短整数，服务器原样应答。
 */
public final class Connection extends NetworkManager {
    /** 等待握手应答的时间(毫秒)。 */
    private static final long REPLY_WAIT = 3000L;

    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Kept so awaitReply can reopen with the same handshake code.
     */
    private short hello;
    private boolean replied;

    /**
     * 打开连接并发出握手消息。
     * @param code 握手码
     * @return false，无法连接
     */
    public boolean open(short code) {
        this.hello = code;
        try {
            this.socket = (StreamConnection) Connector.open(UiHelper.world.getAppProperty("Game-Server"));
            this.in = this.socket.openDataInputStream();
            this.out = this.socket.openDataOutputStream();
            synchronized (this) {
                // A handshake frame is a length of 2 followed by the short code: six bytes on the
                // wire.
                this.out.writeInt(2);
                this.out.writeShort(code);
                this.out.flush();
            }
        } catch (IOException ex) {
            // Releases whatever was opened before the failure and nulls the streams.
            disconnect();
            return false;
        }
        new Thread() {
            public void run() {
                readLoop();
            }
        }.start();
        return true;
    }

    /**
     * 等待握手应答，没有连接时重新连接。
     * @return true，已经握手
     */
    public boolean awaitReply() {
        if (this.in == null && !open(this.hello)) {
            try {
                // Sleeping before returning false keeps callers that retry in a loop from
                // reconnecting more often than once every three seconds.
                Thread.sleep(REPLY_WAIT);
            } catch (InterruptedException ex) {
            }
            return false;
        }
        synchronized (this) {
            if (!this.replied) {
                try {
                    // Waits on this object's monitor, which readLoop notifies once the reply frame
                    // is read; the wait ends after three seconds either way.
                    wait(REPLY_WAIT);
                } catch (InterruptedException ex) {
                }
            }
            return this.replied;
        }
    }

    private void readLoop() {
        // Keeps its own reference because disconnect nulls the field while this thread may still
        // be reading.
        DataInputStream input = this.in;
        try {
            // The reply's content is read only to consume it; its arrival alone sets replied.
            byte[] reply = new byte[input.readInt()];
            input.readFully(reply);
            synchronized (this) {
                this.replied = true;
                notifyAll();
            }
            new Thread() {
                public void run() {
                    writeLoop();
                }
            }.start();
            while (!this.closed) {
                MessagePacket packet = new MessagePacket(input.readInt());
                input.readFully(packet.data);
                // A RuntimeException from one packet's handling is printed, and the loop goes on
                // with the next frame.
                try {
                    received(packet);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IOException ex) {
            // A failure before the handshake reply is not reported as a lost connection;
            // awaitReply times out instead.
            if (this.replied) {
                lost();
            }
        }
    }

    protected synchronized boolean write(byte[] data) {
        try {
            this.out.writeInt(data.length);
            this.out.write(data);
            this.out.flush();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    protected void disconnect() {
        try {
            if (this.in != null) {
                this.in.close();
            }
            if (this.out != null) {
                this.out.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException ex) {
        }
        this.in = null;
        this.out = null;
        this.socket = null;
    }
}
