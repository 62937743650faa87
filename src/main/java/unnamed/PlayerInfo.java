/*
 * Holds one seat on a table, adding table state to the shared user fields. nextSpectator chains
 * the spectators of the same seat into a list, and player links a game-time entry back to the
 * room's record.
 */
package unnamed;

/**
 * 桌上的一个玩家或旁观者。level是座位号（玩家记录的第150字节）。
 */
public final class PlayerInfo extends UserRecord {
    public String title;
    public int avatarId;
    public int escapes;
    /** 1或3为已举手；游戏中4为在线，1为断线。 */
    public int status;
    public short levelValue;
    /** 11为带旗标记的玩家。 */
    public int role;
    public boolean readyFlag;
    public boolean flagged;
    /** 旁观这个座位的下一个用户。 */
    public PlayerInfo nextSpectator;
    /** 游戏中：房间里对应的玩家记录。 */
    public PlayerInfo player;
    public int state;

    /** 清空座位。 */
    public void reset() {
        // Leaves nextSpectator, deviceType and disconnectRate as they were.
        this.userName = null;
        this.nickname = null;
        this.title = null;
        this.level = 0;
        this.levelValue = 0;
        this.score = 0;
        this.wins = 0;
        this.losses = 0;
        this.draws = 0;
        this.escapes = 0;
        this.avatarId = 0;
        this.status = 0;
        this.role = 0;
        this.state = 0;
        this.readyFlag = false;
        this.flagged = false;
        this.player = null;
    }
}
