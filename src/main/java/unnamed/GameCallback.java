package unnamed;

/**
 * 连接出现故障时，由连接通知当前显示的屏幕。
 */
public interface GameCallback {
    /**
     * 服务器长时间没有应答。
     * @param pending 尚未发出的消息数
     * @param silence 已经等待的时间(毫秒)
     */
    void onDisconnectTimeout(int pending, long silence);

    /** 连接已经断开。 */
    void showNetworkError();
}
