/*
 * Carries one callback to a new thread: the constructor stores the listener, type and argument,
 * and run hands them to onNetworkEvent once start is called.
 */
package unnamed;

/**
 * 在新线程中调用owner.onNetworkEvent(type, arg)。
 */
public final class WorkerThread extends Thread {
    private final SelectionListener owner;
    private final int type;
    private final Object arg;

    public WorkerThread(SelectionListener owner, int type, Object arg) {
        this.owner = owner;
        this.type = type;
        this.arg = arg;
    }

    public void run() {
        this.owner.onNetworkEvent(this.type, this.arg);
    }
}
