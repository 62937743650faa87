/*
 * Queues outgoing packets for a writer thread and runs a keep-alive timer beside it. send appends
 * or inserts under the queue's monitor, which also guards closed and pendingCount, and writeLoop
 * writes the head through the subclass's write until closed. A timer thread started by
 * startKeepAlive calls onTick and checkSilence every 200 ms. received resets the silence state,
 * and a failed write goes through lost to close the connection and show an error.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * 发送队列、定时器和超时检查。消息由写线程按队列顺序发出，队列中的消息数就是阻塞的消息数。
 * 定时器每200毫秒调用listener.onTick；空闲pollDelay毫秒后向服务器发一次心跳，
 * 心跳超过TIMEOUT毫秒没有任何应答时通知当前屏幕。
 * @see Connection
 */
public abstract class NetworkManager implements Runnable {
    /** 没有应答多久算超时(毫秒)。 */
    public static final long TIMEOUT = 15000L;
    /** 最近一次收到消息的时间。 */
    public static long lastActivity;
    /**
     * Static copy of the queue size, updated only while the queue lock is held.
     */
    private static int pendingCount;

    public UpdateListener listener;
    /** 空闲多久发一次心跳(毫秒)。 */
    public long pollDelay = 2000L;
    protected boolean closed;
    private final Vector queue = new Vector();
    private boolean timersRunning;
    private long lastSent;
    private long pollSent;
    private boolean timeoutShown;
    private MessagePacket heartbeat;

    /** @return 尚未发出的消息数 */
    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * @param status 登录应答中的状态
     * @return 状态的说明
     */
    public static String errorText(int status) {
        return "登录游戏服务器出错（错误代码" + status + "），请稍候再试。";
    }

    /**
     * 把消息放入发送队列。
     * @param packet 消息
     * @param position 在队列中的位置，-1为队尾
     * @return false，连接已经关闭
     */
    public boolean send(MessagePacket packet, int position) {
        synchronized (this.queue) {
            if (this.closed) {
                return false;
            }
            // Any position outside 0..size, such as -1, appends at the tail.
            if (position < 0 || position > this.queue.size()) {
                this.queue.addElement(packet);
            } else {
                this.queue.insertElementAt(packet, position);
            }
            pendingCount = this.queue.size();
            this.queue.notifyAll();
        }
        return true;
    }

    /** 发送一个心跳消息，服务器会应答。 */
    public boolean sendHeartbeat() {
        // Built once and reused: code 272 at offset 0 and body length 8 at offset 4, 16 bytes in
        // all; only the low 32 bits of the clock at offset 12 change per call.
        if (this.heartbeat == null) {
            this.heartbeat = new MessagePacket(16);
            this.heartbeat.setInt(0, 272);
            this.heartbeat.setInt(4, 8);
        }
        this.heartbeat.setInt(12, (int) System.currentTimeMillis());
        return send(this.heartbeat, -1);
    }

    /** 丢弃还没有发出的消息。 */
    public void cancel() {
        synchronized (this.queue) {
            this.queue.removeAllElements();
            pendingCount = 0;
        }
    }

    /**
     * 关闭连接。
     * @param discard true，丢弃还没有发出的消息
     */
    public void close(boolean discard) {
        if (discard) {
            cancel();
        }
        // Setting closed under the lock and notifying lets a writeLoop blocked in wait wake up and
        // return.
        synchronized (this.queue) {
            this.closed = true;
            this.queue.notifyAll();
        }
        stopTimers();
        disconnect();
    }

    /** 启动定时器。 */
    public synchronized void startKeepAlive() {
        if (this.timersRunning || this.closed) {
            return;
        }
        this.timersRunning = true;
        // The idle count starts now, so the first heartbeat goes out pollDelay ms later.
        this.lastSent = System.currentTimeMillis();
        new Thread(this).start();
    }

    public synchronized void stopTimers() {
        this.timersRunning = false;
    }

    /** 定时器线程。 */
    public void run() {
        while (true) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ex) {
            }
            // Checked after each sleep, so stopTimers or close ends the thread within about 200
            // ms.
            if (!this.timersRunning || this.closed) {
                return;
            }
            long now = System.currentTimeMillis();
            // A RuntimeException from a tick is printed and the loop goes on.
            try {
                if (this.listener != null) {
                    this.listener.onTick(now);
                }
                checkSilence(now);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void checkSilence(long now) {
        // With pollDelay 2000 and the last write at t=0, a heartbeat is queued at t=2000, and the
        // non-zero pollSent keeps it from repeating. With no packet received, the first tick after
        // t=17000 reports a timeout once. timeoutShown blocks further reports until received
        // clears both fields.
        if (this.pollSent == 0 && now - this.lastSent >= this.pollDelay) {
            this.pollSent = now;
            sendHeartbeat();
        } else if (this.pollSent != 0 && now - this.pollSent > TIMEOUT && !this.timeoutShown) {
            this.timeoutShown = true;
            callback().onDisconnectTimeout(getPendingCount(), now - this.pollSent);
        }
    }

    /** 写线程：按顺序发出队列中的消息。 */
    protected void writeLoop() {
        while (true) {
            MessagePacket packet;
            synchronized (this.queue) {
                while (this.queue.isEmpty() && !this.closed) {
                    try {
                        this.queue.wait();
                    } catch (InterruptedException ex) {
                    }
                }
                if (this.closed) {
                    return;
                }
                packet = (MessagePacket) this.queue.elementAt(0);
            }
            if (!write(packet.data)) {
                lost();
                return;
            }
            synchronized (this.queue) {
                // Removed by element rather than index 0, because send may have put a packet at
                // the front during the write; until now the packet in flight still counted as
                // pending.
                this.queue.removeElement(packet);
                pendingCount = this.queue.size();
            }
            this.lastSent = System.currentTimeMillis();
        }
    }

    /** 收到一个消息包后调用。 */
    protected void received(MessagePacket packet) {
        lastActivity = System.currentTimeMillis();
        this.pollSent = 0;
        this.timeoutShown = false;
        if (this.listener != null) {
            this.listener.onPacket(packet.getInt(0), packet);
        }
    }

    /** 连接意外中断。 */
    protected void lost() {
        // Only the first failure while open closes the connection and shows the error; later calls
        // find closed already set.
        if (!this.closed) {
            close(true);
            callback().showNetworkError();
        }
    }

    /** @return 当前显示的屏幕；它不处理连接故障时是房间 */
    private GameCallback callback() {
        Displayable current = UiHelper.world.display.getCurrent();
        return current instanceof GameCallback ? (GameCallback) current : (GameCallback) this.listener;
    }

    /** 写出一个消息包。 */
    protected abstract boolean write(byte[] data);

    /** 关闭底层连接。 */
    protected abstract void disconnect();
}
