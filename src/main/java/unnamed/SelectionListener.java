package unnamed;

/**
 * 后台线程和定时消息结束时的回调入口。
 * @see WorkerThread
 * @see DialogBox#start(long, SelectionListener)
 */
public interface SelectionListener {
    /**
     * @param type 事件类别
     * @param arg 事件参数
     */
    void onNetworkEvent(int type, Object arg);
}
