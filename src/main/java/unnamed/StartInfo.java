/*
 * Plain holder for the one seat value passed when a game starts.
 */
package unnamed;

/** 开局参数：本方座位号，旁观时加4。 */
public final class StartInfo {
    public int seat;
}
