/*
 * Plain holder for a server's display name, port and address bytes.
 */
package unnamed;

/** 服务器列表中的一项。 */
public final class ServerEntry {
    public String name;
    public int port;
    public byte[] address;
}
