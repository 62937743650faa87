package unnamed;

/**
 * 接收连接上到达的消息和定时事件。
 * @see NetworkManager#listener
 */
public interface UpdateListener {
    /**
     * 处理一个收到的消息包。
     * @param code 消息码（包的第0字节起的整数）
     * @param packet 收到的消息包
     * @return true，已处理
     */
    boolean onPacket(int code, MessagePacket packet);

    /**
     * 显示服务器或房间发来的提示。
     * @param type 提示类别
     * @param text 提示正文
     */
    void onServerMessage(int type, String text);

    /**
     * 连接的定时器周期性调用。
     * @param now 当前时间(毫秒)
     */
    void onTick(long now);
}
