/*
 * Holds the settings and login data shared through UiHelper.session. Five ints and a
 * length-prefixed byte array are kept as a single record in the JQState record store. The
 * constructor reads that record if one exists, and each persistent setter rewrites the whole
 * record at once, so after any set call the stored copy matches the fields. Any record-store or
 * stream failure is swallowed, which leaves defaults in memory or the old record on disk.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 游戏设置和登录状态。客户端编号、版本、登录和连接次数、连接状态和保存的文本存在RecordStore中，下次启动时读回。
 */
public final class GameState {
    private static final String STORE = "JQState";

    /**
     * Static, so these two switches are shared by every GameState instead of belonging to one
     * session.
     */
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;

    /** 自动举手。 */
    public boolean autoReady;
    /** 登录时请求自动开始。 */
    public boolean autoStart;
    public boolean chatEnabled = true;
    public boolean ready;
    /** 比赛模式：隐藏用户名。 */
    public boolean contestMode;
    /** 待重新登录。 */
    public boolean relogin;
    /** 连接重试上限。 */
    public int retryLimit = 3;
    public int clientId;
    public int connectCount;
    public int loginCount;
    public int gameVersion;
    public int connectState;
    public boolean busy;
    /** 最近一条游戏快讯的编号。 */
    public int newsId;
    public int roomKey;
    public int roomSeed;
    public int roomCountSaved;
    public byte[] roomListBytes;
    public byte[] roomNameBytes;
    public byte[] roomInfoBytes;
    public ServerEntry[] servers;
    public boolean spectatorAllowed;
    /** 比赛帐号的用户名和密码。 */
    public byte[] contestNameBytes;
    public byte[] passwordBytes;
    /** 输入的帐号的用户名和密码。 */
    public byte[] fallbackNameBytes;
    public byte[] passwordFallback;
    private byte[] savedBytes;

    public GameState() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                // Record id 1 is the only record: save adds it to an empty store, where the first
                // record gets id 1, and replaces it after that. Fields are read in the same order
                // save writes them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                this.clientId = in.readInt();
                this.gameVersion = in.readInt();
                this.loginCount = in.readInt();
                this.connectCount = in.readInt();
                this.connectState = in.readInt();
                this.savedBytes = new byte[in.readInt()];
                in.readFully(this.savedBytes);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /** @return 比赛帐号的用户名 */
    public String getClientName() {
        // contestNameBytes is set only in contest mode; while it is null this throws
        // NullPointerException.
        return UiHelper.unicodeBytesToString(this.contestNameBytes, 0, this.contestNameBytes.length);
    }

    /** @return 输入的帐号的用户名 */
    public String getFallbackName() {
        return UiHelper.unicodeBytesToString(this.fallbackNameBytes, 0, this.fallbackNameBytes.length);
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
        save();
    }

    public void setGameVersion(int gameVersion) {
        this.gameVersion = gameVersion;
        save();
    }

    public void setLoginCount(int loginCount) {
        this.loginCount = loginCount;
        save();
    }

    public void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
        save();
    }

    public void setConnectState(int connectState) {
        this.connectState = connectState;
        save();
    }

    /** 保存文本（unicode）以便在匹配设置中再次使用。 */
    public void setSavedBytes(byte[] bytes) {
        this.savedBytes = bytes;
        save();
    }

    /** @return setSavedBytes保存的文本，没有时为null */
    public String getSavedText() {
        // save writes a null array as length zero, and the constructor reads that back as an empty
        // array, so both cases return null here.
        if (this.savedBytes == null || this.savedBytes.length == 0) {
            return null;
        }
        return UiHelper.unicodeBytesToString(this.savedBytes, 0, this.savedBytes.length);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** 登录成功后从现在起重新计算服务器的沉默时间。 */
    public void resetTimers() {
        // Sets the static timestamp shared on NetworkManager, not a field of this object.
        NetworkManager.lastActivity = System.currentTimeMillis();
    }

    /** 从保存的房间列表重新解析服务器列表。 */
    public void reloadRoomList() {
        // Does nothing until room list bytes have been stored; the parsing itself is done by
        // RoomCanvas.readServerList.
        if (this.roomListBytes != null) {
            this.servers = RoomCanvas.readServerList(null, 0, false);
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.clientId);
            out.writeInt(this.gameVersion);
            out.writeInt(this.loginCount);
            out.writeInt(this.connectCount);
            out.writeInt(this.connectState);
            // For example, with a four-byte saved text the record is 5*4 + 4 + 4 = 28 bytes.
            byte[] saved = this.savedBytes == null ? new byte[0] : this.savedBytes;
            out.writeInt(saved.length);
            out.write(saved);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
