/*
 * Holds one user's profile and game counts, with a total and a win rate derived from wins, losses
 * and draws.
 */
package unnamed;

/**
 * 一个用户的资料。
 * @see UiHelper#buildUserInfo(UserRecord, boolean)
 */
public class UserRecord {
    public String userName;
    public String nickname;
    public int level;
    public int score;
    /** 11为手机用户，其它为PC机用户。 */
    public int deviceType;
    /** 断线率，万分比。 */
    public int disconnectRate;
    public int wins;
    public int losses;
    public int draws;

    /** @return 胜、负、和的总局数 */
    public int gameCount() {
        return this.wins + this.losses + this.draws;
    }

    /** @return 胜率(百分比)，没有下过棋时为0 */
    public int winRate() {
        int count = gameCount();
        // Integer percentage, truncated: 2 wins in 3 games gives 66.
        return count == 0 ? 0 : this.wins * 100 / count;
    }
}
